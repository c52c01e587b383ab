// Stand-in for NeoForge's IPayloadContext: only what the mod calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

// What a payload handler gets besides the payload: the player it concerns and the main thread.
public interface IPayloadContext {
    // On the server, the player who sent the payload; on the client, the client's player.
    Player player();

    // Runs the task on the main thread (in process: at once, on the calling thread).
    CompletableFuture<Void> enqueueWork(Runnable task);
}
