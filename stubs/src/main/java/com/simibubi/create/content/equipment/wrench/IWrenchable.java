// Stand-in for Create: a block that reacts to Create's wrench.
package com.simibubi.create.content.equipment.wrench;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public interface IWrenchable {
    /** Turns the block about the axis of the clicked face; PASS when it cannot turn. */
    default InteractionResult onWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState rotated = getRotatedBlockState(state, context.getClickedFace());
        if (rotated == state || !rotated.canSurvive(level, pos))
            return InteractionResult.PASS;
        // Here the state is set directly and silently. Create goes through
        // KineticBlockEntity.switchToBlockState and plays a rotation sound.
        if (!level.isClientSide)
            level.setBlock(pos, rotated, Block.UPDATE_ALL);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Takes the block away: its drops go to the player (none in creative). */
    default InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        if (level instanceof ServerLevel server) {
            if (player != null && !player.isCreative()) {
                BlockEntity be = level.getBlockEntity(pos);
                List<ItemStack> drops = state.getDrops(new LootParams.Builder(server)
                    .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                    .withParameter(LootContextParams.BLOCK_STATE, state)
                    .withOptionalParameter(LootContextParams.BLOCK_ENTITY, be)
                    .withOptionalParameter(LootContextParams.THIS_ENTITY, player)
                    .withOptionalParameter(LootContextParams.TOOL, context.getItemInHand()));
                for (ItemStack drop : drops)
                    player.getInventory().placeItemBackInInventory(drop);
            }
            // This stub plays no removal sound, unlike Create.
            level.destroyBlock(pos, false);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** The state turned clockwise about the targeted face's axis (its facing, or horizontal facing when hit on top or bottom). */
    default BlockState getRotatedBlockState(BlockState originalState, Direction targetedFace) {
        if (originalState.hasProperty(BlockStateProperties.FACING)) {
            Direction facing = originalState.getValue(BlockStateProperties.FACING);
            return facing.getAxis() == targetedFace.getAxis() ? originalState
                : originalState.setValue(BlockStateProperties.FACING, facing.getClockWise(targetedFace.getAxis()));
        }
        // Axis properties are left unturned here, while Create also turns axis-based states.
        if (originalState.hasProperty(BlockStateProperties.HORIZONTAL_FACING) && targetedFace.getAxis() == Direction.Axis.Y)
            return originalState.setValue(BlockStateProperties.HORIZONTAL_FACING,
                originalState.getValue(BlockStateProperties.HORIZONTAL_FACING).getClockWise());
        return originalState;
    }
}
