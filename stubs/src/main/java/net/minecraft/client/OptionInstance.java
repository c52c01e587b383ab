// Stand-in for Minecraft's OptionInstance: only what the mod calls.
package net.minecraft.client;

// One game option's current value.
public class OptionInstance<T> {
    private final String key;
    private T value;

    public OptionInstance(String key, T initialValue) {
        this.key = key;
        this.value = initialValue;
    }

    public T get() {
        return value;
    }
}
