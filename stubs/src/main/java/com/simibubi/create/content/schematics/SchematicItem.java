// Stand-in for Create: the schematic item, which names a schematic file and its placement, enough for the mod's code to run.
package com.simibubi.create.content.schematics;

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
        settings.setRotation(Rotation.NONE);
        settings.setMirror(Mirror.NONE);
        return settings;
    }

    /** Reads the schematic file named on the item; reading files from disk is the server's business, so an empty template is returned. */
    public static StructureTemplate loadSchematic(Level level, ItemStack blueprint) {
        return new StructureTemplate();
    }
}
