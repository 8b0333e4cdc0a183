/*
 * A Forge mod that backs up world folders to a configured storage provider. It also offers a
 * /backup command tree for manual backups, listing backups, a two-step restore and Google device
 * authorization. Static fields hold the state that event handlers, command executors and
 * background threads all share: configuration, provider, connection flag, scheduler, restore
 * manager and Discord webhook. The constructor loads the config and connects to storage. Server
 * start then creates the remote folder and starts a BackupScheduler whose task calls backupWorlds,
 * and server stop notifies and stops it. /backup reload rebuilds the same objects from the file,
 * and backupWorlds zips each world, uploads it, reports the result and then prunes old backups.
 */
package com.example.autobackupmod;

import com.example.autobackupmod.config.ConfigScreen;
import com.example.autobackupmod.storage.BackupInfo;
import com.example.autobackupmod.storage.GoogleDriveProvider;
import com.example.autobackupmod.storage.StorageProvider;
import com.example.autobackupmod.storage.StorageProviderFactory;
import com.example.autobackupmod.webhook.DiscordWebhook;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge creates one instance of the class named by this annotation. Behaviour lives in static
 * members, so the instance matters only as the listener the constructor registers on
 * MinecraftForge.EVENT_BUS.
 */
@Mod("autobackupmod")
public class BackupMod {

    /**
     * Current settings, replaced by /backup reload. The webhook, restore manager and scheduler are
     * given the instance when they are built, so reload builds new ones after reloading the file.
     */
    private static BackupConfig config;
    /**
     * Assigned from StorageProviderFactory.create inside initializeStorage. Callers test
     * isConnected rather than null before using it.
     */
    private static StorageProvider storageProvider;
    /**
     * Null before server start, after a reload that stops it, and whenever storage is not
     * connected. Every use is guarded by a null check.
     */
    private static BackupScheduler scheduler;
    /**
     * Built only after a successful connection. The list, restore, confirm and cancel commands
     * treat null as "not connected" or "nothing pending".
     */
    private static RestoreManager restoreManager;
    private static DiscordWebhook discordWebhook;
    /**
     * Gates every backup, list and restore path. It is set true only when create and initialize
     * both return without throwing.
     */
    private static boolean isConnected = false;
    /**
     * A relative path, so it resolves against the server's working directory. It is kept so
     * reload, the status output, startup messages and Google authorization can reuse it.
     */
    private static File configFile;

    /**
     * Mod constructor - loads configuration
     */
    public BackupMod() {
        // Setup config file
        configFile = new File("config/autobackupmod/backup_config.json");

        // Load configuration
        config = BackupConfig.loadConfig(configFile);
        
        // Initialize translations
        ModTranslations.setLanguage(config.language);

        // Initialize storage provider if configured
        if (config.isStorageConfigured()) {
            // Connecting here means isConnected is already decided by the time
            // onServerStartingLogic checks it.
            initializeStorage();
        }

        // Initialize Discord webhook
        discordWebhook = new DiscordWebhook(config);

        // Register event listeners
        MinecraftForge.EVENT_BUS.register(this);

        // Try to register config screen if Cloth Config is available
        try {
            // The factory lambda runs only when the settings screen is opened. If registration
            // throws an Exception, only the screen is lost and mod loading continues.
            ModLoadingContext.get().registerExtensionPoint(
                ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((mc, parent) -> 
                    ConfigScreen.create(parent))
            );
        } catch (Exception e) {
            // Cloth Config not available, that's fine
            System.out.println("[AutoBackupMod] Cloth Config not found. In-game settings screen will not be available.");
        }

        // The language printed is the one from the config file, the same value just passed to
        // ModTranslations.setLanguage.
        System.out.println("[AutoBackupMod] Mod initialized! Language: " + config.language);
    }

    /**
     * Helper to create translatable component
     */
    private static Component tr(String key, Object... args) {
        // In auto mode the key and arguments go unresolved to the first Component factory, so
        // ModTranslations does no lookup. Otherwise ModTranslations.get formats them in the
        // configured language and the second factory wraps the finished string.
        if (ModTranslations.isAutoMode()) {
            return Component.m_237110_(key, args);
        } else {
            return Component.m_237113_(ModTranslations.get(key, args));
        }
    }

