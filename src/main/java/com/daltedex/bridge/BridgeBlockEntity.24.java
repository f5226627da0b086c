package com.daltedex.bridge;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeMapFavorite;
import com.daltedex.bridge.model.BridgeState;
import com.daltedex.bridge.model.BridgeValueKind;
import com.daltedex.bridge.model.ChannelLeases;
import com.daltedex.bridge.model.InformationValue;
import com.daltedex.bridge.model.SourceKind;
import com.daltedex.bridge.model.UnifiedChannelValueInput;
import com.daltedex.network.AFNWirelessPayload;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.security.AuthBoardSecurityAccess;
import com.daltedex.security.AuthBoardVisualAccess;
import com.daltedex.structured.StructuredDiagnostic;
import com.daltedex.structured.StructuredRuleScheduler;
import com.daltedex.structured.StructuredRuleWork;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BridgeBlockEntity extends BlockEntity implements AuthBoardVisualAccess, AuthBoardSecurityAccess, BridgeComputerAccess, AFNRemoteWakeService.RemoteWakeTarget, StructuredRuleWork {
    private BridgeState state = new BridgeState();
    private final Map<UUID, ChannelLeases> leases = new HashMap<>();
    private Map<UUID, ScreenEditActivation> screenEditActivations;
    private final Map<UUID, WirelessChannelRuntime> wirelessRuntime = new HashMap<>();
    private final Set<UUID> dirtyWirelessPayloads = new HashSet<>();
    private Map<UUID, BridgeRuleRuntime> structuredRules;
    private boolean structuredRuntimeConfigEnabled;

    private record DraftValidation(boolean valid, BridgeState state, String error) {
        static DraftValidation valid(BridgeState state) { return new DraftValidation(true, state, ""); }
        static DraftValidation error(String error) { return new DraftValidation(false, null, error); }
    }

    private static final class DraftValueConflictException extends RuntimeException {
    }

    private record BigTouchPending(
        UUID playerId,
        UUID channelId,
        long configurationRevision,
        long informationRevision,
        BridgeValueKind kind,
        boolean valuePresent,
        InformationValue value,
        int mapZoom,
        int mapRotation,
        double mapWorldSpan,
        List<BridgeMapFavorite> mapFavoriteEntries,
        long expiresAt,
        double touchU,
        double touchV,
        int presetIndex,
        boolean logisticsDispatch
    ) {
        BigTouchPending {
            // A present draft needs a value; an absent one is normalised to a null value and kind
            // NONE, so equality checks see one form.
            if (valuePresent && value == null) {
                throw new IllegalArgumentException("Present big-screen draft needs a value");
            }
            if (!valuePresent) {
                value = null;
                kind = BridgeValueKind.NONE;
            }
            mapRotation = BridgeChannel.clampMapRotation(mapRotation);
            mapWorldSpan = BridgeChannel.clampMapWorldSpan(mapWorldSpan);
            // The favorites list is copied so later changes to the caller's list cannot alter the
            // draft; null becomes an empty list.
            mapFavoriteEntries = List.copyOf(mapFavoriteEntries == null ? List.of() : mapFavoriteEntries);
            // Touch coordinates are kept in 0..1, and NaN or infinite input falls back to the
            // centre 0.5, e.g. 1.7 becomes 1.0.
            touchU = Mth.clamp(Double.isFinite(touchU) ? touchU : 0.5D, 0.0D, 1.0D);
            touchV = Mth.clamp(Double.isFinite(touchV) ? touchV : 0.5D, 0.0D, 1.0D);
        }

        BigTouchPending(UUID playerId, UUID channelId, long configurationRevision,
                        long informationRevision, BridgeValueKind kind, boolean valuePresent,
                        InformationValue value, int mapZoom, int mapRotation, double mapWorldSpan,
                        List<BridgeMapFavorite> mapFavoriteEntries, long expiresAt,
                        double touchU, double touchV, int presetIndex) {
            this(playerId, channelId, configurationRevision, informationRevision, kind, valuePresent,
                value, mapZoom, mapRotation, mapWorldSpan, mapFavoriteEntries, expiresAt, touchU, touchV,
                presetIndex, false);
        }

        BigTouchPending withValue(InformationValue replacement, long expiry) {
            return new BigTouchPending(playerId, channelId, configurationRevision, informationRevision,
                directKind(replacement), true, replacement, mapZoom, mapRotation, mapWorldSpan,
                mapFavoriteEntries, expiry, touchU, touchV, presetIndex);
        }

        BigTouchPending withPreset(UnifiedChannelValueInput.Parsed replacement, int index,
                                   long expiry) {
            return new BigTouchPending(playerId, channelId, configurationRevision, informationRevision,
                directKind(replacement.value()), replacement.present(), replacement.value(),
                mapZoom, mapRotation, mapWorldSpan, mapFavoriteEntries, expiry, touchU, touchV, index);
        }

        BigTouchPending withLogisticsDispatch(InformationValue.TextValue text, int index,
                                              long expiry) {
            return withExplicitDispatch(text, index, expiry);
        }

        BigTouchPending withExplicitDispatch(InformationValue.TextValue text, int index,
                                             long expiry) {
            return new BigTouchPending(playerId, channelId, configurationRevision, informationRevision,
                BridgeValueKind.TEXT, true, text, mapZoom, mapRotation, mapWorldSpan, mapFavoriteEntries,
                expiry, touchU, touchV, index, true);
        }

        BigTouchPending withMapZoom(int replacement, long expiry) {
            return new BigTouchPending(playerId, channelId, configurationRevision, informationRevision,
                kind, valuePresent, value, replacement, mapRotation, mapWorldSpan, mapFavoriteEntries,
                expiry, touchU, touchV, presetIndex);
        }

        BigTouchPending withMapRotation(int replacement, long expiry) {
            return new BigTouchPending(playerId, channelId, configurationRevision, informationRevision,
                kind, valuePresent, value, mapZoom, replacement, mapWorldSpan, mapFavoriteEntries,
                expiry, touchU, touchV, presetIndex);
        }

        BigTouchPending withMapWorldSpan(double replacement, long expiry) {
            return new BigTouchPending(playerId, channelId, configurationRevision, informationRevision,
                kind, valuePresent, value, mapZoom, mapRotation, replacement, mapFavoriteEntries,
                expiry, touchU, touchV, presetIndex);
        }

        BigTouchPending withFavorites(List<BridgeMapFavorite> replacement, long expiry) {
            return new BigTouchPending(playerId, channelId, configurationRevision, informationRevision,
                kind, valuePresent, value, mapZoom, mapRotation, mapWorldSpan, replacement,
                expiry, touchU, touchV, presetIndex);
        }

        /**
         * Unlike the other withers, a touch update keeps the logistics dispatch flag; the others
         * go through the 15-argument constructor, which resets it to false.
         */
        BigTouchPending withTouch(double replacementU, double replacementV, long expiry) {
            return new BigTouchPending(playerId, channelId, configurationRevision, informationRevision,
                kind, valuePresent, value, mapZoom, mapRotation, mapWorldSpan, mapFavoriteEntries,
                expiry, replacementU, replacementV, presetIndex, logisticsDispatch);
        }

        /**
         * Compares only the edited fields; player, revisions, kind and expiry are ignored, so a
         * refreshed expiry alone is not treated as a new edit.
         */
        boolean sameEdits(BigTouchPending other) {
            return other != null
                && channelId.equals(other.channelId)
                && valuePresent == other.valuePresent
                && Objects.equals(value, other.value)
                && mapZoom == other.mapZoom
                && mapRotation == other.mapRotation
                && Double.compare(mapWorldSpan, other.mapWorldSpan) == 0
                && mapFavoriteEntries.equals(other.mapFavoriteEntries)
                && Double.compare(touchU, other.touchU) == 0
                && Double.compare(touchV, other.touchV) == 0
                && presetIndex == other.presetIndex
                && logisticsDispatch == other.logisticsDispatch;
        }
    }

    private enum InformationWritePriority {
        WIRELESS,
        SYNAXIS,
        COMPUTER,
        PLAYER
    }

    private record InformationWriteStamp(long tick, InformationWritePriority priority) {
    }

    private void noteScreenInformationWrite(UUID channelId) {
        noteLocalInformationWrite(channelId);
        // A screen edit always records a local information write; the pulse logic below runs only
        // for channels that opt in with activateOnScreenEdit.
        BridgeChannel channel = state.find(channelId).orElse(null);
        if (channel == null || !channel.activateOnScreenEdit()) {
            return;
        }
        long now = gameTime();
        ChannelLeases previousLeases = leases.get(channelId);
        // Whether an earlier screen-edit pulse is still live is captured before clearing, so
        // transmitters are refreshed only when a visible pulse is actually cut short.
        boolean previousPulseActive = previousLeases != null
            && previousLeases.contains(SourceKind.SCREEN_EDIT, "screen-edit", now);
        if (previousLeases != null) {
            previousLeases.clear(SourceKind.SCREEN_EDIT, "screen-edit");
            if (previousLeases.size(now) == 0) {
                // Removes the lease holder only if it is still the same instance and holds no live
                // leases, so an empty ChannelLeases never lingers in the map.
                leases.remove(channelId, previousLeases);
            }
        }
        if (screenEditActivations != null) {
            screenEditActivations.remove(channelId);
            if (screenEditActivations.isEmpty()) {
                screenEditActivations = null;
            }
        }
        if (previousPulseActive) {
            refreshTransmitters();
        }
        BridgeRuleRuntime rule = channel.hasOutputRule() && structuredRules != null
            ? structuredRules.get(channelId) : null;
        // A channel with an output rule gets no activation while the structured runtime is
        // disabled, its rule is missing, statically blocked or latched by its guard; the edit
        // still counts as a local write.
        if (channel.hasOutputRule() && (!structuredRuntimeConfigEnabled || rule == null
            || rule.staticBlocked || rule.guard.latched())) {
            return;
        }
        ScreenEditActivation activation = new ScreenEditActivation(channel, rule, now);
        if (screenEditActivations == null) {
            screenEditActivations = new HashMap<>();
        }
        screenEditActivations.put(channelId, activation);
        // Without a rule the pulse is attempted at once; a false return means it can never start,
        // so the activation is dropped rather than left waiting.
        if (rule == null) {
            if (!startScreenEditPulse(channelId, activation, now)) {
                removeScreenEditActivation(channelId, activation);
            }
            refreshTransmitters();
        } else {
            // With a rule, the pulse waits for the rule evaluation, which
            // completeScreenEditDerivedEvaluation reports back; source changes are detected before
            // queueing so the evaluation sees the new value.
            detectStructuredSourceChanges();
            enqueueStructuredRule(channelId);
            if (level instanceof ServerLevel serverLevel) {
                StructuredRuleScheduler.enqueue(serverLevel, this);
            }
        }
    }

    private boolean startScreenEditPulse(UUID channelId, ScreenEditActivation activation, long now) {
        if (activation == null || !activation.waiting()) {
            return false;
        }
        // Unavailable output strength ends the request (false), while strength that is merely not
        // ready yet keeps it waiting (true) for a later tick.
        if (outputStrengthUnavailable(channelId)) {
            return false;
        }
        if (!outputStrengthReady(channelId)) {
            return true;
        }
        ChannelLeases runtime = leases.computeIfAbsent(channelId, ignored -> new ChannelLeases());
        try {
            // Expired leases are purged first so the new pulse is not refused by stale entries.
            runtime.expire(now);
            // Pulse at full redstone strength 15 for 2 ticks, keyed by the fixed "screen-edit"
            // name so a later edit replaces rather than stacks it.
            runtime.pulse(SourceKind.SCREEN_EDIT, "screen-edit", 15, now, 2);
        } catch (IllegalArgumentException | IllegalStateException rejected) {
            // If ChannelLeases rejects the pulse, a holder created only for this attempt is
            // removed again when it ends up empty.
            if (runtime.size(now) == 0) {
                leases.remove(channelId, runtime);
            }
            return false;
        }
        // Setting pulseStartedAt moves the activation out of the waiting state; its expiry is then
        // pulseStartedAt + 2.
        activation.pulseStartedAt = now;
        // An explicit local activation overrides any blocked or received wireless revision, so the
        // wireless payload is rebuilt.
        noteExplicitLocalActivation(channelId);
        dirtyWirelessPayloads.add(channelId);
        return true;
    }

    private boolean completeScreenEditDerivedEvaluation(UUID id,
                                                        BridgeRuleRuntime rule,
                                                        StructuredDiagnostic diagnostic) {
        ScreenEditActivation activation = screenEditActivations == null ? null
            : screenEditActivations.get(id);
        // Only the activation created for this exact rule instance is completed; a rule replaced
        // since the edit leaves the result ignored.
        if (activation == null || !activation.waiting() || activation.rule != rule) {
            return false;
        }
        BridgeChannel channel = state.find(id).orElse(null);
        long now = gameTime();
        // The request is dropped when the channel value or rule changed since the edit, when 200
        // ticks or more have passed since the request, or when the evaluation reported any
        // diagnostic.
        if (!screenEditRequestStillCurrent(channel, activation)
            || now - activation.requestedAt >= 200L
            || diagnostic != StructuredDiagnostic.NONE) {
            removeScreenEditActivation(id, activation);
            return false;
        }
        // Marks the rule result as received, so a pulse refused only for missing output strength
        // can be retried from tickScreenEditActivations.
        activation.outputReady = true;
        if (!startScreenEditPulse(id, activation, now)) {
            removeScreenEditActivation(id, activation);
            return false;
        }
        return true;
    }

    /**
     * The activation is still valid only while the channel's information revision, value presence,
     * value and output rule revision all equal the snapshot taken at edit time.
     */
    private boolean screenEditRequestStillCurrent(BridgeChannel channel,
                                                  ScreenEditActivation activation) {
        if (channel == null
            || !channel.activateOnScreenEdit()
            || channel.informationRevision() != activation.informationRevision
            || channel.hasInformationValue() != activation.valuePresent
            || (activation.valuePresent && !channel.informationValue().equals(activation.value))
            || channel.outputRuleRevision() != activation.ruleRevision) {
            return false;
        }
        if (!channel.hasOutputRule()) {
            // A channel without an output rule matches only an activation that was created without
            // a rule.
            return activation.rule == null;
        }
        return structuredRuntimeConfigEnabled
            && structuredRules != null
            && structuredRules.get(channel.id()) == activation.rule
            && !activation.rule.staticBlocked
            && !activation.rule.guard.latched();
    }

    private boolean tickScreenEditActivations(long now) {
        if (screenEditActivations == null) {
            return false;
        }
        boolean changed = false;
        Iterator<Map.Entry<UUID, ScreenEditActivation>> iterator =
            screenEditActivations.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ScreenEditActivation> entry = iterator.next();
            ScreenEditActivation activation = entry.getValue();
            BridgeChannel channel = state.find(entry.getKey()).orElse(null);
            // Waiting activations expire on stale state, unavailable strength or the 200-tick
            // timeout; started pulses expire 2 ticks after they began or when the channel is gone
            // or opted out.
            boolean expired = activation.waiting()
                ? !screenEditRequestStillCurrent(channel, activation)
                    || outputStrengthUnavailable(entry.getKey())
                    || now - activation.requestedAt >= 200L
                : now >= saturatedTickAdd(activation.pulseStartedAt, 2L)
                    || channel == null || !channel.activateOnScreenEdit();
            if (!expired) {
                // Non-expired waiting activations retry the pulse each tick once the rule result
                // is in and strength is ready.
                if (activation.waiting() && activation.outputReady
                    && outputStrengthReady(entry.getKey())
                    && startScreenEditPulse(entry.getKey(), activation, now)) {
                    changed = true;
                }
                continue;
            }
            ChannelLeases runtime = leases.get(entry.getKey());
            // A pulse that ran its full 2 ticks ends through its own lease expiry, so no lease is
            // cleared; other endings clear the screen-edit lease and mark the wireless payload
            // dirty.
            boolean naturalExpiry = !activation.waiting()
                && now >= saturatedTickAdd(activation.pulseStartedAt, 2L);
            if (naturalExpiry) {
                changed = true;
            } else if (runtime != null
                && runtime.clear(SourceKind.SCREEN_EDIT, "screen-edit")) {
                dirtyWirelessPayloads.add(entry.getKey());
                changed = true;
            }
            // The iterator's remove is used so the map can be modified while walking it.
            iterator.remove();
        }
        // The map is reset to null when empty; every reader checks for null before use.
        if (screenEditActivations.isEmpty()) {
            screenEditActivations = null;
        }
        return changed;
    }

    private void removeScreenEditActivation(UUID id, ScreenEditActivation activation) {
        if (screenEditActivations == null) {
            return;
        }
        // Two-argument remove drops the entry only if it still maps to this activation, leaving a
        // newer edit's activation in place.
        screenEditActivations.remove(id, activation);
        if (screenEditActivations.isEmpty()) {
            screenEditActivations = null;
        }
    }

    private void clearScreenEditActivations() {
        screenEditActivations = null;
        clearRuntimeSourceKind(SourceKind.SCREEN_EDIT);
    }

    private void noteExplicitLocalActivation(UUID channelId) {
        WirelessChannelRuntime runtime = wirelessRuntime.get(channelId);
        // Nothing to reset when there is no wireless runtime or both revisions already hold the -1
        // sentinel.
        if (runtime == null
            || (runtime.blockedWirelessRevision < 0L
                && runtime.lastReceivedInformationRevision < 0L)) {
            return;
        }
        runtime.blockedWirelessRevision = -1L;
        runtime.lastReceivedInformationRevision = -1L;
        dirtyWirelessPayloads.add(channelId);
    }

    /**
     * Snapshot of the channel at edit time, used to tell whether a delayed pulse still matches the
     * current channel.
     */
    private static final class ScreenEditActivation {
        private final long informationRevision;
        private final boolean valuePresent;
        private final InformationValue value;
        private final long ruleRevision;
        private final BridgeRuleRuntime rule;
        private final long requestedAt;
        private boolean outputReady;
        /**
         * Long.MIN_VALUE marks a pulse that has not started yet.
         */
        private long pulseStartedAt = Long.MIN_VALUE;
        private boolean remotePublished;

        private ScreenEditActivation(BridgeChannel channel, BridgeRuleRuntime rule, long requestedAt) {
            this.informationRevision = channel.informationRevision();
            this.valuePresent = channel.hasInformationValue();
            this.value = channel.informationValue();
            this.ruleRevision = channel.outputRuleRevision();
            this.rule = rule;
            this.requestedAt = requestedAt;
            // Without a rule no evaluation is needed, so the output counts as ready at once.
            this.outputReady = rule == null;
        }

        private boolean waiting() {
            return this.pulseStartedAt == Long.MIN_VALUE;
        }
    }

    private static final class LogisticsDispatch {
        private final long sentAt;
        private final long revision;
        private final InformationValue.TextValue value;
        private final long ruleRevision;
        private final BridgeRuleRuntime rule;
        private long pulseStartedAt = Long.MIN_VALUE;
        private InformationValue.TextValue output;
        private AFNWirelessPayload payload;
        private long resetAt = Long.MIN_VALUE;
        private boolean remotePublished;
        private final boolean dialogueDispatch;
        private final long payloadRevision;

        private LogisticsDispatch(long sentAt, long revision,
                                  InformationValue.TextValue value, long ruleRevision,
                                  BridgeRuleRuntime rule) {
            // A plain dispatch is not a dialogue dispatch and uses its own revision as the payload
            // revision.
            this(sentAt, revision, value, ruleRevision, rule, false, revision);
        }

        private LogisticsDispatch(long sentAt, long revision,
                                  InformationValue.TextValue value, long ruleRevision,
                                  BridgeRuleRuntime rule, boolean dialogueDispatch) {
            this(sentAt, revision, value, ruleRevision, rule, dialogueDispatch, revision);
        }

        private LogisticsDispatch(long sentAt, long revision, InformationValue.TextValue value,
                                  long ruleRevision, BridgeRuleRuntime rule, boolean dialogueDispatch,
                                  long payloadRevision) {
            this.sentAt = sentAt;
            this.revision = revision;
            this.value = value;
            this.ruleRevision = ruleRevision;
            this.rule = rule;
            this.dialogueDispatch = dialogueDispatch;
            this.payloadRevision = payloadRevision;
        }

        private boolean waiting() {
            // A dispatch waits only until either its pulse starts or a reset time is set.
            return this.pulseStartedAt == Long.MIN_VALUE && this.resetAt == Long.MIN_VALUE;
        }
    }

    private record RuntimeLeaseSetResult(boolean accepted, boolean changed) {
        private static final RuntimeLeaseSetResult ACCEPTED_UNCHANGED = new RuntimeLeaseSetResult(true, false);
        private static final RuntimeLeaseSetResult REJECTED = new RuntimeLeaseSetResult(false, false);
    }

    @FunctionalInterface
    private interface ExternalMutation { boolean apply(ChannelLeases leases, BridgeChannel channel); }
}
