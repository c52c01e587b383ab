package dev.torbevia.walker;

import dev.ryanhcode.sable.Sable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Walker assembly entry point; forwards to {@link BuiltLegAssembler}.
 */
public final class WalkerAssembler {
    private WalkerAssembler() {}

    /** Blocks that are never assembled into a walker. */
    public static final TagKey<Block> NEVER_ASSEMBLE =
            TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("let_it_walk", "never_assemble"));

    /** Assembles a walker at the core, unless the core already belongs to a sublevel. */
    public static Component assemble(ServerLevel level, BlockPos corePos) {
        // A core already inside a sublevel gets a message instead of a second assembly.
        if (Sable.HELPER.getContaining(level, corePos) != null) {
            return Component.translatable("let_it_walk.assembly.already");
        }
        return BuiltLegAssembler.assemble(level, corePos);
    }

    /** Whether a block may become part of a walker: not air, not tagged
     *  {@link #NEVER_ASSEMBLE}, and holding no fluid. */
    public static boolean canAssembleState(BlockState state) {
        // Waterlogged blocks fail the fluid check even when the block itself is allowed.
        return !state.isAir()
                && !state.is(NEVER_ASSEMBLE)
                && state.getFluidState().isEmpty();
    }

    /** Whether a block can be carried: anything but air and liquid blocks. */
    public static boolean canCarry(BlockState state) {
        // Unlike canAssembleState, this tests only for liquid blocks, so waterlogged blocks and
        // tagged blocks can still be carried.
        return !state.isAir() && !(state.getBlock() instanceof LiquidBlock);
    }
}
