// Stand-in for NeoForge's NetworkRegistry: only what the mod calls.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.util.thread.EffectiveSide;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// The payload types registered through RegisterPayloadHandlersEvent, per direction, and the
// in-process delivery of a payload to the handler registered for its type.
public final class NetworkRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkRegistry.class);

    public enum Flow {
        TO_SERVER,
        TO_CLIENT
    }

    /**
     * The version is stored but never compared; NeoForge checks it against the other side's when
     * they connect.
     */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {
    }

    private static final Map<Flow, Map<ResourceLocation, Registration<?>>> REGISTRATIONS = new HashMap<>();

    private NetworkRegistry() {
    }

    static synchronized <T extends CustomPacketPayload> void register(Flow flow, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {
        Map<ResourceLocation, Registration<?>> forFlow = REGISTRATIONS.computeIfAbsent(flow, f -> new HashMap<>());
        if (forFlow.containsKey(type.id())) throw new IllegalStateException("Payload " + type.id() + " registered twice for " + flow);
        forFlow.put(type.id(), new Registration<>(type, codec, handler, version));
    }

    public static synchronized Registration<?> getRegistration(Flow flow, ResourceLocation id) {
        Map<ResourceLocation, Registration<?>> forFlow = REGISTRATIONS.get(flow);
        return forFlow == null ? null : forFlow.get(id);
    }

    // Writes the payload with the stream codec registered for its type in that direction and reads it back, as
    // the other end receives it; the handler gets what was read, with a context giving the player. To the server
    // it is handled at once, as the server's work; to a player whose client is here, on that client's next tick,
    // with the client's player (without a client, at once with the server's player). An unregistered payload
    // cannot be sent.
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(Flow flow, T payload, Player player) {
        Registration<?> reg = getRegistration(flow, payload.type().id());
        if (reg == null) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " is not registered to be sent "
                    + (flow == Flow.TO_SERVER ? "to the server" : "to the client"));
        }
        var codec = (StreamCodec<? super RegistryFriendlyByteBuf, T>) reg.codec();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.level().registryAccess());
        codec.encode(buf, payload);
        T received = codec.decode(buf);
        IPayloadHandler<T> handler = (IPayloadHandler<T>) reg.handler();
        if (flow == Flow.TO_SERVER) {
            EffectiveSide.runAsServer(() -> handler.handle(received, new Context(player)));
        } else if (player instanceof ServerPlayer sp && sp.connection != null) {
            sp.connection.receive(() -> handler.handle(received, new Context(Minecraft.getInstance().player)));
        } else {
            handler.handle(received, new Context(player));
        }
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            try {
                task.run();
                return CompletableFuture.completedFuture(null);
            } catch (Throwable t) {
                LOGGER.error("Failed to process a payload's enqueued work", t);
                return CompletableFuture.failedFuture(t);
            }
        }
    }
}
