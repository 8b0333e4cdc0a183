/*
 * Posts one embed per event to the configured Discord webhook, with nothing sent while no URL is
 * set. Each public method supplies a title, text and colour, and send posts them as JSON
 * asynchronously through a shared HttpClient. Errors from the answer are logged rather than
 * thrown. Backup successes and failures each have an on/off switch in the config, while restore
 * messages are sent whenever a URL is set.
 */
package com.example.autobackupmod.webhook;

import com.example.autobackupmod.BackupConfig;
import com.google.gson.*;

import java.net.URI;
import java.net.http.*;

/** Tells a Discord webhook of backups and restores, off the calling thread; a failure is only logged. */
public class DiscordWebhook {
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Embed colours are RGB values packed into one integer.
     */
    private static final int GREEN = 0x2ECC71;
    private static final int RED = 0xE74C3C;

    private final BackupConfig config;

    public DiscordWebhook(BackupConfig config) {
        this.config = config;
    }

    public boolean isEnabled() {
        return config.discordWebhookUrl != null && !config.discordWebhookUrl.isBlank();
    }

    public void sendBackupSuccess(String worldName, String size, long durationMs, String storageName) {
        if (config.discordNotifyOnSuccess) {
            send("Backup complete", "World **" + worldName + "** (" + size + ") was saved to " + storageName + " in " + durationMs + " ms.", GREEN);
        }
    }

    public void sendBackupFailure(String worldName, String error) {
        if (config.discordNotifyOnFailure) send("Backup failed", "World **" + worldName + "** was not backed up: " + error, RED);
    }

    public void sendRestoreStarted(String backupName) {
        // Blue, with no config switch, as for the other restore messages.
        send("Restore started", "Restoring **" + backupName + "**.", 0x3498DB);
    }

    public void sendRestoreCompleted(String backupName) {
        send("Restore complete", "**" + backupName + "** was restored.", GREEN);
    }

    public void sendRestoreFailed(String backupName, String error) {
        send("Restore failed", "**" + backupName + "** was not restored: " + error, RED);
    }

    private void send(String title, String description, int color) {
        if (!isEnabled()) return;
        JsonObject embed = new JsonObject();
        embed.addProperty("title", title);
        embed.addProperty("description", description);
        embed.addProperty("color", color);
        JsonObject message = new JsonObject();
        // The username replaces the name the webhook would otherwise show.
        message.addProperty("username", config.discordBotName);
        message.add("embeds", new JsonArray());
        message.getAsJsonArray("embeds").add(embed);
        try {
            // sendAsync returns at once, and the callback runs later on the client's threads.
            HTTP.sendAsync(HttpRequest.newBuilder(URI.create(config.discordWebhookUrl)).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(message.toString())).build(), HttpResponse.BodyHandlers.ofString())
                    .whenComplete((response, error) -> {
                        // Any status of 300 or above, and any transport error, is logged with the
                        // answer body or the exception.
                        if (error != null || response.statusCode() >= 300) {
                            System.err.println("[AutoBackupMod] Discord webhook failed: " + (error != null ? error : response.body()));
                        }
                    });
        } catch (IllegalArgumentException e) {
            // A malformed URL, or one without an http or https scheme, is refused here with
            // IllegalArgumentException before anything is sent.
            System.err.println("[AutoBackupMod] Discord webhook URL is not valid: " + e.getMessage());
        }
    }
}
