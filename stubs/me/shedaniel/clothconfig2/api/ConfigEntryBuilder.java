package me.shedaniel.clothconfig2.api;

import java.util.*;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

/** Stand-in for Cloth Config's entry builders; a built entry is its builder. */
public class ConfigEntryBuilder {
    /**
     * The options are ignored, so any value can be set; Cloth Config's selector only cycles
     * through them.
     */
    public <T> Field<T> startSelector(Component name, T[] options, T value) { return new Field<>(name, value); }

    public Field<Boolean> startBooleanToggle(Component name, boolean value) { return new Field<>(name, value); }

    public Field<Long> startLongField(Component name, long value) { return new Field<>(name, value); }

    public Field<Integer> startIntField(Component name, int value) { return new Field<>(name, value); }

    public Field<String> startStrField(Component name, String value) { return new Field<>(name, value); }

    public Field<List<String>> startStrList(Component name, List<String> value) { return new Field<>(name, value); }

    /** A line of text, with no value. */
    public Field<Void> startTextDescription(Component text) { return new Field<>(text, null); }

    public static class Field<T> {
        final Component name;
        T value;
        private T min;
        private T max;
        private Consumer<T> saveConsumer = value -> { };

        Field(Component name, T value) {
            this.name = name;
            this.value = value;
        }

        /** The stand-in screen has no reset button. */
        public Field<T> setDefaultValue(T defaultValue) { return this; }

        public Field<T> setMin(T min) {
            this.min = min;
            return this;
        }

        public Field<T> setMax(T max) {
            this.max = max;
            return this;
        }

        /** The stand-in screen shows no tooltips. */
        public Field<T> setTooltip(Component tooltip) { return this; }

        public Field<T> setSaveConsumer(Consumer<T> saveConsumer) {
            this.saveConsumer = saveConsumer;
            return this;
        }

        public Field<T> build() { return this; }

        /** Text typed into the field; a value outside min and max is refused. */
        @SuppressWarnings("unchecked")
        public void set(String text) {
            Object typed = value instanceof Boolean ? Boolean.valueOf(text) : value instanceof Long ? Long.valueOf(text)
                    : value instanceof Integer ? Integer.valueOf(text) : value instanceof List ? Arrays.asList(text.split("\\s*,\\s*")) : text;
            // Cloth Config shows an out-of-range number as an error on the screen and blocks
            // saving instead of throwing, as this stub does.
            if (min != null && ((Comparable<Object>) typed).compareTo(min) < 0 || max != null && ((Comparable<Object>) typed).compareTo(max) > 0) {
                throw new IllegalArgumentException(name.getString() + " must be between " + min + " and " + max);
            }
            value = (T) typed;
        }

        void save() { saveConsumer.accept(value); }
    }
}
