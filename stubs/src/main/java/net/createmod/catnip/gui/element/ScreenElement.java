// Stand-in for Catnip: something that can draw itself on a screen.
package net.createmod.catnip.gui.element;

import net.minecraft.client.gui.GuiGraphics;

public interface ScreenElement {
    void render(GuiGraphics graphics, int x, int y);
}
