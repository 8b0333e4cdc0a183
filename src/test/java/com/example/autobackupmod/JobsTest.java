/*
 * Runs the mod through TestServer's helpers on local storage with at most three backups kept. It
 * checks status and help output, backup, list, restore and retention, the leave, stop and interval
 * triggers, the settings screen, operator-only access, Discord posts and the message languages.
 */
package com.example.autobackupmod;

import static com.example.autobackupmod.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppingEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.DiscordStandIn;
import standin.StandInServer;

/** The jobs on local storage, the settings screen, Discord and the languages, through the console. */
class JobsTest {
    /**
     * The closing brace is left off, so each test can append more fields before adding "}".
     */
    private static final String LOCAL = "{\"storageType\": \"local\", \"maxBackupsToKeep\": 3";

    @BeforeEach
    void localStorage() throws Exception {
        // Every test starts with no backups folder and the local settings.
        delete(Path.of("backups"));
        configure(LOCAL + "}");
    }

    @Test
    void firstStartSaysNoStorageAndStatusAndHelpTell() {
        assertTrue(START_LOG.contains("No storage configured in: " + CONFIG.toAbsolutePath()), START_LOG);
        run("backup status");
        assertEquals(List.of("Storage type: Local (./backups)", "Auto backup: enabled", "Interval: 30 minutes"), OUT.subList(1, 4));
        assertTrue(OUT.get(4).matches("Next backup: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"), OUT.toString());
        run("backup help");
        for (String command : List.of("now", "status", "reload", "list", "restore <number>", "confirm", "cancel", "auth google", "help")) {
            assertTrue(OUT.stream().anyMatch(line -> line.startsWith("/backup " + command + " - ")), command);
        }
    }

    @Test
    void backupListRestoreAndRetention() throws Exception {
        String done = backupNow();
        assertTrue(OUT.stream().anyMatch(line -> line.matches("\u00a7a\\[AutoBackupMod] Backed up 'world' \\(\\d+ B\\)")), OUT.toString());
        assertTrue(done.startsWith("\u00a7a[AutoBackupMod] \u2705 Backup complete! 2 worlds backed up in "), done);
        delete(Path.of("backups"));
        backupListAndRestore();
        // After the list-and-restore steps, the count of three files matches maxBackupsToKeep in
        // LOCAL.
        assertEquals(3, count());
        // A link to a file that does not exist; with it in place, the backup is expected to report
        // 1 world instead of 2.
        Files.createSymbolicLink(Path.of("world/r.mca"), Path.of("gone"));
        done = backupNow();
        Files.delete(Path.of("world/r.mca"));
        assertTrue(done.contains(" 1 worlds "), done);
    }

    @Test
    void restoreChoicesAndRefusals() throws Exception {
        backupNow();
        write("world/level.dat", "changed");
        run("backup restore 1");
        await("Chosen for restore");
        run("backup cancel");
        assertEquals("changed", Files.readString(Path.of("world/level.dat")));
        run("backup restore 99");
        await("No backup has that number");
        // Each refusal is expected as the only output line. The "restore 0" text comes from the
        // number argument's minimum of 1.
        for (String[] refusal : new String[][] {{"restore 0", "Integer must not be less than 1, found 0"}, {"cancel", "No restore to cancel."},
                {"confirm", "No restore to confirm. Choose one with /backup restore <number>."},
                {"auth google", "/backup auth google is only for Google Drive storage."}}) {
            run("backup " + refusal[0]);
            assertEquals(List.of(refusal[1]), OUT);
        }
        configure(LOCAL + ", \"localBackupPath\": \"./missing\"}");
        run("backup list");
        // A missing folder makes Files.list throw with the path as its message, which is shown
        // after "Error: ".
        assertEquals("\u00a7c[AutoBackupMod] Error: ./missing", await("Error"));
    }

    @Test
    void lastPlayerLeavingServerStopAndIntervalMakeBackups() throws Exception {
        // maxBackupsToKeep is raised to 10 so that retention does not remove files while they are
        // counted.
        configure(LOCAL + ", \"backupOnLastPlayerLeave\": true, \"maxBackupsToKeep\": 10}");
        run("join alex");
        run("leave alex");
        // Leaving brings the online count from 1 to 0, which queues a backup on the scheduler's
        // thread; hence the wait.
        awaitCount(2);
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
        // No waiting is needed, because the stopping handler runs the backup on the posting
        // thread.
        assertEquals(4, count(), "the stop's backup ends before the server does");
        delete(Path.of("backups"));
        configure(LOCAL + ", \"backupIntervalMinutes\": 1}");
        // With a 1-minute interval, the first run comes after 60 s, inside awaitCount's 80 s
        // limit.
        awaitCount(2);
    }

