/*
 * Starts a test session once, then checks that it registered the mod's items, blocks, block item
 * and creative tab entries. It also checks the config defaults, the messages sent at login and the
 * built-in rule sets, each looked up through the same registries and channels the game uses.
 */
package de.peldedor.blueprints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.peldedor.blueprints.grammar.RuleSetLibrary;
import de.peldedor.blueprints.terraform.TerrainRuleSets;
import de.peldedor.blueprints.terraform.lock.LockBlocks;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** What the mod's constructor and client init register, reached from the start. */
class ModStartTest {

    /**
     * Builds ids in the mod's namespace, so each lookup below uses the key the mod registered
     * under.
     */
    static ResourceLocation id(String path) {
        return new ResourceLocation(ArchitectBlueprints.MOD_ID, path);
    }

    @Test
    void startRegistersItemsBlocksTabsConfigMessagesAndRuleSets() {
        // Called before any lookup, because every assertion below reads what the start registered.
        TestSession.get();
        assertEquals(ArchitectBlueprints.BLUEPRINT.get(), ForgeRegistries.ITEMS.getValue(id("blueprint")));
        assertEquals(LockBlocks.REMOTE.get(), ForgeRegistries.ITEMS.getValue(id("lock_remote")));
        assertEquals(LockBlocks.CONTROLLER.get(), ForgeRegistries.BLOCKS.getValue(id("lock_controller")));
        assertEquals(LockBlocks.TERMINAL.get(), ForgeRegistries.BLOCKS.getValue(id("canal_terminal")));
        // Looks up the item under the terminal's id and unwraps its block. Anything other than a
        // block item gives null, which fails the comparison.
        assertEquals(LockBlocks.TERMINAL.get(), BuiltInRegistries.f_257033_.m_7745_(id("canal_terminal")) instanceof net.minecraft.world.item.BlockItem b ? b.m_40614_() : null);

        List<ItemStack> tools = FMLJavaModLoadingContext.get().tabContents(CreativeModeTabs.f_256869_);
        assertTrue(tools.stream().anyMatch(s -> s.m_41720_() == ArchitectBlueprints.BLUEPRINT.get()));
        assertTrue(tools.stream().anyMatch(s -> s.m_41720_() == LockBlocks.REMOTE.get()));
        List<ItemStack> functional = FMLJavaModLoadingContext.get().tabContents(CreativeModeTabs.f_257028_);
        // The functional tab must hold exactly two stacks, so adding or removing an item there
        // breaks this count.
        assertEquals(2, functional.size());

        // Config specs are registered and read their defaults.
        assertEquals(BlueprintsConfig.PlacementCost.INVENTORY, BlueprintsConfig.PLACEMENT_COST.get());
        assertEquals(true, BlueprintsConfig.SHOW_HUD.get());

        // The login handlers on the Forge bus sent their lists over the channel.
        List<String> received = SimpleChannel.clientReceived();
        // Each listed message name must appear among the messages the client received. On failure,
        // the text shows the whole received list.
        for (String message : List.of("BlueprintListMessage", "RuleSetListMessage", "JobRulesMessage",
                "WorldGenListMessage", "IndexMessage")) {
            assertTrue(received.contains(message), message + " not in " + received);
        }

        assertNotNull(RuleSetLibrary.get("cottage"));
        assertTrue(RuleSetLibrary.isBuiltin("fence_wooden"));
        // Equal sizes mean the terrain rule sets hold exactly as many entries as the built-in
        // list.
        assertEquals(TerrainRuleSets.BUILTIN.size(), TerrainRuleSets.all().size());
    }
}
