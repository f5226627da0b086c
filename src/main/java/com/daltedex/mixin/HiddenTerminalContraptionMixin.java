/*
 * Routes contraption block removal, block placement and NBT handling through
 * HiddenTerminalContraptionCompat. The two block methods are wrapped whole: the compat gets the
 * contraption, level and offset or transform, plus a Runnable that runs Create's own method. The
 * compat therefore decides when that method runs relative to its own work. The NBT hooks run after
 * Create has built or read the tag.
 */
package com.daltedex.mixin;

import com.daltedex.hidden.HiddenTerminalContraptionCompat;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.StructureTransform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Contraption.class)
public abstract class HiddenTerminalContraptionMixin {
    /**
     * Create's removal runs only when the compat invokes the Runnable.
     */
    @WrapMethod(method = "removeBlocksFromWorld(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;)V")
    private void dalteDex$extractHiddenTerminals(Level level, BlockPos offset, Operation<Void> original) {
        HiddenTerminalContraptionCompat.removeBlocks((Contraption) (Object) this, level, offset,
                () -> original.call(level, offset));
    }

    @WrapMethod(method = "addBlocksToWorld(Lnet/minecraft/world/level/Level;Lcom/simibubi/create/content/contraptions/StructureTransform;)V")
    private void dalteDex$restoreHiddenTerminals(Level level, StructureTransform transform, Operation<Void> original) {
        HiddenTerminalContraptionCompat.addBlocks((Contraption) (Object) this, level, transform,
                () -> original.call(level, transform));
    }

    /**
     * Injected at RETURN, so the compat writes into the very tag Create is about to return.
     */
    @Inject(method = "writeNBT(Lnet/minecraft/core/HolderLookup$Provider;Z)Lnet/minecraft/nbt/CompoundTag;",
            at = @At("RETURN"))
    private void dalteDex$writeHiddenTerminals(HolderLookup.Provider registries, boolean clientPacket,
                                                CallbackInfoReturnable<CompoundTag> cir) {
        HiddenTerminalContraptionCompat.write((Contraption) (Object) this, cir.getReturnValue(),
                registries, clientPacket);
    }

    /**
     * readNBT has no registry provider parameter, so the level's registry access stands in for it.
     */
    @Inject(method = "readNBT(Lnet/minecraft/world/level/Level;Lnet/minecraft/nbt/CompoundTag;Z)V", at = @At("TAIL"))
    private void dalteDex$readHiddenTerminals(Level level, CompoundTag tag, boolean clientPacket, CallbackInfo ci) {
        HiddenTerminalContraptionCompat.read((Contraption) (Object) this, level, tag,
                level.registryAccess(), clientPacket);
    }
}
