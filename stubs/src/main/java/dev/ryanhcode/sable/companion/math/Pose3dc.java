// Stand-in for Sable's Pose3dc: only what the mod calls.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Read-only pose of a sub-level: a plot point p is in the world at
 * {@code position + orientation * (scale * (p - rotationPoint))}.
 */
public interface Pose3dc {
    Vector3dc position();

    Quaterniondc orientation();

    Vector3dc rotationPoint();

    Vector3dc scale();

    /** Plot point to world point, written into dest. */
    default Vector3d transformPosition(Vector3dc p, Vector3d dest) {
        dest.set(p).sub(rotationPoint()).mul(scale());
        orientation().transform(dest);
        return dest.add(position());
    }

    /** World point to plot point, written into dest. */
    default Vector3d transformPositionInverse(Vector3dc p, Vector3d dest) {
        dest.set(p).sub(position());
        orientation().transformInverse(dest);
        return dest.div(scale()).add(rotationPoint());
    }

    /** Plot direction to world direction (turned only), written into dest. */
    default Vector3d transformNormal(Vector3dc n, Vector3d dest) {
        return orientation().transform(dest.set(n));
    }

    /** World direction to plot direction (turned only), written into dest. */
    default Vector3d transformNormalInverse(Vector3dc n, Vector3d dest) {
        return orientation().transformInverse(dest.set(n));
    }

    default Vec3 transformPosition(Vec3 p) {
        Vector3d v = transformPosition(new Vector3d(p.x, p.y, p.z), new Vector3d());
        return new Vec3(v.x, v.y, v.z);
    }

    default Vec3 transformPositionInverse(Vec3 p) {
        Vector3d v = transformPositionInverse(new Vector3d(p.x, p.y, p.z), new Vector3d());
        return new Vec3(v.x, v.y, v.z);
    }

    default Vec3 transformNormal(Vec3 n) {
        Vector3d v = transformNormal(new Vector3d(n.x, n.y, n.z), new Vector3d());
        return new Vec3(v.x, v.y, v.z);
    }

    default Vec3 transformNormalInverse(Vec3 n) {
        Vector3d v = transformNormalInverse(new Vector3d(n.x, n.y, n.z), new Vector3d());
        return new Vec3(v.x, v.y, v.z);
    }
}
