/*
 * Registers ten building-scale grammar modules and supplies the generator behind each one; every
 * generator writes planned blocks through its ModuleCall, either at absolute positions via
 * call.run() or relative to the scope via call.put and putIfEmpty. register() pairs each name with
 * the argument names it accepts, a map of default slot names and a generator. roundTower and
 * cornerTowers both delegate to tower(). tower() first computes a disc of column keys and its edge
 * ring, then lays walls and floors, cuts the door and openings, and adds the gallery, roof,
 * lanterns and banners in that order, using priorities one below or above its own for air and
 * openings. The onion roof style and the onionDome module share onion().
 */
package de.peldedor.blueprints.grammar.building;

import de.peldedor.blueprints.grammar.BlockSpec;
import de.peldedor.blueprints.grammar.GrammarModules;
import de.peldedor.blueprints.grammar.ModuleCall;
import de.peldedor.blueprints.grammar.RoofOp;
import de.peldedor.blueprints.grammar.Scope;
import de.peldedor.blueprints.shape.PlannedBlock;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Structure-scale grammar modules: round towers, corner towers, onion domes, and accent pieces (column, step pyramid,
 * colonnade, spire, garden fence, bench, lamp post). Each is registered under its own name.
 */
final class StructureModules {

    private StructureModules() {}

    /**
     * Each call registers all ten names. In each map, material argument names are paired with the
     * same slot names the generators pass as their call.str defaults.
     */
    static void register() {
        // Both tower modules share this map, and its four values match the defaults tower() passes
        // to call.str for these keys.
        Map<String, String> towerSlots = Map.of("wallMaterial", "wall", "floorMaterial", "floor",
                "doorMaterial", "door", "roofMaterial", "roof");
        // Covers the keys read by tower() plus diameter, height and door, which roundTower reads;
        // cornerTowers always passes door as false.
        Set<String> towerArgs = Set.of("diameter", "height", "storyHeight", "baseRows", "floors", "door", "slits",
                "slitCount", "windows", "roof", "roofHeight", "overhang", "detail", "banner", "wallMaterial",
                "baseMaterial", "floorMaterial", "doorMaterial", "glassMaterial", "roofMaterial", "stringMaterial",
                "stepMaterial", "gallery", "galleryMaterial", "woodMaterial", "strings", "lanterns", "lanternType");
        GrammarModules.register("roundTower", Kit.module(towerArgs, towerSlots, StructureModules::roundTower));
        // Set.of is unmodifiable, so extraHeight, read only by cornerTowers, is added to a HashSet
        // copy that Set.copyOf then freezes again.
        Set<String> keepArgs = new HashSet<>(towerArgs);
        keepArgs.add("extraHeight");
        GrammarModules.register("cornerTowers", Kit.module(Set.copyOf(keepArgs), towerSlots, StructureModules::cornerTowers));
        GrammarModules.register("onionDome", Kit.module(Kit.args("diameter", "height", "material", "finial"),
                Map.of("material", "roof"), call -> {
                    Scope s = call.scope();
                    BlockPos lo = s.min(), hi = s.max();
                    // Without a diameter argument the dome takes the smaller of the two compared
                    // extents plus one, so max - min values of 8 and 4 give 5.
                    int d = call.integer("diameter", Math.min(hi.m_123341_() - lo.m_123341_(), hi.m_123343_() - lo.m_123343_()) + 1);
                    // The centre is the midpoint of min and max, so 0..4 gives 2.0 and a finial,
                    // while 0..5 gives 2.5 and none; height defaults to round(1.2 d), which is 6
                    // for d = 5.
                    onion(call, (lo.m_123341_() + hi.m_123341_()) / 2.0, (lo.m_123343_() + hi.m_123343_()) / 2.0,
                            lo.m_123342_(), d, call.integer("height", (int) Math.round(d * 1.2)),
                            call.str("material", "roof"), call.priority());
                }));
        // Column, step pyramid and colonnade map their main material argument to the wall slot;
        // the last four accents pass an empty map.
        GrammarModules.register("column", Kit.module(Kit.args("baseMaterial", "shaftMaterial", "capitalMaterial"),
                Map.<String, String>of("shaftMaterial", "wall"), StructureModules::column));
        GrammarModules.register("stepPyramid", Kit.module(
                Kit.args("tierHeight", "step", "material", "stairMaterial", "stairWidth", "shell"),
                Map.<String, String>of("material", "wall"), StructureModules::stepPyramid));
        GrammarModules.register("colonnade", Kit.module(Kit.args("count", "spacing", "depth", "height",
                        "material", "baseMaterial", "capitalMaterial", "roofMaterial"),
                Map.<String, String>of("material", "wall"), StructureModules::colonnade));
        GrammarModules.register("spire", Kit.module(Kit.args("height", "material", "state"),
                Map.<String, String>of(), StructureModules::spire));
        GrammarModules.register("gardenFence", Kit.module(Kit.args("distance", "woodMaterial", "gate", "path", "pathState"),
                Map.of(), StructureModules::gardenFence));
        GrammarModules.register("bench", Kit.module(Kit.args("length", "z", "woodMaterial"),
                Map.of(), StructureModules::bench));
        GrammarModules.register("lampPost", Kit.module(Kit.args("height", "type", "woodMaterial"),
                Map.of(), StructureModules::lampPost));
    }

