/*
 * Checks the readout's fallback when no music player can be read: it reports itself unavailable
 * with no player type, treats null as not a player, and reads an empty string even when the
 * requested field is null.
 */
package com.daltedex.compat.netmusic;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class NetMusicPlayerReadoutTest {
    @Test
    void unreadablePlayerFallsBackToEmpty() {
        assertFalse(NetMusicPlayerReadout.available());
        assertNull(NetMusicPlayerReadout.playerType());
        assertFalse(NetMusicPlayerReadout.isMusicPlayer(null));
        assertEquals("", NetMusicPlayerReadout.read(null, MusicPlayerReading.TITLE));
        assertEquals("", NetMusicPlayerReadout.read(null, null));
    }
}
