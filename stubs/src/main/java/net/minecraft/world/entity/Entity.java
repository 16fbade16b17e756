// Stand-in for Minecraft 1.20.1: anything that moves in a world (mobs, players, item frames...): id, UUID, type, level, position,
// rotation, motion, bounding box, riding and removal. Saves to and loads from NBT; every key it is given that it does not
// read itself is kept and written back, so the data a caller merges in survives a save.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    /** Keys the entity reads itself; all others are kept as they come. */
    private static final Set<String> OWN_KEYS = Set.of("id", "Pos", "Motion", "Rotation", "UUID", "OnGround", "Passengers");

    /** Why an entity left its level. */
    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }

    @Nullable private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    /** Position at the start of the tick. */
    public double xo, yo, zo;
    private float yRot, xRot;
    /** yRotO: yaw at the start of the tick. */
    public float f_19859_;
    /** Pitch at the start of the tick. */
    public float xRotO;
    /** tickCount: ticks this entity has lived. */
    public int f_19797_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private boolean onGround;
    private boolean shiftKeyDown;
    @Nullable private RemovalReason removalReason;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable private Entity vehicle;
    private CompoundTag kept = new CompoundTag();

    public Entity(@Nullable EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    // ---- identity ----

    /** getType. */
    public EntityType<?> m_6095_() { return type; }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    /** getUUID. */
    public UUID m_20148_() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    /** level. */
    public Level m_9236_() { return level; }

    public void setLevel(Level level) { this.level = level; }

    // ---- position and rotation ----

    /** getX. */
    public double m_20185_() { return x; }

    /** getY. */
    public double m_20186_() { return y; }

    /** getZ. */
    public double m_20189_() { return z; }

    /** position. */
    public Vec3 m_20182_() { return new Vec3(x, y, z); }

    /** distanceToSqr: squared distance from the feet position to a point. */
    public double m_20238_(Vec3 point) {
        double dx = x - point.f_82479_, dy = y - point.f_82480_, dz = z - point.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    /** blockPosition: the block the entity's feet are in. */
    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); }

    /** setPos. */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** moveTo: position and rotation, the start-of-tick values too. */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        m_146922_(yRot);
        m_146926_(xRot);
        this.f_19859_ = this.yRot;
        this.xRotO = this.xRot;
    }

    /** getYRot. */
    public float m_146908_() { return yRot; }

    /** setYRot. */
    public void m_146922_(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    /** getXRot. */
    public float m_146909_() { return xRot; }

    /** setXRot. */
    public void m_146926_(float xRot) {
        // This stub clamps pitch to [-90, 90]; Minecraft's setXRot stores any finite value as
        // given.
        if (Float.isFinite(xRot)) this.xRot = Math.max(-90, Math.min(90, xRot % 360));
    }

    /** setYHeadRot: only living entities have a head that turns on its own; the base does nothing. */
    public void m_5616_(float yHeadRot) {}

    public Vec3 deltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }

    public boolean onGround() { return onGround; }

    /** isShiftKeyDown. */
    public boolean m_6144_() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }

    /** getBoundingBox: the type's size around the feet position. */
    public AABB m_20191_() {
        float w = type != null ? type.m_20678_() : 0.6F, h = type != null ? type.m_20679_() : 1.8F;
        return new AABB(x - w / 2, y, z - w / 2, x + w / 2, y + h, z + w / 2);
    }

    // ---- life ----

    /** One tick of life; subclasses add their behaviour. */
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        f_19859_ = yRot;
        xRotO = xRot;
        f_19797_++;
    }

    /** isAlive. */
    public boolean m_6084_() { return removalReason == null; }

    public boolean isRemoved() { return removalReason != null; }

    @Nullable
    public RemovalReason removalReason() { return removalReason; }

    /** discard: removes the entity from its level. */
    public void m_146870_() { remove(RemovalReason.DISCARDED); }

    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        m_20153_();
        stopRiding();
        if (level != null) level.removeEntityInternal(this);
    }

    // ---- riding ----

    public List<Entity> passengers() { return List.copyOf(passengers); }

    @Nullable
    public Entity vehicle() { return vehicle; }

    /** Mounts {@code vehicle}; false when that would make a loop. */
    public boolean startRiding(Entity vehicle) {
        // Only the loop check here; Minecraft also refuses the current vehicle and a vehicle that
        // cannot or may not carry it.
        for (Entity v = vehicle; v != null; v = v.vehicle) if (v == this) return false;
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    /** ejectPassengers. */
    public void m_20153_() {
        for (Entity p : List.copyOf(passengers)) p.stopRiding();
    }

    /** getRootVehicle: the bottom of the riding stack. */
    public Entity m_20201_() {
        Entity e = this;
        while (e.vehicle != null) e = e.vehicle;
        return e;
    }

    /** getSelfAndPassengers: this entity and everything riding it, depth first. */
    public Stream<Entity> m_20199_() {
        return Stream.concat(Stream.of(this), passengers.stream().flatMap(Entity::m_20199_));
    }

    // ---- NBT ----

    /** The registry id of the type, or null. */
    @Nullable
    public ResourceLocation typeId() { return type == null ? null : type.id(); }

    /** save: id and data, false for a passenger (saved with its vehicle), a removed entity or one without a type id. */
    public boolean m_20086_(CompoundTag tag) {
        return vehicle == null && saveAsPassenger(tag);
    }

    /** Saves id and data; false when removed or without a type id. */
    public boolean saveAsPassenger(CompoundTag tag) {
        ResourceLocation key = typeId();
        // Any removal blocks saving here, unlike Minecraft, which still saves an entity removed
        // with UNLOADED_TO_CHUNK.
        if (isRemoved() || key == null) return false;
        tag.m_128359_("id", key.toString());
        m_20240_(tag);
        return true;
    }

    /** saveWithoutId: position, motion, rotation, UUID, the kept keys, the subclass data and the passengers. */
    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128365_("Pos", doubles(x, y, z));
        tag.m_128365_("Motion", doubles(deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_));
        ListTag rot = new ListTag();
        rot.add(FloatTag.m_128566_(yRot));
        rot.add(FloatTag.m_128566_(xRot));
        tag.m_128365_("Rotation", rot);
        // Fixed here; Minecraft writes the entity's actual fall distance, fire, air,
        // invulnerability and portal cooldown.
        tag.m_128365_("FallDistance", FloatTag.m_128566_(0));
        tag.m_128365_("Fire", net.minecraft.nbt.ShortTag.m_129258_((short) -1));
        tag.m_128365_("Air", net.minecraft.nbt.ShortTag.m_129258_((short) 300));
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", false);
        tag.m_128405_("PortalCooldown", 0);
        tag.m_128362_("UUID", uuid);
        for (String key : kept.m_128431_()) tag.m_128365_(key, kept.m_128423_(key).m_6426_());
        addAdditionalSaveData(tag);
        if (!passengers.isEmpty()) {
            ListTag list = new ListTag();
            for (Entity p : passengers) {
                CompoundTag pt = new CompoundTag();
                if (p.saveAsPassenger(pt)) list.add(pt);
            }
            if (!list.isEmpty()) tag.m_128365_("Passengers", list);
        }
        return tag;
    }

    /** load: position, motion, rotation and UUID; every other key (but the type id and passengers) is kept. */
    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", Tag.TAG_DOUBLE);
        if (pos.size() == 3) {
            // Coordinates are taken as given; Minecraft clamps them on load.
            m_6034_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2));
            xo = x;
            yo = y;
            zo = z;
        }
        ListTag motion = tag.m_128437_("Motion", Tag.TAG_DOUBLE);
        // Motion is taken as given; Minecraft zeroes any component above 10 in magnitude.
        if (motion.size() == 3) deltaMovement = new Vec3(motion.m_128772_(0), motion.m_128772_(1), motion.m_128772_(2));
        ListTag rot = tag.m_128437_("Rotation", Tag.TAG_FLOAT);
        if (rot.size() == 2) {
            m_146922_(rot.m_128775_(0));
            m_146926_(rot.m_128775_(1));
            f_19859_ = yRot;
            xRotO = xRot;
        }
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        onGround = tag.m_128471_("OnGround");
        CompoundTag k = new CompoundTag();
        // Minecraft drops the keys it does not read.
        for (String key : tag.m_128431_()) if (!OWN_KEYS.contains(key)) k.m_128365_(key, tag.m_128423_(key).m_6426_());
        kept = k;
        readAdditionalSaveData(tag);
    }

    /** Subclasses write their own data here (after the kept keys, so theirs win). */
    protected void addAdditionalSaveData(CompoundTag tag) {}

    /** Subclasses read their own data here. */
    protected void readAdditionalSaveData(CompoundTag tag) {}

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.m_128500_(v));
        return list;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + typeId() + ", " + uuid + ", " + x + ", " + y + ", " + z + "]";
    }
}
