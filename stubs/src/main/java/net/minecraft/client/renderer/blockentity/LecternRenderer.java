// Stand-in for Minecraft's lectern renderer; drawing does nothing.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.LecternBlockEntity;

public class LecternRenderer implements BlockEntityRenderer<LecternBlockEntity> {
    public LecternRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * Draws nothing in this stub, unlike Minecraft, which draws the open book when the lectern
     * holds one.
     */
    @Override
    public void render(LecternBlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffer,
            int packedLight, int packedOverlay) {
    }
}
