// Stand-in for Simulated's MergingGlueBlockEntity, from the mod's mixin on it: a glue pair merges the lighter of its two bodies into the heavier.
package dev.simulated_team.simulated.content.blocks.merging_glue;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.Simulated;
import dev.simulated_team.simulated.content.blocks.physics_assembler.PhysicsAssemblerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class MergingGlueBlockEntity extends BlockEntity {
    /** The other glue block of the pair; null while unpaired. */
    private @Nullable BlockPos partnerPosition;
    private boolean controller;

    public MergingGlueBlockEntity(BlockPos pos, BlockState state) {
        super(Simulated.MERGING_GLUE_BE.get(), pos, state);
    }

    /** Pairs this glue with another, this one controlling the pair. */
    public void pairWith(MergingGlueBlockEntity partner) {
        partnerPosition = partner.getBlockPos();
        controller = true;
        partner.partnerPosition = getBlockPos();
        partner.controller = false;
    }

    public boolean isController() {
        return controller;
    }

    /** The controller of a pair whose ends sit on two bodies merges the lighter body into the heavier. */
    public void tick() {
        if (!controller || partnerPosition == null || !(level.getBlockEntity(partnerPosition) instanceof MergingGlueBlockEntity partner)) return;
        if (!(Sable.HELPER.getContaining(level, worldPosition) instanceof ServerSubLevel mine)
                || !(Sable.HELPER.getContaining(level, partnerPosition) instanceof ServerSubLevel theirs) || mine == theirs) return;
        // The bodies merge unturned: the Sable stand-in moves blocks without rotation.
        if (mine.getMassTracker().getMass() <= theirs.getMassTracker().getMass()) disassembleToPartner(Rotation.NONE);
        else partner.disassembleToPartner(Rotation.NONE);
    }

    /** Moves every block of this glue's body into its partner's body, where they stand, and removes the emptied body. */
    public void disassembleToPartner(Rotation rotation) {
        ServerLevel server = (ServerLevel) level;
        PhysicsAssemblerBlockEntity.moveOut(server, (ServerSubLevel) Sable.HELPER.getContaining(server, worldPosition),
                Sable.HELPER.getContaining(server, partnerPosition), worldPosition, rotation);
    }
}
