package dev.torbevia.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.torbevia.WalkersClientConfig;
import dev.torbevia.content.PilotControlsBlockEntity;
import dev.torbevia.content.RemoteControllerItem;
import dev.torbevia.network.PilotStatusPayload;
import dev.torbevia.network.WalkerControlPayload;
import dev.torbevia.walker.WalkerBrain;
import dev.ryanhcode.sable.Sable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Player-side takeover of movement while piloting: the pilot's keys drive the walker, and the game's own movement input is cleared so the player can't walk. The state sent to the server is rebuilt every tick.
 */
public final class PilotInput {

	@Nullable
	private static BlockPos active;
	/** Where the controls are: 0 seat, 1 main-hand remote, 2 off-hand remote, 3 panel. */
	private static byte source;

	/** The panel module being driven; only meaningful for panel sessions. */
	private static String module = "";

	private static PilotStatusPayload remoteStatus = PilotStatusPayload.NONE;
	private static int lastSent = -1;
	/** Lean last sent, for packet throttling. */
	private static int lastRoll, lastPitch;
	/** Ticks since the last state packet; a packet is resent at least every five ticks. */
	private static int sinceSend;
	/** Ticks until the status message may show again, so it does not flicker every tick. */
	private static int messageTimer, pilotTicks;
	/** How long jump and dash have been held, for the charge bars. */
	private static int jumpTicks, dashTicks;
	/** How long the controls hint keeps showing after taking control. */
	private static final int HINT_TICKS = 100;
	private static int gear = 1;
	/** Keys assembled this tick, read back by keysAt, remoteKeys and panelKeys. */
	private static int heldKeys;
	/**
	 * Bitmask of redstone key bits that have been released since taking control; a key
	 * held when control began does not fire until it is released.
	 */
	private static int redstoneArmed;
	/** Hotbar limb selection: 0 = steer, 1–4 = drive that walker leg from the mouse. */
	private static int limb;
	/** Limb offsets driven by the mouse, up and forward. */
	private static double limbUp, limbFwd;
	/** Last limb state sent, for packet throttling. */
	private static int lastLimbSent;
	/** Limb movement per mouse pixel, before sensitivity scaling. */
	private static final double LIMB_PER_PIXEL = 0.4;

	/** Roll lean held from the mouse, in degrees. */
	private static double leanRoll;
	/** Pitch lean; fractional until rounded for sending. */
	private static double leanPitch;

	private static double lastMouseX = Double.NaN;
	private static double lastMouseY = Double.NaN;

	/** Mouse pixels to lean degrees. */
	private static final double LEAN_PER_PIXEL = 0.09;

	public static final KeyMapping RAISE = new KeyMapping("key.let_it_walk.raise", InputConstants.KEY_X,
			"key.categories.let_it_walk");
	public static final KeyMapping LOWER = new KeyMapping("key.let_it_walk.lower", InputConstants.KEY_Z,
			"key.categories.let_it_walk");

	/** Held so the mouse leans (or turns) the walker instead of moving the camera. */
	public static final KeyMapping LEAN = new KeyMapping("key.let_it_walk.lean", InputConstants.KEY_LALT,
			"key.categories.let_it_walk");

	/** Toggles whether the mouse leans or turns while LEAN is held. */
	public static final KeyMapping LEAN_MODE = new KeyMapping("key.let_it_walk.lean_mode", InputConstants.KEY_TAB,
			"key.categories.let_it_walk");
	/** Whether the mouse turns instead of leaning while LEAN is held. */
	private static boolean turnMode;
	/** Last-seen LEAN_MODE state, so only a fresh press toggles. */
	private static boolean leanModeHeld;
	/** Accumulated mouse turn not yet sent. */
	private static double turnPending;
	/** Turn per mouse pixel, before sensitivity scaling. */
	private static final double TURN_PER_PIXEL = 0.1;

	public static final KeyMapping FLIGHT = new KeyMapping("key.let_it_walk.flight", InputConstants.KEY_G,
			"key.categories.let_it_walk");

	public static final KeyMapping DASH = new KeyMapping("key.let_it_walk.dash", InputConstants.KEY_F,
			"key.categories.let_it_walk");

