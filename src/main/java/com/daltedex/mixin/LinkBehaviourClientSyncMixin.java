/*
 * Hooks the end of Create's link behaviour serialization and, only for client packets, passes the
 * finished tag and the registries to a security filter.
 */
package com.daltedex.mixin;

import com.daltedex.security.TerminalClientSyncSecurity;
import com.simibubi.create.content.redstone.link.LinkBehaviour;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Filters link data written into block-entity packets sent to clients; the full data
 * stays in the server-side tag.
 */
@Mixin(value = LinkBehaviour.class, remap = false)
public abstract class LinkBehaviourClientSyncMixin {
    /**
     * TAIL makes the filter run after write has put every link field into the tag, so no later
     * write in the method can add data back.
     */
    @Inject(method = "write", at = @At("TAIL"))
    private void dalteDex$filterClientSlotData(CompoundTag nbt, HolderLookup.Provider registries,
            boolean clientPacket, CallbackInfo ci) {
        // Writes with clientPacket false are left unfiltered, so the server keeps the full data.
        if (clientPacket)
            TerminalClientSyncSecurity.filterLinkTag((LinkBehaviour)(Object)this, nbt, registries);
    }
}
