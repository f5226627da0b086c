/*
 * Tests the portable map terminal through its menu the way a client drives it. open puts a new
 * terminal in the main hand and a board in inventory slot 1, then uses the terminal. act sends an
 * action payload with the menu's terminal id and a session token through the server's handler. The
 * first test installs the board, sets a block target and activates the terminal, then reads the
 * target from a receiver on the same frequency. The second test sends a token one past the menu's
 * and checks that the item's data is unchanged.
 */
package com.daltedex.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltedex.AFNItems;
import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelEndpoint;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;
import com.daltedex.api.channel.ChannelMode;
import com.daltedex.api.channel.ChannelValue;
import com.daltedex.data.BoardData;
import com.daltedex.menu.PortableMapTerminalMenu;
import com.daltedex.network.terminal.PortableMapTerminalActionPayload;
import com.daltedex.network.terminal.PortableMapTerminalActionPayload.Action;
import com.daltedex.network.terminal.PortableMapTerminalSnapshotPayload;
import com.daltedex.testing.AfnGame;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.PayloadContext;
import org.junit.jupiter.api.Test;

/** A terminal configured from its menu broadcasts its map target; a stale session changes nothing. */
class PortableMapTerminalJobTest {
    private static ItemStack board(String frequency) {
        return BoardData.empty().withFrequency(frequency).applyTo(new ItemStack(AFNItems.FREQUENCY_BOARD.get()));
    }

    /** The player holds a new terminal, a board in slot 1, and uses the terminal: its menu opens. */
    private static PortableMapTerminalMenu open(ServerPlayer player, String frequency) {
        ItemStack terminal = new ItemStack(AFNItems.PORTABLE_MAP_TERMINAL.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, terminal);
        // Slot 1 holds the board that the INSTALL_BOARD action names.
        player.getInventory().setItem(1, board(frequency));
        // Using the held terminal opens its menu, which becomes the player's container menu.
        player.gameMode.useItem(player, player.level(), terminal, InteractionHand.MAIN_HAND);
        return (PortableMapTerminalMenu) player.containerMenu;
    }

    private static void act(ServerPlayer player, PortableMapTerminalMenu menu, long token, Action action, CompoundTag data) {
        new PayloadContext(player, PacketFlow.SERVERBOUND).handle(new PortableMapTerminalActionPayload(menu.terminalId(), token, action, data));
    }


    @Test
    void aConfiguredTerminalBroadcastsItsTarget() {
        ServerPlayer scout = AfnGame.join("Scout", new BlockPos(0, 64, 0));
        PortableMapTerminalMenu menu = open(scout, "fleet");
        CompoundTag install = new CompoundTag();
        // The terminal is in hotbar slot 0, the main hand of a newly joined player, and the board
        // is in slot 1 where open put it.
        install.putInt("terminal_slot", 0);
        install.putInt("board_slot", 1);
        act(scout, menu, menu.sessionToken(), Action.INSTALL_BOARD, install);
        CompoundTag target = new CompoundTag();
        // A block target in the overworld at 12, 70, -5.
        target.putString("kind", "block");
        target.putString("dimension", "minecraft:overworld");
        target.putDouble("x", 12);
        target.putDouble("y", 70);
        target.putDouble("z", -5);
        act(scout, menu, menu.sessionToken(), Action.SET_TARGET, target);
        // Activation comes last, after the board and target are set.
        act(scout, menu, menu.sessionToken(), Action.ACTIVATE, new CompoundTag());
        // A receiving endpoint on "fleet" six blocks east listens for the broadcast.
        ChannelEndpoint map = AFNChannelApi.createEndpoint(AfnGame.level(), new BlockPos(6, 64, 0),
                ChannelFrequencyPair.single(board("fleet")), ChannelMode.RECEIVE, new ChannelIdentity(UUID.randomUUID(), UUID.randomUUID()));
        map.attach();
        AfnGame.tickLinked(5);

        // The received value is the target's three coordinates as reals, in x, y, z order.
        assertEquals(new ChannelValue.Real(List.of(12.0, 70.0, -5.0)), map.reception().value().orElseThrow().value());
        // The last snapshot sent to the player is for this terminal.
        PortableMapTerminalSnapshotPayload last = AfnGame.sent(scout, PortableMapTerminalSnapshotPayload.class).getLast();
        assertEquals(menu.terminalId(), last.id());
    }

    @Test
    void anActionWithAStaleSessionTokenChangesNothing() {
        ServerPlayer player = AfnGame.join("Cartographer", new BlockPos(0, 64, 8));
        PortableMapTerminalMenu menu = open(player, "fleet");
        CompoundTag rotation = new CompoundTag();
        rotation.putInt("map_rotation", 2);

        // A token one past the menu's is stale, so the rotation of 2 must be ignored.
        act(player, menu, menu.sessionToken() + 1, Action.SET_MAP_ROTATION, rotation);

        // The held terminal's map rotation stays at 0.
        assertEquals(0, PortableMapTerminalData.from(player.getMainHandItem()).mapRotation());
    }
}
