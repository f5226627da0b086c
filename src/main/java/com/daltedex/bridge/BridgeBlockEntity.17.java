package com.daltedex.bridge;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeMapPoint;
import com.daltedex.bridge.model.BridgeState;
import com.daltedex.bridge.model.ChannelLeases;
import com.daltedex.bridge.model.ChannelType;
import com.daltedex.bridge.model.InformationValue;
import com.daltedex.network.ManagedAfnReceiver;
import com.daltedex.network.ManagedAfnTransmitter;
import com.daltedex.remote.AFNRemoteRetryPolicy;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.security.AuthBoardSecurityAccess;
import com.daltedex.security.AuthBoardVisualAccess;
import com.daltedex.structured.StructuredRuleWork;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BridgeBlockEntity extends BlockEntity implements AuthBoardVisualAccess, AuthBoardSecurityAccess, BridgeComputerAccess, AFNRemoteWakeService.RemoteWakeTarget, StructuredRuleWork {
    private BridgeState state = new BridgeState();
    private final Map<UUID, ChannelLeases> leases = new HashMap<>();
    private final Map<UUID, ManagedAfnTransmitter> transmitters = new HashMap<>();
    private final Map<UUID, ManagedAfnReceiver> receivers = new HashMap<>();
    private Map<UUID, WorldMapPanSession> mapPanSessions;
    private Map<UUID, BridgeMapPoint> mapDeviceSamples;
    private DeferredMapReceptionFit deferredMapReceptionFit;
    private Map<UUID, LogisticsDispatch> logisticsDispatches;
	    private final Map<UUID, WirelessChannelRuntime> wirelessRuntime = new HashMap<>();
	    private Map<UUID, RemoteChannelReception> remoteReceptions;
    private final Set<UUID> dirtyWirelessPayloads = new HashSet<>();
    private final Map<String, TemporaryTransmission> temporaryTransmitters = new HashMap<>();
    private final Map<String, Consumer<ComputerEvent>> computerEventListeners = new HashMap<>();
    private final Map<UUID, EventBaseline> computerEventBaselines = new HashMap<>();
    private UUID computerEventDisplayId;
    private boolean computerEventBaselineReady;
    private boolean computerRead=true;
    private BigTouchPending bigTouchPending;
    /**
     * Null while no remote device is registered; scheduled retries and the final give-up action
     * only run while it is set.
     */
    private UUID remoteDeviceId;
    private final Map<UUID, UUID> remoteOwnerGenerations = new LinkedHashMap<>();
    private Map<UUID, BridgeRemoteCredential> remoteCredentials=Map.of();
    private boolean remoteSyncRetryScheduled, remoteSyncDeferred;
    private int remoteSyncRetryAttempt;
    /**
     * Long.MIN_VALUE means no retry is pending; every reset path restores it together with the
     * scheduled flag and attempt count.
     */
    private long remoteSyncRetryAt=Long.MIN_VALUE;
    private boolean adaptiveRuntimeReady;

    private record TemporaryTransmission(String sourceId, ManagedAfnTransmitter transmitter, long expiresAt, boolean attachAuth) {
        /**
         * Long.MAX_VALUE marks a transmission with no expiry, so it never times out however large
         * the game time grows.
         */
        boolean expired(long now) { return expiresAt != Long.MAX_VALUE && now >= expiresAt; }
    }

    /**
     * Schedules at most one pending retry at a time. The attempt counter is read for the delay and
     * then incremented, so the first retry uses the policy's delay for attempt 0. Once the policy
     * reports exhaustion, the bridge gives up instead of scheduling again.
     */
    private void scheduleDeferredRemoteSyncRetry() {
        if (level == null || level.isClientSide || isRemoved() || remoteDeviceId == null || remoteSyncRetryScheduled) return;
        if (AFNRemoteRetryPolicy.exhausted(remoteSyncRetryAttempt)) { failDeferredRemoteSync(); return; }
        int delay = AFNRemoteRetryPolicy.delayTicks(remoteSyncRetryAttempt++);
        long now = level.getGameTime();
        // The due time is absolute game time. For example, a delay of 40 at tick 1000 gives a due
        // time of 1040.
        remoteSyncRetryAt = now + delay;
        remoteSyncRetryScheduled = true;
        if (AFNRemoteWakeService.diagnosticsEnabled()) AFNRemoteWakeService.diagnostic("bridge.remote.retry scheduled device={} attempt={} delay={} due={}", remoteDeviceId, remoteSyncRetryAttempt, delay, remoteSyncRetryAt);
    }
    private void clearRemoteSyncRetry() { this.remoteSyncRetryScheduled=false; remoteSyncRetryAttempt=0; remoteSyncRetryAt=Long.MIN_VALUE; remoteSyncDeferred=false; }
    /**
     * Gives up on the remote link. Infinite-range channels, owner generations, credentials and
     * receptions are all dropped. The device is then re-synced with an empty footprint so the wake
     * service keeps no chunks for it.
     */
    private void failDeferredRemoteSync() {
        if (AFNRemoteWakeService.diagnosticsEnabled()) AFNRemoteWakeService.diagnostic("bridge.remote.retry exhausted device={} action=disable", remoteDeviceId);
        remoteSyncRetryScheduled=false; remoteSyncRetryAt=Long.MIN_VALUE; remoteSyncRetryAttempt=0; remoteSyncDeferred=false;
        boolean changed=clearInfiniteRangeChannels(); remoteOwnerGenerations.clear(); remoteCredentials=Map.of(); clearRemoteReceptions();
        if (remoteDeviceId != null && level != null) AFNRemoteWakeService.syncDevice(level,remoteDeviceId,worldPosition,List.of(),this);
        // The transmitters are rebuilt only when channels actually changed, because a rebuild
        // closes every link that is not retained.
        if (changed) { setChanged(); rebuildAllTransmitters(); }
    }
	    /**
	     * An adaptive bridge occupies one chunk per screen column along its right-hand direction.
	     * Columns that fall in the same chunk are collapsed by the ordered set, so the list keeps
	     * first-seen order with no duplicates.
	     */
	    private List<ChunkPos> remoteFootprintChunks(){
	        ChunkPos controller=new ChunkPos(worldPosition);
	        if(this instanceof AdaptiveBridgeBlockEntity adaptive){
	            Direction right=AdaptiveBridgeBlock.screenRightFor(bridgeFront());
	            Set<ChunkPos> chunks=new LinkedHashSet<>();
	            for(int column=0;column<adaptive.structureWidth();column++) chunks.add(new ChunkPos(worldPosition.relative(right,column)));
	            return List.copyOf(chunks);
	        }
	        return List.of(controller);
	    }
	    private void unregisterRemoteLive(){ if(remoteDeviceId!=null&&level!=null) AFNRemoteWakeService.unregisterLive(level,remoteDeviceId); }
    private void removeRemoteDeviceRegistration(){ if(remoteDeviceId!=null&&level!=null) AFNRemoteWakeService.removeDevice(level,remoteDeviceId,worldPosition); }
	    /**
	     * A version of -1 forces every channel to treat the next remote delivery as new once
	     * receptions exist again.
	     */
	    private void clearRemoteReceptions(){
	        if(remoteReceptions==null) return;
	        remoteReceptions=null;
	        for(WirelessChannelRuntime runtime:wirelessRuntime.values()) runtime.observedRemoteDeliveryVersion=-1L;
	    }
	    /**
	     * Receptions for channels outside the given set are removed and their delivery versions
	     * are reset. An empty map collapses back to null, so null consistently means "no remote
	     * receptions".
	     */
	    private void retainRemoteReceptions(Set<UUID> channels){
	        if(remoteReceptions==null) return;
	        remoteReceptions.keySet().removeIf(id->{
	            if(channels.contains(id)) return false;
	            WirelessChannelRuntime runtime=wirelessRuntime.get(id); if(runtime!=null) runtime.observedRemoteDeliveryVersion=-1L;
	            return true;
	        });
	        // Keeps null as the only representation of "no remote receptions", matching the null
	        // checks elsewhere.
	        if(remoteReceptions.isEmpty()) remoteReceptions=null;
	    }
    /**
     * Pass clearRuntime as false to keep the channel's runtime state while its links are reopened.
     * Any pending payload flag is always dropped.
     */
    private void closeWirelessPair(UUID channelId, boolean clearRuntime) {
        safeClose(transmitters.remove(channelId));
        safeClose(receivers.remove(channelId));
        if (clearRuntime) wirelessRuntime.remove(channelId);
        dirtyWirelessPayloads.remove(channelId);
    }

	    /**
	     * Only the transmitter is closed. The receiver and the rest of the runtime stay in place,
	     * so only the outgoing payload and value are cleared.
	     */
	    private void resetWirelessOutputEnvelope(UUID channelId) {
	        safeClose(transmitters.remove(channelId));
	        WirelessChannelRuntime runtime = wirelessRuntime.get(channelId);
	        if (runtime == null) return;
	        runtime.outboundPayload = null;
	        runtime.outboundInformationValue = null;
	    }

	    /**
	     * A link pair is kept only when its channel is continuous and its stored network key still
	     * matches the channel's current frequencies on both sides. Kept channels lose their remote
	     * outbound state. Every other pair is closed and its runtime reset before
	     * refreshTransmitters reopens them.
	     */
	    private void rebuildAllTransmitters() {
	        clearScreenEditActivations();
	        Set<UUID> retained = new HashSet<>();
	        for (BridgeChannel channel : state.channels()) {
	            if (!channel.continuousActivation()) continue;
	            WirelessChannelRuntime runtime = wirelessRuntime.get(channel.id());
	            if (runtime == null || runtime.networkKey == null) continue;
	            Couple<RedstoneLinkNetworkHandler.Frequency> key = transmitterKey(channel);
	            // Both Couple halves must match. A change in either frequency means the old link
	            // sits on a stale network.
	            if (key != null && runtime.networkKey.get(true).equals(key.get(true)) && runtime.networkKey.get(false).equals(key.get(false))) {
	                retained.add(channel.id());
	                runtime.remoteOutboundStrength = 0;
	                runtime.remoteOutboundPayload = null;
	            }
	        }
	        transmitters.entrySet().removeIf(entry -> {
	            if (retained.contains(entry.getKey())) return false;
	            safeClose(entry.getValue());
	            return true;
	        });
	        receivers.entrySet().removeIf(entry -> {
	            if (retained.contains(entry.getKey())) return false;
	            safeClose(entry.getValue());
	            return true;
	        });
	        wirelessRuntime.forEach((id, runtime) -> { if (!retained.contains(id)) runtime.resetForRebuild(); });
	        refreshTransmitters();
	    }

    /**
     * Tears down all runtime state. Links are closed before their maps are cleared, so no managed
     * transmitter or receiver is left open without a reference.
     */
    private void stopRuntime() {
        adaptiveRuntimeReady=false;
        clearScreenEditActivations();
        clearLogisticsDispatchRuntime();
        bigTouchPending = null;
        mapPanSessions=null;
        deferredMapReceptionFit=null;
        mapDeviceSamples=null;
        denyAndClearComputerPolicyListeners();
	        transmitters.values().forEach(BridgeBlockEntity::safeClose);
	        transmitters.clear();
	        receivers.values().forEach(BridgeBlockEntity::safeClose);
	        receivers.clear();
	        wirelessRuntime.clear();
        dirtyWirelessPayloads.clear();
        temporaryTransmitters.values().forEach(entry->safeClose(entry.transmitter())); temporaryTransmitters.clear();
        computerEventListeners.clear();
        computerEventBaselines.clear();
        computerEventDisplayId = null;
        computerEventBaselineReady = false;
        leases.clear();
        clearTimedActivations();
    }

    /**
     * A dispatched value is withdrawn only if the channel still holds exactly what was dispatched,
     * with the same revision and an equal value. A newer value written after the dispatch is left
     * in place, and dialogue dispatches are never withdrawn.
     */
    private void clearLogisticsDispatchRuntime() {
        if (logisticsDispatches == null) return;
        for (Map.Entry<UUID, LogisticsDispatch> entry : logisticsDispatches.entrySet()) {
            BridgeChannel channel = state.find(entry.getKey()).orElse(null);
            LogisticsDispatch dispatch = entry.getValue();
            if (!dispatch.dialogueDispatch && channel != null && channel.hasInformationValue()
                    && channel.informationRevision() == dispatch.revision && channel.informationValue().equals(dispatch.value)) {
                state.replace(channel.withoutInformationValue());
                setChanged();
            }
        }
        logisticsDispatches = null;
    }

    /**
     * Only transmissions created with attachAuth are closed. Other temporary transmissions stay
     * active.
     */
    private void clearTemporaryAuthenticatedTransmitters() {
        Iterator<Map.Entry<String, TemporaryTransmission>> iterator = temporaryTransmitters.entrySet().iterator();
        while (iterator.hasNext()) {
            TemporaryTransmission transmission = iterator.next().getValue();
            if (!transmission.attachAuth()) continue;
            safeClose(transmission.transmitter());
            iterator.remove();
        }
    }

    /**
     * The entry is removed through the iterator so the map can be modified safely during the loop.
     * The owning computer is told about the timeout only if that source still has a listener and
     * the event budget allows it.
     */
    private boolean expireTemporaryTransmitters(long now) {
        boolean changed = false;
        Iterator<Map.Entry<String, TemporaryTransmission>> iterator = temporaryTransmitters.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, TemporaryTransmission> entry = iterator.next();
            TemporaryTransmission transmission = entry.getValue();
            if (transmission.expired(now)) {
                safeClose(transmission.transmitter());
                iterator.remove();
                Consumer<ComputerEvent> listener = computerEventListeners.get(transmission.sourceId());
                if (listener != null && reserveComputerEvent("timeout:temporary:" + entry.getKey())) safelyDeliver(listener, new ComputerEvent(
                    "afn_channel_timeout", Map.of("operation", "temporary_transmission", "handle", entry.getKey(), "active", false)));
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void addComputerEventListener(String sourceId, Consumer<ComputerEvent> listener) {
        // At most 32 distinct sources can listen. An existing source may always replace its own
        // listener, even when the limit has been reached.
        if (sourceId == null || sourceId.isBlank() || listener == null) return;
        if (!computerEventListeners.containsKey(sourceId)
                && computerEventListeners.size() >= 32) return;
        computerEventListeners.put(sourceId, listener);
        // The first listener captures a baseline, so state that already exists does not fire a
        // burst of start events.
        if (computerEventListeners.size() == 1) captureComputerEventBaseline(gameTime());
    }

    @Override
    public void removeComputerEventListener(String sourceId) {
        if (sourceId == null) return;
        computerEventListeners.remove(sourceId);
        // When the last listener goes away, the baselines are discarded. A later listener then
        // starts from a fresh baseline.
        if (computerEventListeners.isEmpty()) {
            computerEventBaselines.clear();
            computerEventDisplayId = null;
            computerEventBaselineReady = false;
        }
    }

    @Override
    public void reportComputerRejection(String sourceId, String operation, String error, String channelName) {
        if (error == null || error.isBlank()) return;
        Consumer<ComputerEvent> listener = computerEventListeners.get(sourceId);
        if (listener == null) return;
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("operation", cleanEventText(operation, 32));
        payload.put("error", cleanEventText(error, 64));
        if (channelName != null && !channelName.isBlank()) payload.put("channel", cleanEventText(channelName, 16));
        // The dedupe key includes the source and the cleaned payload, so the same rejection
        // repeated in one budget window is reported only once.
        String key = "rejected:" + sourceId + ":" + payload;
        if (!reserveComputerEvent(key)) return;
        safelyDeliver(listener, new ComputerEvent("afn_channel_rejected", payload));
    }

    /**
     * Emits events as differences from the previous tick's baselines. A channel seen for the first
     * time only records its baseline. Channels that disappear while active get a final stop event.
     * When computer reading is off, all baselines are dropped and rebuilt once reading is allowed
     * again.
     */
    private void publishComputerEvents(long now) {
        if (computerEventListeners.isEmpty()) return;
        if (!computerRead) {
            computerEventBaselines.clear();
            computerEventDisplayId = null;
            computerEventBaselineReady = false;
            return;
        }
        if (!computerEventBaselineReady) {
            captureComputerEventBaseline(now);
            return;
        }
        Set<UUID> live = new HashSet<>();
        for (BridgeChannel channel : state.channels()) {
            live.add(channel.id());
            int strength = effectiveStrength(channel, now);
            EventBaseline next = eventBaseline(channel, strength);
            EventBaseline old = computerEventBaselines.put(channel.id(), next);
            if (old == null) continue;
            boolean wasActive = old.strength() > 0;
            boolean active = strength > 0;
            if (!wasActive && active) broadcastEvent("afn_channel_started", channelEvent(channel, strength));
            else if (wasActive && !active) broadcastEvent("afn_channel_stopped", channelEvent(channel, 0));
            else if (wasActive && active && old.strength() != strength) broadcastEvent("afn_channel_changed", channelEvent(channel, strength));
            InformationValue effective = effectiveInformationValue(channel).orElse(null);
            long effectiveRevision = effectiveInformationRevision(channel);
            // A value event fires when the revision, the presence flag or the value itself
            // differs. This is why an unchanged revision with a different value still reports.
            if (old.informationRevision() == effectiveRevision && old.valuePresent() == (effective != null) && Objects.equals(old.value(), effective)) continue;
            Map<String, Object> payload = channelEvent(channel, strength);
            payload.put("revision", effectiveRevision);
            payload.put("value_present", effective != null);
            if (effective != null) {
                String kind = effective.subtype().serializedName();
                payload.put("value_kind", kind);
                payload.put("channel_value", computerValue(effective));
                payload.put("subtype", kind);
            }
            else { payload.put("value_kind", ""); payload.put("channel_value", ""); }
            broadcastEvent("afn_channel_value_changed", payload);
            // The same payload goes out under two event names.
            broadcastEvent("afn_information_changed", payload);
        }
        List<Map.Entry<UUID, EventBaseline>> removed = computerEventBaselines.entrySet().stream().filter(entry -> !live.contains(entry.getKey())).toList();
        for (Map.Entry<UUID, EventBaseline> entry : removed) {
            EventBaseline old = entry.getValue();
            if (old.strength() > 0) {
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("channel", old.name());
                payload.put("type", old.type().serializedName());
                payload.put("active", false);
                payload.put("strength", 0);
                broadcastEvent("afn_channel_stopped", payload);
            }
            computerEventBaselines.remove(entry.getKey());
        }
        UUID display = state.selectedDisplayId().orElse(null);
        if (!Objects.equals(computerEventDisplayId, display)) {
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("channel", display == null ? "" : state.find(display).map(BridgeChannel::name).orElse(""));
            broadcastEvent("afn_display_changed", payload);
            computerEventDisplayId = display;
        }
    }

    private void captureComputerEventBaseline(long now) {
        computerEventBaselines.clear();
        // The baseline counts as ready only while computer reading is allowed, so
        // publishComputerEvents retries the capture later.
        computerEventBaselineReady = computerRead;
        if (!computerRead) return;
        for (BridgeChannel channel : state.channels()) {
            int strength = effectiveStrength(channel, now);
            computerEventBaselines.put(channel.id(), eventBaseline(channel, strength));
        }
        computerEventDisplayId = state.selectedDisplayId().orElse(null);
    }

    private static Map<String, Object> channelEvent(BridgeChannel channel, int strength) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("channel", channel.name());
        payload.put("type", channel.type().serializedName());
        payload.put("active", strength > 0);
        // The reported strength is clamped to the redstone range 0..15, while "active" still uses
        // the unclamped value.
        payload.put("strength", Math.max(0, Math.min(15, strength)));
        return payload;
    }

    private EventBaseline eventBaseline(BridgeChannel channel, int strength) {
        InformationValue effective = effectiveInformationValue(channel).orElse(null);
        return new EventBaseline(strength, effectiveInformationRevision(channel), effective != null, effective, channel.type(), channel.name());
    }

    private void publishChannelTimeout(UUID channelId, int strength) {
        if (computerEventListeners.isEmpty() || !computerRead) return;
        BridgeChannel channel = state.find(channelId).orElse(null);
        if (channel != null) broadcastEvent("afn_channel_timeout", channelEvent(channel, strength));
    }

    private void broadcastEvent(String name, Map<String, Object> payload) {
        // Identical name and payload pairs share one budget reservation, which suppresses
        // duplicates. The listeners are copied first so a callback can add or remove listeners
        // without breaking the iteration.
        if (!reserveComputerEvent(name + ":" + payload)) return;
        ComputerEvent event = new ComputerEvent(name, payload);
        List<Consumer<ComputerEvent>> listeners = List.copyOf(computerEventListeners.values());
        listeners.forEach(listener -> safelyDeliver(listener, event));
    }

    private static void safelyDeliver(Consumer<ComputerEvent> listener, ComputerEvent event) {
        try { listener.accept(event); }
	        catch (RuntimeException ignored) { /* Computer callbacks may not break simulation updates. */ }
    }
    /**
     * The budget holds 128 reservations, keyed by game time.
     */
    private final BridgeComputerEventBudget computerEventBudget = new BridgeComputerEventBudget(128);
    private boolean reserveComputerEvent(String key) {
        return computerEventBudget.reserve(gameTime(), key);
    }

    /**
     * Close failures, including LinkageError from a missing class, are swallowed so one broken
     * link cannot stop a teardown loop.
     */
    private static void safeClose(ManagedAfnTransmitter transmitter) {
        if (transmitter == null) return;
        try { transmitter.close(); }
	        catch (RuntimeException | LinkageError ignored) { }
    }

    private static void safeClose(ManagedAfnReceiver receiver) {
        if (receiver == null) return;
        try { receiver.close(); }
	        catch (RuntimeException | LinkageError ignored) { }
    }

    private static String cleanEventText(String value, int maximum) {
        if (value == null) return "";
        StringBuilder clean = new StringBuilder(Math.min(value.length(), maximum));
        for (int offset = 0; offset < value.length() && clean.length() < maximum;) {
            int codePoint = value.codePointAt(offset);
            if (!Character.isISOControl(codePoint) && Character.getType(codePoint) != Character.FORMAT) clean.appendCodePoint(codePoint);
            offset += Character.charCount(codePoint);
        }
        return clean.toString();
    }

    private record EventBaseline(int strength, long informationRevision, boolean valuePresent, InformationValue value, ChannelType type, String name) {}
}
