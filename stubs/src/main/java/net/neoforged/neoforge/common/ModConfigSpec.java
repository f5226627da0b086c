// Stand-in for NeoForge: a config layout of typed values with defaults and ranges, read from a night-config config.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileConfig;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;

/**
 * Keys that the spec does not define are left in the config here, whereas NeoForge's correct
 * removes them.
 */
public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedConfig config;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        for (ConfigValue<?> v : this.values) {
            v.spec = this;
        }
    }

    public boolean isLoaded() {
        return config != null;
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public void acceptConfig(CommentedConfig config) {
        this.config = config;
        if (config != null) {
            correct(config);
        }
        for (ConfigValue<?> v : values) {
            v.cached = null;
        }
    }

    @Override
    public boolean correct(CommentedConfig config) {
        boolean changed = false;
        for (ConfigValue<?> v : values) {
            Object raw = config.get(v.path);
            // A number outside its range is reset to the default here, where NeoForge clamps it to
            // the nearer bound.
            if (!v.accepts(raw)) {
                config.set(v.path, v.storedDefault());
                changed = true;
            }
            if (v.comment != null && !v.comment.equals(config.getComment(v.path))) {
                config.setComment(v.path, v.comment);
                changed = true;
            }
        }
        return changed;
    }

    public void save() {
        if (config instanceof FileConfig file) {
            file.save();
        }
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = this.comment == null ? comment : this.comment + "\n" + comment;
            return this;
        }

        public Builder comment(String... comment) {
            return comment(String.join("\n", comment));
        }

        /**
         * The key is ignored in this stub; NeoForge keeps it as the next value's translation key.
         */
        public Builder translation(String key) {
            return this;
        }

        /**
         * Restart needs are not recorded in this stub; NeoForge marks the next value as needing a
         * world or game restart.
         */
        public Builder worldRestart() {
            return this;
        }

        public Builder gameRestart() {
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(Arrays.asList(path.split("\\.")));
            // A pending comment is dropped here, whereas NeoForge keeps it as the comment of the
            // pushed section.
            comment = null;
            return this;
        }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            comment = null;
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " elements when only " + currentPath.size() + " exist");
            }
            for (int i = 0; i < count; i++) {
                currentPath.remove(currentPath.size() - 1);
            }
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.path = new ArrayList<>(currentPath);
            value.path.addAll(Arrays.asList(value.name.split("\\.")));
            value.comment = comment;
            comment = null;
            values.add(value);
            return value;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            Objects.requireNonNull(defaultValue, "default");
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<>(name, defaultValue, type::isInstance));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(name, defaultValue, validator));
        }

        public <T> ConfigValue<T> define(String name, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            return add(new ConfigValue<>(name, defaultSupplier.get(), validator));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(name, defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(name, defaultValue, min, max));
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(new LongValue(name, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(name, defaultValue, min, max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) {
            return add(new EnumValue<>(name, defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<List<? extends T>>(name, defaultValue,
                    o -> o instanceof List<?> list && list.stream().allMatch(elementValidator)));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return defineList(name, defaultValue, elementValidator);
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final String name;
        final T defaultValue;
        final Predicate<Object> validator;
        List<String> path;
        String comment;
        ModConfigSpec spec;
        T cached;

        ConfigValue(String name, T defaultValue, Predicate<Object> validator) {
            this.name = name;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        boolean accepts(Object raw) {
            return raw != null && validator.test(raw);
        }

        Object toStored(T value) {
            return value;
        }

        Object storedDefault() {
            return toStored(defaultValue);
        }

        @SuppressWarnings("unchecked")
        T fromStored(Object raw) {
            return (T) raw;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultValue;
        }

        @Override
        public T get() {
            if (spec == null || spec.config == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            }
            if (cached == null) {
                Object raw = spec.config.get(path);
                cached = accepts(raw) ? fromStored(raw) : defaultValue;
            }
            return cached;
        }

        public T getRaw() {
            return get();
        }

        public void set(T value) {
            if (spec == null || spec.config == null) {
                throw new IllegalStateException("Cannot set config value before config is loaded: " + String.join(".", path));
            }
            spec.config.set(path, toStored(value));
            cached = null;
        }

        public void save() {
            if (spec != null) {
                spec.save();
            }
        }

        public void clearCache() {
            cached = null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> implements BooleanSupplier {
        BooleanValue(String name, boolean defaultValue) {
            super(name, defaultValue, o -> o instanceof Boolean);
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }

        public boolean isTrue() {
            return getAsBoolean();
        }

        public boolean isFalse() {
            return !getAsBoolean();
        }
    }

    public static class IntValue extends ConfigValue<Integer> implements IntSupplier {
        IntValue(String name, int defaultValue, int min, int max) {
            super(name, defaultValue, o -> o instanceof Number n && n.longValue() == n.doubleValue()
                    && n.longValue() >= min && n.longValue() <= max);
        }

        @Override
        Integer fromStored(Object raw) {
            return ((Number) raw).intValue();
        }

        @Override
        public int getAsInt() {
            return get();
        }
    }

    public static class LongValue extends ConfigValue<Long> implements LongSupplier {
        LongValue(String name, long defaultValue, long min, long max) {
            super(name, defaultValue, o -> o instanceof Number n && n.longValue() >= min && n.longValue() <= max
                    && (n instanceof Long || n instanceof Integer || n.longValue() == n.doubleValue()));
        }

        @Override
        Long fromStored(Object raw) {
            return ((Number) raw).longValue();
        }

        @Override
        public long getAsLong() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> implements DoubleSupplier {
        DoubleValue(String name, double defaultValue, double min, double max) {
            super(name, defaultValue, o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max);
        }

        @Override
        Double fromStored(Object raw) {
            return ((Number) raw).doubleValue();
        }

        @Override
        public double getAsDouble() {
            return get();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        @SuppressWarnings("unchecked")
        EnumValue(String name, T defaultValue) {
            super(name, defaultValue, o -> o instanceof String s && Arrays.stream(defaultValue.getDeclaringClass().getEnumConstants())
                    .anyMatch(c -> c.name().equalsIgnoreCase(s)));
            this.type = defaultValue.getDeclaringClass();
        }

        @Override
        Object toStored(T value) {
            return value.name();
        }

        @Override
        T fromStored(Object raw) {
            return Enum.valueOf(type, ((String) raw).toUpperCase(Locale.ROOT));
        }
    }
}
