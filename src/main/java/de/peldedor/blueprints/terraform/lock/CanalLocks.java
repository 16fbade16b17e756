/*
 * Edits the list of planned canal locks that a terraform operation carries as text in its
 * parameters. read and with move that list between the operation and LockPlan values. propose
 * derives plans from the locks an automatic preview would place. add, move, remove, setLift and
 * setChambers each work on a copy and return a new list, so the caller's list is never changed.
 * validate turns the current list into translation keys for warnings.
 */
package de.peldedor.blueprints.terraform.lock;

import de.peldedor.blueprints.path.PathNetwork;
import de.peldedor.blueprints.terraform.TerraformOp;
import de.peldedor.blueprints.terraform.TerraformResult;
import de.peldedor.blueprints.terraform.TerraformTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.level.LevelReader;

public final class CanalLocks {
    /**
     * Parameter key under which LockPlan.write stores the plan list as one string.
     */
    public static final String PARAM = "lockPlan";
    /** Abstand in Blöcken, unter dem zwei Schleusen als „zu nah“ gelten und den sie von Kanten-Enden halten. */
    public static final double MIN_GAP = 10.0;

    private CanalLocks() {
    }

    public static List<LockPlan> read(TerraformOp op) {
        Object v = op.params().get(PARAM);
        // Anything other than a String under this key, including a missing entry, reads as no
        // locks.
        return v instanceof String s ? LockPlan.read(s) : List.of();
    }

    /** {@link TerraformOp} mit der Schleusen-Liste (und {@code levels=locks}), alles andere bleibt. */
    public static TerraformOp with(TerraformOp op, List<LockPlan> locks) {
        Map<String, Object> p = new HashMap<>(op.params());
        p.put(PARAM, LockPlan.write(locks));
        // An empty list still stores the key, as an empty string. Only a non-empty list switches
        // the level mode to locks; otherwise any earlier levels value stays.
        if (!locks.isEmpty()) {
            p.put("levels", "locks");
        }
        return new TerraformOp(op.ruleSet(), p, op.materials(), op.input());
    }

    /** Schlägt Schleusen an den Stellen vor, an denen die automatische Vorschau Schleusen setzt. */
    public static List<LockPlan> propose(TerraformOp op, LevelReader level) {
        TerraformOp auto = with(op, List.of());
        Map<String, Object> p = new HashMap<>(auto.params());
        // The plan key is removed entirely, so the preview places locks by its own rules instead
        // of following the plans the operation already holds.
        p.remove(PARAM);
        TerraformResult preview = TerraformTools.preview(
                new TerraformOp(op.ruleSet(), p, op.materials(), op.input()), level);
        PathNetwork net = op.input().network();
        List<LockPlan> out = new ArrayList<>();
        // The preview still runs without a network, but there is then no edge to map its locks
        // onto, so the result is empty.
        if (net == null) {
            return out;
        }
        for (TerraformResult.Lock l : preview.locks()) {
            // Searches from the centre of the lock's block, using its x and z coordinates plus
            // 0.5.
            PathNetwork.Hit hit = net.nearest(l.pos().m_123341_() + 0.5, l.pos().m_123343_() + 0.5);
            if (hit == null) {
                continue;
            }
            // Lift is the difference between the upper and lower level; for example, upper 70 and
            // lower 62 give 8.
            int lift = l.upper() - l.lower();
            // Vorzeichen des Hubs aus Terrain-Änderung und Richtung relativ zur Kante.
            PathNetwork.Sample at = net.pointAt(hit.edge(), hit.s());
            double along = at.tx() * l.dirX() + at.tz() * l.dirZ();
            // Example: lift 8 with terrainChange -3 gives -8. If the lock's direction runs against
            // the edge tangent, the dot product is negative and -8 flips back to 8.
            int signed = l.terrainChange() != 0 ? Integer.signum(l.terrainChange()) * lift : lift;
            if (along < 0) {
                signed = -signed;
            }
            // A chamber count of 0 leaves the number of chambers to LockPlan.chambersFor.
            out.add(new LockPlan(hit.edge().from(), hit.edge().to(), hit.s(), signed, 0));
        }
        return out;
    }

