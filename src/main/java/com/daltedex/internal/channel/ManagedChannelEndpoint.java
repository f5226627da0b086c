/*
 * Keeps one channel endpoint of a device, identified by a device and channel id. It creates a
 * local transmitter and receiver only as far as the mode, the usability of the frequency pair and
 * an attach request allow. Transmissions become revisioned payloads that go to the transmitter
 * and, while wake support is requested, to a shared long-signal coordinator. Reception merges the
 * local receiver frame with per-source remote wake contributions into a cached ChannelReception
 * whose change version moves only when those inputs change. Long-signal state is kept in step with
 * AFNRemoteWakeService using credentials read from auth boards in the frequency pair. Static
 * helpers move every endpoint of one device together; after an assembly or piston move they defer
 * relocating the registration.
 */
package com.daltedex.internal.channel;

import com.daltedex.AFNItems;
import com.daltedex.api.channel.ChannelEndpoint;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;
import com.daltedex.api.channel.ChannelMode;
import com.daltedex.api.channel.ChannelReceivedValue;
import com.daltedex.api.channel.ChannelReception;
import com.daltedex.api.channel.ChannelValue;
import com.daltedex.api.channel.LongSignalReason;
import com.daltedex.api.channel.LongSignalStatus;
import com.daltedex.blueprint.BlueprintRuntime;
import com.daltedex.compat.simulated.HiddenTerminalAssemblyCompat;
import com.daltedex.compat.simulated.HiddenTerminalPistonCompat;
import com.daltedex.data.BoardData;
import com.daltedex.network.AFNNetworkRegistry;
import com.daltedex.network.AFNWirelessPayload;
import com.daltedex.network.AFNWirelessPayloadArbitration;
import com.daltedex.network.AFNWirelessPayloadSnapshot;
import com.daltedex.network.AFNWirelessValue;
import com.daltedex.network.ManagedAfnReceiver;
import com.daltedex.network.ManagedAfnTransmitter;
import com.daltedex.remote.AFNPhysicalStructureAdapter;
import com.daltedex.remote.AFNRemoteWakeService;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;

/**
 * Single identity-holding implementation behind {@link ChannelEndpoint}.
 *
 * <p>The handle owns only the physical transceiver capabilities requested by its declared mode.
 * Logical history and pending value delivery remain in the underlying wireless objects, so
 * mode changes and same-thread transmissions do not create another queue or authority layer.</p>
 */
public final class ManagedChannelEndpoint implements ChannelEndpoint {
    /**
     * All-zero UUID used as the "not set" marker for the registered owner and generation, and
     * never returned as an actor owner id.
     */
    private static final UUID NIL = new UUID(0L, 0L);

    private ServerLevel level;
    private BlockPos position;
    private ChannelFrequencyPair frequencies;
    /**
     * Create link network key built from the two frequency stacks. It is recomputed together with
     * frequencies so that re-keyed actors and the wake specification always use the current pair.
     */
    private Couple<RedstoneLinkNetworkHandler.Frequency> networkKey;
    private ChannelMode mode;

    private final ChannelIdentity identity;
    /**
     * Computed once from the identity by actorOwnerId and handed to every actor this endpoint
     * creates, so re-created actors keep the same owner id.
     */
    private final UUID actorOwnerId;

    /**
     * Created lazily by reconcileActors only in a sending mode, and set back to null when a mode
     * change or close drops the send capability.
     */
    private ManagedAfnTransmitter transmitter;
    /**
     * Created lazily by reconcileActors only in a receiving mode; null otherwise, and reception
     * then reports empty.
     */
    private ManagedAfnReceiver receiver;
    /**
     * The value and payload change together: the payload is null exactly when the value is null,
     * and it carries the revision current at the last value change.
     */
    private ChannelValue transmittedValue;
    private AFNWirelessPayload transmittedPayload;
    /**
     * Always within 0..15, because setTransmission rejects anything outside that range before
     * storing it.
     */
    private int transmittedStrength;
    /**
     * Rises only when the transmitted value changes and stops at Long.MAX_VALUE. It can be seeded
     * from storage before the first transmission.
     */
    private long transmissionRevision;

    /**
     * Cached public result of reception(). A new instance with a higher change version replaces it
     * only when the merged strength or value may have changed.
     */
    private ChannelReception reception = new ChannelReception(0, Optional.empty(), 0L);
    /**
     * These three observed fields record the inputs used for the cached reception. Long.MIN_VALUE
     * in a delivery field forces the next reception() call to recompute.
     */
    private int observedReceivedStrength;
    private long observedPayloadDelivery = Long.MIN_VALUE;
    /**
     * Mirrors ChannelApiBridge.isUsable for the current frequencies. While it is false,
     * reconcileActors creates and attaches nothing.
     */
    private boolean configured;
    private boolean attachmentRequested;
    private boolean closed;
    // Desired wake registration is intentionally kept separate from actor attachment. An
    // assembly movement may need to unload the current cargo actor before the new block entity
    // and subsystem exist, while the frequency-derived authority must remain stable.
    private boolean longSignalRequested;
    private boolean longSignalLive;
    // Stable translation key supplied by the concrete block owner. It is not the Java class name
    // and therefore does not leak an implementation identifier into command feedback.
    private String longSignalDeviceNameKey;
    /**
     * Owner, claims and generation below describe the registration this endpoint believes it
     * holds. Every path that drops the request resets all three to NIL or empty together.
     */
    private UUID registeredLongSignalOwner = NIL;
    private List<UUID> registeredLongSignalClaims = List.of();
    private UUID longSignalOwnerGeneration = NIL;
    /**
     * Joined lazily through ensureLongSignalCoordinator. It is nulled before or while leaving, so
     * a non-null value means this endpoint is currently joined.
     */
    private ChannelLongSignalCoordinator longSignalCoordinator;
    /**
     * Last reported status. Methods that cannot reach the wake service, such as a closed
     * endpoint's query, return this value unchanged.
     */
    private LongSignalStatus longSignalStatus = LongSignalStatus.inactive();
    // A receiver-shaped endpoint represents one logical device channel whose simultaneous
    // remote sources are combined by strongest signal. Keep the contributors separate so removing
    // one source never removes another live source or clears a local receiver output.
    private Map<RemoteSourceId, RemoteReception> remoteReceptions;
    /**
     * Increased through nextVersion on every real change to remoteReceptions, and compared in
     * reception() against observedRemoteDelivery.
     */
    private long remoteDeliveryVersion;
    private long observedRemoteDelivery = Long.MIN_VALUE;
    /**
     * Non-null only while a registration move after an assembly or piston relocation is still
     * pending. Every endpoint of the moved device shares the same instance.
     */
    private AssemblyRelocation assemblyRelocation;

    ManagedChannelEndpoint(ServerLevel level, BlockPos position, ChannelFrequencyPair frequencies,
            ChannelMode mode, ChannelIdentity identity) {
        this.level = Objects.requireNonNull(level, "level");
        // An immutable copy, so later mutation of a mutable position passed in cannot move the
        // endpoint.
        this.position = Objects.requireNonNull(position, "position").immutable();
        this.frequencies = Objects.requireNonNull(frequencies, "frequencies");
        this.networkKey = networkKey(frequencies);
        this.mode = Objects.requireNonNull(mode, "mode");
        this.identity = Objects.requireNonNull(identity, "identity");
        // Derived from the identity alone, so it does not change when the endpoint moves or its
        // frequencies change.
        this.actorOwnerId = actorOwnerId(identity);
        // An endpoint built with an unusable pair still exists but stays without actors until
        // setFrequencies supplies a usable pair.
        this.configured = ChannelApiBridge.isUsable(frequencies);
        // Public factory callers may not have had access to a block owner. Seed a conservative,
        // grammatical fallback instead of ever displaying an implementation identifier.
        this.longSignalDeviceNameKey = level.hasChunkAt(position)
                ? level.getBlockState(position).getBlock().getDescriptionId()
                : "commands.create_afn.long_signal.find.generic_device";
    }

    /** Installs the endpoint device's stable translation key for wake chooser display. */
    public void setLongSignalDeviceNameKey(String nameKey) {
        // Only the label key used in wake specifications changes; no registration is refreshed
        // here, so the new key appears with the next specification built.
        this.longSignalDeviceNameKey = Objects.requireNonNull(nameKey, "nameKey");
    }

