/*
 * An immutable plan for one lock on a canal edge, plus a text format for lists of plans. The with
 * methods return changed copies. write joins plans as from,to,s,lift,chambers separated by
 * semicolons, and read parses that text back.
 */
package de.peldedor.blueprints.terraform.lock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Eine geplante Schleuse auf der Kante {@link #from} → {@link #to} an Position {@link #s},
 * mit Hub {@link #lift} und Kammer-Anzahl {@link #chambers} (0 oder weniger = automatisch).
 */
public record LockPlan(int from, int to, double s, int lift, int chambers) {
    /**
     * The most height a single chamber may lift.
     */
    public static final int MAX_CHAMBER_LIFT = 16;
    public static final int MAX_CHAMBERS = 8;

    /** Kammer-Anzahl – Automatik (Anzahl aus Hub) oder eigene Wahl, diese auf MAX_CHAMBERS geklemmt. */
    public int chambersFor(int totalLift) {
        // Example: lift 40 needs ceil(40 / 16) = 3 chambers; a lift of 0 still needs 1.
        int need = Math.max(1, (int) Math.ceil(Math.abs(totalLift) / (double) MAX_CHAMBER_LIFT));
        // Only an explicit count is capped at MAX_CHAMBERS; the automatic count is not, so lift
        // 200 gives 13.
        return chambers <= 0 ? need : Math.min(MAX_CHAMBERS, chambers);
    }

    public LockPlan withS(double newS) {
        return new LockPlan(from, to, newS, lift, chambers);
    }

    public LockPlan withLift(int newLift) {
        return new LockPlan(from, to, s, newLift, chambers);
    }

    public LockPlan withChambers(int n) {
        return new LockPlan(from, to, s, lift, n);
    }

    public static String write(List<LockPlan> plans) {
        StringBuilder b = new StringBuilder();
        for (LockPlan p : plans) {
            if (!b.isEmpty()) {
                b.append(';');
            }
            // s is written with two decimals and a dot regardless of locale, so 12.3456 becomes
            // 12.35 and finer positions are lost on a round trip.
            b.append(p.from).append(',').append(p.to).append(',')
                    .append(String.format(Locale.ROOT, "%.2f", p.s)).append(',')
                    .append(p.lift).append(',').append(p.chambers);
        }
        return b.toString();
    }

    public static List<LockPlan> read(String text) {
        List<LockPlan> out = new ArrayList<>();
        // Null or blank text gives an empty list.
        if (text == null || text.isBlank()) {
            return out;
        }
        for (String part : text.split(";")) {
            String[] f = part.split(",");
            // Parts with fewer than five fields are skipped silently; any extra fields are
            // ignored.
            if (f.length >= 5) {
                try {
                    out.add(new LockPlan(
                            Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()),
                            Double.parseDouble(f[2].trim()),
                            Integer.parseInt(f[3].trim()), Integer.parseInt(f[4].trim())));
                } catch (NumberFormatException ignored) {
                    // defekte Teile werden übersprungen
                }
                // The cap is checked only after parts with at least five fields, so reading stops
                // once the list holds 64 plans.
                if (out.size() >= 64) {
                    break; // höchstens 64 Schleusen
                }
            }
        }
        return out;
    }
}
