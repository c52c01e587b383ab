// Stand-in for Sable's FreeConstraintConfiguration: only what the mod calls.
package dev.ryanhcode.sable.api.physics.constraint;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/** Joins two bodies without locking any freedom (used to switch contacts off). */
public record FreeConstraintConfiguration(Vector3dc pos1, Vector3dc pos2, Quaterniondc orientation)
        implements PhysicsConstraintConfiguration<PhysicsConstraintHandle> {
}
