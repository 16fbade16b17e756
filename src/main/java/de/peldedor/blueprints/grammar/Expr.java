/*
 * Turns expression text into a tree of small node classes and evaluates that tree against a
 * caller-supplied Vars lookup. parse rejects text over the length cap and turns a lone identifier
 * into a BareWord. Any other text goes through the Parser, which descends from ternary through the
 * binary precedence levels and unary to primary. Each eval walks its children and coerces their
 * values through the shared num, bool and str helpers. Syntax problems raise the checked
 * ParseException while parsing; type errors, unknown variables and unknown names raise the
 * unchecked GrammarException during eval.
 */
package de.peldedor.blueprints.grammar;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Tiny expression language for rule parameters. Values: number, string,
 * boolean.
 *
 * <p>Grammar, lowest precedence first: {@code ? :}, {@code || &&}, {@code == !=},
 * {@code < <= > >=}, {@code + -}, {@code * / %}, unary {@code ! -}, then literals
 * ({@code 1.5}, {@code 'stair'}), {@code true}/{@code false}, identifiers (slots
 * and variables), and function calls. Division and modulo by zero yield 0.
 *
 * <p>Unknown variables inside an expression are an error; an expression that is
 * only a single bare word resolves to the variable of that name, or else to the
 * word itself as a string constant.
 */
public abstract class Expr {

	/**
	 * Checked in parse before anything else, so even an over-long single word is rejected.
	 */
	private static final int MAX_LENGTH = 1000;
	/**
	 * Compared against the Parser depth counter, which both ternary and unary raise; each
	 * parenthesis or prefix operator adds a level.
	 */
	private static final int MAX_DEPTH = 64;

	/** Functions known to the language. */
	public static final Set<String> FUNCTIONS = Set.of(
		"min", "max", "floor", "ceil", "round", "abs", "clamp", "hash");

	/** Evaluation-time variable lookup. */
	public interface Vars {
		/** Returns the value bound to {@code name} or null when unknown. */
		Object get(String name);
	}

	/** Parse failure with a readable message. */
	public static final class ParseException extends Exception {
		public ParseException(String message) {
			super(message);
		}
	}

	/**
	 * Unknown variables, failed coercions and unknown operators throw the unchecked
	 * GrammarException here, not a ParseException.
	 */
	public abstract Object eval(Vars vars);

	/** Adds every variable name this expression reads; bare words are not included. */
	public abstract void variables(List<String> out);

	/** Constant expression. */
	public static Expr constant(Object value) {
		return new Const(value);
	}

	/**
	 * Builds an expression from a JSON value, as rules use for numeric and boolean
	 * fields: numbers and booleans are literal constants, strings are expressions.
	 */
	public static Expr of(Object jsonValue) throws ParseException {
		if (jsonValue instanceof Number n) {
			return new Const(n.doubleValue());
		} else if (jsonValue instanceof Boolean b) {
			return new Const(b);
		}
		// A null value becomes the text "null", which parse then turns into a BareWord.
		return parse(String.valueOf(jsonValue));
	}

	/**
	 * Parses expression source.
	 *
	 * @throws ParseException on syntax errors, nesting deeper than 64 levels, or
	 *                        sources longer than 1000 characters
	 */
	public static Expr parse(String text) throws ParseException {
		if (text.length() > MAX_LENGTH) {
			throw new ParseException("expression longer than " + MAX_LENGTH + " characters");
		} else if (text.matches("[A-Za-z_][A-Za-z0-9_]*")
			&& !text.equals("true") && !text.equals("false")) {
			// single bare word resolves at runtime to slot/variable or literal string
			return new BareWord(text);
		}
		// Each call gets a new Parser, so the cursor and depth counter never carry over between
		// parses.
		Parser parser = new Parser(text);
		Expr expr = parser.ternary(0);
		// Anything left after the top-level expression is an error; for example "1 2" parses 1 and
		// then stops at '2'.
		parser.skipSpace();
		if (parser.pos < text.length()) {
			throw new ParseException("unexpected '" + text.charAt(parser.pos)
				+ "' at position " + parser.pos + " in \"" + text + "\"");
		}
		return expr;
	}

