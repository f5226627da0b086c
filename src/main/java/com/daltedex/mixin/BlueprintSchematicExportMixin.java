/*
 * Hooks Create's schematic save at the point where it serializes the StructureTemplate. The
 * serialized tag is passed, with the saved region's level and both corner positions, to
 * CreateBlueprintCapture.attach. Whatever attach returns becomes the tag Create goes on to write.
 */
package com.daltedex.mixin;

import com.daltedex.blueprint.compat.create.CreateBlueprintCapture;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.simibubi.create.content.schematics.SchematicExport;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Attaches AFN capture data to Create's saved StructureTemplate output. */
@Mixin(value = SchematicExport.class, remap = false)
public abstract class BlueprintSchematicExportMixin {
	/**
	 * Ordinal 0 and 1 select the first and second BlockPos parameters of saveSchematic as start
	 * and end. remap = true is set on the At because the target is a vanilla method, while the
	 * mixin as a whole is unmapped.
	 */
	@WrapOperation(method = "saveSchematic", at = @At(value = "INVOKE",
		target = "Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructureTemplate;save(Lnet/minecraft/nbt/CompoundTag;)Lnet/minecraft/nbt/CompoundTag;",
		remap = true))
	private static CompoundTag dalteDex$saveHiddenFaces(
		StructureTemplate template, CompoundTag tag,
		Operation<CompoundTag> original,
		@Local(argsOnly = true) Level level,
		@Local(ordinal = 0, argsOnly = true) BlockPos start,
		@Local(ordinal = 1, argsOnly = true) BlockPos end) {
		return CreateBlueprintCapture.attach(original.call(template, tag), level,
			start, end);
	}
}
