package com.example.autobackupmod;

import static com.example.autobackupmod.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.DropboxStandIn;
import standin.GoogleStandIn;

/** Backup, list, restore and retention on Dropbox, Google Drive and FTP, and their refusals. */
class StoragesTest {
    /**
     * The JSON is left unclosed so callers can append more fields and the closing brace.
     */
    private static final String DRIVE = "{\"storageType\": \"googledrive\", \"googleClientId\": \"client-1\", \"googleClientSecret\": \"s\"";
    /**
     * Set in startServers once the FTP port is known; it ends at the password key, awaiting its
     * value and the closing brace.
     */
    private static String ftp;

    @BeforeAll
    static void startServers() throws Exception {
        // Earlier contents are removed so the file counts start from nothing.
        for (String folder : List.of("dropbox", "google", "ftp")) delete(Path.of(folder));
        DropboxStandIn.start("token-T", Path.of("dropbox"));
        GoogleStandIn.start(Files.createDirectories(Path.of("google/folder-1")).getParent());
        BaseUser user = new BaseUser();
        user.setName("backup");
        user.setPassword("secret");
        user.setHomeDirectory(Files.createDirectories(Path.of("ftp")).toString());
        // Write permission lets the mod store and remove backups under the user's home.
        user.setAuthorities(List.of(new WritePermission()));
        FtpServerFactory server = new FtpServerFactory();
        server.getUserManager().save(user);
        ListenerFactory listener = new ListenerFactory();
        // Port 0 takes any free port; the real port is read back after start for the settings.
        listener.setPort(0);
        server.addListener("default", listener.createListener());
        server.createServer().start();
        ftp = "{\"storageType\": \"ftp\", \"ftpHost\": \"localhost\", \"ftpPort\": " + server.getListener("default").getPort()
                + ", \"ftpUsername\": \"backup\", \"ftpRemotePath\": \"/backups/mc\", \"maxBackupsToKeep\": 3, \"ftpPassword\": ";
    }

    /** Works with these settings; says not connected with the refused ones. */
    private static void backupListAndRestore(String settings, String folder, String refused) throws Exception {
        configure(settings);
        TestServer.backupListAndRestore();
        // Two backups of both worlds make four archives; three left, matching maxBackupsToKeep 3,
        // shows one was pruned.
        assertEquals(3, Path.of(folder).toFile().list().length);
        configure(refused);
        run("backup status");
        assertEquals("Storage: not connected", OUT.get(0));
    }

    @Test
    void dropbox() throws Exception {
        backupListAndRestore("{\"dropboxToken\": \"token-T\", \"maxBackupsToKeep\": 3}", "dropbox/backup", "{\"dropboxToken\": \"token-X\"}");
    }

    @Test
    void ftp() throws Exception {
        // The FTP user's password is secret, so wrong must be refused.
        backupListAndRestore(ftp + "\"secret\"}", "ftp/backups/mc", ftp + "\"wrong\"}");
    }

    @Test
    void googleDriveAfterSigningIn() throws Exception {
        configure("{\"storageType\": \"googledrive\"}");
        run("backup auth google");
        // Without a client id and secret, sign-in is expected to stop and name the config file.
        await("Set googleClientId and googleClientSecret in .*backup_config.json");
        configure(DRIVE + "}");
        run("backup auth google");
        // The greedy pattern strips everything up to the last space, leaving the code at the end
        // of the prompt.
        String code = await("enter the code ").replaceAll(".* ", "");
        HttpRequest approve = HttpRequest.newBuilder(URI.create("https://oauth2.googleapis.com/device?user_code=" + code)).build();
        // Approving the code must answer 200, after which the waiting sign-in should report
        // success.
        assertEquals(200, HttpClient.newHttpClient().send(approve, HttpResponse.BodyHandlers.discarding()).statusCode());
        await("Google Drive linked");
        String refreshToken = BackupConfig.loadConfig(CONFIG.toFile()).googleRefreshToken;
        // The saved token is expected to start with 1//, like the revoked one later used as the
        // refused setting.
        assertTrue(refreshToken.startsWith("1//"), refreshToken);
        String folder = DRIVE + ", \"googleDriveFolderId\": \"folder-1\", \"maxBackupsToKeep\": 3, \"googleRefreshToken\": ";
        backupListAndRestore(folder + "\"" + refreshToken + "\"}", "google/folder-1", folder + "\"1//revoked\"}");
    }
}
