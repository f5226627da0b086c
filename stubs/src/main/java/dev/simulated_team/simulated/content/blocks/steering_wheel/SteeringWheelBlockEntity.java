// Stand-in for Simulated: the steering wheel: its scroll value angleInput holds the maximum angle; held is true while a player holds it.
package dev.simulated_team.simulated.content.blocks.steering_wheel;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SteeringWheelBlockEntity extends SmartBlockEntity {
    public ScrollValueBehaviour angleInput;
    public boolean held;

    public SteeringWheelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        angleInput = new ScrollValueBehaviour(Component.literal("max angle"), this, null).between(1, 360);
        angleInput.value = 90;
        behaviours.add(angleInput);
    }
}
