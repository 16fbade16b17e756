/*
 * Registers the lock controller and canal terminal blocks, their block items and the lock remote
 * item through Forge deferred registers, and adds the items to two creative tabs. register must be
 * called with the mod event bus; until then none of the RegistryObject fields can be resolved with
 * get().
 */
package de.peldedor.blueprints.terraform.lock;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class LockBlocks {
    /**
     * Blocks and items share one namespace, so each block item has the same id as its block.
     */
    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "architectblueprints");
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "architectblueprints");

    /**
     * The block is created inside the supplier when registration runs, not when this class loads.
     */
    public static final RegistryObject<LockControllerBlock> CONTROLLER = BLOCKS.register("lock_controller",
            () -> new LockControllerBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_).m_60978_(2.5F).m_60918_(SoundType.f_56743_).m_60999_()));

    public static final RegistryObject<CanalTerminalBlock> TERMINAL = BLOCKS.register("canal_terminal",
            () -> new CanalTerminalBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_).m_60978_(2.5F).m_60918_(SoundType.f_56743_)
                    .m_60953_(s -> 7).m_60999_())); // konstante Lichtstärke 7

    public static final RegistryObject<Item> CONTROLLER_ITEM =
            ITEMS.register("lock_controller", () -> new BlockItem(CONTROLLER.get(), new Item.Properties()));
    public static final RegistryObject<Item> TERMINAL_ITEM =
            ITEMS.register("canal_terminal", () -> new BlockItem(TERMINAL.get(), new Item.Properties()));
    public static final RegistryObject<LockRemoteItem> REMOTE =
            ITEMS.register("lock_remote", () -> new LockRemoteItem(new Item.Properties().m_41487_(1)));

    private LockBlocks() {
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        // The creative tab listener is registered on the same bus as the registers.
        modBus.addListener(LockBlocks::creativeTab);
    }

    private static void creativeTab(BuildCreativeModeTabContentsEvent event) {
        // The remote goes into one tab and both block items into another; every other tab gets
        // nothing from here.
        if (event.getTabKey() == CreativeModeTabs.f_256869_) {
            event.accept(REMOTE);
        } else if (event.getTabKey() == CreativeModeTabs.f_257028_) {
            event.accept(CONTROLLER_ITEM);
            event.accept(TERMINAL_ITEM);
        }
    }
}
