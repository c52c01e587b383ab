package dev.torbevia.walker;

import dev.torbevia.content.WalkerCoreBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.core.JointChain;
import dev.torbevia.network.WalkerControlPayload;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * One limb moved by hand. While the pilot holds 1 to 4, that limb leaves walking: its aim moves
 * with the mouse counts, up and down and forward and back, within the limb's reach, and its hand
 * eases after the aim and is the limb's {@link LegRuntime#manualFoot}. Let go, it walks again.
 */
public final class WalkerLimbs {
    /** How far one mouse count moves the aim, as a share of the limb's reach. */
    static final double COUNT = 0.01;
    /** The hand's top speed per tick, as a share of the limb's reach. */
    static final double HAND_SPEED = 0.06;
    /** The most the hand's motion may change in a tick, as a share of the limb's reach. */
    static final double HAND_ACCEL = 0.015;
    /** The aim stays within this share of the reach from the limb's first joint. */
    static final double REACH_USE = 0.95;

    private WalkerLimbs() {
    }

    /** A point that follows its goal with capped speed and capped change of speed, in plot space. */
    public static final class Track {
        public Vec3 at;
        /** Motion per tick. */
        public Vec3 velocity = Vec3.ZERO;

        public Track(Vec3 at) {
            this.at = at;
        }

        /** One tick toward {@code goal}, slowing in time to stop there; returns the new position. */
        public Vec3 follow(Vec3 goal, double maxSpeed, double maxAccel) {
            Vec3 to = goal.subtract(at);
            double d = to.length();
            // The fastest speed from which it can still stop at the goal, and no more than the
            // distance left.
            double speed = Math.min(Math.min(maxSpeed, d), Math.sqrt(2 * maxAccel * d));
            // Within 1e-9 of the goal it wants no motion, avoiding a division by near zero.
            Vec3 want = d > 1e-9 ? to.scale(speed / d) : Vec3.ZERO;
            Vec3 change = want.subtract(velocity);
            double c = change.length();
            // The velocity changes by at most maxAccel per tick, turning included.
            if (c > maxAccel) change = change.scale(maxAccel / c);
            velocity = velocity.add(change);
            at = at.add(velocity);
            return at;
        }
    }

    /**
     * Limb {@code n}, counted from 1 as the hotbar keys are: the arms first, then the walking legs
     * from the front; left before right where two stand level. Null when there is none.
     */
    @Nullable
    public static LegRuntime limb(WalkerCoreBlockEntity be, int n) {
        if (n < 1 || n > be.legs.size()) return null;
        Direction facing = be.getBlockState().getValue(WalkerCoreBlock.FACING);
        List<LegRuntime> limbs = new ArrayList<>(be.legs);
        // Arms sort first because false sorts before true. Then the first pivot furthest forward
        // comes first; facing south, z 3 comes before z −1. Then lower side comes first.
        limbs.sort(Comparator.comparing((LegRuntime l) -> !l.arm)
                .thenComparingDouble(l -> -(l.built.restPivots[0][0] * facing.getStepX()
                        + l.built.restPivots[0][2] * facing.getStepZ()))
                .thenComparingInt(l -> l.side));
        // Sorts a copy, so the order of be.legs is unchanged; the sort runs on every call.
        return limbs.get(n - 1);
    }

    /**
     * Moves the held limb's hand by the mouse counts that came in since the last look, and lets go
     * of every other limb. A limb is held while its key is, with fresh input and the walker not
     * parked.
     */
    public static void update(WalkerCoreBlockEntity be, Pose3dc framePose, BlockPos core) {
        long now = be.getLevel() == null ? 0 : be.getLevel().getGameTime();
        // A limb is held only with input at most 10 ticks old; older input lets go. Without a
        // level the time counts as 0.
        LegRuntime held = be.manualLimb > 0 && !be.parked && now - be.lastInputTime <= 10
                ? limb(be, be.manualLimb) : null;
        for (LegRuntime leg : be.legs) {
            // Every other hand is let go before the held one moves.
            if (leg != held && leg.manualHand != null) letGo(leg);
        }
        if (held == null) return;

        // An arm uses its own chain when it has one, with the built angles.
        JointChain chain = held.arm && held.armChain != null ? held.armChain : held.built.chain;
        double reach = chain.reach();
        Vec3 corner = Vec3.atLowerCornerOf(core);
        // The pose is core-local; adding the core's corner puts it in plot space.
        double[][] pose = chain.forward(held.built.angles, null);
        double[] root = pose[0];
        if (held.manualHand == null) {
            // Taken: the hand starts where the limb's end is, and a leg's aim lifts it off its
            // foothold by a step. The pilot's counts start from zero with the new limb.
            double[] end = pose[pose.length - 1];
            Vec3 at = corner.add(end[0], end[1], end[2]);
            held.manualHand = new Track(at);
            // An arm's aim starts at its hand; a leg's starts one step height above its foot.
            held.manualAim = new Track(held.arm ? at : at.add(0, held.gait().stepHeight(), 0));
            be.limbSeenUp = 0;
            be.limbSeenFwd = 0;
        }
        // The seen counts are updated right after, so each count is used once.
        int up = WalkerControlPayload.countsMoved(be.manualUp, be.limbSeenUp);
        int fwd = WalkerControlPayload.countsMoved(be.manualFwd, be.limbSeenFwd);
        be.limbSeenUp = be.manualUp;
        be.limbSeenFwd = be.manualFwd;

        Direction facing = be.getBlockState().getValue(WalkerCoreBlock.FACING);
        // Example: reach 4 gives 0.04 per count, so 5 forward and −2 up move 0.2 forward and 0.08
        // down.
        Vec3 move = Vec3.atLowerCornerOf(facing.getNormal()).scale(fwd).add(0, up, 0).scale(COUNT * reach);
        // A limb without a swivel only bends in its plane, so the aim moves in that plane.
        Vec3 normal = held.built.planeNormal;
        if (!held.built.hasSwivel && normal.lengthSqr() > 1e-9) {
            Vec3 n = normal.normalize();
            // Drops the part of the motion along the plane normal.
            move = move.subtract(n.scale(move.dot(n)));
        }
        Vec3 aim = held.manualAim.at.add(move);
        Vec3 base = corner.add(root[0], root[1], root[2]);
        Vec3 out = aim.subtract(base);
        // Example: with reach 4, an aim 5 from the root is pulled in to 3.8 along the same line.
        if (out.length() > REACH_USE * reach) aim = base.add(out.scale(REACH_USE * reach / out.length()));
        // The aim jumps with no easing; its velocity only records the jump.
        held.manualAim.velocity = aim.subtract(held.manualAim.at);
        held.manualAim.at = aim;

        // Example: reach 4 gives the hand 0.24 per tick at most, changing by up to 0.06 per tick.
        held.manualFoot = held.manualHand.follow(aim, HAND_SPEED * reach, HAND_ACCEL * reach);
        // The held limb stands on nothing: walking leaves it to the hand until it is let go.
        held.state = LegRuntime.State.STANCE;
        held.grounded = false;
        // The anchor is the hand's plot-space position placed in the world through the frame's
        // pose.
        held.anchor = framePose.transformPosition(held.manualFoot);
    }

    /** Lets go of a limb: a leg goes back to stance, not standing yet, and walking plants it again. */
    private static void letGo(LegRuntime leg) {
        // All three are cleared together; update treats a limb with a hand as held.
        leg.manualFoot = null;
        leg.manualAim = null;
        leg.manualHand = null;
        leg.state = LegRuntime.State.STANCE;
        leg.grounded = false;
    }
}
