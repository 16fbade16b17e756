// Stand-in for Minecraft 1.20.1: Painting, a hanging picture on a wall (saved variant id and facing as the 2D direction index).
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Painting extends HangingEntity {
    private ResourceLocation variant = new ResourceLocation("kebab");

    public Painting(EntityType<? extends Painting> type, Level level) {
        super(type, level);
    }

    public ResourceLocation variant() { return variant; }

    private PaintingVariant variantValue() {
        PaintingVariant v = BuiltInRegistries.f_257051_.m_7745_(variant);
        return v != null ? v : new PaintingVariant(16, 16);
    }

    @Override
    public int width() { return variantValue().width(); }

    @Override
    public int height() { return variantValue().height(); }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.m_128359_("variant", variant.toString());
        tag.m_128344_("facing", (byte) direction.m_122416_());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("variant"));
        // An unknown or missing id keeps the current variant, where Minecraft falls back to the
        // default kebab variant; for a fresh painting both give kebab.
        if (id != null && BuiltInRegistries.f_257051_.containsKey(id)) variant = id;
        if (tag.m_128441_("facing")) direction = Direction.from2DDataValue(tag.m_128445_("facing"));
        super.readAdditionalSaveData(tag);
        setDirection(direction);
    }
}
