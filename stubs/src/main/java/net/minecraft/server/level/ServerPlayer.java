// Stand-in for the host (Minecraft): a connected player. Messages print with the name in front.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class ServerPlayer extends Entity {
    private final String name;

    public ServerPlayer(String name, ServerLevel level) {
        super(level);
        this.name = name;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public void sendSystemMessage(Component message) {
        System.out.println("[" + name + "] " + message.getString());
    }
}
