package dev.torbevia.mixin.compat;

import dev.torbevia.walker.WalkerFold;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the walker code fold a walker before the physics assembler disassembles its sub-level.
 */
@Mixin(targets = "dev.simulated_team.simulated.content.blocks.physics_assembler.PhysicsAssemblerBlockEntity", remap = false)
public abstract class PhysicsAssemblerMixin {

    /** Runs before every disassembly, handing over the sub-level being disassembled. */
    @Inject(method = "startDisassembling", at = @At("HEAD"), require = 0)
    private void walkers$foldWalker(
            final ServerSubLevel subLevel,
            final ServerLevel serverLevel,
            final SubLevel containingSubLevel,
            final CallbackInfo ci
    ) {
        // Every disassembly is passed through here, walker or not. This hook does not cancel the
        // disassembly.
        WalkerFold.beforeDisassembly(subLevel);
    }
}
