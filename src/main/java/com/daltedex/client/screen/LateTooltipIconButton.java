package com.daltedex.client.screen;

import com.simibubi.create.foundation.gui.widget.IconButton;

import java.util.Objects;

import net.createmod.catnip.gui.element.ScreenElement;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Icon button that keeps its tooltip text for others to draw and renders no tooltip itself.
 */
final class LateTooltipIconButton extends IconButton {
    /**
     * Starts empty so lateTooltip() never returns null.
     */
    private Component lateTooltip = Component.empty();

    LateTooltipIconButton(final int x, final int y, final ScreenElement icon) {
        super(x, y, icon);
    }

    /** Stores the tooltip text; null is rejected. */
    public void setToolTip(final Component text) {
        lateTooltip = Objects.requireNonNull(text, "text");
    }

    Component lateTooltip() {
        return lateTooltip;
    }

    /**
     * Left empty so the button draws no tooltip; the host reads lateTooltip() and draws it itself.
     */
    protected void renderTooltip(final GuiGraphics graphics, final int mouseX, final int mouseY,
            final float partialTicks) { }
}
