// Stand-in for Minecraft 1.20.1: the shared block-state properties. The ones the mod names keep their SRG names; the
// others (plain names) are what the stand-in's vanilla blocks carry.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/**
 * Shared property objects that blocks declare their states with; several share a name (facing,
 * axis, half, type, age) but hold different value sets.
 */
public final class BlockStateProperties {
    private BlockStateProperties() {}

    /** axis (x, y, z): logs, pillars. */
    public static final EnumProperty<Direction.Axis> f_61365_ = EnumProperty.create("axis", Direction.Axis.class);
    /** part (head, foot): beds. */
    public static final EnumProperty<BedPart> f_61391_ = EnumProperty.create("part", BedPart.class);
    /** half (upper, lower): doors and tall plants. */
    public static final EnumProperty<DoubleBlockHalf> f_61401_ = EnumProperty.create("half", DoubleBlockHalf.class);
    /** hanging: lanterns. */
    public static final BooleanProperty f_61435_ = BooleanProperty.create("hanging");
    /** powered: doors, trapdoors, gates, levers, buttons, plates. */
    public static final BooleanProperty f_61448_ = BooleanProperty.create("powered");

    /**
     * Plain-named aliases point at the same objects as the f_ fields above, so a block using
     * either name gets one property.
     */
    public static final EnumProperty<Direction.Axis> AXIS = f_61365_;
    public static final EnumProperty<BedPart> BED_PART = f_61391_;
    public static final EnumProperty<DoubleBlockHalf> DOUBLE_BLOCK_HALF = f_61401_;
    public static final BooleanProperty HANGING = f_61435_;
    public static final BooleanProperty POWERED = f_61448_;

    public static final EnumProperty<Direction.Axis> HORIZONTAL_AXIS =
            EnumProperty.create("axis", Direction.Axis.class, Direction.Axis.X, Direction.Axis.Z);
    /**
     * This stub defines only part of the vanilla list; properties such as rail shape or note-block
     * instrument exist in Minecraft but not here.
     */
    public static final DirectionProperty FACING = DirectionProperty.create("facing", d -> true);
    public static final DirectionProperty HORIZONTAL_FACING = DirectionProperty.create("facing", d -> d.m_122434_() != Direction.Axis.Y);
    public static final DirectionProperty FACING_HOPPER = DirectionProperty.create("facing", d -> d != Direction.UP);
    public static final BooleanProperty WATERLOGGED = BooleanProperty.create("waterlogged");
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final BooleanProperty IN_WALL = BooleanProperty.create("in_wall");
    public static final BooleanProperty LIT = BooleanProperty.create("lit");
    public static final BooleanProperty SNOWY = BooleanProperty.create("snowy");
    public static final BooleanProperty OCCUPIED = BooleanProperty.create("occupied");
    public static final BooleanProperty PERSISTENT = BooleanProperty.create("persistent");
    public static final BooleanProperty DRAG = BooleanProperty.create("drag");
    public static final BooleanProperty ATTACHED = BooleanProperty.create("attached");
    public static final BooleanProperty UP = BooleanProperty.create("up");
    public static final BooleanProperty DOWN = BooleanProperty.create("down");
    public static final BooleanProperty NORTH = BooleanProperty.create("north");
    public static final BooleanProperty EAST = BooleanProperty.create("east");
    public static final BooleanProperty SOUTH = BooleanProperty.create("south");
    public static final BooleanProperty WEST = BooleanProperty.create("west");
    public static final EnumProperty<WallSide> NORTH_WALL = EnumProperty.create("north", WallSide.class);
    public static final EnumProperty<WallSide> EAST_WALL = EnumProperty.create("east", WallSide.class);
    public static final EnumProperty<WallSide> SOUTH_WALL = EnumProperty.create("south", WallSide.class);
    public static final EnumProperty<WallSide> WEST_WALL = EnumProperty.create("west", WallSide.class);
    public static final EnumProperty<Half> HALF = EnumProperty.create("half", Half.class);
    public static final EnumProperty<StairsShape> STAIRS_SHAPE = EnumProperty.create("shape", StairsShape.class);
    public static final EnumProperty<SlabType> SLAB_TYPE = EnumProperty.create("type", SlabType.class);
    public static final EnumProperty<DoorHingeSide> DOOR_HINGE = EnumProperty.create("hinge", DoorHingeSide.class);
    public static final EnumProperty<AttachFace> ATTACH_FACE = EnumProperty.create("face", AttachFace.class);
    public static final EnumProperty<ChestType> CHEST_TYPE = EnumProperty.create("type", ChestType.class);
    public static final IntegerProperty AGE_1 = IntegerProperty.create("age", 0, 1);
    public static final IntegerProperty AGE_3 = IntegerProperty.create("age", 0, 3);
    public static final IntegerProperty AGE_7 = IntegerProperty.create("age", 0, 7);
    public static final IntegerProperty AGE_15 = IntegerProperty.create("age", 0, 15);
    public static final IntegerProperty AGE_25 = IntegerProperty.create("age", 0, 25);
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15);
    public static final IntegerProperty LAYERS = IntegerProperty.create("layers", 1, 8);
    public static final IntegerProperty DISTANCE = IntegerProperty.create("distance", 1, 7);
    public static final IntegerProperty MOISTURE = IntegerProperty.create("moisture", 0, 7);
    public static final IntegerProperty ROTATION_16 = IntegerProperty.create("rotation", 0, 15);
    public static final IntegerProperty STAGE = IntegerProperty.create("stage", 0, 1);
}
