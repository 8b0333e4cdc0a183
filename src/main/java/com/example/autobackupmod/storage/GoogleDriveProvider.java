/*
 * Stores backups in one Google Drive folder through the Drive REST API, using Java's HttpClient
 * and OAuth tokens from Google's token endpoint. startDeviceAuthFlow gets a refresh token once and
 * saves it to the config. initialize trades that refresh token for a short-lived access token.
 * drive builds each API request with the access token, renewing it first when it has expired. post
 * and send handle form-encoded requests and JSON answers, and check turns an error answer into an
 * IOException. Drive names files by id, so listBackups returns ids as the paths that download and
 * delete take.
 */
package com.example.autobackupmod.storage;

import com.example.autobackupmod.*;
import com.google.gson.*;

import java.io.*;
import java.net.*;
import java.net.http.*;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.*;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** Backups in a Google Drive folder, named by its id; the account is linked by /backup auth google. */
public class GoogleDriveProvider implements StorageProvider {
    /**
     * One client shared by all instances and by the sign-in thread.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private final BackupConfig config;
    /**
     * accessToken and accessTokenExpiry are read and written only inside the synchronized
     * initialize and drive methods.
     */
    private String accessToken;
    private long accessTokenExpiry;

    public GoogleDriveProvider(BackupConfig config) {
        this.config = config;
    }

    /** Google's device sign-in, in a thread of its own; it saves the refresh token in the config. */
    public static void startDeviceAuthFlow(BackupConfig config, Consumer<Component> feedback, File configFile) {
        Consumer<String> say = text -> feedback.accept(Component.m_237113_(text));
        new Thread(() -> {
            try {
                // Without a client id, the flow stops after pointing the player to the config
                // file.
                if (config.googleClientId == null || config.googleClientId.isBlank()) {
                    say.accept(ModTranslations.get("autobackupmod.auth.no_client_id", configFile.getAbsolutePath()));
                    return;
                }
                // The first answer carries the device code, the code the user types, where to type
                // it, the polling interval and the code's lifetime.
                JsonObject code = check(post("/device/code", "client_id", config.googleClientId, "scope", "https://www.googleapis.com/auth/drive.file"));
                say.accept(ModTranslations.get("autobackupmod.auth.code", code.get("verification_url").getAsString(), code.get("user_code").getAsString()));
                long interval = code.get("interval").getAsLong();
                // The lifetime is in seconds: an expires_in of 1800 makes the deadline 1,800,000
                // ms from now.
                long deadline = System.currentTimeMillis() + code.get("expires_in").getAsLong() * 1000;
                while (true) {
                    // Sleeping before each poll puts the first poll one interval after the code is
                    // shown.
                    Thread.sleep(interval * 1000);
                    if (System.currentTimeMillis() > deadline) throw new IOException("the code has expired");
                    JsonObject token = post("/token", "client_id", config.googleClientId, "client_secret", config.googleClientSecret,
                            "device_code", code.get("device_code").getAsString(), "grant_type", "urn:ietf:params:oauth:grant-type:device_code");
                    // The error field is read here without check, since "pending" and "slow down"
                    // answers are expected while the user signs in.
                    String error = token.has("error") ? token.get("error").getAsString() : "";
                    // The device flow asks for five more seconds between polls after slow_down, so
                    // an interval of 5 becomes 10.
                    if (error.equals("slow_down")) interval += 5;
                    if (error.equals("authorization_pending") || error.equals("slow_down")) continue;
                    // Any other error goes through check and throws; otherwise the refresh token
                    // is saved straight into the config file.
                    config.googleRefreshToken = check(token).get("refresh_token").getAsString();
                    config.saveConfig(configFile);
                    say.accept(ModTranslations.get("autobackupmod.auth.success"));
                    return;
                }
            } catch (Exception e) {
                // Every failure, including an expired code, reaches the player as the auth.failed
                // message.
                say.accept(ModTranslations.get("autobackupmod.auth.failed", e.getMessage()));
            }
        }, "AutoBackup-GoogleAuth").start();
    }

    private static JsonObject post(String path, String... form) throws IOException, InterruptedException {
        StringBuilder body = new StringBuilder();
        // The arguments alternate key and value, and only values are URL-encoded. ("a", "x y",
        // "b", "1") gives "&a=x+y&b=1", and substring(1) drops the leading "&".
        for (int i = 0; i < form.length; i += 2) body.append('&').append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        return send(HttpRequest.newBuilder(URI.create("https://oauth2.googleapis.com" + path))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(BodyPublishers.ofString(body.substring(1))).build());
    }

