package de.peldedor.blueprints.grammar.building;

import de.peldedor.blueprints.grammar.GrammarModules;
import de.peldedor.blueprints.grammar.ModuleCall;
import de.peldedor.blueprints.grammar.Scope;
import de.peldedor.blueprints.shape.PlannedBlock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Roof attachments:
 * <ul>
 *   <li>{@code dormer} &mdash; a gabled window box rising out of one slope,
 *       with side cheeks and its own small roof, kept below the main
 *       ridge;</li>
 *   <li>{@code skylight} &mdash; glass flush in the slope;</li>
 *   <li>{@code gableWindow} &mdash; a pane in a gable end wall;</li>
 *   <li>{@code chimney} &mdash; a shaft through the slope with smoke on top;</li>
 *   <li>{@code curvedEaves} &mdash; stair-wedge corners flaring out at the
 *       four corners of the eave;</li>
 *   <li>{@code roofCover} &mdash; a thin state (moss, shingles...) on the
 *       free roof surface cells;</li>
 *   <li>{@code ridgeTrim} &mdash; the topmost course recoloured by role.</li>
 * </ul>
 */
final class RoofModules {

    private RoofModules() {}

    private static final int MAX_ROOF_HEIGHT = 80;

    static void register() {
        GrammarModules.register("dormer", Kit.module(
                Kit.args("count", "w", "h", "spacing", "overhang", "type", "ridge",
                        "wallMaterial", "glassMaterial", "roofMaterial"),
                Map.of("wallMaterial", "wall", "glassMaterial", "glass", "roofMaterial", "roof"),
                c -> roofSides(c, true)));
        GrammarModules.register("skylight", Kit.module(
                Kit.args("count", "w", "h", "spacing", "overhang", "type", "ridge",
                        "glassMaterial", "roofMaterial"),
                Map.of("glassMaterial", "glass", "roofMaterial", "roof"),
                c -> roofSides(c, false)));
        GrammarModules.register("gableWindow", Kit.module(
                Kit.args("w", "h", "ridge", "glassMaterial", "gableMaterial"),
                Map.of("glassMaterial", "glass", "gableMaterial", "wall"),
                RoofModules::gableWindow));
        GrammarModules.register("chimney", Kit.module(
                Kit.args("x", "z", "height", "smoke", "material", "roofMaterial"),
                Map.of("material", "base", "roofMaterial", "roof"),
                RoofModules::chimney));
        GrammarModules.register("curvedEaves", Kit.module(
                Kit.args("overhang", "roofMaterial"),
                Map.of("roofMaterial", "roof"),
                RoofModules::curvedEaves));
        GrammarModules.register("roofCover", Kit.module(
                Kit.args("state", "overhang", "roofMaterial"),
                Map.of("roofMaterial", "roof"),
                RoofModules::roofCover));
        GrammarModules.register("ridgeTrim", Kit.module(
                Kit.args("overhang", "material", "roofMaterial"),
                Map.of("material", "accent", "roofMaterial", "roof"),
                RoofModules::ridgeTrim));
    }

    // ===== the roof a module is attached to =================================

    private record Roof(BlockPos lo, BlockPos hi, int y0, int overhang,
                        Map<Long, Integer> tops) {

        /**
         * Finds the roof by its material: the surface top is the highest
         * non-deco roofSlot cell in each column of the scope plus its eave
         * overhang.
         */
        static Roof of(ModuleCall call, String roofSlot) {
            Scope s = call.scope();
            BlockPos lo = s.min(), hi = s.max();
            // A negative overhang is treated as zero.
            int o = Math.max(0, call.integer("overhang", 1));
            int y0 = lo.m_123342_();
            Map<Long, Integer> tops = new HashMap<>();
            for (int x = lo.m_123341_() - o; x <= hi.m_123341_() + o; x++) {
                for (int z = lo.m_123343_() - o; z <= hi.m_123343_() + o; z++) {
                    tops.put(BlockPos.m_121882_(x, 0, z),
                            call.run().sink().topY(x, z, y0, y0 + MAX_ROOF_HEIGHT,
                                    b -> b.role().equals(roofSlot) && !b.isDeco()));
                }
            }
            return new Roof(lo, hi, y0, o, tops);
        }

        int top(int x, int z) {
            // Columns outside the scanned area report y0-1. Callers treat any value below y0 as
            // "no roof here".
            return tops.getOrDefault(BlockPos.m_121882_(x, 0, z), y0 - 1);
        }

        int width() {
            return hi.m_123341_() - lo.m_123341_() + 1;
        }

        int depth() {
            return hi.m_123343_() - lo.m_123343_() + 1;
        }

        boolean ridgeAlongX(String ridge) {
            return switch (ridge) {
                case "x" -> true;
                case "z" -> false;
                default -> width() >= depth();
            };
        }
    }

