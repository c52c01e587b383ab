package dev.torbevia.walker;

import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Lets an assembled walker carry the bodies that are linked to it.
 *
 * <p>Links between sub-levels are recorded as they are made. Each update walks those
 * links outward from the walker's own bodies (the hull and every leg segment) and
 * treats every loose, solid body it reaches as cargo. Contacts between the walker's
 * bodies and its cargo are switched off with free constraints, and during each substep
 * a rigidly held body is moved with its holder while a jointed one only has gravity
 * taken out of its velocity.
 *
 * <p>Welds from a leg segment to the world are recorded separately and become the
 * legs' grips.
 */
public final class WalkerCargo {
    private WalkerCargo() {}

    /** At most this many bodies are carried at once. */
    private static final int MAX_CARRIED = 32;

    /** The heaviest body that may be carried, as a multiple of the walker's own mass. */
    private static final double MAX_LOAD = 2.0;

    /**
     * A recorded link between two bodies.
     *
     * <p>{@code fixed} holds the configuration of a fixed link and is {@code null} for a
     * jointed one.
     */
    private record Link(Object scene, PhysicsConstraintHandle handle,
                        UUID a, UUID b, @Nullable FixedConstraintConfiguration fixed) {}

    /**
     * Both link lists are guarded by their own monitors, because links can be recorded from
     * outside the tick that reads them. Readers take a snapshot under the lock and work on the
     * copy.
     */
    private static final List<Link> LINKS = new ArrayList<>();

    /** A recorded weld from a body's plot position to a world position. */
    private record WorldLink(Object scene, PhysicsConstraintHandle handle, UUID body,
                             Vector3d plot, Vector3d world) {}

    /**
     * Links are compared with the scene by identity, so only links recorded with this exact scene
     * object are dropped.
     */
    public static void forget(Object scene) {
        synchronized (LINKS) {
            LINKS.removeIf(l -> l.scene == scene);
        }
        synchronized (WORLD_LINKS) {
            WORLD_LINKS.removeIf(l -> l.scene == scene);
        }
    }

    public static void clear() {
        synchronized (LINKS) {
            LINKS.clear();
        }
        synchronized (WORLD_LINKS) {
            WORLD_LINKS.clear();
        }
    }

    private static final List<WorldLink> WORLD_LINKS = new ArrayList<>();

    /**
     * One leg's hold on the world.
     *
     * @param segment index into the leg's segments
     * @param plot    the anchor on that segment
     * @param world   the anchor in the world
     */
    public record Grip(int segment, net.minecraft.world.phys.Vec3 plot,
                       net.minecraft.world.phys.Vec3 world) {}

    /** Records a weld between a body and the world. */
    public static void fixedToWorld(Object scene, PhysicsConstraintHandle handle,
                                    dev.ryanhcode.sable.sublevel.SubLevel body,
                                    Vector3dc plot, Vector3dc world) {
        synchronized (WORLD_LINKS) {
            WORLD_LINKS.add(new WorldLink(scene, handle, body.getUniqueId(),
                new Vector3d(plot), new Vector3d(world)));
        }
    }

    /** Sets every leg's grip from the world welds that are still valid. */
    public static void updateGrips(dev.torbevia.content.WalkerCoreBlockEntity be) {
        List<WorldLink> links;
        synchronized (WORLD_LINKS) {
            // Welds whose constraint has gone are pruned here, before grips are chosen.
            WORLD_LINKS.removeIf(w -> !w.handle.isValid());
            links = new ArrayList<>(WORLD_LINKS);
        }

        for (LegRuntime leg : be.legs) {
            // The weld on the lowest-indexed segment wins.
            Grip best = null;
            for (WorldLink w : links) {
                // The index of a segment is its position in segments, so a lower k means an
                // earlier segment in the leg.
                int k = leg.built.segments.indexOf(w.body);
                if (k < 0) continue;
                if (best == null || k < best.segment()) {
                    best = new Grip(k, new net.minecraft.world.phys.Vec3(w.plot.x, w.plot.y, w.plot.z),
                        new net.minecraft.world.phys.Vec3(w.world.x, w.world.y, w.world.z));
                }
            }
            // A leg that lost its grip goes back to stance and is no longer grounded.
            if (best == null && leg.grip != null) {
                leg.state = LegRuntime.State.STANCE;
                leg.grounded = false;
            }
            leg.grip = best;
        }
    }

