// Stand-in for Sable's SubLevelSchematicSerializationContext: only what the mod calls.
package dev.ryanhcode.sable.api.schematic;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * The schematic save or placement under way on this thread, with what each saved sub-level maps
 * to. Whoever saves or places sets it with {@link #setCurrentContext} and clears it after.
 */
public class SubLevelSchematicSerializationContext {
    public enum Type {
        SAVE,
        PLACE
    }

    /** A saved sub-level's new id and how its blocks were moved. */
    public record Mapping(UUID newUUID, SubLevelAssemblyHelper.AssemblyTransform transform) {}

    private static final ThreadLocal<SubLevelSchematicSerializationContext> CURRENT = new ThreadLocal<>();

    private final Type type;
    private final Map<UUID, Mapping> mappings = new HashMap<>();

    public SubLevelSchematicSerializationContext(Type type) {
        this.type = type;
    }

    public static @Nullable SubLevelSchematicSerializationContext getCurrentContext() {
        return CURRENT.get();
    }

    public static void setCurrentContext(@Nullable SubLevelSchematicSerializationContext context) {
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }

    public Type getType() {
        return type;
    }

    public void putMapping(UUID oldId, Mapping mapping) {
        mappings.put(oldId, mapping);
    }

    public @Nullable Mapping getMapping(UUID oldId) {
        return mappings.get(oldId);
    }
}
