package me.shedaniel.clothconfig2.api;

import java.util.*;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Stand-in for Cloth Config's screen builder; its screen is edited by entry name and saved. */
public class ConfigBuilder {
    private final Map<String, ConfigCategory> categories = new LinkedHashMap<>();
    private Component title;
    private Runnable savingRunnable;

    public static ConfigBuilder create() { return new ConfigBuilder(); }

    /** The stand-in host has no screen to go back to. */
    public ConfigBuilder setParentScreen(Screen parent) { return this; }

    public ConfigBuilder setTitle(Component title) {
        this.title = title;
        return this;
    }

    public ConfigBuilder setSavingRunnable(Runnable savingRunnable) {
        this.savingRunnable = savingRunnable;
        return this;
    }

    public ConfigEntryBuilder entryBuilder() { return new ConfigEntryBuilder(); }

    public ConfigCategory getOrCreateCategory(Component name) { return categories.computeIfAbsent(name.getString(), key -> new ConfigCategory(name)); }

    /**
     * Cloth Config builds an interactive settings screen; this stub returns a SettingsScreen that
     * tests edit by entry name and save by calling save().
     */
    public Screen build() { return new SettingsScreen(); }

    public class SettingsScreen extends Screen {
        public ConfigEntryBuilder.Field<?> entry(String name) {
            return categories.values().stream().flatMap(c -> c.entries.stream()).filter(e -> e.name.getString().equals(name))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("No entry " + name));
        }

        /** The Save button: each entry hands its value to its consumer, then the saving runnable runs. */
        public void save() {
            categories.values().forEach(c -> c.entries.forEach(ConfigEntryBuilder.Field::save));
            savingRunnable.run();
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(title.getString());
            for (ConfigCategory category : categories.values()) {
                text.append("\n[").append(category.name.getString()).append(']');
                for (ConfigEntryBuilder.Field<?> entry : category.entries) {
                    text.append("\n  ").append(entry.name.getString()).append(entry.value == null ? "" : " = " + entry.value);
                }
            }
            return text.toString();
        }
    }
}
