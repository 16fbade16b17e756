// Stand-in for Forge 47: BlockEvent, events about one block in a level. Here BreakEvent is posted by whoever breaks a block for a player, EntityPlaceEvent by ForgeEventFactory.onBlockPlace; both can be cancelled.
package net.minecraftforge.event.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    public BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public LevelAccessor getLevel() { return level; }

    public BlockPos getPos() { return pos; }

    public BlockState getState() { return state; }

    /** A player is about to break the block ({@code state} is the block before breaking). */
    @Cancelable
    public static class BreakEvent extends BlockEvent {
        private final Player player;

        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() { return player; }
    }

    /** An entity has placed a block ({@code state} is the placed block); cancelling undoes it. */
    @Cancelable
    public static class EntityPlaceEvent extends BlockEvent {
        @Nullable private final Entity entity;

        public EntityPlaceEvent(BlockSnapshot blockSnapshot, @Nullable Entity entity) {
            super(blockSnapshot.getLevel(), blockSnapshot.getPos(), blockSnapshot.getLevel().m_8055_(blockSnapshot.getPos()));
            this.entity = entity;
        }

        @Nullable
        public Entity getEntity() { return entity; }
    }
}
