package dev.torbevia.walker;

import dev.torbevia.content.LegFootBlock;
import dev.torbevia.core.JointChain;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;

/**
 * One built leg: its joints and segment bodies, the rest geometry its inverse-kinematics
 * chain is rebuilt from on reload, and the angles that chain currently holds.
 */
public final class BuiltLeg {
    public static final class Joint {
        public final UUID parent;
        public final UUID child;
        public final Vec3 parentPlot, childPlot, axis;
        public final boolean swivel;
        public Joint(UUID parent, UUID child, Vec3 p, Vec3 c, Vec3 a, boolean swivel) {
            this.parent = parent; this.child = child; this.parentPlot = p; this.childPlot = c; this.axis = a; this.swivel = swivel;
        }
    }

    public final List<Joint> joints;
    public final List<UUID> segments;
    /** The rest pivots and hinge axes of each joint — kept to rebuild its {@link #chain} on reload. */
    public final double[][] restPivots, restAxes;
    public final double[] restFoot;
    /**
     * The foot position at the rest pose: forward kinematics of the rest offsets,
     * or the rest foot when every offset is zero.
     */
    public final double[] standFoot;
    public final boolean hasSwivel;
    /** The angle offset each joint rests at; all zero when the given count does not match the joints. */
    public final double[] restOffsets;

    /** The shared bend-plane normal of the leg. */
    public final Vec3 planeNormal;

    /** The foot's position in plot space. */
    public Vec3 footPlot = Vec3.ZERO;

    /** The kind of foot block; {@link #footKindKnown} is false when a save did not say. */
    public LegFootBlock.Kind footKind = LegFootBlock.Kind.NORMAL;
    public boolean footKindKnown = true;

    /** The plot block the foot sits in. */
    public BlockPos footBlockPlot() {
        // The half-block lift on y puts a foot resting on a block boundary into the block above; a
        // foot at y 3.0 falls in block 3, and one at y 2.4 also falls in block 3.
        return BlockPos.containing(footPlot.x, footPlot.y + 0.5, footPlot.z);
    }

    /** Per-segment offsets, saved with the leg. */
    public Vec3[] segmentOffsets = new Vec3[0];

    /** The chain itself — geometry and the state its next solve starts from, driven by {@link #angles}. */
    public final JointChain chain;
    /** The angle each joint should hold, starting from the chain's preferred pose. */
    public final double[] angles;

    /** Constraint handles filtering this leg's segment contacts. */
    public final List<PhysicsConstraintHandle> contactFilters = new ArrayList<>();

    /** The last desired segment positions and rotations, if any. */
    @Nullable
    public Vec3[] prevDesired;
    @Nullable
    public Quaterniond[] prevDesiredRot;
    /** When this leg last logged, or -1 if never. */
    public long lastLogTime = -1L;

    public BuiltLeg(List<Joint> joints, List<UUID> segments, double[][] restPivots, double[][] restAxes, double[] restFoot,
            boolean hasSwivel, Vec3 planeNormal, double[] restOffsets) {
        this.joints = joints;
        this.segments = segments;
        this.restPivots = restPivots;
        this.restAxes = restAxes;
        this.restFoot = restFoot;
        this.hasSwivel = hasSwivel;
        this.planeNormal = planeNormal;
        // A rest-offset array whose length does not match the joints is replaced with zeros, so
        // the chain and standFoot use the built pose.
        this.restOffsets = restOffsets.length == joints.size() ? restOffsets : new double[joints.size()];
        // The leg becomes a chain driven by `angles`, starting from its preferred pose.
        boolean[] swivel = new boolean[joints.size()];
        for (int i = 0; i < swivel.length; i++) {
            swivel[i] = joints.get(i).swivel;
        }
        this.chain = JointChain.forLeg(restPivots, restAxes, restFoot, swivel, this.restOffsets);
        // angles starts as the chain's preferred pose; load overwrites each entry that the save
        // holds.
        this.angles = chain.preferred();

        boolean posed = false;
        for (double r : this.restOffsets) {
            posed |= r != 0;
        }
        if (posed) {
            // Measured from where the rest pose actually puts the foot.
            var rest = chain.forward(this.restOffsets.clone(), null);
            standFoot = rest[rest.length - 1];
        } else {
            // Without rest offsets the foot stands where it was built.
            standFoot = restFoot;
        }
    }

