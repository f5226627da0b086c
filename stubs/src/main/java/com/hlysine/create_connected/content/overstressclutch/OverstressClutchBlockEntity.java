// Stand-in for Create: Connected: the overstress clutch, whose one scroll value holds its delay.
package com.hlysine.create_connected.content.overstressclutch;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class OverstressClutchBlockEntity extends KineticBlockEntity {
    public ScrollValueBehaviour value;

    public OverstressClutchBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        value = new ScrollValueBehaviour(Component.literal("delay"), this, null).between(1, 72000);
        value.value = 20;
        behaviours.add(value);
    }
}
