package dev.torbevia.core;

import java.util.concurrent.atomic.LongAdder;

/**
 * The kinematic chain of one leg or arm: its joints (hinges and swivels) in chain order, each
 * turning everything after it about its axis, and the foot at the end. Coordinates are core-local,
 * relative to the core block's lower corner; angles are turns away from the as-built pose.
 */
public final class JointChain {
    /** Poses evaluated, summed over every chain; the performance test reports it. */
    public static final LongAdder WORK = new LongAdder();
    /** A swivel turns at most this far either way from the as-built pose, as far as a rest pose may be set. */
    static final double SWIVEL_TURN = Math.PI / 2;

    /**
     * The pivots and foot are the caller's arrays, held without a copy, so changing them later
     * moves the chain.
     */
    private final double[][] pivots, axes;
    private final double[] foot;
    private final boolean[] swivel;
    private final double[] rest;
    /** The length of each link: joint k to joint k + 1, the last one to the foot. */
    private final double[] links;
    private final double reach;

    private JointChain(double[][] pivots, double[][] axes, double[] foot, boolean[] swivel, double[] rest) {
        this.pivots = pivots;
        this.axes = axes;
        this.foot = foot;
        this.swivel = swivel;
        this.rest = rest;
        this.links = new double[pivots.length];
        double sum = 0;
        for (int k = 0; k < pivots.length; k++) {
            // Example: pivots (0,0,0) and (0,2,0) with the foot at (0,2,3) give links 2 and 3, for
            // a reach of 5.
            links[k] = dist(pivots[k], k + 1 < pivots.length ? pivots[k + 1] : foot);
            sum += links[k];
        }
        this.reach = sum;
    }

    /** A leg's chain from its rest geometry; {@code restOffsets} are the angles its preferred pose holds. */
    public static JointChain forLeg(double[][] restPivots, double[][] restAxes, double[] restFoot, boolean[] swivel,
            double[] restOffsets) {
        double[][] axes = new double[restAxes.length][];
        for (int i = 0; i < axes.length; i++) {
            double[] a = restAxes[i];
            double l = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
            // A zero-length axis becomes straight up rather than dividing by zero.
            axes[i] = l == 0 ? new double[] {0, 1, 0} : new double[] {a[0] / l, a[1] / l, a[2] / l};
        }
        // The offsets are copied, so later changes to the caller's array leave the preferred pose
        // as it is.
        return new JointChain(restPivots, axes, restFoot, swivel, restOffsets.clone());
    }

    /** The preferred pose: a fresh array holding the rest offsets. */
    public double[] preferred() {
        return rest.clone();
    }

    /** The full reach from the first joint: the length of every link laid end to end. */
    public double reach() {
        return reach;
    }

    /** The reach from the first joint to {@code point}, given in rest space on link {@code segment}. */
    public double reachTo(int segment, double[] point) {
        double sum = 0;
        // A segment past the last link counts every link.
        for (int k = 0; k < segment && k < links.length; k++) {
            sum += links[k];
        }
        return sum + dist(pivots[Math.min(segment, pivots.length - 1)], point);
    }

    /**
     * The joint pivots then the foot for these angles. Link k turns by the rest-axis rotations of
     * joints 0..k composed in chain order, about its rest pivot. When {@code axesOut} is given, it
     * receives each joint's current axis.
     */
    public double[][] forward(double[] angles, double[][] axesOut) {
        return pose(angles, axesOut, new double[pivots.length][]);
    }

    /** {@link #forward}, also giving the rotation each link holds. */
    private double[][] pose(double[] angles, double[][] axesOut, double[][] turns) {
        WORK.increment();
        int n = pivots.length;
        double[][] pts = new double[n + 1][];
        // The identity rotation, scalar first.
        double[] q = {1, 0, 0, 0};
        pts[0] = pivots[0].clone();
        for (int k = 0; k < n; k++) {
            if (axesOut != null) {
                // The axis is recorded before this joint's own turn: it turns with the joints
                // before it, not with itself.
                axesOut[k] = rotate(q, axes[k]);
            }
            // Composed on the right, so each turn is about the rest axis as the joints before it
            // have carried it.
            q = mul(q, axisAngle(axes[k], angles[k]));
            turns[k] = q;
            double[] next = k + 1 < n ? pivots[k + 1] : foot;
            // Each point adds the turned rest offset to the point before it, so link lengths never
            // change.
            pts[k + 1] = add(pts[k], rotate(q, sub(next, pivots[k])));
        }
        return pts;
    }

    /** Moves the foot toward {@code target} from {@code angles}, in place; returns the distance left. */
    public double solve(double[] target, double[] angles, int iterations) {
        return solvePoint(pivots.length - 1, foot, target, angles, iterations);
    }

    /**
     * Solves from the given angles, then, while the result is outside {@code tolerance}, from other
     * starting bends; keeps the closest. Returns the distance left.
     */
    public double solveRobust(double[] target, double[] angles, int tries, double tolerance) {
        double[] best = angles.clone();
        double err = solve(target, best, 10);
        for (int t = 1; t < tries && err > tolerance; t++) {
            double[] start = rest.clone();
            // Each try bends the hinges the other way round, further each pair of tries.
            double bend = (t % 2 == 0 ? -0.4 : 0.4) * ((t + 1) / 2);
            for (int i = 0; i < start.length; i++) {
                if (!swivel[i]) {
                    // Neighbouring hinges bend opposite ways, giving a zigzag start; swivels keep
                    // their rest angle.
                    start[i] += i % 2 == 0 ? bend : -bend;
                }
            }
            double e = solve(target, start, 10);
            // Only a strictly closer result replaces the best, so ties keep the earlier start.
            if (e < err) {
                err = e;
                best = start;
            }
        }
        // The caller's angles change only here, to the best result.
        System.arraycopy(best, 0, angles, 0, angles.length);
        return err;
    }

