package com.daltedex.bridge;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeChannelTransitions;
import com.daltedex.bridge.model.BridgeState;
import com.daltedex.bridge.model.ChannelLeases;
import com.daltedex.bridge.model.ChannelType;
import com.daltedex.bridge.model.InformationSubtype;
import com.daltedex.bridge.model.InformationValue;
import com.daltedex.bridge.model.SecondaryMode;
import com.daltedex.bridge.model.SourceKind;
import com.daltedex.network.ManagedAfnTransmitter;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.security.AuthBoardSecurityAccess;
import com.daltedex.security.AuthBoardVisualAccess;
import com.daltedex.structured.StructuredRuleWork;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BridgeBlockEntity extends BlockEntity implements AuthBoardVisualAccess, AuthBoardSecurityAccess,
        BridgeComputerAccess, AFNRemoteWakeService.RemoteWakeTarget, StructuredRuleWork {
    private BridgeState state = new BridgeState();
    private final Map<UUID, ChannelLeases> leases = new HashMap<>();
    private final Map<String, TemporaryTransmission> temporaryTransmitters = new HashMap<>();
    private boolean computerRead = true;
    private boolean computerActivate = true;
    private boolean computerConfigure;
    private final LinkedHashSet<Integer> computerWhitelist = new LinkedHashSet<>();
    private final Map<Integer, Set<BridgeComputerAccess.ComputerPolicyListener>> computerPolicyListeners = new HashMap<>();

    private record TemporaryTransmission(String sourceId, ManagedAfnTransmitter transmitter, long expiresAt,
                                         boolean attachAuth) {
        boolean expired(long now) {
            // Long.MAX_VALUE marks a transmission with no expiry, so expired() is false for it at
            // any game time.
            return expiresAt != Long.MAX_VALUE && now >= expiresAt;
        }
    }

    private void applyComputerSettings(boolean read, boolean activate, boolean configure,
                                       List<Integer> requestedWhitelist) {
        LinkedHashSet<Integer> nextWhitelist = validatedComputerWhitelist(requestedWhitelist);
        // A request that changes nothing returns early, so listeners are not notified and the
        // block entity is not marked changed.
        if (computerRead == read && computerActivate == activate && computerConfigure == configure
                && computerWhitelist.equals(nextWhitelist)) {
            return;
        }
        // Computed before the fields are overwritten, since it compares the old activate flag
        // against the new one.
        boolean activationRevoked = computerActivate && !activate;
        // The difference is taken against the old whitelist before it is cleared; after the swap
        // below this set could no longer be built.
        Set<Integer> removedIds = new HashSet<>(computerWhitelist);
        removedIds.removeAll(nextWhitelist);
        computerRead = read;
        computerActivate = activate;
        computerConfigure = configure;
        computerWhitelist.clear();
        computerWhitelist.addAll(nextWhitelist);
        // Turning activation off drops every computer-owned lease and every temporary transmitter,
        // whichever computer owns it, so no computer output outlives the permission.
        if (activationRevoked) {
            for (ChannelLeases runtime : leases.values()) runtime.clearKind(SourceKind.COMPUTER);
            // Channels left with no live leases at the current game time are dropped from the map
            // rather than kept empty.
            leases.entrySet().removeIf(entry -> entry.getValue().size(gameTime()) == 0);
            temporaryTransmitters.values().forEach(entry -> safeClose(entry.transmitter()));
            temporaryTransmitters.clear();
            refreshTransmitters();
            syncPublicVisual();
        } else if (hasCredential() && !removedIds.isEmpty()) {
            // Only sources of computers dropped from the whitelist are cleared; leases owned by
            // still-authorised computers stay untouched.
            clearComputerSources(removedIds);
        }
        // Listeners are told on every real change, including one that only flips the read or
        // configure flag.
        notifyComputerPolicies();
        setChanged();
    }

    private static LinkedHashSet<Integer> validatedComputerWhitelist(List<Integer> requested) {
        List<Integer> safe = requested == null ? List.of() : requested;
        // More than 32 entries is rejected outright instead of truncated, so the stored whitelist
        // is left unchanged on this error.
        if (safe.size() > 32) {
            throw new IllegalArgumentException("ComputerID whitelist exceeds limit");
        }
        LinkedHashSet<Integer> result = new LinkedHashSet<>();
        for (Integer computerId : safe) {
            // A null, negative or repeated ID rejects the whole list; Set.add returning false is
            // what catches the duplicate.
            if (computerId == null || computerId < 0 || !result.add(computerId)) {
                throw new IllegalArgumentException("Invalid or duplicate ComputerID");
            }
        }
        return result;
    }

    private BridgeComputerAccess.ComputerPolicy computerPolicy(int computerId) {
        // Admission is checked against the whitelist as it stands now, so a policy built here
        // reflects the latest applied settings.
        boolean authorized = computerAdmissionAllows(hasCredential(), computerWhitelist, computerId);
        return authorized ? new BridgeComputerAccess.ComputerPolicy(true, computerRead, computerActivate,
                computerConfigure) : BridgeComputerAccess.ComputerPolicy.DENIED;
    }

    static boolean computerAdmissionAllows(boolean hasCredential, Set<Integer> whitelist,
                                           int computerId) {
        // Without a credential any non-negative ID is admitted and the whitelist is ignored; with
        // one, the ID must be in a non-null whitelist. A negative ID is always refused.
        return computerId >= 0 && (!hasCredential || whitelist != null && whitelist.contains(computerId));
    }

    private void notifyComputerPolicies() {
        // Listener lists are copied before any callback runs, so a listener that registers or
        // unregisters during onPolicyChanged cannot disturb this iteration.
        List<Map.Entry<Integer, List<BridgeComputerAccess.ComputerPolicyListener>>> pending =
                new ArrayList<>(computerPolicyListeners.size());
        computerPolicyListeners.forEach((computerId, listeners) -> pending.add(
                Map.entry(computerId, List.copyOf(listeners))));
        for (Map.Entry<Integer, List<BridgeComputerAccess.ComputerPolicyListener>> entry : pending) {
            BridgeComputerAccess.ComputerPolicy policy = computerPolicy(entry.getKey());
            for (BridgeComputerAccess.ComputerPolicyListener listener : entry.getValue()) {
                listener.onPolicyChanged(entry.getKey(), policy);
            }
        }
    }

    private void denyAndClearComputerPolicyListeners() {
        List<Map.Entry<Integer, List<BridgeComputerAccess.ComputerPolicyListener>>> pending =
                new ArrayList<>(computerPolicyListeners.size());
        computerPolicyListeners.forEach((computerId, listeners) -> pending.add(
                Map.entry(computerId, List.copyOf(listeners))));
        // The map is emptied before the DENIED callbacks run, so a listener that re-registers from
        // inside its callback is kept rather than wiped.
        computerPolicyListeners.clear();
        for (Map.Entry<Integer, List<BridgeComputerAccess.ComputerPolicyListener>> entry : pending) {
            for (BridgeComputerAccess.ComputerPolicyListener listener : entry.getValue()) {
                listener.onPolicyChanged(entry.getKey(), BridgeComputerAccess.ComputerPolicy.DENIED);
            }
        }
    }
    private void clearComputerSources(Set<Integer> computerIds) {
        if (computerIds == null || computerIds.isEmpty()) return;
        // Computer source IDs take the form "cc:" plus the number, e.g. computer 7 owns source
        // "cc:7"; null and negative IDs are skipped.
        Set<String> sourceIds = computerIds.stream().filter(id -> id != null && id >= 0)
                .map(id -> "cc:" + id).collect(Collectors.toSet());
        if (sourceIds.isEmpty()) return;
        boolean changed = false;
        for (ChannelLeases runtime : leases.values()) {
            // The compound OR keeps changed true once any channel reports a cleared lease, while
            // clear is still called for every channel and source.
            for (String sourceId : sourceIds) changed |= runtime.clear(SourceKind.COMPUTER, sourceId);
        }
        leases.entrySet().removeIf(entry -> entry.getValue().size(gameTime()) == 0);
        Iterator<Map.Entry<String, TemporaryTransmission>> iterator = temporaryTransmitters.entrySet().iterator();
        while (iterator.hasNext()) {
            TemporaryTransmission transmission = iterator.next().getValue();
            if (!sourceIds.contains(transmission.sourceId())) continue;
            safeClose(transmission.transmitter());
            iterator.remove();
            changed = true;
        }
        // Transmitters and the public visual are refreshed only when something was actually
        // removed.
        if (changed) { refreshTransmitters(); syncPublicVisual(); }
    }

    private void clearComputerSourcesExcept(Set<Integer> allowedComputerIds) {
        // A null set is treated as empty, which removes every computer lease and every temporary
        // transmitter.
        Set<String> allowedSources = (allowedComputerIds == null ? Stream.<Integer>empty() : allowedComputerIds.stream())
                .filter(id -> id != null && id >= 0).map(id -> "cc:" + id).collect(Collectors.toUnmodifiableSet());
        long now = gameTime();
        for (ChannelLeases runtime : leases.values()) {
            // Leases are read from a snapshot, so clearing on the live runtime does not disturb
            // the loop.
            for (ChannelLeases.Lease lease : runtime.snapshot(now)) {
                if (lease.key().kind() == SourceKind.COMPUTER && !allowedSources.contains(lease.key().sourceId())) {
                    runtime.clear(SourceKind.COMPUTER, lease.key().sourceId());
                }
            }
        }
        leases.entrySet().removeIf(entry -> entry.getValue().size(now) == 0);
        Iterator<Map.Entry<String, TemporaryTransmission>> iterator = temporaryTransmitters.entrySet().iterator();
        while (iterator.hasNext()) {
            TemporaryTransmission transmission = iterator.next().getValue();
            // Any temporary transmission whose source is not allowed is closed, computer-owned or
            // not.
            if (!allowedSources.contains(transmission.sourceId())) {
                safeClose(transmission.transmitter());
                iterator.remove();
            }
        }
    }

    @Override
    public boolean selectDisplayChannel(String name) {
        var channel = state.find(name);
        boolean result = channel.isPresent() && state.selectDisplay(channel.get().id());
        if (result) changedAndSync();
        return result;
    }

    @Override
    public Optional<String> selectNextDisplayChannel() {
        // Marked changed and synced even when the cycle yields no channel.
        var result = state.cycleDisplay(1); changedAndSync();
        return result.map(BridgeChannel::name);
    }

    @Override
    public Optional<String> selectPreviousDisplayChannel() {
        var result = state.cycleDisplay(-1); changedAndSync();
        return result.map(BridgeChannel::name);
    }

    @Override
    public BridgeComputerAccess.ActionResult setFromExternal(String sourceId, String channelName, int strength) {
        return mutateExternal(sourceId, channelName, (runtime, channel) -> runtime.set(SourceKind.COMPUTER, sourceId, strength));
    }

    @Override
    public BridgeComputerAccess.ActionResult pulseFromExternal(String sourceId, String channelName, int strength, int durationTicks) {
        return mutateExternal(sourceId, channelName, (runtime, channel) -> runtime.pulse(SourceKind.COMPUTER, sourceId, strength, gameTime(), durationTicks));
    }

    @Override
    public BridgeComputerAccess.ActionResult toggleFromExternal(String sourceId, String channelName, int strength) {
        return mutateExternal(sourceId, channelName, (runtime, channel) -> runtime.toggle(SourceKind.COMPUTER, sourceId, strength, gameTime()));
    }

    @Override
    public BridgeComputerAccess.ActionResult clearExternalSource(String sourceId, String channelName) {
        BridgeChannel channel = state.find(channelName).orElse(null);
        if (channel == null) return new BridgeComputerAccess.ActionResult(false, "unknown_channel", false, 0);
        ChannelLeases runtime = leases.get(channel.id());
        // A channel with no leases has nothing to clear; the reply still reports its current
        // effective strength.
        if (runtime == null) {
            int strength = effectiveStrength(channel, gameTime());
            return new BridgeComputerAccess.ActionResult(true, "", strength > 0, strength);
        }
        try {
            runtime.clear(SourceKind.COMPUTER, sourceId);
            // Strength is read after the clear, so the reply shows the value with this computer's
            // lease removed.
            int strength = effectiveStrength(channel, gameTime());
            // An emptied lease set is removed so the map only holds channels with live sources.
            if (runtime.size(gameTime()) == 0) leases.remove(channel.id());
            refreshTransmitters();
            syncPublicVisual();
            return new BridgeComputerAccess.ActionResult(true, "", strength > 0, strength);
        } catch (IllegalArgumentException exception) {
            return new BridgeComputerAccess.ActionResult(false, "invalid_source", false, 0);
        }
    }

    @Override
    public int clearExternalSource(String sourceId) {
        if (!validExternalSourceId(sourceId)) return 0;
        int count = 0;
        try {
            // The count is the number of channels that had a lease from this source, plus any
            // temporary transmissions cleared below.
            for (ChannelLeases runtime : leases.values()) if (runtime.clear(SourceKind.COMPUTER, sourceId)) count++;
        } catch (IllegalArgumentException exception) {
            return 0;
        }
        leases.entrySet().removeIf(entry -> entry.getValue().size(gameTime()) == 0);
        count += clearTemporaryFromExternal(sourceId);
        if (count > 0) { refreshTransmitters(); syncPublicVisual(); }
        return count;
    }

    @Override
    public BridgeComputerAccess.ActionResult clearChannelFromComputer(String channelName) {
        if (!computerConfigure) return new BridgeComputerAccess.ActionResult(false, "computer_configuration_disabled", false, 0);
        BridgeChannel channel = state.find(channelName).orElse(null);
        if (channel == null) return new BridgeComputerAccess.ActionResult(false, "unknown_channel", false, 0);
        // Removing the entry and then clearing every lease drops all sources on the channel, not
        // only computer ones.
        ChannelLeases runtime = leases.remove(channel.id());
        if (runtime != null) runtime.clearAll();
        refreshTransmitters();
        syncPublicVisual();
        // Strength is measured after every lease is gone, so it shows what the channel yields
        // without any lease.
        int strength = effectiveStrength(channel, gameTime());
        return new BridgeComputerAccess.ActionResult(true, "", strength > 0, strength);
    }

    @Override
    public BridgeComputerAccess.ConfigurationResult createChannelFromComputer(
            BridgeComputerAccess.ChannelDefinition definition) {
        if (!computerConfigure) return configurationError("computer_configuration_disabled");
        // Only a non-unified definition needs a type; a unified one may leave it null.
        if (definition == null || definition.name() == null
                || !definition.unifiedDefinition() && definition.type() == null) {
            return configurationError("invalid_definition");
        }
        try {
            // A blank type means no type intent; an unknown type throws and is reported as
            // invalid_definition.
            ChannelType intent = definition.type() == null || definition.type().isBlank() ? null
                    : ChannelType.parse(definition.type()).orElseThrow();
            BridgeChannel.Builder builder =
                    BridgeChannel.builder(UUID.randomUUID(), definition.name().strip())
                            .receiveEnabled(definition.receiveEnabled())
                            .displayEnabled(definition.displayed());
            String primary = normalizedOptionalFrequency(definition.frequency());
            // A non-unified FREQUENCY definition with an empty primary frequency is refused before
            // a channel is built.
            if (!definition.unifiedDefinition() && intent == ChannelType.FREQUENCY && primary.isEmpty()) {
                return configurationError("frequency_required_for_type_change");
            }
            SecondaryMode secondary = definition.unifiedDefinition()
                    ? SecondaryMode.parse(definition.secondaryMode()).orElseThrow()
                    : definition.attachAuth() ? SecondaryMode.AUTH : SecondaryMode.NONE;
            // A non-unified INFORMATION definition discards any frequency and secondary mode it
            // carried.
            if (!definition.unifiedDefinition() && intent == ChannelType.INFORMATION) {
                primary = "";
                secondary = SecondaryMode.NONE;
            }
            // A secondary frequency is kept only in MANUAL mode and must then be present and
            // valid; any other mode stores an empty string.
            String secondaryFrequency = secondary == SecondaryMode.MANUAL
                    ? normalizedRequiredFrequency(definition.secondaryFrequency())
                    : "";
            builder.primaryFrequency(primary).secondaryMode(secondary)
                    .secondaryFrequency(secondaryFrequency);
            // In the non-unified form an INFORMATION type always carries a value, even when
            // value() is null.
            boolean valuePresent = definition.unifiedDefinition() ? definition.valuePresent()
                    : intent == ChannelType.INFORMATION || definition.value() != null;
            if (valuePresent) {
                InformationValue value;
                if (definition.unifiedDefinition()) {
                    if (definition.value() == null) return configurationError("information_value_required");
                    value = parseUnifiedInformationValue(definition.subtype(), definition.value());
                } else {
                    // An unknown or missing subtype falls back to TEXT.
                    InformationSubtype subtype = InformationSubtype.parse(definition.subtype())
                            .orElse(InformationSubtype.TEXT);
                    value = InformationValue.initialFromExternal(subtype, definition.value());
                }
                builder.informationValue(value);
            }
            BridgeChannel channel = builder.build();
            return commitComputerAddition(channel);
        } catch (RuntimeException exception) {
            return configurationError("invalid_definition");
        }
    }

    @Override
    public BridgeComputerAccess.ConfigurationResult updateChannelFromComputer(
            String channelName, BridgeComputerAccess.ChannelPatch changes) {
        if (!computerConfigure) return configurationError("computer_configuration_disabled");
        BridgeChannel current = state.find(channelName).orElse(null);
        if (current == null) return configurationError("unknown_channel");
        if (changes == null) return configurationError("invalid_patch");
        // Set only once the value itself is being parsed, so a failure there is reported as
        // invalid_information_value instead of invalid_patch.
        boolean parsingInformationValue = false;
        try {
            ChannelType intent = changes.type() == null || changes.type().isBlank() ? null
                    : ChannelType.parse(changes.type()).orElseThrow();
            BridgeChannel.Builder builder = current.toBuilder();
            if (changes.name() != null) builder.name(changes.name().strip());
            // A null frequency keeps the current primary; a present one is normalized and may
            // become empty.
            String nextPrimary = changes.frequency() == null ? current.primaryFrequency()
                    : normalizedOptionalFrequency(changes.frequency());
            SecondaryMode nextSecondary = current.secondaryMode();
            String nextSecondaryFrequency = current.secondaryFrequency();
            // attachAuth true forces AUTH and drops any manual secondary frequency; false clears
            // AUTH but leaves other modes alone.
            if (changes.attachAuth() != null) {
                if (changes.attachAuth()) {
                    nextSecondary = SecondaryMode.AUTH;
                    nextSecondaryFrequency = "";
                } else if (nextSecondary == SecondaryMode.AUTH) {
                    nextSecondary = SecondaryMode.NONE;
                }
            }
            // In a unified patch the explicit secondary mode is applied after attachAuth and so
            // overrides it.
            if (changes.unifiedPatch() && changes.secondaryMode() != null) {
                nextSecondary = SecondaryMode.parse(changes.secondaryMode()).orElseThrow();
                nextSecondaryFrequency = nextSecondary == SecondaryMode.MANUAL
                        ? normalizedRequiredFrequency(changes.secondaryFrequency()) : "";
            } else if (changes.unifiedPatch() && changes.secondaryFrequency() != null) {
                // A lone secondary frequency is accepted only when the resulting mode is already
                // MANUAL.
                if (nextSecondary != SecondaryMode.MANUAL) {
                    return configurationError("secondary_frequency_requires_manual_mode");
                }
                nextSecondaryFrequency = normalizedRequiredFrequency(changes.secondaryFrequency());
            }
            // The INFORMATION type wipes both frequencies and the secondary mode whatever the
            // patch set earlier.
            if (intent == ChannelType.INFORMATION) {
                nextPrimary = "";
                nextSecondary = SecondaryMode.NONE;
                nextSecondaryFrequency = "";
            } else if (intent == ChannelType.FREQUENCY && nextPrimary.isEmpty()) {
                return configurationError("frequency_required_for_type_change");
            }
            builder.primaryFrequency(nextPrimary)
                    .secondaryMode(nextSecondary)
                    .secondaryFrequency(nextSecondaryFrequency);
            boolean valueConfigurationRequested = changes.valueSpecified() || changes.subtype() != null
                    || changes.valuePresent() != null;
            if (valueConfigurationRequested) {
                // Any value change on a channel whose current subtype is not configurable is
                // refused.
                if (current.hasInformationValue() && !current.informationSubtype().configurable()) {
                    return configurationError("information_subtype_read_only");
                }
                // With valuePresent unset, the value stays present if the channel has one or the
                // patch supplies one.
                boolean nextPresent = changes.valuePresent() == null
                        ? current.hasInformationValue() || changes.valueSpecified()
                        : changes.valuePresent();
                if (!nextPresent) {
                    if (changes.valueSpecified()) return configurationError("value_present_conflict");
                    if (changes.subtype() != null) return configurationError("information_value_required_for_subtype_change");
                    // Dropping an existing value also moves the information revision forward.
                    if (current.hasInformationValue()) builder.clearInformationValue()
                            .informationRevision(nextInformationRevision(current.informationRevision()));
                } else if (changes.valueSpecified()) {
                    parsingInformationValue = true;
                    InformationValue nextValue = changes.unifiedPatch()
                            ? parseUnifiedInformationValue(changes.subtype(), changes.value())
                            : parseInformationValue(changes.subtype() == null
                            ? current.hasInformationValue() ? current.informationSubtype() : InformationSubtype.TEXT
                            : InformationSubtype.parse(changes.subtype()).orElseThrow(), changes.value());
                    builder.informationValue(nextValue)
                            .informationRevision(BridgeChannelTransitions.informationRevision(current, nextValue));
                } else {
                    InformationSubtype targetSubtype = changes.subtype() == null
                            ? current.hasInformationValue() ? current.informationSubtype() : null
                            : InformationSubtype.parse(changes.subtype()).orElseThrow();
                    // A subtype change without a new value is accepted only if it names the
                    // subtype already in place.
                    if (!current.hasInformationValue() || targetSubtype == null
                            || current.informationSubtype() != targetSubtype) {
                        return configurationError("information_value_required_for_subtype_change");
                    }
                }
            }
            // Switching to INFORMATION needs either an existing value or one supplied in this
            // patch.
            if (intent == ChannelType.INFORMATION && !current.hasInformationValue() && !changes.valueSpecified()) return configurationError("information_value_required_for_type_change");
            if (changes.receiveEnabled() != null) builder.receiveEnabled(changes.receiveEnabled());
            if (changes.displayed() != null) builder.displayEnabled(changes.displayed());
            BridgeChannel next = builder.build();
            return commitComputerReplacement(current, next);
        } catch (RuntimeException exception) {
            return configurationError(parsingInformationValue ? "invalid_information_value" : "invalid_patch");
        }
    }
    private BridgeComputerAccess.ConfigurationResult applyLegacyTypeIntent(
            BridgeChannel current, ChannelType requested, Object replacementValue, boolean replacementSpecified) {
        // Only an INFORMATION request with a replacement value can fail in value parsing; other
        // failures are reported as invalid_channel_type.
        boolean parsingInformationValue = requested == ChannelType.INFORMATION && replacementSpecified;
        try {
            BridgeChannel.Builder builder = current.toBuilder();
            if (requested == ChannelType.FREQUENCY) {
                String primary = current.primaryFrequency();
                if (replacementSpecified) {
                    // A FREQUENCY replacement must be a String; any other type is refused before
                    // it is validated.
                    if (!(replacementValue instanceof String value)) {
                        return configurationError("frequency_required_for_type_change");
                    }
                    primary = requireFrequency(value);
                }
                // The check also covers keeping the current primary, which may already be empty.
                if (primary.isEmpty()) return configurationError("frequency_required_for_type_change");
                builder.primaryFrequency(primary);
            } else {
                if (!current.hasInformationValue() && !replacementSpecified) {
                    return configurationError("information_value_required_for_type_change");
                }
                builder.primaryFrequency("").secondaryMode(SecondaryMode.NONE)
                        .secondaryFrequency("");
                if (replacementSpecified) {
                    // A channel without a value gets its replacement parsed as TEXT.
                    InformationSubtype subtype = current.hasInformationValue()
                            ? current.informationSubtype() : InformationSubtype.TEXT;
                    if (!subtype.configurable()) return configurationError("information_subtype_read_only");
                    InformationValue nextValue = parseInformationValue(subtype, replacementValue);
                    builder.informationValue(nextValue)
                            .informationRevision(BridgeChannelTransitions.informationRevision(current, nextValue));
                }
            }
            BridgeChannel next = builder.build();
            return commitComputerReplacement(current, next);
        } catch (RuntimeException exception) {
            return configurationError(parsingInformationValue
                    ? "invalid_information_value" : "invalid_channel_type");
        }
    }

    @Override
    public BridgeComputerAccess.ConfigurationResult removeChannelFromComputer(String channelName) {
        if (!computerConfigure) return configurationError("computer_configuration_disabled");
        BridgeChannel current = state.find(channelName).orElse(null);
        if (current == null) return configurationError("unknown_channel");
        return commitComputerRemoval(current);
    }

}
