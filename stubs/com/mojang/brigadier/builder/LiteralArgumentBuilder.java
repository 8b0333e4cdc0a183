package com.mojang.brigadier.builder;

/** Stand-in for Brigadier's literal node: matches its own word. */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S> {
    private LiteralArgumentBuilder(String literal) { super(literal); }

    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }

    @Override
    Object parse(String word) { return word.equals(name) ? word : null; }
}
