/*
 * Draws a small round "?" help button: a fixed 12-pixel square widget whose face is two nested
 * pixel-art discs with a scaled-down question mark centred on top. The static renderIcon is used
 * by the widget's own renderWidget and can also be called directly to draw the same icon
 * elsewhere. The hover flag selects the brighter palette.
 */
package com.daltedex.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

final class StructuredRuleHelpButton extends Button {
    static final int SIZE = 12;
    static final int GLYPH_Y_OFFSET = 3;
    private static final float GLYPH_SCALE = 0.82F;
    private static final int TEXT_COLOR = 0xFFF0DFBF;
    private static final int MUTED_COLOR = 0xFFBDA58D;

    private StructuredRuleHelpButton(Builder builder) {
        super(builder);
    }

    /**
     * Builder.build is given this class's constructor, so the cast back to
     * StructuredRuleHelpButton holds. The bounds fix both sides to SIZE.
     */
    static StructuredRuleHelpButton create(OnPress press, int x, int y) {
        return (StructuredRuleHelpButton) Button.builder(Component.literal("?"), press).bounds(x, y, SIZE, SIZE)
                .build(StructuredRuleHelpButton::new);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderIcon(graphics, Minecraft.getInstance().font, getX(), getY(), isHoveredOrFocused());
    }

    static void renderIcon(GuiGraphics graphics, Font font, int x, int y, boolean hovered) {
        int colour = hovered ? TEXT_COLOR : MUTED_COLOR;
        drawDisc(graphics, x, y, SIZE, colour);
        // The inner disc is inset one pixel on every side, which leaves a one-pixel ring of the
        // outer colour as a border.
        drawDisc(graphics, x + 1, y + 1, SIZE - 2, hovered ? 0xFF746252 : 0xFF51453D);
        // The glyph is centred by its scaled width: half of SIZE minus half of the scaled "?"
        // width, rounded.
        int glyphX = x + SIZE / 2 - Math.round(font.width("?") * GLYPH_SCALE / 2.0F);
        // Pushing and popping the pose keeps the translate and scale from affecting later drawing.
        graphics.pose().pushPose();
        graphics.pose().translate(glyphX, y + GLYPH_Y_OFFSET, 0);
        graphics.pose().scale(GLYPH_SCALE, GLYPH_SCALE, 1);
        graphics.drawString(font, "?", 0, 0, TEXT_COLOR, false);
        graphics.pose().popPose();
    }

    /**
     * Fill ends are exclusive. For size 12 the rows are: row 0 inset three pixels on each side,
     * rows 1–2 inset one, rows 3–8 full width, rows 9–10 inset one and row 11 inset three.
     */
    private static void drawDisc(GuiGraphics graphics, int x, int y, int size, int colour) {
        // Approximates a filled circle with five stacked rectangles.
        graphics.fill(x + 3, y, x + size - 3, y + 1, colour);
        graphics.fill(x + 1, y + 1, x + size - 1, y + 3, colour);
        graphics.fill(x, y + 3, x + size, y + size - 3, colour);
        graphics.fill(x + 1, y + size - 3, x + size - 1, y + size - 1, colour);
        graphics.fill(x + 3, y + size - 1, x + size - 3, y + size, colour);
    }
}
