// Stand-in for Forge 47: ForgeEventFactory, helpers that build and post common events. Here onBlockPlace posts a BlockEvent.EntityPlaceEvent on MinecraftForge.EVENT_BUS.
package net.minecraftforge.event;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;

public final class ForgeEventFactory {
    private ForgeEventFactory() {}

    /**
     * Posts that {@code entity} placed the block at the snapshot's position (already in the
     * level); {@code direction} is the side it was placed on. Returns whether a listener vetoed
     * it (the caller then restores the snapshot).
     */
    public static boolean onBlockPlace(@Nullable Entity entity, BlockSnapshot blockSnapshot, Direction direction) {
        return MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(blockSnapshot, entity));
    }
}
