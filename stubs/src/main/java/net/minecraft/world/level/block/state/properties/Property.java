// Stand-in for Minecraft's Property: only what the mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/** A named block state property with a fixed list of possible values. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return clazz;
    }

    public abstract List<T> getPossibleValues();

    /** The serialized name of one value. */
    public abstract String getName(T value);

    public Optional<T> getValue(String valueName) {
        for (T v : getPossibleValues())
            if (getName(v).equals(valueName))
                return Optional.of(v);
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Property<?> p)) return false;
        return name.equals(p.name) && clazz == p.clazz && getPossibleValues().equals(p.getPossibleValues());
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + clazz.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", clazz=" + clazz.getSimpleName() + ", values=" + getPossibleValues() + "}";
    }
}
