// Stand-in for Minecraft's baked entity model layers: parts registered by name are looked up again.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

public class EntityModelSet {
    private final Map<ModelLayerLocation, ModelPart> roots = new HashMap<>();

    public ModelPart bakeLayer(ModelLayerLocation location) {
        // Nothing fills roots, so this always throws; Minecraft bakes a new tree each call.
        ModelPart part = roots.get(location);
        if (part == null) {
            throw new IllegalArgumentException("No model for layer " + location);
        }
        return part;
    }
}
