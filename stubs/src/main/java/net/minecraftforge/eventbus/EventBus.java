// Stand-in for Forge 47: EventBus, the bus behind IEventBus. Here a list of typed listeners, run in registration order on the posting thread; cancelling skips the rest.
package net.minecraftforge.eventbus;

import java.lang.invoke.SerializedLambda;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Entry(Class<?> type, Consumer<Event> listener, String name) {}

    private final String name;
    private final List<Entry> listeners = new CopyOnWriteArrayList<>();

    public EventBus(String name) { this.name = name; }

    @Override
    public <T extends Event> void addListener(Listener<T> listener) {
        addListener(eventTypeOf(listener), listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        if (eventType == null || !Event.class.isAssignableFrom(eventType)) {
            throw new IllegalArgumentException("Not an event type: " + eventType);
        }
        listeners.add(new Entry(eventType, (Consumer<Event>) listener, listener.toString()));
    }

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> start = isClass ? (Class<?>) target : target.getClass();
        Set<String> seen = new HashSet<>();
        // A class contributes its own static methods; an object the instance methods of its class
        // and superclasses (an override counts once).
        for (Class<?> c = start; c != null && c != Object.class; c = isClass ? null : c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.isAnnotationPresent(SubscribeEvent.class) || m.isBridge()) continue;
                if (Modifier.isStatic(m.getModifiers()) != isClass) continue;
                Class<?>[] params = m.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take exactly one Event");
                }
                if (!seen.add(m.getName() + "(" + params[0].getName() + ")")) continue;
                m.setAccessible(true);
                Object receiver = isClass ? null : target;
                listeners.add(new Entry(params[0], event -> invoke(m, receiver, event), m.toString()));
            }
        }
    }

    @Override
    public boolean post(Event event) {
        for (Entry e : listeners) {
            if (event.isCanceled()) break;
            if (e.type().isInstance(event)) e.listener().accept(event);
        }
        return event.isCanceled();
    }

    @Override
    public String toString() { return "EventBus[" + name + ", " + listeners.size() + " listeners]"; }

    private static void invoke(Method m, Object receiver, Event event) {
        try {
            m.invoke(receiver, event);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The event type a listener takes: from the lambda's serialized form, else from its class. */
    @SuppressWarnings("unchecked")
    static <T extends Event> Class<T> eventTypeOf(Listener<T> listener) {
        Class<?> lc = listener.getClass();
        ClassLoader loader = lc.getClassLoader();
        try {
            Method wr = lc.getDeclaredMethod("writeReplace");
            wr.setAccessible(true);
            if (wr.invoke(listener) instanceof SerializedLambda sl) {
                String desc = sl.getInstantiatedMethodType();
                int end = desc.indexOf(';');
                if (desc.startsWith("(L") && end > 0) {
                    return (Class<T>) Class.forName(desc.substring(2, end).replace('/', '.'), false, loader);
                }
            }
        } catch (NoSuchMethodException ignored) {
            // not a lambda: fall through to the class's own declaration
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Cannot read the event type of " + listener, ex);
        }
        for (Type t : lc.getGenericInterfaces()) {
            if (t instanceof ParameterizedType p && p.getRawType() == Listener.class
                    && p.getActualTypeArguments()[0] instanceof Class<?> c) {
                return (Class<T>) c;
            }
        }
        for (Method m : lc.getMethods()) {
            if (m.getName().equals("accept") && !m.isBridge() && m.getParameterCount() == 1
                    && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                return (Class<T>) m.getParameterTypes()[0];
            }
        }
        throw new IllegalArgumentException("Cannot read the event type of " + listener);
    }
}
