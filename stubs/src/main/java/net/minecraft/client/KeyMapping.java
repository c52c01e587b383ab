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

    // A press of this key: every mapping bound to it counts a click.
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : bound(key)) m.clickCount++;
    }

    // The key went down or up: every mapping bound to it follows.
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : bound(key)) m.setDown(down);
    }

    private static List<KeyMapping> bound(InputConstants.Key key) {
        List<KeyMapping> out = new ArrayList<>();
        synchronized (ALL) {
            for (KeyMapping m : ALL)
                if (m.key.equals(key) && !key.equals(InputConstants.UNKNOWN)) out.add(m);
        }
        return out;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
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

    // Stand-in: this mapping released.
    public void release() {
        setDown(false);
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    @Override
    public String toString() {
        return name + "=" + key;
    }
}
