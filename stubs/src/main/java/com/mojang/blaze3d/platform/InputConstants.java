// Stand-in for Mojang's InputConstants: only what the mod calls.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Key codes (GLFW's constants, inlined at compile time) and keys. There is no GLFW window here: the physical keyboard state that
 * {@link #isKeyDown} reads is what a runner sets with the stand-in {@link #setKeyDown}.
 */
public class InputConstants {
    public static final int KEY_X = GLFW.GLFW_KEY_X;
    public static final int KEY_Z = GLFW.GLFW_KEY_Z;
    public static final int KEY_V = GLFW.GLFW_KEY_V;
    public static final int KEY_R = GLFW.GLFW_KEY_R;
    public static final int KEY_G = GLFW.GLFW_KEY_G;
    public static final int KEY_F = GLFW.GLFW_KEY_F;
    public static final int KEY_TAB = GLFW.GLFW_KEY_TAB;
    public static final int KEY_LALT = GLFW.GLFW_KEY_LEFT_ALT;
    public static final int KEY_LCONTROL = GLFW.GLFW_KEY_LEFT_CONTROL;
    public static final int KEY_RCONTROL = GLFW.GLFW_KEY_RIGHT_CONTROL;

    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private static final Set<Integer> HELD = new HashSet<>();

    // Whether the keyboard key is held down now (any window: there is one).
    public static boolean isKeyDown(long window, int key) {
        synchronized (HELD) {
            return HELD.contains(key);
        }
    }

    // Stand-in: the physical keyboard state isKeyDown reads.
    public static void setKeyDown(int key, boolean down) {
        synchronized (HELD) {
            if (down) HELD.add(key);
            else HELD.remove(key);
        }
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public synchronized Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            // Always the numeric value here; Minecraft gives named keys names such as
            // key.keyboard.x or key.mouse.left.
            return type.prefix + "." + (value == -1 ? "unknown" : Integer.toString(value));
        }

        // No language files or GLFW key names here: the key's translation key.
        public Component getDisplayName() {
            return Component.translatable(getName());
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, value);
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}
