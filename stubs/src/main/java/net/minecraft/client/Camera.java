// Stand-in for Minecraft's Camera: only what the mod calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

// Where the view is; the renderer moves it each frame (here: whoever runs the client, with setPosition).
public class Camera {
    private Vec3 position = Vec3.ZERO;

    public Vec3 getPosition() {
        return position;
    }
}
