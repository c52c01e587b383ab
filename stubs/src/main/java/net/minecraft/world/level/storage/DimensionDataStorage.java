// Stand-in for Minecraft's DimensionDataStorage: only what the mod calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/** A level's saved data by name; save() writes dirty ones to tags, which load back once dropLoaded() forgot them. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> written = new HashMap<>();
    @Nullable
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(@Nullable HolderLookup.Provider registries) {
        this.registries = registries;
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            set(name, data);
        }
        return data;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null && written.containsKey(name)) {
            CompoundTag tag = written.get(name);
            data = factory.deserializer().apply(tag.contains("data") ? tag.getCompound("data") : new CompoundTag(), registries);
            cache.put(name, data);
        }
        return (T) data;
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
    }

    /** Writes every dirty entry to its tag and clears its dirty flag. */
    public void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (!e.getValue().isDirty())
                continue;
            // Minecraft also stamps a DataVersion and writes a file per name; here the tag stays
            // in memory.
            CompoundTag root = new CompoundTag();
            root.put("data", e.getValue().save(new CompoundTag(), registries));
            written.put(e.getKey(), root);
            e.getValue().setDirty(false);
        }
    }

    /** Stand-in: forgets the live instances, so the next lookup loads from the written tags (as after a restart). */
    public void dropLoaded() {
        cache.clear();
    }

    @Nullable
    public CompoundTag getWritten(String name) {
        return written.get(name);
    }
}
