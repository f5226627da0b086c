/*
 * Lists rows, each either a heading with no JSON or a copyable entry carrying a JSON string, in a
 * clipped, scrollable body with a scrollbar, a copy-selected button and a timed status line. The
 * owning screen calls layout with its own panel position and then passes that Layout to render,
 * renderTooltip and the mouse handlers. layout picks a side panel when there is room left of the
 * screen's panel; otherwise it yields an open button that expands into a centred modal. Scroll
 * offset, thumb grab offset, the popup flag and a wrapped-label cache keyed on body width persist
 * between calls. Copying is done by callbacks; copied only records the outcome for display.
 */
package com.daltedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/** Scrollable attribute viewer shown beside the screen or as a modal popup. */
final class DynamicFilterAttributePanel {
    private static final String KEY = "gui.create_afn.dynamic_filter.attributes.";
    /**
     * Also the wheel step in mouseScrolled, so one notch moves one entry row.
     */
    private static final int ROW_HEIGHT = 24;
    private static final int HEADING_HEIGHT = 15;

    private List<Row> rows = List.of();
    private List<List<FormattedCharSequence>> wrapped = List.of();
    private int wrapWidth = -1;
    private int scroll;
    /**
     * -1 means no scrollbar drag is in progress; otherwise it is the distance in pixels from the
     * thumb top to where it was grabbed.
     */
    private int grabOffset = -1;
    private boolean popup;
    /**
     * Millisecond time until which the copied or failed status replaces the idle copy hint.
     */
    private long statusUntil;
    private boolean copySucceeded;

    void setRows(List<Row> rows) {
        // Resetting wrapWidth marks the wrap cache stale so the new labels are split on the next
        // render, and scroll restarts at the top.
        this.rows = List.copyOf(rows);
        this.wrapWidth = -1;
        this.scroll = 0;
    }

    void copied(boolean succeeded) {
        copySucceeded = succeeded;
        // The copy outcome stays visible for 1.8 seconds.
        statusUntil = Util.getMillis() + 1800L;
    }

    void close() {
        popup = false;
        grabOffset = -1;
    }

    Layout layout(
            int screenWidth, int screenHeight,
            int panelLeft, int panelTop, int panelHeight
    ) {
        // Side placement needs the screen panel to start at x ≥ 140, which leaves at least 126
        // pixels for the side panel.
        boolean side = panelLeft >= 140;
        Rect open = side ? null : new Rect(panelLeft + 5, panelTop + 1, 34, 13);
        // Compact mode: with no room at the side and no popup open, only the open button exists
        // and every other rect is null.
        if (!side && !popup) return new Layout(null, null, null, null, open, false);

        int availableWidth = side ? panelLeft - 14 : screenWidth - 16;
        // Example: side mode with panelLeft 200, panelTop 30, panelHeight 166 on a 480x270 screen
        // gives width 176, height 166, left 17, top 30; popup mode on the same screen gives
        // 240x230 at (120, 20).
        int width = Math.min(side ? 176 : 240, availableWidth);
        int height = Math.min(side ? panelHeight : 230, screenHeight - 16);
        int left = side ? panelLeft - width - 7 : (screenWidth - width) / 2;
        int top = side
                ? Math.clamp(panelTop, 8, Math.max(8, screenHeight - height - 8))
                : (screenHeight - height) / 2;
        Rect panel = new Rect(left, top, width, height);
        // The body starts 25 pixels down to clear the header bar, ends 20 pixels above the bottom
        // for the status line, and is 16 narrower so the scrollbar track fits at body.right() + 3.
        Rect body = new Rect(left + 5, top + 25, width - 16, height - 45);
        Rect copy = new Rect(left + width - (side ? 60 : 77), top + 4, 54, 16);
        Rect close = side ? null : new Rect(left + width - 19, top + 4, 15, 16);
        // Only the popup is modal; the side panel shares the screen with other widgets.
        return new Layout(panel, body, copy, close, open, !side);
    }

