package dev.torbevia.walker;

import dev.torbevia.Game;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** A demo walker built on a fresh area facing south and assembled, for the walker, piloting and client tests. */
public record Walkers(WalkerCoreBlockEntity core, ServerSubLevel hull) {
    /** Builds the demo, lets {@code before} add blocks (given the core's world position), assembles it and ticks it in. */
    public static Walkers build(DemoWalkers.Type type, Consumer<BlockPos> before) {
        BlockPos at = Game.area();
        BlockPos corePos = DemoWalkers.place(Game.LEVEL, at, Direction.SOUTH, type, at.getY());
        // Runs before assembly, so the blocks it adds join the hull.
        before.accept(corePos);
        // Snapshot of sub-levels, so coreSince finds the one assembly adds.
        Set<SubLevel> had = AssemblyKit.subLevels();
        WalkerAssembler.assemble(Game.LEVEL, corePos);
        Game.tick(5);
        WalkerCoreBlockEntity core = AssemblyKit.coreSince(had);
        if (core == null) throw new AssertionError("the walker did not assemble");
        return new Walkers(core, AssemblyKit.hullOf(core));
    }

    /** The pilot holds {@code keys} (gear 1 added) for one tick. */
    void hold(int keys) {
        // Shift binds tighter than |: keys | (1 << GEAR_SHIFT), gear 1 on top of the keys.
        core.receiveInput(keys | 1 << WalkerBrain.GEAR_SHIFT, Game.LEVEL.getGameTime());
        Game.tick(1);
    }
}
