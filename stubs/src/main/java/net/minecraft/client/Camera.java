// Stand-in for Minecraft's Camera: only what the mod calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

// Where the view is; the renderer moves it to the player each frame (here: each client tick, with setup).
public class Camera {
    private Vec3 position = Vec3.ZERO;

    // Stand-in: follows the entity the view is from (at its position; eye heights are not kept here).
    public void setup(Entity entity) {
        position = entity.position();
    }

    public Vec3 getPosition() {
        return position;
    }
}
