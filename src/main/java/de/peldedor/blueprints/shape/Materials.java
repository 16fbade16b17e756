/*
 * Resolves the blocks a plan is built from. Each material role maps to a Palette of a full block
 * item plus optional stair and slab items, and each PlannedBlock is turned into an item and an
 * oriented BlockState. Building-shaped plans take their roles from a rule set, with overrides and
 * a style palette; other plans use the fixed roles "a" and "b". Missing stair or slab items are
 * derived by trying name roots of the full block against the item registry. The static orient and
 * wood-name helpers are also used by placement code such as ManualOrientation.
 */
package de.peldedor.blueprints.shape;

import de.peldedor.blueprints.grammar.RuleSet;
import de.peldedor.blueprints.grammar.RuleSetLibrary;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Die aufgeloesten Materialien eines Plans, nach Rollen. Fehlt eine gewaehlte
 * Treppen- oder Plattenvariante, wird sie aus dem Namen des vollen Materials
 * abgeleitet — bleibt eine Variante fehlend, bleibt der Block voll.
 */
public final class Materials {

    /**
     * Appended to a role id to form the override keys for a chosen stair or slab; role "wall", for
     * example, reads "wall.stairs" and "wall.slab".
     */
    public static final String STAIRS_SUFFIX = ".stairs";
    public static final String SLAB_SUFFIX = ".slab";

    /**
     * Each variant pairs the name suffix tried by derive with the block class an item must have to
     * count as that variant.
     */
    public enum Variant {
        STAIRS("_stairs", StairBlock.class),
        SLAB("_slab", SlabBlock.class);

        private final String suffix;
        private final Class<? extends Block> type;

        Variant(String suffix, Class<? extends Block> type) {
            this.suffix = suffix;
            this.type = type;
        }

        public boolean matches(@Nullable BlockItem item) {
            return item != null && type.isInstance(item.m_40614_());
        }
    }

    /** Volles Material mit optionaler Treppe und Platte. Ohne Stufe/Platte wird der Block zum Ganzen. */
    public record Palette(BlockItem full, @Nullable BlockItem stair, @Nullable BlockItem slab) {}

    /**
     * Insertion order matters: palette() gives unknown roles the first entry, which is role "a"
     * for fixed plans and the first rule-set slot otherwise.
     */
    private final Map<String, Palette> palettes = new LinkedHashMap<>();

    /** Rollen "a" und "b". */
    public Materials(Palette a, Palette b) {
        palettes.put("a", a);
        palettes.put("b", b);
    }

    private Materials() {}

    /** Null, wenn Material A oder die Regelmenge des Plans fehlt. */
    @Nullable
    public static Materials of(Plan plan) {
        // A building plan returns null when its rule set id is unset or the library lacks it; a
        // missing style only drops the style palette.
        if (plan.shape == Plan.Shape.BUILDING) {
            RuleSet rules = plan.ruleSet == null ? null : RuleSetLibrary.get(plan.ruleSet);
            return rules == null ? null
                    : of(rules, plan.materialOverrides,
                    plan.style == null ? null : RuleSetLibrary.get(plan.style));
        }
        BlockItem fullA = blockItem(plan.materialA);
        if (fullA == null) return null;
        // Picked stair and slab ids are used only if they resolve to the right block class;
        // otherwise a name is derived from materialA.
        Palette a = new Palette(fullA, variant(plan.stairA, plan.materialA, Variant.STAIRS),
                variant(plan.slabA, plan.materialA, Variant.SLAB));
        BlockItem fullB = plan.materialB != null ? blockItem(plan.materialB) : null;
        // If materialB is unset or does not resolve, role "b" reuses full A. Its own stairB or
        // slabB pick is still honoured, deriving from materialA; otherwise it shares A's variants.
        if (fullB == null) {
            // Ohne Material B nutzt Rolle "b" Material A
            return new Materials(a, new Palette(fullA,
                    plan.stairB != null ? variant(plan.stairB, plan.materialA, Variant.STAIRS) : a.stair(),
                    plan.slabB != null ? variant(plan.slabB, plan.materialA, Variant.SLAB) : a.slab()));
        }
        Palette b = new Palette(fullB, variant(plan.stairB, plan.materialB, Variant.STAIRS),
                variant(plan.slabB, plan.materialB, Variant.SLAB));
        return new Materials(a, b);
    }

