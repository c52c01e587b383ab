// Stand-in for NeoForge FML's EffectiveSide: only what the mod calls.
package net.neoforged.fml.util.thread;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.LogicalSide;
import net.neoforged.fml.loading.FMLEnvironment;

public final class EffectiveSide {
    // The thread the logical server runs on; a launcher sets it (stand-in field).
    public static volatile Thread serverThread;

    private EffectiveSide() {
    }

    // A dedicated server is always the server side; on a client, only the server thread is.
    public static LogicalSide get() {
        if (FMLEnvironment.dist == Dist.DEDICATED_SERVER) return LogicalSide.SERVER;
        return Thread.currentThread() == serverThread ? LogicalSide.SERVER : LogicalSide.CLIENT;
    }
}
