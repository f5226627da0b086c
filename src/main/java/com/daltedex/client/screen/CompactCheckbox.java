/*
 * Draws a checkbox sprite with its label directly beside it, in a widget no wider than its content
 * or the given maximum. Each press toggles the state and reports it through the callback, and the
 * label is cut, as plain text, to whatever width is left after the 9-pixel box and 4-pixel gap.
 */
package com.daltedex.client.screen;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Narrow-field checkbox that keeps the label immediately beside the box.
 *
 * <p>The label is clipped to the remaining widget width so toggle and text stay
 * visually adjacent in narrow fields.
 */
final class CompactCheckbox extends AbstractButton {
    private static final int GAP = 4;
    private static final int TEXT_COLOUR = 0xE0E0E0;

    private final Consumer<Boolean> onValueChange;
    private boolean selected;

    CompactCheckbox(int x, int y, int maximumWidth, Component message, Font font,
                    boolean selected, Consumer<Boolean> onValueChange) {
        // Width is box, gap and full label, capped at maximumWidth; a null font fails here with a
        // NullPointerException. Height is fixed at 9.
        super(x, y, Math.min(maximumWidth,
                        9 + GAP + Objects.requireNonNull(font).width(message)),
                9, message);
        this.selected = selected;
        this.onValueChange = onValueChange;
    }

    boolean selected() {
        return selected;
    }

    /**
     * Changes the state without calling onValueChange, unlike onPress.
     */
    void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void onPress() {
        selected = !selected;
        onValueChange.accept(selected);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int boxSize = getHeight();
        // With a height of 9 the vertical offset is 0; the max keeps it from going negative.
        BridgeGuiSprites.checkbox(graphics, getX(), getY() + Math.max(0, (getHeight() - 9) / 2), selected, isHoveredOrFocused());
        Font font = Minecraft.getInstance().font;
        int textX = getX() + boxSize + GAP;
        int available = Math.max(0, getRight() - textX);
        // The plain string drops any label styling and is cut to the pixels between the text start
        // and the widget's right edge.
        String text = font.plainSubstrByWidth(getMessage().getString(), available);
        // Inactive checkboxes draw grey text.
        graphics.drawString(font, text, textX, getY(), active ? TEXT_COLOUR : 0x909090, false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
