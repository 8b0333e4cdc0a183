package net.minecraftforge.eventbus.api;

import java.lang.annotation.*;

/** Stand-in for Forge's event listener annotation. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubscribeEvent {
}
