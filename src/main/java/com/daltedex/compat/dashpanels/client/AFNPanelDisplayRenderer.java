/*
 * Draws the gauge, radio and info display modules on the client. render draws the body model, then
 * moves into a flat screen space of 1/256-block units and branches on the module kind. Coloured
 * quads go through a text render type with a plain white texture, so vertex colour alone sets
 * their colour. Text is drawn at half font size, which is why widths measured by the font are
 * halved when placing text and doubled when wrapping.
 */
package com.daltedex.compat.dashpanels.client;

import com.daltedex.compat.dashpanels.AFNDisplayModule;
import com.daltedex.compat.dashpanels.PanelDisplayGeometry;
import com.daltedex.compat.dashpanels.PanelDisplayLayout;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import moth.boxxed.panels.util.PreLoadedModel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client drawing of the gauge, radio and info display modules: body model, screen background,
 * then the needle and scale, the radio message or the info text.
 */
@OnlyIn(Dist.CLIENT)
public final class AFNPanelDisplayRenderer {
	/**
	 * White texture so quads take their colour only from the vertex colour.
	 */
	private static final ResourceLocation WHITE = ResourceLocation.withDefaultNamespace("textures/misc/white.png");
	/**
	 * Packed full block and sky light, so screens ignore world lighting.
	 */
	private static final int FULLBRIGHT = 15728880;
	/**
	 * One preloaded model per kind, named afn_ plus the lower-case kind name.
	 */
	private static final Map<AFNDisplayModule.Kind, PreLoadedModel> MODELS = new EnumMap<>(AFNDisplayModule.Kind.class);

	static {
		for (AFNDisplayModule.Kind kind : AFNDisplayModule.Kind.values()) {
			MODELS.put(kind, PreLoadedModel.create(ResourceLocation.fromNamespaceAndPath(
				"create_afn", "block/dashpanels/afn_" + kind.name().toLowerCase(Locale.ROOT))));
		}
	}

	private AFNPanelDisplayRenderer() {
	}

	/** Loading this class preloads the display models, as the sibling renderers do. */
	public static void init() {
	}

	public static void render(AFNDisplayModule module, PoseStack poses, MultiBufferSource buffers, int light) {
		AFNDisplayModule.Kind kind = module.kind();
		PreLoadedModel model = MODELS.get(kind);
		// Skipped while the model is not loaded; the screen is still drawn.
		if (model != null && model.get() != null)
			model.render(poses, RenderType.solid(), light);
		poses.pushPose();
		// Origin moves to the far corner just above the body, and the two rotations lay the screen
		// plane onto the panel surface.
		poses.translate(kind.width() / 16.0F, 0.0271875F, kind.height() / 16.0F);
		poses.mulPose(Axis.XP.rotationDegrees(90.0F));
		poses.mulPose(Axis.ZP.rotationDegrees(180.0F));
		// One unit is 1/256 block, so a module cell spans 16 units.
		poses.scale(1.0F / 256.0F, 1.0F / 256.0F, 1.0F / 256.0F);
		VertexConsumer vertices = buffers.getBuffer(RenderType.text(WHITE));
		// Screen size in units: a kind two cells wide is 32 units wide.
		float width = kind.width() * 16.0F;
		float height = kind.height() * 16.0F;
		Font font = Minecraft.getInstance().font;
		if (kind.gauge()) {
			gauge(module, vertices, poses, buffers, font, width, height);
		} else {
			// Background inset 1.5 units from each edge, leaving a frame of the body model
			// visible.
			PanelDisplayGeometry.face(vertices, poses, 1.5F, 1.5F, width - 1.5F, height - 1.5F,
				PanelDisplayGeometry.BACKGROUND, 0.0F, 0.0F, 1.0F, 1.0F, module.backgroundColor(), FULLBRIGHT);
			if (kind.radio()) radio(module, vertices, poses, buffers, font, width, height);
			else info(module, poses, buffers, font, width, height);
		}
		poses.popPose();
	}

