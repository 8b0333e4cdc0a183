package net.minecraftforge.event.entity.player;

/** Stand-in for Forge's player events; the mod reads nothing from them. */
public class PlayerEvent {
    public static class PlayerLoggedInEvent extends PlayerEvent {
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
    }
}
