// Stand-in for Create: the schematic item, which names a schematic file and its placement, enough for the mod's code to run.
package com.simibubi.create.content.schematics;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.foundation.utility.CreatePaths;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class SchematicItem extends Item {
    public SchematicItem(Properties properties) {
        super(properties);
    }

    public static StructurePlaceSettings getSettings(ItemStack blueprint) {
        return getSettings(blueprint, true);
    }

    public static StructurePlaceSettings getSettings(ItemStack blueprint, boolean processNBT) {
        StructurePlaceSettings settings = new StructurePlaceSettings();
        // Rotation and mirror are always NONE and processNBT is ignored in this stub; Create reads
        // both from the item's components and adds SchematicProcessor when processNBT is set.
        settings.setRotation(Rotation.NONE);
        settings.setMirror(Mirror.NONE);
        return settings;
    }

    /** Reads the schematic file the item names (owner/file under the uploaded schematics folder); empty when it names none or the file cannot be read. */
    public static StructureTemplate loadSchematic(Level level, ItemStack blueprint) {
        StructureTemplate template = new StructureTemplate();
        String owner = blueprint.get(AllDataComponents.SCHEMATIC_OWNER);
        String file = blueprint.get(AllDataComponents.SCHEMATIC_FILE);
        if (owner == null || file == null)
            return template;
        // This stub always reads from the uploaded folder under the owner; Create reads from the
        // local schematics folder for a client-side level and rejects names not ending in .nbt.
        Path dir = CreatePaths.UPLOADED_SCHEMATICS_DIR.toAbsolutePath().normalize().resolve(owner).normalize();
        Path path = dir.resolve(file).normalize();
        if (!path.startsWith(dir) || !Files.isRegularFile(path))
            return template;
        try (InputStream in = Files.newInputStream(path)) {
            template.load(BuiltInRegistries.BLOCK.asLookup(), NbtIo.readCompressed(in, NbtAccounter.create(0x20000000L)));
        } catch (IOException e) {
            return new StructureTemplate();
        }
        return template;
    }
}
