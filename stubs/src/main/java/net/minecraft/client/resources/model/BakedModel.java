// Stand-in for Minecraft's BakedModel: only what the mod calls (with NeoForge's extension).
package net.minecraft.client.resources.model;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.world.item.ItemDisplayContext;

// A baked model (quads are not rebuilt): its item display transforms.
public interface BakedModel {
    ItemTransforms getTransforms();

    // Applies the display transform for the context and returns the model to draw.
    default BakedModel applyTransform(ItemDisplayContext context, PoseStack poseStack, boolean applyLeftHandTransform) {
        getTransforms().getTransform(context).apply(applyLeftHandTransform, poseStack);
        return this;
    }
}
