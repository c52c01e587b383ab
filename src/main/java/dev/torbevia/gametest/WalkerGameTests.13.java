package dev.torbevia.gametest;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollOptionBehaviour;

import dev.torbevia.TorbeVia;
import dev.torbevia.ModContent;
import dev.torbevia.WalkerAdvancements;
import dev.torbevia.content.LegJointBlock;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.LimbMode;
import dev.torbevia.content.WalkerCoreBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.walker.BuiltLegAssembler;
import dev.torbevia.walker.LegRuntime;
import dev.torbevia.walker.TerrainProbe;
import dev.torbevia.walker.WalkerBrain;
import dev.torbevia.walker.WalkerEnergy;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import org.joml.Vector3d;

/**
 * Real-sim checks for built walkers: assemble on a flat pad, then drive the
 * physics loop with direct input calls.
 */
@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
public final class WalkerGameTests {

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
        // being simulated as it walks off the pad. The last step releases them.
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
        float[] maxImpact = new float[1];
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
                    h.fail(name + ": no sub-level after assembly (" + result + ")");
                }
                WalkerCoreBlockEntity core = core(level, sub);
                if (core == null) {
                    h.fail(name + ": walker core not ticking on the sub-level");
                }
                double height = position(sub).y - floorY;
                if (height < 1.0) {
                    h.fail(name + ": body is lying on the floor (COM " + fmt(height) + " above floor)");
                }
                // every walker must plant at least half its feet before driving
                int planted = planted(core);
                // Integer division asks for half the walking legs, rounded down, but never fewer
                // than one. A 2-legged giant needs 1 foot down and a 6-legged walker needs 3.
                if (planted < Math.max(1, core.walking().size() / 2)) {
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
                maxImpact[0] = Math.max(maxImpact[0], core.calculateStressApplied());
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
                // 1/20 s, so the value at line 916 becomes deg/s² by a factor of 400.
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
                            fmt(weight), fmt(maxImpact[0]), fmt(expected));
                        if (Math.abs(maxImpact[0] - expected) > 0.1) {
                            h.fail(name + ": gear " + (gear + 1) + " loads the shaft with "
                                + fmt(maxImpact[0]) + " su/rpm, not " + fmt(expected));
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

}
