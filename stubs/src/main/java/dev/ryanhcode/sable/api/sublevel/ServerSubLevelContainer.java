// Stand-in for Sable's ServerSubLevelContainer: only what the mod calls.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.SubLevelPhysicsSystem;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The server level's sub-levels and their physics system. Plots are laid out on a grid from
 * ({@link #PLOT_BASE}, {@link #PLOT_BASE}), {@link #PLOTS_PER_ROW} along x per row of z, each
 * {@link LevelPlot#SIZE} wide, at every y.
 */
public class ServerSubLevelContainer extends SubLevelContainer {
    public static final int PLOT_BASE = 20_000_000;
    public static final int PLOTS_PER_ROW = 128;

    /** Physics steps per server tick; each step is 1/20 s divided by this. */
    public static int substeps = 1;

    private final ServerLevel level;
    private final SubLevelPhysicsSystem physics = new SubLevelPhysicsSystem();
    private int plots;

    ServerSubLevelContainer(ServerLevel level) {
        super(level);
        this.level = level;
        level.addBlockChangeListener(this::blockChanged);
    }

    /** A block set in a plot becomes part of its sub-level: the plot box grows and masses are worked out again. */
    private void blockChanged(BlockPos pos, BlockState state) {
        if (pos.getX() < PLOT_BASE || pos.getZ() < PLOT_BASE) {
            return;
        }
        SubLevel s = getContaining(pos);
        if (s != null) {
            if (!state.isAir()) {
                s.getPlot().include(pos);
            }
            MassData.blocksChanged();
        }
    }

    public SubLevelPhysicsSystem physicsSystem() {
        return physics;
    }

    /** Makes a new sub-level with an empty plot of its own and adds its body to the pipeline. */
    public ServerSubLevel allocateSubLevel(Pose3d pose) {
        int n = plots++;
        LevelPlot plot = new LevelPlot(PLOT_BASE + (n % PLOTS_PER_ROW) * LevelPlot.SIZE,
                PLOT_BASE + (n / PLOTS_PER_ROW) * LevelPlot.SIZE);
        ServerSubLevel sub = new ServerSubLevel(UUID.randomUUID(), level, plot, pose);
        add(sub);
        physics.getPipeline().addBody(sub);
        return sub;
    }

    /** Removes a sub-level: its body and constraints leave the pipeline and its plot is emptied. */
    public void removeSubLevel(ServerSubLevel subLevel) {
        physics.getPipeline().removeBody(subLevel);
        remove(subLevel);
        BoundingBox3ic box = subLevel.getPlot().getBoundingBox();
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (!level.getBlockState(p).isAir()) {
                        level.removeBlockEntity(p);
                        level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    }
                }
            }
        }
        MassData.blocksChanged();
    }

    /**
     * Stand-in tick, called by the runner once per server tick: calls {@code sable$tick} on every
     * actor block entity in each sub-level's plot, then runs the physics steps, calling
     * {@code sable$physicsTick} of the actors in each step. Nothing is simulated.
     */
    public void tickSubLevels() {
        for (ServerSubLevel sub : serverSubLevels()) {
            for (BlockEntitySubLevelActor actor : actors(sub)) {
                if (!sub.isRemoved()) {
                    actor.sable$tick(sub);
                }
            }
        }
        RapierPhysicsPipeline pipeline = physics.getPipeline();
        double dt = 0.05 / Math.max(1, substeps);
        pipeline.prePhysicsTicks();
        for (int step = 0; step < Math.max(1, substeps); step++) {
            for (ServerSubLevel sub : serverSubLevels()) {
                RigidBodyHandle handle = RigidBodyHandle.of(sub);
                if (handle == null) {
                    continue;
                }
                for (BlockEntitySubLevelActor actor : actors(sub)) {
                    if (!sub.isRemoved()) {
                        actor.sable$physicsTick(sub, handle, dt);
                    }
                }
            }
            pipeline.physicsTick(dt);
        }
        pipeline.postPhysicsTicks();
    }

    private List<ServerSubLevel> serverSubLevels() {
        List<ServerSubLevel> out = new ArrayList<>();
        for (SubLevel s : getAllSubLevels()) {
            if (s instanceof ServerSubLevel ss) {
                out.add(ss);
            }
        }
        return out;
    }

    /** The actor block entities in a sub-level's plot. */
    public List<BlockEntitySubLevelActor> actors(ServerSubLevel sub) {
        List<BlockEntitySubLevelActor> out = new ArrayList<>();
        BoundingBox3ic box = sub.getPlot().getBoundingBox();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    BlockEntity be = level.getBlockEntity(p.set(x, y, z));
                    if (be instanceof BlockEntitySubLevelActor actor && !be.isRemoved()) {
                        out.add(actor);
                    }
                }
            }
        }
        return out;
    }
}
