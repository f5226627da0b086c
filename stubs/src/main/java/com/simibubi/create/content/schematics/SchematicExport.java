// Stand-in for Create: saves an area of the world as a schematic file, enough for the mod's code to run.
package com.simibubi.create.content.schematics;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class SchematicExport {
    /** Writes the area's template to dir/fileName (.nbt added when missing); null when the file cannot be written. */
    public static SchematicExportResult saveSchematic(Path dir, String fileName, boolean overwrite, Level level,
        BlockPos first, BlockPos second) {
        BlockPos origin = new BlockPos(Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()),
            Math.min(first.getZ(), second.getZ()));
        BlockPos bounds = new BlockPos(Math.abs(first.getX() - second.getX()) + 1,
            Math.abs(first.getY() - second.getY()) + 1, Math.abs(first.getZ() - second.getZ()) + 1);
        StructureTemplate structure = new StructureTemplate();
        structure.fillFromWorld(level, origin, bounds, true, Blocks.AIR);
        CompoundTag data = structure.save(new CompoundTag());
        if (!fileName.endsWith(".nbt"))
            fileName = fileName + ".nbt";
        Path file = dir.resolve(fileName).toAbsolutePath();
        boolean overwritten = Files.exists(file);
        // When the file exists and overwrite is false, this stub gives null; Create instead picks
        // the first free file name.
        if (overwritten && !overwrite)
            return null;
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                NbtIo.writeCompressed(data, out);
            }
        } catch (IOException e) {
            return null;
        }
        return new SchematicExportResult(file, dir, fileName, overwritten, origin, bounds);
    }

    public record SchematicExportResult(Path file, Path dir, String fileName, boolean overwritten, BlockPos origin,
        BlockPos bounds) {
    }
}
