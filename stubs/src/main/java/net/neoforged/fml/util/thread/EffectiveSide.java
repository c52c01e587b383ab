// Stand-in for NeoForge FML's EffectiveSide: only what the mod calls.
package net.neoforged.fml.util.thread;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.LogicalSide;
import net.neoforged.fml.loading.FMLEnvironment;

public final class EffectiveSide {
    // How deep in the logical server's work the running code is: the client and its integrated server share one
    // thread here, so the server's work is marked instead of its thread.
    private static int serverWork;

    private EffectiveSide() {
    }

    // A dedicated server is always the server side; on a client, only the server's work is.
    public static LogicalSide get() {
        if (FMLEnvironment.dist == Dist.DEDICATED_SERVER) return LogicalSide.SERVER;
        return serverWork > 0 ? LogicalSide.SERVER : LogicalSide.CLIENT;
    }

    // Stand-in: runs the logical server's work (its tick, the payloads it handles) as the server side.
    public static void runAsServer(Runnable work) {
        serverWork++;
        try {
            work.run();
        } finally {
            serverWork--;
        }
    }
}
