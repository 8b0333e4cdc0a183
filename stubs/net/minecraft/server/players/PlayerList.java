package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.*;

/** Stand-in for Minecraft's player list: only the operators' names. */
public class PlayerList {
    public final Set<String> ops = new HashSet<>();

    public boolean m_11303_(GameProfile profile) { return ops.contains(profile.getName()); } // isOp
}
