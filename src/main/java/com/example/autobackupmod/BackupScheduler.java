/*
 * Drives the backup task from one daemon thread. That thread handles a fixed-rate run every
 * configured interval, one self-rescheduling run for each daily HH:mm time, and a run when the
 * online-player count falls to zero. onServerStopping instead runs the task on the caller's
 * thread. start must be called once after construction. stop shuts the executor down, and the
 * policy set in the constructor drops runs still queued. getNextScheduledTime combines the
 * interval future and the parsed daily times to report the earliest next run.
 */
package com.example.autobackupmod;

import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/** Runs the backup task every interval, at the daily times, when the last player leaves and when the server stops. */
public class BackupScheduler {
    private final BackupConfig config;
    private final Runnable backupTask;
    /**
     * One thread, so runs started from this executor never overlap one another. The thread is a
     * daemon, so it does not keep the JVM alive.
     */
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, task -> {
        Thread thread = new Thread(task, "AutoBackup-Scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final List<LocalTime> dailyTimes = new ArrayList<>();
    private final AtomicInteger onlinePlayers = new AtomicInteger();
    private ScheduledFuture<?> intervalRun;

    public BackupScheduler(BackupConfig config, Runnable backupTask) {
        this.config = config;
        this.backupTask = backupTask;
        // so that stop() drops the next daily runs too
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    public void start() {
        long minutes = config.getBackupIntervalMinutes();
        // The first run comes one full interval after start: with 30, the runs fall at 30, 60, 90
        // minutes. A zero or negative interval makes scheduleAtFixedRate throw
        // IllegalArgumentException.
        if (config.isAutoBackupEnabled()) intervalRun = executor.scheduleAtFixedRate(backupTask, minutes, minutes, TimeUnit.MINUTES);
        for (String time : config.scheduledTimes) {
            try {
                // trim accepts " 03:00", but the pattern needs a two-digit hour, so "3:00" is
                // skipped.
                LocalTime daily = LocalTime.parse(time.trim(), DateTimeFormatter.ofPattern("HH:mm"));
                dailyTimes.add(daily);
                scheduleDaily(daily, ZonedDateTime.now());
            } catch (DateTimeParseException e) {
                System.err.println("[AutoBackupMod] Skipping scheduled time '" + time + "': not HH:mm");
            }
        }
    }

    private void scheduleDaily(LocalTime time, ZonedDateTime after) {
        // The delay is measured from now to the next occurrence of the time after the given
        // moment, converted to milliseconds.
        executor.schedule(() -> {
            try {
                backupTask.run();
            } finally {
                // from a minute on, so that a run fired early is not repeated
                scheduleDaily(time, ZonedDateTime.now().plusMinutes(1));
            }
        }, Duration.between(ZonedDateTime.now(), nextRun(time, after)).toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Example for 03:00: after 14:10 gives 03:00 the next day, and after 02:00 gives 03:00 the
     * same day. An exact match also moves to the next day, since isAfter is strict.
     */
    private static ZonedDateTime nextRun(LocalTime time, ZonedDateTime after) {
        ZonedDateTime today = after.with(time);
        return today.isAfter(after) ? today : today.plusDays(1);
    }

    public void stop() {
        executor.shutdown();
    }

    public void onPlayerJoin() {
        onlinePlayers.incrementAndGet();
    }

    public void onPlayerLeave() {
        // updateAndGet floors the count at zero, so an extra leave cannot make it negative. The
        // backup starts only when the count lands on zero, and it is queued on the executor rather
        // than run on the event's thread.
        if (onlinePlayers.updateAndGet(n -> Math.max(0, n - 1)) == 0 && config.backupOnLastPlayerLeave) executor.execute(backupTask);
    }

    /** Runs on the calling thread, so that the backup ends before the server does. */
    public void onServerStopping() {
        if (config.backupOnServerStop) backupTask.run();
    }

    public String getNextScheduledTime() {
        ZonedDateTime now = ZonedDateTime.now();
        // getDelay gives the time left until the next fixed-rate run.
        Stream<ZonedDateTime> interval = intervalRun == null ? Stream.empty()
                : Stream.of(now.plusNanos(intervalRun.getDelay(TimeUnit.NANOSECONDS)));
        // The earliest of the interval run and the daily times is shown. With neither, the
        // translated "disabled" text is shown instead.
        return Stream.concat(interval, dailyTimes.stream().map(time -> nextRun(time, now))).min(Comparator.naturalOrder())
                .map(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")::format).orElse(ModTranslations.get("autobackupmod.status.disabled"));
    }
}
