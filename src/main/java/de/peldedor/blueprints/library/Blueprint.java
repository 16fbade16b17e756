package de.peldedor.blueprints.library;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A captured block grid: blocks with their states (and block entity NBT where
 * present) at relative positions.
 */
public record Blueprint(String id, String name, boolean builtin, Vec3i size, List<Blueprint.Entry> blocks) {

    /**
     * Positions are relative to the captured minimum corner, and blockEntity is null when the
     * block has no block entity.
     */
    public record Entry(BlockPos pos, BlockState state, @Nullable CompoundTag blockEntity) {}

    public Info info() {
        // Info copies only the dimensions and identity, so no block data reaches the client
        // listing.
        return new Info(id, name, builtin, size.m_123341_(), size.m_123342_(), size.m_123343_());
    }

    /** What the client needs to show: no block data, just the listing. */
    public record Info(String id, String name, boolean builtin, int sizeX, int sizeY, int sizeZ) {}
}
