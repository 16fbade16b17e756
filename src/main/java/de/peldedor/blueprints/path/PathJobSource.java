/*
 * Turns a path network into chunk-by-chunk block changes for the job system. Construction compiles
 * rules from rule and style JSON, falling back to the network's defaults, then builds a Layout, a
 * Survey over it, and a chunk-to-curves index from the layout. prepare advances the survey within
 * a budget. generate returns null for a chunk until every curve touching it is surveyed, then
 * emits that chunk's blocks. save and load keep the network, survey progress and, when small
 * enough, the JSON text, so a reloaded job resumes its survey under the same rules.
 */
package de.peldedor.blueprints.path;

import de.peldedor.blueprints.BlueprintsConfig;
import de.peldedor.blueprints.grammar.RuleSet;
import de.peldedor.blueprints.grammar.RuleSetException;
import de.peldedor.blueprints.grammar.RuleSetLibrary;
import de.peldedor.blueprints.grammar.path.PathRuleSets;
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
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/** Work-queue source of a path job, resumable from its saved survey. */
public final class PathJobSource implements JobSource {
    /**
     * This string matches the type passed to WorldJobs.cancel for path jobs.
     */
    public static final String TYPE = "path";

    private final PathNetwork network;
    private final PathGenerator.Layout layout;
    private final PathGenerator.Survey survey;
    /**
     * Maps a chunk key to the indices of the layout curves that touch it; its key set is what
     * chunks() reports.
     */
    private final Map<Long, Set<Integer>> chunks;
    @Nullable
    private PathGenerator.Profile profile;
    /**
     * Records survey.progress()[0] as it was when profile was last built; profile stays null until
     * the first generate.
     */
    private int profileKnown = -1;
    // Rule and style JSON are captured when the job is created, so later
    // library edits don't alter running jobs.
    @Nullable
    private final String ruleSetJson;
    @Nullable
    private final String styleJson;

    public PathJobSource(PathNetwork network) {
        // Rule and style ids are resolved through RuleSetLibrary here; the load path skips this
        // and uses saved JSON instead.
        this(network, json(network.ruleSet), json(network.styleSet));
    }

    private PathJobSource(PathNetwork network, @Nullable String ruleSetJson,
                          @Nullable String styleJson) {
        this.network = network.copy();
        this.ruleSetJson = ruleSetJson;
        this.styleJson = styleJson;
        // Order matters: rules feed the Layout, the Survey is built over the Layout, and the chunk
        // index is taken from the Layout.
        this.layout = new PathGenerator.Layout(this.network, rules(this.network, ruleSetJson, styleJson));
        this.survey = new PathGenerator.Survey(layout);
        this.chunks = layout.chunks();
    }

    @Nullable
    private static String json(@Nullable String id) {
        // A null id or an id unknown to the library yields null JSON, which sends rules() to the
        // network defaults.
        RuleSet set = id == null ? null : RuleSetLibrary.get(id);
        return set == null ? null : set.json();
    }

    private static PathRules rules(PathNetwork network, @Nullable String ruleSetJson,
                                   @Nullable String styleJson) {
        // Defaults are used when there is no JSON, when the set's kind is not "path", or when
        // either JSON fails to parse. A bad style therefore also discards a valid rule set,
        // because both share one try.
        if (ruleSetJson != null) {
            try {
                RuleSet set = RuleSet.parse(ruleSetJson);
                RuleSet style = styleJson == null ? null : RuleSet.parse(styleJson);
                if ("path".equals(set.kind())) {
                    return PathRuleSets.compile(set, network.params, network.materialOverrides, style);
                }
            } catch (RuleSetException ignored) {
            }
        }
        return PathRuleSets.rulesFor(network);
    }

    public static PathJobSource load(CompoundTag tag) {
        // Saved JSON goes through the same constructor, so rules are recompiled from the stored
        // text. Survey progress is loaded only after the fresh survey exists.
        PathJobSource source = new PathJobSource(PathNetwork.load(tag.m_128469_("Network")),
                tag.m_128441_("RuleSetJson") ? tag.m_128461_("RuleSetJson") : null,
                tag.m_128441_("StyleJson") ? tag.m_128461_("StyleJson") : null);
        source.survey.load(tag.m_128469_("Survey"));
        return source;
    }

    public PathNetwork network() {
        return network;
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Network", network.save());
        tag.m_128365_("Survey", survey.save());
        // Rule/style JSON is stored only while reasonably small; without it a
        // loaded job falls back to the network's default rules.
        if (ruleSetJson != null && ruleSetJson.length() < 30000) {
            tag.m_128359_("RuleSetJson", ruleSetJson);
        }
        if (styleJson != null && styleJson.length() < 30000) {
            tag.m_128359_("StyleJson", styleJson);
        }
        return tag;
    }

    @Override
    public Collection<Long> chunks() {
        return chunks.keySet();
    }

    @Override
    public void prepare(ServerLevel level, LongPredicate available, int budget) {
        // The availability predicate and budget are passed straight through to the survey via a
        // Terrain wrapper.
        survey.run(new PathGenerator.Terrain(level, available), budget);
    }

    @Override
    @Nullable
    public List<BlockChange> generate(ServerLevel level, long chunk, LongPredicate available) {
        // Every curve touching the chunk must be surveyed before the chunk
        // can be generated.
        Set<Integer> curves = chunks.get(chunk);
        // A chunk missing from the index has no curves to wait for and goes straight to emission.
        if (curves != null) {
            for (int curve : curves) {
                if (!survey.curveComplete(curve)) {
                    return null;
                }
            }
        }
        // The profile is rebuilt only when survey progress changed since the
        // last one was made.
        int known = survey.progress()[0];
        // If the progress value was 5 when the profile was built and is still 5, the profile is
        // reused; at 6 it is rebuilt.
        if (profile == null || known != profileKnown) {
            profile = new PathGenerator.Profile(layout, survey);
            profileKnown = known;
        }
        List<PathBlock> list = PathGenerator.emit(layout, profile,
                new PathGenerator.Terrain(level, available), c -> c == chunk);
        List<BlockChange> changes = new ArrayList<>(list.size());
        for (PathBlock block : list) {
            // Only CLEAR becomes a removal; PLACE, SUPPORT, LIGHT and DECO all become placements.
            changes.add(new BlockChange(block.pos(), block.state(),
                    block.kind() == PathBlock.Kind.CLEAR ? BlockChange.Mode.REMOVE
                            : BlockChange.Mode.PLACE));
        }
        return changes;
    }

    @Override
    public Component label() {
        return Component.m_237115_("job.architectblueprints.path");
    }

    @Override
    public int blocksPerTick() {
        // Read on every call, so a config change applies to jobs already running.
        return BlueprintsConfig.PATHS_BLOCKS_PER_TICK.get();
    }

    @Override
    public boolean free() {
        // The free-build flag comes from SHAPES_BUILD_FREE, not from a path-specific setting.
        return BlueprintsConfig.SHAPES_BUILD_FREE.get();
    }
}
