/*
 * Stores backups on an FTP server through Apache Commons Net. Every public operation goes through
 * session, which connects, logs in, sets passive mode and binary transfers, runs one Work
 * callback, then disconnects. No connection is kept between calls. check turns a false result from
 * the client into an IOException carrying the server's reply. makeFolders creates any missing
 * remote folders before an upload.
 */
package com.example.autobackupmod.storage;

import com.example.autobackupmod.BackupConfig;

import java.io.*;
import java.util.*;

import org.apache.commons.net.ftp.*;

/** Backups on an FTP server, with a connection of its own for each operation. */
public class FtpProvider implements StorageProvider {
    /**
     * Lets a lambda throw IOException, which the standard function types do not allow.
     */
    private interface Work<T> {
        T run(FTPClient ftp) throws IOException;
    }

    private final BackupConfig config;

    public FtpProvider(BackupConfig config) {
        this.config = config;
    }

    private <T> T session(Work<T> work) throws IOException {
        FTPClient ftp = new FTPClient();
        // If connect fails, no session exists and nothing needs disconnecting.
        ftp.connect(config.ftpHost, config.ftpPort);
        try {
            check(ftp.login(config.ftpUsername, config.ftpPassword), ftp, "FTP login as " + config.ftpUsername);
            // Passive mode makes the client open the data connections.
            ftp.enterLocalPassiveMode();
            // Binary type stops ASCII line-ending translation from altering the zips.
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            T result = work.run(ftp);
            // Logout happens only after the work succeeds; the disconnect in finally runs in every
            // case.
            ftp.logout();
            return result;
        } finally {
            ftp.disconnect();
        }
    }

    /**
     * Returns Void null so that a call can serve as a Work lambda's result.
     */
    private static Void check(boolean ok, FTPClient ftp, String what) throws IOException {
        if (!ok) throw new IOException(what + " refused: " + ftp.getReplyString().trim());
        return null;
    }

    @Override
    public void initialize() throws IOException {
        // An empty session checks only connecting and logging in.
        session(ftp -> null);
    }

    @Override
    public boolean testConnection() {
        try {
            initialize();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void upload(File file, String remotePath) throws IOException {
        session(ftp -> {
            // a missing folder is made, as on Dropbox
            makeFolders(ftp, remotePath.substring(0, Math.max(remotePath.lastIndexOf('/'), 0)));
            try (InputStream in = new FileInputStream(file)) {
                return check(ftp.storeFile(remotePath, in), ftp, "Upload of " + remotePath);
            }
        });
    }

    @Override
    public void download(String remotePath, File localFile) throws IOException {
        session(ftp -> {
            try (OutputStream out = new FileOutputStream(localFile)) {
                return check(ftp.retrieveFile(remotePath, out), ftp, "Download of " + remotePath);
            }
        });
    }

    /** Listings give minutes at best, so each time is asked with MDTM, which gives seconds. */
    @Override
    public List<BackupInfo> listBackups(String remotePath) throws IOException {
        return session(ftp -> {
            List<BackupInfo> backups = new ArrayList<>();
            for (FTPFile file : ftp.listFiles(remotePath)) {
                // listFiles gives bare names, so the full path is rebuilt for MDTM and for
                // BackupInfo.
                String path = remotePath + "/" + file.getName();
                if (file.isFile() && path.endsWith(".zip")) {
                    // mdtmCalendar is null when the server gives no usable answer, and then the
                    // listing's timestamp is used.
                    Calendar modified = ftp.mdtmCalendar(path);
                    backups.add(new BackupInfo(file.getName(), path, file.getSize(), (modified != null ? modified : file.getTimestamp()).getTime()));
                }
            }
            // Newest first, as StorageProvider asks.
            backups.sort(Comparator.comparing(BackupInfo::getLastModified).reversed());
            return backups;
        });
    }

    @Override
    public void delete(String remotePath) throws IOException {
        session(ftp -> check(ftp.deleteFile(remotePath), ftp, "Delete of " + remotePath));
    }

    @Override
    public String getDisplayName() {
        return "FTP (" + config.ftpHost + ")";
    }

    @Override
    public void createDirectoryIfNotExists(String path) throws IOException {
        session(ftp -> makeFolders(ftp, path));
    }

    /** Makes each missing folder of the path, then goes back to the login folder. */
    private static Void makeFolders(FTPClient ftp, String path) throws IOException {
        // The login folder is saved so that later relative paths resolve as before.
        String home = ftp.printWorkingDirectory();
        // Absolute paths are built from the root and relative ones from the login folder. With
        // home "/home/u", "a/b" makes "/home/u/a" then "/home/u/a/b", and "/a/b" makes "/a" then
        // "/a/b".
        String folder = path.startsWith("/") ? "" : home;
        for (String part : path.split("/")) {
            folder = part.isEmpty() ? folder : (folder.endsWith("/") ? folder : folder + "/") + part;
            // changeWorkingDirectory serves as the existence test; a folder is made only when
            // entering it fails.
            if (!part.isEmpty() && !ftp.changeWorkingDirectory(folder)) check(ftp.makeDirectory(folder), ftp, "Making " + folder);
        }
        ftp.changeWorkingDirectory(home);
        return null;
    }
}
