// Stand-in for Create: the item of a block that joins a logistics network; it carries the network it was tuned to, enough for the mod's code to run.
package com.simibubi.create.content.logistics.packagerLink;

import java.util.UUID;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class LogisticallyLinkedBlockItem extends BlockItem {
    public LogisticallyLinkedBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    public static boolean isTuned(ItemStack stack) {
        return stack.has(DataComponents.BLOCK_ENTITY_DATA);
    }

    public static UUID networkFromStack(ItemStack stack) {
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (data == null)
            return null;
        CompoundTag tag = data.copyTag();
        return tag.hasUUID("Freq") ? tag.getUUID("Freq") : null;
    }

    /**
     * player is ignored here; Create uses it to tell the player the item was tuned.
     */
    public static void assignFrequency(ItemStack stack, Player player, UUID frequency) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Freq", frequency);
        stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return isTuned(stack);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (isTuned(stack) && player.isShiftKeyDown()) {
            if (!level.isClientSide)
                stack.remove(DataComponents.BLOCK_ENTITY_DATA);
            return InteractionResultHolder.success(stack);
        }
        return super.use(level, player, hand);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        Player player = context.getPlayer();
        if (player == null)
            return InteractionResult.FAIL;
        if (player.isShiftKeyDown())
            return super.useOn(context);
        LogisticallyLinkedBehaviour link =
            BlockEntityBehaviour.get(context.getLevel(), context.getClickedPos(), LogisticallyLinkedBehaviour.TYPE);
        if (link != null) {
            if (!context.getLevel().isClientSide)
                assignFrequency(stack, player, link.freqId);
            return InteractionResult.SUCCESS;
        }
        return super.useOn(context);
    }
}