    @Override
    public ChannelIdentity identity() {
        return identity;
    }

    @Override
    public ChannelMode mode() {
        return mode;
    }

    @Override
    public ChannelFrequencyPair frequencies() {
        return frequencies;
    }

    @Override
    public boolean configured() {
        return configured;
    }

    @Override
    public boolean attachmentRequested() {
        return attachmentRequested;
    }

    @Override
    public boolean attached() {
        // True when either actor reports attached, so a send-and-receive endpoint whose receiver
        // failed to attach still counts as attached through its transmitter.
        return transmitter != null && transmitter.attached()
                || receiver != null && receiver.attached();
    }

    @Override
    public boolean closed() {
        return closed;
    }

    @Override
    public void attach() {
        requireMutable();
        requireServerThread();
        // The request flag must be set first, because reconcileActors returns early without it.
        attachmentRequested = true;
        reconcileActors();
        // An existing wake request is restored after the actors exist, so the coordinator sees the
        // endpoint as attached when it re-admits it.
        if (longSignalRequested) {
            restoreLongSignal();
        }
    }

    @Override
    public void detach() {
        requireMutable();
        requireServerThread();
        attachmentRequested = false;
        // Actors are detached, not closed, so a later attach reuses them through the
        // reconcileActors re-sync path.
        if (transmitter != null) {
            transmitter.detach();
        }
        if (receiver != null) {
            receiver.detach();
        }
        clearReception();
        clearRemoteReceptions();
        // The stored registration survives a detach. Only the live flag and the coordinator
        // membership are dropped, and the status reflects the stored row, with DETACHED when it is
        // admitted.
        if (longSignalRequested) {
            longSignalLive = false;
            leaveLongSignalCoordinator();
            longSignalStatus = registeredStatus(LongSignalReason.DETACHED);
        }
    }

    @Override
    public void setMode(ChannelMode mode) {
        requireMutable();
        requireServerThread();
        ChannelMode next = Objects.requireNonNull(mode, "mode");
        // A call with the current mode changes nothing and does not refresh the registration.
        if (this.mode == next) {
            return;
        }
        this.mode = next;
        // A dropped capability closes its actor completely. The stored transmission is kept, so a
        // later sending mode replays it through a fresh transmitter.
        if (!next.canSend() && transmitter != null) {
            transmitter.close();
            transmitter = null;
        }
        if (!next.canReceive() && receiver != null) {
            receiver.close();
            receiver = null;
            // The cached reception is cleared with the receiver, so reception() reports zero
            // strength and no value instead of stale data.
            clearReception();
        }
        // Creates any actor the new mode needs, but only if attachment is requested and the
        // frequencies are usable.
        reconcileActors();
        // The wake specification includes whether the endpoint receives, so a mode change must
        // re-sync the registration.
        refreshLongSignalRegistration();
    }

    @Override
    public void setFrequencies(ChannelFrequencyPair frequencies) {
        requireMutable();
        requireServerThread();
        ChannelFrequencyPair next = Objects.requireNonNull(frequencies, "frequencies");
        if (this.frequencies.equals(next)) {
            return;
        }
        // The key and usability are computed from the new pair before any field changes, so all
        // three fields switch together.
        Couple<RedstoneLinkNetworkHandler.Frequency> nextNetworkKey = networkKey(next);
        boolean nextConfigured = ChannelApiBridge.isUsable(next);
        this.frequencies = next;
        this.networkKey = nextNetworkKey;
        this.configured = nextConfigured;
        // Actors are detached but kept, and attachmentRequested stays true, so a later usable pair
        // re-keys them and reconcileActors re-attaches them.
        if (!configured) {
            if (transmitter != null) {
                transmitter.detach();
            }
            if (receiver != null) {
                receiver.detach();
            }
            clearReception();
            // A previously valid remote wake is not allowed to survive into an unusable
            // authority. The endpoint must be explicitly requested again after repair.
            removeLongSignalRegistration(LongSignalReason.INVALID_CHANNEL);
            return;
        }
        // Existing actors are re-keyed before reconciliation; reconcileActors sets the key again,
        // which also covers actors it creates new.
        if (transmitter != null) {
            transmitter.setKey(networkKey);
        }
        if (receiver != null) {
            receiver.setKey(networkKey);
        }
        reconcileActors();
        refreshLongSignalRegistration();
    }

    @Override
    public void moveTo(ServerLevel level, BlockPos position) {
        requireMutable();
        requireServerThread();
        ServerLevel nextLevel = Objects.requireNonNull(level, "level");
        BlockPos nextPosition = Objects.requireNonNull(position, "position").immutable();
        // Moving to the current level and position does nothing, and does not refresh the
        // registration either.
        if (this.level == nextLevel && this.position.equals(nextPosition)) {
            return;
        }
        // Only the server instance is compared, so moving between dimensions of one server is
        // allowed.
        if (nextLevel.getServer() != this.level.getServer()) {
            throw new IllegalArgumentException("An AFN endpoint cannot move between different server instances");
        }

        // The actors and fields move first, so refreshLongSignalRegistration builds its
        // specification for the new position.
        moveActorsTo(nextLevel, nextPosition);
        refreshLongSignalRegistration();
    }

    private void moveActorsTo(ServerLevel nextLevel, BlockPos nextPosition) {
        // Computed before the fields are overwritten, because afterwards this.level already equals
        // nextLevel.
        boolean changedLevel = this.level != nextLevel;

        if (transmitter != null) {
            transmitter.moveTo(nextLevel, nextPosition);
        }
        if (receiver != null) {
            receiver.moveTo(nextLevel, nextPosition);
        }
        this.level = nextLevel;
        this.position = nextPosition;
        if (changedLevel) {
            // A movement between dimensions can reset the device-local delivery counter.
            // Force one local comparison so a value already present at the new anchor cannot be
            // hidden by an older remembered key.
            observedPayloadDelivery = Long.MIN_VALUE;
            observedRemoteDelivery = Long.MIN_VALUE;
        }
    }

    /**
     * Moves several endpoints that represent one physical device to a shared destination. All
     * endpoints must share one device and anchor; attached endpoints with a long-signal request
     * are validated and refreshed through one coordinator, and their live flags are rolled back
     * if the coordinator rejects the move.
     */
    public static void moveTogether(List<ChannelEndpoint> handles, ServerLevel nextLevel, BlockPos nextPosition) {
        Objects.requireNonNull(handles, "handles");
        Objects.requireNonNull(nextLevel, "level");
        BlockPos destination = Objects.requireNonNull(nextPosition, "position").immutable();
        // An empty list returns here, before getFirst could throw.
        if (handles.isEmpty()) {
            return;
        }

        List<ManagedChannelEndpoint> endpoints = new ArrayList<>(handles.size());
        for (ChannelEndpoint handle : handles) {
            if (!(handle instanceof ManagedChannelEndpoint endpoint)) {
                throw new IllegalArgumentException("Portable movement requires AFN-owned endpoints");
            }
            endpoint.requireMutable();
            endpoint.requireServerThread();
            // The same endpoint listed twice, or one still waiting on an assembly relocation, is
            // rejected before any state changes.
            if (endpoints.contains(endpoint) || endpoint.assemblyRelocation != null) {
                throw new IllegalArgumentException("Invalid ordinary AFN device movement");
            }
            endpoints.add(endpoint);
        }
        ManagedChannelEndpoint first = endpoints.getFirst();
        for (ManagedChannelEndpoint endpoint : endpoints) {
            // Every endpoint is compared with the first. Any mismatch in server, device id or
            // anchor aborts before any coordinator or actor is touched.
            if (nextLevel.getServer() != endpoint.server()
                    || !first.identity.deviceId().equals(endpoint.identity.deviceId())
                    || !first.sameRemoteAnchor(endpoint)) {
                throw new IllegalArgumentException("Moving AFN channels must share one device and anchor");
            }
        }

        // When every endpoint already sits at the destination, the whole call does nothing.
        if (endpoints.stream().allMatch(endpoint -> endpoint.level == nextLevel
                && endpoint.position.equals(destination))) {
            return;
        }

        // All attached long-signal endpoints of one device must resolve to the same coordinator.
        ChannelLongSignalCoordinator coordinator = null;
        for (ManagedChannelEndpoint endpoint : endpoints) {
            // Only endpoints that both requested wake support and requested attachment join the
            // coordinator here. The others move without a registration check.
            if (!endpoint.longSignalRequested || !endpoint.attachmentRequested) {
                continue;
            }
            ChannelLongSignalCoordinator joined = endpoint.ensureLongSignalCoordinator();
            if (coordinator != null && coordinator != joined) {
                throw new IllegalArgumentException("Moving AFN channels must share one callback identity");
            }
            coordinator = joined;
        }
        if (coordinator != null) {
            // Validation runs before any live flag changes, so a rejected validation throws with
            // every endpoint untouched.
            coordinator.validateMovement(endpoints);
            Map<ManagedChannelEndpoint, Boolean> previousLive = new HashMap<>();
            for (ManagedChannelEndpoint endpoint : endpoints) {
                if (endpoint.longSignalCoordinator != coordinator) {
                    continue;
                }
                previousLive.put(endpoint, endpoint.longSignalLive);
                // The live flag is provisionally set from the current attach state, so the
                // coordinator's combined refresh sees which endpoints are really active.
                endpoint.longSignalLive = endpoint.attachmentRequested && endpoint.attached();
            }
            // The registration is refreshed for the destination before any actor moves. A
            // rejection therefore leaves every endpoint physically where it was.
            var result = coordinator.refreshTogether(nextLevel, destination);
            if (!result.admitted()) {
                // Only the live flags touched above are restored. The method then returns without
                // moving any actor, so the move as a whole is refused.
                previousLive.forEach((endpoint, wasLive) -> endpoint.longSignalLive = wasLive);
                return;
            }
        }

        for (ManagedChannelEndpoint endpoint : endpoints) {
            // Actors move only after admission, or when no endpoint needed a coordinator.
            endpoint.moveActorsTo(nextLevel, destination);
        }
        for (ManagedChannelEndpoint endpoint : endpoints) {
            // Publishing waits until every endpoint has moved, so each published emission carries
            // the final position.
            endpoint.publishRemoteEmission();
        }
    }

