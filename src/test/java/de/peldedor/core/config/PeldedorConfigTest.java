package de.peldedor.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.peldedor.blueprints.kit.KitConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.ModLoadingContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A server option read through ConfigOption: its default, then the config file's value. */
class PeldedorConfigTest {

    @Test
    void serverOptionReadsDefaultThenFileValue(@TempDir Path gameDir) throws Exception {
        String before = System.getProperty("mod.gameDir");
        System.setProperty("mod.gameDir", gameDir.toString());
        try {
            ModLoadingContext.get().setActiveModId("architectblueprints");
            PeldedorConfig cfg = PeldedorConfig.create("architectblueprints");
            KitConfig.register(cfg);
            cfg.register();
            assertEquals(256, KitConfig.MAX_PIECES.get());
            assertEquals(KitConfig.Cost.INVENTORY, KitConfig.COST.get());

            Path config = gameDir.resolve("config");
            Files.createDirectories(config);
            Files.writeString(config.resolve("architectblueprints-server.toml"), """
                    [structures.kit]
                    maxPieces = 12
                    cost = "FREE"
                    maxBlocks = -5
                    """);
            ModLoadingContext.get().loadConfigs();
            assertEquals(12, KitConfig.MAX_PIECES.get());
            assertEquals(KitConfig.Cost.FREE, KitConfig.COST.get());
            // Out of range keeps the default.
            assertEquals(400_000, KitConfig.MAX_BLOCKS.get());
        } finally {
            if (before == null) System.clearProperty("mod.gameDir"); else System.setProperty("mod.gameDir", before);
        }
    }
}
