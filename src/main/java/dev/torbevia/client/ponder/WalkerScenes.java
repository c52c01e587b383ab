/*
 * Builds the in-game Ponder tutorial scenes for the walker blocks, with one static method per
 * scene. Each method takes the Ponder SceneBuilder and SceneBuildingUtil and wraps the builder in
 * a CreateSceneBuilder to get Create helpers such as setKineticSpeed. Every method follows the
 * same timeline: set a title and a base plate, drop sections of the loaded schematic into view,
 * pair captions and input hints with idle pauses counted in ticks, and end with markAsFinished.
 * Coordinates are grid positions inside each scene's schematic, so moving blocks there means
 * updating the positions here.
 */
package dev.torbevia.client.ponder;

import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import dev.torbevia.ModContent;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/** Ponder scenes for the walker parts. */
public final class WalkerScenes {

    private WalkerScenes() {}

    /**
     * Walks through building a walker on a 7-wide plate. The hull layer at y 4 drops first, then
     * the core on top at (3,5,3), then the lower hull and the legs below it, and last the motor at
     * (3,5,2), after which the motor and core spin.
     */
    public static void walkerCore(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("walker_core", "Building a walker");
        // Offset 0,0 and size 7 cover x and z from 0 to 6, which fits the hull at 2..4 with a
        // margin on each side.
        scene.configureBasePlate(0, 0, 7);
        // Layer 0 is the base plate. Later selections start at y 1, so no block is shown twice.
        scene.world().showSection(util.select().layer(0), Direction.UP);
        scene.idle(10);

        BlockPos core = util.grid().at(3, 5, 3);
        BlockPos motor = util.grid().at(3, 5, 2);
        scene.world().showSection(util.select().fromTo(2, 4, 2, 4, 4, 4), Direction.DOWN);
        scene.idle(10);
        scene.world().showSection(util.select().position(core), Direction.DOWN);
        scene.idle(10);
        // The caption lasts 80 ticks and the idle(90) after it outlasts it by 10, so each caption
        // fades before the next keyframe starts. The same 10-tick margin recurs throughout the
        // file.
        scene.overlay().showText(80)
             .attachKeyFrame()
             .placeNearTarget()
             .pointAt(util.vector().topOf(core))
             .text("The Walker Core is the heart of a walker: place it on the hull you have built");
        scene.idle(90);

        scene.world().showSection(util.select().fromTo(2, 3, 2, 4, 3, 4), Direction.DOWN);
        scene.idle(10);
        scene.world().showSection(util.select().fromTo(2, 1, 2, 4, 2, 4), Direction.DOWN);
        scene.idle(10);
        scene.overlay().showText(90)
             .attachKeyFrame()
             .placeNearTarget()
             .pointAt(util.vector().blockSurface(util.grid().at(2, 2, 2), Direction.WEST))
             .text("Hang legs off the hull with Leg Hinges or Leg Swivels, build them from any blocks and end each in a Leg Foot");
        scene.idle(100);

        scene.world().showSection(util.select().position(motor), Direction.SOUTH);
        scene.idle(10);
        // fromTo(motor, core) spans (3,5,2) to (3,5,3), so the motor and the core both turn at 16
        // RPM, matching the caption about rotation on the core's front face.
        scene.world().setKineticSpeed(util.select().fromTo(motor, core), 16);
        scene.effects().indicateSuccess(core);
        scene.overlay().showText(90)
             .attachKeyFrame()
             .placeNearTarget()
             .pointAt(util.vector().blockSurface(motor, Direction.NORTH))
             .text("The core needs rotation on its front face: without it the legs hold the hull up, but it does not walk");
        scene.idle(100);

        // The right-click hint appears 10 ticks before its caption, so the icon is already on
        // screen when the text explains it.
        scene.overlay().showControls(util.vector().topOf(core), Pointing.DOWN, 60).rightClick();
        scene.idle(10);
        scene.overlay().showText(70)
             .attachKeyFrame()
             .placeNearTarget()
             .pointAt(util.vector().topOf(core))
             .text("Right-click the core with an empty hand to assemble the walker");
        scene.idle(80);
        // Without attachKeyFrame this caption cannot be jumped to on the scene timeline; it plays
        // as part of the assembly step.
        scene.overlay().showText(80)
             .placeNearTarget()
             .pointAt(util.vector().topOf(core))
             .text("Once assembled, right-click it again to park it: the hull settles down and the walker stays put");
        scene.idle(90);
        scene.markAsFinished();
    }

