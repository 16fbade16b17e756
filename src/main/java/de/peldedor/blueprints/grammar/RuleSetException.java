package de.peldedor.blueprints.grammar;

import java.util.List;

/**
 * A rule set document that failed to load, carrying every problem found, each as
 * {@code "path: message"}.
 */
public class RuleSetException extends Exception {
	private final List<String> errors;

	/**
	 * Checked, so every caller of {@link RuleSet#parse} decides what an invalid document means for
	 * it; the message joins the errors for logs.
	 */
	public RuleSetException(List<String> errors) {
		super(String.join("; ", errors));
		// List.copyOf rejects null entries and gives an unmodifiable copy, so later changes to the
		// caller's list never reach errors().
		this.errors = List.copyOf(errors);
	}

	/** The problems in the order they were found. */
	public List<String> errors() {
		return this.errors;
	}
}