    /** Records a fixed link between two bodies, with its configuration. */
    public static void fixed(Object scene, PhysicsConstraintHandle handle,
                             dev.ryanhcode.sable.sublevel.SubLevel a,
                             dev.ryanhcode.sable.sublevel.SubLevel b,
                             FixedConstraintConfiguration config) {
        synchronized (LINKS) {
            LINKS.add(new Link(scene, handle, a.getUniqueId(), b.getUniqueId(), config));
        }
    }

    /** Records a jointed link between two bodies; a body held by it is not carried rigidly. */
    public static void jointed(Object scene, PhysicsConstraintHandle handle,
                               dev.ryanhcode.sable.sublevel.SubLevel a,
                               dev.ryanhcode.sable.sublevel.SubLevel b) {
        synchronized (LINKS) {
            LINKS.add(new Link(scene, handle, a.getUniqueId(), b.getUniqueId(), null));
        }
    }

    /** A body the walker carries, with the link it is held by. */
    public static final class Carried {
        /**
         * The body this hold is relative to: a walker body or another carried body.
         */
        final UUID holder;
        /** The link the body is held by, compared to decide whether it is still the same hold. */
        final PhysicsConstraintHandle by;
        /**
         * Where the link holds, in the holder's and in the body's plot space, or
         * {@code null} when the body is not held rigidly.
         */
        @Nullable final Vector3d onHolder, onBody;

        /** The body's orientation relative to the holder, or {@code null} when not held rigidly. */
        @Nullable final Quaterniond turn;

        /** Constraints that switch off contacts between the walker's bodies and this one. */
        final List<PhysicsConstraintHandle> filters =
            new ArrayList<>();

        Carried(UUID holder, PhysicsConstraintHandle by,
                @Nullable Vector3d onHolder, @Nullable Vector3d onBody, @Nullable Quaterniond turn) {
            this.holder = holder;
            this.by = by;
            this.onHolder = onHolder;
            this.onBody = onBody;
            this.turn = turn;
        }

        /** Does the body keep its orientation as well as its position? */
        boolean rigid() {
            return turn != null;
        }
    }

    /**
     * Finds every body linked to the walker that it should carry, starts holding the new
     * ones and releases the ones it no longer carries.
     */
    public static void update(dev.torbevia.content.WalkerCoreBlockEntity be,
                              dev.ryanhcode.sable.sublevel.ServerSubLevel hull) {
        if (!(be.getLevel() instanceof net.minecraft.server.level.ServerLevel level)) return;
        ServerSubLevelContainer container =
            dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level);
        if (container == null) return;

        List<Link> links;
        synchronized (LINKS) {
            LINKS.removeIf(link -> !link.handle.isValid());
            links = new ArrayList<>(LINKS);
        }

        // The walker's own bodies: the hull and every leg segment.
        Set<UUID> own = new HashSet<>();
        own.add(hull.getUniqueId());
        for (LegRuntime leg : be.legs) {
            own.addAll(leg.built.segments);
        }

        Map<UUID, List<Link>> by = new HashMap<>();
        for (Link l : links) {
            by.computeIfAbsent(l.a, k -> new ArrayList<>()).add(l);
            by.computeIfAbsent(l.b, k -> new ArrayList<>()).add(l);
        }

