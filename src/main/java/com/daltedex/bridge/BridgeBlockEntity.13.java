package com.daltedex.bridge;

import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeState;
import com.daltedex.bridge.model.ChannelLeases;
import com.daltedex.bridge.model.InformationValue;
import com.daltedex.bridge.model.SourceKind;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.security.AuthBoardSecurityAccess;
import com.daltedex.security.AuthBoardVisualAccess;
import com.daltedex.structured.StructuredDiagnostic;
import com.daltedex.structured.StructuredResolution;
import com.daltedex.structured.StructuredRootProvider;
import com.daltedex.structured.StructuredRuleScheduler;
import com.daltedex.structured.StructuredRuleWork;
import com.daltedex.structured.StructuredRulesConfig;
import com.daltedex.structured.StructuredValue;
import com.daltedex.structured.StructuredValueCodec;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BridgeBlockEntity extends BlockEntity implements AuthBoardVisualAccess, AuthBoardSecurityAccess, BridgeComputerAccess, AFNRemoteWakeService.RemoteWakeTarget, StructuredRuleWork {

    private record StrengthRuleTarget(StrengthRuleKind kind, UUID channelId) {
    }

    /** Revision and presence of a source value, used to detect source changes. */
    private record SourceStamp(long revision, boolean present) {
        private static final SourceStamp MISSING = new SourceStamp(0L, false);
    }

    private static final UUID NIL_UUID = new UUID(0L, 0L);
    private BridgeState state = new BridgeState();
    private final Map<UUID, ChannelLeases> leases = new HashMap<>();
    /** Channels whose wireless payload has to be sent again. */
    private final Set<UUID> dirtyWirelessPayloads = new HashSet<>();
    private Map<UUID, BridgeRuleRuntime> structuredRules;
    private Map<UUID, List<UUID>> structuredDependents;
    private Set<UUID> structuredReferencedChannels;
    private Map<UUID, SourceStamp> structuredObservedSources;
    private Map<UUID, StructuredValueCodec.LazyView> structuredViewCache;
    private ArrayDeque<UUID> structuredDirtyQueue;
    private Set<UUID> structuredDirtyMembership;
    private Map<UUID, BridgeRuleRuntime> activationConditions;
    private Map<UUID, List<UUID>> conditionDependents;
    private ArrayDeque<UUID> conditionDirtyQueue;
    private Set<UUID> conditionDirtyMembership;
    private boolean conditionQueueTurn;
    private Map<UUID, BridgeRuleRuntime> outputStrengthRules;
    private Map<UUID, List<UUID>> outputStrengthDependents;
    private ArrayDeque<UUID> outputStrengthDirtyQueue;
    private Set<UUID> outputStrengthDirtyMembership;
    private boolean outputStrengthQueueTurn;
    private Map<UUID, List<StrengthRuleTarget>> structuredStrengthDependents;
    private Map<UUID, Integer> structuredObservedStrengths;
    /** Last committed result revision by rule. */
    private Map<UUID, Long> structuredResultRevisions;
    /** Oscillation latches by rule. */
    private Map<UUID, String> structuredOscillationLatches;
    private boolean structuredRulesConfigured;
    private boolean structuredRuntimeConfigEnabled;
    private long structuredRuntimeConfigRevision = Long.MIN_VALUE;

    private void detectStructuredStrengthChanges(long now) {
        if (structuredStrengthDependents == null) {
            return;
        }
        for (var entry : structuredStrengthDependents.entrySet()) {
            BridgeChannel source = state.find(entry.getKey()).orElse(null);
            // A missing channel is stored as -1, which no real strength equals, so its
            // disappearance and return both count as changes.
            int strength = source == null ? -1 : effectiveStrength(source, now);
            Integer previous = structuredObservedStrengths.put(entry.getKey(), strength);
            // The first observation (no previous entry) always counts as a change, so every
            // dependent is evaluated at least once.
            if (previous != null && previous == strength) {
                continue;
            }
            for (var target : entry.getValue()) {
                switch (target.kind()) {
                    case OUTPUT -> {
                        BridgeRuleRuntime runtime = structuredRules.get(target.channelId());
                        if (runtime != null) {
                            // Activity is noted on the output rule's guard before queueing;
                            // condition and signal strength targets have no such step.
                            runtime.guard.activity(now);
                        }
                        enqueueStructuredRule(target.channelId());
                    }
                    case CONDITION -> enqueueCondition(target.channelId());
                    case SIGNAL_STRENGTH -> enqueueOutputStrength(target.channelId());
                }
            }
        }
        // The scheduler is only asked to run this entity when a queue holds work and only on the
        // server.
        if (hasPendingStructuredWork() && level instanceof ServerLevel serverLevel) {
            StructuredRuleScheduler.enqueue(serverLevel, this);
        }
    }

    private void enqueueCondition(UUID id) {
        // The membership set keeps each id in the queue at most once; a null set means the runtime
        // is not built and the request is dropped.
        if (conditionDirtyMembership != null && conditionDirtyMembership.add(id)) {
            conditionDirtyQueue.addLast(id);
        }
    }

    private void enqueueOutputStrength(UUID id) {
        if (outputStrengthDirtyMembership != null && outputStrengthDirtyMembership.add(id)) {
            outputStrengthDirtyQueue.addLast(id);
            BridgeRuleRuntime runtime = outputStrengthRules.get(id);
            if (runtime != null) {
                // The old strength stays unusable until the rule is evaluated again, which keeps
                // outputStrengthReady false in between.
                runtime.strengthResolved = false;
            }
            dirtyWirelessPayloads.add(id);
        }
    }

    private void noteOutputStrengthSourceChange(UUID sourceId, boolean rawChanged) {
        if (outputStrengthDependents == null) {
            return;
        }
        List<UUID> targets = outputStrengthDependents.get(sourceId);
        if (targets == null) {
            return;
        }
        BridgeChannel source = state.find(sourceId).orElse(null);
        // A raw change on a channel that has its own output rule does not change what other rules
        // read, since they see the rule result; only the channel itself (raw self reference) is
        // requeued then. A non-raw change, a missing source or a plain channel counts as an
        // effective change for every dependent.
        boolean effectiveChanged = !rawChanged || source == null || !source.hasOutputRule();
        if (effectiveChanged && structuredViewCache != null) {
            structuredViewCache.remove(sourceId);
        }
        for (UUID targetId : targets) {
            BridgeRuleRuntime runtime = outputStrengthRules.get(targetId);
            if (runtime == null || runtime.staticBlocked) {
                continue;
            }
            // The self entry only cares about its raw value: its cached raw stamp and view are
            // dropped so the next evaluation rebuilds them, and effective-only changes are skipped
            // for it.
            if (targetId.equals(sourceId)) {
                if (!rawChanged) {
                    continue;
                }
                runtime.rawSourceStamp = null;
                runtime.rawSourceView = null;
            } else if (!effectiveChanged) {
                continue;
            }
            enqueueOutputStrength(targetId);
        }
        if (hasPendingStructuredWork() && level instanceof ServerLevel serverLevel) {
            StructuredRuleScheduler.enqueue(serverLevel, this);
        }
    }

    private boolean applyOutputStrengthEvaluation(UUID id, StructuredResolution result) {
        BridgeRuleRuntime runtime = outputStrengthRules == null ? null : outputStrengthRules.get(id);
        if (runtime == null) {
            return false;
        }
        int strength = numericSignalStrength(result);
        // The first resolution always counts as a change, even when it yields the same number as
        // the default.
        boolean changed = !runtime.strengthResolved || runtime.signalStrength != strength;
        runtime.signalStrength = strength;
        runtime.strengthResolved = true;
        if (changed) {
            dirtyWirelessPayloads.add(id);
        }
        return changed;
    }

    /** Clamps a numeric result, or a single-element array holding one, to a 0..15 strength. */
    private static int numericSignalStrength(StructuredResolution result) {
        if (!result.hasValue()) {
            return 0;
        }
        StructuredValue value = result.value();
        // A single-element array is unwrapped, so [7] gives 7; longer arrays and non-numbers give
        // 0.
        if (value instanceof StructuredValue.ArrayValue array && array.values().size() == 1) {
            value = array.values().getFirst();
        }
        if (value instanceof StructuredValue.NumberValue number) {
            if (number.value().signum() <= 0) {
                return 0;
            }
            if (number.value().compareTo(BigDecimal.valueOf(15L)) >= 0) {
                return 15;
            }
            // Values between 0 and 15 are truncated, so 3.9 gives 3 and 0.5 gives 0.
            return number.value().intValue();
        }
        return 0;
    }

    private boolean clearOutputStrengthRuntime() {
        boolean changed = outputStrengthRules != null && !outputStrengthRules.isEmpty();
        if (changed) {
            // Every channel that had a strength rule has its payload resent, since its strength is
            // no longer available.
            dirtyWirelessPayloads.addAll(outputStrengthRules.keySet());
        }
        outputStrengthRules = null;
        outputStrengthDependents = null;
        outputStrengthDirtyQueue = null;
        outputStrengthDirtyMembership = null;
        outputStrengthQueueTurn = false;
        return changed;
    }

    private boolean outputStrengthReady(UUID id) {
        BridgeChannel channel = state.find(id).orElse(null);
        // Channels without an output signal strength never wait on a strength rule.
        if (channel == null || !channel.hasOutputSignalStrength()) {
            return true;
        }
        BridgeRuleRuntime runtime = outputStrengthRules == null ? null : outputStrengthRules.get(id);
        return structuredRuntimeConfigEnabled && runtime != null && !runtime.staticBlocked && runtime.strengthResolved;
    }

    private boolean outputStrengthUnavailable(UUID id) {
        BridgeChannel channel = state.find(id).orElse(null);
        if (channel == null || !channel.hasOutputSignalStrength()) {
            return false;
        }
        BridgeRuleRuntime runtime = outputStrengthRules == null ? null : outputStrengthRules.get(id);
        // Unlike outputStrengthReady, a rule that simply has not resolved yet is not reported as
        // unavailable.
        return !structuredRuntimeConfigEnabled || runtime == null || runtime.staticBlocked;
    }

    private boolean hasPendingStructuredWork() {
        return (structuredDirtyQueue != null && !structuredDirtyQueue.isEmpty())
                || (conditionDirtyQueue != null && !conditionDirtyQueue.isEmpty())
                || (outputStrengthDirtyQueue != null && !outputStrengthDirtyQueue.isEmpty());
    }

    private void noteConditionSourceChange(UUID sourceId, boolean rawChanged) {
        // Signal strength dependents are notified first, so one source change reaches both kinds
        // of dependents through this single call.
        noteOutputStrengthSourceChange(sourceId, rawChanged);
        if (conditionDependents == null) {
            return;
        }
        List<UUID> targets = conditionDependents.get(sourceId);
        if (targets == null) {
            return;
        }
        BridgeChannel source = state.find(sourceId).orElse(null);
        // Same rule as for signal strength dependents: a raw change behind an output rule is
        // invisible to other readers, so only the self-referencing condition is requeued for it.
        boolean effectiveChanged = !rawChanged || source == null || !source.hasOutputRule();
        if (effectiveChanged && structuredViewCache != null) {
            structuredViewCache.remove(sourceId);
        }
        for (UUID targetId : targets) {
            BridgeRuleRuntime condition = activationConditions.get(targetId);
            if (condition == null || condition.staticBlocked) {
                continue;
            }
            if (targetId.equals(sourceId)) {
                if (!rawChanged) {
                    continue;
                }
                condition.rawSourceStamp = null;
                condition.rawSourceView = null;
            } else if (!effectiveChanged) {
                continue;
            }
            enqueueCondition(targetId);
        }
        if (hasPendingStructuredWork() && level instanceof ServerLevel serverLevel) {
            StructuredRuleScheduler.enqueue(serverLevel, this);
        }
    }

    private boolean conditionDependenciesPending(BridgeRuleRuntime condition) {
        if (structuredDirtyMembership == null || structuredDirtyMembership.isEmpty()) {
            return false;
        }
        // A condition on a channel whose own rule is still queued would read a stale result, so it
        // waits.
        if (structuredDirtyMembership.contains(condition.targetId)) {
            return true;
        }
        // Walks the full chain of rule dependencies, since a dirty rule several steps upstream can
        // still change what this condition reads.
        Set<UUID> dependencies = new LinkedHashSet<>(condition.dependencies);
        for (UUID source : condition.dependencies) {
            collectStructuredDependencyClosure(source, structuredRules, dependencies);
        }
        for (UUID source : dependencies) {
            if (structuredDirtyMembership.contains(source)) {
                return true;
            }
        }
        return false;
    }

    private boolean applyConditionEvaluation(UUID id, StructuredResolution result) {
        BridgeChannel channel = state.find(id).orElse(null);
        boolean active = channel != null && channel.hasActivationCondition()
                && result.state() == StructuredResolution.State.VALUE
                && result.value() instanceof StructuredValue.BooleanValue bool
                && bool.value();
        ChannelLeases runtime = leases.get(id);
        boolean changed;
        if (!active) {
            // Clearing only the condition lease leaves leases from other sources on the channel
            // untouched.
            changed = runtime != null && runtime.clear(SourceKind.CONDITION, "afn:condition");
        } else {
            if (runtime == null) {
                runtime = new ChannelLeases();
                leases.put(id, runtime);
            }
            // A new condition lease is refused once the channel holds 256 live leases; an existing
            // one may still be refreshed. Refusal reports no change.
            if (!runtime.contains(SourceKind.CONDITION, "afn:condition", gameTime())
                    && runtime.size(gameTime()) >= 256) {
                return false;
            }
            // An active condition holds the channel at full strength 15 under one fixed lease key,
            // so repeated activations overwrite instead of stacking.
            changed = runtime.set(SourceKind.CONDITION, "afn:condition", 15);
        }
        if (changed) {
            dirtyWirelessPayloads.add(id);
        }
        return changed;
    }

    private boolean clearConditionActivations() {
        if (activationConditions == null) {
            return false;
        }
        boolean changed = false;
        for (UUID id : activationConditions.keySet()) {
            ChannelLeases runtime = leases.get(id);
            if (runtime != null && runtime.clear(SourceKind.CONDITION, "afn:condition")) {
                dirtyWirelessPayloads.add(id);
                changed = true;
            }
        }
        return changed;
    }

    private boolean withdrawStructuredResults() {
        if (structuredRules == null) {
            return false;
        }
        boolean changed = false;
        for (var entry : structuredRules.entrySet()) {
            BridgeRuleRuntime runtime = entry.getValue();
            if (runtime.result == null) {
                continue;
            }
            runtime.result = null;
            // Withdrawing a result still advances the revision, so readers see the removal as a
            // change; the revision is remembered so it persists after the runtime is gone.
            runtime.advanceRevision();
            rememberStructuredRevision(entry.getKey(), runtime.resultRevision);
            dirtyWirelessPayloads.add(entry.getKey());
            changed = true;
        }
        if (changed) {
            setChanged();
        }
        return changed;
    }

    private void rememberStructuredRevision(UUID channelId, long revision) {
        if (channelId == null) {
            return;
        }
        if (structuredResultRevisions == null) {
            structuredResultRevisions = new HashMap<>();
        }
        // Revisions only move forward: a lower or negative value never replaces a stored one, and
        // negatives are stored as 0.
        structuredResultRevisions.merge(channelId, Math.max(0L, revision), Math::max);
    }

    private void pruneStructuredPersistence() {
        Set<UUID> liveRules = new HashSet<>();
        for (BridgeChannel channel : state.channels()) {
            if (channel.hasOutputRule()) {
                liveRules.add(channel.id());
            }
        }
        if (structuredResultRevisions != null) {
            // Revisions and latches are kept only for channels that still have an output rule;
            // empty maps are dropped to null.
            structuredResultRevisions.keySet().removeIf(id -> !liveRules.contains(id));
            if (structuredResultRevisions.isEmpty()) {
                structuredResultRevisions = null;
            }
        }
        if (structuredOscillationLatches != null) {
            structuredOscillationLatches.keySet().removeIf(id -> !liveRules.contains(id));
            if (structuredOscillationLatches.isEmpty()) {
                structuredOscillationLatches = null;
            }
        }
    }

    private void clearStructuredRuntime() {
        if (level instanceof ServerLevel serverLevel) {
            StructuredRuleScheduler.remove(serverLevel, this);
        }
        structuredRules = null;
        structuredDependents = null;
        structuredReferencedChannels = null;
        structuredObservedSources = null;
        structuredViewCache = null;
        structuredDirtyQueue = null;
        structuredDirtyMembership = null;
        // Condition leases are cleared while activationConditions still lists the affected
        // channels; nulling the map first would leave leases in place.
        clearConditionActivations();
        activationConditions = null;
        conditionDependents = null;
        conditionDirtyQueue = null;
        conditionDirtyMembership = null;
        conditionQueueTurn = false;
        clearOutputStrengthRuntime();
        structuredStrengthDependents = null;
        structuredObservedStrengths = null;
    }

    /** Rebuilds the rules when the global rule configuration revision has changed. */
    private boolean maintainStructuredRuntimeConfiguration() {
        // A block that never configured rules does not read the global revision at all.
        if (!structuredRulesConfigured && structuredRules == null) {
            return false;
        }
        long current = StructuredRulesConfig.configurationRevision();
        // The rebuild is only attempted when the global revision differs from the one last
        // applied; the initial Long.MIN_VALUE forces the first rebuild.
        return current != structuredRuntimeConfigRevision && rebuildStructuredRules(true);
    }

    private void enqueueStructuredRule(UUID id) {
        // The nil UUID is never queued as a rule.
        if (id == null || NIL_UUID.equals(id) || structuredDirtyQueue == null || structuredDirtyMembership == null) {
            return;
        }
        if (structuredDirtyMembership.add(id)) {
            structuredDirtyQueue.addLast(id);
        }
    }

    private void detectStructuredSourceChanges() {
        if (structuredRules == null || structuredReferencedChannels == null) {
            return;
        }
        for (UUID sourceId : structuredReferencedChannels) {
            BridgeChannel source = state.find(sourceId).orElse(null);
            // A rule that reads its own raw value needs direct change detection here.
            BridgeRuleRuntime self = structuredRules.get(sourceId);
            if (self != null && self.referencesRawSelf) {
                SourceStamp raw = rawSourceStamp(source);
                if (!raw.equals(self.rawSourceStamp)) {
                    self.rawSourceStamp = raw;
                    self.rawSourceView = null;
                    self.guard.activity(gameTime());
                    enqueueStructuredRule(sourceId);
                }
            }
            List<UUID> dependents = structuredDependents.getOrDefault(sourceId, List.of());
            if (dependents.isEmpty()) {
                continue;
            }
            SourceStamp next = source == null
                    ? SourceStamp.MISSING
                    : new SourceStamp(effectiveInformationRevision(source), effectiveInformationValue(source).isPresent());
            SourceStamp old = structuredObservedSources.put(sourceId, next);
            if (next.equals(old)) {
                continue;
            }
            // The shared view of this source is dropped before dependents run so they decode the
            // new value.
            structuredViewCache.remove(sourceId);
            for (UUID dependent : dependents) {
                BridgeRuleRuntime runtime = structuredRules.get(dependent);
                if (runtime != null) {
                    runtime.guard.activity(gameTime());
                }
                enqueueStructuredRule(dependent);
            }
        }
        if (!structuredDirtyQueue.isEmpty() && level instanceof ServerLevel serverLevel) {
            StructuredRuleScheduler.enqueue(serverLevel, this);
        }
    }

    private Optional<InformationValue> effectiveInformationValue(BridgeChannel channel) {
        if (channel == null) {
            return Optional.empty();
        }
        if (!channel.hasOutputRule()) {
            return channel.informationValueOptional();
        }
        // A rule channel exposes nothing while rules are disabled, and nothing while its
        // diagnostic is set or no result exists.
        if (!structuredRuntimeConfigEnabled) {
            return Optional.empty();
        }
        BridgeRuleRuntime runtime = structuredRules == null ? null : structuredRules.get(channel.id());
        return runtime != null && runtime.diagnostic == StructuredDiagnostic.NONE && runtime.result != null
                ? Optional.of(runtime.result) : Optional.empty();
    }

    private long effectiveInformationRevision(BridgeChannel channel) {
        if (channel == null) {
            return 0L;
        }
        if (!channel.hasOutputRule()) {
            return channel.informationRevision();
        }
        BridgeRuleRuntime runtime = structuredRules == null ? null : structuredRules.get(channel.id());
        if (runtime != null) {
            return runtime.resultRevision;
        }
        // Without a live runtime, the remembered revision keeps the revision from moving backwards
        // compared with what readers have already seen.
        return structuredResultRevisions == null ? channel.informationRevision() : Math.max(
                channel.informationRevision(),
                structuredResultRevisions.getOrDefault(channel.id(), 0L));
    }

    private static SourceStamp rawSourceStamp(BridgeChannel source) {
        return source == null ? SourceStamp.MISSING : new SourceStamp(
                source.informationRevision(), source.hasInformationValue());
    }

    private StructuredResolution structuredRoot(
            BridgeRuleRuntime runtime, String name) {
        BridgeChannel source = state.find(name).orElse(null);
        if (source == null) {
            return StructuredResolution.missing();
        }
        // A rule reading its own channel sees the raw information value, not its own result, and
        // keeps a private view for it.
        if (source.id().equals(runtime.targetId)) {
            SourceStamp raw = rawSourceStamp(source);
            if (!raw.equals(runtime.rawSourceStamp)) {
                runtime.rawSourceStamp = raw;
                runtime.rawSourceView = null;
            }
            // The raw view is rebuilt lazily only after the raw stamp changes.
            if (runtime.rawSourceView == null) {
                runtime.rawSourceView = StructuredValueCodec.lazyInformation(
                        source.informationValueOptional().orElse(null), runtime.limits);
            }
            return runtime.rawSourceView.get();
        }
        // Views of other channels are shared between all rules until the source changes.
        StructuredValueCodec.LazyView cached = structuredViewCache.get(source.id());
        if (cached == null) {
            InformationValue value = effectiveInformationValue(source).orElse(null);
            cached = StructuredValueCodec.lazyInformation(value, runtime.limits);
            structuredViewCache.put(source.id(), cached);
        }
        return cached.get();
    }

    private StructuredResolution structuredStrengthRoot(String name) {
        BridgeChannel source = state.find(name).orElse(null);
        // Strength roots are not cached; they are computed at the current game time on every read.
        return source == null
                ? StructuredResolution.missing()
                : StructuredResolution.value(new StructuredValue.NumberValue(BigDecimal.valueOf(effectiveStrength(source, gameTime()))));
    }

    private StructuredRootProvider structuredProvider(BridgeRuleRuntime runtime) {
        return StructuredRootProvider.named(name -> structuredRoot(runtime, name), this::structuredStrengthRoot);
    }

    @Override
    public boolean afn$isStructuredRuleWorkValid() {
        // Scheduled work stays valid only while this exact entity is still placed at its position
        // on a server level and rules are built and enabled.
        return level instanceof ServerLevel
                && !isRemoved()
                && level.getBlockEntity(worldPosition) == this
                && structuredRules != null
                && structuredRuntimeConfigEnabled;
    }
}
