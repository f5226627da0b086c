/*
 * Builds a one-apple Create table-cloth shop and follows a sale priced in a signed currency
 * ticket. The ticket is signed with a board bound to the keeper. A stock ticker, a barrel and a
 * cloth are placed, and the cloth's request data and owner are set directly. The keeper puts the
 * note on the cloth, the buyer takes a shopping list, and the list is quoted. Payment then runs
 * through TicketShopPayments with an in-memory TicketShopRegister. A separate payments object is
 * built for one note and for two, since each reads the inventory as it stands.
 */
package com.daltedex.compat.create;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.AFNItems;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.data.BoardData;
import com.daltedex.testing.AfnGame;
import com.daltedex.ticket.InvoiceSettings;
import com.daltedex.ticket.TicketFace;
import com.daltedex.ticket.TicketService;
import com.daltedex.ticket.TicketShopPayments;
import com.daltedex.ticket.TicketShopRegister;
import com.daltedex.ticket.TicketType;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.logistics.BigItemStack;
import com.simibubi.create.content.logistics.redstoneRequester.AutoRequestData;
import com.simibubi.create.content.logistics.stockTicker.PackageOrderWithCrafts;
import com.simibubi.create.content.logistics.stockTicker.StockTickerBlockEntity;
import com.simibubi.create.content.logistics.tableCloth.ShoppingListItem;
import com.simibubi.create.content.logistics.tableCloth.TableClothBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A table cloth shop priced in currency tickets quotes that price on the buyer's shopping list, and the buyer's tickets pay it. */
class TicketShopJobTest {
    @Test
    void aClothPricedInTicketsQuotesItsPriceAndTakesPaymentInThoseTickets() {
        ServerLevel level = AfnGame.level();
        BlockPos cloth = new BlockPos(80, 64, 0), ticker = cloth.east(2);
        ServerPlayer keeper = AfnGame.join("Grocer", cloth.north(2));
        ServerPlayer buyer = AfnGame.join("Buyer", cloth.north());
        // Binding the board to the keeper's UUID and name is what lets it sign tickets that carry
        // an owner.
        ItemStack board = BoardData.empty().withFrequency("till").bind(keeper.getUUID(), "Grocer")
                .applyTo(new ItemStack(AFNItems.AUTH_FREQUENCY_BOARD.get()));
        // The amount is passed as the string "5". signedTicket is an Optional, so a refused
        // signing fails the test at orElseThrow.
        ItemStack note = TicketService.overwrite(level, new ItemStack(AFNItems.TICKET.get()), board, ChannelFrequencyPair.of(board, ItemStack.EMPTY),
                new InvoiceSettings("Mark", "5", TicketFace.BLANK, TicketType.CURRENCY)).signedTicket().orElseThrow();
        level.setBlock(ticker, AllBlocks.STOCK_TICKER.get().defaultBlockState(), 3);
        level.setBlock(cloth.below(), Blocks.BARREL.defaultBlockState(), 3);
        // The cloth is placed on the barrel's top face, which makes the cloth's position the block
        // above the barrel.
        AfnGame.useWith(keeper, new ItemStack(AllBlocks.TABLE_CLOTHS.get(DyeColor.WHITE).get()), cloth.below(), Direction.UP);
        TableClothBlockEntity shop = (TableClothBlockEntity) level.getBlockEntity(cloth);
        // Create's stock ticker makes the cloth a shop for one apple, owned by the keeper.
        AutoRequestData.Mutable request = new AutoRequestData.Mutable();
        request.encodedRequest = PackageOrderWithCrafts.simple(List.of(new BigItemStack(new ItemStack(Items.APPLE), 1)));
        // The offset is stored relative to the cloth: two blocks east gives (2, 0, 0).
        request.targetOffset = ticker.subtract(cloth);
        // requestData takes the immutable copy, so later edits to request do not reach the shop.
        shop.requestData = request.toImmutable();
        shop.owner = keeper.getUUID();

        // The price tag mixin lets only currency or future tickets onto a price tag.
        assertFalse(TableClothPrices.accepts(new ItemStack(AFNItems.TICKET.get())));
        assertTrue(TableClothPrices.accepts(note));
        keeper.setItemInHand(InteractionHand.MAIN_HAND, note.copyWithCount(1));
        // The hit point is on the cloth's south face, three quarters up. The isMoney check that
        // follows confirms this use set the payment item.
        AfnGame.use(keeper, cloth, Direction.SOUTH, Vec3.atLowerCornerOf(cloth).add(0.5, 0.75, 1));
        assertTrue(TableClothPrices.isMoney(shop.getPaymentItem()));

        buyer.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The buyer uses the cloth's top twice with an empty hand. The test then expects a
        // shopping list in the main hand.
        AfnGame.use(buyer, cloth, Direction.UP, Vec3.atLowerCornerOf(cloth).add(0.5, 0.1, 0.5));
        AfnGame.use(buyer, cloth, Direction.UP, Vec3.atLowerCornerOf(cloth).add(0.5, 0.1, 0.5));
        ItemStack list = buyer.getMainHandItem();
        // The shopping list mixin quotes the list as useShop saves it.
        TableClothPrices.remember(list, TableClothPrices.quote(level, ShoppingListItem.getList(list), false));
        assertEquals("Mark", TableClothPrices.quotedMoney(list).getCompound(0).getString("title"));
        // The quoted amount of 10 is twice the note's 5, which is why one note below is not enough
        // and two are.
        assertEquals("10", TableClothPrices.quotedMoney(list).getCompound(0).getString("amount"));

        // TableClothCheckout casts the ticker to TicketShopRegister, which only StockTickerBalancesMixin gives it;
        // with no mixins applied, its payment step runs here with the balances the mixin would hold.
        TicketShopRegister register = new TicketShopRegister() {
            // The balances start empty and are replaced as a whole by afnSetShopBalances.
            private CompoundTag balances = new CompoundTag();
            public CompoundTag afnShopBalances() { return balances; }
            public void afnSetShopBalances(CompoundTag tag) { balances = tag; }
        };
        StockTickerBlockEntity till = (StockTickerBlockEntity) level.getBlockEntity(ticker);
        // This quote, unlike the stored one, is made with the flag true.
        TableClothPrices.Quote quote = TableClothPrices.quote(level, ShoppingListItem.getList(list), true);
        buyer.getInventory().add(note.copyWithCount(1));
        // With only one note in the inventory, calculate reports INSUFFICIENT.
        TicketShopPayments tooLittle = new TicketShopPayments(buyer.getInventory(), till.getReceivedPaymentsHandler(), register);
        assertEquals(TicketShopPayments.Result.INSUFFICIENT, tooLittle.calculate(quote));
        buyer.getInventory().add(note.copyWithCount(1));
        // A new payments object is built after the second note is added, so its calculation sees
        // both notes.
        TicketShopPayments payment = new TicketShopPayments(buyer.getInventory(), till.getReceivedPaymentsHandler(), register);
        assertEquals(TicketShopPayments.Result.OK, payment.calculate(quote));
        // commit takes the notes from the buyer and puts them into the ticker's received-payments
        // handler, as the two checks below show.
        assertTrue(payment.commit());
        assertEquals(0, buyer.getInventory().countItem(AFNItems.TICKET.get()));
        assertEquals(2, till.getReceivedPaymentsHandler().getStackInSlot(0).getCount());
    }
}
