package net.minecraft.client.gui.screens;

/** Stand-in for Minecraft's GUI screen. */
public class Screen {
}
