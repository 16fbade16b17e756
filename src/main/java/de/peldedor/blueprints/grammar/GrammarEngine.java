package de.peldedor.blueprints.grammar;

import de.peldedor.blueprints.shape.PlannedBlock;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/**
 * Interprets a rule set with given parameters into planned blocks by depth-first
 * expansion from the start rule to final geometry. Stateless between
 * runs: each call creates its own {@link Run} with fresh budgets.
 */
public final class GrammarEngine {

	private GrammarEngine() {
	}

	/**
	 * Expands the rule set and returns the blocks sorted dy -> dx -> dz, which is
	 * the deterministic build order.
	 *
	 * @param ruleSet rule set to expand
	 * @param params  user parameter overrides
	 * @param context anchor, level access and limits
	 * @throws GrammarException on any rule error or exceeded limit
	 */
	public static List<PlannedBlock> generate(RuleSet ruleSet, Map<String, Object> params,
											  GenerationContext context) {
		if (ruleSet.start() == null) {
			throw new GrammarException("rule set '" + ruleSet.id() + "' (" + ruleSet.kind()
				+ ") has no rules");
		}
		Map<String, Object> vars = new HashMap<>(ruleSet.resolveParams(params));
		// putIfAbsent keeps user or rule-set values and only fills in the defaults.
		vars.putIfAbsent("doorFace", "front");
		// default seed from the rule-set id keeps previews stable
		vars.putIfAbsent("seed", (double) Math.floorMod(ruleSet.id().hashCode(), 100000));

		// The start scope is a 1×1×1 box at the origin; rules reshape it from there.
		Scope start = Scope.box(BlockPos.f_121853_, 1, 1, 1);
		Run run = new Run(ruleSet, context);
		run.rule(ruleSet.start(), new Op.Step(start, Env.root(vars, start)));

		List<PlannedBlock> blocks = run.sink().blocks();
		blocks.sort(Comparator.comparingInt(PlannedBlock::dy)
			.thenComparingInt(PlannedBlock::dx)
			.thenComparingInt(PlannedBlock::dz));
		return blocks;
	}

	/**
	 * One expansion run: holds the sink and all budgets. Ops and modules receive
	 * this to expand rules and write blocks.
	 */
	public static final class Run {
		private final RuleSet ruleSet;
		private final GenerationContext context;
		private final BlockSink sink;
		private final Map<String, Integer> applications = new HashMap<>();
		private int depth;

		Run(RuleSet ruleSet, GenerationContext context) {
			this.ruleSet = ruleSet;
			this.context = context;
			this.sink = new BlockSink(context.limits().maxBlocks());
		}

		public RuleSet ruleSet() {
			return this.ruleSet;
		}

		public GenerationContext context() {
			return this.context;
		}

		public BlockSink sink() {
			return this.sink;
		}

		/**
		 * Applies the named rule's chain to the input step, enforcing the depth and
		 * per-rule application budgets. Endless recursion (unterminated growth
		 * loops) runs into this wall instead of hanging the server.
		 */
		public void rule(String name, Op.Step step) {
			List<Op> ops = this.ruleSet.rule(name);
			if (ops == null) {
				throw new GrammarException("unknown rule '" + name + "'");
			}
			GrammarLimits limits = this.context.limits();
			if (++this.depth > limits.maxDepth()) {
				throw new GrammarException("limit: rules nested deeper than "
					+ limits.maxDepth() + " (endless recursion at '" + name + "'?)");
			}
			// The count is never decremented, so it limits total applications per run, not
			// concurrent ones.
			int count = this.applications.merge(name, 1, Integer::sum);
			if (count > limits.maxApplicationsPerRule()) {
				throw new GrammarException("limit: rule '" + name + "' applied more than "
					+ limits.maxApplicationsPerRule() + " times");
			}
			try {
				Op.Step current = step;
				for (Op op : ops) {
					current = op.apply(current, this);
				}
			} finally {
				// Restores depth even when an op throws, so the depth stays consistent if a caller
				// catches the error.
				this.depth--;
			}
		}

		/** Adds a block at absolute grid coordinates. */
		public void put(BlockPos pos, @Nullable PlannedBlock block, int priority) {
			this.sink.put(pos, block, priority);
		}

		/** Checks a scope against the per-axis cap; absurd scopes almost always mean a grammar bug. */
		public void checkScope(Scope scope, String where) {
			int max = this.context.limits().maxScopeSize();
			if (scope.sx() > max || scope.sy() > max || scope.sz() > max) {
				throw new GrammarException("limit: scope " + scope.sx() + "×" + scope.sy()
					+ "×" + scope.sz() + " at " + where + " larger than " + max);
			}
		}
	}
}
