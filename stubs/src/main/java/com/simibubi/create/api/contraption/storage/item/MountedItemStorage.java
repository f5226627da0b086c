// Stand-in for Create: an item storage carried on a contraption, enough for the mod's code to run.
package com.simibubi.create.api.contraption.storage.item;

import com.simibubi.create.content.contraptions.Contraption;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public abstract class MountedItemStorage implements IItemHandlerModifiable {
    public final MountedItemStorageType<? extends MountedItemStorage> type;

    protected MountedItemStorage(MountedItemStorageType<?> type) {
        this.type = type;
    }

    public abstract void unmount(Level level, BlockState state, BlockPos pos, BlockEntity be);

    public void afterSync(Contraption contraption, BlockPos localPos) {}

    public boolean isMenuValid(ServerPlayer player, Contraption contraption, Vec3 localPos) {
        return true;
    }
}
