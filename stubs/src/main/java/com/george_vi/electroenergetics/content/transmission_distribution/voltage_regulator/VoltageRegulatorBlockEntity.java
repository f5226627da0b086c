// Stand-in for Electro Energetics: the voltage regulator, whose scroll value sets its target voltage (in millivolts), with its measured input and output voltage and power.
package com.george_vi.electroenergetics.content.transmission_distribution.voltage_regulator;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class VoltageRegulatorBlockEntity extends SmartBlockEntity {
    protected ScrollValueBehaviour voltage;
    protected double inputVoltage;
    protected double outputVoltage;
    protected double power;

    public VoltageRegulatorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        voltage = new ScrollValueBehaviour(Component.literal("voltage"), this, null).between(0, 1_000_000_000);
        voltage.value = 1000;
        behaviours.add(voltage);
    }

    public void setMeasured(double inputVoltage, double outputVoltage, double power) {
        this.inputVoltage = inputVoltage;
        this.outputVoltage = outputVoltage;
        this.power = power;
    }
}
