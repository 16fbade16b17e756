package de.peldedor.blueprints.terraform;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.Tags;

/**
 * Reads the terrain column by column: the natural surface, standing water,
 * vegetation cover and structure blocks above it, and the column's climate.
 *
 * <ul>
 *   <li>Columns whose chunk is not available through the {@link ChunkGate}
 *       are never read and report as unknown.</li>
 *   <li>An optional overlay of planned block states is read before the level,
 *       so the scan sees the terrain as planned.</li>
 *   <li>Each column is scanned once and cached by packed key.</li>
 * </ul>
 */
public final class TerrainSampler {
    /** Marker for an unknown column or an absent value. */
    public static final int NONE = Integer.MIN_VALUE;

    /** How far below the start Y a column is scanned. */
    private static final int MAX_DOWN = 96;

    /** Ground at most this many blocks below a non-natural block counts as
     *  covered by a structure. */
    private static final int STRUCTURE_SCAN_UP = 4;

    /**
     * Test hook: caps the heightmap start Y of a scan. null in production.
     */
    @Nullable public static volatile Integer ceilingForTests;

    /** Test hook: columns outside {minX, minZ, maxX, maxZ} read as unloaded. */
    @Nullable public static volatile int[] boundsForTests;

    /** Climate class of a column, derived from biome tags. */
    public enum Climate { TEMPERATE, FOREST, TAIGA, SNOWY, DESERT, BADLANDS,
            JUNGLE, SWAMP, BEACH, OCEAN, NETHER, END }

    /**
     * Decides per chunk whether its data is safely readable. The
     * sampler never reads a column it can't prove is loaded.
     */
    public interface ChunkGate {
        boolean available(int chunkX, int chunkZ);
    }

    public record Column(int surface, int waterTop, BlockState top,
                         boolean structure, int vegTop, Climate climate) {
        /** False when no surface was found (surface == NONE). */
        public boolean known() { return surface != NONE; }
        /** True when water was found above the surface. */
        public boolean wet() { return waterTop != NONE; }
    }

    private final LevelReader level;
    private final int hintY;
    private final ChunkGate gate;
    private final Long2ObjectOpenHashMap<Column> cache = new Long2ObjectOpenHashMap<>();
    /** Read-through planned-state overlay so the scan sees the terrain as planned. */
    @Nullable private Map<Long, BlockState> overlay;

    public TerrainSampler(LevelReader level, int hintY) {
        this(level, hintY, level::m_7232_); // loaded-chunk check of the level
    }

    /** Highest planned non-air Y per column; the scan never starts below it. */
    private final Long2IntOpenHashMap overlayTop = new Long2IntOpenHashMap();

    /** Overlay mode: planned states take precedence over the level. */
    public TerrainSampler(LevelReader level, int hintY, ChunkGate gate,
                          @Nullable Map<Long, BlockState> overlay) {
        this(level, hintY, gate);
        // An empty overlay is stored as null, so read() goes straight to the level.
        this.overlay = (overlay == null || overlay.isEmpty()) ? null : overlay;
        if (this.overlay != null) {
            for (var e : this.overlay.entrySet()) {
                // Planned air entries are skipped because they cannot raise a column's top.
                if (e.getValue().m_60795_()) continue;
                BlockPos p = BlockPos.m_122022_(e.getKey());
                // Overlay tops are keyed per column with Y set to 0, which matches the lookup key
                // built in scan.
                long col = BlockPos.m_121882_(p.m_123341_(), 0, p.m_123343_());
                overlayTop.put(col, Math.max(overlayTop.getOrDefault(col, NONE), p.m_123342_()));
            }
        }
    }

    /** Reads the overlay first, then the level. */
    private BlockState read(BlockPos pos) {
        if (overlay != null) {
            // The overlay is keyed by the packed BlockPos long, so callers must build its keys the
            // same way.
            BlockState s = overlay.get(pos.m_121878_());
            if (s != null) return s;
        }
        return level.m_8055_(pos);
    }

    public TerrainSampler(LevelReader level, int hintY, ChunkGate gate) {
        this.level = level;
        this.hintY = hintY;
        this.gate = gate;
    }

    public LevelReader level() { return level; }

    /**
     * True when {@code (x,z)}'s chunk may be read without causing a chunk load.
     */
    public boolean loaded(int x, int z) {
        int[] b = boundsForTests;
        // Bounds are inclusive and given in the order minX, minZ, maxX, maxZ.
        if (b != null && (x < b[0] || z < b[1] || x > b[2] || z > b[3])) return false;
        // Block coordinates shift right by 4 to give chunk coordinates, which also floors
        // negatives: x = -1 falls in chunk -1.
        return gate.available(x >> 4, z >> 4);
    }

