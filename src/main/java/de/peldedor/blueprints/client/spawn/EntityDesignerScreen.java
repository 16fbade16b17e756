/*
 * Client screen for composing a mix of entity designs, each an entity type plus an NBT overlay,
 * and sending them to the server to spawn. One design at a time is rebuilt as a local preview
 * entity, edited through the inspector tabs and drawn in the middle viewport. Settings live in the
 * static Memory so they survive reopening. rebuild() discards and recreates every widget, while
 * changed() rebuilds the preview and marks the plan dirty. The tick override replans at most once
 * per call and reacts to new server status, and layout fields must be set before rebuild()
 * positions anything.
 */
package de.peldedor.blueprints.client.spawn;

import de.peldedor.blueprints.client.table.BlueprintStyle;
import de.peldedor.blueprints.client.table.BlueprintWidgets;
import de.peldedor.blueprints.network.BlueprintsNetwork;
import de.peldedor.blueprints.spawn.EntityCatalog;
import de.peldedor.blueprints.spawn.EntityDesign;
import de.peldedor.blueprints.spawn.EntityParams;
import de.peldedor.blueprints.spawn.EntityPresets;
import de.peldedor.blueprints.spawn.SpawnActionMessage;
import de.peldedor.blueprints.spawn.SpawnClientState;
import de.peldedor.blueprints.spawn.SpawnContext;
import de.peldedor.blueprints.spawn.SpawnPlacement;
import de.peldedor.blueprints.spawn.SpawnPlanner;
import de.peldedor.blueprints.spawn.SpawnRequest;
import de.peldedor.blueprints.spawn.SpawnStatusMessage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Screen for designing entities to spawn: a catalogue on the left, a live preview in the middle
 * and a tabbed inspector on the right, with the spawn controls in the top row.
 */
public final class EntityDesignerScreen extends Screen {

    /** Inspector tabs */
    enum Tab { TRAITS, STATS, GEAR, PLACE }

    /**
     * Catalogue filter. Every value except PRESETS and ALL is matched against
     * EntityCatalog.Category by constant name, so the names must stay identical to that enum's.
     * PRESETS lists presets instead of entity types.
     */
    enum Cat { PRESETS, ALL, ANIMALS, WATER, MONSTERS, VILLAGE, BOSSES, DECO }

    /**
     * Filters catalogue entries by id namespace: VANILLA keeps only the "minecraft" namespace and
     * MODS keeps every other namespace.
     */
    enum Source { ALL, VANILLA, MODS }

    private static final int ROW = 16;
    /**
     * Vertical space added after each inspector line, and the horizontal space between widgets
     * that share a line.
     */
    private static final int GAP = 2;
    /**
     * Prefix of every translation key built here; for example, "title" becomes
     * "spawn.architectblueprints.title".
     */
    private static final String KEY_PREFIX = "spawn.architectblueprints.";

    /** Kept static so the mix and the placement survive closing and reopening the screen. */
    private static Memory memory;

    /** Tool state that survives rebuilds and reopening but not a restart */
    private static final class Memory {
        /**
         * The same list object the screen holds as its mix field, so edits through either
         * reference are seen by both; the constructor refills it when empty.
         */
        List<EntityDesign> mix = new ArrayList<>();
        /**
         * Index into mix of the design being edited. The constructor and the mix remove button
         * bring it back into range after the list changes size.
         */
        int current;

        /**
         * Remembered inspector tab, catalogue category and namespace filter, with their defaults
         * for the first opening.
         */
        Tab tab = Tab.TRAITS;
        Cat cat = Cat.ANIMALS;
        Source source = Source.ALL;
        /**
         * Shared by reference with the screen's placement field; its points, network and shape are
         * overwritten from the new context on every construction.
         */
        SpawnPlacement placement = new SpawnPlacement();
        /**
         * Decides whether replan() hands the planned spots to SpawnGhosts or clears them.
         */
        boolean ghosts = true;
    }

    /**
     * Screen restored by the close override; may be null.
     */
    @Nullable private final Screen parent;
    /**
     * Supplies points, network and shape; read in the constructor and again when the PLACE tab and
     * the trader button are built.
     */
    private final SpawnContext context;
    private final Memory state;
    /**
     * Alias of state.mix kept as a field for shorter access.
     */
    private final List<EntityDesign> mix;
    private final SpawnPlacement placement;

    // catalogue
    private String search = "";
    /**
     * Pixel offset of the catalogue list, whose rows are 18 px tall; kept between 0 and the total
     * row height minus the visible list height.
     */
    private double pickerScroll;
    /**
     * Holds EntityType objects or EntityPresets.Preset objects depending on the category, so click
     * handling and rendering test each entry with instanceof.
     */
    private List<Object> pickerRows = List.of();

    // inspector
    private final List<AbstractWidget> inspector = new ArrayList<>();
    /**
     * Parallel to inspector: entry i is widget i's y offset from the inspector top before
     * scrolling, and layoutInspector pairs them by index.
     */
    private final List<Integer> inspectorY = new ArrayList<>();
    /**
     * Running height of the inspector content; it grows as rows are added and buildInspector
     * resets it to 0.
     */
    private int inspectorHeight;
    /**
     * One scroll offset per tab, indexed by ordinal, so switching tabs keeps each tab's position.
     */
    private final double[] tabScroll = new double[Tab.values().length];

    // viewport
    @Nullable private Entity preview;
    /** NBT of the preview before the overlay is applied */
    private CompoundTag base = new CompoundTag();
    /**
     * View angles and zoom of the preview; a double-click resets them to exactly these starting
     * values.
     */
    private float yaw = 200f, pitch = 18f, zoom = 1f;
    private boolean dragging;
    /**
     * Time in milliseconds of the last left click in the viewport, used for double-click
     * detection.
     */
    private long lastClick;

    // spawn plan & status
    private SpawnPlanner.Plan plan = new SpawnPlanner.Plan(List.of(), 0, 0, false);
    /**
     * Set by every design or placement change. The tick override clears it and replans once, so
     * many changes between two ticks cost a single plan.
     */
    private boolean planDirty = true;
    /**
     * Last seen value of SpawnClientState.updates. Starting at -1 means the first tick processes
     * the current status unless the counter itself equals -1.
     */
    private int lastStatus = -1;
    private Component statusLine = Component.m_237119_();
    /**
     * Millisecond time until which statusLine is shown instead of the hint text.
     */
    private long statusUntil;
    /**
     * Text typed into the preset name box; kept here because rebuild() recreates the box.
     */
    private String presetName = "";

    /**
     * References to the current spawn and undo buttons, replaced on each rebuild and refreshed on
     * each tick.
     */
    @Nullable private SpawnWidgets.Button spawnButton;
    @Nullable private SpawnWidgets.Button undoButton;

    /**
     * Counts tick calls; the count is copied into each freshly built preview so its tick field
     * continues from the screen's count.
     */
    private int ticks;

    // layout
    private int lx0, lx1, cx0, cx1, rx0, rx1, by0, by1, listTop, inspTop;

    /**
     * Placement mode is fitted to the context. With no points but a network the mode becomes
     * NETWORK. With two or more points and a remembered POINT mode it becomes AREA. With one point
     * and a remembered NETWORK mode but no network it falls back to POINT.
     */
    private EntityDesignerScreen(@Nullable Screen parent, SpawnContext context) {
        super(Component.m_237115_(KEY_PREFIX + "title"));
        this.parent = parent;
        this.context = context;
        // The shared Memory is created on the first construction only.
        if (memory == null) memory = new Memory();
        this.state = memory;
        this.mix = state.mix;
        // An empty mix receives a fresh design of a fixed default type, so design() always has an
        // element to return.
        if (mix.isEmpty()) mix.add(fresh(EntityType.f_20457_));
        // The remembered index is brought back into the range 0 to size-1 in case the mix shrank.
        state.current = Mth.m_14045_(state.current, 0, mix.size() - 1);
        this.placement = state.placement;
        // Points are replaced rather than appended, so points from an earlier context do not carry
        // over.
        placement.points.clear();
        placement.points.addAll(context.points());
        placement.network = context.network();
        // Because && binds tighter than ||, this reads as (NETWORK without a network) or (AREA
        // without points); either case resets the mode to POINT.
        if (placement.mode == SpawnPlacement.Mode.NETWORK && !context.hasNetwork()
                || (placement.mode == SpawnPlacement.Mode.AREA && context.points().isEmpty())) {
            placement.mode = SpawnPlacement.Mode.POINT;
        }
        // prefer the network or an area when the context offers one
        if (context.points().isEmpty() && context.hasNetwork()) placement.mode = SpawnPlacement.Mode.NETWORK;
        else if (context.points().size() >= 2 && placement.mode == SpawnPlacement.Mode.POINT) placement.mode = SpawnPlacement.Mode.AREA;
        // The shape always follows the new context, whatever was remembered.
        placement.shape = context.shape();
    }

    /** Opens the studio from anywhere; {@code null} targets the looked-at block, else the block below the player */
    public static void open(@Nullable Screen parent, @Nullable SpawnContext context) {
        Minecraft mc = Minecraft.m_91087_();
        if (context == null) {
            BlockPos pos = mc.f_91074_ == null ? BlockPos.f_121853_ : mc.f_91074_.m_20183_().m_7495_();
            if (mc.f_91077_ instanceof BlockHitResult bh && mc.f_91077_.m_6662_() == HitResult.Type.BLOCK) {
                pos = bh.m_82425_();
            }
            // A single-point context: the constructor then keeps a remembered AREA mode (points
            // are not empty) but never upgrades POINT to AREA, since that needs at least two
            // points.
            context = SpawnContext.point(pos);
        }
        mc.m_91152_(new EntityDesignerScreen(parent, context));
    }

