package dev.torbevia.walker;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/**
 * Downward ground probe: reports the contact point, surface normal, block
 * state and friction of what lies below.
 */
public final class TerrainProbe {
    private TerrainProbe() {}

    public record Ground(Vec3 point, Vec3 normal, BlockState state, double friction) {}

    /** Same cast, kept only when the contact lies below {@code from}. */
    @Nullable
    public static Ground downFromAbove(Level level, Vec3 from, double depth, @Nullable SubLevel ignore) {
        Ground g = down(level, from, depth, ignore);
        // Contacts at or above the start point, within 0.001, are dropped.
        return g != null && g.point().y >= from.y - 1e-3 ? null : g;
    }

    /** Casts straight down. A contact on another sublevel is transformed by
     *  that sublevel's logical pose. While {@link WalkerFrame} is held, the
     *  cast runs in world space and the result is converted back into the
     *  frame. */
    @Nullable
    public static Ground down(Level level, Vec3 from, double depth, @Nullable SubLevel ignore) {
        if (!WalkerFrame.held())
            return cast(level, from, from.subtract(0, depth, 0), ignore);
        // Both endpoints are converted, so the cast covers the same segment in world space; point
        // and normal are converted back separately because the normal is a direction.
        Ground g = cast(level,
                WalkerFrame.toWorld(from),
                WalkerFrame.toWorld(from.subtract(0, depth, 0)), ignore);
        return g == null ? null : new Ground(WalkerFrame.fromWorld(g.point()),
                WalkerFrame.fromWorldDirection(g.normal()), g.state(), g.friction());
    }

    /** Number of casts that hit an ignored sublevel. */
    public static int SELF_HITS;

    /** Extra sublevel filter applied to casts made inside {@link #withIgnored}. */
    private static final ThreadLocal<Predicate<SubLevel>> ALSO_IGNORE = new ThreadLocal<>();

    public static void withIgnored(Predicate<SubLevel> ignore, Runnable body) {
        ALSO_IGNORE.set(ignore);
        // The filter is cleared in finally, so a throwing body does not leave it set on this
        // thread.
        try { body.run(); } finally { ALSO_IGNORE.remove(); }
    }

    @Nullable
    private static Ground cast(Level level, Vec3 from, Vec3 to, @Nullable SubLevel ignore) {
        Predicate<SubLevel> alsoIgnore = ALSO_IGNORE.get();
        // Fluids are skipped and only collision shapes stop the cast.
        ClipContext ctx = new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty());
        // The sublevel filters apply only when the context supports the extension; otherwise the
        // cast runs without them.
        if (ctx instanceof ClipContextExtension ext) {
            if (ignore != null) ext.sable$setIgnoredSubLevel(ignore);
            if (alsoIgnore != null) ext.sable$setSubLevelIgnoring(alsoIgnore);
        }
        BlockHitResult hit = level.clip(ctx);
        if (hit.getType() != HitResult.Type.BLOCK) return null;

        Vec3 point = hit.getLocation();
        BlockPos pos = hit.getBlockPos();
        Vec3 normal = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
        BlockState state = level.getBlockState(pos);

        // The check is made on the raw hit position, before any pose transform.
        SubLevel hitSub = Sable.HELPER.getContaining(level, pos);
        if (hitSub != null) {
            // The ignored sublevel, or one the caller filters out: a self-hit, not ground.
            if (hitSub == ignore || (alsoIgnore != null && alsoIgnore.test(hitSub))) {
                SELF_HITS++;
                return null;
            }
            point = hitSub.logicalPose().transformPosition(point);
            normal = hitSub.logicalPose().transformNormal(normal);
        }

        return new Ground(point, normal, state, frictionOf(state));
    }

    /** Whether a foot may stand on the contact: not too steep, not lava, and
     *  not a block that harms or traps on contact. */
    public static boolean standable(Ground g) {
        // A normal y of 0.64 means roughly 50 degrees of slope; anything steeper is rejected.
        if (g.normal().y < 0.64) return false;
        BlockState s = g.state();
        if (!s.getFluidState().isEmpty() && s.getFluidState().is(FluidTags.LAVA)) return false;
        if (s.is(Blocks.MAGMA_BLOCK)
                || s.is(Blocks.CACTUS)
                || s.is(Blocks.SWEET_BERRY_BUSH)
                || s.is(BlockTags.FIRE)
                || s.is(Blocks.POWDER_SNOW)
                || s.is(BlockTags.CAMPFIRES)) return false;
        return true;
    }

    /** Surface friction from the block a foot holds. Maps the vanilla
     *  slipperiness (0.6 for most blocks, 0.98 ice, 0.8 slime) onto a factor
     *  where normal ground is 1 and slick ground is lower. */
    public static double frictionOf(BlockState state) {
        float slip = state.getBlock().getFriction();
        // Slip 0.6 maps to 1, 0.8 to 0.52, 0.98 to about 0.09; the result stays within [0.08, 1].
        return Math.max(0.08, Math.min(1.0, 1.0 - (slip - 0.6) * 2.4));
    }
}