	/** Numeric coercion: booleans count as 1/0; non-numeric strings throw. */
	public static double num(Object v) {
		if (v instanceof Double d) {
			return d;
		} else if (v instanceof Boolean b) {
			return b ? 1 : 0;
		} else if (v instanceof Number n) {
			return n.doubleValue();
		}
		// Strings and null land here, so 'a' < 1 fails at evaluation.
		throw new GrammarException("expected a number but got \"" + v + "\"");
	}

	/** Boolean coercion: 0/empty/"false" are false. */
	public static boolean bool(Object v) {
		if (v instanceof Boolean b) {
			return b;
		} else if (v instanceof Number n) {
			return n.doubleValue() != 0;
		}
		// Only Number zero is false among numbers, so the string "0" counts as true, while "",
		// "false" and null are false.
		return v != null && !String.valueOf(v).isEmpty() && !"false".equals(v);
	}

	/** String coercion: integral doubles render without a decimal point. */
	public static String str(Object v) {
		// 3.0 renders as "3", while 2.5 keeps its fraction as "2.5".
		if (v instanceof Double d && d == Math.rint(d)) {
			return Long.toString(d.longValue());
		}
		return String.valueOf(v);
	}

	public double evalNum(Vars vars) {
		return num(eval(vars));
	}

	public int evalInt(Vars vars) {
		// Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2.
		return (int) Math.round(evalNum(vars));
	}

	public boolean evalBool(Vars vars) {
		return bool(eval(vars));
	}

	public String evalStr(Vars vars) {
		return str(eval(vars));
	}

	private static final class Const extends Expr {
		private final Object value;

		Const(Object value) {
			// Storing every Number as a Double keeps num on its first branch and makes == compare
			// doubles.
			this.value = value instanceof Number n ? n.doubleValue() : value;
		}

		@Override
		public Object eval(Vars vars) {
			return this.value;
		}

		@Override
		public void variables(List<String> out) {
		}
	}

	private static final class Var extends Expr {
		private final String name;

		Var(String name) {
			this.name = name;
		}

		@Override
		public Object eval(Vars vars) {
			Object v = vars.get(this.name);
			// A variable bound to null cannot be told apart from an unbound one; both throw.
			if (v == null) {
				throw new GrammarException("unknown variable '" + this.name + "'");
			}
			return v;
		}

		@Override
		public void variables(List<String> out) {
			out.add(this.name);
		}
	}

	private static final class BareWord extends Expr {
		private final String name;

		BareWord(String name) {
			this.name = name;
		}

		@Override
		public Object eval(Vars vars) {
			// unknown words become string literals (material tags, door faces)
			Object v = vars.get(this.name);
			// The word itself is returned when Vars has no binding, so this never throws.
			return v != null ? v : this.name;
		}

		@Override
		public void variables(List<String> out) {
		}
	}

	private static final class Unary extends Expr {
		private final char op;
		private final Expr operand;

		Unary(char op, Expr operand) {
			this.op = op;
			this.operand = operand;
		}

		@Override
		public Object eval(Vars vars) {
			Object v = this.operand.eval(vars);
			// Any operator other than '!' is treated as negation; the parser only creates '!' and
			// '-'.
			return this.op == '!' ? !bool(v) : -num(v);
		}

		@Override
		public void variables(List<String> out) {
			this.operand.variables(out);
		}
	}

	private static final class Binary extends Expr {
		private final String op;
		private final Expr left;
		private final Expr right;

		Binary(String op, Expr left, Expr right) {
			this.op = op;
			this.left = left;
			this.right = right;
		}

