package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.Entity;

/** Stand-in for Minecraft's server-side player. */
public class ServerPlayer extends Entity {
    private final GameProfile profile;

    /**
     * Minecraft's also takes server and level.
     */
    public ServerPlayer(GameProfile profile) { this.profile = profile; }

    public GameProfile m_36316_() { return profile; } // getGameProfile
}
