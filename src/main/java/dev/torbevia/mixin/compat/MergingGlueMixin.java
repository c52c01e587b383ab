package dev.torbevia.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.torbevia.walker.WalkerTracker;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps merging glue from merging walker bodies: a glue pair between two walker bodies, or glue
 * about to disassemble a walker body into its partner, is broken instead, and a walker body always
 * counts as the heavier side.
 */
@Mixin(targets = "dev.simulated_team.simulated.content.blocks.merging_glue.MergingGlueBlockEntity", remap = false)
public abstract class MergingGlueMixin {

    /**
     * The partner may be null when the glue is not paired. Each check below tests for null before
     * using it.
     */
    @Shadow private BlockPos partnerPosition;

    @Shadow public abstract boolean isController();

    /**
     * Cancelling at HEAD skips the whole tick, including the mass comparison wrapped further down.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, require = 0)
    private void walkers$notBetweenWalkerParts(final CallbackInfo ci) {
        final BlockEntity self = (BlockEntity) (Object) this;
        // only the controller of a pair with a partner is checked
        if (!(self.getLevel() instanceof final ServerLevel level)) return;
        // Only the controller acts, so a pair is broken once and not twice.
        if (!this.isController() || this.partnerPosition == null) return;

        // Glue where only one end is on a walker body is let through here. The mass override and
        // the disassembly guard deal with that case.
        if (walkerBody(level, self.getBlockPos()) && walkerBody(level, this.partnerPosition)) {
            // both ends sit on walker bodies: skip the tick and break the glue
            ci.cancel();
            walkers$letGo(level, self.getBlockPos());
        }
    }

    /**
     * Reports a near-maximal mass for a walker body carrying either end of the glue, so the walker
     * is always the heavier side.
     */
    @WrapOperation(
            method = "tick",
            at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/api/physics/mass/MassData;getMass()D"),
            require = 0
    )
    private double walkers$walkersAreHeaviest(final MassData data, final Operation<Double> original) {
        // The original mass is always computed first and is the value returned for anything that
        // is not a walker body.
        final double mass = original.call(data);
        final BlockEntity self = (BlockEntity) (Object) this;
        if (!(self.getLevel() instanceof final ServerLevel level)) return mass;

        // only the mass data of a walker body holding this glue or its partner is replaced
        for (final BlockPos at : new BlockPos[]{self.getBlockPos(), this.partnerPosition}) {
            if (at == null) continue;
            // The reference comparison matches only the mass tracker of this exact body. Another
            // body holding the same glue position keeps its real mass.
            if (Sable.HELPER.getContaining(level, at) instanceof final ServerSubLevel body
                    && body.getMassTracker() == data
                    && WalkerTracker.isWalkerBody(level, body.getUniqueId())) {
                // A quarter of the maximum, not the maximum itself, so adding or comparing a few
                // such masses does not overflow to infinity.
                return Double.MAX_VALUE / 4;
            }
        }
        return mass;
    }

    /**
     * Glue on a walker body never disassembles it into its partner; the glue is broken instead.
     */
    @Inject(method = "disassembleToPartner", at = @At("HEAD"), cancellable = true, require = 0)
    private void walkers$neverMergeAWalker(final Rotation rotation, final CallbackInfo ci) {
        final BlockEntity self = (BlockEntity) (Object) this;
        if (!(self.getLevel() instanceof final ServerLevel level)) return;
        if (walkerBody(level, self.getBlockPos())) {
            ci.cancel();
            walkers$letGo(level, self.getBlockPos());
        }
    }

    /**
     * A null position, or a position outside any sub-level, counts as not a walker body.
     */
    private static boolean walkerBody(final ServerLevel level, @Nullable final BlockPos at) {
        if (at == null) return false;
        final SubLevel body = Sable.HELPER.getContaining(level, at);
        return body != null && WalkerTracker.isWalkerBody(level, body.getUniqueId());
    }

    /** Breaks both glue blocks, dropping them, and tells the players nearby why. */
    private void walkers$letGo(final ServerLevel level, final BlockPos at) {
        // The partner is read before any block is destroyed, because breaking the blocks may
        // remove or change this block entity.
        final BlockPos partner = this.partnerPosition;

        // the glue's position in world space, for the distance check below
        final Vec3 where = Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(at));

        // The partner is broken first. Passing true drops the block as an item.
        if (partner != null) level.destroyBlock(partner, true);
        level.destroyBlock(at, true);

        // players within 24 blocks get the message on their action bar
        for (final ServerPlayer player : level.players()) {
            // The check uses squared distances, so the 24-block radius is compared as 576.
            if (player.position().distanceToSqr(where) < 24.0 * 24.0) {
                player.displayClientMessage(Component.translatable("let_it_walk.merging_glue.walker"), true);
            }
        }
    }
}
