package com.daltedex.bridge;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeDisplayPresets;
import com.daltedex.bridge.model.BridgeLogisticsPresets;
import com.daltedex.bridge.model.BridgeState;
import com.daltedex.bridge.model.ChannelLeases;
import com.daltedex.bridge.model.InformationValue;
import com.daltedex.bridge.model.SourceKind;
import com.daltedex.bridge.synaxis.BridgeSynaxisRuntime;
import com.daltedex.network.AFNWirelessPayload;
import com.daltedex.pager.PagerMessage;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.security.AuthBoardSecurityAccess;
import com.daltedex.security.AuthBoardVisualAccess;
import com.daltedex.structured.StructuredRuleScheduler;
import com.daltedex.structured.StructuredRuleWork;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BridgeBlockEntity extends BlockEntity implements AuthBoardVisualAccess, AuthBoardSecurityAccess, BridgeComputerAccess, AFNRemoteWakeService.RemoteWakeTarget, StructuredRuleWork {

    private BridgeState state = new BridgeState();
    private final Map<UUID, ChannelLeases> leases = new HashMap<>();
    private Map<UUID, LogisticsDispatch> logisticsDispatches;
    private Map<UUID, Long> dialogueDispatchRevisions;
    private Map<UUID, BridgeDialogueHistory> dialogueHistories;
    private Map<UUID, DialogueProjection> dialogueProjections;
    private final Set<UUID> dirtyWirelessPayloads = new HashSet<>();
    private Map<UUID, BridgeRuleRuntime> structuredRules;
    private boolean structuredRuntimeConfigEnabled;
    private final BridgeSynaxisRuntime synaxisRuntime = new BridgeSynaxisRuntime();

    private enum InformationWritePriority {
        WIRELESS,
        SYNAXIS,
        COMPUTER,
        PLAYER
    }

    private void saveDialogueDispatchRevisions(CompoundTag owner) {
        if (dialogueDispatchRevisions == null || dialogueDispatchRevisions.isEmpty()) return;
        // Rows for channels no longer in the state are pruned from the live map itself, not just
        // skipped when writing.
        dialogueDispatchRevisions.keySet().removeIf(id -> state.find(id).isEmpty());
        if (dialogueDispatchRevisions.isEmpty()) return;
        ListTag rows = new ListTag();
        for (var entry : dialogueDispatchRevisions.entrySet()) {
            // Non-positive revisions are never written, and load rejects them too, so a zero or
            // negative revision is never kept across a save.
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue() <= 0
                    || state.find(entry.getKey()).isEmpty()) continue;
            CompoundTag row = new CompoundTag();
            row.putUUID("Channel", entry.getKey());
            row.putLong("Revision", entry.getValue());
            rows.add(row);
            // Cap the number of saved rows.
            if (rows.size() >= 64) break;
        }
        if (!rows.isEmpty()) owner.put("DialogueDispatchRevisions", rows);
    }

    private void loadDialogueDispatchRevisions(CompoundTag owner) {
        // The map is reset to null and only created when at least one row survives, so an absent
        // or fully rejected list leaves it null.
        dialogueDispatchRevisions = null;
        ListTag rows = owner.getList("DialogueDispatchRevisions", Tag.TAG_COMPOUND);
        // Reads at most 64 rows, the same cap the save applies, so a hand-edited tag cannot grow
        // the map past it.
        for (int i = 0; i < rows.size() && i < 64; i++) {
            CompoundTag row = rows.getCompound(i);
            if (!row.hasUUID("Channel") || !row.contains("Revision", Tag.TAG_LONG)) continue;
            UUID channel = row.getUUID("Channel");
            long revision = row.getLong("Revision");
            // Requires the channel to exist already, so the bridge state must be loaded before
            // this runs.
            if (revision <= 0 || state.find(channel).isEmpty()) continue;
            if (dialogueDispatchRevisions == null) dialogueDispatchRevisions = new HashMap<>();
            dialogueDispatchRevisions.put(channel, revision);
        }
    }

    private boolean dialogueChannel(BridgeChannel channel) {
        return channel != null && BridgeChannel.isDialogueInteraction(channel.displayAppearance());
    }

    private BridgeDialogueHistory dialogueHistory(BridgeChannel channel) {
        if (!dialogueChannel(channel)) return null;
        if (dialogueHistories == null) dialogueHistories = new HashMap<>();
        // Histories are created lazily per dialogue channel; non-dialogue channels never get one
        // and return null above.
        return dialogueHistories.computeIfAbsent(channel.id(), ignored -> new BridgeDialogueHistory());
    }

    private List<PagerMessage> dialogueMessages(BridgeChannel channel, InformationValue effectiveValue, long now) {
        if (!dialogueChannel(channel)) return List.of();
        // Returns the history's own message list, whose identity the projection cache compares
        // below.
        List<PagerMessage> durable = dialogueMessages(channel.id());
        if (effectiveValue == null) return durable;
        String wire = publicInformationValue(effectiveValue);
        if (wire == null || wire.isBlank()) return durable;
        if (dialogueProjections != null) {
            DialogueProjection cached = dialogueProjections.get(channel.id());
            // The cache hit needs the same information revision, the very same durable list
            // instance (reference equality) and the same wire text; any new append or revision
            // bump forces a fresh projection.
            if (cached != null && cached.revision() == channel.informationRevision()
                    && cached.durable() == durable && cached.wire().equals(wire)) {
                return cached.messages();
            }
        }
        List<PagerMessage> projection = dialogueHistory(channel).projectValue(
                dialogueValueId(channel, wire), wire, now);
        if (dialogueProjections == null) dialogueProjections = new HashMap<>();
        dialogueProjections.put(channel.id(), new DialogueProjection(
                channel.informationRevision(), wire, durable, projection));
        return projection;
    }

    /**
     * The id is name-based (UUID version 3) over "channelId:revision:wire", so the same value at
     * the same revision always maps to the same id, while an identical text at a new revision gets
     * a new one.
     */
    private static UUID dialogueValueId(BridgeChannel channel, String wire) {
        return java.util.UUID.nameUUIDFromBytes((channel.id() + ":" + channel.informationRevision()
                + ":" + wire).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private void retainDialogueValue(BridgeChannel channel, long now) {
        // With output syntax on, the effective (rule-derived) value is retained; otherwise only a
        // raw stored value counts, and no value means nothing is retained.
        InformationValue value = channel.displayOutputSyntax()
                ? effectiveInformationValue(channel).orElse(null)
                : channel.hasInformationValue() ? channel.informationValue() : null;
        if (value == null) return;
        String wire = publicInformationValue(value);
        if (wire == null || wire.isBlank()) return;
        dialogueHistory(channel).retainValue(dialogueValueId(channel, wire), wire, now);
    }

    private List<PagerMessage> dialogueMessages(UUID channelId) {
        if (dialogueHistories == null) return List.of();
        BridgeDialogueHistory history = dialogueHistories.get(channelId);
        return history == null ? List.of() : history.messages();
    }

    /**
     * Cached projection of one channel, valid only while revision, wire and durable list all still
     * match.
     */
    private record DialogueProjection(long revision, String wire, List<PagerMessage> durable,
                                      List<PagerMessage> messages) {}

    private void observeDialoguePower(BridgeChannel channel, int strength) {
        if (dialogueHistories == null) return;
        BridgeDialogueHistory history = dialogueHistories.get(channel.id());
        if (history != null) history.observePower(strength);
    }

    private boolean recordDialogueReception(
            BridgeChannel channel,
            AFNWirelessPayload payload,
            InformationValue incoming,
            long now
    ) {
        // Payloads from this bridge's own endpoint are ignored, so a bridge never records its own
        // broadcast as a received message.
        if (!dialogueChannel(channel) || payload == null
                || payload.originBridgeId().equals(synaxisRuntime.endpointId())) return false;
        BridgeDialogueHistory history = dialogueHistory(channel);
        // The history decides whether the payload is new; a rejected payload adds no message and
        // marks nothing changed.
        if (!history.accept(payload)) return false;
        appendDialogueMessage(channel, publicInformationValue(incoming), now, false);
        return true;
    }

    private void appendDialogueMessage(BridgeChannel channel, String wire, long now, boolean outgoing) {
        BridgeDialogueHistory history = dialogueHistory(channel);
        if (history == null || wire == null || wire.isBlank()) return;
        PagerMessage parsed = PagerMessage.parse(wire, now);
        // The message is rebuilt only to set the outgoing flag; the other fields come from the
        // parse.
        history.append(new PagerMessage(parsed.id(), parsed.avatar(),
                parsed.name(), parsed.message(), parsed.time(), outgoing));
        trimDialogueHistories();
        setChanged();
    }

    /**
     * Drops histories and cached projections of channels that are gone or no longer dialogue
     * channels, then enforces the global budget.
     */
    private void trimDialogueHistories() {
        if (dialogueProjections != null) {
            // Projections are pruned first so a channel that lost its dialogue mode cannot return
            // a stale cached list.
            dialogueProjections.keySet().removeIf(id -> !dialogueChannel(state.find(id).orElse(null)));
            if (dialogueProjections.isEmpty()) dialogueProjections = null;
        }
        if (dialogueHistories == null) return;
        dialogueHistories.keySet().removeIf(id -> !dialogueChannel(state.find(id).orElse(null)));
        int total = 0;
        int totalBytes = 0;
        for (BridgeDialogueHistory history : dialogueHistories.values()) {
            total += history.size();
            totalBytes += history.bytes();
        }
        // Drop the oldest messages across all channels until both limits hold.
        while (total > 256 || totalBytes > 131072) {
            BridgeDialogueHistory oldest = null;
            for (BridgeDialogueHistory history : dialogueHistories.values()) {
                if (history.size() <= 0) continue;
                if (oldest == null || history.oldestTime() < oldest.oldestTime()) oldest = history;
            }
            // Stops when no history has messages left, so the loop cannot spin even if the byte
            // count never drops under the limit.
            if (oldest == null) break;
            totalBytes -= oldest.removeOldest();
            total--;
        }
        // An emptied map is set back to null, keeping the lazy-creation rule that null means no
        // histories.
        if (dialogueHistories.isEmpty()) dialogueHistories = null;
    }

    private void saveDialogueHistories(CompoundTag owner) {
        // Trimming first means the saved data never exceeds the same limits enforced at runtime.
        trimDialogueHistories();
        if (dialogueHistories == null) return;
        ListTag rows = new ListTag();
        dialogueHistories.forEach((id, history) -> {
            ListTag received = history.receivedToTag();
            // A channel with neither messages nor received records writes no row; missing tags
            // load as empty lists.
            if (history.size() <= 0 && received.isEmpty()) return;
            CompoundTag row = new CompoundTag();
            row.putUUID("Channel", id);
            if (history.size() > 0) {
                row.put("Messages", history.toTag());
            }
            if (!received.isEmpty()) {
                row.put("Received", received);
            }
            if (history.retainedValueId() != null) {
                row.putUUID("DisplayedValue", history.retainedValueId());
            }
            rows.add(row);
        });
        if (!rows.isEmpty()) {
            owner.put("DialogueHistory", rows);
        }
    }

    private void loadDialogueHistories(CompoundTag owner) {
        dialogueHistories = null;
        // Projections are not saved, so they are dropped on load and rebuilt on demand.
        dialogueProjections = null;
        ListTag rows = owner.getList("DialogueHistory", Tag.TAG_COMPOUND);
        // Caps at 64 rows; the state must already be loaded because only current dialogue channels
        // are accepted.
        for (int i = 0; i < rows.size() && i < 64; i++) {
            CompoundTag row = rows.getCompound(i);
            if (!row.hasUUID("Channel")) continue;
            UUID channel = row.getUUID("Channel");
            if (!dialogueChannel(state.find(channel).orElse(null))) continue;
            if (dialogueHistories == null) dialogueHistories = new HashMap<>();
            dialogueHistories.put(channel, BridgeDialogueHistory.fromTag(
                    row.getList("Messages", Tag.TAG_COMPOUND),
                    row.getList("Received", Tag.TAG_COMPOUND),
                    row.hasUUID("DisplayedValue") ? row.getUUID("DisplayedValue") : null));
        }
        // Enforces the budget on loaded data, which may exceed it if written under other limits.
        trimDialogueHistories();
    }

    private boolean cycleLogisticsGroup(ServerPlayer player, BridgeChannel channel, int delta,
                                        BigTouchPending pending) {
        if (player == null || channel == null || !channel.interactionEnabled()
                || channel.displayPresets().isEmpty()) return false;
        // A pending touch consumes the gesture without cycling the selection.
        if (pending != null) return true;
        int count = channel.displayPresets().size();
        int current = adaptiveTextItemIndex(channel.id(), count);
        // Syncs the visual only when the remembered index actually changed.
        if (rememberAdaptiveTextItem(channel.id(), BridgeDisplayPresets.nextIndex(current, delta, count))) {
            syncPublicVisual();
        }
        return true;
    }

    private boolean requestLogisticsSend(ServerPlayer player, BridgeChannel channel,
                                         BigTouchPending pending, boolean adaptive,
                                         double touchU, double touchV) {
        // A pending touch already owns this gesture; swallow the new one.
        if (pending != null) return true;
        if (player == null || !player.mayBuild() || channel == null || !channel.interactionEnabled() ||
                !BridgeChannel.isLogisticsInteraction(channel.displayAppearance()) ||
                channel.displayPresets().isEmpty() || transmitterKey(channel) == null ||
                !logisticsSendReady(channel.id(), gameTime())) return false;
        // The remembered index is taken modulo the preset count, so the statement sent is the one
        // currently shown.
        int index = adaptiveTextItemIndex(channel.id(), channel.displayPresets().size());
        String statement = BridgeLogisticsPresets.statement(channel.displayPresets().get(index));
        if (statement.isBlank()) return false;
        // Without change confirmation, send immediately.
        if (!channel.changeConfirmation()) {
            return sendLogisticsRequest(player, channel, index, statement);
        }
        BigTouchPending draft = newBigTouchPending(player, directEditTarget(channel).orElse(null),
                adaptive, touchU, touchV);
        if (draft == null) return false;
        try {
            // The confirmation expires 200 ticks after the gesture.
            updateBigTouchPending(draft.withLogisticsDispatch(
                    new InformationValue.TextValue(statement), index,
                    gameTime() + 200L), channel,
                    adaptive, touchU, touchV);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        return true;
    }

    private boolean logisticsSendReady(UUID channelId, long now) {
        LogisticsDispatch previous = logisticsDispatches == null ? null : logisticsDispatches.get(channelId);
        // A dispatch still waiting or pulsing has resetAt at Long.MIN_VALUE and blocks new sends;
        // after reset, the send must be strictly later and pass the preset cooldown.
        return previous == null || (previous.resetAt != Long.MIN_VALUE &&
                now > previous.resetAt &&
                BridgeLogisticsPresets.canSendAgain(previous.sentAt, now));
    }

    /**
     * Writes the selected preset as the channel's information value and starts
     * its logistics dispatch, either as a direct pulse or through the channel's output rule.
     */
    private boolean sendLogisticsRequest(ServerPlayer player, BridgeChannel channel,
                                         int index, String statement) {
        long now = gameTime();
        if (!(level instanceof ServerLevel) || player == null || !player.mayBuild() ||
                channel == null || !channel.displayEnabled() || !channel.interactionEnabled() ||
                !BridgeChannel.isLogisticsInteraction(channel.displayAppearance()) ||
                !logisticsSendReady(channel.id(), now) || transmitterKey(channel) == null ||
                index < 0 || index >= channel.displayPresets().size() ||
                statement.isBlank() ||
                !statement.equals(BridgeLogisticsPresets.statement(channel.displayPresets().get(index)))) return false;
        ChannelLeases runtime = leases.computeIfAbsent(channel.id(), ignored -> new ChannelLeases());
        boolean committed = false;
        try {
            BridgeRuleRuntime rule = channel.hasOutputRule() && structuredRules != null
                    ? structuredRules.get(channel.id()) : null;
            // A channel with an output rule only sends while its runtime is enabled, present, not
            // statically blocked and its guard not latched.
            if (channel.hasOutputRule()
                    && (!structuredRuntimeConfigEnabled || rule == null
                    || rule.staticBlocked || rule.guard.latched())) return false;
            // Refuses to add a new lease once 256 are active, but an existing screen-logistics
            // lease may still be reused.
            if (runtime.size(now) >= 256
                    && !runtime.contains(SourceKind.ADAPTER, "screen-logistics", now)) {
                return false;
            }
            InformationValue.TextValue value = new InformationValue.TextValue(statement);
            // The revision saturates at Long.MAX_VALUE instead of wrapping to a negative number.
            long revision = channel.informationRevision() == Long.MAX_VALUE
                    ? Long.MAX_VALUE : channel.informationRevision() + 1L;
            BridgeChannel replacement = channel.toBuilder()
                    .informationValue(value)
                    .informationRevision(revision)
                    .build();
            // The write claim comes before the state change so a higher-priority writer this tick
            // keeps the value.
            if (!claimInformationWrite(channel.id(), InformationWritePriority.PLAYER)) return false;
            if (state.replace(replacement) != BridgeState.MutationResult.OK) return false;
            if (logisticsDispatches == null) logisticsDispatches = new HashMap<>();
            LogisticsDispatch dispatch = new LogisticsDispatch(now, revision, value,
                    replacement.outputRuleRevision(), rule);
            logisticsDispatches.put(channel.id(), dispatch);
            // From here on the value is stored; the catch below must not roll it back.
            committed = true;
            rememberAdaptiveTextItem(channel.id(), index);
            noteLocalInformationWrite(channel.id());
            // Without a rule the pulse starts now; with one, the rule output will start it once
            // the scheduler runs.
            if (rule == null) {
                if (!startLogisticsPulse(replacement, dispatch, value, revision, now)) {
                    // If the pulse cannot start, the dispatch is finished at once so the written
                    // value is cleared.
                    finishLogisticsDispatch(channel.id(), dispatch, now);
                }
            } else {
                detectStructuredSourceChanges();
                enqueueStructuredRule(channel.id());
                StructuredRuleScheduler.enqueue((ServerLevel) level, this);
            }
            refreshTransmitters();
            changedAndSync();
            return true;
        } catch (IllegalArgumentException | IllegalStateException ignored) {
            if (!committed) {
                // Nothing was written yet: drop the screen-logistics lease.
                runtime.clear(SourceKind.ADAPTER, "screen-logistics");
                return committed;
            }
            // The value is already stored; make sure its payload is resent and saved.
            dirtyWirelessPayloads.add(channel.id());
            setChanged();
            return committed;
        } finally {
            // Do not keep empty lease holders around.
            if (runtime.size(now) == 0) leases.remove(channel.id(), runtime);
        }
    }

    private boolean tickLogisticsDispatches(long now) {
        if (logisticsDispatches == null) return false;
        boolean changed = false;
        for (Iterator<Map.Entry<UUID, LogisticsDispatch>> iterator = logisticsDispatches.entrySet().iterator();
             iterator.hasNext(); ) {
            Map.Entry<UUID, LogisticsDispatch> entry = iterator.next();
            UUID id = entry.getKey();
            LogisticsDispatch dispatch = entry.getValue();
            // A finished dispatch stays until the cooldown time passes and the channel is gone,
            // holds a new value, is continuous, or shows zero outbound strength.
            if (dispatch.resetAt != Long.MIN_VALUE) {
                BridgeChannel resumed = state.find(id).orElse(null);
                if (now > dispatch.resetAt && (resumed == null || resumed.hasInformationValue()
                        || resumed.continuousActivation()
                        || localOutboundStrength(resumed, now) == 0)) {
                    iterator.remove();
                    dirtyWirelessPayloads.add(id);
                    changed = true;
                }
                continue;
            }
            BridgeChannel channel = state.find(id).orElse(null);
            if (dispatch.waiting()) {
                // A waiting dispatch is abandoned when its value or rule changed, after 200 ticks,
                // when output strength is unavailable, or when its rule runtime was replaced or
                // blocked.
                if (!logisticsRequestStillCurrent(channel, dispatch)
                        || now - dispatch.sentAt >= 200L
                        || outputStrengthUnavailable(id)
                        || (dispatch.rule != null
                        && (!structuredRuntimeConfigEnabled || structuredRules == null
                        || structuredRules.get(id) != dispatch.rule
                        || dispatch.rule.staticBlocked || dispatch.rule.guard.latched()))) {
                    finishLogisticsDispatch(id, dispatch, now);
                    changed = true;
                    continue;
                }
                if (dispatch.payload != null && outputStrengthReady(id)) {
                    if (!startLogisticsPulse(channel, dispatch, dispatch.output, dispatch.payload.revision(), now)) {
                        finishLogisticsDispatch(id, dispatch, now);
                    }
                    changed = true;
                }
                continue;
            }
            if (channel != null && dispatchSupportsPulse(channel, dispatch)
                    && now - dispatch.pulseStartedAt < 20L) continue;
            finishLogisticsDispatch(id, dispatch, now);
            changed = true;
        }
        if (logisticsDispatches.isEmpty()) logisticsDispatches = null;
        return changed;
    }

    private boolean logisticsResetting(UUID channelId) {
        LogisticsDispatch dispatch = logisticsDispatches == null ? null : logisticsDispatches.get(channelId);
        return dispatch != null && (dispatch.waiting()
                || dispatch.resetAt != Long.MIN_VALUE);
    }

    private static boolean logisticsRequestStillCurrent(BridgeChannel channel, LogisticsDispatch dispatch) {
        return channel != null && dispatchSupportsPulse(channel, dispatch)
                && channel.informationRevision() == dispatch.revision
                && channel.outputRuleRevision() == dispatch.ruleRevision
                && (dispatch.dialogueDispatch
                || (channel.hasInformationValue() && channel.informationValue().equals(dispatch.value)));
    }

    private static boolean dispatchSupportsPulse(BridgeChannel channel, LogisticsDispatch dispatch) {
        return channel != null && dispatch != null && (dispatch.dialogueDispatch
                ? BridgeChannel.isDialogueInteraction(channel.displayAppearance())
                : BridgeChannel.isLogisticsInteraction(channel.displayAppearance()));
    }

    private boolean startLogisticsPulse(BridgeChannel channel, LogisticsDispatch dispatch,
                                        InformationValue output, long outputRevision, long now) {
        // Refuses a dispatch that is already finished or pulsing, and any output that is not
        // non-blank text.
        if (dispatch == null || dispatch.resetAt != Long.MIN_VALUE
                || dispatch.pulseStartedAt != Long.MIN_VALUE
                || !(output instanceof InformationValue.TextValue text)
                || text.value().isBlank()) return false;
        // Dialogue dispatches keep their own payload revision; others use the output revision.
        long envelopeRevision = dispatch.dialogueDispatch ? dispatch.payloadRevision : outputRevision;
        AFNWirelessPayload payload = BridgeWirelessValueCodec.encode(output).map(value -> new AFNWirelessPayload(
                synaxisRuntime.endpointId(), channel.id(), envelopeRevision, value)).orElse(null);
        if (payload == null) return false;
        if (outputStrengthUnavailable(channel.id())) return false;
        // Payload and output are stored before the readiness check so a later tick can start the
        // pulse from them.
        dispatch.output = text;
        dispatch.payload = payload;
        // Keep waiting with the prepared payload until output strength is ready.
        if (!outputStrengthReady(channel.id())) return true;
        ChannelLeases runtime = leases.computeIfAbsent(channel.id(), ignored -> new ChannelLeases());
        try {
            // Strength 15 for 20 ticks under the same lease key the send path cleans up.
            runtime.pulse(SourceKind.ADAPTER, "screen-logistics", 15, now, 20);
        } catch (IllegalArgumentException | IllegalStateException ignored) {
            if (runtime.size(now) == 0) leases.remove(channel.id(), runtime);
            return false;
        }
        dispatch.output = text;
        dispatch.payload = payload;
        dispatch.pulseStartedAt = now;
        dirtyWirelessPayloads.add(channel.id());
        return true;
    }

    private void finishLogisticsDispatch(UUID id, LogisticsDispatch dispatch, long now) {
        // Finishing is idempotent: a dispatch already reset is left alone.
        if (dispatch.resetAt != Long.MIN_VALUE) return;
        ChannelLeases runtime = leases.get(id);
        if (runtime != null) runtime.clear(SourceKind.ADAPTER, "screen-logistics");
        // Only clear the value if it is still the one this dispatch wrote,
        // so a newer writer's value is not clobbered.
        BridgeChannel channel = state.find(id).orElse(null);
        if (!dispatch.dialogueDispatch && channel != null
                && channel.informationRevision() == dispatch.revision
                && channel.hasInformationValue() && channel.informationValue().equals(dispatch.value)) {
            state.replace(channel.withoutInformationValue());
            noteLocalInformationWrite(id);
            setChanged();
        }
        // Setting resetAt starts the cooldown that logisticsSendReady checks and marks the
        // dispatch for removal in tickLogisticsDispatches.
        dispatch.resetAt = now;
        dirtyWirelessPayloads.add(id);
    }

}
