package dev.torbevia.gametest;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import dev.torbevia.content.WalkerCoreBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.walker.LegRuntime;
import dev.torbevia.walker.TerrainProbe;
import dev.torbevia.walker.WalkerTracker;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Server-side game tests that run a walker inside Minecraft and measure it.
 *
 * <p>How they run: {@code /gametest run let_it_walk.*}.
 */
@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
public final class WalkerGameTests {

    /* ------------------------------------------------------------------ */
    /*  Measurement helpers shared by the tests.                           */
    /* ------------------------------------------------------------------ */

    /** Mean horizontal distance of the grounded feet to the body axis (the gait-span metric). */
    private static double footSpread(WalkerCoreBlockEntity core, Vec3 bodyAxis) {
        double sum = 0;
        int n = 0;
        for (LegRuntime leg : core.legs) {
            if (!leg.grounded) continue;
            sum += Math.hypot(leg.anchor.x - bodyAxis.x, leg.anchor.z - bodyAxis.z);
            n++;
        }
        // With no grounded leg this returns 0 instead of dividing by zero, so 0 can mean either
        // "no feet down" or "feet on the axis".
        return n == 0 ? 0 : sum / n;
    }

    private static int planted(WalkerCoreBlockEntity core) {
        int n = 0;
        // Only legs from walking() are counted, and a leg must be both grounded and in STANCE.
        for (LegRuntime leg : core.walking()) {
            if (leg.grounded && leg.state == LegRuntime.State.STANCE) n++;
        }
        return n;
    }

    /**
     * Chunk range is pad ±40 on X and pad −40 to pad +130 on Z, shifted right by 4 to chunk
     * coordinates. Pass force=false with the same pad to release exactly the chunks that were
     * forced.
     */
    private static void forceChunks(ServerLevel level, BlockPos pad, boolean force) {
        // Force the chunks around the pad, reaching further along +Z.
        for (int cx = (pad.getX() - 40) >> 4; cx <= (pad.getX() + 40) >> 4; cx++) {
            for (int cz = (pad.getZ() - 40) >> 4; cz <= (pad.getZ() + 130) >> 4; cz++) level.setChunkForced(cx, cz, force);
        }
    }

    private static @Nullable SubLevel find(GameTestHelper h, BlockPos pad) {
        // The search box runs from 30 behind the pad to 140 ahead on Z, so a walker that has moved
        // up to that far along +Z is still found.
        BoundingBox3d box = new BoundingBox3d(pad.getX() - 30, pad.getY() - 4, pad.getZ() - 30,
                pad.getX() + 30, pad.getY() + 40, pad.getZ() + 140);
        for (SubLevel s : Sable.HELPER.getAllIntersecting(h.getLevel(), box)) {
            // Returns the first intersecting sub-level that has a tracked core; any others are
            // ignored.
            if (WalkerTracker.coreOf(s) != null) return s;
        }
        return null;
    }

    /**
     * Turns on the creative motor on the core's facing side if it is stopped but has a generated speed set.
     */
    private static void startMotor(ServerLevel level, WalkerCoreBlockEntity core) {
        if (!(level.getBlockEntity(core.getBlockPos().relative(core.getBlockState().getValue(WalkerCoreBlock.FACING)))
                instanceof CreativeMotorBlockEntity motor)) return;
        // The motor is only restarted when it is stopped but has a nonzero speed set; a motor that
        // is already running, or set to 0, is left alone.
        if (motor.getSpeed() == 0 && motor.generatedSpeed.getValue() != 0) motor.updateGeneratedRotation();
    }

    private static @Nullable WalkerCoreBlockEntity core(ServerLevel level, SubLevel sub) {
        BlockPos pos = WalkerTracker.coreOf(sub);
        return pos != null && level.getBlockEntity(pos) instanceof WalkerCoreBlockEntity be ? be : null;
    }

    private static Vec3 position(SubLevel sub) {
        Vector3d p = sub.logicalPose().position();
        return new Vec3(p.x(), p.y(), p.z());
    }

    /** World yaw about +Y taken from the body's own +X. */
    private static double yaw(SubLevel sub) {
        Vector3d x = sub.logicalPose().orientation().transform(new Vector3d(1, 0, 0));
        // Z is negated so that turning from +X toward −Z gives a positive yaw; for example, +X
        // maps to 0 and −Z maps to +π/2.
        return Math.atan2(-x.z, x.x);
    }

    private static double heightAboveGround(ServerLevel level, SubLevel sub) {
        Vec3 c = position(sub);
        TerrainProbe.Ground g = TerrainProbe.down(level, c, 40, sub);
        // If no ground is found within 40 blocks below, the height is reported as 0.
        return g == null ? 0 : c.y - g.point().y;
    }

    /** Radians the body's {@code forward} axis pitches below horizontal. */
    private static double noseDown(SubLevel sub, Direction forward) {
        Vector3d f = sub.logicalPose().orientation()
                .transform(new Vector3d(forward.getStepX(), 0, forward.getStepZ()));
        // The value is clamped to [-1, 1] so that rounding error in the rotated unit vector cannot
        // make asin return NaN.
        return Math.asin(Math.max(-1, Math.min(1, -f.y)));
    }

    /** Radians the body's up axis tilts off vertical. */
    private static double lean(SubLevel sub) {
        Vector3d up = sub.logicalPose().orientation().transform(new Vector3d(0, 1, 0));
        return Math.acos(Math.max(-1, Math.min(1, up.y)));
    }

    /** Wraps an angle into [-PI, PI]. */
    private static double wrap(double a) {
        while (a > Math.PI) a -= Math.PI * 2;
        while (a < -Math.PI) a += Math.PI * 2;
        return a;
    }

    /** Formats a value with two decimals. */
    private static String fmt(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
