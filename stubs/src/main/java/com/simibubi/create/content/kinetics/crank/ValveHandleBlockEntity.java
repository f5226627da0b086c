// Stand-in for Create: the valve handle's block entity, with the angle it turns by per use.
package com.simibubi.create.content.kinetics.crank;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * This extends the generating base directly, while Create's valve handle entity extends its hand
 * crank block entity.
 */
public class ValveHandleBlockEntity extends GeneratingKineticBlockEntity {
    public ScrollValueBehaviour angleInput;

    public ValveHandleBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        angleInput = new ScrollValueBehaviour(Component.translatable("create.kinetics.valve_handle.rotated_angle"), this, null);
        angleInput.between(-180, 180);
        behaviours.add(angleInput);
    }
}
