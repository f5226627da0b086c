/*
 * Draws a button with a custom look, in one of two modes that share the icon fields. In framed
 * mode it draws a layered border, an optional icon from a 512x512 texture and a scrolling label.
 * In bare mode it draws only the icon, an optional label and a light hover fill. Callers build it
 * through the static factory, then set the icon and mode flags before it renders. An icon position
 * of -1 means no icon, and bare mode applies only when an icon is set.
 */
package com.daltedex.client.screen;

import com.daltedex.DalteDex;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class PortableTerminalButton extends Button {
    private static final ResourceLocation TERMINAL_TEXTURE = DalteDex.id("textures/gui/portable_map_terminal.png");
    private static final int TEXTURE_SIZE = 512;
    private static final int ICON_WIDTH = 14;
    private static final int ICON_HEIGHT = 13;

    /**
     * Both coordinates must be non-negative for either render path to draw the icon, so -1 acts as
     * the no-icon marker.
     */
    private int iconU = -1;
    private int iconV = -1;
    private int iconWidth = ICON_WIDTH;
    private int iconHeight = ICON_HEIGHT;
    private boolean bareIcon;
    private boolean compactBareLabel;
    /**
     * Added to the icon's V coordinate in bare mode while the button is active and hovered or
     * focused, so a highlighted variant of the icon can sit lower in the texture.
     */
    private int hoverIconOffset;

    private PortableTerminalButton(final Builder builder) {
        super(builder);
    }

    /**
     * The cast holds because build receives this class's constructor as the factory.
     */
    static PortableTerminalButton create(final Component message, final OnPress onPress, final int x, final int y, final int width, final int height) {
        return (PortableTerminalButton) Button.builder(message, onPress)
                .bounds(x, y, width, height)
                .build(PortableTerminalButton::new);
    }

    void setTerminalIcon(final int u, final int v) {
        this.setTerminalIcon(u, v, ICON_WIDTH, ICON_HEIGHT);
    }

    /**
     * Width and height are clamped to at least 1 pixel. Only bare mode reads them, while framed
     * mode always draws at the fixed 14x13 size.
     */
    void setTerminalIcon(final int u, final int v, final int width, final int height) {
        this.iconU = u;
        this.iconV = v;
        this.iconWidth = Math.max(1, width);
        this.iconHeight = Math.max(1, height);
    }

    void setBareIcon(final boolean bareIcon) {
        this.bareIcon = bareIcon;
    }

    void setCompactBareLabel(final boolean compactBareLabel) {
        this.compactBareLabel = compactBareLabel;
    }

    /**
     * Negative offsets become 0, so the highlighted icon is never sampled above the base one.
     */
    void setHoverIconOffset(final int hoverIconOffset) {
        this.hoverIconOffset = Math.max(0, hoverIconOffset);
    }

    /**
     * Size and mode flags stay as they are. With no icon, a bare button falls through to the
     * framed path.
     */
    void clearTerminalIcon() {
        this.iconU = -1;
        this.iconV = -1;
    }

    @Override
    protected void renderWidget(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTicks) {
        final int x = this.getX();
        final int y = this.getY();
        final int right = x + this.getWidth();
        final int bottom = y + this.getHeight();
        final boolean highlighted = this.isHoveredOrFocused();

        // Bare mode: only the icon (plus an optional label), no framed button background
        if (this.bareIcon && this.iconU >= 0 && this.iconV >= 0) {
            // A label needs the message to be non-empty and room beside the icon: with a 14-pixel
            // icon the button must be at least 26 pixels wide.
            final boolean hasLabel = !this.getMessage().getString().isEmpty() && this.getWidth() >= this.iconWidth + 12;
            // With a compact label the icon sits 2 pixels in, with a normal label it sits flush
            // left, and with no label it is centred. For example, width 20 with a 14-pixel icon
            // gives x + 3.
            final int iconX = hasLabel && this.compactBareLabel ? x + 2 : hasLabel ? x : x + (this.getWidth() - this.iconWidth) / 2;
            final int iconY = y + (this.getHeight() - this.iconHeight) / 2;
            if (highlighted && this.active && !this.compactBareLabel) {
                graphics.fill(x, y, right, bottom, 0x38FFF0D0);
            }
            if (!this.active) {
                graphics.setColor(0.58F, 0.58F, 0.58F, 1.0F);
            }
            final int renderedV = this.iconV + (highlighted && this.active ? this.hoverIconOffset : 0);
            graphics.blit(TERMINAL_TEXTURE, iconX, iconY, this.iconU, renderedV, this.iconWidth, this.iconHeight, TEXTURE_SIZE, TEXTURE_SIZE);
            // The tint is reset after every blit so the grey used for inactive buttons does not
            // carry into later drawing.
            graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            if (hasLabel) {
                final int textLeft = iconX + this.iconWidth + (this.compactBareLabel ? 2 : 4);
                if (this.compactBareLabel) {
                    // The label is centred vertically by treating text as 9 pixels tall, and it is
                    // drawn without a shadow.
                    graphics.drawString(Minecraft.getInstance().font, this.getMessage(), textLeft, y + (this.getHeight() - 9) / 2, this.active ? (highlighted ? 0xFFFFE7CA : 0xFFE8D6C2) : 0xFF988A7D, false);
                } else {
                    AbstractWidget.renderScrollingString(graphics, Minecraft.getInstance().font, this.getMessage(), (textLeft + right) / 2, textLeft, y, right, bottom, this.active ? 0xFFE8D6C2 : 0xFF988A7D);
                }
            }
            if (this.isFocused() && this.active && !this.compactBareLabel) {
                graphics.renderOutline(x, y, this.getWidth(), this.getHeight(), 0xB0F5D8B5);
            }
            return;
        }

        final int outer = this.active ? 0xFF2B1B17 : 0xFF282321;
        final int edge = this.active ? (highlighted ? 0xFFCAA17F : 0xFF9C735B) : 0xFF655B54;
        final int face = this.active ? (highlighted ? 0xFF855A48 : 0xFF684536) : 0xFF4A423D;
        final int shade = this.active ? 0xFF493027 : 0xFF393431;

        graphics.fill(x, y, right, bottom, outer);
        // Each layer is inset by one more pixel, and the size checks skip layers that would have
        // no area. For example, a 4-pixel-tall button gets only the outer and edge layers.
        if (this.getWidth() > 2 && this.getHeight() > 2) {
            graphics.fill(x + 1, y + 1, right - 1, bottom - 1, edge);
        }
        if (this.getWidth() > 4 && this.getHeight() > 4) {
            graphics.fill(x + 2, y + 2, right - 2, bottom - 2, face);
            // A one-pixel darker strip along the bottom of the face shades it.
            graphics.fill(x + 2, bottom - 3, right - 2, bottom - 2, shade);
        }
        if (this.isFocused() && this.active && this.getWidth() > 6 && this.getHeight() > 6) {
            graphics.renderOutline(x + 3, y + 3, this.getWidth() - 6, this.getHeight() - 6, 0x90F5D8B5);
        }

        int textLeft = x + 3;
        if (this.iconU >= 0 && this.iconV >= 0) {
            final int iconX = x + 3;
            // Framed mode ignores any custom icon size and uses the fixed constants.
            final int iconY = y + (this.getHeight() - ICON_HEIGHT) / 2;
            if (!this.active) {
                graphics.setColor(0.58F, 0.58F, 0.58F, 1.0F);
            }
            graphics.blit(TERMINAL_TEXTURE, iconX, iconY, this.iconU, this.iconV, ICON_WIDTH, ICON_HEIGHT, TEXTURE_SIZE, TEXTURE_SIZE);
            graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            textLeft = iconX + ICON_WIDTH + 3;
        }

        final int textRight = right - 3;
        // The label is skipped when the icon leaves no room. For example, a 20-wide button with an
        // icon gives textLeft x + 20 but textRight x + 17.
        if (textRight > textLeft) {
            final int color = this.active ? (highlighted ? 0xFFFFE7CA : 0xFFEED7BD) : 0xFFA89C91;
            AbstractWidget.renderScrollingString(graphics, Minecraft.getInstance().font, this.getMessage(), (textLeft + textRight) / 2, textLeft, y, textRight, bottom, color);
        }
    }
}
