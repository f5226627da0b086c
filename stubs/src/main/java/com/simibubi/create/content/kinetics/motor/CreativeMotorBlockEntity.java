// Stand-in for Create: the creative motor: a generator with a settable speed.
package com.simibubi.create.content.kinetics.motor;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CreativeMotorBlockEntity extends GeneratingKineticBlockEntity {
    public static final int DEFAULT_SPEED = 16;
    public static final int MAX_SPEED = 256;

    public ScrollValueBehaviour generatedSpeed;

    public CreativeMotorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        generatedSpeed = new ScrollValueBehaviour(Component.translatable("create.kinetics.creative_motor.rotation_speed"), this, null);
        // Fixed limits here; Create takes the motor's maximum speed from its server config.
        generatedSpeed.between(-MAX_SPEED, MAX_SPEED);
        generatedSpeed.value = DEFAULT_SPEED;
        generatedSpeed.withCallback(i -> updateGeneratedRotation());
        behaviours.add(generatedSpeed);
    }

    @Override
    public float getGeneratedSpeed() {
        BlockState state = getBlockState();
        // With no FACING property this stub returns the raw setting, where Create returns 0 for a
        // block that is not a creative motor.
        if (!state.hasProperty(CreativeMotorBlock.FACING)) return generatedSpeed.getValue();
        Direction facing = state.getValue(CreativeMotorBlock.FACING);
        return convertToDirection(generatedSpeed.getValue(), facing);
    }
}
