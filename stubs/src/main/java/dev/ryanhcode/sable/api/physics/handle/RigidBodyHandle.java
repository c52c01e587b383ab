// Stand-in for Sable's RigidBodyHandle: only what the mod calls.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The rigid body of a server sub-level. It keeps the pose and velocities given to it (linear and
 * angular velocity in world axes); nothing is simulated.
 */
public class RigidBodyHandle {
    private final ServerSubLevel body;
    private final Vector3d linear = new Vector3d();
    private final Vector3d angular = new Vector3d();

    public RigidBodyHandle(ServerSubLevel body) {
        this.body = body;
    }

    public static @Nullable RigidBodyHandle of(ServerSubLevel subLevel) {
        return subLevel == null || subLevel.isRemoved() ? null : subLevel.rigidBody();
    }

    public boolean isValid() {
        return !body.isRemoved();
    }

    /** Puts the body's rotation point at {@code position}, turned to {@code orientation}. */
    public void teleport(Vector3dc position, Quaterniondc orientation) {
        body.logicalPose().position().set(position);
        body.logicalPose().orientation().set(orientation);
    }

    public Vector3d getLinearVelocity(Vector3d dest) {
        return dest.set(linear);
    }

    public Vector3d getAngularVelocity(Vector3d dest) {
        return dest.set(angular);
    }

    public void setLinearAndAngularVelocity(Vector3dc linearVelocity, Vector3dc angularVelocity) {
        linear.set(linearVelocity);
        angular.set(angularVelocity);
    }

    public void addLinearAndAngularVelocity(@Nullable Vector3dc linearVelocity, @Nullable Vector3dc angularVelocity) {
        if (linearVelocity != null) {
            linear.add(linearVelocity);
        }
        if (angularVelocity != null) {
            angular.add(angularVelocity);
        }
    }

    /**
     * Changes the velocities by an impulse: linear by impulse / mass, angular by the inverse inertia
     * tensor times the angular impulse. With {@code local} both are given in the body's axes.
     */
    public void applyLinearAndAngularImpulse(Vector3dc linearImpulse, Vector3dc angularImpulse, boolean local) {
        MassData mass = body.getMassTracker();
        if (mass.isInvalid()) {
            return;
        }
        Quaterniondc q = body.logicalPose().orientation();
        Vector3d dv = new Vector3d(linearImpulse).div(mass.getMass());
        Vector3d l = new Vector3d(angularImpulse);
        if (!local) {
            q.transformInverse(l);
        }
        Vector3d dw = new Matrix3d(mass.getInertiaTensor()).invert().transform(l);
        if (local) {
            q.transform(dv);
        }
        q.transform(dw);
        linear.add(dv);
        angular.add(dw);
    }
}