	public static final KeyMapping GRAB = new KeyMapping("key.let_it_walk.grab", InputConstants.KEY_R,
			"key.categories.let_it_walk");

	/** Toggles crab mode — latched, not held. */
	public static final KeyMapping CRAB = new KeyMapping("key.let_it_walk.crab", InputConstants.KEY_V,
			"key.categories.let_it_walk");
	private static boolean crab;

	/** Walk keys remembered when control ended, shown on the remote until control resumes. */
	private static int latchedKeys;
	private static byte latchedSource;

	private PilotInput() {
	}

	public static void start(BlockPos controls) {
		begin(controls.immutable(), (byte) 0, "");
	}

	/** Takes control through a remote controller held in the given hand. */
	public static void startRemote(InteractionHand hand) {
		// Remotes have no block to point at, so BlockPos.ZERO stands in, and the server tells the
		// hand apart by the source byte.
		begin(BlockPos.ZERO, hand == InteractionHand.MAIN_HAND
				? (byte) 1
				: (byte) 2, "");
	}

	/** Takes control of a named module's panel. */
	public static void startPanel(BlockPos panel, String name) {
		begin(panel.immutable(), (byte) 3, name);
	}

	/** Status reported by the server, used when not piloting from a seat. */
	public static void status(PilotStatusPayload status) {
		remoteStatus = status;
	}

	/** Walker status: read from the seat's block entity, otherwise as reported by the server. */
	private static PilotStatusPayload status() {
		// Only a seat has a local block entity to read; remotes and panels rely on the status the
		// server sends.
		if (source != 0) {
			return remoteStatus;
		}
		var mc = Minecraft.getInstance();
		return active != null && mc.level != null
				&& mc.level.getBlockEntity(active) instanceof PilotControlsBlockEntity controls
				? new PilotStatusPayload(controls.walkerFound, controls.walkerPowered, controls.walkerRpm,
				controls.walkerJetJump)
				: PilotStatusPayload.NONE;
	}

	private static void begin(BlockPos controls, byte from, String name) {
		latchedKeys = 0;
		active = controls;
		source = from;
		module = name;
		remoteStatus = PilotStatusPayload.NONE;
		lastSent = -1;
		messageTimer = 0;
		pilotTicks = 0;
		jumpTicks = 0;
		dashTicks = 0;
		leanPitch = 0;
		leanRoll = 0;
		lastMouseY = Double.NaN;
		lastMouseX = Double.NaN;
		redstoneArmed = 0;
		limb = 0;
		// Pending crab presses are drained so a press made before taking control does not toggle
		// crab mode at once.
		while (CRAB.consumeClick()) {
		}
		turnPending = 0;
		// Without this, a lean-mode key still held when control starts would flip the mode on the
		// first tick.
		leanModeHeld = true; // treated as held so a key already down does not toggle the mode
	}

	public static void stop() {
		if (active != null) {
			// Bits 0-3 are the four walk keys; a stop with none of them held latches nothing, and
			// the server is sent zero keys.
			int walk = heldKeys & 0xf;
			// if walk keys were held and remembering is enabled, keep them latched and send them with the remembered bit
			int keys = walk != 0 && WalkersClientConfig.rememberWalkKeys()
					? heldKeys & WalkerBrain.LATCH_KEEP | WalkerBrain.KEY_LATCH
					: 0;
			latchedKeys = keys;
			latchedSource = source;
			PacketDistributor.sendToServer(new WalkerControlPayload(active, keys, (byte) 0, (byte) 0, 0,
					(byte) 0, source, module));
		}
		active = null;
		heldKeys = 0;
	}

	public static boolean isActive() {
		return active != null;
	}

	/**
	 * Jump charge for the HUD in [0, 1] while jump is held and the walker is found and
	 * powered; negative otherwise.
	 *
	 * @param partialTick
	 * 		frame interpolation
	 */
	public static float jumpCharge(float partialTick) {
		if (active == null || jumpTicks == 0) {
			return -1;
		}
		var status = status();
		if (!status.found() || !status.powered()) {
			return -1;
		}
		// Charge fills over 30 ticks, counted from the first held tick. jumpTicks 1 at partialTick
		// 0 gives 0, and tick 31 gives 1.
		return Math.min(1, (jumpTicks - 1 + partialTick) / 30.0F);
	}

