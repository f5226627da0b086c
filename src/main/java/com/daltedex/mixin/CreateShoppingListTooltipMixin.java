/*
 * Replaces the tooltip of Create's shopping list with a price view built by TableClothPrices. It
 * takes a quote for the list's contents, prefers a money snapshot already stored on the stack, and
 * falls back to a snapshot of the fresh quote. With no money to show, the original tooltip is left
 * to run; otherwise the lines are written here and the original is cancelled.
 */
package com.daltedex.mixin;

import com.daltedex.compat.create.TableClothPrices;
import com.simibubi.create.content.logistics.BigItemStack;
import com.simibubi.create.content.logistics.tableCloth.ShoppingListItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ShoppingListItem.class)
abstract class CreateShoppingListTooltipMixin {

    @Inject(method = "appendHoverText", at = @At("HEAD"), cancellable = true)
    private void afnShowCurrency(ItemStack stack, Item.TooltipContext context,
                                 List<Component> lines, TooltipFlag flag, CallbackInfo ci) {
        // The quote may be null, so every later use of it is guarded.
        TableClothPrices.Quote quote = TableClothPrices.quote(
                context.level(), ShoppingListItem.getList(stack), false);
        ListTag money = TableClothPrices.quotedMoney(stack);
        // A snapshot from the fresh quote is used only when the stack has none stored and the
        // quote has money.
        if (money == null && quote != null && !quote.money().isEmpty()) {
            money = TableClothPrices.snapshot(quote);
        }
        // Returning without cancelling lets Create write its own tooltip.
        if (money == null || money.isEmpty()) {
            return;
        }

        // Ordered goods come first in gray, then the gold total header, the money lines and the
        // quoted items in yellow.
        if (quote != null) {
            for (BigItemStack item : quote.goods().getStacksByCount()) {
                lines.add(item.stack.getHoverName().copy()
                        .append(" ×" + item.count)
                        .withStyle(ChatFormatting.GRAY));
            }
        }
        lines.add(Component.translatable("create.table_cloth.total_cost")
                .withStyle(ChatFormatting.GOLD));
        for (Tag raw : money) {
            // Each entry is cast to a compound tag, so the list is expected to hold only
            // compounds.
            lines.add(TableClothPrices.label((CompoundTag) raw)
                    .copy()
                    .withStyle(ChatFormatting.YELLOW));
        }
        if (quote != null) {
            for (BigItemStack item : quote.items().getStacksByCount()) {
                lines.add(item.stack.getHoverName().copy()
                        .append(" ×" + item.count)
                        .withStyle(ChatFormatting.YELLOW));
            }
            // A red line warns when the stack no longer matches the fresh quote.
            if (!TableClothPrices.matches(stack, quote)) {
                lines.add(Component.translatable("gui.create_afn.cloth_trade.stale")
                        .withStyle(ChatFormatting.RED));
            }
        }
        lines.add(Component.translatable("create.table_cloth.hand_to_shop_keeper")
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("create.table_cloth.sneak_click_discard")
                .withStyle(ChatFormatting.DARK_GRAY));
        // Cancelling keeps Create's default tooltip lines from being added after these.
        ci.cancel();
    }
}
