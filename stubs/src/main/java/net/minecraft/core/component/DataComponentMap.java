// Stand-in for Minecraft's DataComponentMap: only what the mod calls.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/** Item data by component type. */
public final class DataComponentMap {
    public static final DataComponentMap EMPTY = new DataComponentMap(new IdentityHashMap<>());

    private final Map<DataComponentType<?>, Object> values;

    private DataComponentMap(Map<DataComponentType<?>, Object> values) {
        this.values = values;
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) values.get(type);
    }

    public Set<DataComponentType<?>> keySet() {
        return Collections.unmodifiableSet(values.keySet());
    }

    public static final class Builder {
        private final Map<DataComponentType<?>, Object> values = new IdentityHashMap<>();

        /** Sets the value; null removes it. */
        public <T> Builder set(DataComponentType<T> type, T value) {
            if (value == null) values.remove(type);
            else values.put(type, value);
            return this;
        }

        public DataComponentMap build() {
            return new DataComponentMap(new IdentityHashMap<>(values));
        }
    }
}
