/*
 * Tests two blocks that take a simple facing from their placer: pilot controls and the walker
 * core. A sneak-click on pilot controls opens PilotControlsMenu on the server and the matching
 * menu and PilotControlsScreen on the client. A plain click starts piloting only through the
 * client hook. The walker core's shaft sits on its facing side. placeOnFloor, also used by the jet
 * foot test, turns the player toward a compass direction and places an item's block onto the floor
 * through the item. standUp clears sneaking, yaw and any open menu after each test.
 */
package dev.torbevia.content;

import static dev.torbevia.content.JetMountTest.HANDS;
import static dev.torbevia.content.JetMountTest.hit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torbevia.Game;
import dev.torbevia.ModContent;
import dev.torbevia.client.PilotControlsScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PilotControlsBlockTest {
    @AfterEach
    void standUp() {
        Game.PLAYER.setShiftKeyDown(false);
        Game.PLAYER.setYRot(0);
        Game.PLAYER.closeContainer();
    }

    /** Places the item's block on the floor at a fresh area, the player looking {@code look}. */
    static BlockPos placeOnFloor(Supplier<? extends Item> kind, Direction look) {
        BlockPos at = Game.area();
        Item item = kind.get();
        // Yaw 0 looks south, 90 west, 180 north and -90 east; any other direction, UP and DOWN
        // included, falls back to 0.
        Game.PLAYER.setYRot(switch (look) { case WEST -> 90; case NORTH -> 180; case EAST -> -90; default -> 0; });
        ItemStack stack = new ItemStack(item);
        Game.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Clicking the top face of the block below puts the new block at at, which is returned
        // without reading the level back.
        item.useOn(new UseOnContext(Game.PLAYER, InteractionHand.MAIN_HAND, hit(at.below(), Direction.UP)));
        // The hand is emptied so the item is not left in it for the next click.
        Game.PLAYER.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return at;
    }

    @Test
    void pilotControlsFaceTheWayTheirPlacerLooksAndASneakClickOpensTheirMenuAtTheirPosition() {
        BlockPos pos = placeOnFloor(ModContent.PILOT_CONTROLS_ITEM, Direction.EAST);
        BlockState state = Game.LEVEL.getBlockState(pos);
        assertEquals(Direction.EAST, state.getValue(SimpleFacingBlock.FACING));
        Game.PLAYER.setShiftKeyDown(true);
        // An empty hand with sneak held opens the menu rather than starting to pilot.
        assertTrue(HANDS.useItemOn(Game.PLAYER, Game.LEVEL, ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit(pos, Direction.UP)).consumesAction());
        PilotControlsMenu server = (PilotControlsMenu) Game.PLAYER.containerMenu;
        // The server menu holds the very block entity from the server level.
        assertSame(Game.LEVEL.getBlockEntity(pos), server.contentHolder);
        // The client opens its side: the menu built from the open buffer, on its own copy of the block, and its screen.
        Minecraft mc = Minecraft.getInstance();
        mc.player.setPos(Game.PLAYER.getX(), Game.PLAYER.getY(), Game.PLAYER.getZ());
        // One tick carries the open-menu message to the client.
        Game.tick(1);
        PilotControlsMenu client = assertInstanceOf(PilotControlsMenu.class, mc.player.containerMenu);
        // The client menu holds the client level's own block entity, not the server's.
        assertSame(mc.level.getBlockEntity(pos), client.contentHolder);
        assertInstanceOf(PilotControlsScreen.class, mc.screen);
        Game.PLAYER.closeContainer();
        // Closing on the server reaches the client after a tick and clears its screen.
        Game.tick(1);
        assertNull(mc.screen);
    }

    @Test
    void aPlainClickOnPilotControlsTakesTheControlsOnlyOnTheClient() {
        BlockPos pos = placeOnFloor(ModContent.PILOT_CONTROLS_ITEM, Direction.NORTH);
        Minecraft mc = Minecraft.getInstance();
        Game.tick(1);
        List<BlockPos> started = new ArrayList<>();
        Consumer<BlockPos> hook = PilotControlsBlock.clientStartPiloting;
        // The static client hook is swapped for a recorder and put back in finally, so other tests
        // see the original.
        PilotControlsBlock.clientStartPiloting = started::add;
        try {
            // Cleared so the later null check shows the plain click opened no menu.
            Game.PLAYER.containerMenu = null;
            // The server-side click consumes the action but never reaches the hook.
            assertTrue(Game.LEVEL.getBlockState(pos).useWithoutItem(Game.LEVEL, Game.PLAYER, hit(pos, Direction.UP)).consumesAction());
            assertEquals(List.of(), started);
            assertNull(Game.PLAYER.containerMenu);
            // The same click on the client level calls the hook with the block's position.
            assertTrue(mc.level.getBlockState(pos).useWithoutItem(mc.level, mc.player, hit(pos, Direction.UP)).consumesAction());
            assertEquals(List.of(pos), started);
        } finally {
            PilotControlsBlock.clientStartPiloting = hook;
        }
    }

    @Test
    void theWalkerCoreTakesTheSimpleFacingOfItsPlacerWithItsShaftOnThatSide() {
        BlockPos pos = placeOnFloor(ModContent.WALKER_CORE_ITEM, Direction.WEST);
        BlockState state = Game.LEVEL.getBlockState(pos);
        assertEquals(Direction.WEST, state.getValue(SimpleFacingBlock.FACING));
        WalkerCoreBlock core = (WalkerCoreBlock) state.getBlock();
        // The shaft is found on the facing side; the same state turned EAST has none toward WEST.
        assertTrue(core.hasShaftTowards(Game.LEVEL, pos, state, Direction.WEST));
        assertFalse(core.hasShaftTowards(Game.LEVEL, pos, state.setValue(SimpleFacingBlock.FACING, Direction.EAST), Direction.WEST));
    }
}
