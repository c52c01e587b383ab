/*
 * Runs the leg positioner's client side from two event handlers. On each client tick while the
 * player holds a positioner, onClientTick records whether the crosshair is on a leg joint. It then
 * outlines that joint and writes its name, rest angle and key hints to the action bar, or from
 * time to time prompts the player to aim. onScroll sends the scroll to the server as a signed
 * angle step in a JointPosePayload and cancels the scroll.
 */
package dev.torbevia.client;

import com.simibubi.create.AllSpecialTextures;

import dev.torbevia.ModContent;
import dev.torbevia.content.LegJointBlock;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.network.JointPosePayload;

import net.createmod.catnip.outliner.Outliner;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** The positioner's client half: outlines and names the aimed joint, and turns scrolling into rest-angle changes. */
public final class LegPositionerClient {

    /**
     * The same object serves as the Outliner key on every tick, so each call addresses the one
     * outline kept under this key.
     */
    private static final Object OUTLINE = new Object();

    public static final int OUTLINE_COLOUR = 0x65686B;

    public static final int TEXT_COLOUR = 0x878A8D;

    /** Whether the held positioner was aimed at a joint on the last tick. */
    private static boolean aiming;

    private LegPositionerClient() {}

    /** Whether the player holds a positioner in either hand. */
    private static boolean holding(Minecraft mc) {
        return mc.player != null && (mc.player.getMainHandItem().is(ModContent.LEG_POSITIONER.get())
                || mc.player.getOffhandItem().is(ModContent.LEG_POSITIONER.get()));
    }

    /** The joint under the crosshair, or null. */
    @Nullable
    private static BlockPos aimedJoint(Minecraft mc) {
        if (mc.level == null || !(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return null;
        return mc.level.getBlockState(hit.getBlockPos()).getBlock() instanceof LegJointBlock ? hit.getBlockPos() : null;
    }

    /** Whether the held positioner is aimed at a joint. */
    public static boolean aimingAtJoint() {
        return aiming;
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Cleared first so that aiming stays false after any early return, for example once the
        // positioner is put away.
        aiming = false;
        if (!holding(mc) || mc.player == null || mc.level == null) return;

        BlockPos aimed = aimedJoint(mc);
        aiming = aimed != null;
        if (aimed == null) {
            // With no joint aimed, nothing is outlined and the prompt is only sent on ticks whose
            // game time is a multiple of 10.
            if (mc.level.getGameTime() % 10 == 0) // once every half second
                mc.player.displayClientMessage(Component.translatable("let_it_walk.positioner.aim")
                        .withStyle(ChatFormatting.GRAY), true);
            return;
        }

        Outliner.getInstance().showAABB(OUTLINE, new AABB(aimed))
                .colored(OUTLINE_COLOUR).lineWidth(1 / 16f).withFaceTexture(AllSpecialTextures.SELECTION);

        if (mc.level.getBlockEntity(aimed) instanceof LegJointBlockEntity joint) {
            // Positive angles get an explicit plus, so 15 shows as +15, while -5 and 0 show
            // unchanged.
            int angle = joint.restOffset();
            MutableComponent line = Component.empty()
                    .append(mc.level.getBlockState(aimed).getBlock().getName().copy().withColor(TEXT_COLOUR))
                    .append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.translatable("let_it_walk.positioner.angle",
                            (angle > 0 ? "+" : "") + angle).withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.translatable("let_it_walk.positioner.keys").withStyle(ChatFormatting.GRAY));
            if (joint.inArm()) { // arm joints also show whether they swing
                line.append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                        .append(Component.translatable(joint.still() ? "let_it_walk.positioner.swing_off"
                                        : "let_it_walk.positioner.swing_on")
                                .withStyle(joint.still() ? ChatFormatting.RED : ChatFormatting.GREEN));
            }
            mc.player.displayClientMessage(line, true); // action bar
        }
    }

    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Scrolling is ignored while any screen is open, without a positioner in hand, or for a
        // purely horizontal scroll with zero vertical delta.
        if (mc.screen != null || !holding(mc) || event.getScrollDeltaY() == 0) return;
        BlockPos aimed = aimedJoint(mc);
        if (aimed == null) return; // Only over a joint

        int step = Screen.hasControlDown() ? 1 : 5; // Control for single-degree steps
        // The step's sign follows the scroll direction: scrolling up sends +5, and scrolling down
        // with Control held sends -1.
        PacketDistributor.sendToServer(
                new JointPosePayload(aimed, event.getScrollDeltaY() > 0 ? step : -step));
        PositionerRenderer.wheel(event.getScrollDeltaY() > 0);
        // Cancelling keeps the game from also handling this scroll, such as changing the selected
        // hotbar slot.
        event.setCanceled(true);
    }
}
