// Stand-in for NeoForge's RegisterPayloadHandlersEvent: only what the mod calls.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

// Posted once on each mod bus; mods register their payload types through its registrar.
public class RegisterPayloadHandlersEvent extends Event implements net.neoforged.fml.event.IModBusEvent {
    public RegisterPayloadHandlersEvent() {
    }

    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version);
    }
}
