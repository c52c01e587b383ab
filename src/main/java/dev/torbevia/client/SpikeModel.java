package dev.torbevia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.ModelResourceLocation;

/**
 * Renders the animated spike from its jointed model parts: on each of four sides, three bones
 * fold about their pivots and the last part drops.
 */
public final class SpikeModel {

    public static final float LENGTH = 0.5f;
    private static final float PX = 1 / 16f;

    private static final float[] P0 = {8f, 3f, 11f};
    private static final float[] P1 = {8f, 11f, 13f};
    private static final float[] P2 = {8f, 11f, 13f};
    private static final float[] P3 = {8f, 9.025f, 15f};

    private SpikeModel() {}

    /** Draws the spike at animation time {@code t}, from 0 to {@link #LENGTH}. */
    public static void draw(PoseStack ps, MultiBufferSource buffers, int light, int overlay, float t) {
        // The timing runs as follows. The first bone folds during 0 to 0.208. The second folds
        // during 0.208 to 0.375. The third folds across the whole 0 to 0.375. The last part drops
        // during 0.375 to 0.5.
        float a0 = key(t, 0f, 0.20833f, 0f, 22.5f);
        float a1 = key(t, 0.20833f, 0.375f, 0f, -10f);
        float a2 = key(t, 0f, 0.375f, 0f, -12.5f);
        float drop = key(t, 0.375f, 0.5f, 0f, -7f);
        for (int side = 0; side < 4; side++) {
            ps.pushPose();
            ps.translate(0.5, 0, 0.5);
            ps.mulPose(Axis.YP.rotationDegrees(90 * side));
            ps.translate(-0.5, 0, -0.5);
            // No pose is pushed between bones, so each fold stacks on the ones before it, like a
            // jointed limb.
            bone(ps, P0, a0); ModelParts.draw(ps, buffers, light, overlay, ModelParts.SPIKE[0]);
            bone(ps, P1, a1); ModelParts.draw(ps, buffers, light, overlay, ModelParts.SPIKE[1]);
            bone(ps, P2, a2); ModelParts.draw(ps, buffers, light, overlay, ModelParts.SPIKE[2]);
            // The drop is up to -7 pixels, which is -0.4375 blocks.
            ps.translate(0, drop * PX, 0);
            ModelParts.draw(ps, buffers, light, overlay, ModelParts.SPIKE[3]);
            ps.popPose();
        }
    }

    private static void bone(PoseStack ps, float[] pivot, float degrees) {
        ps.translate(pivot[0] * PX, pivot[1] * PX, pivot[2] * PX);
        ps.mulPose(Axis.XP.rotationDegrees(degrees));
        ps.translate(-pivot[0] * PX, -pivot[1] * PX, -pivot[2] * PX);
    }

    /** Eases from {@code from} at {@code t0} to {@code to} at {@code t1} with a smoothstep. */
    private static float key(float t, float t0, float t1, float from, float to) {
        if (t <= t0) return from;
        if (t >= t1) return to;
        float f = (t - t0) / (t1 - t0);
        // This is a smoothstep: at f = 0.25 the result is 0.156 of the way, and at f = 0.5 it is
        // halfway.
        return from + (to - from) * f * f * (3 - 2 * f);
    }

    /** The parts the animation draws. */
    static ModelResourceLocation[] parts() { return ModelParts.SPIKE; }
}
