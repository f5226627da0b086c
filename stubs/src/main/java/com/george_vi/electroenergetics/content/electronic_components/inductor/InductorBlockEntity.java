// Stand-in for Electro Energetics: the inductor, whose scroll value sets its inductance (in nanohenries).
package com.george_vi.electroenergetics.content.electronic_components.inductor;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class InductorBlockEntity extends SmartBlockEntity {
    protected ScrollValueBehaviour inductance;

    public InductorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        inductance = new ScrollValueBehaviour(Component.literal("inductance"), this, null).between(0, 1_000_000_000);
        inductance.value = 1000;
        behaviours.add(inductance);
    }
}