    /** One side slope: the roof footprint seen from {@code normal}. */
    private record Side(Roof roof, Direction normal) {

        int length() {
            return normal.m_122434_() == Direction.Axis.Z ? roof.width() : roof.depth();
        }

        int across() {
            return normal.m_122434_() == Direction.Axis.Z ? roof.depth() : roof.width();
        }

        /** The along-slope direction (towards increasing t). */
        Direction along() {
            return normal.m_122434_() == Direction.Axis.Z ? Direction.EAST : Direction.SOUTH;
        }

        /** The world position of slope cell (t, k); level 0 is the eave. */
        BlockPos pos(int t, int k, int y) {
            BlockPos lo = roof.lo, hi = roof.hi;
            return switch (normal) {
                case SOUTH -> new BlockPos(lo.m_123341_() + t, y, hi.m_123343_() - k);
                case NORTH -> new BlockPos(lo.m_123341_() + t, y, lo.m_123343_() + k);
                case EAST -> new BlockPos(hi.m_123341_() - k, y, lo.m_123343_() + t);
                default -> new BlockPos(lo.m_123341_() + k, y, lo.m_123343_() + t);
            };
        }

        /** The surface top at slope cell (t, k). */
        int top(int t, int k) {
            BlockPos p = pos(t, k, 0);
            return roof.top(p.m_123341_(), p.m_123343_());
        }
    }

    private static List<Side> longSides(Roof roof, String ridge) {
        return roof.ridgeAlongX(ridge)
                ? List.of(new Side(roof, Direction.NORTH), new Side(roof, Direction.SOUTH))
                : List.of(new Side(roof, Direction.WEST), new Side(roof, Direction.EAST));
    }

    // ===== dormers and skylights ============================================

    private static void roofSides(ModuleCall call, boolean dormer) {
        String roofSlot = call.str("roofMaterial", "roof");
        Roof roof = Roof.of(call, roofSlot);
        boolean hip = "hip".equals(call.str("type", "gable"));
        int w = Math.max(1, call.integer("w", 1));
        int h = Math.max(1, call.integer("h", 2));
        int frontHeight = h + 2;                      // the dormer's tallest part
        for (Side side : longSides(roof, call.str("ridge", "auto"))) {
            int length = side.length();
            // Hip roofs also slope at the ends, so openings are kept further from them. For a
            // dormer, the margin grows with the dormer's height minus the overhang.
            int margin = dormer
                    ? (hip ? Math.max(2, frontHeight + 1 - roof.overhang) : 2)
                    : (hip ? Math.max(2, h + 1) : 1);
            int minGap = dormer ? 5 : 2;
            // Spacing never drops below the opening width plus the minimum gap, whatever value was
            // passed.
            int spacing = Math.max(call.integer("spacing", 4), w + minGap);
            for (WindowLayout.Opening o : WindowLayout.layout(length, Math.max(0, call.integer("count", 0)),
                    spacing, w, margin, minGap, false)) {
                if (dormer) {
                    dormer(call, side, o.start(), o.end(), h, roofSlot);
                } else {
                    skylight(call, side, o.start(), o.end(), h);
                }
            }
        }
    }

