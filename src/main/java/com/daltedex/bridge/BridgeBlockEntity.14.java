package com.daltedex.bridge;

import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeMapPoint;
import com.daltedex.bridge.model.BridgeScreenPlacement;
import com.daltedex.bridge.model.BridgeState;
import com.daltedex.bridge.model.ChannelLeases;
import com.daltedex.bridge.model.InformationValue;
import com.daltedex.bridge.model.SourceKind;
import com.daltedex.bridge.synaxis.BridgeSynaxisRuntime;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.security.AuthBoardSecurityAccess;
import com.daltedex.security.AuthBoardVisualAccess;
import com.daltedex.structured.CompiledRule;
import com.daltedex.structured.StructuredDiagnostic;
import com.daltedex.structured.StructuredOscillationGuard;
import com.daltedex.structured.StructuredProjection;
import com.daltedex.structured.StructuredResolution;
import com.daltedex.structured.StructuredRuleWork;
import com.daltedex.structured.StructuredRulesConfig;
import com.daltedex.structured.StructuredValueCodec;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BridgeBlockEntity extends BlockEntity implements AuthBoardVisualAccess, AuthBoardSecurityAccess,
        BridgeComputerAccess, AFNRemoteWakeService.RemoteWakeTarget, StructuredRuleWork {
    private BridgeState state = new BridgeState();
    private final Map<UUID, ChannelLeases> leases = new HashMap<>();
    private Map<UUID, MapViewportCenter> mapViewportCenters;
    private Map<UUID, WorldMapPanSession> mapPanSessions;
    private Map<UUID, BridgeMapPoint> mapDeviceSamples;
    private Map<UUID, LogisticsDispatch> logisticsDispatches;
    private Map<UUID, ScreenEditActivation> screenEditActivations;
    private final Set<UUID> dirtyWirelessPayloads = new HashSet<>();
    private Map<UUID, BridgeRuleRuntime> structuredRules;
    private Map<UUID, List<UUID>> structuredDependents;
    private Map<UUID, StructuredValueCodec.LazyView> structuredViewCache;
    private ArrayDeque<UUID> structuredDirtyQueue;
    private Set<UUID> structuredDirtyMembership;
    private Map<UUID, BridgeRuleRuntime> activationConditions;
    private ArrayDeque<UUID> conditionDirtyQueue;
    private Set<UUID> conditionDirtyMembership;
    private boolean conditionQueueTurn;
    private Map<UUID, BridgeRuleRuntime> outputStrengthRules;
    private ArrayDeque<UUID> outputStrengthDirtyQueue;
    private Set<UUID> outputStrengthDirtyMembership;
    private boolean outputStrengthQueueTurn;
    private Map<UUID, String> structuredOscillationLatches;
    private final int[] lastSidePower = new int[Direction.values().length];
    private final BridgeSynaxisRuntime synaxisRuntime = new BridgeSynaxisRuntime();
    private final Map<UUID, InformationWriteStamp> informationWriteStamps = new HashMap<>();
    private BigTouchPending bigTouchPending;
    private List<BridgeScreenPlacement> screenPlacements = List.of();
    private boolean adaptiveRuntimeReady;

    @Override
    public StructuredRuleWork.Batch afn$evaluateStructuredRules(int maxRules, int maxNodeVisits) {
        if (!afn$isStructuredRuleWorkValid() || structuredDirtyQueue == null) return StructuredRuleWork.Batch.EMPTY;
        int rules = 0;
        int visits = 0;
        boolean outputChanged = false;
        boolean logisticsChanged = false;
        boolean screenEditChanged = false;
        boolean syntaxVisualChanged = false;
        int perRuleMaximum = StructuredRulesConfig.maxNodeVisitsPerRule();
        detectStructuredStrengthChanges(gameTime());
        if (logisticsDispatches != null || screenEditActivations != null
                || conditionDirtyQueue != null && !conditionDirtyQueue.isEmpty()
                || outputStrengthDirtyQueue != null && !outputStrengthDirtyQueue.isEmpty()) {
            detectStructuredSourceChanges();
        }
        // Reserve part of the rule budget for output strength rules; with a budget of one, alternate turns.
        boolean strengthPending = outputStrengthDirtyQueue != null && !outputStrengthDirtyQueue.isEmpty();
        int strengthReservation = 0;
        if (strengthPending) {
            // With a budget above one, strength rules get a third of it but at least one, e.g.
            // maxRules 7 reserves 2; with a budget of one they get it on every other call only,
            // and the turn flips each time strength work is pending.
            strengthReservation = maxRules > 1 ? Math.max(1, maxRules / 3) : (outputStrengthQueueTurn ? 1 : 0);
            outputStrengthQueueTurn = !outputStrengthQueueTurn;
        }
        int projectionBudget = maxRules - strengthReservation;
        int outputRuleBudget = projectionBudget;
        // Share the remaining budget with pending activation conditions in the same way.
        if (conditionDirtyQueue != null && !conditionDirtyQueue.isEmpty()) {
            if (projectionBudget > 1) {
                // Conditions take half of what remains, at least one, e.g. projection budget 5
                // leaves 3 for output rules; with a budget of one or zero, output rules are
                // skipped on alternate calls instead.
                outputRuleBudget -= Math.max(1, projectionBudget / 2);
            } else if (conditionQueueTurn) {
                outputRuleBudget = 0;
            }
            conditionQueueTurn = !conditionQueueTurn;
        }
        while (rules < outputRuleBudget && !structuredDirtyQueue.isEmpty()
                && maxNodeVisits - visits >= perRuleMaximum) {
            UUID id = structuredDirtyQueue.removeFirst();
            structuredDirtyMembership.remove(id);
            BridgeRuleRuntime runtime = structuredRules.get(id);
            // Rules with a static block or a latched oscillation guard are dropped from the queue
            // without counting against the budget; they are not re-queued here.
            if (runtime == null || runtime.staticBlocked || runtime.guard.latched()) continue;
            LogisticsDispatch dispatch = logisticsDispatches == null ? null : logisticsDispatches.get(id);
            ScreenEditActivation screenEdit = screenEditActivations == null ? null : screenEditActivations.get(id);
            // A dispatch or screen edit still waiting for its pulse defers evaluation while its
            // dependencies are pending; the deferral counts as a rule so a stalled rule cannot
            // hold the batch forever.
            if ((dispatch != null && dispatch.waiting() || screenEdit != null && screenEdit.waiting())
                    && logisticsDependenciesPending(runtime)) {
                enqueueStructuredRule(id);
                rules++;
                continue;
            }
            CompiledRule.Evaluation evaluation = runtime.compiled.evaluateMeasured(structuredProvider(runtime));
            rules++;
            visits += evaluation.nodeVisits();
            StructuredProjection.InformationResult projected = StructuredProjection.toInformation(
                    evaluation.resolution(), runtime.limits);
            InformationValue proposed = projected.value().orElse(null);
            StructuredDiagnostic diagnostic = projected.diagnostic();
            String detail = projected.detail();
            // A successful resolution with no diagnostic that projects to no value means the
            // output is cleared rather than kept at the previous value.
            if (evaluation.resolution().state() == StructuredResolution.State.VALUE
                    && diagnostic == StructuredDiagnostic.NONE && projected.value().isEmpty()) {
                proposed = null;
            }
            boolean proposedSemanticChange = !Objects.equals(runtime.result, proposed);
            // Only a change from one present value to another present value counts toward
            // oscillation; appearing or clearing does not feed the guard.
            boolean guardSemanticChange = proposedSemanticChange && proposed != null && runtime.result != null;
            StructuredOscillationGuard.Observation observation = runtime.guard.observe(gameTime(),
                    guardSemanticChange, runtime.configFingerprint, StructuredRulesConfig.oscillationPolicy());
            // Once the guard latches the output is cleared and the latch fingerprint is remembered
            // per rule so later evaluations stay suppressed.
            InformationValue next = observation.latched() ? null : proposed;
            if (observation.latched()) {
                diagnostic = StructuredDiagnostic.OSCILLATION_GUARD;
                detail = "derived output changed too frequently";
                if (structuredOscillationLatches == null) structuredOscillationLatches = new HashMap<>();
                structuredOscillationLatches.put(id, runtime.guard.latchedFingerprint());
            }
            logisticsChanged |= completeLogisticsDerivedEvaluation(id, runtime, next, diagnostic);
            screenEditChanged |= completeScreenEditDerivedEvaluation(id, runtime, diagnostic);
            // Diagnostic or detail changes alone are persisted without bumping the revision or
            // waking dependents, since no consumer of the value is affected.
            boolean changed = !Objects.equals(runtime.result, next) || runtime.diagnostic != diagnostic
                    || !runtime.detail.equals(detail);
            if (!changed) continue;
            boolean semanticChanged = !Objects.equals(runtime.result, next);
            runtime.result = next;
            runtime.diagnostic = diagnostic;
            runtime.detail = detail;
            // A value change advances the revision, invalidates the cached view, marks the
            // wireless payload dirty and re-queues every dependent so derived chains converge over
            // later batches.
            if (semanticChanged) {
                runtime.advanceRevision();
                rememberStructuredRevision(id, runtime.resultRevision);
                outputChanged = true;
                BridgeChannel display = state.find(id).orElse(null);
                // A visual resync is only needed when this channel is actually on screen: any
                // placement on an adaptive bridge, otherwise the selected display channel.
                if (state.screenEnabled() && display != null && display.displayEnabled()
                        && display.displayOutputSyntax() && (isAdaptiveBridge()
                        ? screenPlacements.stream().anyMatch(placement -> placement.channelId().equals(id))
                        : state.selectedDisplayChannel().map(selected -> selected.id().equals(id)).orElse(false))) {
                    syntaxVisualChanged = true;
                }
                dirtyWirelessPayloads.add(id);
                structuredViewCache.remove(id);
                noteConditionSourceChange(id, false);
                for (UUID dependent : structuredDependents.getOrDefault(id, List.of())) {
                    enqueueStructuredRule(dependent);
                }
            }
            if (!semanticChanged) setChanged();
        }
        boolean conditionChanged = false;
        if (conditionDirtyQueue != null) {
            // Attempts are capped at the starting queue size so conditions re-queued for pending
            // dependencies are not retried within the same batch, which would spin without
            // progress.
            int attempts = conditionDirtyQueue.size();
            while (attempts-- > 0 && rules < projectionBudget && !conditionDirtyQueue.isEmpty()
                    && maxNodeVisits - visits >= perRuleMaximum) {
                UUID id = conditionDirtyQueue.removeFirst();
                conditionDirtyMembership.remove(id);
                BridgeRuleRuntime condition = activationConditions.get(id);
                if (condition == null || condition.staticBlocked) continue;
                if (conditionDependenciesPending(condition)) {
                    enqueueCondition(id);
                    rules++;
                    continue;
                }
                CompiledRule.Evaluation evaluation = condition.compiled.evaluateMeasured(structuredProvider(condition));
                rules++;
                visits += evaluation.nodeVisits();
                conditionChanged |= applyConditionEvaluation(id, evaluation.resolution());
            }
        }
        boolean strengthChanged = false;
        if (outputStrengthDirtyQueue != null) {
            int attempts = outputStrengthDirtyQueue.size();
            // The strength loop runs against the full maxRules, so it also consumes any budget the
            // output and condition loops left unused.
            while (attempts-- > 0 && rules < maxRules && !outputStrengthDirtyQueue.isEmpty()
                    && maxNodeVisits - visits >= perRuleMaximum) {
                UUID id = outputStrengthDirtyQueue.removeFirst();
                outputStrengthDirtyMembership.remove(id);
                BridgeRuleRuntime runtime = outputStrengthRules.get(id);
                if (runtime == null || runtime.staticBlocked) continue;
                if (conditionDependenciesPending(runtime)) {
                    enqueueOutputStrength(id);
                    rules++;
                    continue;
                }
                CompiledRule.Evaluation evaluation = runtime.compiled.evaluateMeasured(structuredProvider(runtime));
                rules++;
                visits += evaluation.nodeVisits();
                strengthChanged |= applyOutputStrengthEvaluation(id, evaluation.resolution());
            }
        }
        if (outputChanged || logisticsChanged || screenEditChanged || conditionChanged || strengthChanged) {
            setChanged();
            refreshTransmitters();
        }
        if (syntaxVisualChanged || screenEditChanged || conditionChanged || strengthChanged) syncPublicVisual();
        // Conditions and strengths feed output strength, so strength changes are re-detected
        // immediately instead of waiting for the next tick.
        if (conditionChanged || strengthChanged) detectStructuredStrengthChanges(gameTime());
        return new StructuredRuleWork.Batch(rules, visits, hasPendingStructuredWork());
    }

    /**
     * Runs every server tick; only the controller of an adaptive bridge group does work, and only
     * once its runtime is ready.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, BridgeBlockEntity bridge) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        if (bridge.isAdaptiveBridge()
                && (!bridge.adaptiveRuntimeReady || bridge.controllerBridge() != bridge)) return;
        bridge.retryDeferredRemoteSync(serverLevel);
        long now = serverLevel.getGameTime();
        // Expired pan sessions are swept once per 20 ticks, and the map is dropped when empty so
        // an idle bridge holds no allocation.
        if (bridge.mapPanSessions != null && now % 20L == 0L) {
            bridge.mapPanSessions.entrySet().removeIf(entry -> entry.getValue().expiresAt() <= now);
            if (bridge.mapPanSessions.isEmpty()) bridge.mapPanSessions = null;
        }
        // Write stamps only live for the tick they were taken in; anything from an earlier tick is
        // discarded.
        bridge.informationWriteStamps.entrySet().removeIf(entry -> entry.getValue().tick() != now);
        boolean transmittersChanged = bridge.maintainStructuredRuntimeConfiguration();
        transmittersChanged |= bridge.tickLogisticsDispatches(now);
        transmittersChanged |= bridge.tickScreenEditActivations(now);
        transmittersChanged |= bridge.synaxisRuntime.tick(bridge, now);
        boolean visualChanged = transmittersChanged;
        boolean timedActivationChanged = bridge.tickTimedActivations(now);
        transmittersChanged |= timedActivationChanged;
        visualChanged |= timedActivationChanged;
        visualChanged |= bridge.mergeWirelessReceptions(now);
        bridge.detectStructuredSourceChanges();
        if (!bridge.dirtyWirelessPayloads.isEmpty()) transmittersChanged = true;
        bridge.expireTemporaryTransmitters(now);
        // The position hash spreads the once-per-20-ticks map span work across bridges so they do
        // not all run on the same tick; masking to 31 bits keeps the sum non-negative.
        if (Math.floorMod(now + (pos.asLong() & 0x7fff_ffffL), 20L) == 0L) {
            visualChanged |= bridge.expandDisplayedMapSpan(now);
        }
        boolean bigTouchChanged = false;
        if (bridge.bigTouchPending != null && bridge.currentBigTouchPending(now) == null) {
            bridge.bigTouchPending = null;
            bigTouchChanged = true;
        }
        visualChanged |= bridge.applyDeferredMapReceptionFit();
        for (var entry : bridge.leases.entrySet()) {
            // Strength is compared one tick before and after expiry so a lease lapsing this tick
            // is seen as a change, which drives both a transmitter refresh and a visual resync.
            int before = entry.getValue().maxStrength(Math.max(0, now - 1));
            int expired = entry.getValue().expire(now);
            int after = entry.getValue().maxStrength(now);
            if (before != after) { transmittersChanged = true; visualChanged = true; }
            if (expired > 0) bridge.publishChannelTimeout(entry.getKey(), after);
        }
        // Channels left with no live leases are removed so the lease map does not grow with stale
        // entries.
        bridge.leases.entrySet().removeIf(entry -> entry.getValue().size(now) == 0);
        if (bridge.pollRedstoneInputs(serverLevel)) { transmittersChanged = true; visualChanged = true; }
        bridge.detectStructuredStrengthChanges(now);
        if (transmittersChanged) bridge.refreshTransmitters();
        if (visualChanged || bigTouchChanged) bridge.syncPublicVisual();
        bridge.publishComputerEvents(now);
    }

    /**
     * Keeps the displayed map following the device; returns true if any channel's map state was
     * changed. Samples for channels no longer displayed are pruned.
     */
    private boolean expandDisplayedMapSpan(long now) {
        if (!screenEnabled()) {
            mapDeviceSamples = null;
            return false;
        }
        if (isAdaptiveBridge()) {
            if (mapDeviceSamples != null) {
                mapDeviceSamples.keySet().removeIf(id -> screenPlacements.stream()
                        .noneMatch(placement -> placement.channelId().equals(id)));
            }
            boolean changed = false;
            BridgeMapPoint device = null;
            for (var placement : screenPlacements) {
                BridgeChannel channel = state.find(placement.channelId()).orElse(null);
                if (channel == null || !BridgeChannel.isMapInteraction(channel.interactionMode())) {
                    if (mapDeviceSamples != null) mapDeviceSamples.remove(placement.channelId());
                    continue;
                }
                changed |= initializeDisplayedMapSpan(channel);
                if (device == null) device = mapDevicePoint();
                channel = state.find(channel.id()).orElse(channel);
                changed |= fitDisplayedMapAfterMovement(channel, device, now);
            }
            if (mapDeviceSamples != null && mapDeviceSamples.isEmpty()) mapDeviceSamples = null;
            return changed;
        }
        BridgeChannel channel = bigTouchPending == null
                ? state.selectedDisplayChannel().orElse(null)
                : state.find(bigTouchPending.channelId()).orElse(null);
        if (channel == null || !BridgeChannel.isMapInteraction(channel.interactionMode())) {
            mapDeviceSamples = null;
            return false;
        }
        if (mapDeviceSamples != null) {
            UUID displayedId = channel.id();
            mapDeviceSamples.keySet().removeIf(id -> !id.equals(displayedId));
        }
        boolean changed = initializeDisplayedMapSpan(channel);
        channel = state.find(channel.id()).orElse(channel);
        changed |= fitDisplayedMapAfterMovement(channel, mapDevicePoint(), now);
        return changed;
    }

    /**
     * The first sample, or an unmoved device, only records the position; a refit happens only on
     * real movement and is skipped while the user is panning that channel, leaving the old sample
     * in place so the move is handled after the pan ends.
     */
    private boolean fitDisplayedMapAfterMovement(BridgeChannel channel, BridgeMapPoint device, long now) {
        if (mapDeviceSamples == null) mapDeviceSamples = new HashMap<>();
        BridgeMapPoint previous = mapDeviceSamples.get(channel.id());
        if (previous == null || (previous.x() == device.x() && previous.z() == device.z())) {
            mapDeviceSamples.put(channel.id(), device);
            return false;
        }
        if (hasActiveMapPan(channel.id(), now)) return false;
        mapDeviceSamples.put(channel.id(), device);
        return fitMapAfterExternalChange(channel, device) != channel;
    }

    private boolean hasActiveMapPan(UUID channelId, long now) {
        if (mapPanSessions == null) return false;
        for (WorldMapPanSession session : mapPanSessions.values()) {
            if (session.expiresAt() > now && session.channelId().equals(channelId)) return true;
        }
        return false;
    }

    /**
     * Returns true when the span was initialized or the viewport center is still missing; a
     * rejected state replacement reports no change.
     */
    private boolean initializeDisplayedMapSpan(BridgeChannel channel) {
        if (channel == null || !BridgeChannel.isMapInteraction(channel.interactionMode())) return false;
        boolean missingCenter = mapViewportCenters == null || !mapViewportCenters.containsKey(channel.id());
        BridgeChannel replacement = withInitializedMapSpan(channel);
        if (replacement == channel && !missingCenter) return false;
        if (replacement != channel && state.replace(replacement) != BridgeState.MutationResult.OK) return false;
        setChanged();
        return true;
    }

    /**
     * Redstone leases are rebuilt only for sides whose power changed since the last poll; without
     * any bindings all redstone leases and remembered powers are cleared.
     */
    private boolean pollRedstoneInputs(ServerLevel level) {
        boolean changed = false;
        if (!state.hasRedstoneBindings()) {
            Arrays.fill(lastSidePower, 0);
            for (ChannelLeases runtime : leases.values()) {
                if (runtime.clearKind(SourceKind.REDSTONE) > 0) changed = true;
            }
            return changed;
        }
        List<BridgeChannel> channels = null;
        Direction bridgeFront = bridgeFront();
        for (Direction side : Direction.values()) {
            int power = sampleRedstonePower(level, side);
            int index = side.ordinal();
            if (power == lastSidePower[index]) continue;
            lastSidePower[index] = power;
            if (channels == null) channels = state.channels();
            // Each side is its own lease source, so clearing and re-setting one side leaves leases
            // from other sides intact.
            String source = "side:" + side.getSerializedName();
            for (BridgeChannel channel : channels) {
                ChannelLeases runtime = leases.get(channel.id());
                if (runtime != null && runtime.clear(SourceKind.REDSTONE, source)) changed = true;
                // A zero power only clears the side's lease; a new lease is set only for channels
                // whose bindings match this side and power.
                if (power <= 0 || !matchesRedstoneInput(channel.redstoneBindings(), side, power, bridgeFront)) {
                    continue;
                }
                RuntimeLeaseSetResult leaseResult = trySetRuntimeLease(
                        channel.id(), SourceKind.REDSTONE, source, power, level.getGameTime());
                if (leaseResult.changed()) noteExplicitLocalActivation(channel.id());
                if (leaseResult.changed()) changed = true;
            }
        }
        leases.entrySet().removeIf(entry -> entry.getValue().size(level.getGameTime()) == 0);
        return changed;
    }

    private record WorldMapPanSession(long gestureId, UUID channelId, MapPanCanvas canvas,
            BridgeMapGeometry.Viewport base, double baseSpan, double hitX, double hitY, int sequence, double totalU,
            double totalV, long expiresAt) {}

    private static final class ScreenEditActivation {
        private final long informationRevision;
        private final boolean valuePresent;
        private final InformationValue value;
        private final long ruleRevision;
        private final BridgeRuleRuntime rule;
        private final long requestedAt;
        private boolean outputReady;
        private long pulseStartedAt = Long.MIN_VALUE;
        private boolean remotePublished;

        private ScreenEditActivation(BridgeChannel channel, BridgeRuleRuntime rule, long requestedAt) {
            informationRevision = channel.informationRevision();
            valuePresent = channel.hasInformationValue();
            value = channel.informationValue();
            ruleRevision = channel.outputRuleRevision();
            this.rule = rule;
            this.requestedAt = requestedAt;
            outputReady = rule == null;
        }

        /**
         * The activation is waiting until its pulse start is recorded; Long.MIN_VALUE marks not
         * started.
         */
        private boolean waiting() {
            return pulseStartedAt == Long.MIN_VALUE;
        }
    }

    private record RuntimeLeaseSetResult(boolean accepted, boolean changed) {
        private static final RuntimeLeaseSetResult ACCEPTED_UNCHANGED = new RuntimeLeaseSetResult(true, false);
        private static final RuntimeLeaseSetResult REJECTED = new RuntimeLeaseSetResult(false, false);
    }

}