    /**
     * Shows the gear limits on a 5-wide plate by stepping the core and the block beside it through
     * rising speeds, while the captions name the gears each speed allows.
     */
    public static void gears(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("walker_gears", "Gears, RPM and stress");
        scene.configureBasePlate(0, 0, 5);
        scene.world().showSection(util.select().layer(0), Direction.UP);
        scene.idle(10);

        BlockPos core = util.grid().at(2, 1, 2);
        // The selection runs from (1,1,2) to (2,1,2): the block west of the core and the core
        // itself. Each setKineticSpeed on it therefore drives both.
        Selection kinetic = util.select().fromTo(1, 1, 2, 2, 1, 2);
        scene.world().showSection(kinetic, Direction.DOWN);
        // The speed is set to 0 right after the pair appears, so both stand still while the first
        // caption explains the gear rule.
        scene.world().setKineticSpeed(kinetic, 0);
        scene.idle(15);
        scene.overlay().showText(90)
             .attachKeyFrame()
             .placeNearTarget()
             .pointAt(util.vector().topOf(core))
             .text("A walker has five gears, shifted with the mouse wheel - but only as high as its shaft turns fast enough for");
        scene.idle(100);

        // Each speed change lands together with its caption: 16 RPM here, then 64 and 128. The
        // colour is PonderPalette MEDIUM for the lower steps and FAST for the last one.
        scene.world().setKineticSpeed(kinetic, 16);
        scene.overlay().showText(60)
             .attachKeyFrame()
             .colored(PonderPalette.MEDIUM)
             .placeNearTarget()
             .pointAt(util.vector().topOf(core))
             .text("At 16 RPM it drives the first two gears");
        scene.idle(70);
        scene.world().setKineticSpeed(kinetic, 64);
        scene.overlay().showText(60)
             .colored(PonderPalette.MEDIUM)
             .placeNearTarget()
             .pointAt(util.vector().topOf(core))
             .text("32 RPM unlocks the third, 64 RPM the fourth");
        scene.idle(70);
        scene.world().setKineticSpeed(kinetic, 128);
        scene.overlay().showText(60)
             .colored(PonderPalette.FAST)
             .placeNearTarget()
             .pointAt(util.vector().topOf(core))
             .text("From 128 RPM it can use all five");
        scene.idle(70);

        // This is the scene's longest caption at 110 ticks, and idle(120) keeps the same 10-tick
        // gap before markAsFinished.
        scene.overlay().showText(110)
             .attachKeyFrame()
             .placeNearTarget()
             .pointAt(util.vector().topOf(core))
             .text("The stress on the shaft grows with the walker's weight and with what it does: higher gears, flying and holding on to walls cost the most");
        scene.idle(120);
        scene.markAsFinished();
    }