    /** A dormer box with its own small gable, rising from t={@code s..e}. */
    private static void dormer(ModuleCall call, Side side, int s, int e, int h, String roofSlot) {
        Roof roof = side.roof();
        String wall = call.str("wallMaterial", "wall");
        String glass = call.str("glassMaterial", "glass");
        int y0 = roof.y0();
        int ridge = roof.tops().values().stream().mapToInt(Integer::intValue).max()
                .orElse(y0);
        // lower the box so the dormer's own ridge stays under the main one
        int layers = (e - s + 5 + 1) / 2;
        // The dormer's own roof needs (e-s+5+1)/2 levels, one per column pair of its e-s+5 wide
        // span, and its top level must sit below the main ridge. For example, with s=3, e=5 and
        // the ridge at y0+10, layers=4 and h is capped at 10-1-4+1=6, so the top level lands at
        // y0+6+3=y0+9.
        h = Math.min(h, ridge - 1 - y0 - layers + 1);
        // The roof is too low for even a one-row dormer, so nothing is placed on this side.
        if (h < 1) return;
        int roofY = y0 + h;
        int centre = (s + e) / 2;
        int maxDepth = side.across() / 2;
        int depth = 1;
        // The box runs back into the slope until the roof surface reaches the box top, but never
        // past half the roof's depth, which is where the ridge is.
        while (depth < maxDepth && side.top(centre, depth) < roofY) {
            depth++;
        }
        // clear the main roof's eave in front of the dormer
        for (int t = s; t <= e; t++) {
            // Negative k are the overhang cells in front of the eave line. Only roof-material
            // blocks there are removed, so the front wall can stand at k=0 down to y0.
            for (int k = -roof.overhang; k < 0; k++) {
                for (int y = y0; y <= roofY; y++) {
                    clearRoof(call, side.pos(t, k, y), roofSlot);
                }
            }
        }
        // front: panes framed by wall columns
        for (int t = s - 1; t <= e + 1; t++) {
            for (int y = y0; y < roofY; y++) {
                boolean window = t >= s && t <= e;
                call.put(side.pos(t, 0, y), window
                        ? Kit.block(glass, PlannedBlock.Kind.PANE, side.normal(), false)
                        : Kit.block(wall));
            }
        }
        // side cheeks up the slope until it reaches the box top; the inside
        // of the box is hollowed out
        for (int k = 1; k < depth; k++) {
            for (int t : new int[]{s - 1, e + 1}) {
                // Cheeks start one above the slope surface, or at y0 if the slope is lower, so
                // they fill only the wedge between slope and box top.
                for (int y = Math.max(y0, side.top(t, k) + 1); y < roofY; y++) {
                    call.put(side.pos(t, k, y), Kit.block(wall));
                }
            }
            for (int t = s; t <= e; t++) {
                for (int y = y0; y < roofY; y++) {
                    // A null block clears the cell, hollowing out the box interior.
                    call.put(side.pos(t, k, y), null);
                }
            }
        }
        // the dormer's own roof, stepping one column inwards per level and
        // running back until it meets the main slope
        int r = 0;
        Direction along = side.along();
        while (true) {
            // Each level narrows by one column per side, starting two columns outside the opening
            // (one beyond the cheeks) so the dormer roof overhangs.
            int tl = s - 2 + r, tr = e + 2 - r;
            int y = roofY + r;
            if (tl > tr) break;
            // When the two edges meet on an odd-width span, the single middle column is capped
            // with a slab instead of a pair of stairs.
            for (int t : tl == tr ? new int[]{tl} : new int[]{tl, tr}) {
                PlannedBlock block;
                if (tl == tr) {
                    block = Kit.block(roofSlot, PlannedBlock.Kind.SLAB, side.normal(), false);
                } else {
                    // the stairs on both sides face inwards along the front
                    Direction taper = (t == tl) ? along : along.m_122424_();
                    block = Kit.block(roofSlot, PlannedBlock.Kind.STAIR, taper, false);
                }
                // The row starts at k=-1 to overhang the front. It runs back until the main slope
                // surface is at or above this level, capped at maxDepth.
                for (int k = -1; k <= maxDepth && side.top(t, k) < y; k++) {
                    call.put(side.pos(t, k, y), block);
                }
            }
            // The triangular gable face of the dormer front is filled with wall between the stairs
            // of each level.
            for (int t = tl + 1; t <= tr - 1; t++) {
                call.put(side.pos(t, 0, y), Kit.block(wall));
            }
            r++;
        }
    }

    /** Removes a cell only when a block of the roof material sits there. */
    private static void clearRoof(ModuleCall call, BlockPos pos, String roofSlot) {
        PlannedBlock b = call.run().sink().get(pos);
        if (b != null && b.role().equals(roofSlot)) {
            call.put(pos, null);
        }
    }

