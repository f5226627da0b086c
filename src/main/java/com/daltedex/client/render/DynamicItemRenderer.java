/*
 * Base for item renderers that draw custom content over an item's normal resource-pack model.
 * Subclasses implement the item drawing and call renderBaseModel for the model underneath. That
 * method resolves the stack's model, unwraps a DynamicItemBakedModel to its source model, and
 * emits every render pass and render type through the item renderer.
 */
package com.daltedex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemStack;

/** Renderer base/helper for item models with computed front layers or subject-specific geometry. */
public abstract class DynamicItemRenderer extends BlockEntityWithoutLevelRenderer {
    protected DynamicItemRenderer() {
        // The dispatcher and entity models come from the running client, so a subclass can only be
        // built once the client instance exists.
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    /** Draw the item's resolved resource-pack model (plus its foil overlay) at the current pose. */
    protected final void renderBaseModel(ItemStack stack, PoseStack poseStack, MultiBufferSource buffers,
                                         int light, int overlay) {
        ItemRenderer itemRenderer = Minecraft.getInstance().getItemRenderer();
        // No level or entity and seed 0, so overrides are resolved from the stack alone; for a
        // wrapped item this returns a DynamicItemBakedModel.
        BakedModel resolved = itemRenderer.getModel(stack, null, null, 0);
        // Unwrapping makes the passes and quads come from the source model rather than from the
        // wrapper.
        BakedModel model = resolved instanceof DynamicItemBakedModel wrapper ? wrapper.originalModel() : resolved;
        for (BakedModel renderPass : model.getRenderPasses(stack, true)) {
            for (RenderType layer : renderPass.getRenderTypes(stack, true)) {
                // The foil layer is added only when the stack has foil.
                VertexConsumer consumer = ItemRenderer.getFoilBufferDirect(buffers, layer, true, stack.hasFoil());
                itemRenderer.renderModelLists(renderPass, stack, light, overlay, poseStack, consumer);
            }
        }
    }
}
