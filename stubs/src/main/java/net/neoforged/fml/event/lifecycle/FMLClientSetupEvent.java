// Stand-in for NeoForge FML's FMLClientSetupEvent: only what the mod calls.
package net.neoforged.fml.event.lifecycle;

// Posted on the mod bus after common setup, on the client only.
public class FMLClientSetupEvent extends ParallelDispatchEvent {
    public FMLClientSetupEvent() {
    }
}
