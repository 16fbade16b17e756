package de.peldedor.blueprints.grammar;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * The box a rule works in: {@code sx}×{@code sy}×{@code sz} cells with local axes. Local x runs
 * along {@code ax}, local y is always up and local z runs along {@code az}; {@link #at} maps local
 * cells to the world grid, so {@code at(0, 0, 0)} is {@code origin}.
 *
 * <p>The front of a scope is its local z = 0 slab and faces {@link #normal()}, the opposite of
 * {@code az}, so negative z lies in front of the scope. {@code ax} points to the right of someone
 * standing in front and looking at the front (the normal turned counter-clockwise): a south front
 * runs its x towards east. Every scope built here (faces, rotations, subs) keeps this handedness,
 * so modules written for a south front look the same when turned to any other side.
 *
 * @param origin world cell of local (0, 0, 0)
 * @param sx     cells along {@code ax}
 * @param sy     cells upwards
 * @param sz     cells along {@code az}
 * @param ax     local x direction (horizontal)
 * @param az     local z direction (horizontal), pointing from the front into the scope
 */
public record Scope(BlockPos origin, int sx, int sy, int sz, Direction ax, Direction az) {

    /**
     * The world-aligned box with {@code min} as its lowest corner and the given world sizes along
     * x, y and z. It faces south: the front is the slab at the highest z and x runs east.
     */
    public static Scope box(BlockPos min, int sx, int sy, int sz) {
        // The origin is the south-west bottom corner, so az = north walks back into the box.
        BlockPos origin = new BlockPos(min.m_123341_(), min.m_123342_(), min.m_123343_() + Math.max(0, sz - 1));
        // Example: min (0, 64, 0) with sz 5 puts the origin at z 4; at(0, 0, 4) steps four cells
        // north back to z 0.
        return new Scope(origin, sx, sy, sz, Direction.EAST, Direction.NORTH);
    }

    /** The world cell of local coordinates (may lie outside the box). */
    public BlockPos at(int x, int y, int z) {
        // Only the horizontal steps of ax and az are used; local y adds straight to the origin's
        // height.
        return new BlockPos(
                origin.m_123341_() + x * ax.m_122429_() + z * az.m_122429_(),
                origin.m_123342_() + y,
                origin.m_123343_() + x * ax.m_122431_() + z * az.m_122431_());
    }

    /** The direction the front faces (out of the scope): the opposite of {@code az}. */
    public Direction normal() {
        return az.m_122424_();
    }

    /** A box of the same axes at local offset (x, y, z) with the given sizes. */
    public Scope sub(int x, int y, int z, int sx, int sy, int sz) {
        return new Scope(at(x, y, z), sx, sy, sz, ax, az);
    }

    /** The lowest world corner of the box (component-wise). */
    public BlockPos min() {
        // Compared component-wise because ax or az may point to negative world coordinates, as az
        // does in box().
        BlockPos a = origin, b = far();
        return new BlockPos(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()),
                Math.min(a.m_123343_(), b.m_123343_()));
    }

    /** The highest world corner of the box (component-wise, inclusive). */
    public BlockPos max() {
        BlockPos a = origin, b = far();
        return new BlockPos(Math.max(a.m_123341_(), b.m_123341_()), Math.max(a.m_123342_(), b.m_123342_()),
                Math.max(a.m_123343_(), b.m_123343_()));
    }

    /** The local corner opposite the origin; an empty size counts as one cell. */
    private BlockPos far() {
        // Sizes of zero or less are clamped to one cell, so min() and max() of an empty box are
        // both the origin cell.
        return at(Math.max(0, sx - 1), Math.max(0, sy - 1), Math.max(0, sz - 1));
    }

    /** The top layer of the box (one cell high, same axes). */
    public Scope top() {
        // With sy 0 this starts one cell below the origin.
        return sub(0, sy - 1, 0, sx, 1, sz);
    }

    /** The bottom layer of the box (one cell high, same axes). */
    public Scope bottom() {
        return sub(0, 0, 0, sx, 1, sz);
    }

    /**
     * The one cell thick slab on the side {@code side}, as {@link #face(Direction, int, int)};
     * {@code trimCorners} takes one cell off each end.
     */
    public Scope face(Direction side, boolean trimCorners) {
        return face(side, trimCorners ? 1 : 0, 1);
    }

    /**
     * The slab of the box on the side {@code side} (one of ±ax, ±az, up or down), {@code thickness}
     * cells deep, as a scope of its own whose front is that side: its normal is {@code side}, its
     * x runs along the side from left to right as seen from outside, its z runs into the box. The
     * slab is {@code trim} cells shorter at each end, so side slabs can leave the corners to the
     * front and back ones. Up and down give the top and bottom layers (trimmed on all four edges),
     * keeping this scope's axes.
     */
    public Scope face(Direction side, int trim, int thickness) {
        // Sizes shrink by 2 × trim with no clamping, so a trim of half the width or more gives a
        // size of zero or less.
        if (side == az.m_122424_()) {
            // front: the slab at local z = 0 keeps the axes
            return new Scope(at(trim, 0, 0), sx - 2 * trim, sy, thickness, ax, az);
        } else if (side == az) {
            // back: seen from behind, x runs the other way and z comes back towards the front
            return new Scope(at(sx - 1 - trim, 0, sz - 1), sx - 2 * trim, sy, thickness,
                    ax.m_122424_(), az.m_122424_());
        } else if (side == ax) {
            // right: x runs from the front corner towards the back, z walks back along -ax
            return new Scope(at(sx - 1, 0, trim), sz - 2 * trim, sy, thickness, az, ax.m_122424_());
        } else if (side == ax.m_122424_()) {
            // left: x runs from the back corner towards the front, z walks in along ax
            return new Scope(at(0, 0, sz - 1 - trim), sz - 2 * trim, sy, thickness, az.m_122424_(), ax);
        } else if (side == Direction.UP) {
            // The thickness is counted down from the top, so the slab's highest layer is the box's
            // top layer.
            return sub(trim, sy - thickness, trim, sx - 2 * trim, thickness, sz - 2 * trim);
        } else if (side == Direction.DOWN) {
            return sub(trim, 0, trim, sx - 2 * trim, thickness, sz - 2 * trim);
        }
        // Reached only when side matches none of ±ax, ±az, up or down.
        throw new GrammarException("no face " + side + " on a scope with axes " + ax + "/" + az);
    }
}
