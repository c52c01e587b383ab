/*
 * Tests the walkers commands and the auto-demo that builds walkers in front of a player. Command
 * trees come from one of two places: a DemoEvents copy loaded through ResourceSwap with a chosen
 * build-properties resource, invoked reflectively; or the registration event posted on the
 * NeoForge bus while the let_it_walk.demo system property is set. Every test runs on the one
 * shared Game server, level and player. Each therefore restores what it changes in finally blocks:
 * player yaw and position, WalkerPhysics.DEBUG, the saved built flag and the system property. It
 * also removes every sub-level that appeared since a snapshot. Walkers are built over stone lanes
 * at far-off z coordinates so they land on floor away from other tests.
 */
package dev.torbevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;

import dev.torbevia.demo.DemoEvents;
import dev.torbevia.walker.WalkerPhysics;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

class DemoCommandTest {
    @Test
    void demoCommandIsOffWithoutTheFlag() {
        // Runs on the server's own command set, where this test expects no walkers tree.
        // Game.command clears old messages first, so the dispatcher's unknown-command reply is the
        // only line.
        List<String> said = Game.command("/walkers demo nope");
        assertEquals(1, said.size());
        assertTrue(said.get(0).startsWith("Unknown command"), said.get(0));
    }

    /** The command tree DemoEvents registers on a fresh dispatcher, as a server start does, from a jar with these build properties. */
    private static CommandDispatcher<CommandSourceStack> registeredWith(String buildProperties) throws Exception {
        // The swapped copy sees the properties resource as this text, or as absent when null. The
        // copy is a separate Class object, and the real DemoEvents loaded with the tests is left
        // as it was.
        Class<?> events = ResourceSwap.load(DemoEvents.class, "let_it_walk_build.properties", buildProperties);
        Commands commands = new Commands();
        // A null receiver works only because onRegisterCommands is static. The method has to be
        // looked up on the copy, since calling DemoEvents directly would use the real class and
        // its real resource.
        events.getMethod("onRegisterCommands", RegisterCommandsEvent.class)
                .invoke(null, new RegisterCommandsEvent(commands.getDispatcher()));
        return commands.getDispatcher();
    }

    /** A fresh command set, registered as a server start does, with the auto-demo switch on. */
    private static Commands commandsWithDemoSwitch() {
        // Reading Game.SERVER runs Game's static initializer, which boots the client and server,
        // so the mod's listeners are on the bus before the event is posted.
        assertNotNull(Game.SERVER); // the mod is loaded, its listeners on the bus
        Commands commands = new Commands();
        // The switch is set only around the post and cleared in finally, so a failing listener
        // cannot leave later tests with the demo enabled.
        System.setProperty("let_it_walk.demo", "true");
        try {
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        } finally {
            System.clearProperty("let_it_walk.demo");
        }
        return commands;
    }

    /**
     * Returns only the newest message on the source, or "" when it has none. Messages pile up
     * across runs on one source, so earlier replies are skipped rather than cleared.
     */
    private static String run(Commands commands, CommandSourceStack source, String line) {
        commands.performPrefixedCommand(source, line);
        List<Component> m = source.getMessages();
        return m.isEmpty() ? "" : m.get(m.size() - 1).getString();
    }

    @Test
    void withTheBuildPropertySetTheWalkersCommandsAreRegisteredAndDebugToggles() throws Exception {
        // The walkers node, with its debug and demo children, appears only for demo_command=true.
        // A missing resource or an unrelated key leaves no walkers node at all.
        CommandNode<CommandSourceStack> walkers = registeredWith("demo_command=true\n").getRoot().getChild("walkers");
        assertNotNull(walkers);
        assertNotNull(walkers.getChild("debug"));
        assertNotNull(walkers.getChild("demo"));
        assertNull(registeredWith(null).getRoot().getChild("walkers"));
        assertNull(registeredWith("other=true\n").getRoot().getChild("walkers"));

        CommandDispatcher<CommandSourceStack> d = registeredWith("demo_command=true\n");
        Commands commands = new Commands();
        // The subtree from the swapped class is grafted onto a fresh Commands so
        // performPrefixedCommand can run it. Lines with and without a leading slash are both
        // accepted.
        commands.getDispatcher().getRoot().addChild(d.getRoot().getChild("walkers"));
        // DEBUG is a static flag shared with every other test, so its value is saved here and put
        // back in finally.
        boolean was = WalkerPhysics.DEBUG;
        try {
            WalkerPhysics.DEBUG = false;
            assertEquals("Let it Walk! debug logging ON (see logs/latest.log)",
                    run(commands, CommandSourceStack.forPlayer(Game.PLAYER), "/walkers debug"));
            assertTrue(WalkerPhysics.DEBUG);
            assertEquals("Let it Walk! debug logging OFF", run(commands, CommandSourceStack.forPlayer(Game.PLAYER), "walkers debug"));
            assertFalse(WalkerPhysics.DEBUG);
            // Operators only (permission 2).
            run(commands, new CommandSourceStack(Game.PLAYER, Game.LEVEL, 1), "/walkers debug");
            assertFalse(WalkerPhysics.DEBUG);
        } finally {
            WalkerPhysics.DEBUG = was;
        }
    }

