// Stand-in for NeoForge: posted on the mod bus so that mods tie their menu types to screens; the factories are kept.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterMenuScreensEvent extends Event implements IModBusEvent {
    /**
     * Screen constructors go into one static map shared by every instance of this stub, unlike
     * NeoForge, which passes them on to vanilla MenuScreens.
     */
    private static final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> SCREENS = new LinkedHashMap<>();

    public RegisterMenuScreensEvent() {
    }

    public <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(MenuType<? extends M> menuType,
            MenuScreens.ScreenConstructor<M, U> screenConstructor) {
        synchronized (SCREENS) {
            if (SCREENS.containsKey(menuType)) {
                throw new IllegalStateException("Duplicate attempt to register a screen for " + menuType);
            }
            SCREENS.put(menuType, screenConstructor);
        }
    }

    public static Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> screens() {
        synchronized (SCREENS) {
            return new LinkedHashMap<>(SCREENS);
        }
    }
}
