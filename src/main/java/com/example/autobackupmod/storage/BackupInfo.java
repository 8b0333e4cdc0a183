/*
 * Describes one stored backup as a provider lists it, with fields that never change after
 * construction. Size and date come formatted for chat, and providers sort lists of these by
 * getLastModified.
 */
package com.example.autobackupmod.storage;

import com.example.autobackupmod.BackupMod;

import java.text.SimpleDateFormat;
import java.util.Date;

/** One backup in a storage; the path is what the provider's download and delete take. */
public class BackupInfo {
    private final String name;
    private final String path;
    private final long size;
    private final Date lastModified;

    public BackupInfo(String name, String path, long size, Date lastModified) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.lastModified = lastModified;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public String getFormattedSize() {
        return BackupMod.formatSize(size);
    }

    public String getFormattedDate() {
        // A new SimpleDateFormat on each call, since instances are not thread-safe. It formats in
        // the JVM's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(lastModified);
    }
}
