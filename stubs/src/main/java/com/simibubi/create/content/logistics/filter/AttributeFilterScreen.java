// Stand-in for Create: the attribute filter's screen (drawing does nothing here), enough for the mod's code to run.
package com.simibubi.create.content.logistics.filter;

import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class AttributeFilterScreen extends AbstractSimiContainerScreen<AttributeFilterMenu> {
    /** The size of the filter's background texture. */
    public record Background(int width, int height) {
        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    protected final Background background = new Background(214, 117);

    public AttributeFilterScreen(AttributeFilterMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    protected boolean handleAddedAttibute(boolean inverted) {
        return false;
    }

    protected void contentsCleared() {
        if (menu.selectedAttributes != null)
            menu.selectedAttributes.clear();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {}
}
