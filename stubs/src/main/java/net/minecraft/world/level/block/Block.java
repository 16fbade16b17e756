// Stand-in for Minecraft 1.20.1: a block type with its states. Builds the state definition, keeps the default state,
// numbers every state in one global id list, turns states under rotation and mirroring, and gives the fluid a state holds.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class Block extends BlockBehaviour {
    /** Every block state ever made, indexed by its global id. */
    private static final List<BlockState> STATE_IDS = new ArrayList<>();
    private static final Direction[] SIDES = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(vanillaFirst(properties));
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        builder.m_61104_(properties.stateProperties());
        this.f_49792_ = builder.create(BlockState::new);
        // Ids are handed out as each block is built, whether registered or not, unlike the game,
        // which numbers the states of registered blocks in one pass.
        synchronized (STATE_IDS) {
            for (BlockState s : f_49792_.getPossibleStates()) {
                s.assignId(STATE_IDS.size());
                STATE_IDS.add(s);
            }
        }
        BlockState start = f_49792_.m_61090_();
        for (Property<?> p : f_49792_.getProperties()) start = start.setRaw(p, p.naturalDefault());
        this.defaultState = start;
    }

    /** Registers the vanilla blocks before any other block is built, so air keeps state id 0. */
    private static BlockBehaviour.Properties vanillaFirst(BlockBehaviour.Properties properties) {
        Blocks.bootstrap();
        return properties;
    }

    /** Adds this block's properties to its state definition (subclasses add theirs). */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void m_49959_(BlockState state) { this.defaultState = state; }

    public final BlockState m_49966_() { return defaultState; }

    public StateDefinition<Block, BlockState> getStateDefinition() { return f_49792_; }

    /** The item of this block, or the air item when it has none. */
    public Item m_5456_() { return Item.BY_BLOCK.getOrDefault(this, Items.f_41852_); }

    /** The block an item places, or air. */
    public static Block m_49814_(Item item) { return item instanceof BlockItem bi ? bi.m_40614_() : Blocks.f_50016_; }

    /** Global id of a state (0, air, for null or unknown). */
    public static int m_49956_(@Nullable BlockState state) {
        if (state == null) return 0;
        return Math.max(state.id(), 0);
    }

    /** The state with this global id, air when there is none. */
    public static BlockState m_49803_(int id) {
        synchronized (STATE_IDS) {
            if (id >= 0 && id < STATE_IDS.size()) return STATE_IDS.get(id);
        }
        return Blocks.f_50016_.m_49966_();
    }

    /** This block's default state with every property it shares with {@code other} copied over. */
    public BlockState m_152465_(BlockState other) {
        BlockState s = m_49966_();
        for (Property<?> p : other.getProperties()) {
            if (s.m_61138_(p)) s = s.setRaw(p, other.getRaw(p));
        }
        return s;
    }

    /** Whether REG's Items gives this block a BlockItem (internal). */
    public boolean hasItemForm() { return properties.hasItem(); }

    // ---- behaviour hooks (internal) ----

    /** The fluid a state holds: water for waterlogged states and always-wet blocks, else empty. */
    public FluidState fluidState(BlockState state) {
        if (properties.isAlwaysWater()
                || state.m_61138_(BlockStateProperties.WATERLOGGED) && state.m_61143_(BlockStateProperties.WATERLOGGED)) {
            return Fluids.WATER.source();
        }
        return Fluids.EMPTY.source();
    }

    /** Turns directions, axes, sign rotations and side connections by a quarter-turn rotation. */
    public BlockState rotate(BlockState state, Rotation rotation) {
        // The game's base block leaves the state unchanged and each block type turns its own
        // properties; this turns every property it recognises.
        if (rotation == Rotation.NONE) return state;
        BlockState s = state;
        for (Property<?> p : state.getProperties()) {
            Comparable<?> v = state.getRaw(p);
            if (v instanceof Direction d) {
                s = setIfAllowed(s, p, rotation.m_55954_(d));
            } else if (v instanceof Direction.Axis a && a != Direction.Axis.Y
                    && (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90)) {
                s = setIfAllowed(s, p, a == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
            } else if (isRotation16(p)) {
                s = s.setRaw(p, ((Integer) v + 4 * rotation.ordinal()) & 15);
            }
        }
        return turnSides(state, s, rotation::m_55954_);
    }

    /** Mirrors directions, sign rotations and side connections; left and right swap on stair corners, door hinges and chest halves. */
    public BlockState mirror(BlockState state, Mirror mirror) {
        // The game's base block leaves the state unchanged under mirroring too; here every
        // property it recognises is mirrored.
        if (mirror == Mirror.NONE) return state;
        BlockState s = state;
        for (Property<?> p : state.getProperties()) {
            Comparable<?> v = state.getRaw(p);
            if (v instanceof Direction d) {
                s = setIfAllowed(s, p, mirror.m_54848_(d));
            } else if (isRotation16(p)) {
                int r = (Integer) v;
                s = s.setRaw(p, (mirror == Mirror.LEFT_RIGHT ? 8 - r : 16 - r) & 15);
            } else if (v instanceof StairsShape shape) {
                s = s.setRaw(p, switch (shape) {
                    case INNER_LEFT -> StairsShape.INNER_RIGHT;
                    case INNER_RIGHT -> StairsShape.INNER_LEFT;
                    case OUTER_LEFT -> StairsShape.OUTER_RIGHT;
                    case OUTER_RIGHT -> StairsShape.OUTER_LEFT;
                    case STRAIGHT -> StairsShape.STRAIGHT;
                });
            } else if (v instanceof DoorHingeSide hinge) {
                s = s.setRaw(p, hinge == DoorHingeSide.LEFT ? DoorHingeSide.RIGHT : DoorHingeSide.LEFT);
            } else if (v instanceof ChestType type && type != ChestType.SINGLE) {
                s = s.setRaw(p, type == ChestType.LEFT ? ChestType.RIGHT : ChestType.LEFT);
            }
        }
        return turnSides(state, s, mirror::m_54848_);
    }

    private static boolean isRotation16(Property<?> p) {
        return p instanceof IntegerProperty ip && p.getName().equals("rotation") && ip.min() == 0 && ip.max() == 15;
    }

    private static BlockState setIfAllowed(BlockState s, Property<?> p, Comparable<?> value) {
        return p.getPossibleValues().contains(value) ? s.setRaw(p, value) : s;
    }

    /** Moves the values of the side properties (north, east, south, west) to the sides they turn to. */
    private static BlockState turnSides(BlockState from, BlockState to, java.util.function.UnaryOperator<Direction> turn) {
        Property<?>[] side = new Property<?>[4];
        for (int i = 0; i < 4; i++) {
            side[i] = from.definition().getProperty(SIDES[i].toString());
            if (side[i] == null || side[i].getValueClass() == Direction.class) return to;
        }
        for (int i = 0; i < 4; i++) {
            Direction target = turn.apply(SIDES[i]);
            for (int j = 0; j < 4; j++) {
                if (SIDES[j] == target) to = to.setRaw(side[j], from.getRaw(side[i]));
            }
        }
        return to;
    }

    // ---- world hooks (world part) ----

    /** updateFromNeighbourShapes: the state as its six neighbours in the world shape it (connections; another block when it cannot stay). */
    public static BlockState m_49931_(BlockState state, net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos) {
        return NeighbourRules.fromNeighbours(state, level, pos);
    }

    /** getDrops: the block's own item, one of it (nothing for blocks without an item, second halves and air). */
    public static java.util.List<net.minecraft.world.item.ItemStack> m_49869_(BlockState state, net.minecraft.server.level.ServerLevel level,
            net.minecraft.core.BlockPos pos, @Nullable net.minecraft.world.level.block.entity.BlockEntity blockEntity) {
        // The game takes drops from the block's loot table; here each block drops one of its own
        // item.
        Item item = state.m_60734_().m_5456_();
        if (item == Items.f_41852_) return java.util.List.of();
        if (state.m_61138_(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.m_61143_(BlockStateProperties.DOUBLE_BLOCK_HALF) == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER) {
            return java.util.List.of();
        }
        if (state.m_61138_(BlockStateProperties.BED_PART)
                && state.m_61143_(BlockStateProperties.BED_PART) == net.minecraft.world.level.block.state.properties.BedPart.HEAD) {
            return java.util.List.of();
        }
        return java.util.List.of(new net.minecraft.world.item.ItemStack(item));
    }

    /** neighborChanged: a neighbour of this block changed (redstone-driven blocks react here). */
    public void m_6861_(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, Block block,
            net.minecraft.core.BlockPos from, boolean moving) {}

    /**
     * getStateForPlacement: the state a player places: the default state, facing the way the
     * player looks (horizontal facing) and along the clicked face's axis (pillars).
     */
    @Nullable
    public BlockState m_5573_(net.minecraft.world.item.context.BlockPlaceContext ctx) {
        BlockState state = m_49966_();
        // The game's base block returns only the default state; there each block type sets its own
        // facing or axis.
        if (state.m_61138_(BlockStateProperties.HORIZONTAL_FACING))
            state = state.m_61124_(BlockStateProperties.HORIZONTAL_FACING, ctx.m_8125_());
        if (state.m_61138_(BlockStateProperties.f_61365_))
            state = state.m_61124_(BlockStateProperties.f_61365_, ctx.hit().m_82434_().m_122434_());
        return state;
    }

    /** use: a player right-clicks the block; PASS when the block does nothing with it. */
    public net.minecraft.world.InteractionResult m_6227_(BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    @Override
    public String toString() {
        ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(this);
        return "Block{" + (key != null ? key : getClass().getSimpleName()) + "}";
    }
}