    /** Glass set into the slope, clearing the roof block beneath it. */
    private static void skylight(ModuleCall call, Side side, int s, int e, int h) {
        String glass = call.str("glassMaterial", "glass");
        String roofSlot = call.str("roofMaterial", "roof");
        // centre the window rows on the run from eave to ridge
        int slope = Math.max(1, (side.across() - 1) / 2);
        int k0 = Math.max(1, (slope - h) / 2 + 1);
        for (int t = s; t <= e; t++) {
            for (int k = k0; k < k0 + h; k++) {
                int top = side.top(t, k);
                if (top >= side.roof().y0()) {
                    call.put(side.pos(t, k, top), Kit.block(glass, PlannedBlock.Kind.FULL, side.normal(), false));
                    // The block under the glass is removed only if it is roof material, leaving
                    // other blocks in place.
                    clearRoof(call, side.pos(t, k, top - 1), roofSlot);
                }
            }
        }
    }

    // ===== gable end windows ================================================

    private static void gableWindow(ModuleCall call) {
        Roof roof = Roof.of(call, "\0");   // matches no role: only the scope bounds are used
        String gableSlot = call.str("gableMaterial", "wall");
        String glass = call.str("glassMaterial", "glass");
        boolean alongX = roof.ridgeAlongX(call.str("ridge", "auto"));
        Direction[] gables = alongX
                ? new Direction[]{Direction.WEST, Direction.EAST}
                : new Direction[]{Direction.NORTH, Direction.SOUTH};
        for (Direction normal : gables) {
            Side gable = new Side(roof, normal);
            int length = gable.length();
            int w = Kit.centred(length, Math.max(1, call.integer("w", 1)));
            // The window is centred. For example, length 9 and w=3 give s=3 and e=5.
            int s = (length - w) / 2;
            int e = s + w - 1;
            // shrink the window until it fits inside the gable wall
            int h = Math.max(1, call.integer("h", 2));
            // Heights are tried from h down to 1. If no height fits, that gable gets no window.
            while (h >= 1) {
                if (fits(call, gable, s, e, roof.y0() + 1, roof.y0() + h, gableSlot)) {
                    for (int t = s; t <= e; t++) {
                        for (int y = roof.y0() + 1; y <= roof.y0() + h; y++) {
                            call.put(gable.pos(t, 0, y), Kit.block(glass, PlannedBlock.Kind.PANE, normal, false));
                        }
                    }
                    break;
                }
                h--;
            }
        }
    }

    /**
     * Whether the window and a one-block frame around it (top corners
     * excepted) all lie on full blocks of the gable wall.
     */
    private static boolean fits(ModuleCall call, Side side, int s, int e, int y0, int y1, String gableSlot) {
        for (int t = s - 1; t <= e + 1; t++) {
            for (int y = y0; y <= y1 + 1; y++) {
                // The top corners are skipped so a window can still fit under the stepped edge of
                // a gable.
                if ((t == s - 1 || t == e + 1) && y == y1 + 1) continue;
                PlannedBlock b = call.run().sink().get(side.pos(t, 0, y));
                if (b == null || !b.role().equals(gableSlot) || b.kind() != PlannedBlock.Kind.FULL) {
                    return false;
                }
            }
        }
        return true;
    }

    // ===== chimney ==========================================================

    private static void chimney(ModuleCall call) {
        String roofSlot = call.str("roofMaterial", "roof");
        Roof roof = Roof.of(call, roofSlot);
        Scope s = call.scope();
        // x and z are fractions of the scope. For example, x=0.75 with sx=9 gives round(6.0)=6.
        int lx = (int) Math.round(call.num("x", 0.75) * (s.sx() - 1));
        int lz = (int) Math.round(call.num("z", 0.5) * (s.sz() - 1));
        BlockPos base = s.at(lx, 0, lz);
        // Clamping to y0 means a chimney over a column with no roof still rises height blocks
        // above the base.
        int top = Math.max(roof.top(base.m_123341_(), base.m_123343_()), roof.y0())
                + Math.max(1, call.integer("height", 2));
        String slot = call.str("material", "base");
        // The shaft starts at y0, so it replaces any roof blocks it passes through.
        for (int y = roof.y0(); y < top; y++) {
            call.put(new BlockPos(base.m_123341_(), y, base.m_123343_()), Kit.block(slot));
        }
        call.put(new BlockPos(base.m_123341_(), top, base.m_123343_()), call.bool("smoke", true)
                ? Kit.deco(s, "minecraft:campfire[lit=true,signal_fire=false]")
                : Kit.block(slot, PlannedBlock.Kind.SLAB, Direction.UP, false));
    }

