// Stand-in for Create: the shopping list item, which records purchases at shop cloths and a delivery address, enough for the mod's code to run.
package com.simibubi.create.content.logistics.tableCloth;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import com.simibubi.create.content.logistics.BigItemStack;
import com.simibubi.create.content.logistics.packager.InventorySummary;

import net.createmod.catnip.data.Couple;
import net.createmod.catnip.data.IntAttached;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.item.ItemStack;

public class ShoppingListItem extends Item {
    public static final DataComponentType<ShoppingList> SHOPPING_LIST =
        DataComponentType.<ShoppingList>builder().persistent(ShoppingList.CODEC).build();
    public static final DataComponentType<String> SHOPPING_LIST_ADDRESS =
        DataComponentType.<String>builder().persistent(Codec.STRING).build();

    public ShoppingListItem(Properties properties) {
        super(properties);
    }

    public record ShoppingList(List<IntAttached<BlockPos>> purchases, UUID shopOwner, UUID shopNetwork) {
        private static final Codec<IntAttached<BlockPos>> PURCHASE_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("count").forGetter(IntAttached::getFirst),
            BlockPos.CODEC.fieldOf("pos").forGetter(IntAttached::getValue)
        ).apply(i, IntAttached::with));

        public static final Codec<ShoppingList> CODEC = RecordCodecBuilder.create(i -> i.group(
            PURCHASE_CODEC.listOf().fieldOf("purchases").forGetter(ShoppingList::purchases),
            UUIDUtil.CODEC.fieldOf("shop_owner").forGetter(ShoppingList::shopOwner),
            UUIDUtil.CODEC.fieldOf("shop_network").forGetter(ShoppingList::shopNetwork)
        ).apply(i, ShoppingList::new));

        public ShoppingList duplicate() {
            List<IntAttached<BlockPos>> copy = new ArrayList<>();
            for (IntAttached<BlockPos> purchase : purchases)
                copy.add(IntAttached.with(purchase.getFirst(), purchase.getValue()));
            return new ShoppingList(copy, shopOwner, shopNetwork);
        }

        public void addPurchases(BlockPos clothPos, int amount) {
            for (IntAttached<BlockPos> entry : purchases) {
                if (clothPos.equals(entry.getValue())) {
                    entry.setFirst(entry.getFirst() + amount);
                    return;
                }
            }
            purchases.add(IntAttached.with(amount, clothPos));
        }

        /**
         * What the list buys (first) and what it costs (second), read from the shop cloths it
         * names; the cloth at clothPosToIgnore is left out.
         */
        public Couple<InventorySummary> bakeEntries(LevelAccessor level, BlockPos clothPosToIgnore) {
            InventorySummary input = new InventorySummary();
            InventorySummary output = new InventorySummary();
            for (IntAttached<BlockPos> entry : purchases) {
                if (clothPosToIgnore != null && clothPosToIgnore.equals(entry.getValue()))
                    continue;
                if (!(level.getBlockEntity(entry.getValue()) instanceof TableClothBlockEntity cloth))
                    continue;
                int amount = entry.getFirst();
                ItemStack payment = cloth.getPaymentItem();
                if (!payment.isEmpty())
                    input.add(payment, cloth.getPaymentAmount() * amount);
                for (BigItemStack stack : cloth.requestData.encodedRequest().stacks())
                    output.add(stack.stack, stack.count * amount);
            }
            return Couple.create(output, input);
        }

        public int getPurchases(BlockPos clothPos) {
            for (IntAttached<BlockPos> entry : purchases)
                if (clothPos.equals(entry.getValue()))
                    return entry.getFirst();
            return 0;
        }
    }

    public static ShoppingList getList(ItemStack stack) {
        return stack.get(SHOPPING_LIST);
    }

    public static ItemStack saveList(ItemStack stack, ShoppingList list, String address) {
        stack.set(SHOPPING_LIST, list);
        stack.set(SHOPPING_LIST_ADDRESS, address);
        return stack;
    }

    public static String getAddress(ItemStack stack) {
        String address = stack.get(SHOPPING_LIST_ADDRESS);
        return address == null ? "" : address;
    }
}
