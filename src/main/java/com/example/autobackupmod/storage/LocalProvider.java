/*
 * Keeps backups as plain files in a folder on this machine, with java.nio.file doing the work.
 * Remote paths are ordinary file paths. There is no connection, so initialize does nothing and
 * testConnection only checks that the configured folder exists.
 */
package com.example.autobackupmod.storage;

import com.example.autobackupmod.BackupConfig;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

/** Backups in a folder of this machine, made when missing. */
public class LocalProvider implements StorageProvider {
    private final BackupConfig config;

    public LocalProvider(BackupConfig config) {
        this.config = config;
    }

    @Override
    public void initialize() {
    }

    @Override
    public boolean testConnection() {
        return Files.isDirectory(Path.of(config.localBackupPath));
    }

    @Override
    public void upload(File file, String remotePath) throws IOException {
        // getAbsoluteFile gives a bare file name the working directory as its parent instead of
        // null.
        createDirectoryIfNotExists(new File(remotePath).getAbsoluteFile().getParent());
        // A backup with the same name is overwritten.
        Files.copy(file.toPath(), Path.of(remotePath), StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void download(String remotePath, File localFile) throws IOException {
        Files.copy(Path.of(remotePath), localFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public List<BackupInfo> listBackups(String remotePath) throws IOException {
        // Files.list is not recursive, and the try closes the stream. A missing folder throws
        // NoSuchFileException, whose message is the path.
        try (Stream<Path> files = Files.list(Path.of(remotePath))) {
            return files.map(Path::toFile).filter(file -> file.isFile() && file.getName().endsWith(".zip"))
                    .map(file -> new BackupInfo(file.getName(), file.getPath(), file.length(), new Date(file.lastModified())))
                    .sorted(Comparator.comparing(BackupInfo::getLastModified).reversed()).toList();
        }
    }

    @Override
    public void delete(String remotePath) throws IOException {
        // Throws if the file is already gone.
        Files.delete(Path.of(remotePath));
    }

    @Override
    public String getDisplayName() {
        return "Local (" + config.localBackupPath + ")";
    }

    @Override
    public void createDirectoryIfNotExists(String path) throws IOException {
        // Does nothing when the folder exists, and throws FileAlreadyExistsException when a plain
        // file holds that path.
        Files.createDirectories(Path.of(path));
    }
}
