/*
 * Defines a Create directional block whose state keeps a FACING direction plus POWERED, and which
 * delegates its work to a LogisticsMailboxBlockEntity. Placement sets FACING from the player's
 * look and copies any network id stored on the item into the block entity. On the server, every
 * neighbour update asks the block entity to re-read its redstone input. A sneaking click, with or
 * without an item, sends the menu packet, and a ticker calls the block entity's tick on both
 * sides.
 */
package com.daltedex.block;

import com.daltedex.AFNBlockEntities;
import com.daltedex.AFNDataComponents;
import com.daltedex.block.entity.LogisticsMailboxBlockEntity;
import com.daltedex.network.logistics.LogisticsMailboxPackets;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.NotNull;

/**
 * Mailbox that orders from a Create logistics network on a redstone rising edge or on wireless
 * text. It faces away from the player who places it; its sockets sit on top.
 */
public class LogisticsMailboxBlock extends WrenchableDirectionalBlock implements IBE<LogisticsMailboxBlockEntity> {
    /**
     * Only registered and defaulted to false here; nothing in this class ever sets it to true.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    /**
     * Built by simpleCodec from the Properties constructor, so the codec carries no state of its
     * own.
     */
    private static final MapCodec<LogisticsMailboxBlock> CODEC = simpleCodec(LogisticsMailboxBlock::new);

    public LogisticsMailboxBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // super adds the FACING property of WrenchableDirectionalBlock; without it the
        // setValue(FACING, ...) calls would throw, since a state cannot set a property its
        // definition lacks.
        super.createBlockStateDefinition(builder);
        builder.add(POWERED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Only the horizontal look direction is used, so FACING is never UP or DOWN at placement:
        // a player looking east gets FACING west. POWERED keeps its default false.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The network the item was bound to becomes the mailbox's network.
        UUID network = stack.get(AFNDataComponents.LOGISTICS_NETWORK);
        // Only the server writes the block entity; an item without the component leaves the
        // mailbox's network as the block entity created it.
        if (!level.isClientSide && network != null) {
            withBlockEntityDo(level, pos, mailbox -> mailbox.setLogisticsNetworkFromItem(network));
        }
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
            BlockPos neighborPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        if (!level.isClientSide) {
            // Runs for any neighbour change, not just redstone ones, so the block entity must
            // itself tell whether the input actually changed.
            withBlockEntityDo(level, pos, LogisticsMailboxBlockEntity::refreshRedstoneInput);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // As on the other mailboxes, a sneaking click opens the screen.
        if (!player.isShiftKeyDown()) {
            // PASS leaves the click to other handlers, so a plain click does nothing here.
            return InteractionResult.PASS;
        }
        openMenu(level, pos, player);
        // The client returns SUCCESS so the hand swings; the server returns CONSUME after sending
        // the menu.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Checked before sneaking, so a dismantling click never opens the menu; SKIP lets the held
        // item's own use run instead.
        if (AFNWrenchable.isDismantling(player, stack)) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        if (!player.isShiftKeyDown()) {
            // Without sneaking the click falls through to useWithoutItem, which then returns PASS.
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        openMenu(level, pos, player);
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    private void openMenu(Level level, BlockPos pos, Player player) {
        // Nothing is sent if the block entity at pos is missing or of another type, and the client
        // side never sends anything.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof LogisticsMailboxBlockEntity mailbox) {
            LogisticsMailboxPackets.openMenu(serverPlayer, mailbox);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Create's IBE helper handles the removal in place of super.onRemove.
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The exact type check is what makes the cast safe. The level side is not checked, so
        // tick() runs on the client as well as the server.
        return type == getBlockEntityType()
                ? (tickerLevel, pos, tickerState, blockEntity) -> ((LogisticsMailboxBlockEntity) blockEntity).tick()
                : null;
    }

    @Override
    public Class<LogisticsMailboxBlockEntity> getBlockEntityClass() {
        return LogisticsMailboxBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends LogisticsMailboxBlockEntity> getBlockEntityType() {
        return AFNBlockEntities.LOGISTICS_MAILBOX.get();
    }

    @Override
    protected @NotNull MapCodec<? extends LogisticsMailboxBlock> codec() {
        return CODEC;
    }
}