    /**
     * Shows how joints work on a 5-wide plate. A hull piece and the swivel stay fixed, while the
     * leg below them is an independent section that rotates about one joint centre at a time.
     */
    public static void legJoints(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("leg_joints", "Building legs");
        scene.configureBasePlate(0, 0, 5);
        scene.world().showSection(util.select().layer(0), Direction.UP);
        scene.idle(10);

        BlockPos swivel = util.grid().at(1, 4, 2);
        BlockPos hip = util.grid().at(1, 3, 2);
        BlockPos knee = util.grid().at(3, 3, 2);
        // The hull slice at y 5, x 0..1, z 1..3 is shown before the swivel, so the swivel at y 4
        // appears hanging beneath it.
        scene.world().showSection(util.select().fromTo(0, 5, 1, 1, 5, 3), Direction.DOWN);
        scene.idle(10);
        scene.world().showSection(util.select().position(swivel), Direction.DOWN);
        scene.idle(10);
        scene.overlay().showText(80)
             .attachKeyFrame()
             .placeNearTarget()
             .pointAt(util.vector().blockSurface(swivel, Direction.WEST))
             .text("A leg starts at the hull with a joint; every joint points at the next part of the leg");
        scene.idle(90);

        // Build a leg below the swivel, as a separate set so it can move on its own.
        ElementLink<WorldSectionElement> leg = scene.world()
            .showIndependentSection(util.select().fromTo(1, 1, 2, 3, 3, 2), Direction.DOWN);
        scene.idle(20);

        // The pivot is the centre of the swivel at (1,4,2), just above the leg selection, so the
        // whole leg turns about the joint rather than about its own middle.
        scene.world().configureCenterOfRotation(leg, util.vector().centerOf(swivel));
        scene.overlay().showText(90)
             .attachKeyFrame()
             .placeNearTarget()
             .pointAt(util.vector().blockSurface(swivel, Direction.WEST))
             .text("A Leg Swivel turns everything beyond it about the way it faces: under the hull it swings the leg sideways");
        scene.idle(10);
        // The leg turns 35 degrees about the y axis over 20 ticks, and idle(30) lets that finish
        // and then holds for 10 ticks. The -35 that follows returns the leg to its rest pose,
        // which matters because the hinge rotations below start from wherever the section was
        // left.
        scene.world().rotateSection(leg, 0, 35, 0, 20);
        scene.idle(30);
        scene.world().rotateSection(leg, 0, -35, 0, 20);
        scene.idle(50);

        // Moving the pivot to the hip at (1,3,2), the top corner of the leg slice, makes the
        // following z-axis rotation read as a hinge bending in the plane of the leg.
        scene.world().configureCenterOfRotation(leg, util.vector().centerOf(hip));
        scene.overlay().showText(90)
             .attachKeyFrame()
             .placeNearTarget()
             .pointAt(util.vector().blockSurface(hip, Direction.NORTH))
             .text("A Leg Hinge bends the next part in one plane, as hips and knees do");
        scene.idle(10);
        // The leg bends 20 degrees about z and then back. The pair cancels out, so the leg ends as
        // built for the remaining captions.
        scene.world().rotateSection(leg, 0, 0, 20, 20);
        scene.idle(30);
        scene.world().rotateSection(leg, 0, 0, -20, 20);
        scene.idle(50);

        scene.overlay().showText(90)
             .attachKeyFrame()
             .placeNearTarget()
             .pointAt(util.vector().blockSurface(knee, Direction.NORTH))
             .text("Between the joints build the leg from any blocks, and end it with a foot");
        scene.idle(100);

        // Scroll-input marker on the hip's north face, where the caption places the value panel.
        // It lasts 70 ticks, inside the caption's 90.
        scene.overlay().showScrollInput(util.vector().blockSurface(hip, Direction.NORTH), Direction.NORTH, 70);
        scene.overlay().showText(90)
             .attachKeyFrame()
             .placeNearTarget()
             .pointAt(util.vector().blockSurface(hip, Direction.NORTH))
             .text("The value panel on a joint's side sets the chain to Arm: an arm keeps its pose and swings along, but does not walk");
        scene.idle(100);

        // The knee at (3,3,2) is the far end of the leg slice. rightClick plus whileSneaking draws
        // the Shift modifier alongside the click icon.
        scene.overlay().showControls(util.vector().blockSurface(knee, Direction.NORTH), Pointing.DOWN, 70)
             .rightClick()
             .whileSneaking();
        scene.overlay().showText(100)
             .attachKeyFrame()
             .placeNearTarget()
             .pointAt(util.vector().blockSurface(knee, Direction.NORTH))
             .text("Shift + right-click a joint with an empty hand to lock it to the part it hangs from: blocks built next to it later will not join it or take it over");
        scene.idle(110);
        scene.markAsFinished();
    }

    /**
     * Reuses the leg layout of legJoints but pivots only on the hip, swinging the leg to show how
     * a scrolled rest angle changes its pose.
     */
    public static void legPositioner(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("leg_positioner", "Setting how legs stand");
        scene.configureBasePlate(0, 0, 5);
        scene.world().showSection(util.select().layer(0), Direction.UP);
        // The plate and the hull appear in the same tick; the only pause comes after the leg
        // section.
        scene.world().showSection(util.select().fromTo(0, 4, 1, 1, 5, 3), Direction.DOWN);

        BlockPos hip = util.grid().at(1, 3, 2);
        ElementLink<WorldSectionElement> leg = scene.world()
            .showIndependentSection(util.select().fromTo(1, 1, 2, 3, 3, 2), Direction.DOWN);
        // The pivot is set once here, so every later rotation in this scene turns about the hip.
        scene.world().configureCenterOfRotation(leg, util.vector().centerOf(hip));
        scene.idle(20);

        // One stack serves both control hints, so the same Positioner icon appears with the plain
        // hold and with the scroll.
        ItemStack positioner = new ItemStack(ModContent.LEG_POSITIONER.get());
        scene.overlay().showControls(util.vector().blockSurface(hip, Direction.NORTH), Pointing.DOWN, 60)
             .withItem(positioner);
        scene.overlay().showText(80)
             .attachKeyFrame()
             .placeNearTarget()
             .pointAt(util.vector().blockSurface(hip, Direction.NORTH))
             .text("Hold the Positioner and look at a Leg Hinge or Leg Swivel: its rest angle shows at the bottom of the screen");
        scene.idle(90);
        scene.overlay().showControls(util.vector().blockSurface(hip, Direction.NORTH), Pointing.DOWN, 60)
             .scroll()
             .withItem(positioner);
        scene.overlay().showText(90)
             .attachKeyFrame()
             .placeNearTarget()
             .pointAt(util.vector().blockSurface(hip, Direction.NORTH))
             .text("Scroll to turn it 5 degrees a notch, 1 degree with Ctrl held: the leg stands, and walks, from that pose");
        scene.idle(10);
        // The rotations of +15, -30 and +15 degrees about z add up to zero. The leg tips one way,
        // swings past its rest pose to 15 degrees the other way, and comes back, taking 55 ticks
        // of motion in all.
        scene.world().rotateSection(leg, 0, 0, 15, 15);
        scene.idle(25);
        scene.world().rotateSection(leg, 0, 0, -30, 25);
        scene.idle(35);
        scene.world().rotateSection(leg, 0, 0, 15, 15);
        scene.idle(30);
        scene.markAsFinished();
    }

