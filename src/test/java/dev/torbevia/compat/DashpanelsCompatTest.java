/*
 * Tests for the remote controller module on a Dashpanels panel, run only when let_it_walk.mods
 * names dashpanels. They use both sides of the game: the module is placed through the client's
 * panel in MC.level and then looked up by name on the server's panel in Game.LEVEL, and control
 * packets are applied as if Game.PLAYER sent them. The helpers place a panel, put a module made
 * from a fresh remote on it, read the module's named outputs into a map, and send a PANEL packet
 * naming a module. After each test letGo ends piloting and empties the hand and inventory, so the
 * next test starts clean.
 */
package dev.torbevia.compat;

import static org.junit.jupiter.api.Assertions.*;

import dev.torbevia.Game;
import dev.torbevia.ModContent;
import dev.torbevia.client.PilotInput;
import dev.torbevia.compat.dashpanels.RemoteControllerModule;
import dev.torbevia.content.PilotControlsBlockEntity;
import dev.torbevia.content.RemoteControllerItem;
import dev.torbevia.content.StationMenu;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.content.WalkerLink;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.network.WalkerControlPayload;
import dev.torbevia.walker.Walkers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.content.PanelBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;

/** The mod loaded with Dashpanels listed by the start's switch: runs in the second surefire execution, in a JVM of its own. */
@EnabledIfSystemProperty(named = "let_it_walk.mods", matches = ".*dashpanels.*")
class DashpanelsCompatTest {
    private static final Minecraft MC = Minecraft.getInstance();
    /**
     * In the output map USE shows as right_click and DROP as q.
     */
    private static final int USE = PilotControlsBlockEntity.REDSTONE_KEYS[0], DROP = PilotControlsBlockEntity.REDSTONE_KEYS[2];

    @BeforeAll
    static void loadWithDashpanels() {
        // The integrated server must already be running before any test uses it.
        assertNotNull(Game.SERVER);
        assertTrue(ModList.get().isLoaded("dashpanels"), "listed by the start's switch");
    }

    @AfterEach
    void letGo() {
        // Without this a failed test could leave piloting active or a remote in hand, and the next
        // test would begin mid-flight.
        PilotInput.stop();
        MC.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Game.PLAYER.getInventory().clearContent();
    }

    /**
     * Places a bare panel with update flag 3 and returns its block entity.
     */
    private static AbstractPanelBlockEntity panel(Level level, BlockPos at) {
        level.setBlock(at, PanelBlock.block().defaultBlockState(), 3);
        return (AbstractPanelBlockEntity) level.getBlockEntity(at);
    }

    private static RemoteControllerModule module(AbstractPanelBlockEntity panel) {
        // Puts a module made from a new, unlinked remote in the panel's first position.
        return (RemoteControllerModule) panel.placeModule(new ItemStack(ModContent.REMOTE_CONTROLLER.get()), 0, 0);
    }

    private static Map<String, Integer> outputs(RemoteControllerModule module) {
        Map<String, Integer> out = new HashMap<>();
        // getValues calls back once per output; each value is read as the callback runs.
        module.getValues((name, value) -> out.put(name, value.get()));
        return out;
    }

    private static void panelPacket(BlockPos at, int keys, String module) {
        // Applies a PANEL packet naming the module, as if sent by Game.PLAYER.
        WalkerControlPayload.apply(new WalkerControlPayload(at, keys, (byte) 0, (byte) 0, 0, (byte) 0, WalkerControlPayload.PANEL, module), Game.PLAYER);
    }

    @Test
    void aModulePlacedOnAPanelWithALinkedRemoteInHandDrivesThatWalkerAndOutputsHeldKeysAndHandsItsLinkBack() {
        WalkerCoreBlockEntity core = Walkers.build(DemoWalkers.Type.BUILT_SPIDER, c -> {}).core();
        UUID walker = core.walkerId();
        // Two blocks east of the player, well within the 12-block limit the other test checks.
        BlockPos at = Game.PLAYER.blockPosition().east(2);
        Game.LEVEL.setBlock(at, PanelBlock.block().defaultBlockState(), 3);
        Game.tick(1);
        ItemStack remote = new ItemStack(ModContent.REMOTE_CONTROLLER.get());
        // Links the remote to the walker and puts an ingot in frequency slot 1; the module must
        // take over both.
        WalkerLink.setCustom(remote, walker);
        ItemStackHandler freq = new ItemStackHandler(RemoteControllerItem.SLOTS);
        freq.setStackInSlot(1, new ItemStack(ModContent.KLAXIUM_INGOT.get()));
        RemoteControllerItem.setFrequencies(remote, freq);
        MC.player.setItemInHand(InteractionHand.MAIN_HAND, remote);
        // Puts the client player where the server player stands, so both sides see the player at
        // the panel.
        MC.player.setPos(Game.PLAYER.getX(), Game.PLAYER.getY(), Game.PLAYER.getZ());

        // Placed on the client's panel with the remote in hand; the server's panel gets it through the module's data.
        AbstractPanelBlockEntity clientPanel = (AbstractPanelBlockEntity) MC.level.getBlockEntity(at);
        // The server-side module is found by the client module's name, and must carry the same
        // link and frequency.
        var onClient = (RemoteControllerModule) clientPanel.placeModule(MC.player.getMainHandItem(), 0, 0);
        AbstractPanelBlockEntity serverPanel = (AbstractPanelBlockEntity) Game.LEVEL.getBlockEntity(at);
        RemoteControllerModule module = (RemoteControllerModule) serverPanel.getModule(onClient.getName());
        assertEquals(walker, module.linkedWalker());
        assertSame(ModContent.KLAXIUM_INGOT.get(), module.frequency(1).getItem());
        // Using the linked module on the client starts piloting.
        clientPanel.useModule(onClient.getName(), MC.player);
        assertTrue(PilotInput.isActive());
        // Holding forward for two ticks must set the low byte of the core's input to 1; finally
        // releases the key even if the check fails.
        MC.options.keyUp.setDown(true);
        try {
            Game.tick(2);
            assertEquals(1, core.input & 0xff, "driven from the panel");
        } finally {
            MC.options.keyUp.setDown(false);
        }
        PilotInput.stop();
        MC.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);

