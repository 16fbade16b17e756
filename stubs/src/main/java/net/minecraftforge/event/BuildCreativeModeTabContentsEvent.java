// Stand-in for Forge 47: BuildCreativeModeTabContentsEvent, posted on the mod bus once per creative tab so mods add items to it. Here the event keeps the accepted items in order.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

public class BuildCreativeModeTabContentsEvent extends Event {
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemStack> items = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) { this.tabKey = tabKey; }

    public ResourceKey<CreativeModeTab> getTabKey() { return tabKey; }

    /** Adds one of the item to the tab. */
    public void accept(Supplier<? extends Item> item) { items.add(new ItemStack(item.get())); }

    /** Internal: the items accepted so far, in order. */
    public List<ItemStack> items() { return items; }
}
