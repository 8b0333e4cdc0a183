/*
 * Checks the scheduling and config rules directly, without a server. It covers how the next run is
 * picked from the interval and the daily times, and which player and stop events make a backup
 * happen, counted through a callback. It also covers how loadConfig and isStorageConfigured treat
 * a missing or broken file and placeholder values.
 */
package com.example.autobackupmod;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.*;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on: when the scheduler runs, and what the config holds. */
class RulesTest {
    private final BackupConfig config = new BackupConfig();
    private final AtomicInteger runs = new AtomicInteger();
    /**
     * The job handed to the scheduler bumps runs, so runs counts each backup the scheduler
     * triggers.
     */
    private final BackupScheduler scheduler = new BackupScheduler(config, runs::incrementAndGet);

    @Test
    void nextRunIsTheSoonerOfIntervalAndDailyTimes() {
        // Ninety minutes ahead comes well before the 600-minute interval, so the daily time should
        // win. "25:99" is no valid time, and the assertion expects it to be passed over.
        ZonedDateTime daily = ZonedDateTime.now().plusMinutes(90);
        config.backupIntervalMinutes = 600;
        config.scheduledTimes = new String[] {"25:99", daily.format(DateTimeFormatter.ofPattern("HH:mm"))};
        scheduler.start();
        assertEquals(daily.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")), scheduler.getNextScheduledTime());
        scheduler.stop();
        config.autoBackupEnabled = false;
        // With auto backup off, the next time reads "disabled", even for a scheduler with a null
        // job.
        assertEquals("disabled", new BackupScheduler(config, null).getNextScheduledTime());
    }

    @Test
    void onlyTheLastPlayerLeavingAndTheStopRunWhatTheirSwitchesAllow() throws Exception {
        config.backupOnLastPlayerLeave = true;
        scheduler.onPlayerJoin();
        scheduler.onPlayerJoin();
        scheduler.onPlayerLeave();
        // The sleeps give a backup started on another thread time to be counted before runs is
        // read.
        Thread.sleep(300);
        assertEquals(0, runs.get(), "a player is still online");
        // This leave empties the server while its switch is on, which gives the one run expected.
        scheduler.onPlayerLeave();
        Thread.sleep(300);
        config.backupOnLastPlayerLeave = false;
        config.backupOnServerStop = false;
        scheduler.onPlayerJoin();
        // With both switches off, neither this last leave nor the stop adds a run, so the count
        // stays at 1.
        scheduler.onPlayerLeave();
        scheduler.onServerStopping();
        Thread.sleep(300);
        assertEquals(1, runs.get());
    }

    @Test
    void theConfigFileAndItsPlaceholders(@TempDir Path folder) throws Exception {
        File file = folder.resolve("config/backup_config.json").toFile();
        assertFalse(BackupConfig.loadConfig(file).isStorageConfigured(), "the defaults, with the Dropbox placeholder");
        assertTrue(Files.readString(file.toPath()).contains("\"backupIntervalMinutes\": 30"), "and is written");
        // A truncated JSON file still loads, and storageType falls back to its default.
        Files.writeString(file.toPath(), "{\"storageType\": ");
        assertEquals("dropbox", BackupConfig.loadConfig(file).storageType);
        config.dropboxToken = "token";
        assertTrue(config.isStorageConfigured());
        // The mixed-case "GoogleDrive" is expected to count as Drive, which needs both a refresh
        // token and a set folder id.
        config.storageType = "GoogleDrive";
        config.googleRefreshToken = "refresh";
        assertFalse(config.isStorageConfigured(), "the Drive folder placeholder");
        config.googleDriveFolderId = "folder";
        assertTrue(config.isStorageConfigured());
        // An unknown type is expected to be unconfigured even though tokens are set.
        config.storageType = "s3";
        assertFalse(config.isStorageConfigured());
    }
}
