/*
 * Exercises the large-text transfer path in both directions. An operator raises the channel text
 * limit, and the new limit is pushed to the player. A bridge's save carrying a text of exactly
 * that length is split into queued parts and reassembled by the server. The server's snapshot
 * reply is queued, paced out over ticks, rebuilt with an Assembly and decoded, and the link then
 * carries the text to a second bridge. A second test checks that a fragment naming a payload the
 * server does not accept from clients ends the connection.
 */
package com.daltedex.information;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.AFNItems;
import com.daltedex.bridge.BridgeBlockEntity;
import com.daltedex.bridge.BridgeMenu;
import com.daltedex.bridge.model.SecondaryMode;
import com.daltedex.network.bridge.BridgeActionPayload;
import com.daltedex.network.bridge.BridgeSnapshotPayload;
import com.daltedex.network.bridge.BridgeSnapshotPayload.ChannelKind;
import com.daltedex.testing.AfnGame;
import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.handling.PayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** A raised text limit is sent to players; large texts travel in paced fragments and are reassembled. */
class InformationFlowJobTest {
    @Test
    void aLargeTextIsFragmentedPacedAndReassembledBothWays() {
        ServerPlayer player = AfnGame.join("Writer", new BlockPos(0, 64, -3));
        // Level 4 lets the player run the limit command.
        player.setPermissionLevel(4);
        // Raises the limit to 1,100,000, the exact length of the text below; the last Limit packet
        // the player received must carry the new maximum.
        AfnGame.command(player, "/afn information max 1100000");
        assertEquals(1_100_000, AfnGame.sent(player, ChannelInformationConfig.Limit.class).getLast().maximum());
        String big = "x".repeat(1_100_000);
        BridgeBlockEntity receiver = place(player, new BlockPos(3, 63, 0));
        BridgeBlockEntity sender = place(player, new BlockPos(0, 63, 0));
        // The receiver is saved first, with a channel receiving on the frequency the sender will
        // use.
        AfnGame.receive(player, save(player, receiver, channel("In", true, "")));

        // The client queues its large save and sends it in fragments, as InformationPacketClient does.
        InformationPacketQueue outgoing = new InformationPacketQueue();
        // The save is encoded for the serverbound direction into the outgoing queue; the assertion
        // requires encode to accept it.
        assertTrue(InformationPacketTransport.encode(outgoing, save(player, sender, channel("Big", false, big)),
                PacketFlow.SERVERBOUND, AfnGame.server().registryAccess()));
        // A budget of Long.MAX_VALUE drains every part in one call; each part reaches the server
        // wrapped in a Fragment, where the parts are put back together into the save.
        outgoing.drain(Long.MAX_VALUE, part -> AfnGame.receive(player, new InformationPacketTransport.Fragment(part)));
        // The server answers the save with a snapshot whose first channel holds the whole text, so
        // none of it was cut on the way in.
        BridgeSnapshotPayload reply = AfnGame.sent(player, BridgeSnapshotPayload.class).getLast();
        assertEquals(big, reply.channels().getFirst().textValue());

        // The call mixin/InformationPacketServerSendMixin makes when the reply is sent: it is queued, not sent whole.
        assertTrue(InformationPacketTransport.enqueue(player, reply));
        AfnGame.tick(1);
        int firstTick = AfnGame.sent(player, InformationPacketTransport.Fragment.class).size();
        AfnGame.tick(1);
        List<InformationPacketTransport.Fragment> fragments = AfnGame.sent(player, InformationPacketTransport.Fragment.class);
        // AfnGame.sent lists every fragment so far, so a first-tick count above zero and below the
        // two-tick total shows the parts were spread over at least two ticks.
        assertTrue(firstTick > 0 && firstTick < fragments.size(), firstTick + " of " + fragments.size());
        // accept returns null until a part completes the payload and then returns the whole
        // buffer; whole keeps that last non-null result.
        InformationPacketQueue.Assembly assembly = new InformationPacketQueue.Assembly();
        ByteBuf whole = null;
        for (InformationPacketTransport.Fragment fragment : fragments) {
            ByteBuf done = assembly.accept(fragment.part(), PacketFlow.CLIENTBOUND, 0L, Long.MAX_VALUE);
            whole = done == null ? whole : done;
        }
        assertNotNull(whole);
        // Decoding the rebuilt bytes with the snapshot's own stream codec must give the full text
        // back.
        assertEquals(big, BridgeSnapshotPayload.STREAM_CODEC.decode(new RegistryFriendlyByteBuf(whole,
                AfnGame.server().registryAccess())).channels().getFirst().textValue());

        // The flow scheduler carries the text over the link to the receiving bridge.
        AfnGame.tick(5);
        // After five more ticks the receiving bridge's "In" channel holds the full text.
        assertEquals(big, receiver.channelSnapshot("In").orElseThrow().channelValue());
    }

