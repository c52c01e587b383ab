// Stand-in for Minecraft's Options: only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

/**
 * The game's settings and its own key mappings. Keyboard mappings start on the keys the mod's texts name
 * (W/A/S/D, Space, Shift, Ctrl, Q, E, Tab, F, 1-9). Use and attack are the mouse buttons, which the mod reads
 * through GLFW directly; there is no GLFW window here, so they start unbound (a runner may setKey them).
 */
public class Options {
    private static final String MOVEMENT = "key.categories.movement";
    private static final String GAMEPLAY = "key.categories.gameplay";
    private static final String INVENTORY = "key.categories.inventory";
    private static final String MULTIPLAYER = "key.categories.multiplayer";

    public final KeyMapping keyUp = new KeyMapping("key.forward", GLFW.GLFW_KEY_W, MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", GLFW.GLFW_KEY_A, MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", GLFW.GLFW_KEY_S, MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", GLFW.GLFW_KEY_D, MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", GLFW.GLFW_KEY_SPACE, MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, MOVEMENT);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, MOVEMENT);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E, INVENTORY);
    public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", GLFW.GLFW_KEY_F, INVENTORY);
    public final KeyMapping keyDrop = new KeyMapping("key.drop", GLFW.GLFW_KEY_Q, INVENTORY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.UNKNOWN.getValue(), GAMEPLAY);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.UNKNOWN.getValue(), GAMEPLAY);
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", GLFW.GLFW_KEY_TAB, MULTIPLAYER);
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];

    public boolean hideGui;
    public boolean smoothCamera;

    private final OptionInstance<Double> sensitivity = new OptionInstance<>("options.sensitivity", 0.5);

    public Options() {
        for (int i = 0; i < 9; i++)
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), GLFW.GLFW_KEY_1 + i, INVENTORY);
    }

    public OptionInstance<Double> sensitivity() {
        return sensitivity;
    }
}