    /** Runs after the full local assembly has physically landed. */
    public static void moveAfterAssembly(List<ChannelEndpoint> handles, ServerLevel nextLevel, BlockPos nextPosition) {
        moveAfterVerifiedStructure(handles, nextLevel, nextPosition, false);
    }

    /** Runs after the piston has physically copied the complete hidden AFN device. */
    public static void moveAfterPiston(List<ChannelEndpoint> handles, ServerLevel nextLevel, BlockPos nextPosition) {
        moveAfterVerifiedStructure(handles, nextLevel, nextPosition, true);
    }

    private static void moveAfterVerifiedStructure(List<ChannelEndpoint> handles, ServerLevel nextLevel,
            BlockPos nextPosition, boolean piston) {
        // Unlike moveTogether, there is no null check or duplicate check before this empty test.
        if (handles.isEmpty()) {
            return;
        }
        List<ManagedChannelEndpoint> endpoints = new ArrayList<>(handles.size());
        for (ChannelEndpoint handle : handles) {
            if (!(handle instanceof ManagedChannelEndpoint endpoint)) {
                throw new IllegalArgumentException("Assembly movement requires AFN-owned endpoints");
            }
            endpoint.requireMutable();
            endpoint.requireServerThread();
            endpoints.add(endpoint);
        }

        ManagedChannelEndpoint first = endpoints.getFirst();
        // Both the source and the target anchor must belong to a moving structure on this exact
        // server, and every endpoint must carry the same device and anchor.
        boolean sourceIsMoving = piston
                ? HiddenTerminalPistonCompat.isMoving(first.level, first.position)
                : HiddenTerminalAssemblyCompat.isMoving(first.level, first.position);
        boolean targetIsMoving = piston
                ? HiddenTerminalPistonCompat.isMoving(nextLevel, nextPosition)
                : HiddenTerminalAssemblyCompat.isMoving(nextLevel, nextPosition);
        if (nextLevel.getServer() != first.server() || !sourceIsMoving || !targetIsMoving) {
            throw new IllegalArgumentException("Hidden endpoints may move only with their verified structure");
        }
        for (ManagedChannelEndpoint endpoint : endpoints) {
            if (!first.identity.deviceId().equals(endpoint.identity.deviceId())
                    || !first.sameRemoteAnchor(endpoint)) {
                throw new IllegalArgumentException("A complete hidden device must share one assembly anchor");
            }
            // Adopt a stored wake registration that this endpoint has not requested yet.
            if (!endpoint.longSignalRequested && AFNRemoteWakeService.registrationStatus(
                    endpoint.level, endpoint.identity.deviceId(), endpoint.identity.channelId())
                    != AFNRemoteWakeService.RegistrationStatus.MISSING) {
                endpoint.restoreLongSignal();
            }
        }

        // A relocation still pending from an earlier move keeps its original origin. For example,
        // a move A to B that has not relocated yet, followed by B to C, gives one relocation from
        // A to C, where the registration is still stored.
        AssemblyRelocation previous = first.assemblyRelocation;
        ServerLevel origin = previous == null ? first.level : previous.from;
        BlockPos originPos = previous == null ? first.position : previous.oldPos;
        // A relocation is created only when at least one endpoint holds a wake request. Otherwise
        // null is assigned, which also drops an earlier pending relocation.
        boolean longSignal = endpoints.stream().anyMatch(endpoint -> endpoint.longSignalRequested);
        AssemblyRelocation relocation = longSignal
                ? new AssemblyRelocation(origin, originPos, nextLevel, nextPosition.immutable(), endpoints)
                : null;
        for (ManagedChannelEndpoint endpoint : endpoints) {
            endpoint.assemblyRelocation = relocation;
            // Each endpoint stops being live and loses remote contributions until the relocation
            // succeeds. The actors still move right away.
            endpoint.longSignalLive = false;
            endpoint.clearRemoteReceptions();
            endpoint.moveActorsTo(nextLevel, nextPosition.immutable());
        }
        if (relocation != null) {
            // The first attempt is made immediately; later attempts are throttled inside retry.
            relocation.retry();
        }
    }

    @Override
    public void setTransmission(int strength, ChannelValue value) {
        requireMutable();
        requireServerThread();
        if (!mode.canSend()) {
            throw new IllegalStateException("This AFN endpoint is not in a sending mode");
        }
        // The range matches redstone signal strength; a value out of range throws before any state
        // changes.
        if (strength < 0 || strength > 15) {
            throw new IllegalArgumentException("AFN transmitted strength must be between 0 and 15");
        }
        // Repeating the current strength and value is a no-op: no revision bump, no actor update
        // and no publish.
        if (transmittedStrength == strength && Objects.equals(transmittedValue, value)) {
            return;
        }

        // The revision rises only when the value changes. For example, at revision 4, setting a
        // new value gives 5; changing only the strength afterwards keeps payload revision 5.
        if (!Objects.equals(transmittedValue, value)) {
            // The revision saturates at Long.MAX_VALUE instead of wrapping negative.
            if (transmissionRevision < Long.MAX_VALUE) {
                transmissionRevision++;
            }
            transmittedValue = value;
            // A null value clears the payload, so the transmitter then carries strength only.
            transmittedPayload = value == null ? null : new AFNWirelessPayload(
                    identity.deviceId(),
                    identity.channelId(),
                    transmissionRevision,
                    toInternal(value));
        }
        transmittedStrength = strength;
        // Without a transmitter, for example while detached or in an unusable configuration, the
        // stored strength and payload are replayed when reconcileActors creates or re-syncs it.
        if (transmitter != null) {
            transmitter.setTransmission(transmittedStrength, transmittedPayload);
        }
        // A no-op unless wake support is requested and a coordinator is joined.
        publishRemoteEmission();
    }

    /** Returns true while this exact public endpoint still owns an unreplaced local frame. */
    public boolean hasPendingTransmission() {
        // False whenever no transmitter exists, even if a transmission value is stored.
        return transmitter != null && transmitter.hasPendingTransmission();
    }

    @Override
    public int transmittedStrength() {
        return transmittedStrength;
    }

