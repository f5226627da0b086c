/*
 * Draws a ticket card holder in two passes into the same pose stack, buffer, light and overlay:
 * first the base model through the inherited helper, then the tickets it holds through
 * TicketItemRenderer.
 */
package com.daltedex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Renders the base model, then the printed tickets.
 */
public final class TicketCardHolderRenderer extends DynamicItemRenderer {
	@Override
	public void renderByItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
			MultiBufferSource buffer, int light, int overlay) {
		renderBaseModel(stack, poseStack, buffer, light, overlay);
		// Runs after the base model so the tickets are layered over it in the same pose.
		TicketItemRenderer.renderInCardHolder(stack, poseStack, buffer, light, overlay);
	}
}
