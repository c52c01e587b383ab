package dev.torbevia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.torbevia.content.PilotControlsBlockEntity;
import dev.torbevia.content.SimpleFacingBlock;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;

import org.joml.Vector3f;

/**
 * Tilts the pilot controls' two levers towards the positions given by the held keys.
 */
public class PilotControlsRenderer implements BlockEntityRenderer<PilotControlsBlockEntity> {

    /** The lever tilt in degrees at full position. */
    private static final float MAX_ANGLE = 45f;
    /** The lever travel per second. */
    private static final float SPEED = 5f;

    @Override
    public void render(PilotControlsBlockEntity be, float partialTick, PoseStack ps,
        MultiBufferSource buffers, int light, int overlay) {
        // The local player's own keys, when they pilot these controls, take precedence over the
        // synced ones.
        int own = PilotInput.keysAt(be.getBlockPos());
        // keysAt returns a negative value when the local player is not piloting these controls.
        float[] target = PilotControlsBlockEntity.leverTargets(own >= 0 ? own : be.keys);
        long now = System.nanoTime();
        // The first frame takes a full second's step, snapping the levers to their targets; later
        // gaps are capped at 0.25 s so a stall cannot overshoot in one frame.
        float dt = be.lastLeverNanos == 0L ? 1f
            : Math.min(0.25f, (now - be.lastLeverNanos) / 1_000_000_000f);
        be.lastLeverNanos = now;
        be.leftLever = approach(be.leftLever, target[0], SPEED * dt);
        be.rightLever = approach(be.rightLever, target[1], SPEED * dt);

        ps.pushPose();
        Direction facing = be.getBlockState().getValue(SimpleFacingBlock.FACING);
        // The lever models face the opposite way from the block's variant, hence the extra half
        // turn.
        ModelParts.turnLikeVariant(ps, (ModelParts.variantY(facing) + 180) % 360);
        lever(ps, buffers, light, overlay, ModelParts.LEVER_LEFT, be.leftLever);
        lever(ps, buffers, light, overlay, ModelParts.LEVER_RIGHT, be.rightLever);
        ps.popPose();
    }

    /** One lever, tilted about its own pivot. */
    private static void lever(PoseStack ps, MultiBufferSource buffers, int light, int overlay,
        ModelResourceLocation part, float position) {
        Vector3f pivot = ModelParts.pivot(part);
        ps.pushPose();
        ps.translate(pivot.x, pivot.y, pivot.z);
        // A position of 1 tilts the lever the full 45 degrees, and -1 tilts it back by the same
        // amount.
        ps.mulPose(Axis.XP.rotationDegrees(position * MAX_ANGLE));
        ps.translate(-pivot.x, -pivot.y, -pivot.z);
        ModelParts.draw(ps, buffers, light, overlay, part);
        ps.popPose();
    }

    private static float approach(float from, float to, float step) {
        // Steps towards the target without passing it; equal values return the target unchanged.
        return from < to ? Math.min(to, from + step) : Math.max(to, from - step);
    }
}