    @Test
    void settingsScreenWritesTheConfigFile() throws Exception {
        run("config");
        // The settings screen arrives as one multi-line string.
        assertTrue(OUT.get(0).contains("\n  Backup Interval (minutes) = 30\n"), OUT.get(0));
        run("config set Backup Interval (minutes) = 0");
        // 0 is refused, because the accepted range is 1 to 1440.
        assertEquals(List.of("Backup Interval (minutes) must be between 1 and 1440"), OUT);
        run("config set Backup Interval (minutes) = 15");
        run("config save");
        assertEquals(15, BackupConfig.loadConfig(CONFIG.toFile()).backupIntervalMinutes);
    }

    @Test
    void onlyOperatorsHaveTheCommand() {
        List<String> said = new ArrayList<>();
        StandInServer.handle("backup status", new CommandSourceStack(new Entity(), 0, StandInServer.SERVER, said::add));
        StandInServer.handle("backup status", new CommandSourceStack(new Entity(), 2, StandInServer.SERVER, said::add));
        // Permission level 0 does not see the command at all, while level 2 gets the status.
        assertTrue(said.get(0).startsWith("Unknown or incomplete command") && said.get(1).equals("Storage: connected"), said.toString());
    }

    @Test
    void discordHearsWhatItsSwitchesAllow() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        String discord = LOCAL + ", \"discordBotName\": \"Bot\", \"discordWebhookUrl\": \"http://127.0.0.1:"
                + DiscordStandIn.start(0, got::add).getAddress().getPort() + "/\"";
        configure(discord + "}");
        run("backup status");
        assertTrue(OUT.contains("Discord: connected"), OUT.toString());
        backupNow();
        run("backup restore 1");
        await("Chosen for restore");
        run("backup confirm");
        await("Restore complete");
        // From here on, successes are not posted, so only the failures of the blocked backup add
        // posts.
        configure(discord + ", \"discordNotifyOnSuccess\": false}");
        backupNow();
        // A plain file where the backup folder should be makes the folder step fail.
        write("./blocked", "a file where the backup folder should be");
        configure(discord + ", \"discordNotifyOnSuccess\": false, \"localBackupPath\": \"./blocked\"}");
        run("backup now");
        await("Failed to backup 'world_nether'");
        configure(LOCAL + "}");
        run("backup status");
        assertTrue(OUT.contains("Discord: none"), OUT.toString());
        backupNow();
        // Posts are sent asynchronously, so the test waits before counting them.
        Thread.sleep(1000);
        assertEquals(6, got.size(), got.toString());
        // Order expected: the first backups' successes, the restore's start and end, then the
        // failures naming "blocked".
        assertTrue(got.toString().matches("\\[.*\\{\"username\":\"Bot\",\"embeds\":\\[\\{\"title\":\"Backup complete\",\"description\":\"World \\*\\*world\\*\\* "
                + "\\(\\d+ B\\) was saved to Local \\(./backups\\) in \\d+ ms.*Restore started.*Restore complete.*Backup failed.*blocked.*"), got.toString());
    }

    @Test
    void theConfiguredLanguageSpeaks() throws Exception {
        // fr_fr has its own texts, xx_xx has no file and falls back to English, and auto shows the
        // bare key.
        for (String[] language : new String[][] {{"fr_fr", "Aucune restauration à annuler."}, {"xx_xx", "No restore to cancel."},
                {"auto", "autobackupmod.error.no_restore_to_cancel"}}) {
            configure(LOCAL + ", \"language\": \"" + language[0] + "\"}");
            run("backup cancel");
            assertEquals(List.of(language[1]), OUT);
        }
        run("backup status");
        // In auto mode the line is expected as the key followed by its argument's key in brackets.
        assertTrue(OUT.contains("autobackupmod.status.autobackup[autobackupmod.status.enabled]"), OUT.toString());
    }

    @Test
    void everyLanguageHasTheKeysOfEnglish() {
        Map<?, ?> english = messages("en_us");
        for (String language : List.of("ar_sa", "fr_fr", "zh_cn", "de_de")) {
            Map<?, ?> translated = messages(language);
            assertEquals(english.keySet(), translated.keySet(), language);
            // Placeholder counts must match: "a %s b %s" splits into 3 pieces. The -1 limit keeps
            // trailing empty pieces, so "x %s" gives 2, not 1.
            english.forEach((key, text) -> assertEquals(text.toString().split("%s", -1).length, translated.get(key).toString().split("%s", -1).length, language + key));
        }
    }

    private static Map<?, ?> messages(String language) {
        return new Gson().fromJson(new InputStreamReader(JobsTest.class.getResourceAsStream("/assets/autobackupmod/lang/" + language + ".json")), Map.class);
    }

    private static void awaitCount(int backups) throws InterruptedException {
        // At most 800 tries of 100 ms, so the wait is 80 s in all.
        for (int tries = 0; tries < 800 && count() < backups; tries++) Thread.sleep(100);
        assertEquals(backups, count());
    }

    private static int count() {
        String[] files = new File("backups").list();
        // list returns null when the folder does not exist, which counts as zero files.
        return files == null ? 0 : files.length;
    }
}