    /**
     * A new design carrying only the catalogue id of the type; the overlay starts as
     * EntityDesign's constructor sets it.
     */
    private static EntityDesign fresh(EntityType<?> type) {
        return new EntityDesign(EntityCatalog.id(type));
    }

    /**
     * Relies on state.current being within mix; every path that changes the mix size adjusts it.
     */
    private EntityDesign design() {
        return mix.get(state.current);
    }

    @Override
    protected void m_7856_() {
        // Three columns from the screen width. At width 600 the list spans 8 to 179 (600*2/7 = 171
        // lies within 120..180), the inspector spans 376 to 592 (600*9/25 = 216 lies within
        // 186..250), and the viewport fills 185 to 370 between them.
        lx0 = 8;
        lx1 = lx0 + Mth.m_14045_(f_96543_ * 2 / 7, 120, 180);
        rx1 = f_96543_ - 8;
        rx0 = rx1 - Mth.m_14045_(f_96543_ * 9 / 25, 186, 250);
        cx0 = lx1 + 6;
        cx1 = rx0 - 6;
        by0 = 28;
        by1 = f_96544_ - 8;
        // The catalogue list starts 46 px below the column top, leaving room for the category
        // cycle, source selector and search box at by0, by0+16 and by0+30.
        listTop = by0 + 46;
        inspTop = by0 + 18;
        // The HELLO action goes out every time this method runs, before any widget is built.
        BlueprintsNetwork.CHANNEL.sendToServer(new SpawnActionMessage(SpawnActionMessage.Action.HELLO, new CompoundTag()));
        // The preview is built only when absent, so rerunning this method keeps the current entity
        // and its animation tick.
        if (preview == null) rebuildPreview();
        // rebuild() must come after the layout fields above, because every widget is positioned
        // from them.
        rebuild();
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_86600_() {
        // Advances the screen's counter and the preview entity's tick field together, so the
        // preview keeps animating.
        ticks++;
        if (preview != null) preview.f_19797_++;
        // Each InkEditBox on screen has m_94120_ called once per tick call.
        for (GuiEventListener l : m_6702_()) {
            if (l instanceof SpawnWidgets.InkEditBox box) box.m_94120_();
        }
        // The flag is cleared before replanning, so a replan that returns early is not retried
        // until the next change.
        if (planDirty) {
            planDirty = false;
            replan();
        }
        // The spawn label always shows the current planned spot count, and the button is enabled
        // only when the status allows spawning and the plan has at least one spot.
        if (spawnButton != null) {
            spawnButton.m_93666_(Component.m_237110_(KEY_PREFIX + "spawn", plan.spots().size()));
            spawnButton.f_93623_ = status().allowed() && !plan.spots().isEmpty();
        }
        if (undoButton != null) undoButton.f_93623_ = status().undoAvailable() > 0;
        // New server status is detected through the update counter rather than by comparing
        // messages, so an identical message sent twice is still shown again.
        if (SpawnClientState.updates != lastStatus) {
            lastStatus = SpawnClientState.updates;
            SpawnStatusMessage s = SpawnClientState.status;
            if (s != null && !s.message().getString().isEmpty()) {
                statusLine = s.message();
                statusUntil = System.currentTimeMillis() + 8_000;
                // The status carries its action as an int, hence the ordinal comparison. A
                // successful spawn bumps the seed so the next plan picks different spots.
                if (s.action() == SpawnActionMessage.Action.SPAWN.ordinal() && s.spawned() > 0) {
                    placement.seed++;
                    planDirty = true;
                }
            }
            // Rebuilt on every status change, so the BOSSES category, the raw NBT section and the
            // button states follow the new permissions.
            rebuild();
        }
    }

    /**
     * Returns a freshly built default whenever no status has been stored, so callers never need a
     * null check.
     */
    private SpawnStatusMessage status() {
        SpawnStatusMessage s = SpawnClientState.status;
        return s != null ? s : new SpawnStatusMessage(true, false, false, 64, 0, 0, 0, Component.m_237119_());
    }

    /**
     * Runs the planner against the client level, capped at the status's maxPerAction. Without a
     * level the old plan stays in place.
     */
    private void replan() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        plan = SpawnPlanner.plan(placement, mix, mc.f_91073_, status().maxPerAction());
        // The ghosts receive the whole mix together with the spots, so they can show which design
        // goes where.
        if (state.ghosts) SpawnGhosts.set(mix, plan.spots());
        else SpawnGhosts.clear();
    }

    // ---------------------------------------------------------------- viewport

    private void rebuildPreview() {
        // The preview is rebuilt from scratch from the current design's entity type.
        Minecraft mc = Minecraft.m_91087_();
        EntityType<?> type = design().entityType();
        // Preview and base are cleared first, so every early return leaves no stale entity; the
        // inspector then shows its no_preview label.
        preview = null;
        base = new CompoundTag();
        if (type == null || mc.f_91073_ == null) return;
        Entity e;
        // Entity construction can throw for some types; a failure is treated the same as a null
        // result.
        try {
            e = type.m_20615_(mc.f_91073_);
        } catch (RuntimeException ex) {
            e = null;
        }
        if (e == null) return;
        // give armed mobs their usual weapon so the preview shows them as they naturally spawn
        if (design().metaFlag("natural", true) && e instanceof Mob mob) naturalGear(mob);
        // decorations face straight ahead
        if (e instanceof ArmorStand || e instanceof HangingEntity) e.m_146922_(0f);
        // The baseline is captured after natural gear and rotation but before the overlay, so
        // eff() (baseline plus overlay) reproduces the shown state while the overlay stays
        // separate.
        base = e.m_20240_(new CompoundTag());
        // If applying the overlay or syncing fails, a message shows for 5 seconds but the entity
        // is still used as the preview.
        try {
            EntityDesign.applyTo(e, design().overlay, mc.f_91074_ == null ? null : mc.f_91074_.m_20148_());
            PreviewSync.sync(e, e.m_20240_(new CompoundTag()));
        } catch (RuntimeException ex) {
            statusLine = Component.m_237115_(KEY_PREFIX + "msg.preview_failed");
            statusUntil = System.currentTimeMillis() + 5_000;
        }
        // the preview entity sits at the origin
        e.m_6034_(0.0, 0.0, 0.0);
        // Aligns the new entity's tick field with the screen's counter.
        e.f_19797_ = ticks;
        preview = e;
    }

    private static void naturalGear(Mob mob) {
        // Skeleton-type mobs get one of two items depending on their exact type; pillagers,
        // vindicators, brutes and the piglin types get fixed items. Every other mob gets
        // ItemStack.f_41583_, which the following test rejects.
        ItemStack hand = mob instanceof AbstractSkeleton
                ? new ItemStack(mob.m_6095_() == EntityType.f_20497_ ? Items.f_42425_ : Items.f_42411_)
                : mob instanceof Pillager ? new ItemStack(Items.f_42717_)
                : mob instanceof Vindicator ? new ItemStack(Items.f_42386_)
                : mob instanceof PiglinBrute ? new ItemStack(Items.f_42433_)
                : mob instanceof Piglin || mob instanceof ZombifiedPiglin ? new ItemStack(Items.f_42430_)
                : ItemStack.f_41583_;
        // The item is only put into MAINHAND when one was chosen and the mob's current main-hand
        // stack also passes the m_41619_ test, so an existing main-hand item is not replaced.
        if (!hand.m_41619_() && mob.m_21205_().m_41619_()) {
            mob.m_8061_(EquipmentSlot.MAINHAND, hand);
        }
    }

    /** The preview's current tag: baseline plus overlay. */
    private CompoundTag eff() {
        // Recomputed on every call, so it always reflects the latest overlay; callers that need it
        // several times hold a local copy.
        return EntityDesign.effective(base, design().overlay);
    }

    /** A design change: rebuild the viewport, invalidate the plan, rebuild the inspector if needed */
    private void changed(boolean structure) {
        rebuildPreview();
        planDirty = true;
        if (structure) rebuild();
    }

    private void selectType(EntityType<?> type) {
        EntityDesign d = fresh(type);
        // The new design inherits the weight of the slot it replaces, so changing the type keeps
        // the mix proportions.
        d.weight = design().weight;
        // Replaces in place, so the mix size and the current index are unchanged.
        mix.set(state.current, d);
        // The preview must exist before the variant copy below, because the values are read from
        // the freshly created entity.
        rebuildPreview();
        // copy the preview's variant values into the overlay
        if (preview != null) {
            CompoundTag eff = eff();
            for (EntityParams.Param p : EntityParams.forEntity(preview)) {
                // Only parameters marked variant are written, which pins the look the new preview
                // happened to get into the overlay.
                if (p.variant) p.set(d.overlay, eff, p.get(preview, eff));
            }
            // Mob previews also get PersistenceRequired set to true in the overlay.
            if (preview instanceof Mob) d.overlay.m_128379_("PersistenceRequired", true);
        }
        tabScroll[Tab.TRAITS.ordinal()] = 0;
        // changed(true) rebuilds the preview a second time, now with the copied overlay, and
        // rebuilds the inspector.
        changed(true);
    }

    private void loadPreset(EntityPresets.Preset preset) {
        // Presets without entries are ignored, so the mix is never emptied here.
        if (preset.entries().isEmpty()) return;
        mix.clear();
        // Entries are copied, so editing the mix does not alter the preset's own designs.
        for (EntityDesign d : preset.entries()) mix.add(d.copy());
        state.current = 0;
        // Count and group size are raised to at least 1 when the preset stores 0 or a negative
        // value.
        placement.count = Math.max(1, preset.count());
        placement.groupSize = Math.max(1, preset.groupSize());
        // Switches to AREA only when the preset asks for more than one entity and the context has
        // two or more points; the isEmpty test is already implied by the size test.
        if (placement.mode == SpawnPlacement.Mode.POINT && preset.count() > 1
                && !context.points().isEmpty() && context.points().size() >= 2) {
            placement.mode = SpawnPlacement.Mode.AREA;
        }
        statusLine = Component.m_237110_(KEY_PREFIX + "msg.preset_loaded", preset.displayName(lang()));
        statusUntil = System.currentTimeMillis() + 4_000;
        changed(true);
    }

