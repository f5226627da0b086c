/*
 * Hooks item use on the stock ticker block and its drop list. On the server, using the block with
 * anything other than a logistically linked block item asks TicketShopReceipts.collect to pay out,
 * and a successful collection ends the interaction. When the block drops, one stock ticker item
 * among the drops gets the balances written into its block entity data under the same key
 * StockTickerBalancesMixin reads.
 */
package com.daltedex.mixin;

import com.daltedex.ticket.TicketShopReceipts;
import com.daltedex.ticket.TicketShopRegister;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBlockItem;
import com.simibubi.create.content.logistics.stockTicker.StockTickerBlock;
import com.simibubi.create.content.logistics.stockTicker.StockTickerBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets players collect ticket shop receipts from a stock ticker and keeps the
 * stored balances on the dropped stock ticker item.
 */
@Mixin(StockTickerBlock.class)
abstract class StockTickerReceiptsMixin extends HorizontalDirectionalBlock {
    /**
     * Required by the superclass. Mixin constructors are not merged into the target, so this one
     * never runs.
     */
    protected StockTickerReceiptsMixin(BlockBehaviour.Properties properties) { super(properties); }

    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void afnCollectShopReceipts(ItemStack held, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hitResult,
            CallbackInfoReturnable<ItemInteractionResult> ci) {
        // Linked block items are left to Create's handler. If collect returns false, Create's
        // normal useItemOn continues.
        if (!level.isClientSide() && !(held.getItem() instanceof LogisticallyLinkedBlockItem)
                && level.getBlockEntity(pos) instanceof StockTickerBlockEntity ticker
                && TicketShopReceipts.collect(ticker, player, held))
            ci.setReturnValue(ItemInteractionResult.SUCCESS);
    }

    @Override
    public List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        List<ItemStack> drops = super.getDrops(state, params);
        // Without a block entity in the loot context there are no balances to carry, so the drops
        // stay as they are.
        if (!(params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof StockTickerBlockEntity ticker))
            return drops;
        CompoundTag balances = ((TicketShopRegister) ticker).afnShopBalances();
        if (balances.isEmpty()) return drops;
        // Only the first stock ticker stack is tagged, and the method returns right after it.
        for (int i = 0; i < drops.size(); i++) {
            ItemStack stack = drops.get(i);
            if (!AllBlocks.STOCK_TICKER.isIn(stack)) continue;
            // A stack of 2 becomes a tagged single plus an untagged stack of 1, so the balances
            // travel on exactly one item and are not duplicated.
            ItemStack tagged = stack.copyWithCount(1);
            CompoundTag tag = tagged
                    .getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY).copyTag();
            tag.put("AfnShopBalances", balances.copy());
            BlockItem.setBlockEntityData(tagged, ticker.getType(), tag);
            // Builds a new list instead of editing the one the superclass returned.
            List<ItemStack> result = new ArrayList<>(drops);
            result.set(i, tagged);
            if (stack.getCount() > 1) result.add(stack.copyWithCount(stack.getCount() - 1));
            return result;
        }
        return drops;
    }
}
