/*
 * Applies board settings to the history stored on a server player through
 * PlayerHistory.withRecorded, so a full history evicts old entries rather than failing. The
 * attachment is written back only when the returned instance differs by reference from the one
 * read.
 */
package com.daltedex.history;

import com.daltedex.data.BoardSettings;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;

/**
 * Records board settings into the player's history attachment, writing it back only
 * when the history changed.
 */
public final class PlayerHistoryRecorder {
    private PlayerHistoryRecorder() {}

    public static void record(ServerPlayer player, BoardSettings settings) {
        PlayerHistory current = player.getData(AFNHistoryAttachments.PLAYER_HISTORY);
        // Any exception from withRecorded propagates before the write, leaving the stored history
        // unchanged.
        PlayerHistory updated = current.withRecorded(settings, System.currentTimeMillis());
        if (updated != current) {
            player.setData(AFNHistoryAttachments.PLAYER_HISTORY, updated);
        }
    }

    public static void record(
            ServerPlayer player,
            Iterable<BoardSettings> settingsRows
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(settingsRows, "settingsRows");
        PlayerHistory current = player.getData(AFNHistoryAttachments.PLAYER_HISTORY);
        PlayerHistory updated = current;
        // One timestamp is shared by every row of the batch.
        long recordedAt = System.currentTimeMillis();
        // Rows are applied in order to the running result; a null or rejected row aborts the loop
        // before any write, so a batch is stored whole or not at all.
        for (BoardSettings settings : settingsRows) {
            updated = updated.withRecorded(
                    Objects.requireNonNull(settings, "settings"),
                    recordedAt
            );
        }
        if (updated != current) {
            player.setData(AFNHistoryAttachments.PLAYER_HISTORY, updated);
        }
    }
}
