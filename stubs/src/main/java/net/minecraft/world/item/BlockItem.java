// Stand-in for Minecraft 1.20.1: BlockItem, the item form of a block. Registers itself as the block's item.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;
    private String descriptionId;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    /**
     * Places the block as a player does: into the clicked block when it can be replaced, else
     * beside it on the clicked face; posts the place event (a veto puts the old block back) and
     * takes one item unless the player builds for free.
     */
    public boolean place(BlockPlaceContext ctx) {
        BlockHitResult hit = ctx.hit();
        Level level = ctx.level();
        BlockPos pos = level.m_8055_(hit.m_82425_()).m_247087_() ? hit.m_82425_() : hit.m_82425_().m_121945_(hit.m_82434_());
        if (!level.m_8055_(pos).m_247087_()) return false;
        BlockState state = block.m_5573_(ctx);
        if (state == null) return false;
        BlockSnapshot snapshot = BlockSnapshot.create(level.m_46472_(), level, pos);
        // Sets the state without the game's checks that it can survive here and overlaps no
        // entity.
        level.m_7731_(pos, state, 11);
        if (ForgeEventFactory.onBlockPlace(ctx.player(), snapshot, hit.m_82434_())) {
            snapshot.restore(true, false);
            return false;
        }
        Player player = ctx.player();
        if (player == null || !player.m_150110_().f_35937_) ctx.stack().m_41774_(1);
        return true;
    }

    /** getBlock. */
    public Block m_40614_() { return block; }

    /** The block's description key: {@code block.<namespace>.<path>}. */
    @Override
    public String m_5524_() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(block);
            if (id == null) return super.m_5524_();
            descriptionId = "block." + id.m_135827_() + "." + id.m_135815_();
        }
        return descriptionId;
    }
}
