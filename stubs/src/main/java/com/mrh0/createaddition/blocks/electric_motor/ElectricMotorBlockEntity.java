// Stand-in for Create Crafts & Additions: the electric motor, a generator whose scroll value sets its speed.
package com.mrh0.createaddition.blocks.electric_motor;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ElectricMotorBlockEntity extends GeneratingKineticBlockEntity {
    protected ScrollValueBehaviour generatedSpeed;

    public ElectricMotorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        generatedSpeed = new ScrollValueBehaviour(Component.literal("speed"), this, null).between(-256, 256);
        generatedSpeed.withCallback(i -> updateGeneratedRotation());
        behaviours.add(generatedSpeed);
    }

    @Override
    public float getGeneratedSpeed() {
        return generatedSpeed == null ? 0 : generatedSpeed.getValue();
    }
}
