/*
 * Turns one block description from op JSON into a reusable spec once, at parse time, and then into
 * a concrete PlannedBlock each time an op runs. parse reports problems through ParseContext.error
 * and substitutes defaults (kind FULL, facing "out") so that parsing can go on. A "state" string
 * takes precedence over "material", and "clear" overrides everything else. At run time resolve
 * turns the stored facing token into a Direction relative to the step's scope and evaluates top
 * and flip against the step's environment. The block is placed at 0,0,0, and BlockSink.put later
 * moves it to each written position with at().
 */
package de.peldedor.blueprints.grammar;

import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.peldedor.blueprints.shape.PlannedBlock;

import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/**<p>A block description inside op JSON: {@code material}/{@code state}/{@code kind}/{@code axis}/
 * {@code facing}/{@code top}/{@code flip}. Facing tokens are scope-relative ({@code "out"}/{@code "in"}/
 * {@code "left"}/{@code "right"} or world directions), resolved per scope at op time.
 */
public final class BlockSpec {
    /**
     * Accepted kind names; each one is upper-cased and passed to PlannedBlock.Kind.valueOf, so
     * every entry has to match a Kind constant.
     */
    private static final Set<String> KINDS =
            Set.of("full", "log", "pane", "slab", "stair", "door");
    /**
     * Valid facing tokens. The first four are resolved against the scope's own axes in
     * direction(), while up, down and the compass names resolve the same way in every scope.
     */
    private static final Set<String> DIRECTIONS =
            Set.of("out", "in", "left", "right", "up", "down", "north", "east", "south", "west");

    /**
     * Null for a clear spec and whenever a state string was given, including when that string
     * failed to parse; resolve then returns either the deco block or null.
     */
    @Nullable
    private final String material;
    private final PlannedBlock.Kind kind;
    /**
     * Always one of DIRECTIONS after parse, because an unknown or missing token falls back to
     * "out".
     */
    private final String facing;
    private final Expr top;
    private final Expr flip;
    /**
     * Block state parsed from "state". When it is set, resolve ignores material, kind, facing, top
     * and flip, and only the Rotation chosen from the scope's normal is passed to m_60717_.
     */
    @Nullable
    private final BlockState deco;
    /**
     * Set only on the spec built for a clear: true description.
     */
    private boolean clear;

    private BlockSpec(@Nullable String material, PlannedBlock.Kind kind, String facing,
            Expr top, Expr flip, @Nullable BlockState deco) {
        this.material = material;
        this.kind = kind;
        this.facing = facing;
        this.top = top;
        this.flip = flip;
        this.deco = deco;
    }

    public static BlockSpec parse(JsonObject json, String path, ParseContext ctx) {
        // A true clear overrides every other key. The spec has neither material nor deco, so
        // resolve returns null, and BlockSink stores that as an empty entry that still holds the
        // op's priority.
        if (json.has("clear") && json.get("clear").getAsBoolean()) {
            BlockSpec air = new BlockSpec(null, PlannedBlock.Kind.FULL, "out",
                    Expr.constant(false), Expr.constant(false), null);
            air.clear = true;
            return air;
        }

        // When a state string is present, material is not read at all, so it is not required
        // either.
        String state = ctx.string(json, "state", path, false);
        BlockState deco = null;
        if (state != null) {
            deco = parseState(state, path + ".state", ctx);
        }

        // The true flag marks material as required only when no state string was given.
        String material = state == null ? ctx.string(json, "material", path, true) : null;
        // Keeps only the first path at which each material name appears.
        if (material != null) ctx.materialRefs.putIfAbsent(material, path + ".material");

        // A missing kind defaults to "full". An unknown name is reported and the kind falls back
        // to FULL.
        String kindName = json.has("kind") ? ctx.string(json, "kind", path, false) : "full";
        PlannedBlock.Kind kind = PlannedBlock.Kind.FULL;
        if (kindName != null && KINDS.contains(kindName)) {
            kind = PlannedBlock.Kind.valueOf(kindName.toUpperCase(Locale.ROOT));
        } else if (kindName != null) {
            ctx.error(path + ".kind", "unknown kind '" + kindName + "' (known: " + KINDS + ")");
        }

        // When axis is given it overrides facing: x becomes right, z becomes in, y becomes up, and
        // any other value passes through to be checked below. Without either key the default
        // depends on kind: stairs face in, logs face up, and everything else faces out. For
        // example, kind log with axis x gives "right".
        String facing = json.has("axis") ? axisToFacing(ctx.string(json, "axis", path, false)) : null;
        if (facing == null) {
            facing = json.has("facing")
                    ? ctx.string(json, "facing", path, false)
                    : kind == PlannedBlock.Kind.STAIR ? "in" : kind == PlannedBlock.Kind.LOG ? "up" : "out";
        }
        // Catches both an unknown token and a null from ctx.string. The error is recorded and
        // facing falls back to out so the spec stays usable.
        if (facing == null || !DIRECTIONS.contains(facing)) {
            ctx.error(path + ".facing", "unknown direction '" + facing + "' (known: " + DIRECTIONS + ")");
            facing = "out";
        }

        return new BlockSpec(material, kind, facing,
                ctx.expr(json, "top", path, false),
                ctx.expr(json, "flip", path, false),
                deco);
    }

