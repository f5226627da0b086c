/*
 * Keeps PanelLinkPayloads' panel index and module lists in step with dashpanels panel block
 * entities, and prepares AFN control lever modules before a panel tries to add them. The hooks
 * fire after a panel loads from NBT, before tryAddModule, and after a module is added or actually
 * removed.
 */
package com.daltedex.mixin.compat.dashpanels;

import com.daltedex.compat.dashpanels.AFNControlLeverModule;
import com.daltedex.compat.dashpanels.PanelLinkPayloads;

import moth.boxxed.panels.api.module.Module;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "moth.boxxed.panels.api.panel.AbstractPanelBlockEntity", remap = false)
public abstract class PanelModuleConfigMixin {
	/**
	 * Indexing at TAIL means the panel's saved state is fully read before it is indexed.
	 */
	@Inject(method = "loadAdditional", at = @At("TAIL"))
	private void create_afn$indexLoadedPanel(final CompoundTag tag, final HolderLookup.Provider registries,
											 final CallbackInfo ci) {
		PanelLinkPayloads.indexPanel(this);
	}

	/**
	 * Runs at HEAD, so preparation happens before the panel decides whether the module fits,
	 * whatever that outcome is.
	 */
	@Inject(method = "tryAddModule", at = @At("HEAD"))
	private void create_afn$prepareLeverPlacement(final String id, final Module module,
												  final CallbackInfoReturnable<Boolean> cir) {
		AFNControlLeverModule.preparePlacement(this, module);
	}

	@Inject(method = "addModule", at = @At("TAIL"))
	private void create_afn$refreshModulesAfterAdd(final String id, final Module module,
												   final CallbackInfo ci) {
		PanelLinkPayloads.refreshModules(this);
	}

	/**
	 * RETURN covers every return point. A null result means nothing was removed, so no refresh is
	 * done.
	 */
	@Inject(method = "removeModule", at = @At("RETURN"))
	private void create_afn$refreshModulesAfterRemove(final String id,
													  final CallbackInfoReturnable<Module> cir) {
		if (cir.getReturnValue() != null) PanelLinkPayloads.refreshModules(this);
	}
}
