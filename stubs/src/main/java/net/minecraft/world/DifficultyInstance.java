// Stand-in for Minecraft 1.20.1: the difficulty at a place: the world's difficulty, the time and how long the chunk was inhabited.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effective;

    public DifficultyInstance(Difficulty base, long dayTime, long inhabitedTime, float moonBrightness) {
        this.base = base;
        // Minecraft weighs these differently by difficulty.
        float f = base == Difficulty.PEACEFUL ? 0 : 0.75F + Math.min(1, Math.max(0, (dayTime - 72000F) / 1440000F)) * 0.25F
                + Math.min(1, inhabitedTime / 3600000F) * 0.25F + moonBrightness * 0.25F;
        this.effective = base.ordinal() * f;
    }

    public Difficulty difficulty() { return base; }

    public float effective() { return effective; }
}