		@Override
		public Object eval(Vars vars) {
			return switch (this.op) {
				// The right operand is only evaluated when needed, so false && x never looks up x.
				case "&&" -> bool(this.left.eval(vars)) && bool(this.right.eval(vars));
				case "||" -> bool(this.left.eval(vars)) || bool(this.right.eval(vars));
				default -> {
					// All other operators evaluate both sides, left first, before coercing.
					Object a = this.left.eval(vars);
					Object b = this.right.eval(vars);
					yield switch (this.op) {
						case "==" -> equal(a, b);
						case "!=" -> !equal(a, b);
						case "<" -> num(a) < num(b);
						case "<=" -> num(a) <= num(b);
						case ">" -> num(a) > num(b);
						case ">=" -> num(a) >= num(b);
						// '+' on two numbers adds; otherwise concatenates strings
						case "+" -> a instanceof String || b instanceof String
							? str(a) + str(b) : num(a) + num(b);
						// With '+' above, 'a' + 1 gives "a1" and true + 1 gives 2.0.
						case "-" -> num(a) - num(b);
						case "*" -> num(a) * num(b);
						// total arithmetic: x / 0 == 0 and x % 0 == 0
						case "/" -> {
							double d = num(b);
							yield d == 0 ? 0 : num(a) / d;
						}
						case "%" -> {
							double d = num(b);
							// Floored modulo, so the sign follows the divisor: -7 % 3 = -7 - 3 *
							// floor(-2.33) = -7 - 3 * -3 = 2.
							yield d == 0 ? 0 : num(a) - d * Math.floor(num(a) / d);
						}
						default -> throw new GrammarException("unknown operator " + this.op);
					};
				}
			};
		}

		private static boolean equal(Object a, Object b) {
			// Any string operand forces text comparison via str, so 3 == '3' is true; otherwise
			// true == 1 is true numerically.
			if (a instanceof String || b instanceof String) {
				return str(a).equals(str(b));
			}
			return num(a) == num(b);
		}

		@Override
		public void variables(List<String> out) {
			this.left.variables(out);
			this.right.variables(out);
		}
	}

	private static final class Ternary extends Expr {
		private final Expr cond;
		private final Expr then;
		private final Expr otherwise;

		Ternary(Expr cond, Expr then, Expr otherwise) {
			this.cond = cond;
			this.then = then;
			this.otherwise = otherwise;
		}

		@Override
		public Object eval(Vars vars) {
			// Only the chosen branch is evaluated, so the other may reference unbound variables.
			return bool(this.cond.eval(vars)) ? this.then.eval(vars) : this.otherwise.eval(vars);
		}

		@Override
		public void variables(List<String> out) {
			this.cond.variables(out);
			this.then.variables(out);
			this.otherwise.variables(out);
		}
	}

	private static final class Call extends Expr {
		private final String name;
		private final List<Expr> args;

		Call(String name, List<Expr> args) {
			this.name = name;
			this.args = args;
		}

		@Override
		public Object eval(Vars vars) {
			double[] v = new double[this.args.size()];
			// hash is not coerced to numbers because its arguments may be strings.
			if (!this.name.equals("hash")) {
				for (int i = 0; i < v.length; i++) {
					v[i] = num(this.args.get(i).eval(vars));
				}
			}
			return switch (this.name) {
				case "min" -> {
					// v[0] exists because the parser rejects empty argument lists.
					double m = v[0];
					for (double d : v) { m = Math.min(m, d); }
					yield m;
				}
				case "max" -> {
					double m = v[0];
					for (double d : v) { m = Math.max(m, d); }
					yield m;
				}
				case "floor" -> Math.floor(v[0]);
				case "ceil" -> Math.ceil(v[0]);
				case "round" -> (double) Math.round(v[0]);
				case "abs" -> Math.abs(v[0]);
				// The argument order is clamp(x, lo, hi), so clamp(12, 0, 10) = 10; when lo
				// exceeds hi the result is lo.
				case "clamp" -> Math.max(v[1], Math.min(v[2], v[0]));
				// deterministic seeded jitter: same arguments give the same
				// value on every machine
				case "hash" -> {
					// Each argument's string form is folded in with String.hashCode and then
					// bit-mixed; floorMod keeps the result in 0..999999 even when h is negative.
					long h = 1125899906842597L;
					for (Expr arg : this.args) {
						h = h * 31 + str(arg.eval(vars)).hashCode();
					}
					h ^= h >>> 33;
					h *= 0xff51_afd7_ed55_8ccdL;
					h ^= h >>> 33;
					yield (double) Math.floorMod(h, 1_000_000L);
				}
				default -> throw new GrammarException("unknown function " + this.name);
			};
		}

