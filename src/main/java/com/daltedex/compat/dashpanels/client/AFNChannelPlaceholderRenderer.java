/*
 * Draws the channel placeholder model tinted with the module's colour. The model's quads are
 * gathered once per model instance with a fixed seed per side and then reused on every frame.
 * Nothing is drawn until the preloaded model is available.
 */
package com.daltedex.compat.dashpanels.client;

import com.daltedex.compat.dashpanels.AFNChannelPlaceholderModule;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import moth.boxxed.panels.util.PreLoadedModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class AFNChannelPlaceholderRenderer {
	private static final PreLoadedModel MODEL = PreLoadedModel.create(ResourceLocation.fromNamespaceAndPath(
		"create_afn", "block/dashpanels/afn_channel_placeholder"));
	/**
	 * The model instance that quads were built from; a different instance triggers a rebuild.
	 */
	private static BakedModel cachedModel;
	private static List<BakedQuad> quads = List.of();

	private AFNChannelPlaceholderRenderer() {
	}

	public static void init() {
	}

	// Renders the cached model quads tinted with the module's colour.
	public static void render(AFNChannelPlaceholderModule module, PoseStack poses, MultiBufferSource buffers,
		int light, int overlay) {
		BakedModel model = MODEL.get();
		if (model == null)
			return;
		if (cachedModel != model) {
			List<BakedQuad> collected = new ArrayList<>();
			RandomSource random = RandomSource.create(42L);
			for (Direction side : Direction.values()) {
				// Reseeding per side keeps the quad gathering deterministic between rebuilds.
				random.setSeed(42L);
				collected.addAll(model.getQuads(null, side, random));
			}
			random.setSeed(42L);
			collected.addAll(model.getQuads(null, null, random));
			quads = List.copyOf(collected);
			cachedModel = model;
		}

		int color = module.color();
		// Unpacks 0xRRGGBB into 0 to 1 factors; the tint is applied evenly to every face with no
		// directional shading.
		float red = ((color >> 16) & 255) / 255.0F;
		float green = ((color >> 8) & 255) / 255.0F;
		float blue = (color & 255) / 255.0F;
		VertexConsumer vertices = buffers.getBuffer(Sheets.solidBlockSheet());
		for (BakedQuad quad : quads)
			vertices.putBulkData(poses.last(), quad, red, green, blue, 1.0F, light, overlay);
	}
}
