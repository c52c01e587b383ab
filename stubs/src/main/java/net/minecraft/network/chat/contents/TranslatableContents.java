// Stand-in for Minecraft's TranslatableContents: only what the mod calls.
package net.minecraft.network.chat.contents;

import java.util.StringJoiner;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/** A translation key and its arguments, kept as given. Without a language its text is the key, then [args]. */
public class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public String text() {
        if (args.length == 0) return key;
        StringJoiner j = new StringJoiner(", ", key + "[", "]");
        for (Object a : args) j.add(a instanceof Component c ? c.getString() : String.valueOf(a));
        return j.toString();
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + java.util.Arrays.toString(args) + "}";
    }
}
