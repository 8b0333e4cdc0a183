package com.mojang.authlib;

import java.util.UUID;

/** Stand-in for Mojang's player profile; only the name is kept. */
public class GameProfile {
    private final String name;

    public GameProfile(UUID id, String name) { this.name = name; }

    public String getName() { return name; }
}
