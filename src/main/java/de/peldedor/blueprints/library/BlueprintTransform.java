package de.peldedor.blueprints.library;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * The placement transform from blueprint-local positions to world positions.
 */
public final class BlueprintTransform {

    private BlueprintTransform() {}

    /**
     * Blueprint-local position to world coordinates: rotate around the blueprint's horizontal centre,
     * then offset from {@code origin} so that the centre lands on it; y is not shifted.
     */
    public static BlockPos toWorld(BlockPos relative, Vec3i size, BlockPos origin, Rotation rotation) {
        // Integer division: for a width of 5 the pivot is 2, so relative x 2 lands on origin x. An
        // even width of 4 puts pivot 2 just off the centre.
        BlockPos pivot = new BlockPos(size.m_123341_() / 2, 0, size.m_123343_() / 2);
        BlockPos rotated = StructureTemplate.m_74593_(relative, Mirror.NONE, rotation, pivot);
        return origin.m_7918_(rotated.m_123341_() - pivot.m_123341_(), rotated.m_123342_(),
                rotated.m_123343_() - pivot.m_123343_());
    }

    /** Rotation for a number of clockwise quarter turns; any integer is wrapped into 0..3. */
    public static Rotation rotation(int quarterTurns) {
        // floorMod keeps negatives in range: -1 gives 3, so one counter-clockwise turn equals
        // three clockwise turns.
        return Rotation.values()[Math.floorMod(quarterTurns, 4)];
    }
}
