package de.peldedor.blueprints.grammar;

import com.google.gson.JsonObject;

/**
 * One step of a grammar rule: takes the current rule application - scope plus
 * variable bindings - and returns the next.
 *
 * <p>Ops are built once per rule set load by {@link Ops} from their JSON form,
 * with expressions parsed ahead of time so runs never parse text.
 */
@FunctionalInterface
public interface Op {

	/** Result of applying an op: the scope to continue with and its variables. */
	record Step(Scope scope, Env env) {
	}

	/**
	 * Applies this op to the current application.
	 *
	 * @param in  current scope and variables
	 * @param run the running expansion, for block output and sub-rule expansion
	 * @return the application to continue with
	 */
	Step apply(Step in, GrammarEngine.Run run);

	/**
	 * Builds an op instance from its JSON object; runs once at rule set load.
	 *
	 * @param json the op object
	 * @param path JSON path used in validation messages
	 * @param ctx  validation sink collecting referenced slots and errors
	 */
	@FunctionalInterface
	interface Factory {
		/**
		 * Reports problems through ctx rather than throwing, so one load can collect several
		 * errors.
		 */
		Op parse(JsonObject json, String path, ParseContext ctx);
	}
}
