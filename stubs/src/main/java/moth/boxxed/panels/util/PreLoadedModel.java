// Stand-in for Dashpanels: a baked model loaded by id for module rendering (drawing is the engine's business and does nothing).
package moth.boxxed.panels.util;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;

public class PreLoadedModel {
    private static final List<PreLoadedModel> ALL = new ArrayList<>();

    private final ResourceLocation location;
    private BakedModel model;

    protected PreLoadedModel(ResourceLocation location) {
        this.location = location;
    }

    public static PreLoadedModel create(ResourceLocation location) {
        PreLoadedModel model = new PreLoadedModel(location);
        ALL.add(model);
        return model;
    }

    public static List<PreLoadedModel> all() {
        return List.copyOf(ALL);
    }

    public ResourceLocation location() {
        return location;
    }

    public BakedModel get() {
        return model;
    }

    public void set(BakedModel model) {
        this.model = model;
    }

    public void render(PoseStack poseStack, int light) {
    }

    public void render(PoseStack poseStack, RenderType renderType, int light) {
    }

    public void render(PoseStack poseStack, RenderType renderType, int light, int color) {
    }
}
