package dev.torbevia.walker;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/**
 * The walker's surface frame. {@code toSurface} turns the surface's "up" into +Y, and {@code frameScale}
 * is the hull's scale; together they map world quantities into the frame the driver works in and back.
 *
 * A mapping and scale can be held for the current thread with {@link #with}, so that
 * {@link #toWorld}/{@link #fromWorld} use them without being passed the mapping.
 */
public final class WalkerFrame {
    private WalkerFrame() {}

    /** The mapping and scale held for the current thread; {@code null} outside {@link #with}. */
    private record Held(Quaterniondc turn, double scale) {}
    /**
     * Only one mapping is held per thread; nested calls to with are not stacked, and the inner
     * one's finally removes the outer mapping too.
     */
    private static final ThreadLocal<Held> CURRENT = new ThreadLocal<>();

    /** The rotation that turns {@code up} into +Y. */
    public static Quaterniond toSurface(Vector3d up) {
        return new Quaterniond().rotationTo(up.x, up.y, up.z, 0, 1, 0);
    }

    /** Runs {@code body} with the given mapping and scale held for the current thread. */
    public static void with(Quaterniondc toSurface, double scale, Runnable body) {
        CURRENT.set(new Held(toSurface, scale));
        try {
            body.run();
        } finally {
            // Removed in finally so an exception in body cannot leave a stale mapping for later
            // work on this thread.
            CURRENT.remove();
        }
    }

    /** Whether a mapping is currently held. */
    public static boolean held() {
        return CURRENT.get() != null;
    }

    public static boolean isWorld(Quaterniondc q) {
        // A unit quaternion with |w| close to 1 is a rotation near zero; both signs count because
        // q and -q are the same rotation.
        return Math.abs(q.w()) > 0.999999999999;
    }

    /** Identity only if both the rotation is identity and the scale is 1; a scaled hull that has not
     * tipped over is not the world frame. */
    public static boolean isWorld(Quaterniondc q, double scale) {
        return isWorld(q) && Math.abs(scale - 1) < 1e-9;
    }

    /** The scale a pose has, falling back to 1 for non-finite or near-zero values. */
    public static double scaleOf(Pose3dc pose) {
        double s = pose.scale().x();
        // Only the x component is read, so the scale is treated as uniform.
        return Double.isFinite(s) && s > 1e-3 ? s : 1;
    }

    // ── Held mapping ────────────────────────────────────────────────────────────────────────────────
    //
    // Points are turned and scaled, directions only turned. Without a held mapping these return their
    // input unchanged.

    public static Vec3 toWorld(Vec3 point) {
        Held h = CURRENT.get();
        return h == null ? point : turnBack(h.turn, point).scale(h.scale);
    }

    public static Vec3 toWorldDirection(Vec3 direction) {
        Held h = CURRENT.get();
        return h == null ? direction : turnBack(h.turn, direction);
    }

    public static Vec3 fromWorld(Vec3 point) {
        Held h = CURRENT.get();
        // Dividing by the scale inverts toWorld: turned and scaled points come back to the frame.
        return h == null ? point : turn(h.turn, point).scale(1.0 / h.scale);
    }

    public static Vec3 fromWorldDirection(Vec3 direction) {
        Held h = CURRENT.get();
        return h == null ? direction : turn(h.turn, direction);
    }

    // ── Explicit mapping ────────────────────────────────────────────────────────────────────────────

    /** Rotates {@code v} by {@code toSurface}. */
    public static Vec3 turn(Quaterniondc toSurface, Vec3 v) {
        Vector3d r = toSurface.transform(new Vector3d(v.x, v.y, v.z));
        return new Vec3(r.x, r.y, r.z);
    }

    /** The inverse of {@link #turn}. */
    public static Vec3 turnBack(Quaterniondc toSurface, Vec3 v) {
        Vector3d r = toSurface.transformInverse(new Vector3d(v.x, v.y, v.z));
        return new Vec3(r.x, r.y, r.z);
    }

    /** Into the surface frame: turned, then divided by the scale. */
    public static Vec3 intoFrame(Quaterniondc toSurface, double frameScale, Vec3 v) {
        return turn(toSurface, v).scale(1.0 / frameScale);
    }

    /** Out of the surface frame: turned back, then multiplied by the scale. */
    public static Vec3 outOfFrame(Quaterniondc toSurface, double frameScale, Vec3 v) {
        return turnBack(toSurface, v).scale(frameScale);
    }

    /**
     * The pose in the surface frame. Returns {@code world} itself when the mapping is the identity,
     * otherwise a new pose with position and scale divided by {@code frameScale} and the orientation
     * pre-rotated by {@code toSurface}.
     */
    public static Pose3dc pose(Pose3dc world, Quaterniondc toSurface) {
        return pose(world, toSurface, scaleOf(world));
    }

    public static Pose3dc pose(Pose3dc world, Quaterniondc toSurface, double frameScale) {
    	// Returning the same instance avoids an allocation on the common upright, unscaled path;
    	// callers must not assume they get a new pose.
    	if(isWorld(toSurface, frameScale)) return world;
    	// The position is turned about the world origin and not the rotation point, which is
    	// copied unchanged.
    	Vector3d position = toSurface.transform(new Vector3d(world.position())).div(frameScale);
    	Quaterniond orientation = new Quaterniond(toSurface).mul(world.orientation());
    	return new Pose3d(
    		position,
    		orientation,
    		new Vector3d(world.rotationPoint()),
    		new Vector3d(world.scale()).div(frameScale));
    }
}
