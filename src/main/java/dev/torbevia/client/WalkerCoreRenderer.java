/*
 * Draws the Walker Core block entity every frame: the shaft spun by Create's kinetic angle, then
 * the handles tilted by a fixed angle about their pivot, each turned to the block's facing and
 * wrapped in its own push and pop so no transform leaks. Only when the core has legs, lies in a
 * client sub-level that has a render pose, and the debug overlay is enabled does it pass that
 * pose, its rotation point and an interpolated time to WalkerDebugRenderer. Off-screen drawing, a
 * 160 view distance and infinite bounds keep the core from being culled by its own block box.
 */
package dev.torbevia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import dev.torbevia.content.WalkerCoreBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3dc;
import org.joml.Vector3f;

/**
 * Renders the Walker Core's spinning shaft and tilted handles, plus the walker debug overlay when
 * it is enabled and the core has legs.
 */
public class WalkerCoreRenderer implements BlockEntityRenderer<WalkerCoreBlockEntity> {

    private static final float HANDLE_TILT = 53.35f;

    @Override
    public void render(WalkerCoreBlockEntity be, float partialTick, PoseStack ps,
                       MultiBufferSource buffers, int light, int overlay) {
        Level level = be.getLevel();
        // Without a level there is no sub-level lookup or game time, so this returns before the
        // shaft and handles too.
        if (level == null) return;

        renderShaft(be, ps, buffers, light, overlay);
        renderHandles(be, ps, buffers, light, overlay);

        // Shaft and handles are already drawn, so a core with no legs still shows them; only the
        // overlay needs legs.
        if (be.legs.isEmpty()) return;

        SubLevel sub = Sable.HELPER.getContaining(level, be.getBlockPos());
        // A sub-level that is not a client one gives no pose, which turns the overlay off.
        Pose3dc pose = sub instanceof ClientSubLevel cs ? cs.renderPose(partialTick) : null;
        // Ticks plus the partial tick give continuous time; tick 100 at partial 0.25 gives 100.25.
        double time = level.getGameTime() + partialTick;
        if (pose != null && WalkerDebugRenderer.enabled()) {
            Vector3dc com = pose.rotationPoint();
            WalkerDebugRenderer.render(be, ps, buffers, pose, new Vec3(com.x(), com.y(), com.z()), time);
        }
    }

    /** The shaft, spun by the kinetic angle about its axis and turned with the block's facing. */
    private void renderShaft(WalkerCoreBlockEntity be, PoseStack ps, MultiBufferSource buffers,
                             int light, int overlay) {
        Direction facing = be.getBlockState().getValue(WalkerCoreBlock.FACING);
        Direction.Axis axis = facing.getAxis();
        float angle = KineticBlockEntityRenderer.getAngleForBe(be, be.getBlockPos(), axis);
        Direction positive = Direction.get(Direction.AxisDirection.POSITIVE, axis);
        ps.pushPose();
        ps.translate(0.5, 0.5, 0.5);
        // Multiplied in before the facing turn, so vertices are first turned to the facing and
        // then spun about the positive axis through the block centre; the angle is read as radians
        // here.
        ps.mulPose(new Quaternionf().rotationAxis(angle,
                positive.getStepX(), positive.getStepY(), positive.getStepZ()));
        ps.translate(-0.5, -0.5, -0.5);
        ModelParts.turnLikeVariant(ps, ModelParts.variantY(facing));
        ModelParts.draw(ps, buffers, light, overlay, ModelParts.CORE_SHAFT);
        ps.popPose();
    }

    private void renderHandles(WalkerCoreBlockEntity be, PoseStack ps, MultiBufferSource buffers,
                               int light, int overlay) {
        Vector3f pivot = ModelParts.pivot(ModelParts.CORE_HANDLES);
        ps.pushPose();
        ModelParts.turnLikeVariant(ps,
                ModelParts.variantY(be.getBlockState().getValue(WalkerCoreBlock.FACING)));
        ps.translate(pivot.x, pivot.y, pivot.z);
        // The handles are tilted about their pivot.
        ps.mulPose(Axis.XP.rotationDegrees(HANDLE_TILT));
        ps.translate(-pivot.x, -pivot.y, -pivot.z);
        ModelParts.draw(ps, buffers, light, overlay, ModelParts.CORE_HANDLES);
        ps.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen(WalkerCoreBlockEntity be) {
        return true;
    }

    @Override
    public int getViewDistance() {
        return 160;
    }

    @Override
    public AABB getRenderBoundingBox(WalkerCoreBlockEntity be) {
        return AABB.INFINITE;
    }
}
