// Stand-in for Create: the stock link block, attached to a face of a packager, enough for the mod's code to run.
package com.simibubi.create.content.logistics.packagerLink;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class PackagerLinkBlock extends Block implements IBE<PackagerLinkBlockEntity> {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<AttachFace> FACE = BlockStateProperties.ATTACH_FACE;
    /**
     * POWERED never changes here, and nothing sets the link's redstonePower. Create's stock link
     * reads its redstone signal, and full power takes it off the network.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public PackagerLinkBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, FACE, POWERED);
        super.createBlockStateDefinition(builder);
    }

    /** Attaches to the face that was clicked: on a floor, a ceiling or a wall facing out of it. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction face = context.getClickedFace();
        if (face.getAxis() == Direction.Axis.Y)
            return defaultBlockState().setValue(FACE, face == Direction.UP ? AttachFace.FLOOR : AttachFace.CEILING)
                .setValue(FACING, context.getHorizontalDirection());
        return defaultBlockState().setValue(FACE, AttachFace.WALL).setValue(FACING, face);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (placer != null)
            withBlockEntityDo(level, pos, link -> link.placedBy = placer.getUUID());
    }

    @Override
    public Class<PackagerLinkBlockEntity> getBlockEntityClass() {
        return PackagerLinkBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends PackagerLinkBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.PACKAGER_LINK.get();
    }

    /** The direction from the link to the block it is attached to. */
    public static Direction getConnectedDirection(BlockState state) {
        AttachFace face = state.hasProperty(FACE) ? state.getValue(FACE) : AttachFace.WALL;
        return switch (face) {
            case CEILING -> Direction.UP;
            case FLOOR -> Direction.DOWN;
            default -> state.hasProperty(FACING) ? state.getValue(FACING).getOpposite() : Direction.DOWN;
        };
    }
}
