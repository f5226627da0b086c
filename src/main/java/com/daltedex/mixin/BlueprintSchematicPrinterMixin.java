/*
 * Extends Create's schematic printer with a map of AFN placement packets keyed by block position,
 * plus a task UUID. Loading a schematic first clears the map and records the processNbt flag; the
 * redirected template load then builds the map from the template, the blueprint's settings and
 * anchor, and the task id. While each target is handled, its packet is made current through
 * withPlacement, and item requirements are passed through navigationRequirements with the packet
 * for the block entity's position. The task id is saved and restored with the printer's NBT and
 * replaced by a fresh one on reset.
 */
package com.daltedex.mixin;

import com.daltedex.blueprint.compat.create.CreateBlueprintCompatibility;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.schematics.SchematicItem;
import com.simibubi.create.content.schematics.SchematicPrinter;
import com.simibubi.create.content.schematics.requirement.ItemRequirement;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Loads AFN placement packets alongside the printer's schematic and applies
 * them while each target is placed, under a task id kept with the printer.
 */
@Mixin(value = SchematicPrinter.class, remap = false)
public abstract class BlueprintSchematicPrinterMixin {
	/**
	 * Starts as an empty immutable map, so lookups made before any load return null.
	 */
	@Unique private Map<BlockPos, CompoundTag> dalteDex$placements = Map.of();
	/**
	 * Random for a new printer, replaced from saved NBT in fromTag and regenerated on reset, so
	 * one id spans a printer's run across saves.
	 */
	@Unique private UUID dalteDex$task = UUID.randomUUID();
	@Unique private boolean dalteDex$processNbt;

	/**
	 * Runs at HEAD so the flag is set before the redirected SchematicItem.loadSchematic call in
	 * the same method reads it. Clearing here means a load that never reaches that call leaves no
	 * packets from the previous schematic.
	 */
	@Inject(method = "loadSchematic", at = @At("HEAD"))
	private void dalteDex$setMode(ItemStack blueprint, Level world,
		boolean processNbt, CallbackInfo ci) {
		dalteDex$placements = Map.of();
		dalteDex$processNbt = processNbt;
	}

	/**
	 * The redirect still performs the original call with the same arguments, so Create receives
	 * the same template it would have loaded.
	 */
	@Redirect(method = "loadSchematic", at = @At(value = "INVOKE",
		target = "Lcom/simibubi/create/content/schematics/SchematicItem;loadSchematic(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/item/ItemStack;)Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructureTemplate;"))
	private StructureTemplate dalteDex$loadManifest(Level world, ItemStack blueprint) {
		StructureTemplate template = SchematicItem.loadSchematic(world, blueprint);
		dalteDex$placements = CreateBlueprintCompatibility.placementPackets(world, template,
			SchematicItem.getSettings(blueprint, dalteDex$processNbt),
			blueprint.getOrDefault(AllDataComponents.SCHEMATIC_ANCHOR, BlockPos.ZERO), dalteDex$task);
		return template;
	}

	@Redirect(method = "handleCurrentTarget", at = @At(value = "INVOKE",
		target = "Lcom/simibubi/create/content/schematics/SchematicPrinter$BlockTargetHandler;handle(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/entity/BlockEntity;)V"))
	private void dalteDex$applyPlacementContext(
		SchematicPrinter.BlockTargetHandler handler, BlockPos target,
		BlockState state, BlockEntity be) {
		// The real handler call runs inside withPlacement, so the packet stored for this target
		// position is in scope only while that block is handled.
		CreateBlueprintCompatibility.withPlacement(dalteDex$placements, target,
			() -> handler.handle(target, state, be));
	}

	@WrapOperation(method = {"getCurrentRequirement", "markAllBlockRequirements"}, at = @At(value = "INVOKE",
		target = "Lcom/simibubi/create/content/schematics/requirement/ItemRequirement;of(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/entity/BlockEntity;)Lcom/simibubi/create/content/schematics/requirement/ItemRequirement;"))
	private ItemRequirement dalteDex$requireRealNavigationTerminal(BlockState state, BlockEntity be, Operation<ItemRequirement> original) {
		// The original requirement is computed first and then handed over with the packet. A null
		// block entity supplies a null packet.
		ItemRequirement requirement = original.call(state, be);
		// Placements are keyed by the block entity's position.
		return CreateBlueprintCompatibility.navigationRequirements(be == null ? null
			: dalteDex$placements.get(be.getBlockPos()), state, requirement);
	}

	/**
	 * Runs at RETURN, so the task id is added to the tag after Create has finished writing it.
	 */
	@Inject(method = "write", at = @At("RETURN"))
	private void dalteDex$persistTask(CompoundTag tag, CallbackInfo ci) {
		tag.putUUID("AFNBlueprintTask", dalteDex$task);
	}

	@Inject(method = "fromTag", at = @At("HEAD"))
	private void dalteDex$restoreTask(CompoundTag tag, boolean clientPacket, CallbackInfo ci) {
		// Reads flagged as client packets are ignored. A tag without the key leaves the current id
		// in place.
		if (!clientPacket && tag.hasUUID("AFNBlueprintTask"))
			dalteDex$task = tag.getUUID("AFNBlueprintTask");
	}

	/**
	 * After a reset, the next run starts with a new task id and no packets.
	 */
	@Inject(method = "resetSchematic", at = @At("RETURN"))
	private void dalteDex$reset(CallbackInfo ci) {
		dalteDex$placements = Map.of();
		dalteDex$task = UUID.randomUUID();
	}
}