    /** Persist this leg's structure and IK state. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag js = new ListTag();
        for (Joint j : joints) {
            CompoundTag t = new CompoundTag();
            t.putUUID("parent", j.parent);
            t.putUUID("child", j.child);
            putVec(t, "pp", j.parentPlot);
            putVec(t, "cp", j.childPlot);
            putVec(t, "ax", j.axis);
            t.putBoolean("swivel", j.swivel);
            js.add(t);
        }
        tag.put("joints", js);
        ListTag ss = new ListTag();
        for (UUID u : segments) {
            CompoundTag t = new CompoundTag();
            t.putUUID("id", u);
            ss.add(t);
        }
        tag.put("segments", ss);
        ListTag rest = new ListTag();
        for (int i = 0; i < restPivots.length; i++) {
            CompoundTag t = new CompoundTag();
            putArr(t, "p", restPivots[i]);
            putArr(t, "a", restAxes[i]);
            rest.add(t);
        }
        tag.put("rest", rest);
        putArr(tag, "foot", restFoot);
        tag.putBoolean("hasSwivel", hasSwivel);
        CompoundTag ro = new CompoundTag();
        for (int i = 0; i < restOffsets.length; i++) {
            // Rest offsets are stored by index as r0, r1, and so on, with no count; load reads one
            // per joint.
            ro.putDouble("r" + i, restOffsets[i]);
        }
        tag.put("restOffsets", ro);
        putVec(tag, "plane", planeNormal);
        putVec(tag, "footPlot", footPlot);
        tag.putString("footKind", footKind.name());
        CompoundTag sov = new CompoundTag();
        for (int i = 0; i < segmentOffsets.length; i++) {
            putVec(sov, "o" + i, segmentOffsets[i]);
        }
        // The count is stored next to the entries so load can size the array; any missing entry
        // reads back as a zero vector.
        sov.putInt("n", segmentOffsets.length);
        tag.put("segOffsets", sov);
        CompoundTag angs = new CompoundTag(); // IK state, not structure — position the leg on reload
        for (int i = 0; i < angles.length; i++) {
            angs.putDouble("a" + i, angles[i]);
        }
        tag.put("angles", angs);
        return tag;
    }

    /** Rebuild a leg from {@link #save}, its joint/IK state included (bent, not reset to preferred). */
    public static BuiltLeg load(CompoundTag tag) {
        List<Joint> joints = new ArrayList<>();
        // Tag type 10 is a compound, so any entry of another type is skipped by getList.
        for (Tag t : tag.getList("joints", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            joints.add(new Joint(c.getUUID("parent"), c.getUUID("child"), getVec(c, "pp"), getVec(c, "cp"),
                getVec(c, "ax"), c.getBoolean("swivel")));
        }
        List<UUID> segments = new ArrayList<>();
        for (Tag t : tag.getList("segments", Tag.TAG_COMPOUND)) {
            segments.add(((CompoundTag) t).getUUID("id"));
        }
        ListTag rest = tag.getList("rest", Tag.TAG_COMPOUND);
        // Rest pivots and axes follow the saved list's length and not the joint count, because the
        // chain is rebuilt from them as saved.
        double[][] rp = new double[rest.size()][], ra = new double[rest.size()][];
        for (int i = 0; i < rest.size(); i++) {
            rp[i] = getArr(rest.getCompound(i), "p");
            ra[i] = getArr(rest.getCompound(i), "a");
        }
        CompoundTag rt = tag.getCompound("restOffsets");
        // Any rest offset missing from the tag reads back as 0, and if every offset is zero the
        // leg stands at restFoot.
        double[] ro = new double[joints.size()];
        for (int i = 0; i < ro.length; i++) {
            ro[i] = rt.getDouble("r" + i);
        }
        BuiltLeg f = new BuiltLeg(joints, segments, rp, ra, getArr(tag, "foot"), tag.getBoolean("hasSwivel"),
            getVec(tag, "plane"), ro);
        f.footPlot = getVec(tag, "footPlot");
        // An absent or unknown foot kind leaves the default, marked as not known.
        f.footKindKnown = false;
        if (tag.contains("footKind")) {
            try {
                f.footKind = LegFootBlock.Kind.valueOf(tag.getString("footKind"));
                f.footKindKnown = true;
            } catch (IllegalArgumentException e) {}
        }
        CompoundTag sov = tag.getCompound("segOffsets");
        f.segmentOffsets = new Vec3[sov.getInt("n")];
        for (int i = 0; i < f.segmentOffsets.length; i++) {
            f.segmentOffsets[i] = getVec(sov, "o" + i);
        }

        // Restore the IK state so the leg already stands where it stood.
        CompoundTag ang = tag.getCompound("angles");
        for (int i = 0; i < f.angles.length; i++) {
            // Only angles present in the tag replace the preferred pose, so a save with fewer
            // angles keeps the defaults for the rest.
            if (ang.contains("a" + i)) f.angles[i] = ang.getDouble("a" + i);
        }
        return f;
    }

    private static void putVec(CompoundTag t, String k, Vec3 v) {
        putArr(t, k, new double[]{v.x, v.y, v.z});
    }

    private static Vec3 getVec(CompoundTag t, String k) {
        double[] a = getArr(t, k);
        return new Vec3(a[0], a[1], a[2]);
    }

    private static void putArr(CompoundTag t, String k, double[] a) {
        t.putDouble(k + "x", a[0]);
        t.putDouble(k + "y", a[1]);
        t.putDouble(k + "z", a[2]);
    }

    private static double[] getArr(CompoundTag t, String k) {
        // A missing key reads as 0, so an absent vector loads as the origin and not as null.
        return new double[] { t.getDouble(k + "x"), t.getDouble(k + "y"), t.getDouble(k + "z") };
    }
}