    /**
     * The duration is checked first. The open-and-thread checks then happen inside
     * setTransmission, which throws before the pulse could be sent.
     */
    public void emitPulse(int strength, ChannelValue value, int durationTicks) {
        if (durationTicks <= 0) {
            throw new IllegalArgumentException("Pulse duration must be positive");
        }
        // Apply the ordinary transmission first, then forward the pulse through the wake service
        // while the long signal is live.
        setTransmission(strength, value);
        // A pulse with strength 0 or an endpoint that is not live updates only the ordinary
        // transmission; the wake service receives nothing.
        if (longSignalRequested && longSignalLive && attached() && strength > 0) {
            AFNRemoteWakeService.emitPulse(level, new AFNRemoteWakeService.EndpointKey(
                    identity.deviceId(), identity.channelId()), strength, transmittedPayload, durationTicks);
        }
    }

    @Override
    public Optional<ChannelValue> transmittedValue() {
        return Optional.ofNullable(transmittedValue);
    }

    @Override
    public long transmissionRevision() {
        return transmissionRevision;
    }

    /**
     * Seeds the monotonic payload revision from a persisted value before this endpoint
     * transmits, so a reloaded endpoint continues the same revision stream; new values still
     * use {@link #setTransmission(int, ChannelValue)}'s ordinary automatic revision.
     */
    public void initializeTransmissionRevision(long persistedRevision) {
        requireMutable();
        requireServerThread();
        // Seeding is allowed only before anything is transmitted, so a live payload never changes
        // revision without a value change.
        if (transmittedStrength != 0 || transmittedValue != null) {
            throw new IllegalStateException("Cannot seed a live AFN transmission");
        }
        // The revision never goes down and never goes negative. For example, current 0 and
        // persisted 41 give 41, so the next new value is sent as 42; persisted -3 leaves the
        // current value.
        transmissionRevision = Math.max(transmissionRevision, Math.max(0L, persistedRevision));
    }

    @Override
    public ChannelReception reception() {
        requireServerThread();
        // A closed, receiverless or unattached endpoint clears its cache and returns the empty
        // reception, whose version rises only if it held data.
        if (closed || receiver == null || !receiver.attached()) {
            clearReception();
            return reception;
        }

        int strength = receiver.receivedStrength();
        long payloadDelivery = receiver.payloadDeliveryVersion();
        long currentRemoteDelivery = remoteDeliveryVersion;
        // When local strength, local delivery version and remote delivery version are all
        // unchanged, the cached object is returned with the same change version.
        if (strength == observedReceivedStrength
                && payloadDelivery == observedPayloadDelivery
                && currentRemoteDelivery == observedRemoteDelivery) {
            return reception;
        }

        RemoteWinner remote = remoteWinner();
        // The reported strength is the maximum of local and strongest remote, whichever frame wins
        // the payload. For example, local 7 with no payload and remote 12 give strength 12.
        int combinedStrength = Math.max(strength, remote.strength());

        // ManagedAfnReceiver owns local frame selection; arbitration then picks between that
        // frame and the best remote frame.
        AFNWirelessPayloadSnapshot snapshot = receiver.payloadSnapshot();
        AFNWirelessPayloadSnapshot winner = AFNWirelessPayloadArbitration.selectValid(
                strength, snapshot, remote.strength(), remote.snapshot());
        Optional<ChannelReceivedValue> received = winner.present()
                ? Optional.of(toPublic(winner))
                : Optional.empty();
        // Each recompute raises the version, even when the resulting value equals the previous
        // one.
        long version = nextVersion(reception.changeVersion());
        ChannelReception next = new ChannelReception(combinedStrength, received, version);
        // The inputs are recorded only after the new reception is built, for the cache check on
        // the next call.
        observedReceivedStrength = strength;
        observedPayloadDelivery = payloadDelivery;
        observedRemoteDelivery = currentRemoteDelivery;
        reception = next;
        return reception;
    }

    public void refreshLocalReception() {
        requireServerThread();
        if (!closed && receiver != null && receiver.attached()) {
            // The registry refresh runs only for an open endpoint with an attached receiver;
            // otherwise the call does nothing.
            AFNNetworkRegistry.refreshReceiver(level, receiver);
        }
    }

    @Override
    public LongSignalStatus requestLongSignal(ServerPlayer requester) {
        return requestLongSignalFor(Objects.requireNonNull(requester, "requester"));
    }

    /** Requests wake support for an installed endpoint without a player write-permission check. */
    public LongSignalStatus requestInstalledLongSignal() {
        return requestLongSignalFor(null);
    }

    /**
     * Restores wake support only when the given generation matches the generation of the
     * device's current claim set. No player write-permission test is applied.
     */
    public boolean restoreStoredLongSignal(UUID generation) {
        // Returns false without requesting when no credential exists or the stored generation no
        // longer matches. The request runs only as the last step of the condition.
        RemoteCredential credential = remoteCredential();
        return credential != null
                && AFNRemoteWakeService.currentClaimGeneration(level.getServer(), credential.claims())
                    .equals(generation)
                && requestInstalledLongSignal().registered();
    }

    private LongSignalStatus requestLongSignalFor(ServerPlayer requester) {
        requireMutable();
        requireServerThread();
        // A player from another server instance is reported as lacking write permission rather
        // than causing an exception.
        if (requester != null && requester.getServer() != level.getServer()) {
            return setLongSignalStatus(false, false, LongSignalReason.NO_WRITE_PERMISSION);
        }
        // The order of checks decides the reason reported: unusable channel, then credential, then
        // write permission, then store validation.
        if (!configured) {
            return setLongSignalStatus(false, false, LongSignalReason.INVALID_CHANNEL);
        }
        RemoteCredential credential = remoteCredential();
        if (credential == null) {
            return setLongSignalStatus(false, false, credentialFailureReason());
        }
        if (requester != null
                && !ChannelApiBridge.accessFor(frequencies, requester.getUUID()).canWrite()) {
            return setLongSignalStatus(false, false, LongSignalReason.NO_WRITE_PERMISSION);
        }

        // Validation happens before any field changes, so a rejection leaves the previous request
        // state intact.
        var validation = AFNRemoteWakeService.validateRegisteredClaimReplacement(
                level.getServer(), identity.deviceId(), credential.claims());
        if (!validation.accepted()) {
            return setLongSignalStatus(false, false, validationFailureReason(validation));
        }
        // The generation comes from the store's current claim set, not from a caller, unlike the
        // blueprint path.
        longSignalOwnerGeneration = AFNRemoteWakeService.currentClaimGeneration(
                level.getServer(), credential.claims());
        registeredLongSignalOwner = credential.primaryOwner();
        registeredLongSignalClaims = credential.claims();
        // The request flag is set before syncLongSignal, so the endpoint is already in its
        // requested state during the coordinator upsert.
        longSignalRequested = true;
        var syncResult = syncLongSignal(credential);
        if (!syncResult.admitted()) {
            // A rejected upsert undoes every field set above and leaves the coordinator, so no
            // partial request survives.
            longSignalRequested = false;
            longSignalLive = false;
            registeredLongSignalOwner = NIL;
            registeredLongSignalClaims = List.of();
            longSignalOwnerGeneration = NIL;
            leaveLongSignalCoordinator();
            return setLongSignalStatus(false, false, upsertFailureReason(syncResult));
        }
        // Emission is published only after admission, then the status is read back from the store.
        publishRemoteEmission();
        return updateLongSignalStatus();
    }

    /** Authorizes only the exact device authority captured by a blueprint admission. */
    public LongSignalStatus requestBlueprintLongSignal(BlueprintRuntime.Admission admission) {
        requireMutable();
        requireServerThread();
        RemoteCredential credential = remoteCredential();
        // Every failure here is reported as missing write permission. Every claim must equal the
        // admission owner, so a pair of boards with two different owners is refused.
        if (!configured || credential == null || admission == null
                || !admission.allows(level, position, credential.primaryOwner())
                || credential.claims().stream().anyMatch(owner -> !admission.owner().equals(owner))) {
            return setLongSignalStatus(false, false, LongSignalReason.NO_WRITE_PERMISSION);
        }
        var validation = AFNRemoteWakeService.validateRegisteredClaimReplacement(
                level.getServer(), identity.deviceId(), credential.claims());
        if (!validation.accepted()) {
            return setLongSignalStatus(false, false, validationFailureReason(validation));
        }
        // The admission's generation is adopted as given, instead of being read from the store as
        // in requestLongSignalFor.
        longSignalOwnerGeneration = admission.generation();
        registeredLongSignalOwner = credential.primaryOwner();
        registeredLongSignalClaims = credential.claims();
        longSignalRequested = true;
        var result = syncLongSignal(credential);
        if (!result.admitted()) {
            longSignalRequested = false;
            longSignalLive = false;
            registeredLongSignalOwner = NIL;
            registeredLongSignalClaims = List.of();
            longSignalOwnerGeneration = NIL;
            leaveLongSignalCoordinator();
            return setLongSignalStatus(false, false, upsertFailureReason(result));
        }
        publishRemoteEmission();
        return updateLongSignalStatus();
    }

