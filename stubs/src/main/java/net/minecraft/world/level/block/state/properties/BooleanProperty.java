// Stand-in for Minecraft 1.20.1: a true/false block-state property. Real values and parsing.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

public class BooleanProperty extends Property<Boolean> {
    private static final List<Boolean> VALUES = List.of(true, false);

    protected BooleanProperty(String name) { super(name, Boolean.class); }

    public static BooleanProperty create(String name) { return new BooleanProperty(name); }

    @Override public List<Boolean> getPossibleValues() { return VALUES; }

    @Override public String getName(Boolean value) { return value.toString(); }

    @Override
    public Optional<Boolean> getValue(String text) {
        return "true".equals(text) ? Optional.of(true) : "false".equals(text) ? Optional.of(false) : Optional.empty();
    }

    /** Blocks start with false unless they register another default. */
    @Override public Boolean naturalDefault() { return false; }
}
