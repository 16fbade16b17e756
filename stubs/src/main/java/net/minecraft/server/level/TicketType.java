// Stand-in for Minecraft 1.20.1: a kind of chunk ticket (a reason to keep chunks loaded) with its lifespan in ticks.
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    private final String name;
    private final Comparator<T> comparator;
    private final long lifespan;

    private TicketType(String name, Comparator<T> comparator, long lifespan) {
        this.name = name;
        this.comparator = comparator;
        this.lifespan = lifespan;
    }

    /** create: a ticket type whose tickets expire after {@code lifespan} ticks (0: never). */
    public static <T> TicketType<T> m_9465_(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, comparator, lifespan);
    }

    public long lifespan() { return lifespan; }

    public Comparator<T> comparator() { return comparator; }

    @Override
    public String toString() { return name; }
}
