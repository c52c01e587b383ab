package dev.torbevia.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The support polygon, the horizontal area spanned by the feet that are on the ground. The centre of mass
 * is stable as long as its ground projection sits inside this area.
 */
public final class SupportPolygon {

    private SupportPolygon() {}

    /** Convex hull of foot pads (xz coords). At least 3 non-collinear pads for a true area. */
    public static List<double[]> hull(List<double[]> points) {
        // The input list is copied before sorting, so the caller's list keeps its order.
        List<double[]> pts = new ArrayList<>(points);
        pts.sort(Comparator.comparingDouble((double[] p) -> p[0]).thenComparingDouble(p -> p[1]));
        // Fewer than 3 points are returned sorted but unhulled; duplicates are kept.
        if (pts.size() < 3) return pts;
        // Lower and upper chains together hold at most 2n points.
        double[][] h = new double[pts.size() * 2][];
        int k = 0;
        for (double[] p : pts) {
            while (k >= 2 && cross(h[k - 2], h[k - 1], p) <= 0) k--;
            h[k++] = p;
        }
        // t keeps the finished lower chain from being popped while the upper chain is built.
        for (int i = pts.size() - 2, t = k + 1; i >= 0; i--) {
            double[] p = pts.get(i);
            while (k >= t && cross(h[k - 2], h[k - 1], p) <= 0) k--;
            h[k++] = p;
        }
        // The last point repeats the first, so it is left out.
        List<double[]> out = new ArrayList<>(k - 1);
        for (int i = 0; i < k - 1; i++) out.add(h[i]);
        return out;
    }

    /**
     * Stability margin, signed distance from the point (xz) to the polygon's nearest edge. Positive =
     * inside (stable), negative = outside. With fewer than 3 hull points there is no area, so it returns
     * the negated distance to the nearest pad/segment (<= 0).
     */
    public static double margin(List<double[]> feet, double x, double z) {
        List<double[]> h = hull(feet);
        // With no feet there is no support at all, so any point counts as infinitely unstable.
        if (h.isEmpty()) return Double.NEGATIVE_INFINITY;
        if (h.size() == 1) return -Math.hypot(x - h.get(0)[0], z - h.get(0)[1]);
        if (h.size() == 2) return -segmentDistance(h.get(0), h.get(1), x, z);

        double min = Double.POSITIVE_INFINITY;
        boolean inside = true;
        for (int i = 0; i < h.size(); i++) {
            double[] a = h.get(i);
            double[] b = h.get((i + 1) % h.size());
            // On a counterclockwise hull an inside point is never right of an edge; a point on an
            // edge counts as inside with margin 0.
            if (cross(a, b, new double[]{x, z}) < 0) inside = false;
            min = Math.min(min, segmentDistance(a, b, x, z));
        }
        return inside ? min : -min;
    }

    /** 2D cross product (a-o)x(b-o), >0 counterclockwise; its sign is which side of o->a the point b lies on. */
    private static double cross(double[] o, double[] a, double[] b) {
        return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]);
    }

    /** Distance from point (x, z) to segment a-b on the plane. */
    private static double segmentDistance(double[] a, double[] b, double x, double z) {
        double dx = b[0] - a[0], dz = b[1] - a[1];
        double len2 = dx * dx + dz * dz;
        // A zero-length segment falls back to point distance from a.
        double t = len2 == 0 ? 0 : ((x - a[0]) * dx + (z - a[1]) * dz) / len2;
        // Clamping t keeps the nearest point on the segment, not on its extended line.
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(x - (a[0] + t * dx), z - (a[1] + t * dz));
    }
}
