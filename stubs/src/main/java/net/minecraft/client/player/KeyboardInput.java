// Stand-in for Minecraft's KeyboardInput: only what the mod calls.
package net.minecraft.client.player;

import net.minecraft.client.Options;

// Movement input read from the movement key mappings each tick.
public class KeyboardInput extends Input {
    private final Options options;

    public KeyboardInput(Options options) {
        this.options = options;
    }

    public void tick() {
        up = options.keyUp.isDown();
        down = options.keyDown.isDown();
        left = options.keyLeft.isDown();
        right = options.keyRight.isDown();
        // Not scaled while sneaking, unlike Minecraft.
        forwardImpulse = up == down ? 0 : (up ? 1 : -1);
        leftImpulse = left == right ? 0 : (left ? 1 : -1);
        jumping = options.keyJump.isDown();
        shiftKeyDown = options.keyShift.isDown();
    }
}
