package com.daltedex.mixin.compat;

import com.daltedex.compat.simulated.SimulatedNavigationCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin: dev.simulated_team.simulated.content.blocks.nav_table.NavTableInventory
 *
 * Secondary guard on the mount slot. NavTableBlock.switchStacks() is the
 * primary gate; injecting HEAD of canInsertItem() also covers insertions that
 * do not go through a player interaction.
 */
@Pseudo
@Mixin(targets = "dev.simulated_team.simulated.content.blocks.nav_table.NavTableInventory",
       remap = false)
public abstract class SimulatedNavTableInventoryMixin {

    /**
     * Cancel insertion of any item that cannot be mounted into the nav table.
     */
    @Inject(
            method      = "canInsertItem",
            at          = @At("HEAD"),
            cancellable = true,
            require     = 0,
            remap       = false
    )
    private void dalteDex$requireReceiveMode(
            @Coerce Object itemInfo,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Item info arrives as an opaque Simulated type, so the compat layer inspects it itself.
        if (!SimulatedNavigationCompat.canMountItemInfo(itemInfo)) {
            cir.setReturnValue(false);
        }
    }
}
