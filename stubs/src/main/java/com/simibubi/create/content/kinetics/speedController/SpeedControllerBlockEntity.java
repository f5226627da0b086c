// Stand-in for Create: the rotation speed controller's block entity, with its target speed.
package com.simibubi.create.content.kinetics.speedController;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SpeedControllerBlockEntity extends KineticBlockEntity {
    public static final int DEFAULT_SPEED = 16;

    public ScrollValueBehaviour targetSpeed;
    boolean hasBracket;

    public SpeedControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        targetSpeed = new ScrollValueBehaviour(Component.translatable("create.kinetics.speed_controller.rotation_speed"), this, null);
        targetSpeed.between(-256, 256);
        targetSpeed.value = DEFAULT_SPEED;
        // No change callback here; Create re-propagates rotation when the target speed changes.
        behaviours.add(targetSpeed);
    }

    /** Looks for the bracket on the cogwheel above (its shape is the host's data, so none is found). */
    public void updateBracket() {
        hasBracket = false;
    }

}
