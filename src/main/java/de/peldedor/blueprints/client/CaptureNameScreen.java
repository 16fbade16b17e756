/*
 * Collects a name for a region spanned by three corner positions and sends it to the server as a
 * CaptureBlueprintMessage. The Save button and the Enter keys both go through save(), which closes
 * the screen whether or not anything was sent. The draw code shows the size of the region, worked
 * out from the same three corners.
 */
package de.peldedor.blueprints.client;

import de.peldedor.blueprints.network.BlueprintsNetwork;
import de.peldedor.blueprints.network.CaptureBlueprintMessage;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** Enter a name for the newly captured blueprint. */
class CaptureNameScreen extends Screen {
    /**
     * The first and second corners set the X and Z extent, while all three corners together set
     * the height.
     */
    private final BlockPos first;
    private final BlockPos second;
    private final BlockPos third;

    private EditBox nameBox;

    CaptureNameScreen(BlockPos first, BlockPos second, BlockPos third) {
        super(Component.m_237115_("gui.architectblueprints.capture_title"));
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    protected void m_7856_() {
        nameBox = new EditBox(f_96547_, f_96543_ / 2 - 100, f_96544_ / 2 - 10, 200, 20, Component.m_237115_("gui.architectblueprints.name"));
        nameBox.m_94199_(48);
        nameBox.m_94144_(Component.m_237115_("gui.architectblueprints.default_name").getString());
        m_142416_(nameBox);
        m_264313_(nameBox);

        // Save and Cancel are each 98 wide with a 4-pixel gap between them, so together they span
        // the same 200 pixels as the name box above.
        m_142416_(Button.m_253074_(Component.m_237115_("gui.architectblueprints.save"), b -> save())
                .m_252987_(f_96543_ / 2 - 100, f_96544_ / 2 + 20, 98, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"), b -> m_7379_())
                .m_252987_(f_96543_ / 2 + 2, f_96544_ / 2 + 20, 98, 20).m_253136_());
    }

    private void save() {
        String enteredName = nameBox.m_94155_().trim();
        // A blank or whitespace-only name sends nothing, but the screen still closes.
        if (!enteredName.isEmpty()) {
            // Runs before the message is sent, so it takes effect ahead of any reply from the
            // server.
            ClientBlueprints.expectNewPage();
            BlueprintsNetwork.CHANNEL.sendToServer(new CaptureBlueprintMessage(enteredName, first, second, third));
        }
        m_7379_();
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        // Enter or keypad enter confirms the name
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            save();
            // Returning true here keeps super from also handling Enter.
            return true;
        }
        return super.m_7933_(key, scanCode, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, f_96544_ / 2 - 40, 0x7FF7EC);
        // Sizes are inclusive. For example, X values 10 and 14 give 5. The height uses the lowest
        // and highest Y of all three corners, so Y values 64, 64 and 70 give 7.
        int sx = Math.abs(first.m_123341_() - second.m_123341_()) + 1;
        int sz = Math.abs(first.m_123343_() - second.m_123343_()) + 1;
        int sy = Math.max(Math.max(first.m_123342_(), second.m_123342_()), third.m_123342_())
                - Math.min(Math.min(first.m_123342_(), second.m_123342_()), third.m_123342_()) + 1;
        g.m_280653_(f_96547_, Component.m_237110_("gui.architectblueprints.capture_size", sx, sy, sz),
                f_96543_ / 2, f_96544_ / 2 - 26, 0xAAAAAA);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
