/*
 * Reaches SEM's classes only through reflection by class name, caching the looked-up handles in
 * static fields on first use. forcePatrol overrides SEM's patrol size settings, fires the patrol
 * event, and restores the sizes in a finally block. setNativePatrolActive switches the same
 * event's active flag in the world's event data. Failures are logged with their innermost cause
 * and returned as false.
 */
package com.valsano;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class SimpleEnemyBridge {
    static final String PATROL_EVENT_ID = "military_patrol";

    private static final String MANAGER =
            "net.nekoyuni.SimpleEnemyMod.procedural.events.DynamicEventManager";
    private static final String DATA =
            "net.nekoyuni.SimpleEnemyMod.world.data.EventProbabilityData";
    private static final String CONFIG =
            "net.nekoyuni.SimpleEnemyMod.config.common.EventSpawnConfig";

    /**
     * Filled by resolve; forceEvent being non-null is the check that skips a second lookup.
     */
    private static Method forceEvent;
    private static Method dataGet;
    private static Method setEventActive;
    private static Field minSizeField;
    private static Field maxSizeField;

    private SimpleEnemyBridge() {
    }

    /**
     * Forces SEM's native patrol event while temporarily overriding its
     * PATROL_MIN_SIZE / PATROL_MAX_SIZE settings with the given values.
     * The original settings are restored afterwards.
     */
    static boolean forcePatrol(Object overworld, Object targetPlayer, int minTotal, int maxTotal) {
        // These are declared outside the try so the finally block can see them; a null original
        // means that side is not restored.
        Object minSizeObject = null;
        Object maxSizeObject = null;
        Integer originalMin = null;
        Integer originalMax = null;

        try {
            resolve();

            minSizeObject = minSizeField.get(null);
            maxSizeObject = maxSizeField.get(null);
            originalMin = asInt(invokeNamedNoArg(minSizeObject, "get"));
            originalMax = asInt(invokeNamedNoArg(maxSizeObject, "get"));

            invokeNamedOneArg(minSizeObject, "set", minTotal);
            invokeNamedOneArg(maxSizeObject, "set", maxTotal);

            // Succeeds only if the call returned Boolean.TRUE; null or any other value gives
            // false.
            return Boolean.TRUE.equals(forceEvent.invoke(null, overworld, targetPlayer, PATROL_EVENT_ID));
        } catch (Throwable throwable) {
            System.err.println("[SEM Patrol Control] Failed to force military_patrol: " + rootMessage(throwable));
            return false;
        } finally {
            // Each restore has its own try, so a failure on the min side still lets the max side
            // be restored.
            try {
                if (minSizeObject != null && originalMin != null) {
                    invokeNamedOneArg(minSizeObject, "set", originalMin);
                }
            } catch (Throwable ignored) {
            }
            try {
                if (maxSizeObject != null && originalMax != null) {
                    invokeNamedOneArg(maxSizeObject, "set", originalMax);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * With no world it returns false before any lookup. Otherwise it fetches that world's event
     * data and sets the flag, returning true only if both calls complete.
     */
    static boolean setNativePatrolActive(Object overworld, boolean active) {
        if (overworld == null) {
            return false;
        }

        try {
            resolve();
            Object data = dataGet.invoke(null, overworld);
            setEventActive.invoke(data, PATROL_EVENT_ID, active);
            return true;
        } catch (Throwable throwable) {
            System.err.println("[SEM Patrol Control] Could not set native patrol active="
                    + active + ": " + rootMessage(throwable));
            return false;
        }
    }

    private static synchronized void resolve() throws Exception {
        if (forceEvent != null) {
            return;
        }

        // forceEvent and get must be static; setEventActive is invoked on the data object, so it
        // may be either.
        forceEvent = findMethod(Class.forName(MANAGER), "forceEvent", 3, true);

        Class<?> dataClass = Class.forName(DATA);
        dataGet = findMethod(dataClass, "get", 1, true);
        setEventActive = findMethod(dataClass, "setEventActive", 2, false);

        Class<?> configClass = Class.forName(CONFIG);
        // getField finds public fields, inherited ones included, and they are read with a null
        // target, as static fields.
        minSizeField = configClass.getField("PATROL_MIN_SIZE");
        maxSizeField = configClass.getField("PATROL_MAX_SIZE");
    }

    /**
     * Searches only the methods declared on this type and returns the first one with a matching
     * name and parameter count, made accessible so private methods can be called.
     */
    private static Method findMethod(Class<?> type, String name, int parameterCount, boolean requireStatic)
            throws NoSuchMethodException {
        for (Method method : type.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != parameterCount) {
                continue;
            }
            if (requireStatic && !Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            method.setAccessible(true);
            return method;
        }
        throw new NoSuchMethodException(type.getName() + "." + name + "/" + parameterCount);
    }

    private static Object invokeNamedNoArg(Object target, String name) throws Exception {
        return findCompatible(target.getClass(), name, 0).invoke(target);
    }

    private static void invokeNamedOneArg(Object target, String name, Object argument) throws Exception {
        findCompatible(target.getClass(), name, 1).invoke(target, argument);
    }

    /**
     * Walks up from the runtime class through its superclasses, matching name and parameter count
     * only; invoke checks the argument types.
     */
    private static Method findCompatible(Class<?> type, String name, int parameterCount)
            throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                    method.setAccessible(true);
                    return method;
                }
            }
            current = current.getSuperclass();
        }
        throw new NoSuchMethodException(type.getName() + "." + name + "/" + parameterCount);
    }

    private static Integer asInt(Object value) {
        return value instanceof Number number ? number.intValue() : null;
    }

    /**
     * Reflective calls wrap the real error in InvocationTargetException, so the cause chain is
     * followed to its end and printed as "SimpleName: message".
     */
    private static String rootMessage(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        return root.getClass().getSimpleName() + ": " + root.getMessage();
    }
}
