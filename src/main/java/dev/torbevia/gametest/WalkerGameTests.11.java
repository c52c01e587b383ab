package dev.torbevia.gametest;

import dev.torbevia.TorbeVia;
import dev.torbevia.ModContent;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.network.WalkerControlPayload;
import dev.torbevia.walker.LegRuntime;
import dev.torbevia.walker.WalkerLimbs;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
public final class WalkerGameTests {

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
            boolean verdict = false, mass = false, movement = false;
            // Hooks are found by a name fragment, so a prefixed or suffixed generated method name
            // still matches; all three must be present.
            for (java.lang.reflect.Method m : glue.getDeclaredMethods()) {
                verdict |= m.getName().contains("walkers$neverMergeAWalker");
                mass |= m.getName().contains("walkers$notBetweenWalkerParts");
                movement |= m.getName().contains("walkers$walkersAreHeaviest");
            }
            boolean applied = verdict && mass && movement;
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
                    var physics = container.physicsSystem();
                    var pipeline = physics.getPipeline();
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

}
