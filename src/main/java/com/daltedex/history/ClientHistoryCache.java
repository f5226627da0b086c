/*
 * Holds the latest history snapshot received on the client in a volatile field, so a replacement
 * is visible across threads. Before any snapshot arrives, or after clear, it returns an OK
 * snapshot with zero numeric fields and an empty list.
 */
package com.daltedex.history;

import com.daltedex.network.history.HistorySnapshotPayload;

import java.util.List;

public final class ClientHistoryCache {
    private static final HistorySnapshotPayload EMPTY = new HistorySnapshotPayload(
            0, 0, HistorySnapshotPayload.Result.OK, List.of());
    private static volatile HistorySnapshotPayload latest = EMPTY;

    private ClientHistoryCache() {}

    public static HistorySnapshotPayload latest() {
        return latest;
    }

    public static void accept(HistorySnapshotPayload snapshot) {
        latest = snapshot;
    }

    public static void clear() {
        latest = EMPTY;
    }
}
