// Stand-in for Sable's pipeline implementation (named by the mod's mixin): keeps bodies and constraints, simulates nothing.
package dev.ryanhcode.sable.physics.impl.rapier;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class RapierPhysicsPipeline implements PhysicsPipeline {
    private final List<PhysicsPipelineBody> bodies = new ArrayList<>();
    private final List<PhysicsConstraintHandle> constraints = new ArrayList<>();
    private final List<PhysicsConstraintHandle> removedConstraints = new ArrayList<>();
    private boolean disposed;

    @Override
    @SuppressWarnings("unchecked")
    public <H extends PhysicsConstraintHandle> @Nullable H addConstraint(@Nullable PhysicsPipelineBody bodyA,
            @Nullable PhysicsPipelineBody bodyB, PhysicsConstraintConfiguration<H> configuration) {
        if (disposed || bodyA == null && bodyB == null) {
            return null;
        }
        PhysicsConstraintHandle h = configuration instanceof RotaryConstraintConfiguration rotary
                ? new RotaryConstraintHandle(bodyA, bodyB, rotary, this::removed)
                : new PhysicsConstraintHandle(bodyA, bodyB, configuration, this::removed);
        constraints.add(h);
        return (H) h;
    }

    private void removed(PhysicsConstraintHandle h) {
        if (constraints.remove(h)) {
            removedConstraints.add(h);
        }
    }

    public void addBody(PhysicsPipelineBody body) {
        bodies.add(body);
    }

    /** Takes a body out, with every constraint on it. */
    public void removeBody(PhysicsPipelineBody body) {
        bodies.remove(body);
        for (PhysicsConstraintHandle h : new ArrayList<>(constraints)) {
            if (h.bodyA() == body || h.bodyB() == body) {
                h.remove();
            }
        }
    }

    /** Constraints added and not removed. */
    public List<PhysicsConstraintHandle> constraints() {
        return constraints;
    }

    /** Constraints removed so far. */
    public List<PhysicsConstraintHandle> removedConstraints() {
        return removedConstraints;
    }

    /** Before the steps of a tick. */
    public void prePhysicsTicks() {
    }

    /** One step (no simulation). */
    public void physicsTick(double timeStep) {
    }

    /** After the steps of a tick. */
    public void postPhysicsTicks() {
    }

    public void dispose() {
        disposed = true;
        for (PhysicsConstraintHandle h : new ArrayList<>(constraints)) {
            h.remove();
        }
        bodies.clear();
    }
}
