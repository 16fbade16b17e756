/*
 * An item that adds four gray help lines to its tooltip, whatever the stack, level or flag.
 */
package de.peldedor.blueprints.item;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Shows four lines of help text in its tooltip. */
public class BlueprintItem extends Item {
    public BlueprintItem(Properties properties) {
        super(properties);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
                        TooltipFlag flag) {
        // The loop bound is inclusive, so the keys run from tooltip.architectblueprints.help1 to
        // tooltip.architectblueprints.help4.
        for (int i = 1; i <= 4; i++) {
            tooltip.add(Component.m_237115_("tooltip.architectblueprints.help" + i)
                    .m_130940_(ChatFormatting.GRAY));
        }
    }
}
