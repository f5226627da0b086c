// Stand-in for Create: Connected: the kinetic bridge, whose one scroll value holds its stress multiplier.
package com.hlysine.create_connected.content.kineticbridge;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBridgeBlockEntity extends KineticBlockEntity {
    public ScrollValueBehaviour value;

    public KineticBridgeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        value = new ScrollValueBehaviour(Component.literal("stress multiplier"), this, null).between(0, 2048);
        value.value = 1;
        behaviours.add(value);
    }
}