        // Breadth-first from the walker's own bodies along the recorded links.
        Map<UUID, Carried> found = new LinkedHashMap<>();
        ArrayDeque<UUID> queue = new ArrayDeque<>(own);
        Set<UUID> seen = new HashSet<>(own);
        // The search stops once MAX_CARRIED bodies are found. Bodies still waiting in the queue
        // are then neither carried nor held.
        while (!queue.isEmpty() && found.size() < MAX_CARRIED) {
            UUID from = queue.poll();
            for (Link l : by.getOrDefault(from, List.of())) {
                if (found.size() >= MAX_CARRIED) break;
                UUID to = l.a.equals(from) ? l.b : l.a;
                // The walker's own bodies start out as seen, so a link back to them is never taken
                // for cargo, and each body is reached only once.
                if (!seen.add(to)) continue;

                SubLevel sub = container.getSubLevel(to);
                // Only solid bodies that belong to no walker are cargo.
                if (!(sub instanceof ServerSubLevel s) || s.isRemoved()) continue;
                if (WalkerTracker.coreOf(s) != null) continue;
                if (!solid(s)) continue;
                // Too heavy to carry.
                MassData mass = s.getSelfMassTracker();
                // When totalMass is zero or less, no weight limit applies. For example, a walker
                // of 100 can carry bodies of up to 200.
                if (be.totalMass > 0 && mass.getMass() > MAX_LOAD * be.totalMass) continue;

                Carried old = be.carried.get(to);
                // The handle is compared by identity. A new link, or reaching the body from
                // another holder, rebuilds the hold and its filters.
                if (old != null && old.holder.equals(from) && old.by == l.handle) {
                    found.put(to, old); // the same link, from the same side: keep it
                } else {
                    if (old != null) release(old);

                    SubLevel holder = container.getSubLevel(from);
                    // Skipping here drops the old hold, which was already released, and does not
                    // queue the body.
                    if (holder == null) continue;

                    // A fixed link holds the body rigidly, unless its holder is itself
                    // carried without its orientation.
                    Carried via = found.get(from);
                    Carried c;
                    // A body carried only through a jointed holder has no orientation to follow,
                    // so it is carried loosely as well.
                    if (l.fixed != null && (via == null || via.rigid())) {
                        // Which side of the link is the holder's depends on which end we came from.
                        boolean first = l.a.equals(from);
                        FixedConstraintConfiguration f = l.fixed;
                        // The configuration's orientation runs from a to b. Coming from b, the
                        // conjugate gives the inverse turn from b to a, and the two anchors swap
                        // places.
                        org.joml.Quaterniond t = first
                            ? new org.joml.Quaterniond(f.orientation())
                            : new org.joml.Quaterniond(f.orientation()).conjugate();
                        c = new Carried(from, l.handle, new Vector3d(first ? f.pos1() : f.pos2()),
                                        new Vector3d(first ? f.pos2() : f.pos1()), t);
                    } else {
                        c = new Carried(from, l.handle, null, null, null);
                    }
                    // A free constraint with contacts disabled between each of our
                    // bodies and the carried one.
                    for (UUID other : own) {
                        SubLevel body = container.getSubLevel(other);
                        if (!(body instanceof ServerSubLevel b)) continue;
                        if (b.isRemoved() || !solid(b)) continue;
                        PhysicsConstraintHandle f =
                            container.physicsSystem().getPipeline().addConstraint(b, s,
                                new dev.ryanhcode.sable.api.physics.constraint.FreeConstraintConfiguration(
                                    new Vector3d(b.logicalPose().rotationPoint()),
                                    new Vector3d(s.logicalPose().rotationPoint()),
                                    new org.joml.Quaterniond()));
                        // A constraint that could not be made is skipped. That pair of bodies may
                        // then still collide.
                        if (f != null) {
                            f.setContactsEnabled(false);
                            c.filters.add(f);
                        }
                    }
                    found.put(to, c);
                }
                queue.add(to);
            }
        }

