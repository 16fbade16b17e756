// Stand-in for Forge 47: Event, the base of everything posted on an event bus. Here it keeps the cancelled flag; only classes marked @Cancelable may be cancelled.
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;

    public Event() {}

    /** Whether this event's class (or a superclass) is marked {@link Cancelable}. */
    public boolean isCancelable() {
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(Cancelable.class)) return true;
        }
        return false;
    }

    public boolean isCanceled() { return canceled; }

    /** Cancels (or un-cancels) the event; listeners after it are skipped. Not allowed on events that are not cancelable. */
    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new UnsupportedOperationException("Attempted to call Event#setCanceled() on a non-cancelable event of type: " + getClass().getName());
        }
        canceled = cancel;
    }
}
