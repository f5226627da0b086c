/*
 * Holds the state of a grid editor in which channels are placed as rectangles of cells, and draws
 * it. accept loads a grid size and a placement list. A left click with a selected channel starts a
 * drag, drag moves the far corner, and release turns the normalized rectangle into a placement if
 * fits allows it, replacing that channel's earlier placement. A right click removes the placements
 * under the cursor. Cell size and grid origin come from BridgeBackplanePreview geometry,
 * recomputed from the current pan and zoom on each call.
 */
package com.daltedex.client.screen;

import com.daltedex.bridge.model.BridgeScreenPlacement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/** Editor state for multiple rectangular channel placements. */
final class BridgeScreenLayoutEditor {
	/**
	 * Viewport bounds in the same coordinate space as the pointer arguments; pan is also clamped
	 * to these sizes.
	 */
	static final int LEFT = 284;
	static final int TOP = 53;
	static final int WIDTH = 170;
	static final int HEIGHT = 181;
	private static final int LABEL_PADDING = 3;
	private static final int LABEL_CACHE_LIMIT = 128;
	/**
	 * Access order plus removeEldestEntry makes this an LRU cache: once it holds more than 128
	 * labels, the least recently read or written channel is dropped.
	 */
	private final Map<UUID, CachedLabel> labelCache = new LinkedHashMap<>(
			16, 0.75F, true) {
		@Override
		protected boolean removeEldestEntry(
				Map.Entry<UUID, CachedLabel> eldest) {
			return size() > LABEL_CACHE_LIMIT;
		}
	};
	private int width = 1;
	private int height = 1;
	/**
	 * Always replaced with an immutable copy, so a list returned by placements() does not change
	 * afterwards.
	 */
	private List<BridgeScreenPlacement> placements = List.of();
	/**
	 * Set only from a drag-starting click until release, accept, or removeChannel of that channel;
	 * the start and end fields are the drag corners in cell coordinates.
	 */
	private UUID draggingChannel;
	private int startX;
	private int startY;
	private int endX;
	private int endY;
	private int panX;
	private int panY;
	private float zoom = 1f;

	/**
	 * Clamps each grid dimension to 1..16, treats null as an empty list, and cancels any drag;
	 * placements are not checked against the new size.
	 */
	void accept(int width, int height, List<BridgeScreenPlacement> placements) {
		this.width = Mth.clamp(width, 1, 16);
		this.height = Mth.clamp(height, 1, 16);
		this.placements = List.copyOf(placements == null ? List.of() : placements);
		draggingChannel = null;
	}

	List<BridgeScreenPlacement> placements() { return placements; }
	boolean dragging() { return draggingChannel != null; }

	/**
	 * Also cancels a drag of that channel so that release cannot re-add it.
	 */
	boolean removeChannel(UUID channelId) {
		List<BridgeScreenPlacement> next = new ArrayList<>(placements);
		boolean removed = next.removeIf(p -> p.channelId().equals(channelId));
		if (removed) placements = List.copyOf(next);
		if (channelId.equals(draggingChannel)) draggingChannel = null;
		return removed;
	}

	private BridgeBackplanePreview.Geometry geometry() {
		return BridgeBackplanePreview.geometry(width, height, panX, panY, zoom);
	}

	private int pitch() { return geometry().cellSize(); }
	private int gridLeft() { return geometry().originX(); }
	private int gridTop() { return geometry().originY(); }

	boolean insideViewport(double x, double y) {
		return x >= LEFT && x < LEFT + WIDTH
				&& y >= TOP && y < TOP + HEIGHT;
	}

	/**
	 * Pan is rounded to whole pixels and kept within one viewport width or height in either
	 * direction.
	 */
	void panBy(double dx, double dy) {
		panX = net.minecraft.util.Mth.clamp(panX + (int) Math.round(dx),
				-WIDTH, WIDTH);
		panY = net.minecraft.util.Mth.clamp(panY + (int) Math.round(dy),
				-HEIGHT, HEIGHT);
	}

	void zoom(double amount) {
		zoom = net.minecraft.util.Mth.clamp(zoom + (float) amount,
				0.65F, 1.6F);
	}

	/**
	 * Requires the point to be inside both the viewport and the grid rectangle, so parts of a grid
	 * panned out of view do not take clicks.
	 */
	boolean inside(double x, double y) {
		BridgeBackplanePreview.Geometry geometry = geometry();
		return insideViewport(x, y)
				&& x >= geometry.originX() && x < geometry.right()
				&& y >= geometry.originY() && y < geometry.bottom();
	}

