// Stand-in for NeoForge: the list of mod files found at start, filled by the stand-in launcher.
package net.neoforged.fml.loading;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.fml.loading.moddiscovery.ModInfo;

public class LoadingModList {
    private static LoadingModList instance;
    private final List<ModFileInfo> files;

    public LoadingModList(List<ModFileInfo> files) {
        this.files = List.copyOf(files);
    }

    /** Null until the launcher has found the mods. */
    public static LoadingModList get() {
        return instance;
    }

    public static void set(LoadingModList list) {
        instance = list;
    }

    public List<ModFileInfo> getModFiles() {
        return files;
    }

    public List<ModInfo> getMods() {
        List<ModInfo> out = new ArrayList<>();
        for (ModFileInfo f : files) {
            out.addAll(f.modInfos());
        }
        return out;
    }

    public ModFileInfo getModFileById(String modId) {
        for (ModFileInfo f : files) {
            for (ModInfo m : f.modInfos()) {
                if (m.getModId().equals(modId)) {
                    return f;
                }
            }
        }
        return null;
    }
}
