/*
 * Draws a frequency board item: it reads the board data from the stack, picks the title the local
 * player may see, and hands it to FrequencyBoardFace, along with whether the stack is an auth
 * board. FrequencyBoardFace then calls back to draw the base model before any text.
 */
package com.daltedex.client.render;

import com.daltedex.AFNItems;
import com.daltedex.data.BoardData;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Renders one owner's frequency on top of the board model. */
public final class FrequencyBoardItemRenderer extends DynamicItemRenderer {
    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
                             MultiBufferSource buffers, int light, int overlay) {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no local player, visibleTitle gets a null UUID.
        String title = BoardData.from(stack).visibleTitle(player == null ? null : player.getUUID());
        // The callback gets whichever buffer source FrequencyBoardFace chooses, so the base model
        // lands in its private buffer when a title is drawn.
        FrequencyBoardFace.render(title, AFNItems.isAuthBoard(stack), poseStack, buffers, light,
            bufferSource -> renderBaseModel(stack, poseStack, bufferSource, light, overlay));
    }
}