    /**
     * Safely send success message across different command source signatures
     */
    private static void sendSuccessMessage(net.minecraft.commands.CommandSourceStack source, Component message) {
        // Any exception or missing method from the first call falls through to the second form. If
        // that also fails, the message only reaches stdout and the sender sees nothing.
        try {
            // Try the (Supplier<Component>, boolean) signature
            source.m_288197_(() -> message, false);
        } catch (Exception | LinkageError e) {
            // NoSuchMethodError is a LinkageError, which is why a missing method reaches this
            // second form instead of escaping the command.
            try {
                // Try the single Component signature
                source.m_243053_(message);
            } catch (Exception | LinkageError ex) {
                // Fallback to simple print if everything fails
                System.out.println("[AutoBackupMod] " + message.getString());
            }
        }
    }

    /**
     * Initialize storage provider
     */
    private static void initializeStorage() {
        // If either create or initialize throws, the catch runs before the flag is set or the
        // restore manager is built.
        try {
            storageProvider = StorageProviderFactory.create(config);
            storageProvider.initialize();
            isConnected = true;

            // Initialize restore manager
            restoreManager = new RestoreManager(storageProvider, config);

            System.out.println("[AutoBackupMod] Connected to " + storageProvider.getDisplayName());
        } catch (Exception e) {
            // Reset explicitly, so a reload that fails to connect disables backups even after an
            // earlier connection succeeded.
            isConnected = false;
            // Log full stack trace for debugging
            System.err.println("[AutoBackupMod] Failed to connect to storage: " + e.getMessage());
            // The absolute path is printed so the operator can find the file whatever the working
            // directory is.
            System.err.println("[AutoBackupMod] Please check your configuration in: " + configFile.getAbsolutePath());
            System.err.println("[AutoBackupMod] --- FULL STACK TRACE FOR SUPPORT ---");
            e.printStackTrace();
            System.err.println("[AutoBackupMod] --------------------------------------");
        }
    }

