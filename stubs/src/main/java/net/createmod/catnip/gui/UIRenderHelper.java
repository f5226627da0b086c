// Stand-in for Catnip: GUI texture drawing helpers (drawing does nothing here).
package net.createmod.catnip.gui;

import net.createmod.catnip.gui.element.ScreenElement;
import net.minecraft.client.gui.GuiGraphics;

public class UIRenderHelper {
    /**
     * Both helpers draw nothing here; Catnip's draw the texture into the given box.
     */
    public static void drawStretched(GuiGraphics graphics, int left, int top, int w, int h, int z, ScreenElement texture) {
    }

    public static void drawCropped(GuiGraphics graphics, int left, int top, int w, int h, int z, ScreenElement texture) {
    }
}