	private static void gauge(AFNDisplayModule module, VertexConsumer vertices, PoseStack poses,
			MultiBufferSource buffers, Font font, float width, float height) {
		boolean circular = module.kind() == AFNDisplayModule.Kind.CIRCULAR_GAUGE;
		PanelDisplayGeometry.gaugeBackground(vertices, poses, circular, module.backgroundColor(), FULLBRIGHT);
		// Fan gauges pivot near the bottom edge and sweep 100 degrees; circular ones pivot in the
		// middle and sweep 270.
		float pivotX = width * 0.5F;
		float pivotY = circular ? height * 0.5F : height - 8.0F;
		float sweep = circular ? 270.0F : 100.0F;
		// For a fan 32 units tall, the pivot sits at y 24 and the radius is 18.
		float radius = circular ? width * 0.5F - 6.0F : height - 14.0F;
		// Eleven ticks; marks 0, 5 and 10 are longer. On a fan, mark 0 is at -50 degrees, mark 5
		// straight up and mark 10 at +50.
		for (int mark = 0; mark <= 10; mark++) {
			float angle = -sweep * 0.5F + sweep * mark / 10.0F;
			float length = mark % 5 == 0 ? 4.0F : 2.5F;
			bar(vertices, poses, pivotX, pivotY, angle, radius - length, radius, 0.4F, module.scaleColor());
		}
		double normalized = module.normalized();
		// A non-finite value hides the needle but leaves the scale drawn.
		if (Double.isFinite(normalized)) {
			float angle = (float) (-sweep * 0.5F + sweep * normalized);
			bar(vertices, poses, pivotX, pivotY, angle, 0.0F, radius - 1.0F, 0.6F, module.needleColor());
		}
		if (module.showName() && !module.getName().isEmpty()) {
			// The name is trimmed to 80% of the width in full-size font pixels; font width times
			// 0.25 is half its drawn width, centring it on the pivot.
			String name = font.plainSubstrByWidth(module.getName(), (int) (width * 0.8F));
			text(font, poses, buffers, name, pivotX - font.width(name) * 0.25F,
				circular ? pivotY + radius * 0.45F : pivotY - radius * 0.45F, module.scaleColor());
		}
	}

	private static void radio(AFNDisplayModule module, VertexConsumer vertices, PoseStack poses,
			MultiBufferSource buffers, Font font, float width, float height) {
		AFNDisplayModule.Message message = module.message();
		// An empty radio shows only its background.
		if (message.body().isEmpty() && message.name().isEmpty()) return;
		boolean stacked = module.kind() == AFNDisplayModule.Kind.LARGE_RADIO;
		float avatar = stacked ? 16.0F : 10.0F;
		// A missing name shows "?", which also guarantees a first code point for the initial.
		String name = message.name().isEmpty() ? "?" : message.name();
		// Wrap width is doubled because the font measures full-size text; the small layout
		// reserves the avatar plus 11 units. Large radios allow 3 lines, others 2.
		List<String> body = lines(font, message.body(), (width - (stacked ? 6.0F : avatar + 11.0F)) * 2.0F,
			stacked ? 3 : 2);
		float nameWidth = font.width(name) * 0.5F;
		float bodyWidth = 0.0F;
		for (String line : body) bodyWidth = Math.max(bodyWidth, font.width(line) * 0.5F);
		float lineHeight = font.lineHeight * 0.5F;
		PanelDisplayLayout.Radio layout = PanelDisplayLayout.radio(width, height, stacked, avatar, nameWidth,
			lineHeight, bodyWidth, body.size() * lineHeight);
		PanelDisplayLayout.Box box = layout.avatar();
		// The avatar is a plain tile carrying the speaker's initial.
		PanelDisplayGeometry.face(vertices, poses, box.x(), box.y(), box.right(), box.bottom(),
			PanelDisplayGeometry.AVATAR_BASE, 0.0F, 0.0F, 1.0F, 1.0F, 0xFF3A4A46, FULLBRIGHT);
		// Takes the first code point, so a surrogate pair is not split.
		String initial = name.substring(0, name.offsetByCodePoints(0, 1));
		text(font, poses, buffers, initial, box.x() + (box.width() - font.width(initial) * 0.5F) * 0.5F,
			box.y() + (box.height() - lineHeight) * 0.5F, module.textColor());
		text(font, poses, buffers, name, layout.name().x(), layout.name().y(), module.textColor());
		float y = layout.body().y();
		for (String line : body) {
			text(font, poses, buffers, line, layout.body().x(), y, module.textColor());
			y += lineHeight;
		}
	}

