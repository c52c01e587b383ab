// Stand-in for NeoForge FML's LogicalSide: only what the mod calls.
package net.neoforged.fml;

public enum LogicalSide {
    CLIENT,
    SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
