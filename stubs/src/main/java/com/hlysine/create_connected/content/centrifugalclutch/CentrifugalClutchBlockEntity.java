// Stand-in for Create: Connected: the centrifugal clutch, whose one scroll value holds its speed threshold.
package com.hlysine.create_connected.content.centrifugalclutch;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CentrifugalClutchBlockEntity extends KineticBlockEntity {
    public ScrollValueBehaviour value;

    public CentrifugalClutchBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        value = new ScrollValueBehaviour(Component.literal("speed threshold"), this, null).between(-256, 256);
        value.value = 0;
        behaviours.add(value);
    }
}
