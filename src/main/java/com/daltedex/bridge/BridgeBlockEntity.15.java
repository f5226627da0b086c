package com.daltedex.bridge;
import com.daltedex.AFNItems;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeFrequencyBoards;
import com.daltedex.bridge.model.BridgeState;
import com.daltedex.bridge.model.ChannelLeases;
import com.daltedex.bridge.model.InformationValue;
import com.daltedex.bridge.model.RedstoneBinding;
import com.daltedex.bridge.model.SourceKind;
import com.daltedex.bridge.synaxis.BridgeSynaxisRuntime;
import com.daltedex.data.BoardData;
import com.daltedex.data.BoardSettings;
import com.daltedex.network.AFNWirelessPayload;
import com.daltedex.network.ManagedAfnReceiver;
import com.daltedex.network.ManagedAfnTransmitter;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.security.AuthBoardSecurityAccess;
import com.daltedex.security.AuthBoardVisualAccess;
import com.daltedex.structured.StructuredRuleWork;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BridgeBlockEntity extends BlockEntity implements AuthBoardVisualAccess, AuthBoardSecurityAccess,
        BridgeComputerAccess, AFNRemoteWakeService.RemoteWakeTarget, StructuredRuleWork {
    private ItemStack authBoard = ItemStack.EMPTY;
    private BridgeState state = new BridgeState();
    private final Map<UUID, ChannelLeases> leases = new HashMap<>();
    private Map<UUID, TimedActivation> timedActivations;
    private Map<UUID, Long> strengthWaitingTimers;
    private long nextTimedActivationTick = Long.MAX_VALUE;
    private final Map<UUID, ManagedAfnTransmitter> transmitters = new HashMap<>();
    private final Map<UUID, ManagedAfnReceiver> receivers = new HashMap<>();
    private Map<UUID, LogisticsDispatch> logisticsDispatches;
    private final Map<UUID, WirelessChannelRuntime> wirelessRuntime = new HashMap<>();
    private final Set<UUID> dirtyWirelessPayloads = new HashSet<>();
    private final Map<UUID, String> lastErrors = new HashMap<>();
    private Map<UUID, BridgeRuleRuntime> outputStrengthRules;
    private boolean structuredRuntimeConfigEnabled;
    private final int[] lastSidePower = new int[Direction.values().length];
    private final BlockPos.MutableBlockPos redstoneProbe = new BlockPos.MutableBlockPos();
    private final BridgeSynaxisRuntime synaxisRuntime = new BridgeSynaxisRuntime();
    private UUID remoteDeviceId;

    private record TimedActivation(int intervalTicks, long nextTick) {
        private TimedActivation {
            if (intervalTicks < 20 || intervalTicks > 12000 || nextTick < 0L) {
                throw new IllegalArgumentException("Invalid periodic bridge activation");
            }
        }
    }

    /**
     * Fires due periodic pulses and returns whether any lease changed. The full scan runs only
     * once nextTimedActivationTick is reached, and the earliest due tick is recomputed on every
     * scan.
     */
    private boolean tickTimedActivations(long now) {
        boolean changed = tickStrengthWaitingTimers(now);
        if (timedActivations == null || now < nextTimedActivationTick) return changed;
        long next = Long.MAX_VALUE;
        for (var entry : timedActivations.entrySet()) {
            TimedActivation schedule = entry.getValue();
            if (now >= schedule.nextTick()) {
                BridgeChannel channel = state.find(entry.getKey()).orElse(null);
                if (channel != null && channel.timedActivationSeconds() > 0) {
                    // When the output strength is not ready yet, the pulse is deferred into
                    // strengthWaitingTimers rather than sent at a wrong strength. The schedule
                    // still advances, so missed intervals are not queued up.
                    if (!outputStrengthReady(channel.id())) {
                        if (!outputStrengthUnavailable(channel.id())) {
                            if (strengthWaitingTimers == null) strengthWaitingTimers = new HashMap<>();
                            // putIfAbsent keeps the first waiting tick, so the 200-tick limit
                            // counts from when waiting began, not from the latest interval.
                            strengthWaitingTimers.putIfAbsent(channel.id(), now);
                        }
                        entry.setValue(new TimedActivation(schedule.intervalTicks(),
                                saturatedTickAdd(now, schedule.intervalTicks())));
                        next = Math.min(next, entry.getValue().nextTick());
                        continue;
                    }
                    ChannelLeases runtime = leases.computeIfAbsent(entry.getKey(), ignored -> new ChannelLeases());
                    try {
                        // A TIMER pulse at full strength 15 lasting 2 ticks; a true return means
                        // the lease set actually changed.
                        if (runtime.pulse(SourceKind.TIMER, "periodic", 15, now, 2)) {
                            noteExplicitLocalActivation(entry.getKey());
                            changed = true;
                        }
                    } catch (IllegalStateException capacityExceeded) {
                        if (runtime.size(now) == 0) leases.remove(entry.getKey(), runtime);
                    }
                }
                schedule = new TimedActivation(schedule.intervalTicks(),
                        saturatedTickAdd(now, schedule.intervalTicks()));
                entry.setValue(schedule);
            }
            next = Math.min(next, schedule.nextTick());
        }
        nextTimedActivationTick = next;
        return changed;
    }

    /**
     * Sends deferred periodic pulses once their output strength resolves. A wait is abandoned
     * after 200 ticks, when its channel is gone or its timer is turned off, or when the strength
     * can never resolve. The map is set back to null when it empties.
     */
    private boolean tickStrengthWaitingTimers(long now) {
        if (strengthWaitingTimers == null) return false;
        boolean changed = false;
        for (var iterator = strengthWaitingTimers.entrySet().iterator(); iterator.hasNext(); ) {
            var entry = iterator.next();
            UUID id = entry.getKey();
            BridgeChannel channel = state.find(id).orElse(null);
            if (channel == null || channel.timedActivationSeconds() == 0
                    || now - entry.getValue() >= 200L
                    || outputStrengthUnavailable(id)) {
                // Removal happens before the pulse, so each deferred wait fires at most once.
                iterator.remove();
                continue;
            }
            if (!outputStrengthReady(id)) continue;
            iterator.remove();
            ChannelLeases runtime = leases.computeIfAbsent(id, ignored -> new ChannelLeases());
            try {
                if (runtime.pulse(SourceKind.TIMER, "periodic", 15, now, 2)) {
                    noteExplicitLocalActivation(id);
                    changed = true;
                }
            } catch (IllegalStateException capacityExceeded) {
                if (runtime.size(now) == 0) leases.remove(id, runtime);
            }
        }
        if (strengthWaitingTimers.isEmpty()) strengthWaitingTimers = null;
        return changed;
    }

    /**
     * Rebuilds every periodic schedule from the current channel list. Pending strength waits,
     * remote pulses and TIMER leases are all dropped first, so no pulse from an old configuration
     * survives the rebuild.
     */
    private void reconcileTimedActivations(long now) {
        strengthWaitingTimers = null;
        cancelTimedRemotePulses(
                timedActivations == null ? java.util.Set.of() : timedActivations.keySet());
        clearRuntimeSourceKind(SourceKind.TIMER);
        Map<UUID, TimedActivation> previous = timedActivations;
        Map<UUID, TimedActivation> next = null;
        long earliest = Long.MAX_VALUE;
        for (BridgeChannel channel : state.channels()) {
            int seconds = channel.timedActivationSeconds();
            if (seconds <= 0) continue;
            // Seconds are converted at 20 ticks per second; the TimedActivation constructor
            // rejects results outside 20 to 12000 ticks, that is 1 to 600 seconds.
            int intervalTicks = seconds * 20;
            TimedActivation retained = previous == null ? null : previous.get(channel.id());
            long due;
            // An existing schedule is kept only when its interval is unchanged and it is still in
            // the future; otherwise it is rephased as if new.
            if (retained != null && retained.intervalTicks() == intervalTicks
                    && retained.nextTick() > now) {
                due = retained.nextTick();
            } else {
                // New or changed schedules start within the first second, spread by a seed from
                // the channel id and block position so bridges loaded together do not all fire on
                // the same tick. Example: a 40-tick interval gives a window of 20, so the first
                // run lands 1 to 20 ticks after now.
                int initialWindow = Math.max(1, Math.min(20, intervalTicks));
                long phaseSeed = channel.id().getLeastSignificantBits() ^ worldPosition.asLong();
                due = saturatedTickAdd(now, 1L + Math.floorMod(phaseSeed, (long) initialWindow));
            }
            if (next == null) next = new HashMap<>();
            next.put(channel.id(), new TimedActivation(intervalTicks, due));
            earliest = Math.min(earliest, due);
        }
        timedActivations = next;
        nextTimedActivationTick = earliest;
    }

    private void clearTimedActivations() {
        strengthWaitingTimers = null;
        cancelTimedRemotePulses(
                timedActivations == null ? java.util.Set.of() : timedActivations.keySet());
        timedActivations = null;
        nextTimedActivationTick = Long.MAX_VALUE;
    }

    private void cancelTimedRemotePulses(java.util.Collection<UUID> channelIds) {
        if (channelIds == null
                || channelIds.isEmpty()
                || remoteDeviceId == null
                || level == null) {
            return;
        }
        for (UUID channelId : channelIds) {
            if (channelId != null) {
                AFNRemoteWakeService.cancelPulse(
                        level, new AFNRemoteWakeService.EndpointKey(remoteDeviceId, channelId));
            }
        }
    }

    /**
     * Clamps both inputs to zero or more and caps the sum at Long.MAX_VALUE instead of wrapping
     * negative, so a saturated schedule never fires rather than firing every tick. Example: tick
     * Long.MAX_VALUE - 5 plus delta 10 gives Long.MAX_VALUE.
     */
    private static long saturatedTickAdd(long tick, long delta) {
        long safeTick = Math.max(0L, tick);
        long safeDelta = Math.max(0L, delta);
        return safeTick > Long.MAX_VALUE - safeDelta ? Long.MAX_VALUE : safeTick + safeDelta;
    }

    private int sampleRedstonePower(ServerLevel serverLevel, Direction side) {
        // Adaptive bridges span several blocks, so every cell on the outer face of the requested
        // side is probed and the strongest signal wins. Other bridges read only their single
        // neighbour.
        if (this instanceof AdaptiveBridgeBlockEntity adaptive) {
            Direction right = AdaptiveBridgeBlock.screenRightFor(bridgeFront());
            int maximum = 0;
            for (int column = 0; column < adaptive.structureWidth(); column++) {
                for (int row = 0; row < adaptive.structureHeight(); row++) {
                    // Only probe the cells that lie on the outer face for this side.
                    if (side == right && column != adaptive.structureWidth() - 1
                            || side == right.getOpposite() && column != 0
                            || side == Direction.UP && row != 0
                            || side == Direction.DOWN && row != adaptive.structureHeight() - 1) continue;
                    redstoneProbe.set(worldPosition.getX() + right.getStepX() * column + side.getStepX(),
                            worldPosition.getY() - row + side.getStepY(),
                            worldPosition.getZ() + right.getStepZ() * column + side.getStepZ());
                    // Unloaded chunks are skipped so that polling never forces a chunk load.
                    if (!serverLevel.hasChunkAt(redstoneProbe)) continue;
                    maximum = Math.max(maximum, serverLevel.getSignal(redstoneProbe, side));
                    // Redstone power tops out at 15, so the scan stops early once that is reached.
                    if (maximum >= 15) return 15;
                }
            }
            return Math.max(0, maximum);
        }
        return Math.max(0, Math.min(15,
                serverLevel.getSignal(worldPosition.relative(side), side)));
    }

    private static boolean matchesRedstoneInput(
            List<RedstoneBinding> bindings, Direction side, int power, Direction bridgeFront) {
        for (RedstoneBinding binding : bindings) {
            if (binding.matches(side, power, bridgeFront)) {
                return true;
            }
        }
        return false;
    }

    private Direction bridgeFront() {
        if (getBlockState().hasProperty(AdaptiveBridgeBlock.FACING)) {
            Direction facing =
                    getBlockState().getValue(AdaptiveBridgeBlock.FACING);
            if (facing.getAxis().isHorizontal()) return facing;
        }
        return Direction.NORTH;
    }

    private void invalidateRedstonePoll() {
        // -1 never equals a real power level of 0 to 15, so every side counts as changed on the
        // next poll.
        Arrays.fill(lastSidePower, -1);
    }

    private int localOutboundStrength(BridgeChannel channel, long now) {
        ChannelLeases runtime = leases.get(channel.id());
        return configuredOutboundStrength(channel, runtime == null ? 0 : runtime.maxStrength(now));
    }

    /**
     * A continuous channel always activates at 15. With an output strength rule, the strength
     * comes from the rule only when structured config is enabled and the rule is resolved and not
     * blocked; otherwise it is 0. A continuous channel still emits at least 1.
     */
    private int configuredOutboundStrength(BridgeChannel channel, int activationStrength) {
        boolean continuous = channel.continuousActivation();
        if (continuous) activationStrength = 15;
        if (activationStrength <= 0) return 0;
        if (!channel.hasOutputSignalStrength()) return activationStrength;
        BridgeRuleRuntime runtime = outputStrengthRules == null ? null : outputStrengthRules.get(channel.id());
        int strength = structuredRuntimeConfigEnabled && runtime != null && !runtime.staticBlocked
                && runtime.strengthResolved ? runtime.signalStrength : 0;
        return continuous ? Math.max(1, strength) : strength;
    }

    /**
     * Strength from lasting sources only: TIMER and SCREEN_EDIT leases are left out. During a
     * logistics dispatch, the screen-logistics adapter lease is also ignored.
     */
    private int localContinuousStrength(BridgeChannel channel, long now) {
        if (channel.continuousActivation()) return configuredOutboundStrength(channel, 15);
        UUID channelId = channel.id();
        if (logisticsResetting(channelId)) return 0;
        ChannelLeases runtime = leases.get(channelId);
        // The && binds tighter than ||, so the screen-logistics exclusion applies only to ADAPTER
        // leases; every TIMER and SCREEN_EDIT lease is skipped.
        if (runtime != null && logisticsDispatches != null && logisticsDispatches.containsKey(channelId)) {
            int strength = 0;
            for (ChannelLeases.Lease lease : runtime.snapshot(now)) {
                if (lease.key().kind() == SourceKind.TIMER
                        || lease.key().kind() == SourceKind.SCREEN_EDIT
                        || lease.key().kind() == SourceKind.ADAPTER
                        && lease.key().sourceId().equals("screen-logistics")) continue;
                strength = Math.max(strength, lease.strength());
            }
            return configuredOutboundStrength(channel, strength);
        }
        return runtime == null ? 0 : configuredOutboundStrength(channel,
                runtime.maxStrengthExcluding(SourceKind.TIMER, SourceKind.SCREEN_EDIT, now));
    }

    public int channelStrength(UUID channelId) {
        return effectiveStrength(state.find(channelId).orElse(null), gameTime());
    }

    /**
     * A channel reports the larger of its own outbound strength and its received strength, and
     * received strength counts only while receiving is enabled.
     */
    private int effectiveStrength(BridgeChannel channel, long now) {
        if (channel == null) return 0;
        WirelessChannelRuntime wireless = wirelessRuntime.get(channel.id());
        int inbound = channel.receiveEnabled() && wireless != null ? wireless.inboundStrength : 0;
        return Math.max(localOutboundStrength(channel, now), inbound);
    }

    /**
     * Keeps one receiver and one transmitter per channel that has a valid network key. On any
     * failure the channel's pair is closed and the error is recorded, so one broken channel never
     * stops the others. Afterwards, endpoints of channels that are no longer live are closed, and
     * runtime entries for channels that are no longer configured are dropped.
     */
    private void refreshTransmitters() {
        if (!(level instanceof ServerLevel serverLevel)) return;
        long now = serverLevel.getGameTime();
        java.util.Set<UUID> live = new HashSet<>();
        java.util.Set<UUID> configured = new HashSet<>();
        for (BridgeChannel channel : state.channels()) {
            configured.add(channel.id());
            WirelessChannelRuntime runtime = wirelessRuntime.computeIfAbsent(
                    channel.id(), ignored -> new WirelessChannelRuntime());
            // Channels without a usable frequency or credential are closed and reported.
            Couple<RedstoneLinkNetworkHandler.Frequency> key = runtime.networkKey(this, channel);
            if (key == null) {
                closeWirelessPair(channel.id(), false);
                lastErrors.put(channel.id(), "invalid_frequency_or_auth");
                continue;
            }
            live.add(channel.id());
            try {
                int strength = !channel.continuousActivation() && logisticsResetting(channel.id())
                        ? 0 : localOutboundStrength(channel, now);
                ManagedAfnReceiver receiver = receivers.get(channel.id());
                if (channel.receiveEnabled()) {
                    if (receiver == null) {
                        UUID ownerId = wirelessOwnerId(channel.id());
                        ManagedAfnReceiver candidateReceiver =
                                new ManagedAfnReceiver(serverLevel, worldPosition, key, ownerId);
                        // A new endpoint is stored only after attach succeeds; if attach fails it
                        // is closed so it does not leak, and the error reaches the outer handler.
                        try {
                            candidateReceiver.attach();
                            receivers.put(channel.id(), candidateReceiver);
                            receiver = candidateReceiver;
                        } catch (RuntimeException | LinkageError error) {
                            safeClose(candidateReceiver);
                            throw error;
                        }
                    } else {
                        receiver.setKey(key);
                    }
                } else {
                    safeClose(receivers.remove(channel.id()));
                    runtime.inboundStrength = 0;
                }
                ManagedAfnTransmitter transmitter = transmitters.get(channel.id());
                AFNWirelessPayload payload = outboundPayload(channel, runtime, strength);
                if (transmitter == null) {
                    UUID ownerId = wirelessOwnerId(channel.id());
                    ManagedAfnTransmitter candidate =
                            new ManagedAfnTransmitter(serverLevel, worldPosition, key, ownerId);
                    // Payload and strength are set before attach, so the first thing the network
                    // sees is already correct.
                    try {
                        candidate.setPayload(payload);
                        candidate.setStrength(strength);
                        candidate.attach();
                        transmitters.put(channel.id(), candidate);
                        transmitter = candidate;
                    } catch (RuntimeException | LinkageError error) {
                        safeClose(candidate);
                        throw error;
                    }
                } else {
                    transmitter.setKey(key);
                    transmitter.setPayload(payload);
                    transmitter.setStrength(strength);
                }
                publishRemoteEmission(channel, runtime, strength, payload);
                lastErrors.remove(channel.id());
                dirtyWirelessPayloads.remove(channel.id());
            } catch (RuntimeException | LinkageError error) {
                closeWirelessPair(channel.id(), false);
                lastErrors.put(channel.id(), "wireless_unavailable");
            }
        }
        transmitters.entrySet().removeIf(entry -> {
            if (live.contains(entry.getKey())) return false;
            safeClose(entry.getValue());
            return true;
        });
        receivers.entrySet().removeIf(entry -> {
            if (live.contains(entry.getKey())) return false;
            safeClose(entry.getValue());
            return true;
        });
        // Channels without a valid key are kept here even though their endpoints are closed,
        // because they are still in the configured set.
        wirelessRuntime.keySet().removeIf(id -> !configured.contains(id));
        dirtyWirelessPayloads.removeIf(id -> !configured.contains(id));
    }

    /**
     * Returns null when the primary frequency or a required secondary is unusable. AUTH mode pairs
     * the primary with the auth board itself, and only once the credential is ready.
     */
    private Couple<RedstoneLinkNetworkHandler.Frequency> transmitterKey(BridgeChannel channel) {
        BridgeFrequencyBoards boards = channel.frequencyBoards();
        RedstoneLinkNetworkHandler.Frequency primary = boards == null
                ? ordinaryFrequency(channel.primaryFrequency())
                : boardFrequency(boards.primary(level.registryAccess()));
        if (primary == null) return null;
        return switch (channel.secondaryMode()) {
            case NONE -> Couple.create(primary, RedstoneLinkNetworkHandler.Frequency.EMPTY);
            case MANUAL -> {
                RedstoneLinkNetworkHandler.Frequency secondary = boards == null
                        ? ordinaryFrequency(channel.secondaryFrequency())
                        : boardFrequency(boards.secondary(level.registryAccess()));
                yield secondary == null ? null : Couple.create(primary, secondary);
            }
            case AUTH -> credentialReady()
                    ? Couple.create(primary, RedstoneLinkNetworkHandler.Frequency.of(authBoard))
                    : null;
        };
    }

    private static RedstoneLinkNetworkHandler.Frequency boardFrequency(ItemStack board) {
        if (!AFNItems.isBoard(board)) return null;
        var data = BoardData.from(board);
        // Boards with no frequency or invalid settings are rejected, and so are auth boards with
        // no owner.
        if (data.frequency().isEmpty()
                || !BoardSettings.validate(data.settings()).valid()
                || AFNItems.isAuthBoard(board) && data.owner().isEmpty()) {
            return null;
        }
        return RedstoneLinkNetworkHandler.Frequency.of(board);
    }

    /**
     * Builds a throwaway frequency board from a typed expression, so typed and board-based
     * frequencies go through the same Frequency.of path. A null expression is validated as empty
     * text.
     */
    private static RedstoneLinkNetworkHandler.Frequency ordinaryFrequency(String expression) {
        BoardSettings.Validation validation = BoardSettings.validate(
                expression == null ? "" : expression, false, List.of());
        if (!validation.valid() || validation.settings().frequency().isEmpty()) return null;
        ItemStack board = BoardData.empty().withSettings(validation.settings())
                .applyTo(new ItemStack(AFNItems.FREQUENCY_BOARD.get()));
        return RedstoneLinkNetworkHandler.Frequency.of(board);
    }

    /**
     * The owner id is derived from the bridge endpoint and the channel, so it stays the same
     * across reloads and differs for each channel. If the derived id is the nil UUID, a fixed
     * non-nil fallback is used instead, with its low bit forced to 1.
     */
    private UUID wirelessOwnerId(UUID channelId) {
        UUID bridgeId = synaxisRuntime.endpointId();
        UUID result = UUID.nameUUIDFromBytes((
                "create_afn:bridge-wireless:" + bridgeId + ":" + channelId)
                .getBytes(StandardCharsets.UTF_8));
        return result.equals(new UUID(0L, 0L))
                ? new UUID(4703532907590403143L, channelId.getLeastSignificantBits() | 1L) : result;
    }

    /**
     * Chooses the wireless payload and caches it together with its value in the runtime. Any path
     * that returns null also clears the cache, so a stale payload is never resent after a reset.
     */
    private AFNWirelessPayload outboundPayload(BridgeChannel channel, WirelessChannelRuntime runtime,
                                               int localStrength) {
        if (logisticsResetting(channel.id())) {
            runtime.outboundPayload = null;
            runtime.outboundInformationValue = null;
            return null;
        }
        LogisticsDispatch dispatch = logisticsDispatches == null ? null
                : logisticsDispatches.get(channel.id());
        if (dispatch != null && dispatch.payload != null) {
            runtime.outboundPayload = dispatch.payload;
            runtime.outboundInformationValue = dispatch.output;
            return dispatch.payload;
        }
        // If the channel is only echoing the revision it last received, and only a condition lease
        // keeps it active, nothing is sent, so two bridges cannot feed one value back to each
        // other.
        if (!channel.hasOutputRule() && runtime.lastReceivedInformationRevision >= 0L
                && runtime.lastReceivedInformationRevision == channel.informationRevision()
                && localStrength > 0
                && (channel.hasActivationCondition() || channel.continuousActivation())) {
            ChannelLeases sources = leases.get(channel.id());
            // The payload is suppressed unless a source other than a condition is active.
            if (sources == null || sources.maxStrengthExcluding(
                    SourceKind.CONDITION, gameTime()) == 0) {
                runtime.outboundPayload = null;
                runtime.outboundInformationValue = null;
                return null;
            }
        }
        Optional<InformationValue> effective = effectiveInformationValue(channel);
        long effectiveRevision = effectiveInformationRevision(channel);
        // A blocked revision keeps the previous payload while the channel is still active on it.
        if (!channel.hasOutputRule()
                && runtime.blockedWirelessRevision >= 0L) {
            if (localStrength > 0
                    && channel.informationRevision() == runtime.blockedWirelessRevision) {
                return runtime.outboundPayload;
            }
            runtime.blockedWirelessRevision = -1L;
        }
        // The cached payload is reused when both the revision and the value match, which avoids
        // encoding it again.
        if (effective.isPresent()
                && runtime.outboundPayload != null
                && runtime.outboundPayload.revision() == effectiveRevision
                && effective.get().equals(runtime.outboundInformationValue)) {
            return runtime.outboundPayload;
        }
        // Values that the codec cannot encode give no payload.
        AFNWirelessPayload next = effective.isPresent()
                ? BridgeWirelessValueCodec.encode(effective.get())
                        .map(value -> new AFNWirelessPayload(
                                synaxisRuntime.endpointId(), channel.id(),
                                effectiveRevision, value))
                        .orElse(null)
                : null;
        runtime.outboundPayload = next;
        runtime.outboundInformationValue = next == null ? null : effective.orElse(null);
        return next;
    }

}
