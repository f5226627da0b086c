/*
 * Shows a modal panel listing the screen color slots, eight rows at a time, each with a swatch of
 * its current color, and keeps a map of per-slot overrides on top of a fixed set of defaults.
 * Clicking a row passes that slot and its current color to the picker callback, which can then
 * report a choice back through setOverride. render recomputes and stores the panel position each
 * frame, and mouseClicked hit-tests against those stored coordinates, so a render must come before
 * clicks are handled. Every change to the overrides runs the changed callback; closing only sets a
 * flag that the owner reads through closed().
 */
package com.daltedex.client.screen;

import com.daltedex.bridge.model.BridgeDisplayColors;
import com.daltedex.bridge.model.BridgeScreenColorSlot;
import com.daltedex.bridge.model.BridgeScreenColors;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class BridgeColorListOverlay {
    private static final int PANEL_WIDTH = 252;
    private static final int ROW_HEIGHT = 16;
    private static final int VISIBLE_ROWS = 8;
    private static final int BUTTON_HEIGHT = 16;
    private static final int RESET_WIDTH = 76;
    private static final int CLOSE_WIDTH = 52;

    private static final int ARGB_BACKDROP = 0xC0100C0A;
    private static final int ARGB_PANEL    = 0xFF1C1714;
    private static final int ARGB_BORDER   = 0xFF7A5D46;
    private static final int ARGB_ROW      = 0xFF261E19;
    private static final int ARGB_ROW_HOVER= 0xFF3A2B21;
    private static final int ARGB_TEXT     = 0xFFE8D9C7;
    private static final int ARGB_MUTED    = 0xFF9A8A78;
    private static final int ARGB_GOLD     = 0xFFFFD98A;

    /**
     * Insertion-ordered; setOverride stores only masked 24-bit RGB values that differ from the
     * slot's default.
     */
    private final Map<BridgeScreenColorSlot, Integer> overrides = new LinkedHashMap<>();
    private final Map<BridgeScreenColorSlot, Integer> defaults;
    private final Runnable changed;
    private final BiConsumer<BridgeScreenColorSlot, Integer> picker;
    private int scroll;
    private boolean closed;
    private int left;
    private int top;
    private int panelHeight;

    public BridgeColorListOverlay(Map<BridgeScreenColorSlot, Integer> initial,
                                  Map<BridgeScreenColorSlot, Integer> defaults,
                                  Runnable changed,
                                  BiConsumer<BridgeScreenColorSlot, Integer> picker) {
        if (initial != null) {
            overrides.putAll(BridgeScreenColors.sanitize(initial));
        }
        // Copied, so later changes to the caller's map are not seen here.
        this.defaults = defaults == null ? Map.of() : Map.copyOf(defaults);
        this.changed = changed;
        this.picker = picker;
    }

    public boolean closed() {
        return closed;
    }

    public void close() {
        this.closed = true;
    }

    public Map<BridgeScreenColorSlot, Integer> overrides() {
        return BridgeScreenColors.sanitize(overrides);
    }

    /**
     * A slot without a default yields -1, and since a masked override is never negative, such a
     * slot's override is never dropped as equal to its default.
     */
    private int defaultFor(BridgeScreenColorSlot slot) {
        return defaults.getOrDefault(slot, -1);
    }

    /**
     * A negative rgb clears the slot's override. Otherwise the value is masked to 24 bits, e.g.
     * 0x01123456 becomes 0x123456, and if that equals the default the override is removed so the
     * row shows the default label again.
     */
    public void setOverride(BridgeScreenColorSlot slot, int rgb) {
        if (slot == null) return;
        if (rgb < 0) {
            overrides.remove(slot);
            if (changed != null) changed.run();
            return;
        }
        int safe = rgb & 0x00FF_FFFF;
        int fallback = defaultFor(slot);
        if (safe == fallback) overrides.remove(slot);
        else overrides.put(slot, safe);
        if (changed != null) changed.run();
    }

    private void layout(int screenWidth, int screenHeight) {
        // 22 title + 8 rows × 16 + 14 gap + 16 button + 6 margin = 186. Centering on a 427×240
        // screen gives left (427-252)/2 = 87 and top (240-186)/2 = 27.
        panelHeight = 22 + VISIBLE_ROWS * ROW_HEIGHT + 14 + BUTTON_HEIGHT + 6;
        this.left = (screenWidth - PANEL_WIDTH) / 2;
        this.top = (screenHeight - panelHeight) / 2;
    }

    public void render(GuiGraphics graphics, Font font, int screenWidth, int screenHeight, int mouseX, int mouseY) {
        layout(screenWidth, screenHeight);
        graphics.fill(0, 0, screenWidth, screenHeight, ARGB_BACKDROP);
        graphics.fill(left, top, left + PANEL_WIDTH, top + panelHeight, ARGB_PANEL);
        graphics.renderOutline(left, top, PANEL_WIDTH, panelHeight, ARGB_BORDER);
        graphics.drawString(font, Component.translatable("gui.create_afn.bridge.color.title"),
                left + 10, top + 7, ARGB_GOLD, false);

        int listTop = top + 22;
        BridgeScreenColorSlot[] slots = BridgeScreenColorSlot.values();
        // Draws the window of slots starting at scroll, stopping early when fewer slots remain.
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            int index = scroll + row;
            if (index >= slots.length) break;
            BridgeScreenColorSlot slot = slots[index];
            int rowY = listTop + row * ROW_HEIGHT;
            boolean hovered = rowHit(mouseX, mouseY, rowY);
            graphics.fill(left + 8, rowY, left + PANEL_WIDTH - 14, rowY + ROW_HEIGHT - 2,
                    hovered ? ARGB_ROW_HOVER : ARGB_ROW);
            // The swatch shows the override if present, else the default, which may be -1.
            int configured = overrides.containsKey(slot) ? overrides.get(slot) : defaultFor(slot);
            graphics.fill(left + 12, rowY + 3, left + 22, rowY + 11, BridgeDisplayColors.argb(configured));
            graphics.renderOutline(left + 11, rowY + 2, 12, 10, ARGB_BORDER);
            graphics.drawString(font, Component.translatable(slot.langKey()), left + 28, rowY + 4, ARGB_TEXT, false);
            if (!overrides.containsKey(slot)) {
                graphics.drawString(font, Component.translatable("gui.create_afn.bridge.color.default"),
                        left + PANEL_WIDTH - 44, rowY + 4, ARGB_MUTED, false);
            }
        }
        // The scrollbar appears only when there are more slots than visible rows. With 16 slots
        // the track is 126 high, the thumb is max(12, 126*8/16) = 63, maxScroll is 8, and at
        // scroll 4 the thumb sits 63*4/8 = 31 below the track top.
        if (slots.length > VISIBLE_ROWS) {
            int trackX = left + PANEL_WIDTH - 11;
            int trackY = listTop;
            int trackHeight = VISIBLE_ROWS * ROW_HEIGHT - 2;
            graphics.fill(trackX, trackY, trackX + 3, trackY + trackHeight, 0xFF120E0B);
            int thumbHeight = Math.max(12, trackHeight * VISIBLE_ROWS / slots.length);
            int maxScroll = slots.length - VISIBLE_ROWS;
            int thumbY = trackY + (trackHeight - thumbHeight) * scroll / Math.max(1, maxScroll);
            graphics.fill(trackX, thumbY, trackX + 3, thumbY + thumbHeight, ARGB_GOLD);
        }

        int buttonY = top + panelHeight - BUTTON_HEIGHT - 6;
        drawButton(graphics, font, left + 10, buttonY, RESET_WIDTH, BUTTON_HEIGHT,
                Component.translatable("gui.create_afn.bridge.color.reset"),
                inside(mouseX, mouseY, left + 10, buttonY, RESET_WIDTH));
        drawButton(graphics, font, left + PANEL_WIDTH - 10 - CLOSE_WIDTH, buttonY,
                CLOSE_WIDTH, BUTTON_HEIGHT,
                Component.translatable("gui.create_afn.bridge.color.close"),
                inside(mouseX, mouseY, left + PANEL_WIDTH - 10 - CLOSE_WIDTH, buttonY, CLOSE_WIDTH));
    }

    /**
     * Matches the row fill, leaving the 2-pixel gap between rows unclickable; the right edge is
     * inclusive.
     */
    private boolean rowHit(double mouseX, double mouseY, int rowY) {
        return mouseX >= left + 8 && mouseX <= left + PANEL_WIDTH - 14
                && mouseY >= rowY && mouseY < rowY + ROW_HEIGHT - 2;
    }

    /**
     * The hit area reaches 2 pixels below the drawn button, and its height is always BUTTON_HEIGHT
     * whatever the drawn height.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int w) {
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + BUTTON_HEIGHT + 2;
    }

    private void drawButton(GuiGraphics graphics, Font font, int x, int y, int w, int h, Component label, boolean hovered) {
        graphics.fill(x, y, x + w, y + h, hovered ? 0xFF4A392C : 0xFF2E251E);
        graphics.renderOutline(x, y, w, h, ARGB_BORDER);
        // Offsets by (h - 8) / 2 to center text 8 pixels high, e.g. 4 for a 16-pixel button.
        graphics.drawCenteredString(font, label, x + w / 2, y + (h - 8) / 2,
                hovered ? ARGB_GOLD : ARGB_TEXT);
    }

    /**
     * Uses left, top and panelHeight from the last render. A row click sends the override or,
     * failing that, the default.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (closed) return false;
        BridgeScreenColorSlot[] slots = BridgeScreenColorSlot.values();
        int listTop = top + 22;
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            int index = scroll + row;
            if (index >= slots.length) break;
            if (rowHit(mouseX, mouseY, listTop + row * ROW_HEIGHT)) {
                BridgeScreenColorSlot slot = slots[index];
                if (picker != null) {
                    picker.accept(slot, overrides.getOrDefault(slot, defaultFor(slot)));
                }
                return true;
            }
        }
        int buttonY = top + panelHeight - BUTTON_HEIGHT - 6;
        if (inside(mouseX, mouseY, left + 10, buttonY, RESET_WIDTH)) {
            // Reset drops every override at once, so every row falls back to its default.
            overrides.clear();
            if (changed != null) changed.run();
            return true;
        }
        if (inside(mouseX, mouseY, left + PANEL_WIDTH - 10 - CLOSE_WIDTH, buttonY, CLOSE_WIDTH)) {
            closed = true;
            return true;
        }
        // Any click while open is consumed, even outside the panel, so nothing beneath receives
        // it.
        return true;
    }

    /**
     * Moves one row per event whatever the delta's size, with positive delta scrolling up, clamped
     * to 0..maxScroll. Returns false when the list fits or delta is zero, so the event is not
     * consumed.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        int maxScroll = BridgeScreenColorSlot.values().length - VISIBLE_ROWS;
        if (maxScroll <= 0 || delta == 0) return false;
        scroll = Math.max(0, Math.min(maxScroll, scroll + (delta > 0 ? -1 : 1)));
        return true;
    }

    /**
     * Only Escape is handled; it closes the overlay, and any other key returns false.
     */
    public boolean keyPressed(int key) {
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
            closed = true;
            return true;
        }
        return false;
    }
}
