package dev.torbevia.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Renders the Positioner from three part models: a base and two jaws that open while aiming at a
 * joint, with the whole model tipped by the mouse wheel while held.
 */
public class PositionerRenderer extends BlockEntityWithoutLevelRenderer {

    private static final ModelResourceLocation BASE  = part("positioner_base");
    private static final ModelResourceLocation RIGHT = part("positioner_right");
    private static final ModelResourceLocation LEFT  = part("positioner_left");

    /** Pivot of the jaw parts, in model pixels. */
    private static final float[] JAW_PIVOT = {8f, 14.5f, 8f};
    static final float JAW = 22.5f;
    static final float TIP_STEP = 5f, TIP_MOST = 25f;

    /** The held item's display rotation in first and third person; the tip axis is taken through it. */
    private static final float[] FIRST = {-47.09f, -71.86f, -23.53f};
    private static final float[] THIRD = {0f, -90f, 0f};

    /**
     * This animation state is static, so every Positioner stack drawn in a hand shares one jaw and
     * one tip.
     */
    private static float tipWanted, jaw, tip;
    private static long lastWheel, lastNanos;

    public PositionerRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    /** The three part models, for the registry to bake. */
    public static List<ModelResourceLocation> parts() {
        return List.of(BASE, RIGHT, LEFT);
    }

    private static ModelResourceLocation part(String name) {
        return ModelResourceLocation.standalone(
                ResourceLocation.fromNamespaceAndPath("let_it_walk", "item/" + name));
    }

    /** Mouse wheel: steps the wanted tip angle by five degrees, within its limits. */
    static void wheel(boolean up) {
        // The wanted tip is clamped to ±25 degrees, which is five wheel steps each way.
        tipWanted = Math.max(-TIP_MOST, Math.min(TIP_MOST, tipWanted + (up ? TIP_STEP : -TIP_STEP)));
        lastWheel = System.nanoTime();
    }

    /** Eases the jaw and tip toward their targets; the tip returns to level once the wheel is idle. */
    private static void animate() {
        long now = System.nanoTime();
        // The first frame after loading has no previous time, so dt is 0 and nothing jumps. A long
        // stall is capped at 0.1 s of easing.
        float dt = lastNanos == 0 ? 0f : Math.min(0.1f, (now - lastNanos) / 1e9f);
        lastNanos = now;
        // The wheel counts as turning for 0.4 s after its last step. After that the tip heads back
        // to level, and the jaws may open again.
        boolean turning = now - lastWheel <= 400_000_000L;
        if (!turning) tipWanted = 0f;
        // This easing does not depend on frame rate. At 30 fps, dt ≈ 0.033 and k = 1 - e^-0.47 ≈
        // 0.37, so each frame closes about 37% of the remaining gap.
        float k = 1f - (float) Math.exp(-14f * dt);
        // The jaws stay shut while the wheel is turning, even when aiming at a joint.
        jaw += ((LegPositionerClient.aimingAtJoint() && !turning ? 1f : 0f) - jaw) * k;
        tip += (tipWanted - tip) * k;
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack ps,
                             MultiBufferSource buffers, int light, int overlay) {
        boolean held = context.firstPerson() || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        // Only held renders advance the animation, so GUI or ground renders in the same frame do
        // not speed it up.
        if (held) animate();

        ps.pushPose();
        // The held item carries its own rotation; a tip angle rotates the whole model about its
        // centre, around the X axis as seen through that rotation.
        if (held && Math.abs(tip) > 0.01f) {
            float[] r = context.firstPerson() ? FIRST : THIRD;
            // The left hand's display is the right hand's mirrored, with Y and Z turned the other way.
            float m = context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                    || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND ? -1f : 1f;
            Quaternionf yz = new Quaternionf().rotationXYZ(0, m * (float) Math.toRadians(r[1]),
                    m * (float) Math.toRadians(r[2]));
            // This computes yz⁻¹ · X(tip) · yz. Dropping the display's X rotation is exact,
            // because a rotation about X commutes with the X-axis tip.
            Quaternionf q = new Quaternionf(yz).conjugate().mul(Axis.XP.rotationDegrees(tip)).mul(yz);
            ps.translate(0.5, 0.5, 0.5);
            ps.mulPose(q);
            ps.translate(-0.5, -0.5, -0.5);
        }
        // Outside the hands the jaws are drawn shut.
        float open = held ? jaw : 0f;
        // In the GUI the parts are flushed separately and clipped to the item's slot.
        boolean clip = context == ItemDisplayContext.GUI && buffers instanceof MultiBufferSource.BufferSource;
        int[] saved = null;
        if (clip) {
            ((MultiBufferSource.BufferSource) buffers).endBatch();
            saved = clipToSlot(stack, ps);
        }
        draw(stack, BASE, ps, buffers, light, overlay, 0f);
        // The two jaws turn by opposite angles, up to 22.5 degrees each when fully open.
        draw(stack, RIGHT, ps, buffers, light, overlay, JAW * open);
        draw(stack, LEFT, ps, buffers, light, overlay, -JAW * open);
        if (clip) {
            ((MultiBufferSource.BufferSource) buffers).endBatch();
            // This puts back the earlier box, or disables scissoring if none was active.
            restoreScissor(saved);
        }
        ps.popPose();
    }

