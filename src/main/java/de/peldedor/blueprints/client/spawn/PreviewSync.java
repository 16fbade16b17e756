/*
 * Mirrors a few saved-data entries onto a client entity: for horse-family entities a saddled flag
 * set through a reflectively found method, for horses the armor stack in the chest slot, for
 * llamas a wool-carpet colour through a second reflective method. Found methods are cached in
 * static fields, and any reflective or runtime failure sets a flag that stops lookups not yet
 * done.
 */
package de.peldedor.blueprints.client.spawn;

import java.lang.reflect.Method;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.WoolCarpetBlock;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/** Copies saddle, armor and carpet from an entity's saved data onto its client
 *  preview entity — best effort. */
final class PreviewSync {

    private PreviewSync() {}

    private static Method horseFlag;
    private static Method llamaSwag;
    /**
     * Once set, a missing handle is never looked up again, but a handle already found keeps being
     * invoked.
     */
    private static boolean failed;

    static void sync(Entity e, CompoundTag data) {
        try {
            if (e instanceof AbstractHorse horse) {
                // Saddled only when the key exists and the stack read from it is not empty.
                boolean saddled = data.m_128441_("SaddleItem")
                        && !ItemStack.m_41712_(data.m_128469_("SaddleItem")).m_41619_();
                if (horseFlag == null && !failed) {
                    horseFlag = ObfuscationReflectionHelper.findMethod(AbstractHorse.class, "m_30597_",
                            int.class, boolean.class);
                }
                // Called with the constant 4 and the saddled flag.
                if (horseFlag != null) horseFlag.invoke(horse, 4, saddled);
            }
            if (e instanceof Horse regularHorse) {
                regularHorse.m_8061_(EquipmentSlot.CHEST, ItemStack.m_41712_(data.m_128469_("ArmorItem")));
            }
            if (e instanceof Llama llama) {
                ItemStack carpet = ItemStack.m_41712_(data.m_128469_("DecorItem"));
                // Any decor whose block is not a wool carpet gives a null colour, which is passed
                // on as it is.
                DyeColor color = Block.m_49814_(carpet.m_41720_()) instanceof WoolCarpetBlock c ? c.m_58309_() : null;
                setSwag(llama, color);
            }
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // The catch spans the whole method, so a failure in the horse step also skips the
            // armor step of that call.
            failed = true; // stops further reflective lookups
        }
    }

    private static void setSwag(Llama llama, @Nullable DyeColor color) throws ReflectiveOperationException {
        if (llamaSwag == null && !failed) {
            llamaSwag = ObfuscationReflectionHelper.findMethod(Llama.class, "m_30771_", DyeColor.class);
        }
        if (llamaSwag != null) llamaSwag.invoke(llama, color);
    }

}