    @Override
    public LongSignalStatus restoreLongSignal() {
        requireMutable();
        requireServerThread();
        // A pending relocation is retried first. retry clears the field on success, so a field
        // that is still set means the move has not landed, or the attempt was throttled.
        if (assemblyRelocation != null) {
            assemblyRelocation.retry();
            if (assemblyRelocation != null) {
                return registeredStatus(LongSignalReason.PHYSICAL_UNAVAILABLE);
            }
        }
        // The stored row, not the local fields, is the source of truth here. Without a stored
        // owner or generation, local request state is wiped.
        var persistedOwner = AFNRemoteWakeService.registeredEndpointOwner(
                level, identity.deviceId(), identity.channelId());
        if (persistedOwner.isEmpty()) {
            return clearMissingLongSignalRegistration();
        }
        UUID durableOwner = persistedOwner.get();
        var durableGeneration = AFNRemoteWakeService.registeredOwnerGeneration(
                level, identity.deviceId(), identity.channelId(), durableOwner);
        if (durableGeneration.isEmpty()) {
            return clearMissingLongSignalRegistration();
        }
        registeredLongSignalOwner = durableOwner;
        // Claims fall back to a one-element list of the stored owner when the row has none.
        registeredLongSignalClaims = AFNRemoteWakeService.registeredEndpointClaims(
                level, identity.deviceId(), identity.channelId()).orElse(List.of(durableOwner));
        longSignalOwnerGeneration = durableGeneration.get();
        longSignalRequested = true;
        // The endpoint stays not live until syncLongSignal admits it below.
        longSignalLive = false;
        RemoteCredential credential = remoteCredential();

        if (configured && credential != null) {
            // A registered row that belongs to a different primary board owner is removed rather
            // than taken over; another board never inherits the registered owner's authority.
            if (!durableOwner.equals(credential.primaryOwner())) {
                // A successful removal returns the status set during removal. If the coordinator
                // refuses removal, the row is reported as still registered and rejected.
                if (removeLongSignalRegistration(LongSignalReason.REGISTRATION_MISSING)) {
                    return longSignalStatus;
                }
                return setLongSignalStatus(true, true, LongSignalReason.REGISTRATION_REJECTED);
            }
            var syncResult = syncLongSignal(credential);
            if (!syncResult.admitted()) {
                longSignalLive = false;
                leaveLongSignalCoordinator();
                // Report the stored registration state after a rejected sync.
                var status = AFNRemoteWakeService.registrationStatus(
                        level, identity.deviceId(), identity.channelId());
                // After a failed sync the store's own status decides the reason. An admitted row
                // without a buildable specification is reported as physically unavailable.
                return switch (status) {
                    case MISSING -> clearMissingLongSignalRegistration();
                    case FEATURE_DISABLED -> setLongSignalStatus(true, true, LongSignalReason.FEATURE_DISABLED);
                    case QUOTA_DENIED -> setLongSignalStatus(true, true, LongSignalReason.OWNER_QUOTA_EXCEEDED);
                    case ADMITTED -> setLongSignalStatus(
                            true,
                            true,
                            longSignalSpecification() == null
                                    ? LongSignalReason.PHYSICAL_UNAVAILABLE
                                    : LongSignalReason.REGISTRATION_REJECTED);
                };
            }
            publishRemoteEmission();
            return updateLongSignalStatus();
        }

        // An unusable frequency pair or credential removes the stored row, with the reason showing
        // which of the two failed.
        LongSignalReason reason = configured
                ? credentialFailureReason()
                : LongSignalReason.INVALID_CHANNEL;
        if (removeLongSignalRegistration(reason)) {
            return longSignalStatus;
        }
        return setLongSignalStatus(true, true, LongSignalReason.REGISTRATION_REJECTED);
    }

    @Override
    public LongSignalStatus disableLongSignal() {
        requireMutable();
        requireServerThread();
        // The removal result is ignored. If the coordinator refuses, the previous status is
        // returned unchanged and the request stays.
        removeLongSignalRegistration(LongSignalReason.NOT_REQUESTED);
        return longSignalStatus;
    }

    @Override
    public LongSignalStatus longSignalStatus() {
        requireServerThread();
        return updateLongSignalStatus();
    }

    @Override
    public void close() {
        // A repeated close returns here, before the server-thread check.
        if (closed) {
            return;
        }
        requireServerThread();
        // If the wake registration cannot be removed, the endpoint stays open. Without a request
        // and without a stored registration there is nothing to remove.
        if (longSignalRequested || AFNRemoteWakeService.registrationStatus(
                level, identity.deviceId(), identity.channelId()) != AFNRemoteWakeService.RegistrationStatus.MISSING) {
            if (!removeLongSignalRegistration(LongSignalReason.CLOSED)) {
                return;
            }
        }
        // Actor teardown and field resets happen only after the registration is gone.
        attachmentRequested = false;
        if (transmitter != null) {
            transmitter.close();
            transmitter = null;
        }
        if (receiver != null) {
            receiver.close();
            receiver = null;
        }
        longSignalRequested = false;
        longSignalLive = false;
        registeredLongSignalOwner = NIL;
        registeredLongSignalClaims = List.of();
        longSignalOwnerGeneration = NIL;
        clearRemoteReceptions();
        // The final status is fixed to CLOSED; updateLongSignalStatus returns it unchanged from
        // now on.
        longSignalStatus = new LongSignalStatus(false, false, false, LongSignalReason.CLOSED);
        clearReception();
        closed = true;
        // Leaving is last; after a successful removal it has usually already happened, and in that
        // case the call does nothing.
        leaveLongSignalCoordinator();
    }

    private void reconcileActors() {
        // Actors are never created or re-attached unless attachment is requested and the
        // frequencies are usable.
        if (!attachmentRequested || !configured) {
            return;
        }

        if (mode.canSend()) {
            if (transmitter == null) {
                transmitter = new ManagedAfnTransmitter(level, position, networkKey, actorOwnerId);
                // A fresh transmitter immediately gets the stored strength and payload, so a value
                // set while detached is not lost.
                transmitter.setTransmission(transmittedStrength, transmittedPayload);
            } else {
                // An existing transmitter is re-synced with the current level, position and key,
                // because they may have changed while it was detached.
                transmitter.moveTo(level, position);
                transmitter.setKey(networkKey);
                transmitter.setTransmission(transmittedStrength, transmittedPayload);
            }
            transmitter.attach();
        }

        if (mode.canReceive()) {
            if (receiver == null) {
                // The receiver is re-synced the same way; its frames stay inside the receiver
                // object.
                receiver = new ManagedAfnReceiver(level, position, networkKey, actorOwnerId);
            } else {
                receiver.moveTo(level, position);
                receiver.setKey(networkKey);
            }
            receiver.attach();
            // Force one public diff after an attach/mode/key transition so a value that was
            // already present is not hidden because its delivery counter equals a stale key.
            observedPayloadDelivery = Long.MIN_VALUE;
        }
    }

    private void clearReception() {
        observedReceivedStrength = 0;
        observedPayloadDelivery = Long.MIN_VALUE;
        // Already-empty receptions keep their version, so repeated clears do not report false
        // changes to callers comparing versions.
        if (reception.strength() == 0 && reception.value().isEmpty()) {
            return;
        }
        reception = new ChannelReception(0, Optional.empty(), nextVersion(reception.changeVersion()));
    }

