/*
 * Draws a debug overlay for a walker block entity while hitbox rendering is switched on. For each
 * non-arm leg it plots the hip link, the IK joints re-solved at the displayed foot, the ground
 * anchor and, during swing, the target with a sampled arc preview. Grounded stance anchors are
 * gathered into a hull drawn as the support polygon, with a plumb line from the centre of mass
 * colored by whether it falls inside. Positions are shifted to be relative to the core block's
 * lower corner, and text labels are collected during the pass and drawn after all lines.
 */
package dev.torbevia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.core.SupportPolygon;
import dev.torbevia.walker.LegRuntime;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * F3+B debug overlay: gait phases, support polygon, the COM plumb line, the IK chain
 * per leg plotted as line segments, foot targets, anchors and target velocity, drawn as
 * lines plus 3D text labels.
 */
public final class WalkerDebugRenderer {

    /**
     * Colors are packed 0xRRGGBB; line() and label() add full alpha separately.
     */
    private static final int GREEN = 0x55FF55, RED = 0xFF4040, YELLOW = 0xFFE040, CYAN = 0x40E0FF, WHITE = 0xFFFFFF, MAGENTA = 0xFF40FF, BLUE = 0x4080FF;

    private WalkerDebugRenderer() {}

    /**
     * Ties the overlay to the vanilla hitbox toggle rather than a separate setting.
     */
    public static boolean enabled() {
        return Minecraft.getInstance().getEntityRenderDispatcher().shouldRenderHitBoxes();
    }

    public static void render(WalkerCoreBlockEntity be, PoseStack ps, MultiBufferSource buffers,
                              Pose3dc pose, Vec3 comLocal, double time) {
        BlockPos core = be.getBlockPos();
        // Subtracting this corner turns carrier-local block positions into coordinates relative to
        // the core block, the frame the pose stack is drawn in.
        Vec3 origin = Vec3.atLowerCornerOf(core);
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        PoseStack.Pose p = ps.last();

        // COM in render space
        Vec3 com = comLocal.subtract(origin);
        List<double[]> feet = new ArrayList<>(); // x,z of grounded foot anchors
        double groundY = 0; int groundN = 0;
        // Each entry is {position, text, color}, cast back in that order when drawn at the end.
        List<Object[]> labels = new ArrayList<>();

        cross(lines, p, com, 0.35, GREEN);
        labels.add(new Object[]{com.add(0, 0.5, 0), "hull", GREEN});

        for (LegRuntime leg : be.legs) {
            // Arm legs are skipped entirely, so they add neither drawings nor support feet.
            if (leg.arm) continue;
            Vec3 hip = leg.hipLocal(core).subtract(origin);
            line(lines, p, com, hip, GREEN);

            // IK chain links (re-solved at the visual foot for display)
            Vec3 vis = leg.footWorld(time);
            // footWorld gives a world point; the inverse pose brings it into carrier-local space.
            // The joints call receives it before the origin shift because joints() subtracts the
            // origin itself.
            Vec3 visLocal = pose.transformPositionInverse(vis).subtract(origin);
            List<Vec3> joints = joints(leg, core, pose.transformPositionInverse(vis));
            for (int i = 0; i + 1 < joints.size(); i++)
                line(lines, p, joints.get(i).subtract(origin), joints.get(i + 1).subtract(origin), CYAN);
            for (Vec3 j : joints) circle(lines, p, j.subtract(origin), 0.18, RED);

            // anchor (ground contact)
            Vec3 anchor = pose.transformPositionInverse(leg.anchor).subtract(origin);
            // Red marks a grounded anchor, magenta one that is not touching ground.
            cross(lines, p, anchor, 0.3, leg.grounded ? RED : MAGENTA);
            line(lines, p, hip, visLocal, WHITE);

            if (leg.state == LegRuntime.State.SWING) {
                Vec3 target = pose.transformPositionInverse(leg.swingTo).subtract(origin);
                cross(lines, p, target, 0.3, YELLOW);
                // arc preview
                Vec3 prev = null;
                // Thirteen samples from swingStart to swingStart + swingTicks; a segment is drawn
                // from the second sample on, giving 12 segments.
                for (int i = 0; i <= 12; i++) {
                    double a = leg.swingStart + leg.swingTicks * (i / 12.0);
                    Vec3 q = pose.transformPositionInverse(leg.footWorld(a)).subtract(origin);
                    if (prev != null) line(lines, p, prev, q, YELLOW);
                    prev = q;
                }
            }
            // Produces labels such as "L1 swing": side below zero means left, order is shown
            // one-based, and a non-swing leg reads "stance" only when grounded, otherwise
            // "search".
            String phase = (leg.side < 0 ? "L" : "R") + (leg.order + 1) + " "
                    + (leg.state == LegRuntime.State.SWING ? "swing" : (leg.grounded ? "stance" : "search"));
            labels.add(new Object[]{visLocal.add(0, 0.6, 0), phase, leg.state == LegRuntime.State.SWING ? YELLOW : RED});

            // Only grounded stance legs count as support.
            if (leg.state == LegRuntime.State.STANCE && leg.grounded) {
                feet.add(new double[]{anchor.x, anchor.z});
                groundY += anchor.y; groundN++;
            }
        }

        // support polygon + COM plumb
        if (groundN > 0) {
            // Mean anchor height: anchors at y 1.0 and 1.2 give 1.1, so the polygon is drawn at
            // 1.15.
            groundY /= groundN;
            List<double[]> hull = SupportPolygon.hull(feet);
            for (int i = 0; i < hull.size(); i++) {
                // The modulo wraps the last hull vertex back to the first to close the outline.
                double[] a = hull.get(i), b = hull.get((i + 1) % hull.size());
                line(lines, p, new Vec3(a[0], groundY + 0.05, a[1]), new Vec3(b[0], groundY + 0.05, b[1]), MAGENTA);
            }
            // A margin of zero or less, on the edge or outside, draws the plumb red.
            boolean inside = SupportPolygon.margin(feet, com.x, com.z) > 0;
            Vec3 plumb = new Vec3(com.x, groundY + 0.05, com.z);
            line(lines, p, com, plumb, inside ? GREEN : RED);
            cross(lines, p, plumb, 0.25, inside ? GREEN : RED);
        }

        // target velocity arrow
        Vec3 v = pose.transformNormalInverse(new Vec3(be.targetVelocity.x, 0, be.targetVelocity.z));
        line(lines, p, com, com.add(v), BLUE);
        labels.add(new Object[]{com.add(v).add(0, 0.4, 0),
                String.format(Locale.ROOT, "Seek %.2f,%.2f  gear %d  lag %.2f  hErr %.2f  feet %d",
                        be.targetVelocity.x, be.targetVelocity.z, be.gear + 1, be.gaitLag, be.heightError, be.stanceCount),
                BLUE});

        for (Object[] l : labels) label(ps, buffers, pose, (Vec3) l[0], (String) l[1], (Integer) l[2]);
    }

