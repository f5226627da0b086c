// Stand-in for Create: the structure processor that cleans block and entity data of placed schematics, enough for the mod's code to run.
package com.simibubi.create.content.schematics;

import com.simibubi.create.api.schematic.nbt.SafeNbtWriterRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class SchematicProcessor {
    public static final SchematicProcessor INSTANCE = new SchematicProcessor();

    public StructureTemplate.StructureBlockInfo process(LevelReader world, BlockPos pos, BlockPos anotherPos,
        StructureTemplate.StructureBlockInfo rawInfo, StructureTemplate.StructureBlockInfo info,
        StructurePlaceSettings settings, StructureTemplate template) {
        if (info.nbt() == null || !(info.state().getBlock() instanceof EntityBlock entityBlock))
            return info;
        BlockEntity be = entityBlock.newBlockEntity(info.pos(), info.state());
        SafeNbtWriterRegistry.SafeNbtWriter writer = be == null ? null : SafeNbtWriterRegistry.REGISTRY.get(be.getType());
        // Without a safe writer, data passes unchanged here; Create also drops data that only
        // operators may set.
        if (writer == null)
            return info;
        HolderLookup.Provider registries = world instanceof Level level ? level.registryAccess() : RegistryAccess.EMPTY;
        be.loadWithComponents(info.nbt(), registries);
        CompoundTag safe = new CompoundTag();
        writer.writeSafe(be, safe, registries);
        return new StructureTemplate.StructureBlockInfo(info.pos(), info.state(), safe);
    }

    public StructureTemplate.StructureEntityInfo processEntity(LevelReader world, BlockPos pos,
        StructureTemplate.StructureEntityInfo rawInfo, StructureTemplate.StructureEntityInfo info,
        StructurePlaceSettings settings, StructureTemplate template) {
        // Returned unchanged here; Create gives null for entities whose data only operators may
        // set.
        return info;
    }
}
