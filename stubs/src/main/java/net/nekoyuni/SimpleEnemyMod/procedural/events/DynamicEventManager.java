// Stand-in for the enemy mod that SimpleEnemyBridge drives: a forced military_patrol is one
// leader plus PATROL_MIN_SIZE..PATROL_MAX_SIZE soldiers of one side, each added through the level.
package net.nekoyuni.SimpleEnemyMod.procedural.events;

import java.util.Random;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.nekoyuni.SimpleEnemyMod.config.common.EventSpawnConfig;
import net.nekoyuni.SimpleEnemyMod.entity.unit.RUunitEntity;
import net.nekoyuni.SimpleEnemyMod.entity.unit.USunitEntity;

public final class DynamicEventManager {
    private static final Random RANDOM = new Random();

    private DynamicEventManager() {
    }

    /** Runs whatever the event's active flag says; true when any unit joined. */
    public static boolean forceEvent(ServerLevel level, ServerPlayer player, String eventId) {
        if (!"military_patrol".equals(eventId)) {
            return false;
        }
        int min = EventSpawnConfig.PATROL_MIN_SIZE.get();
        int max = EventSpawnConfig.PATROL_MAX_SIZE.get();
        int soldiers = min >= max ? min : min + RANDOM.nextInt(max - min + 1);
        boolean russian = RANDOM.nextBoolean();
        boolean joined = false;
        // The leader is the unit beyond the soldier count.
        for (int i = 0; i <= soldiers; i++) {
            Entity unit = russian ? new RUunitEntity(level) : new USunitEntity(level);
            joined |= level.addFreshEntity(unit);
        }
        return joined;
    }
}
