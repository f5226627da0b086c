// Stand-in for Simulated: the optical sensor, whose one scroll value holds its range.
package dev.simulated_team.simulated.content.blocks.lasers.optical_sensor;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class OpticalSensorBlockEntity extends SmartBlockEntity {
    public ScrollValueBehaviour range;

    public OpticalSensorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        range = new ScrollValueBehaviour(Component.literal("range"), this, null).between(1, 4096);
        range.value = 15;
        behaviours.add(range);
    }
}