    void render(
            GuiGraphics graphics, Font font, Layout layout,
            int mouseX, int mouseY, boolean selectedCopyable
    ) {
        if (layout.panel() == null) {
            button(
                    graphics, font, layout.open(),
                    Component.translatable(KEY + "open"), true,
                    mouseX, mouseY
            );
            return;
        }
        Rect panel = layout.panel();
        Rect body = layout.body();
        // Scroll is re-clamped every frame because rows or the body height may have changed since
        // the last scroll.
        scroll = Math.clamp(scroll, 0, maximumScroll(body));

        frame(graphics, panel);
        graphics.fill(
                panel.x() + 2, panel.y() + 2, panel.right() - 2,
                panel.y() + 22, 0xffe3b85e
        );
        graphics.drawString(
                font, Component.translatable(KEY + "title"),
                panel.x() + 6, panel.y() + 8,
                0xff49352a, false
        );
        button(graphics, font, layout.copy(),
                Component.translatable(KEY + "copy_selected"),
                selectedCopyable, mouseX, mouseY);
        if (layout.close() != null) {
            button(graphics, font, layout.close(), Component.literal("x"),
                    true, mouseX, mouseY);
        }

        // Labels are re-split only when the text width changes; wrapped stays index-aligned with
        // rows.
        if (wrapWidth != body.width() - 16) {
            wrapWidth = body.width() - 16;
            List<List<FormattedCharSequence>> lines = new ArrayList<>();
            for (Row row : rows) {
                // Math.max keeps the split width positive when the body is very narrow.
                lines.add(font.split(row.label(), Math.max(1, wrapWidth)));
            }
            wrapped = List.copyOf(lines);
        }

        graphics.enableScissor(
                body.x(), body.y(), body.right(), body.bottom()
        );
        if (rows.isEmpty()) {
            int y = body.y() + 5;
            for (FormattedCharSequence line : font.split(
                    Component.translatable(KEY + "empty"), body.width() - 4
            )) {
                graphics.drawString(
                        font, line, body.x() + 2, y,
                        0xff66615a, false
                );
                y += font.lineHeight + 2;
            }
        }
        // Rows begin at the body top shifted up by the scroll offset; only rows overlapping the
        // body are drawn, and the scissor trims partial ones.
        int y = body.y() - scroll;
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            int height = row.height();
            if (y + height > body.y() && y < body.bottom()) {
                boolean hovered = !row.heading() && body.contains(mouseX, mouseY)
                        && mouseY >= y && mouseY < y + height;
                if (!row.heading()) {
                    graphics.fill(
                            body.x(), y, body.right(), y + height - 1,
                            hovered ? 0xffe5c982 : 0xffb4aea3
                    );
                }
                // Entries show at most two wrapped lines and headings one; a one-line entry is
                // pushed down half a line height to centre it in the 24-pixel row.
                int lineY = y + (row.heading() ? 3
                        : 3 + (wrapped.get(i).size() == 1 ? font.lineHeight / 2 : 0));
                for (int line = 0; line < Math.min(row.heading() ? 1 : 2,
                        wrapped.get(i).size()); line++) {
                    graphics.drawString(
                            font, wrapped.get(i).get(line),
                            body.x() + 3, lineY,
                            row.heading() ? 0xff696054 : 0xff352e28,
                            false);
                    lineY += font.lineHeight;
                }
                if (!row.heading()) {
                    // Two small offset outlines mark each entry row at its right edge.
                    graphics.renderOutline(
                            body.right() - 10, y + 7,
                            5, 6, 0xff73634d
                    );
                    graphics.renderOutline(
                            body.right() - 8, y + 9,
                            5, 6, 0xff73634d
                    );
                }
            }
            y += height;
        }
        graphics.disableScissor();

