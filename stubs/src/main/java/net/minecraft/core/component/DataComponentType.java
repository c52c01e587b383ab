// Stand-in for Minecraft's DataComponentType: only what the mod calls.
package net.minecraft.core.component;

/** The key of one kind of item data; identity-compared. */
public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
