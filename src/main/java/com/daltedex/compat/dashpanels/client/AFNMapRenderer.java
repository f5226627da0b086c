/*
 * Renders a round radar-style map module on a panel block, plus a thin line ring that outlines it.
 * The static render call picks one of two RadarRender instances by variant, and each instance
 * fixes its own pixel-space CENTER and RADIUS. Inside RadarRender.render the drawing runs in a
 * fixed order: pose setup, then the solid body and bezel, then the grid, map data and markers on a
 * layer raised one unit, then text labels. Geometry moves between pixel space and unit-circle
 * space, where the clipping helpers work. The static LABELS map keeps one label-width cache for
 * each module.
 */
package com.daltedex.compat.dashpanels.client;

import com.daltedex.bridge.BridgeMapGeometry;
import com.daltedex.bridge.model.BridgeMapData;
import com.daltedex.client.render.BridgeMapShapeGeometry;
import com.daltedex.compat.dashpanels.AFNMapModule;
import com.daltedex.compat.dashpanels.PanelMapGeometry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class AFNMapRenderer {

	/**
	 * Packed light value for full block and sky light (15, 15), so every vertex drawn here ignores
	 * world lighting.
	 */
	private static final int LIGHT = 0x00F000F0;
	private static final float FACE_HEIGHT = 0.03125f;
	private static final float SURFACE_GAP = 0.00390625f;
	/**
	 * A plain white texture, so vertex colors alone decide the visible color in the entity-solid
	 * and text render types.
	 */
	private static final ResourceLocation WHITE = ResourceLocation.withDefaultNamespace("textures/misc/white.png");
	private static final RadarRender STANDARD = new RadarRender(AFNMapModule.Variant.STANDARD);
	private static final RadarRender LARGE = new RadarRender(AFNMapModule.Variant.LARGE);
	/**
	 * Weak keys let a module's label cache be dropped once nothing else refers to that module.
	 */
	private static final Map<AFNMapModule, LabelCache> LABELS = new WeakHashMap<>();
	/**
	 * Index i holds the point at angle i*PI/32, giving 64 segments. Entry 64 repeats entry 0, so
	 * the loops can read i+1 without wrapping.
	 */
	private static final float[] CIRCLE_X = new float[65];
	private static final float[] CIRCLE_Y = new float[65];
	/**
	 * Each entry is the direction halfway between circle points i and i+1, and serves as the
	 * outward normal of that side wall segment.
	 */
	private static final float[] NORMAL_X = new float[64];
	private static final float[] NORMAL_Y = new float[64];

	static {
		for (int i = 0; i <= 64; i++) {
			CIRCLE_X[i] = (float) Math.cos(i * Math.PI / 32d);
			CIRCLE_Y[i] = (float) Math.sin(i * Math.PI / 32d);
			if (i < 64) {
				NORMAL_X[i] = (float) Math.cos((i + 0.5d) * Math.PI / 32d);
				NORMAL_Y[i] = (float) Math.sin((i + 0.5d) * Math.PI / 32d);
			}
		}
	}

	private AFNMapRenderer() {
	}

	public static void init() {
	}

	/**
	 * Dispatches on the variant, so the LARGE and STANDARD instances each keep their own CENTER
	 * and RADIUS.
	 */
	public static void render(AFNMapModule module, AbstractPanelBlockEntity parent, PoseStack poses,
		MultiBufferSource buffers, int light) {
		(module.variant() == AFNMapModule.Variant.LARGE ? LARGE : STANDARD)
			.render(module, parent, poses, buffers, light);
	}

	/**
	 * Works in block units. Its center, size/32, is the same point the radar pose places at pixel
	 * CENTER. The radius is 1/512 block wider than the body, and the height of 5/128 block puts
	 * the ring above both the face and the raised layer. The alpha is forced to 0x66 whatever the
	 * caller's color carries.
	 */
	public static void renderOutline(AFNMapModule module, PoseStack poses, MultiBufferSource buffers, int color) {
		VertexConsumer vertices = buffers.getBuffer(RenderType.lines());
		float center = module.size() / 32f;
		float radius = center + 0.001953125f;
		float height = 0.0390625f;
		int tint = color & 0x00FFFFFF | 0x66000000;
		for (int i = 0; i < 64; i++) {
			float ax = center + CIRCLE_X[i] * radius;
			float az = center + CIRCLE_Y[i] * radius;
			float bx = center + CIRCLE_X[i + 1] * radius;
			float bz = center + CIRCLE_Y[i + 1] * radius;
			float dx = bx - ax;
			float dz = bz - az;
			float length = (float) Math.hypot(dx, dz);
			// The lines render type takes the segment direction as its normal, so each segment's
			// unit direction is passed at both ends.
			vertices.addVertex(poses.last(), ax, height, az).setColor(tint)
				.setNormal(poses.last(), dx / length, 0f, dz / length);
			vertices.addVertex(poses.last(), bx, height, bz).setColor(tint)
				.setNormal(poses.last(), dx / length, 0f, dz / length);
		}
	}

	/**
	 * Draws in pixel units, where one unit is 1/256 block. For example, a variant of size 4 gives
	 * CENTER 32 and RADIUS 27, leaving 5 pixels between the map circle and the body edge for the
	 * bezel.
	 */
	private static final class RadarRender {
		private final float CENTER;
		private final float RADIUS;

		private RadarRender(AFNMapModule.Variant variant) {
			CENTER = variant.size() * 8f;
			RADIUS = CENTER - 5f;
		}

		private void render(AFNMapModule module, AbstractPanelBlockEntity parent, PoseStack poses,
			MultiBufferSource buffers, int light) {
			// The rotations map a pixel (x, y, z) to block (-x, -z, -y), and the translation then
			// lands pixel CENTER at size/32 block. Pixel depth points downward, so the 9-unit body
			// drops from the face at 8/256 block to 1/256 below the block surface.
			poses.pushPose();
			poses.translate(module.size() / 16f, FACE_HEIGHT, module.size() / 16f);
			poses.mulPose(Axis.XP.rotationDegrees(90f));
			poses.mulPose(Axis.ZP.rotationDegrees(180f));
			poses.scale(SURFACE_GAP, SURFACE_GAP, SURFACE_GAP);

			// Dark outer bezel, a thin lighter band, then the background disk reaching RADIUS + 1.
			// Together they cover the face out to the body edge.
			VertexConsumer face = buffers.getBuffer(RenderType.entitySolid(WHITE));
			body(face, poses);
			annulus(face, poses, CENTER, RADIUS + 2f, 0xFF67716D);
			annulus(face, poses, RADIUS + 2f, RADIUS + 1f, 0xFF87938C);
			disk(face, poses, CENTER, CENTER, RADIUS + 1f, 0f, module.backgroundColor());

			// Because depth points down, -1 raises the rest of the drawing 1/256 block above the
			// face, so the grid and data don't z-fight with the background.
			poses.translate(0f, 0f, -1f);
			VertexConsumer vertices = buffers.getBuffer(RenderType.textPolygonOffset(WHITE));
			// Four range rings at a quarter, half, three quarters and all of RADIUS.
			for (int i = 1; i <= 4; i++) {
				ring(vertices, poses, RADIUS * i / 4f, 0.55f, 0f, module.gridColor());
			}
			// Index i*8 steps by 45 degrees, giving eight spokes.
			for (int i = 0; i < 8; i++) {
				line(vertices, poses, CENTER, CENTER, CENTER + CIRCLE_X[i * 8] * RADIUS,
					CENTER + CIRCLE_Y[i * 8] * RADIUS, 0.50f, 0f, module.gridColor());
			}
			// Ticks sit every 11.25 degrees. Every fourth tick falls on a spoke and is drawn
			// longer, reaching 2.6 units inward instead of 1.25.
			for (int i = 0; i < 32; i++) {
				float inside = RADIUS - (i % 4 == 0 ? 2.6f : 1.25f);
				line(vertices, poses, CENTER + CIRCLE_X[i * 2] * inside, CENTER + CIRCLE_Y[i * 2] * inside,
					CENTER + CIRCLE_X[i * 2] * RADIUS, CENTER + CIRCLE_Y[i * 2] * RADIUS, 0.65f, 0f, module.gridColor());
			}

			Vec3 center = module.worldCenter(parent.getLevel());
			BridgeMapGeometry.Viewport viewport = new BridgeMapGeometry.Viewport(
				new BridgeMapGeometry.ScreenRect(CENTER - RADIUS, CENTER - RADIUS, CENTER + RADIUS, CENTER + RADIUS),
				center.x, center.z, module.scale() / RADIUS, 0, 0, Math.toRadians(module.rotation()), true);
			renderData(module.data(), module.pointColor(), viewport, vertices, poses);
			renderData(module.fixedData(), module.fixedColor(), viewport, vertices, poses);
			diamond(vertices, poses, CENTER, CENTER, 2.2f, 0f, 0xFFE3F6ED);
			diamond(vertices, poses, CENTER, CENTER, 1.05f, 0f, module.gridColor());

			// The cache must be updated before either renderLabels call, so widths measured for
			// replaced data or another language are not reused.
			LabelCache cache = LABELS.computeIfAbsent(module, ignored -> new LabelCache());
			cache.update(module.data(), module.fixedData());
			renderLabels(module.data(), module.pointColor(), viewport, poses, buffers, cache);
			renderLabels(module.fixedData(), module.fixedColor(), viewport, poses, buffers, cache);
			poses.popPose();
		}

		/**
		 * Fills, outlines and points are each projected to pixels, converted to unit coordinates,
		 * clipped to the radar circle, then drawn back in pixels. Empty data is skipped at once.
		 */
		private void renderData(BridgeMapData data, int color, BridgeMapGeometry.Viewport viewport,
			VertexConsumer vertices, PoseStack poses) {
			if (data.isEmpty()) {
				return;
			}
			for (BridgeMapShapeGeometry.Triangle fill : BridgeMapShapeGeometry.fills(data, viewport)) {
				List<PanelMapGeometry.Point> triangle = List.of(unit(fill.a()), unit(fill.b()), unit(fill.c()));
				// The clipped polygon is fan-triangulated from its first vertex, so it must be
				// convex. Fewer than three points emit nothing. Fill alpha is forced to 0x40.
				List<PanelMapGeometry.Point> clipped = PanelMapGeometry.clipPolygon(triangle);
				int tint = fill.colorOr(color) & 0x00FFFFFF | 0x40000000;
				for (int i = 1; i + 1 < clipped.size(); i++) {
					triangle(vertices, poses, clipped.getFirst(), clipped.get(i), clipped.get(i + 1), 0f, tint);
				}
			}
			for (BridgeMapShapeGeometry.Segment edge : BridgeMapShapeGeometry.outlines(data, viewport)) {
				// A null result means the edge lies wholly outside the circle.
				PanelMapGeometry.Segment clipped = PanelMapGeometry.clip(unit(edge.from()), unit(edge.to()));
				if (clipped == null) {
					continue;
				}
				line(vertices, poses, pixelX(clipped.from()), pixelY(clipped.from()), pixelX(clipped.to()),
					pixelY(clipped.to()), 1.05f, 0f, edge.colorOr(color));
			}
			for (BridgeMapData.NamedPoint point : data.allPoints()) {
				BridgeMapGeometry.ScreenPoint screen = viewport.worldToScreen(point.point());
				PanelMapGeometry.Point normalized = unit(screen);
				if (!normalized.inside()) {
					continue;
				}
				float x = (float) screen.x();
				float y = (float) screen.y();
				// Within 0.94 of the rim, a full marker fits, so a dark diamond with 2.25
				// half-size is drawn under a colored one with 1.55.
				if (normalized.x() * normalized.x() + normalized.y() * normalized.y() <= 0.94d * 0.94d) {
					diamond(vertices, poses, x, y, 2.25f, 0f, 0xFF101A18);
					diamond(vertices, poses, x, y, 1.55f, 0f, point.colorOr(color));
				} else {
					// Near the rim the marker is clipped to the radar face
					double r = 1.55d / RADIUS;
					List<PanelMapGeometry.Point> marker = PanelMapGeometry.clipPolygon(List.of(
						new PanelMapGeometry.Point(normalized.x(), normalized.y() - r),
						new PanelMapGeometry.Point(normalized.x() - r, normalized.y()),
						new PanelMapGeometry.Point(normalized.x(), normalized.y() + r),
						new PanelMapGeometry.Point(normalized.x() + r, normalized.y())));
					for (int i = 1; i + 1 < marker.size(); i++) {
						triangle(vertices, poses, marker.getFirst(), marker.get(i), marker.get(i + 1), 0f,
							point.colorOr(color));
					}
				}
			}
		}

		/**
		 * Label widths come from the cache. Math.max(1, width) keeps an empty name from dividing
		 * by zero.
		 */
		private void renderLabels(BridgeMapData data, int color, BridgeMapGeometry.Viewport viewport, PoseStack poses,
			MultiBufferSource buffers, LabelCache cache) {
			if (data.isEmpty()) {
				return;
			}
			Font font = Minecraft.getInstance().font;
			for (BridgeMapShapeGeometry.Label label : BridgeMapShapeGeometry.labels(data, data.allPoints(), viewport)) {
				PanelMapGeometry.Point anchor = unit(label.point());
				if (!anchor.inside()) {
					continue;
				}
				int width = cache.width(font, label.name());
				// Text is drawn at half size or smaller, and no wider than 1.5 radii. For example,
				// RADIUS 27 and width 100 give scale min(0.5, 0.405) = 0.405, so d = 1.5 in unit
				// terms.
				float scale = Math.min(0.5f, 1.5f * RADIUS / Math.max(1, width));
				double d = width * scale / RADIUS;
				PanelMapGeometry.Label box = PanelMapGeometry.label(anchor, d, font.lineHeight * scale / RADIUS);
				// If the placed box is narrower than requested, the scale shrinks so the text fits
				// the box width.
				scale = (float) Math.min(scale, box.width() * RADIUS / Math.max(1, width));
				poses.pushPose();
				poses.translate(CENTER + box.x() * RADIUS, CENTER + box.y() * RADIUS, 0d);
				poses.scale(scale, scale, 1f);
				font.drawInBatch(label.name(), 0f, 0f, label.textColorOr(color), false,
					poses.last().pose(), buffers, Font.DisplayMode.POLYGON_OFFSET, 0, LIGHT);
				poses.popPose();
			}
		}

		/**
		 * Rescales so the radar rim lies at distance 1 from the origin. For example, CENTER 32 and
		 * RADIUS 27 turn pixel x 45.5 into 0.5. pixelX and pixelY reverse this.
		 */
		private PanelMapGeometry.Point unit(BridgeMapGeometry.ScreenPoint point) {
			return new PanelMapGeometry.Point((point.x() - CENTER) / RADIUS, (point.y() - CENTER) / RADIUS);
		}

		private float pixelX(PanelMapGeometry.Point point) {
			return CENTER + (float) point.x() * RADIUS;
		}

		private float pixelY(PanelMapGeometry.Point point) {
			return CENTER + (float) point.y() * RADIUS;
		}

		/**
		 * Emits only the cylinder's side wall, as one quad per segment with an outward normal. The
		 * top is covered by the bezel and disk.
		 */
		private void body(VertexConsumer vertices, PoseStack poses) {
			float depth = 9f;
			for (int i = 0; i < 64; i++) {
				float x1 = CENTER + CIRCLE_X[i] * CENTER;
				float y1 = CENTER + CIRCLE_Y[i] * CENTER;
				float x2 = CENTER + CIRCLE_X[i + 1] * CENTER;
				float y2 = CENTER + CIRCLE_Y[i + 1] * CENTER;
				float nx = NORMAL_X[i];
				float ny = NORMAL_Y[i];
				sideVertex(vertices, poses, x1, y1, 0f, nx, ny);
				sideVertex(vertices, poses, x2, y2, 0f, nx, ny);
				sideVertex(vertices, poses, x2, y2, depth, nx, ny);
				sideVertex(vertices, poses, x1, y1, depth, nx, ny);
			}
		}

		private void sideVertex(VertexConsumer vertices, PoseStack poses, float x, float y, float z, float nx,
			float ny) {
			vertices.addVertex(poses.last(), x, y, z).setColor(0xFF505A55)
				.setUv(0f, 0f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LIGHT).setNormal(poses.last(), nx, ny, 0f);
		}

		/**
		 * One quad per segment between the outer and inner radii.
		 */
		private void annulus(VertexConsumer vertices, PoseStack poses, float outer, float inner, int color) {
			for (int i = 0; i < 64; i++) {
				float x1 = CIRCLE_X[i];
				float y1 = CIRCLE_Y[i];
				float x2 = CIRCLE_X[i + 1];
				float y2 = CIRCLE_Y[i + 1];
				vertex(vertices, poses, CENTER + x1 * outer, CENTER + y1 * outer, 0f, color);
				vertex(vertices, poses, CENTER + x1 * inner, CENTER + y1 * inner, 0f, color);
				vertex(vertices, poses, CENTER + x2 * inner, CENTER + y2 * inner, 0f, color);
				vertex(vertices, poses, CENTER + x2 * outer, CENTER + y2 * outer, 0f, color);
			}
		}

		/**
		 * Each segment is a quad with the center repeated, making a triangle in the quad-based
		 * buffer. The order center, i+1, i sets the winding that triangle() matches.
		 */
		private void disk(VertexConsumer vertices, PoseStack poses, float cx, float cy, float radius, float depth,
			int color) {
			for (int i = 0; i < 64; i++) {
				vertex(vertices, poses, cx, cy, depth, color);
				vertex(vertices, poses, cx + CIRCLE_X[i + 1] * radius, cy + CIRCLE_Y[i + 1] * radius, depth, color);
				vertex(vertices, poses, cx + CIRCLE_X[i] * radius, cy + CIRCLE_Y[i] * radius, depth, color);
				vertex(vertices, poses, cx, cy, depth, color);
			}
		}

		private void ring(VertexConsumer vertices, PoseStack poses, float radius, float thickness, float depth,
			int color) {
			for (int i = 0; i < 64; i++) {
				line(vertices, poses, CENTER + CIRCLE_X[i] * radius, CENTER + CIRCLE_Y[i] * radius,
					CENTER + CIRCLE_X[i + 1] * radius, CENTER + CIRCLE_Y[i + 1] * radius, thickness, depth, color);
			}
		}

		private void triangle(VertexConsumer vertices, PoseStack poses, PanelMapGeometry.Point a, PanelMapGeometry.Point b,
			PanelMapGeometry.Point c, float depth, int color) {
			// A positive cross product means the opposite winding from the disk fans, so b and c
			// are swapped to keep all clipped triangles facing the same way. Vertex a is emitted
			// twice to fill the fourth quad vertex.
			if ((b.x() - a.x()) * (c.y() - a.y()) - (b.y() - a.y()) * (c.x() - a.x()) > 0d) {
				PanelMapGeometry.Point swap = b;
				b = c;
				c = swap;
			}
			vertex(vertices, poses, pixelX(a), pixelY(a), depth, color);
			vertex(vertices, poses, pixelX(b), pixelY(b), depth, color);
			vertex(vertices, poses, pixelX(c), pixelY(c), depth, color);
			vertex(vertices, poses, pixelX(a), pixelY(a), depth, color);
		}

		private void diamond(VertexConsumer vertices, PoseStack poses, float x, float y, float radius, float depth,
			int color) {
			vertex(vertices, poses, x, y - radius, depth, color);
			vertex(vertices, poses, x - radius, y, depth, color);
			vertex(vertices, poses, x, y + radius, depth, color);
			vertex(vertices, poses, x + radius, y, depth, color);
		}

		/**
		 * Builds a quad offset by half the thickness on each side, perpendicular to the segment. A
		 * zero-length segment is skipped, since normalizing it would divide by zero.
		 */
		private void line(VertexConsumer vertices, PoseStack poses, float x1, float y1, float x2, float y2, float thickness,
			float depth, int color) {
			float dx = x2 - x1;
			float dy = y2 - y1;
			float length = (float) Math.hypot(dx, dy);
			if (length <= 0f) {
				return;
			}
			float ox = -dy / length * thickness * 0.5f;
			float oy = dx / length * thickness * 0.5f;
			vertex(vertices, poses, x1 + ox, y1 + oy, depth, color);
			vertex(vertices, poses, x2 + ox, y2 + oy, depth, color);
			vertex(vertices, poses, x2 - ox, y2 - oy, depth, color);
			vertex(vertices, poses, x1 - ox, y1 - oy, depth, color);
		}

		/**
		 * A normal of -1 in pixel depth maps to block +y, so every flat element faces up.
		 */
		private void vertex(VertexConsumer vertices, PoseStack poses, float x, float y, float z, int color) {
			vertices.addVertex(poses.last(), x, y, z).setColor(color)
				.setUv(0f, 0f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LIGHT).setNormal(poses.last(), 0f, 0f, -1f);
		}
	}

	/**
	 * Caches font widths by label name for one module. The data references are compared by
	 * identity, not by contents.
	 */
	private static final class LabelCache {
		private BridgeMapData data;
		private BridgeMapData fixed;
		private Language language;
		private final Map<String, Integer> widths = new HashMap<>();

		private void update(BridgeMapData data, BridgeMapData fixed) {
			// Any replaced data object or a change of language instance clears every cached width.
			if (this.data != data || this.fixed != fixed || language != Language.getInstance()) {
				widths.clear();
				this.data = data;
				this.fixed = fixed;
				language = Language.getInstance();
			}
		}

		private int width(Font font, String name) {
			return widths.computeIfAbsent(name, font::width);
		}
	}
}
