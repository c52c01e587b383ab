// Stand-in for Mojang's Axis: only what the mod calls.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis: gives the quaternion turning about it by an angle. */
@FunctionalInterface
public interface Axis {
    Axis XP = rad -> new Quaternionf().rotationX(rad);
    Axis YP = rad -> new Quaternionf().rotationY(rad);
    Axis ZP = rad -> new Quaternionf().rotationZ(rad);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
