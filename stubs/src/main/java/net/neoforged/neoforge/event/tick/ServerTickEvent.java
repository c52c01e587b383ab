// Stand-in for NeoForge's ServerTickEvent: only what the mod calls.
package net.neoforged.neoforge.event.tick;

import net.neoforged.bus.api.Event;

// Posted on NeoForge.EVENT_BUS around each server tick: Pre before the levels tick, Post after.
public abstract class ServerTickEvent extends Event {
    protected ServerTickEvent() {
    }

    public static class Pre extends ServerTickEvent {
        public Pre() {
        }
    }

    public static class Post extends ServerTickEvent {
        public Post() {
        }
    }
}
