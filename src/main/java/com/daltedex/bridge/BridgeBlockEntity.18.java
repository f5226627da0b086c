package com.daltedex.bridge;
import com.daltedex.AFNItems;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeMapPoint;
import com.daltedex.bridge.model.BridgeScreenPlacement;
import com.daltedex.bridge.model.BridgeState;
import com.daltedex.bridge.model.ChannelLeases;
import com.daltedex.bridge.synaxis.BridgeSynaxisRuntime;
import com.daltedex.data.BoardData;
import com.daltedex.data.BoardSettings;
import com.daltedex.network.ManagedAfnReceiver;
import com.daltedex.network.ManagedAfnTransmitter;
import com.daltedex.remote.AFNRemoteConfig;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.security.AuthBoardSecurityAccess;
import com.daltedex.security.AuthBoardVisualAccess;
import com.daltedex.structured.StructuredLimits;
import com.daltedex.structured.StructuredRuleWork;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BridgeBlockEntity extends BlockEntity implements AuthBoardVisualAccess, AuthBoardSecurityAccess, BridgeComputerAccess, AFNRemoteWakeService.RemoteWakeTarget, StructuredRuleWork {
    private static final UUID NIL_UUID = new UUID(0L, 0L);
    private ItemStack authBoard = ItemStack.EMPTY;
    private String credentialDisplayName = "";
    private boolean credentialDisplayCustomTitle;
    private String credentialDisplayFrequency = "";
    private boolean credentialDisplayInspectable;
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
    private final Map<UUID, String> lastErrors = new HashMap<>();
    private Map<UUID, BridgeRuleRuntime> structuredRules;
    private Map<UUID, Long> structuredResultRevisions;
    private Map<UUID, String> structuredOscillationLatches;
    private boolean structuredRulesConfigured;
    private boolean structuredRuntimeConfigEnabled;
    private StructuredLimits structuredRuntimeLimits;
    private long structuredRuntimeConfigRevision = Long.MIN_VALUE;
    private boolean computerRead = true;
    private boolean computerActivate = true;
    private boolean computerConfigure;
    private final LinkedHashSet<Integer> computerWhitelist = new LinkedHashSet<>();
    private final Map<Integer, Set<ComputerPolicyListener>> computerPolicyListeners = new HashMap<>();
    private final BridgeSynaxisRuntime synaxisRuntime = new BridgeSynaxisRuntime();
    private BigTouchPending bigTouchPending;
    private UUID remoteDeviceId;
    private final Map<UUID, UUID> remoteOwnerGenerations = new LinkedHashMap<>();
    private Map<UUID, BridgeRemoteCredential> remoteCredentials = Map.of();
    private boolean remoteChannelLimitMigrationPending;
    private boolean screenInteractionLocked;
    private List<BridgeScreenPlacement> screenPlacements = List.of();
    private boolean adaptiveRuntimeReady;
    private boolean topologyMigration;
    private record TemporaryTransmission(String sourceId, ManagedAfnTransmitter transmitter, long expiresAt,
            boolean attachAuth) {
        boolean expired(long now) {
            // Long.MAX_VALUE marks a transmission with no expiry, so it never expires however late
            // the game time gets.
            return expiresAt != Long.MAX_VALUE && now >= expiresAt;
        }
    }

    private BridgeComputerAccess.TemporaryResult temporaryTransmit(String sourceId, String frequency, int strength,
            long expiresAt, boolean attachAuth) {
        if (!computerActivate) return temporaryError("computer_activation_disabled");
        if (!validExternalSourceId(sourceId)) return temporaryError("invalid_source");
        // At most 32 temporary transmitters may be open at once, counted across all sources.
        // Pulses that have expired still count until they are removed from the map.
        if (temporaryTransmitters.size() >= 32) return temporaryError("temporary_transmitter_limit");
        try {
            String normalized = requireFrequency(frequency);
            BoardSettings.Validation validation = BoardSettings.validate(normalized, false, List.of());
            ItemStack normal = BoardData.empty().withSettings(validation.settings())
                    .applyTo(new ItemStack(AFNItems.FREQUENCY_BOARD.get()));
            // With attachAuth the key pairs the frequency board with the held auth board. It is
            // null when no credential is ready, which the next check turns into an error. Without
            // attachAuth the second half of the key is the empty frequency.
            Couple<RedstoneLinkNetworkHandler.Frequency> key = attachAuth
                    ? (credentialReady() ? Couple.create(RedstoneLinkNetworkHandler.Frequency.of(normal),
                            RedstoneLinkNetworkHandler.Frequency.of(authBoard)) : null)
                    : Couple.create(RedstoneLinkNetworkHandler.Frequency.of(normal), RedstoneLinkNetworkHandler.Frequency.EMPTY);
            if (key == null) return temporaryError("auth_board_unavailable");
            if (!(level instanceof ServerLevel serverLevel)) return temporaryError("server_unavailable");
            ManagedAfnTransmitter replacement = new ManagedAfnTransmitter(serverLevel, worldPosition, key);
            // The transmitter is closed if attach or setStrength fails, so a half-attached
            // transmitter is never left behind. The handle is only recorded after both calls
            // succeed.
            try {
                replacement.attach();
                replacement.setStrength(strength);
            } catch (RuntimeException | LinkageError ignored) {
                safeClose(replacement);
                return temporaryError("wireless_unavailable");
            }
            // A random UUID string is the handle. The caller must present it together with the
            // same source id to clear the transmission.
            String handle = UUID.randomUUID().toString();
            temporaryTransmitters.put(handle, new TemporaryTransmission(
                    sourceId, replacement, expiresAt, attachAuth));
            return new BridgeComputerAccess.TemporaryResult(true, "", strength > 0, strength, handle);
        } catch (RuntimeException ignored) {
            return temporaryError("invalid_frequency");
        }
    }

    private static BridgeComputerAccess.TemporaryResult temporaryError(String error) {
        return new BridgeComputerAccess.TemporaryResult(false, error, false, 0, "");
    }

    /**
     * Source ids must be non-blank, at most 128 chars, and hold no control or format code points.
     * The string is walked by code point, so surrogate pairs are checked as one character.
     */
    private static boolean validExternalSourceId(String sourceId) {
        if (sourceId == null || sourceId.isBlank() || sourceId.length() > 128) return false;
        for (int offset = 0; offset < sourceId.length(); offset += Character.charCount(sourceId.codePointAt(offset))) {
            int codePoint = sourceId.codePointAt(offset);
            if (Character.isISOControl(codePoint) || Character.getType(codePoint)
                    == Character.FORMAT) return false;
        }
        return true;
    }

    @Override
    public BridgeComputerAccess.TemporaryResult transmitTemporaryFromExternal(String sourceId, String frequency,
            int strength, boolean attachAuth) {
        // Strength is clamped to 1..15 here, so 0 becomes 1 and 20 becomes 15. That makes the
        // "active" flag in the result always true for these callers.
        return temporaryTransmit(sourceId, frequency, Math.max(1, Math.min(15, strength)), Long.MAX_VALUE, attachAuth);
    }

    @Override
    public BridgeComputerAccess.TemporaryResult pulseTemporaryFromExternal(String sourceId, String frequency,
            int strength, int durationTicks, boolean attachAuth) {
        // Pulses last from 1 to 1200 ticks inclusive. Anything outside that is rejected before any
        // frequency or transmitter work is done.
        if (durationTicks < 1 || durationTicks > 1_200) return temporaryError("invalid_duration");
        long now = gameTime();
        // Clamp instead of adding blindly: if now + durationTicks would pass Long.MAX_VALUE, the
        // expiry becomes Long.MAX_VALUE, which also reads as never expiring. For example, now =
        // 1000 and durationTicks = 20 gives an expiry of 1020.
        long expiry = now > Long.MAX_VALUE - durationTicks ? Long.MAX_VALUE : now + durationTicks;
        return temporaryTransmit(sourceId, frequency, Math.max(1, Math.min(15, strength)), expiry, attachAuth);
    }

    @Override
    public BridgeComputerAccess.ActionResult clearTemporaryFromExternal(String sourceId, String handle) {
        if (!validExternalSourceId(sourceId) || handle == null) {
            return new BridgeComputerAccess.ActionResult(false, "invalid_source_or_handle", false, 0);
        }
        TemporaryTransmission transmission = temporaryTransmitters.get(handle);
        // A handle that belongs to another source is answered the same as an unknown handle. One
        // source therefore cannot clear another's transmission.
        if (transmission == null || !transmission.sourceId().equals(sourceId)) {
            return new BridgeComputerAccess.ActionResult(false, "unknown_temporary_handle", false, 0);
        }
        temporaryTransmitters.remove(handle);
        safeClose(transmission.transmitter());
        return new BridgeComputerAccess.ActionResult(true, "", false, 0);
    }

    @Override
    public int clearTemporaryFromExternal(String sourceId) {
        if (!validExternalSourceId(sourceId)) return 0;
        int removed = 0;
        // An explicit iterator is used so entries can be removed while looping. Each transmitter
        // is closed before its entry leaves the map.
        for (Iterator<Map.Entry<String, TemporaryTransmission>> iterator
                = temporaryTransmitters.entrySet().iterator(); iterator.hasNext(); ) {
            TemporaryTransmission transmission = iterator.next().getValue();
            if (!transmission.sourceId().equals(sourceId)) continue;
            safeClose(transmission.transmitter());
            iterator.remove();
            removed++;
        }
        return removed;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Adaptive bridges do not start their own runtime on load. They ask the adaptive block to
        // refresh instead, and that happens only on the server.
        if (isAdaptiveBridge()) {
            if (level != null && !level.isClientSide) AdaptiveBridgeBlock.requestRefresh(level, worldPosition);
            return;
        }
        startBridgeRuntime();
    }

    private void startBridgeRuntime() {
        if (level == null || level.isClientSide) return;
        // The channel-limit trim may already be pending from loadAdditional, so the result is ORed
        // in. The block is marked changed once and the flag is then reset.
        remoteChannelLimitMigrationPending |= BridgeLongSignalMigration.trim(
                this.state, AFNRemoteConfig.maxChannelsPerDevice());
        if (remoteChannelLimitMigrationPending) {
            setChanged();
            remoteChannelLimitMigrationPending = false;
        }
        syncRemoteDirectory();
        synaxisRuntime.loaded(this);
        rebuildStructuredRules(false);
        // Timed activations are reconciled against the current game time before the transmitters
        // are refreshed. Stale timers therefore do not drive outputs.
        reconcileTimedActivations(level.getGameTime());
        refreshTransmitters();
    }

    @Override
    public void onChunkUnloaded() {
        // A non-origin adaptive part whose runtime was never made ready owns no runtime state, so
        // only the base unload runs. setRemoved uses the same guard.
        if (this instanceof AdaptiveBridgeBlockEntity adaptive
                && !adaptive.isOrigin()
                && !adaptiveRuntimeReady) {
            super.onChunkUnloaded();
            return;
        }
        clearStructuredRuntime();
        unregisterRemoteLive();
        clearRemoteReceptions();
        synaxisRuntime.unloaded(this);
        stopRuntime();
        super.onChunkUnloaded();
    }

    @Override
    public void setRemoved() {
        if (this instanceof AdaptiveBridgeBlockEntity adaptive
                && !adaptive.isOrigin()
                && !adaptiveRuntimeReady) {
            super.setRemoved();
            return;
        }
        clearStructuredRuntime();
        unregisterRemoteLive();
        clearRemoteReceptions();
        synaxisRuntime.unloaded(this);
        stopRuntime();
        super.setRemoved();
    }
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (!authBoard.isEmpty()) tag.put("AuthBoard", authBoard.saveOptional(registries));
        CompoundTag savedState = state.toTag();
        if (logisticsDispatches != null) {
            // Values still matching a pending non-dialogue logistics dispatch
            // are transient and are saved without the information value.
            ListTag savedChannels = savedState.getList("channels", Tag.TAG_COMPOUND);
            List<BridgeChannel> currentChannels = state.channels();
            // Saved and live channel lists are walked by index up to the shorter length. This
            // assumes state.toTag writes the channels in state.channels() order.
            int limit = Math.min(currentChannels.size(), savedChannels.size());
            for (int i = 0; i < limit; i++) {
                BridgeChannel channel = currentChannels.get(i);
                LogisticsDispatch dispatch = logisticsDispatches.get(channel.id());
                // The information value is stripped only when the channel's revision and value
                // still equal the dispatch's. Any later change is kept in the save.
                if (dispatch == null || dispatch.dialogueDispatch || !channel.hasInformationValue()
                        || channel.informationRevision() != dispatch.revision
                        || !channel.informationValue().equals(dispatch.value)) continue;
                savedChannels.set(i, channel.withoutInformationValue().toTag());
            }
        }
        tag.put("BridgeState", savedState);
        saveDialogueDispatchRevisions(tag);
        saveDialogueHistories(tag);
        tag.putBoolean("ComputerRead", computerRead);
        tag.putBoolean("ComputerActivate", computerActivate);
        tag.putBoolean("ComputerConfigure", computerConfigure);
        tag.putBoolean("ScreenInteractionLocked", screenInteractionLocked);
        tag.putIntArray("ComputerWhitelist", computerWhitelist.stream().mapToInt(Integer::intValue).toArray());
        tag.putUUID("SynaxisEndpointId", synaxisRuntime.endpointId());
        if (remoteDeviceId != null) tag.putUUID("RemoteDeviceId", remoteDeviceId);
        if (!remoteOwnerGenerations.isEmpty()) {
            ListTag generations = new ListTag();
            remoteOwnerGenerations.forEach((owner, generation) -> {
                CompoundTag entry = new CompoundTag();
                entry.putUUID("Owner", owner);
                entry.putUUID("Generation", generation);
                generations.add(entry);
            });
            tag.put("RemoteOwnerGenerations", generations);
        }
        saveStructuredRuntimeState(tag);
        saveScreenPlacements(tag);
        saveMapViewports(tag, false);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Map panning and device samples are not saved; reloading drops them.
        mapPanSessions = null;
        deferredMapReceptionFit = null;
        mapDeviceSamples = null;
        authBoard = tag.contains("AuthBoard", Tag.TAG_COMPOUND)
                ? ItemStack.parseOptional(registries, tag.getCompound("AuthBoard")) : ItemStack.EMPTY;
        // Anything that is not an auth board is dropped on load, and a valid board is forced to a
        // count of 1.
        if (!AFNItems.isAuthBoard(authBoard)) authBoard = ItemStack.EMPTY;
        else authBoard.setCount(1);
        state = tag.contains("BridgeState", Tag.TAG_COMPOUND)
                ? BridgeState.fromTag(tag.getCompound("BridgeState"), bridgeFront())
                : new BridgeState();
        loadDialogueDispatchRevisions(tag);
        loadDialogueHistories(tag);
        loadScreenPlacements(tag);
        loadMapViewports(tag, true);
        // The trim result is kept pending, and setChanged waits until runtime start or the server
        // branch below, where a level is present.
        remoteChannelLimitMigrationPending = BridgeLongSignalMigration.trim(
                state, AFNRemoteConfig.maxChannelsPerDevice());
        clearStructuredRuntime();
        loadStructuredRuntimeState(tag);
        structuredRulesConfigured = hasStructuredRules(state);
        structuredRuntimeConfigEnabled = false;
        structuredRuntimeLimits = null;
        structuredRuntimeConfigRevision = Long.MIN_VALUE;
        remoteDeviceId = tag.hasUUID("RemoteDeviceId") ? tag.getUUID("RemoteDeviceId") : null;
        // A nil UUID is treated as no remote device id.
        if (NIL_UUID.equals(remoteDeviceId)) remoteDeviceId = null;
        remoteOwnerGenerations.clear();
        remoteCredentials = Map.of();
        ListTag generations = tag.getList("RemoteOwnerGenerations", Tag.TAG_COMPOUND);
        // At most 128 owner generations are read, and entries with a nil owner are skipped.
        for (int index = 0; index < generations.size() && index < 128; index++) {
            CompoundTag entry = generations.getCompound(index);
            if (entry.hasUUID("Owner") && entry.hasUUID("Generation")
                    && !NIL_UUID.equals(entry.getUUID("Owner"))) {
                remoteOwnerGenerations.put(entry.getUUID("Owner"), entry.getUUID("Generation"));
            }
        }
        // The single RemoteOwnerGeneration tag is used only when no generation list was saved. It
        // is tied to the owner of the current auth board, if there is one.
        if (generations.isEmpty() && tag.hasUUID("RemoteOwnerGeneration")) {
            authData().owner().ifPresent(owner -> remoteOwnerGenerations.put(owner,
                    safeRemoteOwnerGeneration(tag.getUUID("RemoteOwnerGeneration"))));
        }
        // Owner generations are kept only while at least one channel has infinite range.
        if (infiniteRangeChannelIds(state).isEmpty()) remoteOwnerGenerations.clear();
        // A missing ComputerRead or ComputerActivate tag defaults to true. ComputerConfigure and
        // the screen lock default to false.
        computerRead = !tag.contains("ComputerRead", Tag.TAG_BYTE) || tag.getBoolean("ComputerRead");
        computerActivate = !tag.contains("ComputerActivate", Tag.TAG_BYTE) || tag.getBoolean("ComputerActivate");
        computerConfigure = tag.getBoolean("ComputerConfigure");
        screenInteractionLocked = tag.getBoolean("ScreenInteractionLocked");
        // Negative ids are skipped and at most 32 ids are kept.
        computerWhitelist.clear();
        if (tag.contains("ComputerWhitelist", Tag.TAG_INT_ARRAY)) {
            int[] savedIds = tag.getIntArray("ComputerWhitelist");
            for (int index = 0; index < savedIds.length && computerWhitelist.size() < 32; index++) {
                if (savedIds[index] >= 0) computerWhitelist.add(savedIds[index]);
            }
        }
        if (tag.hasUUID("SynaxisEndpointId")) synaxisRuntime.restoreEndpointId(tag.getUUID("SynaxisEndpointId"));
        leases.clear();
        logisticsDispatches = null;
        clearScreenEditActivations();
        clearTimedActivations();
        clearRemoteSyncRetry();
        bigTouchPending = null;
        // Every live transmitter, receiver and temporary transmission is closed before the maps
        // are cleared. Reloading over a running entity would otherwise leave links attached.
        transmitters.values().forEach(BridgeBlockEntity::safeClose);
        transmitters.clear();
        receivers.values().forEach(BridgeBlockEntity::safeClose);
        receivers.clear();
        wirelessRuntime.clear(); remoteReceptions = null; dirtyWirelessPayloads.clear();
        temporaryTransmitters.values().forEach(transmission -> safeClose(transmission.transmitter()));
        temporaryTransmitters.clear();
                 lastErrors.clear(); invalidateRedstonePoll();
        BoardData data = authData();
        credentialDisplayName = hasCredential() ? credentialVisualLabel(data) : "";
        credentialDisplayCustomTitle = hasCredential() && data.hasCustomTitle();
        credentialDisplayFrequency = "";
        credentialDisplayInspectable = false;
        if (level != null && !level.isClientSide && !computerPolicyListeners.isEmpty()) notifyComputerPolicies();
        // During a topology migration, or on an adaptive part that is not the ready controller,
        // the remote directory is not synced from this entity.
        if (level instanceof ServerLevel && !topologyMigration) {
            boolean activeRuntime = !isAdaptiveBridge()
                    || adaptiveRuntimeReady && controllerBridge() == this;
            if (activeRuntime) {
                remoteChannelLimitMigrationPending |= BridgeLongSignalMigration.trim(
                        this.state, AFNRemoteConfig.maxChannelsPerDevice());
                if (remoteChannelLimitMigrationPending) {
                    setChanged();
                    remoteChannelLimitMigrationPending = false;
                }
                syncRemoteDirectory();
            }
        }
    }

    private void saveStructuredRuntimeState(CompoundTag owner) {
        if (owner == null || !hasStructuredRules(state)) return;
        ListTag rows = new ListTag();
        for (BridgeChannel channel : state.channels()) {
            // At most 64 rule rows are written, and only channels with an output rule are
            // included.
            if (!channel.hasOutputRule() || rows.size() >= 64) continue;
            BridgeRuleRuntime runtime = structuredRules == null ? null : structuredRules.get(channel.id());
            // The saved revision is the highest of the channel's, the remembered and the live
            // runtime revision. A reload therefore never moves a rule's revision backwards.
            long revision = Math.max(channel.informationRevision(), structuredResultRevisions == null
                    ? 0L : structuredResultRevisions.getOrDefault(channel.id(), 0L));
            if (runtime != null) revision = Math.max(revision, runtime.resultRevision);
            String latch = structuredOscillationLatches == null ? ""
                    : structuredOscillationLatches.getOrDefault(channel.id(), "");
            boolean latched = !latch.isBlank();
            if (runtime != null && runtime.guard.latched()) {
                latched = true;
                latch = runtime.guard.latchedFingerprint();
            }
            CompoundTag row = new CompoundTag();
            row.putUUID("Channel", channel.id());
            row.putLong("ResultRevision", Math.max(0L, revision));
            if (latched) {
                row.putBoolean("OscillationLatched", true);
                // Latches are saved with guard version 3. The load side ignores latches below
                // version 3.
                row.putInt("OscillationGuardVersion", 3);
                row.putString("LatchFingerprint", boundedStructuredFingerprint(latch));
            }
            rows.add(row);
        }
        if (!rows.isEmpty()) owner.put("StructuredRuleResults", rows);
    }

    private void loadStructuredRuntimeState(CompoundTag owner) {
        structuredResultRevisions = null;
        structuredOscillationLatches = null;
        if (owner == null || !owner.contains("StructuredRuleResults", Tag.TAG_LIST)) {
            return;
        }
        ListTag rows = owner.getList("StructuredRuleResults", Tag.TAG_COMPOUND);
        Set<UUID> seen = new HashSet<>();
        // As on save, at most 64 rows are read. Duplicate or unknown channels, and channels
        // without an output rule, are skipped.
        for (int index = 0; index < rows.size() && index < 64; index++) {
            CompoundTag row = rows.getCompound(index);
            if (!row.hasUUID("Channel")) continue;
            UUID channelId = row.getUUID("Channel");
            BridgeChannel channel = state.find(channelId).orElse(null);
            if (channel == null || !channel.hasOutputRule() || !seen.add(channelId)) continue;
            long revision = row.contains("ResultRevision", Tag.TAG_ANY_NUMERIC)
                    ? row.getLong("ResultRevision") : 0L;
            // The revision is floored at 0 and at the channel's own information revision.
            rememberStructuredRevision(channelId, Math.max(channel.informationRevision(), Math.max(0L, revision)));
            if (row.getBoolean("OscillationLatched") && row.getInt("OscillationGuardVersion") >= 3) {
                String fingerprint = boundedStructuredFingerprint(row.getString("LatchFingerprint"));
                if (!fingerprint.isBlank()) {
                    if (structuredOscillationLatches == null) structuredOscillationLatches = new HashMap<>();
                    structuredOscillationLatches.put(channelId, fingerprint);
                }
            }
        }
    }

    private void saveScreenPlacements(CompoundTag owner) {
        // Adaptive bridges always write the list, even when it is empty. Plain bridges write it
        // only when they have placements.
        if (!isAdaptiveBridge() && screenPlacements.isEmpty()) return;
        ListTag placements = new ListTag();
        for (BridgeScreenPlacement placement : screenPlacements) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Channel", placement.channelId());
            entry.putInt("X", placement.x());
            entry.putInt("Y", placement.y());
            entry.putInt("Width", placement.width());
            entry.putInt("Height", placement.height());
            placements.add(entry);
        }
        owner.put("ScreenPlacements", placements);
    }

}
