// Stand-in for Minecraft's KeyMapping: only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * A named binding to a key: holds whether it is down and counts its presses (clicks) until consumed.
 * The input handler sets it through {@link #set} and {@link #click} by key, as the game's keyboard and mouse
 * handlers do; a runner may also use {@link #setDown} and the stand-in {@link #press}/{@link #release}.
 */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    // True once per counted press, taking it.
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    // Stand-in: this mapping pressed (down, one click).
    public void press() {
        clickCount++;
        setDown(true);
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    @Override
    public String toString() {
        return name + "=" + key;
    }
}