    /** Setzt eine neue Schleuse am nächstgelegenen Kanalpunkt zu (x, z). */
    public static List<LockPlan> add(List<LockPlan> locks, PathNetwork net, double x, double z) {
        List<LockPlan> out = new ArrayList<>(locks);
        PathNetwork.Hit hit = net.nearest(x, z);
        if (hit != null) {
            // A new lock starts with no lift and automatic chambers, and its position is clamped
            // by clampS. If no canal point is found, the list comes back unchanged.
            out.add(new LockPlan(hit.edge().from(), hit.edge().to(), clampS(net, hit.edge(), hit.s()), 0, 0));
        }
        return out;
    }

    public static List<LockPlan> move(List<LockPlan> locks, int index, PathNetwork net, double x, double z) {
        List<LockPlan> out = new ArrayList<>(locks);
        PathNetwork.Hit hit = net.nearest(x, z);
        // If no canal point is found or the index is out of range, the copy comes back unchanged.
        // A moved lock keeps its lift and chamber count.
        if (hit != null && index >= 0 && index < out.size()) {
            LockPlan p = out.get(index);
            out.set(index, new LockPlan(
                    hit.edge().from(), hit.edge().to(), clampS(net, hit.edge(), hit.s()),
                    p.lift(), p.chambers()));
        }
        return out;
    }

    public static List<LockPlan> remove(List<LockPlan> locks, int index) {
        List<LockPlan> out = new ArrayList<>(locks);
        if (index >= 0 && index < out.size()) {
            out.remove(index);
        }
        return out;
    }

    public static List<LockPlan> setLift(List<LockPlan> locks, int index, int lift) {
        List<LockPlan> out = new ArrayList<>(locks);
        if (index >= 0 && index < out.size()) {
            // Clamped to ±128, which is MAX_CHAMBERS chambers of MAX_CHAMBER_LIFT each; for
            // example, 200 becomes 128 and -300 becomes -128.
            out.set(index, out.get(index).withLift(Math.max(-LockPlan.MAX_CHAMBER_LIFT * LockPlan.MAX_CHAMBERS,
                    Math.min(LockPlan.MAX_CHAMBER_LIFT * LockPlan.MAX_CHAMBERS, lift))));
        }
        return out;
    }

    public static List<LockPlan> setChambers(List<LockPlan> locks, int index, int chambers) {
        List<LockPlan> out = new ArrayList<>(locks);
        if (index >= 0 && index < out.size()) {
            // Clamped to 0..MAX_CHAMBERS, where 0 means the count is derived from the lift.
            out.set(index, out.get(index).withChambers(Math.max(0, Math.min(LockPlan.MAX_CHAMBERS, chambers))));
        }
        return out;
    }

    /** Hält Schleusen mindestens MIN_GAP von den Kanten-Enden fern; kurze Kanten bekommen die Mitte. */
    private static double clampS(PathNetwork net, PathNetwork.Edge e, double s) {
        double len = net.length(e);
        // Example: an edge of length 15 is at most 20, so the lock goes to 7.5. On an edge of
        // length 100, s = 95 becomes 90 and s = 3 becomes 10.
        return len <= MIN_GAP * 2 ? len / 2 : Math.max(MIN_GAP, Math.min(len - MIN_GAP, s));
    }

    /** Warnungen (Übersetzungsschlüssel) zur aktuellen Plan-Liste. */
    public static List<String> validate(List<LockPlan> locks, @Nullable PathNetwork net) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < locks.size(); i++) {
            LockPlan p = locks.get(i);
            // Only an explicit chamber count can trigger this warning, because the automatic count
            // always covers the lift. Lift 40 with 2 chambers gives 40 > 32 and a warning; with
            // automatic chambers it needs 3, and 48 is enough.
            if (p.lift() != 0 && Math.abs(p.lift()) > p.chambersFor(p.lift()) * LockPlan.MAX_CHAMBER_LIFT) {
                out.add("table.architectblueprints.terraform.warn.lock_chamber_too_high");
            }
            // A plan whose from/to pair is no edge of the network is off the canal. Without a
            // network, this check is skipped.
            if (net != null && net.edge(p.from(), p.to()) == null) {
                out.add("table.architectblueprints.terraform.warn.lock_off_canal");
            }
            for (int j = i + 1; j < locks.size(); j++) {
                LockPlan q = locks.get(j);
                // Each close pair adds its own entry, so three locks close together give three
                // warnings. Plans on the same edge stored in reverse direction are not compared.
                if (q.from() == p.from() && q.to() == p.to() && Math.abs(q.s() - p.s()) < MIN_GAP) {
                    out.add("table.architectblueprints.terraform.warn.locks_too_close");
                }
            }
        }
        return out;
    }
}
