package dev.torbevia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.ModelResourceLocation;

/**
 * Poses the jet engine model: as it opens, the left half (pivot x=0) and the right half
 * (pivot x=1) lift and tilt apart about the Z axis, eased in by a smoothstep.
 */
public final class JetEngineModel {

    private static final float PX = 1 / 16f;

    /** Pixels each half lifts when fully open. */
    public static final float OPEN_LIFT = 3f;
    /** Degrees each half tilts when fully open. */
    public static final float OPEN_ANGLE = 22.5f;

    private JetEngineModel() {}

    /** Just the two folding halves, without the static frame or sole. */
    public static void drawHalves(PoseStack ps, MultiBufferSource buffers, int light, int overlay, float open) {
        // For example, open 0.5 gives o = 0.25 * 2 = 0.5, and open 0.25 gives about 0.156, so
        // motion starts and ends slowly.
        float o = open * open * (3 - 2 * open); // smoothstep
        // The two halves tilt with opposite signs, so they open away from each other.
        half(ps, buffers, light, overlay, ModelParts.JET_LEFT, 0f, +OPEN_ANGLE * o, o);
        half(ps, buffers, light, overlay, ModelParts.JET_RIGHT, 1f, -OPEN_ANGLE * o, o);
    }

    /** The whole engine: static frame, sole and both folding halves. */
    public static void drawEngine(PoseStack ps, MultiBufferSource buffers, int light, int overlay, float open) {
        ModelParts.draw(ps, buffers, light, overlay, ModelParts.JET_STATIC);
        ModelParts.draw(ps, buffers, light, overlay, ModelParts.JET_SOLE);
        drawHalves(ps, buffers, light, overlay, open);
    }

    /** One half: lifted by {@link #OPEN_LIFT} pixels and tilted by {@code angle} about the
     * Z axis at {@code pivotX}. */
    private static void half(PoseStack ps, MultiBufferSource buffers, int light, int overlay,
                             ModelResourceLocation part, float pivotX, float angle, float o) {
        ps.pushPose();
        // The lift is applied first, so the pivot moves up with the half.
        ps.translate(0, PX * OPEN_LIFT * o, 0);
        // Translating to the pivot, rotating, then translating back turns the half about the edge
        // at pivotX instead of the model origin.
        ps.translate(pivotX, 0, 0);
        ps.mulPose(Axis.ZP.rotationDegrees(angle));
        ps.translate(-pivotX, 0, 0);
        ModelParts.draw(ps, buffers, light, overlay, part);
        // Every push is matched by this pop, so the caller's pose comes back unchanged.
        ps.popPose();
    }
}
