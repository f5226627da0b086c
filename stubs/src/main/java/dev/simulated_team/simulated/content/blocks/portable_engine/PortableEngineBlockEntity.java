// Stand-in for Simulated: the portable engine, whose scroll option movementDirection holds its rotation direction (0 clockwise, 1 counter-clockwise).
package dev.simulated_team.simulated.content.blocks.portable_engine;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PortableEngineBlockEntity extends SmartBlockEntity {
    public ScrollValueBehaviour movementDirection;

    public PortableEngineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        movementDirection = new ScrollValueBehaviour(Component.literal("rotation direction"), this, null).between(0, 1);
        movementDirection.value = 0;
        behaviours.add(movementDirection);
    }
}
