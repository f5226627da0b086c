// Stand-in for JEI: maps a screen to its GUI properties (null hides the overlay).
package mezz.jei.api.gui.handlers;

import net.minecraft.client.gui.screens.Screen;

@FunctionalInterface
public interface IScreenHandler<T extends Screen> {
    IGuiProperties apply(T screen);
}
