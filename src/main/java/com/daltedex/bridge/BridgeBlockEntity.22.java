package com.daltedex.bridge;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeChannelTransitions;
import com.daltedex.bridge.model.BridgeFrequencyBoards;
import com.daltedex.bridge.model.BridgeState;
import com.daltedex.bridge.model.ChannelLeases;
import com.daltedex.bridge.model.ChannelType;
import com.daltedex.bridge.model.InformationSubtype;
import com.daltedex.bridge.model.InformationValue;
import com.daltedex.bridge.model.PortPosition;
import com.daltedex.bridge.model.RedstoneBinding;
import com.daltedex.bridge.model.RuntimeLeaseInvalidation;
import com.daltedex.bridge.model.SecondaryMode;
import com.daltedex.bridge.model.SourceKind;
import com.daltedex.bridge.model.SynaxisFormat;
import com.daltedex.bridge.synaxis.BridgeSynaxisRuntime;
import com.daltedex.data.BoardSettings;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.security.AuthBoardSecurityAccess;
import com.daltedex.security.AuthBoardVisualAccess;
import com.daltedex.structured.StructuredRuleWork;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BridgeBlockEntity extends BlockEntity implements AuthBoardVisualAccess, AuthBoardSecurityAccess, BridgeComputerAccess, AFNRemoteWakeService.RemoteWakeTarget, StructuredRuleWork {
    private BridgeState state = new BridgeState();
    private final Map<UUID, ChannelLeases> leases = new HashMap<>();
    private final Set<UUID> dirtyWirelessPayloads = new HashSet<>();
    private boolean computerConfigure;
    private final BridgeSynaxisRuntime synaxisRuntime = new BridgeSynaxisRuntime();

    @Override
    public ConfigurationResult setChannelTypeFromComputer(String channelName, String type,
                                                          Object replacementValue, boolean replacementSpecified) {
        if (!computerConfigure) return configurationError("computer_configuration_disabled");
        BridgeChannel current = state.find(channelName).orElse(null);
        if (current == null) return configurationError("unknown_channel");
        ChannelType requested = ChannelType.parse(type).orElse(null);
        if (requested == null) return configurationError("invalid_channel_type");
        return applyLegacyTypeIntent(current, requested, replacementValue, replacementSpecified);
    }
    @Override
    public ConfigurationResult setInformationSubtypeFromComputer(String channelName, String subtype,
                                                                 Object replacementValue, boolean replacementSpecified) {
        if (!computerConfigure) return configurationError("computer_configuration_disabled");
        BridgeChannel current = state.find(channelName).orElse(null);
        if (current == null) return configurationError("unknown_channel");
        InformationSubtype requested = InformationSubtype.parse(subtype).orElse(null);
        if (requested == null) return configurationError("invalid_information_subtype");
        if (!current.hasInformationValue() && !replacementSpecified) {
            return configurationError("not_information_channel");
        }
        // Asking for the subtype the channel already has, with no new value, is a no-op success.
        // It comes before the read-only check, so even a read-only subtype can be re-requested
        // this way.
        if (current.hasInformationValue() && requested == current.informationSubtype() && !replacementSpecified) {
            return configurationSuccess(current);
        }
        if (!requested.configurable()) return configurationError("information_subtype_read_only");
        // Reached either to re-save the current subtype's value unchanged or when a replacement
        // value is supplied. Without a replacement, a change of subtype is refused further down,
        // because the old value cannot be carried over to a new subtype.
        if (current.hasInformationValue() && requested == current.informationSubtype() || replacementSpecified) {
            try {
                InformationValue value = replacementSpecified
                        ? parseInformationValue(requested, replacementValue)
                        : current.informationValue();
                BridgeChannel next = current.toBuilder()
                        .informationValue(value)
                        .informationRevision(BridgeChannelTransitions.informationRevision(current, value))
                        .build();
                // The built channel decides whether the value fits, so the check sees the updated
                // value together with the channel's other fields.
                if (!next.acceptsInformationValue(next.informationValue())) {
                    return configurationError("invalid_information_value");
                }
                // A replacement equal to the stored value counts as success without a commit, so
                // it claims no information write and does not bump the revision.
                if (current.hasInformationValue() && value.equals(current.informationValue())) {
                    return configurationSuccess(current);
                }
                return commitComputerReplacement(current, next);
            } catch (RuntimeException exception) {
                return configurationError("invalid_information_value");
            }
        }
        return configurationError("information_value_required_for_subtype_change");
    }

    @Override
    public ConfigurationResult setPrimaryFrequencyFromComputer(String channelName, String frequency) {
        if (!computerConfigure) return configurationError("computer_configuration_disabled");
        BridgeChannel current = state.find(channelName).orElse(null);
        if (current == null) return configurationError("unknown_channel");
        try {
            String primary = normalizedOptionalFrequency(frequency);
            if (primary.equals(current.primaryFrequency())) return configurationSuccess(current);
            BridgeChannel next = current.toBuilder().primaryFrequency(primary).build();
            return commitComputerReplacement(current, next);
        } catch (RuntimeException exception) {
            return configurationError("invalid_frequency");
        }
    }

    @Override
    public ConfigurationResult setSecondaryFromComputer(String channelName, String mode, String frequency) {
        if (!computerConfigure) return configurationError("computer_configuration_disabled");
        BridgeChannel current = state.find(channelName).orElse(null);
        if (current == null) return configurationError("unknown_channel");
        try {
            SecondaryMode secondary = SecondaryMode.parse(mode).orElseThrow();
            String secondaryFrequency = secondary == SecondaryMode.MANUAL
                    ? normalizedRequiredFrequency(frequency) : "";
            if (secondary == current.secondaryMode()
                    && secondaryFrequency.equals(current.secondaryFrequency())) {
                return configurationSuccess(current);
            }
            BridgeChannel next = current.toBuilder()
                    .secondaryMode(secondary)
                    .secondaryFrequency(secondaryFrequency)
                    .build();
            return commitComputerReplacement(current, next);
        } catch (RuntimeException exception) {
            return configurationError("invalid_secondary");
        }
    }

    @Override
    public ConfigurationResult setSynaxisReceiveFromComputer(String channelName, PortUpdate port) {
        return setSynaxisPortFromComputer(channelName, port, true);
    }

    @Override
    public ConfigurationResult setSynaxisPublishFromComputer(String channelName, PortUpdate port) {
        return setSynaxisPortFromComputer(channelName, port, false);
    }

    @Override
    public ConfigurationResult setSynaxisActivationFromComputer(String channelName, PortUpdate port) {
        if (!computerConfigure) return configurationError("computer_configuration_disabled");
        BridgeChannel current = state.find(channelName).orElse(null);
        if (current == null || port == null) return configurationError("unknown_channel");
        try {
            boolean formatSpecified = port.format() != null && !port.format().isBlank();
            SynaxisFormat format = formatSpecified
                    ? SynaxisFormat.parse(port.format()).orElseThrow()
                    : current.synaxisActivationFormat();
            // Activation ports take only REAL or BOOLEAN. Unlike receive and publish ports, an
            // unspecified format falls back to the current one and is still checked, so a channel
            // already holding another format is rejected here.
            if (format != SynaxisFormat.REAL
                    && format != SynaxisFormat.BOOLEAN) {
                return configurationError("unsupported_synaxis_activation_format");
            }
            // Each coordinate, when given, must be within 0..112 inclusive. A lone x or y is still
            // range-checked, but the position changes only when both are present.
            if (port.x() != null && (port.x() < 0 || port.x() > 112)
                    || port.y() != null && (port.y() < 0 || port.y() > 112)) {
                return configurationError("invalid_synaxis_position");
            }
            PortPosition position = port.x() == null || port.y() == null
                    ? current.synaxisActivationPosition()
                    : new PortPosition(port.x(), port.y());
            BridgeChannel next = current.toBuilder()
                    .synaxisActivationFormat(format)
                    .synaxisActivation(port.enabled())
                    .synaxisActivationPosition(position)
                    .legacySynaxisActivation(false)
                    .build();
            return commitComputerReplacement(current, next);
        } catch (RuntimeException exception) {
            return configurationError("invalid_synaxis_activation_port");
        }
    }

    private ConfigurationResult setSynaxisPortFromComputer(String channelName, PortUpdate port, boolean receive) {
        if (!computerConfigure) return configurationError("computer_configuration_disabled");
        BridgeChannel current = state.find(channelName).orElse(null);
        if (current == null || port == null) return configurationError("unknown_channel");
        try {
            SynaxisFormat currentFormat = receive
                    ? current.synaxisReceiveFormat() : current.synaxisPublishFormat();
            boolean formatSpecified = port.format() != null && !port.format().isBlank();
            SynaxisFormat format = formatSpecified
                    ? SynaxisFormat.parse(port.format()).orElseThrow()
                    : currentFormat;
            // The configurable check applies only to an explicitly given format, so an existing
            // non-configurable format survives an update that leaves the format blank.
            if (formatSpecified && !format.configurable()) {
                return configurationError("unsupported_synaxis_format");
            }
            if (port.x() != null && (port.x() < 0 || port.x() > 112)
                    || port.y() != null && (port.y() < 0 || port.y() > 112)) {
                return configurationError("invalid_synaxis_position");
            }
            PortPosition currentPosition = receive
                    ? current.synaxisReceivePosition() : current.synaxisPublishPosition();
            PortPosition position = port.x() == null || port.y() == null
                    ? currentPosition : new PortPosition(port.x(), port.y());
            BridgeChannel.Builder builder = current.toBuilder();
            if (receive) {
                builder.synaxisReceiveFormat(format)
                        .synaxisReceive(port.enabled()).synaxisReceivePosition(position);
            } else {
                builder.synaxisPublishFormat(format)
                        .synaxisPublish(port.enabled()).synaxisPublishPosition(position);
            }
            BridgeChannel next = builder.build();
            return commitComputerReplacement(current, next);
        } catch (RuntimeException exception) {
            return configurationError("invalid_synaxis_port");
        }
    }

    @Override
    public ConfigurationResult bindRedstoneFromComputer(String channelName, String side, int strength) {
        return mutateRedstoneBindingFromComputer(channelName, side, strength, false);
    }

    @Override
    public ConfigurationResult unbindRedstoneFromComputer(String channelName, String side) {
        return mutateRedstoneBindingFromComputer(channelName, side, 0, true);
    }

    private ConfigurationResult mutateRedstoneBindingFromComputer(String channelName, String side, int strength, boolean remove) {
        if (!computerConfigure) return configurationError("computer_configuration_disabled");
        BridgeChannel current = state.find(channelName).orElse(null);
        if (current == null || !RedstoneBinding.isValidSideName(side)) {
            return configurationError("invalid_redstone_binding");
        }
        RedstoneBinding.LocalSide direction = RedstoneBinding.sideFromName(side);
        try {
            List<RedstoneBinding> bindings = new ArrayList<>(current.redstoneBindings());
            RedstoneBinding requested = remove ? null : new RedstoneBinding(direction, strength);
            // Binding an exact side and strength pair that is already present succeeds without a
            // commit.
            if (requested != null && bindings.contains(requested)) {
                return configurationSuccess(current);
            }
            // On remove, every binding on that side goes, whatever its strength. On bind, only an
            // identical pair would match, and that case has already returned above, so adding
            // never drops other strengths on the same side.
            boolean changed = bindings.removeIf(binding -> binding.side() == direction
                    && (remove || binding.strength() == strength));
            if (requested != null) {
                bindings.add(requested);
                changed = true;
            }
            // Unbinding a side with no bindings changes nothing and still reports success.
            if (!changed) return configurationSuccess(current);
            BridgeChannel next = current.toBuilder().redstoneBindings(bindings).build();
            return commitComputerReplacement(current, next);
        } catch (RuntimeException exception) {
            return configurationError("invalid_redstone_binding");
        }
    }

    private ConfigurationResult commitComputerAddition(BridgeChannel channel) {
        // The state is copied through its tag so that a rejected addition, a rule conflict or a
        // lost write claim leaves the live state untouched.
        BridgeState candidate = BridgeState.fromTag(state.toTag(), bridgeFront());
        BridgeState.MutationResult mutation = candidate.add(channel);
        if (mutation != BridgeState.MutationResult.OK) return configurationError(configError(mutation));
        CandidatePreparation prepared = prepareStructuredCandidate(candidate, false);
        if (!prepared.valid()) return configurationError("structured_rule_conflict");
        // Structured preparation may rewrite the channel, so the published copy is looked up from
        // the prepared state, falling back to the requested one.
        BridgeChannel published = prepared.state().find(channel.id()).orElse(channel);
        // The write priority is claimed last, after every validation has passed, so a refused
        // change never holds a claim. Only channels that carry an information value claim one.
        if (!claimComputerValueChange(null, published)) {
            return configurationError("information_write_conflict");
        }
        state = prepared.state();
        afterComputerConfiguration(null, published);
        return configurationSuccess(state.find(channel.id()).orElse(published));
    }

    private ConfigurationResult commitComputerReplacement(BridgeChannel previous, BridgeChannel replacement) {
        if (!computerFrequencyReplacementAllowed(previous, replacement)) {
            return configurationError("frequency_board_permission_denied");
        }
        // Work on a copy so a rejected change leaves the live state untouched.
        BridgeState candidate = BridgeState.fromTag(state.toTag(), bridgeFront());
        BridgeState.MutationResult mutation = candidate.replace(replacement);
        if (mutation != BridgeState.MutationResult.OK) return configurationError(configError(mutation));
        BridgeState publishedState = candidate;
        // Structured rules are re-prepared only when a field they depend on changed. Otherwise the
        // plain replaced copy is published.
        if (structuredConfigurationChanged(previous, replacement)) {
            CandidatePreparation prepared = prepareStructuredCandidate(candidate, true);
            if (!prepared.valid()) return configurationError("structured_rule_conflict");
            publishedState = prepared.state();
        }
        BridgeChannel published = publishedState.find(replacement.id()).orElse(null);
        if (published == null) return configurationError("invalid_channel");
        if (!claimComputerValueChange(previous, published)) {
            return configurationError("information_write_conflict");
        }
        // The live state is swapped only after the permission, mutation, structured and
        // write-claim checks have all passed. Side effects run after the swap.
        state = publishedState;
        afterComputerConfiguration(previous, published);
        return configurationSuccess(state.find(replacement.id()).orElse(published));
    }

    private ConfigurationResult commitComputerRemoval(BridgeChannel previous) {
        // Removal is checked as replacing the channel's boards with empty stacks, so it needs the
        // same board permission as taking them out.
        if (!computerFrequencyReplacementAllowed(previous, null)) {
            return configurationError("frequency_board_permission_denied");
        }
        BridgeState candidate = BridgeState.fromTag(state.toTag(), bridgeFront());
        if (candidate.remove(previous.id()).isEmpty()) return configurationError("unknown_channel");
        CandidatePreparation prepared = prepareStructuredCandidate(candidate, false);
        if (!prepared.valid()) return configurationError("structured_rule_conflict");
        state = prepared.state();
        // Per-channel runtime data (leases, map centre, wireless pair, dirty payload) is dropped
        // only after the new state is in place.
        leases.remove(previous.id());
        removeMapCenter(previous.id());
        reconcileTimedActivations(gameTime());
        closeWirelessPair(previous.id(), true);
        dirtyWirelessPayloads.remove(previous.id());
        rebuildStructuredRules(true);
        synaxisRuntime.configurationChanged(this);
        // The remote directory is resynced only when the removed channel had infinite range.
        if (previous.infiniteRange()) syncRemoteDirectory();
        rebuildAllTransmitters();
        changedAndSync();
        return configurationSuccess(null);
    }

    private boolean computerFrequencyReplacementAllowed(BridgeChannel previous, BridgeChannel next) {
        // Board moves are validated on behalf of the owner from authData, which may be null when
        // there is no owner. The first denial from either the primary or the secondary board
        // refuses the whole change.
        UUID delegate = authData().owner().orElse(null);
        BridgeFrequencyBoards oldBoards = frequencyBoardsFor(previous);
        BridgeFrequencyBoards nextBoards = next == null ? null : frequencyBoardsFor(next);
        try {
            validateBoardReplacement(delegate, oldBoards.primary(level.registryAccess()),
                    nextBoards == null ? ItemStack.EMPTY : nextBoards.primary(level.registryAccess()));
            validateBoardReplacement(delegate, oldBoards.secondary(level.registryAccess()),
                    nextBoards == null ? ItemStack.EMPTY : nextBoards.secondary(level.registryAccess()));
            return true;
        } catch (IllegalArgumentException denied) {
            return false;
        }
    }

    private void afterComputerConfiguration(BridgeChannel previous, BridgeChannel next) {
        if (!BridgeChannel.isMapInteraction(next.interactionMode())) {
            removeMapCenter(next.id());
        }
        // An infinite-range channel with no remote credential is turned back to limited range.
        // This is applied straight to the live state after the commit, and if that replace fails
        // the channel keeps infinite range.
        if (next.infiniteRange() && remoteCredential(next) == null) {
            BridgeChannel safe = next.toBuilder().infiniteRange(false).build();
            if (state.replace(safe) == BridgeState.MutationResult.OK) next = safe;
        }
        if (computerValueChanged(previous, next)) noteLocalInformationWrite(next.id());
        if (previous != null) invalidateChannelRuntimeLeases(previous, next);
        reconcileTimedActivations(gameTime());
        clearRuntimeSourceKind(SourceKind.REDSTONE);
        invalidateRedstonePoll();
        if (level instanceof ServerLevel serverLevel) pollRedstoneInputs(serverLevel);
        // Additions always rebuild structured rules. Replacements rebuild them only when a
        // structured field changed.
        if (previous == null || structuredConfigurationChanged(previous, next)) rebuildStructuredRules(true);
        synaxisRuntime.configurationChanged(this);
        // The directory is synced when either the old or the new channel has infinite range, so
        // turning range off also removes the entry.
        if (previous != null && previous.infiniteRange() || next.infiniteRange()) syncRemoteDirectory();
        rebuildAllTransmitters();
        changedAndSync();
    }

    private static boolean structuredConfigurationChanged(BridgeChannel previous, BridgeChannel next) {
        // A null on either side counts as a change, so an addition or removal always needs a
        // rebuild. This list must match every channel field the structured rules read, or an edit
        // would leave stale rules.
        return previous == null || next == null
                || !previous.name().equals(next.name())
                || previous.receiveEnabled() != next.receiveEnabled()
                || !previous.primaryFrequency().equals(next.primaryFrequency())
                || previous.secondaryMode() != next.secondaryMode()
                || !previous.secondaryFrequency().equals(next.secondaryFrequency())
                || !Objects.equals(previous.frequencyBoards(), next.frequencyBoards())
                || !previous.activationCondition().equals(next.activationCondition())
                || !previous.outputSignalStrength().equals(next.outputSignalStrength())
                || !previous.outputRuleSource().equals(next.outputRuleSource());
    }

    private static boolean structuredStateConfigurationChanged(BridgeState previous, BridgeState next) {
        // A different channel count, or any channel that is missing or changed by id, counts as a
        // change. Channels added alongside one removed are caught by the count check.
        if (previous == null || next == null
                || previous.channels().size() != next.channels().size()) return true;
        for (BridgeChannel oldChannel : previous.channels()) {
            BridgeChannel newChannel = next.find(oldChannel.id()).orElse(null);
            if (newChannel == null || structuredConfigurationChanged(oldChannel, newChannel)) return true;
        }
        return false;
    }

    private boolean claimComputerValueChange(BridgeChannel previous, BridgeChannel next) {
        // A change that leaves the value as it was needs no claim and always passes.
        return !computerValueChanged(previous, next)
                || claimInformationWrite(next.id(), InformationWritePriority.COMPUTER);
    }

    private static boolean computerValueChanged(BridgeChannel previous, BridgeChannel next) {
        if (next == null) return false;
        // A new channel counts as a value write only if it carries an information value.
        if (previous == null) return next.hasInformationValue();
        return next.hasInformationValue() != previous.hasInformationValue()
                || next.hasInformationValue()
                && !next.informationValue().equals(previous.informationValue());
    }

    private void invalidateChannelRuntimeLeases(BridgeChannel previous, BridgeChannel next) {
        ChannelLeases runtime = leases.get(next.id());
        if (runtime == null) return;
        // Turning activation on or off, switching legacy mode, or changing the activation format
        // while it stays enabled all clear synaxis leases, on top of what RuntimeLeaseInvalidation
        // decides.
        boolean activationSemanticsChanged =
                previous.synaxisActivation() != next.synaxisActivation()
                        || previous.legacySynaxisActivation() != next.legacySynaxisActivation()
                        || previous.synaxisActivation()
                        && next.synaxisActivation()
                        && previous.synaxisActivationFormat()
                        != next.synaxisActivationFormat();
        switch (RuntimeLeaseInvalidation.between(previous, next)) {
            case SYNAXIS -> runtime.clearKind(SourceKind.SYNAXIS);
            case ALL -> runtime.clearAll();
            default -> {
            }
        }
        if (activationSemanticsChanged) runtime.clearKind(SourceKind.SYNAXIS);
        // The lease entry is dropped once no leases are live at the current game time, so the map
        // does not keep empty holders.
        if (runtime.size(gameTime()) == 0) leases.remove(next.id());
    }

    private ConfigurationResult configurationSuccess(BridgeChannel channel) {
        // An error result has an empty error string. A null channel, which removal returns, gives
        // a success with no snapshot.
        return new ConfigurationResult(true, "", channel == null ? null
                : computerSnapshot(channel, gameTime()));
    }

    private static ConfigurationResult configurationError(String error) {
        // A null error key becomes "invalid_configuration", so callers always receive a non-empty
        // error.
        return new ConfigurationResult(false, error == null ? "invalid_configuration" : error, null);
    }

    private static String configError(BridgeState.MutationResult result) {
        return switch (result) {
            case CHANNEL_LIMIT -> "channel_limit";
            case SYNAXIS_PORT_LIMIT -> "synaxis_port_limit";
            // Both kinds of duplicate report the same key to the computer.
            case DUPLICATE_ID, DUPLICATE_NAME -> "duplicate_channel";
            case NOT_FOUND -> "unknown_channel";
            default -> "invalid_channel";
        };
    }

    private static String requireFrequency(String raw) {
        if (raw == null) throw new IllegalArgumentException("frequency required");
        // The value is stripped first. A string that passes validation but leaves an empty
        // frequency is rejected, so this always returns a non-empty frequency.
        BoardSettings.Validation validation = BoardSettings.validate(raw.strip(), false, List.of());
        if (!validation.valid() || validation.settings().frequency().isEmpty()) {
            throw new IllegalArgumentException("invalid frequency");
        }
        return validation.settings().frequency();
    }

    private static long nextInformationRevision(long current) {
        // Saturates rather than overflowing, and a negative current value restarts the count at 1.
        // For example, -5 gives 1, 7 gives 8, and Long.MAX_VALUE stays Long.MAX_VALUE.
        return current == Long.MAX_VALUE ? Long.MAX_VALUE : Math.max(0L, current) + 1L;
    }

    private static InformationValue parseInformationValue(InformationSubtype subtype, Object raw) {
        return InformationValue.parseExternal(subtype, raw);
    }

    private record CandidatePreparation(BridgeState state, StructuredPlan plan, String errorKey) {
        /**
         * A null key is stored as empty, so valid() can test isEmpty without a null check.
         */
        private CandidatePreparation { errorKey = errorKey == null ? "" : errorKey; }
        private static CandidatePreparation error(String errorKey) { return new CandidatePreparation(null, null, errorKey); }
        /**
         * Valid only with both a state and a plan and no error key. error() results are never
         * valid.
         */
        private boolean valid() { return state != null && plan != null && errorKey.isEmpty(); }
    }

    private enum InformationWritePriority { WIRELESS, SYNAXIS, COMPUTER, PLAYER }

}
