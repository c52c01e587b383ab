package dev.torbevia.walker;

import dev.ryanhcode.sable.api.schematic.SubLevelSchematicSerializationContext;

import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Schematic support: rewrites the walker's saved leg data so that positions
 * and sub-level ids follow the parts when a walker is copied or placed.
 */
public final class WalkerCopy {
    private WalkerCopy() {
    }

    /**
     * Shift stored positions by the offset of the part they belong to and
     * remap part ids. Legs whose parts cannot all be found are dropped.
     */
    public static void remapCore(CompoundTag tag, Function<UUID, @Nullable Vec3> shift,
                                 Function<UUID, @Nullable UUID> map) {
        ListTag kept = new ListTag();
        for (Tag t : tag.getList("legs", Tag.TAG_COMPOUND)) {
            CompoundTag leg = (CompoundTag) t;
            CompoundTag built = leg.getCompound("built");
            boolean whole = true;
            for (Tag jointTag : built.getList("joints", Tag.TAG_COMPOUND)) {
                CompoundTag j = (CompoundTag) jointTag;
                // Non-short-circuit & makes both moves and remaps run even after one fails. A
                // partly rewritten leg is then dropped as a whole, not left half-done.
                whole &= move(j, "pp", shift.apply(j.getUUID("parent")))
                    & move(j, "cp", shift.apply(j.getUUID("child")));
                whole &= remap(j, "parent", map) & remap(j, "child", map);
            }
            ListTag segments = built.getList("segments", Tag.TAG_COMPOUND);
            CompoundTag offs = built.getCompound("segOffsets");
            // Offset keys follow the segment order: "o0", "o1", and so on.
            for (int i = 0; i < segments.size(); i++) {
                Vec3 d = shift.apply(segments.getCompound(i).getUUID("id"));
                if (d == null) {
                    whole = false;
                } else {
                    // Segment offsets move opposite to the segment's shift.
                    move(offs, "o" + i, d.scale(-1));
                    if (i == segments.size() - 1) {
                        // The foot block lives on the last segment.
                        move(built, "footPlot", d);
                    }
                }
            }
            // Segment ids are remapped only after all shifts are done, because shift.apply needs
            // the original ids.
            for (Tag segTag : segments) {
                whole &= remap((CompoundTag) segTag, "id", map);
            }
            if (whole) {
                kept.add(leg);
            }
        }
        // The leg list is replaced, so any leg missing a part no longer exists after remapping.
        tag.put("legs", kept);
    }

    /** Clear the state that belongs to the original walker: its id, its
     *  grounded and swinging legs, and flight. */
    public static void freshCopy(CompoundTag tag) {
        tag.remove("walkerId");
        for (Tag t : tag.getList("legs", Tag.TAG_COMPOUND)) {
            ((CompoundTag) t).putBoolean("grounded", false);
            ((CompoundTag) t).putBoolean("swing", false);
        }
        tag.putBoolean("flying", false);
    }

    public static void schematicCore(CompoundTag tag, SubLevelSchematicSerializationContext.Type when) {
        var ctx = SubLevelSchematicSerializationContext.getCurrentContext();
        if (ctx == null || ctx.getType() != when || !tag.contains("legs")) {
            return;
        }
        remapCore(tag,
            id -> {
                Vec3 d = shiftOf(ctx, id);
                // In a schematic, an unmapped part keeps its place (zero shift) and its id. So no
                // leg is dropped on this path.
                return d != null ? d : Vec3.ZERO;
            },
            id -> {
                var m = ctx.getMapping(id);
                return m != null ? m.newUUID() : id;
            });
        if (ctx.getType() == SubLevelSchematicSerializationContext.Type.PLACE) {
            // A placed copy is a new walker.
            freshCopy(tag);
        }
    }

    /** Remap a joint's child sub-level id when the schematic maps it. */
    public static void schematicJoint(CompoundTag tag, SubLevelSchematicSerializationContext.Type when) {
        var ctx = SubLevelSchematicSerializationContext.getCurrentContext();
        if (ctx == null || ctx.getType() != when || !tag.hasUUID("child")) {
            return;
        }
        var m = ctx.getMapping(tag.getUUID("child"));
        if (m != null) {
            tag.putUUID("child", m.newUUID());
        }
    }

    @Nullable
    private static Vec3 shiftOf(SubLevelSchematicSerializationContext ctx, UUID id) {
        var m = ctx.getMapping(id);
        if (m == null) {
            return null;
        }
        // The shift is where the mapping sends the origin. This works for translation; the
        // transform's other effects are not applied to stored points.
        BlockPos moved = m.transform().apply(BlockPos.ZERO);
        return moved == null ? null : Vec3.atLowerCornerOf(moved);
    }

    /**
     * Adds d to the three keys key+"x/y/z". A missing key counts as 0. A null d changes nothing
     * and returns false.
     */
    private static boolean move(CompoundTag tag, String key, @Nullable Vec3 d) {
        if (d == null) {
            return false;
        }
        tag.putDouble(key + "x", tag.getDouble(key + "x") + d.x);
        tag.putDouble(key + "y", tag.getDouble(key + "y") + d.y);
        tag.putDouble(key + "z", tag.getDouble(key + "z") + d.z);
        return true;
    }

    private static boolean remap(CompoundTag tag, String key, Function<UUID, @Nullable UUID> map) {
        if (!tag.hasUUID(key)) {
            // A missing id counts as success, so optional ids never drop a leg.
            return true;
        }
        UUID mapped = map.apply(tag.getUUID(key));
        if (mapped == null) {
            return false;
        }
        tag.putUUID(key, mapped);
        return true;
    }

}
