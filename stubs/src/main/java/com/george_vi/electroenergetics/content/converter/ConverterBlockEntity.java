// Stand-in for Electro Energetics: the converter, whose scroll value sets its voltage (in tens of volts), with the power it passes.
package com.george_vi.electroenergetics.content.converter;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ConverterBlockEntity extends SmartBlockEntity {
    protected ScrollValueBehaviour voltage;
    protected double power;

    public ConverterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        voltage = new ScrollValueBehaviour(Component.literal("voltage"), this, null).between(0, 432);
        voltage.value = 23;
        behaviours.add(voltage);
    }

    public void setPower(double power) { this.power = power; }
}
