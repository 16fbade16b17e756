/*
 * Wires the mod together when the loader constructs this class. The deferred item register, the
 * lock blocks and the creative-tab listener are attached to the mod event bus first. Config,
 * networking, grammars, rule sets and kits are then set up, and the libraries and services that
 * react to game events go onto the global Forge bus. The world job queue is registered before the
 * named job loaders it uses. Client setup runs last, and only on the client distribution.
 */
package de.peldedor.blueprints;

import de.peldedor.blueprints.client.BlueprintsClient;
import de.peldedor.blueprints.client.spawn.SpawnClient;
import de.peldedor.blueprints.grammar.Grammar;
import de.peldedor.blueprints.grammar.RuleSetLibrary;
import de.peldedor.blueprints.item.BlueprintItem;
import de.peldedor.blueprints.job.WorldJobs;
import de.peldedor.blueprints.kit.Kits;
import de.peldedor.blueprints.library.BlueprintLibrary;
import de.peldedor.blueprints.network.BlueprintsNetwork;
import de.peldedor.blueprints.path.FenceJobSource;
import de.peldedor.blueprints.path.PathJobSource;
import de.peldedor.blueprints.shape.ManualOrientation;
import de.peldedor.blueprints.shape.PlanJobSource;
import de.peldedor.blueprints.spawn.SpawnService;
import de.peldedor.blueprints.terraform.TerrainRuleSets;
import de.peldedor.blueprints.terraform.job.TerraformJobSource;
import de.peldedor.blueprints.terraform.job.TerraformJobs;
import de.peldedor.blueprints.terraform.lock.LockBlocks;
import de.peldedor.blueprints.terraform.lock.LockRegistry;
import de.peldedor.blueprints.terraform.worldgen.WorldGenService;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Architect's Blueprints mod entry point: registers items, config, network, event
 * handlers, job sources and client setup.
 */
@Mod(ArchitectBlueprints.MOD_ID)
public class ArchitectBlueprints {
    public static final String MOD_ID = "architectblueprints";

    /**
     * Entries added here only become real items once ITEMS is bound to the mod bus in the
     * constructor. Until the registry event fires, BLUEPRINT holds no item yet.
     */
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);

    /** The blueprint item; does not stack. */
    public static final RegistryObject<BlueprintItem> BLUEPRINT =
            ITEMS.register("blueprint", () -> new BlueprintItem(new Item.Properties().m_41487_(1)));

    public ArchitectBlueprints() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Binding to the mod bus has to happen during construction, before the registry events
        // fire; otherwise the blueprint item would never be registered.
        ITEMS.register(modBus);
        LockBlocks.register(modBus);
        // The tab event is a mod-bus event, so it is added here rather than on the global Forge
        // bus used below.
        modBus.addListener(ArchitectBlueprints::addToCreativeTab);

        BlueprintsConfig.register();

        BlueprintsNetwork.register();
        MinecraftForge.EVENT_BUS.register(BlueprintLibrary.class);
        MinecraftForge.EVENT_BUS.register(RuleSetLibrary.class);
        Grammar.init();
        TerrainRuleSets.init();
        MinecraftForge.EVENT_BUS.addListener(ManualOrientation::onBlockPlace);

        // Construction jobs: queue first, then the job sources it loads
        MinecraftForge.EVENT_BUS.register(WorldJobs.class);
        // Each string key pairs a job type with its loader. The terraform loader is registered
        // only after the terraform job, lock and worldgen handlers are on the bus.
        WorldJobs.registerSource("path", PathJobSource::load);
        WorldJobs.registerSource("plan", PlanJobSource::load);
        WorldJobs.registerSource("fence", FenceJobSource::load);
        MinecraftForge.EVENT_BUS.register(TerraformJobs.class);
        MinecraftForge.EVENT_BUS.register(LockRegistry.class);
        MinecraftForge.EVENT_BUS.register(WorldGenService.class);
        WorldJobs.registerSource("terraform", TerraformJobSource::load);

        MinecraftForge.EVENT_BUS.register(SpawnService.class);
        Kits.init();

        // The nested supplier means BlueprintsClient and SpawnClient are only touched when running
        // on the client, so a dedicated server never loads them.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> BlueprintsClient::init);
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> SpawnClient::init);
    }

    private static void addToCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // Only one vanilla creative tab receives the blueprint; every other tab key is skipped.
        if (event.getTabKey() == CreativeModeTabs.f_256869_) {
            event.accept(BLUEPRINT);
        }
    }
}
