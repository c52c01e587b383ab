// Stand-in for Minecraft's Holder: only what the mod calls.
package net.minecraft.core;

/** A reference to a value (a registry entry). */
public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
    }
}
