package net.minecraftforge.event.server;

/** Stand-in for Forge's server stopping event. */
public class ServerStoppingEvent {
}
