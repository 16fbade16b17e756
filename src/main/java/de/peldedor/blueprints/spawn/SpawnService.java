package de.peldedor.blueprints.spawn;

import de.peldedor.blueprints.BlueprintsConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * The spawn runtime: permission gates, size caps, per-entity creation, the egg economy, materialization through
 * {@link EntityDesign} (whitelist-filtered), leashing to nearby fences, and a per-player undo stack of configurable
 * depth.
 *
 * <p>Undo is <b>only</b> what this feature spawned: spawned entities are recorded by UUID. All state is in-memory and
 * cleared when the server stops.
 */
public final class SpawnService {

    /** Who is asking; built from a {@link ServerPlayer} or directly. */
    public record Actor(UUID id, boolean op, boolean creative, Vec3 position, @Nullable ServerPlayer player) {
        public static Actor of(ServerPlayer player) {
            return new Actor(player.m_20148_(), player.m_20310_(2), player.m_7500_(),
                    player.m_20182_(), player);
        }
    }

    /** Outcome of one request; {@code message()} is what the player sees. */
    public record Result(boolean ok, int spawned, int skipped, List<UUID> entities, List<Component> warnings) {

        public Component message() {
            if (!ok) {
                return warnings.isEmpty() ? Component.m_237115_("spawn.architectblueprints.msg.denied")
                        : warnings.get(0);
            }
            return Component.m_237110_("spawn.architectblueprints.msg.spawned", spawned, skipped);
        }
    }

    /** One undoable action: the spawned entities (and their leash knots) plus what was paid per entity. */
    private record UndoRecord(ResourceKey<Level> dimension, List<UUID> entities, Map<UUID, Item> paid) {}

    /**
     * Per-player undo stacks keyed by actor UUID, newest record on top. A concurrent map, though
     * each deque inside is a plain ArrayDeque, so push and pop on one player's stack are not
     * synchronized.
     */
    private static final Map<UUID, Deque<UndoRecord>> UNDO = new ConcurrentHashMap<>();

