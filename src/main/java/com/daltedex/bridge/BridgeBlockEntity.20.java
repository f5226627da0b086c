package com.daltedex.bridge;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeScreenPlacement;
import com.daltedex.bridge.model.BridgeState;
import com.daltedex.bridge.model.ChannelLeases;
import com.daltedex.bridge.model.InformationValue;
import com.daltedex.bridge.model.SourceKind;
import com.daltedex.bridge.model.SynaxisFormat;
import com.daltedex.bridge.synaxis.BridgeSynaxisRuntime;
import com.daltedex.bridge.synaxis.SynaxisConnectionPolicy;
import com.daltedex.bridge.synaxis.SynaxisEndpointSnapshot;
import com.daltedex.bridge.synaxis.SynaxisInputPolicy;
import com.daltedex.bridge.synaxis.SynaxisPortDescriptor;
import com.daltedex.bridge.synaxis.SynaxisPortDirection;
import com.daltedex.bridge.synaxis.SynaxisSignal;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.security.AuthBoardSecurityAccess;
import com.daltedex.security.AuthBoardVisualAccess;
import com.daltedex.structured.StructuredRuleWork;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BridgeBlockEntity extends BlockEntity
        implements AuthBoardVisualAccess, AuthBoardSecurityAccess, BridgeComputerAccess,
        AFNRemoteWakeService.RemoteWakeTarget, StructuredRuleWork {
    private BridgeState state = new BridgeState();
    private final Map<UUID, ChannelLeases> leases = new HashMap<>();
    private Map<UUID, MapViewportCenter> mapViewportCenters;
    private boolean computerRead = true;
    private Map<UUID, ComputerDisplayCache> computerDisplayCache;
    private Map<String, Map<String, Object>> computerDisplaySnapshotCache = Map.of();
    private List<BridgeScreenPlacement> computerPlacementCacheSource;
    private List<Map<String, Object>> computerPlacementCacheRows = List.of();
    private boolean computerActivate = true;
    private boolean computerConfigure;
    private final Map<Integer, Set<BridgeComputerAccess.ComputerPolicyListener>> computerPolicyListeners = new HashMap<>();
    private final BridgeSynaxisRuntime synaxisRuntime = new BridgeSynaxisRuntime();
    private BigTouchPending bigTouchPending;
    private boolean screenInteractionLocked;
    private List<BridgeScreenPlacement> screenPlacements = List.of();

    private record MapViewportCenter(double x, double z) {
        // Rejects non-finite or out-of-range world coordinates.
        MapViewportCenter {
            if (!Double.isFinite(x) || !Double.isFinite(z) || Math.abs(x) > 1E15 || Math.abs(z) > 1E15) {
                throw new IllegalArgumentException("Invalid bridge world-map centre");
            }
        }
    }

    private enum InformationWritePriority {
        WIRELESS,
        SYNAXIS,
        COMPUTER,
        PLAYER
    }

    private record RuntimeLeaseSetResult(boolean accepted, boolean changed) {
        private static final RuntimeLeaseSetResult ACCEPTED_UNCHANGED = new RuntimeLeaseSetResult(true, false);
        private static final RuntimeLeaseSetResult REJECTED = new RuntimeLeaseSetResult(false, false);
    }

    public void afn$reconcileSynaxisConnections(Set<String> connectedPortKeys) {
        // A null set means nothing is connected; the copy keeps the filters stable if the caller's
        // set changes later.
        Set<String> connected = connectedPortKeys == null ? Set.of() : Set.copyOf(connectedPortKeys);
        SynaxisEndpointSnapshot snapshot = synaxisRuntime.snapshot();
        Set<String> allowedSources = snapshot.ports().stream()
                .filter(port -> connected.contains(port.key()))
                .filter(port -> SynaxisConnectionPolicy.structurallyActivates(
                        state.find(port.channelId()).orElse(null), port))
                .map(BridgeBlockEntity::synaxisConnectionSource)
                .collect(Collectors.toSet());
        boolean changed = false;
        // Drops only "connection:" Synaxis leases whose port is no longer connected or no longer
        // activates; sample-driven Synaxis leases are left to the input path.
        for (ChannelLeases runtime : leases.values()) {
            for (ChannelLeases.Lease lease : runtime.snapshot(gameTime())) {
                if (lease.key().kind() == SourceKind.SYNAXIS && lease.key().sourceId().startsWith("connection:")
                        && !allowedSources.contains(lease.key().sourceId())) {
                    changed |= runtime.clear(SourceKind.SYNAXIS, lease.key().sourceId());
                }
            }
        }
        for (SynaxisPortDescriptor port : snapshot.ports()) {
            if (!connected.contains(port.key())) continue;
            BridgeChannel channel = state.find(port.channelId()).orElse(null);
            if (channel == null || !SynaxisConnectionPolicy.structurallyActivates(channel, port)) continue;
            // Each structurally activating connected port holds a strength-1 lease under its
            // "connection:"-prefixed source, kept apart from per-sample Synaxis leases that use
            // the bare source id.
            RuntimeLeaseSetResult result = trySetRuntimeLease(
                    channel.id(), SourceKind.SYNAXIS, synaxisConnectionSource(port), 1, gameTime());
            changed |= result.changed();
        }
        // Channels whose lease set is now empty are dropped, so a missing entry means no runtime
        // activation at all.
        leases.entrySet().removeIf(entry -> entry.getValue().size(gameTime()) == 0);
        // Transmitters and the public visual refresh only when some lease actually changed, so
        // repeated calls with the same connected set cost no sync.
        if (changed) {
            refreshTransmitters();
            syncPublicVisual();
        }
    }

    private static String synaxisConnectionSource(SynaxisPortDescriptor port) {
        return "connection:" + port.sourceId();
    }

    public List<BridgeChannel> afn$synaxisChannels() { return state.channels(); }

    public boolean afn$applySynaxisInput(SynaxisPortDescriptor port, SynaxisSignal sample, long currentTick) {
        BridgeChannel channel = state.find(port.channelId()).orElse(null);
        // Publish ports only report outward and never drive the channel; the check runs before the
        // null-channel branch, so a publish port never clears a lease.
        if (port.direction() == SynaxisPortDirection.PUBLISH) return false;
        // A port whose channel no longer exists gives up its lease instead of keeping a dangling
        // activation.
        if (channel == null) return clearSynaxisLease(port);
        SynaxisInputPolicy.Decision decision = SynaxisInputPolicy.evaluate(channel, port, sample);
        if (decision instanceof SynaxisInputPolicy.Decision.ClearActivation) {
            return clearSynaxisLease(port);
        }
        if (decision instanceof SynaxisInputPolicy.Decision.Ignore) return false;
        if (decision instanceof SynaxisInputPolicy.Decision.ActivationStrength activation) {
            RuntimeLeaseSetResult result = trySetRuntimeLease(
                    channel.id(), SourceKind.SYNAXIS, port.sourceId(), activation.strength(), currentTick);
            // Only a rising or changed nonzero strength counts as an explicit local activation; a
            // zero strength or an unchanged lease records nothing.
            if (activation.strength() > 0 && result.changed()) noteExplicitLocalActivation(channel.id());
            return result.changed();
        }
        InformationValue next = ((SynaxisInputPolicy.Decision.InformationUpdate) decision).value();
        // A channel that already holds a value of a non-configurable subtype keeps it, and a value
        // the channel rejects is dropped without claiming a write.
        if ((channel.hasInformationValue() && !channel.informationSubtype().configurable())
                || !channel.acceptsInformationValue(next)) return false;
        boolean changed = false;
        // Writing the same value again is a no-op, so an unchanged sample neither claims write
        // priority nor marks the block dirty.
        if (!channel.hasInformationValue() || !next.equals(channel.informationValue())) {
            // Synaxis ranks above wireless and below computer and player in the write-priority
            // order; a lost claim leaves the channel untouched.
            if (!claimInformationWrite(channel.id(), InformationWritePriority.SYNAXIS)) return false;
            BridgeChannel replacement = withInitializedMapSpan(channel.withInformationValue(next));
            if (state.replace(replacement) == BridgeState.MutationResult.OK) {
                changed = true;
                noteLocalInformationWrite(channel.id());
                setChanged();
            }
        }
        return changed;
    }

    /**
     * The returned result tells a rejected write apart from an accepted write that changed
     * nothing; callers use only the changed flag to decide on refresh.
     */
    private RuntimeLeaseSetResult trySetRuntimeLease(
            UUID channelId, SourceKind kind, String sourceId, int strength, long currentTick) {
        ChannelLeases runtime = leases.get(channelId);
        // Clearing a lease on a channel with no leases is accepted without allocating an empty
        // holder.
        if (strength == 0 && runtime == null) return RuntimeLeaseSetResult.ACCEPTED_UNCHANGED;
        boolean created = runtime == null;
        if (created) {
            runtime = new ChannelLeases();
            leases.put(channelId, runtime);
        }
        try {
            boolean changed = runtime.set(kind, sourceId, strength);
            // A set that leaves no live lease removes the holder, keeping the rule that every map
            // entry has at least one lease.
            if (runtime.size(currentTick) == 0) leases.remove(channelId, runtime);
            return new RuntimeLeaseSetResult(true, changed);
        } catch (IllegalArgumentException | IllegalStateException ignored) {
            // The two-argument remove only removes the holder placed here, not one another path
            // put in its place.
            if (created) leases.remove(channelId, runtime);
            return RuntimeLeaseSetResult.REJECTED;
        }
    }

    public void afn$clearSynaxisRuntimeSources() {
        boolean changed = false;
        for (ChannelLeases runtime : leases.values()) {
            if (runtime.clearKind(SourceKind.SYNAXIS) > 0) changed = true;
        }
        leases.entrySet().removeIf(entry -> entry.getValue().size(gameTime()) == 0);
        if (changed) {
            refreshTransmitters();
            syncPublicVisual();
        }
    }

    public void afn$pruneSynaxisRuntimeSources(SynaxisEndpointSnapshot snapshot) {
        // Receive ports with a live channel keep their sample leases under the bare source id.
        Set<String> allowed = snapshot.receivePorts().stream()
                .filter(port -> state.find(port.channelId()).isPresent())
                .map(SynaxisPortDescriptor::sourceId)
                .collect(Collectors.toSet());
        // Connection leases stay allowed only while the port's channel exists and still activates
        // structurally, matching the set the connection reconcile would grant.
        snapshot.ports().stream()
                .filter(port -> state.find(port.channelId()).isPresent())
                .filter(port -> SynaxisConnectionPolicy.structurallyActivates(
                        state.find(port.channelId()).orElse(null), port))
                .map(BridgeBlockEntity::synaxisConnectionSource)
                .forEach(allowed::add);
        boolean changed = false;
        for (ChannelLeases runtime : leases.values()) {
            for (ChannelLeases.Lease lease : runtime.snapshot(gameTime())) {
                // Every Synaxis lease outside both allowed sets is cleared, whether sample-driven
                // or connection-driven.
                if (lease.key().kind() == SourceKind.SYNAXIS && !allowed.contains(lease.key().sourceId())) {
                    changed |= runtime.clear(SourceKind.SYNAXIS, lease.key().sourceId());
                }
            }
        }
        leases.entrySet().removeIf(entry -> entry.getValue().size(gameTime()) == 0);
        if (changed) {
            refreshTransmitters();
            syncPublicVisual();
        }
    }

    private boolean clearSynaxisLease(SynaxisPortDescriptor port) {
        ChannelLeases runtime = leases.get(port.channelId());
        if (runtime == null) return false;
        boolean changed = runtime.clear(SourceKind.SYNAXIS, port.sourceId());
        // Mirrors the holder-removal rule of trySetRuntimeLease so a cleared channel leaves no
        // empty entry.
        if (runtime.size(gameTime()) == 0) leases.remove(port.channelId());
        return changed;
    }

    private static SynaxisSignal safeSynaxisDefault(SynaxisPortDescriptor port) {
        return port.format() == SynaxisFormat.BOOLEAN
                ? new SynaxisSignal.Bool(false)
                : SynaxisSignal.fromComponents(port.format(), List.of());
    }

    @Override
    public Map<String, Object> computerScreenSnapshot() {
        List<BridgeScreenPlacement> source = screenPlacements();
        // The cache is keyed on the identity of the placement list; any reassignment of
        // screenPlacements forces a rebuild even with equal contents.
        boolean refreshPlacements = computerPlacementCacheSource != source;
        if (!refreshPlacements) {
            // With the same list, a rename shows only in the cached "channel" column, so names are
            // rechecked row by row; a channel that no longer exists compares as "".
            for (int index = 0; index < source.size(); index++) {
                BridgeChannel channel = state.find(source.get(index).channelId()).orElse(null);
                String name = channel == null ? "" : channel.name();
                if (!name.equals(computerPlacementCacheRows.get(index).get("channel"))) {
                    refreshPlacements = true;
                    break;
                }
            }
        }
        if (refreshPlacements) {
            computerPlacementCacheRows = source.stream()
                    .map(placement -> {
                        BridgeChannel channel = state.find(placement.channelId()).orElse(null);
                        return Map.<String, Object>of(
                                "channel", channel == null ? "" : channel.name(),
                                "channel_id", placement.channelId().toString(),
                                "x", placement.x(), "y", placement.y(),
                                "width", placement.width(), "height", placement.height());
                    })
                    .toList();
            computerPlacementCacheSource = source;
        }
        // Map.of rejects null values, so every value here must be non-null.
        return Map.of(
                "adaptive", isAdaptiveBridge(),
                "width", adaptiveScreenWidth(),
                "height", adaptiveScreenHeight(),
                "enabled", state.screenEnabled(),
                "interaction_locked", screenInteractionLocked,
                "revision", revision(),
                "placements", computerPlacementCacheRows);
    }

    @Override
    public Map<String, Map<String, Object>> computerDisplaySnapshots() {
        if (computerDisplayCache == null) computerDisplayCache = new HashMap<>();
        // A size mismatch covers added or removed channels that the per-channel loop alone would
        // miss.
        boolean changed = computerDisplayCache.size() != state.channels().size();
        for (BridgeChannel channel : state.channels()) {
            ComputerDisplayCache cached = computerDisplayCache.get(channel.id());
            MapViewportCenter center = mapViewportCenters == null
                    ? null : mapViewportCenters.get(channel.id());
            // A cached entry is reused only while its presentation and map centre both still match
            // the live channel.
            if (cached != null && BridgeComputerScreenConfig.samePresentation(cached.channel(), channel)
                    && Objects.equals(cached.center(), center)) continue;
            computerDisplayCache.put(channel.id(), new ComputerDisplayCache(
                    channel, center, computerDisplaySnapshot(channel)));
            changed = true;
        }
        if (changed) {
            // Entries of deleted channels are removed before the snapshot map is rebuilt, so the
            // next size check compares against live channels only.
            computerDisplayCache.keySet().removeIf(id -> state.find(id).isEmpty());
            Map<String, Map<String, Object>> displays = new LinkedHashMap<>();
            for (BridgeChannel channel : state.channels()) {
                // Keys are lower-cased channel names; two names that differ only in case would
                // collide, and the later one would win.
                displays.put(channel.name().toLowerCase(Locale.ROOT),
                        computerDisplayCache.get(channel.id()).snapshot());
            }
            // The published map is an unmodifiable copy, so it can be handed out repeatedly until
            // the next change.
            computerDisplaySnapshotCache = Map.copyOf(displays);
        }
        return computerDisplaySnapshotCache;
    }

    private record ComputerDisplayCache(
            BridgeChannel channel, MapViewportCenter center, Map<String, Object> snapshot) {}

    private Map<String, Object> computerDisplaySnapshot(BridgeChannel channel) {
        Map<String, Object> display = new LinkedHashMap<>(BridgeComputerScreenConfig.snapshot(channel));
        MapViewportCenter center = mapViewportCenters == null
                ? null : mapViewportCenters.get(channel.id());
        // An unset centre is reported as false, not null, because Map.copyOf rejects null values.
        display.put("map_center", center == null ? false :
                Map.of("x", center.x(), "z", center.z()));
        return Map.copyOf(display);
    }

    @Override
    public Map<String, Object> setScreenFromComputer(Map<?, ?> changes) {
        if (!computerConfigure) return computerScreenError("computer_configuration_disabled");
        try {
            // Unknown keys throw IllegalArgumentException and end up as
            // invalid_screen_configuration.
            BridgeComputerScreenConfig.keys(changes,
                    Set.of("enabled", "interaction_locked", "placements", "expected_revision"));
            // The optimistic revision check happens before anything is changed, so a stale caller
            // alters nothing.
            if (changes.containsKey("expected_revision") && BridgeComputerScreenConfig.revision(
                    changes.get("expected_revision")) != revision()) {
                return computerScreenError("revision_conflict");
            }
            boolean enabled = changes.containsKey("enabled")
                    ? BridgeComputerScreenConfig.bool(changes.get("enabled")) : state.screenEnabled();
            boolean locked = changes.containsKey("interaction_locked")
                    ? BridgeComputerScreenConfig.bool(changes.get("interaction_locked"))
                    : screenInteractionLocked;
            BridgeState candidate = state;
            List<BridgeScreenPlacement> placements = screenPlacements;
            if (changes.containsKey("placements")) {
                if (!isAdaptiveBridge()) return computerScreenError("screen_layout_requires_adaptive_bridge");
                List<BridgeScreenPlacement> requested = new ArrayList<>();
                // At most 64 placement rows are read from the request.
                for (Object raw : BridgeComputerScreenConfig.sequence(changes.get("placements"), 64)) {
                    Map<?, ?> row = BridgeComputerScreenConfig.table(raw);
                    BridgeComputerScreenConfig.keys(row,
                            Set.of("channel", "channel_id", "x", "y", "width", "height"));
                    BridgeChannel channel = row.containsKey("channel") ? state
                            .find(BridgeComputerScreenConfig.string(row.get("channel"))).orElse(null) : null;
                    if (row.containsKey("channel_id")) {
                        // A malformed UUID string throws IllegalArgumentException from
                        // UUID.fromString, which is reported as invalid_screen_configuration.
                        BridgeChannel identified = state.find(UUID.fromString(
                                BridgeComputerScreenConfig.string(row.get("channel_id")))).orElse(null);
                        if (channel != null && identified != null
                                && !channel.id().equals(identified.id())) {
                            return computerScreenError("invalid_screen_layout");
                        }
                        // A named channel that does not resolve, or a channel_id that does not
                        // resolve, is unknown; when both resolve they must be the same channel.
                        if (row.containsKey("channel") && channel == null || identified == null) {
                            return computerScreenError("unknown_channel");
                        }
                        channel = identified;
                    }
                    if (channel == null) return computerScreenError("unknown_channel");
                    requested.add(new BridgeScreenPlacement(
                            channel.id(),
                            BridgeComputerScreenConfig.integer(row.get("x"), 0, adaptiveScreenWidth() - 1),
                            BridgeComputerScreenConfig.integer(row.get("y"), 0, adaptiveScreenHeight() - 1),
                            BridgeComputerScreenConfig.integer(row.get("width"), 1, adaptiveScreenWidth()),
                            BridgeComputerScreenConfig.integer(row.get("height"), 1, adaptiveScreenHeight())));
                }
                if (!validScreenPlacements(requested)) return computerScreenError("invalid_screen_layout");
                // The display channel order follows the request order, and a state that cannot
                // take that list rejects the whole layout.
                candidate = candidate.withCustomDisplayChannels(requested.stream()
                        .map(BridgeScreenPlacement::channelId).toList()).orElse(null);
                if (candidate == null) return computerScreenError("invalid_screen_layout");
                placements = List.copyOf(requested);
            }
            boolean lockChanged = screenInteractionLocked != locked;
            boolean layoutChanged = !screenPlacements.equals(placements);
            // Only lock or layout changes advance the configuration revision; a bare enabled
            // toggle does not.
            candidate.setScreenEnabled(enabled);
            if (lockChanged || layoutChanged) {
                candidate.advanceRevisionFrom(candidate.configurationRevision());
            }
            // The candidate, placements and lock are assigned together only after every check has
            // passed, so a rejected request changes none of them.
            state = candidate;
            screenPlacements = placements;
            screenInteractionLocked = locked;
            // Any pending big-touch interaction is dropped because the layout or settings it was
            // started under may have changed.
            bigTouchPending = null;
            changedAndSync();
            return Map.of("success", true, "error", "", "screen", computerScreenSnapshot());
        } catch (IllegalArgumentException exception) {
            return computerScreenError("invalid_screen_configuration");
        }
    }

    @Override
    public Map<String, Object> setChannelDisplayFromComputer(String name, Map<?, ?> changes) {
        if (!computerConfigure) return computerScreenError("computer_configuration_disabled");
        BridgeChannel current = state.find(name).orElse(null);
        if (current == null) return computerScreenError("unknown_channel");
        try {
            BridgeChannel replacement = BridgeComputerScreenConfig.patch(current, changes);
            // The patch is built before the revision check, so a malformed patch reports
            // invalid_screen_configuration even when the revision is also stale.
            if (changes.containsKey("expected_revision") && BridgeComputerScreenConfig.revision(
                    changes.get("expected_revision")) != revision()) {
                return computerScreenError("revision_conflict");
            }
            double[] center = changes.containsKey("map_center")
                    ? BridgeComputerScreenConfig.center(changes.get("map_center")) : null;
            // Changes that touch only presentation go straight into state; a change to activation
            // or output strength goes through commitComputerReplacement, and the channel is read
            // back afterwards.
            if (current.activationCondition().equals(replacement.activationCondition())
                    && current.outputSignalStrength().equals(replacement.outputSignalStrength())) {
                if (state.replace(replacement) != BridgeState.MutationResult.OK) {
                    return computerScreenError("invalid_screen_configuration");
                }
            } else {
                ConfigurationResult result = commitComputerReplacement(current, replacement);
                if (!result.success()) return computerScreenError(result.error());
                replacement = state.find(current.id()).orElseThrow();
            }
            // A map-mode channel keeps its centre when map_center is absent and takes a new one
            // when it is given; a map_center that parses to null, or any other mode, removes the
            // centre.
            if ("map".equals(replacement.interactionMode())
                    && (!changes.containsKey("map_center") || center != null)) {
                if (changes.containsKey("map_center")) {
                    if (mapViewportCenters == null) mapViewportCenters = new HashMap<>();
                    // The record constructor throws on non-finite values or values beyond 1E15,
                    // which is reported as invalid_screen_configuration.
                    mapViewportCenters.put(current.id(), new MapViewportCenter(center[0], center[1]));
                }
            } else {
                removeMapCenter(current.id());
            }
            bigTouchPending = null;
            changedAndSync();
            return Map.of(
                    "success", true,
                    "error", "",
                    "display", computerDisplaySnapshot(replacement));
        } catch (IllegalArgumentException exception) {
            return computerScreenError("invalid_screen_configuration");
        }
    }

    private static Map<String, Object> computerScreenError(String error) {
        return Map.of("success", false, "error", error);
    }

    @Override public List<ChannelSnapshot> channelSnapshots() { long now = gameTime(); return state.channels().stream().map(c -> computerSnapshot(c, now)).toList(); }
    @Override public Optional<ChannelSnapshot> channelSnapshot(String name) { long now = gameTime(); return state.find(name).map(c -> computerSnapshot(c, now)); }
    @Override public List<String> activeChannelNames() { long now = gameTime(); return state.channels().stream().filter(c -> effectiveStrength(c, now) > 0).map(BridgeChannel::name).toList(); }
    @Override public List<String> displayChannelNames() { return state.displayChannels().stream().map(BridgeChannel::name).toList(); }
    @Override public Optional<String> selectedDisplayChannel() { return state.selectedDisplayChannel().map(BridgeChannel::name); }
    @Override public boolean allowsComputerRead() { return computerRead; }
    @Override public boolean allowsComputerActivate() { return computerActivate; }
    @Override public boolean allowsComputerConfigure() { return computerConfigure; }

    @Override
    public void addComputerPolicyListener(int computerId, BridgeComputerAccess.ComputerPolicyListener listener) {
        if (listener == null) return;
        // Negative computer ids are told DENIED at once and are never registered.
        if (computerId < 0) {
            listener.onPolicyChanged(computerId, BridgeComputerAccess.ComputerPolicy.DENIED);
            return;
        }
        Set<BridgeComputerAccess.ComputerPolicyListener> listeners =
                computerPolicyListeners.computeIfAbsent(computerId,
                        ignored -> Collections.newSetFromMap(new IdentityHashMap<>()));
        listeners.add(listener);
        // A new listener is told the current policy right away, not only on the next change.
        listener.onPolicyChanged(computerId, computerPolicy(computerId));
    }

    @Override
    public void removeComputerPolicyListener(int computerId, BridgeComputerAccess.ComputerPolicyListener listener) {
        Set<BridgeComputerAccess.ComputerPolicyListener> listeners =
                computerPolicyListeners.get(computerId);
        if (listeners == null || listener == null) return;
        listeners.remove(listener);
        // Empty listener sets are removed so the map holds no entries for ids without listeners.
        if (listeners.isEmpty()) computerPolicyListeners.remove(computerId);
    }

    @Override
    public void setComputerPermissions(boolean read, boolean activate, boolean configure) {
        // Computer permissions can only be changed through a path tied to an authenticated player.
        throw new UnsupportedOperationException("Computer permissions require an authenticated player");
    }
}
