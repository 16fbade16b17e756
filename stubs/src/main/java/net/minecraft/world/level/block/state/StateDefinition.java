// Stand-in for Minecraft 1.20.1: the set of states a block can take, one per combination of its property values.
// Real enumeration of the combinations; properties are kept sorted by name, as state strings list them.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    /** Makes one state of the definition from its value indices (internal). */
    public interface Factory<O, S> {
        S create(O owner, StateDefinition<O, S> definition, int index);
    }

    private final O owner;
    private final List<Property<?>> properties;
    private final Map<String, Property<?>> byName;
    private final int[] strides;
    private final List<S> states;

    private StateDefinition(O owner, Collection<Property<?>> props, Factory<O, S> factory) {
        this.owner = owner;
        this.properties = List.copyOf(props);
        Map<String, Property<?>> names = new LinkedHashMap<>();
        for (Property<?> p : properties) names.put(p.getName(), p);
        this.byName = Collections.unmodifiableMap(names);
        this.strides = new int[properties.size()];
        int count = 1;
        for (int i = properties.size() - 1; i >= 0; i--) {
            strides[i] = count;
            count *= properties.get(i).getPossibleValues().size();
        }
        List<S> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) list.add(factory.create(owner, this, i));
        this.states = Collections.unmodifiableList(list);
    }

    /** The first state (every property at its first value). */
    public S m_61090_() { return states.get(0); }

    public O getOwner() { return owner; }

    public List<S> getPossibleStates() { return states; }

    /** The properties, sorted by name. */
    public List<Property<?>> getProperties() { return properties; }

    /** The property with this name, or null. */
    public Property<?> getProperty(String name) { return byName.get(name); }

    // ---- index arithmetic used by BlockState (internal) ----

    public int propertyIndex(Property<?> p) {
        int i = properties.indexOf(p);
        return i;
    }

    /** Position of property {@code p}'s value within its list, for the state at {@code index}. */
    public int valueIndex(int index, int p) {
        return index / strides[p] % properties.get(p).getPossibleValues().size();
    }

    public Comparable<?> value(int index, int p) { return properties.get(p).getPossibleValues().get(valueIndex(index, p)); }

    /** The state equal to the one at {@code index} but with property {@code p} at value number {@code v}. */
    public S with(int index, int p, int v) { return states.get(index + (v - valueIndex(index, p)) * strides[p]); }

    public S byIndex(int index) { return states.get(index); }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new TreeMap<>();

        public Builder(O owner) { this.owner = owner; }

        /** Adds properties; a second, different property under a name already taken is refused. */
        public Builder<O, S> m_61104_(Property<?>... props) {
            // The same property given twice is accepted, and names and value counts go unchecked;
            // Minecraft refuses any repeated name, names outside lower-case letters, digits and
            // underscores, and properties with fewer than two values.
            for (Property<?> p : props) {
                Property<?> old = properties.putIfAbsent(p.getName(), p);
                if (old != null && old != p) throw new IllegalArgumentException("duplicate property name " + p.getName() + " on " + owner);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(owner, properties.values(), factory);
        }
    }
}
