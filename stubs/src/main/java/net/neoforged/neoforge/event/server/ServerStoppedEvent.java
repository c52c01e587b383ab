// Stand-in for NeoForge's ServerStoppedEvent: only what the mod calls.
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

// Posted on NeoForge.EVENT_BUS once a server has stopped.
public class ServerStoppedEvent extends Event {
    public ServerStoppedEvent() {
    }
}
