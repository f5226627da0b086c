// Stand-in for Electro Energetics: the creative battery, whose scroll value sets its voltage (in millivolts).
package com.george_vi.electroenergetics.content.creative_battery;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CreativeBatteryBlockEntity extends SmartBlockEntity {
    protected ScrollValueBehaviour voltage;

    public CreativeBatteryBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        voltage = new ScrollValueBehaviour(Component.literal("voltage"), this, null).between(0, 1_000_000_000);
        voltage.value = 1000;
        behaviours.add(voltage);
    }
}
