package com.daltedex.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Small command button that keeps its contents inside the button when the
 * column is shorter than the rendered label.
 */
final class PagerButton extends Button {
    private PagerButton(Button.Builder builder) {
        super(builder);
    }

    static PagerButton create(Component message, Button.OnPress onPress, int x, int y,
            int width, int height) {
        // The builder's constructor hook makes the built button a PagerButton, so the cast holds.
        return (PagerButton) Button.builder(message, onPress)
                .bounds(x, y, width, height)
                .build(PagerButton::new);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        int right = x + getWidth();
        int bottom = y + getHeight();
        boolean highlighted = isHoveredOrFocused();
        // Labels are white when hovered or focused, light grey when idle, dark grey when inactive.
        int color = active ? (highlighted ? 0xFFFFFFFF : 0xFFE0E0E0) : 0xFF777777;
        // A colour set on the message style replaces the default active label colour.
        if (getMessage().getStyle().getColor() != null) {
            color = active ? getMessage().getStyle().getColor().getValue() : 0xFF777777;
        }
        // The label scrolls within a 5-pixel inset on each side instead of spilling out of a
        // narrow button.
        AbstractWidget.renderScrollingString(graphics, Minecraft.getInstance().font, getMessage(),
                (x + right) / 2, x + 5, y + 1, right - 5, bottom - 1, color);
    }
}
