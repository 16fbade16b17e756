/*
 * A snapshot of a registry lock as the client sees it. of copies the lock's fields together with
 * the permission flag, write and read move it through a network buffer in one fixed field order,
 * and stateKey picks the label shown for the lock.
 */
package de.peldedor.blueprints.terraform.lock;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/** Was der Client von einer Schleuse sieht. */
public record LockInfo(int id, String name, String canal, BlockPos centre, BlockPos controller,
                       int lower, int upper, int level,
                       boolean lowerOpen, boolean upperOpen, boolean busy, String problem,
                       int terrainChange, boolean allowed) {
    public static LockInfo of(LockRegistry.Lock l, boolean allowed) {
        // busy() is evaluated once, at snapshot time.
        return new LockInfo(l.id, l.name, l.spec.canal(), l.spec.centre(), l.spec.controller(),
                l.spec.lower(), l.spec.upper(), l.chamberLevel,
                l.lowerOpen, l.upperOpen, l.busy(), l.problem, l.spec.terrainChange(), allowed);
    }

    public void write(FriendlyByteBuf buf) {
        // The buffer carries no field names, so this order must match read exactly.
        buf.m_130130_(id);
        // The length limits on name (64), canal (64) and problem (128) must match the limits read
        // uses.
        buf.m_130072_(name, 64);
        buf.m_130072_(canal, 64);
        buf.m_130064_(centre);
        buf.m_130064_(controller);
        buf.m_130130_(lower);
        buf.m_130130_(upper);
        buf.m_130130_(level);
        buf.writeBoolean(lowerOpen);
        buf.writeBoolean(upperOpen);
        buf.writeBoolean(busy);
        buf.m_130072_(problem, 128);
        buf.m_130130_(terrainChange);
        buf.writeBoolean(allowed);
    }

    public static LockInfo read(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments from left to right, so the reads happen in the
        // order they were written.
        return new LockInfo(buf.m_130242_(), buf.m_130136_(64), buf.m_130136_(64),
                buf.m_130135_(), buf.m_130135_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.m_130136_(128),
                buf.m_130242_(), buf.readBoolean());
    }

    /** Übersetzungsschlüssel für den Zustand der Schleuse. */
    public String stateKey() {
        // Order of precedence: busy, then lower gate open, then upper gate open, then the water
        // level.
        if (busy) {
            return "table.architectblueprints.lock.state.busy";
        }
        if (lowerOpen) {
            return "table.architectblueprints.lock.state.lower_open";
        }
        if (upperOpen) {
            return "table.architectblueprints.lock.state.upper_open";
        }
        // Example with lower 62 and upper 70: level 70 or more is closed_high, 62 or less is
        // closed_low, and 66 is between.
        return level >= upper ? "table.architectblueprints.lock.state.closed_high"
                : level <= lower ? "table.architectblueprints.lock.state.closed_low"
                : "table.architectblueprints.lock.state.between";
    }
}
