/*
 * Draws and hit-tests a scrollable popup attached to the right edge of a button, listing channels
 * with checkbox columns for world map, minimap and, optionally, entry alerts. update has to run
 * before render, rowAt or scroll: it sizes and places the popup, decides whether it is open, and
 * returns the Bounds those methods take, or null when the popup is hidden. The open state and
 * scroll offset persist between calls in this instance.
 */
package com.daltedex.client.xaero;

import com.daltedex.xaero.XaeroReceiverPackets;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class XaeroVisibilityPopup {
    private static final int WIDTH = 168;
    private static final int HEADER = 18;
    private static final int ROW = 18;
    private static final int COLUMN = 46;
    private static final int MARGIN = 3;
    private static final int MAX_ROWS = 8;
    private static final ResourceLocation CHECKBOX =
        ResourceLocation.withDefaultNamespace("widget/checkbox");
    private static final ResourceLocation CHECKED =
        ResourceLocation.withDefaultNamespace("widget/checkbox_selected");
    private static final Component WORLD_MAP =
        Component.translatable("gui.create_afn.xaero.world_map_short");
    private static final Component MINIMAP =
        Component.translatable("gui.create_afn.xaero.minimap_short");
    private static final Component ENTRY_ALERT =
        Component.translatable("gui.create_afn.xaero.entry_alert_short");

    /**
     * Stays true while the mouse is over the button or inside the open popup; leaving both closes
     * it and resets scroll.
     */
    private boolean open;
    private double scroll;

    Bounds update(Screen screen, Button button, int count, boolean entryAlerts, double x, double y) {
        int left = button.getX() + button.getWidth();
        // Width is 168, or 214 with the entry alert column, reduced to fit between the button and
        // the screen's right margin.
        int width = Math.min(WIDTH + (entryAlerts ? COLUMN : 0), screen.width - left - MARGIN);
        // At most 8 rows are shown; with 3 channels the height is 18 + 54 + 3 = 75.
        int height = Math.min(HEADER + Math.min(count, MAX_ROWS) * ROW + MARGIN, screen.height - MARGIN * 2);
        // Too little room next to the button to show the popup
        if (width <= 107 || height < HEADER + ROW * Math.max(1, Math.min(count, 2))) {
            // With zero channels the height is 21, below the required 36, so the popup is never
            // shown.
            return null;
        }
        // Aligned with the button's top, but moved up or down to stay 3 pixels inside the screen.
        int top = Math.clamp(button.getY(), MARGIN, screen.height - height - MARGIN);
        Bounds bounds = new Bounds(left, top, width, height, entryAlerts);
        // Opening needs the button to be hovered; once open, hovering the popup itself keeps it
        // open.
        open = button.isMouseOver(x, y) || open && bounds.contains(x, y);
        if (!open) {
            scroll = 0.0D;
            return null;
        }
        // Clamped again because the channel count or available height may have changed since the
        // last call.
        scroll = Math.clamp(scroll, 0.0D, maxScroll(bounds, count));
        return bounds;
    }

    /**
     * Returns -1 outside the body, otherwise the row index including scroll, which can exceed the
     * channel count, so callers must check the range. With scroll 36 and the mouse 10 pixels below
     * bodyTop, the result is (10 + 36) / 18 = 2.
     */
    int rowAt(Bounds bounds, double mouseY) {
        if (mouseY < bounds.bodyTop() || mouseY >= bounds.bodyBottom()) {
            return -1;
        }
        return (int) ((mouseY - bounds.bodyTop() + (int) scroll) / ROW);
    }

    /**
     * One wheel step moves one 18-pixel row.
     */
    void scroll(Bounds bounds, int count, double delta) {
        scroll = Math.clamp(scroll - delta * ROW, 0.0D, maxScroll(bounds, count));
    }

    /**
     * Content height minus body height; 10 channels in the 144-pixel body of an 8-row popup allow
     * 180 - 144 = 36.
     */
    private static int maxScroll(Bounds bounds, int count) {
        return Math.max(0, count * ROW - (bounds.bodyBottom() - bounds.bodyTop()));
    }

    void render(
        GuiGraphics g,
        Bounds bounds,
        List<XaeroReceiverPackets.DisplayChannel> channels,
        Set<UUID> entryAlerts,
        int mouseX,
        int mouseY
    ) {
        Font font = Minecraft.getInstance().font;
        int left = bounds.left(), top = bounds.top(), right = bounds.right(), bottom = bounds.bottom();
        int world = bounds.worldStart(), mini = bounds.minimapStart(), entry = bounds.entryStart();
        int column = bounds.columnWidth();
        g.pose().pushPose();
        // Raised to z 450 so the popup lies in front of elements drawn at lower depth; the finally
        // block pops the pose even if drawing throws.
        g.pose().translate(0.0F, 0.0F, 450.0F);
        try {
        g.fill(left, top, right, bottom, 0xFF787878);
        g.fill(left + 1, top + 1, right - 1, bottom - 1, 0xF0222222);
        drawHeader(g, font, WORLD_MAP, world, top, column);
        drawHeader(g, font, MINIMAP, mini, top, column);
        if (bounds.entryAlerts()) {
            drawHeader(g, font, ENTRY_ALERT, entry, top, column);
        }
        g.fill(left + MARGIN, bounds.bodyTop() - 1, right - MARGIN, bounds.bodyTop(), 0xFF555555);
        g.enableScissor(left + 2, bounds.bodyTop(), right - 2, bounds.bodyBottom());
        try {
            // The hover highlight appears only when the mouse is inside the popup.
            int hovered = bounds.contains(mouseX, mouseY) ? rowAt(bounds, mouseY) : -1;
            for (int i = 0; i < channels.size(); i++) {
                int y = bounds.bodyTop() + i * ROW - (int) scroll;
                if (y + ROW <= bounds.bodyTop() || y >= bounds.bodyBottom()) {
                    continue;
                }
                XaeroReceiverPackets.DisplayChannel channel = channels.get(i);
                if (hovered == i) {
                    g.fill(left + 2, y, right - 2, y + ROW, 0xFF3B3B3B);
                }
                String name = XaeroReceiverClient.channelName(channel.name(), i).getString();
                // Names are cut to the width left of the world map column, minus 10 pixels.
                g.drawString(
                    font, font.plainSubstrByWidth(name, world - left - 10),
                    left + 6, y + 5, 0xFFF0F0F0, false
                );
                drawCheckbox(g, world + column / 2, y, channel.worldMap());
                drawCheckbox(g, mini + column / 2, y, channel.minimap());
                if (bounds.entryAlerts()) {
                    drawCheckbox(g, entry + column / 2, y, entryAlerts.contains(channel.id()));
                }
            }
        } finally {
            g.disableScissor();
        }
        } finally {
            g.pose().popPose();
        }
    }

    /**
     * Shrinks the title to fit its column with 2 pixels on each side and centres it vertically in
     * the 18-pixel header using a 9-pixel line height; a 60-pixel title in a 46-pixel column gets
     * scale 42 / 60 = 0.7. Math.max keeps the divisor at least 1 for an empty title.
     */
    private static void drawHeader(
        GuiGraphics g, Font font, Component title, int left, int top, int width
    ) {
        float scale = Math.min(1.0F, (width - 4.0F) / Math.max(1, font.width(title)));
        g.pose().pushPose();
        g.pose().translate(left + width / 2.0F, top + (HEADER - 9.0F * scale) / 2.0F, 0.0F);
        g.pose().scale(scale, scale, 1.0F);
        g.drawCenteredString(font, title, 0, 0, 0xFFEAEAEA);
        g.pose().popPose();
    }

    /**
     * A 12-pixel sprite centred on the column, 3 pixels below the row top so it sits in the middle
     * of the 18-pixel row.
     */
    private static void drawCheckbox(GuiGraphics g, int center, int y, boolean checked) {
        g.blitSprite(checked ? CHECKED : CHECKBOX, center - 6, y + 3, 12, 12);
    }

    /**
     * Popup rectangle in screen coordinates, with column starts computed right to left from the
     * right edge; without entry alerts the minimap column takes the entry position. At width 214
     * with alerts each column is min(46, (214 - 49) / 3) = 46, placing entry at left + 165,
     * minimap at left + 119 and world map at left + 73.
     */
    record Bounds(int left, int top, int width, int height, boolean entryAlerts) {
        int right() {
            return left + width;
        }

        int bottom() {
            return top + height;
        }

        int bodyTop() {
            return top + HEADER;
        }

        int bodyBottom() {
            // The body ends 3 pixels above the bottom edge.
            return bottom() - MARGIN;
        }

        int columnWidth() {
            return Math.min(COLUMN, (width - MARGIN - COLUMN) / (entryAlerts ? 3 : 2));
        }

        int entryStart() {
            return right() - MARGIN - columnWidth();
        }

        int minimapStart() {
            return entryAlerts ? entryStart() - columnWidth() : entryStart();
        }

        int worldStart() {
            return minimapStart() - columnWidth();
        }

        boolean contains(double x, double y) {
            return x >= left && x < right() && y >= top && y < bottom();
        }
    }
}