    /**
     * Clips drawing to the item's GUI slot, found by undoing the GUI display transform at the
     * current pose.
     *
     * <p>Returns the scissor box that was previously active (null when scissoring was off), so the
     * caller can restore exactly that state.
     */
    private static int @Nullable [] clipToSlot(ItemStack stack, PoseStack ps) {
        Minecraft mc = Minecraft.getInstance();
        ItemTransform gui = mc.getItemRenderer().getModel(stack, null, null, 0).getTransforms().gui;
        // Derived at the current pose, so it follows whatever has been applied beneath.
        Matrix4f slot = new Matrix4f(ps.last().pose())
                .translate(0.5f, 0.5f, 0.5f)
                .mul(new Matrix4f()
                        .translate(gui.translation)
                        .rotate(new Quaternionf().rotationXYZ(
                                (float) Math.toRadians(gui.rotation.x),
                                (float) Math.toRadians(gui.rotation.y),
                                (float) Math.toRadians(gui.rotation.z)))
                        .scale(gui.scale)
                        .invert());
        // The slot spans -0.5 to 0.5 in display space. Its two corners become GUI coordinates,
        // which are then scaled to framebuffer pixels with outward rounding.
        Vector3f a = slot.transformPosition(new Vector3f(-0.5f, -0.5f, 0f));
        Vector3f b = slot.transformPosition(new Vector3f(0.5f, 0.5f, 0f));
        double scale = mc.getWindow().getGuiScale();
        int x0 = (int) Math.floor(Math.min(a.x, b.x) * scale);
        int x1 = (int) Math.ceil(Math.max(a.x, b.x) * scale);
        int y0 = (int) Math.floor(Math.min(a.y, b.y) * scale);
        int y1 = (int) Math.ceil(Math.max(a.y, b.y) * scale);
        // The model must never enlarge the active scissor area - intersect with it; without overlap
        // nothing is drawn.
        int[] saved = previousScissor();
        // GL scissor coordinates start at the bottom-left of the framebuffer, while GUI y grows
        // downward, so y is flipped against the window height.
        int fx = x0, fy = mc.getWindow().getHeight() - y1, fw = x1 - x0, fh = y1 - y0;
        if (saved != null) {
            int ex = Math.max(fx, saved[0]), ey = Math.max(fy, saved[1]);
            // With no overlap the width or height clamps to 0, and the box is still enabled so
            // nothing is drawn.
            fw = Math.max(0, Math.min(fx + fw, saved[0] + saved[2]) - ex);
            fh = Math.max(0, Math.min(fy + fh, saved[1] + saved[3]) - ey);
            fx = ex;
            fy = ey;
        }
        RenderSystem.enableScissor(fx, fy, fw, fh);
        return saved;
    }

    /** The active scissor box, or null when scissoring is off. */
    private static int @Nullable [] previousScissor() {
        if (!GL11.glIsEnabled(GL11.GL_SCISSOR_TEST)) return null;
        int[] box = new int[4];
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, box);
        return box;
    }

    private static void restoreScissor(int @Nullable [] saved) {
        if (saved == null) RenderSystem.disableScissor();
        else RenderSystem.enableScissor(saved[0], saved[1], saved[2], saved[3]);
    }

    private static void draw(ItemStack stack, ModelResourceLocation part, PoseStack ps,
                             MultiBufferSource buffers, int light, int overlay, float angle) {
        BakedModel model = Minecraft.getInstance().getModelManager().getModel(part);
        ps.pushPose();
        if (angle != 0f) {
            // Pixel pivots are converted to block units, for example 14.5 / 16 ≈ 0.906.
            ps.translate(JAW_PIVOT[0] / 16f, JAW_PIVOT[1] / 16f, JAW_PIVOT[2] / 16f);
            ps.mulPose(Axis.ZP.rotationDegrees(angle));
            ps.translate(-JAW_PIVOT[0] / 16f, -JAW_PIVOT[1] / 16f, -JAW_PIVOT[2] / 16f);
        }
        Minecraft.getInstance().getItemRenderer().renderModelLists(model, stack, light, overlay, ps,
                ItemRenderer.getFoilBufferDirect(buffers, Sheets.cutoutBlockSheet(), true, stack.hasFoil()));
        ps.popPose();
    }
}