    /** A single tower centred on the scope, diameter defaulting to the smaller horizontal span. */
    private static void roundTower(ModuleCall call) {
        Scope s = call.scope();
        BlockPos lo = s.min(), hi = s.max();
        int d = call.integer("diameter", Math.min(hi.m_123341_() - lo.m_123341_(), hi.m_123343_() - lo.m_123343_()) + 1);
        // Height defaults to s.sy(), the front is the scope's normal, and the door stays on unless
        // the door argument is false.
        int height = call.integer("height", s.sy());
        tower(call, (lo.m_123341_() + hi.m_123341_()) / 2.0, (lo.m_123343_() + hi.m_123343_()) / 2.0,
                lo.m_123342_(), d, height, s.normal(), call.bool("door", true), call.priority());
    }

    /**
     * A cylindrical tower standing on {@code y0}: {@code baseRows} of plinth, string courses and floors every
     * {@code storyHeight} rows, slits or windows on a {@code slitCount} angular grid, a front {@code door} (2 wide on
     * even diameters), an optional {@code gallery}, a {@code roof} ("cone", "dome", "onion", "flat", "battlements"),
     * optional lanterns and banners. Returns the disc of column keys (y = 0).
     */
    static java.util.Set<Long> tower(ModuleCall call, double cx, double cz, int y0, int diameter, int height,
                                     Direction front, boolean door, int priority) {
        // A cell joins the disc when its integer coordinates lie within r of the centre: diameter
        // 5 centred on 2.0 gives r² = 6.25, so offset (2, 1) with 5 is inside and (2, 2) with 8 is
        // outside. Keys carry y = 0, so the set describes columns.
        double r = diameter / 2.0;
        java.util.Set<Long> disc = new java.util.HashSet<>();
        for (int x = (int) Math.floor(cx - r); x <= (int) Math.ceil(cx + r); x++)
            for (int z = (int) Math.floor(cz - r); z <= (int) Math.ceil(cz + r); z++)
                if ((x - cx) * (x - cx) + (z - cz) * (z - cz) <= r * r)
                    disc.add(BlockPos.m_121882_(x, 0, z));
        // A ring cell is a disc cell with any of its eight neighbours, diagonals included, outside
        // the disc, so the wall leaves no diagonal gaps; isOuter later narrows this to cells with
        // an outside edge-neighbour.
        java.util.Set<Long> ring = new java.util.HashSet<>();
        for (long key : disc) {
            BlockPos p = BlockPos.m_122022_(key);
            boolean edge = false;
            for (int dx = -1; dx <= 1 && !edge; dx++)
                for (int dz = -1; dz <= 1 && !edge; dz++)
                    edge = !disc.contains(BlockPos.m_121882_(p.m_123341_() + dx, 0, p.m_123343_() + dz));
            if (edge) ring.add(key);
        }
        String wall = call.str("wallMaterial", "wall");
        String base = call.str("baseMaterial", "");
        String floor = call.str("floorMaterial", "floor");
        // String courses are off when strings is false or stringMaterial is empty.
        String string = call.bool("strings", true) ? call.str("stringMaterial", "") : "";
        int baseRows = call.integer("baseRows", 1);
        // The storey height is clamped to at least 3; with 4, floors fall on rows 0, 4 and 8 and
        // string courses on rows 4 and 8.
        int story = Math.max(3, call.integer("storyHeight", 4));
        boolean floors = call.bool("floors", true);
        String roof = call.str("roof", "cone");
        for (long key : disc) {
            BlockPos p = BlockPos.m_122022_(key);
            boolean onRing = ring.contains(key);
            for (int y = 0; y < height; y++) {
                BlockPos pos = new BlockPos(p.m_123341_(), y0 + y, p.m_123343_());
                if (onRing) {
                    // Ring rows take the base slot below baseRows when a base is set, then the
                    // string slot on storey lines above row 0, and the wall slot otherwise.
                    String slot = y < baseRows && !base.isEmpty() ? base
                            : !string.isEmpty() && y > 0 && y % story == 0 ? string : wall;
                    call.run().put(pos, Kit.block(slot), priority);
                } else if ((floors && y % story == 0) || (y == height - 1 && (roof.equals("flat") || roof.equals("battlements")))) {
                    call.run().put(pos, Kit.block(floor), priority);
                } else {
                    call.run().put(pos, null, priority - 1);          // interior air
                }
            }
        }
        // openings: the door on the front, slits or windows on a fixed angular grid
        int doorWidth = diameter % 2 == 1 ? 1 : 2;
        // doorAngle is the door's half-width plus one block, expressed as radians at radius r:
        // diameter 8 gives width 2, r = 4 and (1 + 1) / 4 = 0.5.
        double doorAngle = (doorWidth / 2.0 + 1.0) / Math.max(1.0, r);
        boolean slits = call.bool("slits", true);
        // Windows need both the windows flag and a glass material; otherwise openings are cut as
        // air slits when slits is on.
        boolean windows = call.bool("windows", false) && !call.str("glassMaterial", "").isEmpty();
        int count = call.integer("slitCount", 0);
        // The default count is about one opening per six blocks of circumference, with a minimum
        // of 4: diameter 7 gives round(3.67) = 4 and diameter 15 gives round(7.85) = 8.
        if (count <= 0) count = Math.max(4, (int) Math.round(Math.PI * diameter / 6.0));
        for (long key : ring) {
            BlockPos p = BlockPos.m_122022_(key);
            // angle from the front axis
            double along = (p.m_123341_() - cx) * front.m_122428_().m_122429_() + (p.m_123343_() - cz) * front.m_122428_().m_122431_();
            double out = (p.m_123341_() - cx) * front.m_122429_() + (p.m_123343_() - cz) * front.m_122431_();
            // Taking |along| folds both sides together, so phi runs from 0 on the front axis to π
            // at the back.
            double phi = StrictMath.atan2(Math.abs(along), out);
            // Only outer cells, which have an outside edge-neighbour, take door leaves, the step,
            // panes and merlons.
            boolean outer = isOuter(disc, p);
            // The door column is every ring cell on the front half with |along| ≤ 0 for width 1,
            // or ≤ 0.5 for width 2, where the half-block centre makes along ±0.5. Rows 1 and 2
            // above y0 are cut through the whole wall thickness.
            if (door && Math.abs(along) <= (doorWidth - 1) / 2.0 + 1e-9 && out > 0) {
                // Of the PlannedBlock booleans, the first is true on row 2 and the second only for
                // the positive-along leaf of a two-wide door; both rows go one above the tower
                // priority.
                for (int y = 1; y <= 2; y++) {
                    BlockPos pos = new BlockPos(p.m_123341_(), y0 + y, p.m_123343_());
                    // door halves on the outermost cells, air on the inner ones
                    call.run().put(pos, outer ? new PlannedBlock(0, 0, 0, call.str("doorMaterial", "door"),
                            PlannedBlock.Kind.DOOR, front, y == 2, doorWidth == 2 && along > 0, null) : null, priority + 1);
                }
                // The step goes one block past each outer door cell in the front direction, on the
                // y0 row, only when a stepMaterial is set and the cell is empty.
                String step = call.str("stepMaterial", "");
                if (outer && !step.isEmpty())        // a stair step just outside the door
                    call.run().sink().putIfEmpty(new BlockPos(p.m_123341_() + front.m_122429_(), y0,
                            p.m_123343_() + front.m_122431_()), Kit.block(step, PlannedBlock.Kind.STAIR,
                            front.m_122424_(), false), priority);
                // Skipping the rest of the loop keeps slits and windows out of the door column.
                continue;
            }
            if (!slits && !windows) continue;
            // distance to the nearest grid angle, as arc length
            double arc = Double.MAX_VALUE;
            // Grid angles sit at (k + 0.5) · 2π / count, half a step off the front, and are folded
            // like phi; with count 4 they fold to π/4 and 3π/4, so openings come in mirrored
            // pairs. Multiplying the angle gap by r turns it into arc length.
            for (int k = 0; k < count; k++)
                arc = Math.min(arc, Math.abs(phi - Math.abs(normalise((k + 0.5) * 2 * Math.PI / count))) * r);
            // Only cells within half a block of arc from a grid angle are opened.
            if (arc > 0.5) continue;
            // Openings go only into full storeys: height 10 with storey 4 gives levels 0 and 4,
            // and rows 8 and 9 get none.
            for (int level = 0; level + story <= height; level += story) {
                // no opening next to the door on the ground storey
                if (level == 0 && door && phi < doorAngle + 0.5 / r) continue;
                // With storey 4 an opening spans rows level + 2 and level + 3 and never the top
                // row; outer cells get panes facing horizontal(), and inner ring cells get air.
                for (int y = level + 2; y < level + story && y < height - 1; y++) // from two above the floor to below the next
                    if (windows && outer)
                        call.run().put(new BlockPos(p.m_123341_(), y0 + y, p.m_123343_()),
                                Kit.block(call.str("glassMaterial", "glass"), PlannedBlock.Kind.PANE,
                                        horizontal(p, cx, cz), false), priority + 1);
                    else call.run().put(new BlockPos(p.m_123341_(), y0 + y, p.m_123343_()), null, priority + 1);
            }
        }
        // gallery: a slab ring one step beyond the wall with a fence rim
        int gallery = call.integer("gallery", 0);
        // The gallery row is counted from y0 and must lie strictly inside the tower's height; the
        // default 0 disables it.
        if (gallery > 0 && gallery < height) {
            // The slab annulus covers the cells within r + 1 that are not in the disc, so it meets
            // the wall directly.
            double r1 = r + 1.0;
            String slab = call.str("galleryMaterial", floor);
            for (int x = (int) Math.floor(cx - r1 - 1); x <= (int) Math.ceil(cx + r1 + 1); x++)
                for (int z = (int) Math.floor(cz - r1 - 1); z <= (int) Math.ceil(cz + r1 + 1); z++) {
                    double dist2 = (x - cx) * (x - cx) + (z - cz) * (z - cz);
                    if (dist2 <= r1 * r1 && !disc.contains(BlockPos.m_121882_(x, 0, z))) {
                        call.run().put(new BlockPos(x, y0 + gallery, z),
                                Kit.block(slab, PlannedBlock.Kind.SLAB, Direction.UP, true), priority);
                        // fence on the outer rim cells only
                        boolean rim = (x - cx + Math.signum(x - cx)) * (x - cx + Math.signum(x - cx))
                                + (z - cz + Math.signum(z - cz)) * (z - cz + Math.signum(z - cz)) > r1 * r1;
                        if (rim)
                            call.run().sink().putIfEmpty(new BlockPos(x, y0 + gallery + 1, z),
                                    Kit.wood(call.scope(), call.str("woodMaterial", ""), "minecraft:oak_fence"), priority);
                    }
                }
        }
        // the roof closes the top
        int top = y0 + height;
        int overhang = call.integer("overhang", 1);
        String roofSlot = call.str("roofMaterial", "roof");
        int roofHeight = call.integer("roofHeight", 0);
        String detail = call.str("detail", "stairs");
        switch (roof) {
            // Cone and dome roofs go to RoofOp over the disc's bounding box, together with the
            // wall slot. A missing roofHeight becomes diameter + 1 for a cone and 0 for a dome.
            case "cone", "dome" -> RoofOp.emit(call.run(), roof, footprintLo(disc, top), spanX(disc), spanZ(disc),
                    top, overhang, roofHeight > 0 ? roofHeight : (roof.equals("cone") ? diameter + 1 : 0),
                    detail, "auto", roofSlot, wall, priority);
            // An overhang of 1 keeps the onion at the tower diameter, and each further step widens
            // it by 2; height defaults to round(1.3 d), which is 9 for d = 7.
            case "onion" -> onion(call, cx, cz, top, diameter + 2 * Math.max(0, overhang - 1),
                    roofHeight > 0 ? roofHeight : (int) Math.round(diameter * 1.3), roofSlot, priority);
            case "battlements" -> {
                for (long key : ring) {
                    BlockPos p = BlockPos.m_122022_(key);
                    if (!isOuter(disc, p)) continue;
                    double along = (p.m_123341_() - cx) * front.m_122428_().m_122429_() + (p.m_123343_() - cz) * front.m_122428_().m_122431_();
                    double out = (p.m_123341_() - cx) * front.m_122429_() + (p.m_123343_() - cz) * front.m_122431_();
                    // sector is floor(phi · r), the arc distance from the front in whole blocks,
                    // so merlons and gaps alternate block by block: with r = 3.5, phi = 0.2 gives
                    // sector 0 (a merlon) and phi = 0.4 gives 1 (a gap).
                    int sector = (int) Math.floor(StrictMath.atan2(Math.abs(along), out) * r);
                    if (sector % 2 == 0)                 // merlon at every even arc sector from the front
                        call.run().put(new BlockPos(p.m_123341_(), top, p.m_123343_()), Kit.block(wall), priority);
                }
            }
            // The flat roof covers the disc on the row above the floor written at height - 1.
            case "flat" -> disc.forEach(key -> call.run().put(
                    new BlockPos(BlockPos.m_122022_(key).m_123341_(), top, BlockPos.m_122022_(key).m_123343_()),
                    Kit.block(roofSlot), priority));
            // Any other roof string leaves the top open.
            default -> { }
        }
        // hanging lanterns on fence arms at the four diagonal corners
        if (call.bool("lanterns", false)) {
            // Only the value "soul" selects the soul lantern.
            String type = "soul".equals(call.str("lanternType", "lantern"))
                    ? "minecraft:soul_lantern" : "minecraft:lantern";
            // Lanterns hang from row y0 + 3, or lower for towers under 5 rows.
            int y = y0 + Math.min(3, height - 2);
            // sa and so each take ±1, giving four diagonals built from the side and front vectors.
            for (int sa = -1; sa <= 1; sa += 2)
                for (int so = -1; so <= 1; so += 2) {
                    // a diagonal: along the front axis and along the side axis
                    Direction side = front.m_122428_();
                    int dx = side.m_122429_() * sa + front.m_122429_() * so;
                    int dz = side.m_122431_() * sa + front.m_122431_() * so;
                    BlockPos edge = null;
                    double best = -1e9;
                    // Picks the ring cell that projects furthest onto the diagonal; ties within
                    // 1e-9 keep the first one found in HashSet order.
                    for (long key : ring) {
                        BlockPos p = BlockPos.m_122022_(key);
                        double proj = (p.m_123341_() - cx) * dx + (p.m_123343_() - cz) * dz;
                        if (proj > best + 1e-9) { best = proj; edge = p; }
                    }
                    if (edge == null) continue;
                    // The fence arm sits one diagonal step outside that cell, at lantern height.
                    BlockPos arm = new BlockPos(edge.m_123341_() + dx, y, edge.m_123343_() + dz);
                    // The lantern at arm.m_7495_() is tried only when putIfEmpty reports that the
                    // arm was placed.
                    if (call.run().sink().putIfEmpty(arm,
                            Kit.wood(call.scope(), call.str("woodMaterial", ""), "minecraft:oak_fence"), priority))
                        call.run().sink().putIfEmpty(arm.m_7495_(),
                                PlannedBlock.deco(0, 0, 0, Kit.state(type + "[hanging=true]")), priority);
                }
        }
        // a wall banner two below the top on each of the four sides
        String banner = call.str("banner", "");
        // Banners are placed only when a banner name is given, and that name becomes the prefix of
        // the block id.
        if (!banner.isEmpty())
            for (Direction dir : new Direction[]{front, front.m_122427_(), front.m_122424_(), front.m_122428_()}) {
                // A null edge, which happens when no ring cell lies within half a block of the
                // axis, skips that side; otherwise the banner goes one block past the edge at top
                // - 2.
                BlockPos edge = outermostOnAxis(ring, disc, cx, cz, dir);
                if (edge != null) {
                    BlockPos pos = new BlockPos(edge.m_123341_() + dir.m_122429_(), top - 2, edge.m_123343_() + dir.m_122431_());
                    // The state is built with a fixed facing and then passed through m_60717_ with
                    // BlockSpec.rotation(dir).
                    call.run().sink().putIfEmpty(pos, PlannedBlock.deco(0, 0, 0,
                            Kit.state("minecraft:" + banner + "_wall_banner[facing=south]")
                                    .m_60717_(BlockSpec.rotation(dir))), priority);
                }
            }
        // The disc is returned so cornerTowers can find how far its diagonal passage has to reach.
        return disc;
    }

