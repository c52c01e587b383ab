/*
 * Tests grabbing with spiked jet mounts on an assembled spider facing south. mount() places a
 * south-facing mount in the hull's plot or in the world, optionally with stone just in front of
 * its nozzle. The grab key, or WalkerGrab.take directly, makes a spiked hull mount facing a block
 * weld the hull to the world with a fixed constraint in the level's Rapier pipeline; a second
 * press, or fitting another attachment, removes it.
 */
package dev.torbevia.walker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torbevia.Game;
import dev.torbevia.ModContent;
import dev.torbevia.content.JetMountBlock;
import dev.torbevia.content.JetMountBlockEntity;
import dev.torbevia.content.JetMountBlockEntity.Attachment;
import dev.torbevia.demo.DemoWalkers;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class WalkerGrabTest {
    static RapierPhysicsPipeline pipeline() {
        // The cast holds only while the level's pipeline is Rapier's; tests read it to see which
        // constraints are live.
        return (RapierPhysicsPipeline) SubLevelContainer.getContainer(Game.LEVEL).physicsSystem().getPipeline();
    }

    /** A south-facing mount at {@code pos} (plot or world) with the attachment; stone put before its claws if asked. */
    static JetMountBlockEntity mount(Walkers w, BlockPos pos, Attachment attachment, boolean stone) {
        Game.LEVEL.setBlock(pos, ModContent.JET_MOUNT.get().defaultBlockState().setValue(JetMountBlock.FACING, Direction.SOUTH), 3);
        JetMountBlockEntity m = (JetMountBlockEntity) Game.LEVEL.getBlockEntity(pos);
        m.setAttachment(attachment);
        if (stone) {
            // Positions with x above 10,000,000 are taken as the hull's plot, so nozzle point and
            // axis are moved into world space by the hull's pose.
            boolean onHull = pos.getX() > 10_000_000;
            Vec3 claws = onHull ? w.hull().logicalPose().transformPosition(m.nozzlePlot()) : m.nozzlePlot();
            Vec3 out = onHull ? w.hull().logicalPose().transformNormal(m.nozzleAxis()) : m.nozzleAxis();
            // The stone goes 0.6 blocks out along the nozzle axis from the claws, the block just
            // in front of them.
            Game.LEVEL.setBlock(BlockPos.containing(claws.add(out.scale(0.6))), Blocks.STONE.defaultBlockState(), 3);
        }
        return m;
    }

    @Test
    void grabKeyMakesASpikedMountFacingABlockTakeHoldAndTheNextPressLetsGo() {
        Walkers w = Walkers.build(DemoWalkers.Type.BUILT_SPIDER, core -> {});
        // The core's position lies in the hull's plot, so mounts placed from it are on the hull.
        BlockPos front = w.core().getBlockPos().below().relative(Direction.SOUTH, 7);
        JetMountBlockEntity holder = mount(w, front, Attachment.SPIKE, true);
        JetMountBlockEntity idle = mount(w, front.east(3), Attachment.SPIKE, false);
        // A tick with no keys first, so the grab key that follows is a new press.
        w.hold(0);
        // Held for three ticks, the key counts once.
        for (int t = 0; t < 3; t++) w.hold(WalkerBrain.KEY_GRAB);
        // Only the mount with stone before it grips; the other, on the same hull, takes nothing.
        assertTrue(holder.gripping());
        assertFalse(idle.gripping());
        PhysicsConstraintHandle weld = holder.grab;
        assertTrue(pipeline().constraints().contains(weld));
        assertSame(w.hull(), weld.bodyA());
        // bodyA is the hull, and bodyB null means the world.
        assertNull(weld.bodyB());
        // The hull is welded at the claws, to the world point where they are now.
        FixedConstraintConfiguration fixed = (FixedConstraintConfiguration) weld.configuration();
        Vec3 claws = w.hull().logicalPose().transformPosition(holder.nozzlePlot());
        // pos2 is the world anchor, matching where the claws were at the grab.
        assertEquals(0, claws.distanceTo(new Vec3(fixed.pos2().x(), fixed.pos2().y(), fixed.pos2().z())), 1e-6);

        w.hold(0);
        // Released, then pressed once more: this press lets go, removes the constraint and clears
        // grab.
        w.hold(WalkerBrain.KEY_GRAB);
        assertFalse(holder.gripping());
        assertNull(holder.grab);
        assertFalse(pipeline().constraints().contains(weld));
    }

    @Test
    void mountsWithoutASpikeOrOffABodyTakeNothingAndFittingAnotherPartLetsGo() {
        Walkers w = Walkers.build(DemoWalkers.Type.BUILT_SPIDER, core -> {});
        BlockPos front = w.core().getBlockPos().below().relative(Direction.SOUTH, 7);
        // A jet, even facing stone, cannot take hold.
        assertFalse(WalkerGrab.take(Game.LEVEL, mount(w, front, Attachment.JET, true)));
        // A spiked mount standing in the world, beside the walker, is no body to hold.
        BlockPos ground = BlockPos.containing(w.hull().logicalPose().transformPosition(Vec3.atCenterOf(front))).west(10);
        assertFalse(WalkerGrab.take(Game.LEVEL, mount(w, ground, Attachment.SPIKE, true)));

        JetMountBlockEntity spike = mount(w, front.east(3), Attachment.SPIKE, true);
        assertTrue(WalkerGrab.take(Game.LEVEL, spike));
        PhysicsConstraintHandle weld = spike.grab;
        // Fitting a jet onto a gripping spike ends the grip and invalidates the old weld.
        spike.setAttachment(Attachment.JET);
        assertFalse(spike.gripping());
        assertFalse(weld.isValid());
    }
}
