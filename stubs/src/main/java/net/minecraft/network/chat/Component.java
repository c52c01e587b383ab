// Stand-in for Minecraft's Component: only what the mod calls.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/** A chat text: its own contents followed by its siblings. */
public interface Component {
    ComponentContents getContents();

    List<Component> getSiblings();

    /** The plain text: a literal's text, a translatable's key with its arguments, then the siblings. */
    default String getString() {
        // Minecraft resolves translatables through the language; here they give key and arguments.
        StringBuilder sb = new StringBuilder(getContents().text());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    /** A new component with the same contents and siblings, to be changed on its own. */
    default MutableComponent copy() {
        MutableComponent c = new MutableComponent(getContents());
        for (Component s : getSiblings()) c.append(s);
        return c;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(new PlainTextContents(text));
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(new TranslatableContents(key, new Object[0]));
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }
}
