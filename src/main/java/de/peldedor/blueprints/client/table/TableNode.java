/*
 * Defines the ordered steps of each table mode and turns the table's state into the text shown on
 * each step's row. chain picks the steps for a mode; in build mode, the plan's shape decides
 * between a building chain and a shape chain. applies then says which steps take part, and title
 * and summary supply each row's heading and two summary lines. summary first checks the job state
 * of the four output steps and otherwise falls back to summaryOf, which reads the plan, the path
 * network and the terraform and structure editors. The static helpers resolve rule set, style,
 * enum and item names, and fall back to a dash or the raw id when nothing can be resolved.
 */
package de.peldedor.blueprints.client.table;

import de.peldedor.blueprints.grammar.RuleSet;
import de.peldedor.blueprints.grammar.RuleSetLibrary;
import de.peldedor.blueprints.job.JobClientState;
import de.peldedor.blueprints.job.JobStatus;
import de.peldedor.blueprints.job.WorldJobs;
import de.peldedor.blueprints.kit.KitClient;
import de.peldedor.blueprints.kit.KitIndex;
import de.peldedor.blueprints.path.PathNetwork;
import de.peldedor.blueprints.shape.Plan;
import de.peldedor.blueprints.table.TableState;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * One step in a mode's node chain. Each node supplies its row title, its two-line summary and
 * whether it takes part for the current state ({@link #applies}).
 */
enum TableNode {

    // --- Build mode.
    SOURCE("⌖"),
    TEMPLATE("▤"),
    SHAPE("◯"),
    PATTERN("▦"),
    DETAIL("◢"),
    PARAMS("≡"),
    MATERIAL("▣"),
    OUTPUT("▶"),
    // --- Paths mode.
    NETWORK("◇"),
    PATH_RULES("▤"),
    PATH_PARAMS("≡"),
    PATH_MATERIAL("▣"),
    PATH_OUTPUT("▶"),
    // --- Terraform and structures modes.
    TF_TOOL("▤"),
    TF_AREA("⌖"),
    TF_PARAMS("≡"),
    TF_OUTPUT("▶"),
    ST_KIT("▤"),
    ST_START("⌖"),
    ST_ASSEMBLE("◇"),
    ST_OUTPUT("▶"),
    SOON("✦");

    /** Symbol shown beside the node's row. */
    final String glyph;

    TableNode(String glyph) {
        this.glyph = glyph;
    }

    /** The chain of {@code mode} in render order. */
    static List<TableNode> chain(TableMode mode, TableState state) {
        // Returns the full list for the mode without consulting applies. SOON is never part of any
        // chain returned here, and any mode other than the four listed throws.
        return switch (mode) {
            // A building gives five steps, with PARAMS replacing SHAPE, PATTERN and DETAIL. Every
            // other shape gives seven steps and no PARAMS.
            case BUILD -> state.plan.shape == Plan.Shape.BUILDING
                    // Buildings have no shape, pattern or detail step but a parameters step.
                    ? List.of(SOURCE, TEMPLATE, PARAMS, MATERIAL, OUTPUT)
                    : List.of(SOURCE, TEMPLATE, SHAPE, PATTERN, DETAIL, MATERIAL, OUTPUT);
            case PATHS -> List.of(NETWORK, PATH_RULES, PATH_PARAMS, PATH_MATERIAL, PATH_OUTPUT);
            case TERRAFORM -> List.of(TF_TOOL, TF_AREA, TF_PARAMS, TF_OUTPUT);
            case STRUCTURES -> List.of(ST_KIT, ST_START, ST_ASSEMBLE, ST_OUTPUT);
            default -> throw new IncompatibleClassChangeError();
        };
    }

    /** The row title, derived from {@link #name()}. */
    Component title() {
        // The key comes from the constant's name, so PATH_RULES becomes
        // "table.architectblueprints.node.path_rules". Lowercasing with Locale.ROOT keeps the key
        // independent of the user's locale, for example the Turkish dotless i.
        return Component.m_237115_(
                "table.architectblueprints.node." + name().toLowerCase(Locale.ROOT));
    }

    /** Whether this node takes part for the current state:
     *  <ul>
     *    <li>{@link #PATH_PARAMS}/{@link #PATH_MATERIAL} — only while the network is generated.
     *    <li>{@link #DETAIL} — only where the shape has detail ({@link Plan.Shape#hasDetail()}).
     *    <li>{@link #PATTERN} — not for spiral stairs.
     *  </ul> */
    boolean applies(TableState state, PathEditor path) {
        Plan plan = state.plan;
        PathNetwork network = path.network();
        return switch (this) {
            // Every node not listed here, including all build, terraform and structure steps
            // except these, always applies.
            case PATTERN -> plan.shape != Plan.Shape.SPIRAL_STAIRS;
            case DETAIL -> plan.shape.hasDetail();
            case PATH_PARAMS, PATH_MATERIAL -> PathEditor.generated(network);
            default -> true;
        };
    }

    /**
     * The row summary. Output nodes with an active job show the job's status instead of the
     * selected values.
     */
    List<Component> summary(TableState state, PathEditor path, TerraformEditor terra,
            StructureEditor structures, TableMode mode) {
        // Only the four output nodes map to a job type; PATH_OUTPUT picks "fence" or "path" from
        // the network's kind. Every other node gets null and goes straight to summaryOf.
        String jobType = switch (this) {
            case OUTPUT -> "plan";
            case PATH_OUTPUT -> path.network().kind == PathNetwork.Kind.FENCE
                    ? "fence" : "path";
            case TF_OUTPUT -> "terraform";
            case ST_OUTPUT -> "structure_kit";
            default -> null;
        };
        if (jobType != null) {
            JobStatus job = JobClientState.get(jobType);
            // An idle job falls through to the normal summary, so the output branches in summaryOf
            // are reached only while their job is idle.
            if (job.state() != JobStatus.State.IDLE) {
                Component head = JobTexts.line(job);
                // A job waiting on items lists them on the second line; any other non-idle state
                // shows the mode's own ready text.
                Component tail = job.state() == JobStatus.State.MISSING_ITEMS
                        ? WorldJobs.missingList(job, 2)
                        : Component.m_237115_(switch (this) {
                            case PATH_OUTPUT -> "table.architectblueprints.network.ready";
                            case TF_OUTPUT -> "table.architectblueprints.terraform.ready";
                            case ST_OUTPUT -> "table.architectblueprints.structures.ready";
                            default -> "table.architectblueprints.ready";
                        });
                return List.of(head, tail);
            }
        }
        return summaryOf(state, path, terra, structures, mode);
    }

    private List<Component> summaryOf(TableState state, PathEditor path, TerraformEditor terra,
            StructureEditor structures, TableMode mode) {
        Plan plan = state.plan;
        PathNetwork network = path.network();
        return switch (this) {
            // In points mode the second line shows the collected point count together with 3.
            // Otherwise it shows the anchor, or the no-anchor text when none is set.
            case SOURCE -> List.of(enumName("source", state.source),
                    state.source == TableState.Source.POINTS
                            ? Component.m_237110_("table.architectblueprints.points",
                            state.points.size(), 3)
                            : state.anchor == null
                            ? Component.m_237115_("table.architectblueprints.no_anchor")
                            : Component.m_237113_(state.anchor.m_122646_().m_123344_()));
            // For any shape other than a building, the first line repeats the shape name and the
            // second always shows the classic template text.
            case TEMPLATE -> plan.shape == Plan.Shape.BUILDING
                    // Buildings show their rule set and style.
                    ? List.of(ruleSetName(plan.ruleSet), styleName(plan.style))
                    : List.of(enumName("shape", plan.shape),
                    Component.m_237115_("table.architectblueprints.template.classic"));
            case SHAPE -> List.of(enumName("shape", plan.shape),
                    Component.m_237113_(plan.width + "×" + plan.depth + "×" + plan.height));
            case PARAMS -> {
                // Counts parameters that are set and differ from their default.
                RuleSet set = plan.ruleSet == null ? null : RuleSetLibrary.get(plan.ruleSet);
                // A parameter counts as changed only if the plan stores a value for its id and
                // that value, after passing through accept, differs from the default. For example,
                // with four parameters and two stored values, one of which accept turns into the
                // default, this shows 4 and 1. A missing or unknown rule set gives 0 and 0.
                int changed = set == null ? 0 : (int) set.parameters().stream()
                        .filter(p -> plan.params.containsKey(p.id())
                                && !p.accept(plan.params.get(p.id())).equals(p.defaultValue()))
                        .count();
                yield List.of(Component.m_237110_("table.architectblueprints.params.count",
                                set == null ? 0 : set.parameters().size()),
                        Component.m_237110_("table.architectblueprints.params.changed", changed));
            }
            // The spacing value is passed as the argument of the "every" text.
            case PATTERN -> List.of(enumName("pattern", plan.pattern),
                    Component.m_237110_("table.architectblueprints.every", plan.spacing));
            case DETAIL -> List.of(enumName("detail", plan.detail),
                    Component.m_237115_(plan.manualOrientation
                            ? "table.architectblueprints.manual_on"
                            : "table.architectblueprints.manual_off"));
            // Non-building plans show their two chosen materials, labelled A and B, through
            // itemName.
            case MATERIAL -> plan.shape == Plan.Shape.BUILDING
                    // Buildings show the rule set's material slots and the overrides on them.
                    ? List.of(Component.m_237110_("table.architectblueprints.materials.slots",
                            slots(plan.ruleSet)),
                    Component.m_237110_("table.architectblueprints.materials.overrides",
                            plan.materialOverrides.size()))
                    : List.of(itemName(plan.materialA, "A"), itemName(plan.materialB, "B"));
            case OUTPUT -> List.of(Component.m_237115_(state.hologram
                            ? "table.architectblueprints.hologram_on"
                            : "table.architectblueprints.hologram_off"),
                    Component.m_237115_("table.architectblueprints.ready"));
            // The length is rounded to the nearest whole number, so 12.5 shows as 13.
            case NETWORK -> List.of(enumPath("kind", network.kind),
                    Component.m_237110_("table.architectblueprints.network.summary",
                            network.nodes.size(), Math.round(path.length())));
            // A network without a rule set shows the classic path text, but its style line is
            // still resolved.
            case PATH_RULES -> List.of(network.ruleSet == null
                            ? Component.m_237115_("table.architectblueprints.path.classic")
                            : ruleSetName(network.ruleSet),
                    styleName(network.styleSet));
            // The total comes from the network's rule set. The changed figure is simply the number
            // of entries stored in network.params.
            case PATH_PARAMS -> List.of(Component.m_237110_("table.architectblueprints.params.count",
                            pathParams(network)),
                    Component.m_237110_("table.architectblueprints.params.changed",
                            network.params.size()));
            case PATH_MATERIAL -> List.of(Component.m_237110_(
                            "table.architectblueprints.materials.slots", slots(network.ruleSet)),
                    Component.m_237110_("table.architectblueprints.materials.overrides",
                            network.materialOverrides.size()));
            case PATH_OUTPUT -> List.of(Component.m_237110_(
                            "table.architectblueprints.network.length", Math.round(path.length())),
                    Component.m_237115_("table.architectblueprints.network.ready"));
            // Both lines follow the same precedence: world-gen entry, then tool, then the empty
            // choice. The tool's name is looked up in the current client language.
            case TF_TOOL -> List.of(
                    // A world-gen entry takes precedence over the tool.
                    terra.worldGen() != null ? Component.m_237113_(TerraformNames.worldGenName(terra.worldGen()))
                            : terra.tool() != null
                            ? Component.m_237113_(terra.tool().name(language()))
                            : Component.m_237113_("–"),
                    terra.worldGen() != null
                            ? Component.m_237115_(terra.worldGen().categoryKey())
                            : terra.tool() != null
                            ? Component.m_237115_("table.architectblueprints.terraform.tool."
                                    + terra.tool().tool.id())
                            : Component.m_237115_("table.architectblueprints.terraform.pick"));
            // Network-based tools show the network; the others their points and input kind.
            case TF_AREA -> terra.usesNetwork()
                    ? List.of(enumPath("kind", network.kind),
                    Component.m_237110_("table.architectblueprints.network.summary",
                            network.nodes.size(), Math.round(path.length())))
                    : List.of(Component.m_237110_("table.architectblueprints.terraform.points",
                            terra.points().size()),
                            Component.m_237115_(terra.usesLine()
                                    ? "table.architectblueprints.terraform.input.line"
                                    : "table.architectblueprints.terraform.input.area"));
            // The total comes from the tool's rules when present, and otherwise is fixed at 6 for
            // a world-gen entry and 0 when nothing is chosen. The changed figure is the size of
            // the static TerraformEditor.PARAMS.
            case TF_PARAMS -> List.of(Component.m_237110_("table.architectblueprints.params.count",
                            terra.toolRules() != null ? terra.toolRules().parameters().size()
                                    // world-gen entries without rules count six parameters
                                    : terra.worldGen() != null ? 6 : 0),
                    Component.m_237110_("table.architectblueprints.params.changed",
                            TerraformEditor.PARAMS.size()));
            case ST_KIT -> {
                // The kit is read statically from StructureEditor, not from the structures
                // argument.
                KitIndex.Kit kit = StructureEditor.kit();
                // With no kit, the lines show the pick text and a dash. A pending kit shows the
                // failed badge when a capture failure is recorded for its id, and the recording
                // text otherwise. A finished kit shows its piece count and variant count.
                yield List.of(kit == null ? Component.m_237115_("table.architectblueprints.structures.pick")
                                : Component.m_237113_(StructureEditor.name(kit.name(),
                                        StructureEditor.shortId(kit.id()))),
                        kit == null ? Component.m_237113_("–")
                                : kit.pending()
                                ? Component.m_237115_(StructureEditor.captureFailure(kit.id()) != null
                                ? "table.architectblueprints.structures.badge_failed"
                                : "table.architectblueprints.structures.recording")
                                : Component.m_237110_("table.architectblueprints.structures.kit_info",
                                kit.pieces().size(), kit.variantCount()));
            }
            // These lines read the static startRef and assembly of StructureEditor, while
            // ST_ASSEMBLE below reads the assembly through the structures instance.
            case ST_START -> List.of(StructureEditor.startRef == null ? Component.m_237113_("–")
                            : Component.m_237113_(StructureEditor.pieceName(StructureEditor.startRef)),
                    Component.m_237115_(StructureEditor.assembly == null
                            ? "table.architectblueprints.structures.not_placed"
                            : "table.architectblueprints.structures.placed"));
            // A missing assembly counts as 0 pieces. While growing, the candidate count is
            // replaced by the preview text.
            case ST_ASSEMBLE -> List.of(
                    Component.m_237110_("table.architectblueprints.structures.pieces",
                            structures.assembly() == null ? 0 : structures.assembly().size()),
                    structures.growing()
                            ? Component.m_237115_("table.architectblueprints.structures.grow_preview")
                            : Component.m_237110_("table.architectblueprints.structures.candidates",
                            structures.candidates().size()));
            // Shows the kit client's progress percentage while it runs, and the options text
            // otherwise.
            case ST_OUTPUT -> List.of(KitClient.status().running()
                            ? Component.m_237110_("table.architectblueprints.terraform.running",
                            KitClient.status().percent())
                            : Component.m_237115_("table.architectblueprints.structures.options"),
                    Component.m_237115_("table.architectblueprints.structures.ready"));
            // Shows the terraform editor's progress while running, and otherwise the number of
            // blocks in its preview.
            case TF_OUTPUT -> List.of(TerraformEditor.running()
                            ? Component.m_237110_("table.architectblueprints.terraform.running",
                            TerraformEditor.percent())
                            : Component.m_237110_("table.architectblueprints.terraform.preview_blocks",
                            terra.previewBlocks()),
                    Component.m_237115_("table.architectblueprints.terraform.ready"));
            // This is the only place the mode argument is used: SOON shows the mode's title.
            case SOON -> List.of(mode.title(),
                    Component.m_237115_("table.architectblueprints.soon.short"));
        };
    }

    /** Declared material slots of a rule set (0 when none is selected). */
    private static int slots(@Nullable String ruleSetId) {
        // Both a null id and an id the library doesn't know give 0.
        RuleSet set = ruleSetId == null ? null : RuleSetLibrary.get(ruleSetId);
        return set == null ? 0 : set.materials().size();
    }

    /** Count of the parameters of the path's rule set (0 when none is selected). */
    private static int pathParams(PathNetwork network) {
        // As in slots, a null or unknown rule set id gives 0 rather than failing.
        RuleSet set = network.ruleSet == null ? null : RuleSetLibrary.get(network.ruleSet);
        return set == null ? 0 : set.parameters().size();
    }

    /** The selected client language. */
    static String language() {
        return Minecraft.m_91087_().m_91102_().m_264236_();
    }

    /** A rule set's name in the active language, falling back to the id. */
    static Component ruleSetName(@Nullable String id) {
        // A missing id shows a dash, an id the library doesn't know shows the raw id, and a known
        // one shows its name for the current language.
        if (id == null) {
            return Component.m_237113_("–");
        }
        RuleSet set = RuleSetLibrary.get(id);
        return Component.m_237113_(set == null ? id : set.name().get(language()));
    }

    static Component styleName(@Nullable String styleId) {
        // Style ids are resolved through the rule set library, exactly like rule set ids, so an
        // unknown style also shows its raw id.
        return styleId == null
                ? Component.m_237115_("table.architectblueprints.style.none")
                : ruleSetName(styleId);
    }

    static Component enumName(String kind, Enum<?> value) {
        // Builds the key from the kind and the lowercased constant, so "shape" with SPIRAL_STAIRS
        // gives "table.architectblueprints.shape.spiral_stairs".
        return Component.m_237115_("table.architectblueprints." + kind + "."
                + value.name().toLowerCase(Locale.ROOT));
    }

    // Like enumName, but under the "path." key prefix.
    static Component enumPath(String kind, Enum<?> value) {
        // For example, "kind" with a FENCE value gives
        // "table.architectblueprints.path.kind.fence".
        return Component.m_237115_("table.architectblueprints.path." + kind + "."
                + value.name().toLowerCase(Locale.ROOT));
    }

    private static Component itemName(@Nullable ResourceLocation id, String slot) {
        // With no material set, the label is followed by a dash, for example "A: –".
        if (id == null) {
            return Component.m_237113_(slot + ": –");
        }
        Item item = ForgeRegistries.ITEMS.getValue(id);
        // When the registry returns no item, the text is built from the id itself rather than from
        // an item stack's name.
        return Component.m_237113_(slot + ": ").m_7220_(item == null
                ? Component.m_237113_(id.m_135815_())
                : new ItemStack(item).m_41786_());
    }
}
