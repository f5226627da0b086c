/*
 * Covers train-trading pieces that work without a running train. The first test signs a "Rail"
 * currency note and opens the trade schedule by using the schedule item. Two Edit packets each add
 * a buying rule: one buys iron for 3 Rail, the other buys the Rail note itself for 1 Rail. Only
 * the iron rule may end up stored on the item. The second test binds a trade counter item to a
 * station block by clicking the station. It then places the counter on a barrel three blocks east
 * and expects it to be that station's only counter.
 */
package com.daltedex.trading.train;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.daltedex.AFNItems;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.data.BoardData;
import com.daltedex.testing.AfnGame;
import com.daltedex.trading.TradingStations;
import com.daltedex.ticket.InvoiceSettings;
import com.daltedex.ticket.TicketCurrency;
import com.daltedex.ticket.TicketData;
import com.daltedex.ticket.TicketFace;
import com.daltedex.ticket.TicketService;
import com.daltedex.ticket.TicketType;

import com.simibubi.create.AllBlocks;

import java.math.BigDecimal;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.handling.PayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** Train trading without a train (its trades need the train mixins' interfaces): schedule entries written through the schedule menu; a counter bound to a station. */
class TrainTradeScheduleJobTest {
    @Test
    void theScheduleMenuStoresABuyingEntryAndRefusesGoodsPaidInThemselves() {
        ServerLevel level = AfnGame.level();
        ServerPlayer trader = AfnGame.join("Trader", new BlockPos(90, 64, 0));
        ItemStack board = BoardData.empty().withFrequency("rails").bind(trader.getUUID(), "Trader")
                .applyTo(new ItemStack(AFNItems.AUTH_FREQUENCY_BOARD.get()));
        ItemStack note = TicketService.overwrite(level, new ItemStack(AFNItems.TICKET.get()), board, ChannelFrequencyPair.of(board, ItemStack.EMPTY),
                new InvoiceSettings("Rail", "1", TicketFace.BLANK, TicketType.CURRENCY)).signedTicket().orElseThrow();
        // The currency key comes from the note's own ticket data, so rules priced with it name the
        // currency the note carries.
        TicketCurrency.Key rail = TicketCurrency.Key.of(TicketData.fromStack(note).orElseThrow());
        // In an empty inventory, add puts the note in slot 0, and selecting slot 4 keeps the
        // schedule item placed in the main hand from overwriting it.
        trader.getInventory().add(note.copy());
        trader.getInventory().selected = 4;
        trader.setItemInHand(InteractionHand.MAIN_HAND, AFNItems.TRAIN_TRADE_SCHEDULE.toStack());

        // useItem with the schedule in the main hand must open its menu, which the next line
        // checks.
        trader.gameMode.useItem(trader, level, trader.getMainHandItem(), InteractionHand.MAIN_HAND);
        TrainTradeScheduleMenu menu = assertInstanceOf(TrainTradeScheduleMenu.class, trader.containerMenu);
        // Iron ingots priced at 3 in the Rail currency.
        edit(trader, menu, new TrainTradeScheduleData.Rule(new ItemStack(Items.IRON_INGOT), new BigDecimal("3"), 0, 64, rail, ""));
        // The Rail note priced in its own currency, which must not be stored.
        edit(trader, menu, new TrainTradeScheduleData.Rule(note.copy(), new BigDecimal("1"), 0, 64, rail, ""));

        // Reading from the main-hand stack checks that the rules were written onto the item, and a
        // size of 1 shows the second rule was refused.
        TrainTradeScheduleData stored = TrainTradeScheduleData.read(trader.getMainHandItem(), level.registryAccess());
        assertEquals(1, stored.buy().size());
        assertEquals(Items.IRON_INGOT, stored.buy().getFirst().item().getItem());
        assertEquals("Rail", stored.buy().getFirst().currencyName());
    }

    @Test
    void aCounterPlacedFromAStationBoundItemJoinsThatStation() {
        ServerLevel level = AfnGame.level();
        // The counter spot is three blocks east of the station.
        BlockPos station = new BlockPos(100, 64, 0), counter = station.east(3);
        ServerPlayer trader = AfnGame.join("Stationmaster", station.north());
        level.setBlock(station, AllBlocks.TRACK_STATION.get().defaultBlockState(), 3);
        level.setBlock(counter.below(), Blocks.BARREL.defaultBlockState(), 3);
        ItemStack item = new ItemStack(AFNItems.TRADE_COUNTER.get());
        // Using the counter item on the station binds it there, and the stack is still in the main
        // hand for the next assertion to read.
        AfnGame.useWith(trader, item, station, Direction.UP);
        assertEquals(station, TradingStations.boundStation(level, trader.getMainHandItem()));
        // Clicking the top of the barrel places the counter at counter.
        AfnGame.use(trader, counter.below(), Direction.UP);
        // The station's counter list must hold exactly the new block entity.
        assertEquals(List.of(level.getBlockEntity(counter)), TradingStations.counters(level, station));
    }

    /**
     * Builds the Edit body from an Index of -1, a Buy flag set to true and the rule's tag, written
     * with the player's registries, then hands it to the server handler for the open menu.
     */
    private static void edit(ServerPlayer player, TrainTradeScheduleMenu menu, TrainTradeScheduleData.Rule rule) {
        CompoundTag body = new CompoundTag();
        body.putInt("Index", -1);
        body.putBoolean("Buy", true);
        body.put("Rule", rule.toTag(player.registryAccess()));
        NetworkRegistry.handle(new TrainTradePackets.Edit(menu.containerId, body), new PayloadContext(player, PacketFlow.SERVERBOUND));
    }
}