    // ===== curved eaves =====================================================

    /** Stair wedges flaring out at the four eave corners. */
    private static void curvedEaves(ModuleCall call) {
        String roofSlot = call.str("roofMaterial", "roof");
        Roof roof = Roof.of(call, roofSlot);
        int o = roof.overhang;
        int[] xs = {roof.lo.m_123341_() - o, roof.hi.m_123341_() + o};
        int[] zs = {roof.lo.m_123343_() - o, roof.hi.m_123343_() + o};
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                int x = xs[i], z = zs[j];
                int y = Math.max(roof.top(x, z), roof.y0) + 1;
                // steps from the corner towards the inside of the roof
                int inX = (i == 0) ? 1 : -1, inZ = (j == 0) ? 1 : -1;
                // The stair faces only west or east, chosen by which x end of the eave the corner
                // is on.
                Direction out = (i == 0) ? Direction.WEST : Direction.EAST;
                call.put(new BlockPos(x, y, z), Kit.block(roofSlot, PlannedBlock.Kind.STAIR, out, false));
                // The flanking slabs only fill empty cells and never overwrite existing roof
                // blocks.
                call.run().sink().putIfEmpty(new BlockPos(x + inX, y, z),
                        Kit.block(roofSlot, PlannedBlock.Kind.SLAB, out, false), call.priority());
                call.run().sink().putIfEmpty(new BlockPos(x, y, z + inZ),
                        Kit.block(roofSlot, PlannedBlock.Kind.SLAB, out, false), call.priority());
            }
        }
    }

    // ===== roof surface finishes ============================================

    /** A thin state on every free roof surface cell. */
    private static void roofCover(ModuleCall call) {
        String roofSlot = call.str("roofMaterial", "roof");
        Roof roof = Roof.of(call, roofSlot);
        String state = call.str("state", "minecraft:moss_carpet");
        roof.tops().forEach((key, y) -> {
            // Columns with no roof are skipped.
            if (y < roof.y0()) return;
            BlockPos column = BlockPos.m_122022_(key);
            BlockPos pos = new BlockPos(column.m_123341_(), y, column.m_123343_());
            PlannedBlock top = call.run().sink().get(pos);
            // the cover only rests on full blocks and bottom slabs
            if (top == null || top.kind() != PlannedBlock.Kind.FULL
                    && (top.kind() != PlannedBlock.Kind.SLAB || top.top())) {
                return;
            }
            // The cover goes into the cell above the surface, and only if that cell is empty.
            call.run().sink().putIfEmpty(pos.m_7494_(),
                    PlannedBlock.deco(0, 0, 0, Kit.state(state)), call.priority());
        });
    }

    /** The topmost course recoloured: the roof's crown line lights up. */
    private static void ridgeTrim(ModuleCall call) {
        String roofSlot = call.str("roofMaterial", "roof");
        Roof roof = Roof.of(call, roofSlot);
        String accent = call.str("material", "accent");
        int highest = roof.tops().values().stream().mapToInt(Integer::intValue).max()
                .orElse(roof.y0() - 1);
        // a roof that never rises above the eave line has no ridge to trim
        if (highest <= roof.y0()) {
            return;
        }
        roof.tops().forEach((key, y) -> {
            // Every column at the highest level is trimmed, so a flat ridge gets its whole length
            // recoloured.
            if (y != highest) return;
            BlockPos c = BlockPos.m_122022_(key);
            BlockPos pos = new BlockPos(c.m_123341_(), y, c.m_123343_());
            PlannedBlock b = call.run().sink().get(pos);
            if (b != null) {
                // Only the role changes; the block's kind and facing are kept.
                call.put(pos, b.withRole(accent));
            }
        });
    }
}
