/*
 * Tests how a walker treats bodies linked to it through the physics pipeline: welded and jointed
 * cargo, a limb welded to the world that becomes a grip, another walker's hull, constraints left
 * on emptied bodies, and leg poses written back after physics. Each test adds constraints through
 * pipeline().addConstraint, then runs one Game.tick so the walker code can notice them before
 * anything is asserted. Cargo is built as one-block stone crates, and walkers come from
 * PilotedWalker.build, so every test starts from its own bodies.
 */
package dev.torbevia.walker;

import static org.junit.jupiter.api.Assertions.*;

import dev.torbevia.Game;
import dev.torbevia.demo.DemoWalkers.Type;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** Cargo, the constraint guard and the leg snap, fed by RapierPipelineMixin as the pipeline adds constraints and runs its ticks. */
class CargoTest {
    /**
     * The Rapier pipeline behind this level's sub-level container; every constraint in these tests
     * is added to it.
     */
    static RapierPhysicsPipeline pipeline() {
        return SubLevelContainer.getContainer(Game.LEVEL).physicsSystem().getPipeline();
    }

    /**
     * Puts one stone block at the position and assembles only that block into its own sub-level,
     * with a one-block bounding box.
     */
    static ServerSubLevel crate(BlockPos at) {
        Game.LEVEL.setBlock(at, Blocks.STONE.defaultBlockState(), 2);
        return SubLevelAssemblyHelper.assembleBlocks(Game.LEVEL, at, List.of(at),
                new BoundingBox3i(at.getX(), at.getY(), at.getZ(), at.getX(), at.getY(), at.getZ()));
    }

    /** A weld, or a generic joint when {@code fixed} is null, added through the pipeline (RapierPipelineMixin notes it). */
    static PhysicsConstraintHandle link(ServerSubLevel a, ServerSubLevel b, FixedConstraintConfiguration fixed) {
        // When no weld configuration is given, a default generic joint is added instead.
        return fixed != null ? pipeline().addConstraint(a, b, fixed) : pipeline().addConstraint(a, b, new GenericConstraintConfiguration());
    }

    @Test
    void weldedCargoRidesWithTheHullJointedCargoFloatsAndAWorldWeldBecomesAGrip() {
        PilotedWalker w = PilotedWalker.build(Type.BUILT_SPIDER);
        // Both crates start 12 blocks above the ground, 3 blocks apart in x.
        ServerSubLevel box = crate(w.ground.offset(0, 12, 0));
        ServerSubLevel loose = crate(w.ground.offset(3, 12, 0));
        // The weld point on the hull is 2 above its rotation point; the crate is welded by its own
        // rotation point.
        Vector3d onHull = new Vector3d(w.sub.logicalPose().rotationPoint()).add(0, 2, 0);
        link(w.sub, box, new FixedConstraintConfiguration(onHull, new Vector3d(box.logicalPose().rotationPoint()), new Quaterniond()));
        link(w.sub, loose, null);
        Game.tick(1);
        assertTrue(WalkerCargo.carries(w.core, box.getUniqueId()));
        assertTrue(WalkerCargo.carries(w.core, loose.getUniqueId()));
        // The constraint whose second body is the welded crate must have contacts turned off.
        assertTrue(pipeline().constraints().stream().anyMatch(c -> c.bodyB() == box && !c.contactsEnabled()),
                "contacts between walker and cargo are off");
        // The hull-local weld point is mapped to world space, and the crate's height must match it
        // within 1e-6.
        var hullAt = w.sub.logicalPose().transformPosition(new net.minecraft.world.phys.Vec3(onHull.x, onHull.y, onHull.z));
        assertEquals(hullAt.y, box.logicalPose().position().y(), 1e-6, "the crate is held where it is welded");
        // Over one tick of 0.05 s, the jointed crate's vertical velocity must change by exactly -g
        // × 0.05; with a gravity y of -10 that would be a rise of 0.5, so gravity is cancelled and
        // nothing else.
        double g = dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData.getGravity(Game.LEVEL).y();
        double vy = RigidBodyHandle.of(loose).getLinearVelocity(new Vector3d()).y;
        Game.tick(1);
        assertEquals(-g * 0.05, RigidBodyHandle.of(loose).getLinearVelocity(new Vector3d()).y - vy, 1e-9,
                "a jointed body only has gravity cancelled");

        // The last segment of the first leg is its shin; welding it to no body, at world point (1,
        // 2, 3), should become that leg's grip.
        LegRuntime leg = w.core.legs.get(0);
        ServerSubLevel shin = (ServerSubLevel) SubLevelContainer.getContainer(Game.LEVEL)
                .getSubLevel(leg.built.segments.get(leg.built.segments.size() - 1));
        PhysicsConstraintHandle weld = pipeline().addConstraint(shin, null,
                new FixedConstraintConfiguration(new Vector3d(shin.logicalPose().rotationPoint()), new Vector3d(1, 2, 3), new Quaterniond()));
        Game.tick(1);
        assertNotNull(leg.grip);
        assertEquals(new net.minecraft.world.phys.Vec3(1, 2, 3), leg.grip.world());
        // After the weld is removed, one tick is enough for the grip to be dropped.
        weld.remove();
        Game.tick(1);
        assertNull(leg.grip, "an invalid weld lets go");
    }

