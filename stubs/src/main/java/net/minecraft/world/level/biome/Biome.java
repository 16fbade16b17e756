// Stand-in for Minecraft 1.20.1: Biome, a biome's climate and colours. Holds temperature, downfall and water/grass/foliage colours; answers colour and snow questions from them.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    private final float temperature;
    private final float downfall;
    private final int waterColor;
    private final int grassColor;
    private final int foliageColor;
    private final boolean darkGrass;

    /**
     * @param grassColor a fixed grass colour, or -1 to derive it from temperature and downfall
     * @param foliageColor a fixed foliage colour, or -1 to derive it likewise
     * @param darkGrass darkens the grass colour (dark forest)
     */
    public Biome(float temperature, float downfall, int waterColor, int grassColor,
                 int foliageColor, boolean darkGrass) {
        this.temperature = temperature;
        this.downfall = downfall;
        this.waterColor = waterColor;
        this.grassColor = grassColor;
        this.foliageColor = foliageColor;
        this.darkGrass = darkGrass;
    }

    /** The temperature at a position: it drops above y 80. */
    public float temperatureAt(BlockPos pos) {
        int y = pos.m_123342_();
        // The game adds a noise offset to the height above 80; here it is plain, so y 120 in a 0.8
        // biome gives 0.75.
        return y > 80 ? temperature - (y - 80) * 0.05F / 40.0F : temperature;
    }

    /** coldEnoughToSnow: snow can form and stay here. */
    public boolean m_198904_(BlockPos pos) {
        return temperatureAt(pos) < 0.15F;
    }

    /** getGenerationSettings: the biome's features per decoration step. */
    public BiomeGenerationSettings m_47536_() { return BiomeGenerationSettings.of(this); }

    /** getWaterColor. */
    public int m_47560_() { return waterColor; }

    /** getGrassColor at a column. */
    public int m_47464_(double x, double z) {
        // The game reads grass and foliage colours from colour-map images; here three corner
        // colours are blended linearly.
        int c = grassColor >= 0 ? grassColor : climateColor(0x80B497, 0xBFB755, 0x47CD33);
        return darkGrass ? ((c & 0xFEFEFE) + 0x28340A) >> 1 : c;
    }

    public int foliageColor() {
        return foliageColor >= 0 ? foliageColor : climateColor(0x60A17B, 0xAEA42A, 0x1ABF00);
    }

    /** A colour blended from a cold, a hot dry and a hot wet corner by temperature and downfall. */
    private int climateColor(int cold, int dry, int wet) {
        float t = Math.max(0, Math.min(1, temperature));
        float d = Math.max(0, Math.min(1, downfall));
        int out = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            float hot = ((dry >> shift) & 255) * (1 - d) + ((wet >> shift) & 255) * d;
            int v = Math.round(((cold >> shift) & 255) * (1 - t) + hot * t);
            out |= Math.max(0, Math.min(255, v)) << shift;
        }
        return out;
    }
}
