// Stand-in for Electro Energetics: the energy meter, with the active power it measures, the energy counted so far and whether its circuit is disconnected.
package com.george_vi.electroenergetics.content.energy_meter;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class EnergyMeterBlockEntity extends SmartBlockEntity {
    protected double activePower;
    protected double totalEnergy;
    protected boolean disconnected;

    public EnergyMeterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /** Measures one reading: the power now, added to the energy counted. */
    public void measure(double activePower, double energy) {
        this.activePower = activePower;
        this.totalEnergy += energy;
    }

    public void setDisconnected(boolean disconnected) { this.disconnected = disconnected; }
}
