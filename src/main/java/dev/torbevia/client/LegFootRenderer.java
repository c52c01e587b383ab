package dev.torbevia.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.torbevia.content.JetFootBlock;
import dev.torbevia.content.LegFootBlock;
import dev.torbevia.walker.TerrainProbe;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Draws a leg foot's sole, tilted towards the ground beneath it, together with the jet flame and
 * engine halves of a jet foot or the spikes of a climbing foot.
 */
public class LegFootRenderer implements BlockEntityRenderer<LegFootBlock.LegFootBlockEntity> {

    /** Ground distance at or below which the sole is fully tilted. */
    private static final double HOLD = 1.3;
    /** Ground distance from which the sole stays flat. */
    private static final double FADE = 2.0;

    /** Whether the foot still has jet power or is lit. */
    private static boolean firing(LegFootBlock.LegFootBlockEntity foot) {
        // Old power is checked too, so the flame keeps drawing on the tick its power drops to zero
        // while the interpolated value still fades out.
        return foot.jetPower > 0 || foot.jetPowerOld > 0 || foot.getBlockState().getOptionalValue(JetFootBlock.LIT).orElse(false);
    }

    /** The flame can reach far outside the block, so a firing foot is never culled. */
    @Override
    public AABB getRenderBoundingBox(LegFootBlock.LegFootBlockEntity foot) {
        return firing(foot) ? AABB.INFINITE : BlockEntityRenderer.super.getRenderBoundingBox(foot);
    }

    /**
     * A firing foot's flame can be on screen while the block itself is not, so it must render off
     * screen.
     */
    @Override
    public boolean shouldRenderOffScreen(LegFootBlock.LegFootBlockEntity foot) {
        return firing(foot);
    }

    @Override
    public void render(LegFootBlock.LegFootBlockEntity foot, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        Level level = foot.getLevel();
        if (level == null) return;

        Vector3f pivot = ModelParts.pivot(ModelParts.FOOT_SOLE);

        /*  Once per game tick, probe the ground below the sole's pivot in world space (handing the
            foot's own sublevel to the probe), then tilt the sole towards the ground normal as the
            ground gets close.
        */
        Quaternionf extra = new Quaternionf();
        SubLevel sub = Sable.HELPER.getContaining(level, foot.getBlockPos());
        Pose3dc pose3 = null;
        if (sub instanceof ClientSubLevel cs && !cs.isRemoved()) {
            Pose3dc pp = cs.renderPose(partialTick);
            pose3 = pp;
            // Probing costs a raycast, so it runs at most once per game tick however many frames
            // are drawn; later frames reuse the stored normal and distance.
            if (foot.probedAt != level.getGameTime()) {
                foot.probedAt = level.getGameTime();
                Vec3 cast = pp.transformPosition(Vec3.atLowerCornerOf(foot.getBlockPos()).add(pivot.x, pivot.y, pivot.z));
                TerrainProbe.Ground g = TerrainProbe.down(level, cast, 2.5, sub);
                foot.groundNormal = g != null ? g.normal() : null;
                // No ground within the 2.5 block probe counts as infinitely far, which keeps the
                // sole flat.
                foot.groundDistance = g != null ? cast.y - g.point().y : Double.MAX_VALUE;
            }
            if (foot.groundNormal != null && foot.groundDistance < FADE) {
                // The ground normal is in world space; turning it by the inverse sublevel
                // orientation gives it in the block's local frame, where the sole rotates.
                Vector3d n = pp.orientation().transformInverse(
                        new Vector3d(foot.groundNormal.x, foot.groundNormal.y, foot.groundNormal.z));
                Quaternionf flat = new Quaternionf().rotationTo(0f, 1f, 0f, (float) n.x, (float) n.y, (float) n.z);
                // Example: at distance 1.65, (2 - 1.65) / 0.7 = 0.5, so the sole takes half the
                // tilt towards the ground.
                float hold = (float) Math.max(0, Math.min(1, (FADE - foot.groundDistance) / 0.7)); // full tilt within 1.3 blocks, none from 2
                extra.slerp(flat, hold);
            }
        }
        // Ease the sole towards the target, independent of frame rate
        long now = System.nanoTime();
        // The first frame uses dt = 1 so the sole snaps near its target; dt is capped at 0.25 s so
        // a stall does not overshoot.
        float dt = foot.lastFrameNanos == 0 ? 1 : Math.min(0.25f, (now - foot.lastFrameNanos) / 1_000_000_000f);
        foot.lastFrameNanos = now;
        // Exponential easing: at 60 fps dt is about 0.0167, giving a slerp factor of 1 - e^-0.25,
        // about 0.22 per frame.
        foot.sole.slerp(extra, 1 - (float) Math.exp(-15f * dt));

        pose.pushPose();
        pose.translate(pivot.x, pivot.y, pivot.z);
        pose.mulPose(foot.sole);
        pose.translate(-pivot.x, -pivot.y, -pivot.z);
        LegFootBlock.Kind kind = foot.getBlockState().getBlock() instanceof LegFootBlock f
                ? f.kind : LegFootBlock.Kind.NORMAL;
        ModelParts.draw(pose, buffers, light, overlay,
                switch (kind) {
                    case JET -> ModelParts.JET_SOLE;
                    case CLIMB -> ModelParts.CLIMB_SOLE;
                    default -> ModelParts.FOOT_SOLE;
                });
        // The flame leaves the middle of the sole's bottom, pointing down along the tilted sole.
        boolean jet = kind == LegFootBlock.Kind.JET;
        if (pose3 != null && jet && firing(foot)) {
            // The nozzle is the sole's bottom centre, turned about the pivot by the sole's tilt
            // before going to world space.
            Vector3f n = new Vector3f(0.5f, 0f, 0.5f).sub(pivot);
            foot.sole.transform(n).add(pivot);
            Vec3 nozzle = pose3.transformPosition(Vec3.atLowerCornerOf(foot.getBlockPos()).add(n.x, n.y, n.z));
            Vector3f down = foot.sole.transform(new Vector3f(0f, -1f, 0f));
            Vec3 axis = pose3.transformNormal(new Vec3(down.x, down.y, down.z));
            JetFlame.render(foot, nozzle, axis, partialTick, pose, buffers);
        }
        if (jet) JetEngineModel.drawHalves(pose, buffers, light, overlay, foot.jetPower(partialTick));
        pose.popPose();

        // The climbing spikes are drawn outside the sole's tilt.
        if (kind == LegFootBlock.Kind.CLIMB) SpikeModel.draw(pose, buffers, light, overlay, foot.spikeTime(partialTick));
    }
}