		@Override
		public void variables(List<String> out) {
			this.args.forEach(a -> a.variables(out));
		}
	}

	/** Recursive-descent parser over the grammar documented on the class. */
	private static final class Parser {
		// precedence levels, lowest first
		private static final String[][] LEVELS = {
			{"||"}, {"&&"}, {"==", "!="}, {"<=", ">=", "<", ">"}, {"+", "-"}, {"*", "/", "%"}
		};

		private final String text;
		/**
		 * Cursor into text; every scanning method advances it past whatever it consumed.
		 */
		private int pos;
		/**
		 * Current nesting count; enter increments it, and each path out of ternary and unary
		 * decrements it.
		 */
		private int depth;

		Parser(String text) {
			this.text = text;
		}

		/**
		 * The condition comes from binary(0), so a ternary inside a condition needs parentheses,
		 * while branches recurse here. That makes a ? b : c ? d : e parse as a ? b : (c ? d : e).
		 */
		Expr ternary(int level) throws ParseException {
			this.enter();
			Expr cond = this.binary(0);
			this.skipSpace();
			if (this.peek('?')) {
				this.pos++;
				Expr then = this.ternary(level);
				this.skipSpace();
				this.expect(':');
				Expr otherwise = this.ternary(level);
				this.depth--;
				return new Ternary(cond, then, otherwise);
			}
			this.depth--;
			return cond;
		}

		private Expr binary(int level) throws ParseException {
			// Past the last precedence level, parsing drops to prefix operators and atoms.
			if (level == LEVELS.length) {
				return this.unary();
			}
			// The loop folds leftward, so 1 - 2 - 3 builds (1 - 2) - 3 = -4.
			Expr left = this.binary(level + 1);
			while (true) {
				this.skipSpace();
				String op = this.matchOp(LEVELS[level]);
				if (op == null) {
					return left;
				}
				left = new Binary(op, left, this.binary(level + 1));
			}
		}

		/**
		 * Operators are tried in array order; single '|' or '&' match nothing and cause a
		 * trailing-character error.
		 */
		private String matchOp(String[] ops) {
			for (String op : ops) {
				if (this.text.startsWith(op, this.pos)) {
					// '<' and '>' must not match the start of '<=' or '>='
					if ((op.equals("<") || op.equals(">"))
						&& this.text.startsWith("=", this.pos + 1)) {
						continue;
					}
					this.pos += op.length();
					return op;
				}
			}
			return null;
		}

		/**
		 * Prefix operators recurse, so "--x" is two Unary nodes and "-5" is negation of the
		 * constant 5.
		 */
		private Expr unary() throws ParseException {
			this.enter();
			this.skipSpace();
			Expr result;
			if (this.peek('!')) {
				this.pos++;
				result = new Unary('!', this.unary());
			} else if (this.peek('-')) {
				this.pos++;
				result = new Unary('-', this.unary());
			} else {
				result = this.primary();
			}
			this.depth--;
			return result;
		}

