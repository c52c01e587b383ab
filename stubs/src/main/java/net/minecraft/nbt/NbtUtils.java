// Stand-in for Minecraft's NbtUtils: only what the mod calls.
package net.minecraft.nbt;

import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {}

    /** {Name: block id, Properties: {name: value name}} (Properties only when the state has any). */
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Throws for an unregistered block; Minecraft's block registry is defaulted, so its getKey
        // gives the air id and the tag names air.
        if (id == null) throw new IllegalStateException("Unregistered block " + state.getBlock());
        tag.putString("Name", id.toString());
        if (!state.getValues().isEmpty()) {
            CompoundTag props = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet()) {
                props.putString(e.getKey().getName(), valueName(e.getKey(), e.getValue()));
            }
            tag.put("Properties", props);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    /** The state written by writeBlockState: air for a missing or unknown name; unknown properties or values are left at the default. */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.contains("Name", Tag.TAG_STRING)) return Blocks.AIR.defaultBlockState();
        // A malformed name gives air here through tryParse; Minecraft parses it strictly and
        // throws.
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Name"));
        Optional<Holder<Block>> block = id == null ? Optional.empty() : blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (block.isEmpty()) return Blocks.AIR.defaultBlockState();
        BlockState state = block.get().value().defaultBlockState();
        if (tag.contains("Properties", Tag.TAG_COMPOUND)) {
            CompoundTag props = tag.getCompound("Properties");
            for (String name : props.getAllKeys()) {
                Property<?> property = block.get().value().getStateDefinition().getProperty(name);
                if (property != null) state = setValue(state, property, props.getString(name));
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState setValue(BlockState state, Property<T> property, String valueName) {
        Optional<T> value = property.getValue(valueName);
        // An unknown value is skipped silently; Minecraft also logs a warning.
        return value.isPresent() ? state.setValue(property, value.get()) : state;
    }
}