	/**
	 * Whether the piloted walker's jump is a jet jump.
	 */
	public static boolean jetJump() {
		return active != null && status().jetJump();
	}

	/**
	 * Dash charge for the HUD in [0, 1] while dash is held; negative otherwise.
	 *
	 * @param partialTick
	 * 		frame interpolation
	 */
	public static float dashCharge(float partialTick) {
		if (active == null || dashTicks == 0) {
			return -1;
		}
		// Dash fills over 20 ticks, in the same way as the jump charge.
		return Math.min(1, (dashTicks - 1 + partialTick) / 20.0F);
	}

	/** The selected gear. */
	public static int gear() {
		return gear;
	}

	/** Highest gear the walker's RPM allows; the top gear when no walker is known. */
	public static int topGear() {
		var status = status();
		return active != null && status.found() ? WalkerBrain.maxGear(status.rpm())
				: WalkerBrain.GEAR_SPEED.length - 1;
	}

	/**
	 * Keys held for the seat at {@code controls}, or {@code -1} if this client is not
	 * piloting from it.
	 */
	public static int keysAt(BlockPos controls) {
		return source == 0 && controls.equals(active) ? heldKeys : -1;
	}

	/**
	 * Keys to show on the remote held in {@code arm}: the live keys while piloting through
	 * it, otherwise the latched keys after control ended.
	 */
	public static int remoteLevers(HumanoidArm arm) {
		int keys = remoteKeys(arm);
		if (keys >= 0) {
			return keys;
		}
		// after control ends, the remembered keys stay shown on the hand that held the remote
		var mc = Minecraft.getInstance();
		if (active == null && latchedKeys != 0 && mc.player != null) {
			var main = mc.player.getMainArm();
			// Latched keys show only on the arm that held the remote when control ended. A seat or
			// panel session latches none on either arm.
			return (latchedSource == 1 && main == arm)
					|| (latchedSource == 2 && main != arm)
					? latchedKeys : 0;
		}
		return 0;
	}

	/**
	 * Keys held through the remote in {@code arm}, or {@code -1} when not piloting through
	 * a remote in that arm.
	 */
	public static int remoteKeys(HumanoidArm arm) {
		var mc = Minecraft.getInstance();
		if (active == null || mc.player == null
				|| source != 1
				&& source != 2) {
			return -1;
		}
		var main = mc.player.getMainArm();
		// Source 1 is the main hand, so the remote sits on the main arm; source 2 sits on the
		// opposite arm.
		boolean onThisArm = (source == 1 ? main : main.getOpposite()) == arm;
		return onThisArm ? heldKeys : -1;
	}

	/**
	 * Keys held for the named module's panel, or {@code -1} if this client is not piloting it.
	 */
	public static int panelKeys(BlockPos panel, String name) {
		return source == 3 && panel.equals(active) && name.equals(module)
				? heldKeys : -1;
	}

	/**
	 * The vanilla key used for redstone channel {@code index}: use, attack, drop, then inventory.
	 */
	public static KeyMapping redstoneKey(int index) {
		var options = Minecraft.getInstance().options;
		return switch (index) {
			case 0 -> options.keyUse;
			case 1 -> options.keyAttack;
			case 2 -> options.keyDrop;
			default -> options.keyInventory;
		};
	}

	/**
	 * Whether the key or mouse button the mapping is bound to is physically down,
	 * regardless of the mapping's own state.
	 */
	private static boolean physicallyDown(KeyMapping key) {
		var bound = key.getKey();
		long window = Minecraft.getInstance().getWindow().getWindow();
		if (bound.equals(InputConstants.UNKNOWN)) {
			return false;
		}
		return bound.getType() == InputConstants.Type.MOUSE
				? GLFW.glfwGetMouseButton(window, bound.getValue()) == GLFW.GLFW_PRESS
				: InputConstants.isKeyDown(window, bound.getValue());
	}

