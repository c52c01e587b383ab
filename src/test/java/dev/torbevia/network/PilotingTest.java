/*
 * Tests, in a running game with its client, how pilot controls and remote controllers link to a
 * Walker Core and drive it. A link is made by using the item on the core. The link is kept on the
 * stack and carried into a placed controls block. WalkerControlPayload packets sent with
 * PacketDistributor carry keys, lean, turn, gear and limb input. The server applies them to the
 * linked or ridden walker, powers Create frequency pairs, or explains why it cannot act. The
 * helpers act as the player would: place and rightClick go through item and block use, and
 * clickSlotsAndConfirm drives the client screen with the mouse. Game.said is called once before
 * each check to clear older messages.
 */
package dev.torbevia.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.redstone.link.controller.LinkedControllerServerHandler;

import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;

import dev.torbevia.Game;
import dev.torbevia.ModContent;
import dev.torbevia.client.PilotControlsScreen;
import dev.torbevia.content.PilotControlsBlockEntity;
import dev.torbevia.content.PilotControlsMenu;
import dev.torbevia.content.PilotControlsItem;
import dev.torbevia.content.RemoteControllerItem;
import dev.torbevia.content.RemoteControllerMenu;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.content.WalkerLink;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.walker.WalkerBrain;
import dev.torbevia.walker.Walkers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