    /**
     * These handlers receive events because the constructor registered this instance on the bus.
     * Each delegates to static code so commands and threads share the same state.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        registerCommands(event.getDispatcher());
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        onServerStartingLogic();
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        onServerStoppingLogic();
    }

    /**
     * Player join and leave reach the scheduler only while it exists; before server start or after
     * a failed reload they are ignored.
     */
    @SubscribeEvent
    public void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (scheduler != null) {
            scheduler.onPlayerJoin();
        }
    }

    @SubscribeEvent
    public void onPlayerLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        if (scheduler != null) {
            scheduler.onPlayerLeave();
        }
    }

    /**
     * Register mod commands with Brigadier
     */
    private static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {

        // Every subcommand sits under this root literal, so this requires check gates all of them.
        var backupCommand = LiteralArgumentBuilder.<CommandSourceStack>literal("backup")
                .requires(source -> {
                    // Try different ways to check OP permission
                    try {
                        // Only a NoSuchMethodError from this level-2 check moves on to reflection;
                        // any other throwable propagates.
                        return source.m_6761_(2);
                    } catch (NoSuchMethodError e) {
                        try {
                            // Fallback via reflection
                            java.lang.reflect.Method m = source.getClass().getMethod("hasPermission", int.class);
                            return (boolean) m.invoke(source, 2);
                        } catch (Exception ex) {
                            // Last fallback: check the player's OP status directly
                            net.minecraft.world.entity.Entity entity = source.m_81373_();
                            // A source with no entity attached, such as the server console, is
                            // allowed.
                            if (entity == null) return true; // Console
                            if (entity instanceof net.minecraft.server.level.ServerPlayer player) {
                                // Players are decided by a query through the server object using a
                                // value taken from the player; any non-player entity is refused.
                                return source.m_81377_().m_6846_().m_11303_(player.m_36316_());
                            }
                            return false;
                        }
                    }
                })

                // /backup now - Trigger manual backup
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("now")
                        .executes(context -> {
                            // Checked on the command thread, so an unconnected server gets an
                            // error and result 0 instead of a thread that would only log to
                            // stderr.
                            if (!isConnected) {
                                context.getSource().m_81352_(tr("autobackupmod.error.not_connected"));
                                return 0;
                            }

                            sendSuccessMessage(context.getSource(), tr("autobackupmod.message.manual_start"));

                            // Run backup in a separate thread
                            new Thread(() -> {
                                // Zipping and uploading run on a separate thread, so the command
                                // returns 1 at once. Per-world results reach this source later as
                                // chat messages, and "." resolves to the working directory where
                                // world folders are looked up.
                                File serverDir = new File(".");
                                backupWorlds(serverDir, context.getSource());
                            }, "AutoBackup-Manual").start();

                            return 1;
                        }))

                // /backup status - Show current configuration
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("status")
                        .executes(context -> {
                            // The schedule, stop and leave lines appear only while a scheduler
                            // exists. When storage is not connected, only the not-connected notice
                            // and the config path are shown.
                            if (isConnected) {
                                sendSuccessMessage(context.getSource(),
                                        tr("autobackupmod.status.connected"));
                                sendSuccessMessage(context.getSource(),
                                        tr("autobackupmod.status.storage", storageProvider.getDisplayName()));
                                sendSuccessMessage(context.getSource(),
                                        tr("autobackupmod.status.autobackup",
                                        config.isAutoBackupEnabled() ? tr("autobackupmod.status.enabled")
                                                : tr("autobackupmod.status.disabled")));
                                sendSuccessMessage(context.getSource(),
                                        tr("autobackupmod.status.interval", config.getBackupIntervalMinutes()));
                                if (scheduler != null) {
                                    sendSuccessMessage(context.getSource(),
                                            tr("autobackupmod.status.schedule", scheduler.getNextScheduledTime()));
                                    sendSuccessMessage(context.getSource(),
                                            tr("autobackupmod.status.backup_on_stop",
                                            config.backupOnServerStop ? tr("autobackupmod.status.yes") : tr("autobackupmod.status.no")));
                                    sendSuccessMessage(context.getSource(),
                                            tr("autobackupmod.status.backup_on_leave",
                                            config.backupOnLastPlayerLeave ? tr("autobackupmod.status.yes") : tr("autobackupmod.status.no")));
                                }
                                sendSuccessMessage(context.getSource(),
                                        tr("autobackupmod.status.discord",
                                        (discordWebhook != null && discordWebhook.isEnabled()) ? tr("autobackupmod.status.discord_connected") : tr("autobackupmod.status.discord_none")));
                                sendSuccessMessage(context.getSource(),
                                        tr("autobackupmod.status.config", configFile.getAbsolutePath()));
                            } else {
                                sendSuccessMessage(context.getSource(), tr("autobackupmod.status.not_connected"));
                                sendSuccessMessage(context.getSource(),
                                        tr("autobackupmod.status.config", configFile.getAbsolutePath()));
                            }
                            return 1;
                        }))

                // /backup reload - Reload configuration
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("reload")
                        .executes(context -> {
                            // The file is read first. The old scheduler is then stopped and
                            // dropped, so nothing built from the previous config keeps firing
                            // while storage is rebuilt.
                            config = BackupConfig.loadConfig(configFile);
                            
                            // Stop scheduler to apply new config immediately
                            if (scheduler != null) {
                                scheduler.stop();
                                scheduler = null;
                            }
                            
                            // Update translations
                            ModTranslations.setLanguage(config.language);
                            
                            // Re-init webhook
                            discordWebhook = new DiscordWebhook(config);

                            // Storage is reconnected only when the new config has storage set, and
                            // a scheduler is started only if that connection succeeded. Otherwise
                            // none runs until a later successful reload or the next server start.
                            if (config.isStorageConfigured()) {
                                // Re-init storage
                                initializeStorage();
                                
                                // Re-start scheduler
                                if (isConnected) {
                                    // Scheduled runs pass a null source, so their results go only
                                    // to the console and Discord.
                                    scheduler = new BackupScheduler(config, () -> {
                                        File serverDir = new File(".");
                                        backupWorlds(serverDir, null);
                                    });
                                    scheduler.start();
                                }
                            }
                            sendSuccessMessage(context.getSource(),
                                    tr("autobackupmod.message.reload_success"));
                            return 1;
                        }))

                // /backup list - List available backups
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("list")
                        .executes(context -> {
                            // restoreManager exists only after a successful connection, so both
                            // checks are needed before listing.
                            if (!isConnected || restoreManager == null) {
                                context.getSource().m_81352_(tr("autobackupmod.error.not_connected"));
                                return 0;
                            }

                            sendSuccessMessage(context.getSource(),
                                    tr("autobackupmod.message.list_fetch"));

                            // Listing contacts storage, so it runs on its own thread; any
                            // exception is shown to the sender as an error line.
                            new Thread(() -> {
                                try {
                                    List<BackupInfo> backups = restoreManager.listBackups();

                                    if (backups.isEmpty()) {
                                        sendSuccessMessage(context.getSource(),
                                                tr("autobackupmod.message.list_empty"));
                                        return;
                                    }

                                    sendSuccessMessage(context.getSource(),
                                            tr("autobackupmod.message.list_header"));

                                    // Numbering starts at 1, and the check after each send stops
                                    // output at 20 entries. With 25 backups, entries 1 to 20 are
                                    // printed, followed by list_more with 5.
                                    int index = 1;
                                    for (BackupInfo backup : backups) {
                                        sendSuccessMessage(context.getSource(),
                                                tr("autobackupmod.message.list_item",
                                                index++, backup.getName(), backup.getFormattedSize(), backup.getFormattedDate()));
                                        if (index > 20)
                                            break; // Limit to 20 entries
                                    }

                                    if (backups.size() > 20) {
                                        sendSuccessMessage(context.getSource(),
                                                tr("autobackupmod.message.list_more", backups.size() - 20));
                                    }

                                } catch (Exception e) {
                                    // A fixed English literal rather than a translation key; the
                                    // leading section-sign prefix is a Minecraft colour code.
                                    context.getSource()
                                            .m_81352_(net.minecraft.network.chat.Component
                                                    .m_237113_("\u00a7c[AutoBackupMod] Error: " + e.getMessage()));
                                }
                            }, "AutoBackup-List").start();

                            return 1;
                        }))

                // /backup restore <number> - Prepare to restore a backup
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("restore")
                        .then(RequiredArgumentBuilder.<CommandSourceStack, Integer>argument("number",
                                IntegerArgumentType.integer(1))
                                .executes(context -> {
                                    if (!isConnected || restoreManager == null) {
                                        context.getSource()
                                                .m_81352_(tr("autobackupmod.error.not_connected"));
                                        return 0;
                                    }

                                    // Brigadier already rejects values below 1; the upper bound
                                    // can only be checked once the list is fetched.
                                    int number = IntegerArgumentType.getInteger(context, "number");

                                    new Thread(() -> {
                                        try {
                                            // The list is fetched again, so the number refers to
                                            // its position in what listBackups returns now. It
                                            // matches the /backup list output only if the backups
                                            // have not changed in between.
                                            List<BackupInfo> backups = restoreManager.listBackups();

                                            // Numbers beyond the current list size get invalid_id,
                                            // and nothing is marked.
                                            if (number < 1 || number > backups.size()) {
                                                context.getSource()
                                                        .m_81352_(tr("autobackupmod.error.invalid_id"));
                                                return;
                                            }

                                            // Converts the 1-based number to a list index: number
                                            // 3 selects backups.get(2).
                                            BackupInfo selected = backups.get(number - 1);
                                            // This only marks the backup as pending; nothing is
                                            // restored until /backup confirm runs.
                                            restoreManager.setPendingRestore(selected.getPath(), selected.getName());

                                            sendSuccessMessage(context.getSource(),
                                                    tr("autobackupmod.message.restore_confirm", selected.getName()));
                                            sendSuccessMessage(context.getSource(),
                                                    tr("autobackupmod.message.restore_warning"));

                                        } catch (Exception e) {
                                            context.getSource()
                                                    .m_81352_(net.minecraft.network.chat.Component
                                                            .m_237113_("\u00a7c[AutoBackupMod] Error: " + e.getMessage()));
                                        }
                                    }, "AutoBackup-Restore").start();

                                    return 1;
                                })))

                // /backup confirm - Confirm the pending restore
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("confirm")
                        .executes(context -> {
                            // The pending check runs on the command thread; the restore itself
                            // then runs on its own thread.
                            if (restoreManager == null || !restoreManager.hasPendingRestore()) {
                                context.getSource().m_81352_(tr("autobackupmod.error.no_pending_restore"));
                                return 0;
                            }

                            // Read once, so the chat message and all three webhook calls use the
                            // same name.
                            String backupName = restoreManager.getPendingRestoreName();
                            sendSuccessMessage(context.getSource(),
                                    tr("autobackupmod.message.restore_starting", backupName));

                            // The start notice is sent before the thread begins, so Discord hears
                            // of the restore even if it fails at once.
                            if (discordWebhook != null) {
                                discordWebhook.sendRestoreStarted(backupName);
                            }

                            new Thread(() -> {
                                try {
                                    File serverDir = new File(".");
                                    // Restores into the working directory. Success or the
                                    // exception message is reported both to the sender and to
                                    // Discord.
                                    restoreManager.executeRestore(serverDir);

                                    sendSuccessMessage(context.getSource(),
                                            tr("autobackupmod.message.restore_success"));

                                    if (discordWebhook != null) {
                                        discordWebhook.sendRestoreCompleted(backupName);
                                    }

                                } catch (Exception e) {
                                    context.getSource()
                                            .m_81352_(tr("autobackupmod.error.restore_failed",
                                            e.getMessage()));

                                    if (discordWebhook != null) {
                                        discordWebhook.sendRestoreFailed(backupName, e.getMessage());
                                    }
                                }
                            }, "AutoBackup-RestoreExec").start();

                            return 1;
                        }))

                // /backup cancel - Cancel pending restore
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("cancel")
                        .executes(context -> {
                            // Unlike confirm, this returns 1 even when nothing is pending.
                            if (restoreManager == null || !restoreManager.hasPendingRestore()) {
                                context.getSource()
                                        .m_81352_(tr("autobackupmod.error.no_restore_to_cancel"));
                                return 1;
                            }

                            restoreManager.cancelPendingRestore();
                            sendSuccessMessage(context.getSource(),
                                    tr("autobackupmod.message.restore_cancelled"));
                            return 1;
                        }))
                        
                // /backup auth google - Start Device Auth Flow for GoogleDrive
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("auth")
                        .then(LiteralArgumentBuilder.<CommandSourceStack>literal("google")
                                .executes(context -> {
                                    // Device authorization is offered only when storageType equals
                                    // googledrive, compared ignoring case; other types get an
                                    // error but still return 1.
                                    if (!config.storageType.equalsIgnoreCase("googledrive")) {
                                        context.getSource().m_81352_(tr("autobackupmod.error.auth_google_invalid"));
                                        return 1;
                                    }
                                    
                                    sendSuccessMessage(context.getSource(), tr("autobackupmod.message.auth_google_starting"));
                                    
                                    // Each message the flow produces is relayed to the sender
                                    // through sendSuccessMessage. configFile is passed along with
                                    // config.
                                    GoogleDriveProvider.startDeviceAuthFlow(config, msg -> {
                                        sendSuccessMessage(context.getSource(), msg);
                                    }, configFile);
                                    
                                    return 1;
                                })))

                // /backup help - Show available commands
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("help")
                        .executes(context -> {
                            // One translated line per subcommand, in the same order the
                            // subcommands are registered above.
                            sendSuccessMessage(context.getSource(), tr("autobackupmod.help.header"));
                            sendSuccessMessage(context.getSource(), tr("autobackupmod.help.now"));
                            sendSuccessMessage(context.getSource(), tr("autobackupmod.help.status"));
                            sendSuccessMessage(context.getSource(), tr("autobackupmod.help.reload"));
                            sendSuccessMessage(context.getSource(), tr("autobackupmod.help.list"));
                            sendSuccessMessage(context.getSource(), tr("autobackupmod.help.restore"));
                            sendSuccessMessage(context.getSource(), tr("autobackupmod.help.confirm"));
                            sendSuccessMessage(context.getSource(), tr("autobackupmod.help.cancel"));
                            sendSuccessMessage(context.getSource(), tr("autobackupmod.help.auth_google"));
                            sendSuccessMessage(context.getSource(), tr("autobackupmod.help.help"));
                            return 1;
                        }));

        dispatcher.register(backupCommand);
    }

    /**
     * Called when the server starts
     */
    private static void onServerStartingLogic() {
        // Both early returns leave scheduler null, so no automatic backups run until a /backup
        // reload connects.
        if (!config.isStorageConfigured()) {
            System.out.println("[AutoBackupMod] No storage configured in: " + configFile.getAbsolutePath());
            System.out.println("[AutoBackupMod] Please edit the config file and use /backup reload");
            return;
        }

        if (!isConnected) {
            System.out.println("[AutoBackupMod] Failed to connect to storage. Please check your configuration.");
            return;
        }

        // Create backup folder if it doesn't exist
        try {
            // A failure to create the folder is only logged as a note; the scheduler still starts
            // and later uploads target the same folder path.
            storageProvider.createDirectoryIfNotExists(config.getBackupFolder());
            System.out.println("[AutoBackupMod] Backup folder ready: " + config.getBackupFolder());
        } catch (Exception e) {
            System.out.println("[AutoBackupMod] Note: " + e.getMessage());
        }

        // Start scheduler
        scheduler = new BackupScheduler(config, () -> {
            File serverDir = new File(".");
            backupWorlds(serverDir, null);
        });
        // The scheduler's task calls backupWorlds with a null source, so scheduled results go to
        // the console and Discord only.
        scheduler.start();
    }

    /**
     * Called when the server stops
     */
    private static void onServerStoppingLogic() {
        // onServerStopping is called while the scheduler is still running, and stop follows. With
        // no scheduler, shutdown does nothing here.
        if (scheduler != null) {
            scheduler.onServerStopping();
            scheduler.stop();
        }
    }

    /**
     * Main backup function
     * 
     * @param currentDir The current working directory of the server
     * @param source     Optional command source for feedback messages
     */
    private static void backupWorlds(File currentDir, CommandSourceStack source) {
        // Checked again because both scheduled and manual runs call this directly.
        if (!isConnected) {
            System.err.println("[AutoBackupMod] Cannot backup: Not connected to storage.");
            return;
        }

        // startTime spans the whole run. successCount counts worlds uploaded without an exception
        // and decides whether cleanup and the summary happen.
        long startTime = System.currentTimeMillis();
        int[] successCount = { 0 };

        // Each configured name is resolved against currentDir. Missing or non-directory entries
        // are logged and skipped, with no chat or Discord failure message.
        for (String worldName : config.getWorldFolders()) {
            File worldFolder = new File(currentDir, worldName);

            if (!worldFolder.exists() || !worldFolder.isDirectory()) {
                System.out.println("[AutoBackupMod] World folder '" + worldName + "' not found.");
                continue;
            }

            try {
                long worldStartTime = System.currentTimeMillis();

                // Create zip file
                String timestamp = String.valueOf(System.currentTimeMillis());
                // The local zip is named from the world name, an underscore and the current epoch
                // milliseconds. The same name is used for the remote file under the backup folder.
                File zipFile = new File(currentDir, worldName + "_" + timestamp + ".zip");

                zipFolder(worldFolder.toPath(), zipFile.toPath());

                // The size is read from the local zip before upload, and that is the size reported
                // in chat and to Discord.
                long fileSize = zipFile.length();

                // Upload to storage
                storageProvider.upload(zipFile,
                        config.getBackupFolder() + "/" + zipFile.getName());

                // worldDuration covers zipping and uploading this one world, not the whole run.
                long worldDuration = System.currentTimeMillis() - worldStartTime;
                String formattedSize = formatSize(fileSize);

                System.out
                        .println("[AutoBackupMod] Backed up '" + worldName + "' (" + formattedSize + ") to "
                                + storageProvider.getDisplayName());

                successCount[0]++;

                if (source != null) {
                    sendSuccessMessage(source,
                            net.minecraft.network.chat.Component
                                    .m_237113_("\u00a7a[AutoBackupMod] Backed up '"
                                            + worldName + "' (" + formattedSize + ")"));
                }

                // Discord notification
                if (discordWebhook != null) {
                    discordWebhook.sendBackupSuccess(worldName, formattedSize, worldDuration,
                            storageProvider.getDisplayName());
                }

                // Delete local zip file after upload if configured
                if (config.isDeleteLocalZipAfterUpload()) {
                    // Deletion runs only after upload and notifications succeed. When the flag is
                    // off, or an earlier step throws, the zip stays in currentDir.
                    java.nio.file.Files.deleteIfExists(zipFile.toPath());
                }

            } catch (Exception e) {
                // A failure is reported and the loop moves on, so one bad world does not stop the
                // others; this world is not counted in successCount.
                System.err.println("[AutoBackupMod] Error backing up '" + worldName + "': " + e.getMessage());

                if (source != null) {
                    source.m_81352_(net.minecraft.network.chat.Component
                            .m_237113_("\u00a7c[AutoBackupMod] Failed to backup '"
                                    + worldName + "': " + e.getMessage()));
                }

                // Discord failure notification
                if (discordWebhook != null) {
                    discordWebhook.sendBackupFailure(worldName, e.getMessage());
                }
            }
        }

        // Cleanup old backups if configured
        if (successCount[0] > 0) {
            // Cleanup and the summary happen only when at least one world uploaded. A run where
            // every world failed or was missing leaves remote backups untouched.
            cleanupOldBackups();

            long totalDuration = System.currentTimeMillis() - startTime;

            if (source != null) {
                sendSuccessMessage(source,
                        net.minecraft.network.chat.Component
                                .m_237113_("\u00a7a[AutoBackupMod] \u2705 Backup complete! " +
                                        successCount[0] + " worlds backed up in " + formatDuration(totalDuration)));
            }
        }
    }

    /**
     * Delete old backups exceeding max retention count
     */
    private static void cleanupOldBackups() {
        // A limit of 0 or below disables pruning entirely.
        if (config.getMaxBackupsToKeep() <= 0) {
            return;
        }

        // Keeps the first getMaxBackupsToKeep entries in the order listBackups returns and deletes
        // the rest. With a limit of 5 and 8 listed backups, indexes 5, 6 and 7 are deleted, so
        // which backups survive depends on that order.
        try {
            // List all backups of the current storage provider
            java.util.List<BackupInfo> backups = storageProvider.listBackups(config.getBackupFolder());

            // If number of backups exceeds the limit
            if (backups.size() > config.getMaxBackupsToKeep()) {
                // Delete entries from index 'maxBackupsToKeep' to the end
                for (int i = config.getMaxBackupsToKeep(); i < backups.size(); i++) {
                    // Each delete has its own try, so one failure does not stop the remaining
                    // deletions.
                    try {
                        storageProvider.delete(backups.get(i).getPath());
                        System.out.println("[AutoBackupMod] Deleted old backup: " + backups.get(i).getName());
                    } catch (Exception e) {
                        System.err.println("[AutoBackupMod] Error deleting old backup: " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[AutoBackupMod] Error cleaning up old backups: " + e.getMessage());
        }
    }

    /**
     * Helper function to compress a folder into a zip file
     */
    public static void zipFolder(Path sourceFolderPath, Path zipPath) throws IOException {
        // The stream is opened before the walk, so the zip file exists even if compressing then
        // fails.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath.toFile()))) {
            Files.walk(sourceFolderPath)
                    .filter(path -> !Files.isDirectory(path))
                    .forEach(path -> {
                        // Entry names are relative to sourceFolderPath, so the archive holds the
                        // folder's contents without the folder name itself. Directories were
                        // filtered out above, so empty ones are not stored.
                        ZipEntry zipEntry = new ZipEntry(sourceFolderPath.relativize(path).toString());
                        try {
                            zos.putNextEntry(zipEntry);
                            Files.copy(path, zos);
                            zos.closeEntry();
                        } catch (IOException e) {
                            // For any file other than session.lock, the exception is rethrown
                            // unchecked. That leaves forEach, closes the stream through
                            // try-with-resources, and makes backupWorlds report the world as
                            // failed. Path.endsWith compares whole name elements, so only a file
                            // named exactly session.lock is skipped.
                            System.err
                                    .println("[AutoBackupMod] Error compressing file " + path + ": " + e.getMessage());
                            // A running server on Windows locks session.lock, which needs no copy
                            if (!path.endsWith("session.lock")) throw new java.io.UncheckedIOException(e);
                        }
                    });
        }
    }

    /**
     * Format file size to human readable
     */
    public static String formatSize(long bytes) {
        // Thresholds are powers of 1024: 1536 bytes gives 1.5 KB and 5242880 gives 5.0 MB.
        // String.format uses the default locale, so the decimal separator may be a comma.
        if (bytes < 1024)
            return bytes + " B";
        if (bytes < 1024 * 1024)
            return String.format("%.1f KB", bytes / 1024.0);
        // 1024 * 1024 * 1024 is 1073741824, which still fits in an int before being compared with
        // the long.
        if (bytes < 1024 * 1024 * 1024)
            return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * Format duration to human readable
     */
    private static String formatDuration(long ms) {
        // Below one second the raw milliseconds are shown. Above that, seconds are truncated:
        // 59999 ms gives 59s, and 125400 ms gives 125 seconds, printed as 2m 5s.
        if (ms < 1000)
            return ms + "ms";
        long seconds = ms / 1000;
        if (seconds < 60)
            return seconds + "s";
        long minutes = seconds / 60;
        seconds = seconds % 60;
        return minutes + "m " + seconds + "s";
    }
}
