/*
 * Runs the server side of a block GUI over NeoForge payloads: it registers server-bound requests
 * and client-bound replies, opens the menu with an initial snapshot, and screens incoming requests
 * with range, spectator, loaded-chunk and rate-budget checks. Each snapshot it builds records a
 * per-player session holding a random nonzero token, the dimension, the block position and an
 * expiry tick. Action and rule requests must echo that token before the block entity is touched.
 * An action consumes its session, and the reply snapshot issues a new one. Map, touch and colour
 * requests skip the session entirely. Sessions and budgets live in weak-keyed synchronized maps
 * shared across handlers, and compound read-then-write steps lock the map explicitly.
 */
package com.daltedex.network.bridge;

import com.daltedex.DalteDex;
import com.daltedex.bridge.AdaptiveBridgeBlock;
import com.daltedex.bridge.AdaptiveBridgeBlockEntity;
import com.daltedex.bridge.BridgeBlockEntity;
import com.daltedex.bridge.BridgeMenu;
import com.daltedex.bridge.model.BridgeScreenColorSlot;
import com.daltedex.structured.StructuredDiagnostic;

import java.util.Collections;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Owns the server-side session and rate-limit boundary for the bridge GUI and
 * registers the bridge payloads in both directions. The menu is opened through
 * one {@code openMenu} call whose extra-data writer carries the initial
 * snapshot; the standalone snapshot payload is only sent when the menu opened.
 * Rejected requests on an open menu are answered through {@link #replyOrClose}.
 */
public final class BridgePackets
{
    /** Session lifetime in game ticks. */
    private static final long SESSION_TTL = 12_000L;

    /**
     * Compared against squared distances, so the reach is 8 blocks; this avoids taking a square
     * root on every check.
     */
    private static final double MAX_DISTANCE_SQUARED = 64.0D;

    /**
     * Counted per 20-tick window by takeBudget. Actions, rules, map pans, map scrolls and colour
     * updates all draw from this one budget.
     */
    private static final int MAX_ACTIONS_PER_SECOND = 8;

    /**
     * Holds at most one session per player, so each new snapshot replaces the previous token. Weak
     * keys let an entry vanish once its player object is no longer referenced. The synchronized
     * wrapper covers single calls, and multi-step sequences still lock the map itself.
     */
    private static final Map<ServerPlayer, Session> SESSIONS =
        Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Per-player window for the shared action budget.
     */
    private static final Map<ServerPlayer, Budget> BUDGETS =
        Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Touch drag samples get their own cap instead of sharing
     * {@link #MAX_ACTIONS_PER_SECOND}.
     */
    private static final int MAX_TOUCH_SAMPLES_PER_SECOND = 12;

    /**
     * A separate window so that a burst of drag samples cannot use up the budget that saves and
     * rule edits depend on.
     */
    private static final Map<ServerPlayer, Budget> TOUCH_BUDGETS =
        Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Holds only static state and helpers and is never instantiated.
     */
    private BridgePackets() {
    }

    /**
     * Must run during payload registration. Client-bound handlers defer through enqueueWork before
     * touching client state, and the two colour handlers on the server do the same.
     */
    public static void register(final RegisterPayloadHandlersEvent event) {
        // Payload protocol version string handed to the registrar; both sides are matched against
        // it.
        PayloadRegistrar registrar = event.registrar("18");

        registrar.playToServer(
            BridgeActionPayload.TYPE,
            BridgeActionPayload.STREAM_CODEC,
            BridgePackets::handleAction);

        // Carries both the standalone snapshot sent after opening and each refresh from
        // sendSnapshot.
        registrar.playToClient(
            BridgeSnapshotPayload.TYPE,
            BridgeSnapshotPayload.STREAM_CODEC,
            (payload, context) ->
                context.enqueueWork(() -> BridgeClientHooks.accept(payload)));

        registrar.playToServer(
            BridgeMapScrollPayload.TYPE,
            BridgeMapScrollPayload.STREAM_CODEC,
            BridgePackets::handleMapScroll);

        registrar.playToServer(
            BridgeMapPanPayload.TYPE,
            BridgeMapPanPayload.STREAM_CODEC,
            BridgePackets::handleMapPan);

        registrar.playToClient(
            BridgeMapPanAckPayload.TYPE,
            BridgeMapPanAckPayload.STREAM_CODEC,
            (payload, context) ->
                context.enqueueWork(() -> BridgeClientHooks.acceptMapPan(payload)));

        registrar.playToServer(
            BridgeTouchDragPayload.TYPE,
            BridgeTouchDragPayload.STREAM_CODEC,
            BridgePackets::handleTouchDrag);

        registrar.playToClient(
            BridgeMapRefreshPayload.TYPE,
            BridgeMapRefreshPayload.STREAM_CODEC,
            (payload, context) ->
                context.enqueueWork(() -> BridgeClientHooks.acceptMapRefresh(payload)));

        // Output-rule flow: request to the server, result back to the client.
        registrar.playToServer(
            BridgeRulePayload.TYPE,
            BridgeRulePayload.STREAM_CODEC,
            BridgePackets::handleRule);

        registrar.playToClient(
            BridgeRuleResultPayload.TYPE,
            BridgeRuleResultPayload.STREAM_CODEC,
            (payload, context) ->
                context.enqueueWork(() -> BridgeClientHooks.acceptRuleResult(payload)));

        // Overlay colour-edit flow: request, update and the resulting table.
        registrar.playToServer(
            BridgeScreenColorsPayload.Request.TYPE,
            BridgeScreenColorsPayload.Request.STREAM_CODEC,
            BridgePackets::handleScreenColorsRequest);

        registrar.playToServer(
            BridgeScreenColorsPayload.Update.TYPE,
            BridgeScreenColorsPayload.Update.STREAM_CODEC,
            BridgePackets::handleScreenColorsUpdate);

        registrar.playToClient(
            BridgeScreenColorsPayload.Table.TYPE,
            BridgeScreenColorsPayload.Table.STREAM_CODEC,
            (payload, context) ->
                context.enqueueWork(() -> BridgeClientHooks.acceptScreenColors(payload)));
    }

    public static void openMenu(
        final ServerPlayer player, final BridgeBlockEntity bridge) {
        if (!validViewer(player, bridge)) {
            return;
        }

        // Builds the snapshot once, with an empty status key, and registers the session before the
        // menu exists. The same object feeds the menu constructor and the extra-data buffer, so
        // the client menu and the server menu start from one token.
        BridgeSnapshotPayload snapshot = createSnapshot(player, bridge, "");
        // The extra-data writer encodes only openingView() into the open-screen packet; the full
        // snapshot follows as its own payload.
        OptionalInt opened = player.openMenu(
            new SimpleMenuProvider(
                (containerId, inventory, ignored) ->
                    new BridgeMenu(
                        containerId, inventory, bridge, snapshot),
                Component.translatable("block.create_afn.bridge")),
            buffer -> BridgeSnapshotPayload.STREAM_CODEC.encode(
                buffer, snapshot.openingView()));
        // The result is empty when the player could not open the menu, and in that case the client
        // gets no snapshot.
        if (opened.isPresent()) {
            // Only send the standalone snapshot when the menu actually opened.
            PacketDistributor.sendToPlayer(player, snapshot);
        }
    }

    /**
     * Sends a fresh snapshot with a new session token, also updating the open
     * menu when it belongs to the same bridge.
     */
    public static void sendSnapshot(
        ServerPlayer player,
        BridgeBlockEntity bridge,
        String statusKey
    ) {
        // An invalid viewer gets nothing, and their existing session is left as it was.
        if (!validViewer(player, bridge)) {
            return;
        }
        // Every call rotates the token, so a client that still holds an older token fails resolve
        // or resolveRule afterwards.
        BridgeSnapshotPayload update = createSnapshot(player, bridge, statusKey);
        // A response for the menu this player still has open also goes through
        // that menu's own snapshot.
        if (player.containerMenu instanceof BridgeMenu menu
            && menu.isFor(update)
            && menu.stillValid(player)) {
            menu.updateSnapshot(update);
        }
        PacketDistributor.sendToPlayer(player, update);
    }

    private static BridgeSnapshotPayload createSnapshot(
        ServerPlayer player,
        BridgeBlockEntity bridge,
        String statusKey
    ) {
        // Drawn before the lock so the lock is held only for the map write.
        long token = nextToken();
        synchronized (SESSIONS) {
            // Expiry is now plus SESSION_TTL; for example, at tick 1000 the session expires at
            // 13000. Because the check is "gameTime > expiresAt", tick 13000 is still accepted.
            SESSIONS.put(player, new Session(
                token,
                player.serverLevel().dimension(),
                bridge.getBlockPos().immutable(),
                player.serverLevel().getGameTime() + SESSION_TTL));
        }
        // The token is embedded in the snapshot, so the client can only act with the token just
        // stored for it.
        return bridge.snapshotFor(player, token, statusKey);
    }

    /**
     * Runs the checks in this order: spectator, rate budget, session match, consuming the session,
     * revision check, then applying the change. Every outcome except a dropped non-server sender
     * ends in a status message, a refreshed snapshot or a closed menu.
     */
    private static void handleAction(
        final BridgeActionPayload payload, final IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }

        // Spectators are turned away before any budget is spent.
        if (player.isSpectator()) {
            rejectAction(player, payload, "message.create_afn.invalid_target");
            return;
        }

        // The budget is taken before the session lookup, so floods of bad tokens still use it up.
        if (!takeBudget(player)) {
            rejectAction(player, payload, "message.create_afn.rate_limited");
            return;
        }

        // Reading under the lock and keeping the reference lets the removal below compare by
        // identity.
        final Session session;
        synchronized (SESSIONS) {
            session = SESSIONS.get(player);
        }
        // Returns null for a missing, mismatched or expired session, an out-of-range or unloaded
        // position, or a block that is not a bridge.
        BridgeBlockEntity bridge = resolve(player, payload, session);
        if (bridge == null) {
            rejectAction(player, payload, "message.create_afn.invalid_target");
            return;
        }
        // Sessions are one-shot, so revision conflicts and failures consume
        // them too.
        synchronized (SESSIONS) {
            // The session is removed only if it is still the same object. If another snapshot has
            // installed a fresh session in the meantime, that newer token survives.
            if (SESSIONS.get(player) == session) {
                SESSIONS.remove(player);
            }
        }
        try {
            // Any action other than SAVE needs an exact revision match. On a mismatch the player
            // gets a new snapshot and nothing is applied.
            if (payload.action() != BridgeActionPayload.Action.SAVE
                && bridge.revision() != payload.expectedRevision()) {
                sendSnapshot(
                    player,
                    bridge,
                    "message.create_afn.bridge.revision_conflict");
                return;
            }
            // A SAVE against a stale revision is still applied, unless draftEnablesLongSignal
            // reports true for the draft.
            if (payload.action() == BridgeActionPayload.Action.SAVE
                && bridge.revision() != payload.expectedRevision()
                && bridge.draftEnablesLongSignal(payload.draft())) {
                sendSnapshot(
                    player,
                    bridge,
                    "message.create_afn.bridge.revision_conflict");
                return;
            }
            // The switch covers both enum constants, and each branch returns the status key shown
            // in the follow-up snapshot.
            String status = switch (payload.action()) {
                case SAVE -> bridge.applyDraft(player, payload.draft());
                case SELECT_DISPLAY ->
                    bridge.selectDisplayFromGui(
                        player, payload.selectedDisplayId());
            };
            // This snapshot also hands out the next session, since the old one was consumed above.
            sendSnapshot(player, bridge, status);
        } catch (RuntimeException | LinkageError exception) {
            DalteDex.LOGGER.error(
                "Unable to apply AFN bridge action at {} for {}",
                payload.pos(),
                player.getGameProfile().getName(),
                exception);
            // The menu is refreshed with a failure status. If the bridge can no longer be read,
            // the menu is closed instead.
            replyOrClose(
                player,
                payload.pos(),
                "message.create_afn.bridge.submit_failed");
        }
    }

    /**
     * Unlike handleAction, the session is only read here and never removed. One token therefore
     * serves repeated rule edits until it expires or a newer snapshot replaces it.
     */
    private static void handleRule(
        final BridgeRulePayload payload, final IPayloadContext context)
    {
        if (!(context.player() instanceof ServerPlayer player))
        {
            return;
        }
        // Thanks to short-circuiting, spectators spend no budget. The ternary checks spectator
        // state again only to pick the message key.
        if (player.isSpectator() || !takeBudget(player))
        {
            sendRuleRejection(
                player,
                payload,
                player.isSpectator()
                    ? "message.create_afn.invalid_target"
                    : "message.create_afn.rate_limited");
            return;
        }
        // Legitimate requests carry a positive revision; anything lower is
        // stale or malformed.
        if (payload.requestRevision() <= 0L)
        {
            sendRuleRejection(player, payload, "message.create_afn.invalid_target");
            return;
        }
        final Session session;
        synchronized (SESSIONS)
        {
            session = SESSIONS.get(player);
        }
        // Stricter than resolve: the player must also have a BridgeMenu open whose snapshot points
        // at the same position.
        BridgeBlockEntity bridge = resolveRule(player, payload, session);
        if (bridge == null)
        {
            sendRuleRejection(player, payload, "message.create_afn.invalid_target");
            return;
        }
        // Writing an output rule requires build permission.
        if (!player.mayBuild())
        {
            // Not committed: the reply carries the channel's stored source, diagnostic, detail and
            // preview, so the client's editor can fall back to the saved state. The revision
            // echoed is the one from the request.
            sendRuleResult(player, payload, new BridgeBlockEntity.RuleApplication(
                false,
                bridge.outputRuleSource(payload.channelId()),
                payload.expectedRuleRevision(),
                bridge.outputRuleDiagnostic(payload.channelId()),
                bridge.outputRuleDetail(payload.channelId()),
                bridge.outputRulePreviewText(payload.channelId()),
                "message.create_afn.no_write_permission"));
            return;
        }
        try
        {
            // The bridge checks expectedRuleRevision itself; its RuleApplication is forwarded
            // unchanged.
            BridgeBlockEntity.RuleApplication result =
                bridge.applyOutputRule(
                    player,
                    payload.channelId(),
                    payload.expectedRuleRevision(),
                    payload.ruleSource());
            sendRuleResult(player, payload, result);
        }
        catch (RuntimeException | LinkageError exception)
        {
            DalteDex.LOGGER.error(
                "Unable to apply AFN bridge output rule at {} for {}",
                payload.pos(),
                player.getGameProfile().getName(),
                exception);
            sendRuleRejection(
                player,
                payload,
                "message.create_afn.bridge.submit_failed");
        }
    }

    private static BridgeBlockEntity resolveRule(
        ServerPlayer player, BridgeRulePayload payload, Session session)
    {
        // Chunk coordinates come from an arithmetic shift by 4, which rounds toward negative
        // infinity; for example, x = -17 gives chunk -2.
        if (session == null
            || session.token != payload.sessionToken()
            || !session.pos.equals(payload.pos())
            || !session.dimension.equals(player.serverLevel().dimension())
            || player.serverLevel().getGameTime() > session.expiresAt
            || !inRange(player, payload.pos())
            || !player.serverLevel().getChunkSource().hasChunk(
                payload.pos().getX() >> 4, payload.pos().getZ() >> 4)
            || !(player.containerMenu instanceof BridgeMenu menu)
            || !menu.snapshot().pos().equals(payload.pos()))
        {
            return null;
        }
        return player.serverLevel().getBlockEntity(payload.pos())
            instanceof BridgeBlockEntity bridge
                ? bridge
                : null;
    }

    /**
     * Always produces exactly one BridgeRuleResultPayload so that the client's pending request
     * gets an answer.
     */
    private static void sendRuleRejection(
        ServerPlayer player, BridgeRulePayload payload, String errorKey)
    {
        // Always show the status message so the player learns why the request
        // was refused.
        deny(player, errorKey);
        BridgeBlockEntity bridge = readableBridge(player, payload.pos());
        // When no stored rule can be read, the reply falls back to an empty source, revision 0,
        // INVALID_EXPRESSION and not committed.
        if (bridge == null || bridge.outputRuleSource(payload.channelId()) == null)
        {
            PacketDistributor.sendToPlayer(player, new BridgeRuleResultPayload(
                payload.pos(),
                payload.sessionToken(),
                payload.channelId(),
                payload.requestRevision(),
                "",
                0,
                StructuredDiagnostic.INVALID_EXPRESSION,
                "",
                "",
                errorKey,
                false));
            return;
        }
        // When a stored rule exists, the rejection carries that rule's current state so the editor
        // shows what is actually saved.
        sendRuleResult(player, payload, new BridgeBlockEntity.RuleApplication(
            false,
            bridge.outputRuleSource(payload.channelId()),
            payload.expectedRuleRevision(),
            bridge.outputRuleDiagnostic(payload.channelId()),
            bridge.outputRuleDetail(payload.channelId()),
            bridge.outputRulePreviewText(payload.channelId()),
            errorKey));
    }

    /**
     * Echoes the request's position, token, channel and requestRevision, which lets the client
     * match the reply to its own request.
     */
    private static void sendRuleResult(
        ServerPlayer player,
        BridgeRulePayload request,
        BridgeBlockEntity.RuleApplication result)
    {
        PacketDistributor.sendToPlayer(player, new BridgeRuleResultPayload(
            request.pos(),
            request.sessionToken(),
            request.channelId(),
            request.requestRevision(),
            result.source(),
            result.revision(),
            result.diagnostic(),
            result.detail(),
            result.preview(),
            result.errorKey(),
            result.committed()));
    }

    /**
     * Spectator and over-budget requests are dropped without a reply. Every other request gets
     * exactly one acknowledgement.
     */
    private static void handleMapPan(
        final BridgeMapPanPayload payload, final IPayloadContext context)
    {
        if (!(context.player() instanceof ServerPlayer player) || player.isSpectator()
            || !takeBudget(player))
        {
            return;
        }
        // Rejection default, used when any check fails or the bridge throws.
        BridgeBlockEntity.MapPanResult result =
            new BridgeBlockEntity.MapPanResult(false, 0.0D, 0.0D);
        if (payload.valid() && inRange(player, payload.pos())
            && player.serverLevel().getChunkSource().hasChunk(
                payload.pos().getX() >> 4, payload.pos().getZ() >> 4)
            && player.serverLevel().getBlockEntity(payload.pos())
                instanceof BridgeBlockEntity bridge)
        {
            // If the bridge throws, result keeps the rejection default, and the ack reports not
            // accepted with center 0, 0.
            try
            {
                result = bridge.handleWorldMapPan(player, payload);
            }
            catch (RuntimeException | LinkageError ignored)
            {
            }
        }
        // The gesture id and sequence let the client tie this ack to the pan step it sent.
        PacketDistributor.sendToPlayer(player, new BridgeMapPanAckPayload(
            payload.gestureId(),
            payload.sequence(),
            result.accepted(),
            result.baseCenterX(),
            result.baseCenterZ()));
    }

    /**
     * No session is needed; only spectator state, payload validity and range are checked before
     * the bridge is looked up.
     */
    private static void handleTouchDrag(
        final BridgeTouchDragPayload payload, final IPayloadContext context)
    {
        if (!(context.player() instanceof ServerPlayer player) || player.isSpectator())
        {
            return;
        }
        if (!payload.valid() || !inRange(player, payload.pos()))
        {
            return;
        }
        if (player.serverLevel().getBlockEntity(payload.pos())
            instanceof BridgeBlockEntity bridge)
        {
            try
            {
                // Ending a drag is never rate limited, so a capture is always released.
                if (payload.ending())
                {
                    bridge.finishScreenValueDrag(player);
                    return;
                }
                // Budget is spent before the adaptive check, so non-adaptive samples count against
                // the 12-per-window limit as well.
                if (!takeTouchSampleBudget(player))
                {
                    return;
                }
                if (!payload.adaptive())
                {
                    return;
                }
                // A sample without a channel is ignored after its budget has been spent.
                UUID channelId = payload.channelId();
                if (channelId != null)
                {
                    bridge.handleAdaptiveScreenValueDrag(
                        player, channelId, payload.x(), payload.y());
                }
            }
            catch (RuntimeException | LinkageError exception)
            {
                // Logged at debug level because a bad drag sample is dropped and needs no reply.
                DalteDex.LOGGER.debug(
                    "Ignoring invalid AFN bridge touch drag sample", exception);
            }
        }
    }

    /**
     * The checks short-circuit in order: spectator, budget, zero direction, range. A
     * zero-direction scroll therefore still uses budget.
     */
    private static void handleMapScroll(
        final BridgeMapScrollPayload payload, final IPayloadContext context)
    {
        if (!(context.player() instanceof ServerPlayer player) || player.isSpectator()
            || !takeBudget(player)
            || payload.direction() == 0
            || !inRange(player, payload.pos()))
        {
            return;
        }

        if (player.serverLevel().getBlockEntity(payload.pos())
            instanceof BridgeBlockEntity bridge)
        {
            try
            {
                // Non-adaptive bridges ignore scroll input without any reply.
                if (bridge.isAdaptiveBridge())
                {
                    bridge.handleAdaptiveMapScroll(
                        player,
                        payload.x(),
                        payload.y(),
                        payload.direction());
                }
            }
            catch (RuntimeException | LinkageError exception)
            {
                DalteDex.LOGGER.debug(
                    "Ignoring invalid AFN bridge map scroll request",
                    exception);
            }
        }
    }

    /**
     * Every listed condition must hold; any one failure returns null, and the caller then rejects
     * with invalid_target.
     */
    private static BridgeBlockEntity resolve(
        ServerPlayer player, BridgeActionPayload payload, Session session) {
        if (session == null
            || session.token != payload.sessionToken()
            || !session.pos.equals(payload.pos())
            || !session.dimension.equals(player.serverLevel().dimension())
            || player.serverLevel().getGameTime() > session.expiresAt
            || !inRange(player, payload.pos())
            || !player.serverLevel().getChunkSource().hasChunk(
                payload.pos().getX() >> 4,
                payload.pos().getZ() >> 4)) {
            return null;
        }
        return player.serverLevel().getBlockEntity(payload.pos())
            instanceof BridgeBlockEntity bridge ? bridge : null;
    }

    /**
     * Also used as the final gate in readableBridge, so a bridge passes only when the player is in
     * range of its footprint.
     */
    private static boolean validViewer(
        ServerPlayer player, BridgeBlockEntity bridge) {
        return player != null
            && bridge != null
            && !player.isSpectator()
            && inRange(player, bridge.getBlockPos());
    }

    /**
     * Shows the key on the action bar, then refreshes the open menu with the same key as its
     * status.
     */
    private static void rejectAction(
        ServerPlayer player,
        BridgeActionPayload payload,
        String key
    ) {
        deny(player, key);
        replyOrClose(player, payload.pos(), key);
    }

    /**
     * Re-sends the bridge's current state to the open menu for {@code pos}.
     * If the bridge can no longer be read or the refresh fails, the session is
     * dropped and that menu is closed.
     */
    private static void replyOrClose(ServerPlayer player, BlockPos pos, String statusKey) {
        // Does nothing when the player has no bridge menu open, or has one open for another
        // position.
        if (!(player.containerMenu instanceof BridgeMenu menu)
            || !menu.snapshot().pos().equals(pos)) {
            return;
        }
        // Null when the player is now a spectator or out of range, when the chunk is not loaded,
        // or when the block is no longer a bridge.
        BridgeBlockEntity bridge = readableBridge(player, pos);
        if (bridge != null) {
            try {
                // On success this also rotates the session token.
                sendSnapshot(player, bridge, statusKey);
                return;
            } catch (RuntimeException | LinkageError exception) {
                DalteDex.LOGGER.error(
                    "Unable to refresh AFN bridge editor at {} for {}",
                    pos,
                    player.getGameProfile().getName(),
                    exception);
            }
        }

        // Only close this exact menu, never a different container opened in
        // the meantime.
        if (player.containerMenu == menu) {
            // The session is dropped before closing, so a stale token cannot be replayed against
            // this bridge afterwards.
            synchronized (SESSIONS) {
                SESSIONS.remove(player);
            }
            player.closeContainer();
        }
    }

    /**
     * One player's access grant, matched field by field in resolve and resolveRule.
     */
    private record Session(
        long token,
        ResourceKey<Level> dimension,
        BlockPos pos,
        long expiresAt
    ) {
    }

    /**
     * There is no session or budget check; only the readability check inside the queued work
     * limits who gets a table.
     */
    private static void handleScreenColorsRequest(
        final BridgeScreenColorsPayload.Request payload, final IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // The lookup runs inside enqueueWork rather than directly in the handler.
        context.enqueueWork(() -> {
            BridgeBlockEntity bridge = readableBridge(player, payload.pos());
            if (bridge == null) {
                return;
            }
            sendScreenColorTable(player, bridge, payload.channelId());
        });
    }

    /**
     * Budget is taken only after the bridge resolves, so requests aimed at unreadable positions
     * cost nothing.
     */
    private static void handleScreenColorsUpdate(
        final BridgeScreenColorsPayload.Update payload, final IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        context.enqueueWork(() -> {
            BridgeBlockEntity bridge = readableBridge(player, payload.pos());
            if (bridge == null
                || !takeBudget(player)) {
                return;
            }
            // Changing screen colours requires build permission.
            if (!player.mayBuild()) {
                // The current table is sent back so the client's edits revert to the stored
                // colours.
                deny(player, "message.create_afn.no_write_permission");
                sendScreenColorTable(player, bridge, payload.channelId());
                return;
            }
            // A table is sent only when applyScreenColorOverrides returns true; otherwise the
            // client gets no reply.
            if (bridge.applyScreenColorOverrides(payload.channelId(), payload.colors())) {
                sendScreenColorTable(player, bridge, payload.channelId());
            }
        });
    }

    /**
     * The table is built from the bridge's own position, not the position in the request.
     */
    private static void sendScreenColorTable(
        ServerPlayer player, BridgeBlockEntity bridge, UUID channelId) {
        Map<BridgeScreenColorSlot, Integer> colors =
            bridge.screenColorOverrides(channelId);
        PacketDistributor.sendToPlayer(player,
            new BridgeScreenColorsPayload.Table(bridge.getBlockPos(), channelId, colors));
    }

    /**
     * The early checks are cheap; validViewer at the end repeats the spectator and range checks
     * against the bridge's real footprint.
     */
    private static BridgeBlockEntity readableBridge(
        ServerPlayer player, BlockPos pos) {
        if (player == null
            || pos == null
            || player.isSpectator()
            || !inRange(player, pos)
            || !player.serverLevel().getChunkSource().hasChunk(
                pos.getX() >> 4, pos.getZ() >> 4)) {
            return null;
        }
        return player.serverLevel().getBlockEntity(pos)
            instanceof BridgeBlockEntity bridge
            && validViewer(player, bridge)
                ? bridge
                : null;
    }

    /**
     * hasChunkAt ensures the block entity is only looked up when its chunk is loaded.
     */
    private static boolean inRange(final ServerPlayer player, final BlockPos pos) {
        // A loaded bridge measures range from its full screen footprint so a
        // player may face an upper panel while standing below the controller.
        if (player.serverLevel().hasChunkAt(pos)
            && player.serverLevel().getBlockEntity(pos)
            instanceof BridgeBlockEntity bridge)
        {
            return withinInteractionRange(player, bridge);
        }
        // Fallback measured from the block centre. For a block at (10, 64, 10), a player at (18.5,
        // 64.5, 10.5) is 8 blocks away, a squared distance of 64, and is still in range.
        return player.distanceToSqr(
            pos.getX() + 0.5D,
            pos.getY() + 0.5D,
            pos.getZ() + 0.5D) <= MAX_DISTANCE_SQUARED;
    }

    /** Nearest-point range for fixed bridges and adaptive rectangular spans. */
    public static boolean withinInteractionRange(
        final Player player,
        final BridgeBlockEntity bridge)
    {
        BlockPos origin = bridge.getBlockPos();
        // An adaptive bridge uses the origin as the top row at one end; the screen extends to the
        // right of FACING and downward.
        if (bridge instanceof AdaptiveBridgeBlockEntity adaptive)
        {
            Direction right =
                AdaptiveBridgeBlock.screenRightFor(
                    bridge.getBlockState()
                        .getValue(AdaptiveBridgeBlock.FACING));
            // The far corner lies width-1 blocks to the right and height-1 blocks below; a 1x1
            // structure makes it equal to the origin.
            BlockPos far = origin
                .relative(right, adaptive.structureWidth() - 1)
                .below(adaptive.structureHeight() - 1);
            // Clamps the player onto the box. For example, origin x = 0, width 3 and right EAST
            // give far x = 2 and a box spanning x 0 to 3; a player at x = 5 is measured from x =
            // 3.
            double x = Mth.clamp(
                player.getX(),
                Math.min(origin.getX(), far.getX()),
                Math.max(origin.getX(), far.getX()) + 1.0D);
            // The vertical span runs from the bottom of the far row to the top face of the origin
            // block.
            double y = Mth.clamp(player.getY(), far.getY(), origin.getY() + 1.0D);
            double z = Mth.clamp(
                player.getZ(),
                Math.min(origin.getZ(), far.getZ()),
                Math.max(origin.getZ(), far.getZ()) + 1.0D);
            // Measured from the nearest point of the box rather than its centre, so a wide screen
            // remains reachable from either end.
            return player.distanceToSqr(x, y, z) <= MAX_DISTANCE_SQUARED;
        }
        // Fixed bridges use the centre of their single block, the same as the fallback in inRange.
        return player.distanceToSqr(
            origin.getX() + 0.5D,
            origin.getY() + 0.5D,
            origin.getZ() + 0.5D) <= MAX_DISTANCE_SQUARED;
    }

    /**
     * Zero is redrawn, so a session token is never 0.
     */
    private static long nextToken() {
        long token;
        do {
            token = ThreadLocalRandom.current().nextLong();
        } while (token == 0L);
        return token;
    }

    /**
     * Uses a fixed 20-tick window. For example, with a window starting at tick 100, eight calls
     * succeed up to tick 119 and a ninth is refused; the first call at tick 120 starts a new
     * window with a count of 1.
     */
    private static boolean takeBudget(final ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        synchronized (BUDGETS) {
            Budget budget = BUDGETS.get(player);
            // A game time earlier than the window start also resets the window, so a clock that
            // moves backwards cannot lock a player out.
            if (budget == null
                || now < budget.start
                || now - budget.start >= 20L) {
                BUDGETS.put(player, new Budget(now, 1));
                return true;
            }
            if (budget.count >= MAX_ACTIONS_PER_SECOND) {
                return false;
            }
            // Budget is an immutable record, so each increment stores a new instance.
            BUDGETS.put(
                player,
                new Budget(budget.start, budget.count + 1));
            return true;
        }
    }

    /**
     * Same windowing as takeBudget, but with its own map and the 12-sample cap.
     */
    private static boolean takeTouchSampleBudget(final ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        synchronized (TOUCH_BUDGETS) {
            Budget budget = TOUCH_BUDGETS.get(player);
            if (budget == null
                || now < budget.start
                || now - budget.start >= 20L) {
                TOUCH_BUDGETS.put(player, new Budget(now, 1));
                return true;
            }
            if (budget.count >= MAX_TOUCH_SAMPLES_PER_SECOND) {
                return false;
            }
            TOUCH_BUDGETS.put(player,
                new Budget(budget.start, budget.count + 1));
            return true;
        }
    }

    /**
     * The flag true puts the message on the action bar rather than in chat.
     */
    private static void deny(
        final ServerPlayer player, final String key) {
        player.displayClientMessage(
            Component.translatable(key), true);
    }

    /**
     * Tick at which the current window began, and the number of calls accepted in it.
     */
    private record Budget(long start, int count) {
    }
}
