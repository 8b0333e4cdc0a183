package net.minecraft.client;

/** Stand-in for Minecraft's client, of which the stand-in server has none. */
public class Minecraft {
}
