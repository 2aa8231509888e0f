// Stand-in for the host (Minecraft): the type that Entity.level() answers.
package net.minecraft.world.level;

public class Level {
}
