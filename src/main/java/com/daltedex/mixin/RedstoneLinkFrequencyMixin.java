/*
 * Changes equality and hashing of Create redstone-link frequencies whose stack is a frequency
 * board, so two board frequencies match only when both item and data components agree. For any
 * other frequency the injections return without setting a value, so Create's own equals and
 * hashCode run.
 */
package com.daltedex.mixin;

import com.daltedex.item.FrequencyBoardItem;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RedstoneLinkNetworkHandler.Frequency.class, remap = false)
public abstract class RedstoneLinkFrequencyMixin {
    @Inject(method = "equals", at = @At("HEAD"), cancellable = true)
    private void dalteDex$componentEquals(Object obj, CallbackInfoReturnable<Boolean> cir) {
        ItemStack self = ((RedstoneLinkNetworkHandler.Frequency) (Object) this).getStack();
        if (!(self.getItem() instanceof FrequencyBoardItem)) {
            return;
        }
        if (obj instanceof RedstoneLinkNetworkHandler.Frequency other) {
            ItemStack otherStack = other.getStack();
            // A board frequency never equals a non-board frequency, and comparing it with anything
            // that is not a Frequency yields false.
            cir.setReturnValue(otherStack.getItem() instanceof FrequencyBoardItem
                    && ItemStack.isSameItemSameComponents(self, otherStack));
            return;
        }
        cir.setReturnValue(false);
    }

    @Inject(method = "hashCode", at = @At("HEAD"), cancellable = true)
    private void dalteDex$componentHash(CallbackInfoReturnable<Integer> cir) {
        ItemStack self = ((RedstoneLinkNetworkHandler.Frequency) (Object) this).getStack();
        if (self.getItem() instanceof FrequencyBoardItem) {
            // Hashes item plus components, matching the equals rule above, so frequencies that
            // compare equal also hash equal in map keys.
            cir.setReturnValue(ItemStack.hashItemAndComponents(self));
        }
    }
}
