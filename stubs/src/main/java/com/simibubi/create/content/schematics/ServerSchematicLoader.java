// Stand-in for Create: the server side of schematic uploads, enough for the mod's code to run.
package com.simibubi.create.content.schematics;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

public class ServerSchematicLoader {
    public void handleInstantSchematic(ServerPlayer player, String schematic, Object content, BlockPos pos,
        BlockPos bounds) {}
}
