// Stand-in for Mojang brigadier's ArgumentType: only what the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Parses one argument from the reader. */
public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}
