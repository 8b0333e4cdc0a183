/*
 * Stores backup archives in a Dropbox folder through the Dropbox SDK, implementing
 * StorageProvider. initialize must run first: it builds the DbxClientV2 from config.dropboxToken
 * with custom OkHttp timeouts and checks the token, and every other operation goes through that
 * client. Uploads overwrite any existing file at the same path. listBackups gathers the .zip files
 * from every result page and returns them newest first.
 */
package com.example.autobackupmod.storage;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CreateFolderErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.example.autobackupmod.BackupConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class DropboxProvider implements StorageProvider {

    /**
     * Null until initialize runs; testConnection reports false in that state, and the other
     * operations need initialize to have been called first.
     */
    private DbxClientV2 client;
    private final BackupConfig config;

    public DropboxProvider(BackupConfig config) {
        this.config = config;
    }

    @Override
    public void initialize() throws Exception {
        // 1. HTTP istemcisinin timeoutlarini ayarliyoruz
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();

        // 2. Dropbox Requestor yapiyi istedigin timeouta uygun formata sokuyoruz
        OkHttp3Requestor httpRequestor = new OkHttp3Requestor(httpClient);

        // 3. Config objesini bu requestor ile kuruyoruz
        DbxRequestConfig dbxConfig = DbxRequestConfig.newBuilder("AutoBackupMod/1.0")
                .withHttpRequestor(httpRequestor)
                .build();

        // 4. Dropbox istemcisini olusturup baglantiyi dogruluyoruz
        this.client = new DbxClientV2(dbxConfig, config.dropboxToken);
        // A real API call, so an invalid token throws here and the exception propagates out of
        // initialize.
        client.users().getCurrentAccount();
        
        System.out.println("[AutoBackupMod] Dropbox token validated successfully using OkHttp3!");
    }

    @Override
    public boolean testConnection() {
        try {
            // Returns false instead of throwing when initialize never ran. Only DbxException is
            // turned into false; any other exception propagates.
            if (client == null) return false;
            client.users().getCurrentAccount();
            return true;
        } catch (DbxException e) {
            return false;
        }
    }

    @Override
    public void upload(File file, String remotePath) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            // OVERWRITE replaces an existing file at remotePath instead of failing or renaming, so
            // uploading a second file with the same name leaves a single copy.
            client.files().uploadBuilder(remotePath)
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(in);
        }
    }

    @Override
    public void download(String remotePath, File localFile) throws Exception {
        // Opening the stream creates or truncates localFile before any data arrives.
        try (FileOutputStream out = new FileOutputStream(localFile)) {
            client.files().downloadBuilder(remotePath).download(out);
        }
    }

    @Override
    public List<BackupInfo> listBackups(String remotePath) throws Exception {
        List<BackupInfo> backups = new ArrayList<>();
        // Holds only the first page of entries; later pages come from the cursor loop below.
        ListFolderResult result = client.files().listFolder(remotePath);

        for (Metadata metadata : result.getEntries()) {
            // Folder entries fail this instanceof check. The .zip test is case-sensitive, so
            // backup.ZIP is skipped.
            if (metadata instanceof FileMetadata) {
                FileMetadata fileMeta = (FileMetadata) metadata;
                if (metadata.getName().endsWith(".zip")) {
                    // The lowercase path is stored, and since Dropbox paths are case-insensitive
                    // it still works for later download or delete calls.
                    backups.add(new BackupInfo(
                            fileMeta.getName(),
                            fileMeta.getPathLower(),
                            fileMeta.getSize(),
                            fileMeta.getServerModified()
                    ));
                }
            }
        }

        // Follows the cursor until getHasMore is false, so a folder with more entries than one
        // page is fully listed; the filter repeats the one above.
        while (result.getHasMore()) {
            result = client.files().listFolderContinue(result.getCursor());
            for (Metadata metadata : result.getEntries()) {
                if (metadata instanceof FileMetadata) {
                    FileMetadata fileMeta = (FileMetadata) metadata;
                    if (metadata.getName().endsWith(".zip")) {
                        backups.add(new BackupInfo(
                                fileMeta.getName(),
                                fileMeta.getPathLower(),
                                fileMeta.getSize(),
                                fileMeta.getServerModified()
                        ));
                    }
                }
            }
        }

        // Sorts newest first by server modification time, e.g. a backup modified at 12:00 comes
        // before one from 09:00, so index 0 is the latest.
        backups.sort((a, b) -> b.getLastModified().compareTo(a.getLastModified()));
        return backups;
    }

    @Override
    public void delete(String remotePath) throws Exception {
        // The SDK throws if nothing exists at remotePath, and that exception reaches the caller.
        client.files().deleteV2(remotePath);
    }

    @Override
    public String getDisplayName() {
        return "Dropbox";
    }

    @Override
    public void createDirectoryIfNotExists(String path) throws Exception {
        // Only CreateFolderErrorException is caught; other DbxExceptions, such as an
        // authentication failure, still propagate.
        try {
            client.files().createFolderV2(path);
        } catch (CreateFolderErrorException e) {
            // Klasör zaten var olabilir
        }
    }
}
