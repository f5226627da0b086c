// Stand-in for Electro Energetics: the frequency meter, with the frequency it measures.
package com.george_vi.electroenergetics.content.frequency_meter;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class FrequencyMeterBlockEntity extends SmartBlockEntity {
    protected double frequency;

    public FrequencyMeterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public void setFrequency(double frequency) { this.frequency = frequency; }
}
