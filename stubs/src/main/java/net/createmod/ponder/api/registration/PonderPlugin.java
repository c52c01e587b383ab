// Stand-in for Ponder's PonderPlugin: only what the mod calls.
package net.createmod.ponder.api.registration;

import net.minecraft.resources.ResourceLocation;

// A mod's contribution to Ponder.
public interface PonderPlugin {
    String getModId();

    default void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {
    }
}