    @Test
    void aFragmentOfAPayloadTheServerDoesNotTakeDisconnects() {
        ServerPlayer player = AfnGame.join("Forger", new BlockPos(20, 64, -3));
        PayloadContext context = new PayloadContext(player, PacketFlow.SERVERBOUND);
        // The fragment names the snapshot payload type, which in this flow travels only from
        // server to player, and carries four zero bytes.
        NetworkRegistry.handle(new InformationPacketTransport.Fragment(new InformationPacketQueue.Part(
                1L, BridgeSnapshotPayload.TYPE.id(), 4, 0, new byte[4])), context);
        // The handler must disconnect with the information transfer key as a translatable reason.
        assertEquals("disconnect.create_afn.information_transfer",
                ((TranslatableContents) context.disconnectReason().getContents()).getKey());
    }

    /**
     * Puts a lamp at ground and places a bridge on its top face; after two ticks the bridge's
     * block entity sits one block above.
     */
    private static BridgeBlockEntity place(ServerPlayer player, BlockPos ground) {
        AfnGame.level().setBlock(ground, Blocks.REDSTONE_LAMP.defaultBlockState(), 3);
        AfnGame.useWith(player, new ItemStack(AFNItems.BRIDGE.get()), ground, Direction.UP);
        AfnGame.tick(2);
        return (BridgeBlockEntity) AfnGame.level().getBlockEntity(ground.above());
    }

    /** Sneak-use opens the bridge menu; returns the bridge_action SAVE the editor would send for the channel. */
    private static BridgeActionPayload save(ServerPlayer player, BridgeBlockEntity bridge, BridgeSnapshotPayload.ChannelDraft channel) {
        player.setShiftKeyDown(true);
        // Sneak-use with an empty hand opens the bridge menu, whose snapshot supplies the session
        // token and revision the save must echo.
        AfnGame.useWith(player, ItemStack.EMPTY, bridge.getBlockPos(), Direction.NORTH);
        player.setShiftKeyDown(false);
        BridgeSnapshotPayload opened = ((BridgeMenu) player.containerMenu).snapshot();
        // The draft holds only the given channel.
        return BridgeActionPayload.save(bridge.getBlockPos(), opened.sessionToken(), opened.revision(),
                new BridgeSnapshotPayload.BridgeDraft(List.of(channel), false, List.of()));
    }

    /** A text channel that sends its value, or a channel that receives on the same frequency. */
    private static BridgeSnapshotPayload.ChannelDraft channel(String name, boolean receive, String text) {
        BridgeSnapshotPayload.PortDraft off = BridgeSnapshotPayload.PortDraft.DISABLED;
        // A sender is a TEXT channel with receive off and continuous activation on, and a receiver
        // is a FREQUENCY channel with receive on. Both use "text/big", which links the two
        // bridges; both ports are disabled.
        return new BridgeSnapshotPayload.ChannelDraft(UUID.randomUUID().toString(), name,
                receive ? ChannelKind.FREQUENCY : ChannelKind.TEXT, receive, text, 0, false, "text/big", SecondaryMode.NONE, "",
                !receive, 0L, true, true, 0, 1.0, 0, 15, "all", "default", false, false, false, false, off, off, 15,
                List.of(), 1, 0, 0.0, List.of()).withContinuousActivation(!receive);
    }

}