    /**
     * Language code passed to displayName, both for the catalogue list and for search matching.
     */
    private static String lang() {
        return Minecraft.m_91087_().m_91102_().m_264236_();
    }

    /** The dice: re-rolls the preview's variant parameters. */
    private void randomize() {
        // Without a preview there are no variant parameters to roll, so nothing happens.
        if (preview == null) return;
        EntityParams.randomizeVariants(preview, base, design().overlay, RandomSource.m_216327_());
        changed(true);
    }

    private void spawn() {
        // No request is sent when the plan has no spots. The request carries the mix and the
        // placement rather than the planned spots.
        if (plan.spots().isEmpty()) return;
        BlueprintsNetwork.CHANNEL.sendToServer(SpawnActionMessage.spawn(new SpawnRequest(mix, placement)));
    }

    // ---------------------------------------------------------------- build

    private void rebuild() {
        // All widgets are removed, and the inspector lists are cleared too, so they never refer to
        // widgets that are no longer on screen.
        m_169413_();
        inspector.clear();
        inspectorY.clear();
        Font font = f_96547_;
        SpawnStatusMessage st = status();

        // top row
        int x = f_96543_ - 8;
        // The top row is laid out right to left with 4 px gaps. At width 600, the close button
        // sits at 576, spawn at 492, undo at 428 and dice at 372.
        x -= 16;
        add(new SpawnWidgets.Button(x, 7, 16, 15, Component.m_237113_("×"), this::m_7379_));
        x -= 84;
        SpawnWidgets.Button spawnBtn = new SpawnWidgets.Button(x, 7, 80, 15,
                Component.m_237110_(KEY_PREFIX + "spawn", plan.spots().size()), this::spawn);
        spawnBtn.highlight = true;
        // The initial state uses the same rule the tick override keeps applying afterwards.
        spawnBtn.f_93623_ = st.allowed() && !plan.spots().isEmpty();
        add(spawnBtn);
        spawnButton = spawnBtn;
        x -= 64;
        SpawnWidgets.Button undo = new SpawnWidgets.Button(x, 7, 60, 15, Component.m_237115_(KEY_PREFIX + "undo"),
                () -> BlueprintsNetwork.CHANNEL.sendToServer(new SpawnActionMessage(SpawnActionMessage.Action.UNDO, new CompoundTag())));
        undo.f_93623_ = st.undoAvailable() > 0;
        add(undo);
        undoButton = undo;
        x -= 56;
        add(new SpawnWidgets.Button(x, 7, 52, 15, Component.m_237115_(KEY_PREFIX + "dice"), this::randomize));

        // catalogue; the BOSSES category is offered to operators only
        List<Cat> cats = new ArrayList<>(List.of(Cat.values()));
        // Non-operators lose the BOSSES category; a remembered category no longer offered falls
        // back to ANIMALS.
        if (!st.op()) cats.remove(Cat.BOSSES);
        if (!cats.contains(state.cat)) state.cat = Cat.ANIMALS;
        // Picking a category resets the list scroll and rebuilds everything, since the set of rows
        // changes.
        add(new SpawnWidgets.Cycle<>(lx0, by0, lx1 - lx0, 14, Component.m_237119_(), cats,
                () -> state.cat, c -> { state.cat = c; pickerScroll = 0; rebuild(); },
                c -> Component.m_237115_(KEY_PREFIX + "cat." + c.name().toLowerCase(Locale.ROOT)), c -> 0));
        add(new SpawnWidgets.Segmented<>(lx0, by0 + 16, lx1 - lx0, 12, List.of(Source.values()),
                () -> state.source, s -> { state.source = s; pickerScroll = 0; rebuild(); },
                s -> Component.m_237115_(KEY_PREFIX + "source." + s.name().toLowerCase(Locale.ROOT))));
        SpawnWidgets.InkEditBox searchBox = new SpawnWidgets.InkEditBox(lx0, by0 + 30, lx1 - lx0, 13,
                Component.m_237115_(KEY_PREFIX + "search"));
        // The box is recreated on every rebuild, so the remembered query is written back into it.
        searchBox.m_94144_(search);
        // The responder acts only on real text changes and rebuilds just the rows, so the search
        // box itself is not recreated while typing.
        searchBox.m_94151_(s -> {
            if (!s.equals(search)) {
                search = s;
                pickerScroll = 0;
                buildPickerRows();
            }
        });
        m_142416_(searchBox);
        buildPickerRows();

        // inspector: tabs + section
        add(new SpawnWidgets.Segmented<>(rx0, by0, rx1 - rx0, 14, List.of(Tab.values()),
                () -> state.tab, t -> { state.tab = t; rebuild(); },
                t -> Component.m_237115_(KEY_PREFIX + "tab." + t.name().toLowerCase(Locale.ROOT))));
        // The inspector must be built before it is laid out, because layout uses the offsets and
        // the total height collected while building.
        buildInspector();
        layoutInspector();
    }

    /**
     * Typed shortcut that returns the widget it adds, so callers can keep a reference.
     */
    private <T extends AbstractWidget> T add(T w) {
        return m_142416_(w);
    }

    private void buildPickerRows() {
        List<Object> rows = new ArrayList<>();
        // The query is trimmed and lowercased once, and matching uses contains, so a partial name
        // matches.
        String q = search.trim().toLowerCase(Locale.ROOT);
        // Presets that report themselves unavailable are skipped and the rest are filtered by
        // their localized display name; they keep the order of EntityPresets.all().
        if (state.cat == Cat.PRESETS) {
            for (EntityPresets.Preset p : EntityPresets.all()) {
                if (!p.available()) continue;
                if (q.isEmpty() || p.displayName(lang()).toLowerCase(Locale.ROOT).contains(q)) rows.add(p);
            }
        } else {
            for (EntityType<?> t : EntityCatalog.all()) {
                EntityCatalog.Category c = EntityCatalog.category(t);
                // A type passes when the category is ALL or matches by name. Bosses stay hidden
                // from non-operators even under ALL.
                if ((state.cat == Cat.ALL || c.name().equals(state.cat.name()))
                        && !(c == EntityCatalog.Category.BOSSES && !status().op())) {
                    boolean vanilla = EntityCatalog.id(t).m_135827_().equals("minecraft");
                    if (state.source == Source.VANILLA && !vanilla) continue;
                    if (state.source == Source.MODS && vanilla) continue;
                    // Matches the lowercased display name or the full id string, so typing a
                    // namespace lists that namespace's entries.
                    if (q.isEmpty() || t.m_20676_().getString().toLowerCase(Locale.ROOT).contains(q)
                            || EntityCatalog.id(t).toString().contains(q)) {
                        rows.add(t);
                    }
                }
            }
            // Only the entity list is sorted, by display name and ignoring case; the cast holds
            // because this branch adds only types.
            rows.sort((a, b) -> ((EntityType<?>) a).m_20676_().getString()
                    .compareToIgnoreCase(((EntityType<?>) b).m_20676_().getString()));
        }
        pickerRows = rows;
        // Keeps the scroll valid for the new row count. For example, 30 rows (540 px) in a 300 px
        // list allow at most 240 px of scroll.
        pickerScroll = Mth.m_14008_(pickerScroll, 0, Math.max(0, rows.size() * 18 - (by1 - listTop)));
    }

    // ---------------------------------------------------------------- inspector

    /** One full-width element per row */
    private void row(AbstractWidget w) {
        // InkEditBox rows always take 16 px, whatever height the box reports; layoutInspector uses
        // the same figure.
        row(w, w instanceof SpawnWidgets.InkEditBox ? 16 : w.m_93694_());
    }

    /** Several widgets side by side on one inspector line */
    private void line(AbstractWidget... ws) {
        // Every widget on the line gets the same y offset, and the line advances by its tallest
        // widget plus GAP.
        int h = 0;
        for (AbstractWidget w : ws) {
            inspectorY.add(inspectorHeight);
            inspector.add(w);
            m_142416_(w);
            h = Math.max(h, w instanceof SpawnWidgets.InkEditBox ? 16 : w.m_93694_());
        }
        inspectorHeight += h + GAP;
    }

    private void row(AbstractWidget w, int h) {
        // Records the widget's y offset before the running height is advanced, so the widget sits
        // at the top of its slot.
        inspectorY.add(inspectorHeight);
        inspector.add(w);
        inspectorHeight += h + GAP;
        m_142416_(w);
    }

    private void section(String key, Object... args) {
        // Each section except the first gets 3 px of extra space above its header.
        if (inspectorHeight > 0) inspectorHeight += 3;
        row(new SpawnWidgets.Section(rx0, 0, iw(), Component.m_237110_(KEY_PREFIX + key, args)));
    }

    private void label(Supplier<Component> text, int lines) {
        // Label height is 9 px per text line plus 2; for example, 3 lines take 29 px.
        row(new SpawnWidgets.Label(rx0, 0, iw(), lines * 9 + 2, text, BlueprintStyle.INK_DIM));
    }

    private int iw() {
        // Widgets are 6 px narrower than the column, which leaves room for the scrollbar drawn at
        // rx1-3 to rx1-1.
        return rx1 - rx0 - 6;
    }

