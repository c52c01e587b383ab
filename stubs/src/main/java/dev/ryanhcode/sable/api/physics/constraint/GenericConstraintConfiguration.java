// Stand-in for Sable's GenericConstraintConfiguration: only what the mod calls.
package dev.ryanhcode.sable.api.physics.constraint;

/** A joint with a free choice of locked axes (the mod only tests for this kind). */
public class GenericConstraintConfiguration implements PhysicsConstraintConfiguration<PhysicsConstraintHandle> {
}
