// Replacement for Brigadier's dispatcher: registers literal trees, runs a typed command line by walking
// its literals and arguments, and completes a partly typed one.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = new LiteralArgumentBuilder<>("");

    /**
     * Returns the builder it was given, where Brigadier returns the built command node.
     */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        root.then(command);
        return command;
    }

    /** Runs the command that the input names, without its leading slash. */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>();
        ArgumentBuilder<S, ?> node = root;
        String rest = input;
        ArgumentBuilder<S, ?> next;
        while ((next = step(node, rest, context)) != null) {
            node = next;
            rest = rest.substring(next.read(rest));
            if (rest.isEmpty()) break;
            rest = rest.substring(1);
        }
        if (!rest.isEmpty() || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: /" + input);
        }
        return node.getCommand().run(context);
    }

    /** Completions for the last, partly typed word of the input. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        CommandContext<S> context = new CommandContext<>();
        ArgumentBuilder<S, ?> node = root;
        int start = 0;
        while (input.indexOf(' ', start) >= 0) {
            String rest = input.substring(start);
            node = step(node, rest, context);
            if (node == null || node.read(rest) == rest.length()) {
                return new SuggestionsBuilder(input, input.length()).buildFuture();
            }
            start += node.read(rest) + 1;
        }
        SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
        for (ArgumentBuilder<S, ?> child : node.getArguments()) {
            child.suggest(context, builder);
        }
        return builder.buildFuture();
    }

    private ArgumentBuilder<S, ?> step(ArgumentBuilder<S, ?> node, String rest, CommandContext<S> context) {
        for (ArgumentBuilder<S, ?> child : node.getArguments()) {
            int length = child.read(rest);
            if (length >= 0) {
                context.put(child.getName(), rest.substring(0, length));
                return child;
            }
        }
        return null;
    }
}
