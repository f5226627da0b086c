/*
 * Serves the server side of the mailbox screen and passes client-bound replies to the screen
 * hooks. sendSnapshot starts a per-player session with a random nonzero token and sends the
 * mailbox state. Each edit packet (mode, range, output rule or full save) must then carry that
 * token for the same position and dimension, and it passes a per-player rate limit, an 8-block
 * distance check, a loaded-chunk check and write permission before it reaches the block entity.
 * Sessions live in a weak, synchronized map that holds at most one session per player. A newer
 * snapshot replaces the session, a committed rule renews it, a full save consumes it, and it
 * expires after a fixed number of game ticks.
 */
package com.daltedex.network.mailbox;

import com.daltedex.AFNDiagnosticsConfig;
import com.daltedex.DalteDex;
import com.daltedex.MailboxScreenHooks;
import com.daltedex.block.MailboxKind;
import com.daltedex.block.MailboxMode;
import com.daltedex.block.entity.MailboxBlockEntity;
import com.daltedex.mailbox.display.MailboxReadingModes;
import com.daltedex.structured.StructuredDiagnostic;
import com.daltedex.structured.StructuredRulesConfig;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.registry.CreateBuiltInRegistries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Has only static members, and the private constructor stops anyone creating an instance.
 */
public final class MailboxPackets {
    /**
     * This is the cap on edit packets that takeBudget allows in each 20-tick window, which is one
     * second at the normal 20 ticks per second.
     */
    private static final int MAX_ACTIONS_PER_SECOND = 8;
    /**
     * 20 × 60 × 10 = 12000 game ticks, which is ten minutes at 20 ticks per second, counted from
     * when the session is created or renewed.
     */
    private static final long SESSION_TTL_TICKS = 20L * 60L * 10L;
    private static final String SESSION_EXPIRED = "message.create_afn.mailbox.session_expired";
    /**
     * 64 is 8 squared, so the player must be within 8 blocks of the block's centre.
     */
    private static final double MAX_DISTANCE_SQUARED = 64.0;
    /**
     * Keyed weakly by player, so an entry can go once the player object is no longer reachable.
     * Steps that read and then write the map also lock on the map itself, so another handler
     * cannot swap the session between the check and the change.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds one rate-limit window per player and follows the same weak-key and locking rules as
     * SESSIONS.
     */
    private static final Map<ServerPlayer, ActionBudget> ACTION_BUDGETS = Collections.synchronizedMap(new WeakHashMap<>());

    private MailboxPackets() {
    }

    /**
     * Registers four payloads handled on the server and two handled on the client, each with its
     * codec and handler.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // The string is the payload protocol version that NeoForge compares between client and
        // server. Leave it as written unless the payload layout changes.
        PayloadRegistrar registrar = event.registrar("9");
        registrar.playToServer(MailboxActionPayload.TYPE, MailboxActionPayload.STREAM_CODEC, MailboxPackets::handleAction);
        registrar.playToServer(MailboxModePayload.TYPE, MailboxModePayload.STREAM_CODEC, MailboxPackets::handleMode);
        registrar.playToServer(MailboxRangePayload.TYPE, MailboxRangePayload.STREAM_CODEC, MailboxPackets::handleRange);
        registrar.playToServer(MailboxRulePayload.TYPE, MailboxRulePayload.STREAM_CODEC, MailboxPackets::handleRule);
        registrar.playToClient(MailboxSnapshotPayload.TYPE, MailboxSnapshotPayload.STREAM_CODEC, MailboxPackets::handleSnapshot);
        registrar.playToClient(MailboxRuleResultPayload.TYPE, MailboxRuleResultPayload.STREAM_CODEC,
                MailboxPackets::handleRuleResult);
    }

    /**
     * Does the same as sendSnapshot, and sendSnapshot repeats the readability check itself.
     */
    public static void openScreen(ServerPlayer player, MailboxBlockEntity mailbox) {
        if (!validReadable(player, mailbox)) {
            return;
        }
        sendSnapshot(player, mailbox);
    }

