package de.peldedor.blueprints.style;

import de.peldedor.blueprints.terraform.Noise;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A surface style: how the blocks of one material slot vary over a surface,
 * written as one line of text, e.g. in a {@code style_<slot>} parameter of a
 * canal rule set.
 *
 * <pre>
 * style := [mode ':'] mix ['|' mix]
 * mode  := random | gradient | rows[N] | bands[N] | checker[N]
 * mix   := entry (',' entry)*
 * entry := block-state ['*' weight]
 * </pre>
 *
 * Examples: {@code stone_bricks*3,mossy_stone_bricks,cracked_stone_bricks}
 * (random, three quarters plain bricks), {@code rows2:stone_bricks,andesite}
 * (courses two blocks high), {@code gradient:mossy_cobblestone,cobblestone*3}
 * (moss at the bottom quarter), {@code stone_bricks|chiseled_stone_bricks}
 * (chiseled trim on the edge). Block states take the command syntax, brackets
 * included ({@code oak_slab[type=top]}); a missing namespace means
 * {@code minecraft}. The mix after {@code |} is used on edge cells and
 * follows the same mode.
 *
 * <p>The modes read the surface coordinates {@code u} (along the run) and
 * {@code v} (across it, or up a wall):
 * <ul>
 * <li>{@code random} (default): weighted draw per block position;</li>
 * <li>{@code rows[N]}: bands N blocks wide across {@code v}, cycling through the
 * entries, each repeated by its weight;</li>
 * <li>{@code bands[N]}: the same along {@code u};</li>
 * <li>{@code checker[N]}: N by N squares over {@code u} and {@code v};</li>
 * <li>{@code gradient}: the entries in order from {@code v = 0} to
 * {@code v = span}, each taking a share of the span equal to its weight.</li>
 * </ul>
 */
public final class SurfaceStyle {
    private enum Mode { RANDOM, ROWS, BANDS, CHECKER, GRADIENT }

    private static final Pattern MODE = Pattern.compile("(random|rows|bands|checker|gradient)(\\d{1,2})?");

    /** Weights are clamped to this, so a cycle never grows beyond a few thousand entries. */
    private static final int MAX_WEIGHT = 64;

    private final Mode mode;
    private final int size;
    private final Mix main;
    @Nullable
    private final Mix edge;
    /** Seed of the random mode, from the text, so two slots with different styles do not match. */
    private final long seed;

    private SurfaceStyle(Mode mode, int size, Mix main, @Nullable Mix edge, long seed) {
        this.mode = mode;
        this.size = size;
        this.main = main;
        this.edge = edge;
        this.seed = seed;
    }

