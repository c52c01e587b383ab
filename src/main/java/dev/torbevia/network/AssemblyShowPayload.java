/*
 * Sends groups of block positions to the client so they can be shown there. TYPE is the id that
 * type() returns, and STREAM_CODEC reads and writes the single nested-list field. handle does
 * nothing outside the client distribution, and otherwise queues the groups for
 * AssemblyShowClient.show.
 */
package dev.torbevia.network;

import dev.torbevia.client.AssemblyShowClient;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Groups of block positions of an assembly, sent to the client to be shown.
 */
public record AssemblyShowPayload(List<List<BlockPos>> parts) implements CustomPacketPayload {

    public static final Type<AssemblyShowPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("let_it_walk", "assembly_show"));

    /**
     * Each inner list is written as a size followed by its positions, and the outer list as a
     * count of those lists, so an empty list round-trips as empty.
     */
    public static final StreamCodec<ByteBuf, AssemblyShowPayload> STREAM_CODEC = StreamCodec.composite(
            // a list of lists of positions
            BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list()).apply(ByteBufCodecs.list()),
            AssemblyShowPayload::parts,
            AssemblyShowPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final AssemblyShowPayload msg, final IPayloadContext ctx) {
        // client-only handler: ignored outside the client distribution
        if (!FMLEnvironment.dist.isClient()) return;
        // enqueueWork runs the call on the main thread, not on the network thread that delivered
        // the payload.
        ctx.enqueueWork(() -> AssemblyShowClient.show(msg.parts()));
    }
}
