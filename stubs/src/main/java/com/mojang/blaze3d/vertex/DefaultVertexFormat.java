// Stand-in for Mojang's blaze3d: the vertex formats the renderers use. Here named formats with their byte sizes.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /** Block geometry: position, colour, texture, light, normal. */
    public static final VertexFormat f_85811_ = new VertexFormat("block", 32);
    /** Position and colour only. */
    public static final VertexFormat f_85815_ = new VertexFormat("position_color", 16);
}
