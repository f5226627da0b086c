/*
 * Changes how dashpanels' ModuleMap lists and resolves ports. Joystick modules gain an extra
 * trigger input entry in filterIOModules. get and containsKey are fully replaced by
 * PanelLinkPayloads.legacyPortModule, so both answer from the same lookup.
 */
package com.daltedex.mixin.compat.dashpanels;

import com.daltedex.compat.dashpanels.AFNJoystickModule;
import com.daltedex.compat.dashpanels.PanelLinkPayloads;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.List;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleMap;
import moth.boxxed.panels.api.module.io.ModuleIOInfo;
import moth.boxxed.panels.api.module.io.ModuleIOType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ModuleMap.class, remap = false)
public abstract class PanelLegacyModuleMapMixin {
	@WrapOperation(
			method = "filterIOModules",
			at = @At(value = "NEW", target = "moth/boxxed/panels/api/module/io/ModuleIOInfo")
	)
	private ModuleIOInfo create_afn$joystickPorts(final String location, final ModuleIOType type,
												  final List<String> extensions, final Operation<ModuleIOInfo> original,
												  @Local final List<ModuleIOInfo> modules) {
		// Joysticks get an extra trigger input row next to their regular entry
		if (((ModuleMap) (Object) this).normalGet(location) instanceof AFNJoystickModule)
			modules.add(original.call(location, ModuleIOType.MULTI_INPUT, List.of("trigger")));
		return original.call(location, type, extensions);
	}

	/**
	 * Cancels at the head on every call, so the original get body never runs and a null from
	 * legacyPortModule becomes the result.
	 */
	@Inject(method = "get(Ljava/lang/Object;)Lmoth/boxxed/panels/api/module/Module;", at = @At("HEAD"), cancellable = true)
	private void create_afn$resolvePort(final Object port, final CallbackInfoReturnable<Module> cir) {
		cir.setReturnValue(PanelLinkPayloads.legacyPortModule((ModuleMap) (Object) this, port));
	}

	/**
	 * Derived from the same lookup as get, so containsKey is true exactly when get would return a
	 * non-null module.
	 */
	@Inject(method = "containsKey", at = @At("HEAD"), cancellable = true)
	private void create_afn$hasPort(final Object port, final CallbackInfoReturnable<Boolean> cir) {
		cir.setReturnValue(PanelLinkPayloads.legacyPortModule((ModuleMap) (Object) this, port) != null);
	}
}