    /**
     * Each call makes a new token and replaces the player's session, so any token sent before
     * stops working. The session also keeps the content and remote owner generation as they were
     * at this moment, and applyAction later compares against them.
     */
    public static void sendSnapshot(ServerPlayer player, MailboxBlockEntity mailbox) {
        if (!validReadable(player, mailbox)) {
            return;
        }
        long token = nextToken();
        Session session = new Session(token, player.serverLevel().dimension(), mailbox.getBlockPos().immutable(),
                player.serverLevel().getGameTime() + SESSION_TTL_TICKS, mailbox.currentRemoteOwnerGeneration(),
                mailbox.content(), new RuleRequestOrder());
        synchronized (SESSIONS) {
            SESSIONS.put(player, session);
        }
        List<MailboxSnapshotPayload.SourceChoice> sources = sourceChoices(mailbox);
        // The edit flag (mayBuild and canWrite) only tells the client what to show. The server
        // checks permission again for every edit packet.
        MailboxSnapshotPayload snapshot = new MailboxSnapshotPayload(mailbox.getBlockPos(), token, mailbox.mailboxKind(),
                mailbox.mailboxMode(), mailbox.automationMode(), mailbox.content(), mailbox.selectedSourceId(), sources,
                mailbox.infiniteRange(), mailbox.remoteCredentialReady(),
                player.mayBuild() && mailbox.canWrite(player.getUUID()), mailbox.minimumRange(),
                mailbox.maximumRange(), mailbox.timedIntervalSeconds(), mailbox.outputRuleSource(),
                mailbox.outputRuleDiagnostic(), mailbox.outputRulePreviewText(), mailbox.activationStrength(),
                mailbox.activationSettings(), mailbox.lastWriteTargetLabel(), mailbox.lastWriteResultSummary(),
                mailbox.selectedSourceMode(), mailbox.selectedReadings());
        PacketDistributor.sendToPlayer(player, snapshot);
    }

