// Stand-in for Electro Energetics: the resistor, whose scroll value sets its resistance (in milliohms) and which keeps its measured voltage and power.
package com.george_vi.electroenergetics.content.electronic_components.resistor;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ResistorBlockEntity extends SmartBlockEntity {
    protected ScrollValueBehaviour resistance;
    protected double voltage;
    protected double power;

    public ResistorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        resistance = new ScrollValueBehaviour(Component.literal("resistance"), this, null).between(0, 1_000_000_000);
        resistance.value = 1000;
        behaviours.add(resistance);
    }
}
