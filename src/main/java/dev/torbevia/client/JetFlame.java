package dev.torbevia.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.torbevia.content.JetSource;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * A volumetric jet flame: a few stacked boxes that only stretch along
 * the jet, each vertex coloured by axial position so it reads as a gradient
 * that fades out toward its tip.
 */
public final class JetFlame {

    /**
     * Converts model pixels to block units: a 16 px box is one block wide.
     */
    private static final float PX = 1f / 16f;

    // half-size (px), length (px), sway-frequency, phase.
    private static final float[][] BOXES = {
            {7.0f, 15.0f, 0.83f, 0.0f},
            {5.5f, 22.0f, 1.07f, 2.1f},
            {4.0f, 29.0f, 1.31f, 4.4f},
    };

    // Additive, unlit fill without culling so it reads from every angle.
    private static final RenderType GLOW = RenderType.create(
            "let_it_walk:jet_flame",
            DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, 1024, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_LIGHTNING_SHADER)
                    .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setOutputState(RenderStateShard.TRANSLUCENT_TARGET)
                    .createCompositeState(false));

    private JetFlame() {}

    public static <T extends BlockEntity & JetSource> void render(T be, Vec3 nozzle, Vec3 axis, float partial,
            PoseStack ps, MultiBufferSource buffers) {
        Level level = be.getLevel();
        if (level == null) return;
        float power = be.jetPower(partial);
        if (power <= 0f) return;
        // Wrapping the game time keeps the float precise enough for smooth sway; the wrap causes
        // one visible jump every 100000 ticks.
        float time = (float) (level.getGameTime() % 100_000L) + partial;
        ps.pushPose();
        // Centres the boxes on the block's horizontal middle; the vertical origin stays at the
        // block's base.
        ps.translate(0.5, 0.0, 0.5);

        Matrix4f m = ps.last().pose();
        VertexConsumer vc = buffers.getBuffer(GLOW);
        // Smoothstep eases in and out: power 0.5 gives 0.5, power 0.25 gives about 0.16, so the
        // flame swells quickly only near mid power.
        float grow = power * power * (3f - 2f * power); // smoothstep swell
        for (float[] b : BOXES) {
            // Two sines at unrelated frequencies stop each box from pulsing in lockstep; the sum
            // stays within ±2 px of length.
            float sway = (float) (1.5 * Math.sin(time * b[2] + b[3])
                    + 0.5 * Math.sin(time * b[2] * 2.3 + b[3] * 1.7));
            // The width never drops below 60% while the flame is lit, so a weak flame looks short
            // rather than needle-thin.
            float half = b[0] * PX * (0.6f + 0.4f * grow);
            // At full power the middle box is 22 ± 2 px long; the length goes to zero as power
            // goes to zero.
            float len  = (b[1] + sway) * PX * grow;
            box(m, vc, half, len, 0.95f * grow);
        }
        ps.popPose();
        // The light sits one block along the jet axis from the nozzle.
        JetGlow.keep(be.getBlockPos(), nozzle.add(axis.scale(1.0)), level.getGameTime(), time, grow);
    }

    /** A box hanging downward from the nozzle. */
    private static void box(Matrix4f m, VertexConsumer vc, float half, float len, float a) {
        // The box hangs below the origin, from y = 0 down to -len, so the flame points down toward
        // -y in pose space.
        float x0 = -half, x1 = half, z0 = -half, z1 = half, y0 = -len, y1 = 0f;
        float rt = 1.0f, gt = 0.50f, bt = 0.08f;   // near: bright orange
        float rb = 1.0f, gb = 0.32f, bb = 0.02f;   // far: red-orange

        // cap
        quad(m, vc, x0, 0, z0, x0, 0, z1, x1, 0, z1, x1, 0, z0, rt, gt, bt, a, rt, gt, bt, a);
        // The four sides wind consistently around the box; culling is off, so winding affects
        // nothing but the order.
        side(m, vc, x0, z0, x1, z0, y0, y1, rt, gt, bt, rb, gb, bb, a); // -z face
        side(m, vc, x1, z1, x0, z1, y0, y1, rt, gt, bt, rb, gb, bb, a); // +z
        side(m, vc, x0, z1, x0, z0, y0, y1, rt, gt, bt, rb, gb, bb, a); // -x
        side(m, vc, x1, z0, x1, z1, y0, y1, rt, gt, bt, rb, gb, bb, a); // +x
    }

    /** A vertical quad from (xa,za) to (xb,zb), over y1 (near, bright) down to y0 (far, transparent). */
    private static void side(Matrix4f m, VertexConsumer vc,
                             float xa, float za, float xb, float zb, float y0, float y1,
                             float rt, float gt, float bt, float rb, float gb, float bb, float a) {
        // The top two vertices take the full alpha and the bottom two take zero, so each side
        // fades to nothing at its tip.
        vc.addVertex(m, xa, y1, za).setColor(rt, gt, bt, a);
        vc.addVertex(m, xb, y1, zb).setColor(rt, gt, bt, a);
        vc.addVertex(m, xb, y0, zb).setColor(rb, gb, bb, 0f);
        vc.addVertex(m, xa, y0, za).setColor(rb, gb, bb, 0f);
    }

    private static void quad(Matrix4f m, VertexConsumer vc,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             float r, float g, float b, float a,
                             float r2, float g2, float b2, float a2) {
        vc.addVertex(m, x0, y0, z0).setColor(r, g, b, a);
        vc.addVertex(m, x1, y1, z1).setColor(r, g, b, a);
        vc.addVertex(m, x2, y2, z2).setColor(r2, g2, b2, a2);
        vc.addVertex(m, x3, y3, z3).setColor(r2, g2, b2, a2);
    }
}
