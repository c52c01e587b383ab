// Stand-in for Sable's PhysicsPipeline: only what the mod calls.
package dev.ryanhcode.sable.api.physics;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;

import org.jetbrains.annotations.Nullable;

/** The physics scene: bodies and the constraints between them. A null body is the world. */
public interface PhysicsPipeline {
    <H extends PhysicsConstraintHandle> @Nullable H addConstraint(@Nullable PhysicsPipelineBody bodyA,
            @Nullable PhysicsPipelineBody bodyB, PhysicsConstraintConfiguration<H> configuration);
}
