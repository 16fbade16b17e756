// Stand-in for Minecraft 1.20.1: general utilities. Here the millisecond clock the mod animates with.
package net.minecraft;

public final class Util {
    private Util() {
    }

    /** A monotonic clock in milliseconds. */
    public static long m_137550_() {
        return System.nanoTime() / 1_000_000L;
    }
}
