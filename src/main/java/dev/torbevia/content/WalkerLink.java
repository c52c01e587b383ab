package dev.torbevia.content;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.jetbrains.annotations.Nullable;

/**
 * Stores and reads the walker an item stack is linked to, as a UUID under {@link #KEY}
 * in the stack's {@link DataComponents#CUSTOM_DATA}.
 */
public final class WalkerLink {
    public static final String KEY = "linkedWalker";

    private WalkerLink() {}

    public static void setCustom(ItemStack stack, UUID walker) {
        // Only KEY is written; other custom data on the stack stays as it is.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putUUID(KEY, walker));
    }

    public static @Nullable UUID getCustom(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Reads from a copy of the tag, so the stack's own data is not touched here.
        return data == null ? null : read(data.copyTag());
    }

    public static @Nullable UUID read(CompoundTag tag) {
        return tag.hasUUID(KEY) ? tag.getUUID(KEY) : null;
    }

    /** Adds the link line, showing the first 8 characters of the walker id, to a tooltip. */
    public static void tooltip(@Nullable UUID walker, List<Component> lines) {
        // A null id shows the "none" line, so callers can pass getCustom's result directly.
        if (walker == null) {
            lines.add(Component.translatable("let_it_walk.link.none").withStyle(ChatFormatting.GRAY));
        } else {
            // A UUID string always has at least 8 characters, so the substring never fails.
            lines.add(Component.translatable("let_it_walk.link.linked", walker.toString().substring(0, 8))
                    .withColor(0x878A8D));
        }
    }

    /**
     * An item that can be linked to a walker.
     */
    public interface Linkable {
        void link(ItemStack stack, UUID walker);

        /** {@code null} until it has linked a walker. */
        @Nullable UUID linked(ItemStack stack);

        /** What to say when linking. */
        Component linkedMessage();
    }
}
