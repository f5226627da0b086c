/*
 * Serves each player's saved board-settings history over the network. Clients send request or
 * mutation payloads, and the server answers each one with a snapshot carrying the request id, the
 * stored revision, a result code and the entry list. Every handler first loads and normalizes the
 * player's history attachment, then charges one per-player operation budget that reads and writes
 * share. A mutation is applied only when the client's expected revision matches the stored one;
 * the changed history is written back to the attachment before the reply is sent. On the client,
 * snapshots are passed straight to the history cache.
 */
package com.daltedex.network.history;

import com.daltedex.data.BoardSettings;
import com.daltedex.history.AFNHistoryAttachments;
import com.daltedex.history.ClientHistoryCache;
import com.daltedex.history.PlayerHistory;
import com.daltedex.network.FrequencyExpression;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class AFNHistoryPackets {
    /**
     * Operations allowed per player within one budget window; takeBudget refuses the next one once
     * the count reaches this value.
     */
    private static final int MAX_OPERATIONS_PER_SECOND = 8;
    /**
     * Weak keys let a player's budget entry be dropped once the player object is no longer
     * referenced elsewhere. takeBudget still locks the map itself, because it reads an entry and
     * then replaces it.
     */
    private static final Map<ServerPlayer, OperationBudget> OPERATION_BUDGETS =
        Collections.synchronizedMap(new WeakHashMap<>());

    private AFNHistoryPackets() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("5");
        // The request and mutation payloads travel from client to server, and the snapshot travels
        // from server to client, which is why handleSnapshot only feeds the client cache.
        registrar.playToServer(HistoryRequestPayload.TYPE, HistoryRequestPayload.STREAM_CODEC,
            AFNHistoryPackets::handleRequest);
        registrar.playToServer(HistoryMutationPayload.TYPE, HistoryMutationPayload.STREAM_CODEC,
            AFNHistoryPackets::handleMutation);
        registrar.playToClient(HistorySnapshotPayload.TYPE, HistorySnapshotPayload.STREAM_CODEC,
            AFNHistoryPackets::handleSnapshot);
    }

    private static void handleRequest(HistoryRequestPayload payload, IPayloadContext context) {
        // Packets without a server-side player are ignored and get no reply.
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // Normalization runs before the budget check, so even a rate-limited reply reports the
        // revision of the normalized, possibly rewritten, history.
        PlayerHistory current = normalizedHistory(player);
        if (!takeBudget(player)) {
            replyRateLimited(context, payload.requestId(), current.revision());
            return;
        }
        reply(context, payload.requestId(), current, HistorySnapshotPayload.Result.OK);
    }

    private static void handleMutation(HistoryMutationPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        PlayerHistory current = normalizedHistory(player);
        if (!takeBudget(player)) {
            replyRateLimited(context, payload.requestId(), current.revision());
            return;
        }
        // The revision check comes after the budget is charged, so a stale attempt still uses up
        // one operation. The STALE reply carries the current entries so the client can
        // resynchronize.
        if (payload.expectedRevision() != current.revision()) {
            reply(context, payload.requestId(), current, HistorySnapshotPayload.Result.STALE);
            return;
        }
        switch (payload.action()) {
            case ADD -> add(payload, context, player, current);
            case DELETE -> delete(payload, context, player, current);
            case DELETE_SUBTREE -> deleteSubtree(payload, context, player, current);
        }
    }

    private static void add(
        HistoryMutationPayload payload,
        IPayloadContext context,
        ServerPlayer player,
        PlayerHistory current
    ) {
        BoardSettings.Validation validation = BoardSettings.validate(payload.settings());
        // The request is rejected when validation fails or when the validated settings yield no
        // history paths; the stored history is left untouched.
        if (!validation.valid() || PlayerHistory.historyPaths(validation.settings()).isEmpty()) {
            reply(context, payload.requestId(), current, HistorySnapshotPayload.Result.INVALID);
            return;
        }
        // Adding settings that are already recorded writes nothing and answers OK with the current
        // history, so a repeated add has no further effect.
        if (current.containsSettings(validation.settings())) {
            reply(context, payload.requestId(), current, HistorySnapshotPayload.Result.OK);
            return;
        }
        // The entry is stamped with wall-clock milliseconds, not game time. The history returned
        // by withRecorded replaces the attachment.
        PlayerHistory updated = current.withRecorded(validation.settings(), System.currentTimeMillis());
        player.setData(AFNHistoryAttachments.PLAYER_HISTORY, updated);
        reply(context, payload.requestId(), updated, HistorySnapshotPayload.Result.OK);
    }

    private static void deleteSubtree(
        HistoryMutationPayload payload,
        IPayloadContext context,
        ServerPlayer player,
        PlayerHistory current
    ) {
        FrequencyExpression.Validation validation = FrequencyExpression.validate(payload.subtreePath());
        // An empty normalized path is rejected as INVALID, just like a path that fails validation.
        if (!validation.valid() || validation.normalized().isEmpty()) {
            reply(context, payload.requestId(), current, HistorySnapshotPayload.Result.INVALID);
            return;
        }
        String path = validation.normalized();
        // A path that matches no entries answers NOT_FOUND without writing anything.
        if (current.subtreeSize(path) == 0) {
            reply(context, payload.requestId(), current, HistorySnapshotPayload.Result.NOT_FOUND);
            return;
        }
        PlayerHistory updated = current.withoutSubtree(path);
        player.setData(AFNHistoryAttachments.PLAYER_HISTORY, updated);
        reply(context, payload.requestId(), updated, HistorySnapshotPayload.Result.OK);
    }

    private static void delete(
        HistoryMutationPayload payload,
        IPayloadContext context,
        ServerPlayer player,
        PlayerHistory current
    ) {
        // An unknown entry id answers NOT_FOUND, and the stored history stays as it is.
        if (!current.contains(payload.entryId())) {
            reply(context, payload.requestId(), current, HistorySnapshotPayload.Result.NOT_FOUND);
            return;
        }
        PlayerHistory updated = current.without(payload.entryId());
        player.setData(AFNHistoryAttachments.PLAYER_HISTORY, updated);
        reply(context, payload.requestId(), updated, HistorySnapshotPayload.Result.OK);
    }

    private static void handleSnapshot(HistorySnapshotPayload payload, IPayloadContext context) {
        ClientHistoryCache.accept(payload);
    }

    private static void reply(
        IPayloadContext context,
        long requestId,
        PlayerHistory history,
        HistorySnapshotPayload.Result result
    ) {
        // The reply carries the full entry list, and the snapshot constructor rejects more than 64
        // entries, so a reply can only be built while the history stays within that size.
        context.reply(new HistorySnapshotPayload(requestId, history.revision(), result, history.entries()));
    }

    private static void replyRateLimited(IPayloadContext context, long requestId, long revision) {
        // The rate-limited reply sends an empty entry list but still reports the stored revision.
        context.reply(new HistorySnapshotPayload(
            requestId,
            revision,
            HistorySnapshotPayload.Result.RATE_LIMITED,
            List.of()
        ));
    }

    private static PlayerHistory normalizedHistory(ServerPlayer player) {
        PlayerHistory current = player.getData(AFNHistoryAttachments.PLAYER_HISTORY);
        PlayerHistory normalized = current.normalizedPaths();
        // This is an identity comparison: the attachment is rewritten only when normalizedPaths
        // returns a different object.
        if (normalized != current) {
            player.setData(AFNHistoryAttachments.PLAYER_HISTORY, normalized);
        }
        return normalized;
    }

    // Budget windows last 20 game ticks (one second).
    private static boolean takeBudget(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        synchronized (OPERATION_BUDGETS) {
            OperationBudget budget = OPERATION_BUDGETS.get(player);
            // A new window starts when the player has no budget yet, when game time is earlier
            // than the window start, or when 20 or more ticks have passed. For example, a window
            // that started at tick 100 with 8 operations refuses at tick 119 and restarts with a
            // count of 1 at tick 120.
            if (budget == null || now < budget.windowStart() || now - budget.windowStart() >= 20L) {
                OPERATION_BUDGETS.put(player, new OperationBudget(now, 1));
                return true;
            }
            if (budget.count() >= MAX_OPERATIONS_PER_SECOND) {
                return false;
            }
            // The record cannot be changed in place, so a new record with the incremented count
            // replaces the old one under the same lock.
            OPERATION_BUDGETS.put(player, new OperationBudget(budget.windowStart(), budget.count() + 1));
            return true;
        }
    }

    /**
     * A fixed-window counter: the game tick the window opened and the number of operations
     * accepted since then.
     */
    private record OperationBudget(long windowStart, int count) {
    }
}
