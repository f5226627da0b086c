/*
 * Drives hidden terminal faces end to end in the shared test level. openFace places a host, adds a
 * face to its north side with the configurator, opens the face's menu and clicks a frequency board
 * in. send then hands a payload to the server's handler as if the player's client had sent it.
 * Each test applies the configuration through apply with a session id of its choosing. Where a
 * signal is needed, a sender on the same frequency is attached and linked ticks carry the
 * transmission before the host is read.
 */
package com.daltedex.hidden;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.daltedex.AFNItems;
import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelEndpoint;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;
import com.daltedex.api.channel.ChannelMode;
import com.daltedex.api.channel.ChannelValue;
import com.daltedex.data.BoardData;
import com.daltedex.menu.HiddenTerminalMenu;
import com.daltedex.network.hidden.HiddenTerminalConfigPayload;
import com.daltedex.network.hidden.HiddenTerminalCopyPayload;
import com.daltedex.testing.AfnGame;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.display.FlapDisplayBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.PayloadContext;
import org.junit.jupiter.api.Test;

/** The configurator adds a hidden face, configures it and copies it; a received strength powers the host, a received text shows on its display. */
class HiddenTerminalJobTest {
    /**
     * Makes a frequency board item whose data holds just the given frequency; the face and the
     * sender are tuned by separate boards made from the same name.
     */
    private static ItemStack board(String frequency) {
        return BoardData.empty().withFrequency(frequency).applyTo(new ItemStack(AFNItems.FREQUENCY_BOARD.get()));
    }

    /**
     * Runs the payload through the serverbound handling path, so the handler's own checks on
     * session and revision run on it.
     */
    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        new PayloadContext(player, PacketFlow.SERVERBOUND).handle(payload);
    }

    /** A configurer beside a host who adds a face on its north side, then opens it and puts a board in. */
    private static ServerPlayer openFace(String name, BlockPos host, BlockState hostState, String frequency) {
        // The host goes in with neighbour updates before the configurator touches it.
        AfnGame.level().setBlockAndUpdate(host, hostState);
        ServerPlayer player = AfnGame.join(name, host.south(2));
        // The configurator used on the host's north face adds the hidden face there; the plain use
        // on the same face that follows opens that face's menu.
        AfnGame.useWith(player, new ItemStack(AFNItems.HIDDEN_TERMINAL_CONFIGURATOR.get()), host, Direction.NORTH);
        AfnGame.use(player, host, Direction.NORTH);
        HiddenTerminalMenu menu = (HiddenTerminalMenu) player.containerMenu;
        menu.setCarried(board(frequency));
        // Index PLAYER_SLOTS is the slot just past the menu's player slots, and a pickup click
        // with the board carried places it there.
        menu.clicked(HiddenTerminalMenu.PLAYER_SLOTS, 0, ClickType.PICKUP, player);
        // Clearing the cursor leaves nothing carried once the board is in its slot.
        menu.setCarried(ItemStack.EMPTY);
        return player;
    }

    /**
     * The sender's identity is two fresh random UUIDs, and it is attached before being returned,
     * so callers only set a transmission.
     */
    private static ChannelEndpoint sender(BlockPos pos, String frequency) {
        ChannelEndpoint sender = AFNChannelApi.createEndpoint(AfnGame.level(), pos, ChannelFrequencyPair.single(board(frequency)),
                ChannelMode.SEND, new ChannelIdentity(UUID.randomUUID(), UUID.randomUUID()));
        sender.attach();
        return sender;
    }

    /**
     * Echoes the position, face and revision from the menu's context and takes the session id from
     * the caller, so one builder serves the accepted case and the refused one. The trailing flags
     * and empty strings are the same in every test.
     */
    private static HiddenTerminalConfigPayload apply(HiddenTerminalMenu.Context context, UUID session) {
        return new HiddenTerminalConfigPayload(context.pos(), context.face(), session, context.revision(),
                false, "", true, "", true);
    }


    @Test
    void aConfiguredAndACopiedFacePowerTheirHosts() {
        BlockPos host = new BlockPos(4, 64, 4), copy = new BlockPos(8, 64, 4);
        ServerPlayer player = openFace("Configurer", host, Blocks.REDSTONE_LAMP.defaultBlockState(), "gate");
        HiddenTerminalMenu menu = (HiddenTerminalMenu) player.containerMenu;
        // The menu's own session id is the one the server accepts.
        send(player, apply(menu.context(), menu.context().sessionId()));
        // Copies the configured north face; the use on the second lamp's north side then places
        // that copy, which the check on copy below confirms.
        send(player, new HiddenTerminalCopyPayload(host, Direction.NORTH, false));
        AfnGame.level().setBlockAndUpdate(copy, Blocks.REDSTONE_LAMP.defaultBlockState());
        AfnGame.use(player, copy, Direction.NORTH);
        // Only a strength of 9 is sent, with no value, so each host's input comes from the face.
        sender(host.east(2), "gate").setTransmission(9, null);
        // Three linked ticks let the transmission reach both faces before the checks.
        AfnGame.tickLinked(3);

        // The input HiddenTerminalSignalMixin reports for the host from getBestNeighborSignal.
        assertEquals(9, HiddenTerminalRedstoneHooks.hostInputSignal(AfnGame.level(), host));
        // The copy reports the same 9 though no board was clicked into it, so the copy carried the
        // frequency.
        assertEquals(9, HiddenTerminalRedstoneHooks.hostInputSignal(AfnGame.level(), copy));
        // The signal HiddenTerminalSignalMixin adds when the host reads getSignal from its north neighbour.
        assertEquals(9, HiddenTerminalRedstoneHooks.augmentDirectionalInput(AfnGame.level(), host.north(), Direction.NORTH, 0));
    }

    @Test
    void aFaceOnADisplayBoardWritesTheReceivedText() {
        BlockPos host = new BlockPos(4, 64, 20);
        // A Create display board is the host here, so the received text is written to it.
        ServerPlayer player = openFace("Writer", host, AllBlocks.DISPLAY_BOARD.getDefaultState(), "news");
        HiddenTerminalMenu menu = (HiddenTerminalMenu) player.containerMenu;
        send(player, apply(menu.context(), menu.context().sessionId()));
        // The text goes out at strength 15 on the face's frequency.
        sender(host.east(2), "news").setTransmission(15, new ChannelValue.Text("Train at 5"));
        AfnGame.tickLinked(3);

        FlapDisplayBlockEntity display = (FlapDisplayBlockEntity) AfnGame.level().getBlockEntity(host);
        // The first section of the board's first line must show the text exactly.
        assertEquals("Train at 5", display.getLines().get(0).getSections().get(0).getText().getString());
    }

    @Test
    void aConfigurationFromAnotherSessionIsRefused() {
        BlockPos host = new BlockPos(4, 64, 40);
        ServerPlayer player = openFace("Intruder", host, Blocks.REDSTONE_LAMP.defaultBlockState(), "gate");
        HiddenTerminalMenu menu = (HiddenTerminalMenu) player.containerMenu;

        // A fresh random session id cannot match the menu's, so the server must refuse this
        // configuration.
        send(player, apply(menu.context(), UUID.randomUUID()));

        // The refusal leaves the same menu instance open.
        assertSame(menu, player.containerMenu);
        AfnGame.use(player, host, Direction.NORTH);
        // The reopened face has an empty first board slot, so the refused configuration stored
        // nothing of the board clicked in.
        assertEquals(ItemStack.EMPTY.getItem(), ((HiddenTerminalMenu) player.containerMenu).context().first().getItem());
    }
}
