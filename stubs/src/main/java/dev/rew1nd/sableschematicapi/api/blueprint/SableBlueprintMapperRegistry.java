// Stand-in for the Sable Schematic API's SableBlueprintMapperRegistry: only what the mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.Nullable;

/** Block entity mappers by block entity type. */
public class SableBlueprintMapperRegistry {
    private static final Map<BlockEntityType<?>, SableBlueprintBlockMapper> MAPPERS = new HashMap<>();

    public static void register(BlockEntityType<?> type, SableBlueprintBlockMapper mapper) {
        MAPPERS.put(type, mapper);
    }

    public static @Nullable SableBlueprintBlockMapper get(BlockEntityType<?> type) {
        return MAPPERS.get(type);
    }
}
