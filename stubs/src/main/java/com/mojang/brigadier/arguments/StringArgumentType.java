// Stand-in for Mojang brigadier's StringArgumentType: only what the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A string argument; word() reads one unquoted word. */
public class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {}

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String s = reader.readUnquotedString();
        // An empty word throws here. Brigadier's word() returns an empty string.
        if (s.isEmpty()) throw new CommandSyntaxException("Expected string", reader.getString(), reader.getCursor());
        return s;
    }
}
