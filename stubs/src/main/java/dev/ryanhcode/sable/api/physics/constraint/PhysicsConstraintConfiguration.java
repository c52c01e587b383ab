// Stand-in for Sable's PhysicsConstraintConfiguration: only what the mod calls.
package dev.ryanhcode.sable.api.physics.constraint;

/** How two bodies are joined; {@code H} is the kind of handle the joint gets. */
public interface PhysicsConstraintConfiguration<H extends PhysicsConstraintHandle> {
}
