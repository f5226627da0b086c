/*
 * Static relay for long-signal quota snapshots: install sets one shared consumer, replacing any
 * earlier one, and accept forwards each payload to it.
 */
package com.daltedex.remote;

import com.daltedex.network.remote.LongSignalQuotaSnapshotPayload;

import java.util.function.Consumer;

public final class LongSignalQuotaClientHooks {
    private static Consumer<LongSignalQuotaSnapshotPayload> handler = payload -> {
    };

    private LongSignalQuotaClientHooks() {
    }

    public static void install(Consumer<LongSignalQuotaSnapshotPayload> consumer) {
        // A null consumer installs a no-op, so accept never calls a null handler.
        handler = consumer == null ? payload -> {
        } : consumer;
    }

    public static void accept(LongSignalQuotaSnapshotPayload payload) {
        handler.accept(payload);
    }
}
