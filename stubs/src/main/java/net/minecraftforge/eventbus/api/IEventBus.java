// Stand-in for Forge 47: IEventBus, an event bus. Here listeners run in registration order on the posting thread; a listener for a class also gets its subclasses.
package net.minecraftforge.eventbus.api;

import java.io.Serializable;
import java.util.function.Consumer;

public interface IEventBus {
    /**
     * Adds a listener; the event type is the listener's parameter type, read from the lambda or
     * method reference (that is why the parameter is a serializable Consumer).
     */
    <T extends Event> void addListener(Listener<T> listener);

    /** Internal typed form: adds a listener for events of this class (and subclasses). */
    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    /**
     * Registers the {@link SubscribeEvent} methods: the static ones when {@code target} is a
     * Class, else the instance methods of the object.
     */
    void register(Object target);

    /** Runs the listeners for this event; returns whether it ended up cancelled. */
    boolean post(Event event);

    /** A listener as a lambda or method reference whose event type can be read back. */
    @FunctionalInterface
    interface Listener<T extends Event> extends Consumer<T>, Serializable {
    }
}
