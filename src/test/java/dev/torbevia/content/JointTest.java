/*
 * Checks the leg hinge and swivel joints. It covers a free joint turning toward a casing placed
 * beside it, and sneak-clicks that lock a joint toward its mount side and unlock it again. It also
 * covers the positioner toggling hold-still on arm joints only, mouse-wheel scrolling of the rest
 * angle from the client, and the server's limits on JointPosePayload. Joints are set straight into
 * the level by joint, while casings go through the casing item. Each change is also checked
 * against BuiltLegAssembler.edits, which grows once per change made in these tests and not at all
 * when a request changes nothing.
 */
package dev.torbevia.content;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;

import dev.torbevia.Game;
import dev.torbevia.ModContent;
import dev.torbevia.network.JointPosePayload;
import dev.torbevia.walker.BuiltLegAssembler;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class JointTest {
    private static BlockPos joint(BlockPos pos, boolean swivel, Direction facing) {
        LegJointBlock block = swivel ? ModContent.LEG_SWIVEL.get() : ModContent.LEG_HINGE.get();
        // Set directly with flag 3 and the given facing, bypassing any placement logic.
        Game.LEVEL.setBlock(pos, block.defaultBlockState().setValue(LegJointBlock.FACING, facing), 3);
        return pos;
    }

    private static Direction facing(BlockPos pos) {
        return Game.LEVEL.getBlockState(pos).getValue(LegJointBlock.FACING);
    }

    private static LegJointBlockEntity be(BlockPos pos) {
        return (LegJointBlockEntity) Game.LEVEL.getBlockEntity(pos);
    }

    private static void hold(ItemStack stack, boolean shift) {
        Game.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, stack);
        Game.PLAYER.setShiftKeyDown(shift);
    }

    /** Right-clicks as the player does: the held item first, then the block. */
    private static InteractionResult click(BlockPos pos) {
        BlockState s = Game.LEVEL.getBlockState(pos);
        // The click lands on the block centre, reported as hitting the top face.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        ItemInteractionResult r = s.useItemOn(Game.PLAYER.getMainHandItem(), Game.LEVEL, Game.PLAYER,
                InteractionHand.MAIN_HAND, hit);
        // Mirrors the game's order: the block's item-free use runs only when the item pass defers
        // to it, and every other item result, FAIL included, is reported as CONSUME here.
        return r == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                ? s.useWithoutItem(Game.LEVEL, Game.PLAYER, hit) : InteractionResult.CONSUME;
    }

    /** Places a casing with its item on top of {@code support}. */
    private static void placeCasingOn(BlockPos support) {
        hold(new ItemStack(ModContent.KLAXIUM_CASING_ITEM.get()), false);
        // Placing through the item runs the casing's placement path, which is what turns nearby
        // joints in these tests.
        ModContent.KLAXIUM_CASING_ITEM.get().useOn(new UseOnContext(Game.PLAYER, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(support), Direction.UP, support, false)));
        hold(ItemStack.EMPTY, false);
    }

    @Test
    void aFreeJointTurnsTowardABlockPlacedBesideIt() {
        BlockPos at = Game.area().above(3);
        BlockPos hinge = joint(at, false, Direction.DOWN);
        Game.LEVEL.setBlock(at.east().below(), Blocks.DIAMOND_BLOCK.defaultBlockState(), 3);
        // The casing lands at at.east(), right beside the hinge, which turns from DOWN to EAST.
        placeCasingOn(at.east().below());
        assertEquals(Direction.EAST, facing(hinge));

        // Left alone: a block along the joint's own axis, a joint whose facing target is taken, a joint with a child.
        BlockPos along = joint(at.relative(Direction.NORTH, 4), false, Direction.DOWN);
        Game.LEVEL.setBlock(along.below(2), Blocks.DIAMOND_BLOCK.defaultBlockState(), 3);
        // This casing lands at along.below(), on the joint's own DOWN axis, so the joint stays
        // put.
        placeCasingOn(along.below(2));
        assertEquals(Direction.DOWN, facing(along));

        BlockPos busy = joint(at.relative(Direction.SOUTH, 4), false, Direction.DOWN);
        Game.LEVEL.setBlock(busy.below(), Blocks.DIAMOND_BLOCK.defaultBlockState(), 3);
        // The block under busy already fills its DOWN target, so the casing placed east of it
        // changes nothing.
        Game.LEVEL.setBlock(busy.east().below(), Blocks.DIAMOND_BLOCK.defaultBlockState(), 3);
        placeCasingOn(busy.east().below());
        assertEquals(Direction.DOWN, facing(busy));

        BlockPos linked = joint(at.relative(Direction.WEST, 4), false, Direction.DOWN);
        // A child link, here with a random id, keeps the joint from turning.
        be(linked).setChild(UUID.randomUUID(), new Vec3(0, 0, 1), Direction.UP);
        Game.LEVEL.setBlock(linked.east().below(), Blocks.DIAMOND_BLOCK.defaultBlockState(), 3);
        placeCasingOn(linked.east().below());
        assertEquals(Direction.DOWN, facing(linked));
        // The call returns how many joints turned; a position of air turns none.
        assertEquals(0, JointPlacement.turnJointsTowards(Game.LEVEL, at.above(5)), "air turns nothing");
    }

    @Test
    void shiftRightClickLocksAJointToItsMountSideAndAgainUnlocksIt() {
        BlockPos at = Game.area().above(2);
        BlockPos hinge = joint(at, false, Direction.EAST);
        Game.LEVEL.setBlock(at.west(), ModContent.KLAXIUM_CASING.get().defaultBlockState(), 3);
        BlockPos swivel = joint(at.relative(Direction.NORTH, 3), true, Direction.DOWN);
        // Sneaking with an empty hand is what makes a click lock or unlock.
        hold(ItemStack.EMPTY, true);
        // Drains older messages so the later check sees only these three clicks.
        Game.said();
        int edits = BuiltLegAssembler.edits();
        assertEquals(InteractionResult.CONSUME, click(hinge));
        // The hinge faces EAST with the casing on its WEST side, and it locks to WEST.
        assertEquals(Direction.WEST, be(hinge).locked());
        assertEquals(Direction.WEST.get3DDataValue(),
                be(hinge).saveWithFullMetadata(Game.LEVEL.registryAccess()).getByte("lock"));
        click(swivel);
        // The swivel faces DOWN, so it locks UP.
        assertEquals(Direction.UP, be(swivel).locked(), "a swivel locks opposite its facing");
        click(hinge);
        assertNull(be(hinge).locked());
        // Three clicks, three rebuild edits.
        assertEquals(edits + 3, BuiltLegAssembler.edits());
        assertEquals(List.of("let_it_walk.joint.locked[let_it_walk.side.west]",
                "let_it_walk.joint.locked[let_it_walk.side.up]", "let_it_walk.joint.unlocked"), Game.said());
        hold(ItemStack.EMPTY, false);
        Game.PLAYER.messages.clear();
        assertEquals(InteractionResult.PASS, click(hinge), "no shift, no positioner");
    }

    @Test
    void theLegPositionerMakesOnlyArmJointsHoldStill() {
        BlockPos at = Game.area().above(2);
        BlockPos arm = joint(at, false, Direction.DOWN);
        BlockPos leg = joint(at.relative(Direction.EAST, 3), false, Direction.DOWN);
        // Only this joint is marked as part of an arm.
        be(arm).setInArm(true);
        hold(new ItemStack(ModContent.LEG_POSITIONER.get()), false);
        assertEquals(InteractionResult.CONSUME, click(arm));
        assertTrue(be(arm).still());
        assertTrue(be(arm).saveWithFullMetadata(Game.LEVEL.registryAccess()).getBoolean("still"));
        click(arm);
        assertFalse(be(arm).still());
        // The leg joint is not in an arm, so the positioner click passes and leaves it free.
        assertEquals(InteractionResult.PASS, click(leg));
        assertFalse(be(leg).still());
        hold(ItemStack.EMPTY, false);
        assertEquals(InteractionResult.PASS, click(arm));
        assertFalse(be(arm).still());
    }

    @Test
    void scrollingThePositionerOverAJointSetsItsRestAngleOnTheServer() {
        BlockPos at = Game.area().above(1);
        BlockPos hinge = joint(at, false, Direction.DOWN);
        Minecraft mc = Minecraft.getInstance();
        ItemStack positioner = new ItemStack(ModContent.LEG_POSITIONER.get());
        hold(positioner, false);
        // The client player holds its own copy, since the scroll is read on the client.
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, positioner.copy());
        // One tick so both sides have the positioner in hand before scrolling.
        Game.tick(1);
        try {
            mc.hitResult = null;
            // onScroll reports whether the wheel was taken from the hotbar.
            assertFalse(mc.mouseHandler.onScroll(0, 1), "not aimed at a joint: the wheel scrolls the hotbar");
            mc.hitResult = new BlockHitResult(Vec3.atCenterOf(hinge), Direction.UP, hinge, false);
            int edits = BuiltLegAssembler.edits();
            assertTrue(mc.mouseHandler.onScroll(0, 1), "the hotbar scroll is cancelled");
            // One plain scroll step raises the rest offset by 5 on the server.
            assertEquals(5, be(hinge).restOffset());
            InputConstants.setKeyDown(InputConstants.KEY_LCONTROL, true);
            // With left control held a step is 1, so scrolling down takes 5 to 4.
            mc.mouseHandler.onScroll(0, -1);
            assertEquals(4, be(hinge).restOffset());
            // Two scrolls, two rebuild edits.
            assertEquals(edits + 2, BuiltLegAssembler.edits());
            assertEquals(4, be(hinge).saveWithFullMetadata(Game.LEVEL.registryAccess()).getInt("offset"));
        } finally {
            // Resets the control key, crosshair target and both hands even when an assertion
            // fails, so later tests start clean.
            InputConstants.setKeyDown(InputConstants.KEY_LCONTROL, false);
            mc.hitResult = null;
            mc.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            hold(ItemStack.EMPTY, false);
        }
    }

    @Test
    void thePosePayloadIsClampedAndIgnoredWithoutPositionerOrReach() {
        BlockPos at = Game.area().above(1);
        BlockPos hinge = joint(at, false, Direction.DOWN);
        BlockPos far = joint(at.relative(Direction.EAST, 12), false, Direction.DOWN);
        hold(new ItemStack(ModContent.LEG_POSITIONER.get()), false);
        // 40 is asked for, and only 15 is applied.
        PacketDistributor.sendToServer(new JointPosePayload(hinge, 40));
        assertEquals(15, be(hinge).restOffset(), "one step is at most 15");
        // Eight more steps of 15 would reach 135, but the offset stops at 90.
        for (int i = 0; i < 8; i++) PacketDistributor.sendToServer(new JointPosePayload(hinge, 15));
        assertEquals(90, be(hinge).restOffset());
        int edits = BuiltLegAssembler.edits();
        PacketDistributor.sendToServer(new JointPosePayload(hinge, 15));
        // A step that cannot move the offset leaves the edit count as it was.
        assertEquals(edits, BuiltLegAssembler.edits(), "no change, no rebuild");
        // Twelve blocks east is out of reach.
        PacketDistributor.sendToServer(new JointPosePayload(far, 5));
        assertEquals(0, be(far).restOffset(), "out of reach");
        // A pose for the air above the joint names no joint and must simply be ignored.
        PacketDistributor.sendToServer(new JointPosePayload(at.above(), 5));
        hold(ItemStack.EMPTY, false);
        // With an empty hand even a step back down is refused, so the offset stays at 90.
        PacketDistributor.sendToServer(new JointPosePayload(hinge, -5));
        assertEquals(90, be(hinge).restOffset(), "no positioner in hand");
    }
}
