/*
 * Guards Create's link frequency setter at its head. It reads the board stack currently in the
 * chosen frequency slot and cancels the whole call when that stack is locked and the edit is not
 * authorized, so the slot keeps its old board.
 */
package com.daltedex.mixin;

import com.daltedex.data.BoardData;
import com.daltedex.security.TerminalSecurity;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Prevent any caller from replacing a board whose installation is locked, unless the
 * edit is authorized.
 */
@Mixin(value = LinkBehaviour.class, remap = false)
public abstract class LinkBehaviourSetFrequencyMixin {
    @Inject(method = "setFrequency", at = @At("HEAD"), cancellable = true)
    private void dalteDex$keepAuthenticationBoardInstalled(boolean first, ItemStack stack, CallbackInfo ci) {
        LinkBehaviour link = (LinkBehaviour)(Object)this;
        // first picks which of the two frequencies in the network key is about to be replaced.
        RedstoneLinkNetworkHandler.Frequency current = link.getNetworkKey().get(first);
        // isAuthorizedBoardEdit takes no arguments, so whether an edit counts as authorized comes
        // from state outside this call.
        if (BoardData.isInstallationLocked(current.getStack())
                && !TerminalSecurity.isAuthorizedBoardEdit()) ci.cancel();
    }
}
