/*
 * Common contract for backup stores. Callers initialize a provider, then upload, list, download
 * and delete by path strings whose form each provider defines: a file path, an FTP path or a Drive
 * file id.
 */
package com.example.autobackupmod.storage;

import java.io.File;
import java.util.List;

public interface StorageProvider {
    void initialize() throws Exception;

    /**
     * Reports failure as false instead of throwing.
     */
    boolean testConnection();

    void upload(File file, String remotePath) throws Exception;

    void download(String remotePath, File localFile) throws Exception;

    /** Newest first. */
    List<BackupInfo> listBackups(String remotePath) throws Exception;

    void delete(String remotePath) throws Exception;

    String getDisplayName();

    /**
     * Each provider decides whether this makes the folder or only checks it.
     */
    void createDirectoryIfNotExists(String path) throws Exception;
}
