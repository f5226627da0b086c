// Stand-in for Electro Energetics: the accumulator, with the charge of its one or two cells.
package com.george_vi.electroenergetics.content.accumulator;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class AccumulatorBlockEntity extends SmartBlockEntity {
    protected double cell1Charge;
    protected double cell2Charge;
    protected boolean isDoubleCell;

    public AccumulatorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public void setCharges(double cell1Charge, double cell2Charge) {
        this.cell1Charge = cell1Charge;
        this.cell2Charge = cell2Charge;
    }

    public void setDoubleCell(boolean doubleCell) { this.isDoubleCell = doubleCell; }
}
