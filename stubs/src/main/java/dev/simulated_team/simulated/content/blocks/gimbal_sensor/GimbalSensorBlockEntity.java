// Stand-in for Simulated: the gimbal sensor, whose one scroll value holds its axis angle (-90..90).
package dev.simulated_team.simulated.content.blocks.gimbal_sensor;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class GimbalSensorBlockEntity extends SmartBlockEntity {
    public ScrollValueBehaviour axis;

    public GimbalSensorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        axis = new ScrollValueBehaviour(Component.literal("axis"), this, null).between(-90, 90);
        axis.value = 0;
        behaviours.add(axis);
    }
}
