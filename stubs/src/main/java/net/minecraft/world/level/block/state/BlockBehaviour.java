// Stand-in for Minecraft 1.20.1: the base of every block, holding the settings a block is built with (Properties).
// The settings are kept and read back by the state predicates (air, solid, replaceable, light, render shape...).
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    /** The settings this block was built with (internal). */
    public Properties properties() { return properties; }

    public static class Properties {
        MapColor mapColor = MapColor.f_283808_;
        SoundType soundType = SoundType.STONE;
        float destroyTime, explosionResistance;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        boolean requiresCorrectTool;
        boolean hasCollision = true;
        boolean replaceable;
        boolean air;
        Boolean solid;
        java.util.function.Predicate<BlockState> solidWhen;
        boolean fullCube = true;
        boolean alwaysWater;
        boolean noItem;
        RenderShape renderShape = RenderShape.MODEL;
        Property<?>[] stateProperties = new Property<?>[0];

        protected Properties() {}

        /** Fresh settings: no map colour, stone sound, instant to break, collides, full cube. */
        public static Properties m_284310_() { return new Properties(); }

        public Properties m_284180_(MapColor color) { this.mapColor = color; return this; }

        /** Break time and blast resistance both set to {@code strength}. */
        public Properties m_60978_(float strength) { this.destroyTime = strength; this.explosionResistance = strength; return this; }

        public Properties m_60918_(SoundType sound) { this.soundType = sound; return this; }

        /** Light level the block gives off, per state. */
        public Properties m_60953_(ToIntFunction<BlockState> light) { this.lightEmission = light; return this; }

        /** Drops only when mined with the right tool. */
        public Properties m_60999_() { this.requiresCorrectTool = true; return this; }

        // ---- internal settings used by the stand-in's vanilla blocks ----

        public Properties copy() {
            Properties p = new Properties();
            p.mapColor = mapColor; p.soundType = soundType; p.destroyTime = destroyTime;
            p.explosionResistance = explosionResistance; p.lightEmission = lightEmission;
            p.requiresCorrectTool = requiresCorrectTool; p.hasCollision = hasCollision;
            p.replaceable = replaceable; p.air = air; p.solid = solid; p.solidWhen = solidWhen; p.fullCube = fullCube;
            p.alwaysWater = alwaysWater; p.noItem = noItem; p.renderShape = renderShape;
            p.stateProperties = stateProperties.clone();
            return p;
        }

        public Properties strength(float destroy, float resistance) { destroyTime = destroy; explosionResistance = resistance; return this; }

        public Properties light(int level) { return m_60953_(s -> level); }

        /** Nothing collides with it (plants, torches, air, fluids); never solid, never a full cube. */
        public Properties noCollision() { hasCollision = false; fullCube = false; return this; }

        /** Placing a block here replaces it (air, fluids, grass, snow layers...). */
        public Properties replaceable() { replaceable = true; return this; }

        public Properties air() { air = true; replaceable = true; noCollision(); renderShape = RenderShape.INVISIBLE; noItem = true; return this; }

        /** Smaller than a block: a partial shape (stairs, slabs, fences, doors...). */
        public Properties partial() { fullCube = false; return this; }

        /** Overrides whether the block counts as solid. */
        public Properties solid(boolean value) { solid = value; return this; }

        /** Solid only in the states the test accepts (a double slab, a closed trapdoor's opposite...). */
        public Properties solidWhen(java.util.function.Predicate<BlockState> test) { solidWhen = test; return this; }

        /** Always holds a water source (seagrass, kelp, bubble columns). */
        public Properties alwaysWater() { alwaysWater = true; return this; }

        /** No item of its own (wall-mounted variants, potted plants, crops, fluids). */
        public Properties noItem() { noItem = true; return this; }

        public Properties render(RenderShape shape) { renderShape = shape; return this; }

        /** State properties of a plain block that has no class of its own (fences, walls, signs...). */
        public Properties states(Property<?>... props) { stateProperties = props.clone(); return this; }

        public MapColor mapColor() { return mapColor; }
        public SoundType soundType() { return soundType; }
        public float destroyTime() { return destroyTime; }
        public float explosionResistance() { return explosionResistance; }
        public int lightEmission(BlockState state) { return lightEmission.applyAsInt(state); }
        public boolean requiresCorrectTool() { return requiresCorrectTool; }
        public boolean hasCollision() { return hasCollision; }
        public boolean isReplaceable() { return replaceable; }
        public boolean isAir() { return air; }
        /** Solid unless set otherwise: anything that collides and cannot simply be replaced. */
        public boolean isSolid(BlockState state) {
            // Minecraft works out solid from the collision shape's size unless it is forced on or
            // off; here it comes from these flags alone.
            if (solidWhen != null) return solidWhen.test(state);
            return solid != null ? solid : hasCollision && !replaceable && !air;
        }
        public boolean isFullCube() { return fullCube && hasCollision; }
        public boolean isAlwaysWater() { return alwaysWater; }
        public boolean hasItem() { return !noItem; }
        public RenderShape renderShape() { return renderShape; }
        public Property<?>[] stateProperties() { return stateProperties; }
    }
}
