// Stand-in for Electro Energetics: the high voltage switch, whether it is closed and whether it is arcing (its circuit state is the HVSwitchDevice in DevicesSavedData).
package com.george_vi.electroenergetics.content.transmission_distribution.hv_switch;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class HVSwitchBlockEntity extends SmartBlockEntity {
    public boolean connected;
    protected boolean arcing;

    public HVSwitchBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public void setArcing(boolean arcing) { this.arcing = arcing; }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putBoolean("Connected", connected);
        tag.putBoolean("Arcing", arcing);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        connected = tag.getBoolean("Connected");
        arcing = tag.getBoolean("Arcing");
    }
}
