/*
 * Drawing helpers for bridge controls, each choosing a shared sprite by state or building a shape
 * from plain fills.
 */
package com.daltedex.client.screen;

import com.daltedex.client.gui.GuiSprite;
import com.daltedex.client.gui.GuiSprites;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

final class BridgeGuiSprites {

    private BridgeGuiSprites() {
    }

    static void importExport(GuiGraphics graphics, int x, int y, boolean export, boolean pressed) {
        GuiSprite sprite = export
                ? pressed ? GuiSprites.EXPORT_PRESSED : GuiSprites.EXPORT
                : pressed ? GuiSprites.IMPORT_PRESSED : GuiSprites.IMPORT;
        sprite.draw(graphics, x, y);
    }

    /**
     * Draws 2 pixel end caps and tiles the 55 pixel middle of the 59 pixel source between them,
     * skipping widths under 4. For width 120 the middle pieces start at 2, 57 and 112, the last
     * cut to 6 pixels, and the right cap sits at 118.
     */
    static void sliderTrack(GuiGraphics graphics, int x, int y, int width) {
        int cap = 2;
        int sourceMiddle = 59 - cap * 2;
        if (width < cap * 2) {
            return;
        }
        GuiSprites.SLIDER_TRACK.blit(
                graphics, x, y, 0.0F, 0.0F, cap, 4);
        for (int offset = cap; offset < width - cap; offset += sourceMiddle) {
            int segment = Math.min(sourceMiddle, width - cap - offset);
            GuiSprites.SLIDER_TRACK.blit(
                    graphics, x + offset, y, cap, 0.0F, segment, 4
            );
        }
        GuiSprites.SLIDER_TRACK.blit(
                graphics, x + width - cap, y, 59 - cap, 0.0F, cap, 4);
    }

    /**
     * Maps to the two end states; the middle sprite is only reachable through toggleState.
     */
    static void toggle(GuiGraphics graphics, int x, int y, boolean enabled) {
        toggleState(graphics, x, y, enabled ? 2 : 0);
    }

    static void toggleState(GuiGraphics graphics, int x, int y, int state) {
        // Out-of-range states are clamped, so negatives draw the left sprite and anything above 2
        // draws the right one.
        GuiSprite sprite = switch (Math.clamp(state, 0, 2)) {
            case 0 -> GuiSprites.TOGGLE_LEFT;
            case 1 -> GuiSprites.TOGGLE_MIDDLE;
            default -> GuiSprites.TOGGLE_RIGHT;
        };
        sprite.draw(graphics, x, y);
    }

    static void sliderThumb(GuiGraphics graphics, int x, int y, boolean pressed) {
        (pressed ? GuiSprites.SLIDER_THUMB_PRESSED : GuiSprites.SLIDER_THUMB).blit(
                graphics, x, y, 0.0F, 0.0F, 6, 8
        );
    }

    static void checkbox(GuiGraphics graphics, int x, int y, boolean checked, boolean hovered) {
        checkbox(graphics, x, y, checked, hovered, RenderType.gui());
    }

    static void checkboxOverlay(GuiGraphics graphics, int x, int y, boolean checked, boolean hovered) {
        checkbox(graphics, x, y, checked, hovered, RenderType.guiOverlay());
    }

    /**
     * A 9x9 dark frame with a 7x7 fill whose colour depends on checked and hovered; a checked box
     * adds three small rectangles as a tick. The layer argument lets the overlay variant draw
     * through guiOverlay.
     */
    private static void checkbox(GuiGraphics graphics, int x, int y, boolean checked,
                                 boolean hovered, RenderType layer) {
        graphics.fill(layer, x, y, x + 9, y + 9, 0xFF2C2020);
        graphics.fill(layer, x + 1, y + 1, x + 8, y + 8,
                checked ? hovered ? 0xFF9BCB9D : 0xFF8FD292
                        : hovered ? 0xFF9A8980 : 0xFF8A7168);
        if (checked) {
            int mark = 0xFF3B2B28;
            graphics.fill(layer, x + 2, y + 4, x + 4, y + 6, mark);
            graphics.fill(layer, x + 3, y + 5, x + 5, y + 7, mark);
            graphics.fill(layer, x + 5, y + 3, x + 7, y + 6, mark);
        }
    }
}
