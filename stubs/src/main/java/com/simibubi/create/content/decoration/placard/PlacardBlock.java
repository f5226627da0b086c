// Stand-in for Create: the placard block, attached to a face.
package com.simibubi.create.content.decoration.placard;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.block.IBE;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class PlacardBlock extends Block implements IBE<PlacardBlockEntity> {
    public static final EnumProperty<AttachFace> FACE = BlockStateProperties.ATTACH_FACE;
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public PlacardBlock(Properties properties) { super(properties); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACE, FACING, POWERED);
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

    /** An item used on an empty placard is put on show there, one of it. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        PlacardBlockEntity placard = getBlockEntity(level, pos);
        // If the placard already shows an item, this stub passes. In Create, using the matching
        // item instead makes the placard give a short redstone pulse.
        if (stack.isEmpty() || placard == null || !placard.getHeldItem().isEmpty())
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide)
            placard.setHeldItem(player.hasInfiniteMaterials() ? stack.copyWithCount(1) : stack.split(1));
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public Class<PlacardBlockEntity> getBlockEntityClass() { return PlacardBlockEntity.class; }

    @Override
    public BlockEntityType<? extends PlacardBlockEntity> getBlockEntityType() { return AllBlockEntityTypes.PLACARD.get(); }
}
