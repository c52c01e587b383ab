// Stand-in for Minecraft's MultiBufferSource: only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

// Hands out a vertex consumer per render type.
@FunctionalInterface
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    // A source that batches and draws on endBatch (drawing is not rebuilt).
    abstract class BufferSource implements MultiBufferSource {
        public void endBatch() {
        }
    }
}
