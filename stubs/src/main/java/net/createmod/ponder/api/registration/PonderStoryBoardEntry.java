// Stand-in for Ponder's PonderStoryBoardEntry: only what the mod calls.
package net.createmod.ponder.api.registration;

import net.createmod.ponder.api.scene.PonderStoryBoard;
import net.minecraft.resources.ResourceLocation;

// One storyboard registered for a component, with the schematic its scene is built from.
public record PonderStoryBoardEntry(ResourceLocation component, ResourceLocation schematicLocation,
        PonderStoryBoard board) {
}
