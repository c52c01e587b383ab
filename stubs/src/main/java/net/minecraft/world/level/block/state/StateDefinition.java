// Stand-in for Minecraft's StateDefinition: only what the mod calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import net.minecraft.world.level.block.state.properties.Property;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


/** A block's properties and its states, interned (one per value combination, so == compares). */
public class StateDefinition<O, S> {
    /** Makes a state of the owner holding the given (unmodifiable) values. */
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values, StateDefinition<O, S> definition);
    }

    private final O owner;
    private final Map<String, Property<?>> properties;
    private final Factory<O, S> factory;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();
    private final S any;

    private StateDefinition(O owner, Map<String, Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        // Properties keep the order they were added in, whereas Minecraft sorts them by name.
        // getPossibleStates and state strings therefore list them in another order here.
        this.properties = Collections.unmodifiableMap(properties);
        this.factory = factory;
        Map<Property<?>, Comparable<?>> first = new LinkedHashMap<>();
        for (Property<?> p : properties.values()) first.put(p, p.getPossibleValues().get(0));
        this.any = state(first);
    }

    /** The state holding exactly these values (one value per property of this definition). */
    public synchronized S state(Map<Property<?>, Comparable<?>> values) {
        if (values.size() != properties.size() || !properties.values().containsAll(values.keySet()))
            throw new IllegalArgumentException("Values " + values + " don't match the properties of " + owner);
        S s = states.get(values);
        if (s == null) {
            Map<Property<?>, Comparable<?>> copy = Collections.unmodifiableMap(new LinkedHashMap<>(values));
            s = factory.create(owner, copy, this);
            states.put(copy, s);
        }
        return s;
    }

    /** A state with every property at its first possible value. */
    public S any() {
        return any;
    }

    public Property<?> getProperty(String name) {
        return properties.get(name);
    }

    /** Every combination of property values. */
    public List<S> getPossibleStates() {
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> c : combos)
                for (Comparable<?> v : p.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                    m.put(p, v);
                    next.add(m);
                }
            combos = next;
        }
        List<S> out = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> c : combos) out.add(state(c));
        return out;
    }

    @Override
    public String toString() {
        return "StateDefinition{" + owner + ", " + properties.keySet() + "}";
    }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                // Only a repeated name is rejected here. Minecraft's builder also rejects names
                // other than lowercase letters, digits and underscores, and properties with fewer
                // than two values.
                if (properties.containsKey(p.getName()))
                    throw new IllegalArgumentException(owner + " has property " + p.getName() + " twice");
                properties.put(p.getName(), p);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(owner, new LinkedHashMap<>(properties), factory);
        }
    }
}
