package de.peldedor.blueprints.grammar;

import de.peldedor.blueprints.shape.PlannedBlock;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/**
 * Invocation-time view on one module call: the scope to fill, the evaluation
 * environment, the argument values already evaluated by {@link ModuleOp}, the
 * priority and the running expansion.
 */
public record ModuleCall(Scope scope, Env env, Map<String, Object> args, int priority,
						 GrammarEngine.Run run) {

	/** Numeric argument, falling back to the given default. */
	public double num(String name, double fallback) {
		Object v = this.args.get(name);
		return v == null ? fallback : Expr.num(v);
	}

	public int integer(String name, int fallback) {
		// The fallback goes through double and back, so an int fallback is returned unchanged.
		return (int) Math.round(this.num(name, fallback));
	}

	public boolean bool(String name, boolean fallback) {
		Object v = this.args.get(name);
		return v == null ? fallback : Expr.bool(v);
	}

	/** String argument (material slot references are plain strings). */
	public String str(String name, String fallback) {
		Object v = this.args.get(name);
		return v == null ? fallback : Expr.str(v);
	}

	/** Places a block at scope-local coordinates. */
	public void put(int x, int y, int z, @Nullable PlannedBlock block) {
		// Scope-local coordinates are mapped to absolute ones before being written with this
		// call's priority.
		this.run.put(this.scope.at(x, y, z), block, this.priority);
	}

	/** Places a block at absolute grid coordinates. */
	public void put(BlockPos pos, @Nullable PlannedBlock block) {
		this.run.put(pos, block, this.priority);
	}

	/** Places at scope-local coordinates only if the cell is still free. */
	public boolean putIfEmpty(int x, int y, int z, PlannedBlock block) {
		return this.run.sink().putIfEmpty(this.scope.at(x, y, z), block, this.priority);
	}
}
