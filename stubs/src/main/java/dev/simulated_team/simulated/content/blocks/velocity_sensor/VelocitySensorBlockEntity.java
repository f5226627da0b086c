// Stand-in for Simulated: the velocity sensor, whose one scroll value holds the speed that gives a full signal.
package dev.simulated_team.simulated.content.blocks.velocity_sensor;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class VelocitySensorBlockEntity extends SmartBlockEntity {
    public ScrollValueBehaviour maxSpeed;

    public VelocitySensorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        maxSpeed = new ScrollValueBehaviour(Component.literal("max speed"), this, null).between(1, 50);
        maxSpeed.value = 10;
        behaviours.add(maxSpeed);
    }
}
