// Stand-in for Mojang's blaze3d: the layout of one vertex (its elements and byte size). Here a name and a size.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;
    private final int vertexSize;

    public VertexFormat(String name, int vertexSize) {
        this.name = name;
        this.vertexSize = vertexSize;
    }

    /** Bytes per vertex. */
    public int vertexSize() {
        return vertexSize;
    }

    @Override
    public String toString() {
        return name;
    }

    /** How vertices join into primitives. */
    public enum Mode {
        QUADS
    }
}
