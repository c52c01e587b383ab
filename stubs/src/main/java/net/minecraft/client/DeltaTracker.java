// Stand-in for Minecraft's DeltaTracker: only what the mod calls.
package net.minecraft.client;

// The fraction of a tick elapsed at this frame.
@FunctionalInterface
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
