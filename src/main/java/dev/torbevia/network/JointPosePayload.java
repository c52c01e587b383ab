package dev.torbevia.network;

import dev.torbevia.ModContent;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.walker.BuiltLegAssembler;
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
 * Nudges a leg joint's rest offset by a whole number of degrees with the positioning wand, server
 * side so the decision never trusts the client.
 */
public record JointPosePayload(BlockPos pos, int degrees) implements CustomPacketPayload {

    /**
     * Must match the id registered on the client.
     */
    public static final Type<JointPosePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("let_it_walk", "joint_pose"));

    public static final StreamCodec<ByteBuf, JointPosePayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, JointPosePayload::pos,
            ByteBufCodecs.VAR_INT, JointPosePayload::degrees,
            JointPosePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * All checks run on the main thread, after enqueueWork.
     */
    public static void handle(final JointPosePayload msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof final ServerPlayer player)) return;

            // only acts while the positioning wand is in either hand
            if (!player.getMainHandItem().is(ModContent.LEG_POSITIONER.get())
                    && !player.getOffhandItem().is(ModContent.LEG_POSITIONER.get())) return;

            // BlockPos crosses the wire raw, so every field is attacker-controlled: re-prove reach
            if (Sable.HELPER.distanceSquaredWithSubLevels(player.level(), player.position(),
                    Vec3.atCenterOf(msg.pos())) > 10.0 * 10.0) return;

            // Anything other than a leg joint at the position ends the handling with no effect.
            if (!(player.level().getBlockEntity(msg.pos()) instanceof final LegJointBlockEntity joint)) return;

            // clamp the nudge, then apply it; a change that moves nothing gets no rebuild and no click
            final int before = joint.restOffset();
            // For example a request of 90 is limited to 15, so one packet moves the offset by at
            // most 15 degrees.
            final int clamped = Math.max(-15, Math.min(15, msg.degrees()));
            // The setter returns the stored value, which may itself be limited, so the real change
            // is measured against that value.
            final int after = joint.setRestOffset(before + clamped);
            if (after == before) return;

            // Runs only when the offset actually changed.
            BuiltLegAssembler.markEdited();

            // The pitch rises with the offset, for example an offset of 20 gives 1.4 + 0.1 = 1.5.
            player.level().playSound(null, msg.pos(), SoundEvents.UI_BUTTON_CLICK.value(),
                    SoundSource.BLOCKS, 0.25f, 1.4f + after / 200f);
        });
    }
}
