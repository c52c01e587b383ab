// Stand-in for NeoForge FML's FMLCommonSetupEvent: only what the mod calls.
package net.neoforged.fml.event.lifecycle;

// Posted on the mod bus after registration, on both dists (post with ParallelDispatchEvent.dispatch).
public class FMLCommonSetupEvent extends ParallelDispatchEvent {
    public FMLCommonSetupEvent() {
    }
}
