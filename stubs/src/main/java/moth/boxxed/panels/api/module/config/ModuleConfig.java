// Stand-in for Dashpanels: the list of configurable values a module offers, saved under their ids.
package moth.boxxed.panels.api.module.config;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public final class ModuleConfig {
    private final List<ModuleConfigValue<?, ?>> values;

    private ModuleConfig(List<ModuleConfigValue<?, ?>> values) {
        this.values = List.copyOf(values);
    }

    public List<ModuleConfigValue<?, ?>> getValues() {
        return values;
    }

    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        for (ModuleConfigValue<?, ?> value : values) {
            CompoundTag entry = new CompoundTag();
            value.save(entry, registries);
            tag.put(value.getId(), entry);
        }
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        for (ModuleConfigValue<?, ?> value : values) {
            if (tag.contains(value.getId())) value.load(tag.getCompound(value.getId()), registries);
        }
    }

    public static final class Builder {
        private final List<ModuleConfigValue<?, ?>> values = new ArrayList<>();

        public Builder add(ModuleConfigValue<?, ?> value) {
            values.add(value);
            return this;
        }

        public ModuleConfig build() {
            return new ModuleConfig(values);
        }
    }
}
