// Stand-in for Create: the mechanical bearing's block entity, with its movement mode (an option index).
package com.simibubi.create.content.contraptions.bearing;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class MechanicalBearingBlockEntity extends GeneratingKineticBlockEntity {
    /** Rotate and place, place when returned, never place (0..2). */
    protected ScrollValueBehaviour movementMode;

    public MechanicalBearingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        // Create builds this as an option behaviour over its rotation modes; this stub uses a
        // plain value limited to 0..2 as the option index.
        movementMode = new ScrollValueBehaviour(Component.translatable("create.contraptions.movement_mode"), this, null);
        movementMode.between(0, 2);
        behaviours.add(movementMode);
    }
}
