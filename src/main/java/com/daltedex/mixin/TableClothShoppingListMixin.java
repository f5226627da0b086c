/*
 * Wraps the shopping-list save inside the table cloth's useShop and attaches a price quote for
 * that list to the item stack the save returns. The original save always runs first, and the quote
 * is stored against its result rather than the incoming stack.
 */
package com.daltedex.mixin;

import com.daltedex.compat.create.TableClothPrices;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.logistics.tableCloth.ShoppingListItem;
import com.simibubi.create.content.logistics.tableCloth.TableClothBlockEntity;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = TableClothBlockEntity.class, remap = false)
abstract class TableClothShoppingListMixin {

    @WrapOperation(method = "useShop", at = @At(value = "INVOKE", target =
            "Lcom/simibubi/create/content/logistics/tableCloth/ShoppingListItem;"
                    + "saveList(Lnet/minecraft/world/item/ItemStack;"
                    + "Lcom/simibubi/create/content/logistics/tableCloth/ShoppingListItem$ShoppingList;"
                    + "Ljava/lang/String;)Lnet/minecraft/world/item/ItemStack;"))
    private ItemStack afnQuote(ItemStack stack, ShoppingListItem.ShoppingList list, String address,
                               Operation<ItemStack> original) {
        // The quote must be attached to the returned stack, which is the one handed on from
        // useShop, so the original call has to complete before remember runs.
        ItemStack result = original.call(stack, list, address);
        TableClothBlockEntity cloth = (TableClothBlockEntity) (Object) this;
        // The quote is built from this cloth's level and the same list that was just saved.
        TableClothPrices.remember(result, TableClothPrices.quote(cloth.getLevel(), list, false));
        return result;
    }
}
