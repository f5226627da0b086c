/*
 * Runs the pager end to end in the test game. Two players each open a pager with one board-backed
 * channel; one sets up a quick-send phrase and the other a ringtone, and the second pager is hung
 * on a Create placard. A quick send from the first pager must land on the placard's pager as an
 * unread message and cause one ringtone playback packet to its former holder. The second test
 * shows that a channel with no board refuses a send and tells the player through system chat.
 */
package com.daltedex.pager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.AFNItems;
import com.daltedex.data.BoardData;
import com.daltedex.testing.AfnGame;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.decoration.placard.PlacardBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.PayloadContext;
import org.junit.jupiter.api.Test;

/** A carried pager and one on a placard share a frequency; a message sent from one arrives unread on the other and rings its disc. */
class PagerJobTest {
    /**
     * Passed as the channel argument for add, where no channel exists yet.
     */
    private static final UUID NIL = new UUID(0, 0);

    /** The player opens a fresh pager, adds a channel and puts a board with the frequency in its first slot. */
    private static PagerMenu pagerOn(ServerPlayer player, String frequency) {
        ItemStack pager = new ItemStack(AFNItems.CHANNEL_PAGER.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, pager);
        // Using the pager held in the main hand is what opens the PagerMenu read below.
        player.gameMode.useItem(player, player.level(), pager, InteractionHand.MAIN_HAND);
        PagerMenu menu = (PagerMenu) player.containerMenu;
        act(player, menu, "add", NIL, "Ops");
        menu.setCarried(BoardData.empty().withFrequency(frequency).applyTo(new ItemStack(AFNItems.FREQUENCY_BOARD.get())));
        // Drops the carried board into menu slot 36, then clears the cursor so no stack is left on
        // it.
        menu.clicked(36, 0, ClickType.PICKUP, player);
        menu.setCarried(ItemStack.EMPTY);
        return menu;
    }

    private static void act(ServerPlayer player, PagerMenu menu, String action, UUID channel, String text) {
        // Every action carries the menu's container id, pager id and session token, taken from the
        // open menu.
        new PayloadContext(player, PacketFlow.SERVERBOUND).handle(new PagerPackets.Action(menu.containerId,
                menu.pagerId(), menu.sessionToken(), action, channel, text, true, true));
    }

    private static PagerData.Channel channel(ServerPlayer player) {
        // Reads the data of the pager in hand, so it only works while the pager is still held.
        return PagerData.from(player.getMainHandItem()).channels().get(0);
    }


    @Test
    void aMessageSentFromACarriedPagerArrivesUnreadOnAPlacard() {
        ServerPlayer alice = AfnGame.join("PagerAlice", new BlockPos(0, 64, 0));
        ServerPlayer bob = AfnGame.join("PagerBob", new BlockPos(4, 64, 0));
        PagerMenu sender = pagerOn(alice, "dock");
        // Maps the phrase at index 0 to key 1, which the quick send below uses.
        act(alice, sender, "phrase_put", channel(alice).id(), "{\"index\":0,\"value\":\"Train at dock\",\"mapping\":\"1\"}");
        alice.closeContainer();
        PagerMenu receiver = pagerOn(bob, "dock");
        act(bob, receiver, "ringtone", channel(bob).id(),
                "{\"enabled\":true,\"style\":0,\"interval_seconds\":1,\"volume\":80,\"disc\":\"minecraft:music_disc_cat\"}");
        bob.closeContainer();
        BlockPos at = new BlockPos(4, 64, 2);
        AfnGame.level().setBlockAndUpdate(at, AllBlocks.PLACARD.getDefaultState());
        // Using the placard with the pager in hand hangs the pager there, which is why Bob's hand
        // is empty afterwards.
        AfnGame.use(bob, at, Direction.UP);
        PlacardBlockEntity placard = (PlacardBlockEntity) AfnGame.level().getBlockEntity(at);
        // The call PagerPlacardBlockEntityMixin makes at the tail of setHeldItem.
        PagerService.unmount(placard);
        PagerService.mount(placard);
        AfnGame.tickLinked(2);

        // Quick send: the phrase mapped to key 1 goes out on every channel that maps it.
        new PayloadContext(alice, PacketFlow.SERVERBOUND).handle(new PagerQuickInputPackets.Send(sender.pagerId(), "1"));
        AfnGame.tickLinked(5);

        assertTrue(bob.getMainHandItem().isEmpty());
        // The sender's result lists what went out, and its first entry is the phrase text.
        assertEquals("Train at dock", AfnGame.sent(alice, PagerQuickInputPackets.Result.class).getLast().sent().getFirst().message());
        PagerData.Channel received = PagerData.from(placard.getHeldItem()).channels().get(0);
        assertEquals("Train at dock", received.messages().getLast().message());
        // Exactly one unread message on the placard's pager, and exactly one Playback packet sent
        // to Bob.
        assertEquals(1, received.unread());
        assertEquals(1, AfnGame.sent(bob, PagerRingtonePackets.Playback.class).size());
    }

    @Test
    void aMessageOnAChannelWithoutABoardIsRefused() {
        ServerPlayer carol = AfnGame.join("PagerCarol", new BlockPos(8, 64, 0));
        PagerMenu menu = pagerOn(carol, "yard");
        act(carol, menu, "add", NIL, "Empty");
        // Index 1 is the channel just added, and no board was put in for it.
        PagerData.Channel boardless = PagerData.from(carol.getMainHandItem()).channels().get(1);

        act(carol, menu, "send", boardless.id(), "Nobody hears this");

        assertTrue(PagerData.from(carol.getMainHandItem()).channel(boardless.id()).messages().isEmpty());
        // The refusal is found by comparing every system chat packet with the translated rejection
        // text.
        assertTrue(carol.connection.getConnection().getSentPackets().stream().anyMatch(p -> p instanceof ClientboundSystemChatPacket chat
                && chat.content().getString().equals(Component.translatable("gui.create_afn.pager.rejected").getString())));
    }
}
