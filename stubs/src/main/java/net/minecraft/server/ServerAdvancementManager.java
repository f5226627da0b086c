// Stand-in for Minecraft: the server's advancements by id (none unless added).
package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }
    public Collection<AdvancementHolder> getAllAdvancements() { return advancements.values(); }
    /** Stand-in helper: adds an advancement (loaded from data packs in the real game). */
    public void add(AdvancementHolder holder) { advancements.put(holder.id(), holder); }
}
