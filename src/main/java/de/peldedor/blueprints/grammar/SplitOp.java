package de.peldedor.blueprints.grammar;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * {@code split}: cuts the scope along one local axis into consecutive pieces and runs a rule on
 * each. The op itself leaves the step unchanged, as {@code comp} does.
 *
 * <pre>{"op": "split", "axis": "x", "parts": [
 *   {"size": 1, "rule": "corner"},
 *   {"size": "~1", "rule": "bay", "repeat": true, "between": "pier", "betweenSize": 1},
 *   {"size": 1, "rule": "corner"}]}</pre>
 *
 * <p>{@code axis} is the local axis ({@code x}, {@code y} up, {@code z} into the scope); pieces
 * are laid out from local 0 in list order. A part's {@code size} is either an expression (a
 * fixed number of cells) or {@code "~w"} (flexible, weight {@code w}, default {@code ~1} when
 * {@code size} is left out). A part without {@code rule} leaves its cells empty.
 *
 * <p>A {@code repeat} part stands for a run of copies, with {@code betweenSize} cells (default 1
 * when {@code between} is given, else 0) running the {@code between} rule between neighbouring
 * copies. Lengths are found in this order:
 * <ol>
 *   <li>fixed parts take their size;</li>
 *   <li>each fixed repeat takes as many copies as fit into an equal share of the cells left;</li>
 *   <li>flexible parts share what is still left by weight; a flexible repeat fills its share with
 *       as many copies of about {@code w} cells as fit best (at least one);</li>
 *   <li>if no flexible part takes the rest, it widens the copies of the fixed repeats (so a fixed
 *       repeat size is a minimum), otherwise it stays empty at the end.</li>
 * </ol>
 * Copies of a run differ by at most one cell, the wider ones placed symmetrically from the middle
 * out. Pieces that do not fit are cut at the end of the scope; empty pieces run no rule.
 *
 * <p>Each piece's rule runs in the piece scope with {@code index}/{@code count} (the copy and the
 * number of copies in its run, 0/1 for a part that does not repeat; for a separator the gap number
 * and the number of gaps), on {@code y} splits {@code story} (the piece's ordinal from the bottom,
 * separators taking the story below them), and on {@code x} splits {@code isDoorBay}: true for
 * the one piece holding the middle cell of the facade ({@link CoreOps#FACE_SCOPE}, else of the
 * split scope; the left one of two), or nearest to it, when {@code face} is the {@code doorFace}.
 */
public final class SplitOp {
    private SplitOp() {}

    private static final List<String> AXES = List.of("x", "y", "z");

    /** One entry of {@code parts}: exactly one of {@code size} and {@code weight} is set. */
    private record Part(@Nullable Expr size, @Nullable Expr weight, @Nullable String rule,
            boolean repeat, @Nullable String between, Expr betweenSize) {}

    /** A laid-out piece: its cells along the axis and what its rule is told. */
    private record Piece(int start, int length, @Nullable String rule, boolean separator,
            int index, int count, int story) {}

    static Op parse(JsonObject json, String path, ParseContext ctx) {
        String axisName = ctx.string(json, "axis", path, true);
        if (axisName != null && !AXES.contains(axisName)) {
            ctx.error(path + ".axis", "unknown axis '" + axisName + "' (known: " + AXES + ")");
        }
        // -1 marks a missing or unknown axis; both are already reported as errors.
        int axis = axisName == null ? -1 : AXES.indexOf(axisName);
        List<Part> parts = new ArrayList<>();
        JsonArray list = ctx.array(json.get("parts"), path + ".parts");
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                String partPath = path + ".parts[" + i + "]";
                JsonObject obj = ctx.object(list.get(i), partPath);
                // Entries that are not objects are skipped, yet partPath keeps the list index, so
                // messages point at the right entry.
                if (obj != null) parts.add(part(obj, partPath, ctx));
            }
        }
        // An unknown axis is already an error, so such a rule set never runs.
        if (axis < 0) return CoreOps.NIL;
        // Sizes and weights are evaluated on every run against the step's env, so they may depend
        // on variables bound by outer rules.
        return (step, run) -> {
            split(step, run, axis, parts);
            return step;
        };
    }

    private static Part part(JsonObject obj, String path, ParseContext ctx) {
        Expr size = null;
        Expr weight = null;
        JsonElement e = obj.get("size");
        String text = e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()
                ? e.getAsString().trim() : null;
        if (e == null) {
            // A part without size is flexible with weight 1.
            weight = Expr.constant(1.0);
        } else if (text != null && text.startsWith("~")) {
            // "~2" is a weight; the text after the tilde may be any expression, "~" alone means 1.
            String rest = text.substring(1).trim();
            weight = rest.isEmpty() ? Expr.constant(1.0) : ctx.expr(new JsonPrimitive(rest), path + ".size");
        } else {
            size = ctx.expr(e, path + ".size");
        }
        String rule = ctx.rule(obj, "rule", path, false);
        boolean repeat = false;
        JsonElement r = obj.get("repeat");
        if (r != null && !r.isJsonNull()) {
            if (r.isJsonPrimitive() && r.getAsJsonPrimitive().isBoolean()) {
                repeat = r.getAsBoolean();
            } else {
                ctx.error(path + ".repeat", "expected true or false");
            }
        }
        // A separator kept from an earlier repeat is still checked, though it only runs on repeats.
        String between = ctx.rule(obj, "between", path, false);
        JsonElement b = obj.get("betweenSize");
        Expr betweenSize;
        if (b != null && b.isJsonPrimitive() && b.getAsJsonPrimitive().isString()
                && b.getAsString().trim().startsWith("~")) {
            ctx.error(path + ".betweenSize", "a separator has a fixed size, not a weight");
            // Placeholder so the part still builds; the error already keeps the rule set from
            // loading.
            betweenSize = Expr.constant(0.0);
        } else {
            // The default is 1 when a between rule is given, else 0.
            betweenSize = ctx.expr(obj, "betweenSize", path, between != null ? 1.0 : 0.0);
        }
        return new Part(size, weight, rule, repeat, between, betweenSize);
    }

    // ---- run time ----

    private static void split(Op.Step step, GrammarEngine.Run run, int axis, List<Part> parts) {
        Scope s = step.scope();
        Env env = step.env();
        int length = axis == 0 ? s.sx() : axis == 1 ? s.sy() : s.sz();
        // A negative scope size is treated as 0 cells.
        List<Piece> pieces = layout(parts, Math.max(0, length), env);
        // The door bay is picked only on x splits and only on the door face.
        Piece door = axis == 0 && onDoorFace(env) ? doorBay(pieces, s, env, length) : null;
        for (Piece p : pieces) {
            // Pieces without a rule, or with no cells, run nothing but still occupy their cells.
            if (p.rule() == null || p.length() <= 0) continue;
            Scope piece = switch (axis) {
                case 0 -> s.sub(p.start(), 0, 0, p.length(), s.sy(), s.sz());
                case 1 -> s.sub(0, p.start(), 0, s.sx(), p.length(), s.sz());
                default -> s.sub(0, 0, p.start(), s.sx(), s.sy(), p.length());
            };
            Map<String, Object> vars = new LinkedHashMap<>();
            vars.put("index", p.index());
            vars.put("count", p.count());
            // story and isDoorBay are only bound by the split that decides them, so an inner split
            // along another axis keeps the outer value.
            if (axis == 1) vars.put("story", p.story());
            if (axis == 0) vars.put("isDoorBay", p == door);
            // env.in(piece) comes first, so index, count, story and isDoorBay are bound on top of
            // it.
            run.rule(p.rule(), new Op.Step(piece, env.in(piece).with(vars)));
        }
    }

    /** Lays the parts out over {@code length} cells. */
    private static List<Piece> layout(List<Part> parts, int length, Env env) {
        int n = parts.size();
        int[] fixed = new int[n];       // fixed cell count, -1 for a flexible part
        double[] weight = new double[n];
        int[] gap = new int[n];
        int fixedTotal = 0;
        int fixedRepeats = 0;
        for (int i = 0; i < n; i++) {
            Part p = parts.get(i);
            // A gap counts only on repeat parts; a between on a non-repeat part never takes any
            // cells.
            gap[i] = p.repeat() ? Math.max(0, p.betweenSize().evalInt(env)) : 0;
            if (p.size() != null) {
                fixed[i] = Math.max(0, p.size().evalInt(env));
                // Fixed repeats stay out of fixedTotal; they take their copies from the free cells
                // below.
                if (p.repeat()) fixedRepeats++;
                else fixedTotal += fixed[i];
            } else {
                fixed[i] = -1;
                weight[i] = Math.max(0, p.weight().evalNum(env));
            }
        }
        // Clamped to 0 when the fixed parts alone overrun the scope; add() then cuts the overflow.
        int free = Math.max(0, length - fixedTotal);

        // fixed repeats: as many copies as fit into an equal share of the free cells
        int[][] cells = new int[n][];
        // Example: 10 free cells and 2 fixed repeats give each a share of 5.
        int[] rooms = even(free, fixedRepeats);
        int room = 0;
        for (int i = 0; i < n; i++) {
            if (!parts.get(i).repeat() || fixed[i] < 0) continue;
            int share = rooms[room++];
            // k copies need k × size + (k − 1) × gap cells. Example: share 10, size 3, gap 1 gives
            // (10 + 1) / (3 + 1) = 2 copies using 7 cells. Size 0 gives no copies, which avoids
            // dividing by zero when the gap is 0 too.
            int copies = fixed[i] == 0 ? 0 : (share + gap[i]) / (fixed[i] + gap[i]);
            cells[i] = new int[copies];
            Arrays.fill(cells[i], fixed[i]);
            // Only the cells actually used are taken, so a repeat's unused share stays free for
            // the flexible parts.
            free -= copies == 0 ? 0 : copies * fixed[i] + (copies - 1) * gap[i];
        }

        // flexible parts share the rest by weight
        int[] flex = share(free, weight);
        double weights = Arrays.stream(weight).sum();
        for (int i = 0; i < n; i++) {
            if (fixed[i] >= 0 || !parts.get(i).repeat()) continue;
            int total = flex[i];
            // copies of about w cells (at least one cell each), as many as fit best
            double nominal = Math.max(1.0, weight[i]);
            // Example: 10 cells, weight 3, gap 1 gives round(11 / 4) = 3 copies; 8 cells remain
            // after the gaps, and even(8, 3) gives [3, 2, 3].
            int copies = total <= 0 ? 0 : Math.max(1, (int) Math.round((total + gap[i]) / (nominal + gap[i])));
            while (copies > 1 && total - (copies - 1) * gap[i] < copies) copies--;
            cells[i] = copies == 0 ? new int[0] : even(total - (copies - 1) * gap[i], copies);
        }
        // True when there are no flexible parts or all their weights are 0, and cells are left
        // over.
        if (weights <= 0 && free > 0) {
            // Nothing flexible takes the rest: it widens the copies of the fixed repeats.
            double[] byCopies = new double[n];
            for (int i = 0; i < n; i++) {
                if (parts.get(i).repeat() && fixed[i] >= 0) byCopies[i] = cells[i].length;
            }
            // Weighted by copy count, so a repeat with no copies gets no extra cells.
            int[] extra = share(free, byCopies);
            for (int i = 0; i < n; i++) {
                if (extra[i] > 0) cells[i] = even(cells[i].length * fixed[i] + extra[i], cells[i].length);
            }
        }

        List<Piece> out = new ArrayList<>();
        int pos = 0;
        // Counts only non-separator pieces that hold cells; add() returning false leaves the count
        // unchanged.
        int story = 0;
        for (int i = 0; i < n; i++) {
            Part p = parts.get(i);
            if (!p.repeat()) {
                int len = fixed[i] >= 0 ? fixed[i] : flex[i];
                if (add(out, pos, len, length, p.rule(), false, 0, 1, story)) story++;
                pos += len;
                continue;
            }
            int copies = cells[i].length;
            for (int c = 0; c < copies; c++) {
                if (c > 0) {
                    // story was already advanced past the copy below, so story − 1 is that copy's
                    // story, clamped to 0.
                    add(out, pos, gap[i], length, p.between(), true, c - 1, copies - 1, Math.max(0, story - 1));
                    pos += gap[i];
                }
                if (add(out, pos, cells[i][c], length, p.rule(), false, c, copies, story)) story++;
                pos += cells[i][c];
            }
        }
        return out;
    }

    /** Adds a piece cut to the scope; returns whether it holds any cell. */
    private static boolean add(List<Piece> out, int start, int len, int length, @Nullable String rule,
            boolean separator, int index, int count, int story) {
        // Cut at the scope's end; a piece starting at or past the end is dropped.
        int cut = Math.min(len, length - start);
        if (cut <= 0) return false;
        out.add(new Piece(start, cut, rule, separator, index, count, story));
        return true;
    }

    /** Whether this is the face the door goes on (true outside a comp face). */
    private static boolean onDoorFace(Env env) {
        Object face = env.get("face");
        Object doorFace = env.get("doorFace");
        // Missing face or doorFace counts as the door face. Both are compared as text through
        // Expr.str.
        return face == null || doorFace == null || Expr.str(face).equals(Expr.str(doorFace));
    }

    /**
     * The rule piece holding the middle cell of the facade (the left one of two on an even width),
     * or the nearest one when that cell falls on a separator or gap; none when it lies outside
     * this split.
     */
    @Nullable
    private static Piece doorBay(List<Piece> pieces, Scope s, Env env, int length) {
        // The split's own middle, e.g. length 6 gives 2, the left of the two middle cells.
        int middle = (length - 1) / 2;
        // Only a facade whose x runs parallel to this split's x, in either direction, can move the
        // middle.
        if (env.get(CoreOps.FACE_SCOPE) instanceof Scope f && f.ax().m_122434_() == s.ax().m_122434_()) {
            int sign = f.ax() == s.ax() ? 1 : -1;
            // The facade column of this scope's local 0, measured along the facade's x.
            int u0 = (s.origin().m_123341_() - f.origin().m_123341_()) * f.ax().m_122429_()
                    + (s.origin().m_123343_() - f.origin().m_123343_()) * f.ax().m_122431_();
            // Example: facade sx 9 and u0 2 in the same direction give middle (8 / 2) − 2 = 2.
            middle = ((f.sx() - 1) / 2 - u0) * sign;
        }
        // A middle outside this split means no piece here is the door bay.
        if (middle < 0 || middle >= length) return null;
        Piece best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Piece p : pieces) {
            // Separators and rule-less pieces are never the door bay, even when they hold the
            // middle cell.
            if (p.separator() || p.rule() == null) continue;
            int end = p.start() + p.length() - 1;
            int distance = middle < p.start() ? p.start() - middle : middle > end ? middle - end : 0;
            // Strictly nearer only, so a tie goes to the piece at lower local x.
            if (distance < bestDistance) {
                best = p;
                bestDistance = distance;
            }
        }
        return best;
    }

    // ---- integer division of cells ----

    /**
     * {@code total} cells over {@code n} equal pieces: sizes differ by at most one, and the wider
     * pieces sit symmetrically from the middle outwards (a lone extra cell on an even count goes
     * to the left of the middle).
     */
    static int[] even(int total, int n) {
        int[] out = new int[n];
        if (n == 0) return out;
        // floorDiv keeps extra in 0..n−1 even when total is negative.
        int base = Math.floorDiv(total, n);
        int extra = total - base * n;
        Arrays.fill(out, base);
        // An odd count with an odd extra puts one cell in the middle, so the rest can go out in
        // symmetric pairs.
        if (n % 2 == 1 && extra % 2 == 1) {
            out[n / 2]++;
            extra--;
        }
        for (int k = 0; extra > 0; k++) {
            // Example: n 4, total 11 gives base 2 and extra 3. The extras go to index 1, then 2,
            // then 0, giving [3, 3, 3, 2].
            int left = (n - 1) / 2 - k - n % 2;
            int right = n / 2 + k + n % 2;
            out[left]++;
            extra--;
            if (extra > 0) {
                out[right]++;
                extra--;
            }
        }
        return out;
    }

    /**
     * {@code total} cells shared by weight (largest remainder; equal remainders go to the earlier
     * entry). Entries of weight 0 get nothing; all zero gives nothing to anyone.
     */
    static int[] share(int total, double[] weights) {
        int n = weights.length;
        int[] out = new int[n];
        double sum = Arrays.stream(weights).sum();
        // A total of zero or less, or no positive weight, gives every entry 0.
        if (total <= 0 || sum <= 0) return out;
        double[] rest = new double[n];
        int given = 0;
        for (int i = 0; i < n; i++) {
            // Example: total 5 over weights [1, 1, 1] gives 1.67 each, floored to 1. The equal
            // remainders give the two extra cells to the first two entries: [2, 2, 1].
            double exact = total * weights[i] / sum;
            out[i] = (int) Math.floor(exact);
            rest[i] = exact - out[i];
            given += out[i];
        }
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) order[i] = i;
        // A stable sort keeps list order among equal remainders.
        Arrays.sort(order, Comparator.comparingDouble(i -> -rest[i]));
        for (int k = 0; given < total && k < n; k++) {
            // Zero weights are skipped, so they never get a remainder cell.
            if (weights[order[k]] <= 0) continue;
            out[order[k]]++;
            given++;
        }
        return out;
    }
}
