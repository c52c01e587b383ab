// Stand-in for NeoForge's PacketDistributor: only what the mod calls.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

// In-process sending: each payload goes straight to the handler registered for its type.
public final class PacketDistributor {
    // Chunks around a player that it tracks (the server's default view distance).
    public static final int VIEW_DISTANCE = 10;

    // Stand-in: the server-side player of the local client, who is the sender of sendToServer.
    private static volatile ServerPlayer localPlayer;

    private PacketDistributor() {
    }

    // Stand-in: set (or clear with null) the player that payloads sent to the server come from.
    public static void setLocalPlayer(ServerPlayer player) {
        localPlayer = player;
    }

    public static void sendToServer(CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        ServerPlayer sender = localPlayer;
        if (sender == null) throw new IllegalStateException("Not connected to a server (no local player set)");
        NetworkRegistry.deliver(NetworkRegistry.Flow.TO_SERVER, payload, sender);
        for (var p : payloads) NetworkRegistry.deliver(NetworkRegistry.Flow.TO_SERVER, p, sender);
    }

    // The receiving client's player is stood in for by the server player itself; a fake player has no
    // client, so what is sent to it is dropped.
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        if (player instanceof FakePlayer) return;
        NetworkRegistry.deliver(NetworkRegistry.Flow.TO_CLIENT, payload, player);
        for (var p : payloads) NetworkRegistry.deliver(NetworkRegistry.Flow.TO_CLIENT, p, player);
    }

    // Every player of the level whose chunk is within VIEW_DISTANCE chunks of the given one.
    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunkPos,
            CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.players()) {
            ChunkPos at = new ChunkPos(player.blockPosition());
            // A square around each player, whatever view distance is set; NeoForge asks the chunk
            // map which players track the chunk.
            if (Math.abs(at.x - chunkPos.x) <= VIEW_DISTANCE && Math.abs(at.z - chunkPos.z) <= VIEW_DISTANCE) {
                sendToPlayer(player, payload, payloads);
            }
        }
    }
}
