// Stand-in for Diesel Generators: a huge diesel engine, facing the powered engine shaft it drives two blocks ahead, with its fuel tank and direction scroll value.
package com.jesz.createdieselgenerators.content.diesel_engine.huge;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public class HugeDieselEngineBlockEntity extends SmartBlockEntity {
    protected ScrollValueBehaviour movementDirection;
    protected final FluidTank tank = new FluidTank(1000);

    public HugeDieselEngineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        movementDirection = new ScrollValueBehaviour(Component.literal("direction"), this, null).between(0, 1);
        behaviours.add(movementDirection);
    }

    public FluidTank getTank() { return tank; }

    /** The powered engine shaft two blocks ahead of the engine's facing, or null when there is none. */
    public PoweredEngineShaftBlockEntity getShaft() {
        if (level == null || !getBlockState().hasProperty(BlockStateProperties.FACING)) return null;
        BlockPos pos = getBlockPos().relative(getBlockState().getValue(BlockStateProperties.FACING), 2);
        return level.getBlockEntity(pos) instanceof PoweredEngineShaftBlockEntity shaft ? shaft : null;
    }
}
