// Stand-in for Minecraft 1.20.1: a fluid type (water, flowing water, lava, flowing lava, empty). Hands out its fluid states.
package net.minecraft.world.level.material;

public class Fluid {
    private final String kind;
    private final boolean source;
    private final FluidState[] states = new FluidState[18];

    /** {@code kind} groups a source fluid with its flowing form ("water", "lava", "empty"); internal. */
    public Fluid(String kind, boolean source) {
        this.kind = kind;
        this.source = source;
    }

    /** The full source state of this fluid (for a flowing type: full and not falling). */
    public FluidState source() { return state(8, false); }

    /** A state with {@code amount} (1..8) and whether it is falling. */
    public FluidState state(int amount, boolean falling) {
        // Clamped here; Minecraft throws for a level outside 1..8.
        int a = Math.max(1, Math.min(8, amount));
        int i = a + (falling ? 9 : 0);
        FluidState s = states[i];
        if (s == null) {
            synchronized (states) {
                s = states[i];
                if (s == null) states[i] = s = new FluidState(this, kind.equals("empty") ? 0 : a, falling);
            }
        }
        return s;
    }

    public String kind() { return kind; }

    public boolean isSourceType() { return source; }

    /** Same fluid, counting a source and its flowing form as one. */
    public boolean isSame(Fluid other) { return other != null && other.kind.equals(kind); }

    @Override
    public String toString() { return (source ? "" : "flowing_") + kind; }
}
