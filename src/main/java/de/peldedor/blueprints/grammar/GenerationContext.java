package de.peldedor.blueprints.grammar;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

/**
 * What a rule set needs from the world beyond its parameters: the anchor (footprint
 * origin) and level read access for terrain. Null level means preview mode.
 *
 * @param anchor footprint origin
 * @param level level read access; null in preview
 * @param limits safety limits for this run
 */
public record GenerationContext(BlockPos anchor, @Nullable LevelReader level,
								GrammarLimits limits) {

	/**
	 * Uses GrammarLimits.DEFAULT when no limits are given.
	 */
	public GenerationContext(BlockPos anchor, @Nullable LevelReader level) {
		this(anchor, level, GrammarLimits.DEFAULT);
	}

	/** Context for previews and tests: no level, default limits. */
	public static GenerationContext preview() {
		return new GenerationContext(BlockPos.f_121853_, null);
	}
}
