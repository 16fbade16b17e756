package de.peldedor.blueprints.grammar;

import com.google.gson.JsonObject;

import de.peldedor.blueprints.shape.Plan;
import de.peldedor.blueprints.shape.PlannedBlock;
import de.peldedor.blueprints.shape.ShapeGenerator;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * {@code roof}: compiles to roof geometry over the scope.
 *
 * <p>{@code type} is {@code gable}|{@code hip}|{@code cone}|{@code dome}|{@code flat}|{@code
 * battlements}|{@code none}. The shape occupies the scope's footprint; {@code overhang} widens it,
 * {@code height} (0 = automatic) sets the ridge rise, {@code detail} is
 * {@code stairs}|{@code blocks}|{@code slabs}, {@code ridge} ({@code auto}|{@code x}|{@code z})
 * orients saddle roofs.</p>
 */
public final class RoofOp
{
    /**
     * Default priority, used when the op has no "priority" field.
     */
    static final int PRIORITY = 5;

    private RoofOp() {}

    static void register()
    {
        Ops.register("roof", RoofOp::parse);
    }

    private static Op parse(JsonObject json, String path, ParseContext ctx)
    {
        Expr type = ctx.expr(json, "type", path, "gable");
        Expr overhang = ctx.expr(json, "overhang", path, Double.valueOf(1.0));
        Expr height = ctx.expr(json, "height", path, Double.valueOf(0.0));
        Expr detail = ctx.expr(json, "detail", path, "stairs");
        Expr ridge = ctx.expr(json, "ridge", path, "auto");
        // "roof" and "gable" default to the slots "roof" and "wall" only when the key is absent; a
        // mistyped key gives null, reports an error, and the defaults below are still used at run
        // time.
        String material = json.has("material") ? ctx.string(json, "material", path, false) : "roof";
        String gable = json.has("gable") ? ctx.string(json, "gable", path, false) : "wall";
        // Recorded directly in materialRefs, which has the same effect as useMaterial.
        if (material != null)
            ctx.materialRefs.putIfAbsent(material, path + ".material");
        if (gable != null)
            ctx.materialRefs.putIfAbsent(gable, path + ".gable");
        Expr priority = Ops.priority(json, path, ctx, PRIORITY);
        String roofSlot = material == null ? "roof" : material;
        String gableSlot = gable == null ? "wall" : gable;

        // Expressions are evaluated per step, so type, priority and dimensions may depend on the
        // step's environment.
        return (step, run) -> {
            Env env = step.env();
            Scope s = step.scope();
            int p = priority.evalInt(env);
            String kind = type.evalStr(env).toLowerCase(Locale.ROOT);
            BlockPos lo = s.min();
            BlockPos hi = s.max();
            // Footprint size is inclusive of both corners: min x 10 and max x 14 gives w = 5.
            int w = hi.m_123341_() - lo.m_123341_() + 1;
            int d = hi.m_123343_() - lo.m_123343_() + 1;
            int y = lo.m_123342_(); // eave level

            switch (kind)
            {
                // Roof types are compared after lower-casing, so "Gable" also works.
                case "none" -> { }
                case "flat", "battlements" ->
                {
                    for (int x = lo.m_123341_(); x <= hi.m_123341_(); x++)
                        for (int z = lo.m_123343_(); z <= hi.m_123343_(); z++)
                        {
                            // Flat roofs sit exactly at the scope's lowest y, with no overhang.
                            run.put(new BlockPos(x, y, z), new PlannedBlock(0, 0, 0, roofSlot), p);
                            boolean edge = x == lo.m_123341_() || x == hi.m_123341_()
                                    || z == lo.m_123343_() || z == hi.m_123343_();
                            if (kind.equals("battlements") && edge && merlon(x - lo.m_123341_(), z - lo.m_123343_(), w, d))
                                run.put(new BlockPos(x, y + 1, z), new PlannedBlock(0, 0, 0, gableSlot), p);
                        }
                }
                case "gable", "hip", "cone", "dome" -> emit(run, kind, lo, w, d, y,
                        overhang.evalInt(env), height.evalInt(env), detail.evalStr(env), ridge.evalStr(env),
                        roofSlot, gableSlot, p);
                // An unknown type only fails when the step runs, because type is an expression.
                default -> throw new GrammarException("unknown roof type '" + kind + "'");
            }
            return step;
        };
    }

