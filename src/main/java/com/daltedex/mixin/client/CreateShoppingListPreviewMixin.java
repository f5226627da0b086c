/*
 * After Create bakes a shopping list's entries, a client-side bake with no block context is
 * replaced by TableClothPrices' quote whenever that quote has money costs. The goods summary is
 * taken from the quote, and each money cost joins the item costs as one display stack.
 */
package com.daltedex.mixin.client;

import com.daltedex.compat.create.TableClothPrices;
import com.simibubi.create.content.logistics.packager.InventorySummary;
import com.simibubi.create.content.logistics.tableCloth.ShoppingListItem;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * On the client, replaces the baked shopping-list entries with the quoted
 * breakdown when the list costs money, adding one display stack per tender.
 */
@Mixin(value = ShoppingListItem.ShoppingList.class, remap = false)
abstract class CreateShoppingListPreviewMixin {
    @Inject(method = "bakeEntries", at = @At("RETURN"), cancellable = true)
    private void afnDisplayExactCost(LevelAccessor level, BlockPos context,
                                     CallbackInfoReturnable<Couple<InventorySummary>> callback) {
        // A block context or a server level keeps Create's baked result.
        if (context != null || !level.isClientSide())
            return;

        var quote = TableClothPrices.quote(level, (ShoppingListItem.ShoppingList) (Object) this, false);
        // Quotes without money costs also leave the baked result as it is.
        if (quote == null || quote.money().isEmpty())
            return;

        var costs = quote.items();
        // Each money cost adds its display stack with count 1 to the summary returned by
        // quote.items().
        for (var cost : quote.money())
            costs.add(cost.displayStack(), 1);
        // The replacement pair holds goods first and costs second.
        callback.setReturnValue(Couple.create(quote.goods(), costs));
    }
}