    private SpawnService() {}

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Undo history lives only in memory, so nothing can be undone across a server restart.
        UNDO.clear();
    }

    /**
     * Reports the stack depth; 0 both for a player with no history and for one whose stack was
     * emptied by undo.
     */
    public static int undoAvailable(UUID player) {
        Deque<UndoRecord> d = UNDO.get(player);
        return d == null ? 0 : d.size();
    }

    /** Why this action is refused outright, or {@code null} when it may be attempted. */
    @Nullable
    public static Component denied(Actor actor) {
        // The master switch is checked before the mode, so a disabled feature refuses even
        // operators.
        if (!BlueprintsConfig.SPAWN_ENABLED.get()) {
            return Component.m_237115_("spawn.architectblueprints.msg.disabled");
        }
        // OPS admits only operators; CREATIVE admits operators or creative players; ALL admits
        // everyone.
        return switch (BlueprintsConfig.SPAWN_MODE.get()) {
            case OPS -> actor.op() ? null
                    : Component.m_237115_("spawn.architectblueprints.msg.ops_only");
            case CREATIVE -> actor.op() || actor.creative() ? null
                    : Component.m_237115_("spawn.architectblueprints.msg.creative_only");
            case ALL -> null;
        };
    }

    /** Whether a single type fails the spawnable catalog or, for non-ops, the deny list. */
    public static boolean typeDenied(EntityType<?> type, boolean op) {
        // Catalog membership is checked first, so an unspawnable type is refused even for
        // operators, who skip only the deny list.
        if (!EntityCatalog.spawnable(type)) {
            return true;
        }
        if (op) {
            return false;
        }
        ResourceLocation id = EntityCatalog.id(type);
        for (String d : BlueprintsConfig.SPAWN_DENY.get()) {
            // Deny entries are trimmed and match either the full id or the namespace alone, so an
            // entry like "somemod" blocks every type of that mod.
            String s = d.trim();
            if (s.equals(id.toString()) || s.equals(id.m_135827_())) {
                return true;
            }
        }
        return false;
    }

    /** Raw NBT needs both op permission and the admin toggle. */
    public static boolean rawNbtAllowed(Actor actor) {
        return actor.op() && BlueprintsConfig.SPAWN_ALLOW_NBT.get();
    }

    /** Spawn for a live player. */
    public static de.peldedor.blueprints.spawn.SpawnService.Result spawn(ServerPlayer player,
                                                                      SpawnRequest request) {
        Actor actor = Actor.of(player);
        return spawn(player.m_284548_(), actor, request);
    }

    /** The full request pipeline for an already-built {@link Actor}. */
    public static Result spawn(net.minecraft.server.level.ServerLevel level, Actor actor,
                               SpawnRequest request) {
        // Warnings accumulate through the whole pipeline; on success they are returned alongside
        // the counts.
        List<Component> warnings = new ArrayList<>();
        Component denied = denied(actor);
        if (denied != null) {
            return new Result(false, 0, 0, List.of(), List.of(denied));
        }
        List<EntityDesign> designs = new ArrayList<>();
        for (EntityDesign d : request.designs) {
            EntityType<?> type = d.entityType();
            if (type == null) {
                warnings.add(Component.m_237110_("spawn.architectblueprints.msg.unknown_type",
                        d.type.toString()));
                continue;
            }
            if (typeDenied(type, actor.op())) {
                warnings.add(Component.m_237110_("spawn.architectblueprints.msg.type_denied",
                        type.m_20676_()));
                continue;
            }
            designs.add(d);
        }
        // When every design was filtered out, the collected reasons are returned; the generic
        // "nothing" message appears only when there were none.
        if (designs.isEmpty()) {
            return new Result(false, 0, 0, List.of(), warnings.isEmpty()
                    ? List.of(Component.m_237115_("spawn.architectblueprints.msg.nothing"))
                    : warnings);
        }
        int max = BlueprintsConfig.SPAWN_MAX_PER_ACTION.get();
        // The planner caps the spot count at max; spots it rejects arrive as plan.invalid() and
        // are counted as skipped.
        SpawnPlanner.Plan plan = SpawnPlanner.plan(request.placement, designs, level, max);
        if (plan.truncated()) {
            warnings.add(Component.m_237110_("spawn.architectblueprints.msg.capped", max));
        }
        boolean raw = rawNbtAllowed(actor);
        // Eggs are charged only in EGGS mode, never from creative players, and only when a live
        // player is attached to the actor.
        boolean pay = BlueprintsConfig.SPAWN_COST.get() == BlueprintsConfig.SpawnCost.EGGS
                && !actor.creative() && actor.player() != null;
        int maxDist = BlueprintsConfig.SPAWN_MAX_DISTANCE.get();
        // Mixing the request seed with a fixed constant makes variant rolls repeatable for the
        // same seed.
        RandomSource random = RandomSource.m_216335_(request.placement.seed ^ 0x5DEECE66DL);
        List<UUID> spawned = new ArrayList<>();
        Map<UUID, Item> paid = new HashMap<>();
        int skipped = plan.invalid();
        boolean missingItems = false;
        boolean tooFar = false;
        for (SpawnPlanner.Spot spot : plan.spots()) {
            // Squared distances are compared to avoid a square root; with maxDist 64, a spot at
            // squared distance 4097 exceeds 4096 and is skipped.
            if (actor.position().m_82531_(spot.x(), spot.y(), spot.z())
                    > (double) maxDist * maxDist) {
                skipped++;
                tooFar = true;
                continue;
            }
            EntityDesign design = designs.get(spot.design());
            EntityType<?> type = design.entityType();
            Item cost = pay ? EntityCatalog.costItem(type) : null;
            // A type with no cost item cannot be bought, so it is skipped in pay mode rather than
            // spawned for free.
            if (pay && (cost == null || !has(actor.player(), cost))) {
                skipped++;
                missingItems = true;
                continue;
            }
            Entity e = create(level, type, design, spot, actor, raw, random, warnings);
            if (e == null) {
                skipped++;
                continue;
            }
            // Each worn/held item costs one of itself; payment is decided BEFORE the entity enters the world,
            // so a failed buy never leaves a ghost behind.
            if (pay && !payEquipment(actor.player(), e)) {
                // The entity was never added, so discarding it here leaves nothing in the world.
                e.m_146870_();
                skipped++;
                missingItems = true;
                continue;
            }
            // Only an entity the level accepted is charged and recorded; a rejected add costs
            // nothing.
            if (!level.m_8860_(e)) {
                skipped++;
                continue;
            }
            if (pay) {
                take(actor.player(), cost);
                paid.put(e.m_20148_(), cost);
            }
            // Record the whole riding tree so undo removes mounts and passengers together.
            for (Entity part : e.m_20201_().m_20199_().toList()) {
                spawned.add(part.m_20148_());
            }
            // A leash is attempted only for mobs whose design sets the leash flag.
            if (e instanceof Mob mob && design.metaFlag("leash", false)) {
                LeashFenceKnotEntity knot = leash(level, mob);
                if (knot != null) {
                    spawned.add(knot.m_20148_()); // managed leash point — never counted as an entity
                }
            }
        }
        if (missingItems) {
            warnings.add(Component.m_237115_("spawn.architectblueprints.msg.missing_items"));
        }
        if (tooFar) {
            warnings.add(Component.m_237110_("spawn.architectblueprints.msg.too_far", maxDist));
        }
        // A depth of 0 disables history; otherwise the newest record goes on top and the oldest
        // records fall off the bottom.
        if (!spawned.isEmpty() && BlueprintsConfig.SPAWN_UNDO_DEPTH.get() > 0) {
            Deque<UndoRecord> deque = UNDO.computeIfAbsent(actor.id(), k -> new ArrayDeque<>());
            // The paid map is stored as is, with cost keyed by the root entity's UUID only.
            deque.push(new UndoRecord(level.m_46472_(), List.copyOf(spawned), paid));
            while (deque.size() > BlueprintsConfig.SPAWN_UNDO_DEPTH.get()) {
                deque.removeLast();
            }
        }
        // Spawned counts every recorded UUID, riders included, except leash knots; the check
        // resolves each UUID in the level.
        return new Result(true, (int) spawned.stream()
                .filter(u -> !(level.m_8791_(u) instanceof LeashFenceKnotEntity)).count(),
                skipped, spawned, warnings);
    }

    /**
     * Create and materialize one entity: optional natural spawn finalization, then the sanitized overlay, then the
     * position again so the overlay can't move it. Returns {@code null} when the entity can't be created, its data
     * fails to apply, or a hanging entity can't be placed.
     */
    @Nullable
    public static Entity create(net.minecraft.server.level.ServerLevel level, EntityType<?> type,
                                EntityDesign design, SpawnPlanner.Spot spot, Actor actor, boolean raw,
                                RandomSource random, List<Component> warnings) {
        // type.create can return null for types that cannot be built directly; the caller counts
        // this as skipped.
        Entity e = type.m_20615_(level);
        if (e == null) {
            return null;
        }
        // Positioned before finalization so spawn difficulty and position-dependent setup use the
        // planned spot.
        e.m_7678_(spot.x(), spot.y(), spot.z(), spot.yaw(), 0.0f);
        boolean natural = design.metaFlag("natural", true);
        if (e instanceof Mob mob && natural) {
            try {
                ForgeEventFactory.onFinalizeSpawn(mob, level,
                        level.m_6436_(e.m_20183_()), MobSpawnType.COMMAND,
                        null, null);
            } catch (RuntimeException ignored) {
                // A failing finalization is skipped rather than failing the spawn.
            }
        }
        // Item tags are stripped only for players who are neither operators nor in creative mode.
        CompoundTag overlay = sanitize(e, design.overlay, raw, !actor.op() && !actor.creative(), warnings);
        if (design.randomVariants) {
            // Roll fresh vanilla variants with the request's seeded RNG.
            EntityParams.randomizeVariants(e, e.m_20240_(new CompoundTag()), overlay, random);
        }
        try {
            // Data is applied only after finalization, so the design overrides whatever the
            // natural spawn rolled.
            EntityDesign.applyTo(e, overlay, actor.id());
        } catch (RuntimeException ex) {
            warnings.add(Component.m_237110_("spawn.architectblueprints.msg.bad_data", type.m_20676_()));
            return null;
        }
        if (e instanceof HangingEntity hanging) {
            // Hanging entities position themselves from their tile and facing, so they need a hang
            // direction and a valid surface.
            if (spot.hang() == null || !hang(hanging, spot)) {
                return null;
            }
        } else {
            // NBT restore may have moved/rotated the entity; the planned spot is the truth.
            e.m_7678_(spot.x(), spot.y(), spot.z(), spot.yaw(), 0.0f);
            // Head and body yaw are set too, otherwise a living entity turns back toward its old
            // rotation on the first tick.
            e.m_5616_(spot.yaw());
            if (e instanceof LivingEntity living) {
                living.f_20883_ = spot.yaw();
                living.f_20884_ = spot.yaw();
            }
        }
        if (e instanceof LivingEntity living
                && !overlay.m_128441_("Health") && overlay.m_128441_("Attributes")) {
            // Attributes may raise max health; without an explicit Health the entity spawns at full health.
            living.m_21153_(living.m_21233_());
        }
        return e;
    }

    private static boolean hang(HangingEntity e, SpawnPlanner.Spot spot) {
        BlockPos pos = spot.blockPos();
        Direction dir = spot.hang();
        // A vertical hang direction means floor or ceiling.
        if (e instanceof Painting && dir.m_122434_().m_122478_()) {
            return false; // paintings can only hang on walls
        }
        CompoundTag t = e.m_20240_(new CompoundTag());
        t.m_128405_("TileX", pos.m_123341_());
        t.m_128405_("TileY", pos.m_123342_());
        t.m_128405_("TileZ", pos.m_123343_());
        if (e instanceof Painting) {
            // Paintings read lowercase "facing" as a 2D index; other hanging entities read
            // "Facing" as the 3D direction index.
            t.m_128344_("facing", (byte) dir.m_122416_());
        } else {
            t.m_128344_("Facing", (byte) dir.m_122411_());
        }
        e.m_20258_(t);
        return e.m_7088_(); // hanging entities refuse to stay on a wrong surface
    }

    /**
     * Build the overlay that may actually be loaded. Keys in {@link EntityDesign#NEVER} are always removed; outside
     * raw mode unknown keys are dropped and numeric state is clamped; item tags are stripped when requested outside
     * raw mode. Attributes are always clamped, their modifiers dropped outside raw mode.
     */
    public static CompoundTag sanitize(Entity e, CompoundTag in, boolean raw, boolean stripItemTags,
                                       List<Component> warnings) {
        // Works on a copy so the caller's design overlay stays untouched.
        CompoundTag out = in.m_6426_();
        for (String key : EntityDesign.NEVER) {
            out.m_128473_(key);
        }
        if (!raw) {
            Set<String> allowed = EntityParams.allowedKeys(e);
            List<String> dropped = new ArrayList<>();
            // Iterates over a snapshot of the keys because entries are removed inside the loop.
            for (String key : Set.copyOf(out.m_128431_())) {
                // Keys that the entity recognizes as variant data stay even when not whitelisted.
                if (!allowed.contains(key)
                        && !EntityParams.isGenericVariantKey(e, key, out.m_128423_(key))) {
                    out.m_128473_(key);
                    dropped.add(key);
                }
            }
            if (!dropped.isEmpty()) {
                // Tell the player which fields were not carried over.
                warnings.add(Component.m_237110_("spawn.architectblueprints.msg.raw_dropped",
                        String.join(", ", dropped)));
            }
            if (out.m_128441_("ForgeData")) {
                // Only the explicitly allowed ForgeData keys survive (currently just unicornwand:unicorn).
                CompoundTag fd = out.m_128469_("ForgeData");
                CompoundTag clean = new CompoundTag();
                if (fd.m_128441_("unicornwand:unicorn")) {
                    clean.m_128379_("unicornwand:unicorn", fd.m_128471_("unicornwand:unicorn"));
                }
                out.m_128365_("ForgeData", clean);
            }
            // Only the known architect meta flags are kept.
            CompoundTag meta = out.m_128469_("architect");
            CompoundTag cleanMeta = new CompoundTag();
            for (String k : new String[] {"tamed", "leash", "natural"}) {
                if (meta.m_128441_(k)) {
                    cleanMeta.m_128379_(k, meta.m_128471_(k));
                }
            }
            if (out.m_128441_("architect")) {
                out.m_128365_("architect", cleanMeta);
            }
            if (out.m_128441_("VillagerData")) {
                CompoundTag vd = out.m_128469_("VillagerData");
                if (vd.m_128441_("level")) {
                    // Villager level is kept in 1..5; e.g. 9 becomes 5 and 0 becomes 1.
                    vd.m_128405_("level", Mth.m_14045_(vd.m_128451_("level"), 1, 5));
                }
            }
            if (out.m_128441_("Size")) {
                out.m_128405_("Size", Mth.m_14045_(out.m_128451_("Size"), 0, 15)); // slime-likes
            }
            if (out.m_128441_("ExplosionRadius")) {
                out.m_128344_("ExplosionRadius", (byte) Mth.m_14045_(out.m_128445_("ExplosionRadius"), 0, 8)); // creeper
            }
        }
        clampAttributes(out, raw);
        if (out.m_128441_("ActiveEffects")) {
            ListTag effects = out.m_128437_("ActiveEffects", 10);
            ListTag clean = new ListTag();
            // At most the first 16 effects are kept, in any mode; amplifiers are limited to 0..9
            // outside raw mode.
            for (int i = 0; i < effects.size() && i < 16; i++) {
                CompoundTag c = effects.m_128728_(i);
                if (!raw) {
                    c.m_128344_("Amplifier", (byte) Mth.m_14045_(c.m_128445_("Amplifier"), 0, 9));
                }
                clean.add(c);
            }
            out.m_128365_("ActiveEffects", clean);
        }
        if (stripItemTags && !raw) {
            // Keep the items, drop every custom tag/name/enchantment from equipment.
            for (String key : new String[] {"ArmorItems", "HandItems"}) {
                if (out.m_128441_(key)) {
                    ListTag list = out.m_128437_(key, 10);
                    for (int i = 0; i < list.size(); i++) {
                        list.m_128728_(i).m_128473_("tag");
                    }
                }
            }
            for (String key : new String[] {"ArmorItem", "DecorItem", "SaddleItem", "Item"}) {
                if (out.m_128425_(key, 10)) {
                    out.m_128469_(key).m_128473_("tag");
                }
            }
        }
        return out;
    }

    /**
     * Keep at most 32 known attributes, clamp each base to the attribute's own range and then to the optional
     * per-attribute cap from the config; outside raw mode modifiers are dropped.
     */
    public static void clampAttributes(CompoundTag overlay, boolean raw) {
        if (!overlay.m_128425_("Attributes", 9)) {
            return;
        }
        Map<String, Double> limits = new LinkedHashMap<>();
        for (String s : BlueprintsConfig.SPAWN_MAX_ATTRIBUTES.get()) {
            int eq = s.indexOf('=');
            // Entries need a non-empty name before '='; "=5" and entries without '=' are ignored.
            if (eq > 0) {
                try {
                    String key = s.substring(0, eq).trim();
                    ResourceLocation keyId = ResourceLocation.m_135820_(key);
                    limits.put(keyId == null ? key : keyId.toString(),
                            Double.parseDouble(s.substring(eq + 1).trim()));
                } catch (NumberFormatException ignored) {
                    // A malformed admin entry just does not apply.
                }
            }
        }
        ListTag list = overlay.m_128437_("Attributes", 10);
        ListTag out = new ListTag();
        // Beyond 32 entries the list is cut; unknown or unparsable names are dropped, not kept
        // unclamped.
        for (int i = 0; i < list.size() && i < 32; i++) {
            CompoundTag c = list.m_128728_(i).m_6426_();
            String name = c.m_128461_("Name");
            ResourceLocation id = ResourceLocation.m_135820_(name);
            Attribute attr = id == null ? null : BuiltInRegistries.f_256951_.m_7745_(id);
            if (attr != null) {
                double v = c.m_128459_("Base");
                if (attr instanceof RangedAttribute r) {
                    // The attribute's own range is applied first, so a config limit can only lower
                    // the value further, never raise it past the range.
                    v = Mth.m_14008_(v, r.m_147361_(), r.m_147362_());
                }
                // Limits are matched on the normalized id, not on the raw name string as written in
                // the overlay.
                Double limit = limits.get(id.toString());
                if (limit != null) {
                    v = Math.min(v, limit);
                }
                c.m_128347_("Base", v);
                if (!raw) {
                    c.m_128473_("Modifiers");
                }
                out.add(c);
            }
        }
        overlay.m_128365_("Attributes", out);
    }

    /**
     * Leash the mob to the nearest fence around it. Returns the knot only when it was newly placed (only those are
     * managed/undoable — attachments to pre-existing knots leave the world as found).
     */
    @Nullable
    private static LeashFenceKnotEntity leash(net.minecraft.server.level.ServerLevel level, Mob mob) {
        BlockPos at = mob.m_20183_();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // Scans a 13x7x13 box around the mob; the nearest fence by squared distance wins, with
        // ties going to the first one found.
        for (BlockPos p : BlockPos.m_121940_(at.m_7918_(-6, -3, -6), at.m_7918_(6, 3, 6))) {
            if (level.m_8055_(p).m_204336_(BlockTags.f_13039_)) {
                double d = p.m_123331_(at);
                if (d < bestD) {
                    bestD = d;
                    best = p.m_7949_();
                }
            }
        }
        if (best == null) {
            return null;
        }
        // A knot is checked for before getOrCreate, so only a knot created here is handed back for
        // undo.
        boolean existed = !level.m_45976_(LeashFenceKnotEntity.class, new AABB(best)).isEmpty();
        LeashFenceKnotEntity knot = LeashFenceKnotEntity.m_31844_(level, best);
        mob.m_21463_(knot, true);
        return existed ? null : knot;
    }

    private static boolean has(Player player, Item item) {
        return player.m_150109_().m_18947_(item) > 0;
    }

    private static void take(Player player, Item item) {
        Inventory inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            // Removes one item from the first matching slot in inventory order.
            if (s.m_150930_(item)) {
                s.m_41774_(1);
                return;
            }
        }
    }

    /**
     * Charge one of each worn/held item of a mob from the player's inventory; returns false — before anything was
     * taken — when the player can't afford the whole setup.
     */
    private static boolean payEquipment(Player player, Entity e) {
        // Only mobs are charged for equipment; other living entities and non-living entities are
        // always free.
        if (!(e instanceof LivingEntity living) || !(e instanceof Mob)) {
            return true;
        }
        Map<Item, Integer> need = new HashMap<>();
        // Counts per item, so two identical worn items require two in the inventory.
        for (ItemStack s : living.m_6168_()) {
            if (!s.m_41619_()) {
                need.merge(s.m_41720_(), 1, Integer::sum);
            }
        }
        for (ItemStack s : living.m_6167_()) {
            if (!s.m_41619_()) {
                need.merge(s.m_41720_(), 1, Integer::sum);
            }
        }
        for (Map.Entry<Item, Integer> n : need.entrySet()) {
            if (player.m_150109_().m_18947_(n.getKey()) < n.getValue()) {
                return false; // pre-check so a failed buy never leaves a half-paid entity in the world
            }
        }
        for (Map.Entry<Item, Integer> n : need.entrySet()) {
            for (int i = 0; i < n.getValue(); i++) {
                take(player, n.getKey());
            }
        }
        return true;
    }

    /**
     * Undo the newest spawn-record of {@code actor} — only ever this feature's own spawns. The level for the record's
     * dimension is resolved through the server. The per-entity spawn cost is refunded to {@code refundTo}.
     *
     * @return removed entities (leash knots excluded), 0 when the record's level is gone, or -1 when nothing is left
     *         to undo
     */
    public static int undo(net.minecraft.server.level.ServerLevel anyLevel,
                           UUID actor, @Nullable Player refundTo) {
        Deque<UndoRecord> deque = UNDO.get(actor);
        if (deque == null || deque.isEmpty()) {
            return -1;
        }
        // The record is popped even if its level is gone, so an unreachable record is discarded
        // rather than retried.
        UndoRecord rec = deque.pop();
        net.minecraft.server.level.ServerLevel level = anyLevel.m_7654_().m_129880_(rec.dimension());
        if (level == null) {
            return 0;
        }
        int removed = 0;
        for (UUID id : rec.entities()) {
            Entity e = level.m_8791_(id);
            // Entities already dead or unloaded are skipped, and their cost is not refunded.
            if (e != null && e.m_6084_()) {
                // Passengers are ejected first so removing a mount doesn't leave its riders
                // hanging.
                e.m_20153_();
                e.m_146870_();
                if (!(e instanceof LeashFenceKnotEntity)) {
                    removed++;
                }
                Item paidItem = rec.paid().get(id);
                // Refund goes only to the root entity that was paid for, as one item, added to the
                // inventory.
                if (paidItem != null && refundTo != null) {
                    refundTo.m_150109_().m_150079_(new ItemStack(paidItem));
                }
            }
        }
        return removed;
    }
}
