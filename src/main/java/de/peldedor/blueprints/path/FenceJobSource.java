/*
 * Runs a fence network as a job. It copies the network and its crossing networks, compiles fence
 * rules from an optional library rule set, and builds a FenceGenerator plan whose layout maps
 * chunks to curves. prepare advances the terrain survey within a column budget. generate returns
 * null for a chunk until every curve on that chunk is surveyed, then turns the plan's blocks into
 * place or remove changes. save and load round-trip the networks, the survey progress and the
 * rule-set JSON.
 */
package de.peldedor.blueprints.path;

import de.peldedor.blueprints.BlueprintsConfig;
import de.peldedor.blueprints.grammar.RuleSet;
import de.peldedor.blueprints.grammar.RuleSetException;
import de.peldedor.blueprints.grammar.RuleSetLibrary;
import de.peldedor.blueprints.grammar.path.FenceRuleSets;
import de.peldedor.blueprints.job.BlockChange;
import de.peldedor.blueprints.job.JobSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongPredicate;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * A fence network as a {@link JobSource}: surveys the ground along the
 * curves, then emits the fence chunk by chunk via {@link FenceGenerator}.
 */
public final class FenceJobSource implements JobSource {

    public static final String TYPE = "fence";

    private final PathNetwork network;   // defensive copy
    private final List<PathNetwork> crossing;
    @Nullable private final String ruleSetJson;  // library rule set, if any
    @Nullable private final String styleJson;    // library style, if any

    private final FenceGenerator.Plan plan;
    private final PathGenerator.Survey survey;
    /**
     * Chunk key mapped to the ids of the curves touching that chunk, taken once from the plan
     * layout; chunks() returns its key set.
     */
    private final Map<Long, Set<Integer>> chunks;

    public FenceJobSource(PathNetwork network, Collection<PathNetwork> crossing) {
        // The library rule set and style are resolved to JSON here and stored, so rules are
        // compiled from that JSON rather than from a later library lookup.
        this(network, List.copyOf(crossing),
                json(network.ruleSet), json(network.styleSet));
    }

    private FenceJobSource(PathNetwork network, List<PathNetwork> crossing,
                           @Nullable String ruleSetJson, @Nullable String styleJson) {
        this.network = network.copy();
        this.crossing = crossing.stream().map(PathNetwork::copy).toList();
        this.ruleSetJson = ruleSetJson;
        this.styleJson = styleJson;
        // The plan must exist before survey and chunks, because both read its layout.
        this.plan = new FenceGenerator.Plan(this.network,
                rules(this.network, ruleSetJson, styleJson), this.crossing);
        this.survey = new PathGenerator.Survey(plan.layout());
        this.chunks = plan.layout().chunks();
    }

    @Nullable
    private static String json(@Nullable String id) {
        // A null id, or an id for which the library returns null, gives null, and rules then falls
        // back to rulesFor on the network.
        RuleSet set = id == null ? null : RuleSetLibrary.get(id);
        return set == null ? null : set.json();
    }

    private static FenceRules rules(PathNetwork nw,
                                    @Nullable String ruleSetJson, @Nullable String styleJson) {
        if (ruleSetJson != null) {
            try {
                RuleSet rs = RuleSet.parse(ruleSetJson);
                RuleSet style = styleJson == null ? null : RuleSet.parse(styleJson);
                // A rule set of another kind, or a parse failure of either JSON, falls through to
                // FenceRuleSets.rulesFor(nw).
                if ("fence".equals(rs.kind())) {
                    return FenceRuleSets.compile(rs, nw.params, nw.materialOverrides, style);
                }
            } catch (RuleSetException ignored) {
                // unparsable rule set: fall back to the network's own rules
            }
        }
        return FenceRuleSets.rulesFor(nw);
    }

    public static FenceJobSource load(CompoundTag tag) {
        List<PathNetwork> crossing = new ArrayList<>();
        for (Tag t : tag.m_128437_("Crossing", 10)) {
            crossing.add(PathNetwork.load((CompoundTag) t));
        }
        // The rule JSON comes from the tag, not the library, so a loaded job compiles the rules it
        // was saved with.
        FenceJobSource source = new FenceJobSource(PathNetwork.load(tag.m_128469_("Network")),
                crossing,
                tag.m_128441_("RuleSetJson") ? tag.m_128461_("RuleSetJson") : null,
                tag.m_128441_("StyleJson") ? tag.m_128461_("StyleJson") : null);
        // Restores survey progress into the fresh survey the constructor built.
        source.survey.load(tag.m_128469_("Survey"));
        return source;
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Network", network.save());
        ListTag list = new ListTag();
        crossing.forEach(n -> list.add(n.save()));
        tag.m_128365_("Crossing", list);
        tag.m_128365_("Survey", survey.save());
        // JSON of 30,000 characters or more is not stored; after load, a missing rule set means
        // rules uses rulesFor on the network alone.
        if (ruleSetJson != null && ruleSetJson.length() < 30_000) {
            tag.m_128359_("RuleSetJson", ruleSetJson);
        }
        if (styleJson != null && styleJson.length() < 30_000) {
            tag.m_128359_("StyleJson", styleJson);
        }
        return tag;
    }

    @Override
    public Collection<Long> chunks() {
        return chunks.keySet();
    }

    @Override
    public void prepare(ServerLevel level, LongPredicate ready, int columnBudget) {
        survey.run(new PathGenerator.Terrain(level, ready), columnBudget);
    }

    @Override
    @Nullable
    public List<BlockChange> generate(ServerLevel level, long chunk, LongPredicate ready) {
        // A chunk with no curve entry skips the survey check.
        Set<Integer> curves = chunks.get(chunk);
        if (curves != null) {
            for (int curve : curves) {
                if (!survey.curveComplete(curve)) {
                    return null; // a curve on this chunk is not surveyed yet
                }
            }
        }
        List<PathBlock> out = FenceGenerator.emit(plan, survey,
                new PathGenerator.Terrain(level, ready), c -> c == chunk);
        List<BlockChange> changes = new ArrayList<>(out.size());
        for (PathBlock b : out) {
            changes.add(new BlockChange(b.pos(), b.state(),
                    b.kind() == PathBlock.Kind.CLEAR ? BlockChange.Mode.REMOVE : BlockChange.Mode.PLACE));
        }
        return changes;
    }

    @Override
    public Component label() {
        return Component.m_237115_("job.architectblueprints.fence");
    }

    @Override
    public int blocksPerTick() {
        return BlueprintsConfig.PATHS_BLOCKS_PER_TICK.get();
    }

    @Override
    public boolean free() {
        return BlueprintsConfig.SHAPES_BUILD_FREE.get();
    }
}
