package de.peldedor.blueprints.terraform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The terrain solver's working canvas: a sampled copy of the site's heightmap plus
 * per-column editing state and the solve steps (blend, contain, protect).
 *
 * <p>Every primitive of the terraform engine reads and writes this grid. Columns start
 * as either {@link #FREE} (may change) or {@link #FIXED} (structure — never touched).
 * Height edits move a column into {@link #CORE}; {@link #blend} flags the columns it
 * re-solves as {@link #BLEND}.</p>
 *
 * <p>The blend operator is an envelope solve: the height difference between a free
 * column and the core is limited to {@code slope × distance}, giving an upper and a
 * lower envelope, and every free column within {@code cap} blocks of the core settles
 * between the two, as close to its original surface as allowed. Leaks found by
 * {@link #contain} are counted, never papered over.</p>
 */
public final class Heightfield {

    public static final int NONE = Integer.MIN_VALUE;

    public static final byte FREE = 0, CORE = 1, BLEND = 2, FIXED = 3, UNKNOWN = 4;

    private final TerrainSampler sampler;
    public final int minX, minZ, sx, sz;

    private final TerrainSampler.Column[] cols;   // the vintage source (frozen)
    private final double[] height;                // working surface heights
    private final byte[] role;
    private final int[] water;                    // water level, NONE = no hard water
    private final BlockState[] top;               // per-column surface override, null = auto
    private final Fill[] fill;                    // below-surface material policy
    private final BlockState[] wall, cap;         // wall interior and top course
    private final Palette[] palette;              // palette per changed column
    private final boolean[] keepPlants;           // keep vegetation above the vintage surface
    private final boolean[] hard;                 // excluded from the blend

    public enum Fill { NATURAL, ROCK, WALL }

    private Palette current = Palette.AUTO;

    /** Face bands {x, z, fromY, toY} at structure seams, written by {@link #layer}. */
    private final List<int[]> faces = new ArrayList<>();

    /** Wall material for faced structures. */
    private BlockState faceWall = Blocks.f_50222_.m_49966_();
    private int leaks;
    /** When true, blended columns cut two or more blocks deep get a rock fill. */
    private boolean rockCuts;

    public Heightfield(TerrainSampler sampler, int minX, int minZ, int maxX, int maxZ) {
        this.sampler = sampler;
        this.minX = minX;
        this.minZ = minZ;
        this.sx = maxX - minX + 1;
        this.sz = maxZ - minZ + 1;
        int n = sx * sz;
        this.cols = new TerrainSampler.Column[n];
        this.height = new double[n];
        this.role = new byte[n];
        this.water = new int[n];
        this.top = new BlockState[n];
        this.fill = new Fill[n];
        this.wall = new BlockState[n];
        this.cap = new BlockState[n];
        this.palette = new Palette[n];
        this.keepPlants = new boolean[n];
        this.hard = new boolean[n];
        Arrays.fill(water, NONE);
        Arrays.fill(fill, Fill.NATURAL);
        for (int z = 0; z < sz; z++) {
            for (int x = 0; x < sx; x++) {
                // Grid index is row-major by z: x varies fastest, matching idx().
                int i = z * sx + x;
                TerrainSampler.Column c = sampler.column(minX + x, minZ + z);
                cols[i] = c;
                if (!c.known()) {
                    role[i] = UNKNOWN;
                } else {
                    height[i] = c.surface();
                    role[i] = c.structure() ? FIXED : FREE;
                }
            }
        }
    }

    // ---- geometry & queries ---------------------------------------------------

    public TerrainSampler sampler() {
        return sampler;
    }

    public int area() {
        return sx * sz;
    }

    public boolean in(int x, int z) {
        return x >= minX && z >= minZ && x < minX + sx && z < minZ + sz;
    }

    private int idx(int x, int z) {
        return (z - minZ) * sx + (x - minX);
    }

    public TerrainSampler.Column column(int x, int z) {
        // Columns outside the field are sampled afresh on every call rather than cached.
        return in(x, z) ? cols[idx(x, z)] : sampler.column(x, z);
    }

    /** Vintage surface in integer block terms ({@link #NONE} when unknown). */
    public int orig(int x, int z) {
        if (!in(x, z)) {
            TerrainSampler.Column c = sampler.column(x, z);
            return c.known() ? c.surface() : NONE;
        }
        TerrainSampler.Column c = cols[idx(x, z)];
        return c.known() ? c.surface() : NONE;
    }

    /** Working surface as a fractional height (edited columns carry fractions). */
    public double height(int x, int z) {
        // Outside the field this returns the vintage surface, which is NONE (Integer.MIN_VALUE)
        // for unknown columns.
        return in(x, z) ? height[idx(x, z)] : orig(x, z);
    }

    /** Working surface in integral block terms; outside columns report their source. */
    public int surface(int x, int z) {
        if (!in(x, z)) {
            return orig(x, z);
        }
        int i = idx(x, z);
        // Rounds half up, so 64.5 reads as 65 and 64.49 as 64; unknown columns report NONE since
        // their height was never loaded.
        return role[i] == UNKNOWN ? NONE : (int) Math.floor(height[i] + 0.5);
    }

    public byte role(int x, int z) {
        return in(x, z) ? role[idx(x, z)] : UNKNOWN;
    }

    public boolean editable(int x, int z) {
        if (!in(x, z)) {
            return false;
        }
        byte r = role[idx(x, z)];
        return r != FIXED && r != UNKNOWN;
    }

    public boolean changed(int x, int z) {
        byte r = role(x, z);
        return r == CORE || r == BLEND;
    }

    /**
     * Hard water level of a column, or {@link #NONE}.
     */
    public int water(int x, int z) {
        return in(x, z) ? water[idx(x, z)] : NONE;
    }

    /**
     * The column's effective water level: a hard level, or ambient vintage water
     * standing above the working surface ({@link #NONE} when dry).
     */
    public int effectiveWater(int x, int z) {
        int w = water(x, z);
        if (w != NONE) {
            return w;
        }
        TerrainSampler.Column c = column(x, z);
        // Ambient water counts only while it stands above the working surface, so a column raised
        // over the water reads as dry.
        return c.wet() && c.waterTop() > surface(x, z) ? c.waterTop() : NONE;
    }

    // ---- authoring primitives --------------------------------------------------

    public void usePalette(Palette p) {
        this.current = p;
    }

    /** Wall material used for structure faces. */
    public void faceWall(BlockState state) {
        this.faceWall = state;
    }

    /** Moves the column towards the target and claims it (partial move when weight is below 1). */
    public void set(int x, int z, double h, double weight) {
        // Non-editable columns and non-positive weights leave the column untouched and unclaimed;
        // weights above 1 act as 1.
        if (!editable(x, z) || weight <= 0) {
            return;
        }
        int i = idx(x, z);
        weight = Math.min(1.0, weight);
        // Linear move toward the target; weight 0.25 from 60 toward 64 gives 61.
        height[i] = height[i] + (h - height[i]) * weight;
        role[i] = CORE;
        palette[i] = current;
    }

    public void raise(int x, int z, double delta) {
        if (editable(x, z)) {
            set(x, z, height[idx(x, z)] + delta, 1.0);
        }
    }

    /** Claims a column without moving it. */
    public void touch(int x, int z) {
        if (editable(x, z)) {
            int i = idx(x, z);
            role[i] = CORE;
            palette[i] = current;
        }
    }

    /** Sets a hard water level and claims the column; banks are raised by {@link #contain}. */
    public void water(int x, int z, int level) {
        if (editable(x, z)) {
            int i = idx(x, z);
            water[i] = level;
            role[i] = CORE;
            palette[i] = current;
        }
    }

    /**
     * Forces the surface material of a column. Null states clear the override.
     */
    public void top(int x, int z, @Nullable BlockState state) {
        if (editable(x, z)) {
            int i = idx(x, z);
            top[i] = state;
            role[i] = CORE;
            palette[i] = current;
        }
    }

    @Nullable
    public BlockState topOverride(int x, int z) {
        return in(x, z) ? top[idx(x, z)] : null;
    }

    /**
     * Declares that blended cuts expose bare rock: when on, blended columns lowered
     * by two or more blocks are filled with rock instead of staying soil.
     */
    public void rockCuts(boolean on) {
        this.rockCuts = on;
    }

    /**
     * Marks the column's below-surface material as natural rock.
     */
    public void rock(int x, int z) {
        if (editable(x, z)) {
            fill[idx(x, z)] = Fill.ROCK;
        }
    }

    /**
     * Stamps a construct face at the new surface: wall material from below the lowest
     * neighbouring top (or the vintage surface) up to the new surface, with the top
     * course from {@code capState} when given. Marks the column hard so {@link #blend}
     * never solves it away, and claims it.
     */
    public void wall(int x, int z, BlockState wallState, @Nullable BlockState capState) {
        if (editable(x, z)) {
            int i = idx(x, z);
            fill[i] = Fill.WALL;
            hard[i] = true;
            wall[i] = wallState;
            cap[i] = capState;
            role[i] = CORE;
            palette[i] = current;
        }
    }

    /**
     * Releases a fixed column so the solve may change it.
     */
    public void unfix(int x, int z) {
        if (in(x, z) && role[idx(x, z)] == FIXED) {
            // Only FIXED columns are released; unknown columns stay unknown.
            role[idx(x, z)] = FREE;
        }
    }

    /**
     * Excludes a column from the blend: its edits do not seed the slope wave and the
     * wave does not spread through it.
     */
    public void noBlend(int x, int z) {
        if (in(x, z)) {
            // Unlike the editing methods this does not check editability, so fixed and unknown
            // columns can be marked too.
            hard[idx(x, z)] = true;
        }
    }

    public Fill fill(int x, int z) {
        return in(x, z) ? fill[idx(x, z)] : Fill.NATURAL;
    }

    /**
     * Keeps the column's vegetation: nothing above the vintage surface is cleared
     * unless water is wanted there.
     */
    public void keepPlants(int x, int z) {
        if (in(x, z)) {
            keepPlants[idx(x, z)] = true;
        }
    }

    /**
     * Number of water-column sides found by the last {@link #contain} that lie outside
     * the field or against lower fixed or unknown ground.
     */
    public int leaks() {
        return leaks;
    }

    // ---- solve steps -----------------------------------------------------------

    private double effective(int i) {
        // A water level below the ground does not lower it; only a higher level lifts the
        // effective height.
        return water[i] != NONE ? Math.max(height[i], water[i]) : height[i];
    }

    /**
     * Re-solves every {@link #FREE} column within {@code cap} blocks of the core by an
     * envelope solve (see the class note). The slope is at least the given one and
     * steep enough to cover the largest core change within the cap; it is raised by
     * 1.4× (at most six times, up to 4.0) while {@link #outerStep} still finds an
     * abrupt step at the edge of the solved area. Returns the number of blended columns.
     */
    public int blend(double slope, int cap) {
        // A zero or negative cap solves nothing and leaves every role as it was.
        if (cap <= 0) {
            return 0;
        }
        int n = sx * sz;
        double maxDelta = 0;
        for (int i = 0; i < n; i++) {
            if (role[i] == CORE && !hard[i]) {
                // Water raises a column's effective height, so a pond level above the ground
                // counts toward the slope like a raised surface.
                maxDelta = Math.max(maxDelta, Math.abs(effective(i) - cols[i].surface()));
            }
        }
        // The slope never falls below 0.05, and it is at least the largest core change spread over
        // the cap; a core lowered by 6 with cap 4 gives 1.5.
        double s = Math.max(0.05, Math.max(slope, maxDelta / cap));
        double[] candidate = new double[n];
        // Each retry multiplies the slope by 1.4, clamped to 4.0; from 0.5 the series is 0.7,
        // 0.98, 1.37, and the loop stops after the seventh envelope at most.
        for (int attempt = 0;; attempt++) {
            envelope(s, cap, candidate);
            // A steeper slope narrows the solved band, so the edge steps shrink.
            if (attempt >= 6 || s >= 4.0 || !outerStep(candidate)) {
                break;
            }
            s = Math.min(4.0, s * 1.4);
        }
        // Only the final candidate is written back; earlier attempts never change height or role.
        int count = 0;
        for (int i = 0; i < n; i++) {
            if (!Double.isNaN(candidate[i])) {
                height[i] = candidate[i];
                role[i] = BLEND;
                // Blended columns switch to the automatic palette whatever palette the core used.
                palette[i] = Palette.AUTO;
                count++;
            }
        }
        return count;
    }

    /**
     * One clamp attempt: writes the per-free-column solution of the envelope into
     * {@code out} (NaN = not touched), for the given slope/cap — nothing else.
     */
    private void envelope(double s, int cap, double[] out) {
        int n = sx * sz;
        double[] hi = new double[n], lo = new double[n], dist = new double[n];
        for (int i = 0; i < n; i++) {
            if (role[i] == CORE && !hard[i]) {
                hi[i] = lo[i] = effective(i);
                dist[i] = 0;
            } else {
                hi[i] = Double.POSITIVE_INFINITY;
                lo[i] = Double.NEGATIVE_INFINITY;
                dist[i] = Double.POSITIVE_INFINITY;
            }
        }
        double d2 = Math.sqrt(2);
        // Two forward-and-backward sweeps approximate the chamfer distance transform; each sweep
        // reaches only half the neighbours, so one pair alone misses paths that bend back.
        for (int pass = 0; pass < 2; pass++) {
            for (int z = 0; z < sz; z++) {
                for (int x = 0; x < sx; x++) {
                    int i = z * sx + x;
                    relax(i, x - 1, z, 1, s, hi, lo, dist);
                    relax(i, x, z - 1, 1, s, hi, lo, dist);
                    relax(i, x - 1, z - 1, d2, s, hi, lo, dist);
                    relax(i, x + 1, z - 1, d2, s, hi, lo, dist);
                }
            }
            for (int z = sz - 1; z >= 0; z--) {
                for (int x = sx - 1; x >= 0; x--) {
                    int i = z * sx + x;
                    relax(i, x + 1, z, 1, s, hi, lo, dist);
                    relax(i, x, z + 1, 1, s, hi, lo, dist);
                    relax(i, x + 1, z + 1, d2, s, hi, lo, dist);
                    relax(i, x - 1, z + 1, d2, s, hi, lo, dist);
                }
            }
        }
        for (int i = 0; i < n; i++) {
            out[i] = Double.NaN;
            // The half-block margin lets diagonal distances round into reach; with cap 3, a column
            // at 2·√2 ≈ 2.83 counts but one at 3·√2 ≈ 4.24 does not.
            if (role[i] != FREE || dist[i] > cap + 0.5) {
                continue; // not free, or out of reach: untouched
            }
            double o = cols[i].surface();
            // When the envelopes cross (lo above hi, two core seeds disagree by more than the
            // slope allows over the gap), the column takes their midpoint; otherwise it keeps its
            // vintage surface clamped into [lo, hi].
            double h = lo[i] > hi[i] ? (lo[i] + hi[i]) / 2 : Math.max(lo[i], Math.min(hi[i], o));
            // A solution that rounds back to the vintage block is left unsolved, so the column
            // stays FREE and is not counted as blended.
            if (Math.floor(h + 0.5) == o) {
                continue;
            }
            out[i] = h;
        }
    }

    /**
     * True when a solved column ends up more than one block off an untouched free
     * neighbour that was originally within one block of it.
     */
    private boolean outerStep(double[] candidate) {
        for (int z = 0; z < sz; z++) {
            for (int x = 0; x < sx; x++) {
                int i = z * sx + x;
                if (Double.isNaN(candidate[i])) {
                    continue;
                }
                // Heights are rounded half up to blocks, as everywhere else in this class, before
                // comparing.
                int h = (int) Math.floor(candidate[i] + 0.5);
                int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
                for (int[] d : dirs) {
                    int nx = x + d[0], nz = z + d[1];
                    if (nx < 0 || nz < 0 || nx >= sx || nz >= sz) {
                        continue;
                    }
                    int j = nz * sx + nx;
                    // An untouched neighbour counts only if it started within one block of the
                    // solved column; steps already in the vintage terrain do not force a steeper
                    // slope.
                    if (role[j] == FREE && Double.isNaN(candidate[j])
                            && Math.abs(h - cols[j].surface()) > 1
                            && Math.abs(cols[i].surface() - cols[j].surface()) <= 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void relax(int i, int nx, int nz, double w, double s,
                       double[] hi, double[] lo, double[] dist) {
        // Only FREE columns not marked hard are relaxed; core seeds keep hi = lo = their effective
        // height and distance 0.
        if (role[i] != FREE || hard[i] || nx < 0 || nz < 0 || nx >= sx || nz >= sz) {
            return;
        }
        int j = nz * sx + nx;
        // Hard columns and fixed or unknown ones do not pass the wave on, and a neighbour not yet
        // reached has nothing to offer.
        if ((role[j] != CORE && role[j] != FREE) || hard[j] || dist[j] == Double.POSITIVE_INFINITY) {
            return;
        }
        // hi[j] + s·w caps the rise and lo[j] - s·w caps the fall; with slope 0.5, a core at 70
        // gives a straight neighbour the band [69.5, 70.5] and a diagonal one about [69.29,
        // 70.71].
        hi[i] = Math.min(hi[i], hi[j] + s * w);
        lo[i] = Math.max(lo[i], lo[j] - s * w);
        dist[i] = Math.min(dist[i], dist[j] + w);
    }

    /**
     * Containment pass: every editable column next to a water column (four sides) that
     * sits below the water level is raised to it and claimed; sides outside the field
     * or against lower fixed or unknown ground are counted in {@link #leaks()} instead.
     * Returns the number of raised columns.
     */
    public int contain() {
        int raised = 0;
        // Leaks are reset on every call, so the count always reflects the last pass.
        leaks = 0;
        for (int z = 0; z < sz; z++) {
            for (int x = 0; x < sx; x++) {
                int i = z * sx + x;
                int w = water[i];
                if (w == NONE) {
                    continue;
                }
                int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
                for (int[] d : dirs) {
                    int ax = minX + x + d[0], az = minZ + z + d[1];
                    if (!in(ax, az)) {
                        leaks++;
                        continue;
                    }
                    int j = idx(ax, az);
                    // Two water columns side by side are not banks for each other, even at
                    // different levels.
                    if (water[j] != NONE) {
                        continue; // water neighbours hold their own level
                    }
                    TerrainSampler.Column c = cols[j];
                    if (role[j] == UNKNOWN || role[j] == FIXED) {
                        // A fixed or unknown side leaks only when it is known, lower than the
                        // water, and not itself under ambient water reaching the level; unknown
                        // ground with no surface is never counted.
                        if (c.known() && c.surface() < w && (!c.wet() || c.waterTop() < w)) {
                            leaks++;
                        }
                        continue;
                    }
                    // Columns under ambient water at or above the level are left alone
                    // unless the working surface already reaches that water.
                    if ((!c.wet() || c.waterTop() < w || surface(ax, az) >= c.waterTop()) && surface(ax, az) < w) {
                        // The bank is raised to exactly the water level, an integer, so the water
                        // column's sides end flush with its surface.
                        height[j] = w; // raise the bank to the water level
                        if (role[j] != CORE) {
                            palette[j] = current; // core keeps its own palette
                        }
                        role[j] = CORE;
                        raised++;
                    }
                }
            }
        }
        return raised;
    }

    /** Collects wall faces where fixed columns stand above changed neighbours. */
    public void protectStructures() {
        faces.clear();
        for (int z = 0; z < sz; z++) {
            for (int x = 0; x < sx; x++) {
                int i = z * sx + x;
                if (role[i] != FIXED) {
                    continue;
                }
                int sf = cols[i].surface();
                int low = Integer.MAX_VALUE;
                for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    int ax = minX + x + d[0], az = minZ + z + d[1];
                    if (changed(ax, az)) {
                        low = Math.min(low, surface(ax, az));
                    }
                }
                // Only a real gap makes a face; a one-block step is just sloped terrain.
                if (low != Integer.MAX_VALUE && sf - low >= 2) {
                    faces.add(new int[]{minX + x, minZ + z, low + 1, sf});
                }
            }
        }
    }

    // ---- layering ---------------------------------------------------------------

    /** Emits the finished heightfield into the ChangeSet. */
    public void layer(ChangeSet out) {
        for (int z = 0; z < sz; z++) {
            for (int x = 0; x < sx; x++) {
                int i = z * sx + x;
                if (role[i] == CORE || role[i] == BLEND) {
                    layerColumn(out, minX + x, minZ + z, i);
                }
            }
        }
        // Faces replace only natural blocks.
        for (int[] f : faces) {
            for (int y = f[2]; y <= f[3]; y++) {
                BlockPos pos = new BlockPos(f[0], y, f[1]);
                // The face is written only over natural blocks read from the world, so existing
                // built blocks in the band stay.
                if (TerrainSampler.isNatural(sampler.state(pos))) {
                    out.put(pos, faceWall, TerrainChange.Kind.STRUCTURE, TerrainChange.Zone.BLEND);
                }
            }
        }
    }

    private void layerColumn(ChangeSet out, int x, int z, int i) {
        TerrainSampler.Column c = cols[i];
        Palette p = palette[i] != null ? palette[i] : Palette.AUTO;
        TerrainChange.Zone zone = role[i] == BLEND ? TerrainChange.Zone.BLEND : TerrainChange.Zone.CORE;
        int o = c.surface();
        int s = (int) Math.floor(height[i] + 0.5);
        int effW = effectiveWater(x, z);
        boolean underwater = effW != NONE && effW > s;
        BlockState topState = top[i] != null ? top[i]
                : p.top(c, underwater, x, z);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockState waterState = Blocks.f_49990_.m_49966_();
        BlockState air = Blocks.f_50016_.m_49966_();

        // A column with no height change, no water and no overrides skips the clearing pass, so
        // its vegetation and the blocks above it stay as they are.
        boolean surfaceChanged = s != o || water[i] != NONE || top[i] != null
                || underwater || fill[i] != Fill.NATURAL;
        if (surfaceChanged) {
            // Clearing reaches the highest of vintage surface, vegetation, ambient water and hard
            // water, so no loose plant or water is left floating above a lowered surface.
            int hi = Math.max(o, Math.max(c.vegTop(), Math.max(c.waterTop(), water[i])));
            for (int y = s + 1; y <= hi; y++) {
                pos.m_122178_(x, y, z);
                BlockState cur = sampler.state(pos);
                boolean wantWater = effW != NONE && y <= effW;
                // Air stays air unless water is wanted here.
                if (!wantWater && cur.m_60795_()) {
                    continue;
                }
                // Kept vegetation above the vintage surface is not cleared.
                if (!wantWater && keepPlants[i] && y > o) {
                    continue;
                }
                // Only environmental cells take on air/water: air, loose vegetation,
                // natural cover, or cells already holding a fluid.
                boolean replaceable = cur.m_60795_() || TerrainSampler.isLoose(cur)
                        || TerrainSampler.isNatural(cur) || !cur.m_60819_().m_76178_();
                if (!replaceable) {
                    continue;
                }
                if (wantWater) {
                    out.put(pos, waterState, TerrainChange.Kind.WATER, zone);
                } else {
                    out.put(pos, air, TerrainChange.Kind.REMOVE, zone);
                }
            }
        }

        if (s > o) {
            for (int y = o + 1; y <= s; y++) {
                // d is depth below the new surface: the top block at d 0, soil down to soilDepth,
                // stone below that.
                int d = s - y;
                BlockState state = d == 0 ? topState
                        : d <= p.soilDepth ? p.soil(c) : p.stone(c, y);
                out.put(pos.m_122178_(x, y, z), state, d == 0 ? TerrainChange.Kind.SURFACE : TerrainChange.Kind.FILL, zone);
            }
            // A top-only block buried by the fill becomes soil.
            if (Palette.isTopOnly(c.top())) {
                out.put(pos.m_122178_(x, o, z), p.soil(c), TerrainChange.Kind.FILL, zone);
            }
        } else if (s < o || top[i] != null || water[i] != NONE || underwater) {
            out.put(pos.m_122178_(x, s, z), topState, TerrainChange.Kind.SURFACE, zone);
            // This reads the world block below the new surface, so a top-only block exposed by a
            // cut and then covered gets soil.
            if (Palette.isTopOnly(sampler.state(pos.m_122178_(x, s - 1, z)))) {
                out.put(pos.m_122178_(x, s - 1, z), p.soil(c), TerrainChange.Kind.FILL, zone);
            }
        }

        // Below-surface material: rock for rock columns and deep blended cuts when
        // rockCuts is on, wall material for walls; both reach down to below the
        // lowest neighbouring top.
        if (fill[i] == Fill.ROCK || (rockCuts && role[i] == BLEND && o - s >= 2)) {
            // Rock reaches one block below the lowest of the new surface, the vintage one, and the
            // four neighbours' surfaces, so no seam shows beside a lower neighbour.
            int lowest = Math.min(s, o);
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int ns = surface(x + d[0], z + d[1]);
                if (ns != NONE) {
                    lowest = Math.min(lowest, ns);
                }
            }
            // The surface block itself is rock only for rock columns without a top override.
            for (int y = lowest - 1; y <= s; y++) {
                // Every block below the surface is rock; the surface itself is rock only for ROCK
                // columns without a top override, so a deep blended cut keeps its palette top.
                if (y != s || top[i] == null && fill[i] == Fill.ROCK) {
                    out.put(pos.m_122178_(x, y, z), rockAt(p, x, y, z),
                            y == s ? TerrainChange.Kind.SURFACE : TerrainChange.Kind.FILL, zone);
                }
            }
        } else if (fill[i] == Fill.WALL) {
            int low = s;
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int ns = surface(x + d[0], z + d[1]);
                if (ns != NONE) {
                    low = Math.min(low, ns);
                }
            }
            // Wall material starts below both the lowest neighbour and the vintage surface,
            // covering a face exposed on either side.
            for (int y = Math.min(low, o) - 1; y <= s; y++) {
                // The top course uses the cap state when one was given, else the wall state.
                BlockState state = y == s && cap[i] != null ? cap[i] : wall[i];
                out.put(pos.m_122178_(x, y, z), state, TerrainChange.Kind.STRUCTURE, zone);
            }
        }
    }

    private BlockState[] rocks = {
            Blocks.f_50069_.m_49966_(),
            Blocks.f_50334_.m_49966_(),
            Blocks.f_50652_.m_49966_()
    };

    /** The stone set used for rock fill, picked per block by noise. Empty input is ignored. */
    public void rocks(BlockState... states) {
        if (states.length > 0) {
            // The array is kept as given, not copied.
            this.rocks = states;
        }
    }

    private BlockState rockAt(Palette p, int x, int y, int z) {
        double n = Noise.value2(p.seed + 31, x + y * 0.7, z - y * 0.4, 3.5) * 0.75
                + Noise.rand(p.seed + 3, x, y, z) * 0.5;
        // The noise sum is assumed to lie near -1..1.25, so (n + 1) / 2.25 maps it to about 0..1
        // before scaling by the set size; the clamp covers values outside that.
        int k = (int) Math.floor((n + 1) / 2.25 * rocks.length);
        return rocks[Math.max(0, Math.min(rocks.length - 1, k))];
    }

    // ---- reporting ---------------------------------------------------------------

    public int count(byte r) {
        int n = 0;
        for (byte b : role) {
            if (b == r) {
                n++;
            }
        }
        return n;
    }

    /** The per-column height map for plans and UIs (block terms, Short.MIN_VALUE for unknown). */
    public TerraformResult.HeightDiff diff() {
        short[] before = new short[sx * sz], after = new short[sx * sz];
        for (int i = 0; i < before.length; i++) {
            boolean known = role[i] != UNKNOWN;
            // The casts to short assume surfaces fit in its range.
            before[i] = known ? (short) cols[i].surface() : Short.MIN_VALUE;
            after[i] = known ? (short) (int) Math.floor(height[i] + 0.5) : Short.MIN_VALUE;
        }
        // The role array is copied so the diff does not change with later edits.
        byte[] roles = role.clone();
        return new TerraformResult.HeightDiff(minX, minZ, sx, sz, before, after, roles);
    }
}
