package dev.torbevia.mixin;

import dev.torbevia.walker.ConstraintGuard;
import dev.torbevia.walker.WalkerCargo;
import dev.torbevia.walker.WalkerSnap;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintConfiguration;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks the Rapier physics pipeline: records every constraint it creates for the walker
 * bookkeeping, sweeps guarded constraints before each tick and step, forgets everything when the
 * pipeline is disposed and writes the leg poses back after physics.
 */
@Mixin(targets = "dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline", remap = false)
public abstract class RapierPipelineMixin {

    /**
     * require = 0 lets the game load when the target method is absent; this hook then never runs.
     * The handle is read only after the pipeline has returned it.
     */
    @Inject(method = "addConstraint", at = @At("RETURN"), require = 0)
    private void walkers$noteFixed(
            final PhysicsPipelineBody bodyA,
            final PhysicsPipelineBody bodyB,
            final PhysicsConstraintConfiguration<?> configuration,
            final CallbackInfoReturnable<PhysicsConstraintHandle> cir
    ) {
        // no result, nothing was added and nothing is recorded
        if (cir.getReturnValue() == null) return;

        // note every link, with the server sub-levels it joins (null for anything else)
        ConstraintGuard.noted(
                this,
                cir.getReturnValue(),
                bodyA instanceof ServerSubLevel subA ? subA : null,
                bodyB instanceof ServerSubLevel subB ? subB : null
        );

        // A fixed link is handled entirely in this branch and never falls through to the
        // jointed-pair case below.
        if (configuration instanceof final FixedConstraintConfiguration fixed) {
            if (bodyA instanceof final SubLevel subA && bodyB instanceof final SubLevel subB) {
                // With a sub-level on each side the whole configuration is handed over, and the
                // world-weld cases are skipped.
                WalkerCargo.fixed(this, cir.getReturnValue(), subA, subB, fixed);
                return;
            }
            // welded to the world: remember the sub-level and both anchor points
            if (bodyA instanceof final SubLevel subA && bodyB == null) {
                // bodyA is the sub-level and bodyB is null, so pos1 is already the sub-level's
                // anchor and the order is kept.
                WalkerCargo.fixedToWorld(this, cir.getReturnValue(), subA, fixed.pos1(), fixed.pos2());
            } else if (bodyB instanceof final SubLevel subB && bodyA == null) {
                // pos1 is on body A; swap so the sub-level's anchor comes first
                WalkerCargo.fixedToWorld(this, cir.getReturnValue(), subB, fixed.pos2(), fixed.pos1());
            }
            // A fixed link between a sub-level and any other kind of body is only noted above and
            // is not recorded as cargo.
            return;
        }

        // rotary and generic joints between two sub-levels are recorded as jointed pairs
        if ((configuration instanceof RotaryConstraintConfiguration
                || configuration instanceof GenericConstraintConfiguration)
                && bodyA instanceof final SubLevel subA && bodyB instanceof final SubLevel subB) {
            // Every other configuration type, and any joint touching the world, is noted by
            // ConstraintGuard only.
            WalkerCargo.jointed(this, cir.getReturnValue(), subA, subB);
        }
    }

    /**
     * The pipeline is going away: forget every handle recorded for it.
     */
    @Inject(method = "dispose", at = @At("HEAD"), require = 0)
    private void walkers$forget(final CallbackInfo ci) {
        // Keyed by this pipeline, so other pipelines' records survive.
        WalkerCargo.forget(this);
        ConstraintGuard.forget(this);
    }

    /**
     * Sweeps the guarded constraints before the physics ticks run (see {@code ConstraintGuard}).
     */
    @Inject(method = "prePhysicsTicks", at = @At("HEAD"), require = 0)
    private void walkers$sweepBeforeTick(final CallbackInfo ci) {
        // The flag is true only for the sweep before the whole batch of ticks and false for the
        // sweep before each step.
        ConstraintGuard.sweep(this, true);
    }

    /**
     * The same, before each single physics step.
     */
    @Inject(method = "physicsTick", at = @At("HEAD"), require = 0)
    private void walkers$sweepBeforeStep(final double timeStep, final CallbackInfo ci) {
        // This runs once per substep, so a tick with several steps sweeps several times.
        ConstraintGuard.sweep(this, false);
    }

    /**
     * After the physics ticks: write the leg pose back.
     */
    @Inject(method = "postPhysicsTicks", at = @At("HEAD"), require = 0)
    private void walkers$snapLegs(final CallbackInfo ci) {
        // This runs at the head of postPhysicsTicks, after every step of the tick has been
        // simulated.
        WalkerSnap.afterPhysics();
    }
}
