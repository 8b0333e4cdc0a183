/*
 * Holds the mod's settings as public fields that Gson fills from, and writes to, a UTF-8 JSON
 * file. loadConfig reads the file or creates it, and saveConfig writes it back, making any missing
 * parent folders first. isStorageConfigured and getBackupFolder both switch on storageType while
 * ignoring its case. They accept the same four type names as StorageProviderFactory. An unknown
 * type counts as not configured and falls back to the Dropbox folder.
 */
package com.example.autobackupmod;

import com.google.gson.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Objects;

/** The mod's settings, kept as JSON; a field missing from the file keeps its default. */
public class BackupConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public String storageType = "dropbox";
    public String language = "en_us";
    public boolean autoBackupEnabled = true;
    public long backupIntervalMinutes = 30;
    public String[] worldFolders = {"world", "world_nether", "world_the_end"};
    public boolean deleteLocalZipAfterUpload = true;
    public int maxBackupsToKeep = 10;
    public String dropboxToken = "YOUR_DROPBOX_ACCESS_TOKEN";
    public String dropboxBackupFolder = "/backup";
    public String googleDriveFolderId = "YOUR_GOOGLE_DRIVE_FOLDER_ID";
    public String googleClientId = "";
    public String googleClientSecret = "";
    public String googleRefreshToken = "";
    public String ftpHost = "";
    public int ftpPort = 21;
    public String ftpUsername = "";
    public String ftpPassword = "";
    public String ftpRemotePath = "/backup";
    public String localBackupPath = "./backups";
    /**
     * Each entry is an "HH:mm" time that BackupScheduler parses. An empty array means no daily
     * runs.
     */
    public String[] scheduledTimes = {};
    public boolean backupOnServerStop = true;
    public boolean backupOnLastPlayerLeave = false;
    public String discordWebhookUrl = "";
    public boolean discordNotifyOnSuccess = true;
    public boolean discordNotifyOnFailure = true;
    public String discordBotName = "AutoBackupMod";

    /** A missing file is written with the defaults; an unreadable one gives the defaults. */
    public static BackupConfig loadConfig(File file) {
        // Start from the defaults, so every path below returns a usable config.
        BackupConfig config = new BackupConfig();
        if (!file.exists()) {
            // The defaults are written out so that the user has a file to edit.
            config.saveConfig(file);
        } else {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                // Gson returns null for an empty file, so requireNonNullElse keeps the defaults.
                // Fields absent from the JSON keep their initial values, because Gson builds the
                // object with the no-argument constructor.
                config = Objects.requireNonNullElse(GSON.fromJson(reader, BackupConfig.class), config);
            } catch (Exception e) {
                // Catching Exception also covers malformed JSON. The assignment never happened, so
                // the defaults are returned.
                System.err.println("[AutoBackupMod] Could not read " + file + ", using defaults: " + e.getMessage());
            }
        }
        return config;
    }

    public void saveConfig(File file) {
        try {
            // getAbsoluteFile makes a bare file name such as "config.json" have the working
            // directory as its parent, where getParentFile would give null.
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            // The failure is only logged, so a caller cannot tell that the save did not happen.
            System.err.println("[AutoBackupMod] Could not save " + file + ": " + e.getMessage());
        }
    }

    public boolean isStorageConfigured() {
        return switch (storageType.toLowerCase()) {
            // A token still equal to its default text counts as not set.
            case "dropbox" -> isSet(dropboxToken) && !dropboxToken.equals("YOUR_DROPBOX_ACCESS_TOKEN");
            // Drive needs a refresh token and a folder id changed from its default. The client id
            // and secret are not checked here.
            case "googledrive" -> isSet(googleRefreshToken) && isSet(googleDriveFolderId)
                    && !googleDriveFolderId.equals("YOUR_GOOGLE_DRIVE_FOLDER_ID");
            // FTP counts as configured once a host is set; the credentials are checked only when a
            // session logs in.
            case "ftp" -> isSet(ftpHost);
            case "local" -> isSet(localBackupPath);
            default -> false;
        };
    }

    /** The folder setting of the chosen storage. */
    public String getBackupFolder() {
        return switch (storageType.toLowerCase()) {
            case "googledrive" -> googleDriveFolderId;
            case "ftp" -> ftpRemotePath;
            case "local" -> localBackupPath;
            default -> dropboxBackupFolder;
        };
    }

    /**
     * A whitespace-only value counts as unset, the same as null or empty.
     */
    private static boolean isSet(String value) {
        return value != null && !value.isBlank();
    }

    public boolean isAutoBackupEnabled() {
        return autoBackupEnabled;
    }

    public long getBackupIntervalMinutes() {
        return backupIntervalMinutes;
    }

    public String[] getWorldFolders() {
        return worldFolders;
    }

    public boolean isDeleteLocalZipAfterUpload() {
        return deleteLocalZipAfterUpload;
    }

    public int getMaxBackupsToKeep() {
        return maxBackupsToKeep;
    }
}