    void acceptCoordinatedRemoteWake(UUID sourceDeviceId, UUID sourceChannelId, UUID sourceOwner,
            Couple<RedstoneLinkNetworkHandler.Frequency> sourceKey, int strength, AFNWirelessPayload payload) {
        // Remote wakes are accepted only while this endpoint is open, live and receiving.
        if (closed || !longSignalRequested || !longSignalLive || !mode.canReceive()
                || sourceDeviceId == null || sourceChannelId == null || sourceOwner == null
                || sourceKey == null || strength < 1 || strength > 15) {
            return;
        }
        // The map is created on first contribution and dropped when empty, so null and empty both
        // mean no remote source.
        if (remoteReceptions == null) {
            remoteReceptions = new HashMap<>();
        }
        RemoteSourceId source = new RemoteSourceId(sourceDeviceId, sourceChannelId);
        RemoteReception next = new RemoteReception(strength, payload);
        // put returns the previous entry. The delivery version rises only for a new source or a
        // changed strength or payload, so an identical repeat keeps the cached reception.
        if (!next.equals(remoteReceptions.put(source, next))) {
            remoteDeliveryVersion = nextVersion(remoteDeliveryVersion);
        }
    }

    void removeCoordinatedRemoteWake(UUID sourceDeviceId, UUID sourceChannelId) {
        // Null ids and an absent map are ignored quietly.
        if (remoteReceptions == null || sourceDeviceId == null || sourceChannelId == null) {
            return;
        }
        if (remoteReceptions.remove(new RemoteSourceId(sourceDeviceId, sourceChannelId)) != null) {
            remoteDeliveryVersion = nextVersion(remoteDeliveryVersion);
            // The map returns to null when the last source leaves, matching its lazy creation.
            if (remoteReceptions.isEmpty()) {
                remoteReceptions = null;
            }
        }
    }

    private void refreshLongSignalRegistration() {
        // Without a request there is nothing to refresh.
        if (!longSignalRequested) {
            return;
        }
        // While a relocation is pending, the stored row belongs to the old anchor, so no refresh
        // happens until retry succeeds.
        if (assemblyRelocation != null) {
            assemblyRelocation.retry();
            if (assemblyRelocation != null) {
                return;
            }
        }
        // A detached endpoint keeps its stored row but leaves the coordinator; the status shows
        // DETACHED unless the row is gone.
        if (!attachmentRequested) {
            longSignalLive = false;
            leaveLongSignalCoordinator();
            var status = AFNRemoteWakeService.registrationStatus(
                    level, identity.deviceId(), identity.channelId());
            if (status == AFNRemoteWakeService.RegistrationStatus.MISSING) {
                clearMissingLongSignalRegistration();
            } else {
                longSignalStatus = registeredStatus(LongSignalReason.DETACHED);
            }
            return;
        }
        RemoteCredential credential = remoteCredential();
        if (!configured || credential == null) {
            // An unusable channel or credential removes the registration.
            removeLongSignalRegistration(configured
                    ? credentialFailureReason()
                    : LongSignalReason.INVALID_CHANNEL);
            return;
        }
        // A registration held by a different primary owner is removed rather than refreshed.
        if (!NIL.equals(registeredLongSignalOwner)
                && !registeredLongSignalOwner.equals(credential.primaryOwner())) {
            removeLongSignalRegistration(LongSignalReason.REGISTRATION_MISSING);
            return;
        }
        var syncResult = syncLongSignal(credential);
        if (syncResult.admitted()) {
            publishRemoteEmission();
            updateLongSignalStatus();
        } else {
            longSignalLive = false;
            leaveLongSignalCoordinator();
            // An exhaustive switch over the upsert results maps each rejection to a reason; the
            // request and registered flags stay true.
            LongSignalReason reason = switch (syncResult) {
                case OWNER_QUOTA_EXCEEDED -> LongSignalReason.OWNER_QUOTA_EXCEEDED;
                case FEATURE_DISABLED -> LongSignalReason.FEATURE_DISABLED;
                case REGISTRATION_REJECTED, ADMITTED -> LongSignalReason.PHYSICAL_UNAVAILABLE;
            };
            setLongSignalStatus(true, true, reason);
        }
    }

    private AFNRemoteWakeService.ChannelUpsertResult syncLongSignal(RemoteCredential credential) {
        if (credential == null) {
            // A null credential is rejected without joining a coordinator.
            return AFNRemoteWakeService.ChannelUpsertResult.REGISTRATION_REJECTED;
        }
        var coordinator = ensureLongSignalCoordinator();
        // Marks this endpoint live before the coordinator upsert; a rejection reverts it.
        longSignalLive = true;
        // The coordinator receives the endpoint itself and can read its specification and live
        // flag during the upsert.
        var result = coordinator.upsert(this);
        if (!result.admitted()) {
            longSignalLive = false;
        }
        return result;
    }

    AFNRemoteWakeService.EndpointSpec longSignalSpecification() {
        // Builds the specification for the endpoint's current level and position; the overload can
        // build one for another place.
        return longSignalSpecification(level, position);
    }

    AFNRemoteWakeService.EndpointSpec longSignalSpecification(ServerLevel atLevel, BlockPos atPosition) {
        RemoteCredential credential = remoteCredential();
        // No specification can be built without a usable channel and credential; callers treat
        // null as physically unavailable.
        if (!configured || credential == null) {
            return null;
        }
        // The physical structure known for this device is looked up on the root level the adapter
        // reports, and is null when that root level is null.
        ServerLevel root = AFNPhysicalStructureAdapter.rootLevel(atLevel);
        UUID knownPhysical = root == null ? null : AFNRemoteWakeService.registeredPhysicalStructure(
                root, identity.deviceId()).orElse(null);
        AFNPhysicalStructureAdapter.Resolution resolution = AFNPhysicalStructureAdapter.resolve(atLevel, atPosition);
        if (!resolution.resolvedSafely() && knownPhysical != null) {
            // A device with a known physical structure that no longer resolves safely gets no
            // specification. A new endpoint may still use an ordinary chunk specification.
            return null;
        }
        // The specification lists exactly one chunk, the one holding the position, and includes a
        // physical structure only when resolution succeeded safely.
        return new AFNRemoteWakeService.EndpointSpec(
                identity.channelId(),
                credential.primaryOwner(),
                networkKey,
                credential.primary(),
                mode.canReceive(),
                List.of(new ChunkPos(atPosition)),
                resolution.resolvedSafely()
                        ? resolution.physical().orElse(null)
                        : null)
                .withDeviceLabelKey(longSignalDeviceNameKey);
    }

    private void publishRemoteEmission() {
        if (!longSignalRequested) {
            return;
        }
        // Only an already joined coordinator is told; publishing never joins one.
        if (longSignalCoordinator != null) {
            longSignalCoordinator.publish(this);
        }
    }

    private boolean removeLongSignalRegistration(LongSignalReason reason) {
        // The coordinator is joined even if it was not before, so a stored row can be removed
        // after a reload, before any sync.
        var coordinator = ensureLongSignalCoordinator();
        boolean removed = coordinator.removeChannel(this);
        // On refusal nothing local changes and false is returned; close relies on this to stay
        // open.
        if (!removed) {
            return false;
        }
        longSignalRequested = false;
        longSignalLive = false;
        registeredLongSignalOwner = NIL;
        registeredLongSignalClaims = List.of();
        longSignalOwnerGeneration = NIL;
        clearRemoteReceptions();
        setLongSignalStatus(false, false, reason);
        // Leaving happens after the local state is reset.
        leaveLongSignalCoordinator();
        return true;
    }

    private LongSignalStatus updateLongSignalStatus() {
        // A closed endpoint only reports its last status.
        if (closed) {
            return longSignalStatus;
        }
        if (!longSignalRequested) {
            return longSignalStatus;
        }
        // A pending relocation is retried, but the status is read from the store at the current
        // level either way.
        if (assemblyRelocation != null) {
            assemblyRelocation.retry();
        }
        var status = AFNRemoteWakeService.registrationStatus(
                level, identity.deviceId(), identity.channelId());
        return switch (status) {
            case MISSING -> clearMissingLongSignalRegistration();
            case FEATURE_DISABLED -> setLongSignalStatus(true, true, LongSignalReason.FEATURE_DISABLED);
            case QUOTA_DENIED -> setLongSignalStatus(true, true, LongSignalReason.OWNER_QUOTA_EXCEEDED);
            // ACTIVE needs the live flag and a real attachment. Otherwise the attach request
            // decides between PHYSICAL_UNAVAILABLE and DETACHED.
            case ADMITTED -> setLongSignalStatus(
                    true,
                    true,
                    longSignalLive && attached()
                            ? LongSignalReason.ACTIVE
                            : attachmentRequested
                                    ? LongSignalReason.PHYSICAL_UNAVAILABLE
                                    : LongSignalReason.DETACHED);
        };
    }