    private void buildInspector() {
        inspectorHeight = 0;
        // Without a preview only the PLACE tab can be built, since the other tabs read from the
        // preview entity; they show a single label instead.
        if (preview == null && state.tab != Tab.PLACE) {
            label(() -> Component.m_237115_(KEY_PREFIX + "no_preview"), 3);
            return;
        }
        switch (state.tab) {
            case TRAITS -> buildTraits();
            case STATS -> buildStats();
            case GEAR -> buildGear();
            case PLACE -> buildPlace();
        }
    }

    /**
     * Lists the preview's TRAITS and POSE parameters, then unclaimed variant-like NBT keys, then
     * raw NBT keys when the status allows raw editing.
     */
    private void buildTraits() {
        Entity e = preview;
        section("sec.type", e.m_6095_().m_20676_());
        boolean anyVariant = false;
        boolean any = false;
        String lastSection = "";
        for (EntityParams.Param p : EntityParams.forEntity(e)) {
            if (p.group != EntityParams.Group.TRAITS && p.group != EntityParams.Group.POSE) continue;
            // a parameter may open a new sub-section
            if (!p.section.isEmpty() && !p.section.equals(lastSection)) {
                lastSection = p.section;
                section("param." + p.section);
            }
            control(p);
            any = true;
            anyVariant |= p.variant;
        }
        // remaining NBT keys that look like variants
        List<String> generic = genericKeys(true);
        if (!generic.isEmpty()) {
            section("sec.variants");
            for (String key : generic) genericControl(key);
            any = true;
            anyVariant = true;
        }
        if (!any) label(() -> Component.m_237115_(KEY_PREFIX + "no_traits"), 2);
        // The random-variants toggle appears only when at least one variant control was shown;
        // switching it only marks the plan dirty.
        if (anyVariant) {
            row(new SpawnWidgets.Toggle(rx0, 0, iw(), 16, Component.m_237115_(KEY_PREFIX + "random_variants"),
                    () -> design().randomVariants, v -> { design().randomVariants = v; planDirty = true; }));
        }
        if (status().rawNbt()) {
            List<String> raw = genericKeys(false);
            if (!raw.isEmpty()) {
                section("sec.raw");
                label(() -> Component.m_237115_(KEY_PREFIX + "raw_hint"), 2);
                // At most the first 30 raw keys get an editor, in sorted order.
                for (String key : raw.subList(0, Math.min(raw.size(), 30))) rawControl(key);
            }
        }
    }

    /**
     * Shows COMMON parameters, then STATS parameters as attributes, then an effect editor for
     * living entities except armor stands.
     */
    private void buildStats() {
        Entity e = preview;
        section("sec.common");
        for (EntityParams.Param p : EntityParams.forEntity(e)) if (p.group == EntityParams.Group.COMMON) control(p);
        List<EntityParams.Param> stats = EntityParams.forEntity(e).stream()
                .filter(p -> p.group == EntityParams.Group.STATS).toList();
        if (!stats.isEmpty()) {
            section("sec.attributes");
            for (EntityParams.Param p : stats) control(p);
        }
        if (e instanceof LivingEntity && !(e instanceof ArmorStand)) {
            section("sec.effects");
            // Effects are read from the effective tag, so any effects in the baseline appear here
            // too.
            List<MobEffectInstance> effects = EntityParams.effects(eff());
            // every registered effect, sorted by name
            List<MobEffect> all = new ArrayList<>(BuiltInRegistries.f_256974_.m_123024_().toList());
            all.sort((a, b) -> a.m_19482_().getString()
                    .compareToIgnoreCase(b.m_19482_().getString()));
            for (int i = 0; i < effects.size(); i++) {
                // Each row's handlers capture its index, so they always address the same slot of
                // the list read fresh from eff().
                final int index = i;
                SpawnWidgets.Cycle<MobEffect> type = new SpawnWidgets.Cycle<>(rx0, 0, iw() - 18, 16, Component.m_237119_(),
                        all, () -> effectAt(index).m_19544_(), v -> editEffect(index, v,
                        effectAt(index).m_19564_(), effectAt(index).m_19557_()),
                        MobEffect::m_19482_, v -> 0xFF000000 | v.m_19484_());
                SpawnWidgets.Button remove = new SpawnWidgets.Button(rx0 + iw() - 16, 0, 16, 16,
                        Component.m_237113_("×"), () -> {
                    // The list is copied before removal; changed(true) then rebuilds the rows so
                    // the remaining indices line up again.
                    List<MobEffectInstance> list = new ArrayList<>(EntityParams.effects(eff()));
                    list.remove(index);
                    EntityParams.setEffects(design().overlay, list);
                    changed(true);
                });
                line(type, remove);
                int half = (iw() - GAP) / 2;
                // Shows the amplifier plus one. Setting v stores v-1 with bounds 0 and 9, giving
                // levels 1 to 10.
                SpawnWidgets.Stepper level = new SpawnWidgets.Stepper(rx0, 0, half, 16,
                        Component.m_237115_(KEY_PREFIX + "effect_level"), () -> effectAt(index).m_19564_() + 1,
                        v -> editEffect(index, effectAt(index).m_19544_(), Mth.m_14045_(v - 1, 0, 9), effectAt(index).m_19557_()),
                        Integer::toString);
                // duration in steps of 30 seconds, 0 meaning infinite
                SpawnWidgets.Stepper dur = new SpawnWidgets.Stepper(rx0 + half + GAP, 0, iw() - half - GAP, 16,
                        Component.m_237115_(KEY_PREFIX + "effect_time"),
                        () -> effectAt(index).m_267577_() ? 0 : effectAt(index).m_19557_() / 20 / 30,
                        v -> editEffect(index, effectAt(index).m_19544_(), effectAt(index).m_19564_(),
                                v <= 0 ? -1 : Math.min(v, 240) * 30 * 20),
                        v -> v <= 0 ? "∞" : (v * 30 >= 60 ? (v * 30 / 60) + "m" + ((v * 30 % 60) == 0 ? "" : "30")
                                : v * 30 + "s"));
                line(level, dur);
            }
            // Adding is offered only while fewer than 8 effects exist. The new entry has duration
            // -1, which the duration stepper shows as ∞, and amplifier 0.
            if (effects.size() < 8) {
                row(new SpawnWidgets.Button(rx0, 0, iw(), 16, Component.m_237115_(KEY_PREFIX + "effect_add"), () -> {
                    List<MobEffectInstance> list = new ArrayList<>(EntityParams.effects(eff()));
                    list.add(new MobEffectInstance(MobEffects.f_19596_, -1, 0));
                    EntityParams.setEffects(design().overlay, list);
                    changed(true);
                }));
            }
        }
    }

    /**
     * An index past the end yields a default instance, so suppliers of rows about to be rebuilt do
     * not throw.
     */
    private MobEffectInstance effectAt(int index) {
        List<MobEffectInstance> list = EntityParams.effects(eff());
        return index < list.size() ? list.get(index) : new MobEffectInstance(MobEffects.f_19596_, -1, 0);
    }

    /**
     * Edits addressing an index past the end are dropped. changed(false) keeps the widgets, which
     * reread the values through effectAt.
     */
    private void editEffect(int index, MobEffect effect, int amplifier, int duration) {
        List<MobEffectInstance> list = new ArrayList<>(EntityParams.effects(eff()));
        if (index < list.size()) {
            list.set(index, new MobEffectInstance(effect, duration, amplifier));
            EntityParams.setEffects(design().overlay, list);
            changed(false);
        }
    }

    /**
     * Item-kind GEAR parameters become item pickers; for mobs, float-kind GEAR parameters also
     * become drop-chance sliders.
     */
    private void buildGear() {
        Entity e = preview;
        List<EntityParams.Param> gear = EntityParams.forEntity(e).stream()
                .filter(p -> p.group == EntityParams.Group.GEAR).toList();
        if (gear.isEmpty()) {
            label(() -> Component.m_237115_(KEY_PREFIX + "no_gear"), 2);
            return;
        }
        section("sec.equipment");
        for (EntityParams.Param p : gear) if (p.kind == EntityParams.Kind.ITEM) control(p);
        if (e instanceof Mob) {
            label(() -> Component.m_237115_(KEY_PREFIX + "gear_hint"), 3);
            section("sec.drops");
            for (EntityParams.Param p : gear) {
                if (p.kind != EntityParams.Kind.FLOAT) continue;
                // Every float gear parameter's id must start with "drop_": the rest of the id
                // picks the label key, so "drop_x" uses "slot.x".
                String slot = p.id.substring("drop_".length());
                row(new SpawnWidgets.Slider(rx0, 0, iw(), 16, Component.m_237115_(KEY_PREFIX + "slot." + slot),
                        p.min, p.max, p.step, () -> p.number(preview, eff()),
                        v -> { p.setNumber(design().overlay, eff(), v); changed(false); },
                        v -> Math.round(v.doubleValue() * 100) + "%"));
            }
        }
    }

