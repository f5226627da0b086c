/*
 * Routes a redstone link router's frequency queries and output reconciliation through the bridge.
 * Item frequency queries are taken over by the bridge only when the item pair contains a board.
 * Label queries keep the router's own result and let the bridge merge into it. Before item or
 * label outputs are reconciled, the desired maps are mirrored to the bridge, and item outputs are
 * then filtered by removeUnsafeRouterOutputs. Any change to rows, item slots or label text, a
 * read, or removal clears the router's bridge state first.
 */
package com.daltedex.mixin.compat.createimp;

import com.daltedex.compat.createimp.CreateImproveCompatBridge;
import com.daltedex.compat.createimp.CreateImproveSecurityMarker;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.util.List;
import java.util.Map;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.molox.createimp.block.redstone_link_router.RedstoneLinkRouterBlockEntity", remap = false)
public abstract class CreateImproveRouterMixin implements CreateImproveSecurityMarker {

    @Inject(method = "queryItemFrequencyStrength", at = @At("HEAD"), cancellable = true, require = 1)
    private void dalteDex$queryItemPower(ItemStack first, ItemStack second,
            CallbackInfoReturnable<Integer> cir) {
        // Without a board in either stack, the router's original computation runs untouched. With
        // one, the bridge's value is returned and the original body is skipped.
        if (!CreateImproveCompatBridge.containsBoard(first, second)) {
            return;
        }

        cir.setReturnValue(CreateImproveCompatBridge.queryRouterItemPower(this, first, second));
    }

    /**
     * At RETURN, getReturnValue holds the router's own strength, which the bridge merges with its
     * label power for this frequency.
     */
    @Inject(method = "queryLabelFrequencyStrength", at = @At("RETURN"), cancellable = true, require = 1)
    private void dalteDex$queryLabelPower(String frequency, CallbackInfoReturnable<Integer> cir) {
        cir.setReturnValue(CreateImproveCompatBridge.mergeRouterLabelPower(this, frequency, cir.getReturnValue()));
    }

    @Inject(method = "reconcileItemLinkables", at = @At("HEAD"), cancellable = false, require = 1)
    private void dalteDex$rejectUntrustedAuthOutputs(
            Map<Couple<RedstoneLinkNetworkHandler.Frequency>, Integer> desired,
            CallbackInfo ci) {
        // Mirror before mutating the desired map.
        CreateImproveCompatBridge.syncRouterItemOutputs(this, desired);
        // The router's own reconcile body then sees only the entries left after this removal,
        // while the bridge has already recorded the full map.
        CreateImproveCompatBridge.removeUnsafeRouterOutputs(desired);
    }

    /**
     * Label outputs are only mirrored, and nothing is removed from this map.
     */
    @Inject(method = "reconcileLabelLinkables", at = @At("HEAD"), require = 1)
    private void dalteDex$mirrorLabelOutputs(Map<String, Integer> desired, CallbackInfo ci) {
        CreateImproveCompatBridge.syncRouterLabelOutputs(this, desired);
    }

    /**
     * Each edit hook runs at HEAD, so bridge state is cleared before the router applies the new
     * rows or frequencies.
     */
    @Inject(method = "setRows", at = @At("HEAD"), require = 1)
    private void dalteDex$rowsChanged(List<?> rows, CallbackInfo ci) {
        CreateImproveCompatBridge.clearRouter(this);
    }

    @Inject(method = "setComponentItemSlots", at = @At("HEAD"), require = 1)
    private void dalteDex$itemFrequencyChanged(int rowIndex, int columnIndex, ItemStack first,
            ItemStack second, CallbackInfo ci) {
        CreateImproveCompatBridge.clearRouter(this);
    }

    @Inject(method = "setComponentLabelText", at = @At("HEAD"), require = 1)
    private void dalteDex$labelFrequencyChanged(int rowIndex, int columnIndex, String text,
            CallbackInfo ci) {
        CreateImproveCompatBridge.clearRouter(this);
    }

    /**
     * Clearing happens whatever the clientPacket flag says, so client-side reads also reset bridge
     * state.
     */
    @Inject(method = "read", at = @At("HEAD"), require = 1)
    private void dalteDex$readChanged(CompoundTag tag, HolderLookup.Provider registries,
            boolean clientPacket, CallbackInfo ci) {
        CreateImproveCompatBridge.clearRouter(this);
    }

    @Inject(method = "remove", at = @At("HEAD"), require = 1)
    private void dalteDex$removed(CallbackInfo ci) {
        CreateImproveCompatBridge.clearRouter(this);
    }
}
