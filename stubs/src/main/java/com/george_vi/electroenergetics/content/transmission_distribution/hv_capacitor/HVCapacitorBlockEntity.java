// Stand-in for Electro Energetics: the high voltage capacitor, whose scroll value sets its capacitance (in nanofarads).
package com.george_vi.electroenergetics.content.transmission_distribution.hv_capacitor;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class HVCapacitorBlockEntity extends SmartBlockEntity {
    protected ScrollValueBehaviour capacitance;

    public HVCapacitorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        capacitance = new ScrollValueBehaviour(Component.literal("capacitance"), this, null).between(0, 1_000_000_000);
        capacitance.value = 1000;
        behaviours.add(capacitance);
    }
}
