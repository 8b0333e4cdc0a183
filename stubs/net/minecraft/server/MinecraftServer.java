package net.minecraft.server;

import net.minecraft.server.players.PlayerList;

/** Stand-in for Minecraft's server: only its player list. */
public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();

    public PlayerList m_6846_() { return playerList; } // getPlayerList
}
