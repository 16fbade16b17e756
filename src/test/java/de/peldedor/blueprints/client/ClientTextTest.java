/*
 * Checks that the blueprint item's player-facing texts resolve in the loaded language: the four
 * tooltip lines, both HUD lines on every page reached by sneak + wheel, and the names and
 * categories of the seven key mappings under key.architectblueprints. hud renders the hotbar
 * overlay event into a recording graphics object and is reused by other tests to read the HUD.
 */
package de.peldedor.blueprints.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.peldedor.blueprints.TestSession;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.main.Main;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

/** The blueprint's tooltip, its HUD line on every page (sneak + wheel) and the key mappings are translated. */
class ClientTextTest {

    /** Keeps the components the HUD draws. */
    static final class Recording extends GuiGraphics {
        /**
         * Filled in draw order, so index 0 is the first HUD line drawn.
         */
        final List<Component> drawn = new ArrayList<>();

        /**
         * Only this draw overload is recorded and nothing reaches the screen; text drawn through
         * any other method is missed.
         */
        @Override
        public void m_280653_(Font font, Component text, int x, int y, int color) {
            drawn.add(text);
        }
    }

    static void assertTranslated(Component c) {
        String key = ((MutableComponent) c).key();
        // A null key passes, so literal text is accepted; a component that is not a
        // MutableComponent fails the cast.
        assertTrue(key == null || Language.getInstance().has(key), "no translation for " + key);
    }

    static List<Component> hud(Minecraft mc) {
        Recording g = new Recording();
        // Posting the Post event for the HOTBAR overlay straight on the Forge bus draws the HUD
        // without a frame, and each call starts a fresh recording.
        MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(mc.m_91268_(), g, VanillaGuiOverlay.HOTBAR.type()));
        return g.drawn;
    }

    @Test
    void tooltipHudAndKeyMappingsAreTranslated() {
        Main.Session s = TestSession.get();
        Minecraft mc = s.client();
        ItemStack held = mc.f_91074_.m_21205_();
        List<Component> tooltip = new ArrayList<>();
        held.m_41720_().m_7373_(held, mc.f_91073_, tooltip, new TooltipFlag() {});
        assertEquals(4, tooltip.size());
        tooltip.forEach(ClientTextTest::assertTranslated);

        List<String> seen = new ArrayList<>();
        mc.f_91074_.setShiftKeyDown(true);
        try {
            for (int i = 0; i < ClientBlueprints.pageCount(); i++) {
                List<Component> drawn = hud(mc);
                assertEquals(2, drawn.size());
                drawn.forEach(ClientTextTest::assertTranslated);
                seen.add(drawn.get(0).getString());
                mc.scrollInternal(-1);
            }
        } finally {
            mc.f_91074_.setShiftKeyDown(false);
        }
        // Each page must give its own first line: with 3 pages, seen must hold 3 distinct strings.
        assertEquals(ClientBlueprints.pageCount(), seen.stream().distinct().count(), seen.toString());

        List<KeyMapping> ours = KeyMapping.ALL.stream().filter(k -> k.getName().startsWith("key.architectblueprints.")).toList();
        assertEquals(7, ours.size());
        for (KeyMapping k : ours) {
            assertTrue(Language.getInstance().has(k.getName()), k.getName());
            assertTrue(Language.getInstance().has(k.getCategory()), k.getCategory());
        }
    }
}