    /** The JSON answer, an error or not. */
    private static JsonObject send(HttpRequest request) throws IOException, InterruptedException {
        String body = HTTP.send(request, BodyHandlers.ofString()).body();
        // The HTTP status is not looked at. An empty answer becomes an empty object, which check
        // lets through.
        return body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    private static JsonObject check(JsonObject answer) throws IOException {
        if (!answer.has("error")) return answer;
        JsonElement error = answer.get("error");
        // Drive API errors are objects with a message, and token-endpoint errors are strings,
        // sometimes with a description. {"error":"invalid_grant","error_description":"Bad
        // Request"} gives "Google refused: invalid_grant: Bad Request".
        String message = error.isJsonObject() ? error.getAsJsonObject().get("message").getAsString() : error.getAsString();
        if (answer.has("error_description")) message += ": " + answer.get("error_description").getAsString();
        throw new IOException("Google refused: " + message);
    }

    /** Trades the refresh token for an access token. */
    @Override
    public synchronized void initialize() throws Exception {
        JsonObject token = check(post("/token", "client_id", config.googleClientId, "client_secret", config.googleClientSecret,
                "refresh_token", config.googleRefreshToken, "grant_type", "refresh_token"));
        accessToken = token.get("access_token").getAsString();
        // The token counts as expired a minute early: an expires_in of 3599 means a renewal after
        // 3539 seconds.
        accessTokenExpiry = System.currentTimeMillis() + (token.get("expires_in").getAsLong() - 60) * 1000;
    }

    /** A Drive request, with an access token renewed when it has expired. */
    private synchronized HttpRequest.Builder drive(String path) throws Exception {
        // accessTokenExpiry starts at 0, so the first request always calls initialize.
        if (System.currentTimeMillis() >= accessTokenExpiry) initialize();
        return HttpRequest.newBuilder(URI.create("https://www.googleapis.com" + path)).header("Authorization", "Bearer " + accessToken);
    }

    @Override
    public boolean testConnection() {
        try {
            // check is needed because send does not treat an error status as a failure.
            check(send(drive("/drive/v3/about?fields=user").build()));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** remotePath: the folder id, a slash, the file name. The file is streamed. */
    @Override
    public void upload(File file, String remotePath) throws Exception {
        int slash = remotePath.lastIndexOf('/');
        // The body uses the boundary with its leading "--", and the header gets it without:
        // nanoTime 42 gives "autobackupmod42" in the header and "--autobackupmod42" in the body.
        String boundary = "--autobackupmod" + System.nanoTime();
        // JsonPrimitive quotes and escapes both parts. "FOLDER/world_1.zip" gives parent "FOLDER"
        // and name "world_1.zip", while a path with no slash makes substring(0, -1) throw.
        String metadata = "{\"name\": " + new JsonPrimitive(remotePath.substring(slash + 1)) + ", \"parents\": [" + new JsonPrimitive(remotePath.substring(0, slash)) + "]}";
        // The multipart/related body holds a JSON metadata part, then the zip streamed from disk
        // by ofFile, then the closing boundary ending in "--".
        check(send(drive("/upload/drive/v3/files?uploadType=multipart").header("Content-Type", "multipart/related; boundary=" + boundary.substring(2))
                .POST(BodyPublishers.concat(BodyPublishers.ofString(boundary + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n" + metadata
                                + "\r\n" + boundary + "\r\nContent-Type: application/zip\r\n\r\n"),
                        BodyPublishers.ofFile(file.toPath()), BodyPublishers.ofString("\r\n" + boundary + "--\r\n"))).build()));
    }

    @Override
    public void download(String fileId, File localFile) throws Exception {
        // The status is checked only after the body has been written to localFile.
        int status = HTTP.send(drive("/drive/v3/files/" + fileId + "?alt=media").build(), BodyHandlers.ofFile(localFile.toPath())).statusCode();
        if (status != 200) throw new IOException("Google Drive download of " + fileId + ": HTTP " + status);
    }

    /** The folder's zip files, from all pages; a backup's path is its file id. */
    @Override
    public List<BackupInfo> listBackups(String folderId) throws Exception {
        List<BackupInfo> backups = new ArrayList<>();
        // q keeps the folder's children that are not in the trash. fields trims each answer to
        // what BackupInfo needs, plus the next page token.
        String query = "/drive/v3/files?fields=nextPageToken,files(id,name,size,modifiedTime)&q="
                + URLEncoder.encode("'" + folderId + "' in parents and trashed = false", StandardCharsets.UTF_8);
        // The first request uses the query as it is. Later ones append "&pageToken=…", and a
        // missing token sets null, which ends the loop.
        for (String page = ""; page != null; ) {
            JsonObject answer = check(send(drive(query + page).build()));
            for (JsonElement element : answer.getAsJsonArray("files")) {
                JsonObject file = element.getAsJsonObject();
                String name = file.get("name").getAsString();
                if (name.endsWith(".zip")) {
                    // Drive sends size as a JSON string, which getAsLong parses. The stored path
                    // is the file id.
                    backups.add(new BackupInfo(name, file.get("id").getAsString(), file.get("size").getAsLong(),
                            Date.from(Instant.parse(file.get("modifiedTime").getAsString()))));
                }
            }
            page = answer.has("nextPageToken") ? "&pageToken=" + URLEncoder.encode(answer.get("nextPageToken").getAsString(), StandardCharsets.UTF_8) : null;
        }
        // Sorted once all pages are in, newest first.
        backups.sort(Comparator.comparing(BackupInfo::getLastModified).reversed());
        return backups;
    }

    @Override
    public void delete(String fileId) throws Exception {
        // check runs even though a successful delete answers with no body, which becomes an empty
        // object and passes.
        check(send(drive("/drive/v3/files/" + fileId).DELETE().build()));
    }

    @Override
    public String getDisplayName() {
        return "Google Drive";
    }

    /** A Drive folder is named by its id and can't be made from it: this checks that it exists. */
    @Override
    public void createDirectoryIfNotExists(String folderId) throws Exception {
        // A missing folder id answers with an error object, which check turns into an IOException.
        check(send(drive("/drive/v3/files/" + folderId + "?fields=id").build()));
    }
}