        // Movement bits 0b1001 together with use and drop: right_click and q read 15 and
        // left_click and e read 0, while the movement bits are saved under keys.
        panelPacket(at, 0b1001 | USE | DROP, module.getName());
        assertEquals(Map.of("right_click", 15, "left_click", 0, "q", 15, "e", 0), outputs(module));
        CompoundTag saved = new CompoundTag();
        module.saveData(saved, Game.LEVEL.registryAccess());
        assertEquals(0b1001, saved.getInt("keys"), "movement keys shown on the panel");
        // An all-zero packet brings right_click back to 0.
        panelPacket(at, 0, module.getName());
        assertEquals(0, outputs(module).get("right_click"));

        // Shift-use opens the frequency menu, which finds the module again by panel and name.
        Game.PLAYER.setShiftKeyDown(true);
        // Use while sneaking must open the frequency menu; shift is reset in finally.
        try {
            serverPanel.useModule(module.getName(), Game.PLAYER);
        } finally {
            Game.PLAYER.setShiftKeyDown(false);
        }
        // stillValid must hold, meaning the menu can find the module again from its panel and
        // name.
        assertTrue(assertInstanceOf(StationMenu.class, Game.PLAYER.containerMenu).stillValid(Game.PLAYER));
        Game.PLAYER.closeContainer();

        // Removed in survival: the link goes to the first unlinked remote.
        ItemStack linked = new ItemStack(ModContent.REMOTE_CONTROLLER.get()), unlinked = new ItemStack(ModContent.REMOTE_CONTROLLER.get());
        // A remote linked elsewhere goes in slot 3 and an unlinked one in slot 5; on removal only
        // the unlinked one may take the walker link and the frequencies.
        UUID other = UUID.randomUUID();
        WalkerLink.setCustom(linked, other);
        Game.PLAYER.getInventory().items.set(3, linked);
        Game.PLAYER.getInventory().items.set(5, unlinked);
        serverPanel.removeModule(module.getName(), Game.PLAYER);
        // One tick after removal, before the module is checked gone and the remotes are checked.
        Game.tick(1);
        assertNull(serverPanel.getModule(module.getName()));
        assertEquals(other, WalkerLink.getCustom(linked));
        assertEquals(walker, WalkerLink.getCustom(unlinked));
        assertSame(ModContent.KLAXIUM_INGOT.get(), RemoteControllerItem.frequencies(unlinked).getStackInSlot(1).getItem());
    }

    @Test
    void anUnlinkedModuleSaysSoAndPanelPacketsFromAfarOrForNoSuchModuleAreIgnored() {
        BlockPos at = Game.area().east(2);
        panel(Game.LEVEL, at);
        Game.tick(1);
        // Made from a fresh remote, so this module links to no walker.
        RemoteControllerModule unlinked = module((AbstractPanelBlockEntity) MC.level.getBlockEntity(at));
        // Cleared so the check below sees only the reply to this use.
        MC.player.messages.clear();
        ((AbstractPanelBlockEntity) MC.level.getBlockEntity(at)).useModule(unlinked.getName(), MC.player);
        // An unlinked module must not start piloting and must send only the remote_none message.
        assertFalse(PilotInput.isActive());
        assertEquals(List.of("let_it_walk.link.remote_none"),
                MC.player.messages.stream().map(Component::getString).toList());

        var near = (RemoteControllerModule) ((AbstractPanelBlockEntity) Game.LEVEL.getBlockEntity(at)).getModule(unlinked.getName());
        // A second panel 13 blocks east, one block beyond the 12-block range, so its packet must
        // be ignored.
        RemoteControllerModule far = module(panel(Game.LEVEL, at.east(13)));
        panelPacket(at.east(13), USE, far.getName());
        // No module has this name, so this packet must change nothing either.
        panelPacket(at, USE, "nope");
        assertEquals(0, outputs(far).get("right_click"), "more than 12 blocks away");
        assertEquals(0, outputs(near).get("right_click"), "no module of that name");
        // The same use key sent to the near module by its real name does reach it.
        panelPacket(at, USE, near.getName());
        assertEquals(15, outputs(near).get("right_click"));
    }
}