    /**
     * Lays out three legs side by side under one hull, one per foot type at x 0, 2 and 4, then
     * adds the core and a lava tank to explain jet fuel.
     */
    public static void feet(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("walker_feet", "Feet: walking, flying and climbing");
        scene.configureBasePlate(0, 0, 5);
        scene.world().showSection(util.select().layer(0), Direction.UP);
        scene.idle(10);

        // The hull from (0,2,2) to (4,4,3) spans all three foot columns, so each foot at y 1
        // appears hanging under it.
        scene.world().showSection(util.select().fromTo(0, 2, 2, 4, 4, 3), Direction.DOWN);
        scene.idle(10);
        BlockPos plain = util.grid().at(0, 1, 2);
        BlockPos jet = util.grid().at(2, 1, 2);
        BlockPos climbing = util.grid().at(4, 1, 2);
        BlockPos core = util.grid().at(2, 5, 2);
        BlockPos tank = util.grid().at(2, 5, 3);

        scene.world().showSection(util.select().position(plain), Direction.DOWN);
        scene.idle(10);
        scene.overlay().showText(80)
             .attachKeyFrame()
             .placeNearTarget()
             .pointAt(util.vector().blockSurface(plain, Direction.WEST))
             .text("Every leg ends in a foot: the walker stands and steps on its feet. The Leg Foot grips well and does nothing more");
        scene.idle(90);

        scene.world().showSection(util.select().position(jet), Direction.DOWN);
        scene.idle(10);
        scene.overlay().showText(90)
             .attachKeyFrame()
             .placeNearTarget()
             .pointAt(util.vector().blockSurface(jet, Direction.NORTH))
             .text("Jet Foot: with them on at least half of its legs, G lifts the walker off and it flies");
        scene.idle(100);

        // The jets burn what feeds the core, so show where the fuel comes from.
        scene.world().showSection(util.select().position(core), Direction.DOWN);
        scene.idle(5);
        // The tank sits at (2,5,3), one block south of the core at (2,5,2), on the face the
        // caption calls the core's back.
        scene.world().showSection(util.select().position(tank), Direction.DOWN);
        scene.idle(10);
        // The fill runs after the tank is shown, so the lava level rises in a tank already in
        // view. FluidAction.EXECUTE makes fill actually change the contents, where SIMULATE would
        // only report the amount. 8000 mB is eight buckets of lava.
        scene.world().modifyBlockEntity(tank, FluidTankBlockEntity.class, be ->
            be.getTankInventory().fill(new FluidStack(Fluids.LAVA, 8000), IFluidHandler.FluidAction.EXECUTE));
        scene.overlay().showText(100)
             .attachKeyFrame()
             .placeNearTarget()
             .pointAt(util.vector().blockSurface(tank, Direction.WEST))
             .text("The jets burn lava: pump it into the Walker Core through pipes (any face but the shaft's), or put a Fluid Tank of it against the core's back. Hovering burns a little, the faster it flies the more");
        scene.idle(110);
        // The RED palette marks the warning. With no keyframe, this caption plays inside the fuel
        // step.
        scene.overlay().showText(80)
             .colored(PonderPalette.RED)
             .placeNearTarget()
             .pointAt(util.vector().blockSurface(jet, Direction.NORTH))
             .text("Water puts the jets out at once: the walker drops, and G starts them again only once the Jet Feet are out of it");
        scene.idle(90);

        scene.world().showSection(util.select().position(climbing), Direction.DOWN);
        scene.idle(10);
        scene.overlay().showText(100)
             .attachKeyFrame()
             .placeNearTarget()
             .pointAt(util.vector().blockSurface(climbing, Direction.EAST))
             .text("Spiked Foot: with them on at least half of its legs the walker walks up walls and across ceilings; G pulls the spikes in and lets them out");
        scene.idle(110);

        // The pointer targets the core rather than a foot, matching the caption's point that the
        // stress lands on the core's shaft.
        scene.overlay().showText(90)
             .placeNearTarget()
             .pointAt(util.vector().topOf(core))
             .text("Spikes and jets put extra stress on the core's shaft, and both let go when the rotation stops");
        scene.idle(100);
        scene.markAsFinished();
    }

