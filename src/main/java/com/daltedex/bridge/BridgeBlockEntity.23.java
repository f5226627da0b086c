package com.daltedex.bridge;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeState;
import com.daltedex.bridge.model.ChannelLeases;
import com.daltedex.bridge.model.ChannelType;
import com.daltedex.bridge.model.InformationSubtype;
import com.daltedex.bridge.model.InformationValue;
import com.daltedex.network.AFNWirelessPayload;
import com.daltedex.network.ManagedAfnTransmitter;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.security.AuthBoardSecurityAccess;
import com.daltedex.security.AuthBoardVisualAccess;
import com.daltedex.structured.CompiledRule;
import com.daltedex.structured.StructuredDiagnostic;
import com.daltedex.structured.StructuredLimits;
import com.daltedex.structured.StructuredOscillationGuard;
import com.daltedex.structured.StructuredRuleWork;
import com.daltedex.structured.StructuredValueCodec;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.createmod.catnip.data.Couple;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BridgeBlockEntity extends BlockEntity implements
        AuthBoardVisualAccess,
        AuthBoardSecurityAccess,
        BridgeComputerAccess,
        AFNRemoteWakeService.RemoteWakeTarget,
        StructuredRuleWork {
    private BridgeState state = new BridgeState();
    private final Map<UUID, ChannelLeases> leases = new HashMap<>();
    private final Map<UUID, WirelessChannelRuntime> wirelessRuntime = new HashMap<>();
    private final Set<UUID> dirtyWirelessPayloads = new HashSet<>();
    private final Map<UUID, String> lastErrors = new HashMap<>();
    private boolean computerActivate = true;
    private boolean computerConfigure;

    /**
     * Declaration order is the priority order, since claimInformationWrite compares ordinals;
     * reordering these constants changes which writer wins a same-tick conflict.
     */
    private enum InformationWritePriority {
        WIRELESS,
        SYNAXIS,
        COMPUTER,
        PLAYER
    }

    private record InformationWriteStamp(long tick, InformationWritePriority priority) {
    }

    private final Map<UUID, InformationWriteStamp> informationWriteStamps = new HashMap<>();

    @FunctionalInterface
    private interface ExternalMutation {
        boolean apply(ChannelLeases leases, BridgeChannel channel);
    }

    /**
     * With a blank or null kind the value type is inferred: Boolean becomes boolean, String
     * becomes text, and numbers, maps, iterables and arrays are all parsed as REAL. A null raw
     * value or any other type throws IllegalArgumentException. A named but unknown kind throws
     * NoSuchElementException from orElseThrow, not IllegalArgumentException.
     */
    private static InformationValue parseUnifiedInformationValue(String requestedKind, Object raw) {
        InformationSubtype requested = requestedKind == null || requestedKind.isBlank()
                ? null
                : InformationSubtype.parse(requestedKind).orElseThrow();
        if (requested != null) {
            if (!requested.configurable()) throw new IllegalArgumentException(
                    "Retired information value is read only");
            return InformationValue.parseExternal(requested, raw);
        }
        if (raw instanceof Boolean bool) return new InformationValue.BooleanValue(bool);
        if (raw instanceof String text) return new InformationValue.TextValue(text);
        if (raw instanceof Number || raw instanceof Map<?, ?> || raw instanceof Iterable<?>
                || (raw != null && raw.getClass().isArray())) {
            return InformationValue.parseExternal(InformationSubtype.REAL, raw);
        }
        throw new IllegalArgumentException("Unsupported unified channel value");
    }

    @Override
    public ActionResult setInformationFromComputer(String channelName, Object rawValue, OptionalLong expectedRevision) {
        return setChannelValueFromComputer(channelName, rawValue, expectedRevision);
    }

    @Override
    public ActionResult setChannelValueFromComputer(String channelName, Object rawValue, OptionalLong expectedRevision) {
        if (!computerConfigure) return new ActionResult(false, "computer_configuration_disabled", false, 0);
        BridgeChannel channel = state.find(channelName).orElse(null);
        if (channel == null) return new ActionResult(false, "unknown_channel", false, 0);
        if (channel.hasInformationValue() && !channel.informationSubtype().configurable()) {
            return new ActionResult(false, "information_subtype_read_only", false, 0);
        }
        // An absent or null expectedRevision skips the optimistic check; a present one must match
        // the stored revision exactly or nothing is written.
        if (expectedRevision != null && expectedRevision.isPresent()
                && expectedRevision.getAsLong() != channel.informationRevision()) {
            return new ActionResult(false, "revision_conflict", false, 0);
        }
        InformationValue value;
        // Only IllegalArgumentException is mapped to invalid_information_value, which also covers
        // a NoSuchElementException-free path because the requested kind is always null here.
        try {
            value = parseUnifiedInformationValue(null, rawValue);
        } catch (IllegalArgumentException exception) {
            value = null;
        }
        if (value == null) return new ActionResult(false, "invalid_information_value", false, 0);
        if (!channel.acceptsInformationValue(value)) return new ActionResult(false, "invalid_information_value", false, 0);
        // Writing an equal value is a no-op: no write claim is taken and no revision bump or sync
        // happens, so repeated identical computer writes never block later lower-priority writers.
        if (!channel.hasInformationValue() || !value.equals(channel.informationValue())) {
            // The claim is checked only after parsing and validation, so a rejected or malformed
            // value never records a stamp that could block other writers this tick.
            if (!claimInformationWrite(channel.id(), InformationWritePriority.COMPUTER)) {
                int strength = effectiveStrength(channel, gameTime());
                return new ActionResult(false, "information_write_conflict", strength > 0, strength);
            }
            BridgeState.MutationResult result = state.replace(withInitializedMapSpan(
                    channel.withInformationValue(value)));
            if (result != BridgeState.MutationResult.OK) {
                return new ActionResult(false, "invalid_channel", false, 0);
            }
            noteLocalInformationWrite(channel.id());
            changedAndSync();
        }
        int strength = effectiveStrength(state.find(channel.id()).orElse(channel), gameTime());
        return new ActionResult(true, "", strength > 0, strength);
    }

    @Override
    public ActionResult clearChannelValueFromComputer(String channelName, OptionalLong expectedRevision) {
        if (!computerConfigure) return new ActionResult(false, "computer_configuration_disabled", false, 0);
        BridgeChannel channel = state.find(channelName).orElse(null);
        if (channel == null) return new ActionResult(false, "unknown_channel", false, 0);
        if (channel.hasInformationValue() && !channel.informationSubtype().configurable()) {
            return new ActionResult(false, "information_subtype_read_only", false, 0);
        }
        if (expectedRevision != null && expectedRevision.isPresent()
                && expectedRevision.getAsLong() != channel.informationRevision()) {
            return new ActionResult(false, "revision_conflict", false, 0);
        }
        // Clearing a channel that has no value succeeds without claiming a write or syncing, so
        // the call is idempotent.
        if (channel.hasInformationValue()) {
            if (!claimInformationWrite(channel.id(), InformationWritePriority.COMPUTER)) {
                int strength = effectiveStrength(channel, gameTime());
                return new ActionResult(false, "information_write_conflict", strength > 0, strength);
            }
            BridgeState.MutationResult result = state.replace(channel.withoutInformationValue());
            if (result != BridgeState.MutationResult.OK) {
                return new ActionResult(false, "invalid_channel", false, 0);
            }
            noteLocalInformationWrite(channel.id());
            changedAndSync();
        }
        BridgeChannel current = state.find(channel.id()).orElse(channel);
        int strength = effectiveStrength(current, gameTime());
        return new ActionResult(true, "", strength > 0, strength);
    }

    @Override
    public boolean setChannelDisplayedFromComputer(String channelName, boolean displayed) {
        if (!computerConfigure) return false;
        BridgeChannel channel = state.find(channelName).orElse(null);
        if (channel == null
                || state.replace(channel.toBuilder().displayEnabled(displayed).build())
                        != BridgeState.MutationResult.OK) return false;
        // The rebuilt order keeps only channels still displayed, dropping the one just hidden, and
        // appends a newly shown channel at the end.
        List<UUID> order = state.displayOrder().stream()
                .filter(id -> state.find(id).filter(BridgeChannel::displayEnabled).isPresent())
                .collect(Collectors.toCollection(ArrayList::new));
        if (displayed && !order.contains(channel.id())) {
            order.add(channel.id());
        }
        state.setDisplayOrder(true, order);
        changedAndSync();
        return true;
    }

    @Override
    public boolean setDisplayChannelsFromComputer(List<String> channelNames) {
        // At most 64 names are accepted; any unknown name or a duplicate (two names resolving to
        // the same channel) rejects the whole list with no state change.
        if (!computerConfigure || channelNames == null
                || channelNames.size() > 64) return false;
        List<BridgeChannel> requested = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        for (String name : channelNames) {
            BridgeChannel channel = state.find(name).orElse(null);
            if (channel == null || !seen.add(channel.id())) return false;
            requested.add(channel);
        }
        // The candidate state is built separately and swapped in only when valid, so a rejected
        // list leaves the current display setup untouched.
        BridgeState candidate = state.withCustomDisplayChannels(requested.stream()
                .map(BridgeChannel::id).toList()).orElse(null);
        if (candidate == null) return false;
        state = candidate;
        changedAndSync();
        return true;
    }

    /**
     * The mutation may throw IllegalArgumentException for a bad source or IllegalStateException
     * when the per-channel lease limit is hit; either leaves the result as a failure. Leases are
     * created on first use and kept even if the mutation fails.
     */
    private ActionResult mutateExternal(String sourceId, String name, ExternalMutation mutation) {
        if (!computerActivate) return new ActionResult(false, "computer_activation_disabled", false, 0);
        BridgeChannel channel = state.find(name).orElse(null);
        if (channel == null) return new ActionResult(false, "unknown_channel", false, 0);
        try {
            ChannelLeases runtime = leases.computeIfAbsent(channel.id(), ignored -> new ChannelLeases());
            mutation.apply(runtime, channel);
            long now = gameTime();
            // A channel is recorded as explicitly activated only when a lease is live and the
            // channel would actually send outbound; a lease on a receive-only channel does not
            // count.
            if (runtime.maxStrength(now) > 0 && localOutboundStrength(channel, now) > 0) noteExplicitLocalActivation(channel.id());
            int strength = effectiveStrength(channel, now);
            refreshTransmitters();
            syncPublicVisual();
            return new ActionResult(true, "", strength > 0, strength);
        } catch (IllegalArgumentException exception) {
            return new ActionResult(false, "invalid_source", false, 0);
        } catch (IllegalStateException exception) {
            return new ActionResult(false, "runtime_source_limit", false, 0);
        }
    }

    /**
     * The output-rule diagnostic takes precedence over the stored last error in the reported error
     * string.
     */
    private BridgeComputerAccess.ChannelSnapshot computerSnapshot(BridgeChannel channel, long now) {
        int strength = effectiveStrength(channel, now);
        InformationValue effective = effectiveInformationValue(channel).orElse(null);
        Object channelValue = effective == null ? null : computerValue(effective);
        long valueRevision = effectiveInformationRevision(channel);
        // Channels with a primary frequency or without a value are reported in the legacy frequency shape.
        boolean legacyFrequency = !channel.primaryFrequency().isEmpty() || effective == null;
        String legacyType = legacyFrequency ? "frequency" : "information";
        String legacySubtype = legacyFrequency ? "" : effective.subtype().serializedName();
        Object legacyValue = legacyFrequency ? channel.primaryFrequency() : channelValue;
        return new BridgeComputerAccess.ChannelSnapshot(
                channel.id().toString(),
                channel.name(),
                legacyType,
                legacySubtype,
                channel.receiveEnabled(),
                strength > 0,
                strength,
                legacyValue,
                channel.displayEnabled(),
                channel.attachAuth(),
                valueRevision,
                outputRuleDiagnostic(channel.id()) != StructuredDiagnostic.NONE
                        ? outputRuleDiagnostic(channel.id()).name().toLowerCase(Locale.ROOT)
                        : lastErrors.getOrDefault(channel.id(), ""),
                new BridgeComputerAccess.PortSnapshot(
                        channel.synaxisReceive(),
                        channel.synaxisReceiveFormat().serializedName(),
                        channel.synaxisReceivePosition().x(),
                        channel.synaxisReceivePosition().y()),
                new BridgeComputerAccess.PortSnapshot(
                        channel.synaxisPublish(),
                        channel.synaxisPublishFormat().serializedName(),
                        channel.synaxisPublishPosition().x(),
                        channel.synaxisPublishPosition().y()),
                channel.redstoneBindings().stream().map(binding ->
                        new BridgeComputerAccess.RedstoneBindingSnapshot(binding.sideName(), binding.strength())).toList(),
                2,
                channel.primaryFrequency(),
                channel.secondaryMode().serializedName(),
                channel.secondaryFrequency(),
                effective != null,
                effective == null ? "" : effective.subtype().serializedName(),
                channelValue,
                valueRevision,
                new BridgeComputerAccess.PortSnapshot(
                        channel.synaxisActivation(),
                        channel.synaxisActivationFormat().serializedName(),
                        channel.synaxisActivationPosition().x(),
                        channel.synaxisActivationPosition().y()));
    }

    private static Object computerValue(InformationValue value) {
        return switch (value) {
            // A single real is reported as a plain Double so scripts get a number; two or more
            // stay a list.
            case InformationValue.RealValue real -> real.values().size() == 1 ? Double.valueOf(real.value()) : real.values();
            case InformationValue.TextValue text -> text.value();
            case InformationValue.BooleanValue bool -> bool.value();
            case InformationValue.CoordinateValue coordinate -> Map.of(
                    "dimension", coordinate.dimension(),
                    "x", coordinate.x(),
                    "y", coordinate.y(),
                    "z", coordinate.z());
            case InformationValue.PlayerValue player -> Map.of(
                    "uuid", player.uuid().toString(),
                    "name", player.cachedName());
        };
    }
    /**
     * Per-channel state for one compiled rule. Once failStatic runs, the result is cleared and the
     * rule stays blocked; structuralBlocked only ever turns on.
     */
    private static final class BridgeRuleRuntime {
        private final UUID targetId;
        private final CompiledRule compiled;
        private final StructuredLimits limits;
        private final List<UUID> dependencies = new ArrayList<>();
        private final List<UUID> strengthDependencies = new ArrayList<>();
        private boolean referencesRawSelf;
        private SourceStamp rawSourceStamp;
        private StructuredValueCodec.LazyView rawSourceView;
        private StructuredDiagnostic diagnostic = StructuredDiagnostic.NONE;
        private String detail = "";
        private InformationValue result;
        private long resultRevision;
        private String configFingerprint = "";
        private StructuredOscillationGuard guard = new StructuredOscillationGuard();
        private boolean staticBlocked;
        private boolean structuralBlocked;
        private int signalStrength;
        private boolean strengthResolved;

        private BridgeRuleRuntime(UUID targetId, CompiledRule compiled, StructuredLimits limits, long resultRevision) {
            this.targetId = Objects.requireNonNull(targetId);
            this.compiled = Objects.requireNonNull(compiled);
            this.limits = Objects.requireNonNull(limits);
            // Negative starting revisions are clamped to zero.
            this.resultRevision = Math.max(0L, resultRevision);
        }

        private void failStatic(StructuredDiagnostic diagnostic, String detail, boolean structural) {
            // A failure always carries a real diagnostic; NONE or null becomes INVALID_EXPRESSION
            // so a blocked rule never reports as healthy.
            this.diagnostic = diagnostic == null || diagnostic == StructuredDiagnostic.NONE
                    ? StructuredDiagnostic.INVALID_EXPRESSION : diagnostic;
            this.detail = detail == null ? "" : detail;
            result = null;
            staticBlocked = true;
            structuralBlocked |= structural;
        }

        private void advanceRevision() {
            // The revision saturates at Long.MAX_VALUE instead of wrapping negative, which would
            // break revision comparisons.
            if (resultRevision < Long.MAX_VALUE) resultRevision++;
        }
    }

    private record StructuredPlan(Map<UUID, BridgeRuleRuntime> runtimes, Map<UUID, List<UUID>> dependents,
                                  Set<UUID> referenced) {
    }

    private record ConditionPlan(Map<UUID, BridgeRuleRuntime> runtimes, Map<UUID, List<UUID>> dependents) {
    }

    private enum StrengthRuleKind {
        OUTPUT,
        CONDITION,
        SIGNAL_STRENGTH
    }

    private record StrengthRuleTarget(StrengthRuleKind kind, UUID channelId) {
    }

    private record CandidatePreparation(BridgeState state, StructuredPlan plan, String errorKey) {
        /**
         * A null error key is stored as empty, so valid() only needs to check isEmpty.
         */
        private CandidatePreparation {
            errorKey = errorKey == null ? "" : errorKey;
        }

        private static CandidatePreparation error(String errorKey) {
            return new CandidatePreparation(null, null, errorKey);
        }

        private boolean valid() {
            return state != null && plan != null && errorKey.isEmpty();
        }
    }

    private record SourceStamp(long revision, boolean present) {
        private static final SourceStamp MISSING = new SourceStamp(0L, false);
    }

    private record EventBaseline(int strength, long informationRevision, boolean valuePresent,
                                 InformationValue value, ChannelType type, String name) {
    }

    /**
     * The -1 defaults mean nothing has been observed yet, so the first delivery version or
     * revision always looks new.
     */
    private static final class WirelessChannelRuntime {
        private int inboundStrength;
        private long observedDeliveryVersion = -1;
        private long observedRemoteDeliveryVersion = -1;
        private long blockedWirelessRevision = -1;
        private long lastReceivedInformationRevision = -1;

        private AFNWirelessPayload outboundPayload;
        private InformationValue outboundInformationValue;

        private int remoteOutboundStrength;

        private AFNWirelessPayload remoteOutboundPayload;

        private long lastTimedPulseTick = Long.MIN_VALUE;

        private Couple<RedstoneLinkNetworkHandler.Frequency> networkKey;
        private boolean networkKeyComputed;

        private void resetInbound() {
            inboundStrength = 0;
            observedDeliveryVersion = -1;
            observedRemoteDeliveryVersion = -1;
        }

        /**
         * A rebuild drops the cached network key and all remote state, and also resets the
         * timed-pulse tick so the next pulse fires without waiting for the old interval.
         */
        private void resetForRebuild() {
            resetInbound();
            networkKey = null;
            networkKeyComputed = false;
            remoteOutboundStrength = 0;
            remoteOutboundPayload = null;
            lastTimedPulseTick = Long.MIN_VALUE;
        }

        private long lastTimedPulseTick() {
            return lastTimedPulseTick;
        }

        private void markTimedPulse(long now) {
            lastTimedPulseTick = now;
        }

        // The network key is computed once and cached until the next rebuild.
        private Couple<RedstoneLinkNetworkHandler.Frequency> networkKey(
                BridgeBlockEntity bridge,
                BridgeChannel channel) {
            // The flag is separate from the key because a computed key may be null; without it a
            // null key would be recomputed on every call.
            if (networkKeyComputed) {
                return networkKey;
            }
            networkKeyComputed = true;
            networkKey = bridge.transmitterKey(channel);
            return networkKey;
        }
    }

    private record RemoteSourceId(UUID deviceId, UUID channelId) {
    }

    private record RemoteReception(int strength, AFNWirelessPayload payload) {
    }

    /** Remote receptions of one channel, keyed by remote device and channel. */
    private static final class RemoteChannelReception {
        private final Map<RemoteSourceId, RemoteReception> sources = new HashMap<>();
        private long deliveryVersion = 1L;

        private void changed() {
            // The delivery version saturates at Long.MAX_VALUE; it starts at 1 so it differs from
            // a runtime's -1 "never observed" marker.
            if (deliveryVersion < Long.MAX_VALUE) deliveryVersion++;
        }

        private int maximumStrength() {
            int maximum = 0;
            for (RemoteReception reception : sources.values()) {
                maximum = Math.max(maximum, reception.strength());
                // 15 is the redstone maximum, so no later source can raise it and the scan stops
                // early.
                if (maximum == 15) {
                    break;
                }
            }
            return maximum;
        }
    }

    private record TemporaryTransmission(String sourceId, ManagedAfnTransmitter transmitter, long expiresAt,
                                         boolean attachAuth) {
        // Long.MAX_VALUE marks a transmission that never expires.
        boolean expired(long now) {
            return expiresAt != Long.MAX_VALUE && now >= expiresAt;
        }
    }

    private record TimedActivation(int intervalTicks, long nextTick) {
        TimedActivation {
            // The interval must be 20 to 12,000 ticks, which is 1 second to 10 minutes at 20 ticks
            // per second, and the next tick cannot be negative.
            if (intervalTicks < 20 || intervalTicks > 12_000 || nextTick < 0) {
                throw new IllegalArgumentException("Invalid periodic bridge activation");
            }
        }
    }

    /**
     * Several writers can target one channel's information value within the same game tick; the
     * stamp records the latest winner so a lower-priority writer (WIRELESS < SYNAXIS < COMPUTER <
     * PLAYER by ordinal) cannot overwrite it later that tick. An equal or higher priority always
     * wins and refreshes the stamp, and a new tick starts fresh.
     */
    private boolean claimInformationWrite(UUID channelId, InformationWritePriority priority) {
        long now = gameTime();
        InformationWriteStamp previous = informationWriteStamps.get(channelId);
        // A lower-priority write in the same tick as a higher-priority one is rejected.
        if (previous != null
                && previous.tick() == now
                && previous.priority().ordinal() > priority.ordinal()) {
            return false;
        }
        informationWriteStamps.put(channelId, new InformationWriteStamp(now, priority));
        return true;
    }

    /**
     * After any local write, wireless bookkeeping is reset to -1 so the next inbound wireless
     * revision is not ignored as already seen, and the channel's outbound payload is marked for
     * rebuild.
     */
    private void noteLocalInformationWrite(UUID channelId) {
        noteConditionSourceChange(channelId, true);
        WirelessChannelRuntime runtime = wirelessRuntime.get(channelId);
        if (runtime != null) {
            runtime.blockedWirelessRevision = -1;
            runtime.lastReceivedInformationRevision = -1;
        }
        dirtyWirelessPayloads.add(channelId);
    }

}
