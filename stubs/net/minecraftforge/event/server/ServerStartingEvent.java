package net.minecraftforge.event.server;

/** Stand-in for Forge's server starting event. */
public class ServerStartingEvent {
}
