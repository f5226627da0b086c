// Stand-in for Create: Create's GUI icons: cells of the icon atlas.
package com.simibubi.create.foundation.gui;

import net.createmod.catnip.gui.element.ScreenElement;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * render draws nothing in this stub, unlike Create's, which draws this 16-pixel cell of the icon
 * atlas.
 */
public class AllIcons implements ScreenElement {
    public static final ResourceLocation ICON_ATLAS = ResourceLocation.fromNamespaceAndPath("create", "textures/gui/icons.png");
    public static final int ICON_ATLAS_SIZE = 256;

    private static int x = 0, y = -1;
    private final int iconX;
    private final int iconY;

    public static final AllIcons I_CONFIRM = newRow(), I_TRASH = next(), I_CONFIG_BACK = next(), I_BLACKLIST = next(),
            I_CONFIG_LOCKED = next(), I_PLAY = next(), I_DISABLE = next();

    public AllIcons(int x, int y) {
        iconX = x * 16;
        iconY = y * 16;
    }

    private static AllIcons next() { return new AllIcons(++x, y); }

    private static AllIcons newRow() { return new AllIcons(x = 0, ++y); }

    public int getX() { return iconX; }

    public int getY() { return iconY; }

    @Override
    public void render(GuiGraphics graphics, int x, int y) {
    }
}
