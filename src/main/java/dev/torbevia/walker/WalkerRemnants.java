package dev.torbevia.walker;

import dev.torbevia.TorbeVia;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.FreeConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Legs of walkers whose core was broken. Their saved leg data is kept per hull
 * and persisted; while stored, the legs hang from the hull on damped hinges
 * (a ragdoll), which are rebuilt whenever they are missing or broken. A new
 * core placed on the hull takes the legs over again.
 *
 * <p>The hinge handles themselves are never persisted.
 */
public final class WalkerRemnants extends SavedData {

    private static final String NAME = "let_it_walk_remnants";
    // damping of the ragdoll hinge motors
    private static final double JOINT_DAMPING = 1.5;

    /** Broken hulls and their detached legs, keyed by hull uuid. */
    private final Map<UUID, CompoundTag> entries = new HashMap<>();

    /** Live ragdolls this session only — transient, rebuilt by {@link #tick} if missing. */
    private static final Map<UUID, List<PhysicsConstraintHandle>> RAGDOLLS = new HashMap<>();

    private WalkerRemnants() {
    }

    /**
     * Reads the stored remnants for this level, creating an empty set when none was saved; the
     * null data-fixer type means no upgrade step runs on load.
     */
    private static WalkerRemnants get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(WalkerRemnants::new, WalkerRemnants::load, null), NAME);
    }

    /**
     * Entries without a hull uuid are skipped, so a damaged record drops only itself and never
     * fails the whole load.
     */
    private static WalkerRemnants load(CompoundTag tag, HolderLookup.Provider registries) {
        WalkerRemnants data = new WalkerRemnants();
        for (Tag t : tag.getList("walkers", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            if (c.hasUUID("hull")) {
                data.entries.put(c.getUUID("hull"), c.getCompound("data"));
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Only the hull uuid and the stored leg data are written; ragdoll handles live in a static
        // map and are rebuilt after loading.
        ListTag list = new ListTag();
        for (Map.Entry<UUID, CompoundTag> e : entries.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.putUUID("hull", e.getKey());
            c.put("data", e.getValue());
            list.add(c);
        }
        tag.put("walkers", list);
        return tag;
    }

    /** The core was broken: record its position and legs under the hull. */
    public static void store(ServerLevel level, ServerSubLevel hull, WalkerCoreBlockEntity core) {
        // The core position is kept so that adopt can shift the leg geometry when a new core sits
        // at a different block.
        CompoundTag data = new CompoundTag();
        data.putLong("core", core.getBlockPos().asLong());
        data.put("legs", core.saveLegs());
        WalkerRemnants remnants = get(level);
        // A second break on the same hull replaces the earlier record rather than merging the
        // legs.
        remnants.entries.put(hull.getUniqueId(), data);
        remnants.setDirty();
        TorbeVia.LOGGER.info("Walker core at {} broken: {} legs go limp", core.getBlockPos(), core.legs.size());
    }

    /**
     * A new core on a hull with stored legs takes them over: the stored leg
     * geometry is shifted by the offset between the old and the new core
     * position, then the legs are rescanned against the hull.
     */
    public static void adopt(WalkerCoreBlockEntity core, ServerLevel level, ServerSubLevel hull) {
        WalkerRemnants remnants = get(level);
        // Removing the entry first means a hull hands its legs over at most once, even if every
        // stored leg then fails to load.
        CompoundTag data = remnants.entries.remove(hull.getUniqueId());
        if (data == null) {
            return;
        }
        remnants.setDirty();
        // The hinges must go before the core drives the legs, or the damped motors would fight the
        // new joint targets.
        releaseRagdoll(hull.getUniqueId()); // the legs are driven by the core again

        BlockPos oldCore = BlockPos.of(data.getLong("core"));
        // The shift is old minus new core position. For example, an old core at (0,0,0) and a new
        // one at (2,0,1) give a shift of (-2,0,-1), which re-expresses positions stored relative
        // to the old core.
        Vec3 shift = Vec3.atLowerCornerOf(oldCore.subtract(core.getBlockPos()));
        List<LegRuntime> legs = new ArrayList<>();
        for (Tag t : data.getList("legs", Tag.TAG_COMPOUND)) {
            LegRuntime leg = LegRuntime.load((CompoundTag) t);
            if (leg == null) {
                continue;
            }
            BuiltLeg b = leg.built;
            for (double[] p : b.restPivots) {
                p[0] += shift.x;
                p[1] += shift.y;
                p[2] += shift.z;
            }
            b.restFoot[0] += shift.x;
            b.restFoot[1] += shift.y;
            b.restFoot[2] += shift.z;
            // standFoot may be the same array as restFoot; shifting it again would move that point
            // twice.
            if (b.standFoot != b.restFoot) {
                b.standFoot[0] += shift.x;
                b.standFoot[1] += shift.y;
                b.standFoot[2] += shift.z;
            }
            for (int i = 0; i < b.segmentOffsets.length; i++) {
                b.segmentOffsets[i] = b.segmentOffsets[i].add(shift);
            }
            leg.state = LegRuntime.State.STANCE;
            leg.grounded = false;
            legs.add(leg);
        }
        // If no leg loaded, the core keeps its own legs, but the stored entry is already gone.
        if (legs.isEmpty()) {
            return;
        }
        core.setLegs(legs);
        BuiltLegAssembler.rescan(core, level, hull);
        // Signature and edit count are refreshed after the rescan, so the rescanned structure is
        // not mistaken for a later edit.
        core.structureSignature = BuiltLegDriver.signature(core, level, hull);
        core.seenEdits = BuiltLegAssembler.edits();
        // start each leg from the angles it actually hangs at
        startFromHangingPose(core, level, hull);
        TorbeVia.LOGGER.info("Walker core at {} took over {} limp legs", core.getBlockPos(), core.legs.size());
    }

    /** Seed each joint angle from the segments' current hanging orientation (see {@link #adopt}). */
    private static void startFromHangingPose(WalkerCoreBlockEntity core, ServerLevel level, ServerSubLevel hull) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }
        for (LegRuntime leg : core.legs) {
            BuiltLeg b = leg.built;
            leg.grounded = false;
            leg.state = LegRuntime.State.STANCE;
            // anchor the foot where it hangs
            leg.anchor = hull.logicalPose().transformPosition(leg.hangFootLocal(core.getBlockPos()));
            Quaterniond parent = new Quaterniond(hull.logicalPose().orientation());
            // Joints and segments are walked together from the hull outward, and each child
            // becomes the next parent, so every angle is relative to the previous link.
            for (int k = 0; k < b.joints.size() && k < b.segments.size(); k++) {
                SubLevel seg = container.getSubLevel(b.segments.get(k));
                if (seg == null) {
                    break; // a missing segment: the remaining joints keep their angles
                }
                Quaterniond child = new Quaterniond(seg.logicalPose().orientation());
                // The relative rotation is conj(parent) * child, the child orientation expressed
                // in the parent frame.
                Quaterniond rel = new Quaterniond(parent).conjugate().mul(child);
                double[] a = b.restAxes[k];
                // This assumes restAxes[k] is unit length: the quaternion's vector part projected
                // onto the axis is sin(theta/2), and w is cos(theta/2).
                double along = rel.x * a[0] + rel.y * a[1] + rel.z * a[2];
                // signed twist angle of the relative rotation about the rest axis
                b.angles[k] = WalkerBrain.wrap(2.0 * Math.atan2(along, rel.w));
                parent = child;
            }
        }
    }

    /** Every 10 ticks, rebuild missing or broken ragdolls of stored hulls. */
    public static void tick(ServerLevel level) {
        // The stored entries are only checked on game times that are a multiple of 10.
        if (level.getGameTime() % 10L != 0L) {
            return;
        }
        WalkerRemnants remnants = get(level);
        if (remnants.entries.isEmpty()) {
            return;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }
        for (Map.Entry<UUID, CompoundTag> e : remnants.entries.entrySet()) {
            // a ragdoll counts as alive while it has handles and all are valid
            boolean alive = RAGDOLLS.get(e.getKey()) != null && RAGDOLLS.get(e.getKey()).stream()
                    .allMatch(PhysicsConstraintHandle::isValid)
                    && !RAGDOLLS.get(e.getKey()).isEmpty();
            if (alive) {
                continue;
            }
            // drop what is left of the old ragdoll before rebuilding
            releaseRagdoll(e.getKey());
            // Hulls that are not loaded or are removed keep their entry and get a ragdoll once
            // they are present again.
            if (!(container.getSubLevel(e.getKey()) instanceof ServerSubLevel hull) || hull.isRemoved()) {
                continue;
            }
            RAGDOLLS.put(e.getKey(), buildRagdoll(container, e.getValue()));
        }
    }

    /** One damped hinge per joint, plus contact filters between the hull and later segments. */
    private static List<PhysicsConstraintHandle> buildRagdoll(
            ServerSubLevelContainer container, CompoundTag data) {
        PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
        List<PhysicsConstraintHandle> out = new ArrayList<>();
        for (Tag t : data.getList("legs", Tag.TAG_COMPOUND)) {
            LegRuntime leg = LegRuntime.load((CompoundTag) t);
            if (leg == null) {
                continue;
            }
            BuiltLeg b = leg.built;
            for (int k = 0; k < b.joints.size(); k++) {
                BuiltLeg.Joint j = b.joints.get(k);
                ServerSubLevel parent = body(container, j.parent);
                ServerSubLevel child = body(container, j.child);
                // no hinges on missing or empty bodies
                if (parent == null || child == null
                        || ConstraintGuard.empty(parent) || ConstraintGuard.empty(child)) {
                    continue;
                }
                Vector3d axis = new Vector3d(j.axis.x, j.axis.y, j.axis.z).normalize();
                // motor with zero target and zero velocity: it only damps the swing
                RotaryConstraintHandle hinge = (RotaryConstraintHandle) pipeline.addConstraint(parent, child,
                        new RotaryConstraintConfiguration(
                                new Vector3d(j.parentPlot.x, j.parentPlot.y, j.parentPlot.z),
                                new Vector3d(j.childPlot.x, j.childPlot.y, j.childPlot.z),
                                axis, new Vector3d(axis)));
                if (hinge == null) {
                    continue;
                }
                // Contacts between the jointed parent and child are turned off so that overlapping
                // segments do not push each other apart.
                hinge.setContactsEnabled(false);
                hinge.setMotor(RotaryConstraintHandle.DEFAULT_AXIS, 0.0, 0.0,
                        JOINT_DAMPING, false, 0.0);
                out.add(hinge);
                // keep later segments of the leg from colliding with the hull
                if (k > 0) {
                    ServerSubLevel hull = body(container, b.joints.get(0).parent);
                    // The same-body check skips a pair where joint 0's parent is also this joint's
                    // child, since there is no pair to filter.
                    if (hull != null && hull != child) {
                        PhysicsConstraintHandle filter = pipeline.addConstraint(hull, child,
                                new FreeConstraintConfiguration(
                                        new Vector3d(b.joints.get(0).parentPlot.x,
                                                b.joints.get(0).parentPlot.y, b.joints.get(0).parentPlot.z),
                                        new Vector3d(j.childPlot.x, j.childPlot.y, j.childPlot.z),
                                        new Quaterniond()));
                        if (filter != null) {
                            filter.setContactsEnabled(false);
                            out.add(filter);
                        }
                    }
                }
            }
        }
        return out;
    }

    private static void releaseRagdoll(UUID hull) {
        List<PhysicsConstraintHandle> live = RAGDOLLS.remove(hull);
        if (live != null) {
            for (PhysicsConstraintHandle h : live) {
                // Handles already invalidated by the physics system are skipped rather than
                // removed a second time.
                if (h.isValid()) {
                    h.remove();
                }
            }
        }
    }

    @Nullable
    private static ServerSubLevel body(ServerSubLevelContainer container, UUID id) {
        return container.getSubLevel(id) instanceof ServerSubLevel s && !s.isRemoved() ? s : null;
    }

    /**
     * Only the live handles are forgotten, without removing them; the persisted entries stay, so
     * the next tick rebuilds the ragdolls.
     */
    public static void clear() {
        RAGDOLLS.clear();
    }
}
