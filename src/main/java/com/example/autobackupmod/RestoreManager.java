/*
 * Keeps one restore choice between the command that picks a backup and the one that confirms it,
 * then carries the restore out. It downloads the zip next to the worlds, deletes the world folder,
 * unpacks the zip into it and removes the zip. The pending fields are volatile, so a choice made
 * on one thread is seen on another. listBackups reads the configured storage's folder.
 */
package com.example.autobackupmod;

import com.example.autobackupmod.storage.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;
import java.util.zip.*;

/** Lists the storage's backups and restores the chosen one once it is confirmed. */
public class RestoreManager {
    private final StorageProvider storage;
    private final BackupConfig config;
    private volatile String pendingPath;
    private volatile String pendingName;

    public RestoreManager(StorageProvider storage, BackupConfig config) {
        this.storage = storage;
        this.config = config;
    }

    public List<BackupInfo> listBackups() throws Exception {
        return storage.listBackups(config.getBackupFolder());
    }

    public void setPendingRestore(String path, String name) {
        // The name is written before the path, so once hasPendingRestore sees a path, the name is
        // set too.
        pendingName = name;
        pendingPath = path;
    }

    public boolean hasPendingRestore() {
        return pendingPath != null;
    }

    public String getPendingRestoreName() {
        return pendingName;
    }

    public void cancelPendingRestore() {
        pendingPath = null;
        pendingName = null;
    }

    /** Replaces the world folder with the pending backup, which BackupMod named <world>_<millis>.zip. */
    public void executeRestore(File serverDir) throws Exception {
        if (pendingPath == null) throw new IllegalStateException("No restore is pending");
        String name = pendingName;
        // The world folder is the name up to its last underscore: "world_nether_123.zip" gives
        // "world_nether". A name with no underscore makes substring throw.
        Path world = new File(serverDir, name.substring(0, name.lastIndexOf('_'))).toPath();
        // Example: the temporary download for "world_123.zip" is "restore_world_123.zip" in the
        // server folder.
        File zip = new File(serverDir, "restore_" + name);
        try {
            storage.download(pendingPath, zip);
            if (Files.exists(world)) {
                try (Stream<Path> files = Files.walk(world)) {
                    // Reverse order deletes children before their parent folders. Each delete's
                    // result is ignored.
                    files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            }
            try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
                for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                    Path target = world.resolve(entry.getName());
                    // Parent folders are made for each entry, since a zip need not hold entries
                    // for its folders.
                    Files.createDirectories(target.getParent());
                    // Without a replace option, copy throws if the target already exists.
                    Files.copy(in, target);
                }
            }
        } finally {
            // The downloaded zip is removed whether the restore succeeds or fails.
            Files.deleteIfExists(zip.toPath());
        }
        // The choice is cleared only on success, so after a failure it stays pending.
        cancelPendingRestore();
    }
}
