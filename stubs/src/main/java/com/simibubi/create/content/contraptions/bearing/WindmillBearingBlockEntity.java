// Stand-in for Create: the windmill bearing's block entity, with its rotation direction (an option index) in place of a movement mode.
package com.simibubi.create.content.contraptions.bearing;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class WindmillBearingBlockEntity extends MechanicalBearingBlockEntity {
    /** Clockwise or counter-clockwise (0..1). */
    protected ScrollValueBehaviour movementDirection;

    public WindmillBearingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        behaviours.remove(movementMode);
        movementDirection = new ScrollValueBehaviour(Component.translatable("create.generic.direction"), this, null);
        movementDirection.between(0, 1);
        behaviours.add(movementDirection);
    }
}
