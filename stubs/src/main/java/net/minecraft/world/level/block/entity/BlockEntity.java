// Stand-in for Minecraft 1.20.1: the extra data a block keeps at its position (chest contents, sign text...). Every key
// loaded into it is kept and saved again as it was, so data round-trips unchanged.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.JigsawBlock;
import net.minecraft.world.level.block.SimpleEntityBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class BlockEntity {
    private final ResourceLocation typeId;
    private final BlockPos pos;
    private BlockState blockState;
    @Nullable private Level level;
    private boolean removed;
    /** The saved data, without id and position. */
    protected CompoundTag data = new CompoundTag();

    public BlockEntity(ResourceLocation typeId, BlockPos pos, BlockState state) {
        this.typeId = typeId;
        this.pos = pos.m_7949_();
        this.blockState = state;
    }

    /** The block entity an entity block's state gets: a container for chests, barrels and the like, plain data otherwise. */
    public static BlockEntity create(BlockPos pos, BlockState state) {
        String kind;
        if (state.m_60734_() instanceof SimpleEntityBlock b) kind = b.kind();
        else if (state.m_60734_() instanceof WallSignBlock) kind = "sign";
        else if (state.m_60734_() instanceof JigsawBlock) kind = "jigsaw";
        else kind = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_();
        ResourceLocation id = new ResourceLocation(kind);
        return switch (kind) {
            case "chest", "trapped_chest", "barrel", "shulker_box", "dispenser", "dropper", "hopper" ->
                    new RandomizableContainerBlockEntity(id, pos, state);
            default -> new BlockEntity(id, pos, state);
        };
    }

    public ResourceLocation typeId() { return typeId; }

    public BlockPos pos() { return pos; }

    /** getBlockState. */
    public BlockState m_58900_() { return blockState; }

    /** setBlockState: the block's state changed but the block stayed. */
    public void m_155250_(BlockState state) { this.blockState = state; }

    @Nullable
    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public boolean isRemoved() { return removed; }

    public void setRemoved() { removed = true; }

    /** load: takes the data of a tag (id and position keys aside). */
    public void m_142466_(CompoundTag tag) {
        CompoundTag copy = tag.m_6426_();
        for (String key : new String[] {"id", "x", "y", "z"}) copy.m_128473_(key);
        this.data = copy;
    }

    /** saveWithoutMetadata: the data without id and position. */
    public CompoundTag m_187481_() { return data.m_6426_(); }

    /** The data with id and position keys. */
    public CompoundTag saveWithId() {
        // This also writes x, y and z, unlike Minecraft's saveWithId, which adds only the id.
        CompoundTag tag = m_187481_();
        tag.m_128359_("id", typeId.toString());
        tag.m_128405_("x", pos.m_123341_());
        tag.m_128405_("y", pos.m_123342_());
        tag.m_128405_("z", pos.m_123343_());
        return tag;
    }

    /** setChanged: the chunk has unsaved changes. */
    public void m_6596_() {
        // This only marks the chunk unsaved; Minecraft also tells neighbouring comparators to
        // recheck their output.
        if (level != null && level.m_6522_(pos.m_123341_() >> 4, pos.m_123343_() >> 4,
                net.minecraft.world.level.chunk.ChunkStatus.FULL, false) instanceof LevelChunk chunk) {
            chunk.m_8092_(true);
        }
    }
}