    /** Stone under the demo lane of a player standing at p facing south (walkers go west of it). */
    private static void lane(BlockPos p) {
        // Lays stone at y 63 from 230 blocks west to 12 east and from 2 to 26 blocks south of p.
        // For p at (0, 64, -2000) that is x -230..12 and z -1998..-1974, which covers ten spots 22
        // apart starting 14 ahead.
        for (int x = p.getX() - 230; x <= p.getX() + 12; x++) {
            for (int z = p.getZ() + 2; z <= p.getZ() + 26; z++) {
                Game.LEVEL.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 2);
            }
        }
    }

    @Test
    void walkersDemoBuildsOneTypeAheadOrAllInALaneAndRefusesBadInput() {
        Commands commands = commandsWithDemoSwitch();
        // Snapshot used both to pick out the new sub-levels in the assertions and to remove them
        // in finally.
        List<SubLevel> had = List.copyOf(container().getAllSubLevels());
        float yRot = Game.PLAYER.getYRot();
        BlockPos at = Game.area();
        // A yaw of 0 faces south (+z), so "ahead" is at.south(n) and the player's right is west
        // (-x).
        Game.PLAYER.setYRot(0); // facing south
        try {
            CommandSourceStack player = CommandSourceStack.forPlayer(Game.PLAYER);
            String said = run(commands, player, "/walkers demo built_spider");
            // Translated replies are compared as their key followed by the bracketed arguments,
            // which is what getString yields for them here.
            assertTrue(said.startsWith("let_it_walk.assembly.success["), said);
            // The walker was built 12 ahead and lifted into its own sub-levels there.
            BlockPos ahead = at.south(12);
            // Any new sub-level whose pose lies within 4 blocks in x and z of the spot 12 ahead
            // counts as the built walker.
            assertTrue(container().getAllSubLevels().stream().filter(s -> !had.contains(s)).anyMatch(s ->
                    Math.abs(s.logicalPose().position().x - ahead.getX()) < 4 && Math.abs(s.logicalPose().position().z - ahead.getZ()) < 4));

            assertEquals("Unknown walker type: nope", run(commands, player, "/walkers demo nope"));
            // A source with no entity passes the permission check at level 4 but is refused by the
            // player check.
            assertEquals("Run this as a player", run(commands, new CommandSourceStack(null, Game.LEVEL, 4), "/walkers demo built_spider"));

            // Moves far from Game.area floors, which sit at x 1000 and beyond with z 0..48, so the
            // ten-walker lane overlaps nothing.
            Game.PLAYER.setPos(0.5, 64, -2000.5);
            lane(Game.PLAYER.blockPosition());
            List<SubLevel> beforeAll = List.copyOf(container().getAllSubLevels());
            assertEquals(ALL, run(commands, player, "/walkers demo"));
            // Ten walkers, 22 apart to the player's right (west), starting 14 ahead.
            BlockPos first = Game.PLAYER.blockPosition().south(14);
            for (int i = 0; i < 10; i++) {
                BlockPos spot = first.relative(Direction.WEST, 22 * i);
                assertTrue(container().getAllSubLevels().stream().filter(s -> !beforeAll.contains(s)).anyMatch(s ->
                        Math.abs(s.logicalPose().position().x - spot.getX()) < 6
                        && Math.abs(s.logicalPose().position().z - spot.getZ()) < 6), "walker " + i);
            }
        } finally {
            // Cleanup runs even when an assertion fails, so leftover walkers never keep ticking
            // into other tests.
            removeWalkersSince(had);
            Game.PLAYER.setYRot(yRot);
            Game.PLAYER.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        }
    }

    /**
     * The reply expected both from /walkers demo and from the delayed login demo: all ten types in
     * the order they are built.
     */
    private static final String ALL = "let_it_walk.demo.built[built_spider, built_jet_spider, built_climb_spider, built_atat, "
            + "built_tentacle, built_biped, built_giant, built_giant_wide, built_giant_swivel, built_long_legs]";

    /** The world's DemoState flag (overworld saved data), read or set. */
    private static Field builtFlag() throws Exception {
        // The built flag is private in DemoState, hence the reflective access.
        Field f = DemoEvents.DemoState.class.getDeclaredField("built");
        f.setAccessible(true);
        return f;
    }

    private static Object demoState() throws Exception {
        // The private static state(ServerLevel) method returns the DemoState held for the given
        // level.
        Method state = DemoEvents.class.getDeclaredMethod("state", net.minecraft.server.level.ServerLevel.class);
        state.setAccessible(true);
        return state.invoke(null, Game.LEVEL);
    }

    private static ServerPlayer login(BlockPos at) {
        // A random UUID makes each login a new player. placeNewPlayer runs the login handling a
        // real join would, which is what starts the delayed demo.
        ServerPlayer p = new ServerPlayer(Game.SERVER, Game.LEVEL, new GameProfile(UUID.randomUUID(), "Visitor"));
        p.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        Game.SERVER.getPlayerList().placeNewPlayer(p);
        return p;
    }

    private static void leave(ServerPlayer p) {
        // Discarding the player and removing it from the level makes it count as gone by the time
        // a pending demo would fire.
        p.discard();
        Game.LEVEL.removeEntity(p);
    }

    private static SubLevelContainer container() {
        return SubLevelContainer.getContainer(Game.LEVEL);
    }

    /** Takes away the walkers built since, as Sable removes a sub-level, so they stop ticking. */
    private static void removeWalkersSince(List<SubLevel> had) {
        // Iterates a copy because removeSubLevel changes the container's list.
        for (var s : List.copyOf(container().getAllSubLevels())) {
            if (!had.contains(s)) SubLevelContainer.getContainer(Game.LEVEL).removeSubLevel((ServerSubLevel) s);
        }
    }

    private static int subLevels() {
        return container().getAllSubLevels().size();
    }

    @Test
    void firstLoginWithTheDemoSwitchBuildsTheShowroomOnceFortyTicksLater() throws Exception {
        // Clears the world's built flag so this login counts as the first one ever.
        builtFlag().setBoolean(demoState(), false);
        BlockPos at = new BlockPos(0, 64, -4000);
        lane(at);
        List<SubLevel> had = List.copyOf(container().getAllSubLevels());
        int before = had.size();
        System.setProperty("let_it_walk.demo", "true");
        ServerPlayer first = login(at), second = null;
        try {
            // Nothing after 39 ticks, then the showroom on the 40th, which pins the delay at
            // exactly 40 ticks.
            Game.tick(39);
            assertTrue(first.messages.isEmpty());
            Game.tick(1);
            assertEquals(ALL, first.messages.get(0).getString());
            // Uses at least 10 rather than exactly 10, since a walker can be lifted into several
            // sub-levels.
            assertTrue(subLevels() >= before + 10, "walkers built: " + (subLevels() - before));
            // Once per world, and the flag is saved with it.
            second = login(at);
            Game.tick(41);
            assertTrue(second.messages.isEmpty());
            // save() writes the saved data, after which the stored let_it_walk_demo compound must
            // carry built = true under its data tag.
            Game.LEVEL.getDataStorage().save();
            assertTrue(Game.LEVEL.getDataStorage().getWritten("let_it_walk_demo").getCompound("data").getBoolean("built"));
        } finally {
            System.clearProperty("let_it_walk.demo");
            leave(first);
            if (second != null) leave(second);
            removeWalkersSince(had);
            builtFlag().setBoolean(demoState(), false);
        }
    }

    @Test
    void noAutoDemoWithoutTheSwitchOrForAPlayerWhoLeftBeforeTheDelay() throws Exception {
        builtFlag().setBoolean(demoState(), false);
        BlockPos at = new BlockPos(0, 64, -6000);
        lane(at);
        int before = subLevels();
        ServerPlayer plain = login(at), gone = null;
        try {
            // Without the switch, a login produces no message and the built flag stays false.
            Game.tick(41);
            assertTrue(plain.messages.isEmpty());
            assertFalse(builtFlag().getBoolean(demoState()));
            System.setProperty("let_it_walk.demo", "true");
            // The player leaves before the 40-tick delay, so neither a message nor any new
            // sub-level may appear.
            gone = login(at);
            leave(gone);
            Game.tick(41);
            assertTrue(gone.messages.isEmpty());
            assertEquals(before, subLevels());
        } finally {
            System.clearProperty("let_it_walk.demo");
            leave(plain);
            builtFlag().setBoolean(demoState(), false);
        }
    }
}
