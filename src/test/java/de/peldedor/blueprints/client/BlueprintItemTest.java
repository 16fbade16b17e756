package de.peldedor.blueprints.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.peldedor.blueprints.TestSession;


import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

/**
 * The blueprint item (tooltip, sneak + wheel and the HUD line are driven by ClientTextTest): the wheel without sneak turns the hotbar,
 * not the page, and no HUD line shows without a blueprint in hand or with hud.enabled=false.
 */
class BlueprintItemTest {

    @Test
    void wheelWithoutSneakAndHudOff() throws Exception {
        Main.Session s = TestSession.get();
        Minecraft mc = s.client();
        // The page before the wheel turn; a wheel turn without sneak must leave it unchanged.
        int page = ClientBlueprints.selected;
        mc.scrollInternal(-1);
        s.tick(1);
        try {
            assertEquals(page, ClientBlueprints.selected);
            // Wheel -1 moves the hotbar from slot 0 to slot 1, which takes the blueprint out of
            // hand and empties the HUD.
            assertEquals(1, s.player().m_150109_().selected());
            assertTrue(ClientTextTest.hud(mc).isEmpty());
        } finally {
            // Wheel +1 returns to slot 0 even after a failed assertion; with the blueprint in hand
            // again the HUD shows its 2 lines.
            mc.scrollInternal(1);
            s.tick(1);
        }
        assertEquals(2, ClientTextTest.hud(mc).size());

        TestSession.withConfig("client", "hud.enabled = false\n", () -> assertTrue(ClientTextTest.hud(mc).isEmpty()));
    }
}
