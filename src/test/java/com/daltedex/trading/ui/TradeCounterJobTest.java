/*
 * Drives a trade counter through its server-side handlers. The first test places a counter with an
 * auth board in its first frequency jack. The owner then sets its currency, a wheat order of 4 at
 * 5 each, a top-up and an inscription through packets. A seller trades once, and a JSON command
 * over a wireless channel then changes the goal, unit price and open state. The second test locks
 * the barrel behind a counter. Another player's use of that barrel must be denied, and the guarded
 * item handler must give nothing out. placeCounter, openMenu and currency are package-visible
 * helpers.
 */
package com.daltedex.trading.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.AFNItems;
import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelEndpoint;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;
import com.daltedex.api.channel.ChannelMode;
import com.daltedex.api.channel.ChannelValue;
import com.daltedex.data.BoardData;
import com.daltedex.network.AFNNetworkRegistry;
import com.daltedex.testing.AfnGame;
import com.daltedex.ticket.InvoiceSettings;
import com.daltedex.ticket.TicketData;
import com.daltedex.ticket.TicketFace;
import com.daltedex.ticket.TicketService;
import com.daltedex.ticket.TicketType;
import com.daltedex.trading.TradeCounterInteraction;
import com.daltedex.trading.TradeInventoryProtection;
import com.daltedex.trading.counter.TradeCounterBlockEntity;

import com.simibubi.create.Create;

import java.math.BigDecimal;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.handling.PayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** Jobs 19 and 20: the owner sets a counter's order through its menu; a seller hands in goods for currency tickets; a wireless JSON command changes the order; a claimed warehouse behind the counter keeps others out. */
class TradeCounterJobTest {
    /**
     * Both tests share this level and keep apart by x position, 40 and 50, so their blocks do not
     * meet.
     */
    private final ServerLevel level = AfnGame.level();

