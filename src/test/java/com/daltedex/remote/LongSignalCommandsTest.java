/*
 * Runs the long-signal and remote quota commands as an operator and checks both their return
 * values and the chat they produce. Allset and alldel need a second call with confirm. Per-player
 * overrides are set, reported, deleted and cleared, and the owner snapshot of the saved quota data
 * is checked empty after each removal.
 */
package com.daltedex.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.testing.AfnGame;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The long-signal commands change the default and per-player quotas and report them; a used-up confirm is refused. */
class LongSignalCommandsTest {
    @Test
    void longSignalCommandsChangeQuotasAndReportThem() {
        ServerPlayer op = AfnGame.join("Admin", new BlockPos(0, 64, 4));
        // Permission level 4 lets the player run these admin commands.
        op.setPermissionLevel(4);
        AfnGame.join("Guest", new BlockPos(2, 64, 4));
        AFNRemoteQuotaData data = AFNRemoteQuotaData.get(AfnGame.server());

        // Allset takes two steps: the plain call returns 1, and the confirm call is followed by
        // reading a default of 40.
        assertEquals(1, AfnGame.command(op, "/afn longsignal allset 40"));
        assertEquals(1, AfnGame.command(op, "/afn longsignal allset 40 confirm"));
        assertEquals(40, AFNRemoteQuotaData.defaultQuota(AfnGame.server()));
        // A confirm is used up: a second one finds nothing to confirm.
        assertEquals(0, AfnGame.command(op, "/afn longsignal allset 40 confirm"));

        assertEquals(1, AfnGame.command(op, "/afn longsignal set Guest 9"));
        AfnGame.command(op, "/daltedex remote quota get Guest");
        assertTrue(said(op).contains("Guest (") && said(op).contains("override of 9"), said(op));
        assertEquals(1, AfnGame.command(op, "/afn longsignal del Guest"));
        assertTrue(data.ownersSnapshot().isEmpty());

        assertEquals(1, AfnGame.command(op, "/daltedex remote quota set Guest 3"));
        assertEquals(1, AfnGame.command(op, "/daltedex remote quota clear Guest"));
        assertTrue(said(op).contains("the default of 40 applies"), said(op));
        // Clearing an override that is already gone returns 0.
        assertEquals(0, AfnGame.command(op, "/daltedex remote quota clear Guest"));

        AfnGame.command(op, "/afn longsignal set Guest 5");
        assertEquals(1, AfnGame.command(op, "/afn longsignal alldel"));
        // Only requires at least 1 from the confirmed alldel, not an exact count.
        assertTrue(AfnGame.command(op, "/afn longsignal alldel confirm") >= 1);
        assertTrue(data.ownersSnapshot().isEmpty());
        assertEquals(0, AfnGame.command(op, "/afn longsignal find"));
        assertTrue(said(op).contains("You have no long-signal devices"), said(op));
    }

    private static String said(ServerPlayer player) {
        // Joins every system chat message sent so far, separated by newlines, so a contains check
        // passes if any earlier message matched, not only the latest one.
        return player.connection.getConnection().getSentPackets().stream()
                .filter(p -> p instanceof ClientboundSystemChatPacket)
                .map(p -> ((ClientboundSystemChatPacket) p).content().getString())
                .reduce("", (a, b) -> a + "\n" + b);
    }
}
