// Stand-in for Create: a Display Link source counting items that pass a link, enough for the mod's code to run.
package com.simibubi.create.content.redstone.displayLink.source;

import java.util.List;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class ItemThroughputDisplaySource extends DisplaySource {
    public void itemReceived(DisplayLinkBlockEntity be, int amount) {
        int count = be.getSourceConfig().getInt("Collected");
        be.getSourceConfig().putInt("Collected", count + amount);
    }

    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        return List.of(Component.literal(String.valueOf(context.sourceConfig().getInt("Collected"))));
    }
}
