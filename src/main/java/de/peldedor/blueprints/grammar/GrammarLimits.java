package de.peldedor.blueprints.grammar;

/**
 * Hard limits keeping grammar runs within budget, so that one run may never freeze
 * the server and endless recursion returns a readable error instead of hanging.
 *
 * @param maxBlocks               total blocks produced by one generation
 * @param maxDepth                maximum rule expansion depth
 * @param maxApplicationsPerRule  maximum invocations of a single rule per run
 * @param maxScopeSize            maximum size of any scope box per axis
 */
public record GrammarLimits(int maxBlocks, int maxDepth, int maxApplicationsPerRule,
							int maxScopeSize) {

	/**
	 * Default limits: 200000 blocks, depth 64, 10000 applications per rule, and scopes up to 512
	 * per axis.
	 */
	public static final GrammarLimits DEFAULT = new GrammarLimits(200_000, 64, 10_000, 512);
}