		private Expr primary() throws ParseException {
			this.skipSpace();
			// Reached for empty input or dangling operators, as in "1 +".
			if (this.pos >= this.text.length()) {
				throw new ParseException("unexpected end of \"" + this.text + "\"");
			}
			char c = this.text.charAt(this.pos);
			if (c == '(') {
				this.pos++;
				Expr inner = this.ternary(0);
				this.skipSpace();
				this.expect(')');
				return inner;
			} else if (c == '\'' || c == '"') {
				// There are no escape sequences: the literal ends at the next quote of the same
				// kind, so the other quote kind may appear inside.
				int end = this.text.indexOf(c, this.pos + 1);
				if (end < 0) {
					throw new ParseException("unterminated string in \"" + this.text + "\"");
				}
				String literal = this.text.substring(this.pos + 1, end);
				this.pos = end + 1;
				return new Const(literal);
			} else if (Character.isDigit(c) || c == '.') {
				int start = this.pos;
				while (this.pos < this.text.length()
					&& (Character.isDigit(this.text.charAt(this.pos))
					|| this.text.charAt(this.pos) == '.')) {
					this.pos++;
				}
				try {
					return new Const(Double.parseDouble(this.text.substring(start, this.pos)));
				} catch (NumberFormatException e) {
					throw new ParseException("bad number \"" + this.text.substring(start, this.pos) + "\"");
				}
			} else if (Character.isLetter(c) || c == '_') {
				// Dots are allowed after the first character, so "a.b" is a single variable name.
				int start = this.pos;
				while (this.pos < this.text.length()
					&& (Character.isLetterOrDigit(this.text.charAt(this.pos))
					|| this.text.charAt(this.pos) == '_'
					|| this.text.charAt(this.pos) == '.')) {
					this.pos++;
				}
				String name = this.text.substring(start, this.pos);
				// Whitespace may separate a function name from its '('.
				this.skipSpace();
				if (this.peek('(')) {
					this.pos++;
					// Names are only checked against FUNCTIONS when followed by '('.
					if (!FUNCTIONS.contains(name)) {
						throw new ParseException("unknown function '" + name + "' (known: " + FUNCTIONS + ")");
					}
					List<Expr> args = new ArrayList<>();
					this.skipSpace();
					if (!this.peek(')')) {
						// Each argument is a full expression, including ternaries.
						do {
							args.add(this.ternary(0));
							this.skipSpace();
						} while (this.consume(','));
					}
					this.expect(')');
					// arity checks keep failures at parse time, not mid-plan
					int needed = switch (name) {
						case "clamp" -> 3;
						case "min", "max", "hash" -> -1; // any positive count
						default -> 1;
					};
					// min() fails because the list is empty; floor(1, 2) fails because it needs
					// exactly 1 argument.
					if ((needed > 0 && args.size() != needed) || args.isEmpty()) {
						throw new ParseException(name + "() takes "
							+ (needed > 0 ? Integer.valueOf(needed) : "1 or more") + " arguments");
					}
					return new Call(name, args);
				}
				return switch (name) {
					// Here true and false are literals inside larger expressions; parse excludes
					// them from BareWord when they stand alone.
					case "true" -> new Const(true);
					case "false" -> new Const(false);
					// Inside a larger expression an identifier is a strict Var, so an unbound name
					// throws at evaluation.
					default -> new Var(name);
				};
			} else {
				throw new ParseException("unexpected '" + c + "' at position " + this.pos
					+ " in \"" + this.text + "\"");
			}
		}

		private void enter() throws ParseException {
			// Pre-increment means the 65th nested level fails.
			if (++this.depth > MAX_DEPTH) {
				throw new ParseException("expression nested too deeply");
			}
		}

		void skipSpace() {
			while (this.pos < this.text.length() && Character.isWhitespace(this.text.charAt(this.pos))) {
				this.pos++;
			}
		}

		private boolean peek(char c) {
			return this.pos < this.text.length() && this.text.charAt(this.pos) == c;
		}

		/**
		 * Skipping whitespace first lets separators and closing brackets be preceded by spaces.
		 */
		private boolean consume(char c) {
			this.skipSpace();
			if (this.peek(c)) {
				this.pos++;
				return true;
			}
			return false;
		}

		private void expect(char c) throws ParseException {
			if (!this.consume(c)) {
				// The position reported is after any skipped whitespace.
				throw new ParseException("expected '" + c + "' at position " + this.pos
					+ " in \"" + this.text + "\"");
			}
		}
	}
}
