package de.peldedor.blueprints.terraform;

import javax.annotation.Nullable;

/**
 * The geometric algorithm of a tool, working with the resolved
 * {@link TerrainRuleSet.ToolParams} of its {@link TerrainRuleSet}.
 */
public interface TerrainOperation {

    /** The bounding box the operation touches, or null when it touches nothing. */
    @Nullable
    int[] bounds(ToolContext ctx);

    /** Shapes the terrain. */
    void shape(ToolContext ctx);

    /** Adds vegetation/features after the shape. The default does nothing. */
    default void decorate(ToolContext ctx) {
    }

    /** Final step after decorating. The default does nothing. */
    default void finish(ToolContext ctx) {
    }

    /** Slope used for blending: the "maxSlope" parameter (default 2) halved. */
    default double blendSlope(TerrainRuleSet.ToolParams p) {
        // Integer division is avoided by dividing by 2.0, so an odd slope keeps its half: a
        // maxSlope of 3 blends at 1.5, the default 2 at 1.0.
        return p.i("maxSlope", 2) / 2.0;
    }
}
