// Stand-in for Minecraft: the server's advancements by id, loaded from data/<namespace>/advancement/**.json on the class path.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import java.io.Reader;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class ServerAdvancementManager {
    private static final String FOLDER = "advancement";
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    public ServerAdvancementManager() {
        new ResourceManager.ClassPath("data").listResources(FOLDER, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path.substring(FOLDER.length() + 1, path.length() - 5));
            try (Reader reader = resource.openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                Optional<ResourceLocation> parent = json.has("parent") ? Optional.of(ResourceLocation.parse(json.get("parent").getAsString())) : Optional.empty();
                // Keeps only the parent and the criterion names; Minecraft's manager decodes the
                // whole advancement, with display, rewards and requirements, and loads it on data
                // pack reload rather than at construction.
                add(new AdvancementHolder(id, new Advancement(parent, java.util.Set.copyOf(json.getAsJsonObject("criteria").keySet()))));
            } catch (Exception e) {
                System.err.println("[advancements] cannot read " + id + ": " + e);
            }
        });
    }

    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }
    public Collection<AdvancementHolder> getAllAdvancements() { return advancements.values(); }
    /** Stand-in helper: adds an advancement (loaded from data packs in the real game). */
    public void add(AdvancementHolder holder) { advancements.put(holder.id(), holder); }
}
