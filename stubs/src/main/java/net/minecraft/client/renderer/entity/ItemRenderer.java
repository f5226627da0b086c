// Stand-in for Minecraft's item renderer: resolves an item's model; drawing does nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    /**
     * Ignores the glint flag and returns the plain buffer, unlike Minecraft, which adds a glint
     * buffer on top when glint is set.
     */
    public static VertexConsumer getFoilBuffer(MultiBufferSource buffers, RenderType type, boolean isItem, boolean glint) {
        return buffers.getBuffer(type);
    }

    public static VertexConsumer getFoilBufferDirect(MultiBufferSource buffers, RenderType type, boolean noEntity,
            boolean withGlint) {
        return buffers.getBuffer(type);
    }

    /**
     * Always starts from the missing model, unlike Minecraft, which first looks up the stack's own
     * item model.
     */
    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        BakedModel model = Minecraft.getInstance().getModelManager().getMissingModel();
        return model.getOverrides().resolve(model, stack, level instanceof ClientLevel client ? client : null, entity, seed);
    }

    public void render(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight, int packedOverlay, BakedModel model) {
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay,
            PoseStack poseStack, MultiBufferSource buffers, Level level, int seed) {
    }

    public void renderStatic(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
            PoseStack poseStack, MultiBufferSource buffers, Level level, int packedLight, int packedOverlay, int seed) {
    }

    public void renderModelLists(BakedModel model, ItemStack stack, int packedLight, int packedOverlay,
            PoseStack poseStack, VertexConsumer buffer) {
    }
}
