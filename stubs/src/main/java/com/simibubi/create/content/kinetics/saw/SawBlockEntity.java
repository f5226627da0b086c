// Stand-in for Create: the mechanical saw's block entity, whose filter picks the recipe result.
package com.simibubi.create.content.kinetics.saw;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SawBlockEntity extends KineticBlockEntity {
    FilteringBehaviour filtering;

    public SawBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        // Gets a null slot here; Create passes the saw's own filter slot, which places the filter
        // on the block.
        behaviours.add(filtering = new FilteringBehaviour(this, null).forRecipes());
    }
}
