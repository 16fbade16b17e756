package de.peldedor.blueprints.grammar;

/**
 * Failure while loading or running grammar content, carrying a readable message.
 */
public class GrammarException extends RuntimeException {
	/**
	 * Unchecked, so it can escape from expression evaluation and op lambdas without declarations.
	 */
	public GrammarException(String message) {
		super(message);
	}
}
