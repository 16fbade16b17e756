// Stand-in for Minecraft 1.20.1: NBT helpers. Real block-state write and read ({Name, Properties}) and UUIDs as four ints.
package net.minecraft.nbt;

import java.util.UUID;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {}

    /** writeBlockState: {@code {Name:"ns:id", Properties:{key:"value",...}}}, Properties left out when there are none. */
    public static CompoundTag m_129202_(BlockState state) {
        CompoundTag tag = new CompoundTag();
        ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        tag.m_128359_("Name", key != null ? key.toString() : "minecraft:air");
        if (!state.getProperties().isEmpty()) {
            CompoundTag props = new CompoundTag();
            for (Property<?> p : state.getProperties()) props.m_128359_(p.getName(), p.nameOf(state.getRaw(p)));
            tag.m_128365_("Properties", props);
        }
        return tag;
    }

    /** readBlockState: the named block's default state with the listed properties set; unknown blocks read as air,
     *  unknown properties and values are skipped. */
    public static BlockState m_247651_(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.m_128425_("Name", Tag.TAG_STRING)) return Blocks.f_50016_.m_49966_();
        // A malformed name reads as air here; Minecraft's readBlockState throws a
        // ResourceLocationException.
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Name"));
        if (id == null) return Blocks.f_50016_.m_49966_();
        Block block = blocks.get(id).map(Holder::m_203334_).orElse(null);
        if (block == null) return Blocks.f_50016_.m_49966_();
        BlockState state = block.m_49966_();
        if (tag.m_128425_("Properties", Tag.TAG_COMPOUND)) {
            CompoundTag props = tag.m_128469_("Properties");
            for (String key : props.m_128431_()) {
                Property<?> p = block.getStateDefinition().getProperty(key);
                if (p == null) continue;
                // A value the property rejects is skipped silently here; Minecraft logs a warning.
                Comparable<?> v = p.getValue(props.m_128461_(key)).orElse(null);
                if (v != null) state = state.setRaw(p, v);
            }
        }
        return state;
    }

    /** createUUID: the UUID as four ints, most significant first. */
    public static IntArrayTag m_129226_(UUID uuid) {
        long most = uuid.getMostSignificantBits(), least = uuid.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    /** loadUUID: reads a UUID written by {@link #m_129226_}; anything but four ints is refused. */
    public static UUID m_129233_(Tag tag) {
        if (!(tag instanceof IntArrayTag a) || a.getAsIntArray().length != 4) {
            throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + tag);
        }
        int[] v = a.getAsIntArray();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }
}
