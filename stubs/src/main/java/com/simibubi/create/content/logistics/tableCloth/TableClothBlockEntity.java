// Stand-in for Create: a table cloth's block entity; as a shop it keeps an order, a price tag and an owner, enough for the mod's code to run.
package com.simibubi.create.content.logistics.tableCloth;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.simibubi.create.AllItems;
import com.simibubi.create.content.logistics.redstoneRequester.AutoRequestData;
import com.simibubi.create.content.logistics.stockTicker.StockTickerBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TableClothBlockEntity extends SmartBlockEntity {
    public AutoRequestData requestData;
    public List<ItemStack> manuallyAddedItems;
    public UUID owner;
    public Direction facing;
    public boolean sideOccluded;
    public TableClothFilteringBehaviour priceTag;

    public TableClothBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        manuallyAddedItems = new ArrayList<>();
        requestData = new AutoRequestData();
        owner = null;
        facing = Direction.SOUTH;
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        behaviours.add(priceTag = new TableClothFilteringBehaviour(this));
    }

    public boolean isShop() {
        return !requestData.encodedRequest().isEmpty();
    }

    /** Whether the player's hit lands on the shop's price tag (on the side it faces); elsewhere the click buys. */
    public boolean targetsPriceTag(Player player, BlockHitResult hitResult) {
        return isShop() && priceTag != null
            && priceTag.testHit(hitResult.getLocation().subtract(Vec3.atLowerCornerOf(worldPosition)));
    }

    /** A player buys here: the shopping list in hand (a new one when the hand is empty) gets one more of this shop's order. */
    public InteractionResult useShop(Player player) {
        ItemStack itemInHand = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (!isShop() || level == null)
            return InteractionResult.PASS;
        UUID network = networkOfTicker();
        if (itemInHand.isEmpty()) {
            ShoppingListItem.ShoppingList list = new ShoppingListItem.ShoppingList(new ArrayList<>(), owner, network);
            list.addPurchases(worldPosition, 1);
            ItemStack newList = AllItems.SHOPPING_LIST.asStack();
            player.setItemInHand(InteractionHand.MAIN_HAND,
                ShoppingListItem.saveList(newList, list, requestData.encodedTargetAddress()));
            return InteractionResult.SUCCESS;
        }
        if (!(itemInHand.getItem() instanceof ShoppingListItem))
            return InteractionResult.PASS;
        ShoppingListItem.ShoppingList list = ShoppingListItem.getList(itemInHand);
        if (list == null || !java.util.Objects.equals(list.shopNetwork(), network))
            list = new ShoppingListItem.ShoppingList(new ArrayList<>(), owner, network);
        else
            list = list.duplicate();
        list.addPurchases(worldPosition, 1);
        ShoppingListItem.saveList(itemInHand, list, ShoppingListItem.getAddress(itemInHand));
        return InteractionResult.SUCCESS;
    }

    private UUID networkOfTicker() {
        if (level == null)
            return null;
        BlockPos tickerPos = requestData.targetOffset().offset(worldPosition);
        return level.getBlockEntity(tickerPos) instanceof StockTickerBlockEntity ticker ? ticker.behaviour.freqId : null;
    }

    public ItemStack getPaymentItem() {
        return priceTag.getFilter();
    }

    public int getPaymentAmount() {
        return priceTag.getFilter().isEmpty() ? 1 : priceTag.count;
    }

    /**
     * Only the owner and facing are written and read in this stub, so the order in requestData and
     * manuallyAddedItems do not survive a save; in Create a shop keeps its order across a reload.
     */
    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (owner != null)
            tag.putUUID("OwnerUUID", owner);
        tag.putInt("Facing", facing.get2DDataValue());
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        owner = tag.hasUUID("OwnerUUID") ? tag.getUUID("OwnerUUID") : null;
        facing = Direction.from2DDataValue(Mth.positiveModulo(tag.getInt("Facing"), 4));
    }

    private static final class Mth {
        static int positiveModulo(int value, int modulo) {
            return Math.floorMod(value, modulo);
        }
    }
}
