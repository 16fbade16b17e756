// Stand-in for Minecraft 1.20.1: LeashFenceKnotEntity, the knot a leash is tied to on a fence. It survives while its block is
// a fence.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.VanillaEntityTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class LeashFenceKnotEntity extends HangingEntity {
    public LeashFenceKnotEntity(EntityType<? extends LeashFenceKnotEntity> type, Level level) {
        super(type, level);
    }

    /** A knot on the fence at {@code pos}. */
    public LeashFenceKnotEntity(Level level, BlockPos pos) {
        this(VanillaEntityTypes.<LeashFenceKnotEntity>type("leash_knot"), level);
        this.pos = pos;
        recalculatePosition();
    }

    /**
     * getOrCreateKnot: the knot on the fence at {@code pos}, or a new one added to the level.
     */
    public static LeashFenceKnotEntity m_31844_(Level level, BlockPos pos) {
        for (LeashFenceKnotEntity knot : level.m_45976_(LeashFenceKnotEntity.class, new AABB(pos).m_82400_(1.0))) {
            if (knot.tilePos().equals(pos)) return knot;
        }
        LeashFenceKnotEntity knot = new LeashFenceKnotEntity(level, pos);
        level.m_7967_(knot);
        return knot;
    }

    @Override
    public int width() { return 6; }

    @Override
    public int height() { return 8; }

    @Override
    protected boolean flat() { return false; }

    @Override
    public boolean m_7088_() {
        return m_9236_() != null && m_9236_().m_8055_(pos).m_204336_(BlockTags.f_13039_);
    }
}
