/*
 * Lists the readable fields of a NetMusic music player block, each holding a short field name and
 * a refresh period in ticks. id() and translationKey() both build their strings from that field
 * name.
 */
package com.daltedex.compat.netmusic;

/**
 * Readable Music Player fields, each with its display source id and refresh
 * interval in ticks.
 */
public enum MusicPlayerReading {
    PLAYING("playing", 20),
    TITLE("title", 100),
    ARTISTS("artists", 100),
    TRANSLATED_TITLE("translated_title", 100),
    DURATION("duration", 100),
    /**
     * Fast-changing values such as the play state, elapsed time, progress and the current lyric
     * refresh every 20 ticks, which is one second. Slower values refresh every 100 ticks.
     */
    ELAPSED("elapsed", 20),
    REMAINING("remaining", 20),
    PROGRESS("progress", 20),
    CURRENT_LYRIC("current_lyric", 20),
    LYRICS("lyrics", 100),
    SOURCE("source", 100),
    LOOP("loop", 100),
    REDSTONE("redstone", 20),
    VIP("vip", 100),
    READ_ONLY("read_only", 100),
    HAS_DISC("has_disc", 100);

    private final String field;
    private final int refreshTicks;

    MusicPlayerReading(String field, int refreshTicks) {
        this.field = field;
        this.refreshTicks = refreshTicks;
    }

    public String field() {
        return field;
    }

    public String id() {
        // For example TITLE yields music_player_title, and translationKey() turns that into
        // create_afn.display_source.music_player_title.
        return "music_player_" + field;
    }

    public String translationKey() {
        return "create_afn.display_source." + id();
    }

    public int refreshTicks() {
        return refreshTicks;
    }
}