    /** Generates a roof over a {@code w}×{@code d} footprint with its eaves at {@code eaveY}. */
    public static void emit(GrammarEngine.Run run, String kind, BlockPos lo, int w, int d, int eaveY,
                            int overhang, int height, String detail, String ridge,
                            String roofSlot, String gableSlot, int priority)
    {
        // Overhang is clamped to 0..3, so negative values mean none and large values cap at 3.
        int o = Math.max(0, Math.min(Plan.MAX_OVERHANG, overhang));
        // Gable roofs whose requested ridge direction disagrees with the generated orientation
        // are generated with swapped axes and mirrored back when placed.
        boolean swap = kind.equals("gable")
                && (ridge.equals("x") && w < d || ridge.equals("z") && w >= d);

        Plan roof = new Plan();
        roof.shape = switch (kind)
        {
            case "hip" -> Plan.Shape.HIP_ROOF;
            case "gable" -> Plan.Shape.GABLE_ROOF;
            case "cone" -> Plan.Shape.CONE;
            default -> Plan.Shape.DOME;
        };
        // With overhang 1 and w = 5, d = 7, swapped: rw = 9, rd = 7.
        int rw = (swap ? d : w) + 2 * o;
        int rd = (swap ? w : d) + 2 * o;
        roof.width = rw;
        roof.depth = rd;
        // A square footprint, counting overhang, is marked linked.
        roof.linked = rw == rd;
        roof.overhang = o;
        roof.thickness = 1;
        roof.filled = false;
        roof.detail = switch (detail.toLowerCase(Locale.ROOT))
        {
            case "blocks" -> Plan.Detail.BLOCKS;
            case "slabs" -> Plan.Detail.SLABS;
            default -> Plan.Detail.STAIRS;
        };
        roof.gapless = roof.detail == Plan.Detail.BLOCKS;
        // Height 0 or negative selects automatic height; roof.height is still kept at least 1.
        roof.autoHeight = height <= 0;
        roof.height = Math.max(1, height);
        roof.gableFill = true;
        roof.clamp();

        for (PlannedBlock b : ShapeGenerator.generate(roof))
        {
            // Generated coordinates are centred; shift them to start at the overhang corner.
            int i = b.dx() + (rw - 1) / 2;
            int j = b.dz() + (rd - 1) / 2;
            Direction facing = b.facing();
            // Swapping i and j mirrors across the diagonal, so horizontal facings swap EAST↔SOUTH
            // and WEST↔NORTH to match.
            if (swap)
            {
                int t = i;
                i = j;
                j = t;
                facing = switch (facing)
                {
                    case EAST -> Direction.SOUTH;
                    case SOUTH -> Direction.EAST;
                    case WEST -> Direction.NORTH;
                    case NORTH -> Direction.WEST;
                    default -> facing;
                };
            }
            // Compared by reference, so this only matches when role() returns the interned literal
            // "b".
            String slot = b.role() == "b" ? gableSlot : roofSlot;
            // Subtracting o places the overhang outside the scope's footprint on every side.
            run.put(new BlockPos(lo.m_123341_() - o + i, eaveY + b.dy(), lo.m_123343_() - o + j),
                    new PlannedBlock(0, 0, 0, slot, b.kind(), facing, b.top()), priority);
        }
    }

    /** Alternating crenellations on the rim of a battlements roof; corners are always raised. */
    static boolean merlon(int x, int z, int w, int d)
    {
        // Corners skip this branch and are always raised.
        if (x != 0 && x != w - 1 || z != 0 && z != d - 1)
        {
            boolean alongX = z == 0 || z == d - 1;
            int t = alongX ? x : z;
            int length = alongX ? w : d;
            // Alternate symmetrically outward from the middle of the side.
            int twice = Math.abs(2 * t - (length - 1)); // 0 at the rim's middle
            // Example, length 7: twice is 6,4,2,0,2,4,6, halves 3,2,1,0,1,2,3, so t = 1,3,5 are
            // raised and the middle t = 3 is raised. For length 6: twice is 5,3,1,1,3,5, giving
            // values 2,1,0,0,1,2, so positions 0,2,3,5 are raised.
            return ((length % 2 == 1 ? twice / 2 : (twice - 1) / 2) % 2) == 0;
        }
        return true;
    }
}
