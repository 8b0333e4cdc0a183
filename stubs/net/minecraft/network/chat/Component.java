package net.minecraft.network.chat;

import java.util.Arrays;

/** Stand-in for Minecraft's chat component: a literal text, or a translation key with arguments. */
public final class Component {
    private final String text;
    private final Object[] args;

    private Component(String text, Object... args) {
        this.text = text;
        this.args = args;
    }

    public static Component m_237113_(String text) { return new Component(text); } // literal

    public static Component m_237115_(String key) { return new Component(key); } // translatable

    public static Component m_237110_(String key, Object... args) { return new Component(key, args); } // translatable with arguments

    /** A literal's text; a translatable shows its key and arguments, as no client resolves it here. */
    public String getString() {
        if (args.length == 0) return text;
        return text + Arrays.stream(args).map(a -> a instanceof Component c ? c.getString() : String.valueOf(a)).toList();
    }
}