	private static void info(AFNDisplayModule module, PoseStack poses, MultiBufferSource buffers, Font font,
			float width, float height) {
		String content = module.displayText();
		if (content.isEmpty()) return;
		float lineHeight = font.lineHeight * 0.5F;
		// Line count fits the height: with a 9-pixel font a line is 4.5 units, so a 32-unit screen
		// holds (32 - 6) / 4.5, which truncates to 5 lines, and never fewer than 1.
		List<String> lines = lines(font, content, (width - 6.0F) * 2.0F, Math.max(1, (int) ((height - 6.0F) / lineHeight)));
		PanelDisplayLayout.Box box = PanelDisplayLayout.centered(width, height, width - 6.0F, lines.size() * lineHeight);
		float y = box.y();
		for (String line : lines) {
			// Each line is centred horizontally on its own drawn width.
			text(font, poses, buffers, line, (width - font.width(line) * 0.5F) * 0.5F, y, module.textColor());
			y += lineHeight;
		}
	}

	/** Greedy wrap by font width, at most maxLines lines; the rest is dropped. */
	private static List<String> lines(Font font, String text, float maxWidth, int maxLines) {
		List<String> lines = new ArrayList<>();
		// Newlines become spaces, so explicit breaks do not survive wrapping.
		String rest = text.replace('\n', ' ').strip();
		while (!rest.isEmpty() && lines.size() < maxLines) {
			String line = font.plainSubstrByWidth(rest, Math.max(1, (int) maxWidth));
			// If nothing fits, one code point is taken anyway so the loop always advances.
			if (line.isEmpty()) line = rest.substring(0, rest.offsetByCodePoints(0, 1));
			// When the text was cut, the line ends at its last space unless that space is at index
			// 0.
			int space = line.length() < rest.length() ? line.lastIndexOf(' ') : -1;
			if (space > 0) line = line.substring(0, space);
			lines.add(line);
			// Strip drops the space left at the break.
			rest = rest.substring(line.length()).strip();
		}
		return lines;
	}

	/** Text at half the font size, in panel units. */
	private static void text(Font font, PoseStack poses, MultiBufferSource buffers, String text, float x, float y,
			int color) {
		poses.pushPose();
		// The small z offset keeps the text apart from the background quad beneath it.
		poses.translate(x, y, -0.05F);
		poses.scale(0.5F, 0.5F, 0.5F);
		font.drawInBatch(text, 0.0F, 0.0F, color, false, poses.last().pose(), buffers,
			Font.DisplayMode.POLYGON_OFFSET, 0, FULLBRIGHT);
		poses.popPose();
	}

	/** A thin bar from inner to outer radius along angle degrees clockwise from straight up. */
	private static void bar(VertexConsumer vertices, PoseStack poses, float pivotX, float pivotY, float angle,
			float inner, float outer, float halfWidth, int color) {
		poses.pushPose();
		poses.translate(pivotX, pivotY, 0.0F);
		poses.mulPose(Axis.ZP.rotationDegrees(angle));
		// The quad spans y from -outer to -inner, so at angle 0 it points along negative y, the
		// straight-up direction.
		PanelDisplayGeometry.face(vertices, poses, -halfWidth, -outer, halfWidth, -inner, 0.0F,
			0.0F, 0.0F, 1.0F, 1.0F, color, FULLBRIGHT);
		poses.popPose();
	}
}
