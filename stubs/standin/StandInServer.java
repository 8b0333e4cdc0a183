package standin;

import com.mojang.brigadier.CommandDispatcher;
import java.io.*;
import me.shedaniel.clothconfig2.api.ConfigBuilder;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.client.ConfigScreenHandler.ConfigScreenFactory;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.*;
import net.minecraftforge.fml.ModLoadingContext;

/**
 * Stand-in for the host: a server console with no game, in the server folder. It constructs the
 * @Mod class named on its command line, posts its events and reads lines: a command run as the
 * console; `join NAME`, `leave NAME`; `config` (lists the mod's settings screen),
 * `config set ENTRY = VALUE`, `config save`; `stop`.
 */
public class StandInServer {
    public static final MinecraftServer SERVER = new MinecraftServer();
    private static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();
    private static ConfigBuilder.SettingsScreen screen;

    public static void main(String[] args) throws Exception {
        start(args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            handle(line, new CommandSourceStack(null, 4, SERVER, System.out::println));
        }
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
        System.exit(0);
    }

    public static void start(String modClass) throws ReflectiveOperationException {
        Class.forName(modClass).getConstructor().newInstance();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(DISPATCHER));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent());
    }

    /** One typed line; what comes back goes to the source. */
    public static void handle(String line, CommandSourceStack source) {
        String command = line.trim().replaceFirst("^/", "");
        try {
            if (command.startsWith("join ")) MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent());
            else if (command.startsWith("leave ")) MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent());
            else if (command.startsWith("config")) config(command.substring(6).trim(), source);
            else DISPATCHER.execute(command, source);
        } catch (Exception e) {
            source.m_243053_(Component.m_237113_(e.getMessage()));
        }
    }

    private static void config(String action, CommandSourceStack source) {
        if (screen == null || action.isEmpty()) {
            ConfigScreenFactory factory = ModLoadingContext.get().getExtensionPoint(ConfigScreenFactory.class);
            screen = (ConfigBuilder.SettingsScreen) factory.screenFunction().apply(new Minecraft(), null);
        }
        String[] entry = action.replaceFirst("^set ", "").split(" = ", 2);
        if (action.equals("save")) {
            screen.save();
            screen = null;
        } else if (entry.length == 2) {
            screen.entry(entry[0]).set(entry[1]);
        } else {
            source.m_243053_(Component.m_237113_(screen.toString()));
        }
    }
}
