// Stand-in for Sable's Pose3d: only what the mod calls.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** A mutable pose; the getters hand out the pose's own vectors. */
public class Pose3d implements Pose3dc {
    private final Vector3d position;
    private final Quaterniond orientation;
    private final Vector3d rotationPoint;
    private final Vector3d scale;

    public Pose3d() {
        this(new Vector3d(), new Quaterniond(), new Vector3d(), new Vector3d(1, 1, 1));
    }

    public Pose3d(Vector3dc position, Quaterniondc orientation, Vector3dc rotationPoint, Vector3dc scale) {
        this.position = new Vector3d(position);
        this.orientation = new Quaterniond(orientation);
        this.rotationPoint = new Vector3d(rotationPoint);
        this.scale = new Vector3d(scale);
    }

    public Pose3d(Pose3dc other) {
        this(other.position(), other.orientation(), other.rotationPoint(), other.scale());
    }

    @Override
    public Vector3d position() { return position; }

    @Override
    public Quaterniond orientation() { return orientation; }

    @Override
    public Vector3d rotationPoint() { return rotationPoint; }

    @Override
    public Vector3d scale() { return scale; }

    public Pose3d set(Pose3dc other) {
        position.set(other.position());
        orientation.set(other.orientation());
        rotationPoint.set(other.rotationPoint());
        scale.set(other.scale());
        return this;
    }

    @Override
    public String toString() {
        return "Pose3d{position=" + position + ", orientation=" + orientation + ", rotationPoint=" + rotationPoint
                + ", scale=" + scale + "}";
    }
}
