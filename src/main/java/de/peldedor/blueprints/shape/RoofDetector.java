package de.peldedor.blueprints.shape;

import de.peldedor.blueprints.BlueprintsConfig;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Roof-this-building: reads a horizontal run of wall at the clicked level, snaps to its bounding
 * box, and squares the roof to it.
 *
 * <p>A wall counts as rectangular when all four corners of its bounding box are solid and at least
 * {@link #RECTANGLE_OUTLINE} of the bounding-box outline is solid; otherwise it is round.
 */
public final class RoofDetector {
    /** Minimum solid fraction of the bounding-box outline for a rectangular wall. */
    private static final double RECTANGLE_OUTLINE = 0.85;
    /** Cap on how far up the scan climbs from the clicked block. */
    private static final int MAX_CLIMB = 64;

    private RoofDetector() {
    }

    /** Why a scan came back empty, so the player gets a matching message. */
    public enum Outcome {
        /** A wall blob was read. */
        FOUND,
        /** The clicked block is not solid, or the blob is under 3x3. */
        NOT_A_WALL,
        /** The blob outgrew {@code shapes_detection_max_size} or the scan's cell cap. */
        TOO_LARGE
    }

    /** The bounding box of a detected wall; {@code topY} is its roof-base plane. */
    public record Wall(boolean round, int minX, int minZ, int width, int depth, int topY) {
    }

    /** A scan result: the wall when found, else the rejection reason. */
    public record Scan(Outcome outcome, @Nullable Wall wall) {
    }

    /**
     * Scans outward from {@code clicked}, and when it stands on a wall re-fits {@code plan} to
     * that wall and returns the centered anchor; null when no wall is found or it is too large.
     */
    @Nullable
    public static BlockPos detectAndApply(ServerPlayer player, Level level, BlockPos clicked, Plan plan) {
        int maxSize = BlueprintsConfig.SHAPES_DETECTION_MAX_SIZE.get();
        var scan = scan(level, clicked, maxSize);
        if (scan.outcome() == Outcome.NOT_A_WALL) {
            player.m_5661_(Component.m_237115_("message.architectblueprints.detect.none"), true);
            return null;
        }
        var wall = scan.wall();
        // The overhang is added on both sides, so the wall itself must leave room for it
        // inside the plan's 128-block limit.
        int effectiveMax = Math.min(maxSize, Plan.MAX_SIZE - 2 * plan.overhang);
        // This check runs after the NOT_A_WALL return, so wall is non-null unless the outcome is
        // TOO_LARGE, and the short-circuit skips it then.
        if (scan.outcome() == Outcome.TOO_LARGE
                || wall.width() + 2 * plan.overhang > Plan.MAX_SIZE
                || wall.depth() + 2 * plan.overhang > Plan.MAX_SIZE) {
            player.m_5661_(Component.m_237110_("message.architectblueprints.detect.too_large", effectiveMax), true);
            return null;
        }
        var anchor = fit(plan, wall);
        player.m_5661_(Component.m_237110_(wall.round()
                        ? "message.architectblueprints.detect.round" : "message.architectblueprints.detect.rect",
                        wall.width(), wall.depth(),
                        Component.m_237115_("table.architectblueprints.shape." + plan.shape.name().toLowerCase(Locale.ROOT))),
                true);
        return anchor;
    }

    /**
     * Squares {@code plan} to {@code wall}'s footprint and returns the anchor at its center:
     * width = size + 2*overhang (centered), linked when width equals depth.
     * Also picks the shape family: a round wall keeps a dome or becomes a cone, a rectangular
     * one keeps a gable roof or becomes a hip roof.
     */
    public static BlockPos fit(Plan plan, Wall wall) {
        if (wall.round()) {
            plan.shape = plan.shape == Plan.Shape.DOME ? Plan.Shape.DOME : Plan.Shape.CONE;
        } else {
            plan.shape = plan.shape == Plan.Shape.GABLE_ROOF ? Plan.Shape.GABLE_ROOF : Plan.Shape.HIP_ROOF;
        }
        // Example: a 9x7 wall with an overhang of 1 gives an 11x9 plan, so linked is false.
        plan.width = wall.width() + 2 * plan.overhang;
        plan.depth = wall.depth() + 2 * plan.overhang;
        plan.linked = plan.width == plan.depth;
        // The anchor below uses the values clamp leaves behind, so a clamped width or depth moves
        // the center.
        plan.clamp();
        // Example: minX 10, overhang 1, width 11 gives x = 10 - 1 + 5 = 14. The y sits one block
        // above the wall's top plane.
        return new BlockPos(
                wall.minX() - plan.overhang + (plan.width - 1) / 2,
                wall.topY() + 1,
                wall.minZ() - plan.overhang + (plan.depth - 1) / 2);
    }

    public static Scan scan(Level level, BlockPos clicked, int maxSize) {
        var start = clicked;
        if (!solid(level, start)) {
            return new Scan(Outcome.NOT_A_WALL, null);
        }
        // Climb to the top of the solid column (at most MAX_CLIMB blocks); that level is scanned.
        int climbed = 0;
        // The cap stops the climb on a tall solid column; the level it stops at is the one that
        // gets scanned.
        while (climbed < MAX_CLIMB && solid(level, start.m_7494_())) {
            start = start.m_7494_();
            climbed++;
        }
        int y = start.m_123342_();
        // This cell cap bounds the flood even when the bounding box stays within maxSize on both
        // axes.
        int maxCells = maxSize * 16;
        Set<Long> cells = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        cells.add(start.m_121878_());
        queue.add(start);
        int minX = start.m_123341_(), maxX = minX, minZ = start.m_123343_(), maxZ = minZ;
        while (!queue.isEmpty()) {
            var pos = queue.poll();
            minX = Math.min(minX, pos.m_123341_());
            maxX = Math.max(maxX, pos.m_123341_());
            minZ = Math.min(minZ, pos.m_123343_());
            maxZ = Math.max(maxZ, pos.m_123343_());
            // The check runs as each cell is polled, so the scan stops once the box grows too big,
            // before flooding the whole blob.
            if (cells.size() > maxCells || maxX - minX + 1 > maxSize || maxZ - minZ + 1 > maxSize) {
                return new Scan(Outcome.TOO_LARGE, null); // bail early
            }
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    // The flood stays on the single level y and spreads to all eight neighbours,
                    // so walls that touch only at a diagonal still count as one blob.
                    var next = new BlockPos(pos.m_123341_() + dx, y, pos.m_123343_() + dz);
                    // Unloaded positions are skipped, so a wall running into unloaded chunks reads
                    // as cut off there. Set.add returning false keeps each cell from being queued
                    // twice.
                    if ((dx != 0 || dz != 0) && level.m_46749_(next)
                            && solid(level, next) && cells.add(next.m_121878_())) {
                        queue.add(next);
                    }
                }
            }
        }
        int width = maxX - minX + 1;
        int depth = maxZ - minZ + 1;
        // Both sides must be at least 3, so a straight one-wide run or a two-wide strip is
        // rejected.
        if (width < 3 || depth < 3) {
            // Too thin to roof.
            return new Scan(Outcome.NOT_A_WALL, null);
        }
        // Both a missing corner and an outline below 0.85 make the wall round; the corners are
        // checked first and are cheaper.
        boolean rectangular = corners(cells, minX, maxX, minZ, maxZ, y)
                && outline(cells, minX, maxX, minZ, maxZ, y) >= RECTANGLE_OUTLINE;
        return new Scan(Outcome.FOUND, new Wall(!rectangular, minX, minZ, width, depth, y));
    }

    private static boolean corners(Set<Long> cells, int minX, int maxX, int minZ, int maxZ, int y) {
        return cells.contains(BlockPos.m_121882_(minX, y, minZ))
                && cells.contains(BlockPos.m_121882_(maxX, y, minZ))
                && cells.contains(BlockPos.m_121882_(minX, y, maxZ))
                && cells.contains(BlockPos.m_121882_(maxX, y, maxZ));
    }

    /** Fraction of the bounding box's outline that is solid -- straight walls read near 1.0. */
    private static double outline(Set<Long> cells, int minX, int maxX, int minZ, int maxZ, int y) {
        int total = 0;
        int hit = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Interior cells are skipped, so only the outline is counted. Total is never zero
                // because the box always holds the start cell.
                if (x != minX && x != maxX && z != minZ && z != maxZ) {
                    continue;
                }
                total++;
                if (cells.contains(BlockPos.m_121882_(x, y, z))) {
                    hit++;
                }
            }
        }
        return (double) hit / total;
    }

    private static boolean solid(Level level, BlockPos pos) {
        // A block is solid when its state reports a solid shape; any other block counts as a gap
        // in the wall.
        return level.m_8055_(pos).m_280296_();
    }
}
