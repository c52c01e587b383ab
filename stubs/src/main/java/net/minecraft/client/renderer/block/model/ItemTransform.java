// Stand-in for Minecraft's ItemTransform: only what the mod calls.
package net.minecraft.client.renderer.block.model;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

// A display transform of an item model: rotation in degrees (XYZ), translation in blocks, scale.
public class ItemTransform {
    public static final ItemTransform NO_TRANSFORM = new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1, 1, 1));

    public final Vector3f rotation;
    public final Vector3f translation;
    public final Vector3f scale;

    public ItemTransform(Vector3f rotation, Vector3f translation, Vector3f scale) {
        this.rotation = new Vector3f(rotation);
        this.translation = new Vector3f(translation);
        this.scale = new Vector3f(scale);
    }

    // Applies it to the pose; the left hand mirrors x translation and the y/z rotations.
    public void apply(boolean leftHand, PoseStack poseStack) {
        if (this == NO_TRANSFORM) return;
        float s = leftHand ? -1 : 1;
        poseStack.translate(s * translation.x, translation.y, translation.z);
        poseStack.mulPose(new Quaternionf().rotationXYZ((float) Math.toRadians(rotation.x),
                (float) Math.toRadians(s * rotation.y), (float) Math.toRadians(s * rotation.z)));
        poseStack.scale(scale.x, scale.y, scale.z);
    }
}
