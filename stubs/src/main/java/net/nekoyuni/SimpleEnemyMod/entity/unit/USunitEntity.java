// Stand-in for the enemy mod that SimpleEnemyBridge drives: a hostile US soldier.
package net.nekoyuni.SimpleEnemyMod.entity.unit;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class USunitEntity extends Entity {
    public USunitEntity(ServerLevel level) {
        super(level);
    }
}
