// Stand-in for the enemy mod that SimpleEnemyBridge drives: a hostile RU soldier.
package net.nekoyuni.SimpleEnemyMod.entity.unit;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class RUunitEntity extends Entity {
    public RUunitEntity(ServerLevel level) {
        super(level);
    }
}
