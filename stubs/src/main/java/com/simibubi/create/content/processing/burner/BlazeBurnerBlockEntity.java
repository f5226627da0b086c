// Stand-in for Create: the blaze burner's block entity.
package com.simibubi.create.content.processing.burner;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BlazeBurnerBlockEntity extends SmartBlockEntity {
    public boolean stockKeeper;
    public boolean isCreative;

    public BlazeBurnerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    protected void write(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        // Only these two flags are stored here, while Create's burner also saves its fuel type and
        // remaining burn time.
        if (stockKeeper) compound.putBoolean("StockKeeper", true);
        if (isCreative) compound.putBoolean("isCreative", true);
        super.write(compound, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        stockKeeper = compound.getBoolean("StockKeeper");
        isCreative = compound.getBoolean("isCreative");
        super.read(compound, registries, clientPacket);
    }
}
