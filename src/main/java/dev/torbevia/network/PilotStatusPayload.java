/*
 * Sends the pilot seat's status to the client: a found flag, a powered flag, an rpm count and a
 * jet-jump flag. The client hands it to PilotInput.status on the main thread. STREAM_CODEC writes
 * the four fields in declaration order, with each boolean as one byte and rpm as a VarInt.
 */
package dev.torbevia.network;

import dev.torbevia.client.PilotInput;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** The pilot seat's status, sent to the client. */
public record PilotStatusPayload(boolean found, boolean powered, int rpm, boolean jetJump)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PilotStatusPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("let_it_walk", "pilot_status"));

    /**
     * composite passes the decoded values to the constructor by position, so this codec order must
     * match the record's component order. A VarInt rpm takes one byte up to 127 and five bytes for
     * any negative value.
     */
    public static final StreamCodec<ByteBuf, PilotStatusPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, PilotStatusPayload::found,
            ByteBufCodecs.BOOL, PilotStatusPayload::powered,
            ByteBufCodecs.VAR_INT, PilotStatusPayload::rpm,
            ByteBufCodecs.BOOL, PilotStatusPayload::jetJump,
            PilotStatusPayload::new
    );

    /**
     * The empty status: both flags false, rpm 0 and jet jump off.
     */
    public static final PilotStatusPayload NONE = new PilotStatusPayload(false, false, 0, false);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final PilotStatusPayload msg, final IPayloadContext ctx) {
        // client-only handler: ignored outside the client distribution
        if (!FMLEnvironment.dist.isClient()) return;
        // Deferred to the main thread, so PilotInput is updated there and not on the network
        // thread.
        ctx.enqueueWork(() -> PilotInput.status(msg));
    }
}
