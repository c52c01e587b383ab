// Stand-in for Minecraft's Input: only what the mod calls.
package net.minecraft.client.player;

// The local player's movement input for this tick.
public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean jumping;
    public boolean shiftKeyDown;
}
