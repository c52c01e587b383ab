/*
 * Runs a walker as a Create kinetic block that is also a Sable sub-level actor, drawing stress
 * scaled by its load. While it sits in the world, tick() holds a legged core in place, syncs lava
 * changes every 10 ticks and reattaches to a turning shaft once a second. On the hull, sable$tick
 * runs tickOnSubLevel, which tracks the core, adopts remnants once, schedules deferred rescans
 * when the structure changes, resolves foot kinds and then runs WalkerBrain with the walker's own
 * bodies ignored by terrain probes. sable$physicsTick runs WalkerPhysics, then the leg solve and
 * cargo substep, and both ticks add their elapsed time to the shared NANOS counter. The many
 * public fields are state read and written by the walker classes; write and read persist part of
 * it, and some of it is applied only from client packets.
 */
package dev.torbevia.content;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.torbevia.TorbeVia;
import dev.torbevia.ModContent;
import dev.torbevia.walker.BuiltLegAssembler;
import dev.torbevia.walker.BuiltLegDriver;
import dev.torbevia.walker.LegRuntime;
import dev.torbevia.walker.TerrainProbe;
import dev.torbevia.walker.WalkerBrain;
import dev.torbevia.walker.WalkerCargo;
import dev.torbevia.walker.WalkerDeferred;
import dev.torbevia.walker.WalkerFold;
import dev.torbevia.walker.WalkerFrame;
import dev.torbevia.walker.WalkerPhysics;
import dev.torbevia.walker.WalkerRemnants;
import dev.torbevia.walker.WalkerTracker;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/** The walker's brain: a {@link KineticBlockEntity} that also receives {@code sable$tick}
 *  / {@code sable$physicsTick} from the hull it rides on and drives the legs. */
public class WalkerCoreBlockEntity extends KineticBlockEntity implements BlockEntitySubLevelActor {

    /** Runtime legs. {@code arm}-flagged entries are free arms, kept in the same list. */
    public final List<LegRuntime> legs = new ArrayList<>();

    /** Cargo the walker carries, keyed by id. */
    public final java.util.Map<java.util.UUID, dev.torbevia.walker.WalkerCargo.Carried> carried
            = new java.util.LinkedHashMap<>();
    /** Constraints holding the core in place while it sits in the world; released once it
     *  ticks on a sub-level, and on {@link #invalidate}. */
    public final List<dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle> worldHolds
            = new ArrayList<>();
    /** Stable per-walker id; {@link #walkerId()} generates it on first use. */
    @Nullable
    private java.util.UUID walkerId;

    /**
     * Lazily creates a random id and calls setChanged so that write, which stores "walkerId" only
     * when it is set, saves it.
     */
    public java.util.UUID walkerId() {
        if (walkerId == null) {
            walkerId = java.util.UUID.randomUUID();
            setChanged();
        }
        return walkerId;
    }

    /** The loaded core carrying the given walker id, or null when the id is unknown or the
     *  core is not loaded. */
    @Nullable
    public static WalkerCoreBlockEntity linked(net.minecraft.server.MinecraftServer server,
                                               java.util.UUID id) {
        // The tracker maps the id to a level and position; the block entity found there must be a
        // core whose stored field equals the id, so a stale record pointing at another core yields
        // null. The field is compared directly, so a core that never generated an id never
        // matches.
        var at = dev.torbevia.walker.WalkerTracker.find(id);
        if (at == null) return null;
        var level = server.getLevel(at.level());
        return level != null && level.getBlockEntity(at.pos()) instanceof WalkerCoreBlockEntity core
                && id.equals(core.walkerId) ? core : null;
    }

    /** Leg entries that actually walk, i.e. everything but free arms. */
    public List<LegRuntime> walking() {
        // Builds a new list on each call and keeps the order of legs.
        List<LegRuntime> out = new ArrayList<>(legs.size());
        for (LegRuntime leg : legs) if (!leg.arm) out.add(leg);
        return out;
    }

    /** True once at least one leg is loaded. */
    public boolean isAssembled() { return !legs.isEmpty(); }

