/*
 * Converts between the structure tag layout and Blueprint records. Reading first builds the
 * palette as a list of states, then resolves each block entry's index into it, skipping bad
 * indices and air. Writing runs the other way: it assigns palette indices by first appearance
 * while emitting block entries, then wraps size, palette, blocks and an empty entity list in one
 * tag.
 */
package de.peldedor.blueprints.library;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * (De)serialization of the vanilla structure template format. Reading maps
 * each entry's palette index back to a {@link BlockState}; writing
 * deduplicates states into a palette on the way out. Entities are ignored on
 * read and written as an empty list.
 */
public final class BlueprintFormat {
    private BlueprintFormat() {}

    public static Blueprint read(CompoundTag tag, HolderGetter<Block> blocks,
                                 String id, String name, boolean builtin) {
        // Type id 3 asks for a list of int tags, the same shape intList writes.
        ListTag sizeTag = tag.m_128437_("size", 3);
        Vec3i size = new Vec3i(sizeTag.m_128763_(0), sizeTag.m_128763_(1), sizeTag.m_128763_(2));
        ListTag paletteTag = tag.m_128441_("palette")
                ? tag.m_128437_("palette", 10)
                // Otherwise "palettes", a list of palettes: the first one is used.
                : tag.m_128437_("palettes", 9).m_128744_(0);
        // Palette order is kept so a block's state index can be looked up by position in this
        // list.
        List<BlockState> palette = new ArrayList<>(paletteTag.size());
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(NbtUtils.m_247651_(blocks, paletteTag.m_128728_(i)));
        }
        List<Blueprint.Entry> entries = new ArrayList<>();
        ListTag blockList = tag.m_128437_("blocks", 10);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag block = blockList.m_128728_(i);
            int stateIndex = block.m_128451_("state");
            // An out-of-range index drops only that entry instead of throwing, so one bad block
            // does not fail the whole blueprint.
            if (stateIndex < 0 || stateIndex >= palette.size()) continue;
            BlockState state = palette.get(stateIndex);
            // Skips the same states that capture leaves out, so structures from other sources
            // follow the same rule.
            if (state.m_60795_() || state.m_60713_(Blocks.f_50454_)) continue;
            ListTag pos = block.m_128437_("pos", 3);
            entries.add(new Blueprint.Entry(
                    new BlockPos(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2)),
                    state,
                    block.m_128441_("nbt") ? block.m_128469_("nbt") : null));
        }
        // The entry list is copied into an unmodifiable list before it goes into the record.
        return new Blueprint(id, name, builtin, size, List.copyOf(entries));
    }

    /** Writes a vanilla-format structure tag from captured entries, stamped
     *  with the current DataVersion. */
    public static CompoundTag write(Vec3i size, List<Blueprint.Entry> entries) {
        Map<BlockState, Integer> paletteIndex = new HashMap<>();
        ListTag palette = new ListTag();
        ListTag blocks = new ListTag();
        for (Blueprint.Entry entry : entries) {
            // The first time a state appears, it is appended to the palette and its index is the
            // new last slot: states stone, dirt, stone give palette [stone, dirt] and indices 0,
            // 1, 0.
            int index = paletteIndex.computeIfAbsent(entry.state(), state -> {
                palette.add(NbtUtils.m_129202_(state));
                return palette.size() - 1;
            });
            CompoundTag block = new CompoundTag();
            block.m_128365_("pos", intList(entry.pos().m_123341_(), entry.pos().m_123342_(), entry.pos().m_123343_()));
            block.m_128405_("state", index);
            if (entry.blockEntity() != null) {
                block.m_128365_("nbt", entry.blockEntity());
            }
            blocks.add(block);
        }
        CompoundTag tag = new CompoundTag();
        // DataVersion is that of the running game.
        tag.m_128405_("DataVersion", SharedConstants.m_183709_().m_183476_().m_193006_());
        tag.m_128365_("size", intList(size.m_123341_(), size.m_123342_(), size.m_123343_()));
        tag.m_128365_("palette", palette);
        tag.m_128365_("blocks", blocks);
        tag.m_128365_("entities", new ListTag());
        return tag;
    }

    private static ListTag intList(int... values) {
        ListTag list = new ListTag();
        for (int value : values) list.add(IntTag.m_128679_(value));
        return list;
    }
}