	/**
	 * Swallows presses of the vanilla keys the controls take over, before vanilla handles them.
	 */
	public static void onClientTickPre(ClientTickEvent.Pre event) {
		if (active == null) {
			return;
		}
		var options = Minecraft.getInstance().options;
		// keep the player list from opening when it shares the lean-mode key
		if (LEAN_MODE.getKey().equals(options.keyPlayerList.getKey())) {
			options.keyPlayerList.setDown(false);
		}
		while (Minecraft.getInstance().options.keySwapOffhand.consumeClick()) {
			// swallowed: the swap-hands key would otherwise trade hands while piloting
		}
		// hotbar keys 1-4 select limbs and the redstone keys fire channels; swallow their vanilla actions
		for (int i = 0; i < 4; i++) {
			var key = Minecraft.getInstance().options.keyHotbarSlots[i];
			while (key.consumeClick()) {
			}
		}
		for (int i = 0; i < PilotControlsBlockEntity.REDSTONE_KEYS.length; i++) {
			var key = redstoneKey(i);
			while (key.consumeClick()) {
			}
			// keep vanilla from seeing the key as held
			key.setDown(false);
		}
	}

	public static void onClientTick(ClientTickEvent.Post event) {
		if (active == null) {
			return;
		}
		var mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null) {
			// Control is dropped without sending a stop packet, because there is no player or
			// level to send for.
			active = null;
			return;
		}
		// moving more than ten blocks from the controls, or the remote leaving the hand, ends control
		boolean gone = false;
		if (source == 1
				|| source == 2) {
			gone = !(mc.player.getItemInHand(source == 1
					? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND)
					.getItem() instanceof RemoteControllerItem);
		} else {
			// 100 is ten blocks squared; the distance is measured through sub-levels so that
			// controls on a moving sub-level still count as near.
			gone = Sable.HELPER.distanceSquaredWithSubLevels(mc.level, mc.player.position(),
					Vec3.atCenterOf(active)) > 100;
		}
		// Opening a screen, pressing sneak or leaving range ends control and sends the stop
		// packet.
		if (mc.screen != null || mc.options.keyShift.isDown() || gone) {
			stop();
			return;
		}

		int keys = 0;
		if (mc.options.keyUp.isDown()) {
			keys |= 0x1;
		}
		if (mc.options.keyDown.isDown()) {
			keys |= 0x2;
		}
		if (mc.options.keyLeft.isDown()) {
			keys |= 0x4;
		}
		if (mc.options.keyRight.isDown()) {
			keys |= 0x8;
		}
		if (RAISE.isDown()) {
			keys |= 0x10;
		}
		if (LOWER.isDown()) {
			keys |= 0x20;
		}
		if (mc.options.keyJump.isDown()) {
			keys |= 0x40;
		}
		jumpTicks = mc.options.keyJump.isDown() ? jumpTicks + 1 : 0;
		if (mc.options.keySprint.isDown()) {
			keys |= 0x80;
		}
		if (FLIGHT.isDown()) {
			keys |= 0x8000;
		}
		if (DASH.isDown()) {
			keys |= 0x10000;
		}
		if (GRAB.isDown()) {
			keys |= 0x20000;
		}
		while (CRAB.consumeClick()) {
			crab = !crab;
			mc.player.displayClientMessage(Component.translatable(crab
							? "let_it_walk.controls.crab_on" : "let_it_walk.controls.crab_off"), true);
			messageTimer = 60;
		}
		if (crab) {
			keys |= 0x40000;
		}
		// toggle on a fresh press of the lean-mode key
		boolean modeDown = physicallyDown(LEAN_MODE);
		if (modeDown && !leanModeHeld) {
			turnMode = !turnMode;
			turnPending = 0;
			mc.player.displayClientMessage(Component.translatable(turnMode
							? "let_it_walk.controls.mouse_turns"
							: "let_it_walk.controls.mouse_leans"), true);
			messageTimer = 60;
		}
		leanModeHeld = modeDown;
		dashTicks = DASH.isDown() ? dashTicks + 1 : 0;
		for (int i = 0; i < PilotControlsBlockEntity.REDSTONE_KEYS.length; i++) {
			int bit = PilotControlsBlockEntity.REDSTONE_KEYS[i];
			// The physical key state is read because the mapping's own state is cleared every
			// pre-tick; a key held since control began stays disarmed until it is released.
			if (!physicallyDown(redstoneKey(i))) {
				// released since taking control: the key may fire
				redstoneArmed |= bit;
			} else if ((redstoneArmed & bit) != 0) {
				keys |= bit;
			}
		}
		// never stay above the gear the walker's RPM allows
		gear = Math.min(gear, topGear());
		keys |= gear << 8;
		heldKeys = keys;

