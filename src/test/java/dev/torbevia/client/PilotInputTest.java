/*
 * Drives piloting from the client side of the shared game. Each test builds a demo spider, links
 * controls or a remote to it, and takes control as the client player. It then presses keys, moves
 * the mouse or scrolls, and ticks so the input reaches the server's walker core. Assertions read
 * the server core held in core: input bits, latches, lean targets, manual limb and gear. After
 * every test, letGo releases each key mapping and raw key used, stops PilotInput and empties the
 * hand, because that state is static or shared and would carry into the next test. Game.tick
 * advances server and client together, so one tick is usually enough for input to arrive.
 */
package dev.torbevia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;

import dev.ryanhcode.sable.Sable;

import dev.torbevia.Game;
import dev.torbevia.ModContent;
import dev.torbevia.WalkersClientConfig;
import dev.torbevia.content.PilotControlsBlockEntity;
import dev.torbevia.content.PilotControlsItem;
import dev.torbevia.content.RemoteControllerItem;
import dev.torbevia.content.SimpleFacingBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.network.PilotingTest;
import dev.torbevia.walker.WalkerBrain;
import dev.torbevia.walker.WalkerLimbs;
import dev.torbevia.walker.Walkers;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class PilotInputTest {
    private static final Minecraft MC = Minecraft.getInstance();
    /**
     * The server-side core of the walker built by the current test.
     */
    private WalkerCoreBlockEntity core;

    private BlockPos pilot() {
        return pilot(c -> {});
    }

    /** A spider ({@code before} given its core) with pilot controls linked to it beside the player; the client takes them. */
    private BlockPos pilot(Consumer<BlockPos> before) {
        // before receives the core's position before control is taken, so a test can, for example,
        // set the motor speed first.
        core = Walkers.build(DemoWalkers.Type.BUILT_SPIDER, before).core();
        ItemStack item = new ItemStack(ModContent.PILOT_CONTROLS_ITEM.get());
        ((PilotControlsItem) item.getItem()).link(item, core.walkerId());
        // The controls go two blocks east of the player. One tick lets the client see the new
        // block before it is used.
        BlockPos at = PilotingTest.place(item, Game.PLAYER.blockPosition().east(2));
        Game.tick(1);
        // The client player is moved onto the server player's spot so the controls are in reach.
        // Its messages are cleared so told only sees this session.
        MC.player.setPos(Game.PLAYER.getX(), Game.PLAYER.getY(), Game.PLAYER.getZ());
        MC.player.messages.clear();
        // Using the block on the client side is what starts control.
        MC.level.getBlockState(at).useWithoutItem(MC.level, MC.player, PilotingTest.hit(at));
        assertTrue(PilotInput.isActive());
        return at;
    }

    /** The demo's creative motor, in front of the core at {@code core}. */
    private static CreativeMotorBlockEntity motor(BlockPos core) {
        // The motor sits in the block the core faces.
        return (CreativeMotorBlockEntity) Game.LEVEL.getBlockEntity(core.relative(Game.LEVEL.getBlockState(core).getValue(SimpleFacingBlock.FACING)));
    }

    private static List<String> told() {
        List<String> out = MC.player.messages.stream().map(Component::getString).toList();
        MC.player.messages.clear();
        return out;
    }

    private static void key(int glfw, boolean down) {
        InputConstants.setKeyDown(glfw, down);
    }

    @AfterEach
    void letGo() {
        for (KeyMapping k : List.of(MC.options.keyUp, MC.options.keyDown, MC.options.keyLeft, MC.options.keyRight,
                MC.options.keyJump, MC.options.keySprint, MC.options.keyShift, PilotInput.RAISE, PilotInput.LOWER,
                PilotInput.FLIGHT, PilotInput.DASH, PilotInput.GRAB, PilotInput.LEAN, MC.options.keyPlayerList)) {
            k.setDown(false);
        }
        // Raw keys pressed through key(...) are released as well as the mappings above.
        for (int glfw : new int[]{GLFW.GLFW_KEY_Q, GLFW.GLFW_KEY_TAB, GLFW.GLFW_KEY_1}) key(glfw, false);
        PilotInput.stop();
        MC.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void pilotingPlacedControlsSendsHeldForwardToTheLinkedCoreAndHoldsThePlayerStill() {
        pilot();
        MC.options.keyUp.setDown(true);
        Game.tick(1);
        // The low byte holds the movement keys. Bit 1 is forward.
        assertEquals(1, core.input & 0xff);
        // A forward impulse of zero shows the key moves the walker, not the player.
        assertEquals(0, MC.player.input.forwardImpulse);
        assertTrue(told().contains("let_it_walk.controls.active"));
    }

    @Test
    void pilotControlsOnTheWalkersOwnHullWalkItWithWForFortyTicksWithoutLosingControl() {
        core = Walkers.build(DemoWalkers.Type.BUILT_SPIDER, c -> {}).core();
        // The demo places its controls 3 blocks in front of the core, on the walker's own hull.
        BlockPos at = core.getBlockPos().relative(core.getBlockState().getValue(SimpleFacingBlock.FACING), 3);
        assertInstanceOf(PilotControlsBlockEntity.class, MC.level.getBlockEntity(at), "the demo's controls, on the hull");
        // The controls sit in the sub-level, so their centre is projected into world coordinates
        // before both players are moved there.
        Vec3 seat = Sable.HELPER.projectOutOfSubLevel(Game.LEVEL, Vec3.atCenterOf(at));
        MC.player.setPos(seat.x, seat.y, seat.z);
        Game.PLAYER.setPos(seat.x, seat.y, seat.z);
        MC.level.getBlockState(at).useWithoutItem(MC.level, MC.player, PilotingTest.hit(at));
        MC.options.keyUp.setDown(true);
        // Control is checked every tick. Losing it on any tick as the hull moves fails with the
        // tick count.
        for (int t = 0; t < 40; t++) {
            Game.tick(1);
            assertTrue(PilotInput.isActive(), "still piloting after " + t + " ticks");
        }
        assertEquals(1, core.input & 0xff);
    }

    @Test
    void theClientsPilotControlsShowTheKeysAndRpmThatTheServersHave() {
        BlockPos at = pilot();
        MC.options.keyUp.setDown(true);
        Game.tick(2);
        PilotControlsBlockEntity server = (PilotControlsBlockEntity) Game.LEVEL.getBlockEntity(at);
        PilotControlsBlockEntity client = (PilotControlsBlockEntity) MC.level.getBlockEntity(at);
        assertEquals(1, server.keys);
        // The server controls carry the keys and the demo's rpm. The client copy must show the
        // same two values.
        assertEquals(DemoWalkers.DEMO_RPM, server.walkerRpm);
        assertEquals(List.of(server.keys, server.walkerRpm), List.of(client.keys, client.walkerRpm));
    }

    @Test
    void eachPilotKeySetsItsInputBitAndVanillaActionsAreSwallowed() {
        // Q is held before control is taken, so its later redstone bit must not fire until the key
        // is let go and pressed again.
        key(GLFW.GLFW_KEY_Q, true); // drop held before taking control
        pilot();
        // Each key mapping with the input bit it must set while held.
        Map<KeyMapping, Integer> bits = Map.of(MC.options.keyUp, 1, MC.options.keyDown, 2, MC.options.keyLeft, 4,
                MC.options.keyRight, 8, PilotInput.RAISE, 0x10, PilotInput.LOWER, 0x20, MC.options.keyJump, 0x40,
                MC.options.keySprint, 0x80, PilotInput.GRAB, 0x20000, PilotInput.DASH, 0x10000);
        for (var e : bits.entrySet()) {
            e.getKey().setDown(true);
            Game.tick(1);
            // Masking with the key's own bit checks that bit alone, whatever else is set.
            assertEquals(e.getValue(), core.input & e.getValue(), e.getKey().getName());
            e.getKey().setDown(false);
        }
        assertEquals(0, core.input & 8192, "a redstone key held since before control does not fire");
        key(GLFW.GLFW_KEY_Q, false);
        Game.tick(1);
        key(GLFW.GLFW_KEY_Q, true);
        MC.options.keyDrop.press();
        Game.tick(1);
        // After release, a tick, and a fresh press, the redstone bit is set and the drop click is
        // consumed.
        assertEquals(8192, core.input & 8192);
        assertFalse(MC.options.keyDrop.consumeClick(), "the drop press is swallowed");

        int slot = MC.player.getInventory().selected;
        // (slot + 2) % 4 picks another of the first four hotbar keys. With slot 0 it presses the
        // third key, and the selection must stay at 0.
        MC.options.keyHotbarSlots[(slot + 2) % 4].press();
        Game.tick(1);
        assertEquals(slot, MC.player.getInventory().selected, "hotbar keys 1-4 do not change the slot");
    }

    @Test
    void endingControlLatchesHeldWalkKeysOnlyWhenRemembered() {
        BlockPos at = pilot();
        MC.options.keyUp.setDown(true);
        Game.tick(1);
        // Sneaking ends control. The walk key still held is latched, and the latch becomes the
        // core's input.
        MC.options.keyShift.setDown(true);
        Game.tick(1);
        assertFalse(PilotInput.isActive(), "sneak ends control");
        assertEquals(1, core.latchedInput & 0xff, "the held walk key stays latched");
        assertEquals(core.latchedInput, core.input);
        MC.options.keyShift.setDown(false);

        boolean remember = WalkersClientConfig.REMEMBER_WALK_KEYS.get();
        // With remembering off, retaking control and stopping must clear both the latch and the
        // input.
        WalkersClientConfig.REMEMBER_WALK_KEYS.set(false);
        try {
            Game.LEVEL.getBlockState(at).useWithoutItem(MC.level, MC.player, PilotingTest.hit(at));
            Game.tick(1);
            PilotInput.stop();
            assertEquals(0, core.latchedInput, "not remembered: the latch is cleared");
            assertEquals(0, core.input);
        } finally {
            WalkersClientConfig.REMEMBER_WALK_KEYS.set(remember);
        }

        // Walking more than ten blocks from the controls ends control too.
        Game.LEVEL.getBlockState(at).useWithoutItem(MC.level, MC.player, PilotingTest.hit(at));
        // Standing 11 blocks east of the controls ends control on the next tick.
        MC.player.setPos(at.getX() + 11.5, at.getY(), at.getZ() + 0.5);
        Game.tick(1);
        assertFalse(PilotInput.isActive());
    }

    @Test
    void remoteInHandPilotsItsLinkedWalkerAndHearsItsStatus() {
        core = Walkers.build(DemoWalkers.Type.BUILT_SPIDER, c -> {}).core();
        ItemStack unlinked = new ItemStack(ModContent.REMOTE_CONTROLLER.get());
        Game.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, unlinked);
        Game.said();
        // An unlinked remote fails its use and tells the player there is no link.
        assertEquals(InteractionResult.FAIL, unlinked.getItem().use(Game.LEVEL, Game.PLAYER, InteractionHand.MAIN_HAND).getResult());
        assertEquals(List.of("let_it_walk.link.remote_none"), Game.said());

        ItemStack remote = new ItemStack(ModContent.REMOTE_CONTROLLER.get());
        ((RemoteControllerItem) remote.getItem()).link(remote, core.walkerId());
        Game.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, remote);
        // The client gets its own copy in hand. Using it on the client side starts piloting.
        MC.player.setItemInHand(InteractionHand.MAIN_HAND, remote.copy());
        remote.getItem().use(MC.level, MC.player, InteractionHand.MAIN_HAND);
        assertTrue(PilotInput.isActive());
        // With no status heard yet, the top gear is the last index of GEAR_SPEED.
        assertEquals(WalkerBrain.GEAR_SPEED.length - 1, PilotInput.topGear(), "no status heard yet");
        MC.options.keyUp.setDown(true);
        Game.tick(1);
        assertEquals(1, core.input & 0xff);
        // After a tick, the status has arrived and caps the top gear at what the core's speed
        // allows.
        assertEquals(WalkerBrain.maxGear(Math.round(Math.abs(core.getTheoreticalSpeed()))), PilotInput.topGear());
        // The remote leaving the hand ends control.
        MC.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Game.tick(1);
        assertFalse(PilotInput.isActive());
        Game.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void altAndTheMouseLeanOrTurnTheWalkerAndTabTogglesWhich() {
        pilot();
        Game.tick(1);
        // Put the mouse in lean mode, whatever an earlier session left.
        for (int i = 0; i < 2; i++) {
            key(GLFW.GLFW_KEY_TAB, true);
            Game.tick(1);
            key(GLFW.GLFW_KEY_TAB, false);
            Game.tick(1);
            if (told().contains("let_it_walk.controls.mouse_leans")) break;
        }
        PilotInput.LEAN.setDown(true);
        // Moving from 100 to 200 is 100 pixels right. The value turnPlayer then reports is the one
        // the test takes as the camera being held.
        MC.mouseHandler.onMove(100, 100);
        MC.mouseHandler.turnPlayer();
        MC.mouseHandler.onMove(200, 100);
        assertEquals(-1 / 3.0, MC.mouseHandler.turnPlayer().getMouseSensitivity(), 1e-6, "the camera holds still");
        Game.tick(1);
        // 100 pixels right gives a roll target of 9 degrees.
        assertEquals(Math.toRadians(9), core.leanRollTarget, 1e-9, "100 pixels right lean 9 degrees");
        // 900 pixels down pushes the lean, but the combined roll and pitch stay within MAX_LEAN,
        // with a 1-degree margin. The pitch goes below -20 degrees.
        MC.mouseHandler.onMove(200, 1000);
        MC.mouseHandler.turnPlayer();
        Game.tick(1);
        assertTrue(Math.hypot(core.leanRollTarget, core.leanPitchTarget) <= WalkerBrain.MAX_LEAN + Math.toRadians(1));
        assertTrue(core.leanPitchTarget < -Math.toRadians(20));
        PilotInput.LEAN.setDown(false);
        // Twenty ticks after Alt is released, the roll target is back to 0.
        Game.tick(20);
        assertEquals(0, core.leanRollTarget, "the lean relaxes once Alt is let go");

        key(GLFW.GLFW_KEY_TAB, true);
        // The player-list mapping shares Tab, so it is held down too and must come back up while
        // the mode switches to turning.
        MC.options.keyPlayerList.setDown(true);
        Game.tick(1);
        assertFalse(MC.options.keyPlayerList.isDown(), "the player list sharing Tab is held back");
        assertTrue(told().contains("let_it_walk.controls.mouse_turns"));
        key(GLFW.GLFW_KEY_TAB, false);
        PilotInput.LEAN.setDown(true);
        double turn = core.mouseTurn;
        // 60 pixels further right must lower mouseTurn.
        MC.mouseHandler.onMove(260, 1000);
        MC.mouseHandler.turnPlayer();
        Game.tick(1);
        assertTrue(core.mouseTurn < turn, "the mouse to the right turns the walker");
    }

    @Test
    void holdingAHotbarKeyAndMovingTheMouseMovesThatLimbOnTheServer() {
        pilot();
        // Holding hotbar key 1 selects limb 1 and says so.
        key(GLFW.GLFW_KEY_1, true);
        Game.tick(1);
        assertTrue(told().contains("let_it_walk.controls.limb[1]"));
        MC.mouseHandler.onMove(0, 0);
        MC.mouseHandler.turnPlayer();
        // Moving 40 right and 40 up must raise the limb's manual up and forward values and give it
        // a manual foot.
        MC.mouseHandler.onMove(40, -40);
        assertEquals(-1 / 3.0, MC.mouseHandler.turnPlayer().getMouseSensitivity(), 1e-6);
        Game.tick(2);
        assertEquals(1, core.manualLimb);
        assertTrue(core.manualUp > 0 && core.manualFwd > 0);
        assertNotNull(WalkerLimbs.limb(core, 1).manualFoot);
        key(GLFW.GLFW_KEY_1, false);
        // Releasing the key returns manualLimb to 0 and clears the foot.
        Game.tick(2);
        assertEquals(0, core.manualLimb);
        assertNull(WalkerLimbs.limb(core, 1).manualFoot);
    }

    @Test
    void crabKeyTogglesALatchedCrabBitButPressesBeforeControlAreDrained() {
        // A crab press made before control is drained, so it neither toggles the bit nor sends a
        // message.
        PilotInput.CRAB.press();
        pilot();
        Game.tick(1);
        int before = core.input & 0x40000;
        assertTrue(told().stream().noneMatch(m -> m.startsWith("let_it_walk.controls.crab")));
        // A press while piloting flips the bit and gives exactly one crab message. The next tick
        // keeps the bit as it is.
        PilotInput.CRAB.press();
        Game.tick(1);
        assertNotEquals(before, core.input & 0x40000);
        assertEquals(List.of(before == 0 ? "let_it_walk.controls.crab_on" : "let_it_walk.controls.crab_off"),
                told().stream().filter(m -> m.startsWith("let_it_walk.controls.crab")).toList());
        Game.tick(1);
        assertNotEquals(before, core.input & 0x40000, "crab mode stays on without holding V");
    }

    @Test
    void mouseWheelShiftsGearsUpToWhatTheWalkersRpmAllows() {
        // The motor is set before control is taken, so the first status the client hears already
        // reflects 40 rpm.
        pilot(c -> motor(c).generatedSpeed.setValue(40)); // enough for gear index 2 (32 rpm), not 3 (64 rpm)
        Game.tick(2);
        // Five wheel-downs are all taken while piloting, and the gear stops at 0.
        for (int i = 0; i < 5; i++) assertTrue(MC.mouseHandler.onScroll(0, -1), "the wheel is taken while piloting");
        assertEquals(0, PilotInput.gear());
        // Two wheel-ups reach gear 2. The third is refused, the gear stays at 2, and a message
        // with arguments 4 and 64 is shown.
        MC.mouseHandler.onScroll(0, 1);
        MC.mouseHandler.onScroll(0, 1);
        told();
        MC.mouseHandler.onScroll(0, 1);
        assertEquals(2, PilotInput.gear());
        assertEquals(List.of("let_it_walk.gear.needs_rpm[4, 64]"), told());
        Game.tick(1);
        // The server reads gear 2 from the input.
        assertEquals(2, WalkerBrain.gearOf(core.input));
        motor(core.getBlockPos()).generatedSpeed.setValue(20);
        // At 20 rpm the gear drops to 1 within 6 ticks, because the controls resend at least every
        // 5 ticks.
        Game.tick(6); // the controls resend at least every 5 ticks
        assertEquals(1, PilotInput.gear(), "the gear drops to what the rpm allows");
    }
}
