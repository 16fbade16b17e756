// Stand-in for Minecraft 1.20.1: a named block-state property with a fixed list of values. Real value lists and name parsing.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Equality is identity here. The game's Property compares the name and the value class.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    /** The name used in state strings and NBT, e.g. {@code facing}. */
    public String getName() { return name; }

    public Class<T> getValueClass() { return valueClass; }

    /** Every value in its fixed order. */
    public abstract List<T> getPossibleValues();

    /** The text form of a value, e.g. {@code north}. */
    public abstract String getName(T value);

    /** The value written as {@code text}, empty when the text names none. */
    public abstract Optional<T> getValue(String text);

    /** Text form of a value of unknown type (used by state strings and NBT). */
    @SuppressWarnings("unchecked")
    public String nameOf(Comparable<?> value) { return getName((T) value); }

    /** The value after {@code value} in the list, wrapping round. */
    public T next(T value) {
        List<T> values = getPossibleValues();
        return values.get((values.indexOf(value) + 1) % values.size());
    }

    /** The value a block's state starts with unless the block registers another. */
    public T naturalDefault() { return getPossibleValues().get(0); }

    public Collection<T> values() { return getPossibleValues(); }

    @Override
    public String toString() { return getClass().getSimpleName() + "{name=" + name + ", values=" + getPossibleValues() + "}"; }
}
