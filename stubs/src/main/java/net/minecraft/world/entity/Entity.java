// Stand-in for the host (Minecraft): an entity of a level, with the members the mod reaches.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class Entity {
    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK
    }

    private final UUID uuid = UUID.randomUUID();
    private final ServerLevel level;
    private RemovalReason removalReason;

    public Entity(ServerLevel level) {
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        removalReason = reason;
        level.removeEntity(this);
    }

    /** A chunk that loads again brings its entity back with no removal reason. */
    public void unsetRemoved() {
        removalReason = null;
    }
}
