/*
 * Registers a /sempatrol command tree whose status, force, reload, list and clear subcommands call
 * the shared PatrolController and report its results back to the caller. The permission check,
 * player lookup, chat text creation and message delivery all use reflection over public methods
 * picked by parameter and return types rather than by name. A message goes first to the command
 * source, then to the player behind it, and last to standard output or error. Each handler returns
 * 1 or 0 as the command result.
 */
package com.valsano;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

final class SemPatrolCommands {
    private final PatrolController controller;

    SemPatrolCommands(PatrolController controller) {
        this.controller = controller;
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // The requires predicate gates the whole tree, so every subcommand inherits the level-2
        // check before its executes callback runs.
        event.getDispatcher().register(LiteralArgumentBuilder.<CommandSourceStack>literal("sempatrol")
                .requires(source -> hasPermission(source, 2))
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("status")
                        .executes(context -> status(context.getSource())))
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("force")
                        .executes(context -> force(context.getSource())))
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("reload")
                        .executes(context -> reload(context.getSource())))
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("list")
                        .executes(context -> list(context.getSource())))
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("clear")
                        .executes(context -> clear(context.getSource()))));
    }

    private int status(CommandSourceStack source) {
        // findPlayer returns null for non-player sources, and statusLines receives that null
        // unchanged.
        for (String line : controller.statusLines(findPlayer(source))) {
            sendSuccess(source, "[SEM Patrol Control] " + line, false);
        }
        return 1;
    }

    /**
     * forceOnePatrol is given a player object, so a console source is rejected here with result 0.
     */
    private int force(CommandSourceStack source) {
        Object player = findPlayer(source);
        if (player == null) {
            sendFailure(source, "[SEM Patrol Control] /sempatrol force must be run by a player.");
            return 0;
        }

        int spawned = controller.forceOnePatrol(player);
        // Any positive count is success, and the message names one patrol whatever the count.
        if (spawned > 0) {
            sendSuccess(source, "[SEM Patrol Control] Forced 1 patrol successfully.", true);
            return 1;
        }

        sendFailure(source, "[SEM Patrol Control] Could not spawn a patrol. Check active limits and latest.log.");
        return 0;
    }

    private int reload(CommandSourceStack source) {
        controller.reloadConfigNow();
        sendSuccess(source, "[SEM Patrol Control] Config reloaded and timers rescheduled.", true);
        return 1;
    }

    private int list(CommandSourceStack source) {
        for (String line : controller.patrolListLines()) {
            sendSuccess(source, "[SEM Patrol Control] " + line, false);
        }
        return 1;
    }

    private int clear(CommandSourceStack source) {
        PatrolController.ClearResult result = controller.clearAllSemUnits();
        // A partial clear still returns 1 if anything was removed: 4 removed with 1 failed gives 1
        // plus the failure text, while 0 removed with 1 failed gives 0.
        if (result.failedUnits > 0) {
            sendFailure(source, "[SEM Patrol Control] Removed " + result.removedUnits
                    + " soldiers from " + result.clearedPatrols + " tracked patrols; " + result.failedUnits
                    + " unit(s) could not be removed. Check latest.log.");
            return result.removedUnits > 0 ? 1 : 0;
        }

        sendSuccess(source, "[SEM Patrol Control] Removed " + result.removedUnits
                + " soldiers from " + result.clearedPatrols + " tracked patrols.", true);
        return 1;
    }

    /**
     * Invokes a public method that takes one int and returns a primitive boolean, passing the
     * level. Since such a call always yields a Boolean, whichever match reflection lists first
     * decides. No match, or any exception, denies access.
     */
    private static boolean hasPermission(Object source, int level) {
        if (source == null) {
            return false;
        }
        try {
            for (Method method : source.getClass().getMethods()) {
                if (method.getReturnType() == boolean.class
                        && method.getParameterCount() == 1
                        && method.getParameterTypes()[0] == int.class) {
                    Object value = method.invoke(source, level);
                    if (value instanceof Boolean allowed) {
                        return allowed;
                    }
                }
            }
        } catch (Throwable throwable) {
            System.err.println("[SEM Patrol Control] Permission check failed: " + throwable);
        }
        return false;
    }

    /**
     * Returns the first non-null result of a public no-argument method declared to return
     * ServerPlayer, matched by class name. An exception from one candidate is swallowed so the
     * search continues; null means no player.
     */
    private static Object findPlayer(Object source) {
        if (source == null) {
            return null;
        }
        try {
            for (Method method : source.getClass().getMethods()) {
                if (method.getParameterCount() == 0
                        && method.getReturnType().getName().equals("net.minecraft.server.level.ServerPlayer")) {
                    try {
                        Object player = method.invoke(source);
                        if (player != null) {
                            return player;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable throwable) {
            return null;
        }
        return null;
    }

    /**
     * Calls the first public static method on Component that takes one String and returns a
     * Component. It returns null when the class or such a method is missing, and sendMessage then
     * prints to the console.
     */
    private static Object literalComponent(String text) {
        try {
            Class<?> component = Class.forName("net.minecraft.network.chat.Component");
            for (Method method : component.getMethods()) {
                if (Modifier.isStatic(method.getModifiers())
                        && method.getParameterCount() == 1
                        && method.getParameterTypes()[0] == String.class
                        && component.isAssignableFrom(method.getReturnType())) {
                    try {
                        Object value = method.invoke(null, text);
                        if (value != null) {
                            return value;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable throwable) {
            System.err.println("[SEM Patrol Control] Could not build chat component: " + throwable);
        }
        return null;
    }

    private static void sendSuccess(Object source, String message, boolean broadcastToOps) {
        sendMessage(source, message, false);
    }

    private static void sendFailure(Object source, String message) {
        sendMessage(source, message, true);
    }

    /**
     * The player != source check avoids a second identical attempt. The text is printed only when
     * no component could be built or neither target accepted it: to stderr for failures, otherwise
     * to stdout.
     */
    private static void sendMessage(Object source, String message, boolean failure) {
        Object component = literalComponent(message);
        if (component != null) {
            if (invokeComponentMessage(source, component)) {
                return;
            }

            Object player = findPlayer(source);
            if (player != null && player != source && invokeComponentMessage(player, component)) {
                return;
            }
        }

        if (failure) {
            System.err.println(message);
        } else {
            System.out.println(message);
        }
    }

    /**
     * Invokes the first public void method whose only parameter is a Component and returns true
     * once a call completes. An IllegalArgumentException moves on to the next candidate. An
     * exception thrown inside the called method reaches the outer catch, ends the search and
     * yields false.
     */
    private static boolean invokeComponentMessage(Object target, Object component) {
        if (target == null || component == null) {
            return false;
        }
        try {
            Class<?> componentClass = Class.forName("net.minecraft.network.chat.Component");
            for (Method method : target.getClass().getMethods()) {
                Class<?>[] parameters = method.getParameterTypes();
                if (parameters.length == 1
                        && parameters[0] == componentClass
                        && method.getReturnType() == void.class) {
                    try {
                        method.invoke(target, component);
                        return true;
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        } catch (Throwable throwable) {
            System.err.println("[SEM Patrol Control] Could not deliver command message: " + throwable);
        }
        return false;
    }
}