		// hotbar keys 1-4 select a limb to drive with the mouse; none held steers
		int held = 0;
		for (int i = 0; i < 4; i++) {
			// If several hotbar keys are held, the highest slot wins.
			if (physicallyDown(mc.options.keyHotbarSlots[i])) {
				held = i + 1;
			}
		}
		// The offsets reset whenever the selected limb changes, including a return to steering, so
		// a new limb starts from rest.
		if (held != limb) {
			limb = held;
			limbFwd = 0;
			limbUp = 0;
			if (held > 0) {
				mc.player.displayClientMessage(Component.translatable(
						"let_it_walk.controls.limb", held), true);
				messageTimer = 60;
			}
		}

		// lean relaxes toward level when LEAN is not held; roll also relaxes in turn mode
		if (!LEAN.isDown() || turnMode) {
			// Each tick keeps 80 % of the lean and snaps to zero below half a degree. For example,
			// 10° becomes 8°, then 6.4°, and reaches zero in about 14 ticks.
			leanRoll *= 0.8;
			if (Math.abs(leanRoll) < 0.5) {
				leanRoll = 0;
			}
		}
		if (!LEAN.isDown()) {
			leanPitch *= 0.8;
			if (Math.abs(leanPitch) < 0.5) {
				leanPitch = 0;
			}
		}

		// the payload carries whole degrees
		int roll = (int) Math.round(leanRoll);
		int pitch = (int) Math.round(leanPitch);

		int limbState = WalkerControlPayload.limbs(limb, (int) Math.round(limbUp), (int) Math.round(limbFwd));
		// turning is sent as a delta and cleared once sent
		int turn = (int) Math.max(-127, Math.min(127, turnPending * 10));
		if (keys != lastSent || roll != lastRoll || pitch != lastPitch
				|| limbState != lastLimbSent || turn != 0 || ++sinceSend >= 5) {
			PacketDistributor.sendToServer(new WalkerControlPayload(active, keys,
					(byte) roll, (byte) pitch, limbState, (byte) turn, source, module));
			if (turn != 0) {
				turnPending = 0;
			}
			lastLimbSent = limbState;
			lastSent = keys;
			lastRoll = roll;
			lastPitch = pitch;
			sinceSend = 0;
		}

