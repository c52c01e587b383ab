package dev.torbevia.walker;

import dev.torbevia.TorbeVia;
import dev.torbevia.content.LegJointBlock;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Folding the legs back into the hull and splitting them off again.
 *
 * Before the hull's sub-level is disassembled, every leg segment's blocks are moved back into the hull
 * at their built offsets, the joints' child links are cleared, and the core is marked
 * {@link WalkerCoreBlockEntity#folded}.
 *
 * Splitting watches the hull for a joint carrying a limb and rescans the legs. A cached signature keeps
 * the expensive scan from repeating while the build is unchanged.
 */
public final class WalkerFold {
    private WalkerFold() {}

    // ── The merge ─────────────────────────────────────────────────────────────────────────────────────

    /** Called before a sub-level is disassembled: if a walker core sits in it, its legs are folded
     * into the hull first. */
    public static void beforeDisassembly(ServerSubLevel sub) {
        BlockPos core = WalkerTracker.coreOf(sub);
        if (core != null && sub.getLevel().getBlockEntity(core) instanceof WalkerCoreBlockEntity be) {
            fold(be, sub.getLevel(), sub);
        }
    }

    /** Moves each leg segment's blocks back into the hull at its built offset, wherever the target
     * position is air, then clears the joints' child links and the core's legs. */
    public static void fold(WalkerCoreBlockEntity be, ServerLevel level, ServerSubLevel standingOn) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // Nothing is folded when there are no legs, and folded is then left unchanged.
        if (container == null || be.legs.isEmpty()) return;
        // The holds are released before blocks move so the driver does not act on segments that
        // are being emptied.
        BuiltLegDriver.releaseAll(be);
        BuiltLegDriver.releaseWorldHolds(be);
        Vec3 coreCorner = Vec3.atLowerCornerOf(be.getBlockPos());
        int moved = 0;
        for (LegRuntime leg : be.legs) {
            for (int k = 0; k < leg.built.segments.size() && k < leg.built.segmentOffsets.length; k++) {
                SubLevel sub = container.getSubLevel(leg.built.segments.get(k));
                // The hull's own sub-level is skipped so it is never moved into itself.
                if (!(sub instanceof ServerSubLevel segment) || segment.isRemoved() || segment == standingOn) continue;
                Vec3 o = leg.built.segmentOffsets[k].add(coreCorner);
                // Offsets are rounded to whole blocks because blocks can only move on the grid.
                BlockPos off = BlockPos.containing(Math.round(o.x), Math.round(o.y), Math.round(o.z));
                // Each non-air block of the segment moves by `off`, unless the target is occupied.
                Set<BlockPos> blocks = new HashSet<>();
                var box = segment.getPlot().getBoundingBox();
                for (int x = box.minX(); x <= box.maxX(); x++) {
                    for (int y = box.minY(); y <= box.maxY(); y++) {
                        for (int z = box.minZ(); z <= box.maxZ(); z++) {
                            BlockPos p = new BlockPos(x, y, z);
                            // Blocks whose target is occupied stay in the segment, so a blocked
                            // fold is partial, not destructive.
                            if (!level.getBlockState(p).isAir() && level.getBlockState(p.offset(off)).isAir()) blocks.add(p);
                        }
                    }
                }
                if (blocks.isEmpty()) continue;
                // Any member works as the anchor since the transform is a pure translation by off
                // with no rotation.
                BlockPos anchor = blocks.iterator().next();
                SubLevelAssemblyHelper.moveBlocks(level, new SubLevelAssemblyHelper.AssemblyTransform(
                    anchor, anchor.offset(off), 0, Rotation.NONE, level), blocks);
                moved += blocks.size();
            }
        }
        // Clear the child links of every joint in the hull, since the limbs they pointed to are folded in.
        var mountBox = standingOn.getPlot().getBoundingBox();
        for (int x = mountBox.minX(); x <= mountBox.maxX(); x++)
        for (int y = mountBox.minY(); y <= mountBox.maxY(); y++)
        for (int z = mountBox.minZ(); z <= mountBox.maxZ(); z++)
            if (level.getBlockEntity(new BlockPos(x, y, z)) instanceof LegJointBlockEntity j && j.child() != null)
                j.setChild(null, null, j.mount());
        TorbeVia.LOGGER.info("Walker core at {}: {} legs folded into the hull as built ({} blocks)", be.getBlockPos(), be.legs.size(), moved);
        // The legs are emptied and folded is set only after the moves, so splitIfFolded stays idle
        // for this core.
        be.setLegs(List.of());
        be.folded = true;
        be.syncToClients();
    }

    // ── The limbs coming back ─────────────────────────────────────────────────────────────────────────

    /** Every 20 ticks, while not folded and without legs, checks whether the hull has changed and now
     * carries a limb, and if so queues a rescan of the legs.
     * @return whether the core has legs.
     */
    public static boolean splitIfFolded(WalkerCoreBlockEntity be, ServerLevel level, ServerSubLevel sub) {
        // Only cores that are unfolded and have no legs are checked, and only once every 20 ticks.
        if (!be.folded && be.legs.isEmpty() && level.getGameTime() % 20L == 0L) {
            long signature = BuiltLegDriver.signature(be, level, sub);
            if (signature != be.splitSignature) {
                // An unchanged signature skips the full plot scan in `hasLimb`; a build without a limb
                // caches its signature so it is not scanned again until it changes.
                if (!hasLimb(level, sub)) {
                    be.splitSignature = signature;
                    return false;
                }
                // The rescan is deferred rather than run inline.
                be.rebuildQueued = true;
                WalkerDeferred.later(() -> {
                    be.rebuildQueued = false;
                    // The state is checked again because the core, the sub-level or the legs may
                    // have changed before the deferred task runs.
                    if (be.isRemoved() || sub.isRemoved() || !be.legs.isEmpty()) return;
                    if (!BuiltLegAssembler.rescan(be, level, sub)) {
                        // Not a whole limb yet; the signature is left uncached so it is checked again.
                        return;
                    }
                    be.splitSignature = signature;
                    // Read again after the rescan, because the rescan can change the build the
                    // signature covers.
                    be.structureSignature = BuiltLegDriver.signature(be, level, sub);
                    be.seenEdits = BuiltLegAssembler.edits();
                    if (!be.legs.isEmpty()) {
                        TorbeVia.LOGGER.info("Walker core at {}: one body split into {} limbs", be.getBlockPos(), be.legs.size());
                    }
                });
                return false;
            } else {
                return false;
            }

        }
        return !be.legs.isEmpty();
    }

    /** Whether the hull holds a leg joint whose facing neighbour can be carried as a limb. */
    private static boolean hasLimb(ServerLevel level, ServerSubLevel sub) {
        var box = sub.getPlot().getBoundingBox();
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(p);
                    if (state.getBlock() instanceof LegJointBlock) {
                        BlockState mounted = level.getBlockState(p.relative(state.getValue(LegJointBlock.FACING)));
                        if (WalkerAssembler.canCarry(mounted)) return true;
                    }
                }
            }
        }
        return false;
    }

    /** Splits the legs off immediately, without waiting for the periodic check. */
    public static boolean splitNow(WalkerCoreBlockEntity be, ServerLevel level, ServerSubLevel sub) {
        // Clearing folded comes first, so a failed split still leaves the core eligible for the
        // periodic check.
        be.folded = false;
        if (!hasLimb(level, sub) || !BuiltLegAssembler.rescan(be, level, sub)) return false;
        be.splitSignature = BuiltLegDriver.signature(be, level, sub);
        be.structureSignature = be.splitSignature;
        be.seenEdits = BuiltLegAssembler.edits();
        return !be.legs.isEmpty();
    }

}