    /**
     * Jede Materialrolle der Regelmenge bekommt ihre Palette: Wahl vor Stil
     * vor Standard.
     */
    public static Materials of(RuleSet rules, Map<String, ResourceLocation> overrides,
            @Nullable RuleSet entireStyle) {
        Materials materials = new Materials();
        Map<String, ResourceLocation> palette = entireStyle != null && entireStyle.style() != null
                ? entireStyle.style().palette() : Map.of();
        for (RuleSet.MaterialSlot slot : rules.materials().values()) {
            ResourceLocation full = overrides.get(slot.id());
            // Each stage runs only if the previous id resolves to no block item, so a bad override
            // falls through to the style and then to the slot default.
            if (blockItem(full) == null) full = palette.get(slot.id());
            if (blockItem(full) == null) full = slot.defaultBlock();
            BlockItem fullItem = blockItem(full);
            // If even the default fails, the full item becomes Items.f_41905_, but variant
            // derivation below still starts from the id held in full.
            if (fullItem == null) fullItem = (BlockItem) Items.f_41905_;
            // Variants exist only for slots that declare stairs or slabs; otherwise the palette
            // holds null and itemFor returns the full item.
            materials.palettes.put(slot.id(), new Palette(fullItem,
                    slot.stairs() ? variant(overrides.get(slot.id() + STAIRS_SUFFIX), full,
                            Variant.STAIRS) : null,
                    slot.slabs() ? variant(overrides.get(slot.id() + SLAB_SUFFIX), full,
                            Variant.SLAB) : null));
        }
        return materials;
    }

    public Palette palette(String role) {
        Palette palette = palettes.get(role);
        // There are three outcomes: the role's own palette, the first inserted palette, or, when
        // the map is empty, a fresh palette of Items.f_41905_ with no variants.
        return palette != null ? palette
                // Unbekannte Rollen folgen der ersten
                : palettes.isEmpty() ? new Palette(
                        (BlockItem) Items.f_41905_, null, null)
                        : palettes.values().iterator().next();
    }

    /** Das Block-Item der Position. */
    public BlockItem itemFor(PlannedBlock planned) {
        // Deko: ausser bei Rolle "deco" die Holzart aus der Palette der Rolle uebernehmen
        if (planned.decoState() != null) {
            BlockState state = planned.decoState();
            // For roles other than "deco", a wood-prefixed template such as oak_door paired with
            // spruce_planks becomes spruce_door. If that block or its block item is missing, the
            // deco block's own carrier item is used.
            if (!"deco".equals(planned.role())) {
                Block sibling = woodVariant(
                        state.m_60734_(), palette(planned.role()).full());
                if (sibling != null && sibling.m_5456_() instanceof BlockItem item) return item;
            }
            return carrier(state);
        }
        Palette palette = palette(planned.role());
        // A STAIR or SLAB position whose palette lacks that variant gets the full item, so the
        // block is placed whole.
        BlockItem variant = switch (planned.kind()) {
            case STAIR -> palette.stair();
            case SLAB -> palette.slab();
            default -> null;
        };
        if (variant != null) return variant;
        // An IronBarsBlock full material on a FULL position is swapped for the item whose path has
        // "_pane" cut off, so glass_pane gives glass; failing that, Items.f_41904_ is returned.
        if (planned.kind() == PlannedBlock.Kind.FULL
                && palette.full().m_40614_() instanceof IronBarsBlock) {
            // Scheibe als volles Material: den Block ohne "_pane" nehmen
            ResourceLocation id =
                    ForgeRegistries.ITEMS.getKey(palette.full());
            BlockItem glass = id != null && id.m_135815_().endsWith("_pane")
                    ? blockItem(new ResourceLocation(id.m_135827_(),
                            id.m_135815_().substring(0, id.m_135815_().length() - "_pane".length())))
                    : null;
            return glass != null ? glass : (BlockItem) Items.f_41904_;
        }
        return palette.full();
    }

    /** Das Traeger-Item eines Deko-Zustands; Blumentoepfe ohne eigenes Item werden zum Topf. */
    private static BlockItem carrier(BlockState state) {
        // Reached by any block whose m_5456_ is not a BlockItem: FlowerPotBlock states get
        // Items.f_42618_, and every other block gets Items.f_41905_.
        if (state.m_60734_().m_5456_() instanceof BlockItem item) return item;
        return state.m_60734_() instanceof FlowerPotBlock
                ? (BlockItem) Items.f_42618_
                : (BlockItem) Items.f_41905_;
    }

