// Stand-in for Mojang brigadier's CommandSyntaxException: only what the mod calls.
package com.mojang.brigadier.exceptions;

/** A command that could not be parsed or run; the message says why, with the position in the input. */
public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return super.getMessage();
        int c = Math.min(cursor, input.length());
        // Unlike Brigadier, no "..." is put before cut-off context.
        return super.getMessage() + " at position " + c + ": " + input.substring(Math.max(0, c - 10), c) + "<--[HERE]";
    }
}
