// Stand-in for Minecraft's EntityRenderDispatcher: only what the mod calls.
package net.minecraft.client.renderer.entity;

import org.joml.Quaternionf;

// Entity rendering settings the mod reads: hitbox display (F3+B) and the camera's orientation.
public class EntityRenderDispatcher {
    private boolean renderHitBoxes;
    private final Quaternionf cameraOrientation = new Quaternionf();

    public boolean shouldRenderHitBoxes() {
        // Always false here, since nothing sets it; the game toggles it with F3+B.
        return renderHitBoxes;
    }

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }
}
