// Stand-in for NeoForge: the loaded mods, looked up by id.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModList {
    private static ModList instance;
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();
    private final Map<String, ModInfo> infos = new LinkedHashMap<>();
    private final List<IModFileInfo> files = new ArrayList<>();

    public ModList(LoadingModList loading, List<ModContainer> containers) {
        if (loading != null) {
            for (ModFileInfo f : loading.getModFiles()) {
                files.add(f);
                for (ModInfo m : f.modInfos()) {
                    infos.put(m.getModId(), m);
                }
            }
        }
        for (ModContainer c : containers) {
            this.containers.put(c.getModId(), c);
        }
    }

    /**
     * Builds a list from LoadingModList on first use, with no containers; NeoForge's get only
     * returns the list the loader set.
     */
    public static ModList get() {
        if (instance == null) {
            instance = new ModList(LoadingModList.get(), List.of());
        }
        return instance;
    }

    public static void set(ModList list) {
        instance = list;
    }

    public boolean isLoaded(String modId) {
        return infos.containsKey(modId) || containers.containsKey(modId);
    }

    /**
     * Creates and caches a container with a null bus for a mod known only by its info; NeoForge
     * returns only containers the loader built.
     */
    public Optional<? extends ModContainer> getModContainerById(String modId) {
        ModContainer c = containers.get(modId);
        if (c == null && infos.containsKey(modId)) {
            c = new ModContainer(infos.get(modId), null);
            containers.put(modId, c);
        }
        return Optional.ofNullable(c);
    }

    public List<IModInfo> getMods() {
        return new ArrayList<>(infos.values());
    }

    public List<IModFileInfo> getModFiles() {
        return List.copyOf(files);
    }

    public IModFileInfo getModFileById(String modId) {
        ModInfo m = infos.get(modId);
        return m == null ? null : m.getOwningFile();
    }

    public int size() {
        return infos.size();
    }
}
