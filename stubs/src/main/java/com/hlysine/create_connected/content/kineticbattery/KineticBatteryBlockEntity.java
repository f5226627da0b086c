// Stand-in for Create: Connected: the kinetic battery, whose one scroll value holds its direction.
package com.hlysine.create_connected.content.kineticbattery;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBatteryBlockEntity extends KineticBlockEntity {
    public ScrollValueBehaviour value;

    public KineticBatteryBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        value = new ScrollValueBehaviour(Component.literal("direction"), this, null).between(0, 1);
        value.value = 0;
        behaviours.add(value);
    }
}
