// Stand-in for NeoForge: client-side extras of an item (its custom item renderer).
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    static IClientItemExtensions of(ItemStack stack) {
        IClientItemExtensions ext = RegisterClientExtensionsEvent.extensionsOf(stack.getItem());
        return ext == null ? DEFAULT : ext;
    }

    /**
     * Gives null in this stub, unlike NeoForge, which returns the game's shared
     * BlockEntityWithoutLevelRenderer.
     */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }
}
