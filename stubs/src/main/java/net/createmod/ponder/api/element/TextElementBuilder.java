// Stand-in for Ponder's TextElementBuilder: only what the mod calls.
package net.createmod.ponder.api.element;

import net.createmod.ponder.api.PonderPalette;
import net.minecraft.world.phys.Vec3;

// Builds a text bubble shown in a scene.
public interface TextElementBuilder {
    TextElementBuilder attachKeyFrame();

    TextElementBuilder placeNearTarget();

    TextElementBuilder pointAt(Vec3 target);

    TextElementBuilder colored(PonderPalette color);

    TextElementBuilder text(String defaultText);
}
