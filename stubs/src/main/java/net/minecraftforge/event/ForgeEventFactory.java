// Stand-in for Forge 47: ForgeEventFactory, helpers that build and post common events. Here onBlockPlace posts a BlockEvent.EntityPlaceEvent on MinecraftForge.EVENT_BUS; onFinalizeSpawn finalizes the mob.
package net.minecraftforge.event;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;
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
        // Direction is ignored here, while Forge uses it to find the block placed against.
        return MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(blockSnapshot, entity));
    }

    /**
     * onFinalizeSpawn: finalizes a newly spawned mob (its natural set-up, see {@code Mob.m_6518_}) and returns the group
     * data. No listener of the mod changes it, so no event is posted.
     */
    @Nullable
    public static SpawnGroupData onFinalizeSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty,
                                                 MobSpawnType spawnType, @Nullable SpawnGroupData spawnData,
                                                 @Nullable CompoundTag spawnTag) {
        return mob.m_6518_(level, difficulty, spawnType, spawnData, spawnTag);
    }
}
