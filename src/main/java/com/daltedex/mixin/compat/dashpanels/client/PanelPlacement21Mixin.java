/*
 * Hooks the PlacementManager in the module package to track module moves and keep AFN panel values
 * on their own panel. Starting and stopping a move are forwarded to AFNPanelMoveClient: begin runs
 * before startMovingModule's body, and finish runs after stopMoving returns. In the four placement
 * and render methods, AFNControlLeverModule.preparePlacement runs before the module's size is
 * first read. When a moving AFNPanelValue is aimed at a panel it does not belong to, the preview
 * is skipped and placement returns false.
 */
package com.daltedex.mixin.compat.dashpanels.client;

import com.daltedex.compat.dashpanels.AFNControlLeverModule;
import com.daltedex.compat.dashpanels.AFNPanelValue;
import com.daltedex.compat.dashpanels.client.AFNPanelMoveClient;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.config.gui.ModuleConfigScreen;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector2d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "moth.boxxed.panels.api.module.PlacementManager", remap = false)
public abstract class PanelPlacement21Mixin {
	/**
	 * Static shadow of the module currently being moved; it is read only by
	 * create_afn$unsupportedMove.
	 */
	@Shadow
	private static Module movingModule;

	@Inject(method = "startMovingModule", at = @At("HEAD"))
	private static void create_afn$startMoving(ModuleConfigScreen parent, Module module, CallbackInfo ci) {
		AFNPanelMoveClient.begin(module);
	}

	@Inject(method = "stopMoving", at = @At("RETURN"))
	private static void create_afn$finishMoving(CallbackInfo ci) {
		AFNPanelMoveClient.finish();
	}

	/**
	 * ordinal = 0 wraps only the first getSize call in each listed method, so the lever is
	 * prepared for the panel captured as a local before that size is read.
	 */
	@WrapOperation(method = {"render", "tryPlaceModule", "renderMovingModule", "tryPlaceMovingModule"}, at = @At(value = "INVOKE", target = "Lmoth/boxxed/panels/api/module/Module;getSize()Lorg/joml/Vector2d;", ordinal = 0))
	private static Vector2d create_afn$prepareLever(Module module, Operation<Vector2d> original, @Local AbstractPanelBlockEntity parent) {
		AFNControlLeverModule.preparePlacement(parent, module);
		return original.call(module);
	}

	/**
	 * Cancelling at HEAD skips drawing the moving preview entirely.
	 */
	@Inject(method = "renderMovingModule", at = @At("HEAD"), cancellable = true)
	private static void create_afn$keepMovingPreviewOnParent(Vec3 cameraPos, PoseStack poseStack, CallbackInfo ci) {
		if (create_afn$unsupportedMove())
			ci.cancel();
	}

	/**
	 * setReturnValue on a cancellable callback ends the method at once with false, so the move is
	 * not committed.
	 */
	@Inject(method = "tryPlaceMovingModule", at = @At("HEAD"), cancellable = true)
	private static void create_afn$keepMovingCommitOnParent(CallbackInfoReturnable<Boolean> cir) {
		if (create_afn$unsupportedMove())
			cir.setReturnValue(false);
	}

	/**
	 * Returns false for non-AFN modules, modules without a parent, no loaded level, a crosshair
	 * not on a block, or an unloaded chunk. It is true only when the targeted block entity is a
	 * panel that AFNPanelMoveClient.belongsTo rejects; aiming at a non-panel block returns false.
	 */
	@Unique
	private static boolean create_afn$unsupportedMove() {
		if (!(movingModule instanceof AFNPanelValue) || movingModule.parentBlockEntity == null)
			return false;

		Minecraft minecraft = Minecraft.getInstance();
		// Requires the hit block's chunk to be loaded before its block entity is read.
		if (minecraft.level == null || !(minecraft.hitResult instanceof BlockHitResult hit) || !minecraft.level.hasChunkAt(hit.getBlockPos()))
			return false;

		return minecraft.level.getBlockEntity(hit.getBlockPos()) instanceof AbstractPanelBlockEntity target && !AFNPanelMoveClient.belongsTo(movingModule, target);
	}
}
