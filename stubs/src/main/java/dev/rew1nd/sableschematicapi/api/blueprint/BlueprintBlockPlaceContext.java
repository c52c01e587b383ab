// Stand-in for the Sable Schematic API's BlueprintBlockPlaceContext: only what the mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/** The block being placed and the placement it belongs to. */
public record BlueprintBlockPlaceContext(Session session, BlockPos pos) {
    /** A blueprint placement: where each saved frame's blocks went, and each saved sub-level's new id. */
    public record Session(Map<Integer, BlockPos> placedOrigins, Map<UUID, UUID> subLevels) {
        public @Nullable BlockPos placedBlockOrigin(int blueprintId) {
            return placedOrigins.get(blueprintId);
        }
    }

    /** The new id of a saved sub-level, or null if it was not placed. */
    public @Nullable UUID mapSubLevel(UUID saved) {
        return session.subLevels().get(saved);
    }
}
