// Stand-in for JEI: the on-screen area of a GUI that JEI draws its overlay around.
package mezz.jei.api.gui.handlers;

import net.minecraft.client.gui.screens.Screen;

public interface IGuiProperties {
    Class<? extends Screen> screenClass();

    int guiLeft();

    int guiTop();

    int guiXSize();

    int guiYSize();

    int screenWidth();

    int screenHeight();
}
