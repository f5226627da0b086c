/*
 * Gives each StructureTemplate an optional AFN extension compound. It is read from the
 * "create_afn" key on load, written back under the same key on save, and exposed through the
 * CreateBlueprintTemplate getter and setter. Entity capture for templates is also narrowed so that
 * PlacedTicketPile entities are never collected.
 */
package com.daltedex.mixin;

import com.daltedex.blueprint.compat.create.CreateBlueprintTemplate;
import com.daltedex.ticket.PlacedTicketPile;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Stores an opaque AFN extension with each vanilla Structure NBT blueprint. */
@Mixin(StructureTemplate.class)
public abstract class BlueprintStructureTemplateMixin implements CreateBlueprintTemplate {
	/**
	 * Null when absent. The setter and load store copies, so later changes to a tag passed in do
	 * not reach the stored one.
	 */
	@Unique private CompoundTag dalteDex$extension;

	/**
	 * The extra test is combined with the caller's predicate, so an entity is kept only if it
	 * passes the original filter and is not a PlacedTicketPile.
	 */
	@WrapOperation(method = "fillEntityList", at = @At(value = "INVOKE",
		target = "Lnet/minecraft/world/level/Level;getEntitiesOfClass(Ljava/lang/Class;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;)Ljava/util/List;"))
	private List<Entity> dalteDex$excludePlacedTickets(Level level,
		Class<Entity> type, AABB bounds, Predicate<Entity> predicate,
		Operation<List<Entity>> original) {
		return original.call(level, type, bounds,
			predicate.and(entity -> !(entity instanceof PlacedTicketPile)));
	}

	/**
	 * Runs at HEAD, so each load resets the extension. A tag without a compound under "create_afn"
	 * clears any earlier one.
	 */
	@Inject(method = "load", at = @At("HEAD"))
	private void dalteDex$readExtension(HolderGetter<Block> blocks, CompoundTag tag, CallbackInfo ci) {
		dalteDex$extension = tag.contains("create_afn", net.minecraft.nbt.Tag.TAG_COMPOUND)
			? tag.getCompound("create_afn").copy() : null;
	}

	@Inject(method = "save", at = @At("RETURN"))
	private void dalteDex$writeExtension(CompoundTag tag, CallbackInfoReturnable<CompoundTag> cir) {
		// Null and empty extensions are skipped, so saving never adds an empty "create_afn" key.
		// The written value is a copy.
		if (dalteDex$extension != null && !dalteDex$extension.isEmpty()) {
			cir.getReturnValue().put("create_afn", dalteDex$extension.copy());
		}
	}

	/**
	 * Returns the stored compound itself rather than a copy, so a caller that changes it changes
	 * what the next save writes.
	 */
	@Override public CompoundTag dalteDex$blueprintExtension() { return dalteDex$extension; }

	@Override public void dalteDex$blueprintExtension(CompoundTag extension) {
		dalteDex$extension = extension == null ? null : extension.copy();
	}
}
