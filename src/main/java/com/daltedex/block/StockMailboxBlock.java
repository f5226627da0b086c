/*
 * Defines a Create directional block for a stock-reporting mailbox with three state values:
 * FACING, the face it was clicked onto; HORIZONTAL_FACING, a separate turn around the vertical
 * axis; and POWERED. Placement refuses ceilings and copies any network id on the item into the
 * StockMailboxBlockEntity on the server. Any click opens the menu, except a dismantling one. The
 * outline shape comes from the MailboxBlock helper for the full state, and rotate and mirror turn
 * both directions together so the shape follows. A ticker drives the block entity's tick on both
 * sides.
 */
package com.daltedex.block;

import com.daltedex.AFNBlockEntities;
import com.daltedex.AFNDataComponents;
import com.daltedex.block.entity.StockMailboxBlockEntity;
import com.daltedex.network.stock.StockMailboxPackets;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;
import com.simibubi.create.foundation.block.WrenchableDirectionalBlock;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;

/**
 * Mailbox that reports the stock of the inventory behind it, or of a logistics network, as JSON
 * or text. It mounts like a standard mailbox on a floor or a wall.
 */
public class StockMailboxBlock extends WrenchableDirectionalBlock implements IBE<StockMailboxBlockEntity> {
    /**
     * Only registered and defaulted to false here; this class never sets it.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    private static final MapCodec<StockMailboxBlock> CODEC = simpleCodec(StockMailboxBlock::new);

    public StockMailboxBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Both directions default to NORTH, so a state built without placement, such as by the
        // codec or a command, reads as a north-facing mailbox on a wall.
        registerDefaultState(defaultBlockState()
                .setValue(FACING, Direction.NORTH)
                .setValue(MailboxBlock.HORIZONTAL_FACING, Direction.NORTH)
                .setValue(POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // super contributes FACING; the extra properties must be added here, or setting them in
        // the constructor and at placement would throw.
        builder.add(MailboxBlock.HORIZONTAL_FACING, POWERED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction face = context.getClickedFace();
        // A null state makes the game refuse the placement, so the mailbox can't hang from a
        // ceiling.
        if (face == Direction.DOWN) {
            return null;
        }
        // Clicking the top of a block while looking south gives FACING UP and HORIZONTAL_FACING
        // NORTH; clicking a block's east side gives FACING EAST, and HORIZONTAL_FACING still comes
        // from the look direction.
        return defaultBlockState()
                .setValue(FACING, face)
                .setValue(MailboxBlock.HORIZONTAL_FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        UUID network = stack.get(AFNDataComponents.LOGISTICS_NETWORK);
        // Server only; without the component the block entity keeps its own default network.
        if (!level.isClientSide && network != null) {
            withBlockEntityDo(level, pos, mailbox -> mailbox.setLogisticsNetworkFromItem(network));
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Unlike the logistics mailbox, no sneaking is needed. Nothing is sent on the client or
        // when the block entity is missing.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof StockMailboxBlockEntity mailbox) {
            StockMailboxPackets.openMenu(serverPlayer, mailbox);
        }
        // SUCCESS on the client swings the hand; CONSUME on the server ends the click.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        if (AFNWrenchable.isDismantling(player, stack)) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // Passing to the default interaction lets useWithoutItem run, so holding an item still
        // opens the menu; only a dismantling click is diverted to the item.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The shape depends on the whole state, so every orientation change also changes the
        // outline.
        return MailboxBlock.stockShapeFor(state);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Removal is left to Create's IBE helper rather than super.onRemove.
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // super turns FACING only. HORIZONTAL_FACING is turned separately from the original state:
        // CLOCKWISE_90 takes NORTH to EAST. UP and DOWN are left alone by rotation.
        return super.rotate(state, rotation)
                .setValue(MailboxBlock.HORIZONTAL_FACING, rotation.rotate(state.getValue(MailboxBlock.HORIZONTAL_FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Same split as rotate: FRONT_BACK swaps EAST and WEST in HORIZONTAL_FACING and leaves
        // NORTH unchanged.
        return super.mirror(state, mirror)
                .setValue(MailboxBlock.HORIZONTAL_FACING, mirror.mirror(state.getValue(MailboxBlock.HORIZONTAL_FACING)));
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The cast relies on the type check. tick() runs on both client and server, because the
        // level side is not tested.
        return type == getBlockEntityType()
                ? (tickerLevel, pos, tickerState, blockEntity) -> ((StockMailboxBlockEntity) blockEntity).tick()
                : null;
    }

    @Override
    public Class<StockMailboxBlockEntity> getBlockEntityClass() {
        return StockMailboxBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends StockMailboxBlockEntity> getBlockEntityType() {
        return AFNBlockEntities.STOCK_MAILBOX.get();
    }

    @Override
    protected @NotNull MapCodec<? extends StockMailboxBlock> codec() {
        return CODEC;
    }
}
