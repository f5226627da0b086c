// Stand-in for Create: the Display Link block, enough for the mod's code to run.
package com.simibubi.create.content.redstone.displayLink;

import java.util.function.Consumer;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class DisplayLinkBlock extends Block implements IBE<DisplayLinkBlockEntity> {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public DisplayLinkBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only FACING is added here, while Create's Display Link also has POWERED, and a powered
        // link skips its updates.
        builder.add(FACING);
        super.createBlockStateDefinition(builder);
    }

    /** Faces away from the block it is placed against, which is its source. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    public Class<DisplayLinkBlockEntity> getBlockEntityClass() {
        return DisplayLinkBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends DisplayLinkBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.DISPLAY_LINK.get();
    }

    public static void notifyGatherers(LevelAccessor level, BlockPos pos) {
        forEachAttachedGatherer(level, pos, DisplayLinkBlockEntity::tickSource);
    }

    public static void forEachAttachedGatherer(LevelAccessor level, BlockPos pos,
        Consumer<DisplayLinkBlockEntity> callback) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbourPos = pos.relative(direction);
            BlockState neighbourState = level.getBlockState(neighbourPos);
            if (!(neighbourState.getBlock() instanceof DisplayLinkBlock))
                continue;
            BlockEntity blockEntity = level.getBlockEntity(neighbourPos);
            if (!(blockEntity instanceof DisplayLinkBlockEntity link))
                continue;
            if (link.activeSource == null)
                continue;
            if (neighbourState.hasProperty(FACING) && neighbourState.getValue(FACING) != direction)
                continue;
            callback.accept(link);
        }
    }
}
