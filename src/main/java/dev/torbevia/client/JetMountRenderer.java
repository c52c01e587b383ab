/*
 * Draws a jet mount's attachment inside the mount's current transform. A spike mount draws its
 * fixed parts and a spike animated by interpolating spikeTime. An engine draws at the interpolated
 * jet power and adds a flame while that power is positive. The nozzle and axis handed to the flame
 * go through the sub-level render pose when the block sits in a live client sub-level.
 */
package dev.torbevia.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.torbevia.content.JetMountBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/** Renders the mounted attachment: the climbing spike, or the jet engine with its flame. */
public class JetMountRenderer implements BlockEntityRenderer<JetMountBlockEntity> {
    @Override
    public void render(JetMountBlockEntity be, float partial, PoseStack ps,
                       MultiBufferSource buffers, int light, int overlay) {
        if (be.attachment() == JetMountBlockEntity.Attachment.NONE || be.getLevel() == null) return;
        // Mount transform for the current state, as one matrix.
        Matrix4f m = be.shownTransform(be.getBlockState(), partial);
        ps.pushPose(); ps.mulPose(m);
        if (be.hasSpike()) {
            ModelParts.draw(ps, buffers, light, overlay, ModelParts.CLIMB_STATIC);
            ModelParts.draw(ps, buffers, light, overlay, ModelParts.CLIMB_SOLE);
            SpikeModel.draw(ps, buffers, light, overlay,
                    be.spikeTimeOld + (be.spikeTime - be.spikeTimeOld) * partial); ps.popPose(); return;
        }
        float power = be.jetPower(partial);
        JetEngineModel.drawEngine(ps, buffers, light, overlay, power);
        if (power > 0f) {
            Pose3dc pose = pose(be, partial);
            Vec3 nozzle = be.nozzlePlot(), axis = be.nozzleAxis();
            // The flame mesh follows ps. The transformed nozzle and axis only place its point
            // light.
            JetFlame.render(be, pose != null ? pose.transformPosition(nozzle) : nozzle,
                    pose != null ? pose.transformNormal(axis) : axis, partial, ps, buffers);
        }
        ps.popPose();
    }

    @Nullable
    private static Pose3dc pose(JetMountBlockEntity be, float partial) {
        // A null pose means plain level coordinates, used unchanged.
        SubLevel sub = Sable.HELPER.getContaining(be.getLevel(), be.getBlockPos());
        return sub instanceof ClientSubLevel client && !client.isRemoved() ? client.renderPose(partial) : null;
    }

    @Override
    public AABB getRenderBoundingBox(JetMountBlockEntity be) {
        // Leftover jetPower keeps the wider box while the flame fades, so it isn't culled early.
        boolean firing = be.firing() || be.jetPower > 0f;
        return new AABB(be.getBlockPos()).inflate(firing ? 3.0 : 1.5);
    }
}
