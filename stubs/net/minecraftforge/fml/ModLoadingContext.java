package net.minecraftforge.fml;

import java.util.*;
import java.util.function.Supplier;

/** Stand-in for Forge's mod loading context: keeps the extension points a mod registers. */
public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private final Map<Class<?>, Supplier<?>> extensions = new HashMap<>();

    public static ModLoadingContext get() { return INSTANCE; }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) { extensions.put(point, extension); }

    /** For the host: the extension, or null when the mod registered none. */
    public <T> T getExtensionPoint(Class<T> point) { return extensions.containsKey(point) ? point.cast(extensions.get(point).get()) : null; }
}
