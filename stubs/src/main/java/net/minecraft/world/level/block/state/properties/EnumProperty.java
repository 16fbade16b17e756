// Stand-in for Minecraft 1.20.1: a block-state property over (some) constants of an enum. Names are the lower-case constant names.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Builds a property from a fixed, non-empty list of enum constants, looked up by lower-case name.
 */
public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;
    private final Map<String, T> byName = new HashMap<>();

    protected EnumProperty(String name, Class<T> type, Collection<T> values) {
        super(name, type);
        if (values.isEmpty()) throw new IllegalArgumentException("no values for " + name);
        this.values = List.copyOf(values);
        for (T v : this.values) byName.put(getName(v), v);
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type) {
        return new EnumProperty<>(name, type, Arrays.asList(type.getEnumConstants()));
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type, Predicate<T> filter) {
        return new EnumProperty<>(name, type, Arrays.stream(type.getEnumConstants()).filter(filter).toList());
    }

    @SafeVarargs
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type, T... values) {
        return new EnumProperty<>(name, type, Arrays.asList(values));
    }

    @Override public List<T> getPossibleValues() { return values; }

    /**
     * Names are the constant name lower-cased, unlike Minecraft, which takes each value's
     * getSerializedName.
     */
    @Override public String getName(T value) { return value.name().toLowerCase(Locale.ROOT); }

    @Override public Optional<T> getValue(String text) { return Optional.ofNullable(byName.get(text)); }
}
