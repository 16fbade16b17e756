package de.peldedor.blueprints.grammar.building;

import de.peldedor.blueprints.grammar.GrammarModules;
import de.peldedor.blueprints.grammar.ModuleCall;
import de.peldedor.blueprints.grammar.Scope;
import de.peldedor.blueprints.shape.PlannedBlock;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * The decorative wall modules: posts, braces, quoins, bands, battlements
 * and small facade details.
 */
final class WallModules {
    private WallModules() {}

    static void register() {
        // ---- posts and braces ---------------------------------------
        GrammarModules.register("post",
                Kit.module(Kit.args("material", "axis"), Map.of("material", "frame"), call -> {
                    var s = call.scope();
                    Direction.Axis axis = switch (call.str("axis", "y")) {
                        case "x" -> s.ax().m_122434_();
                        case "z" -> s.az().m_122434_();
                        default -> Direction.Axis.Y;
                    };
                    var log = Kit.log(call.str("material", "frame"), axis);
                    fill(call, log);
                }));

        GrammarModules.register("brace",
                Kit.module(Kit.args("material", "style"), Map.of("material", "frame"),
                        WallModules::brace));

        GrammarModules.register("quoins",
                Kit.module(Kit.args("material", "own"), Map.of("material", "accent"),
                        WallModules::quoins));

        GrammarModules.register("stringCourse",
                Kit.module(Kit.args("material", "project"), Map.of("material", "accent"),
                        WallModules::stringCourse));

        GrammarModules.register("battlement",
                Kit.module(Kit.args("material", "spacing"), Map.of("material", "wall"),
                        WallModules::battlement));

        GrammarModules.register("vines", Kit.module(Kit.args("density"), Map.of(), WallModules::vines));
        GrammarModules.register("banner", Kit.module(Kit.args("color", "y"), Map.of(), WallModules::banner));
        GrammarModules.register("lantern",
                Kit.module(Kit.args("x", "y", "z", "hanging", "type", "woodMaterial"), Map.of(),
                        WallModules::lantern));
        GrammarModules.register("logCorners",
                Kit.module(Kit.args("material"), Map.of("material", "wall"), WallModules::logCorners));

        GrammarModules.register("beamEnds",
                Kit.module(Kit.args("material", "y", "spacing"), Map.of("material", "frame"),
                        WallModules::beamEnds));

        // a ladder column in front of the wall, from "from" up to "to"
        GrammarModules.register("ladder",
                Kit.module(Kit.args("x", "from", "to"), Map.of(), call -> {
                    var s = call.scope();
                    int x = call.integer("x", (s.sx() - 1) / 2);
                    for (int y = call.integer("from", 0);
                            y <= call.integer("to", s.sy() - 1); y++) {
                        call.putIfEmpty(x, y, -1, Kit.deco(s, "minecraft:ladder[facing=south]"));
                    }
                }));
    }

    /** Log-cabin corners: each layer puts a log on the four corner columns
     * plus one sticking out past the corner, alternating between the X and
     * Z direction from layer to layer. */
    private static void logCorners(ModuleCall call) {
        var s = call.scope();
        var lo = s.min();
        var hi = s.max();
        String slot = call.str("material", "wall");
        for (int y = 0; y < s.sy(); y++) {
            // Even layers run along X and odd layers along Z, so the overhanging ends interlock
            // from one layer to the next, as in a log cabin.
            boolean alongX = (y % 2) == 0;
            var log = Kit.log(slot, alongX ? Direction.Axis.X : Direction.Axis.Z);
            for (int x : new int[] {lo.m_123341_(), hi.m_123341_()}) {
                for (int z : new int[] {lo.m_123343_(), hi.m_123343_()}) {
                    int oy = lo.m_123342_() + y;
                    // Each corner column gets its own log, and a second log one block outside the
                    // scope along the layer's axis.
                    call.put(new BlockPos(x, oy, z), log);
                    // Outward means away from the box: the low corner goes to x - 1 and the high
                    // corner to x + 1, so the ends stick out past both sides.
                    int ox = alongX ? (x == lo.m_123341_() ? x - 1 : x + 1) : x;
                    int oz = alongX ? z : (z == lo.m_123343_() ? z - 1 : z + 1);
                    call.put(new BlockPos(ox, oy, oz), log);
                }
            }
        }
    }

