// Stand-in for Minecraft's texture registry: textures registered by id are kept and can be released.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byId = new HashMap<>();

    public void register(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = byId.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /**
     * Numbers the id by the count of all registered textures, unlike Minecraft, which keeps a
     * separate counter for each prefix starting at one.
     */
    public ResourceLocation register(String prefix, DynamicTexture texture) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace("dynamic/" + prefix + "_" + byId.size());
        register(id, texture);
        return id;
    }

    public AbstractTexture getTexture(ResourceLocation id) {
        return byId.get(id);
    }

    public void release(ResourceLocation id) {
        AbstractTexture texture = byId.remove(id);
        if (texture != null) {
            texture.close();
        }
    }

    public void bindForSetup(ResourceLocation id) {
    }
}
