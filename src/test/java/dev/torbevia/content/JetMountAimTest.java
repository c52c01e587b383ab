/*
 * Exercises aiming a jet mount's engine with the leg positioner on both sides. It covers the
 * client drag that turns mouse movement into aim steps while use is held, the server's checks on
 * JetMountAimPayload, and the outline the client draws over mounts. The helpers put the same item
 * in the server player's and the client player's hand so both sides see it. They also tick once
 * after server changes so the client copy catches up. putDown resets hands, the use key, the
 * crosshair target and any screen after each test, so no drag or outline carries into the next.
 */
package dev.torbevia.content;

import static dev.torbevia.content.JetMountTest.click;
import static dev.torbevia.content.JetMountTest.hit;
import static dev.torbevia.content.JetMountTest.mount;
import static dev.torbevia.content.JetMountTest.placeMount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torbevia.Game;
import dev.torbevia.ModContent;
import dev.torbevia.client.MountOutlineClient;
import dev.torbevia.network.JetMountAimPayload;

import java.util.List;

import net.createmod.catnip.outliner.Outliner;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class JetMountAimTest {
    static final Minecraft MC = Minecraft.getInstance();

    @AfterEach
    void putDown() {
        Game.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        MC.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        MC.options.keyUse.setDown(false);
        MC.hitResult = null;
        MC.setScreen(null);
        // The tick lets the emptied hands and released key take effect before the next test.
        Game.tick(1);
    }

    /** A mount with the given attachment on the server, which the client hears of on its next tick. */
    static BlockPos mountOnBothSides(BlockPos floor, JetMountBlockEntity.Attachment attachment) {
        BlockPos pos = placeMount(floor, Direction.UP);
        mount(pos).setAttachment(attachment);
        Game.tick(1);
        return pos;
    }

    static void hold(ItemStack stack) {
        // Each hand gets its own copy, so the two players never share one stack.
        Game.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, stack.copy());
        MC.player.setItemInHand(InteractionHand.MAIN_HAND, stack.copy());
    }

    static void aim(BlockPos pos, int yaw, int pitch) {
        // The assertions read the mount right after sending, so the payload is handled by the time
        // this returns.
        PacketDistributor.sendToServer(new JetMountAimPayload(pos, yaw, pitch));
    }

    static List<Integer> aimOf(BlockPos pos) {
        // Yaw first, then pitch, so one assertEquals covers both.
        return List.of(mount(pos).yaw(), mount(pos).pitch());
    }

    @Test
    void draggingTheMouseWithUseHeldOnAMountWithThePositionerTurnsItsEngine() {
        BlockPos pos = mountOnBothSides(Game.area().below(), JetMountBlockEntity.Attachment.JET);
        hold(new ItemStack(ModContent.LEG_POSITIONER.get()));
        MC.hitResult = hit(pos, Direction.UP);
        MC.mouseHandler.turnPlayer();
        MC.options.keyUse.setDown(true);
        // One tick with use held over the mount starts the drag, and the player is told the
        // current aim, here yaw 0 and pitch 0.
        Game.tick(1);
        assertTrue(MC.player.messages.stream().map(Component::getString).anyMatch("let_it_walk.jet_mount.aim[0, 0]"::equals));
        // Use is swallowed on the mount, so the positioner does nothing else there.
        var use = new InputEvent.InteractionKeyMappingTriggered(1, MC.options.keyUse, InteractionHand.MAIN_HAND);
        NeoForge.EVENT_BUS.post(use);
        assertTrue(use.isCanceled());
        assertFalse(use.shouldSwingHand());
        // 95 px right and 45 px down: two steps right (yaw down), one step down (pitch up); the camera stays.
        MC.mouseHandler.onMove(MC.mouseHandler.xpos() + 95, MC.mouseHandler.ypos() + 45);
        CalculatePlayerTurnEvent turn = MC.mouseHandler.turnPlayer();
        assertEquals(List.of(-30, 15), aimOf(pos));
        // A negative mouse sensitivity on the turn event is how the held camera shows here.
        assertTrue(turn.getMouseSensitivity() < 0);
        // The drag keeps the mount while the crosshair leaves it; the 15 px left over count.
        MC.hitResult = BlockHitResult.miss(Vec3.ZERO, Direction.UP, BlockPos.ZERO);
        // The 15 px kept from before plus these 25 make 40, one more step right, so yaw goes from
        // -30 to -45.
        MC.mouseHandler.onMove(MC.mouseHandler.xpos() + 25, MC.mouseHandler.ypos());
        MC.mouseHandler.turnPlayer();
        assertEquals(List.of(-45, 15), aimOf(pos));
        // Letting go of use ends the drag.
        MC.options.keyUse.setDown(false);
        // The tick lets the released key end the drag before the mouse moves again.
        Game.tick(1);
        MC.mouseHandler.onMove(MC.mouseHandler.xpos() + 200, MC.mouseHandler.ypos());
        // With the drag over, the turn has a positive sensitivity again and 200 px leave the aim
        // at -45, 15.
        assertTrue(MC.mouseHandler.turnPlayer().getMouseSensitivity() > 0);
        assertEquals(List.of(-45, 15), aimOf(pos));
    }

    @Test
    void theServerDropsAimsWithoutThePositionerFromAfarOrOnEmptyMountsAndClampsSteps() {
        BlockPos floor = Game.area().below();
        BlockPos pos = placeMount(floor, Direction.UP);
        hold(new ItemStack(ModContent.LEG_POSITIONER.get()));
        // With the positioner held but nothing fitted, the aim is dropped.
        aim(pos, 1, 1);
        assertEquals(List.of(0, 0), aimOf(pos));
        // click leaves the jet foot in hand, so the next aim is made without the positioner and is
        // dropped.
        click(pos, new ItemStack(ModContent.JET_FOOT_ITEM.get()));
        aim(pos, 1, 1);
        assertEquals(List.of(0, 0), aimOf(pos));
        hold(new ItemStack(ModContent.LEG_POSITIONER.get()));
        // Eleven blocks off along X puts the player out of reach for the next aim.
        Game.PLAYER.setPos(pos.getX() + 11, pos.getY(), pos.getZ());
        aim(pos, 1, 1);
        assertEquals(List.of(0, 0), aimOf(pos));
        Game.PLAYER.setPos(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        // Packets naming the air above the mount and the floor block under it have no mount to
        // turn; they only need to be ignored without error.
        aim(pos.above(), 1, 1);
        aim(floor, 1, 1);
        // Twelve steps at most per packet; the heading wraps past 180, the nodding stops at 90.
        aim(pos, 40, -99);
        // 40 yaw steps are cut to 12, so 12 x 15 = 180; -99 pitch steps are cut to -12, and -180
        // stops at -90.
        assertEquals(List.of(180, -90), aimOf(pos));
        // One more step takes yaw to 195, which wraps to -165, while pitch stays at -90.
        aim(pos, 1, -1);
        assertEquals(List.of(-165, -90), aimOf(pos));
    }

    @Test
    void theMountOutlineShowsEmptyMountsToAFootAndFittedOnesToThePositioner() throws ReflectiveOperationException {
        // OUTLINE is used below as the key into the Outliner, both to clear and to query the mount
        // outline.
        var field = MountOutlineClient.class.getDeclaredField("OUTLINE");
        field.setAccessible(true);
        Object outline = field.get(null);
        BlockPos floor = Game.area().below();
        BlockPos empty = mountOnBothSides(floor, JetMountBlockEntity.Attachment.NONE);
        // Two blocks east leaves a gap, so the two mounts do not join into one row.
        BlockPos fitted = mountOnBothSides(floor.east(2), JetMountBlockEntity.Attachment.SPIKE);
        // A plain stone block gives a looked-at target that is not a mount.
        Game.LEVEL.setBlock(floor.east(4), Blocks.STONE.defaultBlockState(), 3);
        Game.tick(1);
        // Each case lists what is held, what the crosshair is on, whether a screen is open and
        // whether the outline should show.
        record Case(ItemStack held, BlockPos looked, boolean screen, boolean shown) {}
        ItemStack foot = new ItemStack(ModContent.CLIMBING_FOOT_ITEM.get());
        ItemStack positioner = new ItemStack(ModContent.LEG_POSITIONER.get());
        for (Case c : List.of(new Case(foot, empty, false, true), new Case(foot, fitted, false, false),
                new Case(positioner, fitted, false, true), new Case(positioner, empty, false, false),
                new Case(ItemStack.EMPTY, empty, false, false), new Case(foot, floor.east(4), false, false),
                new Case(foot, empty, true, false))) {
            // Cleared first, so a case only sees the outline if this case's runTick shows it
            // again.
            Outliner.getInstance().remove(outline);
            hold(c.held());
            MC.hitResult = hit(c.looked(), Direction.UP);
            // An open screen, in the last case, must hide the outline even over an empty mount
            // with a foot in hand.
            MC.setScreen(c.screen() ? new net.minecraft.client.gui.screens.Screen(Component.empty()) {} : null);
            MC.runTick();
            assertEquals(c.shown(), Outliner.getInstance().isShown(outline), c.toString());
            // A shown outline must carry this exact colour.
            if (c.shown()) assertEquals(0x65686B, Outliner.getInstance().edit(outline).color);
        }
    }
}
