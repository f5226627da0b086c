/*
 * Checks the activated button list of Create's linked-controller input packet before the item is
 * handled, and cancels the whole packet rather than dropping bad entries.
 */
package com.daltedex.mixin;

import com.simibubi.create.content.redstone.link.controller.LinkedControllerInputPacket;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reject button lists that are too long or contain null or out-of-range button indices.
 */
@Mixin(value = LinkedControllerInputPacket.class, remap = false)
public abstract class LinkedControllerInputPacketMixin {
    @Accessor("activatedButtons") protected abstract List<Integer> dalteDex$getActivatedButtons();

    @Inject(method = "handleItem", at = @At("HEAD"), cancellable = true)
    private void dalteDex$validateButtons(ServerPlayer player, ItemStack stack, CallbackInfo ci) {
        List<Integer> buttons = dalteDex$getActivatedButtons();
        // A valid list has at most six entries, each from 0 to 5. For example, [0, 6] fails on the
        // 6, and any seven-entry list fails on size alone. The null test comes first so that
        // unboxing in the range comparisons cannot throw.
        if (buttons.size() > 6 || buttons.stream().anyMatch(button ->
                button == null || button < 0 || button >= 6)) ci.cancel();
    }
}
