// Replacement for Brigadier's literal node: matches its own word.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    public LiteralArgumentBuilder(String literal) {
        super(literal);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public int read(String rest) {
        String literal = getName();
        boolean ends = rest.length() == literal.length() || rest.startsWith(" ", literal.length());
        return rest.startsWith(literal) && ends ? literal.length() : -1;
    }

    @Override
    public void suggest(CommandContext<S> context, SuggestionsBuilder builder) {
        // Completion is case-sensitive here, unlike Brigadier, whose literal nodes compare in
        // lower case.
        if (getName().startsWith(builder.getRemaining())) builder.suggest(getName());
    }
}
