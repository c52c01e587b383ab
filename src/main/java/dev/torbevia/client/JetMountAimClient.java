/*
 * While the player holds the leg positioner, aims an attached jet mount by dragging. Holding use
 * over a mount with an attachment records its position in dragging, and letting go clears it.
 * During that drag, the turn handler turns mouse travel into whole yaw and pitch steps sent to the
 * server, and keeps the camera still. The tick handler shows the dragged mount's aim, or else the
 * one under the crosshair, on the action bar. The interaction handler cancels the use that would
 * otherwise fire over such a mount.
 */
package dev.torbevia.client;

import dev.torbevia.ModContent;
import dev.torbevia.content.JetMountBlockEntity;
import dev.torbevia.network.JetMountAimPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class JetMountAimClient {
    /**
     * Pixels of mouse travel per aim step, so 100 px right gives two yaw steps and leaves 20 px
     * carried over.
     */
    private static final double PX_PER_STEP = 40.0;
    private static final float PIXEL = 1f / 16f;
    /**
     * Shared by all three handlers. It is non-null only between press and release of use.
     */
    @Nullable private static BlockPos dragging;
    private static double accX, accY;
    /**
     * NaN marks no earlier sample, so the first delta is zero rather than a jump from the origin.
     */
    private static double lastX = Double.NaN, lastY = Double.NaN;

    private JetMountAimClient() {}

    private static boolean holding(Minecraft mc) {
        return mc.player != null && (mc.player.getMainHandItem().is(ModContent.LEG_POSITIONER.get())
                || mc.player.getOffhandItem().is(ModContent.LEG_POSITIONER.get()));
    }

    @Nullable
    private static JetMountBlockEntity aimed(Minecraft mc) {
        if (mc.level != null && mc.hitResult instanceof BlockHitResult hit
                && hit.getType() == HitResult.Type.BLOCK
                && mc.level.getBlockEntity(hit.getBlockPos()) instanceof JetMountBlockEntity m
                && m.attachment() != JetMountBlockEntity.Attachment.NONE) return m;
        return null;
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Putting the tool away or opening any screen ends the drag at once.
        if (!holding(mc) || mc.player == null || mc.screen != null) { dragging = null; return; }

        boolean useDown = mc.options.keyUse.isDown();
        if (dragging == null && useDown) {
            JetMountBlockEntity m = aimed(mc);
            if (m != null) { dragging = m.getBlockPos(); accX = 0; accY = 0; }
        } else if (dragging != null && !useDown) {
            dragging = null;
        }

        // The dragged mount is preferred even after the crosshair drifts off it. Otherwise the
        // readout falls back to whatever is aimed at.
        JetMountBlockEntity shown = dragging != null
                && mc.level.getBlockEntity(dragging) instanceof JetMountBlockEntity d ? d : aimed(mc);
        if (shown != null) {
            mc.player.displayClientMessage(Component.translatable("let_it_walk.jet_mount.aim",
                    shown.yaw(), shown.pitch()).withColor(LegPositionerClient.TEXT_COLOUR), true);
        }
    }

    /** Convert mouse travel into actual aim steps while this tool drives the camera. */
    public static void onPlayerTurn(CalculatePlayerTurnEvent event) {
        Minecraft mc = Minecraft.getInstance();
        double x = mc.mouseHandler.xpos(), y = mc.mouseHandler.ypos();
        double dx = Double.isNaN(lastX) ? 0 : x - lastX, dy = Double.isNaN(lastY) ? 0 : y - lastY;
        // The last position is updated before the drag check, so starting a drag doesn't count
        // travel made while idle.
        lastX = x; lastY = y; if (dragging == null) return;
        accX += dx; accY += dy; int yaw = 0, pitch = 0;
        // Rightward travel lowers yaw and downward travel raises pitch. For accX = 95, one pass
        // gives yaw -1 and 55 left, then -2 and 15 left.
        while (accX >= PX_PER_STEP) { accX -= PX_PER_STEP; yaw--; }
        while (accX <= -PX_PER_STEP) { accX += PX_PER_STEP; yaw++; }
        while (accY >= PX_PER_STEP) { accY -= PX_PER_STEP; pitch++; }
        while (accY <= -PX_PER_STEP) { accY += PX_PER_STEP; pitch--; }
        if (yaw != 0 || pitch != 0) PacketDistributor.sendToServer(new JetMountAimPayload(dragging, yaw, pitch));
        // At -1/3, vanilla's factor of sensitivity × 0.6 + 0.2 comes to zero, so the view holds
        // still while the mouse aims.
        event.setMouseSensitivity(-1.0 / 3.0);
        event.setCinematicCameraEnabled(false);
    }

    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        // Only a use press is cancelled, and only while a drag is active or an attached mount is
        // under the crosshair.
        if (!event.isUseItem() || !holding(mc) || (dragging == null && aimed(mc) == null)) return;
        event.setSwingHand(false); event.setCanceled(true);
    }
}
