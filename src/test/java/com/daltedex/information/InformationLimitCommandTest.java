/*
 * Checks the operator command for the channel text limit. With no argument it returns the current
 * maximum, and with a number it sets the limit. It then reports the new code point and UTF-8 byte
 * limits in chat and sends the new Limit to other players. A non-operator's call returns 0 and
 * changes nothing.
 */
package com.daltedex.information;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.api.channel.ChannelTextLimits;
import com.daltedex.testing.AfnGame;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** "/afn information max [n]" reports and changes the channel text limit; non-operators are refused. */
class InformationLimitCommandTest {
    @Test
    void operatorChangesTheLimitAndOthersAreRefused() {
        ServerPlayer op = AfnGame.join("Op", new BlockPos(0, 64, 8));
        // Permission level 2 is enough to change the limit.
        op.setPermissionLevel(2);
        ServerPlayer member = AfnGame.join("Member", new BlockPos(2, 64, 8));

        assertEquals(ChannelTextLimits.maximumCodePoints(), AfnGame.command(op, "/afn information max"));
        assertEquals(500, AfnGame.command(op, "/afn information max 500"));
        assertEquals(500, ChannelTextLimits.maximumCodePoints());
        // Joins every system chat line sent to the operator, so the check below finds the report
        // in any of them.
        String said = op.connection.getConnection().getSentPackets().stream()
                .filter(p -> p instanceof ClientboundSystemChatPacket).map(p -> ((ClientboundSystemChatPacket) p).content().getString())
                .reduce("", (a, b) -> a + "\n" + b);
        assertTrue(said.contains("Changed: 500, " + ChannelTextLimits.maximumUtf8Bytes()), said);
        // The member also received a Limit of 500, so the change reaches other players.
        assertTrue(AfnGame.sent(member, ChannelInformationConfig.Limit.class).stream().anyMatch(l -> l.maximum() == 500));

        assertEquals(0, AfnGame.command(member, "/afn information max 7"));
        assertEquals(500, ChannelTextLimits.maximumCodePoints());
    }
}
