/*
 * Draws a leg joint as three models, base, knuckle and tip, each rotated about the block centre.
 * pose chooses the models and each one's rotation. The bend is the child sublevel's orientation
 * relative to the joint's own sublevel, or the stored rest offset when there is no child. The
 * knuckle takes half of the bend and the tip takes all of it. frame and sided build orthonormal
 * mount rotations from the joint's facing, its axis and its mount side, and render hands each
 * resulting part to draw.
 */
package dev.torbevia.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.torbevia.content.LegJointBlock;
import dev.torbevia.content.LegJointBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class LegJointRenderer implements BlockEntityRenderer<LegJointBlockEntity> {

    private static final ModelResourceLocation HINGE_BASE =
            part("leg_hinge_base");
    private static final ModelResourceLocation HINGE_KNUCKLE =
            part("leg_hinge_knuckle");
    private static final ModelResourceLocation HINGE_TIP =
            part("leg_hinge_tip");
    private static final ModelResourceLocation SWIVEL_BASE =
            part("leg_swivel_base");
    private static final ModelResourceLocation SWIVEL_KNUCKLE =
            part("leg_swivel_knuckle");
    private static final ModelResourceLocation SWIVEL_TIP =
            part("leg_swivel_tip");
    private static final ModelResourceLocation SIDED_BASE =
            part("leg_swivel_sided_base");
    private static final ModelResourceLocation SIDED_KNUCKLE =
            part("leg_swivel_sided_knuckle");
    private static final ModelResourceLocation SIDED_TIP =
            part("leg_swivel_sided_tip");

    /** Every model the joint draws. */
    public static List<ModelResourceLocation> parts() {
        // Lists the nine standalone model locations held in the constants above, in hinge, swivel,
        // sided order.
        return List.of(HINGE_BASE, HINGE_KNUCKLE, HINGE_TIP, SWIVEL_BASE, SWIVEL_KNUCKLE, SWIVEL_TIP,
                SIDED_BASE, SIDED_KNUCKLE, SIDED_TIP);
    }

    private static ModelResourceLocation part(String name) {
        // Each name resolves to a standalone model under block/ in the let_it_walk namespace, so
        // leg_hinge_tip becomes let_it_walk:block/leg_hinge_tip.
        return ModelResourceLocation.standalone(
                ResourceLocation.fromNamespaceAndPath("let_it_walk", "block/" + name));
    }
    /** One model to draw, and its rotation about the block centre. */
    public record Part(ModelResourceLocation model, Quaternionf rotation) {}

    @Override
    public void render(LegJointBlockEntity joint, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // pose returns an empty list when the joint has no level or its block is not a
        // LegJointBlock, and then nothing is drawn.
        for (Part part : pose(joint, partialTick)) draw(pose, buffers, light, overlay, part);
    }

    /** The parts this joint draws and how each is rotated. */
    public static List<Part> pose(LegJointBlockEntity joint, float partialTick) {
        Level level = joint.getLevel();
        if (level == null || !(joint.getBlockState().getBlock() instanceof LegJointBlock block)) return List.of();
        Quaternionf bend = bend(level, joint, partialTick);
        // A joint without a child shows its rest offset instead
        if (joint.child() == null && joint.restOffset() != 0) {
            Direction f = joint.getBlockState().getValue(LegJointBlock.FACING);
            Vector3f about = block.isSwivel() ? new Vector3f(f.getStepX(), f.getStepY(), f.getStepZ())
                    : frame(Vec3.atLowerCornerOf(f.getOpposite().getNormal()), null, f).transform(new Vector3f(1, 0, 0));
            // restOffset is taken in degrees: a value of 30 turns the tip 30 degrees about the
            // chosen axis, and the knuckle turns through half of that below.
            bend = new Quaternionf().rotationAxis((float) Math.toRadians(joint.restOffset()), about.x, about.y, about.z);
        }
        // Slerping from the identity by 0.5 halves the angle about the same axis, so a 90 degree
        // bend gives the knuckle 45 degrees.
        Quaternionf half = new Quaternionf().slerp(bend, 0.5f);
        Direction towardsChild = joint.getBlockState().getValue(LegJointBlock.FACING);
        Vector3f axis = joint.axis();
        // The tip frame looks back along the direction opposite the child, and both knuckle and
        // tip sit in it, so they turn with the bend while the base keeps its own frame.
        Quaternionf tip = frame(Vec3.atLowerCornerOf(towardsChild.getOpposite().getNormal()),
                axis, towardsChild);
        boolean swivel = block.isSwivel();
        // A stored mount side wins; otherwise the side is worked out from the surrounding blocks
        // through mountSide.
        Direction side = joint.mount() != null ? joint.mount()
                : LegJointBlock.mountSide(level, joint.getBlockPos(), towardsChild);
        // Only a swivel whose mount side lies on a different axis from its child direction takes
        // this path, which also keeps sided's y and z perpendicular.
        if (swivel && side.getAxis() != towardsChild.getAxis()) {
            // A swivel mounted across its axis uses the sided models
            Quaternionf sided = sided(side, towardsChild);
            return List.of(part(SIDED_BASE, new Quaternionf(), sided), part(SIDED_KNUCKLE, half, sided),
                    part(SIDED_TIP, bend, sided));
        }
        // A plain swivel is mounted opposite its child direction, on the same axis, while a hinge
        // uses the mount side found above.
        Direction mount = swivel ? towardsChild.getOpposite() : side;
        Quaternionf base = frame(Vec3.atLowerCornerOf(mount.getNormal()), axis, towardsChild);
        // The base gets no local turn, the knuckle half the bend and the tip the full bend.
        return List.of(part(swivel ? SWIVEL_BASE : HINGE_BASE, new Quaternionf(), base),
                part(swivel ? SWIVEL_KNUCKLE : HINGE_KNUCKLE, half, tip),
                part(swivel ? SWIVEL_TIP : HINGE_TIP, bend, tip));
    }

    private static Part part(ModelResourceLocation model, Quaternionf local, Quaternionf mount) {
        // JOML's mul changes its receiver and applies mount before local, so the copy leaves the
        // shared half and bend quaternions untouched, and the model is first turned into its mount
        // frame and then bent in block space.
        return new Part(model, new Quaternionf(local).mul(mount));
    }

    /** The child sublevel's rotation relative to the parent - the opening angle. */
    private static Quaternionf bend(Level level, LegJointBlockEntity joint, float partialTick) {
        UUID childId = joint.child();
        if (childId == null) return new Quaternionf();
        SubLevel parent = Sable.HELPER.getContaining(level, joint.getBlockPos());
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        // A missing container gives a null child, which renderPose turns into null, so the method
        // falls back to the identity, the rest pose.
        SubLevel child = container == null ? null : container.getSubLevel(childId);
        Pose3dc pp = renderPose(parent, partialTick);
        Pose3dc pc = renderPose(child, partialTick);
        if (pp == null || pc == null) return new Quaternionf(); // parent or child pose not available -> rest
        // Inverse parent orientation times child orientation
        Quaterniond rel = new Quaterniond(pp.orientation()).conjugate().mul(pc.orientation());
        // The double-precision relative rotation is narrowed to float for rendering.
        return new Quaternionf((float) rel.x, (float) rel.y, (float) rel.z, (float) rel.w);
    }

    /** The sublevel's render pose, or null unless it is a client sublevel that has not been removed. */
    @Nullable
    private static Pose3dc renderPose(@Nullable SubLevel sub, float partialTick) {
        return sub instanceof ClientSubLevel cs && !cs.isRemoved() ? cs.renderPose(partialTick) : null;
    }

    /** Z along {@code back}, X along the axis made perpendicular to Z (or a fallback from the facing), Y as Z cross X. */
    private static Quaternionf frame(Vec3 back, @Nullable Vector3f axis, Direction towardsChild) {
        Vector3f z = new Vector3f((float) back.x, (float) back.y, (float) back.z);
        Vector3f x = null;
        if (axis != null) {
            Vector3f a = new Vector3f(axis).sub(new Vector3f(z).mul(axis.dot(z))); // drop the part along z
            // The squared-length cutoff of 1e-4, a length of 0.01, treats an axis that is nearly
            // parallel to z as unusable.
            if (a.lengthSquared() > 1.0e-4f) x = a.normalize();
        }
        if (x == null) {
            // Fall back to the facing's x, or its y crossed with z when that x is parallel to z
            Quaternionf f = facing(towardsChild);
            Vector3f fx = f.transform(new Vector3f(1, 0, 0));
            Vector3f a = fx.sub(new Vector3f(z).mul(fx.dot(z)));
            x = a.lengthSquared() > 1.0e-4f ? a.normalize()
                    : f.transform(new Vector3f(0, 1, 0)).cross(z).normalize();
        }
        // The matrix columns are x, y = z cross x, and z, a right-handed orthonormal basis; for
        // example back (0,0,1) with axis (1,0,1) gives x (1,0,0) and y (0,1,0).
        return new Quaternionf().setFromNormalized(new Matrix3f(x, new Vector3f(z).cross(x), z));
    }

    /** Frame for a side-mounted swivel: Z out of the mount face, Y pointing away from the child. */
    private static Quaternionf sided(Direction mount, Direction towardsChild) {
        Vector3f z = new Vector3f(mount.getStepX(), mount.getStepY(), mount.getStepZ());
        Vector3f y = new Vector3f(-towardsChild.getStepX(), -towardsChild.getStepY(), -towardsChild.getStepZ());
        Vector3f x = new Vector3f(y).cross(z);
        // Example: mount UP and child NORTH give z (0,1,0), y (0,0,1) and x = y cross z =
        // (-1,0,0), and x cross y gives back z.
        return new Quaternionf().setFromNormalized(new Matrix3f(x, y, z));
    }

    /** The rotation that turns a north-facing model to face {@code d}. */
    private static Quaternionf facing(Direction d) {
        // UP and DOWN change only the pitch and the four horizontal directions only the yaw, both
        // in degrees, so NORTH gives the identity.
        int pitch = switch (d) {
            case UP -> 270;
            case DOWN -> 90;
            default -> 0;
        };
        int yaw = switch (d) {
            case SOUTH -> 180;
            case EAST -> 90;
            case WEST -> 270;
            default -> 0;
        };
        // Equivalent to rotating by the negated yaw about Y, then by the negated pitch about X.
        return new Quaternionf().rotateYXZ(
                (float) Math.toRadians(-yaw), (float) Math.toRadians(-pitch), 0f);
    }

    private static void draw(PoseStack pose, MultiBufferSource buffers, int light, int overlay, Part part) {
        Minecraft mc = Minecraft.getInstance();
        // The baked model is looked up from the model manager on every draw.
        BakedModel model = mc.getModelManager().getModel(part.model());
        RenderType type = Sheets.cutoutBlockSheet();
        pose.pushPose();
        // Translating to the centre, rotating and translating back makes each part turn about the
        // block centre instead of its corner.
        pose.translate(0.5, 0.5, 0.5);
        pose.mulPose(part.rotation());
        pose.translate(-0.5, -0.5, -0.5);
        // Every part goes into the cutout block-sheet buffer with a white tint and the block's
        // light and overlay.
        mc.getBlockRenderer().getModelRenderer().renderModel(pose.last(),
                buffers.getBuffer(type), null, model, 1f, 1f, 1f, light, overlay, ModelData.EMPTY, type);
        pose.popPose();
    }
}
