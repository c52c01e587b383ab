// Stand-in for NeoForge's RegisterKeyMappingsEvent: only what the mod calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

// Posted on the mod bus; keeps the mappings registered, in order.
public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping key) {
        if (mappings.contains(key)) throw new IllegalArgumentException("Key mapping registered twice: " + key.getName());
        mappings.add(key);
    }
}