    /** Log ends sticking out in front of the wall at row y, spaced by their
     * mirror key so they sit symmetrically. */
    private static void beamEnds(ModuleCall call) {
        var s = call.scope();
        int y = call.integer("y", s.sy() - 1);
        // The spacing is at least 2. With 1 or less, every column would get a beam end.
        int spacing = Math.max(2, call.integer("spacing", 2));
        var log = Kit.log(call.str("material", "frame"), s.az().m_122434_());
        for (int x = 0; x < s.sx(); x++) {
            int key = Kit.mirrorKey(call, x);
            // This halves the mirror key and rounds down, so two key values share one distance;
            // for example keys 4 and 5 both give 2. With spacing 2, distances 0, 2 and 4 get a
            // beam.
            int distance = key % 2 == 0 ? key / 2 : (key - 1) / 2;
            if (distance % spacing == 0) {
                call.putIfEmpty(x, y, -1, log);
            }
        }
    }

    /** Fills the whole scope with the given block. */
    private static void fill(ModuleCall call, PlannedBlock block) {
        var s = call.scope();
        for (int y = 0; y < s.sy(); y++) {
            for (int z = 0; z < s.sz(); z++) {
                for (int x = 0; x < s.sx(); x++) {
                    call.put(x, y, z, block);
                }
            }
        }
    }

    /** Crossed or single diagonals between the wall's corners - the
     * timber-frame brace. */
    private static void brace(ModuleCall call) {
        var s = call.scope();
        if (s.sx() < 2 || s.sy() < 2) {
            return;
        }
        var log = Kit.log(call.str("material", "frame"), s.ax().m_122434_());
        int left = Kit.mirrorKey(call, 0);
        int right = Kit.mirrorKey(call, s.sx() - 1);
        // A cross needs at least 3x3 blocks; a centre-symmetric wall that is
        // big enough always gets the cross.
        boolean croppedWall = s.sx() < 3 || s.sy() < 3;
        boolean cross = "cross".equals(call.str("style", "diagonal")) && !croppedWall
                || (left == right && !croppedWall);
        // A single diagonal rises towards the side with the smaller mirror key.
        if (left == right && !cross) {
            return; // a single diagonal cannot sit symmetrically here
        }
        boolean rising = left > right;
        for (int r = 0; r < s.sy(); r++) {
            // Row r maps linearly onto a column from 0 to sx - 1. For example, sx = 5 and sy = 3
            // give columns 0, 2 and 4. sy >= 2 is checked above, so the divisor is never zero.
            int c = (int) Math.round(r * (s.sx() - 1) / (double) (s.sy() - 1));
            if (cross || rising) {
                call.put(c, r, 0, log);
            }
            if (cross || !rising) {
                call.put(s.sx() - 1 - c, r, 0, log);
            }
        }
    }

    /** Corner blocks. On front/back faces (or with own=true) every row gets
     * both corner blocks and every even row one more block inward; on other
     * faces only every odd row gets the corner blocks. */
    private static void quoins(ModuleCall call) {
        var s = call.scope();
        Object face = call.env().get("face");
        boolean own = call.bool("own", "front".equals(face) || "back".equals(face));
        var stone = Kit.block(call.str("material", "accent"));
        for (int y = 0; y < s.sy(); y++) {
            if (own) {
                call.put(0, y, 0, stone);
                call.put(s.sx() - 1, y, 0, stone);
                // The inner step needs sx > 3. On narrower walls it would land on or cross the
                // opposite corner.
                if (y % 2 == 0 && s.sx() > 3) {
                    call.put(1, y, 0, stone);
                    call.put(s.sx() - 2, y, 0, stone);
                }
            } else if (y % 2 == 1) {
                call.put(0, y, 0, stone);
                call.put(s.sx() - 1, y, 0, stone);
            }
        }
    }

    /** A line of blocks at the wall base; with project=true a row of stairs
     * runs in front of it, one block past each end on front/back faces. */
    private static void stringCourse(ModuleCall call) {
        var s = call.scope();
        String slot = call.str("material", "accent");
        for (int x = 0; x < s.sx(); x++) {
            call.put(x, 0, 0, Kit.block(slot));
        }
        if (call.bool("project", true)) {
            Object face = call.env().get("face");
            boolean own = "front".equals(face) || "back".equals(face);
            // Front and back faces run the stairs from -1 to sx, one block past each end, so the
            // corners are covered.
            for (int x = own ? -1 : 0; x <= (own ? s.sx() : s.sx() - 1); x++) {
                call.putIfEmpty(x, 0, -1,
                        Kit.block(slot, PlannedBlock.Kind.STAIR, s.az(), true));
            }
        }
    }

