// Stand-in for Minecraft's DataComponents: only what the mod calls.
package net.minecraft.core.component;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;

/** The item data types the mod uses, registered in BuiltInRegistries.DATA_COMPONENT_TYPE. */
public final class DataComponents {
    private DataComponents() {}

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data");
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container");
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = register("block_entity_data");

    private static <T> DataComponentType<T> register(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        // The type holds only its id as a name, without the codecs that Minecraft's types carry.
        DataComponentType<T> type = new DataComponentType<>(id.toString());
        BuiltInRegistries.DATA_COMPONENT_TYPE.register(id, type);
        return type;
    }
}
