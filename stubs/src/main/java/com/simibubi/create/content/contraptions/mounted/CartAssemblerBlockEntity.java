// Stand-in for Create: the cart assembler's block entity, with its movement mode (an option index).
package com.simibubi.create.content.contraptions.mounted;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CartAssemblerBlockEntity extends SmartBlockEntity {
    /** Rotate, rotate but pause on turns, rotation locked (0..2). */
    protected ScrollValueBehaviour movementMode;

    public CartAssemblerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        movementMode = new ScrollValueBehaviour(Component.translatable("create.contraptions.cart_movement_mode"), this, null);
        movementMode.between(0, 2);
        behaviours.add(movementMode);
    }
}