    /** Merlons (and gaps) on top of the wall, laid out over the full box
     * extent so the pattern stays aligned across parts of one wall. */
    private static void battlement(ModuleCall call) {
        var s = call.scope();
        Scope box = Kit.box(call);
        int full = s.sx();
        int offset = 0;
        if (box != null) {
            var lo = box.min();
            var hi = box.max();
            full = s.ax().m_122434_() == Direction.Axis.X
                    ? hi.m_123341_() - lo.m_123341_() + 1
                    : hi.m_123343_() - lo.m_123343_() + 1;
            // The scope is taken to be centred in the box. For example, full = 11 and sx = 7 give
            // offset 2, and t counts from the box's left end.
            offset = (full - s.sx()) / 2;
        }
        int spacing = Math.max(1, call.integer("spacing", 1));
        var merlon = Kit.block(call.str("material", "wall"));
        // Alternation by distance to the centre: both corners are solid and
        // the pattern is symmetric.
        for (int x = 0; x < s.sx(); x++) {
            int t = x + offset;
            // Both box ends are always solid, whatever the spacing.
            boolean corner = t == 0 || t == full - 1;
            // twice is |2t - (full - 1)|, twice the distance to the box centre. Using it keeps the
            // arithmetic in integers for both odd and even full.
            int twice = Math.abs(2 * t - (full - 1));
            // For even full, twice is always odd. Subtracting 1 before halving makes the two
            // middle columns both distance 0.
            int distance = full % 2 == 1 ? twice / 2 : (twice - 1) / 2;
            if (corner || ((distance / spacing) % 2 == 0)) {
                // The merlons sit at y = sy, one row above the scope.
                call.put(x, s.sy(), 0, merlon);
            }
        }
    }

    /** Vines hanging from the top edge in front of the wall. Density 0-3
     * decides how many columns get vines at all. */
    private static void vines(ModuleCall call) {
        var s = call.scope();
        int density = Math.max(0, Math.min(3, call.integer("density", 1)));
        if (density == 0) {
            return;
        }
        for (int x = 0; x < s.sx(); x++) {
            var wp = s.at(x, 0, 0);
            // The hash depends on the world x and z, so the vine pattern is the same on every run
            // and does not change when the scope shifts.
            int h = Kit.hash(wp.m_123341_(), wp.m_123343_(), 7L);
            // h % 4 below density lets through about density/4 of the columns. Density 3 means
            // roughly three in four.
            if (h % 4 >= density) {
                continue;
            }
            // Each vine is 2 to 6 blocks long.
            int length = 2 + h % 5;
            for (int y = s.sy() - 1; y >= Math.max(0, s.sy() - length); y--) {
                // stop where the wall behind is missing, a pane, a door or
                // a decoration
                var occupant = call.run().sink().get(s.at(x, y, 0));
                if (occupant == null || occupant.kind() == PlannedBlock.Kind.PANE
                        || occupant.kind() == PlannedBlock.Kind.DOOR
                        || occupant.isDeco()) {
                    break;
                }
                // Growth also stops at the first cell in front that is already taken, so a vine
                // never skips past another block.
                if (!call.putIfEmpty(x, y, -1, Kit.deco(s, "minecraft:vine[north=true]"))) {
                    break;
                }
            }
        }
    }

    /** A wall banner in the middle of the wall; even widths get two. */
    private static void banner(ModuleCall call) {
        var s = call.scope();
        String color = call.str("color", "red");
        // y = 0 is a valid explicit row, so the code checks whether the key is present instead of
        // relying on the default.
        int y = call.args().containsKey("y") ? call.integer("y", 0) : s.sy() - 2;
        String state = "minecraft:" + color + "_wall_banner[facing=south]";
        // For even widths, mid is the left of the two centre columns, and a second banner goes at
        // mid + 1.
        int mid = (s.sx() - 1) / 2;
        call.putIfEmpty(mid, y, -1, Kit.deco(s, state));
        if (s.sx() % 2 == 0) {
            call.putIfEmpty(mid + 1, y, -1, Kit.deco(s, state));
        }
    }

    /** A lantern on the facade - hanging from a fence post by default,
     * standing with {@code hanging=false}. */
    private static void lantern(ModuleCall call) {
        var s = call.scope();
        int x = call.integer("x", (s.sx() - 1) / 2);
        int y = call.integer("y", s.sy() - 2);
        int z = call.integer("z", -1);
        String type = "soul".equals(call.str("type", "lantern"))
                ? "minecraft:soul_lantern" : "minecraft:lantern";
        if (call.bool("hanging", true)) {
            // only hang the lantern if its fence post could be placed
            if (call.putIfEmpty(x, y + 1, z, Kit.wood(s, call.str("woodMaterial", ""), "minecraft:oak_fence"))) {
                call.putIfEmpty(x, y, z, Kit.deco(s, type + "[hanging=true]"));
            }
        } else {
            call.putIfEmpty(x, y, z, Kit.deco(s, type));
        }
    }

}
