// Stand-in for Minecraft's ModelBlockRenderer: only what the mod calls (drawing is not rebuilt).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

public class ModelBlockRenderer {
    /**
     * Emits no quads in this stub, unlike Minecraft, which writes the model's quads to the
     * consumer.
     */
    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, @Nullable BlockState state, BakedModel model,
            float red, float green, float blue, int packedLight, int packedOverlay, ModelData modelData,
            @Nullable RenderType renderType) {
    }
}
