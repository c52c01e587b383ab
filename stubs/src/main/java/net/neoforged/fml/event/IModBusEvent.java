// Stand-in for NeoForge FML's IModBusEvent: marks the events a loader posts on a mod's own bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
