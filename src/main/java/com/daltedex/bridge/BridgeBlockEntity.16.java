package com.daltedex.bridge;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeState;
import com.daltedex.bridge.model.ChannelLeases;
import com.daltedex.bridge.model.InformationValue;
import com.daltedex.bridge.model.SourceKind;
import com.daltedex.bridge.synaxis.BridgeSynaxisRuntime;
import com.daltedex.data.BoardData;
import com.daltedex.network.AFNKey;
import com.daltedex.network.AFNWirelessPayload;
import com.daltedex.network.AFNWirelessPayloadArbitration;
import com.daltedex.network.AFNWirelessPayloadSnapshot;
import com.daltedex.network.ManagedAfnReceiver;
import com.daltedex.remote.AFNPhysicalStructureAdapter;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.security.AuthBoardSecurityAccess;
import com.daltedex.security.AuthBoardVisualAccess;
import com.daltedex.structured.StructuredRuleWork;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BridgeBlockEntity extends BlockEntity
    implements AuthBoardVisualAccess, AuthBoardSecurityAccess, BridgeComputerAccess,
        AFNRemoteWakeService.RemoteWakeTarget, StructuredRuleWork {
  private BridgeState state = new BridgeState();
  private final Map<UUID, ChannelLeases> leases = new HashMap<>();
  private final Map<UUID, ManagedAfnReceiver> receivers = new HashMap<>();
  private Map<UUID, LogisticsDispatch> logisticsDispatches;
  private Map<UUID, ScreenEditActivation> screenEditActivations;
  private final Map<UUID, WirelessChannelRuntime> wirelessRuntime = new HashMap<>();
  private Map<UUID, RemoteChannelReception> remoteReceptions;
  private final BridgeSynaxisRuntime synaxisRuntime = new BridgeSynaxisRuntime();
  private UUID remoteDeviceId;
  private final Map<UUID, UUID> remoteOwnerGenerations = new LinkedHashMap<>();
  private Map<UUID, BridgeRemoteCredential> remoteCredentials = Map.of();
  private boolean remoteSyncRetryScheduled;
  private int remoteSyncRetryAttempt;
  private long remoteSyncRetryAt = Long.MIN_VALUE;
  private boolean remoteSyncDeferred;

  private enum InformationWritePriority {
    WIRELESS,
    SYNAXIS,
    COMPUTER,
    PLAYER
  }

  /**
   * A snapshot of a channel's information and rule at the moment of a screen edit. outputReady
   * starts true when there is no rule to wait for.
   */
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

    private ScreenEditActivation(
        BridgeChannel channel, BridgeRuleRuntime rule, long requestedAt) {
      informationRevision = channel.informationRevision();
      valuePresent = channel.hasInformationValue();
      value = channel.informationValue();
      ruleRevision = channel.outputRuleRevision();
      this.rule = rule;
      this.requestedAt = requestedAt;
      outputReady = rule == null;
    }

    private boolean waiting() {
      return pulseStartedAt == Long.MIN_VALUE;
    }
  }

  @Override
  public void acceptRemoteWake(
      UUID targetChannelId,
      UUID sourceDeviceId,
      UUID sourceChannelId,
      UUID sourceOwner,
      Couple<RedstoneLinkNetworkHandler.Frequency> sourceKey,
      int strength,
      AFNWirelessPayload payload) {
    // Wakes are accepted only on the server and only with strengths 1..15. Zero means off and is
    // never delivered as a wake.
    if (!(level instanceof ServerLevel)
        || targetChannelId == null
        || sourceDeviceId == null
        || sourceChannelId == null
        || sourceOwner == null
        || sourceKey == null
        || strength < 1
        || strength > 15) {
      return;
    }
    var target = state.find(targetChannelId).orElse(null);
    var credential = remoteCredentials.get(targetChannelId);
    if (target == null
        || !target.infiniteRange()
        || !target.receiveEnabled()
        || credential == null
        || !credential.credential().admitsTransmitterOwner(sourceOwner)) {
      return;
    }
    // Compiling a foreign key can throw, including linkage errors. Any failure is treated as a key
    // mismatch and the wake is dropped.
    try {
      if (!credential.compiledKey().accepts(AFNKey.compile(sourceKey))) {
        return;
      }
    } catch (RuntimeException | LinkageError ignored) {
      return;
    }
    if (remoteReceptions == null) {
      remoteReceptions = new HashMap<>();
    }
    var channel =
        remoteReceptions.computeIfAbsent(targetChannelId, ignored -> new RemoteChannelReception());
    var source = new RemoteSourceId(sourceDeviceId, sourceChannelId);
    var next = new RemoteReception(strength, payload);
    // Map.put returns the previous reception for this source, so an identical repeat wake (same
    // strength and payload) leaves the delivery version unchanged and does not trigger a re-merge.
    if (!next.equals(channel.sources.put(source, next))) {
      channel.changed();
    }
  }

  @Override
  public void removeRemoteWake(
      UUID targetChannelId, UUID sourceDeviceId, UUID sourceChannelId) {
    if (remoteReceptions == null
        || targetChannelId == null
        || sourceDeviceId == null
        || sourceChannelId == null) {
      return;
    }
    var channel = remoteReceptions.get(targetChannelId);
    if (channel == null) {
      return;
    }
    if (channel.sources.remove(new RemoteSourceId(sourceDeviceId, sourceChannelId)) != null) {
      channel.changed();
      // Empty containers are removed so that a null remoteReceptions means no remote input
      // anywhere, which lets the merge take the ordinary path.
      if (channel.sources.isEmpty()) {
        remoteReceptions.remove(targetChannelId);
      }
      if (remoteReceptions.isEmpty()) {
        remoteReceptions = null;
      }
    }
  }

  private boolean syncRemoteDirectory() {
    return syncRemoteDirectory(infiniteRangeChannelIds(state).size());
  }

  private boolean syncRemoteDirectory(int remainingRevocations) {
    // Cleared on every entry so that only the defer branch below leaves it set for the caller to
    // inspect.
    remoteSyncDeferred = false;
    if (level == null) {
      return false;
    }
    var remoteIds = infiniteRangeChannelIds(state);
    if (remoteIds.isEmpty()) {
      remoteCredentials = Map.of();
      remoteOwnerGenerations.clear();
      if (remoteDeviceId != null) {
        // Syncing an empty endpoint list unregisters the device. The retry state is cleared only
        // if the service confirms it, so a failed removal stays retryable.
        var removed = AFNRemoteWakeService.syncDevice(
            level, remoteDeviceId, worldPosition, List.of(), this);
        if (removed) {
          clearRemoteSyncRetry();
        }
        return removed;
      }
      clearRemoteSyncRetry();
      return true;
    }
    var credentials = new LinkedHashMap<UUID, BridgeRemoteCredential>();
    var owners = new LinkedHashSet<UUID>();
    // Iterates a copy because state.replace below mutates the channel list while downgrading
    // channels that have no credential.
    for (var channel : List.copyOf(state.channels())) {
      if (!channel.infiniteRange()) {
        continue;
      }
      var credential = remoteCredential(channel);
      if (credential == null) {
        // A channel whose credential cannot be built loses infinite range rather than being
        // published without one.
        state.replace(channel.toBuilder().infiniteRange(false).build());
        setChanged();
        continue;
      }
      credentials.put(channel.id(), credential);
      owners.addAll(credential.claims());
    }
    remoteCredentials = Map.copyOf(credentials);
    // Drops buffered remote wakes for channels that are no longer remote. Their payloads must not
    // keep feeding the merge.
    retainRemoteReceptions(credentials.keySet());
    remoteOwnerGenerations.keySet().retainAll(owners);
    if (credentials.isEmpty()) {
      // Every infinite-range channel lacked a credential and was just downgraded. Re-entering
      // takes the empty branch, which unregisters the device instead of publishing zero endpoints.
      return syncRemoteDirectory(remainingRevocations);
    }
    if (remoteDeviceId == null) {
      remoteDeviceId = UUID.randomUUID();
      setChanged();
    }
    var footprint = remoteFootprintChunks();
    var physicalRoot = AFNPhysicalStructureAdapter.rootLevel(level);
    var knownPhysical = physicalRoot == null
        ? null
        : AFNRemoteWakeService.registeredPhysicalStructure(physicalRoot, remoteDeviceId)
            .orElse(null);
    var physicalResolution =
        AFNPhysicalStructureAdapter.resolve(level, worldPosition);
    // The structure was registered as physical before but cannot be resolved now. Syncing would
    // re-register it without its physical descriptor, so the sync is deferred and retried later.
    if (!physicalResolution.resolvedSafely() && knownPhysical != null) {
      remoteSyncDeferred = true;
      scheduleDeferredRemoteSyncRetry();
      if (AFNRemoteWakeService.diagnosticsEnabled()) {
        AFNRemoteWakeService.diagnostic(
            "bridge.remote.physical_lookup unresolved=true knownPhysical={} action=defer"
                + " retryAttempt={} retryAt={}",
            knownPhysical,
            remoteSyncRetryAttempt,
            remoteSyncRetryAt);
      }
      return true;
    }
    var physical = physicalResolution.resolvedSafely()
        ? physicalResolution.physical()
        : Optional.<AFNPhysicalStructureAdapter.PhysicalDescriptor>empty();
    if (AFNRemoteWakeService.diagnosticsEnabled() && !physicalResolution.resolvedSafely()) {
      AFNRemoteWakeService.diagnostic(
          "bridge.remote.physical_lookup unresolved=true knownPhysical={} action=ordinary",
          knownPhysical);
    }
    var endpoints = new ArrayList<AFNRemoteWakeService.EndpointSpec>(remoteIds.size());
    for (var channel : state.channels()) {
      if (!channel.infiniteRange()) {
        continue;
      }
      var credential = credentials.get(channel.id());
      if (credential != null) {
        endpoints.add(new AFNRemoteWakeService.EndpointSpec(
            channel.id(),
            credential.owner(),
            credential.key(),
            credential.credential(),
            channel.receiveEnabled(),
            footprint,
            physical.orElse(null)));
      }
    }
    var beforeService = infiniteRangeChannelIds(state);
    var synced = AFNRemoteWakeService.syncDevice(
        level, remoteDeviceId, worldPosition, endpoints, this);
    if (AFNRemoteWakeService.diagnosticsEnabled()) {
      AFNRemoteWakeService.diagnostic(
          "bridge.remote.sync device={} pos={} channels={} ok={} payloadOrigin={} physical={}",
          remoteDeviceId,
          worldPosition,
          endpoints.size(),
          synced,
          synaxisRuntime.endpointId(),
          physical.map(AFNPhysicalStructureAdapter.PhysicalDescriptor::structureId).orElse(null));
    }
    // A failed sync can itself revoke infinite range on some channels. If the set only shrank,
    // retry with the smaller set, but at most once per channel counted at the start, so the
    // recursion always ends.
    if (!synced && remainingRevocations > 0) {
      var remaining = infiniteRangeChannelIds(state);
      if (remaining.size() < beforeService.size() && beforeService.containsAll(remaining)) {
        return syncRemoteDirectory(remainingRevocations - 1);
      }
    }
    if (synced) {
      clearRemoteSyncRetry();
    } else {
      // If the service rejected the sync, receptions buffered under the old registration are
      // discarded rather than trusted.
      clearRemoteReceptions();
    }
    return synced;
  }

  private void retryDeferredRemoteSync(ServerLevel serverLevel) {
    if (!remoteSyncRetryScheduled
        || serverLevel == null
        || remoteDeviceId == null
        || infiniteRangeChannelIds(state).isEmpty()
        || serverLevel.getGameTime() < remoteSyncRetryAt) {
      return;
    }
    remoteSyncRetryScheduled = false;
    remoteSyncRetryAt = Long.MIN_VALUE;
    var synced = syncRemoteDirectory();
    // A deferred sync has already rescheduled itself. Refreshing transmitters or logging a failure
    // here would act on a sync that has not happened yet.
    if (remoteSyncDeferred) {
      // syncRemoteDirectory has already scheduled the next retry.
      return;
    }
    if (synced) {
      refreshTransmitters();
    } else if (AFNRemoteWakeService.diagnosticsEnabled()) {
      AFNRemoteWakeService.diagnostic(
          "bridge.remote.retry result=sync_failed device={} attempt={}",
          remoteDeviceId,
          remoteSyncRetryAttempt);
    }
  }

  private void publishRemoteEmission(
      BridgeChannel channel,
      WirelessChannelRuntime runtime,
      int strength,
      AFNWirelessPayload payload) {
    if (!channel.infiniteRange()) {
      return;
    }
    // Without a registered device there is nowhere to publish. The outbound state is reset so that
    // a later registration republishes from scratch.
    if (remoteDeviceId == null || level == null) {
      runtime.remoteOutboundStrength = 0;
      runtime.remoteOutboundPayload = null;
      return;
    }
    var now = gameTime();
    var dispatch = logisticsDispatches == null ? null : logisticsDispatches.get(channel.id());
    // A logistics pulse is sent once per dispatch, lasting 20 ticks, and is guarded by
    // remotePublished. It is sent only while the dispatch is mid-pulse and not yet resetting.
    if (dispatch != null
        && dispatch.resetAt == Long.MIN_VALUE
        && dispatch.pulseStartedAt != Long.MIN_VALUE
        && dispatch.payload != null
        && !dispatch.remotePublished
        && strength > 0) {
      AFNRemoteWakeService.emitPulse(
          level,
          new AFNRemoteWakeService.EndpointKey(remoteDeviceId, channel.id()),
          strength,
          dispatch.payload,
          20);
      dispatch.remotePublished = true;
    }
    var leases = this.leases.get(channel.id());
    var screenEdit = screenEditActivations == null
        ? null
        : screenEditActivations.get(channel.id());
    // A screen edit on a non-continuous channel becomes a single 2-tick pulse, sent once after its
    // local pulse has started and only while the screen-edit lease is still held.
    if (!channel.continuousActivation()
        && screenEdit != null
        && !screenEdit.waiting()
        && !screenEdit.remotePublished
        && strength > 0
        && leases != null
        && leases.contains(SourceKind.SCREEN_EDIT, "screen-edit", now)) {
      AFNRemoteWakeService.emitPulse(
          level,
          new AFNRemoteWakeService.EndpointKey(remoteDeviceId, channel.id()),
          strength,
          payload,
          2);
      screenEdit.remotePublished = true;
    }
    // Periodic timer pulses are skipped while a logistics dispatch owns the channel.
    // lastTimedPulseTick limits them to one per game tick.
    if (!channel.continuousActivation()
        && dispatch == null
        && strength > 0
        && leases != null
        && leases.contains(SourceKind.TIMER, "periodic", now)
        && runtime.lastTimedPulseTick() != now) {
      AFNRemoteWakeService.emitPulse(
          level,
          new AFNRemoteWakeService.EndpointKey(remoteDeviceId, channel.id()),
          strength,
          payload,
          2);
      runtime.markTimedPulse(now);
    }
    int continuousStrength = localContinuousStrength(channel, now);
    boolean payloadChanged =
        !Objects.equals(runtime.remoteOutboundPayload, payload);
    // A continuous output is republished when its strength or payload changes. When it drops to
    // zero, a single publish with strength 0 is sent, and only if something was previously on.
    boolean publish = continuousStrength > 0
        ? runtime.remoteOutboundStrength != continuousStrength || payloadChanged
        : runtime.remoteOutboundStrength > 0;
    runtime.remoteOutboundStrength = continuousStrength;
    runtime.remoteOutboundPayload = payload;
    if (publish) {
      if (AFNRemoteWakeService.diagnosticsEnabled()) {
        AFNRemoteWakeService.diagnostic(
            "bridge.remote.emit transportSource={}/{} payloadOrigin={}/{} strength={}"
                + " payloadRevision={} remoteRegistered={}",
            remoteDeviceId,
            channel.id(),
            payload == null ? null : payload.originBridgeId(),
            payload == null ? null : payload.originChannelId(),
            continuousStrength,
            payload == null ? null : payload.revision(),
            remoteDeviceId != null);
      }
      AFNRemoteWakeService.emit(
          level,
          new AFNRemoteWakeService.EndpointKey(remoteDeviceId, channel.id()),
          continuousStrength,
          payload);
    }
  }

  private boolean mergeWirelessReceptions(long now) {
    if (remoteReceptions == null) {
      return mergeOrdinaryWirelessReceptions(now);
    }
    return mergeWirelessAndRemoteReceptions(now);
  }

  /**
   * This is the fast path used when no remote wakes are buffered. It must stay equivalent to
   * mergeWirelessAndRemoteReceptions with no remote sources.
   */
  private boolean mergeOrdinaryWirelessReceptions(long now) {
    boolean changed = false;
    for (var listed : state.channels()) {
      var receiver = receivers.get(listed.id());
      var runtime = wirelessRuntime.get(listed.id());
      if (receiver == null || runtime == null) {
        continue;
      }
      int inbound = listed.receiveEnabled() ? receiver.receivedStrength() : 0;
      if (runtime.inboundStrength != inbound) {
        runtime.inboundStrength = inbound;
        observeDialoguePower(listed, inbound);
        changed = true;
      }
      // The payload is re-decoded only when the receiver's delivery version moves. Strength
      // changes alone are handled above.
      long deliveryVersion = receiver.payloadDeliveryVersion();
      if (runtime.observedDeliveryVersion == deliveryVersion) {
        continue;
      }
      runtime.observedDeliveryVersion = deliveryVersion;
      var snapshot = receiver.payloadSnapshot();
      if (!snapshot.present()) {
        continue;
      }
      var channel = state.find(listed.id()).orElse(null);
      if (channel == null || !channel.receiveEnabled()) {
        continue;
      }
      InformationValue incoming;
      try {
        incoming = BridgeWirelessValueCodec.decode(snapshot.payload().value()).orElse(null);
      } catch (RuntimeException ignored) {
        incoming = null;
      }
      // Fixed-subtype channels keep their first value. Wireless writes also yield to any
      // higher-priority writer that has claimed the channel.
      if (incoming == null
          || channel.hasInformationValue() && !channel.informationSubtype().configurable()
          || !channel.acceptsInformationValue(incoming)
          || !claimInformationWrite(channel.id(), InformationWritePriority.WIRELESS)) {
        continue;
      }
      // An equal value still counts as a dialogue reception but causes no state write and does not
      // bump the revision.
      if (channel.hasInformationValue() && channel.informationValue().equals(incoming)) {
        if (recordDialogueReception(channel, snapshot.payload(), incoming, now)) {
          changed = true;
        }
        continue;
      }
      BridgeChannel replacement;
      try {
        replacement = withInitializedMapSpan(channel).withInformationValue(incoming);
      } catch (RuntimeException ignored) {
        continue;
      }
      if (state.replace(replacement) != BridgeState.MutationResult.OK) {
        continue;
      }
      recordDialogueReception(replacement, snapshot.payload(), incoming, now);
      noteConditionSourceChange(replacement.id(), true);
      replacement = fitMapAfterReception(replacement);
      runtime.lastReceivedInformationRevision = replacement.informationRevision();
      // If this bridge is itself driving the channel, the received revision is marked so that it
      // is not echoed back out.
      runtime.blockedWirelessRevision =
          localOutboundStrength(channel, now) > 0 ? replacement.informationRevision() : -1L;
      setChanged();
      changed = true;
    }
    return changed;
  }

  private boolean mergeWirelessAndRemoteReceptions(long now) {
    boolean changed = false;
    for (var listed : state.channels()) {
      var receiver = receivers.get(listed.id());
      var runtime = wirelessRuntime.get(listed.id());
      if (receiver == null || runtime == null) {
        continue;
      }

      var remote = remoteReceptions == null
          ? null
          : remoteReceptions.get(listed.id());
      // Remote strength counts only on channels that are both receive-enabled and infinite-range.
      // The stronger of the local and remote signals wins.
      int remoteStrength = listed.receiveEnabled()
              && listed.infiniteRange()
              && remote != null
          ? remote.maximumStrength()
          : 0;
      int inbound = listed.receiveEnabled()
          ? Math.max(receiver.receivedStrength(), remoteStrength)
          : 0;
      if (runtime.inboundStrength != inbound) {
        runtime.inboundStrength = inbound;
        observeDialoguePower(listed, inbound);
        changed = true;
      }

      long deliveryVersion = receiver.payloadDeliveryVersion();
      long remoteVersion = remote == null ? 0L : remote.deliveryVersion;
      // Either the local or the remote delivery version moving forces a new arbitration, because
      // either can change the best payload.
      if (runtime.observedDeliveryVersion == deliveryVersion
          && runtime.observedRemoteDeliveryVersion == remoteVersion) {
        continue;
      }
      runtime.observedDeliveryVersion = deliveryVersion;
      runtime.observedRemoteDeliveryVersion = remoteVersion;

      var ordinary = receiver.payloadSnapshot();
      int bestStrength = ordinary.present() ? ordinary.sourceStrength() : 0;
      AFNWirelessPayload bestPayload = ordinary.payload();
      if (listed.receiveEnabled() && listed.infiniteRange() && remote != null) {
        // Remote sources compete with the local receiver's payload. The arbitration decides ties
        // and how strength is weighed against the payload.
        for (var reception : remote.sources.values()) {
          if (AFNWirelessPayloadArbitration.preferred(
              reception.strength, reception.payload, bestStrength, bestPayload)) {
            bestStrength = reception.strength;
            bestPayload = reception.payload;
          }
        }
      }

      var snapshot = AFNWirelessPayloadSnapshot.of(bestPayload, bestStrength);
      if (!snapshot.present()) {
        continue;
      }
      var channel = state.find(listed.id()).orElse(null);
      if (channel == null || !channel.receiveEnabled()) {
        continue;
      }
      InformationValue incoming;
      try {
        incoming = BridgeWirelessValueCodec.decode(snapshot.payload().value()).orElse(null);
      } catch (RuntimeException ignored) {
        incoming = null;
      }
      if (incoming == null
          || channel.hasInformationValue() && !channel.informationSubtype().configurable()
          || !channel.acceptsInformationValue(incoming)
          || !claimInformationWrite(channel.id(), InformationWritePriority.WIRELESS)) {
        continue;
      }
      if (channel.hasInformationValue() && channel.informationValue().equals(incoming)) {
        if (recordDialogueReception(channel, snapshot.payload(), incoming, now)) {
          changed = true;
        }
        continue;
      }
      BridgeChannel replacement;
      try {
        replacement = withInitializedMapSpan(channel).withInformationValue(incoming);
      } catch (RuntimeException ignored) {
        continue;
      }
      if (state.replace(replacement) != BridgeState.MutationResult.OK) {
        continue;
      }
      recordDialogueReception(replacement, snapshot.payload(), incoming, now);
      noteConditionSourceChange(replacement.id(), true);
      replacement = fitMapAfterReception(replacement);
      runtime.lastReceivedInformationRevision = replacement.informationRevision();
      if (localOutboundStrength(channel, now) > 0) {
        runtime.blockedWirelessRevision = replacement.informationRevision();
      } else {
        runtime.blockedWirelessRevision = -1L;
      }
      setChanged();
      changed = true;
    }
    return changed;
  }

  private static final class RemoteChannelReception {
    private final Map<RemoteSourceId, RemoteReception> sources = new HashMap<>();
    /**
     * Starts at 1 so that it never equals the 0 a reader uses when a channel has no remote entry.
     */
    private long deliveryVersion = 1L;

    /**
     * The version saturates at Long.MAX_VALUE instead of wrapping, which could make it repeat a
     * value a reader has already observed.
     */
    private void changed() {
      if (deliveryVersion < Long.MAX_VALUE) {
        deliveryVersion++;
      }
    }

    private int maximumStrength() {
      int maximum = 0;
      for (var reception : sources.values()) {
        maximum = Math.max(maximum, reception.strength);
        // 15 is the maximum redstone strength, so the scan can stop early.
        if (maximum == 15) {
          break;
        }
      }
      return maximum;
    }
  }

  private record RemoteSourceId(UUID deviceId, UUID channelId) {
  }

  private record RemoteReception(int strength, AFNWirelessPayload payload) {
  }

  private record BridgeRemoteCredential(
      UUID owner,
      BoardData credential,
      Couple<RedstoneLinkNetworkHandler.Frequency> key,
      AFNKey compiledKey,
      List<UUID> claims) {
  }
}
