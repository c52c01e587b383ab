// Stand-in for Simulated's Physics Assembler block: used on a sub-level, it disassembles that sub-level.
package dev.simulated_team.simulated.content.blocks.physics_assembler;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class PhysicsAssemblerBlock extends Block implements EntityBlock {
    public PhysicsAssemblerBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PhysicsAssemblerBlockEntity(pos, state);
    }

    /** On a sub-level, a click disassembles the sub-level into what holds its pose (the world, or another sub-level). */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level instanceof ServerLevel server && Sable.HELPER.getContaining(level, pos) instanceof ServerSubLevel sub
                && level.getBlockEntity(pos) instanceof PhysicsAssemblerBlockEntity assembler) {
            var at = sub.logicalPose().position();
            assembler.startDisassembling(sub, server, Sable.HELPER.getContaining(level, BlockPos.containing(at.x(), at.y(), at.z())));
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }
}