    /**
     * Der Zustand, den der Block beim Setzen tragen muss: nach Plan
     * ausgerichtet, bei Deko gleicher Blockklasse im Block des Items.
     */
    public static BlockState stateFor(
            PlannedBlock planned, @Nullable BlockItem item) {
        if (planned.decoState() != null) {
            BlockState state = planned.decoState();
            // The deco state is moved onto the item's block only when that block differs but has
            // exactly the same class, so m_152465_ can carry the deco state over. Role "deco"
            // always keeps the planned state.
            if (!"deco".equals(planned.role()) && item != null
                    && item.m_40614_() != planned.decoState().m_60734_()
                    && item.m_40614_().getClass() == planned.decoState().m_60734_().getClass()) {
                return item.m_40614_().m_152465_(planned.decoState());
            }
            return state;
        }
        // Non-deco positions start from the m_49966_ state of the item's block, or of
        // Blocks.f_50069_ when no item is given, and are then oriented.
        BlockState state =
                (item != null ? item.m_40614_() : Blocks.f_50069_)
                .m_49966_();
        return orient(planned, state);
    }

    /** Stellt die Ausrichtung des Plans auf den Block. */
    public static BlockState orient(
            PlannedBlock planned, BlockState state) {
        Block raw = state.m_60734_();
        // Each case returns only when the block has the matching type; otherwise the case ends and
        // the unchanged state is returned at the bottom.
        switch (planned.kind()) {
            case STAIR -> {
                if (raw instanceof StairBlock) {
                    return state
                            .m_61124_(StairBlock.f_56841_,
                                    planned.facing())
                            .m_61124_(StairBlock.f_56842_,
                                    planned.top() ? Half.TOP
                                            : Half.BOTTOM);
                }
            }
            case SLAB -> {
                // Double slabs are left as they are, so orientation never turns one into a half
                // slab.
                if (raw instanceof SlabBlock
                        && state.m_61143_(SlabBlock.f_56353_)
                                != SlabType.DOUBLE) {
                    return state.m_61124_(SlabBlock.f_56353_,
                            planned.top() ? SlabType.TOP
                                    : SlabType.BOTTOM);
                }
            }
            case PANE -> {
                if (raw instanceof IronBarsBlock) {
                    // Die Scheibe verlaeuft quer zur Blickrichtung
                    boolean alongX = planned.facing().m_122434_()
                            == Direction.Axis.Z;
                    return state
                            .m_61124_(IronBarsBlock.f_52310_, alongX)
                            .m_61124_(IronBarsBlock.f_52312_, alongX)
                            .m_61124_(IronBarsBlock.f_52309_, !alongX)
                            .m_61124_(IronBarsBlock.f_52311_, !alongX);
                }
            }
            case DOOR -> {
                // The half comes from planned.top(), and the hinge is RIGHT when planned.flip() is
                // set and LEFT otherwise.
                if (raw instanceof DoorBlock) {
                    // Die Tuer zeigt entgegen der Planrichtung
                    return state
                            .m_61124_(DoorBlock.f_52726_,
                                    planned.facing().m_122424_())
                            .m_61124_(DoorBlock.f_52730_,
                                    planned.top()
                                            ? DoubleBlockHalf.UPPER
                                            : DoubleBlockHalf.LOWER)
                            .m_61124_(DoorBlock.f_52728_,
                                    planned.flip()
                                            ? DoorHingeSide.RIGHT
                                            : DoorHingeSide.LEFT);
                }
            }
            case LOG -> {
                // The axis is that of the planned facing, so a planned EAST gives the X axis.
                if (state.m_61138_(BlockStateProperties.f_61365_)) {
                    return state.m_61124_(BlockStateProperties.f_61365_, planned.facing().m_122434_());
                }
            }
            default -> {}
        }
        return state;
    }

    @Nullable
    private static BlockItem variant(@Nullable ResourceLocation picked,
            @Nullable ResourceLocation full, Variant variant) {
        // A picked id wins only if it names an item of the variant's block class. Otherwise, or
        // when nothing was picked, a name is derived from the full block.
        BlockItem item = blockItem(picked);
        if (variant.matches(item)) return item;
        ResourceLocation derived = derive(full, variant);
        return derived == null ? null : blockItem(derived);
    }

