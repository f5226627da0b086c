/*
 * Places a cash register on a barrel, and the owner opens its menu by sneaking with an empty hand.
 * The owner puts a signed 5-unit note in slot 0 and sets a price of 10 with a Configure packet. A
 * customer who pays one note leaves the status RED and keeps the note. Paying two notes turns the
 * status GREEN and takes both. It also powers the block to the east, and that signal is gone after
 * 21 ticks.
 */
package com.daltedex.trading.cashregister;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.daltedex.AFNItems;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.data.BoardData;
import com.daltedex.testing.AfnGame;
import com.daltedex.ticket.InvoiceSettings;
import com.daltedex.ticket.TicketFace;
import com.daltedex.ticket.TicketService;
import com.daltedex.ticket.TicketType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.handling.PayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** The owner configures a register; a customer's too-small payment turns it red, a full one green with a redstone pulse. */
class CashRegisterJobTest {
    @Test
    void paymentLightsGreenAndPulsesWhileTooLittleLightsRed() {
        ServerLevel level = AfnGame.level();
        BlockPos pos = new BlockPos(60, 64, 0);
        ServerPlayer owner = AfnGame.join("Shopkeeper", pos.north());
        ServerPlayer customer = AfnGame.join("Customer", pos.north().west());
        level.setBlock(pos.below(), Blocks.BARREL.defaultBlockState(), 3);
        AfnGame.useWith(owner, new ItemStack(AFNItems.CASH_REGISTER.get()), pos.below(), Direction.UP);
        // The customer-facing side is the opposite of FACING, and every click by either player
        // goes to this face.
        Direction front = level.getBlockState(pos).getValue(CashRegisterBlock.FACING).getOpposite();
        ItemStack board = BoardData.empty().withFrequency("shop").bind(owner.getUUID(), "Shopkeeper")
                .applyTo(new ItemStack(AFNItems.AUTH_FREQUENCY_BOARD.get()));
        ItemStack note = TicketService.overwrite(level, new ItemStack(AFNItems.TICKET.get()), board, ChannelFrequencyPair.of(board, ItemStack.EMPTY),
                new InvoiceSettings("Coin", "5", TicketFace.BLANK, TicketType.CURRENCY)).signedTicket().orElseThrow();

        owner.setShiftKeyDown(true);
        owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        AfnGame.use(owner, pos, front);
        // assertInstanceOf both checks that the register's menu opened and returns it typed for
        // the calls below.
        CashRegisterMenu menu = assertInstanceOf(CashRegisterMenu.class, owner.containerMenu);
        // The note is put on the cursor and slot 0 is clicked with PICKUP, which puts the note in
        // that slot the way a client's left click would.
        menu.setCarried(note.copyWithCount(1));
        menu.clicked(0, 0, ClickType.PICKUP, owner);
        // The container id and session tie the packet to this open menu; the price text is "10".
        NetworkRegistry.handle(new CashRegisterPackets.Configure(menu.containerId, menu.session(), "10", 1),
                new PayloadContext(owner, PacketFlow.SERVERBOUND));
        assertEquals("10", ((CashRegisterBlockEntity) level.getBlockEntity(pos)).priceText());

        AfnGame.useWith(customer, note.copyWithCount(1), pos, front);
        // One 5-unit note falls short of the price of 10, so the status is RED and the note stays
        // in the customer's hand.
        assertEquals(CashRegisterBlock.Status.RED, level.getBlockState(pos).getValue(CashRegisterBlock.STATUS));
        assertEquals(1, customer.getMainHandItem().getCount());

        // Two notes make exactly 10, so both are taken.
        AfnGame.useWith(customer, note.copyWithCount(2), pos, front);
        assertEquals(CashRegisterBlock.Status.GREEN, level.getBlockState(pos).getValue(CashRegisterBlock.STATUS));
        assertEquals(0, customer.getMainHandItem().getCount());
        // The signal must reach the east neighbour straight after payment and be gone 21 ticks
        // later, so the output is a pulse.
        assertTrue(level.hasNeighborSignal(pos.east()));
        AfnGame.tick(21);
        assertFalse(level.hasNeighborSignal(pos.east()));
    }
}
