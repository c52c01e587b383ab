package dev.torbevia.walker;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Poses authored during a tick, applied to the bodies again once physics has
 * run. A body posed more than once in a tick keeps only its last pose.
 */
public final class WalkerSnap {

    /**
     * Position, orientation and velocities are copied when recorded, so later changes to the
     * caller's vectors do not alter the snap.
     */
    private record Snap(ServerSubLevel body, Vector3d position, Quaterniond orientation,
                        Vector3d linear, Vector3d angular, double dt) {
    }

    /**
     * Keyed by uuid so that a later pose of the same body overwrites an earlier one; the
     * LinkedHashMap keeps the first-posed order when applying.
     */
    private static final Map<UUID, Snap> LAST = new LinkedHashMap<>();

    private WalkerSnap() {
    }

    /** Record the pose authored this tick, replacing any earlier one for the body. */
    static void posed(ServerSubLevel body, Vector3d position, Quaterniond orientation,
                      Vector3d linear, Vector3d angular, double dt) {
        LAST.put(body.getUniqueId(),
                new Snap(body, new Vector3d(position), new Quaterniond(orientation),
                        new Vector3d(linear), new Vector3d(angular), dt));
    }

    /** After physics: teleport each still-present body to its last posed pose, then forget all. */
    public static void afterPhysics() {
        if (LAST.isEmpty()) {
            return;
        }
        for (Snap s : LAST.values()) {
            // Removed or empty bodies are skipped, but they are still cleared with the rest at the
            // end.
            if (s.body.isRemoved() || ConstraintGuard.empty(s.body)) {
                continue;
            }
            RigidBodyHandle h = RigidBodyHandle.of(s.body);
            ServerSubLevelContainer container = SubLevelContainer.getContainer(s.body.getLevel());
            if (h == null || !h.isValid() || container == null) {
                continue;
            }
            Vector3d position = new Vector3d(s.position);
            Quaterniond orientation = new Quaterniond(s.orientation);
            // Adding the components lets any NaN or infinity in the position or orientation w fail
            // one check. The orientation x, y and z are not tested.
            if (!Double.isFinite(position.x + position.y + position.z + orientation.w)) {
                continue;
            }
            h.teleport(position, orientation);
            // let the physics system pick up the teleported pose
            container.physicsSystem().updatePose(s.body);
        }
        // Every snap is cleared even when it was skipped, so a pose never carries over into the
        // next tick.
        LAST.clear();
    }

}
