package com.daltedex.client.screen;

import com.daltedex.client.gui.GuiControls;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The two tabs of the portable map terminal screen, settings (0) and map (1), in the gap between
 * the device title and the channel list. Coordinates passed in are relative to the panel's top
 * left. Which page each terminal showed last is remembered for the rest of the session.
 */
final class PortableMapTerminalTabs {
    private static final int X = 20, Y = 16, WIDTH = 38, HEIGHT = 13, GAP = 1;
    private static final Component[] LABELS = {
            Component.translatable("screen.create_afn.portable_terminal.tab.config"),
            Component.translatable("screen.create_afn.portable_terminal.tab.map")
    };
    /**
     * Static and never cleared, so it lasts the client session. An unknown terminal opens on
     * settings.
     */
    private static final Map<UUID, Boolean> LAST_MAP_PAGE = new HashMap<>();

    private PortableMapTerminalTabs() {
    }

    static boolean lastMapPage(UUID terminalId) {
        return LAST_MAP_PAGE.getOrDefault(terminalId, false);
    }

    static void remember(UUID terminalId, boolean mapPage) {
        LAST_MAP_PAGE.put(terminalId, mapPage);
    }

    static boolean hovered(double x, double y) {
        // Two 38-wide tabs with a 1-pixel gap span x 20 to 96 inclusive, and y 16 to 28.
        return x >= X && x < X + LABELS.length * (WIDTH + GAP) - GAP && y >= Y && y < Y + HEIGHT;
    }

    /** The tab under the point, or -1 (also for the gap between tabs). */
    static int hit(int x, int y) {
        if (!hovered(x, y)) return -1;
        int offset = x - X;
        // Example: x 58 is offset 38, and 38 % 39 = 38 is not below 38, so it is the gap (-1). x
        // 59 is offset 39, which is tab 1.
        return offset % (WIDTH + GAP) < WIDTH ? offset / (WIDTH + GAP) : -1;
    }

    static void draw(GuiGraphics graphics, Font font, int left, int top, int selected) {
        for (int index = 0; index < LABELS.length; index++) {
            int x = left + X + index * (WIDTH + GAP);
            GuiControls.textButton(graphics, x, top + Y, WIDTH, HEIGHT, 3, index == selected);
            String label = font.plainSubstrByWidth(LABELS[index].getString(), WIDTH - 4);
            // The label is centred in the tab after clipping to 4 pixels less than the tab width.
            graphics.drawString(font, label, x + (WIDTH - font.width(label)) / 2, top + Y + 3,
                    index == selected ? 0xFFFFFFFF : 0xFFF0DFBF, false);
        }
    }

    /** The tabs over the map page, on a dark backing so they read against the map. */
    static void drawOverlay(GuiGraphics graphics, Font font, int left, int top, int selected) {
        // The backing reaches 2 pixels past the tab strip on every side.
        graphics.fill(left + X - 2, top + Y - 2, left + X + LABELS.length * (WIDTH + GAP) - GAP + 2,
                top + Y + HEIGHT + 2, 0xC0101010);
        draw(graphics, font, left, top, selected);
    }
}
