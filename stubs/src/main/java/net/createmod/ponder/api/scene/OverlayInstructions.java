// Stand-in for Ponder's OverlayInstructions: only what the mod calls.
package net.createmod.ponder.api.scene;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.element.InputElementBuilder;
import net.createmod.ponder.api.element.TextElementBuilder;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

// Scene instructions drawn over the scene: text and input hints.
public interface OverlayInstructions {
    TextElementBuilder showText(int duration);

    InputElementBuilder showControls(Vec3 sceneSpace, Pointing direction, int duration);

    void showScrollInput(Vec3 location, Direction side, int duration);
}
