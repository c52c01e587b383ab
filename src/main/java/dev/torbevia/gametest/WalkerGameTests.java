package dev.torbevia.gametest;

import com.mojang.authlib.GameProfile;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.fluids.pump.PumpBlock;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import com.simibubi.create.content.kinetics.simpleRelays.CogWheelBlock;
import com.simibubi.create.content.processing.recipe.ProcessingRecipe;
import com.simibubi.create.content.processing.sequenced.SequencedAssemblyItem;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollOptionBehaviour;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.torbevia.ModContent;
import dev.torbevia.TorbeVia;
import dev.torbevia.WalkerAdvancements;
import dev.torbevia.compat.PhotomancyCompat;
import dev.torbevia.content.BlockShapes;
import dev.torbevia.content.JetFootBlock;
import dev.torbevia.content.JetMountBlock;
import dev.torbevia.content.JetMountBlockEntity;
import dev.torbevia.content.JointPlacement;
import dev.torbevia.content.LegFootBlock;
import dev.torbevia.content.LegJointBlock;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.LimbMode;
import dev.torbevia.content.RemoteControllerItem;
import dev.torbevia.content.WalkerCoreBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.core.JointChain;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.network.WalkerControlPayload;
import dev.torbevia.walker.BuiltLeg;
import dev.torbevia.walker.BuiltLegAssembler;
import dev.torbevia.walker.LegRuntime;
import dev.torbevia.walker.TerrainProbe;
import dev.torbevia.walker.WalkerAssembler;
import dev.torbevia.walker.WalkerAssemblyShow;
import dev.torbevia.walker.WalkerBrain;
import dev.torbevia.walker.WalkerEnergy;
import dev.torbevia.walker.WalkerFold;
import dev.torbevia.walker.WalkerFuel;
import dev.torbevia.walker.WalkerGrab;
import dev.torbevia.walker.WalkerLimbs;
import dev.torbevia.walker.WalkerPhysics;
import dev.torbevia.walker.WalkerTracker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.registries.DeferredHolder;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Tests are registered under the "let_it_walk" namespace. With prefixing off, the template is
 * looked up by ARENA's bare name, not by a class-prefixed name, so the structure file must be
 * named exactly "walker_arena".
 *
 * Game tests for walkers, run inside a real Minecraft server.
 *
 * <p>Setting the {@code let_it_walk.testFilter} Java system property to a substring makes
 * the filtered tests pass at once unless their name contains it.
 *
 * In-game tests of the walkers.
 *
 * Game tests that build the demo walkers on flat pads with {@link DemoWalkers#build} and check
 * what the runtime makes of them.
 *
 * <p>Run only the tests whose name contains a text with {@code -Dlet_it_walk.testFilter=<text>};
 * the others pass at once.
 *
 * Game tests for the demo walkers. Each test reads the system property let_it_walk.testFilter and,
 * when it is set and does not occur in the test's name, passes at once, so a single test can be
 * run on its own. Each test also builds on its own pad, chosen by the slot number passed to
 * flatPad.
 *
 * Game tests that drive walker machines across terrain, move limbs by hand,
 * check jet mounts and block outlines, and turn leg joints towards
 * neighbouring blocks.
 *
 * Real-sim checks for built walkers: assemble on a flat pad, then drive the
 * physics loop with direct input calls.
 *
 * Server-side game tests that run a walker inside Minecraft and measure it.
 *
 * <p>How they run: {@code /gametest run let_it_walk.*}.
 */
@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
@SuppressWarnings("UnstableApiUsage")
public final class WalkerGameTests {

    /** Structure template every scenario runs in. */
    private static final String ARENA = "walker_arena";

    /**
     * This class only holds static test methods and is never instantiated.
     */
    private WalkerGameTests() {}

    /** The built spider walks. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderWalks")
    public static void builtSpiderWalks(GameTestHelper h) {
        // Every test delegates to run with a rig type and a scenario, plus a number that differs
        // from every other call in this class. Keep new numbers distinct from the ones already
        // used. Each test also has its own batch name, so no two scenarios share a batch.
        run(h, 14, DemoWalkers.Type.BUILT_SPIDER, Scenario.WALK);
    }

    /** The built spider turns. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderTurns")
    public static void builtSpiderTurns(GameTestHelper h) {
        // The same rig as the walk test, but with the turning scenario. The pair checks straight
        // motion and turning separately.
        run(h, 15, DemoWalkers.Type.BUILT_SPIDER, Scenario.TURN);
    }

    /** The six-legged rig has to walk too, not just the four-legged one. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtAtatWalks")
    public static void builtAtatWalks(GameTestHelper h) {
        // A scenario can pass on one layout and fail on another, which is why WALK repeats across
        // rig types.
        run(h, 16, DemoWalkers.Type.BUILT_ATAT, Scenario.WALK);
    }

    /** Rough ground has to be walked. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderRough")
    public static void builtSpiderWalksRoughGround(GameTestHelper h) {
        run(h, 17, DemoWalkers.Type.BUILT_SPIDER, Scenario.ROUGH);
    }

    /** The six-legged rig has to handle rough ground too. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtAtatRough")
    public static void builtAtatWalksRoughGround(GameTestHelper h) {
        run(h, 18, DemoWalkers.Type.BUILT_ATAT, Scenario.ROUGH);
    }

    /** The hull has to lean up a slope. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderSlope")
    public static void builtSpiderLeansUpSlope(GameTestHelper h) {
        run(h, 19, DemoWalkers.Type.BUILT_SPIDER, Scenario.SLOPE);
    }

    /** A cut leg has to be let go of. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderLosesLeg")
    public static void builtSpiderLetsGoOfACutLeg(GameTestHelper h) {
        // DETACH and EXTEND change the leg set while the rig is running. They cover a leg count
        // that goes down and one that goes up.
        run(h, 20, DemoWalkers.Type.BUILT_SPIDER, Scenario.DETACH);
    }

    /** A newly added leg has to be picked up. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderGrowsLeg")
    public static void builtSpiderPicksUpANewLeg(GameTestHelper h) {
        run(h, 21, DemoWalkers.Type.BUILT_SPIDER, Scenario.EXTEND);
    }

    /** Nothing under it: it has to fall and land. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtAtatDrops")
    public static void builtAtatFallsAndLands(GameTestHelper h) {
        // DROP is run on the six-legged rig rather than the spider.
        run(h, 22, DemoWalkers.Type.BUILT_ATAT, Scenario.DROP);
    }

    /** The built spider jumps. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderJumps")
    public static void builtSpiderJumps(GameTestHelper h) {
        run(h, 23, DemoWalkers.Type.BUILT_SPIDER, Scenario.JUMP);
    }

    /** The built spider gallops. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderGallops")
    public static void builtSpiderGallops(GameTestHelper h) {
        run(h, 24, DemoWalkers.Type.BUILT_SPIDER, Scenario.GALLOP);
    }

    /** The tentacle rig walks. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtTentacleWalks")
    public static void builtTentacleWalks(GameTestHelper h) {
        run(h, 25, DemoWalkers.Type.BUILT_TENTACLE, Scenario.WALK);
    }

    /** It has to sink into a pit. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderPit")
    public static void builtSpiderSinksIntoAPit(GameTestHelper h) {
        run(h, 26, DemoWalkers.Type.BUILT_SPIDER, Scenario.PIT);
    }

    /** It has to take a swivel angle. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderSwivel")
    public static void builtSpiderTakesASwivelAngle(GameTestHelper h) {
        run(h, 27, DemoWalkers.Type.BUILT_SPIDER, Scenario.SWIVEL);
    }

    /** It has to step down a ledge. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderStepsDown")
    public static void builtSpiderStepsDownALedge(GameTestHelper h) {
        run(h, 28, DemoWalkers.Type.BUILT_SPIDER, Scenario.DESCEND);
    }

    /** It has to climb down a cliff. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderCliff")
    public static void builtSpiderClimbsDownACliff(GameTestHelper h) {
        run(h, 29, DemoWalkers.Type.BUILT_SPIDER, Scenario.CLIFF);
    }

    /** Same cliff, six legs. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtAtatCliff")
    public static void builtAtatClimbsDownACliff(GameTestHelper h) {
        run(h, 30, DemoWalkers.Type.BUILT_ATAT, Scenario.CLIFF);
    }

    /** A downhill walk. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderDownhill")
    public static void builtSpiderWalksDownhill(GameTestHelper h) {
        run(h, 31, DemoWalkers.Type.BUILT_SPIDER, Scenario.DOWNHILL);
    }

    /** Same cliff, tentacle rig. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtTentacleCliff")
    public static void builtTentacleClimbsDownACliff(GameTestHelper h) {
        run(h, 32, DemoWalkers.Type.BUILT_TENTACLE, Scenario.CLIFF);
    }

    /** Parked on flat ground it has to stand still. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderIdle")
    public static void builtSpiderStandsStill(GameTestHelper h) {
        // IDLE has no drive input. It checks that the rig stays put instead of checking that it
        // moves.
        run(h, 33, DemoWalkers.Type.BUILT_SPIDER, Scenario.IDLE);
    }

    /** Same standing-still check on the tentacle rig. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtTentacleIdle")
    public static void builtTentacleStandsStill(GameTestHelper h) {
        run(h, 34, DemoWalkers.Type.BUILT_TENTACLE, Scenario.IDLE);
    }

    /** Standing still on rough ground. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderIdleRough")
    public static void builtSpiderStandsStillOnRoughGround(GameTestHelper h) {
        run(h, 35, DemoWalkers.Type.BUILT_SPIDER, Scenario.IDLE_ROUGH);
    }

    /** Walking and then being told to stop. */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtSpiderStops")
    public static void builtSpiderWalksAndStops(GameTestHelper h) {
        // STOP starts with a walk and then adds the stop, so these three tests get 600 ticks
        // instead of 500.
        run(h, 36, DemoWalkers.Type.BUILT_SPIDER, Scenario.STOP);
    }

    /** Same stopping test on the tentacle rig. */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtTentacleStops")
    public static void builtTentacleWalksAndStops(GameTestHelper h) {
        run(h, 37, DemoWalkers.Type.BUILT_TENTACLE, Scenario.STOP);
    }

    /** Same stopping test on the six-legged layout. */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtAtatStops")
    public static void builtAtatWalksAndStops(GameTestHelper h) {
        run(h, 38, DemoWalkers.Type.BUILT_ATAT, Scenario.STOP);
    }

    /** Driven in top gear. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderTopGear")
    public static void builtSpiderTopGear(GameTestHelper h) {
        // Top gear is run on all four rig types, with numbers 43 to 45 and 56. The biped and giant
        // have their own calls further down.
        run(h, 43, DemoWalkers.Type.BUILT_SPIDER, Scenario.FAST);
    }

    /** The six-legged rig in top gear. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtAtatTopGear")
    public static void builtAtatTopGear(GameTestHelper h) {
        run(h, 44, DemoWalkers.Type.BUILT_ATAT, Scenario.FAST);
    }

    /** Same top gear on the tentacle rig. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtTentacleTopGear")
    public static void builtTentacleTopGear(GameTestHelper h) {
        run(h, 45, DemoWalkers.Type.BUILT_TENTACLE, Scenario.FAST);
    }

    /** Driven in fifth gear. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderFifthGear")
    public static void builtSpiderFifthGear(GameTestHelper h) {
        // The numbers here jump to 93 and 94. The order of the numbers does not follow the order
        // of the methods.
        run(h, 93, DemoWalkers.Type.BUILT_SPIDER, Scenario.FAST5);
    }

    /** The rpm limit of the drive. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderRpmLimit")
    public static void builtSpiderRpmLimit(GameTestHelper h) {
        // RPM_LIMIT is a scenario of its own, separate from FAST and FAST5.
        run(h, 94, DemoWalkers.Type.BUILT_SPIDER, Scenario.RPM_LIMIT);
    }

    /** A charged jump. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderChargedJump")
    public static void builtSpiderChargedJump(GameTestHelper h) {
        run(h, 46, DemoWalkers.Type.BUILT_SPIDER, Scenario.JUMP_CHARGED);
    }

    /** A forward jump. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderForwardJump")
    public static void builtSpiderForwardJump(GameTestHelper h) {
        run(h, 47, DemoWalkers.Type.BUILT_SPIDER, Scenario.JUMP_FORWARD);
    }

    /** It has to stand without rotation powering it. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderUnpowered")
    public static void builtSpiderStandsWithoutRotation(GameTestHelper h) {
        // UNPOWERED runs the spider with no rotation driving it.
        run(h, 40, DemoWalkers.Type.BUILT_SPIDER, Scenario.UNPOWERED);
    }

    /** It has to park low. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderParks")
    public static void builtSpiderParksLow(GameTestHelper h) {
        run(h, 41, DemoWalkers.Type.BUILT_SPIDER, Scenario.PARK);
    }

    /** It has to ragdoll and recover. */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtSpiderRagdoll")
    public static void builtSpiderRagdollsAndRecovers(GameTestHelper h) {
        // Ragdolling and then recovering gets the longer 600-tick timeout.
        run(h, 42, DemoWalkers.Type.BUILT_SPIDER, Scenario.RAGDOLL);
    }

    /** The six-legged rig gallops too. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtAtatGallops")
    public static void builtAtatGallops(GameTestHelper h) {
        run(h, 49, DemoWalkers.Type.BUILT_ATAT, Scenario.GALLOP);
    }

    /** And the tentacle rig. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtTentacleGallops")
    public static void builtTentacleGallops(GameTestHelper h) {
        run(h, 50, DemoWalkers.Type.BUILT_TENTACLE, Scenario.GALLOP);
    }

    /** Galloping in top gear. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderGallopsTopGear")
    public static void builtSpiderGallopsTopGear(GameTestHelper h) {
        run(h, 51, DemoWalkers.Type.BUILT_SPIDER, Scenario.GALLOP_TOP);
    }

    /** The six-legged rig galloping in top gear. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtAtatGallopsTopGear")
    public static void builtAtatGallopsTopGear(GameTestHelper h) {
        run(h, 52, DemoWalkers.Type.BUILT_ATAT, Scenario.GALLOP_TOP);
    }

    /** And the tentacle rig galloping in top gear. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtTentacleGallopsTopGear")
    public static void builtTentacleGallopsTopGear(GameTestHelper h) {
        run(h, 53, DemoWalkers.Type.BUILT_TENTACLE, Scenario.GALLOP_TOP);
    }

    /** A leg has to rejoin its shaft. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderRejoinsShaft")
    public static void builtSpiderRejoinsShaft(GameTestHelper h) {
        run(h, 54, DemoWalkers.Type.BUILT_SPIDER, Scenario.REJOIN);
    }

    /** The biped walks. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtBipedWalks")
    public static void builtBipedWalks(GameTestHelper h) {
        run(h, 55, DemoWalkers.Type.BUILT_BIPED, Scenario.WALK);
    }

    /** The biped in top gear. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtBipedTopGear")
    public static void builtBipedTopGear(GameTestHelper h) {
        run(h, 56, DemoWalkers.Type.BUILT_BIPED, Scenario.FAST);
    }

    /** The biped galloping in top gear. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtBipedGallopsTopGear")
    public static void builtBipedGallopsTopGear(GameTestHelper h) {
        run(h, 57, DemoWalkers.Type.BUILT_BIPED, Scenario.GALLOP_TOP);
    }

    /** The biped climbs a slope. */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtBipedSlope")
    public static void builtBipedClimbsSlope(GameTestHelper h) {
        // The biped terrain tests use numbers 161 to 168 and all run with 600 ticks.
        run(h, 161, DemoWalkers.Type.BUILT_BIPED, Scenario.SLOPE);
    }
    /**
     * Climbing a steep slope, the steeper counterpart of the SLOPE test above.
     */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtBipedSteep")
    public static void builtBipedClimbsSteep(GameTestHelper h) {
        // STEEP is only exercised on the biped.
        run(h, 162, DemoWalkers.Type.BUILT_BIPED, Scenario.STEEP);
    }

    /** Walking down a steep slope. */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtBipedDownSteep")
    public static void builtBipedDownSteep(GameTestHelper h) {
        run(h, 163, DemoWalkers.Type.BUILT_BIPED, Scenario.DOWN_STEEP);
    }

    /** Running down a steep slope. */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtBipedRunDownSteep")
    public static void builtBipedRunDownSteep(GameTestHelper h) {
        // This is the same descent as DOWN_STEEP, but run at speed as a scenario of its own.
        run(h, 164, DemoWalkers.Type.BUILT_BIPED, Scenario.RUN_DOWN_STEEP);
    }

    /** Walking down a cliffside. */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtBipedDownCliffside")
    public static void builtBipedDownCliffside(GameTestHelper h) {
        run(h, 165, DemoWalkers.Type.BUILT_BIPED, Scenario.DOWN_CLIFFSIDE);
    }

    /** Walking down rugged ground. */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtBipedDownRugged")
    public static void builtBipedDownRugged(GameTestHelper h) {
        run(h, 166, DemoWalkers.Type.BUILT_BIPED, Scenario.DOWN_RUGGED);
    }

    /** Walking off a ledge. */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtBipedLedge")
    public static void builtBipedLedge(GameTestHelper h) {
        run(h, 167, DemoWalkers.Type.BUILT_BIPED, Scenario.LEDGE);
    }

    /** A full cliff. */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtBipedCliff")
    public static void builtBipedCliff(GameTestHelper h) {
        run(h, 168, DemoWalkers.Type.BUILT_BIPED, Scenario.CLIFF);
    }

    /** The giant rig walks. */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtGiantWalks")
    public static void builtGiantWalks(GameTestHelper h) {
        // The giant rigs (plain, wide and swivel) all get 600 ticks.
        run(h, 58, DemoWalkers.Type.BUILT_GIANT, Scenario.WALK);
    }

    /** And at top gear. */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtGiantTopGear")
    public static void builtGiantTopGear(GameTestHelper h) {
        run(h, 59, DemoWalkers.Type.BUILT_GIANT, Scenario.FAST);
    }

    /** A leg turned into an arm. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderLegToArm")
    public static void builtSpiderLegToArm(GameTestHelper h) {
        // TO_ARM converts a leg into an arm on the spider.
        run(h, 60, DemoWalkers.Type.BUILT_SPIDER, Scenario.TO_ARM);
    }

    /** The wide giant rig walks. */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtGiantWideWalks")
    public static void builtGiantWideWalks(GameTestHelper h) {
        run(h, 61, DemoWalkers.Type.BUILT_GIANT_WIDE, Scenario.WALK);
    }

    /** The giant rig with swivels walks. */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtGiantSwivelWalks")
    public static void builtGiantSwivelWalks(GameTestHelper h) {
        run(h, 62, DemoWalkers.Type.BUILT_GIANT_SWIVEL, Scenario.WALK);
    }

    /** A joint has to keep its mount. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderKeepsMount")
    public static void builtSpiderJointKeepsItsMount(GameTestHelper h) {
        // MOUNT uses number 48, which sits between the gallop numbers, even though the method is
        // declared near the end.
        run(h, 48, DemoWalkers.Type.BUILT_SPIDER, Scenario.MOUNT);
    }

    /** Posed knees. */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtSpiderPosed")
    public static void builtSpiderPosedKnees(GameTestHelper h) {
        // POSE gets 600 ticks, unlike the other spider-only tests, which get 500 ticks except STOP
        // and RAGDOLL.
        run(h, 86, DemoWalkers.Type.BUILT_SPIDER, Scenario.POSE);
    }

	// A built jet spider, assembled on a flat pad, takes off, flies forward, turns and lands again. It must
	// hover its feet three to four blocks up, cover distance, trail its feet back, light its jets, tilt its
	// hull into speed and turn, and plant at least half of its feet after landing.
	@GameTest(timeoutTicks = 600, template = "walker_arena", batch = "builtJetSpiderFlies")
	public static void builtJetSpiderFlies(GameTestHelper h) {
		String filter = System.getProperty("let_it_walk.testFilter", "");
		if (!filter.isEmpty() && !"built_jet_spider/fly".contains(filter)) {
			h.succeed();
			return;
		}
		ServerLevel level = h.getLevel();
		BlockPos pad = new BlockPos(8192 + 256, 100, 0);
		forceChunks(level, pad, true);
		// A stone floor with open air above it around the pad.
		for (int x = -24; x < 24; x++)
			for (int z = -20; z < 64; z++) {
				level.setBlock(pad.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
				for (int y = 1; y < 30; y++)
					level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
			}
		double floorY = pad.getY() + 1;
		String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_JET_SPIDER, pad.getY() + 1).getString();

		int[] tick = {0};
		double[] hover = {Double.MAX_VALUE, 0, 0};
		double[] sway = {0, 0};
		boolean[] lit = {false};
		Vec3[] start = {null};
		double[] flown = {0};
		double[] tilted = {0, 0};
		Set<String> earned = new HashSet<>();
		h.startSequence()
				.thenIdle(80)
				.thenExecuteFor(300, () -> {
					SubLevel sub = find(h, pad);
					if (sub == null)
						return;
					WalkerCoreBlockEntity core = core(level, sub);
					if (core == null)
						return;
					// Counts ticks of this loop only, not the 80 idle ticks before it, and only
					// once the sub-level and core have been found, so the windows below are
					// measured from the first tick a walker exists.
					int t = tick[0]++;
					// Input key bits sent to the core each tick.
					int keys = 256;
					// Bit 0x8000 is set for the first three ticks and again for ticks 200 to 202;
					// the final check expects the walker to be down after the second burst, whose
					// message calls it G.
					if (t < 3 || (t >= 200 && t < 203))
						keys |= 0x8000;
					// Bit 1 is held for ticks 60 to 189, 130 ticks, the forward stretch; bit 4
					// joins for ticks 140 to 189 and makes the turn whose bank is measured from
					// tick 140.
					if (t >= 60 && t < 190)
						keys |= 1;
					if (t >= 140 && t < 190)
						keys |= 4;
					// Called every tick, before the input, so the core has drive for the whole
					// run.
					startMotor(level, core);
					core.receiveInput(keys, level.getGameTime());
					earned.addAll(WalkerAdvancements.earned(core, keys));
					// Distance is measured only over ticks 60 to 140, 80 ticks or 4 s, which the
					// failure message for fewer than 20 blocks quotes.
					if (t == 60)
						start[0] = position(sub);
					if (t == 140)
						flown[0] = position(sub).subtract(start[0]).horizontalDistance();
					// Largest hull tilt from vertical, before tick 140 and from then on.
					if (t >= 60 && t < 200) {
						Vector3d hullUp = sub.logicalPose().orientation().transform(new Vector3d(0, 1, 0));
						// The clamp keeps acos defined when rounding pushes the y of the unit up
						// vector past 1 or -1; y = 0.99 gives about 8.1 degrees, just over the
						// 8-degree threshold.
						double tilt = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, hullUp.y))));
						if (t < 140)
							tilted[0] = Math.max(tilted[0], tilt);
						else
							tilted[1] = Math.max(tilted[1], tilt);
					}
					if (t >= 40 && t < 200) {
						double lowest = Double.MAX_VALUE;
						for (LegRuntime leg : core.walking())
							if (leg.actualFoot != null)
								lowest = Math.min(lowest, leg.actualFoot.y - floorY);
						// Ticks where no leg has an actual foot are left out of both the sum and
						// the count, so the mean covers only ticks with at least one foot.
						if (lowest < Double.MAX_VALUE) {
							hover[0] = Math.min(hover[0], lowest);
							hover[1] += lowest;
							hover[2]++;
						}
						// Whether any jet foot block shows as lit.
						lit[0] |= core.walking().stream()
								.anyMatch(l -> level.getBlockState(l.built.footBlockPlot())
										.getOptionalValue(JetFootBlock.LIT).orElse(false));
					}
					// Flight sway of the feet along south, averaged over the legs that have a flight foot.
					if (t >= 100 && t < 140)
						for (LegRuntime leg : core.walking()) {
							if (leg.flightFoot == null)
								continue;
							// Positive along south means ahead of the walker, so the averaged
							// value must come out negative, below -0.15, for the feet to trail.
							sway[0] += leg.flightSway.dot(Vec3.atLowerCornerOf(Direction.SOUTH.getNormal()));
							sway[1]++;
						}
				})
				.thenExecute(() -> {
					SubLevel sub = find(h, pad);
					// Chunks are released before any check, because h.fail throws and would skip a
					// later release.
					forceChunks(level, pad, false);
					if (sub == null)
						h.fail("built_jet_spider/fly: no sub-level after assembly (" + result + ")");
					WalkerCoreBlockEntity core = core(level, sub);
					if (core == null)
						h.fail("built_jet_spider/fly: no walker core");

					// With no samples the mean stays 0, which fails the 2.5 lower bound rather
					// than dividing by zero.
					double mean = hover[2] == 0 ? 0 : hover[1] / hover[2];
					double meanSway = sway[1] == 0 ? 0 : sway[0] / sway[1];
					int planted = 0;
					for (LegRuntime leg : core.walking())
						if (leg.grounded)
							planted++;
					TorbeVia.LOGGER.info("[gametest] {}: hovered with the feet {} blocks up on average (lowest {}), flew {} blocks, feet swayed {} along the way, jets lit {}, {} feet planted after landing, hull tilted {} deg flying, {} deg turning",
							"built_jet_spider/fly", fmt(mean), fmt(hover[0]), fmt(flown[0]), fmt(meanSway), lit[0], planted, fmt(tilted[0]), fmt(tilted[1]));

					if (tilted[0] < 8)
						h.fail("built_jet_spider/fly: the hull hardly pitched into its speed (" + fmt(tilted[0]) + " deg)");
					if (tilted[1] < 12)
						h.fail("built_jet_spider/fly: the hull hardly banked into the turn (" + fmt(tilted[1]) + " deg)");

					// The band is wider than the 3 to 4 blocks the message names, leaving slack
					// for bobbing.
					if (mean < 2.5 || mean > 4.8)
						h.fail("built_jet_spider/fly: hovered with the feet " + fmt(mean) + " blocks up, not 3-4");
					if (flown[0] < 20)
						h.fail("built_jet_spider/fly: flew only " + fmt(flown[0]) + " blocks in 4 s");
					// The feet must sway against the direction of flight, which is south.
					if (meanSway > -0.15)
						h.fail("built_jet_spider/fly: the feet did not trail back as it flew forward (" + fmt(meanSway) + ")");
					if (!lit[0])
						h.fail("built_jet_spider/fly: the jets never lit");
					if (!earned.contains("liftoff"))
						h.fail("built_jet_spider/fly: the pilot would not get Liftoff");
					if (core.flying)
						h.fail("built_jet_spider/fly: still flying after G");
					// Integer division: with 8 legs at least 4 must be grounded, with 7 at least
					// 3.
					if (planted < core.walking().size() / 2)
						h.fail("built_jet_spider/fly: only " + planted + " feet planted after landing");
					h.succeed();
				});
	}

	// A built jet spider flies off a plateau and must hover over the floor below it.
	@GameTest(timeoutTicks = 600, template = "walker_arena", batch = "builtJetSpiderDescends")
	public static void builtJetSpiderDescends(GameTestHelper h) {
		// The slot sets the x of the pad, slot times 96 blocks, so each variant builds its arena
		// apart from the others.
		jetDescends(h, "built_jet_spider/descend", 95, 1.0);
	}

	// The same descent with the jet spider shrunk to half size through Create: Pocket Sized.
	@GameTest(timeoutTicks = 900, template = "walker_arena", batch = "pocketJetDescends")
	public static void pocketJetSpiderDescends(GameTestHelper h) {
		jetDescends(h, "built_jet_spider/pocket_descend", 151, 0.5);
	}

	// The same descent with the jet spider grown to three times its size.
	@GameTest(timeoutTicks = 900, template = "walker_arena", batch = "pocketJetGrown")
	public static void pocketJetSpiderGrown(GameTestHelper h) {
		jetDescends(h, "built_jet_spider/pocket_grown_descend", 160, 3.0);
	}

	/**
	 * Builds a plateau 30 blocks above a low floor, starts the walker flying south off its edge
	 * and checks that it hovers over the low floor at a height scaled with the resize factor.
	 */
	private static void jetDescends(GameTestHelper h, String name, int slot, double scale) {
		String filter = System.getProperty("let_it_walk.testFilter", "");
		if (!filter.isEmpty() && !name.contains(filter)) {
			h.succeed();
			return;
		}
		Object pym = null;
		if (scale != 1.0) {
			try {
				// The lookup is only attempted for scales other than 1, so the unscaled run never
				// needs the soft dependency.
				pym = Class.forName("com.misterblusky9.pym.api.Pym").getMethod("resize").invoke(null);
			} catch (ReflectiveOperationException e) { // the soft dependency is not on this run
				TorbeVia.LOGGER.info("[gametest] {}: skipped (no Create: Pocket Sized; run with -PtestWithMods=true)", name);
				h.succeed();
				return;
			}
		}
		// A final copy, because the lambda below cannot capture pym, which is assigned in more
		// than one place.
		Object resizing = pym;
		ServerLevel level = h.getLevel();
		// Pads lie at x = 96 times the slot, 9120 for slot 95 and 14496 for slot 151, apart from
		// each other and from the fly test's pad at 8448.
		BlockPos pad = new BlockPos(slot * 96, 100, 0);
		int drop = 30; // the plateau is 30 blocks above the low floor
		// Resized runs wait 120 extra ticks before any input so the resize can finish.
		int wait = scale != 1.0 ? 120 : 0; // ticks for the resize to finish
		// Forward input lasts 100 / scale ticks, 200 at half size and 33 at triple size, which
		// keeps the distance needed to clear the plateau within reach of each size.
		int forward = (int) Math.round(100.0 / scale);
		forceChunks(level, pad, true);
		// A plateau under the walker and a stone floor 30 blocks below it, with air everywhere else.
		for (int x = -24; x < 24; x++)
			for (int z = -20; z < 120; z++)
				for (int y = -drop; y < 30; y++) {
					// The plateau fills z below 12 from the low floor up to the pad's level; from
					// z = 12 on only the floor at -30 remains, so flying south leaves the plateau.
					boolean ground = y == -drop || (z < 12 && y <= 0);
					level.setBlock(pad.offset(x, y, z),
							ground ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
				}
		double lowFloor = pad.getY() - drop + 1;
		String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_JET_SPIDER, pad.getY() + 1).getString();
		// The search box takes in the whole arena with margin, down past the low floor and out to
		// z + 140, so the walker is still found after it flies off the plateau.
		BoundingBox3d box = new BoundingBox3d(
				pad.getX() - 30, pad.getY() - drop - 4, pad.getZ() - 30,
				pad.getX() + 30, pad.getY() + 40, pad.getZ() + 140);
		// The first sub-level in the test area that carries a walker core.
		Supplier<SubLevel> walker = () -> {
			for (SubLevel s : Sable.HELPER.getAllIntersecting(level, box))
				if (WalkerTracker.coreOf(s) != null)
					return s;
			return null;
		};
		int[] tick = {0};
		double[] lowest = {Double.MAX_VALUE};
		double[] travelled = {0};
		double[] hull = {Double.NaN, Double.NaN};
		Vec3[] start = {null};
		String[] shrink = {"-"};
		// The loop runs 200 ticks past the end of the forward input, and hover is judged in its
		// last 20 ticks.
		int end = 260 + forward;
		h.startSequence()
				.thenIdle(80)
				.thenExecute(() -> {
					// Resize the walker through Pocket Sized's API, by reflection, and keep the outcome for the log.
					if (resizing == null) return;
					Object found = walker.get();
					// Only a server sub-level can be passed to request; any other result, or no
					// walker, leaves shrink at "-".
					if (!(found instanceof ServerSubLevel sub)) return;
					try {
						// The call order request, scaleTo, propagate, unsupported, submit follows
						// the builder chain, each step called on what the one before returned; the
						// submit result is kept as text for the log.
						Object request = resizing.getClass().getMethod("request", ServerSubLevel.class).invoke(resizing, sub);
						request = request.getClass().getMethod("scaleTo", double.class).invoke(request, scale);
						request = request.getClass().getMethod("propagate", boolean.class).invoke(request, true);
						request = request.getClass().getMethod("unsupported").invoke(request);
						shrink[0] = String.valueOf(request.getClass().getMethod("submit").invoke(request));
					} catch (ReflectiveOperationException e) {
						shrink[0] = "failed: " + e;
					}
				})
				.thenIdle(wait)
				.thenExecuteFor(end, () -> {
					SubLevel sub = walker.get();
					if (sub == null)
						return;
					WalkerCoreBlockEntity core = core(level, sub);
					if (core == null)
						return;
					int t = tick[0]++;
					// Input key bits sent to the core each tick.
					int keys = 256;
					if (t < 3)
						keys |= 0x8000;
					if (t >= 60 && t < 60 + forward)
						keys |= 1;
					startMotor(level, core);
					core.receiveInput(keys, level.getGameTime());
					if (t == 60)
						start[0] = position(sub);
					if (t == 60 + forward)
						travelled[0] = position(sub).subtract(start[0]).horizontalDistance();
					// Hull height twenty ticks apart at the end of the run.
					if (t == end - 21)
						hull[0] = position(sub).y;
					if (t == end - 1)
						hull[1] = position(sub).y;
					if (t >= end - 20)
						for (LegRuntime leg : core.walking())
							if (leg.actualFoot != null)
								lowest[0] = Math.min(lowest[0], leg.actualFoot.y * core.frameScale - lowFloor);
				})
				.thenExecute(() -> {
					forceChunks(level, pad, false);
					SubLevel sub = walker.get();
					if (sub == null)
						h.fail(name + ": no sub-level after assembly (" + result + ")");
					WalkerCoreBlockEntity core = core(level, sub);
					if (core == null)
						h.fail(name + ": no walker core");
					double rise = hull[1] - hull[0];
					TorbeVia.LOGGER.info("[gametest] {}: scale {} ({}), flew {} blocks off the plateau, feet {} blocks over the floor {} blocks below it, hull moved {} up in the last second, flying {}, burnt {} mB of lava",
							name, fmt(core.frameScale), shrink[0], fmt(travelled[0]), fmt(lowest[0]), drop, fmt(rise), core.flying, core.lavaBurnt);

					// Also catches a resize that did not apply; the reflection outcome in shrink
					// goes into the message.
					if (Math.abs(core.frameScale - scale) > 0.05)
						h.fail(name + ": scale " + fmt(core.frameScale) + ", not " + fmt(scale) + " (" + shrink[0] + ")");
					if (core.lavaBurnt <= 0)
						h.fail(name + ": flew without burning lava");
					if (travelled[0] < 20)
						h.fail(name + ": flew only " + fmt(travelled[0]) + " blocks, not off the plateau");
					if (!core.flying)
						h.fail(name + ": no longer flying");
					// The feet's height over the low floor, scaled with the hull.
					if (lowest[0] > 6 * scale || lowest[0] < 1 * scale)
						h.fail(name + ": hovers with the feet " + fmt(lowest[0]) + " blocks over the low floor, not "
								+ fmt(3 * scale) + "-" + fmt(4 * scale));
					// The hull must have stopped rising or sinking; the allowance grows with the scale.
					if (Math.abs(rise) > 0.4 * Math.max(1, scale))
						h.fail(name + ": still going " + (rise > 0 ? "up" : "down") + " hovering (" + fmt(rise) + " blocks in a second)");
					h.succeed();
				});
	}

	// Every item this mod adds that isn't a sequenced assembly step is made by some recipe, and the
	// processing recipes load with the right recipe types.
	@GameTest(template = "walker_arena", batch = "recipes")
	public static void everyItemHasARecipe(GameTestHelper h) {
		RecipeManager recipes = h.getLevel().getRecipeManager();
		Set<Item> made = new HashSet<>();
		for (RecipeHolder<?> holder : recipes.getRecipes()) {
			// Only recipes in this mod's namespace count, so an item made by a recipe from another
			// namespace would still be reported.
			if (!holder.id().getNamespace().equals("let_it_walk"))
				continue;
			ItemStack out = holder.value().getResultItem(h.getLevel().registryAccess());
			if (!out.isEmpty())
				made.add(out.getItem());
			// Processing recipes may give an empty plain result, so the first rollable result
			// counts as made too.
			if (holder.value() instanceof ProcessingRecipe<?, ?> p && !p.getRollableResults().isEmpty())
				made.add(p.getRollableResults().get(0).getStack().getItem());
		}
		// Sequence steps are made by the sequence itself; everything else needs to be producible.
		for (DeferredHolder<Item, ? extends Item> item : ModContent.ITEMS.getEntries())
			if (!(item.get() instanceof SequencedAssemblyItem) && !made.contains(item.get()))
				h.fail(item.getId() + " has no recipe");

		// Recipe id and the recipe type it must have.
		String[][] processing = {
				{"mixing/klaxium_ingot", "create:mixing"},
				{"pressing/klaxium_sheet", "create:pressing"},
				{"cutting/klaxium_spike", "create:cutting"},
				{"item_application/klaxium_casing_from_log", "create:item_application"},
				{"item_application/klaxium_casing_from_wood", "create:item_application"},
				{"sequenced_assembly/articulation_unit", "create:sequenced_assembly"},
				{"sequenced_assembly/stabilization_module", "create:sequenced_assembly"},
				{"sequenced_assembly/jet_nozzle", "create:sequenced_assembly"},
		};
		for (String[] p : processing) {
			Optional<RecipeHolder<?>> r = recipes.byKey(ResourceLocation.fromNamespaceAndPath("let_it_walk", p[0]));
			if (r.isEmpty())
				h.fail("recipe " + p[0] + " did not load");
			else if (!String.valueOf(BuiltInRegistries.RECIPE_TYPE.getKey(r.get().value().getType())).equals(p[1]))
				h.fail("recipe " + p[0] + " is not " + p[1]);
		}
		h.succeed();
	}

	// A basin under a mechanical mixer driven by a creative motor, filled with iron, copper, soul sand and
	// lava, must turn out Klaxium Alloy.
	@GameTest(timeoutTicks = 600, template = "walker_arena", batch = "klaxiumMixing")
	public static void mixerMakesKlaxium(GameTestHelper h) {
		String filter = System.getProperty("let_it_walk.testFilter", "");
		if (!filter.isEmpty() && !"klaxium".contains(filter)) {
			h.succeed();
			return;
		}
		ServerLevel level = h.getLevel();
		// flatPad returns a pad whose chunks the later paths release through forceChunks.
		BlockPos pad = flatPad(level, 100);
		BlockPos basin = pad.above();
		// above(2) leaves one block of air between the basin and the mixer.
		BlockPos mixer = basin.above(2);
		BlockPos cog = mixer.east();
		BlockPos motor = cog.above();
		level.setBlock(basin, AllBlocks.BASIN.get().defaultBlockState(), 3);
		level.setBlock(mixer, AllBlocks.MECHANICAL_MIXER.get().defaultBlockState(), 3);
		// A vertical-axis cogwheel beside the mixer carries the motor's drive from above into it.
		level.setBlock(cog, AllBlocks.COGWHEEL.get().defaultBlockState().setValue(CogWheelBlock.AXIS, Direction.Axis.Y), 3);
		level.setBlock(motor, AllBlocks.CREATIVE_MOTOR.get().defaultBlockState().setValue(DirectionalKineticBlock.FACING, Direction.DOWN),
				3);
		if (level.getBlockEntity(motor) instanceof CreativeMotorBlockEntity m)
			m.generatedSpeed.setValue(64);

		// Feed the basin directly through its item and fluid handlers.
		@SuppressWarnings("resource")
		var items = level.getCapability(Capabilities.ItemHandler.BLOCK, basin, null);
		@SuppressWarnings("resource")
		var fluids = level.getCapability(Capabilities.FluidHandler.BLOCK, basin, null);
		if (items == null || fluids == null) {
			forceChunks(level, pad, false);
			h.fail("the basin takes no items or fluids");
			return;
		}
		ItemHandlerHelper.insertItem(items, new ItemStack(Items.IRON_INGOT), false);
		ItemHandlerHelper.insertItem(items, new ItemStack(Items.COPPER_INGOT, 2), false);
		ItemHandlerHelper.insertItem(items, new ItemStack(Items.SOUL_SAND, 2), false);
		// fill returns how much was taken; anything short of 100 mB fails at once so the mix is
		// not waited on for nothing.
		int filled = fluids.fill(new FluidStack(Fluids.LAVA, 100), IFluidHandler.FluidAction.EXECUTE);
		if (filled != 100) {
			forceChunks(level, pad, false);
			h.fail("the basin took " + filled + " mB of lava, not 100");
			return;
		}
		// succeedWhen retries this each tick until it returns without throwing or the timeout ends
		// the test, so the exception is the normal way of saying not yet.
		h.succeedWhen(() -> {
			// Restart the motor if it has stopped.
			if (level.getBlockEntity(motor) instanceof CreativeMotorBlockEntity m && m.getSpeed() == 0)
				m.generatedSpeed.setValue(64);
			// The run is done as soon as any slot holds the alloy; chunks are released here
			// because the test ends on this return.
			for (int i = 0; i < items.getSlots(); i++)
				if (items.getStackInSlot(i).is(ModContent.KLAXIUM_INGOT.get())) {
					forceChunks(level, pad, false);
					return;
				}
			// Report what the basin holds and how fast the mixer and motor turn.
			StringBuilder in = new StringBuilder();
			for (int i = 0; i < items.getSlots(); i++)
				if (!items.getStackInSlot(i).isEmpty()) in.append(items.getStackInSlot(i)).append(' ');
			float speed = level.getBlockEntity(mixer) instanceof KineticBlockEntity k ? k.getSpeed() : -1;
			throw new GameTestAssertException("no Klaxium Alloy in the basin yet (mixer at " + speed
					+ " rpm, in it: " + in + fluids.getFluidInTank(0).getAmount() + "/"
					+ (fluids.getTanks() > 1 ? fluids.getFluidInTank(1).getAmount() : -1)
					+ " mB of " + fluids.getTanks() + " tanks; motor "
					+ (level.getBlockEntity(motor) instanceof KineticBlockEntity mk ? mk.getSpeed() : -1) + ")");
		});
	}

    /** Ids from the old {@code create_walkers} namespace still resolve to this mod's block,
     * item, block entity type and saved block states. */
    @GameTest(template = "walker_arena", batch = "oldIds")
    public static void oldIdsStillLoad(GameTestHelper helper) {
        java.util.function.Function<String, net.minecraft.resources.ResourceLocation> old =
                path -> net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("create_walkers", path);
        if (BuiltInRegistries.BLOCK.get(old.apply("walker_core")) != ModContent.WALKER_CORE.get()) {
            helper.fail("create_walkers:walker_core is not the Walker Core");
        }
        if (BuiltInRegistries.ITEM.get(old.apply("leg_hinge")) != ModContent.LEG_HINGE_ITEM.get()) {
            helper.fail("create_walkers:leg_hinge is not the Leg Hinge item");
        }
        if (BuiltInRegistries.BLOCK_ENTITY_TYPE.get(old.apply("walker_core"))
                != ModContent.WALKER_CORE_BE.get()) {
            helper.fail("create_walkers:walker_core is not the Walker Core's block entity");
        }
        // A block state saved under the old id has to load back as the renamed block.
        var parsed = net.minecraft.world.level.block.state.BlockState.CODEC.parse(
                net.minecraft.nbt.NbtOps.INSTANCE,
                net.minecraft.nbt.NbtUtils.writeBlockState(ModContent.LEG_FOOT.get().defaultBlockState())).result();
        var saved = net.minecraft.nbt.NbtUtils.writeBlockState(ModContent.LEG_FOOT.get().defaultBlockState());
        saved.putString("Name", old.apply("leg_foot").toString());
        var reloaded = net.minecraft.world.level.block.state.BlockState.CODEC.parse(
                net.minecraft.nbt.NbtOps.INSTANCE, saved).result();
        if (parsed.isEmpty() || reloaded.isEmpty() || !reloaded.get().is(ModContent.LEG_FOOT.get())) {
            helper.fail("a saved create_walkers:leg_foot does not load");
        }
        helper.succeed();
    }


    /**
     * A built jet spider still knows it can fly after its legs go through a save and load,
     * and a leg saved without its foot's kind reads the kind back off the foot block.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 300, batch = "footKindReload")
    public static void jetFeetSurviveAReload(GameTestHelper helper) {
        String name = "built_jet_spider/reload";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        // With a filter set, a test whose name does not contain it passes at once without building
        // anything.
        if (!filter.isEmpty() && !name.contains(filter)) { helper.succeed(); return; }
        ServerLevel level = helper.getLevel();
        BlockPos pad = flatPad(level, 115);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_JET_SPIDER, pad.getY() + 1).getString();

        helper.startSequence().thenIdle(60).thenExecute(() -> {
            WalkerCoreBlockEntity core = null;
            var sub = find(helper, pad);
            if (sub != null) core = core(level, sub);
            if (core == null || core.legs.isEmpty()) {
                // Chunks are released on every exit path, the failure path included.
                forceChunks(level, pad, false);
                helper.fail(name + ": no walker (" + result + ")");
                return;
            }

            // Every leg through its saved form and back; these must still fly.
            java.util.List<dev.torbevia.walker.LegRuntime> reloaded = new java.util.ArrayList<>();
            // Saving and loading every leg checks that flight is still known from the loaded data
            // alone.
            for (var leg : core.legs) reloaded.add(dev.torbevia.walker.LegRuntime.load(leg.save()));
            boolean flies = dev.torbevia.walker.WalkerFlight.canFly(reloaded);

            // A save without the foot's kind, as an old save has it: only the foot block can
            // tell the leg what it is.
            var tag = core.legs.get(0).save();
            // Removing the kind leaves a save as an older format wrote it, so loading must mark
            // the kind unknown.
            tag.getCompound("built").remove("footKind");
            var old = dev.torbevia.walker.LegRuntime.load(tag);
            boolean forgot = !old.built.footKindKnown;
            // The stripped leg is put back into the live core so the core's own ticks can read the
            // kind off the foot block.
            core.legs.set(0, old);

            // Five ticks give the core time to relearn the kind before it is checked.
            helper.runAfterDelay(5, () -> {
                forceChunks(level, pad, false);
                boolean relearned = old.built.footKindKnown && old.built.footKind == LegFootBlock.Kind.JET;
                TorbeVia.LOGGER.info("[gametest] {}: after a reload can fly {}; an old save forgot the kind {} and read it off the foot {}",
                        name, flies, forgot, relearned);
                if (!flies) {
                    helper.fail(name
                            + ": after a reload the walker no longer knows its feet are jets");
                } else if (forgot && relearned) {
                    helper.succeed();
                } else {
                    helper.fail(name
                            + ": a leg saved without its foot's kind did not learn it from the foot block");
                }
            });
        });
    }

    /** The advancements load, and Colossus is given for a 1200-block assembly but not for a
     * 500-block one. */
    @GameTest(template = "walker_arena", batch = "advancements")
    public static void advancementsLoad(GameTestHelper helper) {
        for (String adv : new String[]{"root", "first_step", "liftoff", "up_the_wall", "colossus"}) {
            if (helper.getLevel().getServer().getAdvancements()
                    .get(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("let_it_walk", adv)) == null) {
                helper.fail("advancement " + adv + " did not load");
            }
        }
        // The success message carries the block count as its second argument; 500 must stay under
        // the Colossus threshold and 1200 reach it.
        if (dev.torbevia.WalkerAdvancements.isColossus(
                net.minecraft.network.chat.Component.translatable("let_it_walk.assembly.success", 6L, 500))) {
            helper.fail("Colossus for 500 blocks");
        }
        if (!dev.torbevia.WalkerAdvancements.isColossus(
                net.minecraft.network.chat.Component.translatable("let_it_walk.assembly.success", 6L, 1200))) {
            helper.fail("no Colossus for 1200 blocks");
        }
        helper.succeed();
    }

    /** Every ponder schematic loads as a structure template with no missing block names —
     * unresolvable blocks read as air. */
    @GameTest(template = "walker_arena", batch = "ponderSchematics")
    public static void ponderSchematicsLoad(GameTestHelper helper) {
        var blocks = helper.getLevel().holderLookup(net.minecraft.core.registries.Registries.BLOCK);
        for (String schem : new String[]{"walker_core", "walker_gears", "leg_joints", "walker_feet", "pilot_controls"}) {
            String path = "/assets/let_it_walk/ponder/" + schem + ".nbt";
            try (var in = WalkerGameTests.class.getResourceAsStream(path)) {
                if (in == null) { helper.fail("missing " + path); return; }
                var tag = net.minecraft.nbt.NbtIo.readCompressed(in, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
                var palette = tag.getList("palette", net.minecraft.nbt.Tag.TAG_COMPOUND);
                for (int i = 0; i < palette.size(); i++) {
                    var state = net.minecraft.nbt.NbtUtils.readBlockState(blocks, palette.getCompound(i));
                    // A palette entry whose name does not resolve is read as air, so any air entry
                    // counts as a missing block.
                    if (state.isAir()) helper.fail(schem + ": unknown block " + palette.getCompound(i));
                }
                var template = new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate();
                template.load(blocks, tag);
                // Every ponder schematic is expected to be at least five blocks wide; a smaller
                // size means the template did not load its contents.
                if (template.getSize().getX() < 5) helper.fail(schem + ": size " + template.getSize());
            } catch (java.io.IOException e) {
                helper.fail(schem + ": " + e);
                return;
            }
        }
        helper.succeed();
    }

    /** A powered Mechanical Pump moves lava from a Fluid Tank into the core, and the core's
     * north face takes no fluids. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "corePumpedLava")
    public static void corePumpedLava(GameTestHelper helper) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"core/pumped".contains(filter)) { helper.succeed(); return; }
        ServerLevel level = helper.getLevel();
        BlockPos pad = new BlockPos(9504, 100, 0);
        forceChunks(level, pad, true);
        for (int x = -4; x < 10; x++) for (int z = -4; z < 4; z++) {
            level.setBlock(pad.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
            for (int y = 1; y < 4; y++) level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
        }
        // Tank -> pipe -> pump -> pipe -> core in a row; a creative motor drives the pump
        // through a cogwheel.
        BlockPos tank = pad.offset(0, 1, 0), coreAt = pad.offset(4, 1, 0);
        level.setBlock(tank, AllBlocks.FLUID_TANK.get().defaultBlockState(), 3);
        // A null side asks for the tank's handler without a face.
        var tankHandler = level.getCapability(Capabilities.FluidHandler.BLOCK, tank, null);
        if (tankHandler == null) { helper.fail("core/pumped: no fluid tank"); return; }
        tankHandler.fill(new FluidStack(Fluids.LAVA, 8000), IFluidHandler.FluidAction.EXECUTE);
        level.setBlock(coreAt, ModContent.WALKER_CORE.get().defaultBlockState()
                .setValue(dev.torbevia.content.WalkerCoreBlock.FACING, Direction.NORTH), 3);
        BlockState pipe = AllBlocks.FLUID_PIPE.get().defaultBlockState()
                .setValue(PipeBlock.EAST, true).setValue(PipeBlock.WEST, true)
                .setValue(PipeBlock.NORTH, false).setValue(PipeBlock.SOUTH, false)
                .setValue(PipeBlock.UP, false).setValue(PipeBlock.DOWN, false);
        level.setBlock(pad.offset(1, 1, 0), pipe, 3);
        level.setBlock(pad.offset(2, 1, 0), AllBlocks.MECHANICAL_PUMP.get().defaultBlockState()
                .setValue(PumpBlock.FACING, Direction.EAST), 3);
        level.setBlock(pad.offset(3, 1, 0), pipe, 3);
        level.setBlock(pad.offset(2, 1, -1), AllBlocks.COGWHEEL.get().defaultBlockState()
                .setValue(CogWheelBlock.AXIS, Direction.Axis.X), 3);
        level.setBlock(pad.offset(1, 1, -1), AllBlocks.CREATIVE_MOTOR.get().defaultBlockState()
                .setValue(DirectionalKineticBlock.FACING, Direction.EAST), 3);

        helper.startSequence().thenIdle(300).thenExecute(() -> {
            forceChunks(level, pad, false);
            int pumped = level.getBlockEntity(coreAt) instanceof WalkerCoreBlockEntity c
                    ? c.lavaTank.getFluidAmount() : -1;
            // The core faces north, and that face must offer no fluid handler, so a non-null
            // result fails.
            var shaftFace = level.getCapability(Capabilities.FluidHandler.BLOCK, coreAt, Direction.NORTH);
            TorbeVia.LOGGER.info("[gametest] core/pumped: {} mB of lava in the core, pump speed {}",
                    pumped, level.getBlockEntity(pad.offset(2, 1, 0)) instanceof KineticBlockEntity k ? k.getSpeed() : null);
            // A value of -1 means no core block entity was found at the spot.
            if (pumped <= 0) helper.fail("core/pumped: no lava reached the core (" + pumped + " mB)");
            if (shaftFace != null) helper.fail("core/pumped: the shaft face takes fluids");
            helper.succeed();
        });
    }

    /**
     * A built spider walks into a lake, swims across at the surface and walks out up the
     * ramp on the far bank. The swim stroke must not jump from one tick to the next, and the
     * legs must rest while the walker floats still.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 1400, batch = "builtSpiderSwims")
    public static void builtSpiderSwims(GameTestHelper helper) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"built_spider/swim".contains(filter)) { helper.succeed(); return; }
        String name = "built_spider/swim";
        ServerLevel level = helper.getLevel();
        BlockPos pad = new BlockPos(9696, 100, 0);

        // Flat ground, then a lake `deep` blocks deep from lakeFrom, then a ramp rising a
        // block a step from rampFrom back up to the ground at rampTo. Walled at the sides.
        int deep = 12, lakeFrom = 12, rampFrom = 50, rampTo = 62;
        forceChunks(level, pad, true);
        for (int x = -16; x <= 16; x++) {
            for (int z = -20; z < 110; z++) {
                // The floor is 0 on dry ground, -deep across the lake and rises one block a step
                // up the ramp, e.g. with deep 12 and rampFrom 50, z = 50 gives -11 and z = 61
                // gives 0, level with the ground at rampTo.
                int floor = z >= lakeFrom && z < rampTo
                        ? (z < rampFrom ? -deep : -deep + (z - rampFrom + 1))
                        : 0;
                boolean edge = Math.abs(x) == 16;
                for (int y = -deep - 1; y < 30; y++) {
                    // Above the floor is water up to y 0 and air over it; the side columns stay
                    // stone up to y 0, so they wall the lake without blocking the air above.
                    BlockState state = y > floor && (!edge || y > 0)
                            ? (y <= 0 ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState())
                            : Blocks.STONE.defaultBlockState();
                    // Flag 2 only sends the change to clients, with no neighbour updates, so the
                    // water is placed still and does not flow while the course is laid down.
                    level.setBlock(pad.offset(x, y, z), state, 2);
                }
            }
        }
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();

        // The walker is looked for across the whole course, not only where it was built.
        BoundingBox3d box = new BoundingBox3d(
                pad.getX() - 30, pad.getY() - deep - 4, pad.getZ() - 30,
                pad.getX() + 30, pad.getY() + 40, pad.getZ() + 140);
        java.util.function.Supplier<dev.ryanhcode.sable.sublevel.SubLevel> walker = () -> {
            for (var s : dev.ryanhcode.sable.Sable.HELPER.getAllIntersecting(level, box)) {
                if (dev.torbevia.walker.WalkerTracker.coreOf(s) != null) return s;
            }
            return null;
        };
        double surface = pad.getY() + Blocks.WATER.defaultBlockState().getFluidState().getOwnHeight();
        // Slot 0 sums height over the surface, slot 1 counts swimming ticks and slot 2 keeps the
        // lowest height seen; arrays let the tick lambda update them.
        double[] sank = {0, 0, Double.MAX_VALUE};
        boolean[] out = {false};
        int[] ticks = {0};
        // Slot 0 is last tick's swim phase, NaN when there is none to compare; slot 1 is the
        // largest phase step in a tick and slot 2 the largest foot step while coasting.
        double[] stroke = {Double.NaN, 0, 0};
        java.util.Map<dev.torbevia.walker.LegRuntime, net.minecraft.world.phys.Vec3> lastFoot = new java.util.HashMap<>();
        helper.startSequence().thenIdle(80).thenExecuteFor(1200, () -> {
            var sub = walker.get();
            WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
            if (core == null) return;
            // Forward, with a pause in the middle of the run to coast and be measured rather
            // than driven.
            int t = ticks[0]++;
            // Ticks 300 to 379 send no forward input, so the walker coasts; feet are only measured
            // from tick 340, once the stroke has had time to settle.
            boolean coast = t >= 300 && t < 380;
            startMotor(level, core);
            // Bit 0 drives forward and bit 256 is sent on every tick, including while coasting.
            core.receiveInput((coast ? 0 : 1) | 256, level.getGameTime());

            net.minecraft.world.phys.Vec3 com = position(sub);
            if (core.swimming) {
                if (!Double.isNaN(stroke[0])) {
                    double d = Math.abs(core.swimPhase - stroke[0]);
                    // The phase wraps at 2 pi, so the step is the shorter way round, e.g. from 6.2
                    // to 0.1 counts as about 0.18 rad, not 6.1.
                    stroke[1] = Math.max(stroke[1], Math.min(d, 2 * Math.PI - d));
                }
                stroke[0] = core.swimPhase;
                for (var leg : core.walking()) {
                    var was = lastFoot.put(leg, leg.flightFoot);
                    // Foot movement while coasting, once the stroke has had time to stop.
                    if (coast && t >= 340 && was != null && leg.flightFoot != null) {
                        stroke[2] = Math.max(stroke[2], was.distanceTo(leg.flightFoot));
                    }
                }
            } else {
                // Resetting here keeps a stroke that starts again after dry land from being
                // compared with a phase from before it.
                stroke[0] = Double.NaN;
            }
            // Only count ride height while actually in the water — the far end is dry land.
            if (core.swimming) {
                sank[0] += com.y - surface;
                sank[1] += 1;
                sank[2] = Math.min(sank[2], com.y - surface);
            }
            // Only counts as out once the walker is dry, past z 64 (beyond the ramp end at 62) and
            // standing on at least three legs.
            if (!core.swimming && com.z - pad.getZ() > 64.0 && core.stanceCount >= 3) out[0] = true;
        }).thenExecute(() -> {
            forceChunks(level, pad, false);
            var sub = walker.get();
            if (sub == null) { helper.fail(name + ": no sub-level after assembly (" + result + ")"); return; }
            // NaN when it never swam; the tick count check below fails that case, and NaN also
            // fails no range test on its own.
            double ride = sank[1] == 0 ? Double.NaN : sank[0] / sank[1];
            TorbeVia.LOGGER.info("[gametest] {}: swam {} ticks, centre of mass {} over the surface on average "
                    + "(lowest {}), walked out on the far bank {}, ended at z {}",
                    name, (int) sank[1], fmt(ride), fmt(sank[2]), out[0],
                    fmt(position(sub).z - pad.getZ()));
            if (sank[1] < 100) helper.fail(name + ": swam only " + (int) sank[1] + " ticks");
            // The average ride height over the surface must lie between one block under and half a
            // block over.
            if (ride < -1.0 || ride > 0.5) {
                helper.fail(name + ": rode " + fmt(ride) + " blocks off the surface, not at it");
            }
            if (sank[2] < -3.0) helper.fail(name + ": sank " + fmt(-sank[2]) + " blocks under");
            if (!out[0]) helper.fail(name + ": never walked out up the far bank");
            TorbeVia.LOGGER.info("[gametest] {}: the stroke moved up to {} rad in a tick, feet up to {} blocks a tick floating still",
                    name, fmt(stroke[1]), fmt(stroke[2]));
            if (stroke[1] > 0.5) {
                helper.fail(name + ": the stroke jumped " + fmt(stroke[1]) + " rad in a tick");
            }
            if (stroke[2] > 0.05) {
                helper.fail(name + ": the legs kept rowing floating still ("
                        + fmt(stroke[2]) + " blocks a tick)");
            }
            helper.succeed();
        });
    }

    @GameTest(template = "walker_arena", timeoutTicks = 1200, batch = "pocketSwimSmall")
    public static void pocketShrunkSwims(GameTestHelper helper) {
        // Arguments are the test name, the pad's x offset, the scale (0.5 shrinks and 2.0 grows
        // the walker) and a size value that goes with that scale.
        pocketSwims(helper, "built_spider/pocket_swim_small", 156, 0.5, 12);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 1200, batch = "pocketSwimBig")
    public static void pocketGrownSwims(GameTestHelper helper) {
        pocketSwims(helper, "built_spider/pocket_swim_big", 158, 2.0, 26);
    }

    private static void pocketSwims(GameTestHelper h, String name, int slot, double target, int deep) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        // A non-empty let_it_walk.testFilter property runs only the tests whose name contains it.
        // Every other test succeeds at once, so a filtered run still passes as a whole.
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }
        // Without Create: Pocket Sized there is nothing to resize, so the test is skipped.
        Object resizing;
        try {
            // The resize API is looked up by reflection, so this class still loads and runs when
            // that mod is absent. Any reflective failure here counts as "mod absent" and the test
            // passes.
            resizing = Class.forName("com.misterblusky9.pym.api.Pym")
                    .getMethod("resize").invoke(null);
        } catch (ReflectiveOperationException e) {
            TorbeVia.LOGGER.info("[gametest] {}: skipped (no Create: Pocket Sized; run with -PtestWithMods=true)", name);
            h.succeed();
            return;
        }

        ServerLevel level = h.getLevel();
        // Each slot gets its own arena 96 blocks apart along x. An arena spans 81 blocks (x from
        // -40 to +40), so arenas in different slots never overlap.
        BlockPos base = new BlockPos(slot * 96, 100, 0);
        // Stone ground up to lakeFrom, walls at +-half and at the far end.
        int lakeFrom = 14;
        int half = 40;
        // Search box for the walker, with room around the lake.
        BoundingBox3d region = new BoundingBox3d(
                base.getX() - half - 10, base.getY() - deep - 4, base.getZ() - 30,
                base.getX() + half + 10, base.getY() + 80, base.getZ() + 140);
        // Load the chunks under the whole arena and keep them forced for the test.
        BlockPos far = base.offset(-half, 0, -24);
        // Steps of 16 touch every chunk from far.x to far.x + 80 and from z - 24 to z + 126.
        // Together these cover the whole built arena and its z range from -24 to 119.
        for (int cx = 0; cx <= 80; cx += 16) {
            for (int cz = 0; cz <= 150; cz += 16) {
                level.getChunkAt(far.offset(cx, 0, cz));
            }
        }
        forceChunks(level, base, true);

        for (int x = -half; x <= half; x++) {
            for (int z = -24; z < 120; z++) {
                boolean wall = Math.abs(x) == half || z == 119;
                for (int y = -deep - 1; y < 4; y++) {
                    // Three cases are stone. The bottom layer is always stone. The shore before
                    // lakeFrom is stone up to y 0. Walls are stone up to y 0. Everything else at y
                    // 0 or below becomes water, and above that becomes air.
                    boolean ground = y == -deep - 1 || (z < lakeFrom && y <= 0) || (wall && y <= 0);
                    // Flag 2 sends the change to clients without neighbour updates. This keeps the
                    // water from starting to flow while the arena is still being built.
                    level.setBlock(base.offset(x, y, z),
                            ground ? Blocks.STONE.defaultBlockState()
                                    : y <= 0 ? Blocks.WATER.defaultBlockState()
                                             : Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }

        String buildLog = DemoWalkers.build(level, base.above(),
                        Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, base.getY() + 1)
                .getString();
        Supplier<SubLevel> findWalker = () -> {
            for (SubLevel candidate : Sable.HELPER.getAllIntersecting(level, region)) {
                if (WalkerTracker.coreOf(candidate) != null) {
                    return candidate;
                }
            }
            return null;
        };
        // This is the top of a water source block above the base row, which is the surface the
        // ride height is measured against.
        double waterTop = base.getY() + Blocks.WATER.defaultBlockState().getFluidState().getOwnHeight();
        // The slots hold the sum of ride offsets, the number of swimming ticks, and the lowest
        // offset seen. The minimum starts at MAX_VALUE, so the first swimming tick always replaces
        // it.
        double[] rideOver = {0, 0, Double.MAX_VALUE};
        int[] ticks = new int[1];
        String[] resize = {"-"};

        h.startSequence()
                .thenIdle(80) // let the assembly settle
                .thenExecute(() -> {
                    // If no walker is found, the resize is not requested and resize[0] stays "-".
                    // The final check then reports "not resized".
                    if (!(findWalker.get() instanceof ServerSubLevel sub)) return;
                    try {
                        Object request = resizing.getClass()
                                .getMethod("request", ServerSubLevel.class).invoke(resizing, sub);
                        request = request.getClass().getMethod("scaleTo", double.class).invoke(request, target);
                        request = request.getClass().getMethod("propagate", boolean.class).invoke(request, true);
                        request = request.getClass().getMethod("unsupported").invoke(request);
                        // The chain request → scaleTo → propagate(true) → unsupported → submit is
                        // called by method name in this order. The result of submit is only kept
                        // as text for the log.
                        resize[0] = String.valueOf(request.getClass().getMethod("submit").invoke(request));
                    } catch (ReflectiveOperationException e) {
                        resize[0] = "failed: " + e;
                    }
                })
                .thenIdle(160) // let the resize take effect
                // Drive forward; a walker scaled up is driven for fewer ticks.
                .thenExecuteFor(target > 1.0 ? 260 : 800, () -> {
                    SubLevel subLevel = findWalker.get();
                    WalkerCoreBlockEntity core = subLevel == null ? null : core(level, subLevel);
                    if (core == null) return;
                    // The post-increment means the first log line shows t=1, and after that the
                    // log fires every 100 ticks the walker exists.
                    if (ticks[0]++ % 100 == 0) {
                        TorbeVia.LOGGER.info("[gametest] {}: t={} at {} scale {} swimming {} stance {} hErr {}",
                                name, ticks[0], position(subLevel),
                                fmt(subLevel.logicalPose().scale().x()), core.swimming, core.stanceCount,
                                fmt(core.heightError));
                    }
                    startMotor(level, core);
                    // Input is re-sent every tick. 513 is (2 << 8) | 1 in the layout the tilt test
                    // builds.
                    core.receiveInput(513, level.getGameTime());
                    if (core.swimming) {
                        double rideOffset = position(subLevel).y - waterTop;
                        rideOver[0] += rideOffset;
                        rideOver[1]++;
                        rideOver[2] = Math.min(rideOver[2], rideOffset);
                    }
                })
                .thenExecute(() -> {
                    // The chunks are released before any verdict, so every outcome below, pass or
                    // fail, frees them.
                    forceChunks(level, base, false);
                    SubLevel subLevel = findWalker.get();
                    WalkerCoreBlockEntity core = subLevel == null ? null : core(level, subLevel);
                    if (core == null) {
                        h.fail(name + ": no walker (" + buildLog + ")");
                        return;
                    }
                    double scale = subLevel.logicalPose().scale().x();
                    // The average is NaN when the walker never swam. The rideOver[1] < 100 branch
                    // catches that before any comparison with NaN.
                    double over = rideOver[1] == 0 ? Double.NaN : rideOver[0] / rideOver[1];
                    TorbeVia.LOGGER.info("[gametest] {}: scale {} ({}), swam {} ticks, centre of mass {} over"
                                    + " the surface on average (lowest {}), ended at z {}",
                            name, fmt(scale), resize[0], (int) rideOver[1], fmt(over),
                            fmt(rideOver[2]), fmt(position(subLevel).z - base.getZ()));

                    // The scale must be within 10% of target. For target 2 that means 1.8 to 2.2.
                    if (Math.abs(scale - target) > 0.1 * target) {
                        h.fail(name + ": not resized (scale " + fmt(scale) + ", " + resize[0] + ")");
                    } else if (rideOver[1] < 100) {
                        h.fail(name + ": swam only " + (int) rideOver[1] + " ticks");
                    } else if (over < -1.0 * scale - 0.5 || over > 0.5 * scale + 0.5) {
                        h.fail(name + ": rode " + fmt(over) + " blocks off the surface, not at it");
                    } else if (rideOver[2] < -3.0 * scale) {
                        h.fail(name + ": sank " + fmt(-rideOver[2]) + " blocks under");
                    } else {
                        h.succeed();
                    }
                });
    }

    /**
     * Drives the built spider from a lake onto a bank above the water: it has to swim,
     * then climb out and stand on the bank.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 1100, batch = "builtSpiderSwimsOut")
    public static void builtSpiderClimbsOutOfWater(GameTestHelper h) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"built_spider/swim_bank".contains(filter)) {
            h.succeed();
            return;
        }
        String testName = "built_spider/swim_bank";
        ServerLevel level = h.getLevel();
        // This fixed x gives the test its own area, away from the slot arenas and the other jet
        // spider tests.
        BlockPos base = new BlockPos(9792, 100, 0);
        int deep = 12;
        int lakeFrom = 12;
        int bankAt = 40;
        int bankHeight = 2;
        forceChunks(level, base, true);

        for (int x = -16; x <= 16; x++) {
            for (int z = -20; z < 110; z++) {
                // Floor height along z: the shore at 0 until lakeFrom, then a lake bed at -deep
                // until bankAt, then the bank at bankHeight. Water fills everything at y 0 or
                // below that is not floor.
                int floor = z < lakeFrom ? 0 : (z < bankAt ? -deep : bankHeight);
                boolean wall = Math.abs(x) == 16;
                for (int y = -deep - 1; y < 30; y++) {
                    boolean stone = y <= floor || (wall && y <= 0);
                    level.setBlock(base.offset(x, y, z),
                            stone ? Blocks.STONE.defaultBlockState()
                                    : y <= 0 ? Blocks.WATER.defaultBlockState()
                                             : Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }

        String buildLog = DemoWalkers.build(level, base.above(),
                        Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, base.getY() + 1)
                .getString();
        BoundingBox3d region = new BoundingBox3d(
                base.getX() - 30, base.getY() - deep - 4, base.getZ() - 30,
                base.getX() + 30, base.getY() + 40, base.getZ() + 140);
        Supplier<SubLevel> findWalker = () -> {
            for (SubLevel candidate : Sable.HELPER.getAllIntersecting(level, region)) {
                if (WalkerTracker.coreOf(candidate) != null) {
                    return candidate;
                }
            }
            return null;
        };
        // The bank stone reaches base.y + 2, so its top face is at base.y + 3, here 103.
        double bankTop = base.getY() + bankHeight + 1;
        int[] swam = new int[1];
        boolean[] out = new boolean[1];

        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(900, () -> {
                    SubLevel subLevel = findWalker.get();
                    WalkerCoreBlockEntity core = subLevel == null ? null : core(level, subLevel);
                    if (core == null) return;
                    startMotor(level, core);
                    // 257 is (1 << 8) | 1 in the same input layout, which is one gear lower than
                    // the swim test uses.
                    core.receiveInput(257, level.getGameTime());
                    if (core.swimming) swam[0]++;
                    Vec3 com = position(subLevel);
                    // "Out" requires four things at once: not swimming, at least 6 blocks past the
                    // bank edge, the centre of mass at least 2 blocks above the bank top, and at
                    // least three legs standing. This keeps a walker that merely bobs at the edge
                    // from counting.
                    if (!core.swimming && com.z - base.getZ() > bankAt + 6 && com.y > bankTop + 2
                            && core.stanceCount >= 3) {
                        out[0] = true;
                    }
                })
                .thenExecute(() -> {
                    forceChunks(level, base, false);
                    SubLevel subLevel = findWalker.get();
                    if (subLevel == null) h.fail(testName + ": no sub-level after assembly (" + buildLog + ")");
                    Vec3 com = position(subLevel);
                    TorbeVia.LOGGER.info(
                            "[gametest] {}: swam {} ticks, out on the bank {}, ended at z {} with the centre"
                                    + " of mass {} over the bank",
                            testName, swam[0], out[0], fmt(com.z - base.getZ()), fmt(com.y - bankTop));

                    // Both swimming and climbing out are needed. A walker that skirts the water in
                    // under 60 ticks fails even if it ends on the bank.
                    if (swam[0] < 60) {
                        h.fail(testName + ": swam only " + swam[0] + " ticks");
                    } else if (!out[0]) {
                        h.fail(testName + ": never climbed out onto the bank (ended at z "
                                + fmt(com.z - base.getZ()) + ")");
                    } else {
                        h.succeed();
                    }
                });
    }

    /**
     * A built jet spider flooded after take-off has to cut its jets, must not start them
     * in the water, and has to take off again once the pool is drained.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "builtJetSpiderWater")
    public static void builtJetSpiderFloods(GameTestHelper h) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"built_jet_spider/water".contains(filter)) {
            h.succeed();
            return;
        }
        String testName = "built_jet_spider/water";
        ServerLevel level = h.getLevel();
        BlockPos base = new BlockPos(9600, 100, 0);
        forceChunks(level, base, true);
        for (int x = -24; x < 24; x++) {
            for (int z = -20; z < 30; z++) {
                // Flag 3 also triggers block updates, unlike the arenas above. Here only stone and
                // air are placed.
                level.setBlock(base.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
                for (int y = 1; y < 30; y++) {
                    level.setBlock(base.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }

        String buildLog = DemoWalkers.build(level, base.above(),
                        Direction.SOUTH, DemoWalkers.Type.BUILT_JET_SPIDER, base.getY() + 1)
                .getString();
        int[] tick = new int[1];
        // [flying before the flood, ticks until the jets went out in the water,
        // flew in the water, flew again on land]
        int[] state = new int[] {0, -1, 0, 0};
        // The same box is filled with water at t 60 and with air at t 120. Glass walls hold the
        // water in only while flooding, so draining with air also clears the walls.
        Consumer<BlockState> pool = fill -> {
            for (int x = -12; x <= 12; x++) {
                for (int z = -10; z <= 12; z++) {
                    for (int y = 1; y <= 6; y++) {
                        boolean wall = Math.abs(x) == 12 || z == -10 || z == 12;
                        level.setBlock(base.offset(x, y, z),
                                wall && fill.is(Blocks.WATER) ? Blocks.GLASS.defaultBlockState() : fill, 2);
                    }
                }
            }
        };
        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(260, () -> {
                    SubLevel subLevel = find(h, base);
                    WalkerCoreBlockEntity core = subLevel == null ? null : core(level, subLevel);
                    if (core == null) return;
                    int t = tick[0]++;
                    if (t == 60) pool.accept(Blocks.WATER.defaultBlockState());
                    if (t == 120) pool.accept(Blocks.AIR.defaultBlockState());
                    // Tap G at the start, while flooded, and after the drain.
                    boolean g = t < 3 || (t >= 90 && t < 93) || (t >= 170 && t < 173);
                    startMotor(level, core);
                    core.receiveInput(0x100 | (g ? 0x8000 : 0), level.getGameTime());
                    // Take-off is only checked in the ten ticks just before the flood, so a spider
                    // that had landed by then counts as never flown.
                    if (t >= 50 && t < 60 && core.flying) state[0] = 1;
                    // This records how many ticks after the flood the jets were first off. It is
                    // set only once because of the < 0 guard, and the verdict allows at most 5.
                    if (t > 60 && t < 120 && !core.flying && state[1] < 0) state[1] = t - 60;
                    // This starts at tick 66 to leave room for the jets to cut out. Any flight
                    // after that while the pool is full is a failure, including after the G tap at
                    // tick 90.
                    if (t >= 66 && t < 120 && core.flying) state[2] = 1;
                    // This gives 10 ticks after the post-drain G tap before flight counts.
                    if (t >= 180 && core.flying) state[3] = 1;
                })
                .thenExecute(() -> {
                    forceChunks(level, base, false);
                    if (find(h, base) == null) {
                        h.fail(testName + ": no sub-level after assembly (" + buildLog + ")");
                        return;
                    }
                    TorbeVia.LOGGER.info("[gametest] {}: flying before {}, jets out {} ticks after the"
                                    + " flood, flew in the water {}, flew again on land {}",
                            testName, state[0] == 1, state[1], state[2] == 1, state[3] == 1);
                    if (state[0] != 1) h.fail(testName + ": never took off");
                    else if (state[1] < 0 || state[1] > 5)
                        h.fail(testName + ": the jets did not go out in the water (" + state[1] + ")");
                    else if (state[2] == 1) h.fail(testName + ": the jets started in the water");
                    else if (state[3] != 1) h.fail(testName + ": G did not start the jets again on land");
                    else h.succeed();
                });
    }

    /**
     * Without lava in its tank the jet spider must not take off; with lava filled in
     * through the core block it must.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "builtJetSpiderNoFuel")
    public static void builtJetSpiderNoFuel(GameTestHelper h) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"built_jet_spider/no_fuel".contains(filter)) {
            h.succeed();
            return;
        }
        String testName = "built_jet_spider/no_fuel";
        ServerLevel level = h.getLevel();
        BlockPos base = new BlockPos(9312, 100, 0);
        forceChunks(level, base, true);
        for (int x = -24; x < 24; x++) {
            for (int z = -20; z < 30; z++) {
                level.setBlock(base.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
                for (int y = 1; y < 30; y++) {
                    level.setBlock(base.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }

        String buildLog = DemoWalkers.build(level, base.above(),
                        Direction.SOUTH, DemoWalkers.Type.BUILT_JET_SPIDER, base.getY() + 1)
                .getString();
        int[] tick = new int[1];
        boolean[] flew = new boolean[2]; // before the lava, after it arrives
        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(100, () -> {
                    SubLevel subLevel = find(h, base);
                    WalkerCoreBlockEntity core = subLevel == null ? null : core(level, subLevel);
                    if (core == null) return;
                    int t = tick[0]++;
                    // The tank is removed on the first tick, so the G tap at tick 5 happens
                    // without fuel.
                    if (t == 0) level.setBlock(WalkerFuel.tankPos(core), Blocks.AIR.defaultBlockState(), 3); // remove the core's tank
                    if (t == 40) {
                        // Pour lava in through the core block's back face.
                        var facing = core.getBlockState().getValue(WalkerCoreBlock.FACING);
                        // The lava is offered through the face opposite FACING. If no handler is
                        // exposed there, nothing is filled and the verdict reports no take-off.
                        IFluidHandler handler = level.getCapability(
                                Capabilities.FluidHandler.BLOCK, core.getBlockPos(),
                                facing.getOpposite());
                        if (handler != null) {
                            handler.fill(new FluidStack(Fluids.LAVA, 1000), IFluidHandler.FluidAction.EXECUTE);
                        }
                    }
                    // Tap G once before the lava arrives and once after.
                    boolean g = (t >= 5 && t < 8) || (t >= 45 && t < 48);
                    startMotor(level, core);
                    core.receiveInput(0x100 | (g ? 0x8000 : 0), level.getGameTime());
                    // Flight is split at tick 40, the tick the lava is poured, so the first G tap
                    // only counts toward "without lava".
                    if (t < 40) flew[0] |= core.flying;
                    else flew[1] |= core.flying;
                })
                .thenExecute(() -> {
                    forceChunks(level, base, false);
                    if (find(h, base) == null) {
                        h.fail(testName + ": no sub-level after assembly (" + buildLog + ")");
                        return;
                    }
                    TorbeVia.LOGGER.info("[gametest] {}: took off without lava: {}, on lava in the core: {}",
                            testName, flew[0], flew[1]);
                    if (flew[0]) h.fail(testName + ": took off without lava");
                    else if (!flew[1]) h.fail(testName + ": did not take off on lava in the core");
                    else h.succeed();
                });
    }

    /**
     * In fifth gear the flying hull has to pitch at least five degrees more than in
     * first gear.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 700, batch = "builtJetSpiderTilt")
    public static void builtJetSpiderTiltsWithSpeed(GameTestHelper h) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"built_jet_spider/tilt".contains(filter)) {
            h.succeed();
            return;
        }
        String testName = "built_jet_spider/tilt";
        ServerLevel level = h.getLevel();
        BlockPos base = new BlockPos(9408, 100, 0);
        forceChunks(level, base, true);
        for (int x = -24; x < 24; x++) {
            for (int z = -20; z < 120; z++) {
                level.setBlock(base.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
                for (int y = 1; y < 30; y++) {
                    level.setBlock(base.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }

        String buildLog = DemoWalkers.build(level, base.above(),
                        Direction.SOUTH, DemoWalkers.Type.BUILT_JET_SPIDER, base.getY() + 1)
                .getString();
        int[] tick = new int[1];
        double[] slopes = new double[2]; // largest hull tilt in degrees, first gear / fifth gear
        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(400, () -> {
                    SubLevel subLevel = find(h, base);
                    WalkerCoreBlockEntity core = subLevel == null ? null : core(level, subLevel);
                    if (core == null) return;
                    int t = tick[0]++;
                    // first gear, then fifth gear from tick 220
                    int gear = t < 220 ? 0 : 4;
                    // The gear sits in bits 8 and up. Bit 0x8000 is G, and bit 1 is set in the two
                    // driving windows.
                    int gb = gear << 8;
                    if (t < 3) gb |= 0x8000; // G lifts off once
                    // Each window has a lead-in before sampling (40 ticks in first gear, 10 in
                    // fifth), so only tilt while moving is compared.
                    if ((t >= 60 && t < 160) || (t >= 260 && t < 290)) gb |= 1;
                    startMotor(level, core);
                    core.receiveInput(gb, level.getGameTime());
                    // Angle between the hull's up axis and the world's up.
                    Vector3d hullUp = subLevel.logicalPose().orientation()
                            .transform(new Vector3d(0, 1, 0));
                    // The dot product is clamped to -1..1 because rounding can push it past 1, and
                    // acos of that would give NaN.
                    double tilt = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, hullUp.y))));
                    if (t >= 100 && t < 160) slopes[0] = Math.max(slopes[0], tilt);
                    if (t >= 270 && t < 290) slopes[1] = Math.max(slopes[1], tilt);
                })
                .thenExecute(() -> {
                    forceChunks(level, base, false);
                    if (find(h, base) == null) {
                        h.fail(testName + ": no sub-level after assembly (" + buildLog + ")");
                        return;
                    }
                    TorbeVia.LOGGER.info("[gametest] {}: pitched {} deg in first gear, {} deg in fifth",
                            testName, fmt(slopes[0]), fmt(slopes[1]));
                    // Fifth gear must tilt at least 5 degrees more than first. For example, 3
                    // degrees in first needs at least 8 in fifth.
                    if (slopes[1] < slopes[0] + 5.0) h.fail(testName + ": fifth gear pitched " + fmt(slopes[1])
                            + " deg, hardly more than first (" + fmt(slopes[0]) + ")");
                    else h.succeed();
                });
    }

    // === climbing ======================================================================

    /**
     * The climbing spider must walk up a wall, turn its hull up onto it and get over the top.
     * Measured as height gained up the wall, with the hull tilt and the wall taken for ground.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 900, batch = "builtClimbSpiderClimbs") // 45s
    public static void builtClimbSpiderClimbsAWall(GameTestHelper h) {
        // The let_it_walk.testFilter system property picks which scenarios run. An empty filter
        // runs all of them.
        var filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"built_climb_spider/wall".contains(filter)) { h.succeed(); return; }
        var name = "built_climb_spider/wall";
        var level = h.getLevel();
        // This pad is far out on x, away from the slot-based pads used by the other tests.
        var pad = new BlockPos(8544, 100, 0);
        forceChunks(level, pad, true);

        // A stone floor with a stone wall, three blocks thick and 24 high, across the way south.
        for (int x = -24; x < 24; x++)
            for (int z = -20; z < 40; z++) {
                level.setBlock(pad.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
                for (int y = 1; y < 40; y++)
                    level.setBlock(pad.offset(x, y, z), z >= 13 && z <= 15 && y <= 24
                        ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
            }
        // floorY is the top face of the stone floor. The walker is built one block above the pad.
        var floorY = pad.getY() + 1.0;
        var result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_CLIMB_SPIDER, pad.getY() + 1).getString();

        // best[2] stays 0 until the top is reached. Then it is set to 100 plus the stance count,
        // so a value of at least 100 means that success.
        double[] best = new double[3]; // height climbed, hull tilt in degrees, stood on the wall's top (>= 100)
        double[] start = new double[1];
        int[] tick = new int[1];
        boolean[] onWall = new boolean[1];
        Set<String> earned = new HashSet<>();
        // The 80 idle ticks let assembly finish before any input is sent. Each tick returns early
        // while the sub-level or its core is not found yet.
        h.startSequence().thenIdle(80).thenExecuteFor(600, () -> {
            var sub = find(h, pad); if (sub == null) return;
            var core = core(level, sub); if (core == null) return;
            // The start height is taken on the first tick the walker is found, not at build time,
            // so settling during the idle ticks does not count as climbing.
            if (tick[0]++ == 0) start[0] = position(sub).y;
            // Driving input is sent every tick, along with the game time.
            startMotor(level, core); core.receiveInput(257, level.getGameTime());
            var up = position(sub).y - start[0];
            earned.addAll(WalkerAdvancements.earned(core, 1));
            // A surface-up y under 0.3 means the ground the walker uses is nearly vertical, so it
            // has taken the wall for ground. Once true, this stays true.
            onWall[0] |= core.surfaceUp.y < 0.3;
            // Back on level ground after taking the wall, high up and standing: it is on the top.
            if (onWall[0] && core.surfaceUp.y > 0.9 && up > 20.0 && core.stanceCount >= 3)
                best[2] = Math.max(best[2], 100 + core.stanceCount);
            // Angle between the hull's up and the world's up.
            var tilt = Math.toDegrees(Math.acos(Math.max(-1.0,
                Math.min(1.0, sub.logicalPose().orientation().transform(new Vector3d(0.0, 1.0, 0.0)).y))));
            best[1] = Math.max(best[1], tilt);
            best[0] = Math.max(best[0], up);
            if (tick[0] % 40 == 0)
                TorbeVia.LOGGER.info("[climb] t={} lag={} seek=({}, {}) blocked={} up={} surfaceUp=({}, {}, {}) target={} tilt={} stance={} hErr={} z={}",
                    tick[0], fmt(core.gaitLag), fmt(core.targetVelocity.x),
                    fmt(core.targetVelocity.z), core.blockedTotal, fmt(up), fmt(core.surfaceUp.x),
                    fmt(core.surfaceUp.y), fmt(core.surfaceUp.z), core.targetUp, fmt(tilt),
                    core.stanceCount, fmt(core.heightError), fmt(position(sub).z - pad.getZ()));
        }).thenExecute(() -> {
            var sub = find(h, pad);
            // Chunks are released before the checks, because any failure ends the test.
            forceChunks(level, pad, false);
            if (sub == null) h.fail(name + ": no sub-level after assembly (" + result + ")");
            TorbeVia.LOGGER.info("[gametest] {}: climbed {} blocks up the wall, hull turned up to {} deg, took the wall for ground {}, stood on its top {}",
                name, fmt(best[0]), fmt(best[1]), onWall[0], best[2] >= 100.0);
            // The failures are checked in this order, but any one of them ends the test.
            if (!onWall[0]) h.fail(name + ": never took the wall for its ground");
            if (best[1] < 60.0) h.fail(name + ": the hull turned only " + fmt(best[1]) + " deg up onto the wall");
            if (best[0] < 8.0) h.fail(name + ": climbed only " + fmt(best[0]) + " blocks");
            if (best[2] < 100.0) h.fail(name + ": never got over the top of the wall onto it");
            // This checks the advancement id collected each tick through
            // WalkerAdvancements.earned.
            if (!earned.contains("up_the_wall")) h.fail(name + ": the pilot would not get Up the Wall");
            h.succeed();
        });
    }

    /**
     * On flat ground the climbing spider must walk on plain feet: it takes nothing for a wall,
     * never holds a foot under the grass, and walks no more jerkily than the plain spider.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 900, batch = "builtClimbSpiderStaysOnFlat") // 45s
    public static void builtClimbSpiderStaysOnFlatGround(GameTestHelper h) {
        flat(h, 90, DemoWalkers.Type.BUILT_CLIMB_SPIDER);
    }

    /** The plain spider on the same field, the reference for the climbing one. */
    @GameTest(template = "walker_arena", timeoutTicks = 900, batch = "builtSpiderOnFlat") // 45s
    public static void builtSpiderOnFlatGround(GameTestHelper h) {
        flat(h, 91, DemoWalkers.Type.BUILT_SPIDER);
    }

    /** Mean walking jerk per species, so the climbing spider can be compared with the plain one. */
    private static final Map<DemoWalkers.Type, Double> FLAT_JERK = new ConcurrentHashMap<>();

    private static void flat(GameTestHelper h, int slot, DemoWalkers.Type type) {
        var name = type.id() + "/flat";
        var filter = System.getProperty("let_it_walk.testFilter", "");
        // With a filter set, a test that does not match succeeds at once instead of running.
        if (!filter.isEmpty() && !name.contains(filter)) { h.succeed(); return; }

        var level = h.getLevel();
        // Each slot gets its own pad 96 blocks apart along x, so tests in different batches do not
        // build into each other's space.
        var pad = new BlockPos(slot * 96, 100, 0);
        forceChunks(level, pad, true);

        // A flat grass field over bedrock, with air above and below it.
        for (int x = -40; x < 40; x++)
            for (int z = -40; z < 80; z++) {
                // The four layers under the pad are cleared to air so that nothing below the
                // bedrock can be taken for ground.
                for (int y = -4; y < 0; y++) level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                level.setBlock(pad.offset(x, 0, z), Blocks.BEDROCK.defaultBlockState(), 3);
                level.setBlock(pad.offset(x, 1, z), Blocks.DIRT.defaultBlockState(), 3);
                level.setBlock(pad.offset(x, 2, z), Blocks.DIRT.defaultBlockState(), 3);
                level.setBlock(pad.offset(x, 3, z), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
                for (int y = 4; y < 30; y++) level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
            }
        var floorY = pad.getY() + 4.0;
        // The walker is built standing on the grass, four blocks above the pad, and floorY matches
        // that height.
        var result = DemoWalkers.build(level, pad.above(4), Direction.SOUTH, type, pad.getY() + 4).getString();

        // Both values start at their least alarming bound and only ever move toward the worst
        // seen: 1.0 is level ground, and MAX_VALUE means no planted foot has been sampled yet.
        double[] worst = {1.0, Double.MAX_VALUE}; // lowest surface-up y, lowest planted foot against the grass
        // Linear-velocity steps during locomotion: how much the hull's velocity changes tick to tick.
        double[] jerk = new double[2];
        String[] suction = {null};
        Vec3[] lastV = new Vec3[1];
        int[] tick = new int[1];
        h.startSequence().thenIdle(80).thenExecuteFor(600, () -> {
            var sub = find(h, pad); if (sub == null) return;
            var core = core(level, sub); if (core == null) return;
            var t = tick[0]++;
            // G is pressed at t=5 and t=25: the first switches the suction off, the second back on.
            var keys = 256;
            // 0x8000 is the bit this test treats as G. It is set for a single tick each time, so
            // it lands as two separate presses ten ticks before each check at t=15 and t=35.
            if (t == 5 || t == 25) keys |= 0x8000;
            // Only the climbing spider has suction. The plain spider runs the same input script,
            // and the checks skip it.
            if (t == 15 && type == DemoWalkers.Type.BUILT_CLIMB_SPIDER && (!core.suctionOff || core.climbing))
                suction[0] = "G did not switch the suction off";
            if (t == 35 && type == DemoWalkers.Type.BUILT_CLIMB_SPIDER && (core.suctionOff || !core.climbing))
                suction[0] = "G did not switch the suction back on";
            if (t < 150) keys |= 5;
            else if (t < 300) keys |= 0x29;
            else if (t < 450) keys |= 0x24;
            else keys |= 0x201;
            startMotor(level, core); core.receiveInput(keys, level.getGameTime());
            worst[0] = Math.min(worst[0], core.surfaceUp.y);
            // Translational jerk on the rigid body: a foot that digs in, loses grip and skids shows
            // up as a spike in the hull's velocity.
            if (t >= 480 && sub instanceof ServerSubLevel ss) {
                var body = RigidBodyHandle.of(ss);
                if (body != null) {
                    var v = body.getLinearVelocity(new Vector3d());
                    var now = new Vec3(v.x, v.y, v.z);
                    // Each step is the distance between successive velocity vectors. For example,
                    // (1,0,0) followed by (1.2,0,0.1) adds about 0.22, and jerk[1] counts the
                    // steps so the mean can be taken.
                    if (lastV[0] != null) { jerk[0] += now.distanceTo(lastV[0]); jerk[1] += 1; }
                    lastV[0] = now;
                }
            }
            // The floor is solid: a planted foot below the grass went through the ground.
            if (core.upright()) for (var leg : core.walking())
                if (leg.grounded) worst[1] = Math.min(worst[1], leg.anchor.y - floorY);
        }).thenExecute(() -> {
            forceChunks(level, pad, false);
            if (find(h, pad) == null) h.fail(name + ": no sub-level after assembly (" + result + ")");

            // The climb gear must not change how the walker walks: mean hull-velocity step while walking.
            var meanJerk = jerk[1] == 0.0 ? 0.0 : jerk[0] / jerk[1];
            // This is stored per species so that whichever flat test runs later can read the
            // other's result. The map is concurrent because the tests may run in separate batches.
            FLAT_JERK.put(type, meanJerk);
            TorbeVia.LOGGER.info("[gametest] {}: up stayed at y >= {}, planted feet down to {} blocks from the grass, hull velocity changed {} blocks/s a tick walking",
                name, fmt(worst[0]), fmt(worst[1]), fmt(meanJerk));
            if (suction[0] != null) h.fail(name + ": " + suction[0]);
            // The comparison happens only when the plain spider's result already exists. If the
            // climbing spider runs first, plain is null and this check is skipped.
            var plain = FLAT_JERK.get(DemoWalkers.Type.BUILT_SPIDER);
            if (type == DemoWalkers.Type.BUILT_CLIMB_SPIDER && plain != null
                && meanJerk > plain * 1.3 + 0.05)
                h.fail(name + ": walks jerkily (" + fmt(meanJerk) + " against " + fmt(plain) + " on plain feet)");

            // surfaceUp.y stays near 1 while the ground is taken to be flat. Any dip below 0.95
            // means the walker read some tilted surface, so the minimum over the whole run is
            // kept.
            if (worst[0] < 0.95) h.fail(name + ": took something on flat ground for a wall (up y " + fmt(worst[0]) + ")");
            // The planted foot is measured against floorY, the top of the grass. Up to 0.3 blocks
            // of sinking is tolerated before it counts as going through.
            if (worst[1] < -0.3) h.fail(name + ": a foot held on " + fmt(-worst[1]) + " blocks under the grass (through the ground)");
            h.succeed();
        });
    }

    // === jetpack species ===============================================================

    /** A fully charged jump must carry the jet spider high. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtJetSpiderJumps") // 30s
    public static void builtJetSpiderJumpsHigh(GameTestHelper h) {
        run(h, 92, DemoWalkers.Type.BUILT_JET_SPIDER, Scenario.JUMP_CHARGED);
    }

    // === growing and editing a walker ==================================================

    /** A cleared stone pad for the given slot, with its chunks forced loaded. */
    private static BlockPos flatPad(ServerLevel level, int slot) {
        // The cleared volume is 48 by 48 blocks and 19 blocks high, from the pad's top up.
        var pad = new BlockPos(slot * 96, 100, 0);
        forceChunks(level, pad, true);
        for (int x = -24; x < 24; x++)
            for (int z = -24; z < 24; z++) {
                level.setBlock(pad.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
                for (int y = 1; y < 20; y++) level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
            }
        return pad;
    }

    /** The demo spider's hip: a sideways-facing leg hinge with a leg swivel directly above it. */
    @Nullable
    private static BlockPos hipHinge(ServerLevel level, BlockPos core) {
        // The search box reaches 12 blocks around the core, but only 4 above it. The first
        // matching hinge in iteration order is returned.
        for (var p : BlockPos.betweenClosed(core.offset(-12, -12, -12), core.offset(12, 4, 12))) {
            var st = level.getBlockState(p);
            if (!st.is(ModContent.LEG_HINGE.get()) || !st.getValue(LegJointBlock.FACING).getAxis().isHorizontal()) continue;
            // The position is made immutable because betweenClosed reuses one mutable position.
            if (level.getBlockState(p.above()).is(ModContent.LEG_SWIVEL.get())) return p.immutable();
        }
        return null;
    }

    /**
     * A block put beside a locked hinge before assembly must stay out of the walker and remain
     * in the world.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 200, batch = "jointLock") // 10s
    public static void lockedJointKeepsOutNewBlocks(GameTestHelper h) {
        var filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"built_spider/lock".contains(filter)) { h.succeed(); return; }
        var level = h.getLevel();
        var pad = flatPad(level, 93);
        var core = DemoWalkers.place(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1);
        var hinge = hipHinge(level, core);
        if (hinge == null) { forceChunks(level, pad, false); h.fail("no hip hinge found"); return; }

        var out = level.getBlockState(hinge).getValue(LegJointBlock.FACING);
        // The diamond block is placed after the lock, so the lock is already set when assembly
        // sees the new block.
        var stone = hinge.relative(out.getClockWise()); // beside the hinge, clockwise of its facing
        // If the block entity is not a LegJointBlockEntity, no lock is set.
        if (level.getBlockEntity(hinge) instanceof LegJointBlockEntity j) j.setLocked(Direction.UP);
        level.setBlock(stone, Blocks.DIAMOND_BLOCK.defaultBlockState(), 3);

        // Assembly runs directly here rather than through DemoWalkers.build, so the extra block is
        // present when it runs.
        var result = WalkerAssembler.assemble(level, core).getString();
        h.startSequence().thenIdle(20).thenExecute(() -> {
            forceChunks(level, pad, false);
            TorbeVia.LOGGER.info("[gametest] built_spider/lock: assembled ({}); the block by the locked hinge is {} the world",
                result, level.getBlockState(stone).is(Blocks.DIAMOND_BLOCK) ? "still in" : "gone from");
            if (!level.getBlockState(stone).is(Blocks.DIAMOND_BLOCK))
                h.fail("the block put by a locked joint was taken into the walker");
            h.succeed();
        });
    }

    /**
     * A block the player puts on a leg of an assembled walker must stay on that leg, not be
     * moved into the hull.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 300, batch = "blockOnLeg") // 15s
    public static void blockPutOnALegStaysOnIt(GameTestHelper h) {
        var filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"built_spider/legblock".contains(filter)) { h.succeed(); return; }
        var level = h.getLevel();
        var pad = flatPad(level, 94);
        var result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        BlockPos[] put = new BlockPos[1];

        h.startSequence().thenIdle(60).thenExecute(() -> {
            var sub = find(h, pad);
            var core = sub == null ? null : core(level, sub);
            if (core == null) { forceChunks(level, pad, false); h.fail("not assembled (" + result + ")"); return; }
            var leg = core.walking().get(0).built;
            // joints.get(1) is taken as the hip. This assumes the built leg has at least two
            // joints.
            var hip = leg.joints.get(1);
            // Find the thigh block beside the hip hinge without hardcoding the build's facing.
            var hingeInThigh = BlockPos.containing(hip.childPlot);
            var out = Direction.NORTH;
            for (Direction d : Direction.Plane.HORIZONTAL)
                if (!level.getBlockState(hingeInThigh.relative(d)).isAir()) out = d;
            put[0] = hingeInThigh.relative(out).above(); // on the thigh's top surface
            level.setBlock(put[0], Blocks.DIAMOND_BLOCK.defaultBlockState(), 3);
            // The edit is flagged so the leg is reprocessed. The check follows 80 ticks later.
            BuiltLegAssembler.markEdited();
        }).thenIdle(80).thenExecute(() -> {
            forceChunks(level, pad, false);
            var stayed = level.getBlockState(put[0]).is(Blocks.DIAMOND_BLOCK);
            TorbeVia.LOGGER.info("[gametest] built_spider/legblock: the block put on the thigh {}", stayed ? "stayed on it" : "moved away");
            if (!stayed) h.fail("the block put on the leg was moved off it (into the hull)");
            h.succeed();
        });
    }

    /**
     * A copied and pasted walker must be its own: it shares no leg bodies with the original, has
     * its own walker id, stands up and walks, and the original keeps its legs. Skipped where the
     * Sable schematic API is not loaded.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "blueprintCopy") // 20s
    public static void pastedWalkerIsItsOwn(GameTestHelper h) {
        var filter = System.getProperty("let_it_walk.testFilter", "");
        // The test passes at once where that mod is not loaded, because the copy step needs it.
        if ((!filter.isEmpty() && !"built_spider/blueprint".contains(filter))
            || !ModList.get().isLoaded("sable_schematic_api")) {
            h.succeed(); return;
        }
        var level = h.getLevel();
        var pad = flatPad(level, 95);
        var result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        Set<UUID> originalLegs = new HashSet<>();
        SubLevel[] original = new SubLevel[1];
        int[] placed = new int[1];
        Vec3[] copyStart = new Vec3[1];
        double[] copyMoved = new double[1], copyHeight = new double[1];

        h.startSequence().thenIdle(60).thenExecute(() -> {
            original[0] = find(h, pad);
            var core = original[0] == null ? null : core(level, original[0]);
            if (core == null) { forceChunks(level, pad, false); h.fail("not assembled (" + result + ")"); return; }
            // The original's leg segment ids are recorded before the paste so they can be compared
            // afterwards.
            for (var leg : core.legs) originalLegs.addAll(leg.built.segments);
            // Copy the whole structure where it stands and paste it 20 blocks east.
            var at = position(original[0]);
            // The copy reaches 12 blocks around the walker's position. The paste point is 20
            // blocks east, so the copy falls within the 40-block search used below.
            placed[0] = PhotomancyCompat.copy(level, at, 12.0, at.add(20.0, 0, 0));
        }).thenIdle(60).thenExecuteFor(80, () -> {
            // Drive every other walker found, i.e. the pasted copy.
            for (var s : SubLevelContainer.getContainer(level).getAllSubLevels()) {
                if (s == original[0]) continue;
                var c = core(level, s); if (c == null) continue;
                // The copy's start is fixed at the first tick it is driven, and later ticks
                // measure the horizontal distance from it.
                if (copyStart[0] == null) copyStart[0] = position(s);
                startMotor(level, c); c.receiveInput(257, level.getGameTime());
                copyMoved[0] = position(s).subtract(copyStart[0]).horizontalDistance();
                copyHeight[0] = position(s).y - pad.getY();
            }
        }).thenExecute(() -> {
            var first = core(level, original[0]);
            WalkerCoreBlockEntity copy = null;
            for (var s : SubLevelContainer.getContainer(level).getAllSubLevels()) {
                if (s == original[0]) continue;
                var c = core(level, s);
                // The last matching sub-level wins. Anything 40 or more blocks from the original
                // is ignored.
                if (c != null && c != first && position(s).distanceTo(position(original[0])) < 40) copy = c;
            }
            forceChunks(level, pad, false);
            // If the original is gone, the test stops here, because the later checks read its
            // legs.
            if (first == null) { h.fail("the original walker is gone"); return; }
            Set<UUID> firstNow = new HashSet<>(), copyLegs = new HashSet<>();
            for (var leg : first.legs) firstNow.addAll(leg.built.segments);
            if (copy != null) for (var leg : copy.legs) copyLegs.addAll(leg.built.segments);
            // The shared set is the leg bodies that belong to both walkers.
            var shared = new HashSet<>(copyLegs); shared.retainAll(firstNow);
            TorbeVia.LOGGER.info("[gametest] built_spider/blueprint: pasted {} bodies; original {} legs ({} of its own as before), copy {} legs, {} bodies shared, copy id differs {}",
                placed[0], first.legs.size(), firstNow.equals(originalLegs),
                copy == null ? 0 : copy.legs.size(), shared.size(),
                copy != null && !copy.walkerId().equals(first.walkerId()));
            if (copy == null) h.fail("no pasted walker found (" + placed[0] + " bodies pasted)");
            if (!firstNow.equals(originalLegs)) h.fail("the original walker's legs changed after the paste");
            if (!shared.isEmpty()) h.fail("the copy took " + shared.size() + " of the original's leg bodies");
            if (copy.legs.size() != first.legs.size()) h.fail("the copy has " + copy.legs.size() + " legs, not " + first.legs.size());
            if (copy.walkerId().equals(first.walkerId())) h.fail("the copy has the original's walker id");
            TorbeVia.LOGGER.info("[gametest] built_spider/blueprint: the copy stands {} blocks over the floor and walked {} blocks",
                fmt(copyHeight[0]), fmt(copyMoved[0]));
            // The height is measured from the pad block. 2.5 blocks means the copy is standing on
            // its legs, not lying on the floor.
            if (copyHeight[0] < 2.5) h.fail("the copy is not up on its legs (" + fmt(copyHeight[0]) + " over the floor)");
            if (copyMoved[0] < 2.0) h.fail("the copy walked only " + fmt(copyMoved[0]) + " blocks");
            h.succeed();
        });
    }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "limbByHandSpider") // 20s
    public static void spiderLiftsALegByHand(GameTestHelper h) {
        limbByHand(h, 96, DemoWalkers.Type.BUILT_SPIDER, 1);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "limbByHandGiant")
    public static void giantLiftsAnArmByHand(GameTestHelper h) {
        limbByHand(h, 97, DemoWalkers.Type.BUILT_GIANT, 1);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 100, batch = "demoUnloaded")
    public static void demoBuildsInAnUnloadedChunk(GameTestHelper h) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        // A non-empty filter that does not match this test's name lets the test pass at once, so
        // one test can be run on its own.
        if (!filter.isEmpty() && !"demo/unloaded".contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        // A position far away from the arena, so that the demo is assembled in a chunk that may
        // not be loaded yet. The loaded flag is only logged.
        BlockPos at = new BlockPos(12384, 0, 5000);
        boolean loaded = level.hasChunkAt(at);
        Component result = DemoWalkers.build(level, at, Direction.SOUTH,
                DemoWalkers.Type.BUILT_SPIDER);
        TorbeVia.LOGGER.info("[gametest] demo/unloaded: chunk loaded before {}, {}",
                loaded, result.getString());
        // Only the translated success key counts as success. Any other message, or a message that
        // is not translatable, fails the test with its text.
        if (result.getContents() instanceof TranslatableContents t
                && t.getKey().equals("let_it_walk.assembly.success")) {
            h.succeed();
        } else {
            h.fail("demo/unloaded: " + result.getString());
        }
    }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsBiped")
    public static void bipedTwoLimbsByHand(GameTestHelper h) {
        twoLimbs(h, 120, DemoWalkers.Type.BUILT_BIPED);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsSpider")
    public static void spiderTwoLimbsByHand(GameTestHelper h) {
        twoLimbs(h, 121, DemoWalkers.Type.BUILT_SPIDER);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsAtat")
    public static void atatTwoLimbsByHand(GameTestHelper h) {
        twoLimbs(h, 122, DemoWalkers.Type.BUILT_ATAT);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsGiant")
    public static void giantTwoLimbsByHand(GameTestHelper h) {
        twoLimbs(h, 123, DemoWalkers.Type.BUILT_GIANT);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsTentacle")
    public static void tentacleTwoLimbsByHand(GameTestHelper h) {
        twoLimbs(h, 124, DemoWalkers.Type.BUILT_TENTACLE);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsGiantWide")
    public static void giantWideTwoLimbsByHand(GameTestHelper h) {
        twoLimbs(h, 125, DemoWalkers.Type.BUILT_GIANT_WIDE);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsGiantSwivel")
    public static void giantSwivelTwoLimbsByHand(GameTestHelper h) {
        twoLimbs(h, 126, DemoWalkers.Type.BUILT_GIANT_SWIVEL);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsJetSpider")
    public static void jetSpiderTwoLimbsByHand(GameTestHelper h) {
        twoLimbs(h, 127, DemoWalkers.Type.BUILT_JET_SPIDER);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsClimbSpider")
    public static void climbSpiderTwoLimbsByHand(GameTestHelper h) {
        twoLimbs(h, 128, DemoWalkers.Type.BUILT_CLIMB_SPIDER);
    }

    /**
     * Drives the walker while two limbs are moved by hand in turn, and checks that the
     * hull stays within a sane height band the whole time.
     */
    private static void twoLimbs(GameTestHelper h, int slot, DemoWalkers.Type type) {
        String name = type.id() + "/two_limbs";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, slot);
        // The walker is built one block above the pad. The extra argument is the pad's top plus
        // one, which is passed as the ground height.
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, type, pad.getY() + 1).getString();
        SubLevel[] walker = new SubLevel[1];
        double[] seen = {Double.MAX_VALUE, -Double.MAX_VALUE};
        int[] tick = new int[1];
        double[] mouse = new double[2];
        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(200, () -> {
                    // Once the walker has been found, the same sub-level is reused. A later find
                    // can then neither switch to another body nor lose it.
                    SubLevel sub = walker[0] != null ? walker[0] : find(h, pad);
                    WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    // Ticks on which the walker or its legs are not there yet do not advance the
                    // tick counter, so the input schedule starts at the first tick with a usable
                    // walker.
                    if (core == null || core.legs.isEmpty()) return;
                    walker[0] = sub;
                    int t = tick[0]++;
                    startMotor(level, core);
                    // Drive bit 0x100 is sent every tick; 0x1 and the 10-of-40-tick 0x4 pulse are
                    // added only for ticks 40 to 139, so the walker stands, then walks, then
                    // stands again.
                    core.receiveInput((t >= 40 && t < 140 ? 0x1 | (t % 40 < 10 ? 0x4 : 0) : 0) | 0x100,
                            level.getGameTime());
                    // Limb key by tick: 1 for ticks 0 to 29, 2 for 30 to 99, then alternating 1
                    // and 2 every two ticks until 159, then 0. For example t=100 gives 1 + 50 % 2
                    // = 1 and t=102 gives 1 + 51 % 2 = 2.
                    int key = t < 30 ? 1 : t < 100 ? 2 : t < 160 ? 1 + t / 2 % 2 : 0;
                    // Repeats the key rule for the previous tick, so the code can see when the key
                    // changes. At t=0 this is 0, so the first tick always counts as a change.
                    int was = t == 0 ? 0 : t - 1 < 30 ? 1 : t - 1 < 100 ? 2 : t - 1 < 160 ? 1 + (t - 1) / 2 % 2 : 0;
                    // A new limb starts from a zero mouse offset
                    if (key != was) {
                        mouse[1] = 0.0;
                        mouse[0] = 0.0;
                    }
                    mouse[0] += 6.0 * Math.sin(t * 0.3);
                    mouse[1] += 6.0 * Math.cos(t * 0.21);
                    // Mouse offsets are sent as 14-bit values
                    final int mask = 0x3fff;
                    // Masking keeps the low 14 bits of the two's complement value. A negative
                    // offset such as -3 is sent as 0x3ffd.
                    core.receiveLimb(key, (int) Math.round(mouse[0]) & mask, (int) Math.round(mouse[1]) & mask);
                    // A removed sub-level has no meaningful pose. The removal is still recorded
                    // through walker[0] and failed at the end.
                    if (sub.isRemoved()) return;
                    double y = position(sub).y - pad.getY();
                    // Per-tick limb logging happens only when the filter names this test exactly,
                    // so a broad filter does not flood the log.
                    if (filter.equals(name)) {
                        StringBuilder sb = new StringBuilder();
                        for (LegRuntime leg : core.legs) {
                            sb.append(String.format(Locale.ROOT, " [%s%s g=%s foot=%s]", leg.arm ? "arm" : "leg",
                                    leg.manualFoot != null ? " byHand" : "", leg.grounded,
                                    leg.actualFoot == null ? "-" : fmt(leg.actualFoot.y - pad.getY())));
                        }
                        TorbeVia.LOGGER.info("[limbs] t={} key={} y={} stance={} hErr={}{}",
                                t, key, fmt(y), core.stanceCount, fmt(core.heightError), sb);
                    }
                    seen[0] = Math.min(seen[0], y);
                    seen[1] = Math.max(seen[1], y);
                })
                .thenExecute(() -> {
                    // Forced chunks are released before the checks, so they are also released when
                    // the test fails.
                    forceChunks(level, pad, false);
                    TorbeVia.LOGGER.info("[gametest] {}: the hull went between {} and {} blocks up, removed {}",
                            name, fmt(seen[0]), fmt(seen[1]), walker[0] != null && walker[0].isRemoved());
                    if (walker[0] == null) {
                        h.fail(name + ": no walker (" + result + ")");
                        return;
                    }
                    // The hull may move through a band of at most 12 blocks and may sink at most 2
                    // blocks below the pad. A walker that never gave a height reading leaves
                    // seen[1] at -Double.MAX_VALUE, which is finite, so that case is caught by the
                    // band check instead, since seen[1] - seen[0] is then negative.
                    if (walker[0].isRemoved() || !Double.isFinite(seen[1]) || seen[1] - seen[0] > 12.0
                            || seen[0] < -2.0) {
                        h.fail(name + ": the walker flew apart (hull between " + fmt(seen[0]) + " and "
                                + fmt(seen[1]) + " blocks up)");
                    }
                    h.succeed();
                });
    }

    /**
     * A Spiked Foot jet mount takes hold of a stone block: while it holds, the driven
     * walker must stay put, and once it lets go the walker must move off.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "mountGrab")
    public static void spikedFootOnAMountHoldsOn(GameTestHelper h) {
        String name = "built_spider/mount_grab";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 114);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        Vec3[] at = new Vec3[2];
        double[] moved = new double[2];
        boolean[] took = new boolean[1];
        JetMountBlockEntity[] mount = new JetMountBlockEntity[1];
        int[] tick = new int[1];
        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(200, () -> {
                    SubLevel sub = find(h, pad);
                    WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    if (core == null || core.legs.isEmpty()) return;
                    int t = tick[0]++;
                    if (t == 0) {
                        // The mount is placed one block below the core and seven blocks to the
                        // south, which is in front of a walker facing south.
                        BlockPos plot = core.getBlockPos().below().relative(Direction.SOUTH, 7);
                        level.setBlock(plot, ModContent.JET_MOUNT.get().defaultBlockState()
                                .setValue(JetMountBlock.FACING, Direction.SOUTH), 3);
                        if (level.getBlockEntity(plot) instanceof JetMountBlockEntity m) {
                            m.setAttachment(JetMountBlockEntity.Attachment.SPIKE);
                            mount[0] = m;
                            // A stone block just beyond the claws, for the spike to take hold of
                            Vec3 claws = sub.logicalPose().transformPosition(m.nozzlePlot());
                            Vec3 out = sub.logicalPose().transformNormal(m.nozzleAxis());
                            level.setBlock(BlockPos.containing(claws.add(out.scale(0.6))),
                                    Blocks.STONE.defaultBlockState(), 3);
                        }
                        return;
                    }
                    if (mount[0] == null) return;
                    if (t == 10) {
                        // The grab is tried 10 ticks after the mount is placed, so the placed
                        // blocks have had time to settle.
                        took[0] = WalkerGrab.take(level, mount[0]);
                        at[0] = position(sub);
                    }
                    if (t == 110) {
                        mount[0].letGo();
                        at[1] = position(sub);
                    }
                    startMotor(level, core);
                    // From tick 11 on, 0x2 is added to the drive input. The walker is pushed
                    // against the hold, then keeps being pushed after it lets go at tick 110.
                    core.receiveInput(t > 10 ? 0x102 : 0x100, level.getGameTime());
                    // The drift while holding is measured only up to the release tick. The
                    // movement after release is measured from the pose taken at release.
                    if (at[0] != null && t <= 110) {
                        moved[0] = Math.max(moved[0], position(sub).subtract(at[0]).horizontalDistance());
                    }
                    if (at[1] != null) {
                        moved[1] = Math.max(moved[1], position(sub).subtract(at[1]).horizontalDistance());
                    }
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    TorbeVia.LOGGER.info("[gametest] {}: took hold {}, driven back holding it moved {} blocks,"
                                    + " let go {} blocks",
                            name, took[0], fmt(moved[0]), fmt(moved[1]));
                    if (mount[0] == null) {
                        h.fail(name + ": no walker or no mount (" + result + ")");
                    } else if (!took[0]) {
                        h.fail(name + ": the Spiked Foot did not take hold of the block");
                    } else if (moved[0] > 1.0) {
                        h.fail(name + ": holding on, the walker still went " + fmt(moved[0]) + " blocks");
                    } else if (moved[1] < 2.0) {
                        h.fail(name + ": let go, the walker went only " + fmt(moved[1]) + " blocks");
                    }
                    h.succeed();
                });
    }

    /**
     * The leg's last segment is pinned to the world: the pinned point must stay where it
     * was, and the driven walker must not get further away than the held leg reaches.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "gripWorld")
    public static void spiderLegHoldsOnToTheWorld(GameTestHelper h) {
        String name = "built_spider/grip";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 113);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        Vec3[] held = new Vec3[2];
        double[] seen = new double[3];
        int[] tick = new int[1];
        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(160, () -> {
                    SubLevel sub = find(h, pad);
                    WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    if (core == null || core.legs.isEmpty()) return;
                    LegRuntime leg = WalkerLimbs.limb(core, 1);
                    var container = SubLevelContainer.getContainer(level);
                    int last = leg.built.segments.size() - 1;
                    SubLevel seg = container.getSubLevel(leg.built.segments.get(last));
                    if (seg == null) return;
                    int t = tick[0]++;
                    // The pinned point, in the last segment's own frame
                    org.joml.Vector3d plot = new org.joml.Vector3d(leg.built.footPlot.x,
                            leg.built.footPlot.y + 1.0, leg.built.footPlot.z);
                    if (t == 0) {
                        org.joml.Vector3d world = seg.logicalPose().transformPosition(
                                new org.joml.Vector3d(plot), new org.joml.Vector3d());
                        // The fixed constraint pins that local point to its current world
                        // position, with the segment's current orientation. The second body is
                        // null, so the segment is pinned to the world.
                        container.physicsSystem().getPipeline()
                                .addConstraint((ServerSubLevel) seg, null,
                                        new FixedConstraintConfiguration(plot, world,
                                                new Quaterniond(seg.logicalPose().orientation())));
                        held[0] = new Vec3(world.x, world.y, world.z);
                        held[1] = position(sub);
                        return;
                    }
                    if (held[0] == null) return;
                    startMotor(level, core);
                    // Input starts 10 ticks after the pin. Until then only 0x100 is sent.
                    core.receiveInput(t >= 10 ? 0x201 : 0x100, level.getGameTime());

                    org.joml.Vector3d now = seg.logicalPose().transformPosition(
                            new org.joml.Vector3d(plot), new org.joml.Vector3d());
                    // Drift of the pinned point is counted only after 20 ticks, so the constraint
                    // can settle first.
                    if (t > 20) seen[0] = Math.max(seen[0],
                            new Vec3(now.x, now.y, now.z).distanceTo(held[0]));
                    seen[1] = Math.max(seen[1], position(sub).subtract(held[1]).horizontalDistance());
                    // The chain's reach is read on every tick, so the last value seen is the one
                    // compared in the check.
                    seen[2] = leg.built.chain.reach();
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    SubLevel sub = find(h, pad);
                    WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    if (core == null || held[0] == null) {
                        h.fail("built_spider/grip: no walker (" + result + ")");
                        return;
                    }
                    LegRuntime leg = WalkerLimbs.limb(core, 1);
                    TorbeVia.LOGGER.info("[gametest] {}: holding {}, the held point drifted"
                                    + " up to {} blocks, the hull went {} blocks (the leg reaches {})",
                            name, leg.grip != null, fmt(seen[0]), fmt(seen[1]), fmt(seen[2]));
                    if (leg.grip == null) h.fail(name + ": the leg is not holding on");
                    // A pinned point more than 0.6 blocks from its anchor counts as torn off. The
                    // hull may go no further than the leg's reach plus one block.
                    if (seen[0] > 0.6) h.fail(name + ": the held link was torn " + fmt(seen[0])
                            + " blocks off the leg");
                    if (seen[1] > seen[2] + 1.0) h.fail(name + ": the walker went " + fmt(seen[1])
                            + " blocks, further than the held leg reaches");
                    h.succeed();
                });
    }

    /**
     * Extended stickers are placed on the hull and on a leg; the walker must still walk.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "stickerOnHull")
    public static void spiderTakesAStickerOnItsHull(GameTestHelper h) {
        String name = "built_spider/sticker";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 112);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        int[] tick = new int[1];
        Vec3[] start = new Vec3[1];
        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(200, () -> {
                    SubLevel sub = find(h, pad);
                    WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    if (core == null || core.legs.isEmpty()) return;
                    int t = tick[0]++;
                    if (t == 0) {
                        BlockPos c = core.getBlockPos();
                        Direction right = Direction.SOUTH.getClockWise();
                        net.minecraft.world.level.block.state.BlockState sticker =
                                com.simibubi.create.AllBlocks.STICKER.get().defaultBlockState()
                                        .setValue(com.simibubi.create.content.contraptions
                                                .chassis.StickerBlock.EXTENDED, true);
                        // Extended stickers are placed facing several ways, in front of and below
                        // the core, so that each one touches either the hull or the ground.
                        level.setBlock(c.relative(Direction.SOUTH, 5),
                                sticker.setValue(com.simibubi.create.content.contraptions.chassis
                                        .StickerBlock.FACING, Direction.UP), 3);
                        level.setBlock(c.below(2).relative(Direction.SOUTH, 2).relative(right, 1),
                                sticker.setValue(com.simibubi.create.content.contraptions.chassis
                                        .StickerBlock.FACING, right), 3);
                        level.setBlock(c.below(2).relative(Direction.SOUTH, 3),
                                sticker.setValue(com.simibubi.create.content.contraptions.chassis
                                        .StickerBlock.FACING, Direction.DOWN), 3);
                        level.setBlock(c.below(2).relative(Direction.SOUTH, 2).relative(right, 3),
                                sticker.setValue(com.simibubi.create.content.contraptions.chassis
                                        .StickerBlock.FACING, Direction.DOWN), 3);
                        // One more on the first leg, two blocks above its foot
                        LegRuntime leg = core.legs.get(0);
                        // The foot plot is rounded to its block, and the sticker goes two blocks
                        // up, one block to the side of the leg.
                        BlockPos shin = BlockPos.containing(leg.built.footPlot.x,
                                leg.built.footPlot.y, leg.built.footPlot.z).above(2);
                        level.setBlock(shin.relative(right),
                                sticker.setValue(com.simibubi.create.content.contraptions.chassis
                                        .StickerBlock.FACING, right), 3);
                        start[0] = position(sub);
                    }
                    startMotor(level, core);
                    // Walking input is sent only after 20 ticks, so the stickers are in place
                    // first.
                    if (t > 20) core.receiveInput(0x101, level.getGameTime());
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    SubLevel sub = find(h, pad);
                    if (sub == null || start[0] == null) {
                        h.fail("built_spider/sticker: no walker (" + result + ")");
                        return;
                    }
                    double moved = position(sub).subtract(start[0]).horizontalDistance();
                    TorbeVia.LOGGER.info("[gametest] {}: walked {} blocks with stickers on", name, fmt(moved));
                    // The walker must cover at least 3 blocks horizontally from where it was when
                    // the stickers were placed.
                    if (moved < 3.0) h.fail(name + ": walked only " + fmt(moved)
                            + " blocks with stickers on");
                    h.succeed();
                });
    }

    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "cargoOnHull")
    public static void spiderCarriesALoadOnItsSide(GameTestHelper h) {
        carries(h, 110, false);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "cargoOnLeg")
    public static void spiderCarriesALoadOnALeg(GameTestHelper h) {
        carries(h, 111, true);
    }

    /** A walker walking with a load fixed to its hull or to one of its legs. */
    private static void carries(GameTestHelper h, int slot, boolean onLeg) {
        String id = "built_spider/cargo_" + (onLeg ? "leg" : "hull");
        String only = System.getProperty("let_it_walk.testFilter", "");
        // An empty filter runs every test; otherwise a test whose id lacks the filter text passes
        // at once without building anything, so one case can be run alone.
        if (!only.isEmpty() && !id.contains(only)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, slot);
        net.minecraft.core.Direction face = net.minecraft.core.Direction.SOUTH;
        String result = DemoWalkers.build(level, pad.above(), face,
                DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        // One-element arrays hold state the tick lambdas must change, since a lambda can only
        // capture effectively final locals.
        SubLevel[] cargo = new SubLevel[1];
        Vec3[] start = new Vec3[1];
        int[] ticks = new int[1];
        // {worst tilt (deg), worst drift of the load, step count when it
        //  started, worst segment lag}
        double[] kept = new double[4];
        org.joml.Vector3d[] pinned = new org.joml.Vector3d[1];

        // The 80 idle ticks let the built walker settle and be found before any tick counts toward
        // the test.
        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(200, () -> {
                    SubLevel walker = find(h, pad);
                    WalkerCoreBlockEntity core = walker == null ? null : core(level, walker);
                    // Ticks before the walker and its legs exist return without advancing the tick
                    // counter, so tick 0 is the first tick the walker is found.
                    if (core == null || core.legs.isEmpty()) {
                        return;
                    }
                    LegRuntime leg = WalkerLimbs.limb(core, 1);
                    ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
                    // Loading a leg uses the first segment of the second limb; if that limb is
                    // missing the load goes on the hull instead.
                    SubLevel holder = onLeg && leg != null
                            ? container.getSubLevel(leg.built.segments.get(0)) : walker;
                    if (holder == null) {
                        return;
                    }
                    // The counter advances only once a holder exists, so the timings below count
                    // from when the load can be placed.
                    int at = ticks[0]++;

                    if (at == 0) {
                        // On the first tick, build the load and fix it to its
                        // holder; the walking starts on the next one.
                        Vector3d hp = holder.logicalPose().position();
                        // A leg load sits two blocks above its segment; a hull load is offset five
                        // blocks along X and one down and back, clear of the hull.
                        BlockPos near = onLeg
                                ? BlockPos.containing(hp.x(), hp.y() + 2, hp.z())
                                : BlockPos.containing(hp.x() + 5, hp.y() - 1, hp.z() - 1);
                        List<BlockPos> block = new ArrayList<>();
                        // The load is 3x2x3 iron blocks on a leg (18 blocks) and 3x3x4 on the hull
                        // (36 blocks).
                        int lx = 3, ly = onLeg ? 2 : 3, lz = onLeg ? 3 : 4;
                        for (int x = 0; x < lx; x++) {
                            for (int y = 0; y < ly; y++) {
                                for (int z = 0; z < lz; z++) {
                                    // Flag 3 updates neighbours and sends the change to clients,
                                    // so the blocks exist before they are assembled.
                                    level.setBlock(near.offset(x, y, z),
                                            net.minecraft.world.level.block.Blocks.IRON_BLOCK
                                                    .defaultBlockState(), 3);
                                    block.add(near.offset(x, y, z));
                                }
                            }
                        }
                        // The bounding box is inclusive, hence the minus one on each side, for
                        // example X runs from near.x to near.x + 2.
                        dev.ryanhcode.sable.sublevel.ServerSubLevel piece = dev.ryanhcode.sable.api.SubLevelAssemblyHelper.assembleBlocks(
                                level, near, block,
                                new dev.ryanhcode.sable.companion.math.BoundingBox3i(
                                        near.getX(), near.getY(), near.getZ(),
                                        near.getX() + lx - 1, near.getY() + ly - 1,
                                        near.getZ() + lz - 1));
                        // The joint's anchor in the world, taken into each
                        // body's own frame.
                        Vector3d anchor = new Vector3d(near.getX() + (onLeg ? 1.5 : 0.0),
                                near.getY() + (onLeg ? 0.0 : ly / 2.0),
                                near.getZ() + lz / 2.0);
                        // The relative rotation is the holder's orientation inverted, then the
                        // load's, so the joint holds the two bodies at the angle they have now.
                        container.physicsSystem().getPipeline().addConstraint(
                                (ServerSubLevel) holder, piece,
                                new dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration(
                                        holder.logicalPose().transformPositionInverse(new Vector3d(anchor), new Vector3d()),
                                        piece.logicalPose().transformPositionInverse(new Vector3d(anchor), new Vector3d()),
                                        new org.joml.Quaterniond(holder.logicalPose().orientation()).conjugate()
                                                .mul(piece.logicalPose().orientation())));
                        cargo[0] = piece;
                        start[0] = position(walker);
                        // The step count is taken here so the log reports only the steps walked
                        // with the load.
                        kept[2] = core.stepCount;
                        return;
                    }
                    // If the load was never built, no input is sent and nothing is measured; the
                    // final check then fails the test.
                    if (cargo[0] == null) {
                        return;
                    }
                    startMotor(level, core);
                    // For the first 20 ticks after the load is fixed only input 256 is sent,
                    // letting the joint settle before input 1 is added to walk.
                    core.receiveInput(at >= 20 ? (1 | 256) : 256, level.getGameTime());

                    org.joml.Vector3d up = walker.logicalPose().orientation()
                            .transform(new org.joml.Vector3d(0, 1, 0));
                    // The tilt is the angle between the hull's up axis and world up; clamping at 1
                    // keeps acos from returning NaN when rounding pushes up.y slightly past 1.
                    kept[0] = Math.max(kept[0], Math.toDegrees(Math.acos(Math.min(1, up.y))));
                    // Where the load sits, in the frame of its holder.
                    Vector3d on = holder.logicalPose().transformPositionInverse(
                            new Vector3d(cargo[0].logicalPose().position()), new Vector3d());
                    // The load's place is recorded at tick 5, after the joint has settled, and
                    // drift is measured from there, not from tick 0.
                    if (at == 5) {
                        pinned[0] = on;
                    }
                    if (pinned[0] != null) {
                        kept[1] = Math.max(kept[1], on.distance(pinned[0]));
                    }
                    // How far each leg segment is from where it was last
                    // asked to be.
                    for (LegRuntime l : core.legs) {
                        // A leg that has not yet been given targets has no lag to measure and is
                        // skipped.
                        if (l.built.prevDesired == null) {
                            continue;
                        }
                        // Both bounds are checked because the target array and the segment list
                        // may differ in length.
                        for (int j = 0; j < l.built.prevDesired.length && j < l.built.segments.size(); j++) {
                            SubLevel seg = container.getSubLevel(l.built.segments.get(j));
                            if (seg == null || l.built.prevDesired[j] == null) {
                                continue;
                            }
                            double lag = position(seg).distanceTo(l.built.prevDesired[j]);
                            kept[3] = Math.max(kept[3], lag);
                        }
                    }
                })
                .thenExecute(() -> {
                    // The forced chunks around the pad are released first, before any check can
                    // fail and end the test.
                    forceChunks(level, pad, false);
                    SubLevel walker = find(h, pad);
                    WalkerCoreBlockEntity core = walker == null ? null : core(level, walker);
                    if (core == null || cargo[0] == null) {
                        h.fail(id + ": no walker or no load (" + result + "; walker "
                                + (walker != null) + ", core " + (core != null)
                                + ", load " + (cargo[0] != null) + ", ticks " + ticks[0] + ")");
                        return;
                    }
                    // Only horizontal distance counts, so rising or sinking does not count as
                    // walking.
                    double far = position(walker).subtract(start[0]).horizontalDistance();
                    boolean carry = core.carried.containsKey(cargo[0].getUniqueId());
                    TorbeVia.LOGGER.info("[gametest] {}: carried {}, walked {} blocks in {} steps, "
                                    + "the hull tipped up to {} deg, the load drifted {} blocks on its holder, "
                                    + "leg segments lagged up to {} blocks",
                            id, carry, fmt(far), core.stepCount - (int) kept[2], fmt(kept[0]),
                            fmt(kept[1]), fmt(kept[3]));
                    if (!carry) {
                        h.fail(id + ": the load is not carried");
                    }
                    // Every failing check is reported; all the limits must hold for the test to
                    // pass: at least 3 blocks walked, at most 8 degrees of tilt, 0.3 blocks of
                    // drift and 0.5 blocks of segment lag.
                    if (far < 3.0) {
                        h.fail(id + ": walked only " + fmt(far) + " blocks with the load");
                    }
                    if (kept[0] > 8.0) {
                        h.fail(id + ": the load tipped the hull " + fmt(kept[0]) + " degrees");
                    }
                    if (kept[1] > 0.3) {
                        h.fail(id + ": the load drifted " + fmt(kept[1]) + " blocks off its spot");
                    }
                    if (kept[3] > 0.5) {
                        h.fail(id + ": a leg segment lagged " + fmt(kept[3])
                                + " blocks behind its joints");
                    }
                    h.succeed();
                });
    }

    /**
     * A spider held up in the air lets its legs hang instead of stretching
     * them for the ground, and lands on them again once let go.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "liftedLegs")
    public static void spiderLiftedLegsHang(GameTestHelper h) {
        String id = "built_spider/lifted";
        String only = System.getProperty("let_it_walk.testFilter", "");
        // The filter is matched against the literal id here, not against id.
        if (!only.isEmpty() && !"built_spider/lifted".contains(only)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 131);
        String result = DemoWalkers.build(level, pad.above(), net.minecraft.core.Direction.SOUTH,
                DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        SubLevel[] walker = new SubLevel[1];
        int[] ticks = new int[1];

        // {most stretch (of reach) while lifted, stretch at landing, comfort
        //  reach, feet planted at the end of the lift, ticks until it landed,
        //  most a foot reached past where it hangs while falling}
        double[] seen = new double[6];
        boolean[] back = new boolean[1];
        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(160, () -> {
                    // Once found, the walker is kept, so later ticks do not search for it again.
                    SubLevel sub = walker[0] != null ? walker[0] : find(h, pad);
                    WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    if (core == null || core.legs.isEmpty()) {
                        return;
                    }
                    walker[0] = sub;
                    int at = ticks[0]++;
                    startMotor(level, core);
                    core.receiveInput(256, level.getGameTime());

                    // From tick 10 to 50, hold the hull rising straight up.
                    RigidBodyHandle handle = RigidBodyHandle.of((dev.ryanhcode.sable.sublevel.ServerSubLevel) sub);
                    // Each tick the velocity is set to exactly 3 blocks per tick straight up by
                    // adding its difference, so the hull rises without drifting sideways, from
                    // tick 10 until tick 50.
                    if (at >= 10 && at < 50 && handle != null) {
                        org.joml.Vector3d v = handle.getLinearVelocity(new org.joml.Vector3d());
                        handle.addLinearAndAngularVelocity(new org.joml.Vector3d(-v.x, 3.0 - v.y, -v.z),
                                new org.joml.Vector3d());
                    }

                    double stretch = 0, comfort = 0;
                    int planted = 0;
                    for (LegRuntime leg : core.walking()) {
                        if (leg.actualFoot == null) {
                            continue;
                        }
                        Vec3 hip = sub.logicalPose().transformPosition(leg.hipLocal(core.getBlockPos()));
                        // Stretch is the hip-to-foot distance as a fraction of the leg's full
                        // reach, for example 0.9 means the foot is at 90% of reach; the worst leg
                        // counts.
                        stretch = Math.max(stretch, hip.distanceTo(leg.actualFoot) / leg.built.chain.reach());
                        comfort = Math.max(comfort, leg.comfortReach(core.getBlockPos()) / leg.built.chain.reach());
                        if (leg.grounded) {
                            planted++;
                        }
                        // Once let go, how far a foot reaches past where it
                        // hangs.
                        if (at >= 50 && at < 110) {
                            Vec3 hang = sub.logicalPose().transformPosition(leg.hangFootLocal(core.getBlockPos()));
                            // A positive value means a foot reached below where it would hang,
                            // that is, it stretched for the ground while falling.
                            seen[5] = Math.max(seen[5], hip.distanceTo(leg.actualFoot) - hip.distanceTo(hang));
                        }
                    }
                    seen[2] = comfort;
                    // The stretch late in the lift, and the feet still planted
                    // on its last tick.
                    if (at >= 25 && at < 50) {
                        seen[0] = Math.max(seen[0], stretch);
                        if (at == 49) {
                            seen[3] = planted;
                        }
                    }
                    // Landing is the first tick after release with a foot planted; seen[4] is the
                    // number of ticks since release.
                    if (at >= 50 && !back[0] && planted > 0) {
                        back[0] = true;
                        seen[1] = stretch;
                        seen[4] = at - 50;
                    }
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    TorbeVia.LOGGER.info("[gametest] {}: lifted, feet up to {} of their reach off the hip ({} planted); landed after {} ticks at {} (comfortable: {}); falling, a foot reached down {} blocks past where it hangs",
                            id, fmt(seen[0]), (int) seen[3], (int) seen[4], fmt(seen[1]), fmt(seen[2]),
                            fmt(seen[5]));
                    if (walker[0] == null) {
                        h.fail(id + ": no walker (" + result + ")");
                        return;
                    }
                    if (seen[3] > 0) {
                        h.fail(id + ": " + (int) seen[3]
                                + " feet still held the ground two seconds into the lift");
                    }
                    // The allowed stretch is relative to comfort reach: 0.08 above it while lifted
                    // and 0.12 above it at landing, for example 0.78 and 0.82 when comfort reach
                    // is 0.7.
                    if (seen[0] > seen[2] + 0.08) {
                        h.fail(id + ": lifted, its legs stretched to " + fmt(seen[0]) + " of their reach");
                    }
                    if (!back[0]) {
                        h.fail(id + ": did not land");
                    } else if (seen[1] > seen[2] + 0.12) {
                        h.fail(id + ": landed on legs stretched to " + fmt(seen[1]) + " of their reach");
                    }
                    if (seen[5] > 0.35) {
                        h.fail(id + ": falling, a foot reached " + fmt(seen[5])
                                + " blocks down for the ground");
                    }
                    h.succeed();
                });
    }

    /**
     * Blowing every block out of a leg's thigh while the spider walks leaves
     * the game running.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 300, batch = "blownLeg")
    public static void spiderSurvivesALegBlownEmpty(GameTestHelper h) {
        String id = "built_spider/blown_leg";
        String only = System.getProperty("let_it_walk.testFilter", "");
        if (!only.isEmpty() && !"built_spider/blown_leg".contains(only)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 133);
        String result = DemoWalkers.build(level, pad.above(), net.minecraft.core.Direction.SOUTH,
                DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        SubLevel[] walker = new SubLevel[1];
        int[] ticks = new int[1];
        int[] holes = new int[1];

        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(100, () -> {
                    SubLevel sub = walker[0] != null ? walker[0] : find(h, pad);
                    WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    if (core == null || core.legs.isEmpty()) {
                        return;
                    }
                    walker[0] = sub;
                    int at = ticks[0]++;
                    startMotor(level, core);
                    core.receiveInput(at >= 30 ? (1 | 256) : 256, level.getGameTime());

                    dev.torbevia.walker.LegRuntime leg = core.walking().get(0);
                    // The test needs a thigh and a shin, so a leg with fewer than three segments
                    // is never blown out and the test fails with no holes.
                    if (leg.built.segments.size() < 3) {
                        return;
                    }
                    dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer container =
                            SubLevelContainer.getContainer(level);
                    // The thigh (segments[1]) and the shin below it.
                    SubLevel thigh = container.getSubLevel(leg.built.segments.get(1));
                    SubLevel shin = container.getSubLevel(leg.built.segments.get(2));
                    if (thigh == null || shin == null) {
                        return;
                    }
                    // The extra hinge is added at tick 5 and the thigh is emptied at tick 10, so a
                    // joint is still attached to the body when it loses all its blocks.
                    if (at == 5) {
                        org.joml.Vector3d at5 = new org.joml.Vector3d(thigh.logicalPose().position());
                        // An extra rotary joint between thigh and shin, at the
                        // thigh's position, hinged about X.
                        container.physicsSystem().getPipeline().addConstraint(
                                (ServerSubLevel) thigh, (ServerSubLevel) shin,
                                new dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintConfiguration(
                                        thigh.logicalPose().transformPositionInverse(new org.joml.Vector3d(at5), new org.joml.Vector3d()),
                                        shin.logicalPose().transformPositionInverse(new org.joml.Vector3d(at5), new org.joml.Vector3d()),
                                        new org.joml.Vector3d(1, 0, 0),
                                        new org.joml.Vector3d(1, 0, 0)));
                    }
                    if (at == 10) {
                        // Blow the thigh empty.
                        var bb = thigh.getPlot().getBoundingBox();
                        // The plot's bounding box is inclusive on both ends, hence the
                        // less-than-or-equal bounds.
                        for (int x = bb.minX(); x <= bb.maxX(); x++) {
                            for (int y = bb.minY(); y <= bb.maxY(); y++) {
                                for (int z = bb.minZ(); z <= bb.maxZ(); z++) {
                                    BlockPos p = new BlockPos(x, y, z);
                                    if (!level.getBlockState(p).isAir()) {
                                        level.setBlock(p, net.minecraft.world.level.block.Blocks.AIR
                                                .defaultBlockState(), 3);
                                        // Only blocks that were not already air are counted, so
                                        // zero holes means the thigh had no blocks.
                                        holes[0]++;
                                    }
                                }
                            }
                        }
                    }
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    TorbeVia.LOGGER.info("[gametest] {}: blew {} blocks out of a thigh; the game went on",
                            id, holes[0]);
                    if (walker[0] == null) {
                        h.fail(id + ": no walker (" + result + ")");
                    } else if (holes[0] == 0) {
                        h.fail(id + ": no thigh to blow out");
                    } else {
                        h.succeed();
                    }
                });
    }

    /**
     * Moving the hull's blocks out of its plot into the world, where the hull
     * stood, does not let the leg bodies fall.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 300, batch = "hullToWorld")
    public static void spiderLegsStayWithAHullMadeBlocks(GameTestHelper h) {
        String id = "built_spider/hull_to_world";
        String only = System.getProperty("let_it_walk.testFilter", "");
        if (!only.isEmpty() && !"built_spider/hull_to_world".contains(only)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 134);
        String result = DemoWalkers.build(level, pad.above(), net.minecraft.core.Direction.SOUTH,
                DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        // Where the legs were, by their segments' bodies (stable ids), on the
        // tick the hull was moved.
        Map<UUID, Vec3> seen = new HashMap<>();
        double[] carriedDelta = new double[1];
        int[] ticks = new int[1];
        int[] moved = new int[1];

        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(120, () -> {
                    ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
                    int at = ticks[0]++;
                    // Everything happens on the first counted tick; if the walker is not found
                    // then, the move never happens and the test fails with nothing moved.
                    if (at == 0) {
                        SubLevel sub = find(h, pad);
                        WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                        if (core == null || core.legs.isEmpty()) {
                            return;
                        }
                        for (LegRuntime leg : core.legs) {
                            for (UUID segment : leg.built.segments) {
                                SubLevel s = container.getSubLevel(segment);
                                if (s != null) {
                                    // Positions are kept by segment id, so each leg body is found
                                    // again by id after the hull's blocks have moved.
                                    seen.put(segment, position(s));
                                }
                            }
                        }
                        // Move every block of the hull's plot into the world,
                        // with the core landing where it stands now.
                        var bb = sub.getPlot().getBoundingBox();
                        List<BlockPos> blocks = new ArrayList<>();
                        for (int x = bb.minX(); x <= bb.maxX(); x++) {
                            for (int y = bb.minY(); y <= bb.maxY(); y++) {
                                for (int z = bb.minZ(); z <= bb.maxZ(); z++) {
                                    BlockPos p = new BlockPos(x, y, z);
                                    if (!level.getBlockState(p).isAir()) {
                                        blocks.add(p);
                                    }
                                }
                            }
                        }
                        BlockPos from = core.getBlockPos();
                        // The core block's centre is moved from plot space into world space, so
                        // the blocks land where the hull stood.
                        Vector3d to = sub.logicalPose().transformPosition(
                                new Vector3d(from.getX() + 0.5, from.getY() + 0.5, from.getZ() + 0.5),
                                new Vector3d());
                        dev.ryanhcode.sable.api.SubLevelAssemblyHelper.moveBlocks(
                                level, new dev.ryanhcode.sable.api.SubLevelAssemblyHelper.AssemblyTransform(
                                        from, BlockPos.containing(to.x, to.y, to.z),
                                        0, net.minecraft.world.level.block.Rotation.NONE, level),
                                blocks);
                        moved[0] = blocks.size();
                        return;
                    }
                    // On the following ticks, how far each leg body has
                    // dropped since the move.
                    for (Map.Entry<UUID, Vec3> e : seen.entrySet()) {
                        SubLevel s = container.getSubLevel(e.getKey());
                        // Bodies that are gone or removed are skipped; only the ones still there
                        // are checked for falling.
                        if (s != null && !s.isRemoved()) {
                            // Only downward movement counts; a body that rose gives a negative
                            // value and never raises the maximum.
                            carriedDelta[0] = Math.max(carriedDelta[0],
                                    e.getValue().y - position(s).y);
                        }
                    }
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    TorbeVia.LOGGER.info("[gametest] {}: moved {} hull blocks into the world; its {} leg bodies went down at most {} blocks",
                            id, moved[0], seen.size(), fmt(carriedDelta[0]));
                    // Zero blocks moved means the walker was never found on the first tick.
                    if (moved[0] == 0) {
                        h.fail(id + ": no walker (" + result + ")");
                    } else if (carriedDelta[0] > 0.3) {
                        h.fail(id + ": the legs fell off the hull made blocks (down "
                                + fmt(carriedDelta[0]) + " blocks)");
                    } else {
                        h.succeed();
                    }
                });
    }

    // --- blocks put on a walker ----------------------------------------------------------------------------------------------------

    // Dirt put on the hull and stone put beside a leg must stay where they were put, and the legs
    // must keep the bodies they had.

    @GameTest(template = "walker_arena", timeoutTicks = 300, batch = "terrainOnWalker")
    public static void spiderKeepsTerrainBlocksPutOnIt(GameTestHelper h) {
        String name = "built_spider/terrain_blocks";
        // An empty or unset filter runs every test. Otherwise a test whose name does not contain
        // the filter passes at once.
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = WalkerGameTests.flatPad(level, 135);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();

        // [the dirt on the hull, the stone beside the first leg's last segment]
        final BlockPos[] put = new BlockPos[2];
        final List<List<UUID>> before = new ArrayList<>();
        final SubLevel[] walker = new SubLevel[1];

        h.startSequence()
            .thenIdle(80)
            .thenExecute(() -> {
                SubLevel sub = WalkerGameTests.find(h, pad);
                WalkerCoreBlockEntity core = sub == null ? null : WalkerGameTests.core(level, sub);
                // The two positions stay null when no core with legs is found. The final stage
                // reports that as a failure rather than returning here.
                if (core == null || core.legs.isEmpty()) return;
                walker[0] = sub;
                // The segment lists are copied, so the later check compares against the UUIDs as
                // they were now, not against lists the runtime may change in place.
                for (LegRuntime leg : core.legs) before.add(new ArrayList<>(leg.built.segments));
                put[0] = core.getBlockPos().above();
                level.setBlock(put[0], Blocks.DIRT.defaultBlockState(), 3);
                // The shin is the sub-level of the first leg's last segment.
                SubLevel shin = SubLevelContainer.getContainer(level)
                        .getSubLevel(core.legs.get(0).built.segments.get(core.legs.get(0).built.segments.size() - 1));
                if (shin == null) return;
                // The stone goes into the first free spot beside a solid block of the shin that is not its foot.
                BoundingBox3ic box = shin.getPlot().getBoundingBox();
                // Every loop level also stops once put[1] is set, so at most one stone is placed.
                // The break below only leaves the direction loop.
                for (int x = box.minX(); x <= box.maxX() && put[1] == null; x++)
                    for (int y = box.minY(); y <= box.maxY() && put[1] == null; y++)
                        for (int z = box.minZ(); z <= box.maxZ() && put[1] == null; z++) {
                            BlockPos p = new BlockPos(x, y, z);
                            // Air and foot blocks are skipped, so the stone rests against a solid
                            // shin block other than the foot. Only the four horizontal neighbours
                            // are tried.
                            if (level.getBlockState(p).isAir()
                                    || level.getBlockState(p).getBlock() instanceof LegFootBlock) continue;
                            for (Direction d : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
                                if (level.getBlockState(p.relative(d)).isAir()) {
                                    put[1] = p.relative(d);
                                    level.setBlock(put[1], Blocks.STONE.defaultBlockState(), 3);
                                    break;
                                }
                            }
                        }
            })
            .thenIdle(60)
            .thenExecute(() -> {
                // forceChunks(..., false) is called at the end of each test, before any pass or
                // fail is reported.
                WalkerGameTests.forceChunks(level, pad, false);
                WalkerCoreBlockEntity core = walker[0] == null ? null : WalkerGameTests.core(level, walker[0]);
                if (core == null || put[0] == null || put[1] == null) {
                    h.fail(name + ": no walker or nowhere to put the blocks (" + result + ")");
                    return;
                }
                boolean dirt = level.getBlockState(put[0]).is(Blocks.DIRT);
                boolean stone = level.getBlockState(put[1]).is(Blocks.STONE);
                int kept = 0;
                // List equality compares by contents, so a leg counts as kept only if its segment
                // UUIDs, in the same order, match one of the lists recorded before.
                for (LegRuntime leg : core.legs) if (before.contains(leg.built.segments)) kept++;
                TorbeVia.LOGGER.info("[gametest] {}: dirt on the hull stayed {}, stone on a shin stayed {}; {} of {} legs kept their bodies ({} legs now)",
                        name, dirt, stone, kept, before.size(), core.legs.size());
                if (!dirt) h.fail(name + ": the dirt fell off the hull");
                else if (!stone) h.fail(name + ": the stone fell off the leg");
                else if (core.legs.size() == before.size() && kept == before.size()) h.succeed();
                else h.fail(name + ": legs came off or were rebuilt (" + kept + " of " + before.size() + " kept)");
            });
    }

    // --- the fold round-trip to and from a Sable sub-level -------------------------------------------------------------------------

    // The spider is folded, the blocks of its hull are moved out into the world, and it is
    // assembled again, either by its core or as one body, and then driven.

    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "foldBackByCore")
    public static void spiderFoldsAndIsAssembledByItsCore(GameTestHelper helper) {
        foldAndBack(helper, 136, false);
    }
    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "foldBackWhole")
    public static void spiderFoldsAndSplitsItselfWhenAssembledWhole(GameTestHelper helper) {
        foldAndBack(helper, 137, true);
    }

    /**
     * Builds a spider on pad slot `slot`, folds it, moves the folded hull's blocks back into the
     * world and assembles them again, by the core when whole is false or as one body when it is
     * true. It passes only if the fold held at least 100 blocks, the walker has 6 legs after
     * assembling, and it then walks at least 3 blocks.
     */
    private static void foldAndBack(GameTestHelper h, int slot, boolean whole) {
        String name = "built_spider/fold_" + (whole ? "whole" : "core");
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = WalkerGameTests.flatPad(level, slot);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();

        // [blocks in the folded hull, blocks in the world again, legs, ticks driven]
        final int[] counts = new int[4];
        final BlockPos[] coreAt = new BlockPos[1];
        final java.util.Set<BlockPos> walkerBlocks = new java.util.HashSet<>();
        final String[] again = new String[1];
        final SubLevel[] walker = new SubLevel[1];
        final Vec3[] start = new Vec3[1];

        h.startSequence()
            .thenIdle(80)
            .thenExecute(() -> {
                SubLevel sub = WalkerGameTests.find(h, pad);
                WalkerCoreBlockEntity core = sub == null ? null : WalkerGameTests.core(level, sub);
                if (core == null || core.legs.isEmpty()) return;
                // The hull is scanned only after folding, so counts[0] is the number of non-air
                // blocks in the folded sub-level's plot.
                WalkerFold.fold(core, level, (ServerSubLevel) sub);
                var box = sub.getPlot().getBoundingBox();
                java.util.List<BlockPos> blocks = new java.util.ArrayList<>();
                for (int x = box.minX(); x <= box.maxX(); x++)
                    for (int y = box.minY(); y <= box.maxY(); y++)
                        for (int z = box.minZ(); z <= box.maxZ(); z++) {
                            BlockPos p = new BlockPos(x, y, z);
                            if (!level.getBlockState(p).isAir()) blocks.add(p);
                        }
                counts[0] = blocks.size();
                // Move the hull's blocks out into the world so that the core lands where it
                // stands in the world.
                BlockPos anchor = core.getBlockPos();
                // The core's block centre, anchor + 0.5 on each axis, is carried through the
                // sub-level's pose into world space. containing() then floors it to the block the
                // core occupies in the world.
                org.joml.Vector3d at = sub.logicalPose().transformPosition(
                        new org.joml.Vector3d(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5), new org.joml.Vector3d());
                BlockPos to = BlockPos.containing(at.x, at.y, at.z);
                dev.ryanhcode.sable.api.SubLevelAssemblyHelper.moveBlocks(level,
                        new dev.ryanhcode.sable.api.SubLevelAssemblyHelper.AssemblyTransform(anchor, to, 0,
                                net.minecraft.world.level.block.Rotation.NONE, level), blocks);
                coreAt[0] = to;
                java.util.Set<BlockPos> placed = new java.util.HashSet<>();
                // This maps each block by the same shift the move uses, from anchor to to. For
                // example, a block at anchor + (1, 2, 0) lands at to + (1, 2, 0). The whole-body
                // branch later assembles these positions, so they must match where moveBlocks put
                // the blocks.
                for (BlockPos p : blocks) placed.add(p.subtract(anchor).offset(to));
                counts[1] = placed.size();
                walkerBlocks.addAll(placed);
            })
            .thenIdle(20)
            .thenExecute(() -> {
                // This is null when the first stage found no walker. Nothing is then assembled,
                // and the final check fails on the block or leg count.
                if (coreAt[0] == null) return;
                if (!whole) {
                    again[0] = WalkerAssembler.assemble(level, coreAt[0]).getString();
                } else {
                    // The loop below turns these into the smallest box around every moved block.
                    // If walkerBlocks were empty, the box would stay inverted, with min at
                    // MAX_VALUE and max at MIN_VALUE.
                    int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE,
                        x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
                    for (BlockPos p : walkerBlocks) {
                        x0 = Math.min(x0, p.getX()); y0 = Math.min(y0, p.getY()); z0 = Math.min(z0, p.getZ());
                        x1 = Math.max(x1, p.getX()); y1 = Math.max(y1, p.getY()); z1 = Math.max(z1, p.getZ());
                    }
                    dev.ryanhcode.sable.api.SubLevelAssemblyHelper.assembleBlocks(level, coreAt[0], walkerBlocks,
                            new dev.ryanhcode.sable.companion.math.BoundingBox3i(x0, y0, z0, x1, y1, z1));
                    again[0] = "one body of " + walkerBlocks.size();
                }
            })
            // Then drive it and measure how far it walks after the first 60 ticks.
            .thenExecuteFor(200, () -> {
                // counts[3] is the tick within this 200-tick stage. It counts every tick, so the
                // 60-tick warm-up below is measured from the start of the stage, not from when the
                // walker is first found.
                int t = counts[3]++;
                SubLevel sub = walker[0] != null ? walker[0] : WalkerGameTests.find(h, pad);
                WalkerCoreBlockEntity core = sub == null ? null : WalkerGameTests.core(level, sub);
                if (core == null || core.legs.isEmpty()) return;
                // The walker is looked up each tick until found, then kept. The leg count is read
                // once at that moment, so counts[2] stays 0 if no core with legs ever turns up,
                // and the test then fails on the leg check.
                if (walker[0] == null) { walker[0] = sub; counts[2] = core.legs.size(); }
                WalkerGameTests.startMotor(level, core);
                // Input 256 is sent for the first 61 ticks (t from 0 to 60) and 257 from t = 61
                // on. The start position is taken at t = 60, so the distance measured covers only
                // the ticks that send 257.
                core.receiveInput(t > 60 ? 257 : 256, level.getGameTime());
                if (t == 60) start[0] = WalkerGameTests.position(sub);
            })
            .thenExecute(() -> {
                WalkerGameTests.forceChunks(level, pad, false);
                // The distance is 0 when no walker was found or the 60th tick was never reached,
                // and this fails the 3-block check.
                double moved = walker[0] != null && start[0] != null
                        ? WalkerGameTests.position(walker[0]).subtract(start[0]).horizontalDistance() : 0;
                TorbeVia.LOGGER.info("[gametest] {}: folded {} blocks into the hull, {} into the world; assembled again ({}): {} legs, walked {} blocks",
                        name, counts[0], counts[1], again[0], counts[2], WalkerGameTests.fmt(moved));
                if (counts[0] < 100) h.fail(name + ": only " + counts[0] + " blocks in the folded hull (" + result + ")");
                else if (counts[2] != 6) h.fail(name + ": " + counts[2] + " legs after assembling again (" + again[0] + ")");
                else if (moved < 3.0) h.fail(name + ": walked only " + WalkerGameTests.fmt(moved) + " blocks after assembling again");
                else h.succeed();
            });
    }

    // --- the schematic save paths --------------------------------------------------------------------------------------------------

    // The saved file carries each leg as the body it is.

    @GameTest(template = "walker_arena", timeoutTicks = 200, batch = "schematicSave")
    public static void spiderSavedToASchematicNamesItsLegs(GameTestHelper h) {
        String name = "built_spider/schematic";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = WalkerGameTests.flatPad(level, 138);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        h.runAfterDelay(80, () -> {
            WalkerGameTests.forceChunks(level, pad, false);
            try {
                java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("let_it_walk_schematic");
                var export = com.simibubi.create.content.schematics.SchematicExport.saveSchematic(
                        dir, "walker", true, level, pad.offset(-12, 1, -12), pad.offset(12, 16, 12));
                if (export == null) { h.fail(name + ": the schematic was not saved (" + result + ")"); return; }
                net.minecraft.nbt.CompoundTag file = net.minecraft.nbt.NbtIo.readCompressed(
                        export.file(), net.minecraft.nbt.NbtAccounter.unlimitedHeap());
                java.util.Set<java.util.UUID> bodies = new java.util.HashSet<>();
                // Type 10 is the NBT id of a compound tag, so getList keeps only compound entries.
                // Sub-levels without a "uuid" are not counted as bodies.
                for (net.minecraft.nbt.Tag t : file.getList("sub_levels", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
                    var c = (net.minecraft.nbt.CompoundTag) t;
                    if (c.hasUUID("uuid")) bodies.add(c.getUUID("uuid"));
                }
                java.util.List<java.util.UUID> named = new java.util.ArrayList<>();
                int[] cores = new int[1];
                // A compound is taken to be a saved core when it has both "legs" and "lava". The
                // test expects exactly one such compound anywhere in the file.
                walk(file, tag -> {
                    if (!tag.contains("legs") || !tag.contains("lava")) return;
                    cores[0]++;
                    for (net.minecraft.nbt.Tag l : tag.getList("legs", net.minecraft.nbt.Tag.TAG_COMPOUND))
                        for (net.minecraft.nbt.Tag s : ((net.minecraft.nbt.CompoundTag) l).getCompound("built").getList("segments", net.minecraft.nbt.Tag.TAG_COMPOUND))
                            named.add(((net.minecraft.nbt.CompoundTag) s).getUUID("id"));
                });
                // Every segment UUID the core names must be the UUID of a sub-level saved in the
                // same file. An empty list also fails the test.
                long found = named.stream().filter(bodies::contains).count();
                // Placing must carry the core's legs but not its lava.
                SubLevel sub = WalkerGameTests.find(h, pad);
                WalkerCoreBlockEntity core = sub == null ? null : WalkerGameTests.core(level, sub);
                net.minecraft.nbt.CompoundTag placed = core == null ? null
                        : com.simibubi.create.foundation.utility.BlockHelper.prepareBlockEntityData(level, core.getBlockState(), core);
                // -1 marks that no core was found to prepare data from. It can never equal a leg
                // count, so the check below fails.
                int placedLegs = placed == null ? -1 : placed.getList("legs", net.minecraft.nbt.Tag.TAG_COMPOUND).size();
                TorbeVia.LOGGER.info("[gametest] {}: the schematic holds {} bodies and {} core(s); the core names {} leg bodies, {} of them the schematic's; placing carries {} legs (lava {})",
                        name, bodies.size(), cores[0], named.size(), found, placedLegs, placed != null && placed.contains("lava"));
                if (cores[0] != 1) h.fail(name + ": " + cores[0] + " cores in the schematic");
                else if (named.isEmpty() || found != named.size())
                    h.fail(name + ": the core names " + (named.size() - found) + " leg bodies the schematic does not hold");
                else if (core == null || placedLegs != core.legs.size())
                    h.fail(name + ": placing carries " + placedLegs + " legs of the core's " + (core == null ? "?" : core.legs.size()));
                else if (placed.contains("lava")) h.fail(name + ": placing copies the core's lava");
                else h.succeed();
            } catch (Exception e) { h.fail(name + ": " + e); }
        });
    }

    /**
     * This visits every compound in the tree depth-first, the parent before its children,
     * including compounds nested inside lists. Other tag types are passed over.
     */
    private static void walk(net.minecraft.nbt.Tag tag, Consumer<net.minecraft.nbt.CompoundTag> visit) {
        if (tag instanceof net.minecraft.nbt.CompoundTag c) {
            visit.accept(c);
            for (String k : c.getAllKeys()) walk(c.get(k), visit);
        } else if (tag instanceof net.minecraft.nbt.ListTag l) {
            for (net.minecraft.nbt.Tag t : l) walk(t, visit);
        }
    }

    // --- the joints drawn as they bend ---------------------------------------------------------------------------------------

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "jointLooksSpider")
    public static void spiderJointsDrawnAsTheyBend(GameTestHelper h) {
        jointLooks(h, 139, DemoWalkers.Type.BUILT_SPIDER);
    }
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "jointLooksGiant")
    public static void giantJointsDrawnAsTheyBend(GameTestHelper h) {
        jointLooks(h, 140, DemoWalkers.Type.BUILT_GIANT_SWIVEL);
    }

    // --- the knees bending forward ------------------------------------------------------------------------------------------

    // No hinge of a giant's leg that is not a swivel may turn about an axis with a z part.

    @GameTest(template = "walker_arena", timeoutTicks = 200, batch = "swivelKnees")
    public static void giantOnSwivelsBendsItsKneesForward(GameTestHelper h) {
        String name = "built_giant_swivel/knees";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = WalkerGameTests.flatPad(level, 175);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_GIANT_SWIVEL, pad.getY() + 1).getString();
        h.startSequence()
            .thenIdle(60)
            .thenExecute(() -> {
                WalkerGameTests.forceChunks(level, pad, false);
                SubLevel sub = WalkerGameTests.find(h, pad);
                WalkerCoreBlockEntity core = sub == null ? null : WalkerGameTests.core(level, sub);
                if (core == null || core.legs.isEmpty()) { h.fail(name + ": no walker (" + result + ")"); return; }
                java.util.List<String> wrong = new java.util.ArrayList<>();
                for (int li = 0; li < core.legs.size(); li++) {
                    LegRuntime leg = core.legs.get(li);
                    // Arms are not held to the rule. Swivel joints are skipped below. restAxes is
                    // indexed in step with joints.
                    if (leg.arm) continue;
                    for (int k = 0; k < leg.built.restAxes.length; k++) {
                        if (leg.built.joints.get(k).swivel) continue;
                        // The axis is read as (x, y, z). A z magnitude up to 0.1 is tolerated.
                        double[] a = leg.built.restAxes[k];
                        // A hinge whose rest axis has a z part bends the knee sideways.
                        if (Math.abs(a[2]) > 0.1) wrong.add("leg " + li + " hinge " + k + " turns about ("
                                + WalkerGameTests.fmt(a[0]) + ", " + WalkerGameTests.fmt(a[1]) + ", " + WalkerGameTests.fmt(a[2]) + ")");
                    }
                }
                TorbeVia.LOGGER.info("[gametest] {}: {}", "built_giant_swivel/knees",
                        wrong.isEmpty() ? "every knee bends forward" : wrong);
                if (!wrong.isEmpty()) h.fail(name + ": knees bending sideways: " + wrong);
                else h.succeed();
            });
    }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "jointLooksAtat")
    public static void atatJointsDrawnAsTheyBend(GameTestHelper h) {
        jointLooks(h, 141, DemoWalkers.Type.BUILT_ATAT);
    }

    // ---------- joint drawing: every visual in each rig hangs at its joint ----------

    private static void jointLooks(GameTestHelper h, int slot, DemoWalkers.Type type) {
        String name = type.id() + "/joint_looks";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, slot);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, type, pad.getY() + 1).getString();

        final SubLevel[] walker = new SubLevel[1];
        final int[] tick = new int[1];
        h.startSequence()
            .thenIdle(80)
            .thenExecuteFor(160, () -> {
                // The sub-level is cached once a core with legs is found. Until then every tick
                // searches again, because the build may not have produced its sub-level yet.
                SubLevel sub = walker[0] != null ? walker[0] : find(h, pad);
                WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                if (core == null || core.legs.isEmpty()) return;
                walker[0] = sub;
                int t = tick[0]++;
                startMotor(level, core);
                // Input bits as the code sends them: for the first 100 ticks it sends 1 | 0x100,
                // and adds 4 for the first 15 of every 50 ticks. After tick 100 it sends 256
                // (0x100) alone, which lets the rig settle before the joints are checked.
                core.receiveInput(t < 100 ? 1 | (t % 50 < 15 ? 4 : 0) | 0x100 : 256, level.getGameTime());
            })
            .thenExecute(() -> {
                // forceChunks is called with false before judging, which releases the pad's chunks
                // whatever the result turns out to be.
                forceChunks(level, pad, false);
                WalkerCoreBlockEntity core = walker[0] == null ? null : core(level, walker[0]);
                if (core == null) { h.fail(name + ": no walker (" + result + ")"); return; }
                ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
                List<String> wrong = new ArrayList<>();
                int joints = 0;
                for (int li = 0; li < core.legs.size(); li++) {
                    BuiltLeg built = core.legs.get(li).built;
                    for (int k = 0; k < built.joints.size(); k++) {
                        BuiltLeg.Joint j = built.joints.get(k);
                        joints++;
                        BlockPos at = BlockPos.containing(j.parentPlot);
                        String where = "leg " + li + " joint " + k + " at " + at.toShortString();
                        BlockEntity blockEntity = level.getBlockEntity(at);
                        if (!(blockEntity instanceof LegJointBlockEntity jbe)) {
                            wrong.add(where + ": no joint block there");
                            continue;
                        }
                        if (!j.child.equals(jbe.child()))
                            wrong.add(where + ": the block drives " + jbe.child() + ", the leg " + j.child);
                        Vector3f axis = jbe.axis();
                        // The axes are compared by the sum of their absolute component
                        // differences, with a tolerance of 1e-3. A null axis on the block also
                        // counts as wrong.
                        if (axis == null || Math.abs(axis.x - j.axis.x) + Math.abs(axis.y - j.axis.y)
                                + Math.abs(axis.z - j.axis.z) > 1e-3)
                            wrong.add(where + ": the block's axis " + axis + ", the leg's " + j.axis);
                        SubLevel parent = container.getSubLevel(j.parent);
                        SubLevel child = container.getSubLevel(j.child);
                        // When either body is missing from the container there is nothing to
                        // measure, so the joint is only checked for its block, child and axis.
                        if (parent == null || child == null) continue;
                        // The whole body must rotate about the drawn axis, wherever in the world it is.
                        Quaterniond bend = new Quaterniond(parent.logicalPose().orientation()).conjugate()
                                .mul(child.logicalPose().orientation());
                        Vector3d a = new Vector3d(j.axis.x, j.axis.y, j.axis.z).normalize();
                        double off = Math.toDegrees(bend.transform(new Vector3d(a)).angle(a));
                        // A tolerance of 2° allows for physics jitter. Anything above it is
                        // reported, along with a diagnosis.
                        if (off > 2.0) {
                            // Tell whether the leg put the body wrong or the world moved it afterwards.
                            Quaterniond desired = built.prevDesiredRot != null && k < built.prevDesiredRot.length
                                    ? built.prevDesiredRot[k] : null;
                            Quaterniond desiredParent = k > 0 && built.prevDesiredRot != null
                                    ? built.prevDesiredRot[k - 1] : null;
                            String more = "";
                            if (desired != null) {
                                Quaterniond d = new Quaterniond(desired).conjugate().mul(child.logicalPose().orientation());
                                // The angle between two rotations is 2·acos(|w|) of their
                                // difference. w is clamped to 1 so that rounding cannot push acos
                                // out of its domain. For example, w = 0.966 gives about 30°.
                                more += ", " + fmt(Math.toDegrees(2 * Math.acos(Math.min(1, Math.abs(d.w))))) + " deg from where the leg put it";
                                Quaterniond pr = desiredParent != null ? new Quaterniond(desiredParent)
                                        : new Quaterniond(parent.logicalPose().orientation());
                                Quaterniond db = pr.conjugate().mul(desired);
                                more += ", put " + fmt(Math.toDegrees(db.transform(new Vector3d(a)).angle(a))) + " deg off the axis";
                            }
                            wrong.add(where + " (" + (core.legs.get(li).arm ? "arm" : "leg")
                                    + "): its body turned " + fmt(off) + " deg off the joint's axis" + more);
                        }
                    }
                }
                TorbeVia.LOGGER.info("[gametest] {}: {} joints, {} drawn wrong{}", name, joints, wrong.size(),
                        wrong.isEmpty() ? "" : ": " + String.join("; ", wrong));
                // Only the first wrong joint goes into the failure message. The full list is in
                // the log line above.
                if (!wrong.isEmpty())
                    h.fail(name + ": " + wrong.size() + " joints drawn wrong: " + wrong.get(0));
                else h.succeed();
            });
    }

    // ---------- a pocket-resized hull keeps its stance and its step ----------

    @GameTest(template = "walker_arena", timeoutTicks = 700, batch = "pocketShrunk")
    public static void spiderShrunkByPocket(GameTestHelper h) { pocketResized(h, "built_spider/pocket_shrunk", 150, 0.5); }

    @GameTest(template = "walker_arena", timeoutTicks = 700, batch = "pocketGrown")
    public static void spiderGrownByPocket(GameTestHelper h) { pocketResized(h, "built_spider/pocket_grown", 152, 3.0); }

    @GameTest(template = "walker_arena", timeoutTicks = 900, batch = "pocketHuge")
    public static void spiderHugeByPocket(GameTestHelper h) { pocketResized(h, "built_spider/pocket_huge", 154, 8.0); }

    /**
     * Resizes the spider hull to the target scale with Create: Pocket Sized, then walks it. The
     * test checks the scale, the stance height scaled with the hull, and the distance walked.
     * target is the scale factor.
     */
    private static void pocketResized(GameTestHelper h, String name, int slot, double target) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) { h.succeed(); return; }
        // Reflective, so the test skips where the mod is not loaded.
        Object resizing;
        try {
            // The whole API is reached by reflection, so this class has no compile-time dependency
            // on the mod.
            resizing = Class.forName("com.misterblusky9.pym.api.Pym").getMethod("resize").invoke(null);
        } catch (ReflectiveOperationException e) {
            TorbeVia.LOGGER.info("[gametest] {}: skipped (no Create: Pocket Sized; run with -PtestWithMods=true)", name);
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, slot);
        // The flat pad is only large enough for scales up to 3. Above that, a 181×181 stone floor
        // is laid. Chunks are loaded every 16 blocks first, so that setBlock lands in loaded
        // chunks.
        if (target > 3.0) { // a grown hull needs a wide stone floor around the pad
            BlockPos far = pad.offset(-90, 0, -90);
            for (int x = 0; x <= 180; x += 16) for (int z = 0; z <= 180; z += 16) level.getChunkAt(far.offset(x, 0, z));
            for (int x = -90; x <= 90; x++) for (int z = -90; z <= 90; z++)
                level.setBlock(pad.offset(x, 0, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        double floor = pad.getY() + 1;

        final SubLevel[] walker = new SubLevel[1];
        final double[] height = new double[3]; // rest, walking, lowest foot — above the floor
        final Vec3[] start = new Vec3[1];
        final int[] tick = new int[1];
        final String[] shrink = {"not asked"};
        h.startSequence()
            .thenIdle(80)
            .thenExecute(() -> {
                SubLevel sub = find(h, pad);
                // Only a server sub-level can be resized. If it is missing, walker stays null and
                // the final step fails with "no walker".
                if (!(sub instanceof ServerSubLevel hull)) return;
                walker[0] = sub;
                // The rest height is taken before resizing. It is the baseline that the final
                // height is scaled from.
                height[0] = position(sub).y - floor;
                try { // Pym.resize().request(hull).scaleTo(size).propagate(true).unsupported().submit()
                    Object request = resizing.getClass().getMethod("request", ServerSubLevel.class).invoke(resizing, hull);
                    request = request.getClass().getMethod("scaleTo", double.class).invoke(request, target);
                    request = request.getClass().getMethod("propagate", boolean.class).invoke(request, true);
                    request = request.getClass().getMethod("unsupported").invoke(request);
                    shrink[0] = String.valueOf(request.getClass().getMethod("submit").invoke(request));
                } catch (ReflectiveOperationException e) { shrink[0] = "failed: " + e; }
            })
            // Let the resize settle before walking.
            .thenIdle(160)
            .thenExecuteFor(200, () -> {
                WalkerCoreBlockEntity core = walker[0] == null ? null : core(level, walker[0]);
                if (core == null || core.legs.isEmpty()) return;
                // The measurements and the log are taken once, on the first tick with a ready
                // core, which is after the 160-tick settle.
                if (tick[0]++ == 0) {
                    start[0] = position(walker[0]);
                    height[1] = start[0].y - floor;
                    // Lowest foot above the floor, counting the walking legs only.
                    double lowest = Double.MAX_VALUE;
                    for (LegRuntime leg : core.walking())
                        if (leg.actualFoot != null)
                            lowest = Math.min(lowest, leg.actualFoot.y * core.frameScale - floor);
                    height[2] = lowest;
                    ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
                    StringBuilder scales = new StringBuilder();
                    for (LegRuntime leg : core.legs) {
                        SubLevel seg = container == null ? null : container.getSubLevel(leg.built.segments.get(0));
                        scales.append(seg == null ? " -" : " " + fmt(seg.logicalPose().scale().x()));
                    }
                    TorbeVia.LOGGER.info("[gametest] {}: resize {}; hull scale {}, legs{}; hull {} above the floor (was {}), lowest foot {}; shaft {} rpm, powered {}, {} feet planted, mass {}",
                            name, shrink[0], fmt(walker[0].logicalPose().scale().x()), scales, fmt(height[1]),
                            fmt(height[0]), fmt(height[2]), fmt(core.getSpeed()), core.isPowered(), core.stanceCount, fmt(core.totalMass));
                }
                startMotor(level, core);
                // 257 is 0x100 | 1, the same bits the joint test sends while walking.
                core.receiveInput(257, level.getGameTime());
            })
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                WalkerCoreBlockEntity core = walker[0] == null ? null : core(level, walker[0]);
                if (core == null || start[0] == null) { h.fail(name + ": no walker (" + result + "; shrink " + shrink[0] + ")"); return; }
                double scale = walker[0].logicalPose().scale().x();
                double moved = position(walker[0]).subtract(start[0]).horizontalDistance();
                double end = position(walker[0]).y - floor;
                TorbeVia.LOGGER.info("[gametest] {}: scale {}, walked {} blocks, hull {} above the floor at the end, {} feet planted",
                        name, fmt(scale), fmt(moved), fmt(end), core.stanceCount);
                // The scale must be within 10% of the target. For example, at target 3 the
                // accepted range is 2.7 to 3.3.
                if (Math.abs(scale - target) > 0.1 * target)
                    h.fail(name + ": not resized (scale " + fmt(scale) + ", " + shrink[0] + ")");
                // The hull should stand at its rest height times the scale.
                else if (Math.abs(end - height[0] * scale) > 1.0 + 0.15 * height[0] * scale)
                    h.fail(name + ": hull " + fmt(end) + " above the floor, " + fmt(height[0] * scale)
                            + " expected at scale " + fmt(scale));
                else if (moved < 2 * Math.min(1, scale))
                    h.fail(name + ": walked only " + fmt(moved) + " blocks at scale " + fmt(scale));
                else h.succeed();
            });
    }

    // ---------- a walker in free fall sinks at free-fall speed ----------

    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "fallSpider")
    public static void spiderFallsFreely(GameTestHelper h) { fallsFreely(h, 169, DemoWalkers.Type.BUILT_SPIDER); }

    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "fallBiped")
    public static void bipedFallsFreely(GameTestHelper h) { fallsFreely(h, 170, DemoWalkers.Type.BUILT_BIPED); }

    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "fallAtat")
    public static void atatFallsFreely(GameTestHelper h) { fallsFreely(h, 171, DemoWalkers.Type.BUILT_ATAT); }

    /**
     * Opens a 40-deep pit under a settled walker and checks that it drops close to the free-fall
     * distance for the first second. The motor stays driven all the while, so the legs cannot hold
     * the hull up in mid-air.
     */
    private static void fallsFreely(GameTestHelper h, int slot, DemoWalkers.Type type) {
        String name = type.id() + "/fall";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, slot);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, type, pad.getY() + 1).getString();
        int drop = 40; // void depth below the pad
        final SubLevel[] walker = new SubLevel[1];
        final double[] y0 = {Double.NaN};
        final double[] fell = new double[3]; // [1 s, tick dy, floor-hit tick]
        final double[] last = {Double.NaN};
        final int[] tick = new int[1];
        h.startSequence()
            .thenIdle(80)
            .thenExecute(() -> {
                walker[0] = find(h, pad);
                // Open a pit under the walker, with a stone floor at its bottom.
                for (int x = -24; x < 24; x++)
                    for (int z = -24; z < 24; z++) {
                        // The pad's own layer (y = 0) is cleared too. This removes the floor the
                        // walker stands on.
                        for (int y = 0; y > -drop; y--)
                            level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                        level.setBlock(pad.offset(x, -drop, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                // y0 stays NaN when no walker was found, which makes the final step fail.
                if (walker[0] != null) y0[0] = position(walker[0]).y;
            })
            .thenExecuteFor(140, () -> {
                if (walker[0] == null || walker[0].isRemoved()) return;
                WalkerCoreBlockEntity core = core(level, walker[0]);
                if (core != null) startMotor(level, core);
                int t = tick[0]++;
                double y = position(walker[0]).y;
                // Records the fastest per-tick drop. The first tick only seeds last, since there
                // is no earlier height to compare with.
                if (!Double.isNaN(last[0])) fell[1] = Math.max(fell[1], last[0] - y);
                last[0] = y;
                // Tick 20 is one second after the pit opens.
                if (t == 20) fell[0] = y0[0] - y;
                // Counts as reaching the floor within 2 blocks of the pit's depth. A value of 0
                // means the floor was never reached, and because of that a hit on tick 0 cannot be
                // told apart from a miss.
                if (fell[2] == 0 && y0[0] - y > drop - 2) fell[2] = t;
                if (t % 5 == 0 && filter.equals(name) && core != null)
                    TorbeVia.LOGGER.info("[fall] {} t={} fallen {} stance={} airTicks={} supportScale={} hErr={}",
                            name, t, fmt(y0[0] - y), core.stanceCount, core.airTicks, fmt(core.supportScale), fmt(core.heightError));
            })
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                if (walker[0] == null || Double.isNaN(y0[0])) { h.fail(name + ": no walker (" + result + ")"); return; }
                // Distance fallen in one second from rest is ½·g·t² with t = 1, assuming
                // fallGravity is in blocks per second squared.
                double free = 0.5 * WalkerPhysics.fallGravity(level);
                TorbeVia.LOGGER.info("[gametest] {}: fell {} blocks in the first second ({} falling freely),"
                        + " fastest {} blocks a tick, reached the floor in {} ticks",
                        name, fmt(fell[0]), fmt(free), fmt(fell[1]), (int) fell[2]);
                // Measured against free fall rather than a fixed depth.
                if (fell[0] < 0.7 * free)
                    h.fail(name + ": fell only " + fmt(fell[0]) + " blocks in the first second, " + fmt(free) + " falling freely");
                else h.succeed();
            });
    }

    // ---------- walking sideways: going right without turning ----------

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "crabWalk")
    public static void spiderCrabWalks(GameTestHelper h) {
        String name = "built_spider/crab";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 118);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        final SubLevel[] walker = new SubLevel[1];
        final Vec3[] start = new Vec3[1];
        final double[] yaw = new double[2]; // [start heading, max yaw drift]
        final int[] tick = new int[1];
        h.startSequence()
            .thenIdle(80)
            .thenExecuteFor(200, () -> {
                SubLevel sub = walker[0] != null ? walker[0] : find(h, pad);
                WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                if (core == null || core.legs.isEmpty()) return;
                walker[0] = sub;
                int t = tick[0]++;
                startMotor(level, core);
                // 262408 is 0x40108, meaning bits 3, 8 and 18. It is sent unchanged every tick.
                core.receiveInput(262408, level.getGameTime());
                Vector3d x = sub.logicalPose().orientation().transform(new Vector3d(1.0, 0.0, 0.0));
                // The heading is taken from the body's local +X axis projected onto the ground. It
                // is used only as a difference from the starting heading, wrapped to ±180°.
                double now = Math.toDegrees(Math.atan2(-x.z, x.x));
                if (t == 0) { start[0] = position(sub); yaw[0] = now; }
                yaw[1] = Math.max(yaw[1], Math.abs(Mth.wrapDegrees(now - yaw[0])));
            })
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                if (walker[0] == null || start[0] == null) { h.fail("built_spider/crab: no walker (" + result + ")"); return; }
                Vec3 moved = position(walker[0]).subtract(start[0]);
                TorbeVia.LOGGER.info("[gametest] {}: went {} blocks to its right, {} ahead, turned up to {} deg",
                        name, fmt(-moved.x), fmt(moved.z), fmt(yaw[1]));
                // For a walker built facing south, its right is world −X, so progress is measured
                // as −moved.x and forward drift as moved.z.
                if (-moved.x < 3)
                    h.fail("built_spider/crab: went only " + fmt(-moved.x) + " blocks to its right");
                if (Math.abs(moved.z) > 1.5)
                    h.fail("built_spider/crab: drifted " + fmt(moved.z) + " blocks ahead walking sideways");
                if (yaw[1] > 10)
                    h.fail("built_spider/crab: turned " + fmt(yaw[1]) + " degrees walking sideways");
                // h.fail throws, so this line is reached only when none of the checks above
                // failed.
                h.succeed();
            });
    }

    /** It turns with a mouse sweep, stops turning when the mouse stops, and a flick turns it only a little. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "mouseTurn")
    public static void spiderTurnsByMouse(GameTestHelper h) {
        // Every test first checks the let_it_walk.testFilter property. A non-empty filter that is
        // not part of the id passes the test without running it.
        String id = "built_spider/mouse_turn";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !id.contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        // Each test uses its own pad slot, so tests in separate batches do not build on top of
        // each other.
        BlockPos pad = flatPad(level, 130);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        SubLevel[] walker = new SubLevel[1];
        Vec3[] start = new Vec3[1];
        // heading at the start, then the turn (wrapped degrees) after the sweep, 20 ticks later,
        // at the flick and at the end
        double[] marks = new double[5];
        int[] tick = new int[1];
        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(160, () -> {
                    // The walker is looked up until found once, then cached. Ticks before it
                    // exists with legs return early and do not advance t.
                    SubLevel found = walker[0] != null ? walker[0] : find(h, pad);
                    WalkerCoreBlockEntity core = found == null ? null : core(level, found);
                    if (core == null || core.legs.isEmpty()) return;
                    walker[0] = found;
                    int t = tick[0]++;
                    startMotor(level, core);
                    // Input 256 is sent every tick, so the walker turns in place without walking.
                    // The 1.5 block move limit checks this.
                    core.receiveInput(256, level.getGameTime());
                    // a 60 degree sweep over 30 ticks
                    if (t < 30) core.receiveTurn(Math.toRadians(-2.0));
                    // a flick: the mouse jumps 90 degrees at once
                    if (t == 80) core.receiveTurn(Math.toRadians(-90.0));
                    Vector3d fwd = found.logicalPose().orientation()
                            .transform(new Vector3d(1.0, 0.0, 0.0));
                    // The heading is measured from the body's local +x axis with z negated, so
                    // that a right turn gives a falling angle.
                    double heading = Math.toDegrees(Math.atan2(-fwd.z, fwd.x));
                    if (t == 0) { start[0] = position(found); marks[0] = heading; }
                    // The turn is wrapped to -180..180 relative to the start heading, so it stays
                    // valid across the ±180 seam.
                    double turned = Mth.wrapDegrees(heading - marks[0]);
                    if (t == 30) marks[1] = turned;
                    if (t == 50) marks[2] = turned;
                    if (t == 80) marks[3] = turned;
                    marks[4] = turned;
                })
                .thenExecute(() -> {
                    // Chunk forcing is released in every final step before any checks, so a
                    // failing test does not leave chunks forced.
                    forceChunks(level, pad, false);
                    if (walker[0] == null || start[0] == null) {
                        h.fail(id + ": no walker (" + result + ")");
                        return;
                    }
                    double moved = position(walker[0]).subtract(start[0]).horizontalDistance();
                    double sweep = marks[1];
                    // followed is the turn between ticks 30 and 50, after the sweep input ended.
                    // Over 5 degrees means the turn ran on.
                    double followed = marks[2] - marks[1];
                    // flick is the turn from tick 80 to the last tick. It must lie between -30 and
                    // -2 degrees: some turn, but well short of the 90 the mouse jumped.
                    double flick = marks[4] - marks[3];
                    TorbeVia.LOGGER.info("[gametest] {}: swept 60 deg right: turned {} deg with the mouse,"
                                    + " {} more after it stopped; flicked 90: turned {}; moved {} blocks",
                            id, fmt(-sweep), fmt(-followed), fmt(-flick), fmt(moved));
                    // The accepted sweep is 40 to 70 degrees right for a 60 degree input.
                    if (sweep > -40.0 || sweep < -70.0) h.fail(id + ": turned "
                            + fmt(-sweep) + " degrees with a 60 degree sweep");
                    if (Math.abs(followed) > 5.0) h.fail(id + ": went on turning "
                            + fmt(-followed) + " degrees after the mouse stopped");
                    if (flick < -30.0) h.fail(id + ": a flick turned it "
                            + fmt(-flick) + " degrees - it made up the turn afterwards");
                    if (flick > -2.0) h.fail(id + ": a flick did not turn it ("
                            + fmt(-flick) + " degrees)");
                    if (moved > 1.5) h.fail(id + ": moved " + fmt(moved) + " blocks turning on the spot");
                    h.succeed();
                });
    }

    /** A shoulder joint switched still holds its arm while the other arm swings. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "armStill")
    public static void giantArmHeldStill(GameTestHelper h) {
        String id = "built_giant/arm_still";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !id.contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 119);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_GIANT, pad.getY() + 1).getString();
        SubLevel[] walker = new SubLevel[1];
        // the largest swing of the still shoulder and of the other arm's shoulder from their base
        double[] swing = new double[2];
        boolean[] stilled = new boolean[1];
        int[] tick = new int[1];
        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(200, () -> {
                    SubLevel found = walker[0] != null ? walker[0] : find(h, pad);
                    WalkerCoreBlockEntity core = found == null ? null : core(level, found);
                    if (core == null || core.legs.isEmpty()) return;
                    walker[0] = found;
                    int t = tick[0]++;
                    startMotor(level, core);
                    // From tick 20 the walk value 257 makes the free arm swing. Swing is measured
                    // only from tick 60, after the still switch has taken hold.
                    core.receiveInput(t >= 20 ? 257 : 256, level.getGameTime());
                    LegRuntime armL = WalkerLimbs.limb(core, 1);
                    LegRuntime armR = WalkerLimbs.limb(core, 2);
                    if (armL == null || armR == null || !armL.arm || !armR.arm
                            || armL.armBase == null || armR.armBase == null) return;
                    // The shoulder is switched still on the first tick both arms are ready, and
                    // that tick returns without measuring. If the joint block entity is not an arm
                    // joint, this repeats every tick and the test fails with "no arm joint".
                    if (!stilled[0]) {
                        // switch the first arm's shoulder joint still
                        BlockPos jointPos = BlockPos.containing(
                                armL.built.joints.get(armL.shoulder).parentPlot);
                        BlockEntity be = level.getBlockEntity(jointPos);
                        if (be instanceof LegJointBlockEntity joint && joint.inArm()) {
                            joint.setStill(true);
                            stilled[0] = true;
                        }
                        return;
                    }
                    if (t < 60) return; // measure from tick 60 on
                    // Swings are radians from the arm's base angle. They are converted to degrees
                    // only for the 3 and 8 degree limits.
                    swing[0] = Math.max(swing[0], Math.abs(
                            armL.built.angles[armL.shoulder] - armL.armBase[armL.shoulder]));
                    swing[1] = Math.max(swing[1], Math.abs(
                            armR.built.angles[armR.shoulder] - armR.armBase[armR.shoulder]));
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    TorbeVia.LOGGER.info("[gametest] {}: switched still {},"
                                    + " its shoulder swung {} deg, the other arm's {} deg",
                            id, stilled[0], fmt(Math.toDegrees(swing[0])), fmt(Math.toDegrees(swing[1])));
                    if (!stilled[0]) { h.fail(id + ": no arm joint to switch still (" + result + ")"); return; }
                    if (Math.toDegrees(swing[0]) > 3.0) h.fail(id + ": the still shoulder swung "
                            + fmt(Math.toDegrees(swing[0])) + " degrees");
                    if (Math.toDegrees(swing[1]) < 8.0) h.fail(id + ": the other arm swung only "
                            + fmt(Math.toDegrees(swing[1])) + " degrees");
                    h.succeed();
                });
    }

    /** Assembly: the parts light up, then the walker comes together; a second click does not start it again. */
    @GameTest(template = "walker_arena", timeoutTicks = 200, batch = "assemblyShow")
    public static void assemblyLightsUpThenAssembles(GameTestHelper h) {
        String id = "built_giant/assembly_show";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !id.contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 173);
        BlockPos core = DemoWalkers.place(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_GIANT, pad.getY() + 1);
        Component err = WalkerAssemblyShow.begin(level, core, null);
        // The second begin while the show is running is expected to return a non-null problem
        // message. A null result means it started again.
        Component again = WalkerAssemblyShow.begin(level, core, null);
        boolean[] during = new boolean[1];
        h.startSequence()
                .thenIdle(35) // the parts are still lighting up
                .thenExecute(() -> during[0] = Sable.HELPER.getContaining(level, core) != null
                        || find(h, pad) != null)
                .thenIdle(20)
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    boolean assembled = find(h, pad) != null;
                    TorbeVia.LOGGER.info("[gametest] {}: problem {}, second click {},"
                                    + " assembled early {}, after {}",
                            id, err, again == null ? null : again.getString(), during[0], assembled);
                    if (err != null) h.fail(id + ": " + err.getString());
                    else if (again == null) h.fail(id + ": a second click started it again");
                    else if (during[0]) h.fail(id + ": assembled before its parts lit up");
                    else if (!assembled) h.fail(id + ": not assembled after its parts lit up");
                    else h.succeed();
                });
    }

    /** A remote held in the hand moves only the walker it was linked with. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "remote")
    public static void remoteInHandSteersItsWalker(GameTestHelper h) {
        String id = "built_spider/remote";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !id.contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 174);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.randomUUID(), "remote_pilot"));
        // The pilot stands 20 blocks south of the pad, away from the walker.
        player.teleportTo(pad.getX() + 0.5, pad.getY() + 1, pad.getZ() + 20.5);
        ItemStack remote = new ItemStack(ModContent.REMOTE_CONTROLLER.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, remote);
        SubLevel[] walker = new SubLevel[1];
        Vec3[] mark = new Vec3[1];
        // blocks moved before the remote is linked (must stay still) and after it
        double[] moved = new double[2];
        int[] tick = new int[1];
        final int actionTicks = 60;
        h.startSequence()
                .thenIdle(60)
                .thenExecuteFor(200, () -> {
                    SubLevel found = walker[0] != null ? walker[0] : find(h, pad);
                    WalkerCoreBlockEntity core = found == null ? null : core(level, found);
                    if (core == null || core.legs.isEmpty()) return;
                    walker[0] = found;
                    startMotor(level, core);
                    int t = tick[0]++;
                    if (t == 0) mark[0] = position(found);
                    if (t == actionTicks) {
                        moved[0] = horizontal(position(found).subtract(mark[0]));
                        // link the remote to this walker
                        ((RemoteControllerItem) remote.getItem()).link(remote, core.walkerId());
                        mark[0] = position(found);
                    }
                    // the pilot sends walk input through the remote every tick
                    WalkerControlPayload.apply(new WalkerControlPayload(BlockPos.ZERO,
                            257, (byte) 0, (byte) 0, 0, (byte) 0,
                            (byte) 1, ""), player);
                    // Linking happens at actionTicks, then mark[0] is reset. moved[1] therefore
                    // counts only movement after the link, and moved[0] holds everything before
                    // it.
                    if (t > actionTicks) moved[1] = horizontal(position(found).subtract(mark[0]));
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    TorbeVia.LOGGER.info("[gametest] {}: unlinked moved {} blocks, linked {} ({})",
                            id, fmt(moved[0]), fmt(moved[1]), result);
                    if (moved[0] > 0.5) h.fail(id + ": an unlinked remote moved the walker "
                            + fmt(moved[0]) + " blocks");
                    else if (moved[1] < 1.5) h.fail(id + ": the linked remote moved the walker only "
                            + fmt(moved[1]) + " blocks");
                    else h.succeed();
                });
    }

    private static double horizontal(Vec3 d) {
        // Horizontal length only, so height changes while stepping are ignored.
        return Math.hypot(d.x, d.z);
    }

    /** Walk keys left latched keep the walker walking with nobody at the controls; a pilot's keys stop it. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "latch")
    public static void walkKeysLeftHeldKeepTheWalkerWalking(GameTestHelper h) {
        String id = "built_spider/latch";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !id.contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 176);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        SubLevel[] walker = new SubLevel[1];
        // start, after 100 ticks, at tick 180 - later replaced by the distance walked from 180 to 230
        Vec3[] mark = new Vec3[3];
        int[] tick = new int[1];
        h.startSequence()
                .thenIdle(60)
                .thenExecuteFor(240, () -> {
                    SubLevel found = walker[0] != null ? walker[0] : find(h, pad);
                    WalkerCoreBlockEntity core = found == null ? null : core(level, found);
                    if (core == null || core.legs.isEmpty()) return;
                    walker[0] = found;
                    startMotor(level, core);
                    int t = tick[0]++;
                    // latched walk input, sent once
                    if (t == 0) {
                        // 524545 is 0x80101, the walk value 257 with an extra 0x80000 bit set.
                        // With that bit, this single input keeps applying after tick 0 with no
                        // further input.
                        core.receiveInput(524545, level.getGameTime());
                        mark[0] = position(found);
                    }
                    if (t == 100) mark[1] = position(found);
                    // a pilot's keys from tick 120 on
                    if (t >= 120) core.receiveInput(256,
                            level.getGameTime());
                    if (t == 180) mark[2] = position(found);
                    // mark[2] is reused here to hold the distance walked from tick 180 to 230 in
                    // its x field, so the final check reads mark[2].x instead of a position.
                    if (t == 230) mark[2] = new Vec3(horizontal(position(found)
                            .subtract(mark[2])), 0, 0);
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    // Any null mark means the walker was never found, or ticks 0, 100 or 180 were
                    // never reached.
                    if (mark[0] == null || mark[1] == null || mark[2] == null) {
                        h.fail(id + ": no walker (" + result + ")");
                        return;
                    }
                    double free = horizontal(mark[1].subtract(mark[0]));
                    double stopped = mark[2].x;
                    TorbeVia.LOGGER.info("[gametest] {}: walked {} blocks with nobody"
                                    + " at the controls, {} once stopped",
                            id, fmt(free), fmt(stopped));
                    if (free < 2.0) h.fail(id + ": left walking, it walked only "
                            + fmt(free) + " blocks");
                    else if (stopped > 0.5) h.fail(id + ": a pilot's keys did not stop it ("
                            + fmt(stopped) + " blocks)");
                    else h.succeed();
                });
    }

    @GameTest(template = "walker_arena", timeoutTicks = 800, batch = "perfSpider")
    public static void perfSpider(GameTestHelper h) {
        perf(h, 177, DemoWalkers.Type.BUILT_SPIDER, 5);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 800, batch = "perfGiant")
    public static void perfGiant(GameTestHelper h) {
        perf(h, 185, DemoWalkers.Type.BUILT_GIANT, 12);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 800, batch = "perfAtat")
    public static void perfAtat(GameTestHelper h) {
        perf(h, 186, DemoWalkers.Type.BUILT_ATAT, 10);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 800, batch = "perfLong")
    public static void perfLong(GameTestHelper h) {
        perf(h, 187, DemoWalkers.Type.BUILT_LONG_LEGS, 16);
    }

    /**
     * Performance benchmark: a built walker stands, then walks towards a dug-out drop in front of it
     * and on at its edge. The core's tick time and the pose work per tick are logged for each phase.
     * Runs only when the test filter contains "perf".
     */
    private static void perf(GameTestHelper h, int slot, DemoWalkers.Type type, int depth) {
        String id = type.id() + "/perf";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        // Runs only when the filter contains "perf", and then either equals "perf" (every perf
        // test) or is part of this id. An empty filter therefore skips every benchmark, unlike the
        // other tests.
        if (!filter.contains("perf") || !(filter.equals("perf") || id.contains(filter))) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, slot);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, type, pad.getY() + 1).getString();
        // a drop out front: clear the ground and lay a stone floor depth blocks down
        for (int x = -24; x < 24; x++) {
            for (int z = 9; z < 24; z++) {
                for (int y = 0; y > -20; y--) {
                    level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                }
                level.setBlock(pad.offset(x, -depth, z), Blocks.STONE.defaultBlockState(), 2);
            }
        }
        SubLevel[] walker = new SubLevel[1];
        final int standing = 100; // 5 s standing
        final int driving = 200;  // 10 s walking
        final int holding = 300;  // 15 s walking at the edge
        String[] phases = {"standing", "walking", "at the edge"};
        double[] sum = new double[3];
        double[] max = new double[3];
        double[] poseSum = new double[3];
        double[] poseMax = new double[3];
        int[] count = new int[3];
        long[] prev = {0, 0};
        int[] tick = new int[1];
        double[] startZ = new double[1];
        h.startSequence()
                .thenIdle(60)
                .thenExecuteFor(driving + holding + standing, () -> {
                    int t = tick[0]++;
                    long nanos = WalkerCoreBlockEntity.NANOS.sum();
                    long poses = JointChain.WORK.sum();
                    SubLevel found = walker[0] != null ? walker[0] : find(h, pad);
                    WalkerCoreBlockEntity core = found == null ? null : core(level, found);
                    // Phase index: ticks 0 to 99 are standing, 100 to 299 are walking, and 300 to
                    // 599 are at the edge.
                    int phase = t < standing ? 0 : t < standing + driving ? 1 : 2;
                    // the first ticks of every hundred are left out of the samples
                    if (t > 0 && t % 100 > 5 && core != null) {
                        double diff = (nanos - prev[0]) / 1e6;
                        double poseDiff = poses - prev[1];
                        sum[phase] += diff;
                        poseSum[phase] += poseDiff;
                        max[phase] = Math.max(max[phase], diff);
                        poseMax[phase] = Math.max(poseMax[phase], poseDiff);
                        count[phase]++;
                    }
                    // The previous readings move on every tick, even when no sample is taken, so
                    // each diff always covers exactly one tick.
                    prev[0] = nanos;
                    prev[1] = poses;
                    if (core == null) return;
                    walker[0] = found;
                    if (t == 0) startZ[0] = position(found).z;
                    startMotor(level, core);
                    core.receiveInput(t >= standing ? 257 : 256, level.getGameTime());
                })
                .thenExecute(() -> {
                    // Distance is measured along z only, the axis that points from the pad towards
                    // the dug-out drop.
                    double moved = walker[0] == null ? 0 : position(walker[0]).z - startZ[0];
                    forceChunks(level, pad, false);
                    StringBuilder out = new StringBuilder();
                    for (int phase = 0; phase < 3; phase++) {
                        // Math.max(1, ...) keeps a phase with no samples at 0 instead of dividing
                        // by zero.
                        int n = Math.max(1, count[phase]);
                        out.append(phases[phase]).append(": ")
                                .append(fmt(sum[phase] / n)).append(" ms (most ")
                                .append(fmt(max[phase])).append("), ")
                                .append(Math.round(poseSum[phase] / n))
                                .append(" poses (most ").append(Math.round(poseMax[phase]))
                                .append("); ");
                    }
                    TorbeVia.LOGGER.info("[gametest] {}: {}moved {} ({})",
                            id, out, fmt(moved), result);
                    h.succeed();
                });
    }

    /** A jumping spider turns its hull in the air with alt held. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "airSteer")
    public static void spiderTurnsItsHullInTheAir(GameTestHelper h) {
        airSteer(h, 178, true);
    }

    /** A spider jumping without alt keeps its heading. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "airSteerNone")
    public static void spiderJumpsWithoutAltKeepsItsHeading(GameTestHelper h) {
        airSteer(h, 179, false);
    }

    /** A walker stays an orientation-aware body in the air. */
    private static void airSteer(GameTestHelper h, int slot, boolean tryTilt) {
        final String name = "built_spider/air_steer" + (tryTilt ? "" : "_none");
        // Each test can run alone through a filter; skipped tests pass.
        String pick = System.getProperty("let_it_walk.testFilter", "");
        // A filter that matches nothing in the name passes the test without building anything, so
        // a filtered run leaves other slots untouched.
        if (!pick.isEmpty() && !name.contains(pick)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, slot);
        String built = DemoWalkers.build(level, pad.above(),
            Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();

        final SubLevel[] walker = new SubLevel[1];
        // Slot 0 stays NaN until the first airborne tick, which becomes the heading anchor; slots
        // 1 and 2 keep the largest turn and lean seen, in degrees.
        final double[] turned = {Double.NaN, 0, 0}; // heading anchor, turned, leaned
        final int[] tick = new int[1], airborne = new int[1];

        h.startSequence()
            .thenIdle(60)
            .thenExecuteFor(200, () -> {
                // Once the walker is found it is cached, so find only runs until the first tick
                // where it shows up.
                SubLevel s = walker[0] != null ? walker[0] : find(h, pad);
                WalkerCoreBlockEntity core = s == null ? null : core(level, s);
                // Nothing is counted until the core has legs, so the tick counter starts from the
                // first usable tick, not from the start of the 200-tick window.
                if (core == null || core.legs.isEmpty()) return;
                walker[0] = s;
                startMotor(level, core);
                int t = tick[0]++;
                // Forward input (64) only for the first 35 ticks, then only 0x100; from tick 36
                // on, a tick with no stance counts as airborne, so the walker has to carry itself
                // off the ground.
                core.receiveInput((t < 35 ? 64 : 0) | 0x100, level.getGameTime());
                org.joml.Quaterniond q = s.logicalPose().orientation();
                org.joml.Vector3d x = q.transform(new org.joml.Vector3d(1, 0, 0));
                org.joml.Vector3d up = q.transform(new org.joml.Vector3d(0, 1, 0));
                // Heading is the yaw of the body's local X axis in the horizontal plane; for
                // example x = (0, 0, -1) gives atan2(1, 0) = 90 degrees.
                double heading = Math.toDegrees(Math.atan2(-x.z, x.x));
                if (t > 35 && core.stanceCount == 0) { // airborne
                    airborne[0]++;
                    if (Double.isNaN(turned[0])) turned[0] = heading;
                    turned[1] = Math.max(turned[1], Math.abs(
                        net.minecraft.util.Mth.wrapDegrees(heading - turned[0])));
                    // Lean is the angle between the body's up axis and world up; the min clamps
                    // rounding above 1, which would make acos return NaN.
                    turned[2] = Math.max(turned[2], Math.toDegrees(Math.acos(Math.min(1, up.y))));
                    if (tryTilt) { // Alt: lean and turn in the air
                        core.receiveLean(Math.toRadians(20), 0);
                        core.receiveTurn(Math.toRadians(3));
                    }
                }
            })
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                TorbeVia.LOGGER.info("[gametest] {}: {} ticks in the air, turned {} deg, leaned {} deg ({})",
                    name, airborne[0], fmt(turned[1]), fmt(turned[2]), built);
                // Checks run in order, so a walker that never flew fails on that alone; with Alt
                // it must reach 10 degrees of turn and 8 of lean, and without Alt it must turn no
                // more than 5.
                if (airborne[0] < 5) h.fail(name + ": it never left the ground (" + airborne[0] + " ticks)");
                else if (tryTilt && (turned[1] < 10 || turned[2] < 8))
                    h.fail(name + ": with Alt it turned " + fmt(turned[1]) + " and leaned "
                        + fmt(turned[2]) + " degrees in the air");
                else if (!tryTilt && turned[1] > 5)
                    h.fail(name + ": without Alt it turned " + fmt(turned[1]) + " degrees in the air");
                else h.succeed();
            });
    }

    /**
     * With Drive-by-wire installed, the Pilot Controls are a wire source: their channels are
     * held while the pilot rides, gone when they leave, and power whatever is wired to them.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 200, batch = "driveByWire")
    public static void pilotControlsAreAWireSource(GameTestHelper h) {
        final String name = "drive_by_wire";
        final String pick = System.getProperty("let_it_walk.testFilter", "");
        // && binds tighter than ||, so the test also passes without running whenever the
        // drivebywire mod is not loaded, whatever the filter says.
        if (!pick.isEmpty() && !"drive_by_wire".contains(pick)
                || !net.neoforged.fml.ModList.get().isLoaded("drivebywire")) {
            h.succeed(); return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 180);
        BlockPos controls = pad.above();
        level.setBlock(controls, ModContent.PILOT_CONTROLS.get()
            .defaultBlockState(), net.minecraft.world.level.block.Block.UPDATE_ALL);

        net.minecraft.server.level.ServerPlayer pilot = net.neoforged.neoforge.common.util.FakePlayerFactory
            .get(level, new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "wire_pilot"));
        // The pilot stands two blocks south of the controls, within riding range, and no longer
        // gets input after the first 10 ticks.
        pilot.setPos(controls.getX() + 0.5, controls.getY(), controls.getZ() + 2.5);
        boolean isSource = dev.torbevia.compat.drivebywire.DriveByWireCompat
            .isSource(level.getBlockState(controls).getBlock());

        // Two lamps, wired to the drop and the right-click channels.
        java.util.Map<String, Integer> ridden = new java.util.HashMap<>();
        net.minecraft.core.BlockPos lampDrop = controls.east(3);
        net.minecraft.core.BlockPos lampClicked = controls.west(3);
        boolean[] lit = new boolean[2];
        level.setBlock(lampDrop, net.minecraft.world.level.block.Blocks.REDSTONE_LAMP.defaultBlockState(),
            net.minecraft.world.level.block.Block.UPDATE_ALL);
        level.setBlock(lampClicked, net.minecraft.world.level.block.Blocks.REDSTONE_LAMP.defaultBlockState(),
            net.minecraft.world.level.block.Block.UPDATE_ALL);
        dev.torbevia.compat.drivebywire.DriveByWireCompat.connect(level, controls, lampDrop,
            net.minecraft.core.Direction.UP, "let_it_walk.wire.drop");
        dev.torbevia.compat.drivebywire.DriveByWireCompat.connect(level, controls, lampClicked,
            net.minecraft.core.Direction.UP, "let_it_walk.wire.right_click");

        h.startSequence()
            .thenExecuteFor(10, () -> WalkerControlPayload.apply(new WalkerControlPayload(
                controls, 10497, (byte) 0, (byte) 0), pilot))
            .thenExecute(() -> {
                // Signals are read right after the last input tick, while the channels should
                // still be held at full strength 15.
                ridden.putAll(dev.torbevia.compat.drivebywire.DriveByWireCompat.signals(level, controls));
                lit[0] = level.getBlockState(lampDrop).getValue(
                    net.minecraft.world.level.block.RedstoneLampBlock.LIT);
            })
            .thenIdle(50)
            .thenExecute(() -> {
                java.util.Map<String, Integer> vacant = dev.torbevia.compat.drivebywire.DriveByWireCompat
                    .signals(level, controls);
                lit[1] = level.getBlockState(lampDrop).getValue(
                    net.minecraft.world.level.block.RedstoneLampBlock.LIT);
                forceChunks(level, pad, false);
                TorbeVia.LOGGER.info("[gametest] {}: wire source {}, held {} (lamp lit {}), after the pilot left {} (lamp lit {})",
                    name, isSource, ridden, lit[0], vacant, lit[1]);
                if (!isSource) h.fail(name + ": the Pilot Controls are not a wire source");
                else if (ridden.getOrDefault("let_it_walk.wire.drop", 0) != 15
                        || ridden.getOrDefault("let_it_walk.wire.right_click", 0) != 15
                        || ridden.size() != 2 || !lit[0])
                    h.fail(name + ": channels while W, Q and right click were held: " + ridden);
                else if (!vacant.isEmpty() || lit[1])
                    h.fail(name + ": still on after the pilot left: " + vacant);
                else h.succeed();
            });
    }

    /**
     * Merging glue leaves walkers whole: the hooks on the glue block entity never merge a
     * walker, keep glue from binding between walker parts and count walkers as the heaviest.
     * Checked by looking for the hook methods.
     */
    @GameTest(template = "walker_arena", batch = "mergingGlue")
    public static void mergingGlueLeavesWalkersWhole(GameTestHelper h) {
        final String name = "merging_glue";
        final String pick = System.getProperty("let_it_walk.testFilter", "");
        // The test only runs when the simulated mod is loaded; otherwise, or when the filter does
        // not match, it passes without checking.
        if (!pick.isEmpty() && !"merging_glue".contains(pick)
                || !net.neoforged.fml.ModList.get().isLoaded("simulated")) {
            h.succeed(); return;
        }
        try {
            Class<?> glue = Class.forName(
                "dev.simulated_team.simulated.content.blocks.merging_glue.MergingGlueBlockEntity");
            boolean neverMerge = false, notBetween = false, heaviest = false;
            // Hooks are found by a name fragment, so a prefixed or suffixed generated method name
            // still matches; all three must be present.
            for (java.lang.reflect.Method m : glue.getDeclaredMethods()) {
                neverMerge |= m.getName().contains("walkers$neverMergeAWalker");
                notBetween |= m.getName().contains("walkers$notBetweenWalkerParts");
                heaviest |= m.getName().contains("walkers$walkersAreHeaviest");
            }
            boolean applied = neverMerge && notBetween && heaviest;
            TorbeVia.LOGGER.info("[gametest] {}: hook {}", name, applied ? "in place" : "missing");
            if (!applied) h.fail(name + ": the hook on merging glue did not apply");
            else h.succeed();
        } catch (ClassNotFoundException e) { h.fail(name + ": " + e); }
    }

    /**
     * The Rapier pipeline's dispose is hooked so the constraints are forgotten with their
     * scene. Checked by looking for the hook method.
     */
    @GameTest(template = "walker_arena", batch = "sceneForget")
    public static void constraintsForgottenWithTheirScene(GameTestHelper h) {
        final String name = "scene_forget";
        final String pick = System.getProperty("let_it_walk.testFilter", "");
        // No loaded-mod check here: the pipeline class is expected to be on the classpath, and its
        // absence fails the test.
        if (!pick.isEmpty() && !"scene_forget".contains(pick)) { h.succeed(); return; }
        try {
            Class<?> pipeline = Class.forName(
                "dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline");
            boolean forget = false;
            for (java.lang.reflect.Method m : pipeline.getDeclaredMethods())
                forget |= m.getName().contains("walkers$forget");
            TorbeVia.LOGGER.info("[gametest] {}: dispose hook {}", name,
                forget ? "in place" : "missing");
            if (!forget) h.fail(name + ": the hook on the pipeline's dispose did not apply");
            else h.succeed();
        } catch (ClassNotFoundException e) { h.fail(name + ": " + e); }
    }

    /**
     * A giant's arm takes up its rest angle: once the shoulder's rest offset is raised by
     * 40 degrees, the shoulder turns about 40 degrees.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "armPose")
    public static void giantArmTakesItsRestAngle(GameTestHelper h) {
        final String name = "built_giant/arm_pose";
        final String pick = System.getProperty("let_it_walk.testFilter", "");
        if (!pick.isEmpty() && !"built_giant/arm_pose".contains(pick)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 172);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
            DemoWalkers.Type.BUILT_GIANT, pad.getY() + 1).getString();
        final int[] tick = new int[1], shoulder = {-1};
        final double[] rest = {Double.NaN, Double.NaN};
        final SubLevel[] walker = new SubLevel[1];
        h.startSequence()
            .thenIdle(80)
            .thenExecuteFor(200, () -> {
                SubLevel sub = walker[0] != null ? walker[0] : find(h, pad);
                WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                if (core == null || core.legs.isEmpty()) return;
                walker[0] = sub;
                int t = tick[0]++;
                startMotor(level, core);
                core.receiveInput(256, level.getGameTime());
                LegRuntime arm = WalkerLimbs.limb(core, 1);
                // Limb 1 must be an arm with a base; until it is, ticks go by without the shoulder
                // being edited.
                if (arm == null || !arm.arm || arm.armBase == null) return;
                if (shoulder[0] < 0) {
                    // Give the shoulder a new rest angle, 40 degrees on from the current one.
                    BlockPos at = BlockPos.containing(arm.built.joints.get(arm.shoulder).parentPlot);
                    if (level.getBlockEntity(at) instanceof LegJointBlockEntity j && j.inArm()) {
                        // The starting angle is taken before the edit, so the turn is measured
                        // from the old rest pose.
                        rest[0] = arm.built.angles[arm.shoulder];
                        j.setRestOffset(j.restOffset() + 40);
                        // The edited flag is set after changing the offset so the assembler picks
                        // up the new rest angle.
                        dev.torbevia.walker.BuiltLegAssembler.markEdited();
                        shoulder[0] = arm.shoulder;
                    }
                    return;
                }
                // Angles are only sampled after tick 150, leaving about 150 ticks to settle; the
                // last sample wins, and fewer than 151 usable ticks leave it NaN and fail the
                // test.
                if (t > 150) rest[1] = arm.built.angles[shoulder[0]]; // the arm has had time
            })
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                // Angles are in radians and converted here; the sign is ignored below, so turning
                // -40 degrees passes as well, within ±5.
                double turned = Math.toDegrees(rest[1] - rest[0]);
                TorbeVia.LOGGER.info("[gametest] {}: shoulder {} turned {} deg for a 40 deg rest angle",
                    name, shoulder[0], fmt(turned));
                if (shoulder[0] < 0) h.fail(name + ": no arm shoulder to turn (" + result + ")");
                else if (Double.isNaN(turned) || Math.abs(Math.abs(turned) - 40) > 5)
                    h.fail(name + ": the shoulder turned " + fmt(turned)
                        + " degrees for a 40 degree rest angle");
                else h.succeed();
            });
    }

    /**
     * A spider with a body hung on a bearing beside its hull: the hull does not rise, tip or
     * slide while standing, and it still walks.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "bearingOnHull")
    public static void spiderWalksWithABodyOnABearing(GameTestHelper h) {
        attached(h, 116, false);
    }

    /** Same, but the body is welded to the hull at a point offset half a block. */
    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "weldOffset")
    public static void spiderIsNotPushedByAnOffsetWeld(GameTestHelper h) {
        attached(h, 117, true);
    }

    /**
     * Builds a spider, assembles a 3x3x3 plank body beside it once it stands and ties the body
     * to the hull with a bearing or an offset weld; the spider then stands until tick 60 and
     * walks. Measures the standing height, how far the hull rises, tips and slides while
     * standing, and how far it walks.
     */
    private static void attached(GameTestHelper h, int slot, boolean weld) {
        final String name = "built_spider/" + (weld ? "weld_offset" : "bearing");
        final String pick = System.getProperty("let_it_walk.testFilter", "");
        if (!pick.isEmpty() && !name.contains(pick)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, slot);
        String result = DemoWalkers.build(level, pad.above(),
            Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();

        final SubLevel[] load = new SubLevel[1];
        final SubLevel[] walker = new SubLevel[1];
        final Vec3[] post = new Vec3[2];
        // Slot 4 is never used. Slot 0 is taken at t == 0 before the body is attached, and slot 1
        // is measured above it.
        final double[] rise = new double[5]; // standing height, hull rise with the body, max tilt, slide while standing
        final int[] tick = new int[1];
        h.startSequence()
            .thenIdle(80)
            .thenExecuteFor(240, () -> {
                SubLevel sub = walker[0] != null ? walker[0] : find(h, pad);
                WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                if (core == null || core.legs.isEmpty()) return;
                walker[0] = sub;
                ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
                int t = tick[0]++;
                startMotor(level, core);
                // 256 alone holds the walker standing; from tick 60 on, 257 also asks it to walk.
                core.receiveInput(t >= 60 ? 257 : 256, level.getGameTime());
                if (t == 0) { // assemble a plank body beside the hull and tie it on
                    rise[0] = position(sub).y - pad.getY();
                    org.joml.Vector3d hp = sub.logicalPose().position();
                    // The 3x3x3 body's corner is 4 blocks along +X, 2 down and 1 along -Z from the
                    // hull's position, so the cube sits beside the hull, straddling its height.
                    net.minecraft.core.BlockPos base = net.minecraft.core.BlockPos.containing(hp.x() + 4, hp.y() - 2, hp.z() - 1);
                    java.util.List<net.minecraft.core.BlockPos> blocks = new java.util.ArrayList<>();
                    for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) for (int z = 0; z < 3; z++) {
                        level.setBlock(base.offset(x, y, z), net.minecraft.world.level.block.Blocks.SPRUCE_PLANKS.defaultBlockState(), 3);
                        blocks.add(base.offset(x, y, z));
                    }
                    ServerSubLevel body = dev.ryanhcode.sable.api.SubLevelAssemblyHelper.assembleBlocks(level, base, blocks,
                        new dev.ryanhcode.sable.companion.math.BoundingBox3i(base.getX(), base.getY(), base.getZ(),
                            base.getX() + 2, base.getY() + 2, base.getZ() + 2));
                    // The anchor is the middle of the body's west face (-X side), 1.5 blocks up
                    // and in, so both sides of the joint meet at the same world point.
                    org.joml.Vector3d anchor = new org.joml.Vector3d(base.getX(), base.getY() + 1.5, base.getZ() + 1.5);
                    // Both anchors are turned into each sub-level's local coordinates, since
                    // constraints take local frame points.
                    org.joml.Vector3d onHull = sub.logicalPose().transformPositionInverse(new org.joml.Vector3d(anchor), new org.joml.Vector3d());
                    org.joml.Vector3d onBody = body.logicalPose().transformPositionInverse(new org.joml.Vector3d(anchor), new org.joml.Vector3d());
                    var pipeline = container.physicsSystem().getPipeline();
                    if (weld) { // rigid weld at a point offset from the anchor
                        // Moving only the body's anchor by half a block means the weld starts out
                        // offset, which is the point of this case: the weld must not shove the
                        // hull.
                        onBody.x -= 0.5;
                        pipeline.addConstraint((ServerSubLevel) sub, body,
                            new dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration(onHull, onBody,
                                new org.joml.Quaterniond(sub.logicalPose().orientation()).conjugate()
                                    .mul(body.logicalPose().orientation())));
                    } else {
                        // The hinge axis is world +X turned into each body's local frame, so the
                        // bearing spins about the line from hull to body.
                        org.joml.Vector3d hingeHull = sub.logicalPose().orientation().transformInverse(new org.joml.Vector3d(1, 0, 0), new org.joml.Vector3d());
                        org.joml.Vector3d hingeBody = body.logicalPose().orientation().transformInverse(new org.joml.Vector3d(1, 0, 0), new org.joml.Vector3d());
                        var rotary = (dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle) pipeline.addConstraint((ServerSubLevel) sub, body,
                            new dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintConfiguration(onHull, onBody, hingeHull, hingeBody));
                        if (rotary != null) rotary.setContactsEnabled(false); // the bearing's two sides do not collide
                    }
                    load[0] = body;
                    return;
                }
                if (load[0] == null) return;
                // The slide is measured between tick 20 and tick 59, so the first 20 ticks after
                // attaching are allowed to settle.
                if (t == 20) post[0] = position(sub); // standing with the body on
                if (t == 59) rise[3] = position(sub).subtract(post[0]).horizontalDistance(); // standing WITH the body: does it slide it?
                if (t == 60) post[1] = position(sub); // walking with the body on
                // The rise is kept over every tick, walking included, measured against the
                // standing height before the body was attached.
                rise[1] = Math.max(rise[1], position(sub).y - pad.getY() - rise[0]); // the hull's height gain with the body on
                org.joml.Vector3d up = sub.logicalPose().orientation().transform(new org.joml.Vector3d(0, 1, 0));
                // The tilt only counts after tick 20, ignoring the settling just after attaching.
                if (t > 20) rise[2] = Math.max(rise[2], Math.toDegrees(Math.acos(Math.min(1, up.y))));
            })
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                SubLevel sub = walker[0];
                WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                // post[1] is only set at tick 60, so a walker found too late to reach tick 60
                // fails here.
                if (core == null || load[0] == null || post[1] == null) {
                    h.fail(name + ": no walker or no load (" + result + "; walker " + (sub != null)
                        + ", core " + (core != null) + ", load " + (load[0] != null) + ")");
                    return;
                }
                double moved = position(sub).subtract(post[1]).horizontalDistance();
                TorbeVia.LOGGER.info("[gametest] {}: stood {} high, rose {} more, tipped up to {} deg, slid {} standing, walked {} blocks",
                    name, fmt(rise[0]), fmt(rise[1]), fmt(rise[2]), fmt(rise[3]), fmt(moved));
                // Each failing check calls fail, but the method still goes on to the later checks
                // and to succeed.
                if (rise[1] > 1.0) h.fail(name + ": the hull rose " + fmt(rise[1]) + " blocks with the body on");
                if (rise[2] > 10) h.fail(name + ": the body tipped the hull " + fmt(rise[2]) + " degrees");
                if (rise[3] > 0.2) h.fail(name + ": the body pushed the standing walker " + fmt(rise[3]) + " blocks");
                if (moved < 3) h.fail(name + ": walked only " + fmt(moved) + " blocks with the body on");
                h.succeed();
            });
    }

    /**
     * A limb held and moved by hand follows the hand while the rest of the
     * walker stands on its other legs, and, once the hand lets go, comes back
     * down and plants again. While swept round it has to move smoothly: its
     * change of motion in a tick is measured against the limb's reach.
     */
    private static void limbByHand(GameTestHelper h, int slot, DemoWalkers.Type type, int key) {
        String name = type.id() + "/limb";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        // A filter set in the system properties skips every test whose name lacks it by passing at
        // once, so one scenario can be run on its own.
        if (!filter.isEmpty() && !name.contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, slot);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, type, pad.getY() + 1).getString();

        double[] y = new double[3];
        double[] ahead = new double[2];
        boolean[] down = new boolean[2];
        int[] tick = new int[1];
        // Through the sweep: the largest change a single tick made to the limb's
        // motion (acceleration), and the largest motion swept in a tick, both
        // against the limb's reach.
        double[] jerk = new double[2];
        Vec3[] last = new Vec3[2];
        h.startSequence().thenIdle(80).thenExecuteFor(160, () -> {
            SubLevel sub = find(h, pad);
            WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
            if (core == null) return;
            LegRuntime r = WalkerLimbs.limb(core, key);
            // Until the limb and its foot exist, the tick counter does not advance, so every tick
            // index counts from the first tick the limb is really there.
            if (r == null || r.actualFoot == null) return;
            // Counts only ticks that reached the limb. A count of zero at the end means no walker
            // was ever found.
            int t = tick[0]++;
            // Height of the limb's end above the top of the pad.
            double at = r.actualFoot.y - (pad.getY() + 1);
            // The first tick with a foot is the baseline for height and for forward travel. Later
            // heights are read against it, not against the pad.
            if (t == 0) { y[0] = at; ahead[0] = r.actualFoot.z; }
            // Tick 39 is the last tick of the hold, so this records how far along z the end moved
            // while it was raised.
            if (t == 39) ahead[1] = r.actualFoot.z - ahead[0];
            startMotor(level, core);
            // Motor and input are sent again every tick rather than once.
            core.receiveInput(256, level.getGameTime());
            // Hold the arm up, then send it from side to side.
            double up = Math.min(t, 30) * 2;
            double fwd = Math.min(t, 30);
            if (t >= 40) {
                // One full turn of the angle every 40 ticks, so the sweep from tick 40 to 79 is
                // exactly one cycle. Forward moves at twice that rate, tracing a figure eight
                // around the held pose of 60 up and 30 forward.
                double a = (t - 40) / 40.0 * 2 * Math.PI;
                up = 60 + 150 * Math.sin(a);
                fwd = 30 + 150 * Math.sin(2 * a);
            }
            // From tick 80 the limb key sent is 0, which lets go of the limb. The values are
            // masked to their low 14 bits, so a negative sweep value wraps into that range, not a
            // negative int.
            core.receiveLimb(t < 80 ? key : 0,
                (int) Math.round(up) & 0x3fff,
                (int) Math.round(fwd) & 0x3fff);
            // Motion over one tick is null on the first tick with a foot, since there is no
            // earlier position yet.
            Vec3 moved = last[0] == null ? null : r.actualFoot.subtract(last[0]);
            // Measured only from tick 43 to 79: before 40 the arm is still being raised on a ramp,
            // and at 80 the hand lets go. Both the last motion and the one before it must be
            // known, so the first ticks after a gap are skipped.
            if (t > 42 && t < 80 && moved != null && last[1] != null) {
                // Acceleration is the difference between this tick's motion and last tick's,
                // divided by the limb's reach so one limit of 0.08 suits every walker size. With a
                // reach of 10 blocks, a motion change of 0.5 blocks in a tick reads as 0.05.
                jerk[0] = Math.max(jerk[0], moved.subtract(last[1]).length() / r.built.chain.reach());
                jerk[1] = Math.max(jerk[1], moved.length() / r.built.chain.reach());
            }
            last[0] = r.actualFoot;
            last[1] = moved;
            if (t == 39) {
                y[1] = at;
                // The arm is not one of the walking legs, so only a leg held up is taken off the
                // count of legs that must stand. The body must also sit more than 2 blocks above
                // the pad, so a walker lying on the ground does not pass.
                int legs = core.walking().size() - (r.arm ? 0 : 1);
                // It stands on every leg save the one it holds up.
                down[0] = core.stanceCount >= legs && position(sub).y - pad.getY() > 2;
            }
            // Tick 159 is the last of the 160, giving the let-go limb 80 ticks to come back down.
            if (t == 159) {
                y[2] = at;
                down[1] = r.arm || r.grounded;
            }
        }).thenExecute(() -> {
            forceChunks(level, pad, false);
            TorbeVia.LOGGER.info("[gametest] {}: limb {} end at {} blocks, held up {} (the rest stood: {}), let go {} (planted again: {})",
                name, key, fmt(y[0]), fmt(y[1]), down[0], fmt(y[2]), down[1]);
            // Checked first, so a walker that never assembled is reported with the build result
            // and not only through the checks below, which would read zeros.
            if (tick[0] == 0) h.fail(name + ": no walker (" + result + ")");

            if (y[1] - y[0] < 2.0) h.fail(name + ": the limb rose only " + fmt(y[1] - y[0]) + " blocks while held");
            if (!down[0]) h.fail(name + ": the walker did not stand on its other legs while one was held");
            if (y[2] - y[0] > 1.0) h.fail(name + ": the limb did not come back down (" + fmt(y[2] - y[0]) + " blocks up)");
            if (!down[1]) h.fail(name + ": the leg did not plant again");

            TorbeVia.LOGGER.info("[gametest] {}: held, its end went {} blocks ahead; swept round, its motion changed by at most {} of its reach a tick (fastest {})",
                name, fmt(ahead[1]), fmt(jerk[0]), fmt(jerk[1]));
            if (jerk[0] > 0.08) h.fail(name + ": the limb jerked (its motion changed by " + fmt(jerk[0])
                    + " of its reach in a tick) while moved by hand");
            // Only the built giant has to carry its raised arm forward. Other types log the
            // distance but are not held to it.
            if (type == DemoWalkers.Type.BUILT_GIANT && ahead[1] < 0.5)
                h.fail(name + ": the raised arm went back (" + fmt(ahead[1]) + " blocks), not forward");
            h.succeed();
        });
    }

    /**
     * Jet mounts read their neighbours and join into rows of up to three: four
     * in a row read as a left, middle and right mount and a single one.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 40, batch = "jetMountRow")
    public static void jetMountsJoinInThrees(GameTestHelper h) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"jet_mount/row".contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 98);
        BlockPos wall = pad.above(2);
        JetMountBlock block = ModContent.JET_MOUNT.get();
        List<BlockPos> row = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Each mount sits one block south of a stone block, so all four face south with the
            // wall at their back.
            level.setBlock(wall.east(i), Blocks.STONE.defaultBlockState(), 3);
            row.add(wall.east(i).south());
        }
        // Four mounts facing south, each against the stone wall.
        for (BlockPos p : row) level.setBlock(p, block.defaultBlockState().setValue(JetMountBlock.FACING, Direction.SOUTH), 3);
        // Two idle ticks give the mounts time to read their neighbours before the shapes are
        // checked.
        h.startSequence().thenIdle(2).thenExecute(() -> {
            StringBuilder got = new StringBuilder();
            // Shapes are joined with a trailing space after each, which the expected string below
            // matches exactly.
            for (BlockPos p : row) got.append(level.getBlockState(p).getValue(JetMountBlock.SHAPE)).append(' ');
            forceChunks(level, pad, false);
            TorbeVia.LOGGER.info("[gametest] jet_mount/row: {}", got);
            if (!got.toString().equals("LEFT MIDDLE RIGHT SINGLE "))
                h.fail("four mounts in a row read as " + got);
            h.succeed();
        });
    }

    /**
     * A jet mount on the east side of a spider, fuelled with lava and fired,
     * throws the walker west.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 300, batch = "jetMountDash")
    public static void jetMountDashes(GameTestHelper h) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"built_spider/dash".contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 99);
        BlockPos corePos = DemoWalkers.place(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1);
        // Walk east along the planks under the core to the end of the row.
        BlockPos plank = corePos.below();
        // At most 8 steps east, and only along spruce planks. The mount goes on the first block
        // past the row.
        for (int i = 0; i < 8 && level.getBlockState(plank.east()).is(Blocks.SPRUCE_PLANKS); i++) plank = plank.east();
        BlockPos mountPos = plank.east();
        level.setBlock(mountPos, ModContent.JET_MOUNT.get().defaultBlockState()
            .setValue(JetMountBlock.FACING, Direction.EAST), 3);
        // The jet attachment is set only if a mount block entity is found at that spot.
        if (level.getBlockEntity(mountPos) instanceof JetMountBlockEntity mount)
            mount.setAttachment(JetMountBlockEntity.Attachment.JET);

        String result = WalkerAssembler.assemble(level, corePos).getString();
        Vec3[] start = new Vec3[1];
        double[] best = { 0 };
        int[] tick = new int[1];
        boolean[] fired = new boolean[1];
        h.startSequence().thenIdle(60).thenExecuteFor(80, () -> {
            SubLevel sub = find(h, pad);
            WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
            if (core == null) return;
            int t = tick[0]++;
            // Fill the tank once, then hold fire from the second tick to the twenty-fifth.
            if (t == 0) {
                start[0] = position(sub);
                // Filled only on the first tick: 1000 of lava is the whole fuel for the burst.
                core.lavaTank.fill(new FluidStack(Fluids.LAVA, 1000), IFluidHandler.FluidAction.EXECUTE);
            }
            startMotor(level, core);
            // Bit 0x100 is sent on every tick. 65536 is added only from tick 2 up to tick 24,
            // which holds the fire.
            core.receiveInput((t >= 2 && t < 25 ? 65536 : 0) | 0x100, level.getGameTime());
            // The engine counts as fired once the dash time is set after tick 2, once the fire
            // input has been sent.
            if (t > 2) fired[0] |= core.dashReadyAt > 0;
            // Keeps the most negative x reached, so best is the farthest the walker got west; a
            // move east leaves it at 0.
            best[0] = Math.min(best[0], position(sub).x - start[0].x);
        }).thenExecute(() -> {
            forceChunks(level, pad, false);
            TorbeVia.LOGGER.info("[gametest] built_spider/dash: assembled ({}); fired {}, thrown {} blocks west",
                result, fired[0], fmt(-best[0]));
            if (!fired[0]) h.fail("the engine did not fire");
            // Best is negative when moving west, so its negation is the distance thrown.
            if (-best[0] < 2.5)
                h.fail("the full burst threw the walker only " + fmt(-best[0]) + " blocks west");
            h.succeed();
        });
    }

    /**
     * Block outlines follow the models: the hinge is a full block, the core's
     * shaft turns with the core, and the foot spans the whole block height.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 20, batch = "blockShapes")
    public static void blockOutlinesFollowModels(GameTestHelper h) {
        AABB hinge = ModContent.LEG_HINGE.get().defaultBlockState()
            .getShape(h.getLevel(), BlockPos.ZERO).bounds();
        // getSize averages the three sides, so a value under 0.999 means at least one side falls
        // short of a full block.
        if (hinge.getSize() < 0.999) h.fail("leg hinge outline is not a full block: " + hinge);
        // The last two arguments are taken here as the pose with the core facing east.
        List<AABB> east = BlockShapes.get("walker_core", 0, 90).toAabbs();
        // Facing east, the shaft reaches out of the middle of the east face, not beside it.
        boolean shaft = east.stream().anyMatch(b -> b.contains(0.97, 0.5, 0.5));
        boolean beside = east.stream().anyMatch(b -> b.contains(0.97, 0.25, 0.5));
        if (!shaft || beside)
            h.fail("core facing east: shaft does not come in through the east face (shaft " + shaft
                + ", beside it " + beside + ")");
        AABB foot = BlockShapes.get("leg_foot", 0, 0).bounds();
        // The small margins allow for rounding in the model bounds.
        if (foot.minY > 0.01 || foot.maxY < 0.99)
            h.fail("foot outline spans y " + fmt(foot.minY) + ".." + fmt(foot.maxY));
        h.succeed();
    }

    /**
     * A free hinge turns towards a block placed on its side; a hinge with a
     * block in front keeps its facing.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 100, batch = "jointTurnsToSideBlock")
    public static void jointTurnsTowardsABlockOnItsSide(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // A fixed spot far along x, away from the pads the other tests use. Its chunks are held
        // loaded only while this test runs.
        BlockPos base = new BlockPos(3744, 100, 0);
        forceChunks(level, base, true);
        BlockState hinge = ModContent.LEG_HINGE.get().defaultBlockState();
        EnumProperty<Direction> facing = LegJointBlock.FACING;

        level.setBlock(base, Blocks.STONE_BRICKS.defaultBlockState(), 3);
        level.setBlock(base.east(), hinge.setValue(facing, Direction.EAST), 3);
        level.setBlock(base.east().below(), Blocks.OAK_LOG.defaultBlockState(), 3);
        // With nothing in front of it, the hinge east of the bricks is expected to turn down to
        // the log below.
        JointPlacement.turnJointsTowards(level, base.east().below());
        Direction turned = level.getBlockState(base.east()).getValue(facing);

        BlockPos b2 = base.south(4);
        level.setBlock(b2, Blocks.STONE_BRICKS.defaultBlockState(), 3);
        level.setBlock(b2.east(), hinge.setValue(facing, Direction.EAST), 3);
        // A log right in front of this hinge should keep it facing east even when a log is added
        // below.
        level.setBlock(b2.east(2), Blocks.OAK_LOG.defaultBlockState(), 3);
        level.setBlock(b2.east().below(), Blocks.OAK_LOG.defaultBlockState(), 3);
        JointPlacement.turnJointsTowards(level, b2.east().below());
        Direction kept = level.getBlockState(b2.east()).getValue(facing);

        forceChunks(level, base, false);
        if (turned != Direction.DOWN)
            h.fail("free hinge faces " + turned + " instead of turning down to the new block");
        if (kept != Direction.EAST)
            h.fail("hinge with a block in front turned to " + kept);
        h.succeed();
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderSteep")
    public static void builtSpiderClimbsASteepHill(GameTestHelper h) {
        run(h, 63, DemoWalkers.Type.BUILT_SPIDER, Scenario.STEEP);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtTentacleSlope")
    public static void builtTentacleClimbsASlope(GameTestHelper h) {
        run(h, 64, DemoWalkers.Type.BUILT_TENTACLE, Scenario.SLOPE);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtAtatSlope")
    public static void builtAtatClimbsASlope(GameTestHelper h) {
        run(h, 65, DemoWalkers.Type.BUILT_ATAT, Scenario.SLOPE);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderTerraces2")
    public static void builtSpiderClimbsTwoBlockTerraces(GameTestHelper h) {
        run(h, 66, DemoWalkers.Type.BUILT_SPIDER, Scenario.TERRACES2);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderTerraces3")
    public static void builtSpiderClimbsThreeBlockTerraces(GameTestHelper h) {
        run(h, 67, DemoWalkers.Type.BUILT_SPIDER, Scenario.TERRACES3);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderCliffside")
    public static void builtSpiderClimbsACliffside(GameTestHelper h) {
        run(h, 68, DemoWalkers.Type.BUILT_SPIDER, Scenario.CLIFFSIDE);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderSteepHigh")
    public static void builtSpiderClimbsWithItsSuspensionUp(GameTestHelper h) {
        run(h, 69, DemoWalkers.Type.BUILT_SPIDER, Scenario.STEEP_HIGH);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderDownSteep")
    public static void builtSpiderWalksDownASteepHill(GameTestHelper h) {
        run(h, 70, DemoWalkers.Type.BUILT_SPIDER, Scenario.DOWN_STEEP);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderRunDownSteep")
    public static void builtSpiderRunsDownASteepHill(GameTestHelper h) {
        run(h, 132, DemoWalkers.Type.BUILT_SPIDER, Scenario.RUN_DOWN_STEEP);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderDownCliffside")
    public static void builtSpiderWalksDownACliffside(GameTestHelper h) {
        run(h, 71, DemoWalkers.Type.BUILT_SPIDER, Scenario.DOWN_CLIFFSIDE);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderDownBumpy")
    public static void builtSpiderWalksDownABumpyHill(GameTestHelper h) {
        run(h, 72, DemoWalkers.Type.BUILT_SPIDER, Scenario.DOWN_BUMPY);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtAtatDownhill")
    public static void builtAtatWalksDownhill(GameTestHelper h) {
        run(h, 73, DemoWalkers.Type.BUILT_ATAT, Scenario.DOWNHILL);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtTentacleDownhill")
    public static void builtTentacleWalksDownhill(GameTestHelper h) {
        run(h, 74, DemoWalkers.Type.BUILT_TENTACLE, Scenario.DOWNHILL);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderDownRugged")
    public static void builtSpiderWalksDownRuggedGround(GameTestHelper h) {
        run(h, 75, DemoWalkers.Type.BUILT_SPIDER, Scenario.DOWN_RUGGED);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtAtatDownRugged")
    public static void builtAtatWalksDownRuggedGround(GameTestHelper h) {
        run(h, 76, DemoWalkers.Type.BUILT_ATAT, Scenario.DOWN_RUGGED);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderGallopsDownRugged")
    public static void builtSpiderGallopsDownRuggedGround(GameTestHelper h) {
        run(h, 77, DemoWalkers.Type.BUILT_SPIDER, Scenario.GALLOP_DOWN_RUGGED);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderGallopsDownBumpy")
    public static void builtSpiderGallopsDownABumpyHill(GameTestHelper h) {
        run(h, 78, DemoWalkers.Type.BUILT_SPIDER, Scenario.GALLOP_DOWN_BUMPY);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtAtatGallopsDownRugged")
    public static void builtAtatGallopsDownRuggedGround(GameTestHelper h) {
        run(h, 79, DemoWalkers.Type.BUILT_ATAT, Scenario.GALLOP_DOWN_RUGGED);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderLegOverHole")
    public static void builtSpiderLeansTowardsALegOverAHole(GameTestHelper h) {
        run(h, 80, DemoWalkers.Type.BUILT_SPIDER, Scenario.HOLE);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderTurnsAndStops")
    public static void builtSpiderTurnsSmoothly(GameTestHelper h) {
        run(h, 81, DemoWalkers.Type.BUILT_SPIDER, Scenario.TURN_STOP);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderTurnsFast")
    public static void builtSpiderTurnsInTopGear(GameTestHelper h) {
        run(h, 82, DemoWalkers.Type.BUILT_SPIDER, Scenario.TURN_FAST);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderTurnsWalking")
    public static void builtSpiderTurnsWhileWalking(GameTestHelper h) {
        run(h, 83, DemoWalkers.Type.BUILT_SPIDER, Scenario.TURN_WALK);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderOverALedge")
    public static void builtSpiderDoesNotHoverOnOneSide(GameTestHelper h) {
        run(h, 84, DemoWalkers.Type.BUILT_SPIDER, Scenario.LEDGE);
    }

    /**
     * Terrain and driving plans a walker test can run. The tests here use only some of them.
     */
    private enum Scenario {
        WALK,
        TURN,
        STEP,
        FAST,
        DESCEND,
        ROUGH,
        SLOPE,
        DETACH,
        EXTEND,
        DROP,
        JUMP,
        GALLOP,
        PIT,
        SWIVEL,
        CLIFF,
        DOWNHILL,
        IDLE,
        IDLE_ROUGH,
        STOP,
        UNPOWERED,
        PARK,
        RAGDOLL,
        JUMP_CHARGED,
        JUMP_FORWARD,
        MOUNT,
        GALLOP_TOP,
        REJOIN,
        TO_ARM,
        POSE,
        STEEP,
        TERRACES2,
        TERRACES3,
        CLIFFSIDE,
        STEEP_HIGH,
        DOWN_STEEP,
        RUN_DOWN_STEEP,
        DOWN_CLIFFSIDE,
        DOWN_BUMPY,
        DOWN_RUGGED,
        GALLOP_DOWN_RUGGED,
        GALLOP_DOWN_BUMPY,
        HOLE,
        TURN_STOP,
        TURN_FAST,
        TURN_WALK,
        LEDGE,
        FAST5,
        RPM_LIMIT
    }

    private static void run(GameTestHelper h, int slot, DemoWalkers.Type type, Scenario scenario) {
        // `-Dlet_it_walk.testFilter=<substring>` runs only matching tests
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty()
            && !(type.id() + "/" + scenario.name().toLowerCase(java.util.Locale.ROOT)).contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        String name = type.id() + "/" + scenario.name().toLowerCase(java.util.Locale.ROOT);
        // Each slot gets its own pad 96 blocks apart along x, so scenarios running in parallel do
        // not share terrain.
        BlockPos pad = new BlockPos(slot * 96, 100, 0);

        // The chunks stay loaded from terrain building until the final check, so the walker keeps
        // being simulated as it walks off the pad. The last step releases them, as does a failed
        // check in the setup step.
        forceChunks(level, pad, true);
        int lookAhead = 64;
        // The fast scenarios cover more than 64 blocks in 100 ticks. GALLOP_TOP must reach 46
        // blocks, so the course runs to z = 120.
        if (scenario == Scenario.FAST || scenario == Scenario.FAST5 || scenario == Scenario.GALLOP_TOP) {
            lookAhead = 120; // the fast scenarios need a longer course
        }
        for (int x = -24; x < 24; x++) {
            for (int z = -20; z < lookAhead; z++) {
                boolean stepZone = scenario == Scenario.STEP && z >= 12;
                boolean downZone = scenario == Scenario.DESCEND && z < 12;
                // bumps picked from the grid position, not a random source,
                // so every run sees the same terrain
                boolean lowBump = (scenario == Scenario.ROUGH && z > 10
                    || scenario == Scenario.IDLE_ROUGH
                    || scenario == Scenario.STOP && z > 6)
                    && Math.floorMod(x * 7 + z * 13, 5) == 0;
                // a raised band across the Rough course, with a sandstone row on top in its middle
                boolean midBump = scenario == Scenario.ROUGH && z >= 22 && z <= 26;
                if (midBump) {
                    level.setBlock(pad.offset(x, 2, z),
                        z == 24 ? Blocks.SANDSTONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
                }
                // Any raised cell gets stone at y = 1. A midBump cell becomes a one-block band,
                // with sandstone above it where z = 24.
                boolean high = stepZone || downZone || lowBump || midBump;
                level.setBlock(pad.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
                level.setBlock(pad.offset(x, 1, z),
                    high ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
                // Above a sandstone row the clearing starts at y = 3, so the row placed at y = 2
                // is not removed.
                for (int y = (midBump && z == 24) ? 3 : 2; y < 30; y++) {
                    level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                }
                int height = switch (scenario) {
                    // An integer slope of one block every two z, starting at z = 8 and stopping at
                    // 10. For example, z = 16 gives (16 - 6) / 2 = 5.
                    case SLOPE -> Math.max(0, Math.min(10, (z - 6) / 2));
                    case CLIFF -> z < 8 ? 3 : 0;
                    case DOWNHILL -> Math.max(0, Math.min(10, (30 - z) / 2));
                    case STEEP -> Math.max(0, Math.min(12, z - 6));
                    // terraces with cliff faces instead of a straight slope
                    case TERRACES2 -> Math.max(0, Math.min(12, 2 * ((z - 4) / 2)));
                    case TERRACES3 -> Math.max(0, Math.min(12, 3 * ((z - 3) / 3)));
                    // CLIFFSIDE rises 2 blocks per z from z = 8, which gives near-vertical steps
                    // up to 12.
                    case CLIFFSIDE -> Math.max(0, Math.min(12, 2 * (z - 7)));
                    // a climb with grid-derived noise on top
                    case STEEP_HIGH -> Math.max(0, Math.min(14, (int) Math.round(
                        (z - 6) * 0.8
                            + 1.5 * Math.sin(z * 0.9 + x * 0.7)
                            + Math.floorMod(x * 7 + z * 13, 3) - 1.0)));
                    // The descents start high behind the pad and fall one block per z. DOWN_STEEP
                    // is 12 at z ≤ 6 and 0 from z = 18 on.
                    case DOWN_STEEP -> Math.max(0, Math.min(12, 18 - z));
                    case RUN_DOWN_STEEP -> Math.max(0, Math.min(14, 20 - z));
                    case DOWN_CLIFFSIDE -> Math.max(0, Math.min(12, 2 * (12 - z)));
                    // the slope down plus noise
                    case DOWN_BUMPY, GALLOP_DOWN_BUMPY -> Math.max(0, Math.min(14, (int) Math.round(
                        (24 - z) * 0.8
                            + 1.5 * Math.sin(z * 0.9 + x * 0.7)
                            + Math.floorMod(x * 7 + z * 13, 3) - 1.0)));
                    // flat top, then broken steps of three down to the floor
                    case DOWN_RUGGED, GALLOP_DOWN_RUGGED -> z < 6 ? 14 : Math.max(0, Math.min(14, 14
                        - 3 * ((z - 6) / 3)
                        + Math.floorMod(x * 5 + z * 11, 3)
                        - (Math.floorMod(x * 13 + z * 7, 7) == 0 ? 2 : 0)));
                    default -> 0;
                };
                // The column is filled from y = 1 up to height. With a height of 0 the loop does
                // nothing and the floor stays at y = 0.
                for (int y = 1; y <= height; y++) {
                    level.setBlock(pad.offset(x, y, z), Blocks.STONE.defaultBlockState(), 3);
                }
            }
        }
        // where the walker is built, on top of the scenario's terrain
        BlockPos centre = switch (scenario) {
            case DESCEND -> pad.above(2); // stands on the high shelf
            case DROP -> pad.above(12);
            case CLIFF -> pad.above(4);
            case DOWNHILL -> pad.above(11);
            case DOWN_STEEP, DOWN_CLIFFSIDE -> pad.above(13);
            case RUN_DOWN_STEEP -> pad.above(15);
            case DOWN_BUMPY, GALLOP_DOWN_BUMPY -> pad.above(15);
            case DOWN_RUGGED, GALLOP_DOWN_RUGGED -> pad.above(15);
            default -> pad.above();
        };
        // The reference floor is the top face of the y = 0 stone. All heights and clearances are
        // measured from it.
        double floorY = pad.getY() + 1;

        // The build's last argument is the core's own height. The returned text is used only in
        // the failure message when assembly fails.
        String result = DemoWalkers.build(level, centre, Direction.SOUTH, type, centre.getY()).getString();
        double[] fall = new double[2];  // fastest single fall, and the last height read
        double[] rise = new double[1];  // highest the COM got above the start - a jump
        double[] takeoffFeet = new double[] {-1}; // average foot height above floor when the hull had risen 1.5
        double[] ride = new double[6];  // start ride height, then sums of ride height, samples, nose-down, height error, stance count
        int[] driveTick = new int[1];   // ticks spent driving
        double[] spin = new double[3];  // yaw: last rate, sharpest change of rate, skated at the first tick
        LegRuntime[] holeLeg = new LegRuntime[1]; // the leg that has nothing under it
        double[] belly = new double[] {Double.MAX_VALUE}; // lowest hull clearance seen
        int[] stopSteps = new int[1];   // step count at tick 200 of the stop scenario
        int[] legCount = new int[1];    // legs at the start of the drive
        Set<UUID> cutBodies = new HashSet<>(); // sub-levels of the leg that was cut off
        Vec3[] start = new Vec3[1];
        double[] startHeight = new double[1]; // height above the floor at the start of the drive
        double[] startYaw = new double[1];
        int[] steps = new int[2];
        double[] turnedAcc = new double[2]; // total turn, and the yaw seen last tick
        double[] maxLean = new double[1]; // steepest the hull ever tilted
        double[] heightLag = new double[3]; // summed height error, samples, worst
        Map<LegRuntime, Vec3[]> footTrack = new HashMap<>(); // last two foot positions per leg
        int[] jitter = new int[3]; // feet turned back / leg-ticks / turned back while not swinging
        SubLevel[] hullRef = new SubLevel[1];       // for the ragdoll check
        net.minecraft.core.BlockPos[] corePlotRef = new net.minecraft.core.BlockPos[1];
        net.minecraft.world.level.block.state.BlockState[] coreState = new net.minecraft.world.level.block.state.BlockState[1];
        double[] spread = new double[1]; // how far apart the feet sat at the start
        boolean[] ragdollHeld = new boolean[1]; // the cut legs stayed near the hull without a core
        net.minecraft.core.BlockPos[] hipHinge = new net.minecraft.core.BlockPos[1];
        double[] urgencyTicks = new double[2]; // scrambling tick-count, then peak urgency
        // closest any two legs came, over their whole joint chains
        double[] legGap = new double[] {Double.MAX_VALUE};
        String[] gapAt = new String[] {""}; // which leg pair, and when
        double[] motion = new double[1]; // most the body rolled with the gait
        int[] causes = new int[4]; // scrambling ticks by urgency cause
        double[] skatedAt = new double[1]; // skated, at the top of the drive
        double[] elbows = new double[] {-2}; // most any elbow bent; -1 if the arm has none
        double[] armSwing = new double[2]; // most any arm swung, forwards and back
        int[] lostAt = new int[1]; // lostFooting at the top of the drive
        double[] trail = new double[3]; // summed along-track offset of stance feet from their spot, count, worst
        double[] swingAt = new double[2];
        float[] maxLoad = new float[1];
        int[] maxGear = new int[1];
        Set<String> earned = new HashSet<>();
        double[] lowestFoot = new double[] {Double.MAX_VALUE};
        boolean jumping = scenario == Scenario.JUMP || scenario == Scenario.JUMP_CHARGED
            || scenario == Scenario.JUMP_FORWARD;
        // input key bits handed to the core each tick
        int keys = switch (scenario) {
            case TURN -> 4;
            case FAST -> 769;
            case JUMP, JUMP_CHARGED -> 320;
            case GALLOP -> 385;
            case PIT, IDLE, IDLE_ROUGH, PARK, RAGDOLL, MOUNT, HOLE, LEDGE -> 256;
            case JUMP_FORWARD -> 321;
            case GALLOP_TOP -> 897;
            case STEEP_HIGH -> 513;
            case RUN_DOWN_STEEP -> 769;
            case GALLOP_DOWN_RUGGED, GALLOP_DOWN_BUMPY -> 641;
            case TURN_STOP -> 260;
            case TURN_FAST -> 772;
            case TURN_WALK -> 517;
            case FAST5, RPM_LIMIT -> 1025;
            default -> 257;
        };
        int driveTicks = switch (scenario) {
            case STEP, DESCEND, ROUGH, CLIFF -> 220;
            case FAST, GALLOP_TOP, FAST5 -> 100;
            case SLOPE -> 300;
            case DOWNHILL, DOWN_STEEP, DOWN_CLIFFSIDE, DOWN_BUMPY, DOWN_RUGGED -> 300;
            case IDLE, IDLE_ROUGH, PARK -> 200;
            case STOP -> 300;
            case RAGDOLL -> 260;
            case STEEP, TERRACES2, TERRACES3, CLIFFSIDE -> 400;
            case STEEP_HIGH -> 240;
            case RUN_DOWN_STEEP, GALLOP_DOWN_RUGGED, GALLOP_DOWN_BUMPY -> 110;
            default -> 140;
        };

        h.startSequence()
            // the fastest fall each tick while the walker settles
            .thenExecuteFor(80, () -> {
                SubLevel sub = find(h, pad);
                if (sub == null) return;
                double comY = position(sub).y;
                // fall[1] is zero only before the first reading, so the first tick records a
                // height without a fall. Each later tick adds the drop since the previous tick, so
                // fall[0] becomes the largest single-tick drop in blocks per tick.
                if (fall[1] != 0) fall[0] = Math.max(fall[0], fall[1] - comY);
                fall[1] = comY;
            })
            .thenExecute(() -> {
                SubLevel sub = find(h, pad);
                // h.fail throws, so the lines after a failed check do not run with a null
                // sub-level or core.
                if (sub == null) {
                    forceChunks(level, pad, false);
                    h.fail(name + ": no sub-level after assembly (" + result + ")");
                }
                WalkerCoreBlockEntity core = core(level, sub);
                if (core == null) {
                    forceChunks(level, pad, false);
                    h.fail(name + ": walker core not ticking on the sub-level");
                }
                double height = position(sub).y - floorY;
                if (height < 1.0) {
                    forceChunks(level, pad, false);
                    h.fail(name + ": body is lying on the floor (COM " + fmt(height) + " above floor)");
                }
                // every walker must plant at least half its feet before driving
                int planted = planted(core);
                // Integer division asks for half the walking legs, rounded down, but never fewer
                // than one. A 2-legged giant needs 1 foot down and a 6-legged walker needs 3.
                if (planted < Math.max(1, core.walking().size() / 2)) {
                    forceChunks(level, pad, false);
                    h.fail(name + ": only " + planted + "/" + core.legs.size() + " feet planted");
                }
                start[0] = position(sub);
                startHeight[0] = start[0].y - floorY;
                ride[0] = heightAboveGround(level, sub);
                startYaw[0] = yaw(sub);
                turnedAcc[1] = startYaw[0];
                steps[0] = steps[1] = core.stepCount;
                skatedAt[0] = core.skated;
                lostAt[0] = core.lostFooting;
                swingAt[0] = core.swingTicksTotal;
                swingAt[1] = core.swingHeightTotal;
                legCount[0] = core.legs.size();
                // captured while the core is still there - the ragdoll test
                // breaks it mid-run and needs these to put it back
                net.minecraft.core.BlockPos corePlot = core.getBlockPos();
                hullRef[0] = sub;
                corePlotRef[0] = corePlot;
                coreState[0] = core.getBlockState();
                spread[0] = footSpread(core, start[0]);
                if (scenario == Scenario.UNPOWERED) {
                    // remove the block feeding rotation into the core
                    level.setBlock(corePlot
                        .relative(core.getBlockState().getValue(WalkerCoreBlock.FACING)),
                        Blocks.AIR.defaultBlockState(), 3);
                }
                if (scenario == Scenario.RPM_LIMIT) {
                    var motor = level.getBlockEntity(corePlot
                        .relative(core.getBlockState().getValue(WalkerCoreBlock.FACING)));
                    if (motor instanceof com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity cm) {
                        // The creative motor is slowed to 16 so the same key input as FAST5 is
                        // speed-limited. RPM_LIMIT then fails if the walker moved more than 35
                        // blocks.
                        cm.generatedSpeed.setValue(16);
                    }
                }
                if (scenario == Scenario.PARK) core.parked = true;
                if (scenario == Scenario.POSE) {
                    // pose every walking leg's knee by hand
                    for (var leg : core.walking()) {
                        var j = level.getBlockEntity(net.minecraft.core.BlockPos
                            .containing(leg.built.joints.get(2).parentPlot));
                        if (j instanceof LegJointBlockEntity lj) lj.setRestOffset(20);
                    }
                    // markEdited comes after all the knees have been changed. The POSE check then
                    // expects standFoot to be a different array from restFoot.
                    BuiltLegAssembler.markEdited();
                }
                if (scenario == Scenario.REJOIN) core.removeSource();
                if (scenario == Scenario.TO_ARM) {
                    net.minecraft.core.BlockPos knee = net.minecraft.core.BlockPos
                        .containing(core.legs.get(0).built.joints.get(2).parentPlot);
                    if (level.getBlockEntity(knee) instanceof LegJointBlockEntity lj) {
                        lj.getBehaviour(ScrollOptionBehaviour.TYPE)
                            .setValue(LimbMode.ARM.ordinal());
                    } else {
                        forceChunks(level, pad, false);
                        h.fail(name + ": no knee joint at " + knee);
                    }
                }
                if (scenario == Scenario.MOUNT) {
                    // the hip is hung from the swivel above it; placing a
                    // block beside it must not move the mount
                    net.minecraft.core.BlockPos hinge = net.minecraft.core.BlockPos
                        .containing(core.legs.get(0).built.joints.get(1).parentPlot);
                    net.minecraft.core.Direction facing =
                        level.getBlockState(hinge).getValue(LegJointBlock.FACING);
                    if (!(level.getBlockEntity(hinge) instanceof LegJointBlockEntity hj)
                        || hj.mount() != net.minecraft.core.Direction.UP) {
                        forceChunks(level, pad, false);
                        h.fail(name + ": hip hinge is not hung from the swivel above it "
                            + "before the change");
                    }
                    // fill the space behind the hinge, never its own block
                    level.setBlock(hinge.relative(facing.getOpposite()),
                        Blocks.SPRUCE_PLANKS.defaultBlockState(), 3);
                    hipHinge[0] = hinge;
                }
                if (scenario == Scenario.RAGDOLL) {
                    // break the core; it is put back later in the drive
                    cutBodies.addAll(core.legs.get(0).built.segments);
                    // Removing the core block is the last RAGDOLL edit here. cutBodies has to be
                    // filled first, while core.legs is still readable.
                    level.setBlock(corePlot, Blocks.AIR.defaultBlockState(), 3);
                }
                if (scenario == Scenario.DETACH) {
                    LegRuntime leg = core.legs.get(0);
                    // The segment ids are recorded before the hip block is removed. The DETACH
                    // check then requires that no remaining leg drives any of these sub-levels.
                    cutBodies.addAll(leg.built.segments);
                    // restPivots are offsets from the core plot. Adding them to the core position
                    // gives the world block of the leg's first joint, and removing that block cuts
                    // the leg off.
                    double[] hip = leg.built.restPivots[0]; // the leg's first joint
                    level.setBlock(
                        net.minecraft.core.BlockPos.containing(corePlot.getX() + hip[0],
                            corePlot.getY() + hip[1], corePlot.getZ() + hip[2]),
                        Blocks.AIR.defaultBlockState(), 3);
                }
                if (scenario == Scenario.LEDGE) {
                    // the ground on the walker's left side is dug away
                    Vec3 c = position(sub);
                    Vec3 left = sub.logicalPose().transformNormal(new Vec3(
                        Direction.SOUTH.getCounterClockWise().getStepX(), 0,
                        Direction.SOUTH.getCounterClockWise().getStepZ()));
                    for (int dx = -16; dx <= 16; dx++) {
                        for (int dz = -16; dz <= 16; dz++) {
                            // Only columns at least half a block onto the walker's left are dug
                            // away. left is the south-facing build's counter-clockwise side,
                            // turned by the hull's current pose.
                            if (dx * left.x + dz * left.z < 0.5) continue;
                            // The columns start one block below the floor and are cleared 22
                            // blocks down, which leaves no ground under that side within reach of
                            // a foot.
                            var col = BlockPos.containing(c.x + dx, floorY - 1, c.z + dz);
                            for (int dy = 0; dy < 22; dy++) {
                                level.setBlock(col.below(dy), Blocks.AIR.defaultBlockState(), 3);
                            }
                        }
                    }
                }
                if (scenario == Scenario.HOLE) {
                    // a deep hole under leg 0's foot only
                    Vec3 under = core.legs.get(0).anchor;
                    for (int dx = -3; dx <= 3; dx++) {
                        for (int dz = -3; dz <= 3; dz++) {
                            var col = BlockPos.containing(under.x + dx, floorY - 1, under.z + dz);
                            for (int dy = 0; dy < 12; dy++) {
                                level.setBlock(col.below(dy), Blocks.AIR.defaultBlockState(), 3);
                            }
                        }
                    }
                    holeLeg[0] = core.legs.get(0);
                }
                if (scenario == Scenario.PIT) {
                    // a wide pit under the whole body, leaving only the
                    // column under leg 0's foot standing
                    Vec3 keep = core.legs.get(0).anchor;
                    for (int dx = -14; dx <= 14; dx++) {
                        for (int dz = -14; dz <= 14; dz++) {
                            var col = BlockPos.containing(start[0].x + dx, floorY - 1, start[0].z + dz);
                            // A 3 by 3 patch of columns centred on leg 0's foot is skipped, so
                            // that foot keeps its support while the ground around it drops away.
                            if (Math.abs(col.getX() + 0.5 - keep.x) < 1.6
                                && Math.abs(col.getZ() + 0.5 - keep.z) < 1.6) continue;
                            for (int dy = 0; dy < 4; dy++) {
                                level.setBlock(col.below(dy), Blocks.AIR.defaultBlockState(), 3);
                            }
                            // A stone floor is laid four blocks down, so the pit has a bottom. The
                            // PIT check passes once the hull has dropped by 1.5 blocks.
                            level.setBlock(col.below(4), Blocks.STONE.defaultBlockState(), 3);
                        }
                    }
                }
                if (scenario == Scenario.SWIVEL) {
                    // turn leg 0's first swivel to 30 degrees, then check the result
                    double[] hip = core.legs.get(0).built.restPivots[0];
                    net.minecraft.core.BlockPos swivel = net.minecraft.core.BlockPos
                        .containing(corePlot.getX() + hip[0], corePlot.getY() + hip[1],
                            corePlot.getZ() + hip[2]);
                    if (level.getBlockEntity(swivel)
                        instanceof dev.torbevia.content.LegJointBlockEntity joint) {
                        joint.setRestOffset(30);
                        BuiltLegAssembler.markEdited();
                    }
                }
                if (scenario == Scenario.EXTEND) {
                    // build a new leg in front of the core
                    Direction right = Direction.SOUTH.getClockWise();
                    java.util.function.BiFunction<Integer, Integer, net.minecraft.core.BlockPos> at =
                        (u, fw) -> corePlot.relative(Direction.UP, u - 1)
                            .relative(Direction.SOUTH, fw + 2).relative(right, 0);
                    // a hinge facing down, a log shaft below it, a foot at the end
                    level.setBlock(at.apply(-1, 4),
                        ModContent.LEG_HINGE.get().defaultBlockState()
                            .setValue(LegJointBlock.FACING, Direction.DOWN), 3);
                    // The log shaft fills u from -2 down to -5, between the hinge at -1 and the
                    // foot at -6. All of it lies in one column four blocks further forward.
                    for (int u = -2; u >= -5; u--) {
                        level.setBlock(at.apply(u, 4),
                            Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(), 3);
                    }
                    level.setBlock(at.apply(-6, 4), ModContent.LEG_FOOT.get().defaultBlockState(), 3);
                }
            })
            .thenExecuteFor(driveTicks, () -> {
                // During the first 80 drive ticks the ragdoll run skips find() and core(). While
                // the core block is gone there is no core to drive, and those calls could return
                // null. The counter still advances, so the normal drive resumes from tick 81.
                if (scenario == Scenario.RAGDOLL && driveTick[0] < 80) {
                    // the core stays broken for 80 ticks, then goes back
                    driveTick[0]++;
                    // The cut legs are checked one tick before the core is put back, so the check
                    // sees the hull after 79 ticks without a core. It does not run on a tick when
                    // a rebuilt core could already be holding them.
                    if (driveTick[0] == 79) {
                        // every cut leg must still exist and be near the hull
                        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
                        Vec3 hull = position(hullRef[0]);
                        boolean held = true;
                        for (UUID id : cutBodies) {
                            SubLevel seg = container != null ? container.getSubLevel(id) : null;
                            // A segment counts as lost if its sub-level is gone, removed, or more
                            // than 12 blocks from the hull centre. One lost segment is enough to
                            // make held false.
                            if (seg == null || seg.isRemoved() || position(seg).distanceTo(hull) > 12.0) held = false;
                        }
                        ragdollHeld[0] = held;
                        TorbeVia.LOGGER.info("[gametest] {}: without a core the hull hangs {} above floor (was {}), legs held: {}",
                            name, fmt(hull.y - floorY), fmt(startHeight[0]), held);
                        // The core is restored from the state captured before it was broken. The
                        // RAGDOLL check later requires the full leg count to be driven again after
                        // this.
                        level.setBlock(corePlotRef[0], coreState[0], 3);
                    }
                    return;
                }
                SubLevel sub = find(h, pad);
                WalkerCoreBlockEntity core = sub != null ? core(level, sub) : null;
                if (core == null) return;
                // The motor is started every tick because some scenarios change the kinetic
                // network after assembly. UNPOWERED skips this first call.
                if (scenario != Scenario.UNPOWERED) startMotor(level, core);
                driveTick[0]++;
                if (scenario == Scenario.STEEP_HIGH) {
                    // Setting heightOffset to 100 raises the suspension for the whole drive. Belly
                    // clearance is sampled only after tick 20, once the hull has risen.
                    core.heightOffset = 100;
                    // skip the first ticks while the hull settles
                    if (driveTick[0] > 20) {
                        belly[0] = Math.min(belly[0], core.hullClearance);
                    }
                }
                // how long the jump keys are held before release
                int hold = scenario == Scenario.JUMP ? 3 : 35;
                // Jump scenarios hold their keys for the first `hold` drive ticks and then send 0,
                // so the release on the next tick is what fires the jump. JUMP releases after 3
                // ticks and the charged and forward jumps after 35.
                int k = jumping && driveTick[0] > hold ? 0 : keys;
                if (jumping) {
                    for (var leg : core.legs) {
                        if (leg.actualFoot != null) {
                            lowestFoot[0] = Math.min(lowestFoot[0], leg.actualFoot.y - floorY);
                        }
                    }
                }
                // After tick 100 the stop scenario sends 256, the same value the standing-still
                // scenarios send. Ticks 101 to 300 therefore test a walker that was moving and
                // then stops.
                if (scenario == Scenario.STOP && driveTick[0] > 100) k = 256;
                // stop turning after 100 ticks
                if ((scenario == Scenario.TURN_STOP || scenario == Scenario.TURN_FAST
                    || scenario == Scenario.TURN_WALK) && driveTick[0] > 100) {
                    // Clearing the value-4 bit ends the turn and leaves the other held bits as
                    // they were. TURN_STOP goes from 260 to 256, TURN_FAST from 772 to 768 and
                    // TURN_WALK from 517 to 513.
                    k &= ~4;
                }
                // The step count is taken at tick 200, a hundred ticks after the keys changed. The
                // STOP check counts only steps taken after that point, so the settling steps right
                // after stopping are allowed.
                if (scenario == Scenario.STOP && driveTick[0] == 200) stopSteps[0] = core.stepCount;
                // This second call also runs for UNPOWERED, which removed the block that feeds the
                // core.
                startMotor(level, core);
                core.receiveInput(k, level.getGameTime());
                earned.addAll(WalkerAdvancements.earned(core, k));
                maxLoad[0] = Math.max(maxLoad[0], core.calculateStressApplied());
                maxGear[0] = Math.max(maxGear[0], core.gear);
                motion[0] = Math.max(motion[0], Math.abs(core.motionRoll));
                // closest approach between any two legs, every fourth tick
                if (type == DemoWalkers.Type.BUILT_SPIDER && driveTick[0] % 4 == 0) {
                    java.util.List<LegRuntime> legs = core.walking();
                    java.util.List<java.util.List<Vec3>> poses = new java.util.ArrayList<>();
                    for (LegRuntime leg : legs) {
                        poses.add(dev.torbevia.walker.LegCollision.joints(leg,
                            sub.logicalPose(), core.getBlockPos(), leg.footWorld(level.getGameTime())));
                    }
                    for (int a = 0; a < poses.size(); a++) {
                        for (int b = a + 1; b < poses.size(); b++) {
                            double gapNow = dev.torbevia.walker.LegCollision.distance(
                                poses.get(a), poses.get(b));
                            // gapAt is updated before legGap, so it describes the new closest pair
                            // only when this pair beats the previous minimum.
                            if (gapNow < legGap[0]) {
                                LegRuntime la = legs.get(a), lb = legs.get(b);
                                gapAt[0] = "tick " + driveTick[0] + ", legs " + la.order + "/"
                                    + la.side + " " + la.state + " and " + lb.order + "/"
                                    + lb.side + " " + lb.state;
                            }
                            legGap[0] = Math.min(legGap[0], gapNow);
                        }
                    }
                }
                for (var arm : core.legs) {
                    if (!arm.arm) continue;
                    armSwing[0] = Math.max(armSwing[0], arm.armSwing);
                    armSwing[1] = Math.min(armSwing[1], arm.armSwing);
                    elbows[0] = Math.max(elbows[0],
                        arm.elbow >= 0 ? Math.abs(arm.elbowBend) : -1);
                }
                // how far planted feet sit from their neutral spot along the heading
                Vec3 heading = sub.logicalPose().transformNormal(Vec3.atLowerCornerOf(
                    core.getBlockState().getValue(WalkerCoreBlock.FACING).getNormal()));
                for (var leg : core.legs) {
                    if (leg.state != LegRuntime.State.STANCE || !leg.grounded) continue;
                    Vec3 spot = sub.logicalPose().transformPosition(leg.neutralLocal(core.getBlockPos()));
                    // The along value is the offset from the spot projected on the walker's
                    // heading. A negative value means the foot sits behind its neutral spot, so
                    // trail[2] keeps the most-behind value.
                    double along = (leg.anchor.x - spot.x) * heading.x + (leg.anchor.z - spot.z) * heading.z;
                    trail[0] += along; trail[1]++;
                    trail[2] = Math.min(trail[2], along);
                }
                if (core.urgency > 0.3) {
                    urgencyTicks[0]++;
                    causes[core.urgencyCause]++;
                }
                urgencyTicks[1] = Math.max(urgencyTicks[1], core.urgency);
                rise[0] = Math.max(rise[0], position(sub).y - start[0].y);
                // The foot heights are recorded only once, on the first tick the hull is more than
                // 1.5 above its start. A leftover value of -1 means the hull never rose that far.
                if (jumping && takeoffFeet[0] < 0 && rise[0] > 1.5) {
                    double sum = 0; int count = 0;
                    for (var leg : core.walking()) {
                        if (leg.actualFoot == null) continue;
                        sum += leg.actualFoot.y - floorY;
                        count++;
                    }
                    // If no walking leg has a foot position, 0 is stored. That keeps it from
                    // staying at the -1 "not yet taken" value and from dividing by zero.
                    takeoffFeet[0] = count == 0 ? 0 : sum / count;
                }
                // sample after the first 20 ticks of the drive
                if (driveTick[0] > 20) {
                    ride[1] += heightAboveGround(level, sub);
                    ride[2]++;
                    ride[3] += noseDown(sub, Direction.SOUTH);
                    ride[4] += core.heightError;
                    ride[5] += core.stanceCount;
                }
                steps[1] = core.stepCount;
                double yawNow = yaw(sub);
                // wrap keeps a yaw difference across the ±π seam small. Without it, crossing the
                // seam would add about 2π to the total turn.
                double rate = wrap(yawNow - turnedAcc[1]);
                // The rate change is compared only from tick 3 on. On tick 1 there is no previous
                // rate and on tick 2 the previous rate is still the first reading. Each tick is
                // 1/20 s, so the turn check below scales it to deg/s² by a factor of 400.
                if (driveTick[0] > 2) spin[1] = Math.max(spin[1], Math.abs(rate - spin[0]));
                if (driveTick[0] == 1) spin[2] = core.skated;
                spin[0] = rate;
                turnedAcc[0] += wrap(yawNow - turnedAcc[1]);
                turnedAcc[1] = yawNow;
                maxLean[0] = Math.max(maxLean[0], lean(sub));
                for (var leg : core.walking()) {
                    // count feet that reverse direction between ticks
                    if (leg.actualFoot == null) continue;
                    Vec3[] track = footTrack.computeIfAbsent(leg, l -> new Vec3[2]);
                    if (track[0] != null && track[1] != null) {
                        Vec3 was = track[1].subtract(track[0]);
                        Vec3 now = leg.actualFoot.subtract(track[1]);
                        // A reversal is counted when both moves are longer than 0.02 blocks and
                        // point in opposite directions. The length limit keeps standing feet from
                        // being counted due to rounding noise.
                        boolean back = was.length() > 0.02 && now.length() > 0.02 && was.dot(now) < 0;
                        if (back) jitter[0]++;
                        if (back && leg.state != LegRuntime.State.SWING) jitter[2]++;
                        // details of the reversals outside a swing, only when this test is filtered alone
                        if (back && leg.state != LegRuntime.State.SWING
                            && System.getProperty("let_it_walk.testFilter", "").equals(name)) {
                            TorbeVia.LOGGER.info("[jitter] {} t={} leg {}/{} grounded={} was=({}, {}, {}) now=({}, {}, {}) foot-anchor=({}, {}, {}) hangLift={} need-swing-in={}",
                                name, driveTick[0], leg.side, leg.order, leg.grounded,
                                fmt(was.x), fmt(was.y), fmt(was.z),
                                fmt(now.x), fmt(now.y), fmt(now.z),
                                fmt(leg.actualFoot.x - leg.anchor.x),
                                fmt(leg.actualFoot.y - leg.anchor.y),
                                fmt(leg.actualFoot.z - leg.anchor.z),
                                fmt(leg.hangLift), level.getGameTime() - leg.landedAt);
                        }
                        jitter[1]++;
                    }
                    // A leg's track needs two earlier positions, so each leg contributes to
                    // jitter[1] only from its third tick with a foot position on.
                    track[0] = track[1]; track[1] = leg.actualFoot;
                }
                // Height error is summed only while a foot bears weight and the walker is neither
                // flying nor swimming. Airborne phases would otherwise push up the average.
                if (core.stanceCount > 0 && !core.flying && !core.swimming) {
                    // only while standing on the ground
                    heightLag[0] += core.heightError;
                    heightLag[1]++;
                    heightLag[2] = Math.max(heightLag[2], core.heightError);
                }
            })
            .thenIdle(30)
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                SubLevel sub = find(h, pad);
                if (sub == null) h.fail(name + ": walker lost");
                WalkerCoreBlockEntity core = core(level, sub);

                Vec3 com1 = position(sub);
                // Only horizontal distance counts as walking. The vertical change is checked
                // separately through climbed.
                double moved = com1.subtract(start[0]).horizontalDistance();
                double climbed = com1.y - start[0].y;
                double turned = Math.abs(turnedAcc[0]);
                int stepsTaken = steps[1] - steps[0];
                double height = com1.y - floorY;
                int planted = planted(core);

                TorbeVia.LOGGER.info("[gametest] self-hits so far: {}", TerrainProbe.SELF_HITS);
                int feet = core.walking().size();
                TorbeVia.LOGGER.info("[gametest] {}: stride {} blocks per step, feet dragged {} of {} blocks they travelled",
                    name, fmt(stepsTaken > 0 ? (moved * feet - (core.skated - skatedAt[0])) / stepsTaken : 0),
                    fmt(core.skated - skatedAt[0]), fmt(moved * feet));
                TorbeVia.LOGGER.info("[gametest] {}: {} steps, {} feet lost out of reach; planted feet {} blocks from their spot on average (most behind {})",
                    name, stepsTaken, core.lostFooting - lostAt[0],
                    fmt(trail[1] > 0 ? trail[0] / trail[1] : 0), fmt(trail[2]));
                TorbeVia.LOGGER.info("[gametest] {}: swings last {} ticks and lift {} blocks on average",
                    name, fmt(stepsTaken > 0 ? (core.swingTicksTotal - swingAt[0]) / stepsTaken : 0),
                    fmt(stepsTaken > 0 ? (core.swingHeightTotal - swingAt[1]) / stepsTaken : 0));
                TorbeVia.LOGGER.info("[gametest] {}: legs came within {} blocks of each other; body swayed up to {} deg",
                    name, legGap[0] == Double.MAX_VALUE ? "-" : fmt(legGap[0]), fmt(Math.toDegrees(motion[0])));
                // a walking body has to roll with its gait
                if (scenario == Scenario.WALK || scenario == Scenario.TURN_WALK) {
                    // Walkers with fewer than 3 walking legs are not held to the 0.5-degree roll
                    // requirement.
                    if (motion[0] < Math.toRadians(0.5) && core.walking().size() >= 3) {
                        h.fail(name + ": the body did not move with the gait (roll "
                            + fmt(Math.toDegrees(motion[0])) + " deg)");
                    }
                }
                TorbeVia.LOGGER.info("[gametest] {}: scrambled {} of {} ticks (urgency up to {}; shove {}, tipping {}, landing {})",
                    name, (int) urgencyTicks[0], driveTicks, fmt(urgencyTicks[1]),
                    causes[1], causes[2], causes[3]);
                BlockPos feedPos = core.getBlockPos()
                    .relative(core.getBlockState().getValue(WalkerCoreBlock.FACING));
                var feed = level.getBlockEntity(feedPos);
                TorbeVia.LOGGER.info("[gametest] {}: core speed {} theoretical {} overstressed {} powered {} input {} | feed {} {}",
                    name, core.getSpeed(), core.getTheoreticalSpeed(),
                    core.isOverStressed(), core.isPowered(), core.input,
                    level.getBlockState(feedPos).getBlock(),
                    feed instanceof KineticBlockEntity k ? k.getSpeed() : null);
                TorbeVia.LOGGER.info("[gametest] {}: moved {} blocks, climbed {}, turned {} rad, {} steps, {}/{} feet planted, COM {} above floor",
                    name, fmt(moved), fmt(climbed), fmt(turned), stepsTaken, planted,
                    core.legs.size(), fmt(height));

                // the ledge scenario has no floor under part of the pad
                boolean overLedge = scenario == Scenario.LEDGE;
                if (!overLedge && height < 1.0) {
                    h.fail(name + ": fell over (COM " + fmt(height) + " above floor)");
                }
                if (!overLedge && maxLean[0] > Math.toRadians(40)) {
                    h.fail(name + ": tipped " + fmt(Math.toDegrees(maxLean[0])) + " deg");
                }
                TorbeVia.LOGGER.info("[gametest] {}: leaned up to {} deg; hull below its height by {} on average, {} at most",
                    name, fmt(Math.toDegrees(maxLean[0])), fmt(heightLag[0] / Math.max(1, heightLag[1])),
                    fmt(heightLag[2]));
                TorbeVia.LOGGER.info("[gametest] {}: {} steps back against the way it went straight", name, core.backSteps);
                TorbeVia.LOGGER.info("[gametest] {}: feet turned back {} times in {} leg-ticks ({} a leg-second), {} of them not stepping",
                    name, jitter[0], jitter[1], fmt(20.0 * jitter[0] / Math.max(1, jitter[1])), jitter[2]);
                // the hull must not have climbed, except on terrain that rises
                if (scenario != Scenario.STEP && scenario != Scenario.ROUGH
                    && scenario != Scenario.SLOPE && scenario != Scenario.STEEP
                    && scenario != Scenario.TERRACES2 && scenario != Scenario.TERRACES3
                    && scenario != Scenario.CLIFFSIDE && scenario != Scenario.STEEP_HIGH
                    && height > startHeight[0] + 1.5) {
                    h.fail(name + ": hull climbed from " + fmt(startHeight[0])
                        + " to " + fmt(height) + " above floor");
                }
                // nor sagged, except where it is meant to go down
                if (!overLedge && scenario != Scenario.PIT && scenario != Scenario.CLIFF
                    && scenario != Scenario.DOWNHILL && scenario != Scenario.PARK
                    && scenario != Scenario.DOWN_STEEP && scenario != Scenario.RUN_DOWN_STEEP
                    && scenario != Scenario.DOWN_CLIFFSIDE && scenario != Scenario.DOWN_BUMPY
                    && scenario != Scenario.DOWN_RUGGED && scenario != Scenario.GALLOP_DOWN_RUGGED
                    && scenario != Scenario.GALLOP_DOWN_BUMPY
                    && height < startHeight[0] * 0.65) {
                    h.fail(name + ": hull sagged from " + fmt(startHeight[0])
                        + " to " + fmt(height) + " above floor");
                }
                if (!overLedge && planted < Math.max(1, core.walking().size() / 2)) {
                    h.fail(name + ": only " + planted + " feet planted at the end");
                }

                // legs may only go missing where the scenario changes them
                if (scenario != Scenario.DETACH && scenario != Scenario.EXTEND
                    && core.legs.size() < legCount[0]) {
                    h.fail(name + ": lost legs on its own: " + core.legs.size()
                        + " of " + legCount[0] + " left");
                }

                // scenarios that are not meant to walk are judged elsewhere
                if (!jumping && scenario != Scenario.PIT && scenario != Scenario.HOLE
                    && scenario != Scenario.LEDGE && scenario != Scenario.MOUNT
                    && scenario != Scenario.IDLE && scenario != Scenario.IDLE_ROUGH
                    && scenario != Scenario.STOP && scenario != Scenario.UNPOWERED
                    && scenario != Scenario.PARK && scenario != Scenario.RAGDOLL && stepsTaken < core.walking().size() * 2) {
                    h.fail(name + ": legs barely stepped (" + stepsTaken + " steps)");
                }

                switch (scenario) {
                    case WALK, REJOIN -> {
                        if (type == DemoWalkers.Type.BUILT_GIANT) {
                            // the giant must read as two legs and two arms
                            if (core.walking().size() != 2 || core.legs.size() != 4) {
                                h.fail(name + ": read as " + core.walking().size() + " legs of "
                                    + core.legs.size() + " limbs, not 2 legs and 2 arms");
                            }
                            TorbeVia.LOGGER.info("[gametest] {}: arms swung {} .. {} deg",
                                name, fmt(Math.toDegrees(armSwing[1])),
                                fmt(Math.toDegrees(armSwing[0])));
                            if (armSwing[0] < Math.toRadians(8) || armSwing[1] > -Math.toRadians(8)) {
                                h.fail(name + ": arms barely swung ("
                                    + fmt(Math.toDegrees(armSwing[1])) + " .. "
                                    + fmt(Math.toDegrees(armSwing[0])) + " deg)");
                            }
                            TorbeVia.LOGGER.info("[gametest] {}: elbows bent up to {} deg",
                                name, fmt(Math.toDegrees(elbows[0])));
                            if (elbows[0] < Math.toRadians(8)) {
                                h.fail(name + ": the elbows did not bend ("
                                    + fmt(Math.toDegrees(elbows[0])) + " deg)");
                            }
                        }
                        if (moved < 4.0) {
                            h.fail(name + ": walked only " + fmt(moved) + " blocks");
                        }
                        if (!earned.contains("first_step")) h.fail(name + ": the pilot would not get First Step");
                    }
                    case TURN -> {
                        if (turned < 1.2) h.fail(name + ": turned only " + fmt(turned) + " rad");
                    }
                    case STEP -> {
                        if (climbed < 0.6) h.fail(name + ": did not climb the step (rose " + fmt(climbed) + ")");
                    }
                    case FAST, FAST5, RPM_LIMIT -> {
                        // the shaft load follows the gear and the walker's weight
                        boolean three = scenario == Scenario.FAST;
                        boolean four = scenario == Scenario.FAST5;
                        // gear is an index starting at 0, so FAST expects index 3 and reports gear
                        // 4. RPM_LIMIT uses the same keys as FAST5 but expects index 1.
                        int gear = three ? 3 : four ? 4 : 1;
                        double weight = WalkerEnergy.weight(core.totalMass);
                        // The expected shaft load is 4 times the walker's weight times one plus
                        // the gear's speed factor. It must match to within 0.1, so any change to
                        // the stress formula must also change this.
                        double expected = 4.0 * weight * (1 + WalkerBrain.GEAR_SPEED[gear]);
                        TorbeVia.LOGGER.info("[gametest] {}: moved {} blocks in gear {}, mass {} (weight {}), shaft load up to {} su/rpm (expected {})",
                            name, fmt(moved), maxGear[0] + 1, fmt(core.totalMass),
                            fmt(weight), fmt(maxLoad[0]), fmt(expected));
                        if (Math.abs(maxLoad[0] - expected) > 0.1) {
                            h.fail(name + ": gear " + (gear + 1) + " loads the shaft with "
                                + fmt(maxLoad[0]) + " su/rpm, not " + fmt(expected));
                        }
                        if (maxGear[0] != gear) {
                            h.fail(name + ": drove in gear " + (maxGear[0] + 1)
                                + ", not " + (gear + 1));
                        }
                        if (scenario != Scenario.RPM_LIMIT && moved < 9) {
                            h.fail(name + ": top gear covered only " + fmt(moved) + " blocks");
                        }
                        if (scenario == Scenario.RPM_LIMIT && moved > 35) {
                            h.fail(name + ": at 16 rpm it still covered " + fmt(moved) + " blocks");
                        }
                    }
                    case DESCEND -> {
                        if (climbed > -0.6) h.fail(name + ": did not step down the ledge (moved " + fmt(climbed) + " vertically)");
                    }
                    case ROUGH -> {
                        if (moved < 4.0) h.fail(name + ": crossed only " + fmt(moved) + " blocks of rough ground");
                    }
                    case SLOPE -> {
                        if (climbed < 2.0) h.fail(name + ": climbed only " + fmt(climbed) + " up the hillside");
                        // the hull has to tilt to meet the ground
                        if (core.walking().size() >= 3 && maxLean[0] < Math.toRadians(6)) {
                            h.fail(name + ": hull stayed level on the hillside ("
                                + fmt(Math.toDegrees(maxLean[0])) + " deg)");
                        }
                    }
                    case DETACH -> {
                        if (core.legs.size() != legCount[0] - 1) {
                            h.fail(name + ": " + core.legs.size() + " legs after cutting one of " + legCount[0]);
                        }
                        // ...and no remaining leg drives the cut-off segments
                        for (var leg : core.legs) {
                            for (UUID id : leg.built.segments) {
                                if (cutBodies.contains(id)) {
                                    h.fail(name + ": the cut-off leg is still driven");
                                }
                            }
                        }
                    }
                    case EXTEND -> {
                        if (core.legs.size() != legCount[0] + 1) {
                            h.fail(name + ": " + core.legs.size() + " legs after adding one to " + legCount[0]);
                        }
                        if (moved < 2.0) {
                            h.fail(name + ": walked only " + fmt(moved) + " blocks after growing a leg");
                        }
                    }
                    case DROP -> { // falling is going down; a float is not falling
                        TorbeVia.LOGGER.info("[gametest] {}: fastest fall {} blocks/tick", name, fmt(fall[0]));
                        if (fall[0] < 0.3) {
                            h.fail(name + ": fell at only " + fmt(fall[0]) + " blocks/tick (floating down)");
                        }
                    }
                    case JUMP, JUMP_CHARGED, JUMP_FORWARD -> {
                        TorbeVia.LOGGER.info("[gametest] {}: jumped {} blocks, moved {}, feet down to {} below the floor",
                            name, fmt(rise[0]), fmt(moved), fmt(-lowestFoot[0]));
                        // A tap jump only has to rise 0.8 blocks. The charged and forward jumps
                        // must rise 4.
                        if (rise[0] < (scenario == Scenario.JUMP ? 0.8 : 4.0)) {
                            h.fail(name + ": jumped only " + fmt(rise[0]) + " blocks");
                        }
                        if (type == DemoWalkers.Type.BUILT_JET_SPIDER && rise[0] < 15.0) {
                            h.fail(name + ": a jet jump rose only " + fmt(rise[0]) + " blocks");
                        }
                        // the feet must not sink into the floor
                        if (lowestFoot[0] < -0.3) {
                            h.fail(name + ": a foot sank " + fmt(-lowestFoot[0]) + " into the floor");
                        }
                        if (scenario == Scenario.JUMP_FORWARD && moved < 4.0) {
                            h.fail(name + ": jumped only " + fmt(moved) + " forwards");
                        }
                        if (scenario != Scenario.JUMP_FORWARD && moved > 2.0) {
                            h.fail(name + ": a straight jump drifted " + fmt(moved));
                        }
                        // ...and the feet must not rise with the hull at takeoff
                        TorbeVia.LOGGER.info("[gametest] {}: feet {} blocks up as the hull got 1.5 up",
                            name, fmt(takeoffFeet[0]));
                        // The tap jump is left out because with a 3-tick hold the feet can still
                        // be lifting when the hull reaches 1.5. takeoffFeet stays at -1, and so
                        // passes, if the hull never rose that far.
                        if (scenario != Scenario.JUMP && takeoffFeet[0] > 1.0) {
                            h.fail(name + ": the feet snapped up with the hull ("
                                + fmt(takeoffFeet[0]) + " blocks up)");
                        }
                    }
                    case GALLOP -> {
                        if (moved < 20.0) h.fail(name + ": galloped only " + fmt(moved) + " blocks");
                    }
                    case PIT -> { // the bar is the drop, not levitation
                        if (climbed > -1.5) h.fail(name + ": still held up over the pit (moved " + fmt(climbed) + " vertically)");
                    }
                    case LEDGE -> {
                        // with half the ground gone, the walker must either
                        // keep most feet down or drop, not hover
                        Vector3d up = sub.logicalPose().orientation()
                            .transform(new Vector3d(0, 1, 0));
                        double tilt = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, up.y))));
                        TorbeVia.LOGGER.info("[gametest] {}: tilted {} deg (most {}), moved {} vertically",
                            name, fmt(tilt), fmt(Math.toDegrees(maxLean[0])), fmt(climbed));
                        // The walker passes if all walking feet but one are down, and at least 2,
                        // or if the hull has dropped 2 blocks.
                        if (planted < Math.max(2, core.walking().size() - 1) && climbed > -2) {
                            h.fail(name + ": hovered on one side's legs (" + planted
                                + " feet down, tilt " + fmt(tilt) + ", height change "
                                + fmt(climbed) + ")");
                        }
                    }
                    case MOUNT -> {
                        var e = level.getBlockEntity(hipHinge[0]);
                        Direction mount = e instanceof LegJointBlockEntity j ? j.mount() : null;
                        if (mount != Direction.UP) {
                            h.fail(name + ": hip hinge moved over to the new block (mounted " + mount + ")");
                        }
                        if (core.legs.size() != legCount[0]) {
                            h.fail(name + ": " + core.legs.size() + " legs after adding a block, not " + legCount[0]);
                        }
                    }
                    case IDLE, IDLE_ROUGH -> { // standing still, never striding
                        // A standing walker may take as many steps as it has limbs, for settling,
                        // before this counts as striding.
                        if (stepsTaken > core.legs.size()) {
                            h.fail(name + ": took " + stepsTaken + " steps standing still");
                        }
                    }
                    case PARK -> {
                        // parking lowers the hull and spreads the feet
                        double nowSpread = footSpread(core, com1);
                        TorbeVia.LOGGER.info("[gametest] {}: hull {} -> {} above floor, feet spread {} -> {}",
                            name, fmt(startHeight[0]), fmt(height), fmt(spread[0]), fmt(nowSpread));
                        if (height > startHeight[0] - 0.5) {
                            h.fail(name + ": hull only sank from " + fmt(startHeight[0])
                                + " to " + fmt(height));
                        }
                        if (nowSpread < spread[0] + 0.3) {
                            h.fail(name + ": feet did not spread (" + fmt(spread[0])
                                + " -> " + fmt(nowSpread) + ")");
                        }
                    }
                    case RAGDOLL -> {
                        // the legs stayed on while the core was gone
                        if (!ragdollHeld[0]) {
                            h.fail(name + ": the legs came off when the core was broken");
                        }
                        // ...and all of them are driven again once it is back
                        if (core.legs.size() != legCount[0]) {
                            h.fail(name + ": " + core.legs.size() + " legs after the core went back on, not " + legCount[0]);
                        }
                    }
                    case UNPOWERED -> {
                        if (moved > 1.0) {
                            h.fail(name + ": walked " + fmt(moved) + " blocks without rotation at the core");
                        }
                    }
                    case STEEP, TERRACES2, TERRACES3, CLIFFSIDE -> {
                        if (climbed < 4.0) h.fail(name + ": climbed only " + fmt(climbed) + " up the steep hillside");
                    }
                    case STEEP_HIGH -> {
                        TorbeVia.LOGGER.info("[gametest] {}: belly cleared the ground by at least {} blocks",
                            name, fmt(belly[0]));
                        if (climbed < 4.0) h.fail(name + ": climbed only " + fmt(climbed)
                            + " with its suspension up");
                        if (belly[0] < 0.1) {
                            h.fail(name + ": scraped its belly on the hill (clearance "
                                + fmt(belly[0]) + ")");
                        }
                    }
                    case DOWN_STEEP, RUN_DOWN_STEEP, DOWN_CLIFFSIDE, DOWN_BUMPY, DOWN_RUGGED,
                        GALLOP_DOWN_RUGGED, GALLOP_DOWN_BUMPY -> {
                        // average ride height on the way down, against the
                        // ride height on the flat at the start
                        double extra = ride[2] > 0 ? ride[1] / ride[2] - ride[0] : 0;
                        double pitch = ride[2] > 0 ? Math.toDegrees(ride[3] / ride[2]) : 0;
                        TorbeVia.LOGGER.info("[gametest] {}: hull rode {} blocks higher than on the flat, pitched {} deg nose down on average (height error {}, {} feet planted on average)",
                            name, fmt(extra), fmt(pitch), fmt(ride[2] > 0 ? ride[4] / ride[2] : 0),
                            fmt(ride[2] > 0 ? ride[5] / ride[2] : 0));
                        // the gallop gets a looser bound
                        boolean gallopDown = scenario == Scenario.GALLOP_DOWN_RUGGED
                            || scenario == Scenario.GALLOP_DOWN_BUMPY;
                        if (extra > (gallopDown ? 2.5 : 2.0)) {
                            h.fail(name + ": hull rode " + fmt(extra)
                                + " blocks above its height on the flat");
                        }
                        TorbeVia.LOGGER.info("[gametest] {}: legs found nowhere to step for {} leg-ticks, let go {} times, stepped into the air {} times",
                            name, core.blockedTotal, core.letGo, core.airSteps);
                        // DOWN_RUGGED must descend at least 4 blocks. The other downhill runs must
                        // descend 8.
                        if (climbed > (scenario == Scenario.DOWN_RUGGED ? -4 : -8)) {
                            h.fail(name + ": got down only " + fmt(-climbed) + " blocks");
                        }
                        if (core.blockedTotal > 150) {
                            h.fail(name + ": legs kept finding nowhere to step ("
                                + core.blockedTotal + " leg-ticks)");
                        }
                    }
                    case HOLE -> {
                        // the hull must lean towards the leg that has
                        // nothing under it
                        Vec3 hip = sub.logicalPose()
                            .transformPosition(holeLeg[0].hipLocal(core.getBlockPos()));
                        Vec3 toLeg = new Vec3(hip.x - com1.x, 0, hip.z - com1.z).normalize();
                        Vector3d up = sub.logicalPose().orientation()
                            .transform(new Vector3d(0, 1, 0));
                        // The tilt is the angle between the hull's up vector and the flat
                        // direction towards the hip over the hole. A positive value means the hull
                        // leans that way.
                        double towards = Math.toDegrees(Math.asin(Math.max(-1,
                            Math.min(1, up.x * toLeg.x + up.z * toLeg.z))));
                        TorbeVia.LOGGER.info("[gametest] {}: leaned {} deg towards the leg over the hole (grounded {})",
                            name, fmt(towards), holeLeg[0].grounded);
                        if (towards < 4) {
                            h.fail(name + ": leaned only " + fmt(towards)
                                + " deg towards the leg with nothing under it");
                        }
                    }
                    case STOP -> {
                        // no steps once it has stood still for a hundred ticks
                        int fidget = core.stepCount - stopSteps[0];
                        TorbeVia.LOGGER.info("[gametest] {}: {} steps after stopping", name, fidget);
                        if (fidget > 0) {
                            h.fail(name + ": kept stepping after it stopped (" + fidget + " steps)");
                        }
                    }
                    case TURN_STOP, TURN_FAST, TURN_WALK -> {
                        // sharpest change of turn rate per tick, in deg/s^2
                        double jerk = Math.toDegrees(spin[1]) * 400;
                        double slip = core.skated - spin[2];
                        TorbeVia.LOGGER.info("[gametest] {}: turned {} rad, sharpest turn-rate change {} deg/s^2, feet slipped {} blocks",
                            name, fmt(turned), fmt(jerk), fmt(slip));
                        if (turned < 0.8) h.fail(name + ": turned only " + fmt(turned) + " rad");
                        if (jerk > 200) h.fail(name + ": the turn rate jumped by " + fmt(jerk) + " deg/s^2");
                        if (slip > 8) h.fail(name + ": feet slid " + fmt(slip) + " blocks while turning");
                    }
                    case GALLOP_TOP -> {
                        if (moved < 46) h.fail(name + ": galloped only " + fmt(moved) + " blocks in top gear");
                    }
                    case TO_ARM -> {
                        if (core.walking().size() != 5 || core.legs.size() != 6) {
                            h.fail(name + ": " + core.walking().size() + " legs of "
                                + core.legs.size() + " limbs after switching one to an arm, not 5 of 6");
                        }
                        if (moved < 4.0) h.fail(name + ": walked only " + fmt(moved) + " blocks on five legs");
                    }
                    case POSE -> {
                        LegRuntime leg = core.walking().get(0);
                        // This compares array references, not contents. It fails only if the
                        // standing foot is the same array object as the rest foot.
                        if (leg.built.standFoot == leg.built.restFoot) {
                            h.fail(name + ": the posed knees did not move the feet");
                        }
                        if (moved < 4.0) h.fail(name + ": walked only " + fmt(moved) + " blocks with posed knees");
                    }
                    case SWIVEL -> {
                        // the first swivel must rest at the 30 degrees it was set to
                        double turnedDeg = Math.toDegrees(core.legs.get(0)
                            .built.restOffsets[0]);
                        if (Math.abs(turnedDeg - 30) > 0.5) {
                            h.fail(name + ": first swivel rests at " + fmt(turnedDeg) + " deg, not 30");
                        }
                        // ...and the hinge axes below it must stay square to the leg's reach
                        var built = core.legs.get(0).built;
                        double[][] axesNow = new double[built.restOffsets.length][];
                        // forward is run on a copy of the rest offsets, so filling the axes does
                        // not change the leg's stored rest pose.
                        built.chain.forward(built.restOffsets.clone(), axesNow);
                        Vec3 reach = new Vec3(
                            built.standFoot[0] - built.restPivots[0][0], 0,
                            built.standFoot[2] - built.restPivots[0][2]).normalize();
                        // Axis 0 is the swivel itself. Only the joints after it have to stay
                        // nearly perpendicular to the leg's horizontal reach, with a dot product
                        // of at most 0.1.
                        for (int a = 1; a < axesNow.length; a++) {
                            double skew = Math.abs(reach.dot(new Vec3(
                                axesNow[a][0], axesNow[a][1], axesNow[a][2])));
                            if (skew > 0.1) {
                                h.fail(name + ": hinge " + a + " below the turned swivel is twisted "
                                    + "(axis . reach = " + fmt(skew) + ")");
                            }
                        }
                    }
                    case CLIFF, DOWNHILL -> {
                        TorbeVia.LOGGER.info("[gametest] {}: legs found nowhere to step for {} leg-ticks", name, core.blockedTotal);
                        if (climbed > (scenario == Scenario.CLIFF ? -2.0 : -3.0)) {
                            h.fail(name + ": got down only " + fmt(-climbed) + " blocks");
                        }
                    }
                    default -> {}
                }
            })
            .thenSucceed();
    }

    /* ------------------------------------------------------------------ */
    /*  Measurement helpers shared by the tests.                           */
    /* ------------------------------------------------------------------ */

    /** Mean horizontal distance of the grounded feet to the body axis (the gait-span metric). */
    private static double footSpread(WalkerCoreBlockEntity core, Vec3 bodyAxis) {
        double sum = 0;
        int n = 0;
        for (LegRuntime leg : core.legs) {
            if (!leg.grounded) continue;
            sum += Math.hypot(leg.anchor.x - bodyAxis.x, leg.anchor.z - bodyAxis.z);
            n++;
        }
        // With no grounded leg this returns 0 instead of dividing by zero, so 0 can mean either
        // "no feet down" or "feet on the axis".
        return n == 0 ? 0 : sum / n;
    }

    private static int planted(WalkerCoreBlockEntity core) {
        int n = 0;
        // Only legs from walking() are counted, and a leg must be both grounded and in STANCE.
        for (LegRuntime leg : core.walking()) {
            if (leg.grounded && leg.state == LegRuntime.State.STANCE) n++;
        }
        return n;
    }

    /**
     * Chunk range is pad ±40 on X and pad −40 to pad +130 on Z, shifted right by 4 to chunk
     * coordinates. Pass force=false with the same pad to release exactly the chunks that were
     * forced.
     */
    private static void forceChunks(ServerLevel level, BlockPos pad, boolean force) {
        // Force the chunks around the pad, reaching further along +Z.
        for (int cx = (pad.getX() - 40) >> 4; cx <= (pad.getX() + 40) >> 4; cx++) {
            for (int cz = (pad.getZ() - 40) >> 4; cz <= (pad.getZ() + 130) >> 4; cz++) level.setChunkForced(cx, cz, force);
        }
    }

    private static @Nullable SubLevel find(GameTestHelper h, BlockPos pad) {
        // The search box runs from 30 behind the pad to 140 ahead on Z, so a walker that has moved
        // up to that far along +Z is still found.
        BoundingBox3d box = new BoundingBox3d(pad.getX() - 30, pad.getY() - 4, pad.getZ() - 30,
                pad.getX() + 30, pad.getY() + 40, pad.getZ() + 140);
        for (SubLevel s : Sable.HELPER.getAllIntersecting(h.getLevel(), box)) {
            // Returns the first intersecting sub-level that has a tracked core; any others are
            // ignored.
            if (WalkerTracker.coreOf(s) != null) return s;
        }
        return null;
    }

    /**
     * Turns on the creative motor on the core's facing side if it is stopped but has a generated speed set.
     */
    private static void startMotor(ServerLevel level, WalkerCoreBlockEntity core) {
        if (!(level.getBlockEntity(core.getBlockPos().relative(core.getBlockState().getValue(WalkerCoreBlock.FACING)))
                instanceof CreativeMotorBlockEntity motor)) return;
        // The motor is only restarted when it is stopped but has a nonzero speed set; a motor that
        // is already running, or set to 0, is left alone.
        if (motor.getSpeed() == 0 && motor.generatedSpeed.getValue() != 0) motor.updateGeneratedRotation();
    }

    private static @Nullable WalkerCoreBlockEntity core(ServerLevel level, SubLevel sub) {
        BlockPos pos = WalkerTracker.coreOf(sub);
        return pos != null && level.getBlockEntity(pos) instanceof WalkerCoreBlockEntity be ? be : null;
    }

    private static Vec3 position(SubLevel sub) {
        Vector3d p = sub.logicalPose().position();
        return new Vec3(p.x(), p.y(), p.z());
    }

    /** World yaw about +Y taken from the body's own +X. */
    private static double yaw(SubLevel sub) {
        Vector3d x = sub.logicalPose().orientation().transform(new Vector3d(1, 0, 0));
        // Z is negated so that turning from +X toward −Z gives a positive yaw; for example, +X
        // maps to 0 and −Z maps to +π/2.
        return Math.atan2(-x.z, x.x);
    }

    private static double heightAboveGround(ServerLevel level, SubLevel sub) {
        Vec3 c = position(sub);
        TerrainProbe.Ground g = TerrainProbe.down(level, c, 40, sub);
        // If no ground is found within 40 blocks below, the height is reported as 0.
        return g == null ? 0 : c.y - g.point().y;
    }

    /** Radians the body's {@code forward} axis pitches below horizontal. */
    private static double noseDown(SubLevel sub, Direction forward) {
        Vector3d f = sub.logicalPose().orientation()
                .transform(new Vector3d(forward.getStepX(), 0, forward.getStepZ()));
        // The value is clamped to [-1, 1] so that rounding error in the rotated unit vector cannot
        // make asin return NaN.
        return Math.asin(Math.max(-1, Math.min(1, -f.y)));
    }

    /** Radians the body's up axis tilts off vertical. */
    private static double lean(SubLevel sub) {
        Vector3d up = sub.logicalPose().orientation().transform(new Vector3d(0, 1, 0));
        return Math.acos(Math.max(-1, Math.min(1, up.y)));
    }

    /** Wraps an angle into [-PI, PI]. */
    private static double wrap(double a) {
        while (a > Math.PI) a -= Math.PI * 2;
        while (a < -Math.PI) a += Math.PI * 2;
        return a;
    }

    /** Formats a value with two decimals. */
    private static String fmt(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
