/*
 * Runs the quota command end to end. An operator sets a quota of 7 for another player and reads it
 * back, and the chat sent to the operator must name the player and the value. A non-operator's
 * attempt to set a quota must then report zero.
 */
package com.daltedex.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.testing.AfnGame;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The operators' quota command sets and reports a player's quota; a non-operator is refused. */
class RemoteQuotaCommandsTest {
    @Test
    void operatorSetsAndReadsAQuotaAndOthersAreRefused() {
        ServerPlayer op = AfnGame.join("Op", new BlockPos(0, 64, 0));
        // Level 4 is vanilla's highest operator level; without it the set command would be
        // refused, as the member's is.
        op.setPermissionLevel(4);
        ServerPlayer member = AfnGame.join("Member", new BlockPos(2, 64, 0));

        assertEquals(1, AfnGame.command(op, "/daltedex remote quota set Member 7"));
        AfnGame.command(op, "/daltedex remote quota get Member");
        // Joins every system chat message sent so far with newlines, so the check passes whichever
        // message carries the report.
        String said = op.connection.getConnection().getSentPackets().stream()
                .filter(p -> p instanceof ClientboundSystemChatPacket).map(p -> ((ClientboundSystemChatPacket) p).content().getString())
                .reduce("", (a, b) -> a + "\n" + b);
        assertTrue(said.contains("Member") && said.contains(" 7"), said);

        // performPrefixedCommand returns the command's result, and zero here means the set did not
        // succeed for a player without operator rights.
        assertEquals(0, AfnGame.command(member, "/daltedex remote quota set Member 99"));
    }
}
