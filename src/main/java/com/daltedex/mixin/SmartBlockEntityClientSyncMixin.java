/*
 * After any Create smart block entity writes a client-bound tag,
 * TerminalClientSyncSecurity.filterPropulsionLinkTags can edit that tag in place. Saves to disk
 * pass clientPacket false and are left untouched.
 */
package com.daltedex.mixin;

import com.daltedex.security.TerminalClientSyncSecurity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SmartBlockEntity.class, remap = false)
public abstract class SmartBlockEntityClientSyncMixin {
    @Inject(method = "write", at = @At("TAIL"))
    private void dalteDex$filterPropulsionSlots(CompoundTag tag, HolderLookup.Provider registries,
            boolean clientPacket, CallbackInfo ci) {
        if (clientPacket) {
            TerminalClientSyncSecurity.filterPropulsionLinkTags(
                    (SmartBlockEntity) (Object) this, tag, registries);
        }
    }
}
