/*
 * Checks that a server option gives its default with no config file, gives the file's value while
 * a server config is applied, and falls back to the default afterwards.
 */
package de.peldedor.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.peldedor.blueprints.TestSession;
import de.peldedor.blueprints.kit.KitConfig;

import org.junit.jupiter.api.Test;

/** A server option read through ConfigOption: its default, then the config file's value. */
class PeldedorConfigTest {

    @Test
    void serverOptionReadsDefaultThenFileValue() throws Exception {
        TestSession.get();
        assertEquals(256, KitConfig.MAX_PIECES.get());
        assertEquals(KitConfig.Cost.INVENTORY, KitConfig.COST.get());

        // The TOML text is the server config only while the lambda runs; "FREE" is read as the
        // enum constant of that name.
        TestSession.withConfig("server", """
                [structures.kit]
                maxPieces = 12
                cost = "FREE"
                maxBlocks = -5
                """, () -> {
            assertEquals(12, KitConfig.MAX_PIECES.get());
            assertEquals(KitConfig.Cost.FREE, KitConfig.COST.get());
            // Out of range keeps the default.
            assertEquals(400_000, KitConfig.MAX_BLOCKS.get());
        });
        // Back to 256 here, so the file's values do not outlast the block.
        assertEquals(256, KitConfig.MAX_PIECES.get());
    }
}
