package dev.torbevia.gametest;

import dev.torbevia.demo.DemoWalkers;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests are registered under the "let_it_walk" namespace. With prefixing off, the template is
 * looked up by ARENA's bare name, not by a class-prefixed name, so the structure file must be
 * named exactly "walker_arena".
 */
@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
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

}
