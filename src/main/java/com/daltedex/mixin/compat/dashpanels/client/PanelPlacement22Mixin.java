/*
 * Applies the same move tracking to the PlacementManager in the placement subpackage: begin and
 * finish on start and stop, and lever preparation before the first shape read. It also stops AFN
 * control levers whose variant is full from rotating during placement.
 */
package com.daltedex.mixin.compat.dashpanels.client;

import com.daltedex.compat.dashpanels.AFNControlLeverModule;
import com.daltedex.compat.dashpanels.client.AFNPanelMoveClient;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.config.gui.ModuleConfigScreen;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.util.PolyVoxel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "moth.boxxed.panels.api.module.placement.PlacementManager", remap = false)
public abstract class PanelPlacement22Mixin {
	@Inject(method = "startMovingModule", at = @At("HEAD"))
	private static void create_afn$startMoving(ModuleConfigScreen parent, Module module, CallbackInfo ci) {
		AFNPanelMoveClient.begin(module);
	}

	@Inject(method = "stopMoving", at = @At("RETURN"))
	private static void create_afn$finishMoving(CallbackInfo ci) {
		AFNPanelMoveClient.finish();
	}

	@WrapOperation(method = {"render", "tryPlaceModule", "renderMovingModule", "tryPlaceMovingModule"}, at = @At(value = "INVOKE", target = "Lmoth/boxxed/panels/api/module/Module;canRotate(Lmoth/boxxed/panels/api/module/placement/PlacementContext;)Z"))
	private static boolean create_afn$keepFullLeverAxis(Module module, @Coerce Object context, Operation<Boolean> original) {
		return !(module instanceof AFNControlLeverModule lever && lever.variant().full()) && original.call(module, context);
	}

	/**
	 * ordinal = 0 wraps only the first getShape call in each listed method, so preparePlacement
	 * sees the captured panel before the shape is read.
	 */
	@WrapOperation(method = {"render", "tryPlaceModule", "renderMovingModule", "tryPlaceMovingModule"}, at = @At(value = "INVOKE", target = "Lmoth/boxxed/panels/api/module/Module;getShape()Lmoth/boxxed/panels/util/PolyVoxel;", ordinal = 0))
	private static PolyVoxel create_afn$prepareLever(Module module, Operation<PolyVoxel> original, @Local AbstractPanelBlockEntity parent) {
		AFNControlLeverModule.preparePlacement(parent, module);
		return original.call(module);
	}
}
