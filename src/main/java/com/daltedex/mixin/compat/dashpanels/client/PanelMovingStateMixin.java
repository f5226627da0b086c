/*
 * Wraps the Module.loadData call inside AbstractPanelBlockEntity.loadAdditional so a module that
 * is being moved on the client can survive incoming data. AFNPanelMoveClient.preserve is asked
 * first, with the block entity, the module being loaded and its tag.
 */
package com.daltedex.mixin.compat.dashpanels.client;

import com.daltedex.compat.dashpanels.client.AFNPanelMoveClient;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "moth.boxxed.panels.api.panel.AbstractPanelBlockEntity", remap = false)
public abstract class PanelMovingStateMixin {
	/**
	 * The LocalRef is bound to loadAdditional's Module local, so the hook can replace which module
	 * that method goes on to use.
	 */
	@WrapOperation(method = "loadAdditional", at = @At(value = "INVOKE", target = "Lmoth/boxxed/panels/api/module/Module;loadData(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;)Z"))
	private boolean create_afn$preserveMovingModule(Module imported, CompoundTag tag, HolderLookup.Provider registries, Operation<Boolean> original, @Local LocalRef<Module> moving) {
		Module preserved = AFNPanelMoveClient.preserve((AbstractPanelBlockEntity) (Object) this, imported, tag);
		// A null result means nothing is preserved, so the normal load runs and its result is
		// returned unchanged.
		if (preserved == null)
			return original.call(imported, tag, registries);

		// Puts the preserved module into the captured local instead of loading the tag, and
		// reports the load as successful.
		moving.set(preserved);
		return true;
	}
}