        Rect track = track(body);
        // The track and thumb appear only when the content is taller than the body.
        if (maximumScroll(body) > 0) {
            graphics.fill(
                    track.x(), track.y(), track.right(), track.bottom(),
                    0xff77716a
            );
            Rect thumb = thumb(body);
            graphics.fill(
                    thumb.x(), thumb.y(), thumb.right(), thumb.bottom(),
                    0xffe1be78
            );
        }
        boolean activeStatus = statusUntil > Util.getMillis();
        String status = activeStatus
                ? (copySucceeded ? "copied" : "failed") : "copy";
        graphics.drawString(
                font, Component.translatable(KEY + status),
                panel.x() + 6, panel.bottom() - 14,
                activeStatus && copySucceeded ? 0xff35663c : 0xff625a4f,
                false
        );
    }

    void renderTooltip(
            GuiGraphics graphics, Font font, Layout layout,
            int mouseX, int mouseY
    ) {
        // Headings have no JSON to copy, so they get no tooltip.
        Row row = hoveredRow(layout.body(), mouseX, mouseY);
        if (row != null && !row.heading()) {
            graphics.renderComponentTooltip(font, List.of(
                    row.label(), Component.translatable(KEY + "copy")
            ), mouseX, mouseY);
        }
    }

    boolean mouseClicked(
            Layout layout, double mouseX, double mouseY, int button,
            boolean selectedCopyable, Runnable selectedCopy,
            Consumer<String> rowCopy
    ) {
        if (layout.panel() == null) {
            // In compact mode only a left click on the open button is handled, switching to the
            // popup.
            if (button != 0 || !layout.open().contains(mouseX, mouseY)) {
                return false;
            }
            popup = true;
            return true;
        }
        // While modal, a click outside the panel or on the close button closes it on a left click,
        // and any such click is consumed so nothing behind the popup reacts.
        if (layout.modal() && (!layout.panel().contains(mouseX, mouseY)
                || layout.close().contains(mouseX, mouseY))) {
            if (button == 0) {
                close();
            }
            return true;
        }
        if (!layout.panel().contains(mouseX, mouseY)) return false;
        // Other buttons are consumed inside the panel but do nothing.
        if (button != 0) return true;
        if (layout.copy().contains(mouseX, mouseY)) {
            if (selectedCopyable) {
                selectedCopy.run();
            }
            return true;
        }
        if (maximumScroll(layout.body()) > 0
                && track(layout.body()).contains(mouseX, mouseY)) {
            Rect thumb = thumb(layout.body());
            // Grabbing the thumb keeps its grab point under the cursor; clicking elsewhere on the
            // track grabs the thumb at its middle, so the immediate drag jumps the thumb centre to
            // the cursor.
            grabOffset = thumb.contains(mouseX, mouseY)
                    ? (int) mouseY - thumb.y() : thumb.height() / 2;
            drag(layout.body(), mouseY);
            return true;
        }
        Row row = hoveredRow(layout.body(), mouseX, mouseY);
        // Clicking an entry row copies that row's JSON through the callback.
        if (row != null && !row.heading()) {
            rowCopy.accept(row.json());
        }
        return true;
    }

    boolean mouseScrolled(
            Layout layout, double mouseX, double mouseY, double delta
    ) {
        if (layout.panel() == null) return false;
        if (layout.panel().contains(mouseX, mouseY)) {
            // Positive delta scrolls up; each unit moves 24 pixels, clamped to the scroll range.
            scroll = Math.clamp(scroll - (int) Math.round(delta * 24.0),
                    0, maximumScroll(layout.body()));
            return true;
        }
        // Outside the panel, a modal popup still swallows the wheel; a side panel lets it pass.
        return layout.modal();
    }

    boolean mouseDragged(Layout layout, double mouseY, int button) {
        // Body is null in compact mode, so a stale grab cannot drag.
        if (grabOffset < 0 || button != 0 || layout.body() == null) {
            return false;
        }
        drag(layout.body(), mouseY);
        return true;
    }

    boolean mouseReleased() {
        if (grabOffset < 0) return false;
        grabOffset = -1;
        return true;
    }

    /**
     * Maps the thumb top, clamped to its travel, linearly onto the scroll range; with body height
     * 100 and content 300, the thumb is 33 and travel 67, so mouse 50 below the body top with
     * grabOffset 16 gives round(34 * 200 / 67) = 101.
     */
    private void drag(Rect body, double mouseY) {
        Rect thumb = thumb(body);
        int travel = body.height() - thumb.height();
        scroll = (int) Math.round(Math.clamp(
                mouseY - body.y() - grabOffset, 0, travel
        ) * (double) maximumScroll(body) / Math.max(1, travel));
    }

    private Row hoveredRow(Rect body, double mouseX, double mouseY) {
        if (body == null || !body.contains(mouseX, mouseY)) return null;
        // Converts the pointer into content coordinates, then walks the rows subtracting each
        // height until the point falls inside one.
        int contentY = (int) mouseY - body.y() + scroll;
        for (Row row : rows) {
            if (contentY < row.height()) return row;
            contentY -= row.height();
        }
        return null;
    }

    private int contentHeight() {
        return rows.stream().mapToInt(Row::height).sum();
    }

    private int maximumScroll(Rect body) {
        return Math.max(0, contentHeight() - body.height());
    }

    private Rect track(Rect body) {
        return new Rect(body.right() + 3, body.y(), 4, body.height());
    }

    private Rect thumb(Rect body) {
        // Thumb height is proportional to the visible fraction of the content, at least 12 pixels
        // and never taller than the body.
        int height = Math.min(body.height(), Math.max(
                12, body.height() * body.height() / Math.max(1, contentHeight())
        ));
        // Thumb offset is the same fraction of its free travel as scroll is of the maximum scroll;
        // Math.max avoids dividing by zero when nothing scrolls.
        int y = (int) Math.round(
                (double) (body.height() - height) * scroll
                        / Math.max(1, maximumScroll(body))
        );
        return new Rect(body.right() + 3, body.y() + y, 4, height);
    }

    /**
     * Layers, from the outside in: a dark border, a light bevel, the face, then a dark shade along
     * the right and bottom edges.
     */
    private static void frame(GuiGraphics graphics, Rect rect) {
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), 0xff292622);
        graphics.fill(rect.x() + 1, rect.y() + 1, rect.right() - 1, rect.bottom() - 1, 0xfff0ebdf);
        graphics.fill(rect.x() + 2, rect.y() + 2, rect.right() - 2, rect.bottom() - 2, 0xffc6c0b4);
        graphics.fill(rect.right() - 2, rect.y() + 2, rect.right() - 1, rect.bottom() - 1, 0xff6e675d);
        graphics.fill(rect.x() + 2, rect.bottom() - 2, rect.right() - 1, rect.bottom() - 1, 0xff6e675d);
    }

    private static void button(
            GuiGraphics graphics, Font font, Rect rect, Component label,
            boolean enabled, double mouseX, double mouseY
    ) {
        if (rect == null) return;
        String sprite = !enabled ? "widget/button_disabled"
                : rect.contains(mouseX, mouseY)
                ? "widget/button_highlighted" : "widget/button";
        graphics.blitSprite(
                ResourceLocation.withDefaultNamespace(sprite),
                rect.x(), rect.y(), rect.width(), rect.height()
        );
        // Cuts the label to fit the button with 3 pixels of padding per side, then centres it.
        String text = font.plainSubstrByWidth(
                label.getString(), Math.max(1, rect.width() - 6)
        );
        int x = rect.x() + (rect.width() - font.width(text)) / 2;
        int y = rect.y() + (rect.height() - font.lineHeight) / 2;
        graphics.drawString(
                font, text, x, y,
                enabled ? 0xffffffff : 0xffa0a0a0, false
        );
    }

    record Layout(
            Rect panel, Rect body, Rect copy, Rect close,
            Rect open, boolean modal
    ) {}

    record Rect(int x, int y, int width, int height) {
        int right() { return x + width; }
        int bottom() { return y + height; }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < right()
                    && mouseY >= y && mouseY < bottom();
        }
    }

    record Row(Component label, String json) {
        /**
         * A row without JSON is a heading: shorter, never highlighted and not copyable.
         */
        boolean heading() { return json == null; }
        int height() { return heading() ? HEADING_HEIGHT : ROW_HEIGHT; }
    }
}
