/*
 * Builds a Cloth Config settings screen for the backup mod. Each call loads a BackupConfig from
 * CONFIG_FILE and shows one entry per setting across seven categories. Every entry is seeded from
 * the loaded object's current field and carries its own default for the reset button. Each entry
 * also has a save consumer that copies the edited value back into that same object, which the
 * saving runnable then writes to the same file, so the file changes only when the user saves in
 * the screen.
 */
package com.example.autobackupmod.config;

import com.example.autobackupmod.BackupConfig;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntryBuilder;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ConfigScreen {

    /**
     * The path is relative, so java.io.File resolves it against the process working directory;
     * loading and saving both use this one file, so changing it moves reads and writes together.
     */
    private static final File CONFIG_FILE =
            new File("config/autobackupmod/backup_config.json");

    /**
     * parent is given to the builder as the screen to return to when this one closes. The config
     * is reloaded from disk on every call, so reopening the screen shows what was last saved, not
     * edits that were discarded.
     */
    public static Screen create(Screen parent) {
        BackupConfig config = BackupConfig.loadConfig(CONFIG_FILE);

        // The lambda captures the local config object that all save consumers below write into,
        // which is why persisting it here stores the user's edits.
        ConfigBuilder builder = ConfigBuilder.create()
                .setParentScreen(parent)
                .setTitle(Component.m_237115_("text.autobackupmod.config.title"))
                .setSavingRunnable(() -> config.saveConfig(CONFIG_FILE));

        // One entry builder produces every entry in all categories; each start call begins a
        // separate entry.
        ConfigEntryBuilder entryBuilder = builder.entryBuilder();

        // ===== General Category =====
        ConfigCategory general = builder.getOrCreateCategory(
                Component.m_237115_("text.autobackupmod.config.category.general"));

        // The picked option is stored verbatim as a string, e.g. choosing ftp sets
        // config.storageType to "ftp"; the tooltip lines are only labels and are never saved.
        general.addEntry(entryBuilder
                .startSelector(Component.m_237113_("Storage Type"),
                        new String[]{"dropbox", "googledrive", "ftp", "local"},
                        config.storageType)
                .setDefaultValue("dropbox")
                .setTooltip(Component.m_237113_("Select the storage service for backups.\n" +
                        "dropbox = Dropbox cloud storage\n" +
                        "googledrive = Google Drive (Auth via /backup auth google)\n" +
                        "ftp = FTP/SFTP server\n" +
                        "local = Local folder/drive"))
                .setSaveConsumer(val -> config.storageType = val)
                .build());

        // Same pattern as the storage selector: a locale-style key such as en_us is stored, not
        // the language name shown in the tooltip.
        general.addEntry(entryBuilder
                .startSelector(Component.m_237113_("Language"),
                        new String[]{"en_us", "ar_sa", "fr_fr", "zh_cn", "de_de"},
                        config.language)
                .setDefaultValue("en_us")
                .setTooltip(Component.m_237113_("Mod language for in-game messages.\n" +
                        "en_us = English\n" +
                        "ar_sa = Arabic / العربية\n" +
                        "fr_fr = French / Français\n" +
                        "zh_cn = Chinese / 中文\n" +
                        "de_de = German / Deutsch"))
                .setSaveConsumer(val -> config.language = val)
                .build());

        // The default is on, so resetting this entry re-enables interval backups.
        general.addEntry(entryBuilder
                .startBooleanToggle(Component.m_237113_("Auto Backup Enabled"),
                        config.autoBackupEnabled)
                .setDefaultValue(true)
                .setTooltip(Component.m_237113_("Enable or disable automatic interval-based backups"))
                .setSaveConsumer(val -> config.autoBackupEnabled = val)
                .build());

        // A long field because config.backupIntervalMinutes is a long. The bounds forbid zero and
        // cap the interval at one day, since 24 × 60 = 1440 minutes.
        general.addEntry(entryBuilder
                .startLongField(Component.m_237113_("Backup Interval (minutes)"),
                        config.backupIntervalMinutes)
                .setDefaultValue(30L)
                .setMin(1L)
                .setMax(1440L)
                .setTooltip(Component.m_237113_("Time between automatic backups in minutes.\n" +
                        "Minimum: 1, Maximum: 1440 (24 hours)"))
                .setSaveConsumer(val -> config.backupIntervalMinutes = val)
                .build());

        // Arrays.asList wraps the current array for display, so worldFolders must not be null
        // here. The save consumer turns the edited list back into a new array in the same order,
        // e.g. a list of world and world_nether becomes a String[] of length 2.
        general.addEntry(entryBuilder
                .startStrList(Component.m_237113_("World Folders"),
                        Arrays.asList(config.worldFolders))
                .setDefaultValue(Arrays.asList("world", "world_nether", "world_the_end"))
                .setTooltip(Component.m_237113_("Names of world folders to include in backups"))
                .setSaveConsumer(val -> config.worldFolders = val.toArray(new String[0]))
                .build());

        general.addEntry(entryBuilder
                .startBooleanToggle(Component.m_237113_("Delete Local ZIP After Upload"),
                        config.deleteLocalZipAfterUpload)
                .setDefaultValue(true)
                .setTooltip(Component.m_237113_("Delete the temporary ZIP file after it has been uploaded to storage"))
                .setSaveConsumer(val -> config.deleteLocalZipAfterUpload = val)
                .build());

        // The 1..100 bounds keep the retention count positive, so zero or a negative count cannot
        // be entered.
        general.addEntry(entryBuilder
                .startIntField(Component.m_237113_("Max Backups to Keep"),
                        config.maxBackupsToKeep)
                .setDefaultValue(10)
                .setMin(1)
                .setMax(100)
                .setTooltip(Component.m_237113_("Maximum number of backup files to keep in storage.\n" +
                        "Older backups will be automatically deleted."))
                .setSaveConsumer(val -> config.maxBackupsToKeep = val)
                .build());

        // ===== Dropbox Category =====
        ConfigCategory dropbox = builder.getOrCreateCategory(
                Component.m_237115_("text.autobackupmod.config.category.dropbox"));

        // DropboxProvider.initialize passes this exact string to its client and checks it with an
        // account lookup, so a placeholder like this default or an expired token makes
        // initialization throw.
        dropbox.addEntry(entryBuilder
                .startStrField(Component.m_237113_("Access Token"), config.dropboxToken)
                .setDefaultValue("YOUR_DROPBOX_ACCESS_TOKEN")
                .setTooltip(Component.m_237113_("Your Dropbox API access token.\n" +
                        "Get one from: https://www.dropbox.com/developers/apps"))
                .setSaveConsumer(val -> config.dropboxToken = val)
                .build());

        // Dropbox API paths begin with a slash, matching the /backup default; the string is stored
        // exactly as typed.
        dropbox.addEntry(entryBuilder
                .startStrField(Component.m_237113_("Backup Folder"), config.dropboxBackupFolder)
                .setDefaultValue("/backup")
                .setTooltip(Component.m_237113_("Folder path in Dropbox where backups will be stored.\n" +
                        "Will be created automatically if it doesn't exist."))
                .setSaveConsumer(val -> config.dropboxBackupFolder = val)
                .build());

        // ===== Google Drive Category =====
        ConfigCategory googleDrive = builder.getOrCreateCategory(
                Component.m_237115_("text.autobackupmod.config.category.googledrive"));

        // A text description has no value and no save consumer; it only displays the instruction,
        // because Google sign-in happens through the in-game command rather than through a field
        // here.
        googleDrive.addEntry(entryBuilder.startTextDescription(
                Component.m_237113_("Authentication is done in-game. Type /backup auth google to login.")
        ).build());

        // Only the target folder is configured in this category; it has no credential field.
        googleDrive.addEntry(entryBuilder
                .startStrField(Component.m_237113_("Drive Folder ID"), config.googleDriveFolderId)
                .setDefaultValue("YOUR_GOOGLE_DRIVE_FOLDER_ID")
                .setTooltip(Component.m_237113_("The unique ID of the Google Drive folder where backups will be stored.\n" +
                        "Find this in the folder's URL."))
                .setSaveConsumer(val -> config.googleDriveFolderId = val)
                .build());

        // ===== FTP Category =====
        ConfigCategory ftp = builder.getOrCreateCategory(
                Component.m_237115_("text.autobackupmod.config.category.ftp"));

        // The default is empty and the field accepts any text, so nothing here checks that the
        // host resolves.
        ftp.addEntry(entryBuilder
                .startStrField(Component.m_237113_("Host"), config.ftpHost)
                .setDefaultValue("")
                .setTooltip(Component.m_237113_("FTP server hostname or IP address"))
                .setSaveConsumer(val -> config.ftpHost = val)
                .build());

        // 1..65535 is the full valid TCP port range, and 21 is the standard FTP control port.
        ftp.addEntry(entryBuilder
                .startIntField(Component.m_237113_("Port"), config.ftpPort)
                .setDefaultValue(21)
                .setMin(1)
                .setMax(65535)
                .setTooltip(Component.m_237113_("FTP server port.\nDefault: 21 for FTP"))
                .setSaveConsumer(val -> config.ftpPort = val)
                .build());

        ftp.addEntry(entryBuilder
                .startStrField(Component.m_237113_("Username"), config.ftpUsername)
                .setDefaultValue("")
                .setTooltip(Component.m_237113_("FTP login username"))
                .setSaveConsumer(val -> config.ftpUsername = val)
                .build());

        ftp.addEntry(entryBuilder
                .startStrField(Component.m_237113_("Password"), config.ftpPassword)
                .setDefaultValue("")
                .setTooltip(Component.m_237113_("FTP login password.\nNote: Stored in plain text in the config file."))
                .setSaveConsumer(val -> config.ftpPassword = val)
                .build());

        // Like the Dropbox folder, this defaults to /backup and is stored exactly as typed.
        ftp.addEntry(entryBuilder
                .startStrField(Component.m_237113_("Remote Path"), config.ftpRemotePath)
                .setDefaultValue("/backup")
                .setTooltip(Component.m_237113_("Remote directory path on the FTP server for storing backups"))
                .setSaveConsumer(val -> config.ftpRemotePath = val)
                .build());

        // ===== Local Category =====
        ConfigCategory local = builder.getOrCreateCategory(
                Component.m_237115_("text.autobackupmod.config.category.local"));

        // The path is saved exactly as entered, with no check that the directory exists or is
        // writable.
        local.addEntry(entryBuilder
                .startStrField(Component.m_237113_("Backup Path"), config.localBackupPath)
                .setDefaultValue("./backups")
                .setTooltip(Component.m_237113_("Local directory path for storing backups.\n" +
                        "Can be absolute or relative to server directory.\n" +
                        "Example: ./backups, D:/MinecraftBackups, /mnt/backup"))
                .setSaveConsumer(val -> config.localBackupPath = val)
                .build());

        // ===== Scheduling Category =====
        ConfigCategory scheduling = builder.getOrCreateCategory(
                Component.m_237115_("text.autobackupmod.config.category.scheduling"));

        // Like World Folders, this wraps the array for display, so scheduledTimes must not be
        // null, and it converts the list back on save. Each element stays a raw string: nothing
        // here checks the HH:mm format, so an entry like 3pm is saved unchanged, and a reset
        // empties the list.
        scheduling.addEntry(entryBuilder
                .startStrList(Component.m_237113_("Scheduled Times"),
                        Arrays.asList(config.scheduledTimes))
                .setDefaultValue(List.of())
                .setTooltip(Component.m_237113_("Specific times of day to run backups.\n" +
                        "Format: HH:mm (24-hour)\n" +
                        "Example: 03:00, 15:00, 22:30"))
                .setSaveConsumer(val -> config.scheduledTimes = val.toArray(new String[0]))
                .build());

        scheduling.addEntry(entryBuilder
                .startBooleanToggle(Component.m_237113_("Backup on Server Stop"),
                        config.backupOnServerStop)
                .setDefaultValue(true)
                .setTooltip(Component.m_237113_("Automatically create a backup when the server is shutting down"))
                .setSaveConsumer(val -> config.backupOnServerStop = val)
                .build());

        // Unlike the server-stop toggle, this one defaults to off.
        scheduling.addEntry(entryBuilder
                .startBooleanToggle(Component.m_237113_("Backup on Last Player Leave"),
                        config.backupOnLastPlayerLeave)
                .setDefaultValue(false)
                .setTooltip(Component.m_237113_("Automatically create a backup when the last player disconnects.\n" +
                        "Useful for single-player or small servers."))
                .setSaveConsumer(val -> config.backupOnLastPlayerLeave = val)
                .build());

        // ===== Discord Category =====
        ConfigCategory discord = builder.getOrCreateCategory(
                Component.m_237115_("text.autobackupmod.config.category.discord"));

        // The default is empty and the URL is stored as typed, without validation.
        discord.addEntry(entryBuilder
                .startStrField(Component.m_237113_("Webhook URL"), config.discordWebhookUrl)
                .setDefaultValue("")
                .setTooltip(Component.m_237113_("Discord webhook URL for notifications.\n" +
                        "Get one from: Discord Server Settings > Integrations > Webhooks"))
                .setSaveConsumer(val -> config.discordWebhookUrl = val)
                .build());

        discord.addEntry(entryBuilder
                .startBooleanToggle(Component.m_237113_("Notify on Success"),
                        config.discordNotifyOnSuccess)
                .setDefaultValue(true)
                .setTooltip(Component.m_237113_("Send a Discord notification when a backup completes successfully"))
                .setSaveConsumer(val -> config.discordNotifyOnSuccess = val)
                .build());

        discord.addEntry(entryBuilder
                .startBooleanToggle(Component.m_237113_("Notify on Failure"),
                        config.discordNotifyOnFailure)
                .setDefaultValue(true)
                .setTooltip(Component.m_237113_("Send a Discord notification when a backup fails"))
                .setSaveConsumer(val -> config.discordNotifyOnFailure = val)
                .build());

        // Free text shown as the sender name; resetting it restores AutoBackupMod.
        discord.addEntry(entryBuilder
                .startStrField(Component.m_237113_("Bot Display Name"), config.discordBotName)
                .setDefaultValue("AutoBackupMod")
                .setTooltip(Component.m_237113_("The name displayed on Discord webhook messages"))
                .setSaveConsumer(val -> config.discordBotName = val)
                .build());

        // The screen is built from the categories and entries registered so far, so every addEntry
        // call must come before this line.
        return builder.build();
    }
}
