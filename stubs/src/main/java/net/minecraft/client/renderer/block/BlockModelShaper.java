// Stand-in for Minecraft's BlockModelShaper: only what the mod calls.
package net.minecraft.client.renderer.block;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockModelShaper {
    // The model id of a block state: the block's id, variant "name=value,..." sorted by property name.
    public static ModelResourceLocation stateToModelLocation(BlockState state) {
        List<Map.Entry<Property<?>, Comparable<?>>> entries = new ArrayList<>(state.getValues().entrySet());
        entries.sort(Comparator.comparing(e -> e.getKey().getName()));
        StringBuilder variant = new StringBuilder();
        for (Map.Entry<Property<?>, Comparable<?>> e : entries) {
            if (variant.length() > 0) variant.append(',');
            variant.append(e.getKey().getName()).append('=').append(valueName(e.getKey(), e.getValue()));
        }
        return new ModelResourceLocation(BuiltInRegistries.BLOCK.getKey(state.getBlock()), variant.toString());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
