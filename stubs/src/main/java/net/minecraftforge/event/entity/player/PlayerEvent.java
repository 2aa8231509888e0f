// Stand-in for the host (Forge): player events.
package net.minecraftforge.event.entity.player;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.EntityEvent;

public class PlayerEvent extends EntityEvent {
    /**
     * Forge's PlayerEvent takes any Player, not only ServerPlayer.
     */
    public PlayerEvent(ServerPlayer player) {
        super(player);
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(ServerPlayer player) {
            super(player);
        }
    }
}
