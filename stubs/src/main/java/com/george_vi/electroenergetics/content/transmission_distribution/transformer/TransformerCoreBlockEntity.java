// Stand-in for Electro Energetics: the transformer core, whose scroll value sets its coil turns, with its measured primary and secondary voltage and power.
package com.george_vi.electroenergetics.content.transmission_distribution.transformer;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TransformerCoreBlockEntity extends SmartBlockEntity {
    protected ScrollValueBehaviour turns;
    protected double primaryVoltage;
    protected double secondaryVoltage;
    protected double power;

    public TransformerCoreBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        turns = new ScrollValueBehaviour(Component.literal("turns"), this, null).between(1, 100);
        turns.value = 1;
        behaviours.add(turns);
    }

    public void setMeasured(double primaryVoltage, double secondaryVoltage, double power) {
        this.primaryVoltage = primaryVoltage;
        this.secondaryVoltage = secondaryVoltage;
        this.power = power;
    }
}
