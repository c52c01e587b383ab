// Stand-in for Sable's BlockEntitySubLevelActor: only what the mod calls.
package dev.ryanhcode.sable.api.block;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;

/** A block entity that acts on the sub-level holding it; the container calls these hooks. */
public interface BlockEntitySubLevelActor {
    /** Once per server tick. */
    default void sable$tick(ServerSubLevel subLevel) {
    }

    /** Once per physics step. */
    default void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
    }

    /** Sub-levels to load before this one. */
    default Iterable<SubLevel> sable$getLoadingDependencies() {
        return List.of();
    }
}
