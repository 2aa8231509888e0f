// Stand-in for the enemy mod that SimpleEnemyBridge drives: its own patrol size range.
package net.nekoyuni.SimpleEnemyMod.config.common;

import java.util.concurrent.atomic.AtomicInteger;

public final class EventSpawnConfig {
    public static final AtomicInteger PATROL_MIN_SIZE = new AtomicInteger(2);
    public static final AtomicInteger PATROL_MAX_SIZE = new AtomicInteger(4);

    private EventSpawnConfig() {
    }
}
