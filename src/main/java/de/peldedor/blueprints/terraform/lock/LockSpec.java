package de.peldedor.blueprints.terraform.lock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The resolved shape of a lock: which water levels are held, where the gates stand,
 * and which cells form the chamber. Plain data, stored by {@link LockRegistry}.
 */
public record LockSpec(
        /** Y of the water surface when the lock is closed at its lower level. */
        int lower,
        /** Y of the water surface when the lock is closed at its upper level. */
        int upper,
        /** Y of the deck; gates span the space between bed and deck. */
        int deck,
        /** Bed positions of the lower gate; one gate column each. */
        List<BlockPos> lowerGate,
        /** Bed positions of the upper gate; one gate column each. */
        List<BlockPos> upperGate,
        /** Bed positions of the chamber between the gates; filled or drained layer by layer. */
        List<BlockPos> chamber,
        /** The controller block. */
        BlockPos controller,
        /** Block state a shut gate is made of. */
        BlockState gate,
        /** The canal this lock was found in. */
        String canal,
        /** Blocks touched between canal and neutral terrain. */
        int terrainChange) {

    /** Normalises collections to immutable copies so the spec can live in the registry. */
    public LockSpec {
        lowerGate = List.copyOf(lowerGate);
        upperGate = List.copyOf(upperGate);
        chamber = List.copyOf(chamber);
    }

    /** Mean chamber position, at the lower water level. */
    public BlockPos centre() {
        long x = 0;
        long z = 0;
        for (BlockPos p : chamber) {
            x += p.m_123341_();
            z += p.m_123343_();
        }
        // An empty chamber divides by 1 instead of 0 and gives x = z = 0. For example, chamber x
        // values 10 and 13 sum to 23, and 23 / 2 gives 11 because integer division rounds toward
        // zero.
        int n = Math.max(1, chamber.size());
        return new BlockPos((int) (x / n), lower, (int) (z / n));
    }

    // NBT --------------------------------------------------------------------

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128405_("Lower", lower);
        t.m_128405_("Upper", upper);
        t.m_128405_("Deck", deck);
        // Positions are saved as packed longs and restored by the matching BlockPos unpacking in
        // list().
        t.m_128388_("LowerGate", lowerGate.stream().mapToLong(BlockPos::m_121878_).toArray());
        t.m_128388_("UpperGate", upperGate.stream().mapToLong(BlockPos::m_121878_).toArray());
        t.m_128388_("Chamber", chamber.stream().mapToLong(BlockPos::m_121878_).toArray());
        t.m_128356_("Controller", controller.m_121878_());
        t.m_128365_("Gate", NbtUtils.m_129202_(gate));
        t.m_128359_("Canal", canal);
        t.m_128405_("Change", terrainChange);
        return t;
    }

    public static LockSpec load(CompoundTag t) {
        return new LockSpec(
                t.m_128451_("Lower"),
                t.m_128451_("Upper"),
                t.m_128451_("Deck"),
                list(t.m_128467_("LowerGate")),
                list(t.m_128467_("UpperGate")),
                list(t.m_128467_("Chamber")),
                BlockPos.m_122022_(t.m_128454_("Controller")),
                NbtUtils.m_247651_(net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_255303_(),
                        t.m_128469_("Gate")),
                t.m_128461_("Canal"),
                t.m_128451_("Change"));
    }

    private static List<BlockPos> list(long[] a) {
        List<BlockPos> out = new ArrayList<>();
        for (long l : a) out.add(BlockPos.m_122022_(l));
        return out;
    }
}
