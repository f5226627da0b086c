// Stand-in for Create: draws a placard's item (drawing does nothing).
package com.simibubi.create.content.decoration.placard;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

public class PlacardRenderer extends SafeBlockEntityRenderer<PlacardBlockEntity> {
    public PlacardRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * This stub draws nothing, whereas Create renders the placard's held item here.
     */
    @Override
    protected void renderSafe(PlacardBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
    }
}
