/*
 * Checks that the mod has loaded into the shared Game server: its registry entries, creative tab,
 * aliases for old create_walkers ids, and network payloads. The id helper builds let_it_walk ids
 * and old builds the same paths under create_walkers. Payloads are round-tripped through their
 * registered stream codecs on a fresh buffer. One test switches FMLEnvironment.dist to see which
 * side accepts a status payload. The changed static state is restored in finally.
 */
package dev.torbevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.processing.sequenced.SequencedAssemblyItem;

import dev.torbevia.client.PilotInput;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.gametest.WalkerGameTests;
import dev.torbevia.network.AssemblyShowPayload;
import dev.torbevia.network.JetMountAimPayload;
import dev.torbevia.network.JointPosePayload;
import dev.torbevia.network.PilotStatusPayload;
import dev.torbevia.network.WalkerControlPayload;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoadingTest {
    /**
     * The nine placeable blocks. Each must have a matching BlockItem, and every one except
     * klaxium_casing must create a block entity when placed.
     */
    private static final List<String> BLOCKS = List.of("walker_core", "klaxium_casing", "pilot_controls", "leg_hinge",
            "leg_swivel", "leg_foot", "jet_foot", "jet_mount", "climbing_foot");

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("let_it_walk", path);
    }

    private static ResourceLocation old(String path) {
        return ResourceLocation.fromNamespaceAndPath("create_walkers", path);
    }

    @BeforeAll
    static void loadTheMod() {
        // Reading Game.SERVER boots client and server once, before any test in the class.
        assertNotNull(Game.SERVER);
    }

    @Test
    void theModLoadsWithItsConfigsAndWithoutItsOptionalCompatMods() {
        assertTrue(ModList.get().isLoaded("let_it_walk"));
        // The optional compat mods are absent here, so passing shows the mod loads without them.
        assertFalse(ModList.get().isLoaded("dashpanels"));
        assertFalse(ModList.get().isLoaded("drivebywire"));
        // The client config loads when registered, the server one when the server starts.
        assertTrue(WalkersClientConfig.SPEC.isLoaded());
        // The server config spec is loaded only once the server has started, which Game's boot has
        // already done.
        assertTrue(WalkersConfig.SPEC.isLoaded());
    }

    @Test
    void everyBlockItemBlockEntityMenuAndSoundIsRegisteredUnderTheModId() {
        // Each block is placed in turn at the same spot on a fresh floor, replacing the one
        // before.
        BlockPos pos = Game.area();
        for (String name : BLOCKS) {
            Block block = BuiltInRegistries.BLOCK.get(id(name));
            assertNotNull(block, name);
            Item item = BuiltInRegistries.ITEM.get(id(name));
            // assertInstanceOf returns the item cast to BlockItem, so its block can be compared by
            // identity with the registered one.
            assertSame(block, assertInstanceOf(BlockItem.class, item, name).getBlock());
            Game.LEVEL.setBlock(pos, block.defaultBlockState(), 3);
            BlockEntity be = Game.LEVEL.getBlockEntity(pos);
            // The casing is the only block with no block entity, and the only one needing the
            // correct tool to drop.
            if (name.equals("klaxium_casing")) {
                assertNull(be);
                assertTrue(block.defaultBlockState().requiresCorrectToolForDrops());
            } else {
                assertNotNull(be, name);
                assertNotNull(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType()), name);
                assertFalse(block.defaultBlockState().requiresCorrectToolForDrops(), name);
            }
        }
        // Block entity type ids. leg_joint has no block of the same name, so it is checked here
        // rather than through BLOCKS.
        for (String be : List.of("walker_core", "leg_joint", "leg_foot", "jet_mount", "pilot_controls")) {
            assertNotNull(BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id(be)), be);
        }
        for (String tool : List.of("remote_pilot_controller", "leg_positioner")) {
            // Both tools stack to 1.
            assertEquals(1, BuiltInRegistries.ITEM.get(id(tool)).getMaxStackSize(), tool);
        }
        for (String m : List.of("klaxium_ingot", "klaxium_sheet", "klaxium_nugget", "articulation_unit",
                "stabilization_module", "jet_nozzle", "klaxium_spike")) {
            assertNotNull(BuiltInRegistries.ITEM.get(id(m)), m);
        }
        for (String m : List.of("incomplete_articulation_unit", "incomplete_stabilization_module", "incomplete_jet_nozzle")) {
            // The incomplete items must be Create sequenced-assembly items, the in-progress form
            // of their recipes.
            assertInstanceOf(SequencedAssemblyItem.class, BuiltInRegistries.ITEM.get(id(m)), m);
        }
        for (String m : List.of("pilot_controls", "remote_pilot_controller_station", "remote_pilot_controller")) {
            assertNotNull(BuiltInRegistries.MENU.get(id(m)), m);
        }
        for (String s : List.of("walker.footstep", "jet.thruster", "jet.thruster_close")) {
            // Each sound event must be registered under, and report, its own id.
            assertEquals(id(s), BuiltInRegistries.SOUND_EVENT.get(id(s)).getLocation());
        }
    }

    @Test
    void creativeTabListsTheEighteenItemsInOrderUnderTheCoreIcon() {
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(id("main"));
        assertEquals("itemGroup.let_it_walk", tab.getDisplayName().getString());
        // The tab icon must be the walker core item.
        assertSame(ModContent.WALKER_CORE_ITEM.get(), tab.getIconItem().getItem());
        List<String> shown = tab.getDisplayItems().stream()
                .map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).getPath()).toList();
        // Checks the exact list and order of the eighteen tab items, so any item added to or moved
        // in the tab needs this list changed too.
        assertEquals(List.of("walker_core", "leg_hinge", "leg_swivel", "leg_foot", "jet_foot", "jet_mount", "climbing_foot",
                "pilot_controls", "remote_pilot_controller", "leg_positioner", "klaxium_ingot", "klaxium_sheet",
                "klaxium_nugget", "klaxium_casing", "articulation_unit", "stabilization_module", "jet_nozzle",
                "klaxium_spike"), shown);
    }

    @Test
    void oldCreateWalkersIdsLoadAsTheRenamedEntries() {
        // Runs the game-test body on the live level through a helper, and passes only if that body
        // reported success.
        GameTestHelper h = new GameTestHelper(Game.LEVEL);
        WalkerGameTests.oldIdsStillLoad(h);
        assertTrue(h.hasSucceeded());
        List<Registry<?>> registries = List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM,
                BuiltInRegistries.BLOCK_ENTITY_TYPE, BuiltInRegistries.CREATIVE_MODE_TAB, BuiltInRegistries.MENU,
                BuiltInRegistries.SOUND_EVENT);
        for (Registry<?> r : registries) {
            for (ResourceLocation key : r.keySet()) {
                // Every let_it_walk key, looked up under create_walkers with the same path, must
                // give the very same object, for all six registries.
                if (key.getNamespace().equals("let_it_walk")) assertSame(r.get(key), r.get(old(key.getPath())), key.toString());
            }
        }
        // A leg joint saved by the old mod loads with its data.
        BlockPos pos = Game.area();
        Game.LEVEL.setBlock(pos, ModContent.LEG_HINGE.get().defaultBlockState(), 3);
        LegJointBlockEntity joint = (LegJointBlockEntity) Game.LEVEL.getBlockEntity(pos);
        // A rest offset of 30 is saved, and the id is then rewritten to the old leg_joint id.
        // loadStatic must still create a LegJointBlockEntity that reads the 30 back.
        joint.setRestOffset(30);
        CompoundTag saved = joint.saveWithFullMetadata(Game.LEVEL.registryAccess());
        saved.putString("id", old("leg_joint").toString());
        BlockEntity loaded = BlockEntity.loadStatic(pos, joint.getBlockState(), saved, Game.LEVEL.registryAccess());
        assertEquals(30, assertInstanceOf(LegJointBlockEntity.class, loaded).restOffset());
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T overTheWire(NetworkRegistry.Flow flow, T payload) {
        NetworkRegistry.Registration<?> reg = NetworkRegistry.getRegistration(flow, payload.type().id());
        assertEquals("10", reg.version());
        StreamCodec<RegistryFriendlyByteBuf, T> codec = (StreamCodec<RegistryFriendlyByteBuf, T>) reg.codec();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, payload);
        T back = codec.decode(buf);
        assertEquals(0, buf.readableBytes());
        return back;
    }

    @Test
    void theFivePayloadsAreRegisteredOnProtocolTenAndCrossTheWireWhole() {
        BlockPos p = new BlockPos(-3, 70, 12);
        // Sample values include negatives and several set bits, so a codec that dropped sign or
        // width would fail assertEquals, which compares the payloads by equals.
        List<CustomPacketPayload> toServer = List.of(new JetMountAimPayload(p, 5, -2),
                new WalkerControlPayload(p, 0b101, (byte) 10, (byte) -5, WalkerControlPayload.limbs(2, 100, 200), (byte) 3,
                        WalkerControlPayload.OFF_HAND, "panel"),
                new JointPosePayload(p, -15));
        List<CustomPacketPayload> toClient = List.of(new PilotStatusPayload(true, false, 128, true),
                new AssemblyShowPayload(List.of(List.of(p, p.above()), List.of(p.east()))));
        for (CustomPacketPayload m : toServer) {
            assertEquals(m, overTheWire(NetworkRegistry.Flow.TO_SERVER, m));
            // Each payload must be registered for its own direction only, with no registration for
            // the other.
            assertNull(NetworkRegistry.getRegistration(NetworkRegistry.Flow.TO_CLIENT, m.type().id()));
        }
        for (CustomPacketPayload m : toClient) {
            assertEquals(m, overTheWire(NetworkRegistry.Flow.TO_CLIENT, m));
            assertNull(NetworkRegistry.getRegistration(NetworkRegistry.Flow.TO_SERVER, m.type().id()));
        }
    }

    @Test
    void serverToClientStatusIsTakenOnAClientOnly() throws Exception {
        // remoteStatus is private static in PilotInput, so it is read and put back reflectively.
        Field remote = PilotInput.class.getDeclaredField("remoteStatus");
        remote.setAccessible(true);
        Object was = remote.get(null);
        Dist dist = FMLEnvironment.dist;
        try {
            PilotStatusPayload dedicated = new PilotStatusPayload(true, true, 64, false);
            // With the environment posing as a dedicated server, the sent status must not reach
            // remoteStatus after a tick.
            FMLEnvironment.dist = Dist.DEDICATED_SERVER;
            PacketDistributor.sendToPlayer(Game.PLAYER, dedicated);
            Game.tick(1);
            assertFalse(dedicated.equals(remote.get(null)));
            // Back on the client side, the same payload must be stored after one tick.
            FMLEnvironment.dist = Dist.CLIENT;
            PacketDistributor.sendToPlayer(Game.PLAYER, dedicated);
            Game.tick(1);
            assertEquals(dedicated, remote.get(null));
        } finally {
            FMLEnvironment.dist = dist;
            remote.set(null, was);
        }
    }
}