    /**
     * Takes the component-wise minimum of the disc keys and places it at height y; an empty disc
     * leaves both components at Integer.MAX_VALUE.
     */
    private static BlockPos footprintLo(java.util.Set<Long> disc, int y) {
        int x = Integer.MAX_VALUE, z = Integer.MAX_VALUE;
        for (long key : disc) {
            x = Math.min(x, BlockPos.m_121983_(key));
            z = Math.min(z, BlockPos.m_122015_(key));
        }
        return new BlockPos(x, y, z);
    }

    /**
     * Gives the inclusive extent of the keys on this component: values 3 to 9 give 7, and an empty
     * disc gives 1.
     */
    private static int spanX(java.util.Set<Long> disc) {
        return disc.stream().mapToInt(BlockPos::m_121983_).max().orElse(0) - disc.stream().mapToInt(BlockPos::m_121983_).min().orElse(0) + 1;
    }

    private static int spanZ(java.util.Set<Long> disc) {
        return disc.stream().mapToInt(BlockPos::m_122015_).max().orElse(0) - disc.stream().mapToInt(BlockPos::m_122015_).min().orElse(0) + 1;
    }

    /** The furthest ring cell along an axis (the wall centre a banner hangs from). */
    private static BlockPos outermostOnAxis(java.util.Set<Long> ring, java.util.Set<Long> disc,
                                            double cx, double cz, Direction dir) {
        // Only ring cells within half a block of the axis line count. Because bestOut starts at
        // -1, a cell up to one block behind the centre can still be chosen, and null is returned
        // when none qualifies.
        BlockPos best = null;
        double bestOut = -1;
        for (long key : ring) {
            BlockPos p = BlockPos.m_122022_(key);
            double along = (p.m_123341_() - cx) * dir.m_122428_().m_122429_() + (p.m_123343_() - cz) * dir.m_122428_().m_122431_();
            double out = (p.m_123341_() - cx) * dir.m_122429_() + (p.m_123343_() - cz) * dir.m_122431_();
            if (Math.abs(along) <= 0.5 + 1e-9 && out > bestOut) { bestOut = out; best = p; }
        }
        return best;
    }

