/*
 * Gatekeeps lock commands before they reach LockRegistry's queue, turning each refusal into a
 * Result that callers show to the player. allowed applies the configured permission mode.
 * forController finds the lock that a controller block acts on.
 */
package de.peldedor.blueprints.terraform.lock;

import de.peldedor.blueprints.BlueprintsConfig;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Führt Schleusen-Befehle aus. Prüft nacheinander: Schleuse bekannt und in dieser Dimension,
 * Berechtigung, Reichweite (Terminal, Funkgerät, API), Ladezustand, Interaktionsrecht am
 * Steuer-Block und Fahrt-Sperre – {@link Result} sagt, warum etwas nicht ging.
 */
public final class LockControl {
    /**
     * Only TERMINAL, REMOTE and API requests are range-checked; CONTROLLER and REDSTONE never are.
     */
    public enum Source { CONTROLLER, TERMINAL, REMOTE, REDSTONE, API }

    public enum Result { OK, UNKNOWN, DENIED, OUT_OF_RANGE, UNLOADED, BUSY }

    private LockControl() {
    }

    public static Result request(@Nullable ServerPlayer player, ServerLevel level, int lockId,
                                 LockAction action, Source source, @Nullable Vec3 from) {
        LockRegistry reg = LockRegistry.get(level.m_7654_());
        LockRegistry.Lock lock = reg.get(lockId);
        // A lock in another dimension is reported as UNKNOWN, just like a missing id.
        if (lock == null || !lock.dimension.equals(level.m_46472_())) {
            return Result.UNKNOWN;
        }
        // Requests with no player, such as those from redstone, skip both permission checks.
        if (player != null && !allowed(player, lock)) {
            return Result.DENIED;
        }
        // The explicit position wins over the player's own; with neither, no range check is done.
        Vec3 pos = from != null ? from : (player != null ? player.m_20182_() : null);
        int range = BlueprintsConfig.TERRAFORM_LOCKS_REMOTE_RANGE.get();
        // Reichweite gilt für Terminal, Funkgerät und API; 0 oder weniger heißt unbegrenzt.
        if (pos != null && (source == Source.TERMINAL || source == Source.REMOTE || source == Source.API)
                && range > 0 && lock.centre().m_82554_(pos) > range) {
            return Result.OUT_OF_RANGE;
        }
        if (!LockRegistry.loaded(level, lock)) {
            return Result.UNLOADED;
        }
        // Spieler muss am Steuer-Block interagieren dürfen.
        if (player != null && !level.m_7966_(player, lock.spec.controller())) {
            return Result.DENIED;
        }
        // Während einer Fahrt zählen nur Stopp, Weiter und Durchfahrt.
        if (lock.busy() && action != LockAction.STOP && action != LockAction.NEXT
                && action != LockAction.PASS_UP && action != LockAction.PASS_DOWN) {
            return Result.BUSY;
        }
        // The action is only queued here; the registry carries it out.
        reg.enqueue(lock, action);
        return Result.OK;
    }

    public static boolean allowed(ServerPlayer player, LockRegistry.Lock lock) {
        return switch (BlueprintsConfig.TERRAFORM_LOCKS_PERMISSION.get()) {
            case EVERYONE -> true;
            // In owner mode, players passing the level 2 permission check, locks without an owner
            // and the owner's own id are all allowed.
            case OWNER -> player.m_20310_(2) || lock.owner == null || lock.owner.equals(player.m_20148_());
            case OPS -> player.m_20310_(2);
        };
    }

    @Nullable
    public static LockRegistry.Lock forController(ServerLevel level, BlockPos pos) {
        LockRegistry reg = LockRegistry.get(level.m_7654_());
        LockRegistry.Lock own = reg.byController(level.m_46472_(), pos);
        return own != null ? own
                : reg.nearest(level.m_46472_(), Vec3.m_82512_(pos), 16);
    }
}
