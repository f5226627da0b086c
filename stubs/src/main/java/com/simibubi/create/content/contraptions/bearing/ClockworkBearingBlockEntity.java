// Stand-in for Create: the clockwork bearing's block entity, with its clock hands mode (an option index).
package com.simibubi.create.content.contraptions.bearing;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ClockworkBearingBlockEntity extends KineticBlockEntity {
    /** Hour first, minute first, hour first 24 (0..2). */
    protected ScrollValueBehaviour operationMode;

    public ClockworkBearingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        // Create builds this as an option behaviour over its clock hand modes; this stub uses a
        // plain value limited to 0..2 as the option index.
        operationMode = new ScrollValueBehaviour(Component.translatable("create.contraptions.clockwork.clock_hands"), this, null);
        operationMode.between(0, 2);
        behaviours.add(operationMode);
    }
}