		pilotTicks++;
		if (messageTimer-- <= 0) {
			// show the no-rotation warning, or the controls hint during the first ticks
			var status = status();
			boolean noRotation = status.found() && !status.powered();
			if (noRotation) {
				mc.player.displayClientMessage(Component.translatable("let_it_walk.controls.no_rotation"), true);
			} else if (pilotTicks + 60 <= HINT_TICKS + 1) {
				mc.player.displayClientMessage(Component.translatable("let_it_walk.controls.active"), true);
			}
			messageTimer = 40;
		}
	}

	/** While piloting, the mouse drives the selected limb, or the lean or turn while LEAN is held. */
	public static void onPlayerTurn(CalculatePlayerTurnEvent event) {
		var mc = Minecraft.getInstance();

		// track the raw cursor position so mouse movement is known even while the camera is held still
		double x = mc.mouseHandler.xpos();
		double y = mc.mouseHandler.ypos();
		// The first reading after a reset gives no delta, so taking control never jumps the lean
		// by the cursor's distance from its old spot.
		double dx = Double.isNaN(lastMouseX) ? 0 : x - lastMouseX;
		double dy = Double.isNaN(lastMouseY) ? 0 : y - lastMouseY;
		lastMouseX = x;
		lastMouseY = y;

		// The cursor is tracked before this test so that leaving a screen or taking control does
		// not see a stale position as a large movement.
		if (active == null || mc.screen != null) {
			return;
		}

		// the mouse moves the selected limb; a sensitivity of -1/3 makes vanilla's turn zero, so the camera stays still
		if (limb > 0) {
			// This is the same cubic sensitivity curve vanilla uses for turning, so the limb
			// follows the mouse as fast as the camera would.
			double s = 0.6 * mc.options.sensitivity().get() + 0.2;
			double perPixel = LIMB_PER_PIXEL * s * s * s * 8.0;
			// keep the offsets bounded
			limbUp = (limbUp - dy * perPixel) % 16384;
			limbFwd = (limbFwd + dx * perPixel) % 16384;
			// With sensitivity -1/3, vanilla's 0.6*s+0.2 becomes zero, so the camera does not turn
			// while the mouse drives a limb, lean or turn.
			event.setMouseSensitivity(-1.0 / 3.0);
			event.setCinematicCameraEnabled(false);
			return;
		}

		if (!LEAN.isDown()) {
			return;
		}
		if (turnMode) {
			// horizontal mouse turns, vertical still pitches
			double s = 0.6 * mc.options.sensitivity().get() + 0.2;
			turnPending -= dx * TURN_PER_PIXEL * s * s * s * 8.0;
			leanPitch = Math.max(-Math.toDegrees(WalkerBrain.MAX_LEAN),
					Math.min(Math.toDegrees(WalkerBrain.MAX_LEAN), leanPitch - dy * LEAN_PER_PIXEL));
			event.setMouseSensitivity(-1.0 / 3.0);
			event.setCinematicCameraEnabled(false);
			return;
		}
		// horizontal mouse rolls, vertical pitches
		leanRoll += dx * LEAN_PER_PIXEL;
		leanPitch -= dy * LEAN_PER_PIXEL;
		// clamp roll and pitch together as a vector to the maximum lean
		double max = Math.toDegrees(WalkerBrain.MAX_LEAN);
		double size = Math.hypot(leanRoll, leanPitch);
		if (size > max) {
			leanRoll *= max / size;
			leanPitch *= max / size;
		}
		event.setMouseSensitivity(-1.0 / 3.0);
		event.setCinematicCameraEnabled(false);
	}

	/** Scrolling shifts gears while piloting instead of changing the hotbar slot. */
	public static void onScroll(InputEvent.MouseScrollingEvent event) {
		if (active == null || event.getScrollDeltaY() == 0) {
			return;
		}
		event.setCanceled(true);
		// refuse a gear the walker's RPM can't carry
		int wanted = Math.max(0, Math.min(WalkerBrain.GEAR_SPEED.length - 1,
				gear + (event.getScrollDeltaY() > 0 ? 1 : -1)));
		int top = topGear();
		if (wanted > top) {
			var mc = Minecraft.getInstance();
			if (mc.player != null) {
				mc.player.displayClientMessage(Component.translatable("let_it_walk.gear.needs_rpm",
						wanted + 1, WalkerBrain.GEAR_RPM[wanted]), true);
				messageTimer = 60;
			}
			return;
		}
		gear = wanted;
	}

	/**
	 * Blocks use and attack while piloting, without swinging the hand.
	 */
	public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
		if (active == null) {
			return;
		}

		// Cancelling alone would still swing the arm, so the swing is switched off as well.
		event.setSwingHand(false);
		event.setCanceled(true);
	}

	public static void onMovementInput(MovementInputUpdateEvent event) {
		if (active == null) {
			return;
		}

		// the player doesn't move while piloting
		var input = event.getInput();
		// Clearing both the impulses and the flags keeps vanilla from moving or jumping the player
		// on this tick.
		input.forwardImpulse = 0;
		input.leftImpulse = 0;
		input.right = false;
		input.left = false;
		input.down = false;
		input.up = false;
		input.jumping = false;
	}
}
