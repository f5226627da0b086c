package com.daltedex.blueprint;

import com.daltedex.block.AFNWrenchable;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Block of the blueprint editor. Using it opens the editor menu on the server; the blueprint in
 * its source slot is kept by the block entity and dropped when the block is broken.
 */
public final class BlueprintEditorBlock extends Block implements EntityBlock, AFNWrenchable {
    /**
     * Horizontal only, so rotate and mirror below never see UP or DOWN.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public BlueprintEditorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH until placement sets the facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return Block.CODEC;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the placing player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // FACING is the only property, so turning it is the whole rotation.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is applied as the rotation it amounts to for the current facing. LEFT_RIGHT
        // turns NORTH into SOUTH and leaves EAST as it is.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Block adds no properties of its own, so FACING is the only one registered.
        builder.add(FACING);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof BlueprintEditorBlockEntity editor)) {
            // With no editor block entity at the position, the click passes on.
            return InteractionResult.PASS;
        }
        // Only the server opens the menu; the client reports success so the hand swings.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            editor.openMenu(serverPlayer);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState oldState, Level level, BlockPos pos,
                            BlockState newState, boolean isMoving) {
        // Only a real block change drops the blueprint, not a change of state values.
        if (!oldState.is(newState.getBlock()) && !level.isClientSide
                && level.getBlockEntity(pos) instanceof BlueprintEditorBlockEntity editor) {
            editor.dropContents();
        }
        // super runs last so the block entity is removed only after its contents were dropped.
        super.onRemove(oldState, level, pos, newState, isMoving);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed editor gets its own block entity, and so its own source slot.
        return new BlueprintEditorBlockEntity(pos, state);
    }
}
