// Stand-in for Minecraft: the menu-type to screen factories.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class MenuScreens {
    /**
     * Builds the screen for a menu. The screen bound is kept to Screen so that javac can type the mod's
     * implicitly typed factory lambdas (an intersection bound cannot be inferred for them).
     */
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