    /**
     * Builds the mix list, placement settings, the preview-independent controls and presets; it
     * works even without a preview.
     */
    private void buildPlace() {
        SpawnStatusMessage st = status();

        // mix
        section("sec.mix", mix.size());
        for (int i = 0; i < mix.size(); i++) {
            final int index = i;
            EntityDesign d = mix.get(i);
            EntityType<?> type = d.entityType();
            Component name = type == null ? Component.m_237113_(d.type.toString()) : type.m_20676_();
            // Weights above 1 are appended to the name; for example, weight 3 adds " ×3".
            Component label = d.weight > 1 ? name.m_6881_().m_130946_(" ×" + d.weight) : name;
            SpawnWidgets.Button select = new SpawnWidgets.Button(rx0, 0, iw() - (mix.size() > 1 ? 18 : 0), 16, label,
                    () -> {
                        state.current = index;
                        changed(true);
                    });
            select.highlight = index == state.current;
            // The remove button appears only with two or more entries, so the mix can never be
            // emptied from here.
            if (mix.size() > 1) {
                line(select, new SpawnWidgets.Button(rx0 + iw() - 16, 0, 16, 16, Component.m_237113_("×"), () -> {
                    mix.remove(index);
                    // After a removal the index is brought back into range; removing the last
                    // entry while it is current moves to the new last one.
                    state.current = Mth.m_14045_(state.current, 0, mix.size() - 1);
                    changed(true);
                }));
            } else {
                row(select);
            }
        }
        if (mix.size() > 1) {
            // The weight stepper edits the current design with bounds 1 and 20 and appears only
            // when there is more than one design.
            row(new SpawnWidgets.Stepper(rx0, 0, iw(), 16, Component.m_237115_(KEY_PREFIX + "weight"),
                    () -> design().weight, v -> {
                        design().weight = Mth.m_14045_(v, 1, 20);
                        planDirty = true;
                        rebuild();
                    }, Integer::toString));
        }
        // Adding duplicates the current design and selects the copy, up to 16 entries.
        if (mix.size() < 16) {
            row(new SpawnWidgets.Button(rx0, 0, iw(), 16, Component.m_237115_(KEY_PREFIX + "mix_add"), () -> {
                mix.add(design().copy());
                state.current = mix.size() - 1;
                changed(true);
            }));
        }

        // placement
        section("sec.placement");
        List<SpawnPlacement.Mode> modes = new ArrayList<>();
        modes.add(SpawnPlacement.Mode.POINT);
        // AREA needs at least one context point and NETWORK needs a network; a remembered mode
        // that is no longer offered falls back to POINT.
        if (!context.points().isEmpty()) modes.add(SpawnPlacement.Mode.AREA);
        if (context.hasNetwork()) modes.add(SpawnPlacement.Mode.NETWORK);
        if (!modes.contains(placement.mode)) placement.mode = SpawnPlacement.Mode.POINT;
        row(new SpawnWidgets.Segmented<>(rx0, 0, iw(), 14, modes, () -> placement.mode, v -> {
            placement.mode = v;
            planDirty = true;
            rebuild();
        }, v -> Component.m_237115_(KEY_PREFIX + "mode." + v.name().toLowerCase(Locale.ROOT))));

        if (placement.mode != SpawnPlacement.Mode.NETWORK) {
            // Count is hidden in NETWORK mode. Changing it keeps it between 1 and maxPerAction and
            // resets density to 0, which the density stepper shows as "–".
            row(new SpawnWidgets.Stepper(rx0, 0, iw(), 16,
                    Component.m_237115_(placement.mode == SpawnPlacement.Mode.POINT ? KEY_PREFIX + "count_point" : KEY_PREFIX + "count"),
                    () -> placement.count, v -> { placement.count = Mth.m_14045_(v, 1, st.maxPerAction()); placement.density = 0; planDirty = true; },
                    Integer::toString));
        }
        if (placement.mode == SpawnPlacement.Mode.AREA) {
            // The radius stepper appears only with exactly one point; its value is kept between 1
            // and 64.
            if (context.points().size() == 1) {
                row(new SpawnWidgets.Stepper(rx0, 0, iw(), 16, Component.m_237115_(KEY_PREFIX + "radius"),
                        () -> placement.radius, v -> { placement.radius = Mth.m_14045_(v, 1, 64); planDirty = true; },
                        Integer::toString));
            }
            row(new SpawnWidgets.Stepper(rx0, 0, iw(), 16, Component.m_237115_(KEY_PREFIX + "density"),
                    () -> placement.density, v -> { placement.density = Mth.m_14045_(v, 0, 100); planDirty = true; },
                    v -> v == 0 ? "–" : Integer.toString(v)));
            row(new SpawnWidgets.Stepper(rx0, 0, iw(), 16, Component.m_237115_(KEY_PREFIX + "group"),
                    () -> placement.groupSize, v -> { placement.groupSize = Mth.m_14045_(v, 1, 32); planDirty = true; },
                    Integer::toString));
        }
        if (placement.mode == SpawnPlacement.Mode.NETWORK) {
            row(new SpawnWidgets.Stepper(rx0, 0, iw(), 16, Component.m_237115_(KEY_PREFIX + "spacing"),
                    () -> placement.spacing, v -> { placement.spacing = Mth.m_14045_(v, 1, 64); planDirty = true; },
                    Integer::toString));
            row(new SpawnWidgets.Stepper(rx0, 0, iw(), 16, Component.m_237115_(KEY_PREFIX + "offset"),
                    () -> placement.offset, v -> { placement.offset = Mth.m_14045_(v, -16, 16); planDirty = true; },
                    Integer::toString));
            row(new SpawnWidgets.Toggle(rx0, 0, iw(), 16, Component.m_237115_(KEY_PREFIX + "both_sides"),
                    () -> placement.bothSides, v -> { placement.bothSides = v; planDirty = true; }));
        }
        row(new SpawnWidgets.Stepper(rx0, 0, iw(), 16, Component.m_237115_(KEY_PREFIX + "min_distance"),
                () -> placement.minDistance, v -> { placement.minDistance = Mth.m_14045_(v, 0, 32); planDirty = true; },
                Integer::toString));

        // facing direction
        List<SpawnPlacement.Facing> facings = new ArrayList<>(List.of(SpawnPlacement.Facing.RANDOM,
                SpawnPlacement.Facing.TOWARD, SpawnPlacement.Facing.AWAY, SpawnPlacement.Facing.FIXED));
        // ALONG and OUTWARD are offered only with a network; outside it a remembered choice of
        // either reverts to RANDOM.
        if (placement.mode == SpawnPlacement.Mode.NETWORK) {
            facings.add(SpawnPlacement.Facing.ALONG);
            facings.add(SpawnPlacement.Facing.OUTWARD);
        } else if (placement.facing == SpawnPlacement.Facing.ALONG
                || placement.facing == SpawnPlacement.Facing.OUTWARD) {
            placement.facing = SpawnPlacement.Facing.RANDOM;
        }
        row(new SpawnWidgets.Cycle<>(rx0, 0, iw(), 16, Component.m_237115_(KEY_PREFIX + "facing"), facings,
                () -> placement.facing, v -> { placement.facing = v; planDirty = true; rebuild(); },
                v -> Component.m_237115_(KEY_PREFIX + "facing." + v.name().toLowerCase(Locale.ROOT)), v -> 0));
        if (placement.facing == SpawnPlacement.Facing.FIXED) {
            // The fixed yaw slider runs from 0 to 345 in 15-degree steps.
            row(new SpawnWidgets.Slider(rx0, 0, iw(), 16, Component.m_237115_(KEY_PREFIX + "yaw"), 0, 345, 15,
                    () -> placement.yaw, v -> { placement.yaw = (int) v; planDirty = true; },
                    v -> Math.round(v.doubleValue()) + "°"));
        }

        line(new SpawnWidgets.Button(rx0, 0, (iw() - GAP) / 2, 16, Component.m_237115_(KEY_PREFIX + "reroll"), () -> {
            // Each reroll maps the seed through seed*31+7; for example, 0 becomes 7 and then 224.
            placement.seed = placement.seed * 31 + 7;
            planDirty = true;
        }), new SpawnWidgets.Toggle(rx0 + (iw() - GAP) / 2 + GAP, 0, iw() - (iw() - GAP) / 2 - GAP, 16,
                Component.m_237115_(KEY_PREFIX + "ghosts"), () -> state.ghosts, v -> { state.ghosts = v; planDirty = true; }));
        // The label reads planText through a supplier, so it follows each replan without a
        // rebuild.
        label(this::planText, 2);

        // presets
        section("sec.presets");
        SpawnWidgets.InkEditBox name = new SpawnWidgets.InkEditBox(rx0, 0, iw() - 58, 16,
                Component.m_237115_(KEY_PREFIX + "preset_name"));
        name.m_94144_(presetName);
        name.m_94151_(s -> presetName = s);
        // Preset names are limited to 40 characters.
        name.m_94199_(40);
        line(name, new SpawnWidgets.Button(rx0 + iw() - 56, 0, 56, 16, Component.m_237115_(KEY_PREFIX + "preset_save"),
                this::savePreset));
        label(() -> Component.m_237115_(KEY_PREFIX + "preset_hint"), 2);

        // trader hook, only when its mod is present
        if (TraderHook.loaded()) {
            section("sec.trader");
            row(new SpawnWidgets.Button(rx0, 0, iw(), 16, Component.m_237115_(KEY_PREFIX + "trader"), () -> {
                // Position for the trader: the first planned spot, else a position derived from
                // the first context point, else BlockPos.f_121853_.
                BlockPos at = plan.spots().isEmpty()
                        ? (context.points().isEmpty() ? BlockPos.f_121853_ : context.points().get(0).m_7494_())
                        : plan.spots().get(0).blockPos();
                // A false result from TraderHook.open shows a 5-second message.
                if (!TraderHook.open(this, at)) {
                    statusLine = Component.m_237115_(KEY_PREFIX + "msg.trader_missing");
                    statusUntil = System.currentTimeMillis() + 5_000;
                }
            }));
        }
    }

    private Component planText() {
        // "Nothing planned" is shown only when nothing was requested and no spots exist. Otherwise
        // the text gives spot and invalid counts, with a capped note when the planner truncated
        // the plan.
        if (plan.requested() == 0 && plan.spots().isEmpty()) {
            return Component.m_237115_(KEY_PREFIX + "plan_none");
        }
        Component c = Component.m_237110_(KEY_PREFIX + "plan", plan.spots().size(), plan.invalid());
        return plan.truncated()
                ? c.m_6881_().m_130946_(" · ").m_7220_(Component.m_237115_(KEY_PREFIX + "plan_capped"))
                : c;
    }

