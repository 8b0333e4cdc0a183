package net.minecraft.commands;

import java.util.function.*;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

/** Stand-in for Minecraft's command source: the console (no entity) or a player; its messages go to out. */
public class CommandSourceStack {
    private final Entity entity;
    private final int permissionLevel;
    private final MinecraftServer server;
    private final Consumer<String> out;

    public CommandSourceStack(Entity entity, int permissionLevel, MinecraftServer server, Consumer<String> out) {
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.out = out;
    }

    public void m_288197_(Supplier<Component> message, boolean toOps) { m_243053_(message.get()); } // sendSuccess

    public void m_243053_(Component message) { out.accept(message.getString()); } // sendSystemMessage

    public void m_81352_(Component message) { m_243053_(message); } // sendFailure

    public boolean m_6761_(int level) { return permissionLevel >= level; } // hasPermission

    public Entity m_81373_() { return entity; } // getEntity

    public MinecraftServer m_81377_() { return server; } // getServer
}
