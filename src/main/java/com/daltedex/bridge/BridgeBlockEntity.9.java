package com.daltedex.bridge;
import com.daltedex.AFNItems;
import com.daltedex.DalteDex;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeFrequencyBoards;
import com.daltedex.bridge.model.BridgeScreenPlacement;
import com.daltedex.bridge.model.BridgeState;
import com.daltedex.bridge.model.ChannelLeases;
import com.daltedex.bridge.model.InformationValue;
import com.daltedex.bridge.model.SecondaryMode;
import com.daltedex.bridge.model.SourceKind;
import com.daltedex.bridge.synaxis.BridgeSynaxisRuntime;
import com.daltedex.data.BoardData;
import com.daltedex.data.BoardSettings;
import com.daltedex.history.PlayerHistoryRecorder;
import com.daltedex.network.AFNKey;
import com.daltedex.network.FrequencyExpression;
import com.daltedex.network.ManagedAfnTransmitter;
import com.daltedex.network.bridge.BridgeSnapshotPayload;
import com.daltedex.remote.AFNRemoteConfig;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.security.AuthBoardSecurityAccess;
import com.daltedex.security.AuthBoardVisualAccess;
import com.daltedex.structured.StructuredDiagnostic;
import com.daltedex.structured.StructuredRuleWork;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BridgeBlockEntity extends BlockEntity implements AuthBoardVisualAccess, AuthBoardSecurityAccess, BridgeComputerAccess, AFNRemoteWakeService.RemoteWakeTarget, StructuredRuleWork {
    private static final UUID NIL_UUID = new UUID(0L, 0L);
    private record CandidatePreparation(BridgeState state, StructuredPlan plan, String errorKey) {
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

    private enum InformationWritePriority {
        WIRELESS,
        SYNAXIS,
        COMPUTER,
        PLAYER
    }

    private BridgeState state = new BridgeState();
    private final Map<UUID, ChannelLeases> leases = new HashMap<>();
    private final Map<UUID, ManagedAfnTransmitter> transmitters = new HashMap<>();
    private Map<UUID, MapViewportCenter> mapViewportCenters;
    private Map<UUID, LogisticsDispatch> logisticsDispatches;
    private Map<UUID, BridgeRuleRuntime> structuredRules;
    private Set<UUID> structuredDirtyMembership;
    private boolean computerRead = true;
    private boolean computerActivate = true;
    private boolean computerConfigure;
    private final LinkedHashSet<Integer> computerWhitelist = new LinkedHashSet<>();
    private final BridgeSynaxisRuntime synaxisRuntime = new BridgeSynaxisRuntime();
    private UUID remoteDeviceId;
    private final Map<UUID, UUID> remoteOwnerGenerations = new LinkedHashMap<>();
    private Map<UUID, BridgeRemoteCredential> remoteCredentials = Map.of();
    private List<BridgeScreenPlacement> screenPlacements = List.of();

    /**
     * Returns false when this evaluation does not belong to a waiting logistics dispatch of this
     * exact rule instance, leaving it to normal handling; true means the result was consumed here.
     */
    private boolean completeLogisticsDerivedEvaluation(UUID id, BridgeRuleRuntime rule, InformationValue output, StructuredDiagnostic diagnostic) {
        LogisticsDispatch dispatch = logisticsDispatches == null ? null : logisticsDispatches.get(id);
        if (dispatch == null || !dispatch.waiting() || dispatch.rule != rule) {
            return false;
        }
        BridgeChannel channel = state.find(id).orElse(null);
        // A dispatch older than 200 ticks is finished without a pulse, as is one whose request is
        // no longer current, whose evaluation reported a diagnostic, or whose result is not
        // non-blank text.
        long now = gameTime();
        // Only a fresh, non-blank text result of a still-current request starts a pulse.
        if (!logisticsRequestStillCurrent(channel, dispatch) || now - dispatch.sentAt >= 200L
                || diagnostic != StructuredDiagnostic.NONE
                || !(output instanceof InformationValue.TextValue text) || text.value().isBlank()) {
            finishLogisticsDispatch(id, dispatch, now);
            return true;
        }
        // The result revision never moves below the dispatch's revision before being advanced, so
        // revisions seen by the pulse only increase.
        rule.resultRevision = Math.max(rule.resultRevision, dispatch.revision);
        rule.advanceRevision();
        rememberStructuredRevision(id, rule.resultRevision);
        // If the pulse cannot start, the dispatch is still finished so it does not stay waiting.
        if (!startLogisticsPulse(channel, dispatch, output, rule.resultRevision, now)) {
            finishLogisticsDispatch(id, dispatch, now);
        }
        return true;
    }

    /**
     * True when any rule in the transitive dependency closure of this rule's target is still
     * marked dirty, meaning its inputs may not be settled yet.
     */
    private boolean logisticsDependenciesPending(BridgeRuleRuntime rule) {
        if (structuredDirtyMembership == null || structuredDirtyMembership.isEmpty()) {
            return false;
        }
        Set<UUID> dependencies = new LinkedHashSet<>();
        collectStructuredDependencyClosure(rule.targetId, structuredRules, dependencies);
        for (UUID dependency : dependencies) {
            if (structuredDirtyMembership.contains(dependency)) {
                return true;
            }
        }
        return false;
    }

    private void selectDisplayCycle(int delta) {
        UUID before = state.selectedDisplayId().orElse(null);
        UUID after = state.cycleDisplay(delta).map(BridgeChannel::id).orElse(null);
        if (!Objects.equals(before, after)) {
            changedAndSync();
        }
    }

    /**
     * Builds a per-player view: board contents are filtered through configuration views for this
     * player, the credential frequency is shown only if the player may read it, and the computer
     * whitelist is sent only to players who may build. Channels not on the display list get index
     * -1.
     */
    public BridgeSnapshotPayload snapshotFor(ServerPlayer player, long token, String statusKey) {
        long now = gameTime();
        Map<UUID, Integer> displayIndices = new HashMap<>();
        List<BridgeChannel> displayed = state.displayChannels();
        for (int index = 0; index < displayed.size(); index++) {
            displayIndices.put(displayed.get(index).id(), index);
        }
        List<BridgeSnapshotPayload.ChannelView> views = new ArrayList<>();
        List<BridgeFrequencyBoards> boardViews = new ArrayList<>();
        RegistryAccess registries = level.registryAccess();
        for (BridgeChannel channel : state.channels()) {
            BridgeFrequencyBoards boards = frequencyBoardsFor(channel);
            ItemStack first = BoardData.configurationView(boards.primary(registries), player.getUUID());
            ItemStack second = BoardData.configurationView(boards.secondary(registries), player.getUUID());
            boardViews.add(BridgeFrequencyBoards.fromStacks(registries, first, second));
            views.add(toView(channel, now, displayIndices.getOrDefault(channel.id(), -1), BoardData.from(first).frequency(), BoardData.from(second).frequency()));
        }
        BoardData credential = authData();
        boolean canManageComputer = player.mayBuild();
        return new BridgeSnapshotPayload(worldPosition, token, revision(), player.mayBuild(), views,
                state.selectedDisplayId().map(UUID::toString).orElse(""),
                credentialReady() ? credential.visibleTitle(player.getUUID()) : "",
                credentialReady() ? credential.ownerName() : "",
                credentialReady() && credential.canRead(player.getUUID()) ? credential.frequency() : "",
                state.customDisplayOrder(), state.screenEnabled(),
                state.displayOrder().stream().map(UUID::toString).toList(),
                statusKey, canManageComputer,
                computerRead, computerActivate, computerConfigure,
                canManageComputer ? List.copyOf(computerWhitelist) : List.of(),
                adaptiveScreenWidth(), adaptiveScreenHeight(), screenPlacements(), boardViews);
    }

    /**
     * Order matters here: every check that can reject the draft (permission, validation, screen
     * placement, structured rules, remote limits and claims) runs before any field is touched, so
     * a rejected draft leaves leases, transmitters, state and remote bookkeeping exactly as they
     * were. Returns "" on success, otherwise a translation key.
     */
    public String applyDraft(ServerPlayer player, BridgeSnapshotPayload.BridgeDraft draft) {
        if (!player.mayBuild()) {
            return "message.create_afn.no_write_permission";
        }
        DraftValidation validation = validateDraft(player, draft);
        if (!validation.valid) {
            return validation.error;
        }
        if (draft.screenPlacements() != null && isAdaptiveBridge()
                && !validScreenPlacements(draft.screenPlacements(), validation.state)) {
            return "message.create_afn.bridge.invalid_display_order";
        }
        boolean structuredConfigurationChanged = structuredStateConfigurationChanged(state, validation.state);
        if (structuredConfigurationChanged) {
            CandidatePreparation prepared = prepareStructuredCandidate(validation.state, true);
            if (!prepared.valid()) {
                return prepared.errorKey();
            }
            validation = DraftValidation.valid(prepared.state());
        }
        List<String> changedGuiFrequencyPaths = changedGuiFrequencyPaths(state, validation.state);
        Set<UUID> nextRemoteIds = infiniteRangeChannelIds(validation.state);
        UUID acceptedRemoteDeviceId = remoteDeviceId;
        Map<UUID, UUID> acceptedRemoteOwnerGenerations = new LinkedHashMap<>();
        if (!nextRemoteIds.isEmpty()) {
            if (nextRemoteIds.size() > AFNRemoteConfig.maxChannelsPerDevice()) {
                return "message.create_afn.bridge.remote_channel_limit";
            }
            for (BridgeChannel channel : validation.state.channels()) {
                if (!channel.infiniteRange()) {
                    continue;
                }
                if (transmitterKey(channel) == null) {
                    return "message.create_afn.bridge.remote_invalid_frequency";
                }
                BridgeRemoteCredential credential = remoteCredential(channel);
                if (credential == null) {
                    return "message.create_afn.bridge.remote_auth_required";
                }
                for (UUID owner : credential.claims()) {
                    // putIfAbsent keeps the first generation seen for an owner claimed by several
                    // channels; the newly-enabled branch below then overwrites it with the live
                    // generation.
                    acceptedRemoteOwnerGenerations.putIfAbsent(owner, remoteOwnerGeneration(owner));
                }
                BridgeChannel previous = state.find(channel.id()).orElse(null);
                BridgeRemoteCredential previousCredential = previous == null ? null : remoteCredential(previous);
                // A channel counts as newly enabled when it is new, was not infinite-range before,
                // had no valid credential before, or its set of claiming owners changed; only then
                // is the owner's current generation fetched from the server instead of the
                // remembered one.
                boolean newlyEnabled = previous == null || !previous.infiniteRange()
                        || previousCredential == null || !credential.claims().equals(previousCredential.claims());
                if (newlyEnabled) {
                    for (UUID owner : credential.claims()) {
                        acceptedRemoteOwnerGenerations.put(owner,
                                safeRemoteOwnerGeneration(AFNRemoteWakeService.currentOwnerGeneration(
                                        player.getServer(), owner)));
                    }
                }
            }
            // A device id is created once, on the first save that needs remote range, and kept
            // afterwards; it is only stored after all later checks pass.
            if (acceptedRemoteDeviceId == null) {
                acceptedRemoteDeviceId = UUID.randomUUID();
            }
            AFNRemoteWakeService.ReplacementValidation remoteValidation =
                    AFNRemoteWakeService.validateRegisteredClaimReplacement(player.getServer(), acceptedRemoteDeviceId,
                            remoteQuotaClaims(validation.state));
            if (!remoteValidation.accepted()) {
                return remoteValidation.errorKey();
            }
        }
        clearScreenEditActivations();
        // Runtime leases are reconciled against the old state before it is replaced, since the
        // comparison needs both the previous and next channel of each id.
        invalidateChangedRuntimeLeases(validation.state);
        Set<UUID> retained = validation.state.channels().stream()
                .map(BridgeChannel::id).collect(Collectors.toSet());
        leases.keySet().removeIf(id -> !retained.contains(id));
        if (mapViewportCenters != null) {
            BridgeState acceptedState = validation.state;
            mapViewportCenters.keySet().removeIf(id -> !retained.contains(id)
                    || acceptedState.find(id).filter(channel ->
                            BridgeChannel.isMapInteraction(channel.interactionMode())).isEmpty());
            if (mapViewportCenters.isEmpty()) {
                mapViewportCenters = null;
            }
        }
        // Transmitters of channels that left the draft are closed as they are removed, not just
        // dropped from the map.
        transmitters.entrySet().removeIf(entry -> {
            if (retained.contains(entry.getKey())) {
                return false;
            }
            safeClose(entry.getValue());
            return true;
        });
        // A player save outranks other writers for any channel whose information value appeared,
        // disappeared or changed; an unchanged value claims nothing, so an ongoing wireless,
        // Synaxis or computer write keeps its priority.
        for (BridgeChannel next : validation.state.channels()) {
            BridgeChannel previous = state.find(next.id()).orElse(null);
            boolean informationChanged = previous == null
                    ? next.hasInformationValue()
                    : next.hasInformationValue() != previous.hasInformationValue()
                    || next.hasInformationValue() && !next.informationValue().equals(previous.informationValue());
            if (informationChanged) {
                claimInformationWrite(next.id(), InformationWritePriority.PLAYER);
                noteLocalInformationWrite(next.id());
            }
        }
        // The accepted state continues from the old configuration revision rather than starting
        // from its own fresh counter.
        long previousRevision = state.configurationRevision();
        validation.state.advanceRevisionFrom(previousRevision);
        state = validation.state;
        if (draft.screenPlacements() != null && isAdaptiveBridge()) {
            screenPlacements = List.copyOf(draft.screenPlacements());
        }
        reconcileTimedActivations(gameTime());
        if (structuredConfigurationChanged) {
            rebuildStructuredRules(true);
        } else {
            detectStructuredSourceChanges();
        }
        if (!nextRemoteIds.isEmpty()) {
            remoteDeviceId = acceptedRemoteDeviceId;
        }
        // Owner generations are replaced wholesale, so owners that no longer back an
        // infinite-range channel are forgotten.
        remoteOwnerGenerations.clear();
        remoteOwnerGenerations.putAll(acceptedRemoteOwnerGenerations);
        clearRuntimeSourceKind(SourceKind.REDSTONE);
        invalidateRedstonePoll();
        if (level instanceof ServerLevel serverLevel) {
            pollRedstoneInputs(serverLevel);
        }
        synaxisRuntime.configurationChanged(this);
        applyComputerSettings(draft.computerRead(), draft.computerActivate(),
                draft.computerConfigure(), draft.computerWhitelist());
        boolean remoteSynced = syncRemoteDirectory();
        // If the remote directory refuses this device's identity, every infinite-range channel is
        // switched off and all remote bookkeeping is reset, then synced again so the directory
        // holds no stale claims; the rest of the draft stays applied and the caller gets the
        // conflict key.
        if (!remoteSynced && !nextRemoteIds.isEmpty()) {
            clearInfiniteRangeChannels();
            remoteOwnerGenerations.clear();
            remoteCredentials = Map.of();
            syncRemoteDirectory();
            clearRemoteReceptions();
            clearRemoteSyncRetry();
            rebuildAllTransmitters();
            changedAndSync();
            return "message.create_afn.bridge.remote_identity_conflict";
        }
        rebuildAllTransmitters();
        changedAndSync();
        // History recording runs after the save is committed; a failure there is only logged and
        // does not undo or fail the save.
        try {
            recordGuiFrequencyHistory(player, changedGuiFrequencyPaths);
        } catch (RuntimeException | LinkageError failure) {
            DalteDex.LOGGER.warn("Unable to update AFN frequency history for {} after saving bridge at {}",
                    player.getGameProfile().getName(), worldPosition, failure);
        }
        return "";
    }

    /**
     * Collects at most 64 distinct literal frequency paths: changed ones first, then the remaining
     * primary and manual secondary frequencies of all channels. Non-literal expressions are
     * skipped.
     */
    private void recordGuiFrequencyHistory(ServerPlayer player, List<String> changedPaths) {
        Set<String> paths = new LinkedHashSet<>();
        for (String path : changedPaths) {
            addLiteralHistoryPath(paths, path);
        }
        for (BridgeChannel channel : state.channels()) {
            addLiteralHistoryPath(paths, channel.primaryFrequency());
            if (channel.secondaryMode() == SecondaryMode.MANUAL && paths.size() < 64) {
                addLiteralHistoryPath(paths, channel.secondaryFrequency());
            }
            if (paths.size() >= 64) {
                break;
            }
        }
        List<BoardSettings> settings = paths.stream()
                .map(path -> new BoardSettings(path, false, List.of()))
                .toList();
        PlayerHistoryRecorder.record(player, settings);
    }

    /**
     * A manual secondary frequency counts as changed when the channel is new, was not manual
     * before, or its text differs.
     */
    private static List<String> changedGuiFrequencyPaths(BridgeState previous, BridgeState next) {
        List<String> changed = new ArrayList<>();
        for (BridgeChannel channel : next.channels()) {
            BridgeChannel old = previous.find(channel.id()).orElse(null);
            if (old == null || !channel.primaryFrequency().equals(old.primaryFrequency())) {
                changed.add(channel.primaryFrequency());
            }
            if (channel.secondaryMode() == SecondaryMode.MANUAL
                    && (old == null || old.secondaryMode() != SecondaryMode.MANUAL
                    || !channel.secondaryFrequency().equals(old.secondaryFrequency()))) {
                changed.add(channel.secondaryFrequency());
            }
        }
        return List.copyOf(changed);
    }

    private static void addLiteralHistoryPath(Set<String> paths, String frequency) {
        if (paths.size() < 64 && FrequencyExpression.isLiteralAddress(frequency)) {
            paths.add(frequency);
        }
    }

    /**
     * True if any infinite-range row would newly enable long range: a row without an id, with an
     * unparseable id, naming an unknown channel, or naming one that was not infinite-range
     * already.
     */
    public boolean draftEnablesLongSignal(BridgeSnapshotPayload.BridgeDraft draft) {
        if (draft == null) {
            return false;
        }
        for (BridgeSnapshotPayload.ChannelDraft row : draft.channels()) {
            if (row == null || !row.infiniteRange()) {
                continue;
            }
            if (row.id() == null || row.id().isBlank()) {
                return true;
            }
            try {
                BridgeChannel current = state.find(UUID.fromString(row.id())).orElse(null);
                if (current == null || !current.infiniteRange()) {
                    return true;
                }
            } catch (IllegalArgumentException ignored) {
                return true;
            }
        }
        return false;
    }

    private void invalidateChangedRuntimeLeases(BridgeState nextState) {
        for (BridgeChannel next : nextState.channels()) {
            BridgeChannel previous = state.find(next.id()).orElse(null);
            if (previous == null) {
                continue;
            }
            invalidateChannelRuntimeLeases(previous, next);
        }
        // Lease sets that became empty at the current game time are dropped so the map only holds
        // live entries.
        leases.entrySet().removeIf(entry -> entry.getValue().size(gameTime()) == 0);
    }

    private void clearRuntimeSourceKind(SourceKind kind) {
        for (ChannelLeases runtime : leases.values()) {
            runtime.clearKind(kind);
        }
        leases.entrySet().removeIf(entry -> entry.getValue().size(gameTime()) == 0);
    }

    public String selectDisplayFromGui(ServerPlayer player, String id) {
        try {
            if (!state.selectDisplay(UUID.fromString(id))) {
                return "message.create_afn.bridge.invalid_display";
            }
            changedAndSync();
            return "";
        } catch (IllegalArgumentException ignored) {
            return "message.create_afn.bridge.invalid_display";
        }
    }

    /**
     * Builds a fresh candidate state from the draft without touching the current one. More than 64
     * rows or a null draft is rejected as over the channel limit. Blank ids get a random UUID; a
     * malformed id fails the whole draft as an invalid channel.
     */
    private DraftValidation validateDraft(ServerPlayer player, BridgeSnapshotPayload.BridgeDraft draft) {
        if (draft == null || draft.channels().size() > 64) {
            return DraftValidation.error("message.create_afn.bridge.channel_limit");
        }
        BridgeState candidate = new BridgeState();
        Map<String, UUID> idsByText = new LinkedHashMap<>();
        try {
            for (int index = 0; index < draft.channels().size(); index++) {
                BridgeSnapshotPayload.ChannelDraft row = draft.channels().get(index);
                UUID id = row.id() == null || row.id().isBlank() ? UUID.randomUUID() : UUID.fromString(row.id());
                BridgeFrequencyBoards requested = draft.frequencyBoards() == null
                        ? null : draft.frequencyBoards().get(index);
                BridgeChannel channel = channelFromDraft(player.getUUID(), id, row, requested);
                BridgeFrequencyBoards accepted = validateFrequencyBoards(player,
                        state.find(id).orElse(null), channel, requested);
                channel = channel.toBuilder().frequencyBoards(accepted).build();
                BridgeState.MutationResult result = candidate.add(channel);
                if (result != BridgeState.MutationResult.OK) {
                    return DraftValidation.error(errorFor(result));
                }
                idsByText.put(id.toString(), id);
            }
            List<UUID> order = new ArrayList<>();
            // Display order entries must name channel ids from this draft, matched by their exact
            // string form.
            for (String value : draft.displayOrder()) {
                UUID id = idsByText.get(value);
                if (id == null) {
                    return DraftValidation.error("message.create_afn.bridge.invalid_display");
                }
                order.add(id);
            }
            BridgeState.MutationResult orderResult = candidate.setDisplayOrder(draft.customDisplayOrder(), order);
            if (orderResult != BridgeState.MutationResult.OK) {
                return DraftValidation.error(errorFor(orderResult));
            }
            candidate.setScreenEnabled(draft.screenEnabled());
            // Channels dropped from the draft must still pass the board replacement checks.
            for (BridgeChannel previous : state.channels()) {
                if (candidate.find(previous.id()).isEmpty()) {
                    BridgeFrequencyBoards boards = frequencyBoardsFor(previous);
                    validatePlayerBoardReplacement(player.getUUID(), boards.primary(level.registryAccess()), ItemStack.EMPTY, null);
                    validatePlayerBoardReplacement(player.getUUID(), boards.secondary(level.registryAccess()), ItemStack.EMPTY, null);
                }
            }
            // The current selection is carried over so saving does not reset which channel is
            // displayed.
            UUID previousSelection = state.selectedDisplayId().orElse(null);
            if (previousSelection != null) {
                candidate.restoreDisplaySelection(previousSelection);
            }
            return DraftValidation.valid(candidate);
        } catch (DraftValueConflictException exception) {
            return DraftValidation.error("message.create_afn.bridge.revision_conflict");
        } catch (IllegalArgumentException exception) {
            return DraftValidation.error("message.create_afn.bridge.invalid_channel");
        }
    }

    private static final class DraftValueConflictException extends RuntimeException {
    }

    /**
     * Returns null if any infinite-range channel lacks a valid credential; otherwise the distinct
     * claiming owners across all such channels, in first-seen order.
     */
    private List<UUID> remoteQuotaClaims(BridgeState candidate) {
        Set<UUID> deviceClaims = new LinkedHashSet<>();
        for (BridgeChannel channel : candidate.channels()) {
            if (!channel.infiniteRange()) {
                continue;
            }
            BridgeRemoteCredential credential = remoteCredential(channel);
            if (credential == null) {
                return null;
            }
            deviceClaims.addAll(credential.claims());
        }
        return List.copyOf(deviceClaims);
    }

    /**
     * Reads up to two auth boards from the transmitter key. Any auth board without an owner, with
     * the nil owner, or with an empty frequency voids the whole credential. The first valid board
     * supplies owner and data; every auth board's owner is a claim, so two boards from different
     * owners give two claims. No auth board at all gives null.
     */
    private BridgeRemoteCredential remoteCredential(BridgeChannel channel) {
        if (channel == null || level == null) {
            return null;
        }
        Couple<RedstoneLinkNetworkHandler.Frequency> key = transmitterKey(channel);
        if (key == null) {
            return null;
        }
        BoardData credential = null;
        Set<UUID> claims = new LinkedHashSet<>();
        for (boolean first : new boolean[]{true, false}) {
            ItemStack board = key.get(first).getStack();
            if (!AFNItems.isAuthBoard(board)) {
                continue;
            }
            BoardData data = BoardData.from(board);
            UUID owner = data.owner().orElse(null);
            if (owner == null || NIL_UUID.equals(owner) || data.frequency().isEmpty()) {
                return null;
            }
            if (credential == null) {
                credential = data;
            }
            claims.add(owner);
        }
        if (credential == null) {
            return null;
        }
        return new BridgeRemoteCredential(credential.owner().orElseThrow(), credential, key,
                AFNKey.compile(key), List.copyOf(claims));
    }

    private record DraftValidation(boolean valid, BridgeState state, String error) {
        static DraftValidation valid(BridgeState state) {
            return new DraftValidation(true, state, "");
        }

        static DraftValidation error(String error) {
            return new DraftValidation(false, null, error);
        }
    }

    private record BridgeRemoteCredential(
            UUID owner,
            BoardData credential,
            Couple<RedstoneLinkNetworkHandler.Frequency> key,
            AFNKey compiledKey,
            List<UUID> claims) {
    }

}
