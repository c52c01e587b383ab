package dev.torbevia.walker;

import dev.torbevia.Game;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Helpers of the assembly and persistence tests: a demo's blocks, a right click, the assembled core. */
final class AssemblyKit {
    private AssemblyKit() {}

    /** Places the demo walker's blocks on a fresh area, facing north (nothing assembled); returns the core. */
    static BlockPos place(DemoWalkers.Type type) {
        BlockPos at = Game.area();
        return DemoWalkers.place(Game.LEVEL, at, Direction.NORTH, type, at.getY());
    }

    /** Right-clicks a block as the player does, with what the player holds in the main hand. */
    static InteractionResult click(BlockPos pos) {
        BlockState s = Game.LEVEL.getBlockState(pos);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        ItemStack held = Game.PLAYER.getMainHandItem();
        ItemInteractionResult r = s.useItemOn(held, Game.LEVEL, Game.PLAYER, InteractionHand.MAIN_HAND, hit);
        // Mirrors the game's own order: the held item is tried first, and only a
        // PASS_TO_DEFAULT_BLOCK_INTERACTION reply falls through to the empty-hand use. Any other
        // item reply maps to CONSUME if it used the action, else PASS.
        return r == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                ? s.useWithoutItem(Game.LEVEL, Game.PLAYER, hit)
                : r.consumesAction() ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    /**
     * Sets both the main-hand item and the sneak state, since click reads both; callers reset
     * shift afterwards so later clicks are not sneaking.
     */
    static void hold(ItemStack stack, boolean shift) {
        Game.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, stack);
        Game.PLAYER.setShiftKeyDown(shift);
    }

    /**
     * A copy, so it keeps the state at this moment while later assemblies add sub-levels; pass it
     * to coreSince or removeSince.
     */
    static Set<SubLevel> subLevels() {
        return new HashSet<>(SubLevelContainer.getContainer(Game.LEVEL).getAllSubLevels());
    }

    /** The walker core in one of the sub-levels made since {@code before}, or null. */
    static WalkerCoreBlockEntity coreSince(Set<SubLevel> before) {
        for (SubLevel s : SubLevelContainer.getContainer(Game.LEVEL).getAllSubLevels()) {
            // Skips sub-levels that existed before and ones already removed. The plot box is
            // scanned inclusive at both ends, and the first core found is returned.
            if (before.contains(s) || s.isRemoved()) continue;
            BoundingBox3ic b = s.getPlot().getBoundingBox();
            for (BlockPos p : BlockPos.betweenClosed(new BlockPos(b.minX(), b.minY(), b.minZ()),
                    new BlockPos(b.maxX(), b.maxY(), b.maxZ()))) {
                if (Game.LEVEL.getBlockEntity(p) instanceof WalkerCoreBlockEntity core) return core;
            }
        }
        return null;
    }

    /** Places and assembles a demo walker at once; returns its core (now in the hull's plot). */
    static WalkerCoreBlockEntity built(DemoWalkers.Type type) {
        BlockPos core = place(type);
        Set<SubLevel> before = subLevels();
        String said = WalkerAssembler.assemble(Game.LEVEL, core).getString();
        // Any reply other than a success key fails the test with the text that was said.
        if (!said.startsWith("let_it_walk.assembly.success")) throw new AssertionError(said);
        return coreSince(before);
    }

    static ServerSubLevel hullOf(WalkerCoreBlockEntity core) {
        return (ServerSubLevel) Sable.HELPER.getContaining(Game.LEVEL, core.getBlockPos());
    }

    /** Takes away the sub-levels made since {@code before} (as Sable removes them), so they stop ticking. */
    static void removeSince(Set<SubLevel> before) {
        var container = SubLevelContainer.getContainer(Game.LEVEL);
        // Iterates a copy because removeSubLevel changes the collection being walked.
        for (SubLevel s : List.copyOf(container.getAllSubLevels())) {
            if (!before.contains(s)) container.removeSubLevel((ServerSubLevel) s);
        }
    }
}
