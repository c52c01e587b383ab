// Stand-in for Sable's DimensionPhysicsData: only what the mod calls.
package dev.ryanhcode.sable.physics.config.dimension_physics;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Physics settings per level; only gravity (m/s^2, world axes) is kept. */
public class DimensionPhysicsData {
    /** Gravity of a level that was given none: standard gravity, straight down. */
    public static final Vector3dc DEFAULT_GRAVITY = new Vector3d(0, -9.81, 0);

    private static final Map<Level, Vector3dc> GRAVITY = new WeakHashMap<>();

    public static Vector3dc getGravity(Level level) {
        synchronized (GRAVITY) {
            return GRAVITY.getOrDefault(level, DEFAULT_GRAVITY);
        }
    }
}
