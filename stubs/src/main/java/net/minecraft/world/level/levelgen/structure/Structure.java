// Stand-in for Minecraft 1.20.1: Structure, a kind of structure in the world (a village, a tower...): the biomes it
// belongs to, its step and terrain adaptation, and generation of a structure start (its pieces) for a chunk.
package net.minecraft.world.level.levelgen.structure;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldGenCodecs;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
    /** DIRECT_CODEC: a structure written out with its {@code type}, settings and the fields of its kind (written only). */
    public static final Codec<Structure> f_226553_ = Codec.of(Structure::encode,
            (json, ops) -> DataResult.error("Structures are not read from data here: " + json));

    private final StructureSettings settings;

    /** The settings every structure has. */
    public record StructureSettings(HolderSet<Biome> biomes, GenerationStep.Decoration step, TerrainAdjustment terrainAdaptation) {}

    /** What generation of one start sees. */
    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource,
                                    RandomState randomState, StructureTemplateManager structureTemplateManager,
                                    RandomSource random, long seed, ChunkPos chunkPos, LevelHeightAccessor heightAccessor,
                                    Predicate<Holder<Biome>> validBiome) {}

    /** Where a start goes and how it adds its pieces. */
    public record GenerationStub(BlockPos position, Consumer<List<StructurePiece>> generator) {}

    protected Structure(StructureSettings settings) { this.settings = settings; }

    /** biomes: where the structure may generate. */
    public HolderSet<Biome> m_226559_() { return settings.biomes(); }

    public GenerationStep.Decoration step() { return settings.step(); }

    /** terrainAdaptation. */
    public TerrainAdjustment m_226620_() { return settings.terrainAdaptation(); }

    /**
     * generate: the start of this structure in a chunk, or an invalid start when it does not generate there (no spot,
     * the biome at its spot fails {@code validBiome}, or no pieces). The same seed and chunk give the same start.
     */
    public StructureStart m_226596_(RegistryAccess registries, ChunkGenerator generator, BiomeSource biomeSource,
                                    RandomState randomState, StructureTemplateManager templates, long seed, ChunkPos pos,
                                    int references, LevelHeightAccessor height, Predicate<Holder<Biome>> validBiome) {
        // Minecraft seeds this from the world seed and chunk with its large-feature seeding, so
        // one seed gives different starts here than in vanilla.
        RandomSource random = RandomSource.m_216335_(seed ^ (pos.f_45578_ * 341873128712L + pos.f_45579_ * 132897987541L));
        GenerationContext context = new GenerationContext(registries, generator, biomeSource, randomState, templates,
                random, seed, pos, height, validBiome);
        Optional<GenerationStub> stub = findGenerationPoint(context);
        if (stub.isPresent()) {
            BlockPos p = stub.get().position();
            Holder<Biome> biome = biomeSource.m_203407_(p.m_123341_() >> 2, p.m_123342_() >> 2, p.m_123343_() >> 2,
                    randomState.m_224579_());
            if (validBiome.test(biome)) {
                List<StructurePiece> pieces = new ArrayList<>();
                stub.get().generator().accept(pieces);
                if (!pieces.isEmpty()) return new StructureStart(this, pos, references, pieces);
            }
        }
        return StructureStart.INVALID_START;
    }

    /** findGenerationPoint: the start's spot and pieces in the context's chunk, if any. */
    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    /** The id of this kind of structure, written as {@code type} (internal). */
    public abstract String typeId();

    /** Writes the fields of this kind (internal). */
    protected DataResult<JsonObject> writeFields(JsonObject out, DynamicOps<?> ops) { return DataResult.success(out); }

    private static DataResult<JsonElement> encode(Structure structure, DynamicOps<?> ops) {
        JsonObject o = new JsonObject();
        o.addProperty("type", structure.typeId());
        o.add("biomes", WorldGenCodecs.holderSet(structure.m_226559_()));
        o.addProperty("step", structure.step().name().toLowerCase(Locale.ROOT));
        // This is always empty here, while Minecraft writes the structure's own spawn overrides.
        o.add("spawn_overrides", new JsonObject());
        o.addProperty("terrain_adaptation", structure.m_226620_().m_7912_());
        return structure.writeFields(o, ops).map(j -> j);
    }
}
