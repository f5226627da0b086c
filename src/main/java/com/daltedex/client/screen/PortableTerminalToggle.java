/*
 * A two-state button that flips its own boolean on each press and reports the new value to a
 * callback. Two factories build its two looks: a long-signal sprite pair, or a checkbox drawn
 * through BridgeGuiSprites. The icon sits in a 14-pixel column, centred vertically, and the label
 * text follows it. When the button is inactive, everything is drawn dimmed.
 */
package com.daltedex.client.screen;

import com.daltedex.client.gui.GuiSprites;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

final class PortableTerminalToggle extends AbstractButton {
    private static final int SPRITE_WIDTH = 14;
    private static final int SPRITE_HEIGHT = 13;

    private final boolean wirelessSprite;
    private final OnValueChange onValueChange;
    private boolean selected;

    private PortableTerminalToggle(
            int x, int y, int width, int height, Component message, boolean selected, boolean wirelessSprite,
            OnValueChange onValueChange) {
        super(x, y, width, height, message);
        this.selected = selected;
        this.wirelessSprite = wirelessSprite;
        this.onValueChange = onValueChange;
    }

    static PortableTerminalToggle wireless(
            int x, int y, int width, Component message, boolean selected, OnValueChange onValueChange) {
        // The wireless variant is exactly as tall as its sprite, so the icon offset works out to
        // zero. The checkbox variant is 17 tall, so its 13-pixel icon box is pushed down (17 - 13)
        // / 2 = 2.
        return new PortableTerminalToggle(x, y, width, SPRITE_HEIGHT, message, selected, true, onValueChange);
    }

    static PortableTerminalToggle checkbox(
            int x, int y, int width, Component message, boolean selected, OnValueChange onValueChange) {
        return new PortableTerminalToggle(x, y, width, 17, message, selected, false, onValueChange);
    }

    boolean selected() {
        return selected;
    }

    @Override
    public void onPress() {
        // The flag is flipped before the callback runs, so the callback's argument and selected()
        // agree with each other.
        selected = !selected;
        onValueChange.onValueChange(this, selected);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Integer centring: with height 17 this gives getY() + 2, and with height 13 it gives
        // getY().
        int iconY = getY() + (getHeight() - SPRITE_HEIGHT) / 2;
        if (!active) {
            // The grey tint applies to every draw until the reset below.
            graphics.setColor(0.58F, 0.58F, 0.58F, 1.0F);
        }
        if (wirelessSprite) {
            (selected ? GuiSprites.LONG_SIGNAL : GuiSprites.LONG_SIGNAL_OFF)
                    .blit(graphics, getX(), iconY, 0.0F, 0.0F, SPRITE_WIDTH, SPRITE_HEIGHT);
        } else {
            BridgeGuiSprites.checkbox(graphics, getX() + 2, iconY + 2, selected, isHoveredOrFocused());
        }
        // The colour is restored before the hover fill, outline and text are drawn, so those draws
        // and any later widgets are not tinted.
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        // The hover wash and the focus outline are drawn only for the checkbox variant, and only
        // while the button is active.
        if (isHoveredOrFocused() && active && !wirelessSprite) {
            graphics.fill(getX(), iconY, getX() + SPRITE_WIDTH, iconY + SPRITE_HEIGHT, 0x24FFFFFF);
        }
        if (isFocused() && active && !wirelessSprite) {
            graphics.renderOutline(getX(), iconY, SPRITE_WIDTH, SPRITE_HEIGHT, 0xB0F5D8B5);
        }
        int color = active ? (isHoveredOrFocused() ? 0xFFFFE7CA : 0xFFE8D6C2) : 0xFF988A7D;
        int textLeft = getX() + SPRITE_WIDTH + 2;
        int textRight = getX() + getWidth();
        // The label needs room past the icon column plus a 2-pixel gap. With a width of 16 or
        // less, textRight is no greater than textLeft and no text is drawn.
        if (textRight > textLeft) {
            Font font = Minecraft.getInstance().font;
            graphics.drawString(
                    font, getMessage(), textLeft, getY() + (getHeight() - font.lineHeight) / 2, color, false);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    @FunctionalInterface
    interface OnValueChange {
        void onValueChange(PortableTerminalToggle button, boolean selected);
    }
}
