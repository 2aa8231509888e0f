// Stand-in for the host (a Forge server): constructs the @Mod class, posts the host's events and
// runs console lines from standard input. Config files are read from the working directory.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;
import net.nekoyuni.SimpleEnemyMod.entity.unit.RUunitEntity;
import net.nekoyuni.SimpleEnemyMod.entity.unit.USunitEntity;

public final class StandInServer {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]*)\"");
    private static final CommandSourceStack CONSOLE = new CommandSourceStack(4, null);

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final ServerLevel overworld = new ServerLevel();
    private final Map<String, CommandSourceStack> players = new HashMap<>();
    // Soldiers whose chunks are unloaded, kept aside until `load`.
    private final List<Entity> unloaded = new ArrayList<>();

    public StandInServer(String modClassName) throws ReflectiveOperationException, IOException {
        Class<?> modClass = Class.forName(modClassName);
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null || !declaredModIds(modClass).contains(mod.value())) {
            throw new IllegalStateException(modClassName + " is not a mod listed in META-INF/mods.toml");
        }
        MinecraftForge.EVENT_BUS.clear();
        modClass.getConstructor().newInstance();
        // Commands are registered once here, while a Forge server posts RegisterCommandsEvent
        // again whenever data packs reload.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args[0]);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && server.run(line)) {
            // Each line has run.
        }
    }

    /** Runs one console line; false once the server has stopped. */
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> join(words[1], words.length > 2 && words[2].equals("op"));
                case "leave" -> leave(words[1]);
                case "tick" -> tick(Integer.parseInt(words[1]));
                case "summon" -> summon(words[1]);
                case "kill" -> kill(words[1]);
                case "unload" -> unload();
                case "load" -> load();
                case "stop" -> {
                    MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
                    return false;
                }
                default -> {
                    if (words[0].endsWith(":")) {
                        playerCommand(words[0].substring(0, words[0].length() - 1), line.substring(line.indexOf(':') + 1).trim());
                    } else {
                        command(CONSOLE, line);
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
            System.out.println("Cannot read the line: " + line);
        }
        return true;
    }

    private static List<String> declaredModIds(Class<?> modClass) throws IOException {
        List<String> ids = new ArrayList<>();
        try (InputStream metadata = modClass.getClassLoader().getResourceAsStream("META-INF/mods.toml")) {
            if (metadata != null) {
                Matcher matcher = MOD_ID.matcher(new String(metadata.readAllBytes(), StandardCharsets.UTF_8));
                while (matcher.find()) {
                    ids.add(matcher.group(1));
                }
            }
        }
        return ids;
    }

    private void join(String name, boolean op) {
        ServerPlayer player = new ServerPlayer(name, overworld);
        players.put(name, new CommandSourceStack(op ? 4 : 0, player));
        overworld.addFreshEntity(player);
        System.out.println(name + " joined the game");
    }

    private void leave(String name) {
        CommandSourceStack source = players.remove(name);
        if (source == null) {
            System.out.println("No player " + name + " is online");
            return;
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(source.getPlayer()));
        overworld.removeEntity(source.getPlayer());
        System.out.println(name + " left the game");
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }

    private void summon(String side) {
        if (!side.equals("ru") && !side.equals("us")) {
            System.out.println("Summon takes ru or us");
            return;
        }
        Entity soldier = side.equals("ru") ? new RUunitEntity(overworld) : new USunitEntity(overworld);
        boolean joined = overworld.addFreshEntity(soldier);
        System.out.println(joined ? "Summoned a " + side + " soldier" : "The " + side + " soldier did not join");
    }

    private void kill(String count) {
        List<Entity> soldiers = loadedSoldiers();
        int killed = count.equals("all") ? soldiers.size() : Math.min(soldiers.size(), Integer.parseInt(count));
        for (Entity soldier : soldiers.subList(0, killed)) {
            // The soldier is removed whether or not a listener cancels the death. In Forge, a
            // cancelled LivingDeathEvent keeps the entity alive.
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(soldier));
            soldier.remove(Entity.RemovalReason.KILLED);
        }
        System.out.println("Killed " + killed + " soldiers");
    }

    private void unload() {
        for (Entity soldier : loadedSoldiers()) {
            soldier.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            unloaded.add(soldier);
        }
        System.out.println("Unloaded " + unloaded.size() + " soldiers");
    }

    private void load() {
        int joined = 0;
        for (Entity soldier : unloaded) {
            // The same object rejoins with its removal reason cleared. Minecraft instead builds a
            // new entity from the chunk's saved data when the chunk loads.
            soldier.unsetRemoved();
            if (overworld.addFreshEntity(soldier)) {
                joined++;
            }
        }
        System.out.println("Loaded " + unloaded.size() + " soldiers, " + joined + " joined");
        unloaded.clear();
    }

    private List<Entity> loadedSoldiers() {
        List<Entity> soldiers = new ArrayList<>();
        for (Entity entity : overworld.getEntities()) {
            if (entity instanceof RUunitEntity || entity instanceof USunitEntity) {
                soldiers.add(entity);
            }
        }
        return soldiers;
    }

    private void playerCommand(String name, String command) {
        CommandSourceStack source = players.get(name);
        if (source == null) {
            System.out.println("No player " + name + " is online");
        } else {
            command(source, command);
        }
    }

    private void command(CommandSourceStack source, String command) {
        try {
            dispatcher.execute(command, source);
        } catch (IllegalArgumentException exception) {
            source.sendSystemMessage(Component.literal(exception.getMessage()));
        }
    }
}
