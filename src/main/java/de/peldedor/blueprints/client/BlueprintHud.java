/*
 * Draws two centred text lines after the hotbar overlay, only while the HUD config flag is on and
 * the main hand holds a blueprint item. The page counter and the page kind come from
 * ClientBlueprints. The shape and measure tool pages get their own text keys. A blueprint page
 * shows its display name, its three sizes and the counter, with a hint that depends on whether a
 * spot is pinned.
 */
package de.peldedor.blueprints.client;

import de.peldedor.blueprints.BlueprintsConfig;
import de.peldedor.blueprints.library.Blueprint;
import de.peldedor.blueprints.table.TableState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;

/**
 * the hotbar line shown while holding a blueprint (config-hideable): the selected page and a hint
 * for the next click, which differs between free and pinned mode
 */
final class BlueprintHud {

    private static final int TEXT = 0xFF7FF7EC;
    private static final int HINT = 0xFFA0B4B2;

    private BlueprintHud() {}

    static void onRenderGui(RenderGuiOverlayEvent.Post event) {
        // The post event fires for each overlay, so filtering on the hotbar draws the text once
        // per frame.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()
                || !BlueprintsConfig.SHOW_HUD.get()
                || !BlueprintsClient.holdingBlueprint()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics graphics = event.getGuiGraphics();
        // x is half the window width, the centre the lines are drawn around.
        int x = event.getWindow().m_85445_() / 2;
        int y = event.getWindow().m_85446_() - 72; // above the action bar / xp bar

        // selected is zero-based and pageCount adds the two tool pages, so the first of three
        // blueprints reads "1/5".
        String page = (ClientBlueprints.selected + 1) + "/" + ClientBlueprints.pageCount();
        Component line;
        Component hint;
        if (ClientBlueprints.onShapePage()) {
            line = Component.m_237110_("hud.architectblueprints.shape", page);
            hint = Component.m_237115_("hud.architectblueprints.shape_hint");
        } else if (ClientBlueprints.onMeasurePage()) {
            int points = ClientBlueprints.heldTable().points.size();
            line = Component.m_237110_("hud.architectblueprints.measure", page);
            // The hint suffix follows the number of placed points, but a full set falls back to
            // the 0 hint, because the measure tool clears a full set on its next click.
            hint = Component.m_237115_(
                    "hud.architectblueprints.measure_hint." + (points >= TableState.MAX_POINTS ? 0 : points));
        } else {
            Blueprint.Info info = ClientBlueprints.selectedInfo();
            // Without a selected blueprint nothing is drawn, not even the hint.
            if (info == null) return;
            line = Component.m_237110_("hud.architectblueprints.page", displayName(info),
                    info.sizeX(), info.sizeY(), info.sizeZ(), page);
            hint = Component.m_237115_(
                    ClientBlueprints.pinned == null
                            ? "hud.architectblueprints.hint_free"
                            : "hud.architectblueprints.hint_pinned");
        }

        graphics.m_280653_(mc.f_91062_, line, x, y, TEXT);
        // The hint sits 10 pixels below the main line, in the dimmer colour.
        graphics.m_280653_(mc.f_91062_, hint, x, y + 10, HINT);
    }

    static String displayName(Blueprint.Info info) {
        String key = "blueprint.architectblueprints." + info.name();
        // Only builtin blueprints with an existing translation key are translated. Player-named
        // ones, or ones without a key, show their raw name.
        return info.builtin() && I18n.m_118936_(key) ? I18n.m_118938_(key) : info.name();
    }
}
