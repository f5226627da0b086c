// Stand-in for Electro Energetics: the electric gauge (voltmeter and ammeter share it), with the value it measures.
package com.george_vi.electroenergetics.content.gauge;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ElectricGaugeBlockEntity extends SmartBlockEntity {
    protected double voltage;

    public ElectricGaugeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public void setVoltage(double voltage) { this.voltage = voltage; }
}
