// Stand-in for Minecraft 1.20.1: the fluid in a block space: type, amount (8 is full) and whether it falls.
// Turns back into the liquid block state it stands for.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean falling;

    FluidState(Fluid type, int amount, boolean falling) {
        this.type = type;
        this.amount = amount;
        this.falling = falling;
    }

    public Fluid getType() { return type; }

    public int getAmount() { return amount; }

    public boolean isFalling() { return falling; }

    /** isEmpty. */
    public boolean m_76178_() { return type == Fluids.EMPTY; }

    /** isSource: a full source block of its fluid. */
    public boolean m_76170_() { return type.isSourceType() && type != Fluids.EMPTY; }

    /** createLegacyBlock: the liquid block state for this fluid (air when empty). */
    public BlockState m_76188_() {
        if (m_76178_()) return Blocks.f_50016_.m_49966_();
        BlockState liquid = (type.kind().equals("lava") ? Blocks.f_49991_ : Blocks.f_49990_).m_49966_();
        // Every falling state gives 8; Minecraft gives 16 minus the amount, so 9 at amount 7.
        int level = m_76170_() ? 0 : falling ? 8 : 8 - amount;
        return liquid.m_61124_(LiquidBlock.LEVEL, level);
    }

    /** True when the fluid's type is in the tag. */
    public boolean m_205070_(TagKey<Fluid> tag) { return tag.contains(type); }

    public boolean is(Fluid fluid) { return type == fluid; }

    @Override
    public String toString() { return type + (m_76178_() ? "" : "[amount=" + amount + (falling ? ",falling" : "") + "]"); }
}