    /** Planned state for a position; air when the column is not loaded. */
    public BlockState state(BlockPos pos) {
        if (!loaded(pos.m_123341_(), pos.m_123343_())) {
            return Blocks.f_50016_.m_49966_();
        }
        return read(pos); // overlay-aware
    }

    public int minY() { return level.m_141937_(); }

    /** Highest buildable Y, inclusive. */
    public int maxY() { return level.m_151558_() - 1; }

    /**
     * Scans (or returns the cached) column. Unloaded columns are cached as
     * unknown too.
     */
    public Column column(int x, int z) {
        // Packs x into the high 32 bits and z into the low 32 bits; masking z keeps a negative z
        // from sign-extending over x, so (1, -1) and (0, -1) get different keys.
        long key = ((long) x) << 32 ^ (z & 0xFFFFFFFFL);
        Column c = cache.get(key);
        // Unloaded columns are cached as unknown as well, so a column whose chunk loads later
        // keeps reporting unknown for the life of this sampler.
        if (c == null) { c = scan(x, z); cache.put(key, c); }
        return c;
    }

    private Column scan(int x, int z) {
        if (!loaded(x, z)) {
            return new Column(NONE, NONE, Blocks.f_50016_.m_49966_(), false, NONE, Climate.TEMPERATE);
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, 0, z);
        int min = minY();
        int max = maxY();
        int start;
        if (!level.m_6042_().f_63856_()) {
            // Heightmap fast-path: WORLD_SURFACE gives the topmost non-air block.
            start = Math.min(max, level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z));
            // planned blocks above the heightmap must be scanned too
            if (overlay != null)
                start = Math.min(max, Math.max(start,
                        overlayTop.getOrDefault(BlockPos.m_121882_(x, 0, z), NONE) + 1));
            Integer ceiling = ceilingForTests;
            if (ceiling != null) start = Math.min(start, ceiling); // test hook
        } else {
            // No usable heightmap: scan upward from the hint to the first air,
            // at most 48 blocks.
            start = Math.max(min, Math.min(max, hintY + 8));
            int up = 0;
            // The upward search stops at the first air, at maxY, or after 48 steps, whichever
            // comes first.
            while (up < 48 && start < max && !read(pos.m_142448_(start)).m_60795_()) { start++; up++; }
        }

