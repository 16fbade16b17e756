package de.peldedor.blueprints.shape;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One block of a planned structure, positioned relative to the ghost anchor (x to the east, y up,
 * z to the south).
 *
 * <p>The {@code kind}/{@code facing}/{@code top} fields describe how the block renders as a ghost;
 * they are inert for a plain full cube. {@code flip} marks a block stamped upside down; it is inert
 * for full cubes.
 *
 * <p>{@code decoState} is non-null only for deco blocks ({@linkplain #isDeco isDeco()}); then the
 * other render fields are inert and the ghost renders this state instead.
 */
public record PlannedBlock(
        int dx, int dy, int dz, String role, PlannedBlock.Kind kind, Direction facing, boolean top,
        boolean flip, @Nullable BlockState decoState
) {
    /**
     * The shape a stamp writes at a position, as the ghost preview draws it.
     */
    public enum Kind { FULL, SLAB, STAIR, PANE, DOOR, LOG }

    /** The canonical role strings. */
    public static final class Role {
        public static final String A = "a";
        public static final String B = "b";
        /** Derived deco blocks. */
        public static final String DECO = "deco";

        private Role() {
        }
    }

    /**
     * Interning keeps every role string as one shared instance per distinct value, so two roles
     * built from the same text are the same object; a null role fails here.
     */
    public PlannedBlock {
        // Interned so equal role strings share one instance.
        role = role.intern();
    }

    /** A plain full cube -- the common case. */
    public PlannedBlock(int dx, int dy, int dz, String role) {
        // A plain cube has no render state, so kind, facing and the two flags take fixed defaults
        // that are inert for a full cube.
        this(dx, dy, dz, role, Kind.FULL, Direction.NORTH, false, false, null);
    }

    /** A non-flipped block of the given kind and facing. */
    public PlannedBlock(int dx, int dy, int dz, String role, Kind kind, Direction facing, boolean top) {
        this(dx, dy, dz, role, kind, facing, top, false, null);
    }

    /** A derived deco block -- {@code state} is what the ghost renders. */
    public static PlannedBlock deco(int dx, int dy, int dz, BlockState state) {
        // Only the decoState decides isDeco; the role, kind, facing and flags passed here are
        // inert placeholders.
        return new PlannedBlock(dx, dy, dz, Role.DECO, Kind.FULL, Direction.NORTH, false, false, state);
    }

    /** A copy moved to a new position. */
    public PlannedBlock at(int dx, int dy, int dz) {
        // Every field but the position is carried over, including flip and decoState, so a moved
        // deco block stays deco.
        return new PlannedBlock(dx, dy, dz, role, kind, facing, top, flip, decoState);
    }

    /** A copy re-tagged to a different role. */
    public PlannedBlock withRole(String newRole) {
        return new PlannedBlock(dx, dy, dz, newRole, kind, facing, top, flip, decoState);
    }

    /** Whether this is a derived deco block. */
    public boolean isDeco() {
        return decoState != null;
    }

    /** Packed relative position. */
    public long key() {
        return key(dx, dy, dz);
    }

    public static long key(int dx, int dy, int dz) {
        // Packs the relative position into one long, so two blocks at the same offset share a key
        // whatever their role or kind.
        return BlockPos.m_121882_(dx, dy, dz);
    }
}
