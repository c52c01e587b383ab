package dev.torbevia.gametest;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import com.simibubi.create.content.kinetics.simpleRelays.CogWheelBlock;
import com.simibubi.create.content.processing.recipe.ProcessingRecipe;
import com.simibubi.create.content.processing.sequenced.SequencedAssemblyItem;

import dev.torbevia.TorbeVia;
import dev.torbevia.ModContent;
import dev.torbevia.WalkerAdvancements;
import dev.torbevia.content.JetFootBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.walker.LegRuntime;
import dev.torbevia.walker.WalkerTracker;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.registries.DeferredHolder;
import org.joml.Vector3d;

@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
@SuppressWarnings("UnstableApiUsage")
public final class WalkerGameTests {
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
}
