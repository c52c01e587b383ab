package dev.torbevia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.torbevia.content.PilotControlsBlockEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the Remote Pilot Controller with its levers, in the hand and on a pilot panel.
 */
public class RemoteControllerRenderer extends BlockEntityWithoutLevelRenderer {

    /** Model id of the remote item. */
    public static final ResourceLocation ITEM =
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "item/remote_pilot_controller");

    private static final ModelResourceLocation BASE  = part("base");
    private static final ModelResourceLocation LEFT  = part("left");
    private static final ModelResourceLocation RIGHT = part("right");

    /** Pivot of both levers, in model pixels. */
    private static final Vector3f LEVER_PIVOT = new Vector3f(8, 0, 8);
    private static final float MAX_ANGLE = 22.5f;

    /** Lever travel per second, in full deflections. */
    private static final float LEVER_SPEED = 5f;
    /** How fast the model rises toward the steering pose and settles back. */
    private static final float RAISE_RATE = 9f;
    /** Per hand (right, left): progress from the rest pose toward the steering pose. */
    private static final float[] raised = new float[2];
    /** Per hand: the current left and right lever deflection. */
    private static final float[] leftLever = new float[2], rightLever = new float[2];
    /** Time base of the in-hand levers. */
    private static final long[] lastNanos = new long[2];

    public RemoteControllerRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    /** The part models, for the registry to bake. */
    public static List<ModelResourceLocation> parts() {
        return List.of(BASE, LEFT, RIGHT);
    }

    private static ModelResourceLocation part(String name) {
        return ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath(
                "let_it_walk", "item/remote_pilot_controller_" + name));
    }

    /** Lever state per panel, by key. */
    private static final Map<String, PanelLevers> PANEL_LEVERS = new HashMap<>();

    private static final class PanelLevers {
        float left, right;
        long nanos;
    }

    /**
     * Wraps the remote's inventory model so first-person views skip the baked transform;
     * renderByItem applies its own there.
     */
    public static void wrap(ModelEvent.ModifyBakingResult event) {
        ModelResourceLocation id = ModelResourceLocation.inventory(
                ResourceLocation.fromNamespaceAndPath("let_it_walk", "remote_pilot_controller"));
        BakedModel model = event.getModels().get(id);
        if (model == null) return;
        event.getModels().put(id, new BakedModelWrapper<>(model) {
            @Override
            public BakedModel applyTransform(ItemDisplayContext context, PoseStack ps, boolean leftHand) {
                // First-person views return the model untransformed, because renderByItem blends
                // its own hand transform there. Applying the baked one as well would stack two
                // transforms.
                if (context.firstPerson()) return this;
                return super.applyTransform(context, ps, leftHand);
            }
        });
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack ps,
                             MultiBufferSource buffers, int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        ps.pushPose();
        float left = 0f, right = 0f;
        // First person: rise toward the steering pose while the remote is active (keys >= 0)
        if (context.firstPerson() && mc.player != null) {
            boolean leftArm = context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
            // Index 0 holds the right hand and index 1 the left, for all per-hand arrays.
            int i = leftArm ? 1 : 0;
            // A negative value means the remote is not active in that arm. Any value of 0 or more
            // raises it.
            int keys = PilotInput.remoteKeys(
                    leftArm ? net.minecraft.world.entity.HumanoidArm.LEFT
                            : net.minecraft.world.entity.HumanoidArm.RIGHT);
            long now = System.nanoTime();
            // The first frame for a hand has dt 0. Gaps longer than 0.25 s are capped so the
            // levers and pose do not snap after a pause.
            float dt = lastNanos[i] == 0 ? 0f : Math.min(0.25f, (now - lastNanos[i]) / 1e9f);
            lastNanos[i] = now;
            // The raise progress eases frame-rate independently. At 60 fps, dt ≈ 0.0167 and k = 1
            // - e^-0.15 ≈ 0.14 per frame.
            raised[i] += ((keys >= 0 ? 1f : 0f) - raised[i]) * (1f - (float) Math.exp(-RAISE_RATE * dt));
            // The levers glide toward their targets rather than jump
            float[] target = PilotControlsBlockEntity.leverTargets(
                    PilotInput.remoteLevers(leftArm ? net.minecraft.world.entity.HumanoidArm.LEFT
                            : net.minecraft.world.entity.HumanoidArm.RIGHT));
            // Levers move at 5 full deflections per second, so 0 to 1 takes 0.2 s.
            leftLever[i] = approach(leftLever[i], target[0], LEVER_SPEED * dt);
            rightLever[i] = approach(rightLever[i], target[1], LEVER_SPEED * dt);
            left = leftLever[i];
            right = rightLever[i];
            // Blend between the two first-person transforms by the raise progress
            ps.translate(0.5, 0.5, 0.5);
            applyHeld(mc.getItemRenderer().getModel(stack, null, null, 0), leftArm, raised[i], ps);
            ps.translate(-0.5, -0.5, -0.5);
        }
        draw(stack, ps, buffers, light, overlay, left, right);
        ps.popPose();
    }

    /** Applies the hand transform interpolated from the rest pose (the left-hand transform) to the
     *  steering pose (the right-hand transform), mirrored for the left arm. */
    private static void applyHeld(BakedModel model, boolean leftArm, float t, PoseStack ps) {
        net.minecraft.client.renderer.block.model.ItemTransform rest =
                model.getTransforms().firstPersonLeftHand;
        net.minecraft.client.renderer.block.model.ItemTransform held =
                model.getTransforms().firstPersonRightHand;
        // The left arm mirrors the right-arm values: x translation and the Y and Z rotations flip
        // sign.
        float s = leftArm ? -1f : 1f;
        Vector3f pos = new Vector3f(rest.translation).lerp(held.translation, t);
        Vector3f scale = new Vector3f(rest.scale).lerp(held.scale, t);
        // Rotation uses slerp so the in-between pose stays a pure rotation, while translation and
        // scale blend linearly.
        Quaternionf rot = rotation(rest, leftArm).slerp(rotation(held, leftArm), t);
        ps.translate(s * pos.x, pos.y, pos.z);
        ps.mulPose(rot);
        ps.scale(scale.x, scale.y, scale.z);
    }

    private static Quaternionf rotation(net.minecraft.client.renderer.block.model.ItemTransform t,
                                        boolean leftArm) {
        float s = leftArm ? -1f : 1f;
        return new Quaternionf().rotationXYZ((float) Math.toRadians(t.rotation.x),
                (float) Math.toRadians(s * t.rotation.y), (float) Math.toRadians(s * t.rotation.z));
    }

    /**
     * Draws the remote with levers on a pilot panel, from its held keys - the same model the hand
     * uses.
     */
    public static void drawOnPanel(String key, int keys, PoseStack ps, MultiBufferSource buffers,
                                   int light, int overlay) {
        // Each panel key keeps its own lever state and time base, separate from the in-hand
        // arrays.
        PanelLevers lever = PANEL_LEVERS.computeIfAbsent(key, k -> new PanelLevers());
        long now = System.nanoTime();
        float dt = lever.nanos == 0 ? 0f : Math.min(0.25f, (now - lever.nanos) / 1e9f);
        lever.nanos = now;
        float[] target = PilotControlsBlockEntity.leverTargets(keys);
        lever.left = approach(lever.left, target[0], LEVER_SPEED * dt);
        lever.right = approach(lever.right, target[1], LEVER_SPEED * dt);
        // Place the model on the panel, turned 180 degrees
        ps.pushPose();
        // The model is moved to (5, 0, 3) pixels and turned 180 degrees about Y there. The -0.5
        // offset then centres the unit model on that point.
        ps.translate(5f / 16f, 0f, 3f / 16f);
        ps.mulPose(Axis.YP.rotationDegrees(180f));
        ps.translate(-0.5f, 0f, -0.5f);
        draw(new ItemStack(dev.torbevia.ModContent.REMOTE_CONTROLLER.get()),
                ps, buffers, light, overlay, lever.left, lever.right);
        ps.popPose();
    }

    private static void draw(ItemStack stack, PoseStack ps, MultiBufferSource buffers, int light,
                             int overlay, float left, float right) {
        part(stack, BASE, ps, buffers, light, overlay, 0f);
        part(stack, LEFT, ps, buffers, light, overlay, left);
        part(stack, RIGHT, ps, buffers, light, overlay, right);
    }

    private static void part(ItemStack stack, ModelResourceLocation part, PoseStack ps,
                             MultiBufferSource buffers, int light, int overlay, float lever) {
        BakedModel model = Minecraft.getInstance().getModelManager().getModel(part);
        ps.pushPose();
        // Resting levers skip the pivot transform.
        if (lever != 0f) {
            ps.translate(LEVER_PIVOT.x / 16f, LEVER_PIVOT.y / 16f, LEVER_PIVOT.z / 16f);
            // A deflection of 1 tips the lever -22.5 degrees about X through the pivot at (8, 0,
            // 8) pixels.
            ps.mulPose(Axis.XP.rotationDegrees(-lever * MAX_ANGLE));
            ps.translate(-LEVER_PIVOT.x / 16f, -LEVER_PIVOT.y / 16f, -LEVER_PIVOT.z / 16f);
        }
        Minecraft.getInstance().getItemRenderer().renderModelLists(model, stack, light, overlay, ps,
                ItemRenderer.getFoilBufferDirect(buffers, Sheets.cutoutBlockSheet(), true, stack.hasFoil()));
        ps.popPose();
    }

    private static float approach(float from, float to, float step) {
        // The result moves by at most step and never passes the target. When from equals to, it
        // returns to.
        return from < to ? Math.min(to, from + step) : Math.max(to, from - step);
    }
}