    @Nullable
    private static String axisToFacing(@Nullable String axis) {
        if (axis == null) return null;
        return switch (axis) {
            case "x" -> "right";
            case "z" -> "in";
            case "y" -> "up";
            default -> axis;
        };
    }

    /** Parses a full block-state string (e.g. {@code minecraft:stone_bricks[half=top]}). */
    @Nullable
    static BlockState parseState(String text, String path, ParseContext ctx) {
        // Parses against the block registry lookup. Both syntax errors and runtime failures become
        // a recorded error and a null state; since material was not read either, such a spec then
        // resolves to no block.
        try {
            return BlockStateParser.m_245437_(BuiltInRegistries.f_256975_.m_255303_(), text, false)
                    .f_234748_();
        } catch (CommandSyntaxException | RuntimeException e) {
            ctx.error(path, "invalid block state '" + text + "': " + e.getMessage());
            return null;
        }
    }

    /** The block at the current scope, or {@code null} for a structural/clear spec. */
    @Nullable
    public PlannedBlock resolve(Op.Step step) {
        Scope scope = step.scope();
        if (deco != null) {
            // Deco blocks skip kind, facing, top and flip. Only the scope's normal affects them,
            // through rotation().
            return PlannedBlock.deco(0, 0, 0, deco.m_60717_(rotation(scope.normal())));
        }
        // A clear spec, or a failed state parse, yields null, and callers store that as an empty
        // entry.
        if (material == null) return null;
        Direction dir = direction(facing, scope);
        // Coordinates are 0,0,0 here because the sink relocates the block on each put, so one
        // resolved block can be reused for a whole fill.
        return new PlannedBlock(0, 0, 0, material, kind, dir,
                top.evalBool(step.env()), flip.evalBool(step.env()), null);
    }

    /**
     * Because the token is resolved per scope, the same spec can face differently in each comp
     * face. out maps to the scope normal, in to az, right to ax and left to the m_122424_ of ax;
     * every other name goes to Direction.m_122402_.
     */
    public static Direction direction(String name, Scope scope) {
        return switch (name) {
            case "out" -> scope.normal();
            case "in" -> scope.az();
            case "left" -> scope.ax().m_122424_();
            case "right" -> scope.ax();
            case "up" -> Direction.UP;
            case "down" -> Direction.DOWN;
            default -> Direction.m_122402_(name);
        };
    }

    /**
     * SOUTH is the unturned reference. For example, a scope whose normal is EAST gives
     * COUNTERCLOCKWISE_90, and UP or DOWN falls through to NONE.
     */
    public static Rotation rotation(Direction normal) {
        return switch (normal) {
            case EAST -> Rotation.COUNTERCLOCKWISE_90;
            case SOUTH -> Rotation.NONE;
            case WEST -> Rotation.CLOCKWISE_90;
            case NORTH -> Rotation.CLOCKWISE_180;
            default -> Rotation.NONE;
        };
    }
}
