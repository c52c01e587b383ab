// Stand-in for Sable's ClipContextExtension: only what the mod calls.
package dev.ryanhcode.sable.mixinterface.clip_overwrite;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/** Extra settings of a ray cast: sub-levels whose blocks the ray passes through. */
public interface ClipContextExtension {
    void sable$setIgnoredSubLevel(@Nullable SubLevel subLevel);

    void sable$setSubLevelIgnoring(@Nullable Predicate<SubLevel> ignoring);
}
