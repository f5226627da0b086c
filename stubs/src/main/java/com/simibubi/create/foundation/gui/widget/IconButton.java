// Stand-in for Create: a button showing an icon, with a tooltip.
package com.simibubi.create.foundation.gui.widget;

import net.createmod.catnip.gui.element.ScreenElement;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class IconButton extends AbstractSimiWidget {
    protected ScreenElement icon;
    public boolean green;

    public IconButton(int x, int y, ScreenElement icon) {
        this(x, y, 18, 18, icon);
    }

    public IconButton(int x, int y, int w, int h, ScreenElement icon) {
        super(x, y, w, h);
        this.icon = icon;
    }

    public void setToolTip(Component text) {
        toolTip.clear();
        toolTip.add(text);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        if (!visible) return;
        // Never picks BUTTON_DOWN; Create shows it while the hovered button is held.
        drawBg(graphics, !active ? com.simibubi.create.foundation.gui.AllGuiTextures.BUTTON_DISABLED
                : isHovered ? com.simibubi.create.foundation.gui.AllGuiTextures.BUTTON_HOVER
                : green ? com.simibubi.create.foundation.gui.AllGuiTextures.BUTTON_GREEN
                : com.simibubi.create.foundation.gui.AllGuiTextures.BUTTON);
        if (icon != null) icon.render(graphics, getX() + 1, getY() + 1);
    }

    protected void drawBg(GuiGraphics graphics, com.simibubi.create.foundation.gui.AllGuiTextures button) {
        button.render(graphics, getX(), getY());
    }
}
