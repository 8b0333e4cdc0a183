package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for Brigadier's integer argument with a minimum. */
public class IntegerArgumentType {
    private final int minimum;

    private IntegerArgumentType(int minimum) { this.minimum = minimum; }

    public static IntegerArgumentType integer(int min) { return new IntegerArgumentType(min); }

    public static int getInteger(CommandContext<?> context, String name) { return context.getArgument(name, Integer.class); }

    public Integer parse(String word) throws CommandSyntaxException {
        // Ten-digit ints such as 2000000000 are refused here, though Brigadier accepts them.
        if (!word.matches("-?\\d{1,9}")) throw new CommandSyntaxException("Invalid integer '" + word + "'");
        int value = Integer.parseInt(word);
        if (value < minimum) throw new CommandSyntaxException("Integer must not be less than " + minimum + ", found " + value);
        return value;
    }
}
