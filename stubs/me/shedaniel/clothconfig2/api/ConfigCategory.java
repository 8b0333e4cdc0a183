package me.shedaniel.clothconfig2.api;

import java.util.*;
import net.minecraft.network.chat.Component;

/** Stand-in for Cloth Config's category: a titled list of entries. */
public class ConfigCategory {
    final Component name;
    final List<ConfigEntryBuilder.Field<?>> entries = new ArrayList<>();

    ConfigCategory(Component name) { this.name = name; }

    public ConfigCategory addEntry(ConfigEntryBuilder.Field<?> entry) {
        entries.add(entry);
        return this;
    }
}
