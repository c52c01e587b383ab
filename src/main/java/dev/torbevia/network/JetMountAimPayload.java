package dev.torbevia.network;

import dev.torbevia.ModContent;
import dev.torbevia.content.JetMountBlockEntity;
import dev.ryanhcode.sable.Sable;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Turns the aim of a jet mount by a number of yaw and pitch steps, checked server-side so the
 * decision never trusts the client.
 */
public record JetMountAimPayload(BlockPos pos, int yawSteps, int pitchSteps) implements CustomPacketPayload {

    /**
     * Must match the id registered on the client.
     */
    public static final Type<JetMountAimPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("let_it_walk", "jet_mount_aim"));

    /**
     * VAR_INT keeps small step counts to one byte, and negative values are still carried.
     */
    public static final StreamCodec<ByteBuf, JetMountAimPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, JetMountAimPayload::pos,
            ByteBufCodecs.VAR_INT, JetMountAimPayload::yawSteps,
            ByteBufCodecs.VAR_INT, JetMountAimPayload::pitchSteps,
            JetMountAimPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final JetMountAimPayload msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // A context with no server player is dropped silently.
            if (!(ctx.player() instanceof final ServerPlayer player)) return;

            // only acts while the positioning wand is in either hand
            if (!player.getMainHandItem().is(ModContent.LEG_POSITIONER.get())
                    && !player.getOffhandItem().is(ModContent.LEG_POSITIONER.get())) return;

            // BlockPos crosses the wire raw, so every field is attacker-controlled: re-prove reach
            if (Sable.HELPER.distanceSquaredWithSubLevels(player.level(), player.position(),
                    Vec3.atCenterOf(msg.pos())) > 10.0 * 10.0) return;

            // The block entity must be of the right type, so a stale or spoofed position is
            // ignored.
            if (!(player.level().getBlockEntity(msg.pos()) instanceof final JetMountBlockEntity mount)) return;
            // A mount with nothing attached cannot be aimed.
            if (mount.attachment() == JetMountBlockEntity.Attachment.NONE) return;

            // clamp the steps server-side; a forged packet must not turn the aim further
            final int yaw = Math.max(-12, Math.min(12, msg.yawSteps()));
            // Each axis is clamped to -12..12 on its own, for example 40 becomes 12 and -99
            // becomes -12.
            final int pitch = Math.max(-12, Math.min(12, msg.pitchSteps()));
            mount.aim(yaw, pitch);

            // a quiet click per nudge
            player.level().playSound(null, msg.pos(), SoundEvents.UI_BUTTON_CLICK.value(),
                    SoundSource.BLOCKS, 0.25f, 1.6f);
        });
    }
}