        // Release every previous hold that was not kept.
        for (Map.Entry<UUID, Carried> e : be.carried.entrySet()) {
            // Any hold that was kept is the same object in found, so only replaced or lost holds
            // are released here. Holds released during the search can pass through release again,
            // which then does nothing.
            if (found.get(e.getKey()) != e.getValue()) release(e.getValue());
        }
        be.carried.clear();
        be.carried.putAll(found);
    }

    /** Has this body a valid, positive mass in both trackers? */
    static boolean solid(ServerSubLevel s) {
        MassData self = s.getSelfMassTracker();
        MassData all = s.getMassTracker();
        // Both trackers must be valid, but only the self mass needs to be positive.
        return self != null && !self.isInvalid() && self.getMass() > 0 && all != null && !all.isInvalid();
    }

    /** Removes every recorded link of a body that is no longer solid. */
    public static void dropEmptied(ServerSubLevel body) {
        if (solid(body)) return;
        UUID id = body.getUniqueId();
        synchronized (LINKS) {
            for (Link l : LINKS) {
                if (!(l.a.equals(id) || l.b.equals(id))) continue;
                // Only links touching this body are removed; others stay. The removeIf then also
                // prunes any other link that has become invalid.
                if (l.handle.isValid()) l.handle.remove();
            }
            LINKS.removeIf(l -> !l.handle.isValid());
        }
    }

    /**
     * Drops everything the walker carries.
     *
     * <p>Only the contact filters added for carrying are removed; the links themselves stay.
     */
    public static void releaseAll(dev.torbevia.content.WalkerCoreBlockEntity be) {
        for (Carried c : be.carried.values()) release(c);
        be.carried.clear();
    }

    private static void release(Carried c) {
        for (var f : c.filters) if (f.isValid()) f.remove();
        c.filters.clear();
    }

    /** Is this body currently being carried? */
    public static boolean carries(dev.torbevia.content.WalkerCoreBlockEntity be, UUID sub) {
        return be.carried.containsKey(sub);
    }

    /**
     * Moves the carried bodies for one substep.
     *
     * <p>A rigidly held body is teleported to where its holder holds it and given the
     * holder's velocity at that point and its spin, less one substep of gravity. A body
     * held by a joint only has one substep of gravity taken out of its velocity.
     */
    public static void substep(dev.torbevia.content.WalkerCoreBlockEntity be,
                               ServerSubLevel hull, Map<UUID, Pose> posed, double dt) {
        if (be.carried.isEmpty()) return;
        if (!(be.getLevel() instanceof net.minecraft.server.level.ServerLevel level)) return;
        ServerSubLevelContainer container =
            dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level);
        if (container == null) return;
        var g = dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData.getGravity(level);

        // The hull's current pose and velocity, added to the given poses.
        Map<UUID, Pose> poses = new HashMap<>(posed);
        var hp = hull.logicalPose();
        var hh = dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle.of(hull);
        // Without a handle for the hull, no carried body is moved in this substep.
        if (hh == null) return;
        poses.put(hull.getUniqueId(), new Pose(
            new Vector3d(hp.position()), new org.joml.Quaterniond(hp.orientation()),
            new Vector3d(hp.rotationPoint()),
            hh.getLinearVelocity(new Vector3d()), hh.getAngularVelocity(new Vector3d())));

        for (var e : be.carried.entrySet()) {
            Carried c = e.getValue();
            SubLevel eSub = container.getSubLevel(e.getKey());
            if (!(eSub instanceof ServerSubLevel es)) continue;
            if (es.isRemoved() || !solid(es)) continue;
            var eh = dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle.of(es);
            if (eh == null || !eh.isValid()) continue;

            if (!c.rigid()) {
                // Not held rigidly: only cancel one substep of gravity.
                eh.addLinearAndAngularVelocity(new Vector3d(
                    -g.x() * dt, -g.y() * dt, -g.z() * dt), new Vector3d());
                continue;
            }

            Pose holder = poses.get(c.holder);
            if (holder == null) continue;

            // Position: the holder's anchor in the world, less the body's anchor offset
            // from its rotation point, turned into the body's new orientation.
            var turn = new org.joml.Quaterniond(holder.turn).mul(c.turn);
            Vector3d ea = holder.world(c.onHolder);
            // With world(p) = turn·(p − rotationPoint) + position, the body's anchor lands exactly
            // on the holder's anchor in the world.
            Vector3d pos = ea.sub(turn.transform(
                new Vector3d(c.onBody).sub(es.logicalPose().rotationPoint()), new Vector3d()));

            // Velocity: the holder's velocity at that point, its linear velocity plus its spin.
            Vector3d v = holder.spin.cross(new Vector3d(pos).sub(holder.position), new Vector3d())
                .add(holder.velocity);

            Vector3d w = new Vector3d(holder.spin);

            eh.teleport(pos, turn);

            // Change the body's velocity to the target, less one substep of gravity.
            Vector3d want = new Vector3d(v).sub(g.x()*dt, g.y()*dt, g.z()*dt);
            // The change is given as a difference, so the body ends with exactly the target
            // velocity and spin. For linear motion the target is v − g·dt.
            eh.addLinearAndAngularVelocity(
                want.sub(eh.getLinearVelocity(new Vector3d())),
                w.sub(eh.getAngularVelocity(new Vector3d()), new Vector3d()));
            poses.put(e.getKey(), new Pose(pos, turn,
                new Vector3d(es.logicalPose().rotationPoint()), v, new Vector3d(holder.spin)));
        }
    }

    /**
     * A body's pose and velocity for one substep.
     *
     * <p>{@code rotationPoint} is the plot point the orientation turns about.
     */
    public record Pose(Vector3dc position, Quaterniondc turn, Vector3dc rotationPoint,
                       Vector3dc velocity, Vector3dc spin) {
        Vector3d world(Vector3dc plot) {
            return turn.transform(new Vector3d(plot).sub(rotationPoint), new Vector3d()).add(position);
        }
    }

    /** The bodies presently carried. */
    public static Set<UUID> carried(dev.torbevia.content.WalkerCoreBlockEntity be) {
        return be.carried.keySet();
    }

    /** How a body is carried, or {@code null} if it is not. */
    @Nullable
    static Carried of(dev.torbevia.content.WalkerCoreBlockEntity be, UUID sub) {
        return be.carried.get(sub);
    }
}
