/*
 * Exercises the public channel API as another mod would. board builds a frequency board item,
 * plain or bound to an owner, and endpoint creates and attaches an endpoint for that board at a
 * chosen x. The first test sends a strength with a real value and then a text value between two
 * endpoints on one frequency, ticking linked state after each change. The second shows an
 * owner-bound receiver ignoring a stranger's sender until the owner's sender transmits, and
 * compares the access granted to each UUID.
 */
package com.daltedex.api.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.AFNItems;
import com.daltedex.data.BoardData;
import com.daltedex.testing.AfnGame;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Another mod's endpoints on one frequency exchange strength and typed values; an owner-locked channel refuses strangers. */
class ChannelApiJobTest {
    private static ItemStack board(String frequency, UUID owner) {
        // The result is unused; the call is made so the game is started before the item registries
        // are read.
        AfnGame.server();
        BoardData data = BoardData.empty().withFrequency(frequency);
        // A null owner gives a plain frequency board; any other owner binds the data under the
        // name "Owner" and uses the auth board item instead.
        return owner == null ? data.applyTo(new ItemStack(AFNItems.FREQUENCY_BOARD.get()))
                : data.bind(owner, "Owner").applyTo(new ItemStack(AFNItems.AUTH_FREQUENCY_BOARD.get()));
    }

    /** A caller's endpoint, created through the public API and attached. */
    private static ChannelEndpoint endpoint(ItemStack board, ChannelMode mode, int x) {
        // Each endpoint gets a fresh random identity and a single-board frequency pair; the
        // distinct x values keep the endpoints at separate positions.
        ChannelEndpoint endpoint = AFNChannelApi.createEndpoint(AfnGame.level(), new BlockPos(x, 64, 0),
                ChannelFrequencyPair.single(board), mode, ChannelIdentity.random());
        endpoint.attach();
        return endpoint;
    }

    @Test
    void endpointsOnOneFrequencyExchangeStrengthAndTypedValues() {
        ChannelEndpoint sender = endpoint(board("depot/gate", null), ChannelMode.SEND, 0);
        ChannelEndpoint receiver = endpoint(board("depot/gate", null), ChannelMode.RECEIVE, 8);
        assertTrue(sender.configured() && sender.attached());

        sender.setTransmission(9, ChannelValue.real(2.5));
        // Three linked ticks are allowed for the transmission to reach the receiver before its
        // reception is read.
        AfnGame.tickLinked(3);
        ChannelReception reception = receiver.reception();
        assertEquals(9, reception.strength());
        assertEquals(ChannelValue.real(2.5), reception.value().orElseThrow().value());
        // The value carries the sending device's id, so a receiver can tell which endpoint
        // produced it.
        assertEquals(sender.identity().deviceId(), reception.value().orElseThrow().originDeviceId());

        // Only the value changes here, so the strength of 9 set earlier must still arrive, as the
        // second check below confirms.
        sender.setTransmittedValue(ChannelValue.text("open"));
        AfnGame.tickLinked(3);
        assertEquals(new ChannelValue.Text("open"), receiver.reception().value().orElseThrow().value());
        assertEquals(9, receiver.reception().strength());
    }

    @Test
    void anOwnerLockedChannelRefusesAStrangersEndpointAndAccess() {
        UUID owner = UUID.randomUUID(), stranger = UUID.randomUUID();
        ChannelEndpoint locked = endpoint(board("vault", owner), ChannelMode.RECEIVE, 40);
        // The stranger's sender shares the frequency "vault" but its board is bound to the
        // stranger, so its strength of 15 must not reach the owner's receiver.
        endpoint(board("vault", stranger), ChannelMode.SEND, 44).setTransmission(15, ChannelValue.bool(true));
        AfnGame.tickLinked(3);
        assertEquals(0, locked.reception().strength());
        // The stranger keeps the first access flag but lacks the other two, which the owner holds
        // below.
        assertEquals(new ChannelAccess(true, false, false), AFNChannelApi.accessFor(locked.frequencies(), stranger));

        endpoint(board("vault", owner), ChannelMode.SEND, 48).setTransmission(12, ChannelValue.bool(true));
        AfnGame.tickLinked(3);
        // The owner's own sender on the same frequency gets through with its full strength of 12.
        assertEquals(12, locked.reception().strength());
        assertEquals(new ChannelAccess(true, true, true), AFNChannelApi.accessFor(locked.frequencies(), owner));
    }
}
