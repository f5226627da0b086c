// Stand-in for Create: lays out a line of configuration widgets, each tied to a data key.
package com.simibubi.create.foundation.gui;

import com.simibubi.create.foundation.gui.widget.TooltipArea;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.createmod.catnip.data.Pair;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public class ModularGuiLineBuilder {
    private final List<Pair<GuiEventListener, String>> targets = new ArrayList<>();
    private final Font font;
    private final int x;
    private final int y;

    public ModularGuiLineBuilder(Font font, int x, int y) {
        this.font = font;
        this.x = x;
        this.y = y;
    }

    public ModularGuiLineBuilder addTextInput(int x, int width, BiConsumer<EditBox, TooltipArea> inputTransform, String dataKey) {
        EditBox input = new EditBox(font, this.x + x + 5, y, width - 9, 8, Component.empty());
        TooltipArea tooltip = new TooltipArea(this.x + x, y - 4, width, 18);
        inputTransform.accept(input, tooltip);
        targets.add(Pair.of(input, dataKey));
        return this;
    }

    public List<Pair<GuiEventListener, String>> getTargets() { return targets; }
}
