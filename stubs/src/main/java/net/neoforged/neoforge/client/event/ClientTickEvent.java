// Stand-in for NeoForge's ClientTickEvent: only what the mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

// Posted on the game bus before (Pre) and after (Post) each client tick.
public abstract class ClientTickEvent extends Event {
    public static class Pre extends ClientTickEvent {
    }

    public static class Post extends ClientTickEvent {
    }
}
