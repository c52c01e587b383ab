package dev.torbevia.network;

import dev.torbevia.WalkerAdvancements;
import dev.torbevia.compat.dashpanels.DashpanelsCompat;
import dev.torbevia.content.PilotControlsBlockEntity;
import dev.torbevia.content.PilotStation;
import dev.torbevia.content.RemoteControllerItem;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.walker.WalkerBrain;
import dev.torbevia.walker.WalkerFlight;
import dev.torbevia.walker.WalkerFuel;
import dev.torbevia.walker.WalkerTracker;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * Client → server: one tick of pilot input. Walking {@code keys} feed the walker's
 * gait; the head-tilt {@code roll}/{@code pitch} in degrees (quantized to a byte)
 * are the lean; and the {@code limbs} setting packs the jetpack inputs — limb index
 * in bits 0–2, up thrust in bits 3–16, forward thrust in bits 17–30 (14 bits each).
 */
public record WalkerControlPayload(BlockPos controls, int keys, byte roll, byte pitch, int limbs, byte turn,
                                   byte source, String module) implements CustomPacketPayload {

    public static final byte BLOCK = 0;       // the placed Pilot Controls
    public static final byte MAIN_HAND = 1;   // remote controller in main hand
    public static final byte OFF_HAND = 2;    // remote controller in off hand
    /** A DashPanels panel is driving — {@code controls} is the panel's position, {@code module} names the panel module. */
    public static final byte PANEL = 3;

    /** Full-scale joystick deflection, in counts, for the packed {@link #limbs}. */
    public static final int COUNTS = 16_384;

    /** No limbs, no turn. */
    public WalkerControlPayload(BlockPos controls, int keys, byte roll, byte pitch) {
        this(controls, keys, roll, pitch, 0, (byte) 0);
    }

    /** Sourced from the placed controls, with no panel module. */
    public WalkerControlPayload(BlockPos controls, int keys, byte roll, byte pitch, int limbs, byte turn) {
        this(controls, keys, roll, pitch, limbs, turn, BLOCK, "");
    }

    /** Pack the limb index and the jetpack thrust into {@link #limbs}: up/forward as 14-bit joystick counts. */
    public static int limbs(int limb, int up, int fwd) {
        // Each field is masked before shifting, so an out-of-range input wraps instead of spilling
        // into its neighbour: limb 9 packs as 1, and up 16384 packs as 0.
        return (limb & 0x7) | ((up & 0x3FFF) << 3) | ((fwd & 0x3FFF) << 17);
    }

    public static final CustomPacketPayload.Type<WalkerControlPayload> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("let_it_walk", "walker_control"));

    public static final StreamCodec<ByteBuf, WalkerControlPayload> STREAM_CODEC = StreamCodec.of(
        (buf, m) -> {
            BlockPos.STREAM_CODEC.encode(buf, m.controls);
            ByteBufCodecs.VAR_INT.encode(buf, m.keys);
            buf.writeByte(m.roll);
            buf.writeByte(m.pitch);
            ByteBufCodecs.VAR_INT.encode(buf, m.limbs);
            buf.writeByte(m.turn);
            buf.writeByte(m.source);
            // Field order must match the decoder below exactly; keys and limbs are varints, and
            // the rest are single bytes apart from the position and the UTF-8 module name.
            ByteBufCodecs.STRING_UTF8.encode(buf, m.module);
        },
        buf -> new WalkerControlPayload(BlockPos.STREAM_CODEC.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
            buf.readByte(), buf.readByte(), ByteBufCodecs.VAR_INT.decode(buf), buf.readByte(),
            buf.readByte(), ByteBufCodecs.STRING_UTF8.decode(buf)));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** How far the limb counts have moved since the last packet, sign-extended through the 14-bit channel. */
    public static int countsMoved(int now, int was) {
        // Shifting left 18 then arithmetically right 18 keeps the low 14 bits and sign-extends
        // them, so a wrap from 16383 to 1 reads as +2, not -16382.
        return ((now - was) << 18) >> 18;
    }

    /** Each player's remote-controller powered-key mask, carried tick to tick. */
    private static final Map<UUID, int[]> REMOTE_POWERED = new HashMap<>();

    /** The last status packet sent to each player, so an unchanged one is not sent again. */
    private static final Map<UUID, PilotStatusPayload> TOLD = new HashMap<>();

    /** Forget a server's remote state — its power masks and its status dedupe — when it stops. */
    public static void clear() {
        // Both maps are keyed by player UUID and are static, so they outlive a single server
        // unless cleared here.
        REMOTE_POWERED.clear();
        TOLD.clear();
    }

    /** Runs the payload on the server thread for the sending player. */
    public static void handle(WalkerControlPayload msg, IPayloadContext ctx) {
        // The work runs later on the server thread; a sender that is not a ServerPlayer is
        // ignored.
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                apply(msg, sp);
            }
        });
    }

    /** Apply one pilot tick for the walker this player is piloting (at the controls, or via a remote or panel). */
    public static void apply(WalkerControlPayload msg, ServerPlayer player) {
        // Any source other than BLOCK, including values above PANEL, takes the remote path; an
        // unknown hand value reads the main hand.
        if (msg.source == BLOCK) {
            block(msg, player);
        } else {
            remote(msg, player);
        }
    }

    /** Piloting the placed Pilot Controls: drive whatever the controls link to, and tell the station. */
    private static void block(WalkerControlPayload msg, ServerPlayer player) {
        // The controls must be within 12 blocks, measured across sub-levels, or the tick is
        // dropped with no feedback.
        if (Sable.HELPER.distanceSquaredWithSubLevels(player.level(), player.position(), Vec3.atCenterOf(msg.controls)) > 12 * 12) {
            return;
        }

        // Prefer the station's explicit link; otherwise use the core of the sub-level the controls sit on.
        WalkerCoreBlockEntity core = null;
        PilotControlsBlockEntity station =
            player.level().getBlockEntity(msg.controls) instanceof PilotControlsBlockEntity c ? c : null;
        if (station != null && station.linkedWalker != null) {
            core = linkedCore(player, station.linkedWalker, msg.keys);
        } else {
            SubLevel sub = Sable.HELPER.getContaining(player.level(), msg.controls);
            BlockPos corePos = sub != null ? WalkerTracker.coreOf(sub) : null;
            core = corePos != null && player.level().getBlockEntity(corePos) instanceof WalkerCoreBlockEntity c
                && c.isAssembled() ? c : null;
        }

        // Tell the station what its core now knows (ignition, and the jump-jet offer), then drive.
        if (station != null) {
            // The station hears about ignition, power, speed and jump-jets even when no core is
            // found, so it can show a disconnected state.
            station.receive(player, msg.keys, core != null, core != null && core.isPowered(),
                core != null ? Math.round(Math.abs(core.getTheoreticalSpeed())) : 0, jetJump(core));
        }
        if (core != null) {
            drive(msg, player, core);
        } else if ((msg.keys & 0xFF) != 0 && (station == null || station.linkedWalker == null)) {
            player.displayClientMessage(Component.translatable("let_it_walk.controls.no_walker"), true);
        }
    }

    /** Piloting a remote controller in hand. A DashPanels panel comes here too, by module, at its position. */
    private static void remote(WalkerControlPayload msg, ServerPlayer player) {
        PilotStation station;
        BlockPos at;
        if (msg.source == PANEL) {
            // Without the dashpanels mod a PANEL packet does nothing, so DashpanelsCompat is never
            // touched.
            if (!ModList.get().isLoaded("dashpanels")) {
                return;
            }
            // A panel sits in the world, so range-gate it like the placed controls.
            if (Sable.HELPER.distanceSquaredWithSubLevels(player.level(), player.position(), Vec3.atCenterOf(msg.controls)) > 12 * 12) {
                return;
            }
            station = DashpanelsCompat.station(player.level(), msg.controls, msg.module);
            at = msg.controls;
        } else {
            ItemStack stack = player.getItemInHand(msg.source == OFF_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
            station = stack.getItem() instanceof RemoteControllerItem
                ? RemoteControllerItem.station(stack, REMOTE_POWERED.computeIfAbsent(player.getUUID(), id -> new int[1])) : null;
            // A hand-held remote uses the player's own block as its redstone origin, while a panel
            // uses its own position.
            at = player.blockPosition();
        }
        if (station == null) {
            return;
        }

        WalkerCoreBlockEntity core = station.linkedWalker() == null
            ? null : linkedCore(player, station.linkedWalker(), msg.keys);

        // Power the station's redstone channels for the pressed keys.
        station.setPoweredKeys(PilotStation.redstone(player.level(), at, player.getUUID(), station::frequency, msg.keys, station.poweredKeys()));

        // Show the pressed keys on the station.
        station.showKeys(msg.keys);

        // Tell the player the walker's status, but only when it changed.
        PilotStatusPayload status = new PilotStatusPayload(core != null,
            core != null && core.isPowered(), core != null ? Math.round(Math.abs(core.getTheoreticalSpeed())) : 0, jetJump(core));
        // The map holds the last status sent to each player; put returns the previous value, or
        // null the first time, and equals(null) is false, so the first status is always sent.
        if (!status.equals(TOLD.put(player.getUUID(), status))) {
            PacketDistributor.sendToPlayer(player, status);
        }
        if (core != null) {
            drive(msg, player, core);
        }
    }

    /** The linked walker core if it is assembled; tells the player when it cannot be found while keys are pressed. */
    @Nullable
    private static WalkerCoreBlockEntity linkedCore(ServerPlayer player, UUID id, int keys) {
        WalkerCoreBlockEntity core = WalkerCoreBlockEntity.linked(player.server, id);
        if (core != null && !core.isAssembled()) {
            core = null;
        }
        if (core == null && (keys & 0xFF) != 0) {
            player.displayClientMessage(Component.translatable("let_it_walk.link.not_found"), true);
        }
        return core;
    }

    /** The jump-jet offer: a walker that could fly, is not flying, has the fuel, and is not flooded. */
    private static boolean jetJump(@Nullable WalkerCoreBlockEntity core) {
        return core != null && !core.flying && WalkerFlight.canFly(core.walking())
            && WalkerFuel.hasLava(core) && !WalkerFlight.flooded(core, core.walking());
    }

    /** Feed one pilot tick to the walker core it drives. */
    private static void drive(WalkerControlPayload msg, ServerPlayer player, WalkerCoreBlockEntity core) {
        core.receiveInput(msg.keys, player.level().getGameTime());
        WalkerAdvancements.piloting(player, core, msg.keys);
        // Lean from the pilot's head tilt, sent in degrees, clamped to the walker's maximum.
        double leanLimit = WalkerBrain.MAX_LEAN;
        // Roll and pitch are whole degrees in a byte, so -128 to 127; each is clamped to MAX_LEAN
        // only after conversion to radians.
        core.receiveLean(
            Math.max(-leanLimit, Math.min(leanLimit, Math.toRadians(msg.roll))),
            Math.max(-leanLimit, Math.min(leanLimit, Math.toRadians(msg.pitch))));
        // A nonzero turn is sent in tenths of a degree.
        if (msg.turn != 0) {
            // The turn byte is tenths of a degree, so it spans only -12.8 to +12.7 degrees; 25
            // sends 2.5 degrees.
            core.receiveTurn(Math.toRadians(msg.turn / 10d));
        }
        // Unpack the limb index (capped at 4) and the two 14-bit thrust channels.
        core.receiveLimb(Math.min(4, msg.limbs & 0x7), (msg.limbs >> 3) & 0x3FFF, (msg.limbs >> 17) & 0x3FFF);
        core.pilotYaw = player.getYRot();
    }
}
