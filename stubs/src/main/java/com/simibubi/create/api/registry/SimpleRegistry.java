// Stand-in for Create's SimpleRegistry: only what the mod calls.
package com.simibubi.create.api.registry;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

// Maps objects (blocks, block entity types ...) to values.
public interface SimpleRegistry<K, V> {
    void register(K object, V value);

    @Nullable
    V get(K object);

    static <K, V> SimpleRegistry<K, V> create() {
        return new Impl<>();
    }

    final class Impl<K, V> implements SimpleRegistry<K, V> {
        private final Map<K, V> entries = new HashMap<>();

        @Override
        public synchronized void register(K object, V value) {
            if (entries.containsKey(object))
                throw new IllegalArgumentException("Already registered: " + object);
            entries.put(object, value);
        }

        @Override
        public synchronized V get(K object) {
            // Only direct registrations are found; Create's registry also consults its providers.
            return entries.get(object);
        }
    }
}
