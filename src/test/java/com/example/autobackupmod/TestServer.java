package com.example.autobackupmod;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import net.minecraft.commands.CommandSourceStack;
import standin.StandInServer;

/** The mod, started once per test JVM by the stand-in console in target/server. */
final class TestServer {
    static final Path CONFIG = Path.of("config/autobackupmod/backup_config.json");
    static final List<String> OUT = new CopyOnWriteArrayList<>();
    static final String START_LOG;

    static {
        PrintStream stdout = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try {
            for (String folder : List.of("config", "world", "world_nether", "backups", "blocked")) delete(Path.of(folder));
            write("world/level.dat", "original");
            write("world_nether/DIM-1/level.dat", "nether");
            System.setOut(new PrintStream(log, true));
            StandInServer.start(BackupMod.class.getName());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        } finally {
            System.setOut(stdout);
        }
        START_LOG = log.toString();
    }

    /** Writes these settings (the others keep their defaults) and runs /backup reload. */
    static void configure(String json) throws IOException {
        Files.writeString(CONFIG, json);
        run("backup reload");
    }

    /** A line typed at the console; the output so far is dropped. */
    static void run(String line) {
        OUT.clear();
        StandInServer.handle(line, new CommandSourceStack(null, 4, StandInServer.SERVER, OUT::add));
    }

    /** The first line of output that the pattern finds, waited for up to a minute. */
    static String await(String regex) throws InterruptedException {
        for (int tries = 0; tries < 600; tries++, Thread.sleep(100)) {
            for (String line : OUT) if (line.matches("(?s).*" + regex + ".*")) return line;
        }
        throw new AssertionError("No line like '" + regex + "' in " + OUT);
    }

    static void write(String file, String text) throws IOException {
        Files.createDirectories(Path.of(file).getParent());
        Files.writeString(Path.of(file), text);
    }

    static void delete(Path path) throws IOException {
        if (Files.exists(path)) try (Stream<Path> files = Files.walk(path)) {
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
        }
    }

    static String backupNow() throws InterruptedException {
        run("backup now");
        return await("Backup complete!");
    }

    /** With 3 kept: two backups of both worlds leave 3, newest first; the newest of world restores it. */
    static void backupListAndRestore() throws Exception {
        write("world/level.dat", "original");
        backupNow();
        Thread.sleep(1100); // Dropbox and FTP keep times to the second
        backupNow();
        write("world/level.dat", "changed");
        run("backup list");
        await("^3\\. ");
        Thread.sleep(300);
        List<String> items = OUT.stream().filter(line -> line.matches("\\d\\. .*")).toList();
        assertEquals(3, items.size(), "the 3 newest are kept: " + OUT);
        assertTrue(time(items.get(2)) < Math.min(time(items.get(0)), time(items.get(1))), "newest first: " + items);
        String newest = items.stream().filter(line -> line.contains(" world_1")).max(Comparator.comparing(TestServer::time)).get();
        run("backup restore " + newest.charAt(0));
        await("Chosen for restore");
        run("backup confirm");
        await("Restore complete");
        assertEquals("original", Files.readString(Path.of("world/level.dat")));
    }

    private static long time(String listItem) {
        return Long.parseLong(listItem.replaceAll(".*_(\\d+)\\.zip.*", "$1"));
    }
}
