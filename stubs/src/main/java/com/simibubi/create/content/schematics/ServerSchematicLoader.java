// Stand-in for Create: the server side of schematic uploads, enough for the mod's code to run.
package com.simibubi.create.content.schematics;

import java.nio.file.Path;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllItems;
import com.simibubi.create.foundation.utility.CreatePaths;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ServerSchematicLoader {
    /** Saves the area (pos, bounds in size) straight into the player's uploaded schematics and hands the player a schematic naming it. */
    public void handleInstantSchematic(ServerPlayer player, String schematic, Level level, BlockPos pos,
        BlockPos bounds) {
        String owner = player.getGameProfile().getName();
        Path dir = CreatePaths.UPLOADED_SCHEMATICS_DIR.resolve(owner);
        SchematicExport.SchematicExportResult result = SchematicExport.saveSchematic(dir, schematic, true, level, pos,
            pos.offset(bounds).offset(-1, -1, -1));
        if (result == null)
            return;
        ItemStack item = AllItems.SCHEMATIC.asStack();
        item.set(AllDataComponents.SCHEMATIC_OWNER, owner);
        item.set(AllDataComponents.SCHEMATIC_FILE, result.fileName());
        item.set(AllDataComponents.SCHEMATIC_BOUNDS, result.bounds());
        item.set(AllDataComponents.SCHEMATIC_DEPLOYED, false);
        player.getInventory().placeItemBackInInventory(item);
    }
}
