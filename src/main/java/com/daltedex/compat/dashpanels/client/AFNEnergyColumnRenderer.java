/*
 * Draws an energy column module: the variant's base model, then a flat display of a dark
 * background and a row or column of segments. Each segment blends from a dim colour toward the
 * module's display colour by its fill. The value shown is smoothed per panel and position by a
 * PanelAnimation built with 0.3, and all smoothing state is dropped when the client connection
 * object changes. Display drawing works in units of 1/256 block on a plane placed over the module.
 */
package com.daltedex.compat.dashpanels.client;

import com.daltedex.compat.dashpanels.AFNEnergyColumnModule;
import com.daltedex.compat.dashpanels.PanelAnimation;
import com.daltedex.compat.dashpanels.PanelDisplayGeometry;
import com.daltedex.compat.dashpanels.PanelEnergyColumnProgram;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.util.PreLoadedModel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class AFNEnergyColumnRenderer {
	private static final ResourceLocation WHITE = ResourceLocation.withDefaultNamespace("textures/misc/white.png");
	/**
	 * One preloaded model per variant, built in the static block from the variant id.
	 */
	private static final Map<AFNEnergyColumnModule.Variant, PreLoadedModel> MODELS = new EnumMap<>(AFNEnergyColumnModule.Variant.class);
	private static final Map<AbstractPanelBlockEntity, Map<Key, PanelAnimation>> STATES = new WeakHashMap<>();
	/**
	 * Identity of the last seen connection, compared by reference only.
	 */
	private static Object connection;

	static {
		for (AFNEnergyColumnModule.Variant variant : AFNEnergyColumnModule.Variant.values()) {
			MODELS.put(variant, PreLoadedModel.create(ResourceLocation.fromNamespaceAndPath(
				"create_afn", "block/dashpanels/" + variant.id())));
		}
	}

	private AFNEnergyColumnRenderer() {
	}

	public static void init() {
	}

	public static void render(AFNEnergyColumnModule module, PoseStack poses, float partialTick,
			MultiBufferSource buffers, int light) {
		PreLoadedModel model = MODELS.get(module.variant());
		// A missing model only skips the base; the display is still drawn.
		if (model != null && model.get() != null)
			model.render(poses, RenderType.solid(), light);
		double value = animated(module, partialTick);
		poses.pushPose();
		// Moves to the module's far corner just above the base, then turns the plane flat and
		// scales by 1/256. A width of 4 then spans 64 units, which is 0.25 blocks.
		poses.translate(module.width() / 16.0F, 0.0271875F, module.height() / 16.0F);
		poses.mulPose(Axis.XP.rotationDegrees(90.0F));
		poses.mulPose(Axis.ZP.rotationDegrees(180.0F));
		poses.scale(1.0F / 256.0F, 1.0F / 256.0F, 1.0F / 256.0F);
		VertexConsumer vertices = buffers.getBuffer(RenderType.text(WHITE));
		float width = module.width() * 16.0F;
		float height = module.height() * 16.0F;
		// Background inset by 2.3 units on each side at depth 0.020, while segments use depth 0.
		rectangle(vertices, poses, 2.3F, 2.3F, width - 2.3F, height - 2.3F, 0.020F, 0xFF0A0E0D);
		boolean horizontal = module.variant().horizontal();
		int segments = module.variant().segments();
		// Leaves a 3.5 margin at each end. For example, a vertical height of 8 gives 128 units and
		// a length of 121, so 10 segments step 12.1. Segment 0 then spans y 113.7 to 124.5,
		// leaving a 1.3 gap.
		float length = (horizontal ? width : height) - 7.0F;
		float step = length / segments;
		for (int i = 0; i < segments; i++) {
			// Without a value every segment stays at the dim colour.
			double fill = module.hasValue() ? PanelEnergyColumnProgram.segmentFill(value, i, segments) : 0.0D;
			int color = blend(0xFF202A27, module.displayColor(), fill);
			if (horizontal) {
				rectangle(vertices, poses, 3.5F + step * i, 3.5F,
					3.5F + step * (i + 1) - 1.3F, height - 3.5F, color);
			} else {
				rectangle(vertices, poses, 3.5F, height - 3.5F - step * (i + 1) + 1.3F,
					width - 3.5F, height - 3.5F - step * i, color);
			}
		}
		poses.popPose();
	}

	private static double animated(AFNEnergyColumnModule module, float partialTick) {
		Minecraft minecraft = Minecraft.getInstance();
		// A changed connection clears all animations, so smoothed values do not carry over between
		// sessions.
		if (connection != minecraft.getConnection()) {
			connection = minecraft.getConnection();
			STATES.clear();
		}
		// Without a parent or level the raw normalized value is shown with no smoothing.
		if (module.parentBlockEntity == null || module.parentBlockEntity.getLevel() == null)
			return module.normalized();
		Map<Key, PanelAnimation> animations = STATES.computeIfAbsent(module.parentBlockEntity,
			ignored -> new LinkedHashMap<>(16, 0.75F, true) {
				@Override protected boolean removeEldestEntry(Map.Entry<Key, PanelAnimation> eldest) {
					// Access order plus this override evicts the least recently used entry once a
					// panel exceeds 256.
					return size() > 256;
				}
			});
		Key key = new Key(module.variant(), module.getPos().x, module.getPos().y);
		PanelAnimation animation = animations.computeIfAbsent(key, ignored -> new PanelAnimation(0.3D));
		animation.tick(module.normalized(), module.parentBlockEntity.getLevel().getGameTime());
		return animation.sample(partialTick);
	}

	/**
	 * Per-channel linear mix with alpha forced opaque. Blending 0x202A27 to 0xFFFFFF at 0.5 gives
	 * red round(143.5) = 144.
	 */
	private static int blend(int base, int target, double fraction) {
		int red = (int) Math.round(((base >> 16) & 255) * (1.0D - fraction) + ((target >> 16) & 255) * fraction);
		int green = (int) Math.round(((base >> 8) & 255) * (1.0D - fraction) + ((target >> 8) & 255) * fraction);
		int blue = (int) Math.round((base & 255) * (1.0D - fraction) + (target & 255) * fraction);
		return 0xFF000000 | (red << 16) | (green << 8) | blue;
	}

	private static void rectangle(VertexConsumer vertices, PoseStack poses, float x1, float y1,
			float x2, float y2, int color) {
		rectangle(vertices, poses, x1, y1, x2, y2, 0.0F, color);
	}

	// Fullbright coloured quad at depth z.
	private static void rectangle(VertexConsumer vertices, PoseStack poses, float x1, float y1,
			float x2, float y2, float z, int color) {
		// 15728880 is full block and sky light, so the display ignores world lighting; UVs cover
		// the whole white texture.
		PanelDisplayGeometry.face(vertices, poses, x1, y1, x2, y2, z, 0.0F, 0.0F, 1.0F, 1.0F, color, 15728880);
	}

	private record Key(AFNEnergyColumnModule.Variant variant, int x, int y) {
	}
}
