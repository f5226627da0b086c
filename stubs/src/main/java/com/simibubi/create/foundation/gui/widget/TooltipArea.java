// Stand-in for Create: an invisible area of a screen that shows a tooltip.
package com.simibubi.create.foundation.gui.widget;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class TooltipArea extends AbstractSimiWidget {
    public TooltipArea(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public TooltipArea withTooltip(List<Component> tooltip) {
        this.toolTip = new ArrayList<>(tooltip);
        return this;
    }
}
