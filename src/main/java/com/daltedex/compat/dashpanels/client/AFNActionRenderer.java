/*
 * Renders an action module as a push button, a toggle switch with a rotating handle, or a
 * momentary button with a colour-tinted cap. For each panel block entity, a weak map holds an
 * access-ordered map of PanelAnimation objects keyed by module position and type. Each animation
 * is driven toward 1 while the module is active and sampled at the partial tick to give a travel
 * value that offsets or rotates the moving part. Quads for the cap and the two switch models are
 * cached in static fields and rebuilt when the preloaded model instance changes. Each path draws
 * nothing when its models are not loaded.
 */
package com.daltedex.compat.dashpanels.client;

import com.daltedex.compat.dashpanels.AFNActionModule;
import com.daltedex.compat.dashpanels.PanelAnimation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.index.PanelPreloadedModels;
import moth.boxxed.panels.util.PreLoadedModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class AFNActionRenderer {
	private static final PreLoadedModel BUTTON_CAP = PreLoadedModel.create(ResourceLocation.fromNamespaceAndPath(
		"create_afn",
		"block/dashpanels/afn_button_cap"));
	/**
	 * Weak keys let panels that are no longer referenced drop out; the inner maps are bounded in
	 * render.
	 */
	private static final Map<AbstractPanelBlockEntity, Map<AnimationKey, PanelAnimation>> ANIMATIONS = new WeakHashMap<>();
	/**
	 * Body and handle split of each switch model, kept until the model instance it came from
	 * changes.
	 */
	private static SwitchParts onParts;
	private static SwitchParts offParts;
	private static net.minecraft.client.resources.model.BakedModel capModel;
	/**
	 * Quads belonging to capModel; both are replaced together in renderButtonCap.
	 */
	private static java.util.List<net.minecraft.client.renderer.block.model.BakedQuad> capQuads = java.util.List.of();

	private AFNActionRenderer() {
	}

	public static void init() {
	}

	public static void render(AFNActionModule module, AbstractPanelBlockEntity parent, PoseStack poseStack,
		float partialTick, MultiBufferSource buffers, int light) {
		// Game time from the level drives the animation, so nothing is drawn without one.
		if (parent.getLevel() == null)
			return;
		// Access order true makes iteration start at the least recently used key.
		Map<AnimationKey, PanelAnimation> panel = ANIMATIONS.computeIfAbsent(parent,
			unused -> new LinkedHashMap<>(32, 0.75F, true));
		// Including toggle and pushButton gives a module that changes type at the same position a
		// fresh animation.
		AnimationKey key = new AnimationKey(module.getPos().x, module.getPos().y,
			module.toggle(), module.pushButton());
		PanelAnimation animation = panel.computeIfAbsent(key, unused -> new PanelAnimation(0.5D));
		// Adds at most one entry per call and removes the least recently used when over 256, so
		// each map stays at 256 entries or fewer.
		if (panel.size() > 256)
			panel.remove(panel.keySet().iterator().next());
		// Reads as pressed || (!toggle && held): the target is 1 when pressed, or for a non-toggle
		// module while this client holds it, so the local hold moves the part without waiting for
		// pressed.
		animation.tick(module.pressed() || !module.toggle() && AFNActionClient.held(module) ? 1.0D : 0.0D,
			parent.getLevel().getGameTime());
		float travel = (float) animation.sample(partialTick);
		if (module.pushButton()) {
			renderPushButton(poseStack, light, module.pressed(), travel);
			return;
		}
		if (module.toggle()) {
			renderSwitch(poseStack, buffers, light, module.pressed(), travel);
			return;
		}
		if (PanelPreloadedModels.MOMENTARY_SWITCH_BASE.get() == null || BUTTON_CAP.get() == null)
			return;
		poseStack.pushPose();
		poseStack.translate(0.006250F, 0.0F, 0.006250F);
		poseStack.scale(0.6F, 1.0F, 0.6F);
		PanelPreloadedModels.MOMENTARY_SWITCH_BASE.render(poseStack, RenderType.solid(), light);
		// Sinks the cap by up to 0.03025, so a travel of 0.5 gives -0.015125.
		poseStack.translate(0.0F, -0.030250F * travel, 0.0F);
		renderButtonCap(module.buttonColor(), poseStack, buffers, light);
		poseStack.popPose();
	}

	private static void renderPushButton(PoseStack poses, int light, boolean enabled, float travel) {
		if (PanelPreloadedModels.PUSH_BUTTON_BASE.get() == null || PanelPreloadedModels.PUSH_BUTTON.get() == null
			|| PanelPreloadedModels.PUSH_BUTTON_LIT.get() == null)
			return;
		PanelPreloadedModels.PUSH_BUTTON_BASE.render(poses, light);
		poses.pushPose();
		// Full travel lowers the button by 0.015625; enabled picks the lit model.
		poses.translate(0.0F, -0.015625F * travel, 0.0F);
		(enabled ? PanelPreloadedModels.PUSH_BUTTON_LIT : PanelPreloadedModels.PUSH_BUTTON).render(poses, light);
		poses.popPose();
	}

	private static void renderButtonCap(int color, PoseStack poses, MultiBufferSource buffers, int light) {
		net.minecraft.client.resources.model.BakedModel current = BUTTON_CAP.get();
		// Also true on the first call, while capModel is still null.
		if (capModel != current) {
			java.util.List<net.minecraft.client.renderer.block.model.BakedQuad> quads = new java.util.ArrayList<>();
			net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create(42L);
			for (Direction side : Direction.values()) {
				// Reseeding before each side gives every getQuads call the same random sequence,
				// so the collected quads do not vary between rebuilds.
				random.setSeed(42L);
				quads.addAll(current.getQuads(null, side, random));
			}
			random.setSeed(42L);
			// The null side collects the quads that are not tied to a culling face.
			quads.addAll(current.getQuads(null, null, random));
			capQuads = java.util.List.copyOf(quads);
			capModel = current;
		}
		// Unpacks 0xRRGGBB, so 0xFF8000 gives 1.0, about 0.502 and 0.0.
		float red = ((color >> 16) & 255) / 255.0F;
		float green = ((color >> 8) & 255) / 255.0F;
		float blue = (color & 255) / 255.0F;
		VertexConsumer vertices = buffers.getBuffer(Sheets.solidBlockSheet());
		for (net.minecraft.client.renderer.block.model.BakedQuad quad : capQuads) {
			// Fixed per-face shading: an east face of 0xFF8000 is drawn at 0.6, about 0.301 and
			// 0.0.
			float shade = switch (quad.getDirection()) {
				case UP -> 1.0F;
				case NORTH, SOUTH -> 0.8F;
				case EAST, WEST -> 0.6F;
				case DOWN -> 0.5F;
			};
			vertices.putBulkData(poses.last(), quad, red * shade, green * shade, blue * shade, 1.0F, light,
				OverlayTexture.NO_OVERLAY);
		}
	}

	private static void renderSwitch(PoseStack poses, MultiBufferSource buffers, int light, boolean enabled,
		float travel) {
		BakedModel on = PanelPreloadedModels.SWITCH_ON.get();
		BakedModel off = PanelPreloadedModels.SWITCH_OFF.get();
		if (on == null || off == null)
			return;
		if (onParts == null || onParts.model != on)
			onParts = split(on);
		if (offParts == null || offParts.model != off)
			offParts = split(off);
		// If either model yields no handle quads, the whole state model is drawn with no handle
		// motion.
		if (onParts.handle.isEmpty() || offParts.handle.isEmpty()) {
			(enabled ? PanelPreloadedModels.SWITCH_ON : PanelPreloadedModels.SWITCH_OFF)
				.render(poses, RenderType.solid(), light);
			return;
		}
		VertexConsumer vertices = buffers.getBuffer(Sheets.solidBlockSheet());
		// The body comes from the current state's model, but the handle always comes from the off
		// model, tilted about the X axis by up to 45 degrees around the pivot (0.0625, 0.046875,
		// 0.125).
		quads(vertices, poses, (enabled ? onParts : offParts).body, light);
		poses.pushPose();
		poses.rotateAround(Axis.XP.rotationDegrees(45.0F * travel), 0.0625F, 0.046875F, 0.125F);
		quads(vertices, poses, offParts.handle, light);
		poses.popPose();
	}

	/**
	 * Splits the quads into handle and body with the same seeded gathering used for the cap.
	 */
	private static SwitchParts split(BakedModel model) {
		java.util.List<BakedQuad> body = new java.util.ArrayList<>();
		java.util.List<BakedQuad> handle = new java.util.ArrayList<>();
		RandomSource random = RandomSource.create(42L);
		for (Direction side : Direction.values()) {
			random.setSeed(42L);
			for (BakedQuad quad : model.getQuads(null, side, random))
				(handle(quad) ? handle : body).add(quad);
		}
		random.setSeed(42L);
		for (BakedQuad quad : model.getQuads(null, null, random))
			(handle(quad) ? handle : body).add(quad);
		return new SwitchParts(model, java.util.List.copyOf(body),
			java.util.List.copyOf(handle));
	}

	/**
	 * Reads each corner's position from the first three ints of its vertex, with stride taken as a
	 * quarter of the array. With 32 ints the stride is 8. A quad counts as handle when all four x
	 * values lie between 0.03124 and 0.09376 and its largest z exceeds 0.06251.
	 */
	private static boolean handle(net.minecraft.client.renderer.block.model.BakedQuad quad) {
		int[] vertices = quad.getVertices();
		// Arrays shorter than 12 ints, or not divisible into four corners, are treated as body.
		if (vertices.length < 12 || vertices.length % 4 != 0)
			return false;
		int stride = vertices.length / 4;
		float maximumZ = Float.NEGATIVE_INFINITY;
		for (int corner = 0; corner < 4; corner++) {
			float x = Float.intBitsToFloat(vertices[corner * stride]);
			if (x < 0.031240F || x > 0.093760F)
				return false;
			maximumZ = Math.max(maximumZ, Float.intBitsToFloat(vertices[corner * stride + 2]));
		}
		return maximumZ > 0.062510F;
	}

	/**
	 * White tint, so the quads keep their texture colours.
	 */
	private static void quads(VertexConsumer vertices, PoseStack poses,
		java.util.List<net.minecraft.client.renderer.block.model.BakedQuad> quads, int light) {
		for (net.minecraft.client.renderer.block.model.BakedQuad quad : quads)
			vertices.putBulkData(poses.last(), quad, 1.0F, 1.0F, 1.0F, 1.0F, light,
				OverlayTexture.NO_OVERLAY);
	}

	/**
	 * A module's animation is identified by its grid position and its type flags.
	 */
	private record AnimationKey(int x, int y, boolean toggle, boolean pushButton) {
	}

	private record SwitchParts(BakedModel model, java.util.List<BakedQuad> body,
		java.util.List<BakedQuad> handle) {
	}
}
