package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for Brigadier's argument node: parses its word with its type (integers are the one type used). */
public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S> {
    private final IntegerArgumentType type;

    private RequiredArgumentBuilder(String name, IntegerArgumentType type) {
        super(name);
        this.type = type;
    }

    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, IntegerArgumentType type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    @Override
    Object parse(String word) throws CommandSyntaxException { return type.parse(word); }
}
