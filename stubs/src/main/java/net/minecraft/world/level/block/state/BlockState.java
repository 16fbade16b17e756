// Stand-in for Minecraft 1.20.1: one state of a block, i.e. the block with a value for each of its properties.
// Real reading and setting of values, rotation and mirroring, fluid state and the few predicates the mod reads.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public final class BlockState {
    private final Block owner;
    private final StateDefinition<Block, BlockState> definition;
    private final int index;
    private int id = -1;

    /** Made only by a block's StateDefinition (internal). */
    public BlockState(Block owner, StateDefinition<Block, BlockState> definition, int index) {
        this.owner = owner;
        this.definition = definition;
        this.index = index;
    }

    public Block m_60734_() { return owner; }

    public boolean m_60713_(Block block) { return owner == block; }

    /** True when the block is in the tag. */
    public boolean m_204336_(TagKey<Block> tag) { return tag.contains(owner); }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        int p = definition.propertyIndex(property);
        if (p < 0) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(definition.value(index, p));
    }

    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> property) {
        return m_61138_(property) ? Optional.of(m_61143_(property)) : Optional.empty();
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        int p = definition.propertyIndex(property);
        if (p < 0) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        int v = property.getPossibleValues().indexOf(value);
        if (v < 0) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner + ", it is not an allowed value");
        return definition.with(index, p, v);
    }

    /** Sets a value whose type is only known at run time (parsers, NBT, rotation; internal). */
    public BlockState setRaw(Property<?> property, Comparable<?> value) {
        int p = definition.propertyIndex(property);
        if (p < 0) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        int v = property.getPossibleValues().indexOf(value);
        if (v < 0) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner + ", it is not an allowed value");
        return definition.with(index, p, v);
    }

    public Comparable<?> getRaw(Property<?> property) {
        int p = definition.propertyIndex(property);
        if (p < 0) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return definition.value(index, p);
    }

    public boolean m_61138_(Property<?> property) { return definition.propertyIndex(property) >= 0; }

    /** The state with the property at its next value, wrapping round. */
    public <T extends Comparable<T>> BlockState cycle(Property<T> property) {
        int p = definition.propertyIndex(property);
        if (p < 0) throw new IllegalArgumentException("Cannot cycle property " + property + " as it does not exist in " + owner);
        int n = property.getPossibleValues().size();
        return definition.with(index, p, (definition.valueIndex(index, p) + 1) % n);
    }

    /** The block's properties, sorted by name. */
    public Collection<Property<?>> getProperties() { return definition.getProperties(); }

    /** Property to value, sorted by property name. */
    public Map<Property<?>, Comparable<?>> getValues() {
        Map<Property<?>, Comparable<?>> map = new LinkedHashMap<>();
        for (int p = 0; p < definition.getProperties().size(); p++) map.put(definition.getProperties().get(p), definition.value(index, p));
        return map;
    }

    /** The state as rotated with its block (facing, axis, side connections). */
    public BlockState m_60717_(Rotation rotation) { return owner.rotate(this, rotation); }

    /** The state as mirrored with its block (facing, side connections, stair corners, door hinges). */
    public BlockState m_60715_(Mirror mirror) { return owner.mirror(this, mirror); }

    public boolean m_60795_() { return owner.properties().isAir(); }

    /** The fluid in this state: the fluid of a liquid block, water when waterlogged, else empty. */
    public FluidState m_60819_() { return owner.fluidState(this); }

    public boolean m_155947_() { return owner instanceof EntityBlock; }

    /** Placing a block here replaces this one (air, fluids, grass, snow...). */
    public boolean m_247087_() { return owner.properties().isReplaceable(); }

    /** Solid: collides and is not a plant, air or fluid. */
    public boolean m_280296_() { return owner.properties().isSolid(this); }

    /** Blocks movement: the same test as solid here. */
    public boolean m_280555_() { return owner.properties().isSolid(this); }

    public RenderShape m_60799_() { return owner.properties().renderShape(); }

    /** A per-position seed for picking model variants. */
    public long m_60726_(BlockPos pos) {
        // This hash is the stub's own, while Minecraft takes the seed from Mth.getSeed(pos), so
        // picked variants differ.
        long h = pos.m_123341_() * 0x9E3779B97F4A7C15L ^ pos.m_123342_() * 0xC2B2AE3D27D4EB4FL ^ pos.m_123343_() * 0x165667B19E3779F9L;
        h ^= h >>> 29;
        return h * 0xBF58476D1CE4E5B9L >> 16;
    }

    // ---- world questions (world part) ----

    /** canSurvive: the state can stay at the position with its neighbours (support for attached blocks, soil for plants). */
    public boolean m_60710_(net.minecraft.world.level.LevelReader level, BlockPos pos) {
        return net.minecraft.world.level.block.NeighbourRules.canSurvive(this, level, pos);
    }

    /** getCollisionShape. */
    public net.minecraft.world.phys.shapes.VoxelShape m_60812_(net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        // The level and position are ignored here; Minecraft hands both to the block when it asks
        // for the shape.
        return net.minecraft.world.level.block.NeighbourRules.collisionShape(this);
    }

    /** isFaceSturdy: the face can hold blocks attached to it. */
    public boolean m_60783_(net.minecraft.world.level.BlockGetter level, BlockPos pos, net.minecraft.core.Direction face) {
        return net.minecraft.world.level.block.NeighbourRules.isFaceSturdy(this, face);
    }

    /** isSolidRender: a full opaque cube. */
    public boolean m_60838_(net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        return net.minecraft.world.level.block.NeighbourRules.isSolidRender(this, level, pos);
    }

    /** getDestroySpeed: the break time (-1 for unbreakable blocks such as bedrock). */
    public float m_60800_(net.minecraft.world.level.BlockGetter level, BlockPos pos) { return destroyTime(); }

    /** getMapColor. */
    public MapColor m_284242_(net.minecraft.world.level.BlockGetter level, BlockPos pos) { return mapColor(); }

    // ---- internal reads for other stand-in parts ----

    public boolean hasCollision() { return owner.properties().hasCollision(); }

    public boolean isFullCube() { return owner.properties().isFullCube(); }

    public float destroyTime() { return owner.properties().destroyTime(); }

    public int lightEmission() { return owner.properties().lightEmission(this); }

    /**
     * One colour per block here; Minecraft can vary it by state, as logs do by axis.
     */
    public MapColor mapColor() { return owner.properties().mapColor(); }

    /** Global state id (see Block.getId). */
    public int id() { return id; }

    public void assignId(int id) { this.id = id; }

    public StateDefinition<Block, BlockState> definition() { return definition; }

    @Override
    public String toString() {
        ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(owner);
        // Prints minecraft:oak_log[axis=y] where Minecraft prints
        // Block{minecraft:oak_log}[axis=y].
        StringBuilder sb = new StringBuilder(key != null ? key.toString() : owner.getClass().getSimpleName());
        if (!definition.getProperties().isEmpty()) {
            sb.append('[');
            for (int p = 0; p < definition.getProperties().size(); p++) {
                if (p > 0) sb.append(',');
                Property<?> prop = definition.getProperties().get(p);
                sb.append(prop.getName()).append('=').append(prop.nameOf(definition.value(index, p)));
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
