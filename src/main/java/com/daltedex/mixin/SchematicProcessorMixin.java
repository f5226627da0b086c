/*
 * Post-processes every block and entity that Create's schematic processor returns, passing its NBT
 * through AFNSchematicSecurity.stripAuthentication. Both hooks run at RETURN, so they see Create's
 * final result and can swap it. A new info object is built only when a different tag object comes
 * back; otherwise Create's value is returned untouched.
 */
package com.daltedex.mixin;

import com.daltedex.security.AFNSchematicSecurity;
import com.simibubi.create.content.schematics.SchematicProcessor;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SchematicProcessor.class, remap = false)
public abstract class SchematicProcessorMixin {
    @Inject(method = "process", at = @At("RETURN"), cancellable = true)
    private void dalteDex$sanitizeImportedCredentials(LevelReader world, BlockPos pos, BlockPos anotherPos,
            StructureTemplate.StructureBlockInfo rawInfo, StructureTemplate.StructureBlockInfo info,
            StructurePlaceSettings settings, StructureTemplate template,
            CallbackInfoReturnable<StructureTemplate.StructureBlockInfo> cir) {
        StructureTemplate.StructureBlockInfo result = cir.getReturnValue();
        // A null result means the block was skipped. A result without NBT has nothing to strip.
        if (result == null || result.nbt() == null) return;

        CompoundTag sanitized = AFNSchematicSecurity.stripAuthentication(result.nbt());
        // Identity check: the info is rebuilt only when stripAuthentication returned a different
        // tag object. Position and state are carried over as they were.
        if (sanitized != result.nbt()) {
            cir.setReturnValue(new StructureTemplate.StructureBlockInfo(result.pos(), result.state(), sanitized));
        }
    }

    @Inject(method = "processEntity", at = @At("RETURN"), cancellable = true)
    private void dalteDex$sanitizeImportedEntityCredentials(LevelReader world, BlockPos pos,
            StructureTemplate.StructureEntityInfo rawInfo, StructureTemplate.StructureEntityInfo info,
            StructurePlaceSettings settings, StructureTemplate template,
            CallbackInfoReturnable<StructureTemplate.StructureEntityInfo> cir) {
        StructureTemplate.StructureEntityInfo result = cir.getReturnValue();
        // Same null and missing-NBT guard as for blocks. Entity info exposes its NBT as a field,
        // not an accessor.
        if (result == null || result.nbt == null) return;

        CompoundTag sanitized = AFNSchematicSecurity.stripAuthentication(result.nbt);
        if (sanitized != result.nbt) {
            // The exact position and the block position are both kept; only the NBT is replaced.
            cir.setReturnValue(new StructureTemplate.StructureEntityInfo(result.pos, result.blockPos, sanitized));
        }
    }
}