    /** Re-solves the leg's IK to the given foot point and returns the joint positions
     *  produced by the chain's forward pass. */
    private static List<Vec3> joints(LegRuntime leg, BlockPos core, Vec3 footPlot) {
        List<Vec3> out = new ArrayList<>();
        Vec3 origin = Vec3.atLowerCornerOf(core);
        Vec3 rel = footPlot.subtract(origin);
        // Works on a copy so the leg's stored angles are not altered by this display-only solve;
        // the current angles act as the starting guess.
        double[] angles = leg.built.angles.clone();
        leg.built.chain.solveRobust(new double[]{rel.x, rel.y, rel.z}, angles, 6, 0.05);
        // Forward positions come back relative to the core block, so the origin is added back here
        // and subtracted again by the caller.
        for (double[] j : leg.built.chain.forward(angles, null))
            out.add(Vec3.atLowerCornerOf(core).add(j[0], j[1], j[2]));
        return out;
    }

    private static void line(VertexConsumer vc, PoseStack.Pose p, Vec3 a, Vec3 b, int rgb) {
        Vec3 n = b.subtract(a);
        // A zero-length segment would normalize to NaN, so an upward normal is used instead.
        n = n.lengthSqr() < 1e-9 ? new Vec3(0, 1, 0) : n.normalize();
        int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, bl = rgb & 255;
        vc.addVertex(p, (float) a.x, (float) a.y, (float) a.z).setColor(r, g, bl, 255).setNormal(p, (float) n.x, (float) n.y, (float) n.z);
        vc.addVertex(p, (float) b.x, (float) b.y, (float) b.z).setColor(r, g, bl, 255).setNormal(p, (float) n.x, (float) n.y, (float) n.z);
    }

    /**
     * Three axis-aligned segments, each 2*s long, centred on c.
     */
    private static void cross(VertexConsumer vc, PoseStack.Pose p, Vec3 c, double s, int rgb) {
        line(vc, p, c.add(-s, 0, 0), c.add(s, 0, 0), rgb);
        line(vc, p, c.add(0, -s, 0), c.add(0, s, 0), rgb);
        line(vc, p, c.add(0, 0, -s), c.add(0, 0, s), rgb);
    }

    /**
     * A horizontal circle in the XZ plane; the 13th point repeats the first, closing the loop.
     */
    private static void circle(VertexConsumer vc, PoseStack.Pose p, Vec3 c, double r, int rgb) {
        Vec3 prev = null;
        for (int i = 0; i <= 12; i++) {
            double a = i * Math.PI * 2 / 12;
            Vec3 q = c.add(Math.cos(a) * r, 0, Math.sin(a) * r);
            if (prev != null) line(vc, p, prev, q, rgb);
            prev = q;
        }
    }

    private static void label(PoseStack ps, MultiBufferSource buffers, Pose3dc pose, Vec3 at, String text, int rgb) {
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        ps.pushPose();
        ps.translate(at.x, at.y, at.z);
        // undo the carrier's rotation so text is camera-facing and upright
        Quaternionf rot = new Quaternionf(
                (float) pose.orientation().x(), (float) pose.orientation().y(),
                (float) pose.orientation().z(), (float) pose.orientation().w()).conjugate();
        rot.mul(mc.getEntityRenderDispatcher().cameraOrientation());
        ps.mulPose(rot);
        float s = 0.025f;
        // Font glyphs are laid out with y growing downward, so y is negated; 0.025 shrinks font
        // pixels to block scale.
        ps.scale(s, -s, s);
        Matrix4f m = ps.last().pose();
        // Text is centred horizontally by half its width, drawn see-through with a translucent
        // black background and full brightness so it shows through blocks.
        font.drawInBatch(text, -font.width(text) / 2f, 0, 0xFF000000 | rgb, false, m, buffers,
                Font.DisplayMode.SEE_THROUGH, 0x40000000, LightTexture.FULL_BRIGHT);
        ps.popPose();
    }
}
