package de.peldedor.blueprints.terraform.biome;

import de.peldedor.blueprints.BlueprintsConfig;
import de.peldedor.blueprints.job.WorldJob;
import de.peldedor.blueprints.job.WorldJobs;
import de.peldedor.blueprints.terraform.TerraformOp;
import de.peldedor.blueprints.terraform.TerraformTools;
import de.peldedor.blueprints.terraform.TerrainChange;
import de.peldedor.blueprints.terraform.TerrainRuleSet;
import de.peldedor.blueprints.terraform.TerrainRuleSets;
import de.peldedor.blueprints.terraform.job.TerraformJobSource;
import de.peldedor.blueprints.terraform.job.TerraformJobs;
import de.peldedor.blueprints.terraform.job.TerraformService;
import de.peldedor.blueprints.terraform.worldgen.WorldGenPlacer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/**
 * Changes the biome of the columns a terraform operation covers and, when the rule set asks for
 * it, adapts vegetation on the recolored surface through {@link WorldGenPlacer}.
 *
 * <p>The recolor is written immediately through {@link BiomeChanger#write}. Without vegetation
 * changes the old biomes are stored as an undo record directly; otherwise the vegetation changes
 * run as a {@link WorldJob} that carries the old biomes along.
 */
public final class BiomeService {

    private BiomeService() {}

    /**
     * @return {@code true} if the deny list contains either the exact biome id or its namespace
     * (ids without a namespace count as {@code minecraft}).
     */
    public static boolean denied(String biome) {
        // Ids are matched verbatim; "Minecraft:oak" does not match "minecraft". A leading colon
        // (index 0) is treated like no namespace.
        List<? extends String> deny = BlueprintsConfig.TERRAFORM_BIOME_DENY.get();
        int colon = biome.indexOf(':');
        return deny.contains(biome) || deny.contains(colon > 0 ? biome.substring(0, colon) : "minecraft");
    }

    /** {@code null} if {@code biome} may be painted for this operation, else the rejection reason.
     *  Enablement is checked first, then deny list and registry resolution, then the presence of
     *  input, then the reach check. */
    @Nullable
    public static Component check(ServerPlayer player, TerraformOp op, String biome) {
        if (!BlueprintsConfig.TERRAFORM_ENABLED.get() || !BlueprintsConfig.TERRAFORM_BIOME_ENABLED.get())
            return Component.m_237115_("message.architectblueprints.terraform.disabled");
        // A biome id that the level's registry cannot resolve is reported with the same denial
        // message as a deny-listed one.
        if (denied(biome) || BiomeChanger.biome(player.m_284548_(), biome) == null)
            return Component.m_237110_("message.architectblueprints.terraform.biome_denied", biome);
        if (op.input().points().isEmpty() && op.input().network() == null)
            return Component.m_237115_("message.architectblueprints.terraform.no_input");
        // Reach is measured to the first input point, or to the first network node when there are
        // no points; later points may lie farther away.
        BlockPos start = op.input().points().isEmpty()
                ? op.input().network().nodes.get(0).pos()
                : op.input().points().get(0);
        double max = BlueprintsConfig.TERRAFORM_MAX_DISTANCE.get();
        // Squared distances are compared, so max is squared too; e.g. max 64 allows a squared
        // distance of up to 4096.
        if (player.m_20238_(start.m_252807_()) > max * max)
            return Component.m_237115_("message.architectblueprints.terraform.too_far");
        return null;
    }

    /**
     * Runs the synchronous recolor plus (when the rule set's {@code adapt} is on and its
     * {@code range} is {@code surface}) the queued vegetation changes.
     *
     * @return number of recolored cells, or {@code -1} when rejected.
     */
    public static int apply(ServerPlayer player, TerraformOp op, String biome) {
        Component denial = check(player, op, biome);
        if (denial != null) {
            WorldJobs.reject(player, "terraform",
                    Component.m_237115_("message.architectblueprints.terraform.label_biome"), denial);
            return -1;
        }
        ResourceKey<Level> dim = player.m_9236_().m_46472_();
        // One terraform job at a time per player.
        if (TerraformJobs.running(player.f_8924_, player.m_20148_()) != null) {
            WorldJobs.reject(player, "terraform",
                    Component.m_237115_("message.architectblueprints.terraform.label_biome"),
                    Component.m_237115_("message.architectblueprints.terraform.busy"));
            return -1;
        }
        ServerLevel level = player.m_284548_();
        Holder<Biome> target = BiomeChanger.biome(level, biome);
        BiomeChanger.Plan plan = BiomeChanger.plan(op, biome, level,
                BlueprintsConfig.TERRAFORM_BIOME_MAX_CELLS.get());
        // A truncated plan is rejected outright and nothing is written, so the cell cap never
        // leaves a partial recolor.
        if (plan.truncated()) {
            WorldJobs.reject(player, "terraform",
                    Component.m_237115_("message.architectblueprints.terraform.label_biome"),
                    Component.m_237110_("message.architectblueprints.terraform.too_many_cells",
                            BlueprintsConfig.TERRAFORM_BIOME_MAX_CELLS.get()));
            return -1;
        }

        // Synchronous recolor of every planned cell.
        Map<Long, Holder<Biome>> targets = new LinkedHashMap<>();
        for (long cell : plan.cells()) targets.put(cell, target);
        // Keys are packed cell positions; the returned map holds the prior biome ids of cells
        // actually rewritten and is the undo data, so its size is the reported count.
        Map<Long, String> old = BiomeChanger.write(level, player, targets);

        // Vegetation parameters come from the "terrain_biome" rule set if it exists, otherwise
        // from the operation's own rule set.
        TerrainRuleSet rs = TerrainRuleSets.get(BiomeChanger.RULE_SET);
        // If neither rule set exists, rs is null and resolve throws after the recolor has already
        // been written.
        if (rs == null) rs = TerrainRuleSets.get(op.ruleSet());
        TerrainRuleSet.ToolParams params = rs.resolve(op.params(), op.materials(), TerraformTools.seed(op));
        // Vegetation adaptation defaults to on with surface range; any other range value turns it
        // off.
        boolean adapt = params.b("adapt", true)
                && params.s("range", "surface").equals("surface") && !plan.columns().isEmpty();

        List<TerrainChange> dressing = adapt
                ? WorldGenPlacer.adapt(level, plan.columns(), target, biome,
                params.i("vegetation", 40), TerraformTools.seed(op),
                WorldJobs.available(level)) : List.of();

        if (dressing.isEmpty()) {
            // An empty old map means no cell changed, so no undo record is stored, though status
            // is still sent.
            if (!old.isEmpty())
                TerraformJobs.get(player.f_8924_).putUndo(player.m_20148_(),
                        new TerraformJobs.UndoRecord(dim, List.of(), old));
            TerraformJobs.sendStatus(player.f_8924_, player.m_20148_());
        } else {
            // The old biomes ride with the job so its undo restores both vegetation and biomes
            // together; no separate undo record is stored here.
            TerraformJobSource src = TerraformJobSource.fromChanges(dressing, TerraformService.settings(player))
                    .withBiomes(old, TerraformJobSource.Kind.BIOME);
            WorldJob job = WorldJobs.get(player.f_8924_).start(
                    new de.peldedor.blueprints.job.WorldJob(player.m_20148_(), dim, src));
            TerraformJobs.watch(job);
        }
        // Reports the recolor count even while the vegetation job is still running.
        player.m_5661_(Component.m_237110_(
                "message.architectblueprints.terraform.biome_changed", old.size(), biome), false);
        return old.size();
    }
}