    /**
     * Places the core and the Pilot Controls on a small deck, lists the piloting inputs with
     * captions and click hints, and then shows remote linking.
     */
    public static void pilotControls(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("pilot_controls", "Piloting a walker");
        scene.configureBasePlate(0, 0, 5);
        scene.world().showSection(util.select().layer(0), Direction.UP);
        scene.idle(10);

        // The deck is 3x3 at y 1, from (1,1,1) to (3,1,3). The core at (2,2,1) and the block at
        // (2,2,3) land in the same tick, and the controls between them at (2,2,2) follow 10 ticks
        // later.
        scene.world().showSection(util.select().fromTo(1, 1, 1, 3, 1, 3), Direction.DOWN);
        scene.idle(5);
        BlockPos core = util.grid().at(2, 2, 1);
        BlockPos controls = util.grid().at(2, 2, 2);
        scene.world().showSection(util.select().position(core), Direction.DOWN);
        scene.world().showSection(util.select().position(2, 2, 3), Direction.DOWN);
        scene.idle(10);
        scene.world().showSection(util.select().position(controls), Direction.DOWN);
        scene.idle(10);

        scene.overlay().showControls(util.vector().topOf(controls), Pointing.DOWN, 50).rightClick();
        scene.overlay().showText(80)
             .attachKeyFrame()
             .placeNearTarget()
             .pointAt(util.vector().topOf(controls))
             .text("Place the Pilot Controls on the walker and right-click them to take the controls");
        scene.idle(90);
        // At 140 ticks this is the longest caption in the file, sized for the full key list;
        // idle(150) keeps the usual 10-tick margin.
        scene.overlay().showText(140)
             .attachKeyFrame()
             .placeNearTarget()
             .pointAt(util.vector().topOf(controls))
             .text("W/S drive, A/D turn, the mouse wheel shifts gears, Space charges a jump, Ctrl gallops, X/Z raise and lower the hull, Alt and the mouse lean it (Tab: turn it instead), G flies or lets go of walls. Shift leaves");
        scene.idle(150);
        // This is the same right-click hint as above with whileSneaking added, matching the Shift
        // + right-click in the caption.
        scene.overlay().showControls(util.vector().topOf(controls), Pointing.DOWN, 50).rightClick().whileSneaking();
        scene.overlay().showText(100)
             .attachKeyFrame()
             .placeNearTarget()
             .pointAt(util.vector().topOf(controls))
             .text("Shift + right-click opens their menu: right click, left click, Q and E can power Redstone Link frequencies while piloting");
        scene.idle(110);
        scene.overlay().showText(110)
             .attachKeyFrame()
             .placeNearTarget()
             .pointAt(util.vector().topOf(controls))
             .text("Hold 1 to 4 to move a limb by hand: the arms first, if the walker has any, then the legs from the front. It lifts; the mouse raises and lowers it and swings it forward and back");
        scene.idle(120);

        // withItem uses PILOT_CONTROLS_ITEM, the item form rather than the block, because the hint
        // shows the controls held in hand while clicking the core.
        scene.overlay().showControls(util.vector().topOf(core), Pointing.DOWN, 50).rightClick()
             .withItem(new ItemStack(ModContent.PILOT_CONTROLS_ITEM.get()));
        scene.overlay().showText(100)
             .attachKeyFrame()
             .placeNearTarget()
             .pointAt(util.vector().topOf(core))
             .text("Right-click a Walker Core with the controls in hand to link them: placed anywhere, they steer that walker from afar");
        scene.idle(110);
        scene.markAsFinished();
    }
}
