// Stand-in for Minecraft 1.20.1: internal, not a vanilla class: how blocks react to their neighbours in a world, for the
// world part's block hooks. Attached blocks (torches, ladders, signs, buttons, lanterns, plants, doors, snow...) need their
// support and drop off without it; fences, panes and walls connect to their neighbours; grass turns snowy under snow;
// levers, buttons, plates, redstone torches and redstone blocks give a signal. Collision shapes and sturdy faces come from
// the block's settings (slabs, stairs, snow layers and carpets have their own).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.WallSide;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NeighbourRules {
    private NeighbourRules() {}

    private static String path(Block block) {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(block);
        return id == null ? "" : id.m_135815_();
    }

    // ---- shapes and faces ----

    /** The collision shape of a state (block-local boxes). */
    public static VoxelShape collisionShape(BlockState state) {
        if (!state.hasCollision()) return VoxelShape.empty();
        Block b = state.m_60734_();
        if (b instanceof SlabBlock) {
            SlabType t = state.m_61143_(SlabBlock.f_56353_);
            return t == SlabType.DOUBLE ? VoxelShape.block() : t == SlabType.TOP ? VoxelShape.box(0, 0.5, 0, 1, 1, 1) : VoxelShape.box(0, 0, 0, 1, 0.5, 1);
        }
        if (b instanceof SnowLayerBlock) {
            int layers = state.m_61143_(SnowLayerBlock.LAYERS);
            return layers <= 1 ? VoxelShape.empty() : VoxelShape.box(0, 0, 0, 1, (layers - 1) / 8.0, 1);
        }
        if (b instanceof WoolCarpetBlock || path(b).endsWith("carpet")) return VoxelShape.box(0, 0, 0, 1, 1 / 16.0, 1);
        if (path(b).equals("farmland") || path(b).equals("dirt_path")) return VoxelShape.box(0, 0, 0, 1, 15 / 16.0, 1);
        if (path(b).endsWith("_fence") || path(b).endsWith("_wall") || b instanceof FenceGateBlock && !state.m_61143_(FenceGateBlock.OPEN)) {
            return VoxelShape.box(0, 0, 0, 1, 1.5, 1);
        }
        return VoxelShape.block();
    }

    /** Whether a face of the state can hold blocks attached to it. */
    public static boolean isFaceSturdy(BlockState state, Direction face) {
        Block b = state.m_60734_();
        if (b instanceof SlabBlock) {
            SlabType t = state.m_61143_(SlabBlock.f_56353_);
            return t == SlabType.DOUBLE || face == (t == SlabType.TOP ? Direction.UP : Direction.DOWN);
        }
        if (b instanceof StairBlock) {
            Half half = state.m_61143_(StairBlock.f_56842_);
            return face == (half == Half.TOP ? Direction.UP : Direction.DOWN) || face == state.m_61143_(StairBlock.f_56841_);
        }
        if (b instanceof SnowLayerBlock) return state.m_61143_(SnowLayerBlock.LAYERS) == 8 || face == Direction.DOWN;
        return state.isFullCube() && state.m_280296_();
    }

    /** Whether the top of the state can carry a post-mounted block (torch, lantern): a sturdy top, or a fence, wall or chain. */
    private static boolean carriesCentre(BlockState state, Direction face) {
        if (isFaceSturdy(state, face)) return true;
        String p = path(state.m_60734_());
        return p.endsWith("_fence") || p.endsWith("_wall") || p.equals("chain") || state.m_60734_() instanceof IronBarsBlock;
    }

    // ---- survival ----

    /** Whether the state can stay at the position with the blocks around it. */
    public static boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            if (!survivesAgainst(state, d, level.m_8055_(pos.m_121945_(d)), level, pos)) return false;
        }
        return true;
    }

    /** Whether the neighbour on side {@code dir} lets the state stay (true when that side does not matter to it). */
    private static boolean survivesAgainst(BlockState state, Direction dir, BlockState n, LevelReader level, BlockPos pos) {
        Block b = state.m_60734_();
        String p = path(b);
        if (b instanceof WallTorchBlock) return dir != state.m_61143_(WallTorchBlock.f_58119_).m_122424_() || isFaceSturdy(n, dir.m_122424_());
        if (b instanceof TorchBlock) return dir != Direction.DOWN || carriesCentre(n, Direction.UP);
        if (b instanceof LadderBlock || b instanceof WallSignBlock || b instanceof TripWireHookBlock) {
            Direction facing = state.m_61143_(BlockStateProperties.HORIZONTAL_FACING);
            return dir != facing.m_122424_() || isFaceSturdy(n, facing);
        }
        if (state.m_61138_(BlockStateProperties.ATTACH_FACE) && (b instanceof LeverBlock || p.endsWith("_button"))) {
            AttachFace face = state.m_61143_(BlockStateProperties.ATTACH_FACE);
            Direction support = face == AttachFace.FLOOR ? Direction.DOWN : face == AttachFace.CEILING ? Direction.UP
                    : state.m_61143_(BlockStateProperties.HORIZONTAL_FACING).m_122424_();
            return dir != support || isFaceSturdy(n, support.m_122424_());
        }
        if (p.endsWith("_pressure_plate") || b instanceof SimpleEntityBlock s && s.kind().equals("sign")) {
            return dir != Direction.DOWN || n.m_280296_() || carriesCentre(n, Direction.UP);
        }
        if (b instanceof LanternBlock) {
            boolean hanging = state.m_61143_(LanternBlock.f_153459_);
            return dir != (hanging ? Direction.UP : Direction.DOWN) || carriesCentre(n, hanging ? Direction.DOWN : Direction.UP);
        }
        if (b instanceof DoorBlock || b instanceof DoublePlantBlock) {
            DoubleBlockHalf half = state.m_61143_(BlockStateProperties.DOUBLE_BLOCK_HALF);
            if (half == DoubleBlockHalf.UPPER) {
                return dir != Direction.DOWN || n.m_60713_(b) && n.m_61143_(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER;
            }
            if (dir == Direction.UP) return n.m_60713_(b) && n.m_61143_(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER;
            if (dir != Direction.DOWN) return true;
            return b instanceof DoorBlock ? isFaceSturdy(n, Direction.UP) : plantSoil(b, n);
        }
        if (b instanceof BushBlock || b instanceof SugarCaneBlock || b instanceof CactusBlock || b instanceof BambooStalkBlock) {
            if (dir != Direction.DOWN) return true;
            if (n.m_60713_(b)) return b instanceof SugarCaneBlock || b instanceof CactusBlock || b instanceof BambooStalkBlock;
            if (b instanceof CactusBlock) return n.m_204336_(BlockTags.f_13029_);
            if (b instanceof SugarCaneBlock) return n.m_204336_(BlockTags.f_144274_) || n.m_204336_(BlockTags.f_13029_);
            return plantSoil(b, n);
        }
        if (b instanceof SnowLayerBlock) {
            if (dir != Direction.DOWN) return true;
            String below = path(n.m_60734_());
            if (below.equals("ice") || below.equals("packed_ice") || below.equals("barrier")) return false;
            return isFaceSturdy(n, Direction.UP) || n.m_60734_() instanceof LeavesBlock;
        }
        if (b instanceof WoolCarpetBlock || p.endsWith("carpet")) return dir != Direction.DOWN || !n.m_60795_();
        return true;
    }

    private static boolean plantSoil(Block plant, BlockState below) {
        String p = path(plant);
        if (plant instanceof CropBlock) return path(below.m_60734_()).equals("farmland");
        if (p.equals("lily_pad")) return below.m_60819_().is(Fluids.WATER) || path(below.m_60734_()).equals("ice");
        return below.m_60795_() ? false : below.m_280296_() || path(below.m_60734_()).equals("farmland") || below.m_204336_(BlockTags.f_144274_);
    }

    // ---- shape updates ----

    /**
     * The state after its neighbour on side {@code dir} became {@code neighbour}: the fluid it holds (or air) when it lost
     * its support, adjusted connections, or the state unchanged.
     */
    public static BlockState updateShape(BlockState state, Direction dir, BlockState neighbour, LevelReader level, BlockPos pos, BlockPos neighbourPos) {
        if (!survivesAgainst(state, dir, neighbour, level, pos)) return state.m_60819_().m_76188_();
        Block b = state.m_60734_();
        if (dir == Direction.UP && state.m_61138_(BlockStateProperties.SNOWY)) {
            boolean snowy = neighbour.m_60734_() instanceof SnowLayerBlock || path(neighbour.m_60734_()).equals("snow_block");
            return state.m_61124_(BlockStateProperties.SNOWY, snowy);
        }
        // Vines never change here, unlike Minecraft, where a vine loses sides without support and
        // vanishes once none are left.
        if (dir.m_122434_() == Direction.Axis.Y || b instanceof VineBlock) return state;
        Property<?> side = state.definition().getProperty(dir.toString());
        // Stairs keep their corner shape here, unlike Minecraft, which recomputes a stair's shape
        // from its horizontal neighbours.
        if (side == null) return state;
        String p = path(b);
        boolean fence = p.endsWith("_fence"), pane = b instanceof IronBarsBlock;
        boolean wall = side.getValueClass() == WallSide.class;
        if (!fence && !pane && !wall) return state;
        Block nb = neighbour.m_60734_();
        String np = path(nb);
        boolean sturdy = isFaceSturdy(neighbour, dir.m_122424_()) && !(nb instanceof LeavesBlock);
        boolean connect;
        // Any fence gate connects here; Minecraft connects fences and walls only to a gate whose
        // facing axis lies across that side.
        if (fence) connect = sturdy || np.endsWith("_fence") && np.contains("nether") == p.contains("nether") || nb instanceof FenceGateBlock;
        else if (pane) connect = sturdy || nb instanceof IronBarsBlock || np.endsWith("_wall");
        else connect = sturdy || np.endsWith("_wall") || nb instanceof IronBarsBlock || nb instanceof FenceGateBlock;
        // Walls only ever get LOW here; Minecraft sets TALL where the block above covers that
        // side.
        return wall ? state.setRaw(side, connect ? WallSide.LOW : WallSide.NONE) : state.setRaw(side, connect);
    }

    /** The state shaped by all six neighbours, as when placed by hand. */
    public static BlockState fromNeighbours(BlockState state, LevelReader level, BlockPos pos) {
        BlockState s = state;
        for (Direction d : Direction.values()) {
            BlockPos n = pos.m_121945_(d);
            s = updateShape(s, d, level.m_8055_(n), level, pos, n);
            if (s.m_60734_() != state.m_60734_()) return s;
        }
        return s;
    }

    // ---- redstone ----

    /** The redstone signal a block gives its neighbours (0-15). */
    public static int signal(BlockState state) {
        // The same value goes toward every side here; Minecraft's redstone torch gives nothing to
        // the block it stands on.
        Block b = state.m_60734_();
        String p = path(b);
        if (p.equals("redstone_block")) return 15;
        if ((p.equals("redstone_torch") || p.equals("redstone_wall_torch")) && state.m_61138_(BlockStateProperties.LIT)) {
            return state.m_61143_(BlockStateProperties.LIT) ? 15 : 0;
        }
        if ((b instanceof LeverBlock || p.endsWith("_button") || p.endsWith("_pressure_plate"))
                && state.m_61138_(BlockStateProperties.POWERED)) {
            return state.m_61143_(BlockStateProperties.POWERED) ? 15 : 0;
        }
        if (p.equals("redstone_wire")) {
            Property<?> power = state.definition().getProperty("power");
            return power != null ? (Integer) state.getRaw(power) : 0;
        }
        return 0;
    }

    /** Whether the state fills its block and hides what is behind it (full opaque cube). */
    public static boolean isSolidRender(BlockState state, BlockGetter level, BlockPos pos) {
        Block b = state.m_60734_();
        String p = path(b);
        return state.isFullCube() && state.m_280296_() && state.m_60799_() == RenderShape.MODEL && !(b instanceof LeavesBlock)
                && !p.contains("glass") && !p.equals("ice") && !p.equals("slime_block") && !p.equals("honey_block")
                && !p.equals("barrier") && !p.equals("spawner");
    }
}
