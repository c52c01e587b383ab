// Stand-in for Minecraft's ItemStack: only what the mod calls.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.ItemLike;

/** A count of one item with its data components. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /** Empty: a 0 count; else count, item id, then each known component by name. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            ItemStack::encode, ItemStack::decode);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new IdentityHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int n) {
        setCount(count + n);
    }

    public void shrink(int n) {
        grow(-n);
    }

    public int getMaxStackSize() {
        return getItem().getMaxStackSize();
    }

    /** Takes up to n items off this stack into a new one. */
    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack out = new ItemStack(item, n);
        out.components.putAll(components);
        return out;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        // Holds only components set on this stack, so a type never set gives null; Minecraft also
        // returns the item's default components here.
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    /** Sets a component (null removes it); returns the value it replaced. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (value == null) return (T) components.remove(type);
        return (T) components.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    /** Copies every component of the map onto this stack. */
    public void applyComponents(DataComponentMap map) {
        for (DataComponentType<?> type : map.keySet()) components.put(type, map.get(type));
    }

    /** Whether the stack draws with the glint; items decide (plain items do not). */
    public boolean hasFoil() {
        return getItem().isFoil(this);
    }

    public Component getHoverName() {
        return getItem().getName(this);
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        if (a.components.size() != b.components.size()) return false;
        for (Map.Entry<DataComponentType<?>, Object> e : a.components.entrySet())
            if (!java.util.Objects.equals(e.getValue(), b.components.get(e.getKey()))) return false;
        return true;
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // ---- saving: item id, count and the components this stand-in knows how to write ----

    private record Known<T>(DataComponentType<T> type, Supplier<StreamCodec<RegistryFriendlyByteBuf, T>> stream,
                            Function<T, Tag> toTag, Function<Tag, T> fromTag) {
    }

    private static List<Known<?>> known() {
        return List.of(
                new Known<>(DataComponents.CUSTOM_DATA, () -> CustomData.STREAM_CODEC,
                        CustomData::copyTag, t -> CustomData.of((CompoundTag) t)),
                new Known<>(DataComponents.BLOCK_ENTITY_DATA, () -> CustomData.STREAM_CODEC,
                        CustomData::copyTag, t -> CustomData.of((CompoundTag) t)),
                new Known<>(DataComponents.CONTAINER, () -> ItemContainerContents.STREAM_CODEC,
                        ItemContainerContents::save, ItemContainerContents::load));
    }

    private static Known<?> known(String name) {
        for (Known<?> k : known()) if (k.type().toString().equals(name)) return k;
        return null;
    }

    @SuppressWarnings("unchecked")
    private <T> T value(Known<T> k) {
        return (T) components.get(k.type());
    }

    private static void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
        if (stack.isEmpty()) {
            buf.writeVarInt(0);
            return;
        }
        buf.writeVarInt(stack.getCount());
        // Minecraft writes the item as its numeric registry id; this stub writes its id string.
        buf.writeUtf(String.valueOf(BuiltInRegistries.ITEM.getKey(stack.item)));
        // Only the three components listed in known() are written, so any other component is lost;
        // Minecraft writes the stack's whole component patch.
        List<Known<?>> present = known().stream().filter(k -> stack.has(k.type())).toList();
        buf.writeVarInt(present.size());
        for (Known<?> k : present) writeComponent(buf, stack, k);
    }

    private static <T> void writeComponent(RegistryFriendlyByteBuf buf, ItemStack stack, Known<T> k) {
        buf.writeUtf(k.type().toString());
        k.stream().get().encode(buf, stack.value(k));
    }

    private static ItemStack decode(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count <= 0) return EMPTY;
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(buf.readUtf()));
        ItemStack stack = new ItemStack(item, count);
        int n = buf.readVarInt();
        for (int i = 0; i < n; i++) {
            Known<?> k = known(buf.readUtf());
            if (k == null) throw new IllegalStateException("unknown item component in buffer");
            readComponent(buf, stack, k);
        }
        return stack;
    }

    private static <T> void readComponent(RegistryFriendlyByteBuf buf, ItemStack stack, Known<T> k) {
        stack.set(k.type(), k.stream().get().decode(buf));
    }

    /** {id, count, components{name: value}} for a non-empty stack. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", String.valueOf(BuiltInRegistries.ITEM.getKey(item)));
        tag.putInt("count", count);
        CompoundTag comps = new CompoundTag();
        // Only the components in known() are saved; Minecraft saves every component in the stack's
        // patch.
        for (Known<?> k : known()) if (has(k.type())) comps.put(k.type().toString(), toTag(k));
        if (!comps.isEmpty()) tag.put("components", comps);
        return tag;
    }

    private <T> Tag toTag(Known<T> k) {
        return k.toTag().apply(value(k));
    }

    /** Saves into the given compound tag (adds the stack's keys to it). */
    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        CompoundTag out = (CompoundTag) prefix;
        out.merge((CompoundTag) save(registries));
        return out;
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag c) || !c.contains("id")) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(c.getString("id"));
        Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
        if (item == null) return Optional.empty();
        // Any count is taken as it is; Minecraft's codec accepts only 1 to 99.
        ItemStack stack = new ItemStack(item, c.contains("count") ? c.getInt("count") : 1);
        CompoundTag comps = c.getCompound("components");
        for (String name : comps.getAllKeys()) {
            Known<?> k = known(name);
            // Names outside known() are skipped and their data is dropped; Minecraft decodes every
            // registered component.
            if (k != null) fromTag(stack, k, comps.get(name));
        }
        return Optional.of(stack);
    }

    private static <T> void fromTag(ItemStack stack, Known<T> k, Tag t) {
        stack.set(k.type(), k.fromTag().apply(t));
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
