/*
 * One block change with its target state, previous state, kind and zone. kindOf classifies a
 * target state, and phase groups the kinds into four application stages.
 */
package de.peldedor.blueprints.terraform;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One block change with its previous state, kind and zone.
 */
public record TerrainChange(BlockPos pos, BlockState state, BlockState previous,
                            Kind kind, Zone zone) {

    /**
     * Kinds of change; {@link #phase()} maps them to the order of application.
     */
    public enum Kind {
        /**
         * Declaration order sets the key order in summary.
         */
        REMOVE, FILL, SURFACE, WATER, STRUCTURE, LIGHT, PLANT
    }

    public enum Zone {
        CORE, BLEND
    }

    /**
     * Checks run in order and the first match wins: a state accepted by TerrainSampler.isLoose is
     * PLANT even if isNatural would also accept it.
     */
    public static Kind kindOf(BlockState s) {
        if (s.m_60795_()) return Kind.REMOVE;
        if (!s.m_60819_().m_76178_() && s.m_60819_().m_76170_()
                && s.m_60734_() instanceof LiquidBlock) return Kind.WATER;
        if (TerrainSampler.isLoose(s) || s.m_204336_(BlockTags.f_13035_) || s.m_204336_(BlockTags.f_13106_)) return Kind.PLANT;
        return TerrainSampler.isNatural(s) ? Kind.FILL : Kind.STRUCTURE;
    }

    public boolean isRemoval() {
        return kind == Kind.REMOVE;
    }

    public boolean isWater() {
        return kind == Kind.WATER;
    }

    /**
     * Removals come first, then solids, then water, then light and plants.
     */
    int phase() {
        return switch (kind) {
            case REMOVE -> 0;
            case FILL, SURFACE, STRUCTURE -> 1;
            case WATER -> 2;
            case LIGHT, PLANT -> 3;
        };
    }
}
