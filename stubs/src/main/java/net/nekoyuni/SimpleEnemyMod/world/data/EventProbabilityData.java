// Stand-in for the enemy mod that SimpleEnemyBridge drives: per level, whether each event's own
// random schedule is on.
package net.nekoyuni.SimpleEnemyMod.world.data;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

public final class EventProbabilityData {
    private static final Map<ServerLevel, EventProbabilityData> BY_LEVEL = new WeakHashMap<>();

    private final Map<String, Boolean> active = new HashMap<>();

    public static synchronized EventProbabilityData get(ServerLevel level) {
        return BY_LEVEL.computeIfAbsent(level, key -> new EventProbabilityData());
    }

    public void setEventActive(String eventId, boolean active) {
        if (isEventActive(eventId) != active) {
            System.out.println("[Enemy mod stand-in] Random " + eventId + " schedule is now " + (active ? "ON" : "OFF"));
        }
        this.active.put(eventId, active);
    }

    private boolean isEventActive(String eventId) {
        return active.getOrDefault(eventId, true);
    }
}
