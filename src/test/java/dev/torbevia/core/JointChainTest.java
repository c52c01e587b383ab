/*
 * Tests JointChain, a chain of rotary joints built by forLeg from pivot points, joint axes, a foot
 * point, swivel flags and rest angles. forward turns a set of angles into joint and foot
 * positions. The solvers change angles in place to bring the foot, or a point on a link, to a
 * target, and return the distance left. reachable spends a caller-held budget of solves, then
 * falls back to a plain reach check. Most cases use two hinges about z hanging straight down, so
 * every result can be worked out by hand.
 */
package dev.torbevia.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JointChainTest {
    /**
     * The hip is at the origin and the knee one block below it. With the foot a block further
     * down, both links are 1 long, giving a reach of 2.
     */
    private static final double[][] PIVOTS = {{0, 0, 0}, {0, -1, 0}};
    private static final double[] FOOT = {0, -2, 0};

    /** Two hinges about z, one block apart, the foot a block below the knee. */
    private static JointChain twoHinges(double... rest) {
        // Neither joint is a swivel. The rest values become the preferred angles.
        return JointChain.forLeg(PIVOTS, new double[][] {{0, 0, 1}, {0, 0, 1}}, FOOT, new boolean[2], rest);
    }

    @Test
    void forwardTurnsEachLinkByTheJointsBeforeIt() {
        JointChain chain = twoHinges(0, 0);
        // A quarter turn of the hip about z swings the whole leg from pointing down to pointing
        // along +x: (0,-1) turns to (1,0), so the knee is at (1,0,0) and the foot at (2,0,0).
        // Passing null skips the axis output.
        double[][] hip = chain.forward(new double[] {Math.PI / 2, 0}, null);
        assertArrayEquals(new double[] {1, 0, 0}, hip[1], 1e-9);
        assertArrayEquals(new double[] {2, 0, 0}, hip[2], 1e-9);
        // Turning only the knee moves only the lower link: the foot's offset (0,-1) from the knee
        // turns to (1,0), so the foot lands at (1,-1,0).
        double[][] knee = chain.forward(new double[] {0, Math.PI / 2}, null);
        assertArrayEquals(new double[] {1, -1, 0}, knee[2], 1e-9);
        assertEquals(2.0, chain.reach(), 1e-9);
        assertEquals(1.5, chain.reachTo(1, new double[] {0, -1.5, 0}), 1e-9);
    }

    @Test
    void axesAfterASwivelTurnWithIt() {
        JointChain chain = JointChain.forLeg(PIVOTS, new double[][] {{0, 1, 0}, {0, 0, 1}}, FOOT,
                new boolean[] {true, false}, new double[2]);
        double[][] axes = new double[2][];
        // At a quarter turn about y, the swivel's own y axis stays put while the knee's z axis is
        // carried to x: (0,0,1) turns to (1,0,0).
        chain.forward(new double[] {Math.PI / 2, 0}, axes);
        assertArrayEquals(new double[] {0, 1, 0}, axes[0], 1e-9);
        assertArrayEquals(new double[] {1, 0, 0}, axes[1], 1e-9);
    }

    @Test
    void solversReachWhatIsInReachAndReportTheRest() {
        JointChain chain = twoHinges(0, 0);
        double[] target = {1, -1, 0};
        // The angles start at the rest pose and are changed in place, which the forward call after
        // the solve confirms.
        double[] angles = chain.preferred();
        assertTrue(chain.solve(target, angles, 20) < 0.05);
        double[][] pts = chain.forward(angles, null);
        assertTrue(JointChain.dist(pts[2], target) < 0.05);

        double[] far = chain.preferred();
        // A target 5 below the hip lies past the reach of 2, so the best the solver can do leaves
        // 5 − 2 = 3.
        assertEquals(3.0, chain.solveRobust(new double[] {0, -5, 0}, far, 6, 0.05), 1e-3);

        // The knee alone, a point on the first link, is put on the target by the hip joint.
        double[] hipOnly = chain.preferred();
        // At rest the knee already sits at (0,-1,0), so the error is near zero. The knee angle
        // stays exactly 0, so only the joint before that link is moved.
        assertTrue(chain.solvePoint(0, new double[] {0, -1, 0}, new double[] {-1, 0, 0}, hipOnly, 10) < 1e-3);
        assertEquals(0.0, hipOnly[1], 0);
    }

    @Test
    void reachableSpendsItsBudgetThenOnlyChecksTheReach() {
        JointChain chain = twoHinges(0, 0);
        // The budget is a one-element array so that reachable can count down an allowance the
        // caller shares across calls.
        int[] budget = {1};
        double[] angles = chain.preferred();
        // A target 3 below is past the reach of 2 and is refused without spending the budget.
        assertFalse(chain.reachable(new double[] {0, -3, 0}, angles, 0.12, budget));
        assertEquals(1, budget[0]);
        // A target in reach uses up the one solve, yet the caller's angles stay 0 and 0.
        assertTrue(chain.reachable(new double[] {1, -1, 0}, angles, 0.12, budget));
        assertEquals(0, budget[0]);
        assertArrayEquals(new double[] {0, 0}, angles, 0);
        // With the budget at 0, a point 0.5 above the hip, within reach, is accepted on distance
        // alone. The global WORK counter does not move, so no solve ran.
        long work = JointChain.WORK.sum();
        assertTrue(chain.reachable(new double[] {0, 0.5, 0}, angles, 0.12, budget));
        assertEquals(work, JointChain.WORK.sum());
    }

    @Test
    void swivelUseIsTheShareOfTheSwivelsTurn() {
        // One swivel about y at the origin, with the foot one block along x and a rest angle of
        // π/6.
        JointChain chain = JointChain.forLeg(new double[][] {{0, 0, 0}}, new double[][] {{0, 1, 0}},
                new double[] {1, 0, 0}, new boolean[] {true}, new double[] {Math.PI / 6});
        // π/6 being a third of the swivel's use means the limit is π/2.
        assertEquals(1.0 / 3, chain.swivelUse(chain.preferred()), 1e-9);
        // A target almost straight behind would need nearly half a turn: the swivel stops at its limit.
        double[] angles = chain.preferred();
        // The foot cannot turn past the limit, so more than 1 of distance remains and swivelUse
        // reads exactly 1.
        assertTrue(chain.solve(new double[] {-1, 0, 0.1}, angles, 20) > 1);
        assertEquals(1.0, chain.swivelUse(angles), 1e-9);
    }
}
