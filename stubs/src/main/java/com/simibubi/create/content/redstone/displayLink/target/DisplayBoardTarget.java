// Stand-in for Create: the Display Link target of the flap display boards, enough for the mod's code to run.
package com.simibubi.create.content.redstone.displayLink.target;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.trains.display.FlapDisplayBlockEntity;
import com.simibubi.create.content.trains.display.FlapDisplayLayout;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.entity.BlockEntity;

public class DisplayBoardTarget extends DisplayTarget {
    @Override
    public void acceptText(int line, List<MutableComponent> text, DisplayLinkContext context) {
        List<List<MutableComponent>> flapText = new ArrayList<>(text.size());
        for (MutableComponent component : text)
            flapText.add(List.of(component));
        acceptFlapText(line, flapText, context);
    }

    public void acceptFlapText(int line, List<List<MutableComponent>> text, DisplayLinkContext context) {
        BlockEntity target = context.getTargetBlockEntity();
        if (!(target instanceof FlapDisplayBlockEntity flap))
            return;
        FlapDisplayBlockEntity controller = flap.getController();
        if (controller == null)
            return;
        List<FlapDisplayLayout> lines = controller.getLines();
        for (int i = 0; i + line < lines.size() && i < text.size(); i++) {
            // Joins a row's sections into one unstyled string; Create fills each flap section of
            // the line separately.
            StringBuilder joined = new StringBuilder();
            for (MutableComponent component : text.get(i))
                joined.append(component.getString());
            controller.applyTextManually(i + line, net.minecraft.network.chat.Component.literal(joined.toString()));
        }
        controller.sendData();
    }

    @Override
    public DisplayTargetStats provideStats(DisplayLinkContext context) {
        BlockEntity target = context.getTargetBlockEntity();
        if (!(target instanceof FlapDisplayBlockEntity flap) || flap.getController() == null)
            return new DisplayTargetStats(1, 1, this);
        FlapDisplayBlockEntity controller = flap.getController();
        return new DisplayTargetStats(controller.ySize * 2, controller.getMaxCharCount(), this);
    }
}
