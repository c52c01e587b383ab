// Stand-in for Sable's MassData: only what the mod calls.
package dev.ryanhcode.sable.api.physics.mass;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Mass, centre of mass (plot coordinates) and inertia tensor (plot axes, about the centre of
 * mass) of the blocks in a sub-level's plot, each block a uniform unit cube of
 * {@link #BLOCK_MASS}. Worked out again when blocks have moved or the game time has changed.
 */
public class MassData {
    /** Mass of one block (stand-in rule: every non-air block weighs 1). */
    public static ToDoubleFunction<BlockState> BLOCK_MASS = state -> 1.0;

    private static long moves;

    private final SubLevel owner;
    private long stampTime = Long.MIN_VALUE;
    private long stampMoves = -1;
    private double mass;
    private final Vector3d com = new Vector3d();
    private final Matrix3d inertia = new Matrix3d().zero();

    public MassData(SubLevel owner) {
        this.owner = owner;
    }

    /** Called when blocks are moved between plots, so every mass is worked out again. */
    public static void blocksChanged() {
        moves++;
    }

    public double getMass() {
        update();
        return mass;
    }

    public boolean isInvalid() {
        update();
        return !(mass > 0) || !Double.isFinite(mass);
    }

    public @Nullable Vector3dc getCenterOfMass() {
        update();
        return mass > 0 ? com : null;
    }

    public Matrix3dc getInertiaTensor() {
        update();
        return inertia;
    }

    private void update() {
        Level level = owner.getLevel();
        long time = level.getGameTime();
        if (time == stampTime && moves == stampMoves) {
            return;
        }
        stampTime = time;
        stampMoves = moves;
        BoundingBox3ic box = owner.getPlot().getBoundingBox();
        double m = 0, sx = 0, sy = 0, sz = 0;
        // second moments about the plot origin
        double xx = 0, yy = 0, zz = 0, xy = 0, xz = 0, yz = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    BlockState state = level.getBlockState(p.set(x, y, z));
                    if (state.isAir()) {
                        continue;
                    }
                    double bm = BLOCK_MASS.applyAsDouble(state);
                    double cx = x + 0.5, cy = y + 0.5, cz = z + 0.5;
                    m += bm;
                    sx += bm * cx;
                    sy += bm * cy;
                    sz += bm * cz;
                    xx += bm * cx * cx;
                    yy += bm * cy * cy;
                    zz += bm * cz * cz;
                    xy += bm * cx * cy;
                    xz += bm * cx * cz;
                    yz += bm * cy * cz;
                }
            }
        }
        mass = m;
        if (m <= 0) {
            com.set(0);
            inertia.zero();
            return;
        }
        com.set(sx / m, sy / m, sz / m);
        // second moments about the centre of mass
        double cxx = xx - m * com.x * com.x, cyy = yy - m * com.y * com.y, czz = zz - m * com.z * com.z;
        double cxy = xy - m * com.x * com.y, cxz = xz - m * com.x * com.z, cyz = yz - m * com.y * com.z;
        // each unit cube adds m/6 about every axis
        double cube = m / 6.0;
        inertia.set(
                cyy + czz + cube, -cxy, -cxz,
                -cxy, cxx + czz + cube, -cyz,
                -cxz, -cyz, cxx + cyy + cube);
    }
}