    /**
     * Runs on the client. enqueueWork moves the screen update onto the main thread.
     */
    private static void handleSnapshot(MailboxSnapshotPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> MailboxScreenHooks.accept(payload));
    }

    /**
     * Returns the mailbox only when the token, position and dimension all match the stored session
     * and it has not expired. It then also needs the normal readability checks in readableMailbox.
     * Any failure gives null, and the session is neither renewed nor used up.
     */
    public static MailboxBlockEntity readableSessionMailbox(ServerPlayer player, BlockPos pos, long token) {
        if (player == null || pos == null || player.isSpectator()) {
            return null;
        }
        Session session;
        synchronized (SESSIONS) {
            session = SESSIONS.get(player);
        }
        // The expiry test is strict, so a session is still valid on the exact tick stored in
        // expiresAt.
        if (session == null || session.token() != token || !session.pos().equals(pos)
                || !session.dimension().equals(player.serverLevel().dimension())
                || player.serverLevel().getGameTime() > session.expiresAt()) {
            return null;
        }
        return readableMailbox(player, pos);
    }

    private static void handleRuleResult(MailboxRuleResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> MailboxScreenHooks.acceptRule(payload));
    }

    /**
     * Drops spectators and non-server players at once. The real work is queued on the main thread
     * because it reads world state.
     */
    private static void handleAction(MailboxActionPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player) || player.isSpectator()) {
            return;
        }
        context.enqueueWork(() -> applyAction(player, payload));
    }

    private static void handleMode(MailboxModePayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player) || player.isSpectator()) {
            return;
        }
        context.enqueueWork(() -> applyMode(player, payload));
    }

    private static void handleRange(MailboxRangePayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player) || player.isSpectator()) {
            return;
        }
        context.enqueueWork(() -> applyRange(player, payload));
    }

    /**
     * Spectators are not filtered out here, so that applyRule can still send the client a rule
     * result that rejects them.
     */
    private static void handleRule(MailboxRulePayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        context.enqueueWork(() -> {
            if (!AFNDiagnosticsConfig.enabled()) {
                applyRule(player, payload);
                return;
            }
            // Timing is logged only when diagnostics are on. The finally block writes the second
            // log line even if applyRule throws.
            long started = System.nanoTime();
            DalteDex.LOGGER.info("[AFN Mailbox] server received rule pos={} request={} tick={}", payload.pos(),
                    payload.requestRevision(), player.serverLevel().getGameTime());
            try {
                applyRule(player, payload);
            } finally {
                DalteDex.LOGGER.info("[AFN Mailbox] server handled rule pos={} request={} ms={}", payload.pos(),
                        payload.requestRevision(), (System.nanoTime() - started) / 1_000_000L);
            }
        });
    }

    /**
     * Checks run in order: spectator, rate limit, expiry, target, permission, revision, then
     * apply. Every rejection goes through rejectRule, so the client gets exactly one result for
     * each request, with committed false.
     */
    private static void applyRule(ServerPlayer player, MailboxRulePayload payload) {
        if (player.isSpectator()) {
            rejectRule(player, payload, "message.create_afn.invalid_target");
            return;
        }
        if (!takeBudget(player)) {
            rejectRule(player, payload, "message.create_afn.rate_limited");
            return;
        }
        Session session;
        synchronized (SESSIONS) {
            session = SESSIONS.get(player);
        }
        // Expiry is checked apart from the other checks only when the token matches. That way a
        // stale but genuine session gets the session-expired message, while a wrong token falls
        // through to invalid_target.
        if (session != null && session.token() == payload.sessionToken()
                && player.serverLevel().getGameTime() > session.expiresAt()) {
            rejectRule(player, payload, SESSION_EXPIRED);
            return;
        }
        // The chunk coordinates are the block coordinates shifted right by 4; for example x = 37
        // gives chunk 2. The chunk must be present before the block entity is read.
        if (session == null || session.token() != payload.sessionToken() || !session.pos().equals(payload.pos())
                || !session.dimension().equals(player.serverLevel().dimension())
                || !inRange(player, payload.pos())
                || !player.serverLevel().getChunkSource().hasChunk(payload.pos().getX() >> 4, payload.pos().getZ() >> 4)
                || !(player.serverLevel().getBlockEntity(payload.pos()) instanceof MailboxBlockEntity mailbox)) {
            rejectRule(player, payload, "message.create_afn.invalid_target");
            return;
        }
        // Unlike mode and range edits, a rule edit needs read permission as well as write
        // permission.
        if (!player.mayBuild() || !mailbox.canRead(player.getUUID()) || !mailbox.canWrite(player.getUUID())) {
            rejectRule(player, payload, "message.create_afn.no_write_permission");
            return;
        }
        // The revision is recorded before the rule is applied. A request that fails later still
        // uses up its revision number.
        if (!acceptRuleRequest(player, session, payload.requestRevision())) {
            rejectRule(player, payload, "message.create_afn.mailbox.revision_conflict");
            return;
        }
        try {
            MailboxBlockEntity.RuleApplication result = mailbox.applyOutputRule(player, payload.ruleSource());
            if (result == null) {
                rejectRule(player, payload, "message.create_afn.mailbox.invalid_configuration");
                return;
            }
            // Only a committed rule renews the session. This keeps the same token and pushes the
            // expiry back by a full TTL.
            if (result.committed()) {
                renewSession(player, session);
            }
            sendRuleResult(player, payload, result.source(), result.diagnostic(), result.errorKey(), result.committed());
            // A result that was returned can still carry an error key. The key goes back in the
            // rule result and is also shown as a message.
            if (result.errorKey() != null && !result.errorKey().isBlank()) {
                deny(player, result.errorKey());
            }
        } catch (RuntimeException | LinkageError exception) {
            DalteDex.LOGGER.error("Unable to apply AFN mailbox output rule at {} for {}",
                    payload.pos(), player.getGameProfile().getName(), exception);
            rejectRule(player, payload, "gui.create_afn.bridge.rule.save_failed");
        }
    }

    /**
     * Sends back the request's position, token and revision so the client can match the reply to
     * its request.
     */
    private static void sendRuleResult(ServerPlayer player, MailboxRulePayload request, String source,
            StructuredDiagnostic diagnostic, String errorKey, boolean committed) {
        PacketDistributor.sendToPlayer(player, new MailboxRuleResultPayload(
                request.pos(), request.sessionToken(), request.requestRevision(), source, diagnostic, "",
                errorKey, committed));
        if (AFNDiagnosticsConfig.enabled()) {
            DalteDex.LOGGER.info("[AFN Mailbox] server replied rule pos={} request={} committed={} error={}",
                    request.pos(), request.requestRevision(), committed, errorKey);
        }
    }

    /**
     * The identity check under the lock stops this from overwriting a session that a newer
     * snapshot has put in its place. The RuleRequestOrder object carries over, so the revision
     * history stays with the renewed session.
     */
    private static void renewSession(ServerPlayer player, Session session) {
        synchronized (SESSIONS) {
            if (SESSIONS.get(player) != session) {
                return;
            }
            SESSIONS.put(player, new Session(session.token(), session.dimension(), session.pos(),
                    player.serverLevel().getGameTime() + SESSION_TTL_TICKS, session.remoteOwnerGeneration(),
                    session.initialContent(), session.ruleOrder()));
        }
    }

    /**
     * Revisions must rise strictly. For example, if lastRevision is 5, then 4 or 5 is refused and
     * 6 is accepted and stored. A new session starts at 0, so its first request must use at least
     * 1.
     */
    private static boolean acceptRuleRequest(ServerPlayer player, Session session, long requestRevision) {
        synchronized (SESSIONS) {
            if (SESSIONS.get(player) != session || requestRevision <= session.ruleOrder().lastRevision) {
                return false;
            }
            session.ruleOrder().lastRevision = requestRevision;
            return true;
        }
    }

    /**
     * Shows the error to the player and also sends a failed rule result that carries the same key.
     */
    private static void rejectRule(ServerPlayer player, MailboxRulePayload request, String errorKey) {
        deny(player, errorKey);
        sendRuleResult(player, request, "", StructuredDiagnostic.NONE, errorKey, false);
    }

    /**
     * Here an expired session fails the single combined check, so it is reported as invalid_target
     * and not as expired. A mode change neither renews nor consumes the session, and it is only
     * allowed for kinds that report a configurable mode.
     */
    private static void applyMode(ServerPlayer player, MailboxModePayload payload) {
        if (!takeBudget(player)) {
            deny(player, "message.create_afn.rate_limited");
            return;
        }
        Session session;
        synchronized (SESSIONS) {
            session = SESSIONS.get(player);
        }
        if (session == null || session.token() != payload.sessionToken() || !session.pos().equals(payload.pos())
                || !session.dimension().equals(player.serverLevel().dimension())
                || player.serverLevel().getGameTime() > session.expiresAt()
                || !inRange(player, payload.pos())
                || !player.serverLevel().getChunkSource().hasChunk(payload.pos().getX() >> 4, payload.pos().getZ() >> 4)
                || !(player.serverLevel().getBlockEntity(payload.pos()) instanceof MailboxBlockEntity mailbox)) {
            deny(player, "message.create_afn.invalid_target");
            return;
        }
        if (!player.mayBuild() || !mailbox.canWrite(player.getUUID())) {
            deny(player, "message.create_afn.no_write_permission");
            return;
        }
        if (!mailbox.mailboxKind().configurableMode()) {
            deny(player, "message.create_afn.mailbox.invalid_configuration");
            return;
        }
        mailbox.setMailboxMode(payload.mode());
    }

    /**
     * Ranges are accepted only on MODULATING mailboxes, with 1 ≤ minimum ≤ maximum ≤ 256. For
     * example, 5..300 is refused and so is 10..4. If setReceptionRange returns false, that is also
     * reported as invalid configuration.
     */
    private static void applyRange(ServerPlayer player, MailboxRangePayload payload) {
        if (!takeBudget(player)) {
            deny(player, "message.create_afn.rate_limited");
            return;
        }
        Session session;
        synchronized (SESSIONS) {
            session = SESSIONS.get(player);
        }
        if (session == null || session.token() != payload.sessionToken() || !session.pos().equals(payload.pos())
                || !session.dimension().equals(player.serverLevel().dimension())
                || player.serverLevel().getGameTime() > session.expiresAt()
                || !inRange(player, payload.pos())
                || !player.serverLevel().getChunkSource().hasChunk(payload.pos().getX() >> 4, payload.pos().getZ() >> 4)
                || !(player.serverLevel().getBlockEntity(payload.pos()) instanceof MailboxBlockEntity mailbox)) {
            deny(player, "message.create_afn.invalid_target");
            return;
        }
        if (!player.mayBuild() || !mailbox.canWrite(player.getUUID())) {
            deny(player, "message.create_afn.no_write_permission");
            return;
        }
        if (mailbox.mailboxKind() != MailboxKind.MODULATING
                || payload.minimumRange() < 1 || payload.maximumRange() > 256
                || payload.minimumRange() > payload.maximumRange()
                || !mailbox.setReceptionRange(payload.minimumRange(), payload.maximumRange())) {
            deny(player, "message.create_afn.mailbox.invalid_configuration");
        }
    }

    /**
     * Handles a full save. After the target and permission checks, the session is removed before
     * any value is validated.
     */
    private static void applyAction(ServerPlayer player, MailboxActionPayload payload) {
        if (!takeBudget(player)) {
            deny(player, "message.create_afn.rate_limited");
            return;
        }
        Session session;
        synchronized (SESSIONS) {
            session = SESSIONS.get(player);
        }
        if (session != null && session.token() == payload.sessionToken()
                && player.serverLevel().getGameTime() > session.expiresAt()) {
            deny(player, SESSION_EXPIRED);
            return;
        }
        if (session == null || session.token() != payload.sessionToken() || !session.pos().equals(payload.pos())
                || !session.dimension().equals(player.serverLevel().dimension())
                || !inRange(player, payload.pos())
                || !player.serverLevel().getChunkSource().hasChunk(payload.pos().getX() >> 4, payload.pos().getZ() >> 4)
                || !(player.serverLevel().getBlockEntity(payload.pos()) instanceof MailboxBlockEntity mailbox)) {
            deny(player, "message.create_afn.invalid_target");
            return;
        }
        if (!player.mayBuild() || !mailbox.canWrite(player.getUUID())) {
            deny(player, "message.create_afn.no_write_permission");
            return;
        }
        // A session is consumed by the first save attempt.
        synchronized (SESSIONS) {
            if (SESSIONS.get(player) != session) {
                return;
            }
            SESSIONS.remove(player);
        }
        boolean standardMailbox = mailbox.mailboxKind() == MailboxKind.STANDARD;
        // Since && binds tighter than ||, the last clause applies only to non-standard mailboxes.
        // For those, the interval must be 0 and the mode must be RECEIVE.
        if (!payload.activation().validSyntax(StructuredRulesConfig.snapshotLimits())
                || !MailboxBlockEntity.validTimedIntervalSeconds(payload.timedIntervalSeconds())
                || !standardMailbox && (payload.timedIntervalSeconds() != 0
                || payload.mode() != MailboxMode.RECEIVE)) {
            deny(player, "message.create_afn.mailbox.invalid_configuration");
            return;
        }
        // Returns an empty string when the mailbox is not in INPUT mode, so null here always means
        // an input source was requested and not found.
        String selectedSource = validateSelectedSource(mailbox, payload.automation(), payload.selectedSourceId());
        if (selectedSource == null) {
            deny(player, "message.create_afn.mailbox.invalid_source");
            return;
        }
        List<MailboxSourceSelection> readings = validateReadings(mailbox, payload.automation(), payload.selectedReadings(),
                selectedSource, payload.sourceMode());
        if (readings == null) {
            deny(player, "message.create_afn.mailbox.invalid_source");
            return;
        }
        // A non-zero source mode is allowed only together with INPUT automation.
        if (payload.automation() != MailboxBlockEntity.AutomationMode.INPUT && payload.sourceMode() != 0) {
            deny(player, "message.create_afn.mailbox.invalid_configuration");
            return;
        }
        // INPUT mode keeps the mailbox's current content. Content that still equals the content
        // sent in the snapshot also keeps the current content, so an unchanged echo from the
        // client does not overwrite changes made since the screen opened.
        String requestedContent = payload.automation() == MailboxBlockEntity.AutomationMode.INPUT
                || payload.content().equals(session.initialContent()) ? mailbox.content() : payload.content();
        // Turning infinite range on, when it is not already on, needs the remote owner generation
        // to be unchanged since the snapshot. Objects.equals lets either value be null.
        if (payload.infiniteRange() && !mailbox.infiniteRange()
                && !Objects.equals(session.remoteOwnerGeneration(), mailbox.currentRemoteOwnerGeneration())) {
            deny(player, "message.create_afn.mailbox.revision_conflict");
            return;
        }
        // Infinite range is applied before the rest of the configuration. An empty error string
        // means it succeeded.
        String remoteError = mailbox.applyInfiniteRange(player, payload.infiniteRange());
        if (!remoteError.isEmpty()) {
            deny(player, remoteError);
            return;
        }
        if (!mailbox.applyConfiguration(payload.mode(), payload.automation(), selectedSource, null, requestedContent,
                payload.timedIntervalSeconds(), payload.sourceMode(), readings, payload.activation())) {
            deny(player, "message.create_afn.mailbox.invalid_configuration");
            return;
        }
        // Confirms the save in the action bar only after every step has passed.
        player.displayClientMessage(Component.translatable("message.create_afn.mailbox.saved"), true);
    }

    /**
     * Returns an empty string outside INPUT mode, and null when no display source is available
     * there. A missing or unparsable id falls back to the first available source's registry key.
     * Otherwise the id must match an available source, and then it is returned in its normalised
     * text form.
     */
    private static String validateSelectedSource(MailboxBlockEntity mailbox,
            MailboxBlockEntity.AutomationMode automation, String requested) {
        if (automation != MailboxBlockEntity.AutomationMode.INPUT) {
            return "";
        }
        List<DisplaySource> available = DisplaySource.getAll(mailbox.getLevel(), mailbox.getSourcePosition());
        if (available.isEmpty()) {
            return null;
        }
        ResourceLocation parsed = requested == null ? null : ResourceLocation.tryParse(requested);
        if (parsed == null) {
            ResourceLocation first = CreateBuiltInRegistries.DISPLAY_SOURCE.getKey(available.getFirst());
            return first == null ? null : first.toString();
        }
        for (DisplaySource source : available) {
            if (parsed.equals(CreateBuiltInRegistries.DISPLAY_SOURCE.getKey(source))) {
                return parsed.toString();
            }
        }
        return null;
    }

    /**
     * Outside INPUT mode, the mailbox's current readings are kept unchanged. An empty request
     * becomes one reading built from the single selected source and mode. More than 96 readings,
     * an unparsable id, a mode at or above that id's mode count, or an id that no available source
     * has will each make the whole list fail with null.
     */
    private static List<MailboxSourceSelection> validateReadings(MailboxBlockEntity mailbox,
            MailboxBlockEntity.AutomationMode automation, List<MailboxSourceSelection> requested,
            String legacySource, int legacyMode) {
        if (automation != MailboxBlockEntity.AutomationMode.INPUT) {
            return mailbox.selectedReadings();
        }
        List<MailboxSourceSelection> readings = requested.isEmpty()
                ? List.of(new MailboxSourceSelection(legacySource, legacyMode))
                : requested;
        if (readings.size() > 96) {
            return null;
        }
        List<DisplaySource> available = DisplaySource.getAll(mailbox.getLevel(), mailbox.getSourcePosition());
        for (MailboxSourceSelection reading : readings) {
            ResourceLocation id = ResourceLocation.tryParse(reading.id());
            if (id == null || reading.mode() >= MailboxReadingModes.count(reading.id())) {
                return null;
            }
            boolean found = false;
            for (DisplaySource source : available) {
                if (id.equals(CreateBuiltInRegistries.DISPLAY_SOURCE.getKey(source))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return null;
            }
        }
        return readings;
    }

    /**
     * Returns an empty list when there is no level or the source position is not loaded. Sources
     * with no registry key are skipped, at most 64 choices are sent, and the result is an
     * unmodifiable copy.
     */
    private static List<MailboxSnapshotPayload.SourceChoice> sourceChoices(MailboxBlockEntity mailbox) {
        List<MailboxSnapshotPayload.SourceChoice> choices = new ArrayList<>();
        if (mailbox.getLevel() == null || !mailbox.getLevel().isLoaded(mailbox.getSourcePosition())) {
            return List.of();
        }
        for (DisplaySource source : DisplaySource.getAll(mailbox.getLevel(), mailbox.getSourcePosition())) {
            ResourceLocation id = CreateBuiltInRegistries.DISPLAY_SOURCE.getKey(source);
            if (id == null) {
                continue;
            }
            choices.add(new MailboxSnapshotPayload.SourceChoice(id.toString(), source.getName().getString()));
            if (choices.size() >= 64) {
                break;
            }
        }
        return List.copyOf(choices);
    }

    /**
     * Requires the exact block entity instance now at that position in the player's own level,
     * read permission and the distance limit. This rejects mailboxes that have been unloaded or
     * replaced.
     */
    private static boolean validReadable(ServerPlayer player, MailboxBlockEntity mailbox) {
        return player != null && mailbox != null && !player.isSpectator()
                && mailbox.getLevel() == player.level()
                && player.level().getBlockEntity(mailbox.getBlockPos()) == mailbox
                && mailbox.canRead(player.getUUID())
                && inRange(player, mailbox.getBlockPos());
    }

    /**
     * The chunk must be present before the lookup. validReadable then checks the found entity
     * again, including distance and permission.
     */
    private static MailboxBlockEntity readableMailbox(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null || player.isSpectator() || !inRange(player, pos)
                || !player.serverLevel().getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
            return null;
        }
        return player.serverLevel().getBlockEntity(pos) instanceof MailboxBlockEntity mailbox
                && validReadable(player, mailbox) ? mailbox : null;
    }

    private static boolean inRange(ServerPlayer player, BlockPos pos) {
        // Distance is measured to the block's centre. A player exactly 8 blocks away passes, since
        // 64 ≤ 64.
        return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= MAX_DISTANCE_SQUARED;
    }

    /**
     * Uses fixed 20-tick windows. For example, the first call at tick 100 stores (100, 1), calls
     * up to tick 119 count up to 8, a ninth call in that window is refused without counting, and
     * at tick 120 a new window starts. A game time earlier than the window start also starts a new
     * window.
     */
    private static boolean takeBudget(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        synchronized (ACTION_BUDGETS) {
            ActionBudget budget = ACTION_BUDGETS.get(player);
            if (budget == null || now < budget.windowStart() || now - budget.windowStart() >= 20L) {
                ACTION_BUDGETS.put(player, new ActionBudget(now, 1));
                return true;
            }
            if (budget.count() >= MAX_ACTIONS_PER_SECOND) {
                return false;
            }
            ACTION_BUDGETS.put(player, new ActionBudget(budget.windowStart(), budget.count() + 1));
            return true;
        }
    }

    /**
     * Draws again whenever the value is 0, so a token is never 0.
     */
    private static long nextToken() {
        long token;
        do {
            token = ThreadLocalRandom.current().nextLong();
        } while (token == 0L);
        return token;
    }

    /**
     * Shows the translated key in the action bar above the hotbar and not in chat.
     */
    private static void deny(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable(key), true);
    }

    /**
     * expiresAt is an absolute game time. initialContent and remoteOwnerGeneration are values from
     * the snapshot that applyAction compares against.
     */
    private record Session(long token, ResourceKey<Level> dimension, BlockPos pos, long expiresAt,
            UUID remoteOwnerGeneration, String initialContent, RuleRequestOrder ruleOrder) {
    }

    /**
     * A mutable holder, so the last accepted revision survives renewSession building a new Session
     * record. It is read and written only while holding the SESSIONS lock.
     */
    private static final class RuleRequestOrder {
        private long lastRevision;
    }

    /**
     * Immutable, so each counted action stores a new record in place of the old one.
     */
    private record ActionBudget(long windowStart, int count) {
    }
}
