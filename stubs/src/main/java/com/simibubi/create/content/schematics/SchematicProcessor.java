// Stand-in for Create: the structure processor that cleans block and entity data of placed schematics, enough for the mod's code to run.
package com.simibubi.create.content.schematics;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class SchematicProcessor {
    public static final SchematicProcessor INSTANCE = new SchematicProcessor();

    public StructureTemplate.StructureBlockInfo process(LevelReader world, BlockPos pos, BlockPos anotherPos,
        StructureTemplate.StructureBlockInfo rawInfo, StructureTemplate.StructureBlockInfo info,
        StructurePlaceSettings settings, StructureTemplate template) {
        return info;
    }

    public StructureTemplate.StructureEntityInfo processEntity(LevelReader world, BlockPos pos,
        StructureTemplate.StructureEntityInfo rawInfo, StructureTemplate.StructureEntityInfo info,
        StructurePlaceSettings settings, StructureTemplate template) {
        return info;
    }
}