    public final List<PhysicsConstraintHandle> crossFilters = new ArrayList<>();
    public boolean parked;
    public boolean flying;
    public boolean flightKeyHeld;
    @Nullable
    public Vector3d dashVelocity;
    public int dashCarry;
    public long dashReadyAt;
    public boolean dashKeyHeld;
    public boolean grabKeyHeld;
    public double dashCharge;
    public boolean swimming;
    public double standComHeight = 3.0;
    public double swimPhase;
    public double swimStroke;
    public double swimLift;
    public boolean jetsStopping;
    public double jetPower;
    public double flightPitch;
    public double flightRoll;
    public double lastFlightSpeed;
    public boolean jetJump;
    public int jetJumpTicks;
    public double fuelOwed;
    public long lavaBurnt;
    public static final int LAVA_CAPACITY = 4000;
    /** Lava fuel; a change is synced to clients on the next tick that is a multiple of 10. */
    public final FluidTank lavaTank = new FluidTank(LAVA_CAPACITY, s -> s.is(Fluids.LAVA)) {
        // Only flags the change; tick() sends it to clients later, batching any number of changes
        // made within one 10-tick window into one packet.
        @Override
        protected void onContentsChanged() {
            WalkerCoreBlockEntity.this.lavaChanged = true;
            WalkerCoreBlockEntity.this.setChanged();
        }
    };
    /**
     * Set by the tank callback and cleared by the server tick that sends the data.
     */
    private boolean lavaChanged;

    public long lastInputTime;
    public double hoverHeight = 3.5;
    public double heightOffset;
    public int input;

    public double throttle, strafe;
    public int idleTicks;
    public int stepCount;

    /** True with fewer than three walking legs, or with up to four when every walking
     *  leg's gait is planar. */
    public boolean selfBalancing() {
        // Arms are skipped. With 2 walking legs the result is true; with 4 all-planar legs it is
        // true; with 4 legs and one non-planar leg, or with 5 legs, it is false.
        int walking = 0;
        boolean allPlanar = true;
        for (LegRuntime leg : legs) {
            if (leg.arm) continue;
            walking++;
            allPlanar &= leg.gait().planar();
        }
        return walking < 3 || (walking <= 4 && allPlanar);
    }

    public int gear = 1;
    public double gaitLag;
    public boolean jointsReady;
    /** Structure signature as of the last scan; a change triggers a rescan. */
    public long structureSignature;
    @Nullable
    public List<net.minecraft.world.phys.Vec3> undersides;
    /** What {@link #undersides} was computed against. */
    public long undersideSignature;
    public double hullClearance = Double.MAX_VALUE;
    /** {@link dev.torbevia.walker.BuiltLegAssembler#edits} as of the last scan. */
    public int seenEdits = -1;
    /** Set once the core has checked for remnants to adopt. */
    private boolean remnantChecked;
    public boolean folded;
    public long splitSignature;
    /** A rebuild has been scheduled and has not run yet. */
    public boolean rebuildQueued;

    public double leanRollTarget, leanPitchTarget;
    /** Accumulated camera turn, clamped to [-1, 1] by {@link #receiveTurn}. */
    public double mouseTurn;
    public double mouseTurnRate;
    public int mouseTurnTicks;
    public double leanRoll, leanPitch;

    public double urgency;
    public double motionRoll;
    public double motionBob;
    public int urgencyCause;
    public double skated;
    public int lostFooting;
    public int blockedTotal, letGo;
    public int airSteps;
    public int unsupportedTicks;
    public boolean tippingOver;
    public int backSteps;
    public double turnRate;
    public double turnLimit = 1.0;

    public int missingChecks;
    public long swingTicksTotal;
    public double swingHeightTotal;
    public int recoverTicks;
    public double lastFallSpeed;
    public double parkDrop, parkGoal;
    public double load = 1;
    public double totalMass;
    public int unpoweredTicks;
    public boolean spreadForParked;
    public final Vector3d targetVelocity = new Vector3d();
    public double heightError;
    public double groundFallRate;
    public double desiredYaw;
    public double airYaw = Double.NaN;
    public boolean yawInitialised;
    public double yawRate;
    public int stanceCount;
    public double friction = 1.0;

    /** Up of the surface the walker is on; {@link #toSurface} is derived from it. */
    public final org.joml.Vector3d surfaceUp = new org.joml.Vector3d(0, 1, 0);
    public final org.joml.Quaterniond toSurface = new org.joml.Quaterniond();
    public double frameScale = 1.0;
    @Nullable
    public org.joml.Vector3d targetUp;
    public boolean climbing;
    public boolean spikesArmed;
    public boolean suctionOff;
    public int unheldTicks;
    public long nextSurfaceCheck;
    @Nullable
    public Quaterniond hullOrientation;

