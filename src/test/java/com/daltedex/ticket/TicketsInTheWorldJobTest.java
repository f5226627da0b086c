/*
 * Exercises tickets as objects in the world. A sneaking use sets a stack on a barrel as a ground
 * pile, and looking at the pile adds one more ticket. A Use packet picks the whole pile up, and a
 * sneaking interaction passes every held ticket to another player. The second test signs a
 * currency ticket with a bound auth board and feeds a dropped stack of three through
 * TicketAutoStorage.collect. The wallet's balance must then hold their combined value. Piles are
 * looked up per chunk, and held counts sum every ticket stack in the main inventory.
 */
package com.daltedex.ticket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.AFNItems;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.data.BoardData;
import com.daltedex.network.GroundTicketPackets;
import com.daltedex.testing.AfnGame;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.handling.PayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** Tickets placed as ground piles, added to, picked up, handed over and stored in a wallet on pickup. */
class TicketsInTheWorldJobTest {
    /**
     * Copies the piles in the chunk containing the given position into a list, so callers can take
     * the first one or test for none.
     */
    private static List<GroundTicketPiles.Location> piles(ServerLevel level, BlockPos at) {
        List<GroundTicketPiles.Location> out = new ArrayList<>();
        GroundTicketPiles.locations(level, new ChunkPos(at)).forEach(out::add);
        return out;
    }

    private static long held(ServerPlayer player) {
        // Sums across all main-inventory stacks, so tickets split over several slots are still
        // counted.
        return player.getInventory().items.stream().filter(s -> s.is(AFNItems.TICKET.get())).mapToLong(ItemStack::getCount).sum();
    }

    @Test
    void ticketsArePiledAddedToPickedUpAndHandedOver() {
        ServerLevel level = AfnGame.level();
        BlockPos table = new BlockPos(40, 63, 22);
        level.setBlock(table, Blocks.BARREL.defaultBlockState(), 3);
        ServerPlayer player = AfnGame.join("Clerk", new BlockPos(40, 64, 20));
        // In vanilla, a sneaking player holding an item skips the barrel's own use, so the click
        // reaches the ticket item.
        player.setShiftKeyDown(true);

        // All three tickets go into one pile, and the hand ends empty.
        AfnGame.useWith(player, new ItemStack(AFNItems.TICKET.get(), 3), table, Direction.UP);
        assertEquals(3, piles(level, table).getFirst().count());
        assertTrue(player.getMainHandItem().isEmpty());

        // Looking down at the pile from two blocks away.
        player.setYRot(0);
        // The pitch is atan2 of the eye's height above y 64 over a horizontal distance of 2, in
        // degrees. From an eye near 65.6 that gives about 39 degrees down. Yaw 0 faces south,
        // toward the barrel at z 22 from z 20.
        player.setXRot((float) Math.toDegrees(Math.atan2(player.getEyeY() - 64, 2)));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AFNItems.TICKET.get(), 2));
        // What TicketPlaceDropMixin does for a sneaking single drop (the host applies no mixins).
        assertTrue(TicketPhysicalInteraction.placeOrGiveOne(player));
        GroundTicketPiles.Location pile = piles(level, table).getFirst();
        assertEquals(4, pile.count());
        assertEquals(1, player.getMainHandItem().getCount());

        player.setShiftKeyDown(false);
        // Emptying the inventory first makes the later count of 4 come only from the picked-up
        // pile.
        player.getInventory().clearContent();
        // The Use packet names the pile by its id. The whole pile must move into the inventory,
        // and the chunk must have no piles left.
        NetworkRegistry.handle(new GroundTicketPackets.Use(pile.id(), false), new PayloadContext(player, PacketFlow.SERVERBOUND));
        assertTrue(piles(level, table).isEmpty());
        assertEquals(4, held(player));

        ServerPlayer friend = AfnGame.join("Friend", new BlockPos(41, 64, 20));
        player.setShiftKeyDown(true);
        // A sneaking interaction with the other player passes on all four tickets, leaving the
        // clerk with none.
        player.interactOn(friend, InteractionHand.MAIN_HAND);
        assertEquals(4, held(friend));
        assertEquals(0, held(player));
    }

    @Test
    void pickedUpCurrencyIsStoredInAWalletWithAutoStoreOn() {
        ServerLevel level = AfnGame.level();
        ServerPlayer player = AfnGame.join("Collector", new BlockPos(44, 64, 20));
        ItemStack wallet = new ItemStack(AFNItems.TICKET_WALLET.get());
        // Auto-store is switched on in the wallet's own data before the wallet goes into slot 0.
        TicketAutoStorage.setEnabled(wallet, true);
        player.getInventory().setItem(0, wallet);
        ItemStack board = BoardData.empty().withFrequency("fare").bind(player.getUUID(), "Collector")
                .applyTo(new ItemStack(AFNItems.AUTH_FREQUENCY_BOARD.get()));
        // Signs a blank ticket with the board as a "Fare" currency of face value 2; orElseThrow
        // fails the test if no signed ticket comes back.
        ItemStack coins = TicketService.overwrite(level, new ItemStack(AFNItems.TICKET.get()), board,
                ChannelFrequencyPair.of(board, ItemStack.EMPTY),
                new InvoiceSettings("Fare", "2", TicketFace.BLANK, TicketType.CURRENCY)).signedTicket().orElseThrow();
        ItemEntity drop = new ItemEntity(level, 44.5, 64, 20.5, coins.copyWithCount(3));

        // What TicketAutoPickupMixin wraps around Inventory.add in ItemEntity.playerTouch (the host applies no mixins).
        ItemStack incoming = drop.getItem();
        // collect returns how many of the offered items it took, so shrinking by that leaves on
        // the dropped stack only what the wallet refused.
        incoming.shrink(TicketAutoStorage.collect(player.getInventory(), incoming, incoming.getCount()));

        assertTrue(incoming.isEmpty());
        // Three coins of 2 make 6. compareTo is used because BigDecimal.equals also compares
        // scale, so 6 and 6.0 would differ.
        assertEquals(0, new BigDecimal("6").compareTo(TicketWalletData.read(wallet).get(0).currency().balance()));
    }
}
