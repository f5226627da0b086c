// Stand-in for Create: a Display Link source that shows a fraction as a percentage, enough for the mod's code to run.
package com.simibubi.create.content.redstone.displayLink.source;

import java.util.List;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public abstract class PercentOrProgressBarDisplaySource extends DisplaySource {
    protected abstract Float getProgress(DisplayLinkContext context);

    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        Float progress = getProgress(context);
        if (progress == null)
            return EMPTY;
        // Always a percentage here; Create can draw a progress bar instead.
        return List.of(Component.literal(Math.round(progress * 100) + "%"));
    }
}
