// Stand-in for Minecraft's Registry: only what the mod calls.
package net.minecraft.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** Entries by id, in registration order; ids can have aliases. */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new HashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();
    private final Set<TagKey<T>> loadedTags = new java.util.HashSet<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** Stand-in: adds an entry (what the game and NeoForge's RegisterEvent do). */
    public T register(ResourceLocation id, T value) {
        if (value == null) throw new NullPointerException("null value for " + id);
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + key.location());
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice in " + key.location() + ": " + id + " and " + byValue.get(value));
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    /** Lets the old id find the entry of the new one. */
    public void addAlias(ResourceLocation from, ResourceLocation to) {
        if (!from.equals(to)) aliases.put(from, to);
    }

    private ResourceLocation resolve(ResourceLocation id) {
        for (int i = 0; i < 16 && !byId.containsKey(id) && aliases.containsKey(id); i++) id = aliases.get(id);
        return id;
    }

    /** The entry, or null if there is none. */
    public T get(ResourceLocation id) {
        // Null for an unknown id in every registry here; the game's defaulted registries, such as
        // items and blocks, give their default.
        return id == null ? null : byId.get(resolve(id));
    }

    public T get(ResourceKey<T> key) {
        return key == null ? null : get(key.location());
    }

    /** The entry's id, or null if the value is not registered. */
    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    public Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableCollection(byId.values()).iterator();
    }

    /** A lookup answering this registry's entries. */
    public HolderLookup<T> asLookup() {
        return key -> Optional.ofNullable(get(key)).map(Holder::direct);
    }

    /** Stand-in: puts an entry in a tag (what tag data does in the game). */
    public void addToTag(TagKey<T> tag, T value) {
        tags.computeIfAbsent(tag, t -> Collections.newSetFromMap(new IdentityHashMap<>())).add(value);
    }

    public boolean isInTag(TagKey<T> tag, T value) {
        if (loadedTags.add(tag)) loadTag(tag, 0);
        Set<T> s = tags.get(tag);
        return s != null && s.contains(value);
    }

    /** Tag data as the game's data packs give it: data/<ns>/tags/<registry>/<path>.json on the classpath (ids, #tags). */
    private void loadTag(TagKey<T> tag, int depth) {
        String path = "data/" + tag.location().getNamespace() + "/tags/" + key.location().getPath() + "/"
                + tag.location().getPath() + ".json";
        // Nesting beyond 8 levels reads nothing here; the game has no such limit.
        java.io.InputStream in = depth > 8 ? null : Registry.class.getClassLoader().getResourceAsStream(path);
        if (in == null) return;
        try (java.io.Reader r = new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)) {
            for (com.google.gson.JsonElement e : com.google.gson.JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("values")) {
                String id = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                if (id.startsWith("#")) {
                    TagKey<T> inner = TagKey.create(key, ResourceLocation.parse(id.substring(1)));
                    if (loadedTags.add(inner)) loadTag(inner, depth + 1);
                    tags.getOrDefault(inner, Set.of()).forEach(v -> addToTag(tag, v));
                } else if (get(ResourceLocation.parse(id)) != null) {
                    addToTag(tag, get(ResourceLocation.parse(id)));
                }
            }
        } catch (java.io.IOException | RuntimeException ex) {
            throw new IllegalStateException("Could not read tag " + path, ex);
        }
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
