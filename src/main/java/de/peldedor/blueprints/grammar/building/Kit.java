package de.peldedor.blueprints.grammar.building;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.peldedor.blueprints.grammar.BlockSpec;
import de.peldedor.blueprints.grammar.GrammarException;
import de.peldedor.blueprints.grammar.GrammarModule;
import de.peldedor.blueprints.grammar.ModuleCall;
import de.peldedor.blueprints.grammar.Scope;
import de.peldedor.blueprints.shape.PlannedBlock;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Werkzeugkasten des Bauteil-Katalogs: Block-Zustände parsen, geplante Blöcke anlegen
 * und gemeinsame Rasterarithmetik für die Sachgebiete (siehe {@link BuildingModules}).
 */
final class Kit {
    /**
     * Parsed block states keyed by the exact spec text; concurrent map so computeIfAbsent is safe
     * across threads.
     */
    private static final Map<String, BlockState> STATES = new ConcurrentHashMap<>();

    private Kit() {
    }

    static GrammarModule module(Set<String> args, Map<String, String> slots, Consumer<ModuleCall> body) {
        return new GrammarModule() {
            @Override
            public Set<String> args() {
                return args;
            }

            @Override
            public Map<String, String> slotDefaults() {
                return slots;
            }

            @Override
            public void apply(ModuleCall call) {
                body.accept(call);
            }
        };
    }

    /**
     * Block-Zustand eines Spec-Strings, geparst und zwischengespeichert.
     */
    static BlockState state(String text) {
        // A parse failure becomes a GrammarException and nothing is cached, so the same bad text
        // fails again on every call.
        return STATES.computeIfAbsent(text, t -> {
            try {
                return BlockStateParser.m_245437_(
                        BuiltInRegistries.f_256975_.m_255303_(), t, false).f_234748_();
            } catch (CommandSyntaxException e) {
                throw new GrammarException("invalid block state '" + t + "': " + e.getMessage());
            }
        });
    }

    static PlannedBlock block(String slot) {
        return new PlannedBlock(0, 0, 0, slot);
    }

    static PlannedBlock block(String slot, PlannedBlock.Kind kind, Direction facing, boolean top) {
        return new PlannedBlock(0, 0, 0, slot, kind, facing, top);
    }

    /** Balken/Stamm entlang einer Achse, ganz unabhängig vom Modul-Scope. */
    static PlannedBlock log(String slot, Direction.Axis axis) {
        // X maps to EAST and Z to SOUTH; any other axis falls back to UP, giving a vertical log.
        Direction d = switch (axis) {
            case X -> Direction.EAST;
            case Z -> Direction.SOUTH;
            default -> Direction.UP;
        };
        return new PlannedBlock(0, 0, 0, slot, PlannedBlock.Kind.LOG, d, false);
    }

    /** Deko-Block, gedreht nach der Normalen des Scopes. */
    static PlannedBlock deco(Scope scope, String state) {
        return PlannedBlock.deco(0, 0, 0,
                state(state).m_60717_(BlockSpec.rotation(scope.normal())));
    }

    /**
     * Holz-Block: ist {@code woodSlot} leer, wird der Eichen-Zustand fest gesetzt,
     * sonst belegt der Slot den Block mit dem Zustand als Vorlage.
     */
    static PlannedBlock wood(Scope scope, String woodSlot, String oakState) {
        // The state is rotated by the scope normal before the slot check, so both branches get the
        // same orientation.
        BlockState state = state(oakState).m_60717_(BlockSpec.rotation(scope.normal()));
        if (woodSlot.isEmpty()) {
            return PlannedBlock.deco(0, 0, 0, state);
        }
        // With a slot set, the rotated oak state is passed in as the template, and the slot
        // decides the final material.
        return new PlannedBlock(0, 0, 0, woodSlot, PlannedBlock.Kind.FULL,
                Direction.NORTH, false, false, state);
    }

    /**
     * Nächstbeste Breite zu {@code wanted}, die sich mittig in {@code length} setzen lässt
     * (gleiche Parität), höchstens {@code length}.
     */
    static int centred(int length, int wanted) {
        // Widths at or beyond the length are clamped to the length.
        if (wanted >= length) {
            return length;
        }
        // Equal parity leaves the same margin on both sides, e.g. length 7, wanted 3 gives margins
        // of 2 and 2.
        if ((length - wanted) % 2 == 0) {
            return wanted;
        }
        // Otherwise shift by one to fix parity: grow if that still leaves a margin, else shrink,
        // but never shrink below 1. Length 7, wanted 6 gives 5; length 8, wanted 1 gives 2.
        return wanted + 1 > length - 2 && wanted != 1 ? wanted - 1 : Math.min(length, wanted + 1);
    }

    /** Spiegel-symmetrischer Schlüssel der Spalte {@code x}, gemessen an der Fassade. */
    static int mirrorKey(ModuleCall call, int x) {
        // Measured on the facade scope, not the call scope, so columns of sub-modules mirror
        // around the whole facade.
        Scope b = face(call);
        BlockPos p = call.scope().at(x, 0, 0);
        // t is the column's offset along the facade axis from the facade origin; the ax components
        // select X or Z.
        int t = (p.m_123341_() - b.origin().m_123341_()) * b.ax().m_122429_()
                + (p.m_123343_() - b.origin().m_123343_()) * b.ax().m_122431_();
        // The distance from the facade centre, doubled to stay an integer. With width 5, t 0 and t
        // 4 both give 4, so mirrored columns share a key.
        return Math.abs(2 * t - (b.sx() - 1));
    }

    /**
     * Das {@code _face}-Attribut des Aufrufs, sonst {@code call.scope()}.
     */
    static Scope face(ModuleCall call) {
        return call.env().get("_face") instanceof Scope b ? b : call.scope();
    }

    /**
     * Das {@code _box}-Attribut des Aufrufs, oder {@code null}, wenn es fehlt.
     */
    static @Nullable Scope box(ModuleCall call) {
        return call.env().get("_box") instanceof Scope b ? b : null;
    }

    /** Deterministischer Hash für reproduzierbare "zufällige" Dekoration. */
    static int hash(long... values) {
        // The seed and factor 31 fold the values in order; the shift, multiply, shift finish
        // spreads the bits before the reduction.
        long h = 1125899906842597L;
        for (long v : values) {
            h = 31 * h + v;
        }
        h ^= (h >>> 33);
        h *= 0xff51afd7ed558ccdL;
        h ^= (h >>> 33);
        // floorMod keeps the result in 0..999999 even when h is negative.
        return (int) Math.floorMod(h, 1_000_000L);
    }

    static Set<String> args(String... names) {
        return Set.of(names);
    }
}
