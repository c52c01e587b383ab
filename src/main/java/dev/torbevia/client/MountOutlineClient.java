/*
 * Each client tick, outlines the jet mount block under the crosshair when the local player holds a
 * jet foot, a climbing foot or a leg positioner, and nothing is drawn while a screen is open.
 * Which plates qualify depends on the held item and whether the plate's block entity carries an
 * attachment. The outline is the bounding box of the block's current shape, drawn through Create's
 * outliner with the leg positioner's colour.
 */
package dev.torbevia.client;

import com.simibubi.create.AllSpecialTextures;

import dev.torbevia.ModContent;
import dev.torbevia.content.JetMountBlock;
import dev.torbevia.content.JetMountBlockEntity;

import net.createmod.catnip.outliner.Outliner;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Outlines the jet mount plate the player is looking at while holding a jet foot, a climbing
 * foot or a leg positioner.
 */
public final class MountOutlineClient {

    /**
     * Used as the outline's key on every call, so each tick addresses the same outline entry
     * rather than a new one.
     */
    private static final Object OUTLINE = new Object();

    private MountOutlineClient() {
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Bails out before any player or level access when either is absent, or when a screen is
        // open.
        if (mc.player == null || mc.level == null || mc.screen != null) return;
        boolean foot = mc.player.isHolding(ModContent.JET_FOOT_ITEM.get())
            || mc.player.isHolding(ModContent.CLIMBING_FOOT_ITEM.get());
        boolean positioner = mc.player.isHolding(ModContent.LEG_POSITIONER.get());
        if (!(foot || positioner)
            || !(mc.hitResult instanceof BlockHitResult hit)
            || hit.getType() != HitResult.Type.BLOCK) {
            return;
        }
        BlockState state = mc.level.getBlockState(hit.getBlockPos());
        if (!(state.getBlock() instanceof JetMountBlock)) {
            return;
        }
        // A matching block without a jet mount block entity is skipped, since the attachment can't
        // be read.
        if (!(mc.level.getBlockEntity(hit.getBlockPos()) instanceof JetMountBlockEntity mount)) {
            return;
        }
        // A held foot outlines empty plates; a held positioner outlines plates carrying an attachment.
        boolean empty = mount.attachment() == JetMountBlockEntity.Attachment.NONE;
        if (positioner ? empty : !empty) {
            return;
        }
        VoxelShape shape = state.getShape(mc.level, hit.getBlockPos());
        // The shape's bounds are relative to the block, so they are shifted by the block position
        // into world coordinates.
        AABB box = shape.bounds().move(hit.getBlockPos());
        Outliner.getInstance()
            .showAABB(OUTLINE, box)
            .colored(LegPositionerClient.OUTLINE_COLOUR)
            .lineWidth(1 / 16f)
            .withFaceTexture(AllSpecialTextures.SELECTION);
    }
}
