// Stand-in for Minecraft: something that can open a menu for a player, with a title.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();

    default boolean shouldTriggerClientSideContainerClosingOnOpen() { return true; }
}
