package de.peldedor.blueprints.kit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * How a piece or the assembled structure is placed relative to its origin: an
 * original-local block coordinate maps to {@code rotation(mirror(pos)) +
 * origin}. Mirror is applied first.
 */
public record KitTransform(BlockPos origin, Rotation rotation, Mirror mirror) {

    public static final KitTransform IDENTITY = new KitTransform(BlockPos.f_121853_, Rotation.NONE, Mirror.NONE);

    /**
     * The origin is normalized to an immutable position so the record can be stored, shared and
     * compared without another holder changing it.
     */
    public KitTransform {
        origin = origin.m_7949_();
    }

    public KitTransform(BlockPos origin, Rotation rotation) {
        this(origin, rotation, Mirror.NONE);
    }

    /** Offset of the original-local coordinate after mirroring and rotating. */
    public BlockPos relative(BlockPos local) {
        return relative(local.m_123341_(), local.m_123342_(), local.m_123343_(), mirror, rotation);
    }

    /** {@link #relative} for bare coordinates. */
    public static BlockPos relative(int x, int y, int z, Mirror mirror, Rotation rotation) {
        // Mirroring comes first: LEFT_RIGHT negates z and FRONT_BACK negates x, so with a
        // clockwise rotation, local (1,0,2) mirrored LEFT_RIGHT becomes (1,0,-2) and then (2,0,1).
        switch (mirror) {
            case LEFT_RIGHT -> z = -z;
            case FRONT_BACK -> x = -x;
            default -> {}
        }
        // Each case turns about the local origin in the horizontal plane and leaves y alone, so
        // the origin itself always maps to (0,0,0).
        return switch (rotation) {
            case CLOCKWISE_90 -> new BlockPos(-z, y, x);
            case CLOCKWISE_180 -> new BlockPos(-x, y, -z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(z, y, -x);
            default -> new BlockPos(x, y, z);
        };
    }

    /** Full mapping into world space. */
    public BlockPos apply(BlockPos local) {
        return relative(local).m_121955_(origin);
    }

    /** A direction mirrored, then rotated. */
    public Direction apply(Direction d) {
        // Direction mapping uses the same order as for positions, mirror then rotation, so that
        // block facings stay consistent with the moved coordinates.
        return rotation.m_55954_(mirror.m_54848_(d));
    }

    public KitTransform moved(int dx, int dy, int dz) {
        return new KitTransform(origin.m_7918_(dx, dy, dz), rotation, mirror);
    }

    public KitTransform withOrigin(BlockPos o) {
        return new KitTransform(o, rotation, mirror);
    }

    /** World-space bounding box of a cuboid of the given size anchored at the local origin. */
    public BoundingBox box(Vec3i size) {
        // The two opposite corners are mapped and the box is rebuilt from them, because rotation
        // or mirroring can make the far corner smaller than the origin on some axis.
        BlockPos a = apply(BlockPos.f_121853_);
        // Size 0 on an axis is clamped to a single-block extent instead of reaching back to -1.
        BlockPos b = apply(new BlockPos(Math.max(0, size.m_123341_() - 1),
                Math.max(0, size.m_123342_() - 1), Math.max(0, size.m_123343_() - 1)));
        return BoundingBox.m_162375_(a, b);
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128385_("Origin", new int[] {origin.m_123341_(), origin.m_123342_(), origin.m_123343_()});
        // The enum ordinals are stored, so reordering the Rotation or Mirror constants would
        // change what saved data means.
        t.m_128344_("Rot", (byte) rotation.ordinal());
        t.m_128344_("Mirror", (byte) mirror.ordinal());
        return t;
    }

    public static KitTransform load(CompoundTag t) {
        int[] o = t.m_128465_("Origin");
        // A missing or malformed origin array falls back to the zero position instead of failing.
        BlockPos origin = o.length == 3 ? new BlockPos(o[0], o[1], o[2]) : BlockPos.f_121853_;
        // floorMod keeps any stored byte, including negative or out-of-range ones, a valid index;
        // for example 5 with four rotations gives index 1.
        Rotation r = Rotation.values()[Math.floorMod(t.m_128445_("Rot"), Rotation.values().length)];
        Mirror m = Mirror.values()[Math.floorMod(t.m_128445_("Mirror"), Mirror.values().length)];
        return new KitTransform(origin, r, m);
    }
}