    private void savePreset() {
        // A blank name falls back to the current type's name, or "preset" when the type cannot be
        // resolved; typed names are trimmed.
        String n = presetName.isBlank()
                ? (design().entityType() == null ? "preset" : design().entityType().m_20676_().getString())
                : presetName.trim();
        // Any exception from saving is caught and its message is shown; either outcome stays on
        // screen for 6 seconds.
        try {
            Path file = EntityPresets.save(n, mix, placement.count, placement.groupSize);
            statusLine = Component.m_237110_(KEY_PREFIX + "msg.preset_saved", file.getFileName().toString());
        } catch (Exception e) {
            statusLine = Component.m_237110_(KEY_PREFIX + "msg.preset_failed", e.getMessage());
        }
        statusUntil = System.currentTimeMillis() + 6_000;
    }

    // ---------------------------------------------------------------- parameter controls

    private void control(EntityParams.Param p) {
        Component label = p.name();
        switch (p.kind) {
            case TOGGLE -> {
                row(new SpawnWidgets.Toggle(rx0, 0, iw(), 16, label, () -> preview != null && p.bool(preview, eff()),
                        v -> { p.setBool(design().overlay, eff(), v); changed(false); }));
            }
            case CHOICE -> {
                List<EntityParams.Option> opts = p.options(preview);
                row(new SpawnWidgets.Cycle<>(rx0, 0, iw(), 16, label, opts,
                        () -> {
                            // An index below 0 gives the cycle a null current value.
                            int i = preview == null ? -1 : p.optionIndex(preview, eff());
                            return i < 0 ? null : opts.get(i);
                        },
                        v -> { p.set(design().overlay, eff(), v.value()); changed(false); },
                        EntityParams.Option::label, EntityParams.Option::color));
            }
            case INT -> {
                row(new SpawnWidgets.Stepper(rx0, 0, iw(), 16, label,
                        () -> preview == null ? 0 : (int) Math.round(p.number(preview, eff())),
                        v -> { p.setNumber(design().overlay, eff(), Mth.m_14045_(v, (int) p.min, (int) p.max)); changed(false); },
                        // size fields are shown one-based
                        v -> p.id.endsWith("_size") ? Integer.toString(v + 1) : Integer.toString(v)));
            }
            case FLOAT -> {
                row(new SpawnWidgets.Slider(rx0, 0, iw(), 16, label, p.min, p.max, p.step,
                        () -> preview == null ? 0 : p.number(preview, eff()),
                        v -> { p.setNumber(design().overlay, eff(), v); changed(false); },
                        // whole steps without decimals, fine steps with one or two
                        v -> p.step >= 1 ? Long.toString(Math.round(v.doubleValue()))
                                : String.format(Locale.ROOT, p.step >= 0.1 ? "%.1f" : "%.2f", v)));
            }
            case TEXT -> {
                SpawnWidgets.InkEditBox box = new SpawnWidgets.InkEditBox(rx0, 0, iw(), 16, label);
                box.m_94199_(64);
                // The preview is non-null here, because buildInspector returns early for the tabs
                // that call control when there is no preview.
                box.m_94144_(p.string(preview, eff()));
                // The responder runs on every text change, so each keystroke rebuilds the preview.
                box.m_94151_(s -> { p.set(design().overlay, eff(), StringTag.m_129297_(s)); changed(false); });
                row(box);
            }
            case ITEM -> {
                List<ItemStack> options = new ArrayList<>();
                for (EntityParams.Option o : p.options(preview)) {
                    // Option values that are not compound tags become f_41583_ entries.
                    options.add(o.value() instanceof CompoundTag c ? ItemStack.m_41712_(c) : ItemStack.f_41583_);
                }
                // the player's inventory items are offered as extra choices
                if (p.inventoryItems || p.id.equals("frame_item")) addInventory(options);
                row(new SpawnWidgets.ItemPicker(rx0, 0, iw(), 16, label, options,
                        () -> preview == null ? ItemStack.f_41583_ : p.item(preview, eff()),
                        s -> { p.setItem(design().overlay, eff(), s); changed(false); },
                        Component.m_237115_(KEY_PREFIX + "opt.none")));
            }
        }
    }

