/*
 * Holds the client's copy of the known locks and the last command result. Both are volatile fields
 * that are replaced whole, never mutated; lookups search whichever list is current at the time.
 */
package de.peldedor.blueprints.terraform.lock;

import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Client-seitige Liste der bekannten Schleusen und das letzte Befehlsergebnis. */
public final class LockClientState {
    public static volatile List<LockInfo> locks = List.of();
    public static volatile String lastResult = "";

    private LockClientState() {
    }

    @Nullable
    public static LockInfo nearest(Vec3 pos) {
        // Measures from the centre of each lock's centre block; an empty list gives null.
        return locks.stream()
                .min(Comparator.comparingDouble(l -> Vec3.m_82512_(l.centre()).m_82557_(pos)))
                .orElse(null);
    }

    @Nullable
    public static LockInfo byController(BlockPos pos) {
        // Returns the first lock whose controller position matches exactly, or null.
        return locks.stream().filter(l -> l.controller().equals(pos)).findFirst().orElse(null);
    }
}
