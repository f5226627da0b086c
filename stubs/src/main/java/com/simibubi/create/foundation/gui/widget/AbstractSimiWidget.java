// Stand-in for Create: base of Create's GUI widgets: a position, size, tooltip lines and a click callback.
package com.simibubi.create.foundation.gui.widget;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractSimiWidget extends AbstractWidget {
    protected float z;
    protected boolean wasHovered;
    protected List<Component> toolTip = new ArrayList<>();
    protected BiConsumer<Integer, Integer> onClick = (x, y) -> {
    };

    protected AbstractSimiWidget(int x, int y, int width, int height) {
        super(x, y, width, height, Component.empty());
    }

    public <T extends AbstractSimiWidget> T withCallback(BiConsumer<Integer, Integer> cb) {
        this.onClick = cb;
        @SuppressWarnings("unchecked") T self = (T) this;
        return self;
    }

    public <T extends AbstractSimiWidget> T withCallback(Runnable cb) {
        return withCallback((x, y) -> cb.run());
    }

    public List<Component> getToolTip() { return toolTip; }

    @Override
    public void onClick(double mouseX, double mouseY) {
        runCallback(mouseX, mouseY);
    }

    public void runCallback(double mouseX, double mouseY) {
        onClick.accept((int) mouseX, (int) mouseY);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