    @Test
    void aGripOnAWalkerTurningOntoAWallHoldsTheLimbWhereItIsWelded() {
        PilotedWalker w = PilotedWalker.build(Type.BUILT_CLIMB_SPIDER);
        // A stone wall 17 wide and 14 high, six blocks north of the ground point, which is the way
        // the walker moves when driven forward.
        for (int x = -8; x <= 8; x++)
            for (int y = 0; y < 14; y++)
                Game.LEVEL.setBlock(w.ground.offset(x, y, -6), Blocks.STONE.defaultBlockState(), 2);
        // Eight ticks forward in gear 1 turn the walker so that its target surface is no longer
        // the world.
        w.drive(WalkerBrain.KEY_FORWARD | FlightTest.GEAR1, 8);
        assertFalse(WalkerFrame.isWorld(w.core.toSurface), "turned toward the wall");
        LegRuntime leg = w.core.legs.get(0);
        ServerSubLevel shin = (ServerSubLevel) SubLevelContainer.getContainer(Game.LEVEL)
                .getSubLevel(leg.built.segments.get(leg.built.segments.size() - 1));
        // The shin's rotation point is welded to its own current world position, so the weld holds
        // the limb exactly where it already is.
        Vector3d plot = new Vector3d(shin.logicalPose().rotationPoint());
        pipeline().addConstraint(shin, null, new FixedConstraintConfiguration(plot,
                shin.logicalPose().transformPosition(plot, new Vector3d()), new Quaterniond()));
        w.drive(0, 1);
        assertNotNull(leg.grip);
        // The angles are copied before one more tick and must not move by more than 1e-3.
        double[] held = leg.built.angles.clone();
        w.drive(0, 1);
        assertArrayEquals(held, leg.built.angles, 1e-3, "the limb stays where the weld holds it");
    }

    @Test
    void anotherWalkersBodyIsNotCarried() {
        PilotedWalker w = PilotedWalker.build(Type.BUILT_SPIDER);
        PilotedWalker other = PilotedWalker.build(Type.BUILT_SPIDER);
        // A weld between the hulls of two walkers must not make either one cargo of the other.
        link(w.sub, other.sub, new FixedConstraintConfiguration(new Vector3d(), new Vector3d(), new Quaterniond()));
        Game.tick(1);
        assertFalse(WalkerCargo.carries(w.core, other.sub.getUniqueId()));
    }

    @Test
    void theGuardTakesConstraintsOffEmptiedBodiesOnly() {
        BlockPos at = Game.area();
        // Two crates, 3 and 5 blocks above the area; toB links them and toWorld links a to no
        // body.
        ServerSubLevel a = crate(at.above(3)), b = crate(at.above(5));
        RapierPhysicsPipeline p = pipeline();
        PhysicsConstraintHandle toB = p.addConstraint(a, b, new FixedConstraintConfiguration(new Vector3d(), new Vector3d(), new Quaterniond()));
        PhysicsConstraintHandle toWorld = p.addConstraint(a, null, new FixedConstraintConfiguration(new Vector3d(), new Vector3d(), new Quaterniond()));
        Game.tick(1);
        assertTrue(toB.isValid() && toWorld.isValid());
        // The block at b's rotation point is b's only block, so setting it to air empties b.
        BlockPos inB = BlockPos.containing(b.logicalPose().rotationPoint().x(), b.logicalPose().rotationPoint().y(), b.logicalPose().rotationPoint().z());
        Game.LEVEL.setBlock(inB, Blocks.AIR.defaultBlockState(), 2);
        Game.tick(1);
        // One tick later the link to the emptied body is invalid and listed among the removed
        // constraints.
        assertFalse(toB.isValid(), "swept by the physics tick");
        assertTrue(p.removedConstraints().contains(toB));
        assertTrue(toWorld.isValid(), "a null side counts as not empty");
        // The world weld is removed here so it does not outlive the test.
        toWorld.remove();
    }

    @Test
    void thePhysicsTicksWriteTheLegPosesBack() {
        PilotedWalker w = PilotedWalker.build(Type.BUILT_SPIDER);
        var container = SubLevelContainer.getContainer(Game.LEVEL);
        for (LegRuntime leg : w.core.legs) {
            for (java.util.UUID id : leg.built.segments) {
                ServerSubLevel seg = (ServerSubLevel) container.getSubLevel(id);
                // Every leg segment must have a pose reported by the physics system, equal in
                // position and orientation to its logical pose.
                var told = container.physicsSystem().updatedPose(seg);
                assertNotNull(told, "written back after the physics ticks");
                assertEquals(seg.logicalPose().position(), told.position());
                assertEquals(seg.logicalPose().orientation(), told.orientation());
            }
        }
    }
}
