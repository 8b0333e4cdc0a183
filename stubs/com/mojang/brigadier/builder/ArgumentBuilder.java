package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.*;
import java.util.function.Predicate;

/** Stand-in for Brigadier's node builder; the built tree is the builders themselves. */
public abstract class ArgumentBuilder<S> {
    final String name;
    private final List<ArgumentBuilder<S>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    ArgumentBuilder(String name) { this.name = name; }

    public ArgumentBuilder<S> then(ArgumentBuilder<S> child) {
        children.add(child);
        return this;
    }

    public ArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    public ArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    /** The value of this node for the word, or null when the word is not for it. */
    abstract Object parse(String word) throws CommandSyntaxException;

    /** Runs words[at..] below this node, through the first child that may and can take the word. */
    public int run(String[] words, int at, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        if (at == words.length) {
            if (command == null) throw new CommandSyntaxException("Unknown or incomplete command");
            return command.run(new CommandContext<>(source, arguments));
        }
        for (ArgumentBuilder<S> child : children) {
            Object value = child.requirement.test(source) ? child.parse(words[at]) : null;
            if (value != null) {
                arguments.put(child.name, value);
                return child.run(words, at + 1, source, arguments);
            }
        }
        throw new CommandSyntaxException("Unknown or incomplete command, error at: " + words[at]);
    }
}
