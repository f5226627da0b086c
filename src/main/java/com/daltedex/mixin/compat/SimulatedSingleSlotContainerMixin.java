package com.daltedex.mixin.compat;

import com.daltedex.compat.simulated.SimulatedNavigationCompat;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin: dev.simulated_team.simulated.multiloader.inventory.SingleSlotContainer
 *
 * Secondary terminal close path for navigation tables. Every stack change in
 * Simulated's single-slot container is reported to the compat layer together
 * with the previous stack, so a removed terminal can be closed.
 */
@Pseudo
@Mixin(targets = "dev.simulated_team.simulated.multiloader.inventory.SingleSlotContainer",
       remap = false)
public abstract class SimulatedSingleSlotContainerMixin {

    @Inject(
            method = "onStackItemChange",
            at = @At("HEAD"),
            require = 0,
            remap = false
    )
    private void dalteDex$closeRemovedTerminal(
            @Coerce Object slot,
            ItemStack oldStack,
            ItemStack newStack,
            CallbackInfo ci
    ) {
        // Called at HEAD, so oldStack still holds the item being replaced; the container itself is
        // passed so the compat layer can tell which table changed.
        SimulatedNavigationCompat.onNavInventoryChanged(this, oldStack);
    }
}
