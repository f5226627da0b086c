/*
 * Ties hidden terminals to a Create contraption entity's life through
 * HiddenTerminalContraptionCompat. The end of each tick syncs them. Disassembly, removal and
 * removal from the level each release them.
 */
package com.daltedex.mixin;

import com.daltedex.hidden.HiddenTerminalContraptionCompat;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContraptionEntity.class)
public abstract class HiddenTerminalContraptionEntityMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void dalteDex$syncHiddenTerminals(CallbackInfo ci) {
        HiddenTerminalContraptionCompat.tickEntity((AbstractContraptionEntity) (Object) this);
    }

    @Inject(method = "disassemble", at = @At("HEAD"))
    private void dalteDex$releaseBeforeDisassembly(CallbackInfo ci) {
        // Runs at HEAD, before any disassembly work happens.
        HiddenTerminalContraptionCompat.releaseEntity((AbstractContraptionEntity) (Object) this);
    }

    @Inject(method = "remove", at = @At("HEAD"))
    private void dalteDex$releaseOnRemoval(Entity.RemovalReason reason, CallbackInfo ci) {
        HiddenTerminalContraptionCompat.releaseEntity((AbstractContraptionEntity) (Object) this);
    }

    /**
     * A single entity can pass through more than one of these release hooks, and each calls
     * releaseEntity without a guard.
     */
    @Inject(method = "onRemovedFromLevel", at = @At("TAIL"))
    private void dalteDex$releaseOnUnload(CallbackInfo ci) {
        HiddenTerminalContraptionCompat.releaseEntity((AbstractContraptionEntity) (Object) this);
    }
}
