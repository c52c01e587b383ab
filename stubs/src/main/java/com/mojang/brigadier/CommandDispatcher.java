// Stand-in for Mojang brigadier's CommandDispatcher: only what the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

/** Holds the registered command tree; parses a command line along it and runs the command it ends on. */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null, null);

    public CommandNode<S> getRoot() {
        return root;
    }

    /** Adds the literal's tree (merged with one already registered under that word). */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        // Brigadier returns the node just built; this stub returns the registered node, which is
        // the older node when the word was already registered.
        return root.getChild(node.getName());
    }

    /**
     * Parses the words separated by single spaces: a literal child the source may use matches its word, else the
     * first usable argument child that parses. Throws for an unknown or incomplete command or a bad argument.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> args = new LinkedHashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", input, reader.getCursor());
                reader.skip();
            }
            int start = reader.getCursor();
            int end = input.indexOf(' ', start);
            if (end < 0) end = input.length();
            CommandNode<S> next = null;
            CommandSyntaxException argError = null;
            CommandNode<S> literal = node.getChild(input.substring(start, end));
            if (literal != null && literal.isLiteral() && literal.canUse(source)) {
                reader.setCursor(end);
                next = literal;
            } else {
                for (CommandNode<S> child : node.getChildren()) {
                    if (child.isLiteral() || !child.canUse(source)) continue;
                    reader.setCursor(start);
                    try {
                        Object value = child.getType().parse(reader);
                        if (reader.canRead() && reader.peek() != ' ') {
                            throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", input, reader.getCursor());
                        }
                        args.put(child.getName(), value);
                        next = child;
                        break;
                    } catch (CommandSyntaxException e) {
                        argError = e;
                    }
                }
            }
            if (next == null) {
                if (argError != null) throw argError;
                throw new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command", input, start);
            }
            node = next;
        }
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", input, reader.getCursor());
        }
        return node.getCommand().run(new CommandContext<>(source, input, args));
    }
}