    /**
     * Delegates to WalkerFrame.isWorld on the current toSurface rotation, which read() rebuilds
     * from the saved surfaceUp.
     */
    public boolean upright() {
        return WalkerFrame.isWorld(toSurface);
    }

    public boolean comSupported = true;
    public double supportScale = 1.0;
    @Nullable
    public Vec3 supportPoint;
    public boolean jumpCharging;
    public double jumpCharge;
    public int jumpAim;
    public double jumpVelocity;
    @Nullable
    public Vec3 jumpPush;

    public int airTicks;
    public double crouch;
    public double gallopPhase;
    public final org.joml.Vector3d terrainNormal = new org.joml.Vector3d(0, 1, 0);

    public int latchedInput;

    public float pilotYaw;

    public WalkerCoreBlockEntity(BlockPos pos, BlockState state) {
        super(ModContent.WALKER_CORE_BE.get(), pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        // Adds nothing beyond the kinetic base behaviours.
        super.addBehaviours(behaviours);
    }

    // =================================================================
    // Server tick
    // =================================================================

    @Override
    public void tick() {
        // The kinetic base tick runs first, before the hold, sync and rejoin checks below.
        super.tick();
        // A legged core that is not on a sub-level is held in place in the world.
        if (level instanceof ServerLevel server
                && !legs.isEmpty() && Sable.HELPER.getContaining(server, worldPosition) == null) {
            // Runs on every server tick while the condition holds; tickOnSubLevel releases these
            // holds once the core ticks on a sub-level.
            BuiltLegDriver.holdInWorld(this, server);
        }
        // Example: a tank change at game time 103 is sent at 110. The flag is cleared only on the
        // server, so clients never send.
        if (lavaChanged && level != null && !level.isClientSide && level.getGameTime() % 10 == 0) {
            lavaChanged = false;
            sendData();
        }
        // An unpowered core checks once a second for a turning shaft in front of it to rejoin.
        if (level != null && !level.isClientSide && speed == 0 && !overStressed && level.getGameTime() % 20 == 0) {
            // Only the block directly in front, per FACING, is checked, and an overstressed core
            // is excluded by the condition above.
            Direction front = getBlockState().getValue(WalkerCoreBlock.FACING);
            if (level.getBlockEntity(worldPosition.relative(front)) instanceof KineticBlockEntity feed
                    && feed.getSpeed() != 0) {
                TorbeVia.LOGGER.info("Walker core at {} rejoins the turning shaft in front of it", worldPosition);
                attachKinetics();
            }
        }
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        boolean stress = super.addToGoggleTooltip(tooltip, isPlayerSneaking);
        // The fluid call comes first in the || so it runs even when the stress tooltip added
        // lines; the result is true if either added anything.
        return containedFluidTooltip(tooltip, isPlayerSneaking, lavaTank) || stress;
    }

    /**
     * Power is judged from rotational speed alone.
     */
    public boolean isPowered() { return getSpeed() != 0; }

    public void setLegs(List<LegRuntime> newLegs) {
        // The final list is refilled in place, so holders of the list reference see the new legs;
        // countLegs then runs over it, as loadLegs also does.
        legs.clear();
        legs.addAll(newLegs);
        LegRuntime.countLegs(legs);
        setChanged();
    }

    /** Latch a new input word. */
    public void receiveInput(int keys, long time) {
        // With bit 0x80000 set only the masked keys are latched and used as input;
        // otherwise the latch is cleared and the word is used as it is.
        latchedInput = (keys & WalkerBrain.KEY_LATCH) != 0 ? keys & WalkerBrain.LATCH_KEEP : 0;
        this.input = (keys & WalkerBrain.KEY_LATCH) != 0 ? latchedInput : keys;
        // Stamped on every input word, latched or not.
        this.lastInputTime = time;
    }

    public int manualLimb;
    public int manualUp, manualFwd;

    public int limbSeenUp, limbSeenFwd;

    public void receiveLimb(int limb, int up, int fwd) {
        manualLimb = limb;
        manualUp = up;
        manualFwd = fwd;
    }

    public void receiveTurn(double delta) {
        // Clamps the running sum, e.g. 0.8 + 0.5 gives 1.0 and -0.3 - 0.9 gives -1.0.
        mouseTurn = Math.max(-1, Math.min(1, mouseTurn + delta));
    }

    public void receiveLean(double right, double forward) {
        // Only the targets are set here; leanRoll and leanPitch are separate fields.
        leanRollTarget = right;
        leanPitchTarget = forward;
    }


    // =================================================================
    // Stress network
    // =================================================================


    /** The configured stress impact scaled by {@link #load}. */
    @Override
    public float calculateStressApplied() {
        // Example: a configured impact of 8 with load 1.5 applies 12. The value is also stored in
        // lastStressApplied.
        float impact = (float) (com.simibubi.create.api.stress.BlockStressValues.getImpact(getStressConfigKey()) * load);
        this.lastStressApplied = impact;
        return impact;
    }

    /**
     * Updates the stress network when {@link #load} moves by 0.05 or more; smaller
     * changes are ignored.
     */
    public void setLoad(double newLoad) {
        // Each change is compared against the last applied load, so drift adds up: 1.0 to 1.03 is
        // ignored, then 1.06 is applied because it differs from 1.0 by 0.06.
        if (Math.abs(newLoad - load) < 0.05) return;
        load = newLoad;
        // On a client the new load is kept locally with no network update or send.
        if (level == null || level.isClientSide) return;
        if (hasNetwork()) getOrCreateNetwork().updateStressFor(this, calculateStressApplied());
        // Clients take "load" from this packet, since read() applies it only for client packets.
        sendData();
    }

    /**
     * Pushes the core's full state to its tracking clients.
     */
    public void syncToClients() {
        if (level == null || level.isClientSide) return;
        // Marking changed first means the state is also saved, not only sent.
        setChanged();
        sendData();
    }

    // =================================================================
    // Locomotion: sable$tick (brain) + sable$physicsTick (leg solve), both on the sub-level
    // =================================================================

    public void sable$tick(ServerSubLevel subLevel) {
        // The enter/leave calls sit around a try/finally so the deferred context is left and the
        // time is counted even if the tick throws.
        WalkerDeferred.enterActorTick();
        long start = System.nanoTime();
        try {
            tickOnSubLevel(subLevel);
        } finally {
            NANOS.add(System.nanoTime() - start);
            WalkerDeferred.leaveActorTick();
        }
    }

    private void tickOnSubLevel(ServerSubLevel subLevel) {
        // Any holds from the world phase are dropped on the first sub-level tick so they do not
        // fight the hull.
        if (!worldHolds.isEmpty()) BuiltLegDriver.releaseWorldHolds(this);
        // A removed or invalid sub-level stops the tick before the core is tracked.
        if (subLevel.isRemoved() || !BuiltLegDriver.valid(subLevel)) return;
        // Logs only when the tracker has no core for this sub-level yet.
        if (WalkerTracker.coreOf(subLevel) == null) {
            TorbeVia.LOGGER.info("Walker core at {} ticking on sub-level {} (pose {})",
                    worldPosition, subLevel.getUniqueId(), subLevel.logicalPose().position());
        }
        WalkerTracker.track(subLevel, worldPosition);
        // walkerId() may create and mark the id for saving here.
        if (level != null) WalkerTracker.trackId(walkerId(), level, worldPosition);
        if (!(level instanceof ServerLevel server)) return;

        // First tick without legs: look for remnants to adopt, once.
        if (legs.isEmpty() && !remnantChecked) {
            // remnantChecked is not saved, so each freshly loaded core checks once; rebuildQueued
            // makes later ticks return until the deferred adopt has run.
            remnantChecked = true;
            rebuildQueued = true;
            WalkerDeferred.later(() -> {
                rebuildQueued = false;
                if (!isRemoved() && !subLevel.isRemoved()) WalkerRemnants.adopt(this, server, subLevel);
            });
            return;
        }
        if (rebuildQueued) return;
        // A core with no legs goes on only when WalkerFold.splitIfFolded reports true.
        if (legs.isEmpty() && !WalkerFold.splitIfFolded(this, server, subLevel)) return;
        // -1 marks a first scan: the baseline edits, signature and mass are recorded without
        // scheduling a rebuild.
        if (seenEdits == -1) {
            seenEdits = BuiltLegAssembler.edits();
            structureSignature = BuiltLegDriver.signature(this, server, subLevel);
            totalMass = BuiltLegDriver.totalMass(this, server, subLevel);
        }
        // Structure checks run every 10 game ticks.
        if (level.getGameTime() % 10 == 0) {
            long signature = BuiltLegDriver.signature(this, server, subLevel);
            // Up to 8 checks are spent waiting for missing bodies before rescanning anyway.
            boolean waiting = BuiltLegDriver.missingBodies(this, server) > 0 && ++missingChecks < 8;
            if (!waiting) missingChecks = 0;
            if (!waiting && (signature != structureSignature || BuiltLegAssembler.edits() != seenEdits)) {
                // Edits are captured at scheduling time, so edits made before the deferred rescan
                // runs differ from seenEdits and queue another rescan later.
                int edits = BuiltLegAssembler.edits();
                rebuildQueued = true;
                WalkerDeferred.later(() -> {
                    rebuildQueued = false;
                    if (isRemoved() || subLevel.isRemoved()) return;
                    // seenEdits and the signature move only on a successful rescan, so a failed
                    // one is retried at the next 10-tick check.
                    if (BuiltLegAssembler.rescan(this, server, subLevel)) {
                        seenEdits = edits;
                        structureSignature = BuiltLegDriver.signature(this, server, subLevel);
                    }
                });
            }
            // Mass is not recomputed while waiting for missing bodies.
            if (!waiting) totalMass = BuiltLegDriver.totalMass(this, server, subLevel);
        }
        // Retried every tick until the contact filters report ready, then rechecked every 40
        // ticks.
        if (!jointsReady || level.getGameTime() % 40 == 0) {
            jointsReady = BuiltLegDriver.ensureContactFilters(this, server);
        }
        BuiltLegDriver.updateActualFeet(this, server);
        for (LegRuntime leg : legs) {
            // Each leg's foot kind is resolved once; unloaded foot positions are retried on later
            // ticks.
            if (leg.built.footKindKnown) continue;
            // The half-block lift picks the block at or above the plotted foot, e.g. y 63.7
            // becomes 64.2 and lands in block 64.
            BlockPos foot = BlockPos.containing(leg.built.footPlot.x, leg.built.footPlot.y + 0.5,
                    leg.built.footPlot.z);
            if (!server.isLoaded(foot)) continue;
            // Anything that is not a foot block counts as NORMAL.
            leg.built.footKind = server.getBlockState(foot).getBlock() instanceof LegFootBlock f ? f.kind
                    : LegFootBlock.Kind.NORMAL;
            leg.built.footKindKnown = true;
        }
        // The walker's own segments and cargo are ignored by terrain probing.
        Set<UUID> own = new HashSet<>();
        for (LegRuntime leg : legs) own.addAll(leg.built.segments);
        // Cargo is updated before its keys are gathered, so cargo carried this tick is also
        // ignored.
        WalkerCargo.update(this, subLevel);
        WalkerCargo.updateGrips(this);
        own.addAll(carried.keySet());
        // The ignore filter applies only for the duration of the brain tick.
        TerrainProbe.withIgnored(s -> own.contains(s.getUniqueId()), () -> WalkerBrain.tick(this, subLevel));
    }

    public Iterable<SubLevel> sable$getLoadingDependencies() {
        // The leg segment sub-levels are reported as what this actor depends on for loading.
        return BuiltLegDriver.segments(this);
    }

    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        if (subLevel.isRemoved() || !handle.isValid()) return;
        long start = System.nanoTime();
        // The hull substep runs even without legs; the leg solve and cargo substep need legs and a
        // level.
        WalkerPhysics.substep(this, subLevel, handle, timeStep);
        if (!legs.isEmpty() && level != null) {
            BuiltLegDriver.solve(this, subLevel, level.getGameTime());
            // The leg driver's substep result is handed to the cargo substep in the same physics
            // step.
            WalkerCargo.substep(this, subLevel, BuiltLegDriver.substep(this, subLevel, timeStep), timeStep);
        }
        NANOS.add(System.nanoTime() - start);
    }

