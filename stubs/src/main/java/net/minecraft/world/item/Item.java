// Stand-in for Minecraft 1.20.1: Item, an item type with its properties. Knows its registry id, description key and name; BY_BLOCK maps blocks to their items.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item {
    /** Each block's item; filled by the BlockItem constructor. */
    public static final Map<Block, Item> BY_BLOCK = new BlockMap();

    private final int maxStackSize;
    private String descriptionId;

    public Item(Item.Properties properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    public int maxStackSize() { return maxStackSize; }

    /** getDescriptionId: {@code item.<namespace>.<path>}. */
    public String m_5524_() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
            // An unregistered item gives item.unregistered here, and it is not cached; the game's
            // defaulted registry yields air's id, item.minecraft.air.
            if (id == null) return "item.unregistered";
            descriptionId = "item." + id.m_135827_() + "." + id.m_135815_();
        }
        return descriptionId;
    }

    /** getDescription: the translatable name. */
    public Component m_41466_() { return Component.m_237115_(m_5524_()); }

    /** use: the player uses the item in the air; by default nothing happens (PASS, the held stack). */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // There is no food check here; the game's default use starts eating an edible item.
        return new InteractionResultHolder<>(InteractionResult.PASS, player.m_21120_(hand));
    }

    /** appendHoverText: extra tooltip lines below the name; none by default. */
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return id == null ? super.toString() : id.m_135815_();
    }

    public static class Properties {
        int maxStackSize = 64;

        /** stacksTo. */
        public Properties m_41487_(int max) {
            this.maxStackSize = max;
            return this;
        }
    }

    /** Block-to-item map that first lets Items register the block items of vanilla blocks. */
    private static final class BlockMap extends HashMap<Block, Item> {
        @Override
        public Item get(Object key) {
            Items.sync();
            return super.get(key);
        }

        @Override
        public Item getOrDefault(Object key, Item fallback) {
            Items.sync();
            return super.getOrDefault(key, fallback);
        }

        @Override
        public boolean containsKey(Object key) {
            Items.sync();
            return super.containsKey(key);
        }
    }
}
