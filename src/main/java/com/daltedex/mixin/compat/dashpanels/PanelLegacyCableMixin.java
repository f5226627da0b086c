/*
 * Lets an AFN joystick module drive the signal of a stripped dashpanels cable through its trigger
 * port, without changing which module the cable looks up.
 */
package com.daltedex.mixin.compat.dashpanels;

import com.daltedex.compat.dashpanels.AFNJoystickModule;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Cancellable;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleMap;
import moth.boxxed.panels.content.cable.stripped.StrippedCableBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = StrippedCableBlock.class, remap = false)
abstract class PanelLegacyCableMixin {
	/**
	 * Wraps the first ModuleMap.get call in getSignal. When the found module is a joystick and the
	 * requested port is its trigger port, the cancellable callback makes getSignal return the
	 * joystick's trigger strength instead of its normal result. In every case the looked-up module
	 * is still handed back to the original code.
	 */
	@WrapOperation(
			method = "getSignal",
			at = @At(value = "INVOKE", ordinal = 0,
					target = "Lmoth/boxxed/panels/api/module/ModuleMap;get(Ljava/lang/Object;)Lmoth/boxxed/panels/api/module/Module;")
	)
	private Module create_afn$triggerSignal(final ModuleMap modules, final Object port, final Operation<Module> original,
											@Cancellable final CallbackInfoReturnable<Integer> cir) {
		final var module = original.call(modules, port);
		if (module instanceof AFNJoystickModule joystick && joystick.triggerPort().equals(port))
			cir.setReturnValue(joystick.triggerStrength());
		return module;
	}
}