    /**
     * Used whenever the store reports no row; the local request state and remote contributions are
     * reset to match it.
     */
    private LongSignalStatus clearMissingLongSignalRegistration() {
        longSignalRequested = false;
        longSignalLive = false;
        registeredLongSignalOwner = NIL;
        registeredLongSignalClaims = List.of();
        longSignalOwnerGeneration = NIL;
        clearRemoteReceptions();
        leaveLongSignalCoordinator();
        return setLongSignalStatus(false, false, LongSignalReason.REGISTRATION_MISSING);
    }

    /**
     * Maps the stored row status to a reported status, using the given fallback reason only when
     * the row is admitted.
     */
    private LongSignalStatus registeredStatus(LongSignalReason fallback) {
        var status = AFNRemoteWakeService.registrationStatus(
                level, identity.deviceId(), identity.channelId());
        return switch (status) {
            case MISSING -> clearMissingLongSignalRegistration();
            case FEATURE_DISABLED -> setLongSignalStatus(true, true, LongSignalReason.FEATURE_DISABLED);
            case QUOTA_DENIED -> setLongSignalStatus(true, true, LongSignalReason.OWNER_QUOTA_EXCEEDED);
            case ADMITTED -> setLongSignalStatus(true, true, fallback);
        };
    }

    private static LongSignalReason validationFailureReason(
            AFNRemoteWakeService.ReplacementValidation validation) {
        // A quota failure wins over a disabled feature when both flags are set.
        if (validation.ownerQuotaExceeded()) {
            return LongSignalReason.OWNER_QUOTA_EXCEEDED;
        }
        if (validation.featureDisabled()) {
            return LongSignalReason.FEATURE_DISABLED;
        }
        return LongSignalReason.REGISTRATION_REJECTED;
    }

    private static LongSignalReason upsertFailureReason(
            AFNRemoteWakeService.ChannelUpsertResult result) {
        return switch (result) {
            case OWNER_QUOTA_EXCEEDED -> LongSignalReason.OWNER_QUOTA_EXCEEDED;
            case FEATURE_DISABLED -> LongSignalReason.FEATURE_DISABLED;
            case ADMITTED, REGISTRATION_REJECTED -> LongSignalReason.REGISTRATION_REJECTED;
        };
    }

    private LongSignalStatus setLongSignalStatus(
            boolean requested, boolean registered, LongSignalReason reason) {
        // The effective flag is derived only from the reason, so only ACTIVE counts as effective.
        boolean effective = reason == LongSignalReason.ACTIVE;
        longSignalStatus = new LongSignalStatus(requested, registered, effective, reason);
        return longSignalStatus;
    }

    private RemoteCredential remoteCredential() {
        BoardData primary = null;
        UUID primaryOwner = null;
        var claims = new java.util.ArrayList<UUID>(2);
        // Both frequency slots are scanned in order; the first auth board becomes the primary and
        // gives the primary owner.
        for (ItemStack stack : new ItemStack[] {frequencies.first(), frequencies.second()}) {
            if (!AFNItems.isAuthBoard(stack)) {
                continue;
            }
            final BoardData board;
            try {
                board = BoardData.from(stack);
            } catch (RuntimeException | LinkageError ignored) {
                return null;
            }
            UUID owner = board.owner().orElse(null);
            // An auth board without an owner, with a NIL owner or with an empty frequency also
            // invalidates the whole credential, even if the other board is valid.
            if (owner == null || NIL.equals(owner)
                    || board.frequency().isEmpty()) {
                return null;
            }
            if (primary == null) {
                primary = board;
                primaryOwner = owner;
            }
            // Claims include the primary owner and can repeat: two boards with owner O give claims
            // [O, O].
            claims.add(owner);
        }
        // Null means no auth board at all, or a failure above; credentialFailureReason separates
        // the two cases.
        return primary == null ? null : new RemoteCredential(primaryOwner, primary, List.copyOf(claims));
    }

    private LongSignalReason credentialFailureReason() {
        boolean auth = AFNItems.isAuthBoard(frequencies.first())
                || AFNItems.isAuthBoard(frequencies.second());
        // UNBOUND means an auth board is present but gives no usable credential; REQUIRED means
        // neither slot holds one.
        return auth ? LongSignalReason.AUTHENTICATION_UNBOUND
                : LongSignalReason.AUTHENTICATION_REQUIRED;
    }

    private void clearRemoteReceptions() {
        if (remoteReceptions != null) {
            // The delivery version rises only if a map existed, so clearing twice reports one
            // change.
            remoteReceptions = null;
            remoteDeliveryVersion = nextVersion(remoteDeliveryVersion);
        }
        // The observed remote version is reset every time, forcing the next reception() call to
        // recompute.
        observedRemoteDelivery = Long.MIN_VALUE;
    }

    private RemoteWinner remoteWinner() {
        // Remote contributions count only while wake support is requested and the mode receives.
        if (!longSignalRequested || !mode.canReceive()
                || remoteReceptions == null || remoteReceptions.isEmpty()) {
            return RemoteWinner.EMPTY;
        }
        // Strength and payload are tracked separately, so the reported strength can come from a
        // source whose payload lost arbitration.
        int bestStrength = 0;
        int bestPayloadStrength = 0;
        AFNWirelessPayload bestPayload = null;
        for (RemoteReception remote : remoteReceptions.values()) {
            bestStrength = Math.max(bestStrength, remote.strength());
            // Arbitration decides whether this source's payload beats the best so far at their
            // respective strengths; a source with a null payload still counts toward strength.
            if (AFNWirelessPayloadArbitration.preferred(
                    remote.strength(), remote.payload(), bestPayloadStrength, bestPayload)) {
                bestPayload = remote.payload();
                bestPayloadStrength = remote.strength();
            }
        }
        return new RemoteWinner(bestStrength, AFNWirelessPayloadSnapshot.of(bestPayload, bestPayloadStrength));
    }

    MinecraftServer server() {
        return level.getServer();
    }

    ServerLevel level() {
        return level;
    }

    BlockPos position() {
        return position;
    }

    ServerLevel registrationLevel() {
        // While a relocation is pending, the registration still lives at the origin anchor, not at
        // the endpoint's current position.
        return assemblyRelocation == null ? level : assemblyRelocation.from;
    }

    BlockPos registrationPosition() {
        return assemblyRelocation == null ? position : assemblyRelocation.oldPos;
    }

    boolean longSignalRequestedInternally() {
        return longSignalRequested;
    }

    boolean longSignalLiveInternally() {
        return longSignalLive;
    }

    AFNWirelessPayload transmittedPayload() {
        return transmittedPayload;
    }

    boolean sameRemoteAnchor(ManagedChannelEndpoint other) {
        // Dimensions are compared by key rather than by level instance, together with the server
        // instance and exact position.
        return other != null
                && level.getServer() == other.level.getServer()
                && level.dimension().equals(other.level.dimension())
                && position.equals(other.position);
    }

    UUID longSignalOwnerGeneration(UUID owner) {
        // Gives the generation only to the currently registered primary owner and only while
        // requested; otherwise null.
        if (!longSignalRequested || owner == null || !owner.equals(registeredLongSignalOwner)) {
            return null;
        }
        return longSignalOwnerGeneration;
    }

    boolean clearLongSignalFromCoordinator(UUID owner) {
        // An endpoint is cleared when the owner is its registered primary or any of its claims.
        if (owner == null
                || (!owner.equals(registeredLongSignalOwner)
                        && !registeredLongSignalClaims.contains(owner))) {
            return false;
        }
        longSignalRequested = false;
        longSignalLive = false;
        registeredLongSignalOwner = NIL;
        registeredLongSignalClaims = List.of();
        longSignalOwnerGeneration = NIL;
        clearRemoteReceptions();
        setLongSignalStatus(false, false, LongSignalReason.REGISTRATION_MISSING);
        // The coordinator reference is dropped directly, without calling leave, because the
        // coordinator itself starts this clearing.
        longSignalCoordinator = null;
        return true;
    }

    void serverStoppedFromCoordinator() {
        // The request and stored owner data are kept, so a later restore can re-admit the
        // endpoint; only live state and the coordinator reference go.
        longSignalLive = false;
        longSignalCoordinator = null;
        clearRemoteReceptions();
        if (longSignalRequested) {
            setLongSignalStatus(true, true, LongSignalReason.DETACHED);
        }
    }

