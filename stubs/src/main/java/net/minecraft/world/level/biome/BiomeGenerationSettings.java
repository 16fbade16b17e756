// Stand-in for Minecraft 1.20.1: BiomeGenerationSettings, a biome's features per decoration step. The host's biomes get
// theirs from the built-in world-gen content (plains: a small oak tree in the vegetation step); the rest have none.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.WorldGenContent;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class BiomeGenerationSettings {
    public static final BiomeGenerationSettings EMPTY = new BiomeGenerationSettings(List.of());
    private static final Map<Biome, BiomeGenerationSettings> BY_BIOME = new IdentityHashMap<>();

    private final List<HolderSet<PlacedFeature>> features;

    public BiomeGenerationSettings(List<HolderSet<PlacedFeature>> features) { this.features = List.copyOf(features); }

    /** features: the placed features of each step, indexed by {@link GenerationStep.Decoration} ordinal. */
    public List<HolderSet<PlacedFeature>> m_47818_() { return features; }

    /** Settings with these features in one step and none in the others (internal). */
    public static BiomeGenerationSettings of(GenerationStep.Decoration step, List<Holder<PlacedFeature>> placed) {
        List<HolderSet<PlacedFeature>> steps = new ArrayList<>();
        for (GenerationStep.Decoration d : GenerationStep.Decoration.values()) {
            steps.add(HolderSet.direct(d == step ? placed : List.of()));
        }
        return new BiomeGenerationSettings(steps);
    }

    /** The settings of a biome (internal; Biome.m_47536_ answers with it). */
    public static BiomeGenerationSettings of(Biome biome) {
        WorldGenContent.bootstrap();
        synchronized (BY_BIOME) {
            return BY_BIOME.getOrDefault(biome, EMPTY);
        }
    }

    /** Gives a biome its settings (internal). */
    public static void set(Biome biome, BiomeGenerationSettings settings) {
        synchronized (BY_BIOME) {
            BY_BIOME.put(biome, settings);
        }
    }
}