    /**
     * Unlike the eight-neighbour ring test, this checks only the four horizontal neighbours, so
     * cells that touch the outside only diagonally count as inner.
     */
    private static boolean isOuter(java.util.Set<Long> disc, BlockPos p) {
        for (Direction d : Direction.Plane.HORIZONTAL)
            if (!disc.contains(BlockPos.m_121882_(p.m_123341_() + d.m_122429_(), 0, p.m_123343_() + d.m_122431_()))) return true;
        return false;
    }

    /**
     * Picks the axis with the larger offset from the centre and prefers x on ties: offset (2, -3)
     * gives NORTH and (3, -3) gives EAST.
     */
    private static Direction horizontal(BlockPos p, double cx, double cz) {
        double x = p.m_123341_() - cx, z = p.m_123343_() - cz;
        if (Math.abs(x) >= Math.abs(z)) return x >= 0 ? Direction.EAST : Direction.WEST;
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * IEEEremainder maps an angle into [-π, π], so 5π/4 becomes -3π/4.
     */
    private static double normalise(double a) {
        return Math.IEEEremainder(a, 2 * Math.PI);
    }

    /** Four towers centred on the scope's corners, with passages cut through to the walls. */
    private static void cornerTowers(ModuleCall call) {
        Scope box = call.scope();
        BlockPos lo = box.min(), hi = box.max();
        // OR-ing with 1 forces an odd diameter, so 6 becomes 7 and 7 stays 7; r below is then d /
        // 2, which is 3 for d = 7.
        int d = call.integer("diameter", 7) | 1;
        int wallHeight = box.sy();
        // A negative extraHeight is clamped to 0, so the towers are never shorter than s.sy().
        int height = wallHeight + Math.max(0, call.integer("extraHeight", 4));
        // The towers run five above the call's priority and their cuts run seven above it.
        int priority = call.priority() + 5;
        for (int cxSide = 0; cxSide < 2; cxSide++)
            for (int czSide = 0; czSide < 2; czSide++) {
                int cx = cxSide == 0 ? lo.m_123341_() : hi.m_123341_();
                int cz = czSide == 0 ? lo.m_123343_() : hi.m_123343_();
                // inX and inZ point from the corner toward the opposite corner of the scope.
                int inX = cxSide == 0 ? 1 : -1, inZ = czSide == 0 ? 1 : -1;
                // Because the door is off, front only orients the slit grid, the battlements, the
                // lantern diagonals and the banner sides.
                Direction front = cxSide == 0 ? Direction.WEST : Direction.EAST;
                java.util.Set<Long> disc = tower(call, cx, cz, lo.m_123342_(), d, height, front, false, priority);
                int r = d / 2;
                // a diagonal passage from the tower into the enclosed area
                int j = 0;
                while (disc.contains(BlockPos.m_121882_(cx + inX * (j + 1), 0, cz + inZ * (j + 1)))) j++;
                // j counts disc cells along the inward diagonal. For d = 7 (r² = 12.25), cell (k,
                // k) stays inside while 2k² ≤ 12.25, so j = 2 and rows 1 and 2 of cells 1 and 2
                // are cleared.
                for (int k = Math.max(1, j - 1); k <= j; k++)
                    for (int y = 1; y <= 2; y++)
                        call.run().put(new BlockPos(cx + inX * k, lo.m_123342_() + y, cz + inZ * k), null, priority + 2);
                // Offset r is the last disc cell on each axis through the corner, so these two-row
                // gaps cut the wall at rows s.sy() and s.sy() + 1.
                for (int y = wallHeight; y <= wallHeight + 1; y++) {          // openings onto the wall tops
                    call.run().put(new BlockPos(cx + inX * r, lo.m_123342_() + y, cz), null, priority + 2);
                    call.run().put(new BlockPos(cx, lo.m_123342_() + y, cz + inZ * r), null, priority + 2);
                }
                // a floor block at wall-top level in the tower centre
                call.run().put(new BlockPos(cx, lo.m_123342_() + wallHeight - 1, cz),
                        Kit.block(call.str("floorMaterial", "floor")), priority + 2);
            }
    }

    /**
     * An onion dome built bottom-up in rings of the given profile. Stops when the rings collapse; a centre on
     * whole-block coordinates ends in a cap block and a lightning rod.
     */
    static void onion(ModuleCall call, double cx, double cz, int y0, int diameter, int height, String slot, int priority) {
        double r0 = diameter / 2.0;
        // top tracks the last ring row so the finial sits on it; if no ring is drawn, top stays at
        // y0.
        int top = y0;
        for (int i = 0; i < height; i++) {
            double t = (i + 0.5) / height;                                   // 0 = rim, 1 = apex
            // The radius bulges out and then tapers to the apex: at t = 0.375 the sine is 1,
            // giving r0 · 1.6 · 0.625^0.9 ≈ 1.05 r0; from t = 0.75 on the sine term is 0 and only
            // the (1 - t)^0.9 taper remains.
            double r = r0 * (1 + 0.6 * Math.sin(Math.PI * Math.min(1, t / 0.75))) * Math.pow(1 - t, 0.9);
            // The first ring under 0.35 blocks ends the dome, and the remaining rows are skipped.
            if (r < 0.35) break;
            int y = y0 + i;
            top = y;
            for (int x = (int) Math.floor(cx - r - 1); x <= (int) Math.ceil(cx + r + 1); x++)
                for (int z = (int) Math.floor(cz - r - 1); z <= (int) Math.ceil(cz + r + 1); z++) {
                    double dist = Math.sqrt((x - cx) * (x - cx) + (z - cz) * (z - cz));
                    // Each ring is a hollow band of the cells whose distance from the centre lies
                    // in (r - 1.5, r].
                    if (dist <= r && dist > r - 1.5)
                        call.run().put(new BlockPos(x, y, z), Kit.block(slot), priority);
                }
        }
        // apex finial, only when the centre lies on a whole block
        if (Math.abs(cx - Math.rint(cx)) < 1e-9 && Math.abs(cz - Math.rint(cz)) < 1e-9) {
            // The cap block goes at top + 1, and the rod at top + 2 only if that cell is empty.
            call.run().put(new BlockPos((int) cx, top + 1, (int) cz), Kit.block(slot), priority);
            call.run().sink().putIfEmpty(new BlockPos((int) cx, top + 2, (int) cz),
                    PlannedBlock.deco(0, 0, 0, Kit.state("minecraft:lightning_rod")), priority);
        }
    }

    /** A solid column filling the scope: optional base and capital rows around a vertical log shaft. */
    private static void column(ModuleCall call) {
        Scope s = call.scope();
        String base = call.str("baseMaterial", ""), shaft = call.str("shaftMaterial", "wall"),
                capital = call.str("capitalMaterial", "");
        // When s.sy() is 1, the base wins if set, because row 0 is tested first. Any row whose
        // slot equals the shaft's name is laid as a Y-axis log, even when base or capital names
        // that same slot.
        for (int y = 0; y < s.sy(); y++) {
            String slot = y == 0 && !base.isEmpty() ? base
                    : y == s.sy() - 1 && !capital.isEmpty() ? capital : shaft;
            PlannedBlock block = slot.equals(shaft) ? Kit.log(shaft, Direction.Axis.Y) : Kit.block(slot);
            // Each row covers every x below s.sx() and every z below s.sz().
            for (int x = 0; x < s.sx(); x++)
                for (int z = 0; z < s.sz(); z++)
                    call.put(x, y, z, block);
        }
    }

    /**
     * A step pyramid: hollow tiers inset {@code step} per {@code tierHeight} rows while they fit the scope, with a
     * centred stair climbing one face.
     */
    private static void stepPyramid(ModuleCall call) {
        Scope s = call.scope();
        int th = Math.max(1, call.integer("tierHeight", 2));
        int step = Math.max(1, call.integer("step", 1));
        int shell = Math.max(1, call.integer("shell", 2));
        String slot = call.str("material", "wall");
        int height = 0;
        // Tier k is inset k · step, and the loop ends once a tier would be empty or overrun
        // s.sy(). With s.sx() = s.sz() = 9, s.sy() = 6, tierHeight 2 and step 1, the tiers are
        // 9×9, 7×7 and 5×5; tier 3 would need rows 6 and 7, so height ends at 6.
        for (int k = 0; ; k++) {
            int inset = k * step;
            int w = s.sx() - 2 * inset, d = s.sz() - 2 * inset;
            if (w < 1 || d < 1 || (k + 1) * th > s.sy()) break;
            for (int y = k * th; y < (k + 1) * th; y++)
                for (int x = inset; x < inset + w; x++)
                    for (int z = inset; z < inset + d; z++) {
                        // edge is the distance from the tier's nearest side.
                        int edge = Math.min(Math.min(x - inset, inset + w - 1 - x),
                                Math.min(z - inset, inset + d - 1 - z));
                        boolean topOfTier = y == (k + 1) * th - 1;
                        // With shell 2 and step 1, top rows fill edges 0 to 2, which closes both
                        // the exposed ledge and the band under the next tier's walls.
                        if (edge < shell || (topOfTier && edge < shell + step))   // shell walls; the tier top covers the step
                            call.put(x, y, z, Kit.block(slot));
                    }
            height = (k + 1) * th;
        }
        // the stair: starts at z = 0 and climbs inward with the tiers
        String stairSlot = call.str("stairMaterial", slot);
        int sw = Kit.centred(s.sx(), Math.max(1, call.integer("stairWidth", 3)));
        // Kit.centred gives the stair width sw, and x0 centres it within s.sx().
        int x0 = (s.sx() - sw) / 2;
        for (int y = 0; y < height; y++) {
            // The tread moves inward by step per tierHeight rows: tierHeight 2 and step 1 put rows
            // 0 and 1 at z = 0 and rows 2 and 3 at z = 1.
            int z = (y * step) / th;
            for (int x = x0; x < x0 + sw; x++) {
                // Treads face s.az() and go one above the call's priority.
                call.run().put(s.at(x, y, z), Kit.block(stairSlot, PlannedBlock.Kind.STAIR, s.az(), false),
                        call.priority() + 1);
                // Behind each tread the column is filled up to (y / tierHeight) · step + shell;
                // with the defaults, row 2 fills z = 2 and 3.
                for (int zz = z + 1; zz <= (y / th) * step + shell; zz++)   // fill behind the tread, up to the shell
                    call.run().put(s.at(x, y, zz), Kit.block(slot), call.priority() + 1);
            }
        }
    }

    /**
     * A row of columns {@code depth} blocks in front of the scope, laid out by the window grid, with an optional roof
     * over the space between.
     */
    private static void colonnade(ModuleCall call) {
        Scope s = call.scope();
        int depth = Math.max(1, call.integer("depth", 2));
        int height = call.integer("height", s.sy());
        String shaft = call.str("material", "wall"), base = call.str("baseMaterial", ""),
                capital = call.str("capitalMaterial", ""), roof = call.str("roofMaterial", "");
        // Spacing is clamped to at least 2.
        int spacing = Math.max(2, call.integer("spacing", 3));
        // Each opening that WindowLayout.layout returns over s.sx() marks one column at its start
        // x; count is 0 when none is given.
        for (WindowLayout.Opening o : WindowLayout.layout(s.sx(), call.integer("count", 0), spacing, 1, 0, 1, true)) {
            int x = o.start();
            for (int y = 0; y < height; y++) {
                String slot = y == 0 && !base.isEmpty() ? base
                        : y == height - 1 && !capital.isEmpty() ? capital : shaft;
                // Columns stand at z = -depth in front of the scope, and their shaft rows are
                // Y-axis logs.
                call.put(x, y, -depth, slot.equals(shaft) ? Kit.log(shaft, Direction.Axis.Y) : Kit.block(slot));
            }
        }
        // The roof goes one row above the columns, for every x below s.sx() and every z from
        // -depth to -1, and only into empty cells.
        if (!roof.isEmpty())
            for (int x = 0; x < s.sx(); x++)
                for (int z = -depth; z <= -1; z++)
                    call.putIfEmpty(x, height, z, Kit.block(roof));
    }

    /**
     * A thin mast at the scope's centre, starting on the highest block below it, topped with a finial state.
     */
    private static void spire(ModuleCall call) {
        Scope s = call.scope();
        // The centre rounds down for even sizes: an s.sx() of 4 gives 1.
        int x = (s.sx() - 1) / 2, z = (s.sz() - 1) / 2;
        int height = Math.max(1, call.integer("height", 3));
        String slot = call.str("material", "");
        // top is one above the value topY returns for the centre column across an 80-row window
        // from the scope base, with every block accepted.
        int top = call.run().sink().topY(s.at(x, 0, z).m_123341_(), s.at(x, 0, z).m_123343_(),
                s.min().m_123342_(), s.min().m_123342_() + 80, b -> true) + 1;
        // y0 never drops below the scope base.
        int y0 = Math.max(top, s.min().m_123342_());
        // There are height - 1 shaft rows, made of iron bars when no material is set; a height of
        // 1 leaves only the finial.
        for (int y = 0; y < height - 1; y++) {
            BlockPos pos = s.at(x, 0, z).m_175288_(y0 + y);
            call.put(pos, slot.isEmpty() ? PlannedBlock.deco(0, 0, 0, Kit.state("minecraft:iron_bars")) : Kit.block(slot));
        }
        // The finial state defaults to a lightning rod and is placed only if its cell is empty.
        call.run().sink().putIfEmpty(s.at(x, 0, z).m_175288_(y0 + height - 1),
                PlannedBlock.deco(0, 0, 0, Kit.state(call.str("state", "minecraft:lightning_rod"))), call.priority());
    }

    /** A fence ring around the scope, with a centred gate and a path on the front side. */
    private static void gardenFence(ModuleCall call) {
        Scope s = call.scope();
        int d = Math.max(1, call.integer("distance", 3));              // the ring sits d blocks outside the scope
        String wood = call.str("woodMaterial", "");
        int gate = s.sx() % 2 == 1 ? 1 : 2;                             // gate width: 1 on odd, 2 on even spans
        // g0 centres the gate: an s.sx() of 7 gives one gate cell at x = 3, and 8 gives two at x =
        // 3 and 4.
        int g0 = (s.sx() - gate) / 2;
        for (int x = -d; x <= s.sx() - 1 + d; x++)                      // front and back rows, corners included
            for (int z : new int[]{-d, s.sz() - 1 + d}) {
                // Only the row at z = -d gets the gate, and only when gate is on.
                boolean isGate = call.bool("gate", true) && (z == -d) && x >= g0 && x < g0 + gate;
                call.putIfEmpty(x, 0, z, Kit.wood(s, wood, isGate ? "minecraft:oak_fence_gate[facing=south]"
                        : "minecraft:oak_fence"));
            }
        // The side rows skip the corner cells that the front and back rows already hold.
        for (int z = -d + 1; z <= s.sz() - 2 + d; z++)
            for (int x : new int[]{-d, s.sx() - 1 + d})
                call.putIfEmpty(x, 0, z, Kit.wood(s, wood, "minecraft:oak_fence"));
        // The path lies one row below the fence under each gate column, running from the fence
        // line to z = -1.
        if (call.bool("path", true)) {
            String state = call.str("pathState", "minecraft:gravel");
            for (int x = g0; x < g0 + gate; x++)
                for (int z = -d; z <= -1; z++)
                    call.putIfEmpty(x, -1, z, Kit.deco(s, state));
        }
    }

    /** A wooden bench of stairs with trapdoor arm rests, centred along x. */
    private static void bench(ModuleCall call) {
        Scope s = call.scope();
        int length = Math.max(1, call.integer("length", 3));
        int z = call.integer("z", -1);                                       // front row by default
        String wood = call.str("woodMaterial", "");
        // x0 centres the seat: with s.sx() = 5 and length 3, stairs go at x = 1 to 3 and arm rests
        // at 0 and 4; a length above s.sx() makes x0 negative.
        int x0 = (s.sx() - length) / 2;
        for (int x = x0; x < x0 + length; x++)
            call.putIfEmpty(x, 0, z, Kit.wood(s, wood, "minecraft:oak_stairs[facing=north]"));
        call.putIfEmpty(x0 - 1, 0, z, Kit.wood(s, wood, "minecraft:oak_trapdoor[open=true,facing=west,half=bottom]"));
        call.putIfEmpty(x0 + length, 0, z, Kit.wood(s, wood, "minecraft:oak_trapdoor[open=true,facing=east,half=bottom]"));
    }

    /** A lamp: fence post at the scope's centre with a lantern on top. */
    private static void lampPost(ModuleCall call) {
        Scope s = call.scope();
        // A height of at least 2 keeps one fence post below the lantern.
        int height = Math.max(2, call.integer("height", 3));
        int x = (s.sx() - 1) / 2, z = (s.sz() - 1) / 2;
        for (int y = 0; y < height - 1; y++)
            call.putIfEmpty(x, y, z, Kit.wood(s, call.str("woodMaterial", ""), "minecraft:oak_fence"));
        String type = "soul".equals(call.str("type", "lantern")) ? "minecraft:soul_lantern" : "minecraft:lantern";
        // The lantern tops the post on row height - 1, only if that cell is empty.
        call.putIfEmpty(x, height - 1, z, Kit.deco(s, type));
    }
}