    /**
     * Shared by every core and fed by both ticks; nothing here resets it.
     */
    public static final java.util.concurrent.atomic.LongAdder NANOS = new java.util.concurrent.atomic.LongAdder();

    @Override
    public void invalidate() {
        // Releases leg constraints and world holds, clears jointsReady so contact filters are set
        // up again, and drops the tracker entry for this position.
        super.invalidate();
        dev.torbevia.walker.BuiltLegDriver.releaseAll(this);
        dev.torbevia.walker.BuiltLegDriver.releaseWorldHolds(this);
        jointsReady = false;
        dev.torbevia.walker.WalkerTracker.forget(worldPosition);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Remnants are stored only for a legged core inside a server sub-level.
        if (!legs.isEmpty() && level instanceof ServerLevel server
                && Sable.HELPER.getContaining(server, worldPosition)
                        instanceof dev.ryanhcode.sable.sublevel.ServerSubLevel hull) {
            dev.torbevia.walker.WalkerRemnants.store(
                    server, hull,
                    this);
        }
    }

    // =================================================================
    // NBT
    // =================================================================

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.put("legs", saveLegs());
        tag.putBoolean("parked", parked);
        // Omitted when zero; read() then gets 0 from the missing key.
        if (latchedInput != 0) tag.putInt("latchedInput", latchedInput);
        tag.putBoolean("flying", flying);
        tag.putBoolean("suctionOff", suctionOff);
        // The tank is written for both saves and client packets, so clients see the fuel.
        tag.put("lava", lavaTank.writeToNBT(registries, new CompoundTag()));
        tag.putDouble("hover", hoverHeight);
        tag.putDouble("upX", surfaceUp.x);
        tag.putDouble("upY", surfaceUp.y);
        tag.putDouble("upZ", surfaceUp.z);
        if (walkerId != null) tag.putUUID("walkerId", walkerId);
        tag.putDouble("heightOffset", heightOffset);
        // Only the horizontal target velocity is written; read() restores y as 0.
        tag.putDouble("seekX", targetVelocity.x);
        tag.putDouble("seekZ", targetVelocity.z);
        tag.putDouble("hErr", heightError);
        tag.putDouble("lag", gaitLag);
        tag.putInt("gear", gear);
        tag.putInt("stance", stanceCount);
        tag.putDouble("load", load);
        // Schematic core data is written only for disk saves, as SAVE; read() mirrors this with
        // PLACE before loading legs.
        if (!clientPacket) {
            dev.torbevia.walker.WalkerCopy.schematicCore(tag,
                    dev.ryanhcode.sable.api.schematic.SubLevelSchematicSerializationContext.Type.SAVE);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (!clientPacket) {
            dev.torbevia.walker.WalkerCopy.schematicCore(tag,
                    dev.ryanhcode.sable.api.schematic.SubLevelSchematicSerializationContext.Type.PLACE);
        }
        loadLegs(tag.getList("legs", Tag.TAG_COMPOUND));
        parked = tag.getBoolean("parked");
        latchedInput = tag.getInt("latchedInput");
        flying = tag.getBoolean("flying");
        suctionOff = tag.getBoolean("suctionOff");
        lavaTank.readFromNBT(registries, tag.getCompound("lava"));
        // Without a saved "hover" the current value, 3.5 by default, is kept.
        if (tag.contains("hover")) hoverHeight = tag.getDouble("hover");
        if (tag.contains("upY")) {
            surfaceUp.set(tag.getDouble("upX"), tag.getDouble("upY"), tag.getDouble("upZ"));
            // A near-zero vector would give NaN on normalize, so it falls back to straight up;
            // e.g. (0, 0, 0) becomes (0, 1, 0) and (0, 2, 0) normalizes to (0, 1, 0).
            if (surfaceUp.lengthSquared() < 1e-6) surfaceUp.set(0, 1, 0);
            surfaceUp.normalize();
            // toSurface is derived again from the restored up vector.
            toSurface.set(dev.torbevia.walker.WalkerFrame.toSurface(surfaceUp));
        }
        if (tag.hasUUID("walkerId")) walkerId = tag.getUUID("walkerId");
        heightOffset = tag.getDouble("heightOffset");
        // These fields are applied only from client packets; a disk load keeps the values already
        // in the object.
        if (clientPacket) {
            targetVelocity.set(tag.getDouble("seekX"), 0, tag.getDouble("seekZ"));
            heightError = tag.getDouble("hErr");
            gaitLag = tag.getDouble("lag");
            gear = tag.getInt("gear");
            stanceCount = tag.getInt("stance");
            if (tag.contains("load")) load = tag.getDouble("load");
        }
    }

    public ListTag saveLegs() {
        ListTag list = new ListTag();
        // Legs are written in list order, which loadLegs restores.
        for (LegRuntime leg : legs) list.add(leg.save());
        return list;
    }

    public void loadLegs(ListTag list) {
        legs.clear();
        for (Tag t : list) {
            // getList with TAG_COMPOUND yields only compound entries, and legs for which load
            // returns null are dropped.
            LegRuntime l = LegRuntime.load((CompoundTag) t);
            if (l != null) legs.add(l);
        }
        // Counts are recomputed after loading, as setLegs does.
        LegRuntime.countLegs(legs);
    }
}
