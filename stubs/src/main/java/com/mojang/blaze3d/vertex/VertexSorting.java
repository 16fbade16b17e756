// Stand-in for Mojang's blaze3d: how translucent vertices are ordered for a projection. Plain here (a named value).
package com.mojang.blaze3d.vertex;

public final class VertexSorting {
    /** Sorting along z, for orthographic projections. */
    public static final VertexSorting f_276633_ = new VertexSorting("orthographic_z");

    private final String name;

    private VertexSorting(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