	boolean click(double x, double y, int button, UUID selected) {
		if (!inside(x, y)) return false;
		// inside() guarantees a non-negative offset, so the int cast floors; with pitch 10, an
		// offset of 25 gives cell 2.
		int cellX = Mth.clamp((int) (x - gridLeft()) / pitch(), 0, width - 1);
		int cellY = Mth.clamp((int) (y - gridTop()) / pitch(), 0, height - 1);
		// Removes every placement covering the cell and reports the click as handled even when
		// nothing matched.
		if (button == 1) {
			List<BridgeScreenPlacement> next = new ArrayList<>(placements);
			next.removeIf(p -> cellX >= p.x() && cellX < p.x() + p.width()
					&& cellY >= p.y() && cellY < p.y() + p.height());
			placements = List.copyOf(next);
			return true;
		}
		if (button == 0 && selected != null) {
			draggingChannel = selected;
			startX = endX = cellX;
			startY = endY = cellY;
			return true;
		}
		return false;
	}

	void drag(double x, double y) {
		if (!dragging()) return;
		// The pointer may leave the grid, so floor handles negative offsets before clamping; an
		// offset of -3 with pitch 10 gives -1, which is clamped to 0.
		endX = Mth.clamp((int) Math.floor((x - gridLeft()) / pitch()), 0, width - 1);
		endY = Mth.clamp((int) Math.floor((y - gridTop()) / pitch()), 0, height - 1);
	}

	/**
	 * Commits only a fitting candidate, removing the channel's old placement first; the drag ends
	 * either way.
	 */
	boolean release() {
		if (!dragging()) return false;
		BridgeScreenPlacement candidate = candidate();
		boolean valid = fits(candidate);
		if (valid) {
			List<BridgeScreenPlacement> next = new ArrayList<>(placements);
			next.removeIf(p -> p.channelId().equals(candidate.channelId()));
			next.add(candidate);
			placements = List.copyOf(next);
		}
		draggingChannel = null;
		return valid;
	}

	/**
	 * Normalizes the corners into a top-left cell plus an inclusive size: start (3,1) and end
	 * (1,2) give x 1, y 1, width 3, height 2.
	 */
	private BridgeScreenPlacement candidate() {
		return new BridgeScreenPlacement(draggingChannel, Math.min(startX, endX),
				Math.min(startY, endY), Math.abs(startX - endX) + 1,
				Math.abs(startY - endY) + 1);
	}

	/**
	 * Rejects rectangles that leave the grid, then any overlap with another channel's placement.
	 * Edges are exclusive, so rectangles that only touch are allowed. The dragged channel's own
	 * placement is skipped because release replaces it.
	 */
	private boolean fits(BridgeScreenPlacement candidate) {
		if (candidate.x() < 0 || candidate.y() < 0 || candidate.x() >= width
				|| candidate.y() >= height || candidate.width() < 1 || candidate.height() < 1
				|| candidate.width() > width - candidate.x()
				|| candidate.height() > height - candidate.y()) return false;
		for (BridgeScreenPlacement p : placements) {
			if (p.channelId().equals(candidate.channelId())) continue;
			if (!(candidate.x() >= p.x() + p.width()
					|| p.x() >= candidate.x() + candidate.width()
					|| candidate.y() >= p.y() + p.height()
					|| p.y() >= candidate.y() + candidate.height())) return false;
		}
		return true;
	}

	void render(GuiGraphics graphics, Font font, int originX, int originY,
			UUID selected, Map<UUID, String> names) {
		int x = originX + gridLeft(), y = originY + gridTop();
		int pitch = pitch();
		graphics.fill(x - 2, y - 2, x + width * pitch + 2,
				y + height * pitch + 2, 0xFF211C19);
		graphics.fill(x, y, x + width * pitch, y + height * pitch, 0xFF304238);
		for (var p : placements) {
			boolean active = p.channelId().equals(selected);
			int px = x + p.x() * pitch, py = y + p.y() * pitch;
			int pw = p.width() * pitch, ph = p.height() * pitch;
			graphics.fill(px, py, px + pw, py + ph,
					active ? 0xB0789873 : 0x80697C6B);
		}
		// One-pixel lines at each interior cell boundary, drawn over the placement fills.
		for (int column = 1; column < width; column++) {
			graphics.fill(x + column * pitch, y, x + column * pitch + 1,
					y + height * pitch, 0x707B8C78);
		}
		for (int row = 1; row < height; row++) {
			graphics.fill(x, y + row * pitch, x + width * pitch,
					y + row * pitch + 1, 0x707B8C78);
		}
		// The preview uses one color when fits accepts it and another when it does not.
		if (dragging()) {
			BridgeScreenPlacement p = candidate();
			graphics.fill(x + p.x() * pitch, y + p.y() * pitch,
					x + (p.x() + p.width()) * pitch,
					y + (p.y() + p.height()) * pitch,
					fits(p) ? 0xA0B0D78F : 0xA0D57972);
		}
		// Labels are drawn last so that they sit above the grid lines and the preview.
		for (BridgeScreenPlacement p : placements) {
			renderLabel(graphics, font, p.channelId(),
					names.getOrDefault(p.channelId(), ""),
					x + p.x() * pitch, y + p.y() * pitch,
					p.width() * pitch, p.height() * pitch);
		}
	}

