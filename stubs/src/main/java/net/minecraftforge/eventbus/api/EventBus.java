// Stand-in for the host (Forge): the event bus behind MinecraftForge.EVENT_BUS.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class EventBus {
    private record Listener(Object target, Method method) {
    }

    private final List<Listener> listeners = new ArrayList<>();

    /** Takes the public @SubscribeEvent methods of one parameter. */
    public void register(Object target) {
        for (Method method : target.getClass().getMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1
                    && !Modifier.isStatic(method.getModifiers())) {
                // The mod's listener classes are package-private.
                method.setAccessible(true);
                listeners.add(new Listener(target, method));
            }
        }
    }

    /** Answers whether a listener cancelled the event. */
    public boolean post(Event event) {
        for (Listener listener : new ArrayList<>(listeners)) {
            if (!listener.method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                listener.method.invoke(listener.target, event);
            } catch (InvocationTargetException exception) {
                throw new IllegalStateException("Listener failed: " + listener.method, exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
        return event.isCanceled();
    }

    /** A host starts with an empty bus, so one server's mod never answers another's events. */
    public void clear() {
        listeners.clear();
    }
}
