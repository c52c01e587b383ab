/*
 * Tests SupportPolygon, which treats foot pads as 2D points. hull returns the convex hull with
 * inner points and points on an edge left out. margin gives the signed distance from a point to
 * the nearest hull edge: positive inside, negative outside, zero on an edge. Cases cover a square
 * with extra points and the degenerate hulls of zero to three pads.
 */
package dev.torbevia.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SupportPolygonTest {
    /**
     * The four corners of a 2 by 2 square out of order, plus the centre (1,1) and the edge
     * midpoint (1,0), both of which hull must drop.
     */
    private static List<double[]> square() {
        return new ArrayList<>(List.of(new double[] {2, 2}, new double[] {0, 0}, new double[] {2, 0},
                new double[] {1, 1}, new double[] {0, 2}, new double[] {1, 0}));
    }

    @Test
    void hullDropsInnerAndEdgePadsAndLeavesTheCallersOrder() {
        List<double[]> feet = square();
        double[] first = feet.get(0);
        List<double[]> h = SupportPolygon.hull(feet);
        assertEquals(4, h.size());
        for (double[] p : h) {
            assertTrue((p[0] == 0 || p[0] == 2) && (p[1] == 0 || p[1] == 2));
        }
        // hull leaves the caller's list alone: its first entry is still the same array object.
        assertEquals(first, feet.get(0));
    }

    @Test
    void marginIsSignedDistanceToTheNearestEdge() {
        // (1.5,1) is 0.5 inside the edge x = 2, (3,1) is 1 outside it, and (2,1) lies on it.
        assertEquals(0.5, SupportPolygon.margin(square(), 1.5, 1), 1e-9);
        assertEquals(-1.0, SupportPolygon.margin(square(), 3, 1), 1e-9);
        assertEquals(0.0, SupportPolygon.margin(square(), 2, 1), 1e-9);
    }

    @Test
    void fewerThanThreePadsHaveNoArea() {
        // With no pads the margin is negative infinity. One pad gives minus the distance to it: 5
        // for (3,4) from the origin. Two pads give minus the distance to their segment: 1 for
        // (1,1) above the segment from (0,0) to (2,0).
        assertEquals(Double.NEGATIVE_INFINITY, SupportPolygon.margin(List.of(), 0, 0));
        assertEquals(-5.0, SupportPolygon.margin(List.of(new double[] {3, 4}), 0, 0), 1e-9);
        assertEquals(-1.0, SupportPolygon.margin(List.of(new double[] {0, 0}, new double[] {2, 0}), 1, 1), 1e-9);
        // Three pads in a line hull to the segment between the outer two.
        List<double[]> line = List.of(new double[] {0, 0}, new double[] {1, 0}, new double[] {2, 0});
        assertEquals(2, SupportPolygon.hull(line).size());
        // (3,0) lies 1 past the segment's end at (2,0).
        assertEquals(-1.0, SupportPolygon.margin(line, 3, 0), 1e-9);
    }
}