    private ChannelLongSignalCoordinator ensureLongSignalCoordinator() {
        if (longSignalCoordinator == null) {
            // Joined once and then cached, so repeated calls return the same coordinator until it
            // is left or dropped.
            longSignalCoordinator = ChannelLongSignalCoordinator.join(this);
        }
        return longSignalCoordinator;
    }

    private void leaveLongSignalCoordinator() {
        var coordinator = longSignalCoordinator;
        if (coordinator == null) {
            return;
        }
        // The field is nulled before calling leave, so any call back into this endpoint during
        // leave sees it as not joined.
        longSignalCoordinator = null;
        coordinator.leave(this);
    }

    private void requireMutable() {
        if (closed) {
            throw new IllegalStateException("This AFN channel endpoint is closed");
        }
    }

    private void requireServerThread() {
        // Checked against the endpoint's current level, which changes after a move.
        ChannelApiBridge.requireServerThread(level);
    }

    private static long nextVersion(long value) {
        // Saturates: Long.MAX_VALUE stays Long.MAX_VALUE instead of wrapping, so versions never go
        // backwards.
        return value == Long.MAX_VALUE ? Long.MAX_VALUE : value + 1L;
    }

    private static UUID actorOwnerId(ChannelIdentity identity) {
        // A name-based UUID from a fixed prefix, the device id and the channel id gives the same
        // actor owner for the same identity every time.
        UUID result = UUID.nameUUIDFromBytes(("create_afn:public-channel-actor:"
                + identity.deviceId() + ":" + identity.channelId()).getBytes(StandardCharsets.UTF_8));
        // If hashing ever produces the NIL marker, a fallback is built from a fixed high half and
        // the channel id's low bits with the lowest bit forced on, which can never be all zeros.
        return NIL.equals(result)
                ? new UUID(4703532903261876273L, identity.channelId().getLeastSignificantBits() | 1L)
                : result;
    }

    private static Couple<RedstoneLinkNetworkHandler.Frequency> networkKey(ChannelFrequencyPair pair) {
        return Couple.create(frequency(pair.first()), frequency(pair.second()));
    }

    private static RedstoneLinkNetworkHandler.Frequency frequency(ItemStack stack) {
        // A null or empty stack maps to the empty frequency, so a half-filled pair still produces
        // a key.
        return stack == null || stack.isEmpty()
                ? RedstoneLinkNetworkHandler.Frequency.EMPTY
                : RedstoneLinkNetworkHandler.Frequency.of(stack);
    }

    private static AFNWirelessValue toInternal(ChannelValue value) {
        // Pattern switches without a default must cover every variant, so adding a ChannelValue
        // variant breaks compilation here until it is mapped.
        return switch (value) {
            case ChannelValue.Real real -> new AFNWirelessValue.Real(real.components());
            case ChannelValue.Text text -> new AFNWirelessValue.Text(text.value());
            case ChannelValue.Bool bool -> new AFNWirelessValue.Bool(bool.value());
        };
    }

    private static ChannelValue toPublic(AFNWirelessValue value) {
        return switch (value) {
            case AFNWirelessValue.Real real -> new ChannelValue.Real(real.components());
            case AFNWirelessValue.Text text -> new ChannelValue.Text(text.value());
            case AFNWirelessValue.Bool bool -> new ChannelValue.Bool(bool.value());
        };
    }

    private static ChannelReceivedValue toPublic(AFNWirelessPayloadSnapshot snapshot) {
        // Called only for a present snapshot; the reported strength comes from the snapshot, while
        // origin ids and revision come from the payload.
        AFNWirelessPayload payload = snapshot.payload();
        return new ChannelReceivedValue(
                payload.originBridgeId(),
                payload.originChannelId(),
                payload.revision(),
                snapshot.sourceStrength(),
                toPublic(payload.value()));
    }

    /**
     * Primary owner and board come from the first auth slot; claims list the owner of every auth
     * board in slot order.
     */
    private record RemoteCredential(UUID primaryOwner, BoardData primary, List<UUID> claims) {
    }

    /**
     * Map key for remote contributions; record equality makes the same device and channel replace
     * its earlier entry.
     */
    private record RemoteSourceId(UUID deviceId, UUID channelId) {
    }

    /**
     * Record equality on strength and payload is what acceptCoordinatedRemoteWake uses to detect a
     * real change.
     */
    private record RemoteReception(int strength, AFNWirelessPayload payload) {
    }

    private record RemoteWinner(int strength, AFNWirelessPayloadSnapshot snapshot) {
        /**
         * Shared empty result: strength 0 and an empty snapshot, so arbitration falls back to the
         * local frame.
         */
        private static final RemoteWinner EMPTY =
                new RemoteWinner(0, AFNWirelessPayloadSnapshot.empty());
    }

    /**
     * Pending relocation of a device's wake registration from its old anchor to the new one,
     * retried at most once every 20 ticks.
     */
    private static final class AssemblyRelocation {
        /**
         * Origin anchor where the registration is currently stored.
         */
        final ServerLevel from;
        final BlockPos oldPos;
        /**
         * Destination anchor; its level also provides the game time that throttles retries.
         */
        final ServerLevel to;
        final BlockPos newPos;
        final List<ManagedChannelEndpoint> endpoints;
        /**
         * Starts at Long.MIN_VALUE, so the first retry always runs.
         */
        long nextAttempt = Long.MIN_VALUE;

        AssemblyRelocation(ServerLevel from, BlockPos oldPos, ServerLevel to, BlockPos newPos,
                List<ManagedChannelEndpoint> endpoints) {
            this.from = from;
            this.oldPos = oldPos;
            this.to = to;
            this.newPos = newPos;
            // A copy of the endpoint list, so later changes to the caller's list do not affect
            // which endpoints are relocated.
            this.endpoints = List.copyOf(endpoints);
        }

        void retry() {
            long tick = to.getGameTime();
            // Calls before the next allowed tick return at once. For example, an attempt at tick
            // 100 sets the next one to 120, so calls at 105 or 119 do nothing.
            if (tick < nextAttempt) {
                return;
            }
            nextAttempt = tick + 20L;
            // The first open endpoint still holding a wake request supplies the device id and the
            // coordinator for the whole device.
            var first = endpoints.stream()
                    .filter(endpoint -> !endpoint.closed && endpoint.longSignalRequested)
                    .findFirst()
                    .orElse(null);
            if (first == null) {
                // With no such endpoint left, the relocation is dropped for all endpoints, since
                // nothing needs moving.
                endpoints.forEach(endpoint -> endpoint.assemblyRelocation = null);
                return;
            }
            var coordinator = first.ensureLongSignalCoordinator();
            for (var endpoint : endpoints) {
                if (!endpoint.closed && endpoint.longSignalRequested) {
                    // Every requesting endpoint joins before relocation, so the coordinator knows
                    // all of them.
                    endpoint.ensureLongSignalCoordinator();
                    // Live flags follow the actual attach state, so only attached endpoints become
                    // active at the destination.
                    endpoint.longSignalLive = endpoint.attachmentRequested && endpoint.attached();
                }
            }
            boolean moved = AFNRemoteWakeService.relocateDeviceAfterAssembly(
                    from, first.identity.deviceId(), oldPos, to, newPos, coordinator);
            if (moved) {
                // On success the relocation is cleared first; refreshLongSignalRegistration would
                // otherwise call retry again and return early.
                endpoints.forEach(endpoint -> endpoint.assemblyRelocation = null);
                for (var endpoint : endpoints) {
                    if (!endpoint.closed) {
                        endpoint.refreshLongSignalRegistration();
                    }
                }
            } else {
                // A failed relocation retracts the device's live registration at the old level.
                AFNRemoteWakeService.unregisterLive(from, first.identity.deviceId());
                for (var endpoint : endpoints) {
                    // The relocation stays in place after failure, so every endpoint remains
                    // non-live and a later call retries after the 20-tick wait.
                    endpoint.longSignalLive = false;
                    endpoint.clearRemoteReceptions();
                    if (endpoint.longSignalRequested) {
                        endpoint.registeredStatus(LongSignalReason.PHYSICAL_UNAVAILABLE);
                    }
                }
            }
        }
    }
}
