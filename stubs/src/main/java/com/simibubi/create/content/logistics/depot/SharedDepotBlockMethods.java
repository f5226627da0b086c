// Stand-in for Create: the use and comparator logic shared by depot-like blocks, enough for the mod's code to run.
package com.simibubi.create.content.logistics.depot;

import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class SharedDepotBlockMethods {
    protected static DepotBehaviour get(net.minecraft.world.level.BlockGetter worldIn, BlockPos pos) {
        return BlockEntityBehaviour.get(worldIn, pos, DepotBehaviour.TYPE);
    }

    public static ItemInteractionResult onUse(ItemStack stack, BlockState state, Level level, BlockPos pos,
        Player player, InteractionHand hand, BlockHitResult ray) {
        if (ray.getDirection() != net.minecraft.core.Direction.UP)
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (level.isClientSide)
            return ItemInteractionResult.SUCCESS;

        DepotBehaviour behaviour = get(level, pos);
        if (behaviour == null)
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        ItemStack heldItem = player.getItemInHand(hand);
        boolean wasEmptyHanded = heldItem.isEmpty();
        ItemStack mainItemStack = behaviour.getHeldItemStack();
        if (!mainItemStack.isEmpty()) {
            player.getInventory().placeItemBackInInventory(mainItemStack);
            behaviour.removeHeldItem();
        }
        for (int i = 0; i < behaviour.processingOutputBuffer.getSlots(); i++) {
            ItemStack output = behaviour.processingOutputBuffer.extractItem(i, 64, false);
            if (!output.isEmpty())
                player.getInventory().placeItemBackInInventory(output);
        }
        if (!wasEmptyHanded && behaviour.canAccept(heldItem)) {
            // The item goes straight to the centre, with no sound. Create's depot sets it at belt
            // position 0.25 so it slides in, and plays depot sounds on pick-up and placement.
            behaviour.setCenteredHeldItem(new TransportedItemStack(heldItem.copy()));
            player.setItemInHand(hand, ItemStack.EMPTY);
        }
        behaviour.blockEntity.notifyUpdate();
        return ItemInteractionResult.SUCCESS;
    }

    public static int getComparatorInputOverride(BlockState blockState, Level worldIn, BlockPos pos) {
        DepotBehaviour depotBehaviour = get(worldIn, pos);
        if (depotBehaviour == null)
            return 0;
        float f = depotBehaviour.getPresentStackSize();
        // This divides by the held item's max stack size. Create divides by the depot's configured
        // maximum stack size, using 64 when that is 0.
        int maxSize = Math.max(1, depotBehaviour.getHeldItemStack().getMaxStackSize());
        f = f / maxSize;
        return (int) Math.min(15, Math.floor(f * 14.0F) + (f > 0 ? 1 : 0));
    }
}
