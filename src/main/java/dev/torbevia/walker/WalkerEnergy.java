package dev.torbevia.walker;

import dev.torbevia.content.WalkerCoreBlockEntity;

import java.util.List;

/**
 * What running the walker costs: a per-tick load scaled by the hull's weight.
 */
public final class WalkerEnergy {
    public static final double BASE_IMPACT = 4.0;
    /** Mass at which the weight factor is 1. */
    public static final double REFERENCE_MASS = 64.0;
    public static final double MIN_WEIGHT = 0.5;
    public static final double MAX_WEIGHT = 6.0;
    static final double STAND = 1.0;
    static final double PARKED = 0.5;
    static final double TURN = 0.5;
    static final double JUMP = 1.0;
    static final double SUCTION = 1.0;
    static final double SUCTION_HOLD = 1.0;
    static final double HOVER = 3.0;
    static final double FLY = 1.5;

    private WalkerEnergy() {
    }

    /**
     * Weight factor for a mass: the square root of mass over the reference
     * mass, clamped between {@link #MIN_WEIGHT} and {@link #MAX_WEIGHT}.
     */
    public static double weight(double mass) {
        // Negative mass counts as 0, which gives the minimum weight. For example, mass 256 gives a
        // factor of 2 and mass 4096 gives 8, cut to 6.
        return Math.max(MIN_WEIGHT, Math.min(MAX_WEIGHT, Math.sqrt(Math.max(0.0, mass) / REFERENCE_MASS)));
    }

    /**
     * The load for one tick.
     *
     * @param mode    the control bits this tick
     * @param topGear the highest gear available
     */
    public static double load(WalkerCoreBlockEntity be, List<LegRuntime> legs, int mode, int topGear) {
        // In crab mode, sideways input counts as movement. Otherwise it counts as turning, at half
        // the drive cost.
        boolean sideways = (mode & (WalkerBrain.KEY_LEFT | WalkerBrain.KEY_RIGHT)) != 0;
        boolean crab = (mode & WalkerBrain.KEY_CRAB) != 0;
        boolean move = (mode & (WalkerBrain.KEY_FORWARD | WalkerBrain.KEY_BACK)) != 0
            || crab && sideways;
        boolean turn = sideways && !crab || be.mouseTurnTicks > 0;
        // Sprinting while moving costs 1.7 times as much.
        double speed = WalkerBrain.GEAR_SPEED[Math.min(WalkerBrain.gearOf(mode), topGear)]
            * (move && (mode & WalkerBrain.KEY_GALLOP) != 0 ? WalkerBrain.GALLOP_SPEED : 1.0);
        // Sprinting while only turning costs nothing extra, because the 1.7 applies only with
        // move.
        double drive = move ? speed : turn ? TURN * speed : 0.0;

        double m;
        boolean jump = (mode & WalkerBrain.KEY_JUMP) != 0;
        if (be.parked) {
            m = PARKED;
        } else if (be.flying && !be.jetsStopping
            || jump && !be.flying && WalkerFlight.canFly(legs) && WalkerFuel.hasLava(be)) {
            m = HOVER + FLY * drive;
        } else {
            // Climbing adds a cost that grows as the surface tilts away from level.
            m = STAND + drive + (jump ? JUMP : 0.0);
            if (!be.flying && !be.suctionOff && WalkerClimb.canClimb(legs)) {
                // The tilt term 1 - up.y runs from 0 when level to 1 on a wall to 2 when upside
                // down. The climb cost is charged whenever climbing feet are able, even while
                // standing on level ground.
                m += SUCTION + SUCTION_HOLD * Math.max(0.0, Math.min(2.0, 1.0 - be.surfaceUp.y));
            }
        }
        return weight(be.totalMass) * m;
    }

}
