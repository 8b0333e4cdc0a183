package net.minecraftforge.fml.common;

import java.lang.annotation.*;

/** Stand-in for Forge's mod annotation: the host constructs the class that carries it. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String value();
}
