/*
 * Cuts openings into a facade scope and adds trim in front of them. Each registered module reads
 * its arguments from the ModuleCall and writes planned blocks in scope-local coordinates: z=0 is
 * the facade layer, negative z lies in front of it and positive z behind it. Widths are made
 * centrable, with Kit.centred or by parity, so that x0 = (sx - w) / 2 sits exactly in the middle.
 * Openings are cut with put, and a null block clears a cell. Trim uses putIfEmpty, whose boolean
 * result gates dependent pieces such as flowers and lanterns. window, gate and arch share opening
 * and flowerBox, while door and balcony share placeDoor.
 */
package de.peldedor.blueprints.grammar.building;

import de.peldedor.blueprints.grammar.GrammarModules;
import de.peldedor.blueprints.grammar.ModuleCall;
import de.peldedor.blueprints.grammar.Scope;
import de.peldedor.blueprints.shape.PlannedBlock;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * Öffnungen in der Außenfläche und ihr Vorbau: Fenster, Tür, Tor samt Pfeilern,
 * Schießscharte, Bogen, Blumenkasten, Vorbau und Balkon.
 */
final class OpeningModules {
    /**
     * Flower choices for the boxes; flowerBox takes Kit.hash modulo the list size, and since hash
     * yields 0 to 999999 the index stays in range.
     */
    private static final List<String> FLOWERS = List.of("minecraft:poppy", "minecraft:dandelion",
            "minecraft:azure_bluet", "minecraft:oxeye_daisy", "minecraft:cornflower",
            "minecraft:allium", "minecraft:red_tulip", "minecraft:lily_of_the_valley");

    private OpeningModules() {
    }

    static void register() {
        // Each registration pairs a module name with the argument names it accepts and its slot
        // defaults; window's glassMaterial defaults to slot "glass", the same fallback window
        // reads itself.
        GrammarModules.register("window", Kit.module(
                Kit.args("w", "h", "sill", "glassMaterial", "lintel", "lintelMaterial", "sillAccent",
                        "sillMaterial", "woodMaterial", "shutters", "flowerBox", "arch"),
                Map.of("glassMaterial", "glass"), OpeningModules::window));

        GrammarModules.register("door", Kit.module(
                Kit.args("w", "bottom", "doorMaterial", "frame", "frameMaterial", "step", "stepMaterial",
                        "woodMaterial", "lanterns", "lanternType"),
                Map.of("doorMaterial", "door"), OpeningModules::door));
        GrammarModules.register("gate", Kit.module(
                Kit.args("w", "h", "bottom", "type", "pillars", "pillarMaterial", "pillarHeight"),
                Map.of(), OpeningModules::gate));
        GrammarModules.register("arrowSlit", Kit.module(
                Kit.args("h", "bottom"), Map.of(), OpeningModules::arrowSlit));
        GrammarModules.register("arch", Kit.module(
                Kit.args("w", "h", "type", "bottom", "glassMaterial"), Map.of(), OpeningModules::arch));

        GrammarModules.register("flowerBox", Kit.module(
                Kit.args("w", "y", "woodMaterial"), Map.of(), c -> {
                    // The y argument is passed on as the window bottom, so with the default y=1
                    // the box row lands at y=0.
                    int w = Kit.centred(c.scope().sx(), c.integer("w", 1));
                    int x0 = (c.scope().sx() - w) / 2;
                    flowerBox(c, x0, x0 + w - 1, c.integer("y", 1), c.str("woodMaterial", ""));
                }));

        GrammarModules.register("porch", Kit.module(
                Kit.args("depth", "extra", "h", "bottom", "roofMaterial", "floorMaterial",
                        "stepMaterial", "woodMaterial"),
                Map.of("roofMaterial", "roof", "floorMaterial", "base"), OpeningModules::porch));
        GrammarModules.register("balcony", Kit.module(
                Kit.args("depth", "extra", "floorY", "floorMaterial", "doorMaterial", "woodMaterial", "bracketMaterial"),
                Map.of("floorMaterial", "floor", "doorMaterial", "door"), OpeningModules::balcony));
    }

