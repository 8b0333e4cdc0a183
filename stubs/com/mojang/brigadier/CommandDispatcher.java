package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;

/** Stand-in for Brigadier's dispatcher: a tree of literals and arguments walked word by word. */
public class CommandDispatcher<S> {
    private final ArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(ArgumentBuilder<S> command) {
        root.then(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return root.run(input.trim().split(" +"), 0, source, new HashMap<>());
    }
}
