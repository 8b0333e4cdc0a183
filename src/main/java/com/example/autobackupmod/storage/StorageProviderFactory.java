/*
 * Picks the provider named by config.storageType, ignoring case, and throws
 * IllegalArgumentException for any other name. BackupConfig.isStorageConfigured accepts the same
 * four names.
 */
package com.example.autobackupmod.storage;

import com.example.autobackupmod.BackupConfig;

public class StorageProviderFactory {
    public static StorageProvider create(BackupConfig config) {
        return switch (config.storageType.toLowerCase()) {
            case "dropbox" -> new DropboxProvider(config);
            case "googledrive" -> new GoogleDriveProvider(config);
            case "ftp" -> new FtpProvider(config);
            case "local" -> new LocalProvider(config);
            default -> throw new IllegalArgumentException("Unknown storage type: " + config.storageType);
        };
    }
}
