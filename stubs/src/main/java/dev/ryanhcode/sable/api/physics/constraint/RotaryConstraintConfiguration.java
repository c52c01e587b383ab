// Stand-in for Sable's RotaryConstraintConfiguration: only what the mod calls.
package dev.ryanhcode.sable.api.physics.constraint;

import org.joml.Vector3dc;

/** A hinge: pos1 on A meets pos2 on B, turning about axis1 (A's axes) = axis2 (B's axes). */
public record RotaryConstraintConfiguration(Vector3dc pos1, Vector3dc pos2, Vector3dc axis1, Vector3dc axis2)
        implements PhysicsConstraintConfiguration<RotaryConstraintHandle> {
}
