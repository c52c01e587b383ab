package dev.torbevia.walker;

import dev.torbevia.TorbeVia;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks constraints that reach sub-levels, and takes them off once one of those sub-levels has
 * been removed or has nothing solid left in it, so the physics engine is not left holding
 * constraints on empty bodies.
 */
public final class ConstraintGuard {

    /**
     * The scene is compared by identity only, so it works as an owner key for grouping
     * constraints.
     */
    private record Held(Object scene, PhysicsConstraintHandle handle,
                        @Nullable ServerSubLevel a, @Nullable ServerSubLevel b) {
    }

    /**
     * Static and shared by every scene; all access goes through a lock on the list itself.
     */
    private static final List<Held> HELD = new ArrayList<>();
    private static long lastLog;

    private ConstraintGuard() {
    }

    /**
     * Tracks a constraint made by the given scene. A constraint with neither side on a sub-level is
     * not tracked.
     */
    public static void noted(Object scene, PhysicsConstraintHandle handle,
                             @Nullable ServerSubLevel a, @Nullable ServerSubLevel b) {
        // A constraint to the world alone can never reach an empty sub-level, so it is not
        // tracked.
        if (a == null && b == null) {
            return;
        }
        synchronized (HELD) {
            HELD.add(new Held(scene, handle, a, b));
        }
    }

    /**
     * Stops tracking every constraint of this scene. The constraints themselves are left as they
     * are.
     */
    public static void forget(Object scene) {
        synchronized (HELD) {
            HELD.removeIf(h -> h.scene == scene);
        }
    }

    /**
     * Removes every constraint of this scene that reaches an empty sub-level.
     *
     * @param scene            the scene whose constraints are checked
     * @param forgetAll        also stop tracking constraints of this scene whose handles are no
     *                         longer valid
     */
    public static void sweep(Object scene, boolean forgetAll) {
        int removed = 0;
        synchronized (HELD) {
            Iterator<Held> it = HELD.iterator();
            while (it.hasNext()) {
                Held h = it.next();
                if (h.scene != scene) {
                    continue;
                }
                // A null side never counts as empty, so a world-anchored constraint is only
                // removed when its sub-level side empties.
                if (empty(h.a) || empty(h.b)) {
                    if (h.handle.isValid()) {
                        h.handle.remove();
                        removed++;
                    }
                    // The entry is dropped even when its handle was already invalid, so entries
                    // for emptied sub-levels are never swept twice.
                    it.remove();
                } else if (forgetAll && !h.handle.isValid()) {
                    it.remove();
                }
            }
        }
        // The warning is limited to one every five seconds; removals in between are not reported.
        if (removed > 0 && System.currentTimeMillis() - lastLog > 5000) {
            lastLog = System.currentTimeMillis();
            TorbeVia.LOGGER.warn("Took {} constraint(s) off sub-levels left with nothing in them (blown apart?), so the physics engine does not stop the game",
                    removed);
        }
    }

    /**
     * Whether a sub-level has been removed or is no longer solid. Null counts as not empty.
     */
    public static boolean empty(@Nullable ServerSubLevel s) {
        return s != null && (s.isRemoved() || !WalkerCargo.solid(s));
    }
}
