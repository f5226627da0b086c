// Stand-in for NeoForge: one config file of a mod, loaded from and saved to the config folder with night-config.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import java.nio.file.Path;
import java.util.Locale;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;

public class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    private CommentedFileConfig loaded;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    public String getFileName() {
        return fileName;
    }

    public Path getFullPath() {
        // All types resolve in the config folder; NeoForge keeps SERVER configs in each world's
        // serverconfig folder.
        return FMLPaths.CONFIGDIR.get().resolve(fileName);
    }

    public CommentedConfig getLoadedConfig() {
        return loaded;
    }

    /** Reads the file (creating it with the defaults if absent), corrects it, saves it, and hands it to the spec. */
    public void load() {
        // Posts no Loading event and watches no file for reloads, unlike NeoForge's config
        // tracker.
        CommentedFileConfig file = CommentedFileConfig.builder(getFullPath()).sync().preserveInsertionOrder().build();
        file.load();
        if (spec.correct(file)) {
            file.save();
        } else if (!getFullPath().toFile().exists()) {
            file.save();
        }
        loaded = file;
        spec.acceptConfig(file);
    }

    public void save() {
        if (loaded != null) {
            loaded.save();
        }
    }

    public void unload() {
        if (loaded != null) {
            loaded.close();
        }
        loaded = null;
        spec.acceptConfig(null);
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
