// Stand-in for Minecraft 1.20.1: UseOnContext, a player using an item on a block. Keeps the player, the hand, the level and the hit.
package net.minecraft.world.item.context;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class UseOnContext {
    @Nullable private final Player player;
    private final InteractionHand hand;
    private final Level level;
    private final ItemStack stack;
    private final BlockHitResult hit;

    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hit) {
        this(player.m_9236_(), player, hand, player.m_21120_(hand), hit);
    }

    protected UseOnContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this.level = level;
        this.player = player;
        this.hand = hand;
        this.stack = stack;
        this.hit = hit;
    }

    @Nullable
    public Player player() { return player; }

    public InteractionHand hand() { return hand; }

    public Level level() { return level; }

    public ItemStack stack() { return stack; }

    public BlockHitResult hit() { return hit; }

    /** getHorizontalDirection: the horizontal way the player looks (north without a player). */
    public Direction m_8125_() {
        return player == null ? Direction.NORTH : player.m_6350_();
    }
}