    private static void window(ModuleCall call) {
        Scope b = call.scope();
        // Example: sx=5 and w=2 become w=3 via centred, giving x0=1 and x1=3 with one wall column
        // on each side.
        int w = Kit.centred(b.sx(), call.integer("w", 1));
        if (w < 1 || b.sx() < 1) {
            return;
        }
        int x0 = (b.sx() - w) / 2;
        int x1 = x0 + w - 1;
        // lintel=false empties the material, and later code tests only for emptiness, so an empty
        // lintelMaterial also disables the lintel.
        String lintel = call.bool("lintel", true) ? call.str("lintelMaterial", "") : "";
        int y0 = Math.max(0, Math.min(call.integer("sill", 1), b.sy() - 1));
        // y1 stops one row below the top, or two rows below when a lintel needs the row above the
        // glass. Example: sy=4, sill=1 and h=2 give y0=1, y1=2 and the lintel at y=3.
        int y1 = Math.min(y0 + call.integer("h", 2) - 1, b.sy() - (lintel.isEmpty() ? 1 : 2));
        if (y1 < y0) {
            return;
        }
        String glass = call.str("glassMaterial", "glass");
        // arch=round: die beiden oberen Eck-Scheiben weglassen.
        boolean round = "round".equals(call.str("arch", "none")) && w >= 3;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                if (round && y == y1 && (x == x0 || x == x1)) {
                    continue;
                } // die oberen Ecken bleiben Wand
                call.put(x, y, 0, Kit.block(glass, PlannedBlock.Kind.PANE, b.normal(), false));
                for (int z = 1; z < b.sz(); z++) {
                    call.put(x, y, z, null); // Tiefe hinter der Scheibe freiräumen
                }
            }
        }
        if (!lintel.isEmpty()) {
            for (int x = x0; x <= x1; x++) {
                call.put(x, y1 + 1, 0, Kit.block(lintel));
            }
        }
        String wood = call.str("woodMaterial", "");
        // The flower box replaces the sill stairs, since both use the row below the glass at z=-1.
        if (call.bool("flowerBox", false)) {
            flowerBox(call, x0, x1, y0, wood);
        } else {
            String sill = call.bool("sillAccent", true) ? call.str("sillMaterial", "") : "";
            if (!sill.isEmpty()) {
                for (int x = x0; x <= x1; x++) {
                    // Upside-down stairs (top=true) facing b.az() form a ledge in front of the
                    // wall.
                    call.putIfEmpty(x, y0 - 1, -1,
                            Kit.block(sill, PlannedBlock.Kind.STAIR, b.az(), true));
                }
            }
        }
        // Open trapdoors flank the glass outside at x0-1 and x1+1. Kit.wood uses the oak state
        // itself when wood is empty; otherwise it uses the wood slot with that state as template,
        // rotated to the facade normal.
        if (call.bool("shutters", false)) {
            for (int y = y0; y <= y1; y++) {
                call.putIfEmpty(x0 - 1, y, -1,
                        Kit.wood(b, wood, "minecraft:oak_trapdoor[open=true,facing=south,half=bottom]"));
                call.putIfEmpty(x1 + 1, y, -1,
                        Kit.wood(b, wood, "minecraft:oak_trapdoor[open=true,facing=south,half=bottom]"));
            }
        }
    }

    /**
     * Lays moss at z=-1 one row below windowBottom, fronts each moss block with a trapdoor at z=-2
     * and sets a flower on top, then caps both row ends with trapdoors facing west and east.
     */
    static void flowerBox(ModuleCall call, int x0, int x1, int windowBottom, String wood) {
        Scope b = call.scope();
        int y = windowBottom - 1;
        for (int x = x0; x <= x1; x++) {
            // The front trapdoor and the flower follow only where the moss was placed, so an
            // occupied cell leaves that column bare.
            if (call.putIfEmpty(x, y, -1, Kit.deco(b, "minecraft:moss_block"))) {
                call.putIfEmpty(x, y, -2, Kit.wood(b, wood,
                        "minecraft:oak_trapdoor[open=true,facing=south,half=bottom]"));
                BlockPos fr = b.at(0, y, 0); // räumlicher Schlüssel → Spiegel-sicher
                // mirrorKey gives mirror-image columns the same value: on a face with sx=7,
                // columns 1 and 5 both give |2 - 6| = |10 - 6| = 4. Combined with the row's world
                // y, this keeps flowers symmetric and independent of call order.
                call.putIfEmpty(x, y + 1, -1,
                        Kit.deco(b, FLOWERS.get(Kit.hash(Kit.mirrorKey(call, x), fr.m_123342_()) % FLOWERS.size())));
            }
        }
        call.putIfEmpty(x0 - 1, y, -1,
                Kit.wood(b, wood, "minecraft:oak_trapdoor[open=true,facing=west,half=bottom]"));
        call.putIfEmpty(x1 + 1, y, -1,
                Kit.wood(b, wood, "minecraft:oak_trapdoor[open=true,facing=east,half=bottom]"));
    }

    private static void door(ModuleCall call) {
        Scope s = call.scope();
        // Width is clamped to 1 or 2 and flipped when its parity differs from sx. Example: sx=5
        // with w=2 gives w=1 at x0=2, and sx=6 with w=1 gives w=2 at x0=2.
        int wanted = Math.max(1, Math.min(2, call.integer("w", 1)));
        int w = (s.sx() - wanted) % 2 == 0 ? wanted : (wanted == 1 ? 2 : 1);
        int b = call.integer("bottom", 1);
        if (s.sx() < w) {
            return;
        }
        int x0 = (s.sx() - w) / 2;
        int x1 = x0 + w - 1;
        placeDoor(call, x0, x1, b, call.str("doorMaterial", "door"));
        String frame = call.bool("frame", true) ? call.str("frameMaterial", "") : "";
        if (!frame.isEmpty()) {
            // The frame posts stand beside the leaves for three rows, and the header row b+2 sits
            // right above the door halves at b and b+1.
            for (int y = b; y <= b + 2; y++) {
                call.put(x0 - 1, y, 0, Kit.block(frame));
                call.put(x1 + 1, y, 0, Kit.block(frame));
            }
            for (int x = x0; x <= x1; x++) {
                call.put(x, b + 2, 0, Kit.block(frame));
            }
        }
        String step = call.bool("step", true) ? call.str("stepMaterial", "") : "";
        if (!step.isEmpty()) {
            for (int x = x0; x <= x1; x++) {
                // The step sits one row below the door and one block out at z=-1, facing b.az().
                call.putIfEmpty(x, b - 1, -1,
                        Kit.block(step, PlannedBlock.Kind.STAIR, s.az(), false));
            }
        }
        if (call.bool("lanterns", false)) {
            String type = "soul".equals(call.str("lanternType", "lantern"))
                    ? "minecraft:soul_lantern" : "minecraft:lantern";
            String wood = call.str("woodMaterial", "");
            // Laterne hängt unter einem Zaunpfosten neben der Tür.
            for (int x : new int[] {x0 - 2, x1 + 2}) {
                // Posts stand two columns out from the door, beyond the frame posts, and the
                // hanging lantern at b+1 is only added where its fence post at b+2 was placed.
                if (call.putIfEmpty(x, b + 2, -1, Kit.wood(s, wood, "minecraft:oak_fence"))) {
                    call.putIfEmpty(x, b + 1, -1, Kit.deco(s, type + "[hanging=true]"));
                }
            }
        }
    }

    /**
     * Per column, places the lower half (top=false) at y and the upper half (top=true) at y+1,
     * then clears every deeper layer behind both so the doorway runs through the wall's depth.
     */
    static void placeDoor(ModuleCall call, int x0, int x1, int y, String slot) {
        Scope b = call.scope();
        for (int x = x0; x <= x1; x++) {
            // Bei einer Doppeltür bekommt der rechte Flügel das gespiegelte Scharnier.
            call.put(x, y, 0, new PlannedBlock(0, 0, 0, slot, PlannedBlock.Kind.DOOR, b.normal(),
                    false, x1 > x0 && x == x1, null));
            call.put(x, y + 1, 0, new PlannedBlock(0, 0, 0, slot, PlannedBlock.Kind.DOOR, b.normal(),
                    true, x1 > x0 && x == x1, null));
            for (int z = 1; z < b.sz(); z++) {
                call.put(x, y, z, null);
                call.put(x, y + 1, z, null);
            }
        }
    }

    private static void gate(ModuleCall call) {
        Scope s = call.scope();
        // Defaults are w=3, h=4 and bottom=1; the opening defaults to the round shape and is cut
        // without glass.
        int w = Kit.centred(s.sx(), call.integer("w", 3));
        int h = call.integer("h", 4);
        int b = call.integer("bottom", 1);
        int x0 = (s.sx() - w) / 2;
        opening(call, x0, w, b, h, call.str("type", "round"), "");
        String pillar = call.bool("pillars", true) ? call.str("pillarMaterial", "") : "";
        if (!pillar.isEmpty()) {
            // A pillarHeight of 0 or less falls back to sy+1, one row above the scope.
            int height = call.integer("pillarHeight", 0) > 0
                    ? call.integer("pillarHeight", 0) : s.sy() + 1;
            // Two pillar columns stand on each side at z=-1 and start one row below bottom.
            // Example: sx=7 and w=3 give x0=2 and pillars in columns 0, 1, 5 and 6.
            for (int x : new int[] {x0 - 2, x0 - 1, x0 + w, x0 + w + 1}) {
                for (int y = b - 1; y < height; y++) {
                    call.put(x, y, -1, Kit.block(pillar));
                }
            }
            // Die äußeren Pfeiler ragen einen Block höher.
            call.put(x0 - 2, height, -1, Kit.block(pillar));
            call.put(x0 + w + 1, height, -1, Kit.block(pillar));
        }
    }

    private static void arrowSlit(ModuleCall call) {
        Scope b = call.scope();
        // Schlitzbreite nach Parität der Fassadenbreite, damit er mittig sitzt.
        int w = b.sx() % 2 == 1 ? 1 : 2;
        // Example: sx=6 gives w=2 in columns 2 and 3, and sx=7 gives w=1 in column 3.
        int x0 = (b.sx() - w) / 2;
        int bottom = call.integer("bottom", 1);
        // top is capped at the scope's last row; the slit is cleared through the full depth and
        // gets no glass.
        int top = Math.min(bottom + call.integer("h", 2) - 1, b.sy() - 1);
        for (int x = x0; x < x0 + w; x++) {
            for (int y = bottom; y <= top; y++) {
                for (int z = 0; z < b.sz(); z++) {
                    call.put(x, y, z, null);
                }
            }
        }
    }

    private static void arch(ModuleCall call) {
        Scope b = call.scope();
        // The default width leaves one wall column per side (at least 1). The default height is
        // sy-1, capped so the opening ends within the scope above bottom.
        int w = Kit.centred(b.sx(), call.integer("w", Math.max(1, b.sx() - 2)));
        int bottom = call.integer("bottom", 0);
        int h = Math.min(call.integer("h", b.sy() - 1), b.sy() - bottom);
        opening(call, (b.sx() - w) / 2, w, bottom, h, call.str("type", "round"),
                call.str("glassMaterial", ""));
    }

    /**
     * Schneidet eine Öffnung der Form {@code type} (round, pointed, horseshoe, moon,
     * square) durch die ganze Tiefe; mit {@code glass} wird die Außenfläche verglast.
     */
    static void opening(ModuleCall call, int x0, int w, int bottom, int h, String type,
            String glass) {
        Scope b = call.scope();
        // r is the half width and c the centre column. spring is the height where the curve
        // begins, so roughly the top r rows form the arch and the rows below keep straight sides.
        double r = w / 2.0;
        double c = x0 + (w - 1) / 2.0;
        double spring = Math.max(0, h - r);
        // horseshoe greift je einen Block über die Öffnungsbreite hinaus
        for (int x = x0 - (type.equals("horseshoe") ? 1 : 0); x <= x0 + w - 1
                + (type.equals("horseshoe") ? 1 : 0); x++) {
            double u = Math.abs(x - c);
            for (int y = bottom; y < bottom + h; y++) {
                // v measures cell centres, so the bottom row has v=0.5.
                double v = y - bottom + 0.5;
                boolean in = switch (type) {
                    // Above the springing line, the allowed half width shrinks linearly from r
                    // toward 0 at the top, which gives the pointed apex.
                    case "pointed" -> v <= spring ? u < r
                            : u + (v - spring) * r / Math.max(1, h - spring) <= r;
                    // The radius grows by 0.6 above spring, so the curve bulges past the jambs.
                    // Only there can the extra outer columns (u = r + 0.5) be cut, because below
                    // spring u < r excludes them.
                    case "horseshoe" -> v <= spring ? u < r
                            : u * u + (v - spring) * (v - spring) <= (r + 0.6) * (r + 0.6);
                    // A circle of radius r centred at mid-height, independent of spring.
                    case "moon" -> u * u + (v - h / 2.0) * (v - h / 2.0) <= r * r;
                    case "square" -> u < r;
                    // Round and any unrecognised type: straight sides up to spring, then a
                    // semicircle of radius r. Example w=5, h=5: r=2.5 and spring=2.5; the top row
                    // has v=4.5, so u squared plus 4 must stay within 6.25, only u of 0 and 1
                    // qualify, and the outer corners stay wall.
                    default -> v <= spring ? u < r
                            : u * u + (v - spring) * (v - spring) <= r * r;
                };
                if (!in) {
                    continue;
                }
                for (int z = 0; z < b.sz(); z++) {
                    // Without glass every depth layer is cleared; with glass the facade layer gets
                    // a pane facing the normal and the deeper layers are cleared.
                    call.put(x, y, z, z == 0 && !glass.isEmpty()
                            ? Kit.block(glass, PlannedBlock.Kind.PANE, b.normal(), false) : null);
                }
            }
        }
    }

    /**
     * "porch": Vorbau vor der Fassade mit Boden, Dachplatte, Eckstützen und Stufen.
     */
    private static void porch(ModuleCall call) {
        Scope b = call.scope();
        int depth = Math.max(1, call.integer("depth", 2));
        int extra = Math.max(0, call.integer("extra", 1));
        int h = Math.max(2, call.integer("h", 3));
        // f is the floor row, one below the opening bottom, so the default bottom=1 puts the floor
        // at y=0.
        int f = call.integer("bottom", 1) - 1;
        String wood = call.str("woodMaterial", "");
        String roof = call.str("roofMaterial", "roof");
        String floor = call.str("floorMaterial", "base");
        String stepSlot = call.str("stepMaterial", floor);
        int xa = -extra;
        // extra widens the porch past the facade by that many columns on each side.
        int xb = b.sx() - 1 + extra;
        // Boden und Dachplatte über die ganze Fläche.
        for (int x = xa; x <= xb; x++) {
            for (int z = -depth; z <= -1; z++) {
                call.put(x, f, z, Kit.block(floor));
                // The roof slab sits at f+h+1, directly above the post tops at f+h.
                call.putIfEmpty(x, f + h + 1, z, Kit.block(roof, PlannedBlock.Kind.SLAB, b.normal(), false));
            }
        }
        // Stützen an den vorderen Ecken.
        for (int x : new int[] {xa, xb}) {
            for (int y = f + 1; y <= f + h; y++) {
                call.put(x, y, -depth, Kit.wood(b, wood, "minecraft:oak_fence"));
            }
        }
        // Steps are centred like a 1- or 2-wide doorway and reach one column past it on each side,
        // one block in front of the porch edge at floor level. Example: sx=7 gives w=1, x0=3 and
        // steps at x 2 to 4.
        int w = b.sx() % 2 == 1 ? 1 : 2;
        int x0 = (b.sx() - w) / 2;
        for (int x = x0 - 1; x <= x0 + w; x++) {
            call.putIfEmpty(x, f, -depth - 1, Kit.block(stepSlot, PlannedBlock.Kind.STAIR, b.az(), false));
        }
    }

    /**
     * "balcony": Balkon vor der Fassade mit Geländer, optionalen Konsolen und Tür.
     */
    private static void balcony(ModuleCall call) {
        Scope b = call.scope();
        int depth = Math.max(1, call.integer("depth", 2));
        int extra = Math.max(0, call.integer("extra", 0));
        int f = call.integer("floorY", 0);
        String wood = call.str("woodMaterial", "");
        String floor = call.str("floorMaterial", "floor");
        int xa = -extra;
        int xb = b.sx() - 1 + extra;
        for (int x = xa; x <= xb; x++) {
            for (int z = -depth; z <= -1; z++) {
                // Top-half slabs (top=true) make up the balcony floor at row f.
                call.put(x, f, z, Kit.block(floor, PlannedBlock.Kind.SLAB, b.normal(), true));
                // The railing covers the front row and both side columns at every depth; only the
                // interior cells next to the wall stay open.
                boolean edge = z == -depth || x == xa || x == xb;
                if (edge) {
                    call.put(x, f + 1, z, Kit.wood(b, wood, "minecraft:oak_fence"));
                }
            }
        }
        String bracket = call.str("bracketMaterial", "");
        if (!bracket.isEmpty()) {
            for (int x : new int[] {xa, xb}) {
                // Upside-down stairs under the two outer cells nearest the wall act as brackets.
                call.putIfEmpty(x, f - 1, -1, Kit.block(bracket, PlannedBlock.Kind.STAIR, b.az(), true));
            }
        }
        // Tür mittig in der Fassade.
        int wanted = 1;
        // The door is 1 wide on odd facades and 2 wide on even ones, standing on the balcony floor
        // at f+1.
        int w = (b.sx() - wanted) % 2 == 0 ? wanted : 2;
        int x0 = (b.sx() - w) / 2;
        placeDoor(call, x0, x0 + w - 1, f + 1, call.str("doorMaterial", "door"));
    }
}
