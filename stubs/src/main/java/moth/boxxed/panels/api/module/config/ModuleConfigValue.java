// Stand-in for Dashpanels: one configurable value of a module, saved in its data and edited in its config screen.
package moth.boxxed.panels.api.module.config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import moth.boxxed.panels.api.module.config.gui.ConfigFrameBuilder;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

public abstract class ModuleConfigValue<T, R extends ModuleConfigValue<T, R>> {
    protected final String id;
    protected final T defaultValue;
    protected T value;
    protected Predicate<T> validator = v -> true;
    private final List<BiConsumer<T, T>> listeners = new ArrayList<>();

    protected ModuleConfigValue(String id, T defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public String getId() {
        return id;
    }

    public Component getName() {
        return Component.translatable("module.config." + id);
    }

    public T get() {
        return value;
    }

    public T getDefault() {
        return defaultValue;
    }

    public void set(T newValue) {
        if (!validator.test(newValue)) return;
        T old = value;
        value = newValue;
        if (!java.util.Objects.equals(old, newValue)) {
            for (BiConsumer<T, T> listener : listeners) listener.accept(old, newValue);
        }
    }

    @SuppressWarnings("unchecked")
    public R withValidator(Predicate<T> validator) {
        this.validator = validator;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R addChangeListener(BiConsumer<T, T> listener) {
        listeners.add(listener);
        return (R) this;
    }

    public abstract void save(CompoundTag tag, HolderLookup.Provider registries);

    public abstract void load(CompoundTag tag, HolderLookup.Provider registries);

    public void buildGuiFrame(ConfigFrameBuilder builder) {
    }

    public static class StringValue extends ModuleConfigValue<String, StringValue> {
        public StringValue(String id, String defaultValue) {
            super(id, defaultValue);
        }

        @Override
        public void save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putString("value", value);
        }

        @Override
        public void load(CompoundTag tag, HolderLookup.Provider registries) {
            if (tag.contains("value", Tag.TAG_STRING) && validator.test(tag.getString("value"))) value = tag.getString("value");
        }
    }

    public static class BooleanValue extends ModuleConfigValue<Boolean, BooleanValue> {
        public BooleanValue(String id, boolean defaultValue) {
            super(id, defaultValue);
        }

        @Override
        public void save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putBoolean("value", value);
        }

        @Override
        public void load(CompoundTag tag, HolderLookup.Provider registries) {
            if (tag.contains("value")) value = tag.getBoolean("value");
        }
    }
}
