// Stand-in for Create: the packet that places a schematic instantly in creative mode, enough for the mod's code to run.
package com.simibubi.create.content.schematics.packet;

import com.simibubi.create.content.schematics.SchematicPrinter;
import com.simibubi.create.foundation.utility.BlockHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public record SchematicPlacePacket(ItemStack stack) {
    /** Places every block of the schematic the stack names, with its block entity data; creative players only. */
    public void handle(ServerPlayer player) {
        if (player == null || !player.isCreative())
            return;
        Level level = player.level();
        SchematicPrinter printer = new SchematicPrinter();
        printer.loadSchematic(stack, level, !player.hasPermissions(2));
        if (!printer.isLoaded())
            return;
        while (printer.advanceCurrentPos()) {
            printer.handleCurrentTarget((pos, state, blockEntity) -> {
                CompoundTag data = BlockHelper.prepareBlockEntityData(level, state, blockEntity);
                BlockHelper.placeSchematicBlock(level, state, pos, null, data);
            }, (pos, entity) -> level.addFreshEntity(entity));
        }
    }
}