    @Nullable
    public static ResourceLocation derive(@Nullable ResourceLocation full, Variant variant) {
        if (full == null) return null;
        String path = full.m_135815_();
        // Roots are tried in order, all in the full block's namespace. For oak_planks they are
        // oak_planks, oak (without "_planks"), oak_plank (without "s") and oak again from
        // woodName, giving oak_planks_stairs, oak_stairs and so on.
        List<String> roots = new ArrayList<>();
        roots.add(path);
        strip(roots, path, "_planks");
        strip(roots, path, "_block");
        strip(roots, path, "s");
        // Holzname, etwa stripped_dark_oak_log → dark_oak
        String wood = woodName(path);
        if (wood != null) roots.add(wood);
        for (String root : roots) {
            ResourceLocation candidate =
                    new ResourceLocation(full.m_135827_(), root + variant.suffix);
            // The first candidate that resolves to an item of the right class wins; null means no
            // variant, so the block stays full.
            if (variant.matches(blockItem(candidate))) return candidate;
        }
        return null;
    }

    /** Holzarten, deren Praefix in Blocknamen ersetzt wird. */
    private static final String[] WOODS = {"dark_oak", "oak", "spruce", "birch", "jungle",
            "acacia", "mangrove", "cherry", "bamboo", "crimson", "warped"};

    /** Der Block der Vorlage in der Holzart des Materials, sonst null. */
    @Nullable
    public static Block woodVariant(
            Block template, BlockItem material) {
        ResourceLocation templateId = ForgeRegistries.BLOCKS
                .getKey(template);
        ResourceLocation materialId = ForgeRegistries.ITEMS
                .getKey(material);
        if (templateId == null || materialId == null) return null;
        String wood = woodName(materialId.m_135815_());
        if (wood == null) return null;
        // Only the first wood prefix found on the template is swapped. A template with no listed
        // wood prefix, or a swapped id that is unregistered or equals Blocks.f_50016_, yields
        // null.
        for (String known : WOODS) {
            if (templateId.m_135815_().startsWith(known + "_")) {
                // The new id keeps the material's namespace: template oak_fence_gate with material
                // birch_log gives birch_fence_gate.
                ResourceLocation swapped = new ResourceLocation(materialId.m_135827_(),
                        wood + templateId.m_135815_().substring(known.length()));
                Block block =
                        ForgeRegistries.BLOCKS.getValue(swapped);
                return block != null && block != Blocks.f_50016_
                        ? block : null;
            }
        }
        return null;
    }

    /** Der Holzname eines Pfads: "stripped_oak_log" → "oak". */
    @Nullable
    public static String woodName(String path) {
        // A "stripped_" prefix is dropped before the suffix test. A path made of a suffix alone,
        // such as "_log", or one with none of the suffixes gives null.
        String base = path.startsWith("stripped_")
                ? path.substring("stripped_".length()) : path;
        for (String suffix : new String[] {"_log", "_wood", "_planks", "_stem", "_hyphae"}) {
            if (base.endsWith(suffix) && base.length() > suffix.length()) {
                return base.substring(0, base.length() - suffix.length());
            }
        }
        return null;
    }

    /** Das Holzteil {@code what} in der Holzart des Rahmens; ersatzweise Fichte. */
    public static Block woodBlock(
            @Nullable ResourceLocation frame, String what) {
        // Without a frame the spruce log is the source. If the frame has no wood name, or its
        // lookup gives null or Blocks.f_50016_, spruce_ plus what in the minecraft namespace is
        // looked up instead.
        ResourceLocation source = frame != null ? frame : mc("spruce_log");
        String wood = woodName(source.m_135815_());
        if (wood != null) {
            Block block =
                    ForgeRegistries.BLOCKS.getValue(
                            new ResourceLocation(source.m_135827_(), wood + "_" + what));
            if (block != null && block != Blocks.f_50016_) return block;
        }
        return ForgeRegistries.BLOCKS.getValue(
                mc("spruce_" + what));
    }

    private static void strip(List<String> roots, String path, String suffix) {
        // A root is added only when stripping leaves something behind, so a path of just "s" never
        // produces an empty root.
        if (path.endsWith(suffix) && path.length() > suffix.length()) {
            roots.add(path.substring(0, path.length() - suffix.length()));
        }
    }

    @Nullable
    public static BlockItem blockItem(@Nullable ResourceLocation id) {
        // Returns null for a null id, an unregistered id, or an id whose item is not a BlockItem.
        if (id == null || !ForgeRegistries.ITEMS.containsKey(id)) {
            return null;
        }
        return ForgeRegistries.ITEMS.getValue(id) instanceof BlockItem b
                ? b : null;
    }

    private static ResourceLocation mc(String path) {
        return new ResourceLocation("minecraft", path);
    }
}
