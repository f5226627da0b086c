// Stand-in for Create: a basin's block entity, whose filter picks the recipe result.
package com.simibubi.create.content.processing.basin;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BasinBlockEntity extends SmartBlockEntity {
    FilteringBehaviour filtering;

    public BasinBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        // Unlike Create's basin, this one has no item inventory or fluid tanks.
        behaviours.add(filtering = new FilteringBehaviour(this, null).forRecipes());
    }
}
