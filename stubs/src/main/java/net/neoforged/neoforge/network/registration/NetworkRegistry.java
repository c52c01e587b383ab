// Stand-in for NeoForge's NetworkRegistry: only what the mod calls.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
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

    // Hands the payload to the handler registered for its type in that direction, with a context
    // giving the player. An unregistered payload cannot be sent.
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(Flow flow, T payload, Player player) {
        Registration<?> reg = getRegistration(flow, payload.type().id());
        if (reg == null) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " is not registered to be sent "
                    + (flow == Flow.TO_SERVER ? "to the server" : "to the client"));
        }
        ((IPayloadHandler<T>) reg.handler()).handle(payload, new Context(player));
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
