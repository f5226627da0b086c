/*
 * Tests the map receiver menu on the server by feeding serverbound packets straight to the handler
 * and reading back the packets sent to the player. One case opens the menu with a Request, drops a
 * board into slot 36, and checks that text sent by a SEND endpoint on the same frequency reaches
 * the player as a Snapshot naming the menu's current channel. The other sends an ADD action with a
 * container id one off from the open menu and checks that neither the menu nor the player's stored
 * settings gain a channel.
 */
package com.daltedex.xaero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.AFNItems;
import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelEndpoint;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;
import com.daltedex.api.channel.ChannelMode;
import com.daltedex.api.channel.ChannelValue;
import com.daltedex.data.BoardData;
import com.daltedex.testing.AfnGame;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.PayloadContext;
import org.junit.jupiter.api.Test;

/** The map receiver on the server: the receiver menu tunes a map channel; a received map goes to the player as a snapshot. */
class XaeroReceiverJobTest {
    /**
     * A map area as JSON text, the four corners of a 20 by 20 square at y 64; the test checks it
     * arrives unchanged.
     */
    static final String DEPOT = "{\"type\":\"area\",\"name\":\"Depot\",\"points\":[[0,64,0],[20,64,0],[20,64,20],[0,64,20]]}";

    private static ItemStack board(String frequency) {
        return BoardData.empty().withFrequency(frequency).applyTo(new ItemStack(AFNItems.FREQUENCY_BOARD.get()));
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        new PayloadContext(player, PacketFlow.SERVERBOUND).handle(payload);
    }


    @Test
    void aReceivedMapReachesThePlayer() {
        ServerPlayer player = AfnGame.join("Surveyor", new BlockPos(0, 64, 0));
        // The Request packet opens the receiver menu, which the cast below relies on.
        send(player, new XaeroReceiverPackets.Request(1));
        XaeroReceiverMenu menu = (XaeroReceiverMenu) player.containerMenu;
        menu.setCarried(board("survey"));
        // Slot 36 is where the board goes in this menu; the carried board is placed with a pickup
        // click.
        menu.clicked(36, 0, ClickType.PICKUP, player);
        menu.setCarried(ItemStack.EMPTY);
        ChannelEndpoint station = AFNChannelApi.createEndpoint(AfnGame.level(), new BlockPos(10, 64, 0),
                ChannelFrequencyPair.single(board("survey")), ChannelMode.SEND, new ChannelIdentity(UUID.randomUUID(), UUID.randomUUID()));
        station.attach();
        // Sends the map JSON at strength 15 on the survey frequency from ten blocks away.
        station.setTransmission(15, new ChannelValue.Text(DEPOT));
        AfnGame.tickLinked(3);

        // The last snapshot must name the menu's current channel, carry the exact JSON and be
        // marked active.
        XaeroReceiverPackets.Snapshot last = AfnGame.sent(player, XaeroReceiverPackets.Snapshot.class).getLast();
        assertEquals(menu.settings().current().id(), last.channelId());
        assertEquals(DEPOT, last.value());
        assertTrue(last.active());
    }

    @Test
    void anEditForAnotherMenuIsDropped() {
        ServerPlayer player = AfnGame.join("Meddler", new BlockPos(0, 64, 8));
        send(player, new XaeroReceiverPackets.Request(1));
        XaeroReceiverMenu menu = (XaeroReceiverMenu) player.containerMenu;
        UUID channel = menu.settings().current().id();

        // containerId + 1 names a menu that is not open, so this ADD is expected to be dropped.
        send(player, new XaeroReceiverPackets.Action(menu.containerId + 1, 1, channel, XaeroReceiverPackets.Action.ADD, ""));

        // One channel before and after, both in the open menu and in the SETTINGS data stored on
        // the player.
        assertEquals(1, menu.settings().channels().size());
        assertEquals(1, player.getData(XaeroReceiverData.SETTINGS).channels().size());
    }
}
