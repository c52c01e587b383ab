// Stand-in for Sable's FixedConstraintConfiguration: only what the mod calls.
package dev.ryanhcode.sable.api.physics.constraint;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/** Welds pos1 on body A to pos2 on body B, with B turned by orientation relative to A. */
public record FixedConstraintConfiguration(Vector3dc pos1, Vector3dc pos2, Quaterniondc orientation)
        implements PhysicsConstraintConfiguration<PhysicsConstraintHandle> {
}
