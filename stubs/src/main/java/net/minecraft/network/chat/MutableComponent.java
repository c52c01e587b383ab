// Stand-in for Minecraft's MutableComponent: only what the mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.ChatFormatting;

/** A component that siblings can be appended to. Style (color, formatting) is for display and is not kept. */
public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();

    public MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }

    @Override
    public List<Component> getSiblings() {
        // Read-only here; Minecraft returns the live sibling list.
        return Collections.unmodifiableList(siblings);
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formatting) {
        return this;
    }

    public MutableComponent withColor(int rgb) {
        return this;
    }

    @Override
    public String toString() {
        return getString();
    }
}
