// Stand-in for Sable's RotaryConstraintHandle: only what the mod calls.
package dev.ryanhcode.sable.api.physics.constraint;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/** A hinge's handle; keeps the motor settings given per axis. */
public class RotaryConstraintHandle extends PhysicsConstraintHandle {
    /** The hinge's own turning axis. */
    public static final int DEFAULT_AXIS = 0;

    /** Motor settings, as given to {@link #setMotor}. */
    public record Motor(int axis, double target, double targetVelocity, double damping, boolean limitForce,
            double maxForce) {}

    private final Map<Integer, Motor> motors = new HashMap<>();

    public RotaryConstraintHandle(@Nullable PhysicsPipelineBody bodyA, @Nullable PhysicsPipelineBody bodyB,
            RotaryConstraintConfiguration configuration, Consumer<PhysicsConstraintHandle> onRemove) {
        super(bodyA, bodyB, configuration, onRemove);
    }

    public void setMotor(int axis, double target, double targetVelocity, double damping, boolean limitForce,
            double maxForce) {
        motors.put(axis, new Motor(axis, target, targetVelocity, damping, limitForce, maxForce));
    }

    public @Nullable Motor motor(int axis) {
        return motors.get(axis);
    }
}
