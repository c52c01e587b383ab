// Stand-in for the Sable Schematic API's SubLevelSaveFrame: only what the mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.UUID;

import net.minecraft.core.BlockPos;

/** One sub-level in a blueprint: its id when saved, its number in the blueprint, and the plot corner its blocks are saved from. */
public record SubLevelSaveFrame(UUID sourceUuid, int blueprintId, BlockPos blocksOrigin) {
}
