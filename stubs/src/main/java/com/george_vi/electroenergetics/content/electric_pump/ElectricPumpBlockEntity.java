// Stand-in for Electro Energetics: the electric pump, a kinetic block with the voltage it runs on.
package com.george_vi.electroenergetics.content.electric_pump;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ElectricPumpBlockEntity extends KineticBlockEntity {
    protected double voltage;

    public ElectricPumpBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void setVoltage(double voltage) { this.voltage = voltage; }
}