    @Test
    void ownersOrderBuysGoodsForTicketsAndAWirelessCommandChangesIt() {
        BlockPos pos = new BlockPos(40, 64, 0);
        ServerPlayer owner = AfnGame.join("Merchant", pos.north());
        ServerPlayer seller = AfnGame.join("Farmer", pos.north().east());
        ItemStack board = BoardData.empty().withFrequency("market").bind(owner.getUUID(), "Merchant")
                .applyTo(new ItemStack(AFNItems.AUTH_FREQUENCY_BOARD.get()));
        TradeCounterBlockEntity counter = placeCounter(owner, pos, board);
        ItemStack note = currency(board, "5");
        // Four notes of 5 make the 20 that the top-up must move into the counter's balance.
        owner.getInventory().add(note.copyWithCount(4));

        TradeCounterMenu menu = openMenu(owner, pos);
        // The CURRENCY request carries the note's ticket data as a tag to choose the counter's
        // currency; the fields it does not use are null, 0 or empty.
        send(owner, new TradeUiPackets.Request(menu.containerId, menu.session(), TradeUiPackets.Kind.CURRENCY, null, 0, "", null,
                TicketData.fromStack(note).orElseThrow().toTag()));
        // SAVE sets the wanted item by registry key, with a goal of 4 and a unit price text of
        // "5".
        send(owner, new TradeUiPackets.Request(menu.containerId, menu.session(), TradeUiPackets.Kind.SAVE,
                BuiltInRegistries.ITEM.getKey(Items.WHEAT), 4, "5", null, null));
        // TOP_UP moves the owner's notes into the counter: 4 notes of 5 give the balance of 20
        // checked below.
        send(owner, new TradeUiPackets.Request(menu.containerId, menu.session(), TradeUiPackets.Kind.ACTION, null, 0, "",
                TradeCounterBlockEntity.Action.TOP_UP, null));
        // The inscription edit names the counter by dimension and position, not by the open menu.
        send(owner, new TradeCounterInteraction.EditInscription(level.dimension().location(), pos, "", "Wheat wanted"));
        assertEquals("Wheat wanted", counter.inscription());
        assertEquals(4, counter.remaining());
        assertEquals(0, counter.balance().compareTo(BigDecimal.valueOf(20)));
        AfnGame.tick(1);

        // The seller offers 3 wheat, and the assertions expect one to be bought for one note,
        // leaving 2 in hand.
        AfnGame.useWith(seller, new ItemStack(Items.WHEAT, 3), pos, Direction.NORTH);
        assertEquals(2, seller.getMainHandItem().getCount());
        assertEquals(1, seller.getInventory().countItem(AFNItems.TICKET.get()));
        assertEquals(1, counter.received());

        // try-with-resources closes the sending endpoint once the linked ticks are done, even if
        // they throw.
        try (ChannelEndpoint remote = AFNChannelApi.createEndpoint(level, pos.south(4), ChannelFrequencyPair.of(board, ItemStack.EMPTY),
                ChannelMode.SEND, ChannelIdentity.random())) {
            // Create's addToNetwork mixin hands the counter's receiver to the AFN registry; tickLinked makes its updateNetworkOf call
            // (Create's own update, which the mixin would take over, also runs: its bare edge toggles the order, so the command reopens it).
            Create.REDSTONE_LINK_NETWORK_HANDLER.networksIn(level).get(counter.frequencyLink().getNetworkKey())
                    .forEach(actor -> AFNNetworkRegistry.register(level, actor));
            remote.attach();
            // Sends at strength 15 a JSON text setting the goal to 9, the unit price to 2.5 and
            // open to true, which the assertions after the block read back.
            remote.setTransmission(15, ChannelValue.text("{\"goal\": 9, \"unit_price\": 2.5, \"open\": true}"));
            AfnGame.tickLinked(2);
        }
        assertEquals(9, counter.goal());
        // compareTo ignores scale, so 2.5 matches however the counter stores it.
        assertEquals(0, counter.unitPrice().compareTo(new BigDecimal("2.5")));
        assertTrue(counter.open());
        // 5-unit notes cannot pay 2.5 exactly, so the next wheat is refused and kept.
        seller.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WHEAT, 2));
        // The seller uses the counter face with the 2 wheat now in hand.
        AfnGame.use(seller, pos, Direction.NORTH);
        assertEquals(2, seller.getMainHandItem().getCount());
        // received stays at 1 and the wheat count stays at 2, so nothing was bought.
        assertEquals(1, counter.received());
    }

    @Test
    void aClaimedWarehouseBehindTheCounterKeepsOthersOut() {
        BlockPos pos = new BlockPos(50, 64, 0), rear = pos.south();
        ServerPlayer owner = AfnGame.join("Warden", pos.north());
        ServerPlayer thief = AfnGame.join("Thief", pos.north().west());
        ItemStack board = BoardData.empty().withFrequency("depot").bind(owner.getUUID(), "Warden")
                .applyTo(new ItemStack(AFNItems.AUTH_FREQUENCY_BOARD.get()));
        placeCounter(owner, pos, board);
        level.setBlock(rear, Blocks.BARREL.defaultBlockState(), 3);
        // Five wheat go into the barrel's slot 0 through its item handler capability before the
        // lock is set.
        level.getCapability(Capabilities.ItemHandler.BLOCK, rear, null).insertItem(0, new ItemStack(Items.WHEAT, 5), false);
        TradeCounterMenu menu = openMenu(owner, pos);
        // TOGGLE_REAR_LOCK acts on the barrel at rear, the block south of the counter.
        send(owner, new TradeUiPackets.Request(menu.containerId, menu.session(), TradeUiPackets.Kind.ACTION, null, 0, "",
                TradeCounterBlockEntity.Action.TOGGLE_REAR_LOCK, null));

        thief.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        AfnGame.use(thief, rear, Direction.UP);
        // The denial is looked for in the thief's system chat as the text of the access-denied
        // translation key.
        assertTrue(told(thief).contains(Component.translatable("gui.create_afn.trading.access_denied").getString()));
        // The capability mixin wraps the barrel's item handler in the warehouse guard.
        IItemHandler guarded = TradeInventoryProtection.guard(level, rear, level.getCapability(Capabilities.ItemHandler.BLOCK, rear, null));
        // A real extraction, not a simulated one, must return an empty stack and leave all 5 wheat
        // in slot 0.
        assertTrue(guarded.extractItem(0, 5, false).isEmpty());
        assertEquals(5, guarded.getStackInSlot(0).getCount());
    }

    private static String told(ServerPlayer player) {
        // Concatenates all system chat sent to the player, with no separators, for a contains
        // check.
        return player.connection.getConnection().getSentPackets().stream().filter(p -> p instanceof ClientboundSystemChatPacket)
                .map(p -> ((ClientboundSystemChatPacket) p).content().getString()).reduce("", String::concat);
    }

    static TradeCounterMenu openMenu(ServerPlayer owner, BlockPos pos) {
        // Emptying the hand makes the click open the menu rather than offer an item to the
        // counter.
        owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The hit point is set from the block's lower corner in sixteenths: 8 across, 10 up and
        // 14.75 along z.
        AfnGame.use(owner, pos, Direction.NORTH, Vec3.atLowerCornerOf(pos).add(0.5, 10 / 16.0, 14.75 / 16));
        return assertInstanceOf(TradeCounterMenu.class, owner.containerMenu);
    }

    static TradeCounterBlockEntity placeCounter(ServerPlayer owner, BlockPos pos, ItemStack board) {
        ServerLevel level = AfnGame.level();
        // The counter is placed on top of this barrel, so it ends up at pos.
        level.setBlock(pos.below(), Blocks.BARREL.defaultBlockState(), 3);
        AfnGame.useWith(owner, new ItemStack(AFNItems.TRADE_COUNTER.get()), pos.below(), Direction.UP);
        AfnGame.tick(1);
        // The first frequency jack on the counter's top (model 10.85, 5.875, 7.1 facing north).
        owner.setItemInHand(InteractionHand.MAIN_HAND, board.copy());
        // The model coordinates are divided by 16 to turn them into fractions of the block.
        AfnGame.use(owner, pos, Direction.UP, Vec3.atLowerCornerOf(pos).add(10.85 / 16, 5.875 / 16, 7.1 / 16));
        return (TradeCounterBlockEntity) level.getBlockEntity(pos);
    }

    /** A currency ticket signed as the invoice machine signs one with the owner's board. */
    static ItemStack currency(ItemStack board, String value) {
        // Signs a blank ticket with the board as a "Gold" currency of the given face value;
        // orElseThrow fails the test if no signed ticket comes back.
        return TicketService.overwrite(AfnGame.level(), new ItemStack(AFNItems.TICKET.get()), board, ChannelFrequencyPair.of(board, ItemStack.EMPTY),
                new InvoiceSettings("Gold", value, TicketFace.BLANK, TicketType.CURRENCY)).signedTicket().orElseThrow();
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        // Hands the payload straight to the registered handler as if this player's client had sent
        // it, with no codec round trip.
        NetworkRegistry.handle(payload, new PayloadContext(player, PacketFlow.SERVERBOUND));
    }
}