    /** Adds a single copy of every item in the player's inventory that is not among the options yet */
    private static void addInventory(List<ItemStack> options) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // Items are de-duplicated by registry id, so two stacks of the same item with different
        // NBT yield one option; each added stack is a copy with count 1.
        Set<String> seen = new LinkedHashSet<>();
        for (ItemStack o : options) seen.add(BuiltInRegistries.f_257033_.m_7981_(o.m_41720_()).toString());
        Inventory inv = mc.f_91074_.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41619_()) continue;
            if (seen.add(BuiltInRegistries.f_257033_.m_7981_(s.m_41720_()).toString())) {
                ItemStack one = s.m_41777_();
                one.m_41764_(1);
                options.add(one);
            }
        }
    }

    /**
     * Sorted NBT keys of the preview that no parameter claims and that are not excluded,
     * either only the variant-like ones or only the others.
     */
    private List<String> genericKeys(boolean variantsOnly) {
        List<String> keys = new ArrayList<>();
        // Without a preview there is nothing to list.
        if (preview == null) return keys;
        Set<String> claimed = EntityParams.allowedKeys(preview);
        CompoundTag eff = eff();
        for (String key : eff.m_128431_().stream().sorted().toList()) {
            if (claimed.contains(key)) continue;
            // Besides EntityDesign.NEVER, these keys never get a generic or raw editor.
            if (EntityDesign.NEVER.contains(key) || key.equals("ForgeData") || key.equals("Health")
                    || key.equals("AbsorptionAmount") || key.equals("Fire") || key.equals("Air")
                    || key.equals("TicksFrozen")) continue;
            boolean variant = EntityParams.isGenericVariantKey(preview, key, eff.m_128423_(key));
            // The flag selects which half of the partition to return: variant-like keys for TRAITS
            // and the rest for the raw section.
            if (variantsOnly == variant) keys.add(key);
        }
        return keys;
    }

    private void genericControl(String key) {
        Tag v = eff().m_128423_(key);
        Component label = Component.m_237113_(EntityParams.pretty(key));
        // Numeric tags get a stepper over the rounded value. Writes keep the original tag type
        // through convert and turn negatives into 0; for example, a float 1.5 shows 2, and
        // stepping to 3 writes a float 3.0.
        if (v instanceof NumericTag) {
            int type = v.m_7060_();
            row(new SpawnWidgets.Stepper(rx0, 0, iw(), 16, label,
                    () -> (int) Math.round(EntityDesign.numOf(eff().m_128423_(key))),
                    n -> { design().overlay.m_128365_(key, convert(IntTag.m_128679_(Math.max(0, n)), type)); changed(false); },
                    Integer::toString));
            return;
        }
        // ids found in a known registry get a cycle over that registry's values instead of a text field
        ResourceLocation rl = ResourceLocation.m_135820_(v.m_7916_());
        // A null parse result skips the registry lookup.
        List<String> registry = rl == null ? List.of() : registryValues(rl);
        if (!registry.isEmpty()) {
            row(new SpawnWidgets.Cycle<>(rx0, 0, iw(), 16, label, registry,
                    () -> eff().m_128461_(key),
                    s -> { design().overlay.m_128359_(key, s); changed(false); },
                    s -> Component.m_237113_(EntityParams.pretty(s)), s -> 0));
            return;
        }
        SpawnWidgets.InkEditBox box = new SpawnWidgets.InkEditBox(rx0, 0, iw(), 16, label);
        box.m_94199_(128);
        box.m_94144_(v.m_7916_());
        // Text edits write a string tag, whatever the tag type was before.
        box.m_94151_(s -> { design().overlay.m_128359_(key, s); changed(false); });
        row(box);
    }

    /** Converts a number to the numeric tag type with the given id */
    private static Tag convert(Tag v, int type) {
        // The number is cast to the type chosen by its NBT type id, so it can wrap: 300 written to
        // a byte key becomes 44.
        double n = EntityDesign.numOf(v);
        return switch (type) {
            case 1 -> ByteTag.m_128266_((byte) n);
            case 2 -> ShortTag.m_129258_((short) n);
            case 4 -> LongTag.m_128882_((long) n);
            case 5 -> FloatTag.m_128566_((float) n);
            case 6 -> DoubleTag.m_128500_(n);
            default -> IntTag.m_128679_((int) n);
        };
    }

    /** The sorted ids of the first client-side registry with at most 300 entries that contains the given id. */
    private static List<String> registryValues(ResourceLocation id) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return List.of();
        // Registries are checked in the order the level's registry access lists them, and the
        // first match wins.
        for (RegistryAccess.RegistryEntry<?> entry : mc.f_91073_.m_9598_().m_206193_().toList()) {
            Registry<?> r = entry.f_206234_();
            if (r.m_7804_(id) && r.m_13562_() <= 300) {
                return r.m_6566_().stream().map(ResourceLocation::toString).sorted().toList();
            }
        }
        return List.of();
    }

    /** Raw SNBT editing of a single key. */
    private void rawControl(String key) {
        SpawnWidgets.InkEditBox box = new SpawnWidgets.InkEditBox(rx0, 0, iw(), 16, Component.m_237113_(key));
        box.m_94199_(2048);
        Tag v = eff().m_128423_(key);
        // Shows "key: value" in SNBT, or "key: " when the key is absent.
        box.m_94144_(key + ": " + (v == null ? "" : v.toString()));
        box.m_94151_(s -> {
            try {
                // The text is wrapped in braces and parsed as a compound, so a renamed key or
                // extra comma-separated pairs are all written into the overlay; the old key stays
                // in place.
                CompoundTag parsed = TagParser.m_129359_("{" + s + "}");
                for (String k : parsed.m_128431_()) design().overlay.m_128365_(k, parsed.m_128423_(k));
                changed(false);
            } catch (Exception ignored) {
                // input that does not parse yet is ignored
            }
        });
        row(box);
    }

    /**
     * Positions every inspector widget from its stored offset minus the tab's scroll, and shows
     * only widgets that fit entirely in the view.
     */
    private void layoutInspector() {
        int viewH = by1 - inspTop;
        double max = Math.max(0, inspectorHeight - viewH);
        int t = state.tab.ordinal();
        // For example, 420 px of content in a 300 px view allows at most 120 px of scroll.
        tabScroll[t] = Mth.m_14008_(tabScroll[t], 0, max);
        for (int i = 0; i < inspector.size(); i++) {
            AbstractWidget w = inspector.get(i);
            int y = inspTop + inspectorY.get(i) - (int) tabScroll[t];
            // Edit boxes are moved with their own moveTo and counted as 16 px tall, as in row and
            // line.
            if (w instanceof SpawnWidgets.InkEditBox box) box.moveTo(y);
            else w.m_253211_(y);
            int h = w instanceof SpawnWidgets.InkEditBox ? 16 : w.m_93694_();
            w.f_93624_ = y >= inspTop && y + h <= by1;
        }
    }

    // ---------------------------------------------------------------- input

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Over the inspector, one wheel notch scrolls 24 px, unless m_96638_ is true; over the
        // catalogue it scrolls one 18 px row.
        if (mx >= rx0 && mx < rx1 && my >= inspTop && my < by1 && !m_96638_()) {
            tabScroll[state.tab.ordinal()] -= delta * 24;
            layoutInspector();
            return true;
        }
        if (mx >= lx0 && mx < lx1 && my >= listTop && my < by1) {
            pickerScroll = Mth.m_14008_(pickerScroll - delta * 18, 0, Math.max(0, pickerRows.size() * 18 - (by1 - listTop)));
            return true;
        }
        if (inPreview(mx, my)) {
            // Zoom steps multiply by 1.12 or by 0.89285713 (about 1/1.12), with bounds 0.35 and 4;
            // for example, 1 becomes 1.12 and then 1.2544, and one step back returns to 1.12.
            zoom = Mth.m_14036_(zoom * (delta > 0 ? 1.12f : 0.89285713f), 0.35f, 4f);
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    private boolean inPreview(double mx, double my) {
        // The bottom 28 px below the viewport hold the swatch row and the status line, so they are
        // not part of the preview.
        return mx >= cx0 && mx < cx1 && my >= by0 && my < previewBottom();
    }

    private int previewBottom() {
        return by1 - 28;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Widgets get the click first, so buttons and fields take precedence over list rows,
        // swatches and dragging.
        if (super.m_6375_(mx, my, button)) return true;
        if (button == 0 && mx >= lx0 && mx < lx1 && my >= listTop && my < by1) {
            // Rows are 18 px tall. For example, with listTop 74, a click at y 110 and 20 px of
            // scroll gives (36+20)/18 = row 3.
            int index = (int) ((my - listTop + pickerScroll) / 18);
            if (index >= 0 && index < pickerRows.size()) {
                SpawnWidgets.click(1.2f);
                Object row = pickerRows.get(index);
                if (row instanceof EntityType<?> t) selectType(t);
                else if (row instanceof EntityPresets.Preset p) loadPreset(p);
                return true;
            }
        }
        // Swatches are tested before the viewport drag, although they lie below the preview area
        // anyway.
        if (button == 0 && swatchClick(mx, my)) return true;
        if (inPreview(mx, my) && button == 0) {
            long now = System.currentTimeMillis();
            // double-click resets the view
            if (now - lastClick < 300) {
                yaw = 200f;
                pitch = 18f;
                zoom = 1f;
            }
            lastClick = now;
            dragging = true;
            m_7522_(null);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (dragging) {
            // Yaw turns 1.2 degrees per pixel without bounds; pitch turns 0.8 per pixel with
            // bounds -30 and 85.
            yaw += (float) dx * 1.2f;
            pitch = Mth.m_14036_(pitch + (float) dy * 0.8f, -30f, 85f);
            return true;
        }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // Any button release ends dragging.
        dragging = false;
        return super.m_6348_(mx, my, button);
    }

    // ---------------------------------------------------------------- render

    @Nullable
    private EntityParams.Param primary() {
        if (preview == null) return null;
        // the first primary choice parameter drives the swatch bar
        for (EntityParams.Param p : EntityParams.forEntity(preview)) {
            // Only a CHOICE parameter marked primary can drive the swatch bar; the first one found
            // is used.
            if (p.primary && p.kind == EntityParams.Kind.CHOICE) return p;
        }
        return null;
    }

    private List<EntityParams.Option> swatches(EntityParams.Param p) {
        List<EntityParams.Option> out = new ArrayList<>();
        // Options with colour 0 are left out, so swatch indices can differ from option indices.
        for (EntityParams.Option o : p.options(preview)) if (o.color() != 0) out.add(o);
        return out;
    }

    private int swatchSize(int n) {
        // Each swatch gets its share of the width minus 1 px for spacing, with bounds 6 and 12;
        // for example, 185 px and 10 swatches give 177/10-1 = 16, reduced to 12.
        return Mth.m_14045_((cx1 - cx0 - 8) / Math.max(1, n) - 1, 6, 12);
    }

    private boolean swatchClick(double mx, double my) {
        EntityParams.Param p = primary();
        if (p == null) return false;
        List<EntityParams.Option> sw = swatches(p);
        // This geometry must match renderSwatches exactly, or clicks would land on different
        // swatches than the ones drawn.
        int s = swatchSize(sw.size());
        int total = sw.size() * (s + 1);
        int x = (cx0 + cx1 - total) / 2;
        int y = previewBottom() + 4;
        if (my < y || my >= y + s) return false;
        int i = (int) ((mx - x) / (s + 1));
        if (mx < x || i < 0 || i >= sw.size()) return false;
        // The value passed to SpawnWidgets.click rises by 0.02 per swatch index.
        SpawnWidgets.click(1.3f + i * 0.02f);
        // The swatch option's own value is written, not its index, so the gaps left by colourless
        // options do not matter.
        p.set(design().overlay, eff(), sw.get(i).value());
        changed(false);
        return true;
    }

    @Override
    public void m_280273_(GuiGraphics g) {
        BlueprintStyle.paper(g, 0, 0, f_96543_, f_96544_, 12);
        BlueprintStyle.frame(g, 2, 2, f_96543_ - 4, f_96544_ - 4);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Drawing order: background and title, catalogue, preview, then the viewport overlay, the
        // inspector backing, the widgets, and finally the swatches with their tooltips on top.
        m_280273_(g);
        Font font = f_96547_;
        BlueprintStyle.stamp(g, font, m_96636_(), 8, 8, BlueprintStyle.INK);

        // catalogue
        g.m_280509_(lx0, listTop, lx1, by1, 0x400C2B52);
        g.m_280637_(lx0, listTop, lx1 - lx0, by1 - listTop, 0x70FFFFFF);
        renderPicker(g, mouseX, mouseY);

        // viewport
        int pb = previewBottom();
        g.m_280509_(cx0, by0, cx1, pb, BlueprintStyle.PAPER_DARK);
        if (preview != null) {
            EntityPreview.render(g, preview, cx0 + 1, by0 + 1, cx1 - 1, pb - 1,
                    yaw, pitch, zoom, true, partialTick);
        }
        // Everything up to the matching m_85849_ call is drawn at a z offset of 1500, so the frame
        // and texts land above the 3D preview.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 1500);
        BlueprintStyle.frame(g, cx0, by0, cx1 - cx0, pb - by0);
        if (preview != null) {
            Component name = preview.m_6095_().m_20676_();
            BlueprintWidgets.fitLabel(g, font, name.getString(), cx0 + 6, by0 + 6,
                    cx1 - cx0 - 12, BlueprintStyle.INK);
            String id = EntityCatalog.id(preview.m_6095_()).toString();
            BlueprintWidgets.fitLabel(g, font, id, cx0 + 6, by0 + 16, cx1 - cx0 - 12, BlueprintStyle.INK_FAINT);
            if (mix.size() > 1) {
                String mixText = (state.current + 1) + "/" + mix.size();
                g.m_280056_(font, mixText, cx1 - 6 - font.m_92895_(mixText), by0 + 6, BlueprintStyle.ACCENT, false);
            }
        } else {
            g.m_280653_(font, Component.m_237115_(KEY_PREFIX + "no_preview"), (cx0 + cx1) / 2, (by0 + pb) / 2, BlueprintStyle.INK_DIM);
        }
        // The last status or action message shows in the accent colour until statusUntil; after
        // that the hint text appears in a faint colour.
        Component status = System.currentTimeMillis() < statusUntil
                ? statusLine
                : Component.m_237115_(KEY_PREFIX + "hint");
        int lineColor = System.currentTimeMillis() < statusUntil ? BlueprintStyle.ACCENT : BlueprintStyle.INK_FAINT;
        BlueprintWidgets.fitLabel(g, font, status.getString(), cx0, by1 - 9, cx1 - cx0, lineColor);
        // When spawning is not allowed, a banner shows the server's message, or a default text
        // when that message is empty.
        if (!status().allowed()) {
            Component denied = status().message().getString().isEmpty()
                    ? Component.m_237115_(KEY_PREFIX + "msg.denied")
                    : status().message();
            BlueprintWidgets.fitLabel(g, font, denied.getString(), cx0 + 6, pb - 12, cx1 - cx0 - 12, BlueprintStyle.ALERT);
        }
        g.m_280168_().m_85849_();

        // inspector frame, scrollbar
        g.m_280509_(rx0 - 2, inspTop - 2, rx1, by1, 0x300C2B52);
        int viewH = by1 - inspTop;
        if (inspectorHeight > viewH) {
            // For example, a 300 px view over 600 px of content gives a 150 px bar, and 150 px of
            // scroll puts the bar 75 px down.
            int barH = Math.max(12, viewH * viewH / inspectorHeight);
            int barY = inspTop + (int) ((viewH - barH) * tabScroll[state.tab.ordinal()] / Math.max(1, inspectorHeight - viewH));
            g.m_280509_(rx1 - 3, barY, rx1 - 1, barY + barH, 0x90FFFFFF);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
        renderSwatches(g, mouseX, mouseY);
    }

    private void renderPicker(GuiGraphics g, int mouseX, int mouseY) {
        // The scissor keeps rows drawn past the list edges clipped; rows entirely outside the list
        // are skipped.
        g.m_280588_(lx0 + 1, listTop + 1, lx1 - 1, by1 - 1);
        Font font = f_96547_;
        EntityType<?> current = design().entityType();
        for (int i = 0; i < pickerRows.size(); i++) {
            int y = listTop + 1 + i * 18 - (int) pickerScroll;
            if (y + 18 < listTop || y > by1) continue;
            Object row = pickerRows.get(i);
            boolean hot = mouseX >= lx0 && mouseX < lx1 && mouseY >= Math.max(y, listTop) && mouseY < y + 18 && mouseY < by1;
            // Selection compares by identity with the current type, so preset rows are never drawn
            // as selected.
            boolean selected = row == current;
            if (selected) g.m_280509_(lx0 + 1, y, lx1 - 1, y + 18, 0x60F2C14E);
            else if (hot) g.m_280509_(lx0 + 1, y, lx1 - 1, y + 18, 0x30FFFFFF);
            String name;
            if (row instanceof EntityType<?> t) {
                ItemStack icon = EntityCatalog.icon(t);
                if (!icon.m_41619_()) g.m_280480_(icon, lx0 + 3, y + 1);
                else g.m_280637_(lx0 + 4, y + 2, 14, 14, BlueprintStyle.INK_FAINT);
                name = t.m_20676_().getString();
                // modded entries say where they come from
                if (!EntityCatalog.id(t).m_135827_().equals("minecraft")) {
                    String ns = EntityCatalog.id(t).m_135827_();
                    g.m_280056_(font, font.m_92834_(ns, 60), lx1 - 4 - Math.min(60, font.m_92895_(ns)), y + 5, BlueprintStyle.INK_FAINT, false);
                }
            } else {
                EntityPresets.Preset p = (EntityPresets.Preset) row;
                // A preset row's icon comes from the entity type of its first entry.
                EntityType<?> t = p.entries().get(0).entityType();
                ItemStack icon = t == null ? ItemStack.f_41583_ : EntityCatalog.icon(t);
                if (!icon.m_41619_()) g.m_280480_(icon, lx0 + 3, y + 1);
                name = (p.builtIn() ? "★ " : "") + p.displayName(lang());
            }
            BlueprintWidgets.fitLabel(g, font, name, lx0 + 22, y + 5, lx1 - lx0 - 26,
                    selected ? BlueprintStyle.ACCENT : BlueprintStyle.INK);
        }
        if (pickerRows.isEmpty()) {
            g.m_280614_(font, Component.m_237115_(KEY_PREFIX + "empty_list"), lx0 + 6, listTop + 6, BlueprintStyle.INK_DIM, false);
        }
        g.m_280618_();
        // scrollbar
        int viewH = by1 - listTop;
        int total = pickerRows.size() * 18;
        if (total > viewH) {
            int barH = Math.max(12, viewH * viewH / total);
            int barY = listTop + (int) ((viewH - barH) * pickerScroll / Math.max(1, total - viewH));
            g.m_280509_(lx1 - 3, barY, lx1 - 1, barY + barH, 0x90FFFFFF);
        }
    }

    private void renderSwatches(GuiGraphics g, int mouseX, int mouseY) {
        EntityParams.Param p = primary();
        if (p == null) return;
        List<EntityParams.Option> sw = swatches(p);
        if (sw.isEmpty()) return;
        int s = swatchSize(sw.size());
        int total = sw.size() * (s + 1);
        int x = (cx0 + cx1 - total) / 2;
        int y = previewBottom() + 4;
        // The current option is found among all options and compared by identity with each swatch,
        // because swatch and option indices can differ.
        int current = p.optionIndex(preview, eff());
        EntityParams.Option currentOpt = current >= 0 ? p.options(preview).get(current) : null;
        for (int i = 0; i < sw.size(); i++) {
            EntityParams.Option o = sw.get(i);
            int sx = x + i * (s + 1);
            g.m_280509_(sx, y, sx + s, y + s, o.color());
            boolean on = o == currentOpt;
            boolean hot = mouseX >= sx && mouseX < sx + s && mouseY >= y && mouseY < y + s;
            // The selected swatch gets a 1 px larger ring in the accent colour; a hovered one gets
            // the ink colour.
            g.m_280637_(sx - (on ? 1 : 0), y - (on ? 1 : 0), s + (on ? 2 : 0), s + (on ? 2 : 0),
                    on ? BlueprintStyle.ACCENT : (hot ? BlueprintStyle.INK : 0x60FFFFFF));
            if (hot) g.m_280557_(f_96547_, o.label(), mouseX, mouseY);
        }
    }

    // ---------------------------------------------------------------- test hooks

    /** Opens the studio like {@link #open} and returns it, for UI tests. */
    public static EntityDesignerScreen uiTestOpen(@Nullable Screen parent, @Nullable SpawnContext context) {
        open(parent, context);
        // Assumes open has already made the new screen current before the cast.
        return (EntityDesignerScreen) Minecraft.m_91087_().f_91080_;
    }

    public void uiTestSelect(String typeId) {
        // An unknown id is ignored.
        EntityType<?> t = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(typeId));
        if (t != null) selectType(t);
    }

    public void uiTestTab(String tab) {
        // The name must match a Tab constant exactly, otherwise valueOf throws
        // IllegalArgumentException.
        state.tab = Tab.valueOf(tab);
        rebuild();
    }

    public void uiTestCategory(String cat) {
        state.cat = Cat.valueOf(cat);
        pickerScroll = 0;
        rebuild();
    }

    public void uiTestSet(String paramId, Object value) {
        EntityParams.Param p = EntityParams.byId(paramId);
        if (p == null || preview == null) return;
        CompoundTag eff = eff();
        // Dispatch by value type: a Boolean goes to setBool, a Number becomes an int tag for
        // CHOICE parameters or goes to setNumber otherwise, "item:" plus an id becomes an item
        // stack, and anything else is stored as a string tag.
        if (value instanceof Boolean b) p.setBool(design().overlay, eff, b);
        else if (value instanceof Number n && p.kind == EntityParams.Kind.CHOICE) {
            p.set(design().overlay, eff, IntTag.m_128679_(n.intValue()));
        } else if (value instanceof Number n) {
            p.setNumber(design().overlay, eff, n.doubleValue());
        } else if (value instanceof String s && s.startsWith("item:")) {
            p.setItem(design().overlay, eff, new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(s.substring(5)))));
        } else {
            p.set(design().overlay, eff, StringTag.m_129297_(String.valueOf(value)));
        }
        changed(true);
    }

    /** Adds an infinite effect, like the inspector's add button. */
    public void uiTestEffect(String effectId, int amplifier) {
        MobEffect effect = BuiltInRegistries.f_256974_.m_7745_(new ResourceLocation(effectId));
        // An effect id that yields null is ignored.
        if (effect == null) return;
        List<MobEffectInstance> list = new ArrayList<>(EntityParams.effects(eff()));
        list.add(new MobEffectInstance(effect, -1, amplifier));
        EntityParams.setEffects(design().overlay, list);
        changed(true);
    }

    /**
     * Sets the view directly, without the bounds that dragging and the wheel apply.
     */
    public void uiTestView(float newYaw, float newPitch, float newZoom) {
        yaw = newYaw;
        pitch = newPitch;
        zoom = newZoom;
    }

    public void uiTestPreset(String id) {
        // Every preset with the id is loaded in turn, so with duplicate ids the last one wins.
        for (EntityPresets.Preset p : EntityPresets.all()) if (p.id().equals(id)) loadPreset(p);
    }

    public void uiTestPlacement(String mode, int count, int groupSize) {
        // Values bypass the inspector's bounds; an unknown mode name makes valueOf throw.
        placement.mode = SpawnPlacement.Mode.valueOf(mode);
        placement.count = count;
        placement.groupSize = groupSize;
        planDirty = true;
        rebuild();
    }

    public void uiTestScroll(double amount) {
        // layoutInspector then keeps the offset within the valid range.
        tabScroll[state.tab.ordinal()] = amount;
        layoutInspector();
    }

    public void uiTestSpawn() {
        // replan now instead of waiting for the next tick
        replan();
        spawn();
    }

    /** Summary of the studio state for UI tests. */
    public String uiTestInfo() {
        // A single line of state; for example, "spots=3/5" means 3 planned of 5 requested.
        return "type=" + design().type
                + " tab=" + state.tab
                + " overlay=" + design().overlay
                + " spots=" + plan.spots().size() + "/" + plan.requested()
                + " invalid=" + plan.invalid()
                + " rows=" + inspector.size()
                + " h=" + inspectorHeight;
    }

    /** Whether the Unicorn Wand mod is loaded. */
    static boolean unicornLoaded() {
        // ModList.get() is checked for null before asking whether the mod id is loaded.
        return ModList.get() != null && ModList.get().isLoaded("unicornwand");
    }
}
