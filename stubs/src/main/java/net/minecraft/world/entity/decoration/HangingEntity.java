// Stand-in for Minecraft 1.20.1: HangingEntity, an entity fixed to a block face (paintings, item frames, leash knots): saved
// as its block (TileX/TileY/TileZ) and facing; its position and box follow from those. It survives only on a fitting surface
// that no other hanging entity covers.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public abstract class HangingEntity extends Entity {
    /** Distance from the block centre to the centre of a hanging entity that lies flat on the block's face. */
    private static final double FLAT = 0.46875;

    protected BlockPos pos = BlockPos.f_121853_;
    protected Direction direction = Direction.SOUTH;

    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level) {
        super(type, level);
    }

    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level, BlockPos pos) {
        this(type, level);
        this.pos = pos;
    }

    /** The block the entity hangs in. */
    public BlockPos tilePos() { return pos; }

    /** The direction the entity faces (away from its wall). */
    public Direction direction() { return direction; }

    /** Faces the entity (horizontal only for most kinds) and places it. */
    protected void setDirection(Direction direction) {
        this.direction = direction;
        m_146922_(direction.m_122434_().m_122479_() ? direction.m_122416_() * 90 : 0);
        f_19859_ = m_146908_();
        recalculatePosition();
    }

    /** Width and height in pixels (16 per block). */
    public abstract int width();

    public abstract int height();

    /** Whether the entity lies flat on its wall (paintings, frames); knots sit inside their block. */
    protected boolean flat() { return true; }

    /** setPos: a hanging entity moves with its block. */
    @Override
    public void m_6034_(double x, double y, double z) {
        pos = BlockPos.m_274561_(x, y, z);
        recalculatePosition();
    }

    /** Puts the entity's centre on its block's face (even sizes are shifted half a block). */
    protected void recalculatePosition() {
        double x = pos.m_123341_() + 0.5, y = pos.m_123342_() + 0.5, z = pos.m_123343_() + 0.5;
        if (flat()) {
            x -= direction.m_122429_() * FLAT;
            y -= direction.m_122430_() * FLAT;
            z -= direction.m_122431_() * FLAT;
            if (direction.m_122434_().m_122479_()) {
                Direction along = direction.m_122428_();
                double w = width() % 32 == 0 ? 0.5 : 0, h = height() % 32 == 0 ? 0.5 : 0;
                x += w * along.m_122429_();
                z += w * along.m_122431_();
                y += h;
            }
            super.m_6034_(x, y - boxHeight() / 2, z);
        } else {
            super.m_6034_(x, pos.m_123342_() + 0.375, z);
        }
    }

    private double boxHeight() {
        return direction.m_122434_().m_122479_() ? height() / 16.0 : 1 / 16.0;
    }

    /** getBoundingBox: the flat box on the wall (or the knot's small box). */
    @Override
    public AABB m_20191_() {
        double cx = m_20185_(), cz = m_20189_(), by = m_20186_();
        if (!flat()) {
            double r = width() / 32.0;
            return new AABB(cx - r, by, cz - r, cx + r, by + height() / 16.0, cz + r);
        }
        double w = width() / 32.0, thin = 1 / 32.0;
        return switch (direction.m_122434_()) {
            case X -> new AABB(cx - thin, by, cz - w, cx + thin, by + boxHeight(), cz + w);
            case Z -> new AABB(cx - w, by, cz - thin, cx + w, by + boxHeight(), cz + thin);
            case Y -> new AABB(cx - w, by, cz - height() / 32.0, cx + w, by + boxHeight(), cz + height() / 32.0);
        };
    }

    /** survives: the wall behind is solid and no other hanging entity takes the place. */
    public boolean m_7088_() {
        // Unlike Minecraft, the box is not checked for block collisions, and repeaters or
        // comparators behind do not hold it.
        Level level = m_9236_();
        if (level == null) return false;
        BlockPos behind = pos.m_121945_(direction.m_122424_());
        int wBlocks = Math.max(1, width() / 16), hBlocks = Math.max(1, height() / 16);
        Direction along = direction.m_122428_();
        int w0 = (wBlocks - 1) / 2, h0 = (hBlocks - 1) / 2;
        for (int i = 0; i < wBlocks; i++) {
            for (int j = 0; j < hBlocks; j++) {
                BlockPos p = direction.m_122434_().m_122479_()
                        ? behind.m_5484_(along, i - w0).m_6630_(j - h0) : behind;
                if (!level.m_8055_(p).m_280296_()) return false;
            }
        }
        AABB box = m_20191_();
        return level.m_6249_(this, box, e -> e instanceof HangingEntity).isEmpty();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.m_128405_("TileX", pos.m_123341_());
        tag.m_128405_("TileY", pos.m_123342_());
        tag.m_128405_("TileZ", pos.m_123343_());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.m_128441_("TileX")) pos = new BlockPos(tag.m_128451_("TileX"), tag.m_128451_("TileY"), tag.m_128451_("TileZ"));
        recalculatePosition();
    }
}
