// Stand-in for Electro Energetics: the alternator brushes, a kinetic block with the voltage it picks up.
package com.george_vi.electroenergetics.content.rotor;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class AlternatorBrushesBlockEntity extends KineticBlockEntity {
    protected double voltage;

    public AlternatorBrushesBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void setVoltage(double voltage) { this.voltage = voltage; }
}
