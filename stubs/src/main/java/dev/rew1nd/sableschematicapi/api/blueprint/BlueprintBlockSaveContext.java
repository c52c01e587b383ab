// Stand-in for the Sable Schematic API's BlueprintBlockSaveContext: only what the mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.List;

import net.minecraft.core.BlockPos;

/** The block being saved and the save it belongs to. */
public record BlueprintBlockSaveContext(Session session, BlockPos pos) {
    /** A blueprint save: the frames of every sub-level in it. */
    public record Session(List<SubLevelSaveFrame> frames) {}
}
