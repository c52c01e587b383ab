// Stand-in for Sable's PhysicsConstraintHandle: only what the mod calls.
package dev.ryanhcode.sable.api.physics.constraint;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/** A constraint in the pipeline: its bodies, configuration and whether contacts are on. */
public class PhysicsConstraintHandle {
    private final @Nullable PhysicsPipelineBody bodyA;
    private final @Nullable PhysicsPipelineBody bodyB;
    private final PhysicsConstraintConfiguration<?> configuration;
    private final Consumer<PhysicsConstraintHandle> onRemove;
    private boolean contactsEnabled = true;
    private boolean removed;

    public PhysicsConstraintHandle(@Nullable PhysicsPipelineBody bodyA, @Nullable PhysicsPipelineBody bodyB,
            PhysicsConstraintConfiguration<?> configuration, Consumer<PhysicsConstraintHandle> onRemove) {
        this.bodyA = bodyA;
        this.bodyB = bodyB;
        this.configuration = configuration;
        this.onRemove = onRemove;
    }

    public @Nullable PhysicsPipelineBody bodyA() { return bodyA; }

    public @Nullable PhysicsPipelineBody bodyB() { return bodyB; }

    public PhysicsConstraintConfiguration<?> configuration() { return configuration; }

    public boolean contactsEnabled() { return contactsEnabled; }

    /** Valid until removed, or until one of its sub-levels is removed. */
    public boolean isValid() {
        return !removed && !gone(bodyA) && !gone(bodyB);
    }

    private static boolean gone(@Nullable PhysicsPipelineBody body) {
        return body instanceof SubLevel s && s.isRemoved();
    }

    public void remove() {
        if (!removed) {
            removed = true;
            onRemove.accept(this);
        }
    }

    public void setContactsEnabled(boolean enabled) {
        this.contactsEnabled = enabled;
    }
}
