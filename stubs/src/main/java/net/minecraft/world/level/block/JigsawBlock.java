// Stand-in for Minecraft 1.20.1: the jigsaw block that joins structure pieces. Its orientation names the face it points
// out of (front) and which way is up on that face (top); owns a jigsaw block entity.
package net.minecraft.world.level.block;

import java.util.Locale;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class JigsawBlock extends Block implements EntityBlock {
    /** Front and top direction of a jigsaw; the name reads {@code front_top}, e.g. {@code north_up} (internal). */
    public enum Orientation {
        DOWN_EAST(Direction.DOWN, Direction.EAST), DOWN_NORTH(Direction.DOWN, Direction.NORTH),
        DOWN_SOUTH(Direction.DOWN, Direction.SOUTH), DOWN_WEST(Direction.DOWN, Direction.WEST),
        UP_EAST(Direction.UP, Direction.EAST), UP_NORTH(Direction.UP, Direction.NORTH),
        UP_SOUTH(Direction.UP, Direction.SOUTH), UP_WEST(Direction.UP, Direction.WEST),
        WEST_UP(Direction.WEST, Direction.UP), EAST_UP(Direction.EAST, Direction.UP),
        NORTH_UP(Direction.NORTH, Direction.UP), SOUTH_UP(Direction.SOUTH, Direction.UP);

        public final Direction front, top;

        Orientation(Direction front, Direction top) {
            this.front = front;
            this.top = top;
        }

        public static Orientation of(Direction front, Direction top) {
            for (Orientation o : values()) if (o.front == front && o.top == top) return o;
            throw new IllegalArgumentException("no orientation " + front + "/" + top);
        }

        @Override
        public String toString() { return name().toLowerCase(Locale.ROOT); }
    }

    /**
     * Minecraft types this with net.minecraft.core.FrontAndTop, not a nested enum; values, order
     * and names match.
     */
    public static final EnumProperty<Orientation> ORIENTATION = EnumProperty.create("orientation", Orientation.class);

    public JigsawBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(ORIENTATION, Orientation.NORTH_UP));
    }

    /** The direction the jigsaw points out of. */
    public static Direction m_54250_(BlockState state) { return state.m_61143_(ORIENTATION).front; }

    /** The direction that is up on the jigsaw's face. */
    public static Direction m_54252_(BlockState state) { return state.m_61143_(ORIENTATION).top; }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        Orientation o = state.m_61143_(ORIENTATION);
        return state.m_61124_(ORIENTATION, Orientation.of(rotation.m_55954_(o.front), rotation.m_55954_(o.top)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        Orientation o = state.m_61143_(ORIENTATION);
        return state.m_61124_(ORIENTATION, Orientation.of(mirror.m_54848_(o.front), mirror.m_54848_(o.top)));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(ORIENTATION); }
}