    /**
     * Parses a style line. Returns null for empty text or when no entry of the main mix names a
     * known block; single bad entries (unknown block, bad weight) are skipped.
     */
    @Nullable
    public static SurfaceStyle parse(@Nullable String text) {
        if (text == null) return null;
        String s = text.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) return null;
        Mode mode = Mode.RANDOM;
        int size = 1;
        // A mode prefix is the text before the first colon, but only when it reads as a mode name;
        // otherwise the colon belongs to a namespaced block id such as "minecraft:stone".
        int colon = s.indexOf(':');
        // A colon at index 0 is never read as a mode prefix, so ":stone" goes whole to the block
        // parser.
        Matcher head = colon > 0 ? MODE.matcher(s.substring(0, colon).trim()) : null;
        if (head != null && head.matches()) {
            // The pattern admits only the five mode names, so this lookup cannot fail.
            mode = Mode.valueOf(head.group(1).toUpperCase(Locale.ROOT));
            // Band sizes run 1..64; "rows0" counts as rows1.
            if (head.group(2) != null) size = Math.max(1, Math.min(64, Integer.parseInt(head.group(2))));
            s = s.substring(colon + 1);
        }
        int bar = s.indexOf('|');
        Mix main = Mix.parse(bar < 0 ? s : s.substring(0, bar));
        if (main == null) return null;
        Mix edge = bar < 0 ? null : Mix.parse(s.substring(bar + 1));
        // The seed comes from the trimmed text before lower-casing, so "Stone" and "stone" draw
        // different random patterns.
        return new SurfaceStyle(mode, size, main, edge, text.trim().hashCode());
    }

    /**
     * The block for one cell of the surface.
     *
     * @param u    position along the run, in blocks
     * @param v    position across the run (signed) or height up a wall
     * @param edge whether the cell is on the rim; uses the edge mix where one is given
     * @param span the height of the range {@code v} runs over, for the gradient mode
     */
    public BlockState pick(int u, int v, int x, int y, int z, boolean edge, int span) {
        // An edge mix that failed to parse is null here, so edge cells fall back to the main mix.
        Mix mix = edge && this.edge != null ? this.edge : main;
        int n = mix.cycle.length;
        return switch (mode) {
            case RANDOM -> mix.draw(Noise.rand(seed, x, y, z));
            // floorDiv and floorMod keep negative v continuous: for rows2 with two entries, v 0..1
            // gives the first, 2..3 the second, and -2..-1 the second as well.
            case ROWS -> mix.cycle[Math.floorMod(Math.floorDiv(v, size), n)];
            case BANDS -> mix.cycle[Math.floorMod(Math.floorDiv(u, size), n)];
            // Adding the two band indices flips the entry between neighbouring squares; with more
            // than two entries it steps through the cycle diagonally.
            case CHECKER -> mix.cycle[Math.floorMod(Math.floorDiv(u, size) + Math.floorDiv(v, size), n)];
            case GRADIENT -> {
                // Cross offsets count from the centre line outwards; the top of the span maps to
                // the last entry.
                double t = Math.abs(v) / (double) Math.max(1, span);
                // Example: entries mossy*1, cobblestone*3 give a cycle of 4; with span 8, v = 1
                // gives t = 0.125 and index 0 (moss), v = 2 gives index 1. At v = span, t * n
                // equals n, and the clamp returns the last entry; v beyond the span stays on the
                // last entry.
                yield mix.cycle[Math.max(0, Math.min(n - 1, (int) Math.floor(t * n)))];
            }
        };
    }

    /** Entries with their weights: the states in order, each repeated by its weight. */
    private static final class Mix {
        final BlockState[] cycle;

        private Mix(BlockState[] cycle) {
            this.cycle = cycle;
        }

        /** Weighted draw: {@code r} in [0, 1) picks one slot of the weight-expanded list. */
        BlockState draw(double r) {
            // The clamp covers r * length rounding up to length when r is just below 1.
            return cycle[Math.min(cycle.length - 1, (int) (r * cycle.length))];
        }

        @Nullable
        static Mix parse(String text) {
            List<BlockState> cycle = new ArrayList<>();
            for (String entry : split(text)) {
                String e = entry.trim();
                if (e.isEmpty()) continue;
                int weight = 1;
                // The last star is taken, so a star inside the block text before it stays part of
                // the state.
                int star = e.lastIndexOf('*');
                if (star >= 0) {
                    try {
                        weight = Integer.parseInt(e.substring(star + 1).trim());
                    } catch (NumberFormatException ex) {
                        // An unreadable weight drops the whole entry rather than falling back to
                        // weight 1.
                        continue;
                    }
                    // Weight 0 or below drops the entry; large weights are capped.
                    if (weight <= 0) continue;
                    weight = Math.min(MAX_WEIGHT, weight);
                    e = e.substring(0, star).trim();
                }
                BlockState state = parseState(e);
                if (state == null) continue;
                // Example: "stone*3,andesite" gives [stone, stone, stone, andesite], so a random
                // draw picks stone three times in four.
                for (int i = 0; i < weight; i++) cycle.add(state);
            }
            // Null when every entry was empty, unparsable or weighted away.
            return cycle.isEmpty() ? null : new Mix(cycle.toArray(new BlockState[0]));
        }

        /** Splits at commas outside brackets, so {@code stairs[facing=east,half=top]} stays whole. */
        private static List<String> split(String text) {
            List<String> out = new ArrayList<>();
            int depth = 0, start = 0;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '[' || c == '{') depth++;
                else if ((c == ']' || c == '}') && depth > 0) depth--;
                else if (c == ',' && depth == 0) {
                    out.add(text.substring(start, i));
                    start = i + 1;
                }
            }
            // The text after the last comma is always added, even when empty; the caller skips
            // empty entries.
            out.add(text.substring(start));
            return out;
        }
    }

    /** A block state in command syntax, or null when it does not parse. */
    @Nullable
    private static BlockState parseState(String text) {
        try {
            // The final false argument leaves block entity data out of the accepted syntax.
            return BlockStateParser.m_245437_(BuiltInRegistries.f_256975_.m_255303_(), text, false).f_234748_();
        } catch (Exception e) {
            // Any failure of the block parser counts as an unknown block, and the entry is
            // skipped.
            return null;
        }
    }
}