    /**
     * Moves {@code pointOnSegment}, given in rest space on link {@code segment}, toward
     * {@code target} by turning the joints up to that link, in place; returns the distance left.
     */
    public double solvePoint(int segment, double[] pointOnSegment, double[] target, double[] angles, int iterations) {
        int last = Math.min(segment, pivots.length - 1);
        double[][] ax = new double[pivots.length][];
        double[][] turns = new double[pivots.length][];
        double[][] pts = pose(angles, ax, turns);
        double err = dist(pointOn(last, pointOnSegment, pts, turns), target);
        // Stops early once the point is within 1e-4 of the target.
        for (int it = 0; it < iterations && err > 1e-4; it++) {
            // Cyclic coordinate descent: each joint, from the tip inward, turns the point toward the target.
            for (int j = last; j >= 0; j--) {
                double[] a = ax[j];
                double[] u = sub(pointOn(last, pointOnSegment, pts, turns), pts[j]), v = sub(target, pts[j]);
                // Both are projected onto the plane across the axis, since the joint can only turn
                // within it.
                u = sub(u, scale(a, dot(u, a)));
                v = sub(v, scale(a, dot(v, a)));
                // Skipped when the point or the target lies on the axis, where no turn angle is
                // defined.
                if (dot(u, u) > 1e-12 && dot(v, v) > 1e-12) {
                    // atan2 of a·(u×v) and u·v is the signed turn from u to v about a, within ±π.
                    angles[j] = limit(j, angles[j] + Math.atan2(dot(a, cross(u, v)), dot(u, v)));
                    // The pose is redone after each joint, so the next joint inward sees the moved
                    // point and its turned axis.
                    pts = pose(angles, ax, turns);
                }
            }
            err = dist(pointOn(last, pointOnSegment, pts, turns), target);
        }
        return err;
    }

    /**
     * Whether {@code target} can be reached within {@code tolerance}, solving on a copy of
     * {@code angles}. Each solve spends one from {@code budget}; once it is spent, only the full
     * reach is checked.
     */
    public boolean reachable(double[] target, double[] angles, double tolerance, int[] budget) {
        // Out of full reach plus tolerance means unreachable, and no budget is spent.
        if (dist(pivots[0], target) > reach + tolerance) {
            return false;
        }
        if (budget[0] <= 0) {
            // Once the budget is spent, a target within the full reach counts as reachable.
            return true;
        }
        budget[0]--;
        // Solves a copy, so the caller's angles are left as they are.
        return solve(target, angles.clone(), 8) <= tolerance;
    }

    /** The share of its usable turn that the most turned swivel is using: 0 as built, 1 at the limit. */
    public double swivelUse(double[] angles) {
        double use = 0;
        for (int i = 0; i < swivel.length; i++) {
            if (swivel[i]) {
                // Example: a swivel turned π/4 either way gives 0.5.
                use = Math.max(use, Math.abs(angles[i]) / SWIVEL_TURN);
            }
        }
        return use;
    }

    public static double dist(double[] a, double[] b) {
        double dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private double limit(int joint, double angle) {
        if (swivel[joint]) {
            return Math.max(-SWIVEL_TURN, Math.min(SWIVEL_TURN, angle));
        }
        // Hinges keep their angle within one turn either way of the preferred pose.
        return rest[joint] + Math.IEEEremainder(angle - rest[joint], 2 * Math.PI);
    }

    /** Where a rest-space point on link {@code segment} is, for the joints and link turns of one pose. */
    private double[] pointOn(int segment, double[] point, double[][] pts, double[][] turns) {
        return add(pts[segment], rotate(turns[segment], sub(point, pivots[segment])));
    }

    private static double[] axisAngle(double[] a, double angle) {
        double s = Math.sin(angle / 2);
        // Gives a unit rotation only for a unit axis, which forLeg ensures.
        return new double[] {Math.cos(angle / 2), a[0] * s, a[1] * s, a[2] * s};
    }

    private static double[] mul(double[] p, double[] q) {
        return new double[] {
                p[0] * q[0] - p[1] * q[1] - p[2] * q[2] - p[3] * q[3],
                p[0] * q[1] + p[1] * q[0] + p[2] * q[3] - p[3] * q[2],
                p[0] * q[2] - p[1] * q[3] + p[2] * q[0] + p[3] * q[1],
                p[0] * q[3] + p[1] * q[2] - p[2] * q[1] + p[3] * q[0]};
    }

    private static double[] rotate(double[] q, double[] v) {
        // q v q*, where the conjugate is the inverse for a unit q.
        double[] r = mul(mul(q, new double[] {0, v[0], v[1], v[2]}), new double[] {q[0], -q[1], -q[2], -q[3]});
        return new double[] {r[1], r[2], r[3]};
    }

    private static double[] add(double[] a, double[] b) {
        return new double[] {a[0] + b[0], a[1] + b[1], a[2] + b[2]};
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double[] scale(double[] a, double s) {
        return new double[] {a[0] * s, a[1] * s, a[2] * s};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }
}
