package com.daltedex.mixin;

import com.daltedex.blueprint.compat.create.CreateBlueprintCompatibility;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.simibubi.create.content.schematics.cannon.LaunchedItem;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Wraps the belt placement of a launched item so AFN can restore the belt
 * around Create's own placement.
 */
@Mixin(value = LaunchedItem.ForBelt.class, remap = false)
public abstract class BlueprintLaunchedBeltMixin {

	/**
	 * Create's placement runs inside the compatibility call as a callback, so AFN decides when it
	 * happens around restoring the belt.
	 */
	@WrapMethod(method = "place")
	private void dalteDex$restoreReconstructedBelt(Level world,
		Operation<Void> original) {
		LaunchedItem.ForBelt delivery = (LaunchedItem.ForBelt)(Object)this;
		CreateBlueprintCompatibility.placeBelt(world, delivery.target, delivery.state,
			delivery.length, delivery.data, () -> original.call(world));
	}
}