        int waterTop = NONE;
        int vegTop = NONE;       // topmost vegetation/cover above the floor
        int structureTop = NONE;
        boolean leavesAbove = false; // any leaves seen so far this walk, above current Y
        // The walk goes down from start and stops after MAX_DOWN + 1 rows or at the world bottom;
        // for example, start 70 with min -64 scans Y 70 down to -26.
        for (int y = start; y >= Math.max(min, start - MAX_DOWN); y--) {
            BlockState s = read(pos.m_142448_(y));
            if (!s.m_60795_()) {
                // Leaves are noted before any other test, so a log lower down in the same column
                // can count as tree cover in isVegetation.
                if (s.m_204336_(BlockTags.f_13035_)) leavesAbove = true;
                if (isNatural(s)) {
                    // a non-natural block just above the ground marks a structure
                    boolean structure = structureTop != NONE && structureTop - y <= STRUCTURE_SCAN_UP;
                    return new Column(y, waterTop,
                            s, structure || s.m_60713_(Blocks.f_50752_), vegTop, climate(pos.m_142448_(y)));
                }
                // A block only counts as water when it holds fluid and is one of the listed
                // water-like blocks; other fluid holders fall through to the cover and structure
                // tests.
                if (!s.m_60819_().m_76178_()
                        && (s.m_60734_() == Blocks.f_49990_
                        || s.m_247087_()
                        || s.m_60713_(Blocks.f_50576_) || s.m_60713_(Blocks.f_50575_)
                        || s.m_60713_(Blocks.f_50037_) || s.m_60713_(Blocks.f_50038_))) {
                    // Only the first, and so the highest, water block is kept because the walk
                    // goes downward.
                    if (waterTop == NONE) waterTop = y;
                } else if (isVegetation(s, leavesAbove)) {
                    if (vegTop == NONE) vegTop = y;        // highest seen
                } else if ((s.m_60819_().m_76178_()
                        || s.m_60734_() != Blocks.f_49991_)
                        && structureTop == NONE) {
                    structureTop = y;
                }
            }
        }
        // No natural ground within the scan range: report the topmost
        // non-natural block as a structure surface, if any.
        if (structureTop != NONE) {
            // With no natural ground in range, the top non-natural block serves as the surface and
            // the climate stays TEMPERATE without a biome lookup.
            return new Column(structureTop, waterTop, read(pos.m_142448_(structureTop)), true, vegTop, Climate.TEMPERATE);
        }
        return new Column(NONE, NONE, Blocks.f_50016_.m_49966_(), false, NONE, Climate.TEMPERATE);
    }

    /**
     * Climate class for a column from its biome tags. Badlands is checked
     * before desert, ocean/river before the land climates.
     */
    private Climate climate(BlockPos pos) {
        // When the dimension-type flag is set, the column is NETHER without a biome lookup.
        if (level.m_6042_().f_63857_()) return Climate.NETHER;
        Holder<Biome> b = level.m_204166_(pos);
        if (b.m_203656_(BiomeTags.f_215818_)) return Climate.END;
        if (b.m_203656_(BiomeTags.f_207612_)) return Climate.NETHER;
        if (b.m_203656_(BiomeTags.f_207607_)) return Climate.BADLANDS;
        if (b.m_203656_(Tags.Biomes.IS_DESERT)) return Climate.DESERT;
        if (b.m_203656_(BiomeTags.f_207604_)) return Climate.BEACH;
        if (b.m_203656_(BiomeTags.f_207603_) || b.m_203656_(BiomeTags.f_207605_)) return Climate.OCEAN;
        if (b.m_203656_(Tags.Biomes.IS_SNOWY)) return Climate.SNOWY;
        if (b.m_203656_(BiomeTags.f_207610_)) return Climate.JUNGLE;
        if (b.m_203656_(Tags.Biomes.IS_SWAMP)) return Climate.SWAMP;
        if (b.m_203656_(BiomeTags.f_207609_)) return Climate.TAIGA;
        if (b.m_203656_(BiomeTags.f_207611_)) return Climate.FOREST;
        return Climate.TEMPERATE;
    }

    /**
     * True when the block is natural ground a tool reads as the surface:
     * non-air, without fluid, and matching one of the ground tags or blocks.
     */
    public static boolean isNatural(BlockState s) {
        if (s.m_60795_() || !s.m_60819_().m_76178_()) return false;
        Block b = s.m_60734_();
        return s.m_204336_(BlockTags.f_144274_)
            || s.m_204336_(BlockTags.f_13029_)
            || s.m_204336_(BlockTags.f_13061_)
            || s.m_204336_(BlockTags.f_13062_)
            || s.m_204336_(BlockTags.f_198156_)
            || s.m_204336_(BlockTags.f_13077_)
            || s.m_204336_(Tags.Blocks.ORES)
            || s.m_204336_(BlockTags.f_144279_) && b != Blocks.f_50125_
            || s.m_204336_(BlockTags.f_13047_)
            || s.m_204336_(BlockTags.f_144266_)
            || s.m_204336_(BlockTags.f_144267_)
            || b == Blocks.f_49994_
            || b == Blocks.f_50129_ || b == Blocks.f_50062_
            || b == Blocks.f_50394_ || b == Blocks.f_152481_
            || b == Blocks.f_50093_ || b == Blocks.f_152497_
            || b == Blocks.f_152537_
            || b == Blocks.f_50135_ || b == Blocks.f_50136_
            || b == Blocks.f_50259_ || b == Blocks.f_50450_
            || b == Blocks.f_152597_
            || b == Blocks.f_50752_
            || b == Blocks.f_152544_
            || b == Blocks.f_152490_ || b == Blocks.f_152491_;
    }

    /**
     * Vegetation cover a tool may cut away together with the top.
     */
    public static boolean isVegetation(BlockState s, boolean leavesAbove) {
        Block b = s.m_60734_();
        if (s.m_204336_(BlockTags.f_13035_)) return true; // leaves
        // logs only count as cover when leaves were seen above them
        if (leavesAbove && s.m_204336_(BlockTags.f_13106_)) return true;
        return b instanceof BushBlock
            || b instanceof SnowLayerBlock
            || b instanceof VineBlock
            || b instanceof SugarCaneBlock
            || b instanceof CactusBlock
            || b instanceof BambooStalkBlock
            || s.m_204336_(BlockTags.f_13041_)
            || s.m_204336_(BlockTags.f_13104_)
            || b == Blocks.f_152543_
            || b == Blocks.f_50180_ || b == Blocks.f_50181_ || b == Blocks.f_50182_
            || s.m_247087_() && s.m_60819_().m_76178_(); // replaceable without fluid
    }

    /**
     * Non-air blocks that {@link #isVegetation} matches with leaves assumed
     * above, so every log counts as loose.
     */
    public static boolean isLoose(BlockState s) {
        // Passing leavesAbove as true makes every log count, and the air check keeps air out even
        // though air is replaceable.
        return isVegetation(s, true) && !s.m_60795_();
    }

    /** Top block of a column, or null when the column is unknown. */
    @Nullable
    public BlockState topAt(int x, int z) {
        Column c = column(x, z);
        return c.known() ? c.top() : null;
    }
}
