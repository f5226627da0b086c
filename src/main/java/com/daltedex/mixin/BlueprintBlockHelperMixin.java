/*
 * Rewrites Create's schematic block-entity data at two points so that an AFN placement compound
 * survives while authentication data and copied printer leases are removed. When Create prepares
 * block-entity data, the "_AFNBlueprintPlacement" compound is lifted out, the rest is copied and
 * stripped, and the placement is put back unchanged. When a schematic block is actually placed,
 * the placement is lifted out again and the stripped data without it goes to Create's own
 * placement. The lifted placement is then handed to CreateBlueprintCompatibility.placed, together
 * with the block state and entity that stood at the target beforehand.
 */
package com.daltedex.mixin;

import com.daltedex.blueprint.compat.create.CreateBlueprintCompatibility;
import com.daltedex.blueprint.compat.create.CreatePrinterIdentity;
import com.daltedex.security.AFNSchematicSecurity;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.simibubi.create.foundation.utility.BlockHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Carries the AFN placement manifest through Create's schematic block data,
 * stripping authentication and copied printer leases along the way.
 */
@Mixin(value = BlockHelper.class, remap = false)
public abstract class BlueprintBlockHelperMixin {
	/**
	 * Runs at RETURN so it sees Create's finished data. If prepare yields null, stripping is
	 * skipped, and that null replaces Create's value whenever the two differ.
	 */
	@Inject(method = "prepareBlockEntityData", at = @At("RETURN"), cancellable = true)
	private static void dalteDex$carryManifest(Level level, BlockState state,
		BlockEntity be, CallbackInfoReturnable<CompoundTag> cir) {
		CompoundTag result = CreateBlueprintCompatibility.prepare(level, state, be, cir.getReturnValue());
		if (result != null) {
			// The placement is removed before stripping and re-added afterward, so it is never
			// passed through stripAuthentication or stripCopiedLease.
			CompoundTag placement = result.contains("_AFNBlueprintPlacement",
				net.minecraft.nbt.Tag.TAG_COMPOUND)
				? result.getCompound("_AFNBlueprintPlacement").copy() : null;
			// Copying before the remove keeps the tag that prepare returned from being changed in
			// place.
			result = result.copy();
			result.remove("_AFNBlueprintPlacement");
			result = AFNSchematicSecurity.stripAuthentication(result);
			// Copied printer leases never travel with the packaged data.
			CreatePrinterIdentity.stripCopiedLease(result);
			if (placement != null) {
				result.put("_AFNBlueprintPlacement", placement);
			}
		}
		if (result != cir.getReturnValue()) {
			cir.setReturnValue(result);
		}
	}

	@WrapMethod(method = "placeSchematicBlock")
	private static void dalteDex$afterRealPlacement(Level world, BlockState localState,
		BlockPos target, ItemStack statePropertiesItem, CompoundTag blockEntityData,
		Operation<Void> original) {
		// Same lift-out as in carryManifest: the placement is copied so later edits to the
		// incoming tag cannot reach it.
		CompoundTag placement = blockEntityData != null
			&& blockEntityData.contains("_AFNBlueprintPlacement", net.minecraft.nbt.Tag.TAG_COMPOUND)
			? blockEntityData.getCompound("_AFNBlueprintPlacement").copy() : null;
		// stripAuthentication works on a copy, so the caller's blockEntityData is left as it was.
		// Null data stays null and is passed to Create as null.
		CompoundTag clean = blockEntityData == null ? null
			: AFNSchematicSecurity.stripAuthentication(blockEntityData.copy());
		CreatePrinterIdentity.stripCopiedLease(clean);
		if (clean != null) {
			clean.remove("_AFNBlueprintPlacement");
		}
		// These are read before original.call so that placed() receives what occupied the target
		// before Create overwrote it.
		BlockState previousState = world.getBlockState(target);
		BlockEntity previousEntity = world.getBlockEntity(target);
		original.call(world, localState, target, statePropertiesItem, clean);
		// placed runs only after the real placement, and only when a placement compound arrived
		// with the data.
		if (placement != null) {
			CreateBlueprintCompatibility.placed(world, localState, target, previousState,
				previousEntity, placement);
		}
	}
}
