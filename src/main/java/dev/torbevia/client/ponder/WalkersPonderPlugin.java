/*
 * Registers the walker Ponder scenes under the mod id, attaching each scene method from
 * WalkerScenes to the blocks and items it explains, together with the schematic that scene loads.
 */
package dev.torbevia.client.ponder;

import dev.torbevia.ModContent;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.minecraft.resources.ResourceLocation;

/** Registers the walker Ponder scenes with the parts they explain. */
public final class WalkersPonderPlugin implements PonderPlugin {

    @Override
    public String getModId() {
        // This id namespaces the scene and schematic names passed to addStoryBoard below.
        return "let_it_walk";
    }

    @Override
    public void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {
        // Both storyboards attach to the core in this order. The first argument of each names the
        // schematic that the scene's world is loaded from.
        helper.forComponents(ModContent.WALKER_CORE.getId())
              .addStoryBoard("walker_core", WalkerScenes::walkerCore)
              .addStoryBoard("walker_gears", WalkerScenes::gears);
        helper.forComponents(ModContent.LEG_HINGE.getId(), ModContent.LEG_SWIVEL.getId())
              .addStoryBoard("leg_joints", WalkerScenes::legJoints);
        helper.forComponents(ModContent.LEG_FOOT.getId(), ModContent.JET_FOOT.getId(), ModContent.CLIMBING_FOOT.getId())
              .addStoryBoard("walker_feet", WalkerScenes::feet);
        helper.forComponents(ModContent.PILOT_CONTROLS.getId())
              .addStoryBoard("pilot_controls", WalkerScenes::pilotControls);
        // The positioner scene reuses the leg joints schematic.
        helper.forComponents(ModContent.LEG_POSITIONER.getId())
              .addStoryBoard("leg_joints", WalkerScenes::legPositioner);
    }
}
