/*
 * Looks up message texts by key for server-side output. English is loaded once when the class
 * loads, and setLanguage swaps in another language's map. get falls back from that map to English,
 * then to the key itself, and formats the result with String.format.
 */
package com.example.autobackupmod;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

import net.minecraft.network.chat.Component;

/** Messages of assets/autobackupmod/lang/<language>.json, else of en_us, else the key. */
public class ModTranslations {
    private static final Map<String, String> ENGLISH = load("en_us");
    private static Map<String, String> texts = ENGLISH;
    private static boolean autoMode;

    /** "auto" leaves the language to each player's client: BackupMod.tr then sends translatable components. */
    public static void setLanguage(String language) {
        autoMode = language.equalsIgnoreCase("auto");
        // In auto mode the server's own texts stay English.
        texts = autoMode ? ENGLISH : load(language.toLowerCase());
    }

    public static boolean isAutoMode() {
        return autoMode;
    }

    public static String get(String key, Object... args) {
        String text = texts.getOrDefault(key, ENGLISH.getOrDefault(key, key));
        // Component arguments are turned into their plain text, so %s shows the words and not the
        // object. For example, "%s backups" with 3 gives "3 backups".
        return String.format(text, Arrays.stream(args).map(a -> a instanceof Component c ? c.getString() : a).toArray());
    }

    private static Map<String, String> load(String language) {
        try (InputStream in = ModTranslations.class.getResourceAsStream("/assets/autobackupmod/lang/" + language + ".json")) {
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() { }.getType());
        } catch (Exception e) {
            System.err.println("[AutoBackupMod] No messages for language " + language + ", using en_us");
            // A missing resource makes getResourceAsStream return null, the reader throws, and the
            // empty map makes every lookup fall back to English.
            return Map.of();
        }
    }
}