public class PilotingTest {
    /** Places the item's block at pos as the player does, clicking the top of the block below. */
    public static BlockPos place(ItemStack stack, BlockPos pos) {
        Game.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The player's yaw is left as it is, so any facing the block takes follows the current
        // view.
        stack.getItem().useOn(new UseOnContext(Game.PLAYER, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos.below()), Direction.UP, pos.below(), false)));
        return pos;
    }

    /**
     * A hit on the block's top face, aimed at its centre.
     */
    public static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    /** Right-clicks the block at pos with the stack in the main hand, as the game does. */
    static Object rightClick(ItemStack stack, BlockPos pos) {
        Game.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockState state = Game.LEVEL.getBlockState(pos);
        // Follows the game's order: item use first, then empty-hand use only on
        // PASS_TO_DEFAULT_BLOCK_INTERACTION. The result is therefore an ItemInteractionResult or
        // an InteractionResult, hence the Object return type.
        ItemInteractionResult r = state.useItemOn(stack, Game.LEVEL, Game.PLAYER, InteractionHand.MAIN_HAND, hit(pos));
        return r == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                ? state.useWithoutItem(Game.LEVEL, Game.PLAYER, hit(pos)) : r;
    }

    static void send(BlockPos controls, int keys) {
        // Lean and turn are zero. The asserts placed straight after each send show the packet has
        // been handled by then, with no tick in between.
        PacketDistributor.sendToServer(new WalkerControlPayload(controls, keys, (byte) 0, (byte) 0));
    }

    static List<String> tooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        return lines.stream().map(Component::getString).toList();
    }

    @Test
    void usingControlsOrARemoteOnTheCoreLinksItToThatWalker() {
        BlockPos core = place(new ItemStack(ModContent.WALKER_CORE_ITEM.get()), Game.area().relative(Direction.NORTH, 3));
        UUID id = ((WalkerCoreBlockEntity) Game.LEVEL.getBlockEntity(core)).walkerId();
        // Clears older messages so that later said() calls see only this test's.
        Game.said();

        ItemStack controls = new ItemStack(ModContent.PILOT_CONTROLS_ITEM.get());
        assertEquals(List.of("let_it_walk.link.none"), tooltip(controls));
        // CONSUME on the server. The link is readable through linked() and is also stored as
        // linkedWalker in the stack's block entity data, which is how a placed block later gets
        // it.
        assertEquals(ItemInteractionResult.CONSUME, rightClick(controls, core));
        assertEquals(id, ((PilotControlsItem) controls.getItem()).linked(controls));
        assertEquals(id, controls.get(DataComponents.BLOCK_ENTITY_DATA).copyTag().getUUID("linkedWalker"));
        assertEquals(List.of("let_it_walk.link.controls"), Game.said());
        // Once linked, the tooltip shows the first eight characters of the UUID.
        assertEquals(List.of("let_it_walk.link.linked[" + id.toString().substring(0, 8) + "]"), tooltip(controls));

        ItemStack remote = new ItemStack(ModContent.REMOTE_CONTROLLER.get());
        rightClick(remote, core);
        // The remote keeps its link in WalkerLink's custom data instead.
        assertEquals(id, WalkerLink.getCustom(remote));
        assertEquals(List.of("let_it_walk.link.remote"), Game.said());

        // On the client the click only reports success.
        ItemStack other = new ItemStack(ModContent.REMOTE_CONTROLLER.get());
        var mc = net.minecraft.client.Minecraft.getInstance();
        // With the client level and player the block answers SUCCESS but writes nothing, so only
        // the server-side use links.
        assertEquals(ItemInteractionResult.SUCCESS, Game.LEVEL.getBlockState(core)
                .useItemOn(other, mc.level, mc.player, InteractionHand.MAIN_HAND, hit(core)));
        assertNull(WalkerLink.getCustom(other));

        // A linked controls item places a block that is linked too.
        BlockPos placed = place(controls, core.east(3));
        assertEquals(id, ((PilotControlsBlockEntity) Game.LEVEL.getBlockEntity(placed)).linkedWalker);

        // Anything else falls through to the core's own use.
        ItemStack iron = new ItemStack(Items.IRON_INGOT);
        assertEquals(ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION, Game.LEVEL.getBlockState(core)
                .useItemOn(iron, Game.LEVEL, Game.PLAYER, InteractionHand.MAIN_HAND, hit(core)));
        // A non-linking item gains no custom data from the fall-through.
        assertNull(iron.get(DataComponents.CUSTOM_DATA));
    }

    @Test
    void linkedControlsDriveTheirWalkerWithKeysLeanTurnAndLimb() {
        WalkerCoreBlockEntity core = Walkers.build(DemoWalkers.Type.BUILT_SPIDER, c -> {}).core();
        ItemStack item = new ItemStack(ModContent.PILOT_CONTROLS_ITEM.get());
        ((PilotControlsItem) item.getItem()).link(item, core.walkerId());
        BlockPos at = place(item, Game.PLAYER.blockPosition().east(2).south(2));
        PilotControlsBlockEntity station = (PilotControlsBlockEntity) Game.LEVEL.getBlockEntity(at);

        Game.PLAYER.setYRot(33);
        // The packet carries keys 0x101 | 2048, a roll byte of 40, a pitch byte of -3, limbs (7,
        // 5, 9) packed by limbs(), and a turn byte of 25. The player's yaw is 33 when it is sent.
        PacketDistributor.sendToServer(new WalkerControlPayload(at, 0x101 | 2048, (byte) 40, (byte) -3,
                WalkerControlPayload.limbs(7, 5, 9), (byte) 25));
        // The yaw is reset right after the send, yet pilotYaw reads 33, so the server took the yaw
        // while handling the packet.
        Game.PLAYER.setYRot(0);
        assertEquals(0x101 | 2048, core.input);
        assertEquals(WalkerBrain.MAX_LEAN, core.leanRollTarget, 1e-9, "the lean is clamped");
        // The pitch byte is read as degrees and stored in radians.
        assertEquals(Math.toRadians(-3), core.leanPitchTarget, 1e-9);
        assertEquals(Math.toRadians(2.5), core.mouseTurn, 1e-9, "the turn byte is tenths of a degree");
        assertEquals(4, core.manualLimb, "the limb index is capped at 4");
        assertEquals(5, core.manualUp);
        assertEquals(9, core.manualFwd);
        assertEquals(33, core.pilotYaw, 1e-6);
        // The controls show the walk keys and what they know of the walker.
        assertEquals(1, station.keys);
        assertTrue(station.walkerFound);
        // The station shows the core's theoretical speed, unsigned and rounded.
        assertEquals(Math.round(Math.abs(core.getTheoreticalSpeed())), station.walkerRpm);
        assertEquals(core.isPowered(), station.walkerPowered);
    }

    @Test
    void controlsWithoutALinkDriveTheWalkerTheyRideOn() {
        WalkerCoreBlockEntity core = Walkers.build(DemoWalkers.Type.BUILT_SPIDER, c -> {}).core();
        // The demo spider carries its own controls three blocks ahead of the core.
        BlockPos seat = core.getBlockPos().relative(Direction.SOUTH, 3);
        assertInstanceOf(PilotControlsBlockEntity.class, Game.LEVEL.getBlockEntity(seat));
        // 0x102 reaches the core unchanged even though this station has no link of its own.
        send(seat, 0x102);
        assertEquals(0x102, core.input);
        assertTrue(((PilotControlsBlockEntity) Game.LEVEL.getBlockEntity(seat)).walkerFound);
    }

    @Test
    void theServerCapsTheAskedGearAtWhatTheShaftRpmAllows() {
        WalkerCoreBlockEntity core = Walkers.build(DemoWalkers.Type.BUILT_SPIDER, c -> {}).core();
        BlockPos seat = core.getBlockPos().relative(Direction.SOUTH, 3);
        var motor = (CreativeMotorBlockEntity) Game.LEVEL.getBlockEntity(core.getBlockPos().relative(Direction.SOUTH));
        // 1 | 4 << 8 = 0x401: walk key 1, with gear 4, the fifth counting from 0, asked in the
        // second byte.
        send(seat, 1 | 4 << 8);
        Game.tick(1);
        // At the demo motor's speed the asked gear is cut to maxGear of that speed.
        assertEquals(WalkerBrain.maxGear(core.getTheoreticalSpeed()), core.gear);
        motor.generatedSpeed.setValue(40);
        // updateGeneratedRotation pushes the new 40 rpm into the network, and two ticks let it
        // reach the core.
        motor.updateGeneratedRotation();
        Game.tick(2);
        assertEquals(40, Math.abs(core.getTheoreticalSpeed()), 1e-3);
        send(seat, 1 | 4 << 8);
        Game.tick(1);
        assertEquals(2, core.gear, "40 rpm carries the third gear (32 rpm), not the fifth");
    }

    @Test
    void pilotInputTheServerCannotUseIsDroppedOrExplained() {
        BlockPos middle = Game.area();
        // Placed 15 blocks east of the area's middle, past the 12-block range the assertion names.
        BlockPos far = place(new ItemStack(ModContent.PILOT_CONTROLS_ITEM.get()), middle.east(15));
        Game.said();
        send(far, 1);
        assertEquals(0, ((PilotControlsBlockEntity) Game.LEVEL.getBlockEntity(far)).keys, "beyond 12 blocks: dropped");
        assertEquals(List.of(), Game.said());

        BlockPos loose = place(new ItemStack(ModContent.PILOT_CONTROLS_ITEM.get()), middle.east(3));
        Game.said();
        // Without a walk key an unlinked, unridden station stays silent. Key 1 gets the no_walker
        // message.
        send(loose, 0);
        assertEquals(List.of(), Game.said(), "no walk key, no complaint");
        send(loose, 1);
        assertEquals(List.of("let_it_walk.controls.no_walker"), Game.said());
        assertFalse(((PilotControlsBlockEntity) Game.LEVEL.getBlockEntity(loose)).walkerFound);

        // A link to a random UUID matches no walker, so the server reports the link as not found.
        ItemStack lost = new ItemStack(ModContent.PILOT_CONTROLS_ITEM.get());
        ((PilotControlsItem) lost.getItem()).link(lost, UUID.randomUUID());
        BlockPos linked = place(lost, middle.west(3));
        Game.said();
        send(linked, 1);
        assertEquals(List.of("let_it_walk.link.not_found"), Game.said());

        // A remote source with no remote in that hand, and a panel without Dashpanels, do nothing.
        Game.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        PacketDistributor.sendToServer(new WalkerControlPayload(BlockPos.ZERO, 1, (byte) 0, (byte) 0, 0, (byte) 0,
                WalkerControlPayload.MAIN_HAND, ""));
        PacketDistributor.sendToServer(new WalkerControlPayload(linked, 1, (byte) 0, (byte) 0, 0, (byte) 0,
                WalkerControlPayload.PANEL, "x"));
        assertEquals(List.of(), Game.said());
    }

    @Test
    void pilotKeysPowerTheFrequencyPairsOfTheirStation() {
        BlockPos at = place(new ItemStack(ModContent.PILOT_CONTROLS_ITEM.get()), Game.area().east(2));
        PilotControlsBlockEntity station = (PilotControlsBlockEntity) Game.LEVEL.getBlockEntity(at);
        station.frequencies.setStackInSlot(0, new ItemStack(Items.IRON_INGOT));
        station.frequencies.setStackInSlot(1, new ItemStack(Items.COPPER_INGOT));
        station.frequencies.setStackInSlot(5, new ItemStack(Items.IRON_INGOT));
        UUID me = Game.PLAYER.getUUID();
        // base counts the frequencies the player already holds, so the checks below are relative
        // to it. Only slots 0, 1 and 5 hold items.
        int base = LinkedControllerServerHandler.heldBy(Game.LEVEL, me).size();

        // Use (2048) and drop (8192) power their pairs; attack (4096) has an empty pair and is skipped.
        send(at, 2048 | 4096 | 8192);
        // Each packet sets the whole held state: the next packet with only 2048 drops to one
        // entry, and keys 0 releases all of them.
        assertEquals(base + 2, LinkedControllerServerHandler.heldBy(Game.LEVEL, me).size());
        send(at, 2048);
        assertEquals(base + 1, LinkedControllerServerHandler.heldBy(Game.LEVEL, me).size());
        send(at, 0);
        assertEquals(base + 0, LinkedControllerServerHandler.heldBy(Game.LEVEL, me).size());

        // A remote powers the pairs stored on the stack, from the player's position.
        ItemStack remote = new ItemStack(ModContent.REMOTE_CONTROLLER.get());
        // The edited slots are written back with setFrequencies before the remote is used.
        var slots = RemoteControllerItem.frequencies(remote);
        slots.setStackInSlot(6, new ItemStack(Items.COPPER_INGOT));
        RemoteControllerItem.setFrequencies(remote, slots);
        Game.PLAYER.setItemInHand(InteractionHand.OFF_HAND, remote);
        // With OFF_HAND as the source, key bit 16384 and the copper in slot 6 give one held entry,
        // which keys 0 then releases.
        PacketDistributor.sendToServer(new WalkerControlPayload(BlockPos.ZERO, 16384, (byte) 0, (byte) 0, 0, (byte) 0,
                WalkerControlPayload.OFF_HAND, ""));
        assertEquals(base + 1, LinkedControllerServerHandler.heldBy(Game.LEVEL, me).size());
        PacketDistributor.sendToServer(new WalkerControlPayload(BlockPos.ZERO, 0, (byte) 0, (byte) 0, 0, (byte) 0,
                WalkerControlPayload.OFF_HAND, ""));
        assertEquals(base + 0, LinkedControllerServerHandler.heldBy(Game.LEVEL, me).size());
        // Empties the off hand so that later tests do not carry the remote.
        Game.PLAYER.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
    }

    /** Clicks the open screen at a point of its GUI with the mouse, as the player does. */
    static void clickAt(double x, double y) {
        Minecraft mc = Minecraft.getInstance();
        // GUI coordinates are multiplied by the window's GUI scale to get the raw window pixels
        // the mouse handler takes.
        double scale = mc.getWindow().getGuiScale();
        mc.mouseHandler.onMove(x * scale, y * scale);
        // Button 0 is the left button.
        mc.mouseHandler.onPress(0);
    }

    /** Clicks each numbered slot of the client's open menu, then the screen's confirm button. */
    static void clickSlotsAndConfirm(int... slots) {
        Minecraft mc = Minecraft.getInstance();
        AbstractContainerScreen<?> screen = assertInstanceOf(PilotControlsScreen.class, mc.screen);
        for (int i : slots) {
            Slot slot = mc.player.containerMenu.slots.get(i);
            // Adding 8 aims at the middle of a 16-pixel slot.
            clickAt(screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8);
        }
        // The confirm button is taken as the screen's second child widget, so a change in widget
        // order would click something else.
        AbstractWidget confirm = screen.children().get(1);
        clickAt(confirm.getX() + 9, confirm.getY() + 9);
    }

    @Test
    void shiftUseOpensFrequencyMenusThatSaveTheirSlots() {
        BlockPos at = place(new ItemStack(ModContent.PILOT_CONTROLS_ITEM.get()), Game.area().east(2));
        Minecraft mc = Minecraft.getInstance();
        mc.player.setPos(Game.PLAYER.getX(), Game.PLAYER.getY(), Game.PLAYER.getZ());
        // Sneaking makes the empty-hand use open the frequency menu.
        Game.PLAYER.setShiftKeyDown(true);
        try {
            Game.PLAYER.getInventory().setItem(9, new ItemStack(Items.IRON_INGOT, 5));
            rightClick(ItemStack.EMPTY, at);
            assertInstanceOf(PilotControlsMenu.class, Game.PLAYER.containerMenu);
            // The menu's extra data carries the station's position.
            assertEquals(at, Game.PLAYER.openedMenuData.readBlockPos());
            // One tick lets the open-menu packet reach the client so that the screen exists.
            Game.tick(1);
            // Take the iron, set it as both keys of the first column (repeats are allowed), put it back, confirm.
            clickSlotsAndConfirm(0, 36, 37, 0);
            assertNull(Game.PLAYER.containerMenu, "the client's close closed the server's menu");
            assertNull(mc.screen);
            PilotControlsBlockEntity station = (PilotControlsBlockEntity) Game.LEVEL.getBlockEntity(at);
            assertEquals(Items.IRON_INGOT, station.frequencies.getStackInSlot(1).getItem());
            // Frequency slot 0 holds a single iron while the player keeps all 5, so a click places
            // a one-item copy and takes nothing from the inventory.
            assertEquals(1, station.frequencies.getStackInSlot(0).getCount());
            assertEquals(5, Game.PLAYER.getInventory().getItem(9).getCount());
            CompoundTag saved = station.saveWithFullMetadata(Game.LEVEL.registryAccess());
            assertTrue(saved.contains("frequencies"));
            // Walking beyond 8 blocks closes the menu on both sides.
            rightClick(ItemStack.EMPTY, at);
            Game.tick(1);
            // At 9.5 blocks east the player is past the 8-block limit.
            Game.PLAYER.setPos(at.getX() + 9.5, at.getY(), at.getZ() + 0.5);
            Game.tick(1);
            assertNull(Game.PLAYER.containerMenu);
            assertNull(mc.player.containerMenu);
            assertNull(mc.screen);

            ItemStack remote = new ItemStack(ModContent.REMOTE_CONTROLLER.get());
            Game.PLAYER.getInventory().setItem(9, new ItemStack(Items.COPPER_INGOT));
            Game.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, remote);
            remote.getItem().use(Game.LEVEL, Game.PLAYER, InteractionHand.MAIN_HAND);
            assertInstanceOf(RemoteControllerMenu.class, Game.PLAYER.containerMenu);
            Game.tick(1);
            // Menu slot 0 is the player's inventory slot 9, and slots 36 onward are frequencies,
            // so 36 + 3 sets frequency slot 3 to copper.
            clickSlotsAndConfirm(0, 36 + 3, 0);
            assertEquals(Items.COPPER_INGOT, RemoteControllerItem.frequencies(remote).getStackInSlot(3).getItem());
            // The off hand passes.
            Game.PLAYER.setItemInHand(InteractionHand.OFF_HAND, remote);
            assertEquals(InteractionResult.PASS,
                    remote.getItem().use(Game.LEVEL, Game.PLAYER, InteractionHand.OFF_HAND).getResult());
        } finally {
            // Restores the sneak flag, the off hand and slot 9, and closes any menu, so later
            // tests begin with the usual player state.
            Game.PLAYER.setShiftKeyDown(false);
            Game.PLAYER.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            Game.PLAYER.getInventory().setItem(9, ItemStack.EMPTY);
            Game.PLAYER.closeContainer();
        }
    }

    @Test
    void controlsSendTheirDisplayStateButSaveAndDropOnlyTheLink() {
        UUID id = UUID.randomUUID();
        ItemStack item = new ItemStack(ModContent.PILOT_CONTROLS_ITEM.get());
        ((PilotControlsItem) item.getItem()).link(item, id);
        BlockPos at = place(item, Game.area().east(2));
        PilotControlsBlockEntity station = (PilotControlsBlockEntity) Game.LEVEL.getBlockEntity(at);
        // The update tag sent to clients carries keys 5 out of 0x105, along with the walker,
        // powered and jetJump flags and rpm 64.
        station.receive(Game.PLAYER, 0x105, true, true, 64, true);
        CompoundTag update = station.getUpdateTag(Game.LEVEL.registryAccess());
        assertEquals(5, update.getInt("keys"));
        assertTrue(update.getBoolean("walker") && update.getBoolean("powered") && update.getBoolean("jetJump"));
        assertEquals(64, update.getInt("rpm"));

        // The disk save leaves out keys and rpm, so a reload keeps the link but shows no keys and
        // no walker.
        CompoundTag saved = station.saveWithFullMetadata(Game.LEVEL.registryAccess());
        assertFalse(saved.contains("keys") || saved.contains("rpm"));
        PilotControlsBlockEntity reloaded = new PilotControlsBlockEntity(at, station.getBlockState());
        reloaded.loadWithComponents(saved, Game.LEVEL.registryAccess());
        assertEquals(id, reloaded.linkedWalker);
        assertEquals(0, reloaded.keys);
        assertFalse(reloaded.walkerFound);

        // The dropped item carries the link. drop is called twice, and the second call finds the
        // same item entity because the block is already air.
        assertEquals(id, ((PilotControlsItem) drop(at).getItem()).linked(drop(at)));
        BlockPos plain = place(new ItemStack(ModContent.PILOT_CONTROLS_ITEM.get()), at.east(2));
        // Unlinked controls drop without any block entity data.
        assertNull(drop(plain).get(DataComponents.BLOCK_ENTITY_DATA));
    }

    /** Breaks the block and returns the item it dropped (the same one on later calls). */
    private static ItemStack drop(BlockPos pos) {
        // The block is broken only while it is still there, so repeat calls just search again.
        if (!Game.LEVEL.getBlockState(pos).isAir()) Game.LEVEL.destroyBlock(pos, true);
        for (Entity e : Game.LEVEL.getAllEntities()) {
            // Takes the first item entity within 1.5 blocks of the block's centre.
            if (e instanceof ItemEntity item && e.position().distanceTo(Vec3.atCenterOf(pos)) < 1.5) return item.getItem();
        }
        throw new AssertionError("nothing dropped at " + pos);
    }
}
