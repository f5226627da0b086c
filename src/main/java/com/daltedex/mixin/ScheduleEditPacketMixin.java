/*
 * Checks schedule edits on the server before Create applies them. An edit that ScheduleBoardEdits
 * will not allow is dropped, and the player gets a locked message.
 */
package com.daltedex.mixin;

import com.daltedex.network.ScheduleBoardEdits;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.trains.schedule.ScheduleEditPacket;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ScheduleEditPacket.class, remap = false)
public abstract class ScheduleEditPacketMixin {
    @Inject(method = "handle", at = @At("HEAD"), cancellable = true)
    private void afn$verifyDispatchCredentials(ServerPlayer player, CallbackInfo ci) {
        var held = player.getMainHandItem();
        // Only edits made while a schedule is in the main hand are checked. Anything else goes to
        // Create's handler unchanged.
        if (!AllItems.SCHEDULE.isIn(held)) return;
        if (ScheduleBoardEdits.canSave(((ScheduleEditPacket) (Object) this).schedule(), player, held)) return;
        // The true flag shows the message above the hotbar instead of in chat. The following
        // cancel discards the whole edit.
        player.displayClientMessage(Component
                .translatable("message.create_afn.terminal_locked"), true);
        ci.cancel();
    }
}
