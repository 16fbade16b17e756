// Stand-in for Minecraft 1.20.1: Llama (and the trader llama). Saved Variant (0 creamy, 1 white, 2 brown, 3 gray), Strength
// and the carpet as DecorItem; the carpet's colour is the swag.
package net.minecraft.world.entity.animal.horse;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.WoolCarpetBlock;
import net.minecraft.world.level.ServerLevelAccessor;

public class Llama extends AbstractChestedHorse {
    private ItemStack decor = ItemStack.f_41583_;
    @Nullable private DyeColor swag;

    public Llama(EntityType<? extends Llama> type, Level level) {
        super(type, level);
        fields.define("Variant", 0).define("Strength", 1);
    }

    /** setSwag: the colour of the carpet the llama wears, or null for none. */
    private void m_30771_(@Nullable DyeColor color) { this.swag = color; }

    @Nullable
    public DyeColor swag() { return swag; }

    public ItemStack decor() { return decor; }

    @Override
    protected void rollVariants(RandomSource random, ServerLevelAccessor level) {
        fields.set("Variant", random.m_188503_(4));
        // Strength is uniform over 1 to 5 here; Minecraft mostly rolls 1 to 3, and up to 5 only
        // rarely.
        fields.set("Strength", 1 + random.m_188503_(5));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (!decor.m_41619_()) tag.m_128365_("DecorItem", decor.m_41739_(new CompoundTag()));
        else tag.m_128473_("DecorItem");
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        decor = tag.m_128425_("DecorItem", Tag.TAG_COMPOUND) ? ItemStack.m_41712_(tag.m_128469_("DecorItem")) : ItemStack.f_41583_;
        m_30771_(Block.m_49814_(decor.m_41720_()) instanceof WoolCarpetBlock carpet ? carpet.m_58309_() : null);
    }
}