	/**
	 * Centers a possibly wrapped and scaled label in the placement rectangle. The cached layout is
	 * reused until the name, pixel size, font instance or line height changes. The try/finally
	 * ensures the pushed transform is popped even if drawing fails.
	 */
	private void renderLabel(GuiGraphics graphics, Font font, UUID channelId,
			String name, int x, int y, int width, int height) {
		if (name.isEmpty()) return;
		CachedLabel cached = labelCache.get(channelId);
		if (cached == null
				|| !cached.matches(name, width, height, font)) {
			// Removes 3 pixels of padding on each side, keeping at least 1 pixel.
			cached = new CachedLabel(name, width, height, font,
					font.lineHeight, layoutLabel(font, name,
							Math.max(1, width - LABEL_PADDING * 2),
							Math.max(1, height - LABEL_PADDING * 2)));
			labelCache.put(channelId, cached);
		}
		LabelLayout layout = cached.layout();
		graphics.pose().pushPose();
		try {
			graphics.pose().translate(x + (width - layout.width() * layout.scale())
					/ 2.0F, y + (height - layout.height() * layout.scale()) / 2.0F, 0.0F);
			graphics.pose().scale(layout.scale(), layout.scale(), 1.0F);
			int lineY = 0;
			for (LabelLine line : layout.lines()) {
				// Each line is centered within the widest line and stepped by the unscaled line
				// height, and the pose scale shrinks both.
				graphics.drawString(font, line.text(),
						(layout.width() - line.width()) / 2, lineY, 0xFFF6EEDC, false);
				lineY += font.lineHeight;
			}
		} finally {
			graphics.pose().popPose();
		}
	}

	/**
	 * Searches for close to the largest scale, at most 1, whose wrapped text fits; text that fits
	 * at full size is returned unchanged. Otherwise low starts where the unwrapped text fits, and
	 * 12 halvings of [low, 1] test wrapping at width / scale, keeping the last fit. For a 100x20
	 * area and 400x9 unwrapped text, low is min(1, 0.25, 2.2) = 0.25, and the first try wraps at
	 * 160 pixels for scale 0.625.
	 */
	private static LabelLayout layoutLabel(Font font, String name,
			int width, int height) {
		Component text = Component.literal(name);
		LabelLayout nativeLayout = wrapLabel(font, text, width, 1.0F);
		if (nativeLayout.fits(width, height)) return nativeLayout;
		LabelLayout unwrapped = wrapLabel(font, text, Integer.MAX_VALUE, 1.0F);
		float low = Math.min(1.0F, Math.min(width / (float) Math.max(1, unwrapped.width()),
				height / (float) Math.max(1, unwrapped.height())));
		LabelLayout best = new LabelLayout(unwrapped.lines(), unwrapped.width(), unwrapped.height(), low);
		// Binary search over scales below the native size; the result is
		// cached per channel so wrapping is not retried every frame.
		float high = 1.0F;
		for (int step = 0; step < 12; step++) {
			float scale = (low + high) / 2.0F;
			LabelLayout candidate = wrapLabel(font, text,
					Math.max(1, (int) Math.floor(width / scale)), scale);
			if (candidate.fits(width, height)) {
				low = scale;
				best = candidate;
			} else {
				high = scale;
			}
		}
		return best;
	}

	/**
	 * Width is the widest line and height is the line count times the line height, both unscaled.
	 */
	private static LabelLayout wrapLabel(Font font, Component text, int width, float scale) {
		List<FormattedCharSequence> wrapped = font.split(text, width);
		List<LabelLine> lines = new ArrayList<>(wrapped.size());
		int measuredWidth = 0;
		for (FormattedCharSequence line : wrapped) {
			int lineWidth = font.width(line);
			measuredWidth = Math.max(measuredWidth, lineWidth);
			lines.add(new LabelLine(line, lineWidth));
		}
		return new LabelLayout(List.copyOf(lines), measuredWidth, lines.size() * font.lineHeight, scale);
	}

	private record LabelLine(FormattedCharSequence text, int width) { }
	private record LabelLayout(List<LabelLine> lines, int width, int height, float scale) {
		/**
		 * Compares the scaled size against the available area.
		 */
		boolean fits(int availableWidth, int availableHeight) {
			return width * scale <= availableWidth && height * scale <= availableHeight;
		}
	}

	private record CachedLabel(String name, int width, int height,
			Font font, int lineHeight, LabelLayout layout) {
		/**
		 * The font is compared by identity, and its current line height must still equal the one
		 * cached.
		 */
		boolean matches(String name, int width, int height, Font font) {
			return this.name.equals(name) && this.width == width
					&& this.height == height && this.font == font
					&& this.lineHeight == font.lineHeight;
		}
	}
}
