package com.daltedex.bridge;

import com.daltedex.AFNBlockEntities;
import com.daltedex.AFNItems;
import com.daltedex.DalteDex;
import com.daltedex.blueprint.BlueprintRuntime;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeChannelTransitions;
import com.daltedex.bridge.model.BridgeChannelValueMerge;
import com.daltedex.bridge.model.BridgeChartComponent;
import com.daltedex.bridge.model.BridgeDisplayColors;
import com.daltedex.bridge.model.BridgeDisplayPresets;
import com.daltedex.bridge.model.BridgeFrequencyBoards;
import com.daltedex.bridge.model.BridgeLogisticsPresets;
import com.daltedex.bridge.model.BridgeMapData;
import com.daltedex.bridge.model.BridgeMapFavorite;
import com.daltedex.bridge.model.BridgeMapPoint;
import com.daltedex.bridge.model.BridgeScreenColorSlot;
import com.daltedex.bridge.model.BridgeScreenColors;
import com.daltedex.bridge.model.BridgeScreenPlacement;
import com.daltedex.bridge.model.BridgeState;
import com.daltedex.bridge.model.BridgeSwitchValue;
import com.daltedex.bridge.model.BridgeValueKind;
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
import com.daltedex.bridge.model.UnifiedChannelValueInput;
import com.daltedex.bridge.synaxis.BridgeSynaxisRuntime;
import com.daltedex.bridge.synaxis.SynaxisConnectionPolicy;
import com.daltedex.bridge.synaxis.SynaxisEndpointSnapshot;
import com.daltedex.bridge.synaxis.SynaxisInputPolicy;
import com.daltedex.bridge.synaxis.SynaxisPortDescriptor;
import com.daltedex.bridge.synaxis.SynaxisPortDirection;
import com.daltedex.bridge.synaxis.SynaxisSignal;
import com.daltedex.compat.simulated.SimulatedNavigationCompat;
import com.daltedex.data.BoardData;
import com.daltedex.data.BoardSettings;
import com.daltedex.data.ChannelTextStorage;
import com.daltedex.history.PlayerHistoryRecorder;
import com.daltedex.network.AFNKey;
import com.daltedex.network.AFNLinkRange;
import com.daltedex.network.AFNWirelessPayload;
import com.daltedex.network.AFNWirelessPayloadArbitration;
import com.daltedex.network.AFNWirelessPayloadSnapshot;
import com.daltedex.network.FrequencyExpression;
import com.daltedex.network.ManagedAfnReceiver;
import com.daltedex.network.ManagedAfnTransmitter;
import com.daltedex.network.MapEntityPackets;
import com.daltedex.network.bridge.BridgeMapPanPayload;
import com.daltedex.network.bridge.BridgeMapRefreshPayload;
import com.daltedex.network.bridge.BridgePackets;
import com.daltedex.network.bridge.BridgeSnapshotPayload;
import com.daltedex.pager.PagerMessage;
import com.daltedex.remote.AFNPhysicalStructureAdapter;
import com.daltedex.remote.AFNRemoteConfig;
import com.daltedex.remote.AFNRemoteRetryPolicy;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.security.AuthBoardSecurityAccess;
import com.daltedex.security.AuthBoardVisualAccess;
import com.daltedex.security.TerminalClientSyncSecurity;
import com.daltedex.structured.CompiledRule;
import com.daltedex.structured.StructuredDiagnostic;
import com.daltedex.structured.StructuredLimits;
import com.daltedex.structured.StructuredOscillationGuard;
import com.daltedex.structured.StructuredProjection;
import com.daltedex.structured.StructuredResolution;
import com.daltedex.structured.StructuredRootProvider;
import com.daltedex.structured.StructuredRuleCompiler;
import com.daltedex.structured.StructuredRuleScheduler;
import com.daltedex.structured.StructuredRuleWork;
import com.daltedex.structured.StructuredRulesConfig;
import com.daltedex.structured.StructuredValue;
import com.daltedex.structured.StructuredValueCodec;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.jetbrains.annotations.Nullable;

/**
 * This block entity exposes its displayed channels through the auth board, computer, remote wake
 * and structured rule interfaces it implements.
 */
public class BridgeBlockEntity extends BlockEntity implements AuthBoardVisualAccess, AuthBoardSecurityAccess,
        BridgeComputerAccess, AFNRemoteWakeService.RemoteWakeTarget, StructuredRuleWork {

    private record DeferredMapReceptionFit(
            UUID channelId,
            long informationRevision,
            InformationValue value,
            BridgeMapGeometry.Viewport viewport) {
    }

    public record DirectEditTarget(UUID channelId, String channelName, BridgeValueKind kind,
                                   String textValue, double realValue, boolean booleanValue,
                                   String appearance, boolean changeConfirmation,
                                   boolean integerAdjustment, boolean mapBackgroundHidden,
                                   double sensitivity, double minimum, double maximum,
                                   long informationRevision, int mapZoom, int mapRotation,
                                   double mapWorldSpan, List<BridgeMapPoint> mapFavorites,
                                   List<BridgeMapFavorite> mapFavoriteEntries,
                                   List<BridgeChartComponent> chartComponents,
                                   int mapSourceMask) {
        /**
         * Convenience constructor for callers without a source mask; it supplies the default mask.
         */
        public DirectEditTarget(UUID channelId, String channelName, BridgeValueKind kind,
                                String textValue, double realValue, boolean booleanValue, String appearance,
                                boolean changeConfirmation, boolean integerAdjustment,
                                boolean mapBackgroundHidden,
                                double sensitivity, double minimum, double maximum,
                                long informationRevision, int mapZoom, int mapRotation, double mapWorldSpan,
                                List<BridgeMapPoint> mapFavorites, List<BridgeMapFavorite> mapFavoriteEntries,
                                List<BridgeChartComponent> chartComponents) {
            // Default map source mask.
            this(channelId, channelName, kind, textValue, realValue, booleanValue, appearance,
                changeConfirmation, integerAdjustment, mapBackgroundHidden, sensitivity, minimum, maximum,
                informationRevision, mapZoom, mapRotation, mapWorldSpan, mapFavorites,
                mapFavoriteEntries, chartComponents, 4194311);
        }

        /**
         * Rotation, span and mask are clamped, and the lists become immutable copies with null
         * treated as empty.
         */
        public DirectEditTarget {
            mapRotation = BridgeChannel.clampMapRotation(mapRotation);
            mapWorldSpan = BridgeChannel.clampMapWorldSpan(mapWorldSpan);
            mapFavorites = List.copyOf(mapFavorites == null ? List.of() : mapFavorites);
            mapFavoriteEntries = List.copyOf(mapFavoriteEntries == null ? List.of() : mapFavoriteEntries);
            chartComponents = List.copyOf(chartComponents == null ? List.of() : chartComponents);
            mapSourceMask = BridgeChannel.clampMapSourceMask(mapSourceMask);
        }

        /**
         * Out of range indices fall back to an empty name, and to the target's own minimum and
         * maximum in the two methods below.
         */
        public String chartComponentName(int index) {
            return index >= 0 && index < chartComponents.size() ? chartComponents.get(index).name() : "";
        }

        public double chartMinimum(int index) {
            return index >= 0 && index < chartComponents.size()
                ? chartComponents.get(index).minimum() : minimum;
        }

        public double chartMaximum(int index) {
            return index >= 0 && index < chartComponents.size()
                ? chartComponents.get(index).maximum() : maximum;
        }
    }

    /**
     * Cached projection of one channel, valid only while revision, wire and durable list all still
     * match.
     */
    private record DialogueProjection(long revision, String wire, List<PagerMessage> durable,
                                      List<PagerMessage> messages) {}

    private void observeDialoguePower(BridgeChannel channel, int strength) {
        if (dialogueHistories == null) return;
        BridgeDialogueHistory history = dialogueHistories.get(channel.id());
        if (history != null) history.observePower(strength);
    }

    private boolean recordDialogueReception(
            BridgeChannel channel,
            AFNWirelessPayload payload,
            InformationValue incoming,
            long now
    ) {
        // Payloads from this bridge's own endpoint are ignored, so a bridge never records its own
        // broadcast as a received message.
        if (!dialogueChannel(channel) || payload == null
                || payload.originBridgeId().equals(synaxisRuntime.endpointId())) return false;
        BridgeDialogueHistory history = dialogueHistory(channel);
        // The history decides whether the payload is new; a rejected payload adds no message and
        // marks nothing changed.
        if (!history.accept(payload)) return false;
        appendDialogueMessage(channel, publicInformationValue(incoming), now, false);
        return true;
    }

    private void appendDialogueMessage(BridgeChannel channel, String wire, long now, boolean outgoing) {
        BridgeDialogueHistory history = dialogueHistory(channel);
        if (history == null || wire == null || wire.isBlank()) return;
        PagerMessage parsed = PagerMessage.parse(wire, now);
        // The message is rebuilt only to set the outgoing flag; the other fields come from the
        // parse.
        history.append(new PagerMessage(parsed.id(), parsed.avatar(),
                parsed.name(), parsed.message(), parsed.time(), outgoing));
        trimDialogueHistories();
        setChanged();
    }

    /**
     * Drops histories and cached projections of channels that are gone or no longer dialogue
     * channels, then enforces the global budget.
     */
    private void trimDialogueHistories() {
        if (dialogueProjections != null) {
            // Projections are pruned first so a channel that lost its dialogue mode cannot return
            // a stale cached list.
            dialogueProjections.keySet().removeIf(id -> !dialogueChannel(state.find(id).orElse(null)));
            if (dialogueProjections.isEmpty()) dialogueProjections = null;
        }
        if (dialogueHistories == null) return;
        dialogueHistories.keySet().removeIf(id -> !dialogueChannel(state.find(id).orElse(null)));
        int total = 0;
        int totalBytes = 0;
        for (BridgeDialogueHistory history : dialogueHistories.values()) {
            total += history.size();
            totalBytes += history.bytes();
        }
        // Drop the oldest messages across all channels until both limits hold.
        while (total > 256 || totalBytes > 131072) {
            BridgeDialogueHistory oldest = null;
            for (BridgeDialogueHistory history : dialogueHistories.values()) {
                if (history.size() <= 0) continue;
                if (oldest == null || history.oldestTime() < oldest.oldestTime()) oldest = history;
            }
            // Stops when no history has messages left, so the loop cannot spin even if the byte
            // count never drops under the limit.
            if (oldest == null) break;
            totalBytes -= oldest.removeOldest();
            total--;
        }
        // An emptied map is set back to null, keeping the lazy-creation rule that null means no
        // histories.
        if (dialogueHistories.isEmpty()) dialogueHistories = null;
    }

    private void saveDialogueHistories(CompoundTag owner) {
        // Trimming first means the saved data never exceeds the same limits enforced at runtime.
        trimDialogueHistories();
        if (dialogueHistories == null) return;
        ListTag rows = new ListTag();
        dialogueHistories.forEach((id, history) -> {
            ListTag received = history.receivedToTag();
            // A channel with neither messages nor received records writes no row; missing tags
            // load as empty lists.
            if (history.size() <= 0 && received.isEmpty()) return;
            CompoundTag row = new CompoundTag();
            row.putUUID("Channel", id);
            if (history.size() > 0) {
                row.put("Messages", history.toTag());
            }
            if (!received.isEmpty()) {
                row.put("Received", received);
            }
            if (history.retainedValueId() != null) {
                row.putUUID("DisplayedValue", history.retainedValueId());
            }
            rows.add(row);
        });
        if (!rows.isEmpty()) {
            owner.put("DialogueHistory", rows);
        }
    }

    private void loadDialogueHistories(CompoundTag owner) {
        dialogueHistories = null;
        // Projections are not saved, so they are dropped on load and rebuilt on demand.
        dialogueProjections = null;
        ListTag rows = owner.getList("DialogueHistory", Tag.TAG_COMPOUND);
        // Caps at 64 rows; the state must already be loaded because only current dialogue channels
        // are accepted.
        for (int i = 0; i < rows.size() && i < 64; i++) {
            CompoundTag row = rows.getCompound(i);
            if (!row.hasUUID("Channel")) continue;
            UUID channel = row.getUUID("Channel");
            if (!dialogueChannel(state.find(channel).orElse(null))) continue;
            if (dialogueHistories == null) dialogueHistories = new HashMap<>();
            dialogueHistories.put(channel, BridgeDialogueHistory.fromTag(
                    row.getList("Messages", Tag.TAG_COMPOUND),
                    row.getList("Received", Tag.TAG_COMPOUND),
                    row.hasUUID("DisplayedValue") ? row.getUUID("DisplayedValue") : null));
        }
        // Enforces the budget on loaded data, which may exceed it if written under other limits.
        trimDialogueHistories();
    }

    private boolean cycleLogisticsGroup(ServerPlayer player, BridgeChannel channel, int delta,
                                        BigTouchPending pending) {
        if (player == null || channel == null || !channel.interactionEnabled()
                || channel.displayPresets().isEmpty()) return false;
        // A pending touch consumes the gesture without cycling the selection.
        if (pending != null) return true;
        int count = channel.displayPresets().size();
        int current = adaptiveTextItemIndex(channel.id(), count);
        // Syncs the visual only when the remembered index actually changed.
        if (rememberAdaptiveTextItem(channel.id(), BridgeDisplayPresets.nextIndex(current, delta, count))) {
            syncPublicVisual();
        }
        return true;
    }

    private boolean requestLogisticsSend(ServerPlayer player, BridgeChannel channel,
                                         BigTouchPending pending, boolean adaptive,
                                         double touchU, double touchV) {
        // A pending touch already owns this gesture; swallow the new one.
        if (pending != null) return true;
        if (player == null || !player.mayBuild() || channel == null || !channel.interactionEnabled() ||
                !BridgeChannel.isLogisticsInteraction(channel.displayAppearance()) ||
                channel.displayPresets().isEmpty() || transmitterKey(channel) == null ||
                !logisticsSendReady(channel.id(), gameTime())) return false;
        // The remembered index is taken modulo the preset count, so the statement sent is the one
        // currently shown.
        int index = adaptiveTextItemIndex(channel.id(), channel.displayPresets().size());
        String statement = BridgeLogisticsPresets.statement(channel.displayPresets().get(index));
        if (statement.isBlank()) return false;
        // Without change confirmation, send immediately.
        if (!channel.changeConfirmation()) {
            return sendLogisticsRequest(player, channel, index, statement);
        }
        BigTouchPending draft = newBigTouchPending(player, directEditTarget(channel).orElse(null),
                adaptive, touchU, touchV);
        if (draft == null) return false;
        try {
            // The confirmation expires 200 ticks after the gesture.
            updateBigTouchPending(draft.withLogisticsDispatch(
                    new InformationValue.TextValue(statement), index,
                    gameTime() + 200L), channel,
                    adaptive, touchU, touchV);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        return true;
    }

    private boolean logisticsSendReady(UUID channelId, long now) {
        LogisticsDispatch previous = logisticsDispatches == null ? null : logisticsDispatches.get(channelId);
        // A dispatch still waiting or pulsing has resetAt at Long.MIN_VALUE and blocks new sends;
        // after reset, the send must be strictly later and pass the preset cooldown.
        return previous == null || (previous.resetAt != Long.MIN_VALUE &&
                now > previous.resetAt &&
                BridgeLogisticsPresets.canSendAgain(previous.sentAt, now));
    }

    /**
     * Writes the selected preset as the channel's information value and starts
     * its logistics dispatch, either as a direct pulse or through the channel's output rule.
     */
    private boolean sendLogisticsRequest(ServerPlayer player, BridgeChannel channel,
                                         int index, String statement) {
        long now = gameTime();
        if (!(level instanceof ServerLevel) || player == null || !player.mayBuild() ||
                channel == null || !channel.displayEnabled() || !channel.interactionEnabled() ||
                !BridgeChannel.isLogisticsInteraction(channel.displayAppearance()) ||
                !logisticsSendReady(channel.id(), now) || transmitterKey(channel) == null ||
                index < 0 || index >= channel.displayPresets().size() ||
                statement.isBlank() ||
                !statement.equals(BridgeLogisticsPresets.statement(channel.displayPresets().get(index)))) return false;
        ChannelLeases runtime = leases.computeIfAbsent(channel.id(), ignored -> new ChannelLeases());
        boolean committed = false;
        try {
            BridgeRuleRuntime rule = channel.hasOutputRule() && structuredRules != null
                    ? structuredRules.get(channel.id()) : null;
            // A channel with an output rule only sends while its runtime is enabled, present, not
            // statically blocked and its guard not latched.
            if (channel.hasOutputRule()
                    && (!structuredRuntimeConfigEnabled || rule == null
                    || rule.staticBlocked || rule.guard.latched())) return false;
            // Refuses to add a new lease once 256 are active, but an existing screen-logistics
            // lease may still be reused.
            if (runtime.size(now) >= 256
                    && !runtime.contains(SourceKind.ADAPTER, "screen-logistics", now)) {
                return false;
            }
            InformationValue.TextValue value = new InformationValue.TextValue(statement);
            // The revision saturates at Long.MAX_VALUE instead of wrapping to a negative number.
            long revision = channel.informationRevision() == Long.MAX_VALUE
                    ? Long.MAX_VALUE : channel.informationRevision() + 1L;
            BridgeChannel replacement = channel.toBuilder()
                    .informationValue(value)
                    .informationRevision(revision)
                    .build();
            // The write claim comes before the state change so a higher-priority writer this tick
            // keeps the value.
            if (!claimInformationWrite(channel.id(), InformationWritePriority.PLAYER)) return false;
            if (state.replace(replacement) != BridgeState.MutationResult.OK) return false;
            if (logisticsDispatches == null) logisticsDispatches = new HashMap<>();
            LogisticsDispatch dispatch = new LogisticsDispatch(now, revision, value,
                    replacement.outputRuleRevision(), rule);
            logisticsDispatches.put(channel.id(), dispatch);
            // From here on the value is stored; the catch below must not roll it back.
            committed = true;
            rememberAdaptiveTextItem(channel.id(), index);
            noteLocalInformationWrite(channel.id());
            // Without a rule the pulse starts now; with one, the rule output will start it once
            // the scheduler runs.
            if (rule == null) {
                if (!startLogisticsPulse(replacement, dispatch, value, revision, now)) {
                    // If the pulse cannot start, the dispatch is finished at once so the written
                    // value is cleared.
                    finishLogisticsDispatch(channel.id(), dispatch, now);
                }
            } else {
                detectStructuredSourceChanges();
                enqueueStructuredRule(channel.id());
                StructuredRuleScheduler.enqueue((ServerLevel) level, this);
            }
            refreshTransmitters();
            changedAndSync();
            return true;
        } catch (IllegalArgumentException | IllegalStateException ignored) {
            if (!committed) {
                // Nothing was written yet: drop the screen-logistics lease.
                runtime.clear(SourceKind.ADAPTER, "screen-logistics");
                return committed;
            }
            // The value is already stored; make sure its payload is resent and saved.
            dirtyWirelessPayloads.add(channel.id());
            setChanged();
            return committed;
        } finally {
            // Do not keep empty lease holders around.
            if (runtime.size(now) == 0) leases.remove(channel.id(), runtime);
        }
    }

    private boolean tickLogisticsDispatches(long now) {
        if (logisticsDispatches == null) return false;
        boolean changed = false;
        for (Iterator<Map.Entry<UUID, LogisticsDispatch>> iterator = logisticsDispatches.entrySet().iterator();
             iterator.hasNext(); ) {
            Map.Entry<UUID, LogisticsDispatch> entry = iterator.next();
            UUID id = entry.getKey();
            LogisticsDispatch dispatch = entry.getValue();
            // A finished dispatch stays until the cooldown time passes and the channel is gone,
            // holds a new value, is continuous, or shows zero outbound strength.
            if (dispatch.resetAt != Long.MIN_VALUE) {
                BridgeChannel resumed = state.find(id).orElse(null);
                if (now > dispatch.resetAt && (resumed == null || resumed.hasInformationValue()
                        || resumed.continuousActivation()
                        || localOutboundStrength(resumed, now) == 0)) {
                    iterator.remove();
                    dirtyWirelessPayloads.add(id);
                    changed = true;
                }
                continue;
            }
            BridgeChannel channel = state.find(id).orElse(null);
            if (dispatch.waiting()) {
                // A waiting dispatch is abandoned when its value or rule changed, after 200 ticks,
                // when output strength is unavailable, or when its rule runtime was replaced or
                // blocked.
                if (!logisticsRequestStillCurrent(channel, dispatch)
                        || now - dispatch.sentAt >= 200L
                        || outputStrengthUnavailable(id)
                        || (dispatch.rule != null
                        && (!structuredRuntimeConfigEnabled || structuredRules == null
                        || structuredRules.get(id) != dispatch.rule
                        || dispatch.rule.staticBlocked || dispatch.rule.guard.latched()))) {
                    finishLogisticsDispatch(id, dispatch, now);
                    changed = true;
                    continue;
                }
                if (dispatch.payload != null && outputStrengthReady(id)) {
                    if (!startLogisticsPulse(channel, dispatch, dispatch.output, dispatch.payload.revision(), now)) {
                        finishLogisticsDispatch(id, dispatch, now);
                    }
                    changed = true;
                }
                continue;
            }
            if (channel != null && dispatchSupportsPulse(channel, dispatch)
                    && now - dispatch.pulseStartedAt < 20L) continue;
            finishLogisticsDispatch(id, dispatch, now);
            changed = true;
        }
        if (logisticsDispatches.isEmpty()) logisticsDispatches = null;
        return changed;
    }

    private boolean logisticsResetting(UUID channelId) {
        LogisticsDispatch dispatch = logisticsDispatches == null ? null : logisticsDispatches.get(channelId);
        return dispatch != null && (dispatch.waiting()
                || dispatch.resetAt != Long.MIN_VALUE);
    }

    private static boolean logisticsRequestStillCurrent(BridgeChannel channel, LogisticsDispatch dispatch) {
        return channel != null && dispatchSupportsPulse(channel, dispatch)
                && channel.informationRevision() == dispatch.revision
                && channel.outputRuleRevision() == dispatch.ruleRevision
                && (dispatch.dialogueDispatch
                || (channel.hasInformationValue() && channel.informationValue().equals(dispatch.value)));
    }

    private static boolean dispatchSupportsPulse(BridgeChannel channel, LogisticsDispatch dispatch) {
        return channel != null && dispatch != null && (dispatch.dialogueDispatch
                ? BridgeChannel.isDialogueInteraction(channel.displayAppearance())
                : BridgeChannel.isLogisticsInteraction(channel.displayAppearance()));
    }

    private boolean startLogisticsPulse(BridgeChannel channel, LogisticsDispatch dispatch,
                                        InformationValue output, long outputRevision, long now) {
        // Refuses a dispatch that is already finished or pulsing, and any output that is not
        // non-blank text.
        if (dispatch == null || dispatch.resetAt != Long.MIN_VALUE
                || dispatch.pulseStartedAt != Long.MIN_VALUE
                || !(output instanceof InformationValue.TextValue text)
                || text.value().isBlank()) return false;
        // Dialogue dispatches keep their own payload revision; others use the output revision.
        long envelopeRevision = dispatch.dialogueDispatch ? dispatch.payloadRevision : outputRevision;
        AFNWirelessPayload payload = BridgeWirelessValueCodec.encode(output).map(value -> new AFNWirelessPayload(
                synaxisRuntime.endpointId(), channel.id(), envelopeRevision, value)).orElse(null);
        if (payload == null) return false;
        if (outputStrengthUnavailable(channel.id())) return false;
        // Payload and output are stored before the readiness check so a later tick can start the
        // pulse from them.
        dispatch.output = text;
        dispatch.payload = payload;
        // Keep waiting with the prepared payload until output strength is ready.
        if (!outputStrengthReady(channel.id())) return true;
        ChannelLeases runtime = leases.computeIfAbsent(channel.id(), ignored -> new ChannelLeases());
        try {
            // Strength 15 for 20 ticks under the same lease key the send path cleans up.
            runtime.pulse(SourceKind.ADAPTER, "screen-logistics", 15, now, 20);
        } catch (IllegalArgumentException | IllegalStateException ignored) {
            if (runtime.size(now) == 0) leases.remove(channel.id(), runtime);
            return false;
        }
        dispatch.output = text;
        dispatch.payload = payload;
        dispatch.pulseStartedAt = now;
        dirtyWirelessPayloads.add(channel.id());
        return true;
    }

    private void finishLogisticsDispatch(UUID id, LogisticsDispatch dispatch, long now) {
        // Finishing is idempotent: a dispatch already reset is left alone.
        if (dispatch.resetAt != Long.MIN_VALUE) return;
        ChannelLeases runtime = leases.get(id);
        if (runtime != null) runtime.clear(SourceKind.ADAPTER, "screen-logistics");
        // Only clear the value if it is still the one this dispatch wrote,
        // so a newer writer's value is not clobbered.
        BridgeChannel channel = state.find(id).orElse(null);
        if (!dispatch.dialogueDispatch && channel != null
                && channel.informationRevision() == dispatch.revision
                && channel.hasInformationValue() && channel.informationValue().equals(dispatch.value)) {
            state.replace(channel.withoutInformationValue());
            noteLocalInformationWrite(id);
            setChanged();
        }
        // Setting resetAt starts the cooldown that logisticsSendReady checks and marks the
        // dispatch for removal in tickLogisticsDispatches.
        dispatch.resetAt = now;
        dirtyWirelessPayloads.add(id);
    }

    private record BridgeRemoteCredential(
            UUID owner,
            BoardData credential,
            Couple<RedstoneLinkNetworkHandler.Frequency> key,
            AFNKey compiledKey,
            List<UUID> claims) {
    }

    public boolean installBlueprintConfiguration(CompoundTag configuration,
            Rotation rotation,
            Mirror mirror) {
        if (!(level instanceof ServerLevel server) || isRemoved()) return false;
        if (this instanceof AdaptiveBridgeBlockEntity adaptive) {
            // Defer until every member of the captured rectangle is loaded and in place.
            BridgeState captured = BridgeState.fromTag(configuration.getCompound("BridgeState"), bridgeFront());
            boolean business = configuration.contains("AuthBoard", Tag.TAG_COMPOUND)
                    || !captured.channels().isEmpty() || !captured.screenEnabled()
                    || configuration.getBoolean("ScreenInteractionLocked")
                    || configuration.contains("ComputerRead", Tag.TAG_BYTE)
                    && !configuration.getBoolean("ComputerRead")
                    || configuration.contains("ComputerActivate", Tag.TAG_BYTE)
                    && !configuration.getBoolean("ComputerActivate")
                    || configuration.getBoolean("ComputerConfigure")
                    || configuration.getIntArray("ComputerWhitelist").length > 0;
            if (!business) return true;
            // Captured width and height come from the tag but are clamped to 1..16, so a missing
            // or out-of-range value yields a 1 to 16 block rectangle rather than an empty or huge
            // scan.
            int width = Math.max(1, Math.min(16,
                    configuration.contains("StructureWidth") ? configuration.getInt("StructureWidth") : 1));
            int height = Math.max(1, Math.min(16,
                    configuration.contains("StructureHeight") ? configuration.getInt("StructureHeight") : 1));
            // This block's cell inside the captured rectangle is clamped into range; with width 4,
            // a stored StructureX of 7 becomes 3.
            int x = Math.max(0, Math.min(width - 1, configuration.getInt("StructureX")));
            int y = Math.max(0, Math.min(height - 1, configuration.getInt("StructureY")));
            boolean reflected = mirror != null && mirror != Mirror.NONE;
            // A mirrored paste flips the column index: in a width 4 rectangle, column 0 becomes
            // column 3 and column 1 becomes column 2.
            if (reflected) x = width - 1 - x;
            Direction facing = getBlockState().getValue(AdaptiveBridgeBlock.FACING);
            Direction right = AdaptiveBridgeBlock.screenRightFor(facing);
            // The origin is the top-left member as seen from the front: step left by x columns and
            // up by y rows from this block.
            BlockPos expectedOrigin = worldPosition.relative(right.getOpposite(), x).relative(Direction.UP, y);
            for (int row = 0; row < height; row++)
                for (int column = 0; column < width; column++) {
                    // Members are walked rightward along the screen and downward by row, so every
                    // cell of the rectangle must be a loaded adaptive bridge with the same facing
                    // before anything is applied.
                    BlockPos memberPos = expectedOrigin.relative(right, column).relative(Direction.DOWN, row);
                    if (!server.hasChunkAt(memberPos)) return false;
                    BlockState member = server.getBlockState(memberPos);
                    if (!(member.getBlock() instanceof AdaptiveBridgeBlock) || member.getValue(AdaptiveBridgeBlock.FACING) != facing
                            || !(server.getBlockEntity(memberPos) instanceof AdaptiveBridgeBlockEntity)) return false;
                }
            // Without a pending blueprint token there is nothing to install yet, so the call
            // reports not done and will be asked again.
            String token = getPersistentData().getString("AFNBlueprintPending");
            if (token.isEmpty()) return false;
            // The prepared token makes the import run once per paste: the first call imports and
            // returns false, and later calls only check whether the controller has finished
            // applying it.
            if (!token.equals(getPersistentData().getString("AFNBlueprintBridgePrepared"))) {
                CompoundTag prepared = configuration.copy();
                prepared.putInt("StructureX", x); prepared.putInt("StructureY", y);
                prepared.putInt("StructureWidth", width); prepared.putInt("StructureHeight", height);
                // Reflection rewrites the captured state inside the copied tag, so the stored
                // blueprint configuration itself is left unmirrored.
                if (reflected) reflectBlueprintConfiguration(prepared, captured, width);
                // The adaptive runtime is paused before the structure and state change, and the
                // refresh request afterwards lets the controller rebuild from the new layout.
                pauseAdaptiveRuntime();
                adaptive.setStructure(x, y, width, height);
                importAdaptiveState(prepared);
                getPersistentData().putString("AFNBlueprintBridgePrepared", token);
                setChanged(); AdaptiveBridgeBlock.requestRefresh(server, worldPosition);
                return false;
            }
            BridgeBlockEntity controller = controllerBridge();
            // A controller that is missing or not ready yet means the multiblock is still forming;
            // the refresh request lets a later call find it settled.
            if (controller == null || !controller.adaptiveRuntimeReady) {
                AdaptiveBridgeBlock.requestRefresh(server, worldPosition);
                return false;
            }
            // Installation is complete once every captured channel exists on the controller
            // and the installed credential has the saved owner.
            for (BridgeChannel channel : captured.channels())
                if (controller.state.find(channel.id()).isEmpty()) {
                    AdaptiveBridgeBlock.requestRefresh(server, worldPosition); return false;
                }
            ItemStack expectedBoard = configuration.contains("AuthBoard", Tag.TAG_COMPOUND)
                    ? ItemStack.parseOptional(server.registryAccess(), configuration.getCompound("AuthBoard"))
                    : ItemStack.EMPTY;
            // Success requires the controller's installed credential owner to match the saved
            // board's owner; with no saved board both sides compare against the owner of an empty
            // stack.
            return Objects.equals(BoardData.from(expectedBoard).owner(),
                    controller.authData().owner());
        }
        // For a plain bridge the blueprint keys are laid over this entity's full current save, and
        // the position keys are rewritten so the loaded tag always points at this block's own
        // location.
        CompoundTag loaded = saveWithFullMetadata(server.registryAccess());
        for (String key : configuration.getAllKeys()) loaded.put(key, configuration.get(key).copy());
        loaded.putInt("x", worldPosition.getX());
        loaded.putInt("y", worldPosition.getY());
        loaded.putInt("z", worldPosition.getZ());
        loadWithComponents(loaded, server.registryAccess());
        setChanged();
        return true;
    }

    /**
     * Mirroring swaps LEFT and RIGHT redstone sides, reflects the Synaxis port positions, and
     * moves each screen placement so its right edge becomes its left edge.
     */
    private void reflectBlueprintConfiguration(CompoundTag prepared, BridgeState captured, int width) {
        for (BridgeChannel channel : captured.channels()) {
            List<RedstoneBinding> bindings = channel.redstoneBindings().stream()
                    .map(binding -> new RedstoneBinding(binding.side() == RedstoneBinding.LocalSide.LEFT
                            ? RedstoneBinding.LocalSide.RIGHT
                            : binding.side() == RedstoneBinding.LocalSide.RIGHT
                                    ? RedstoneBinding.LocalSide.LEFT : binding.side(), binding.strength()))
                    .toList();
            captured.replace(channel.toBuilder().redstoneBindings(bindings)
                    .synaxisReceivePosition(reflectBlueprintPort(channel.synaxisReceivePosition()))
                    .synaxisPublishPosition(reflectBlueprintPort(channel.synaxisPublishPosition()))
                    .synaxisActivationPosition(reflectBlueprintPort(channel.synaxisActivationPosition()))
                    .build());
        }
        prepared.put("BridgeState", captured.toTag());
        ListTag placements = prepared.getList("ScreenPlacements", Tag.TAG_COMPOUND);
        for (int index = 0; index < placements.size(); index++) {
            CompoundTag placement = placements.getCompound(index);
            // With width 4, a placement at X 0 with Width 1 moves to X 3, and one at X 1 with
            // Width 2 moves to X 1.
            placement.putInt("X", width - placement.getInt("X") - placement.getInt("Width"));
        }
    }

    private static PortPosition reflectBlueprintPort(PortPosition position) {
        // Port x positions are reflected around 112, so 0 maps to 112 and 30 maps to 82; y is
        // unchanged.
        return new PortPosition(112 - position.x(), position.y());
    }

    /**
     * Checks the blueprint admission for this position and forwards the long-signal request
     * to the controller.
     */
    public boolean enableBlueprintLongSignal(BlueprintRuntime.Admission admission,
            ListTag requestedChannels) {
        // At most 64 channels are accepted per request, and the admission must allow its own owner
        // at this position.
        if (!(level instanceof ServerLevel server) || admission == null
                || requestedChannels == null || requestedChannels.size() > 64
                || !admission.allows(server, worldPosition, admission.owner())) return false;
        BridgeBlockEntity controller = controllerBridge();
        return controller != null && controller.enableBlueprintLongSignalAtController(admission, requestedChannels);
    }

    private boolean enableBlueprintLongSignalAtController(BlueprintRuntime.Admission admission,
            ListTag requestedChannels) {
        // On an adaptive bridge only the ready controller may apply the change, because the
        // long-signal state lives on the controller.
        if (!(level instanceof ServerLevel server) || isRemoved()
                || isAdaptiveBridge() && (!adaptiveRuntimeReady || controllerBridge() != this)) return false;
        // Changes are made on a copy made through a tag round trip, so a rejected request leaves
        // the live state untouched.
        BridgeState candidate = BridgeState.fromTag(state.toTag(), bridgeFront());
        for (int index = 0; index < requestedChannels.size(); index++) {
            CompoundTag request = requestedChannels.getCompound(index);
            // A request names its channel by id when it has one and by name otherwise; an unknown
            // channel has no credential and fails the whole request.
            BridgeChannel channel = request.hasUUID("id")
                    ? candidate.find(request.getUUID("id")).orElse(null)
                    : candidate.find(request.getString("name")).orElse(null);
            BridgeRemoteCredential credential = remoteCredential(channel);
            // Every claim on the channel's credential must belong to the admitted owner.
            if (credential == null || credential.claims().stream().anyMatch(owner -> !admission.owner().equals(owner)))
                return false;
            // Every request must apply; one failed mutation rejects the whole batch.
            if (candidate.replace(channel.toBuilder().infiniteRange(true).build())
                    != BridgeState.MutationResult.OK) return false;
        }
        Set<UUID> nextIds = infiniteRangeChannelIds(candidate);
        // The resulting set of long-range channels must be non-empty and within the per-device
        // limit from AFNRemoteConfig.
        if (nextIds.isEmpty() || nextIds.size() > AFNRemoteConfig.maxChannelsPerDevice()) return false;

        // A bridge with no device id gets a fresh random one, which is kept only if the directory
        // sync succeeds.
        UUID candidateDevice = remoteDeviceId == null ? UUID.randomUUID() : remoteDeviceId;
        // The quota check runs before any live field changes, so a rejected claim needs no
        // rollback.
        if (!AFNRemoteWakeService.validateRegisteredClaimReplacement(
                server.getServer(), candidateDevice, remoteQuotaClaims(candidate)).accepted()) return false;
        BridgeState previous = state;
        UUID previousDevice = remoteDeviceId;
        Map<UUID, UUID> previousGenerations = new LinkedHashMap<>(remoteOwnerGenerations);
        // The candidate's revision continues from the live state's revision, so observers see it
        // advance.
        candidate.advanceRevisionFrom(previous.configurationRevision());
        state = candidate;
        remoteDeviceId = candidateDevice;
        remoteOwnerGenerations.put(admission.owner(), safeRemoteOwnerGeneration(admission.generation()));
        // Roll back to the previous state when the remote directory rejects the change.
        if (!syncRemoteDirectory()) {
            if (previousDevice == null) {
                // When the device id was created just for this attempt, it is synced with no
                // channels, so the failed attempt leaves no registration behind.
                AFNRemoteWakeService.syncDevice(server, candidateDevice, worldPosition, List.of(), this);
            }
            state = previous;
            remoteDeviceId = previousDevice;
            remoteOwnerGenerations.clear();
            remoteOwnerGenerations.putAll(previousGenerations);
            // After restoring the previous fields, the directory is synced again and the
            // transmitters are rebuilt so the remote view matches the restored state.
            syncRemoteDirectory();
            rebuildAllTransmitters();
            changedAndSync();
            return false;
        }
        rebuildAllTransmitters();
        changedAndSync();
        return true;
    }

    // Remote device and claim projection for AFNRemoteWakeService.

    @Override
    public UUID remoteDeviceId() {
        return remoteDeviceId;
    }

    @Override
    public UUID remoteOwnerGeneration(UUID owner) {
        // A null or unknown owner maps to the all-zero UUID and is never a null result.
        return owner == null ? NIL_UUID : remoteOwnerGenerations.getOrDefault(owner, NIL_UUID);
    }

    @Override
    public UUID remoteChannelOwnerGeneration(UUID channelId, UUID owner) {
        BridgeRemoteCredential credential = remoteCredential(state.find(channelId).orElse(null));
        // A channel's generation is only given for the owner recorded on its credential; every
        // other caller gets the all-zero UUID.
        return credential != null && credential.owner().equals(owner)
                ? AFNRemoteWakeService.claimGeneration(credential.claims(), this::remoteOwnerGeneration)
                : NIL_UUID;
    }

    @Override
    public void clearLongSignalConfiguration(UUID owner) {
        // Turns off long signal on every channel whose credential is claimed by the owner.
        if (owner == null) return;
        boolean changed = false;
        // The loop walks a copy of the channel list because replace mutates the live state.
        for (BridgeChannel channel : List.copyOf(state.channels())) {
            if (!channel.infiniteRange()) continue;
            BridgeRemoteCredential credential = remoteCredential(channel);
            if (credential != null && credential.claims().contains(owner))
                changed |= state.replace(channel.toBuilder().infiniteRange(false).build())
                        == BridgeState.MutationResult.OK;
        }
        // The owner's generation is dropped even when no channel changed, so a later claim starts
        // afresh.
        remoteOwnerGenerations.remove(owner);
        if (!changed) return;
        // Only credentials the owner does not claim are kept, and receptions are then trimmed to
        // the remaining channel ids.
        remoteCredentials = remoteCredentials.entrySet().stream()
                .filter(entry -> !entry.getValue().claims().contains(owner))
                .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, Map.Entry::getValue));
        clearRemoteSyncRetry();
        retainRemoteReceptions(remoteCredentials.keySet());
        rebuildAllTransmitters();
        changedAndSync();
    }

    @Override
    public void clearLongSignalChannelConfiguration(UUID channelId, UUID owner) {
        BridgeChannel channel = state.find(channelId).orElse(null);
        if (channel == null || !channel.infiniteRange()) return;
        if (state.replace(channel.toBuilder().infiniteRange(false).build())
                != BridgeState.MutationResult.OK) return;
        remoteCredentials = remoteCredentials.entrySet().stream()
                .filter(entry -> !channelId.equals(entry.getKey()))
                .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, Map.Entry::getValue));
        // Owner generations are kept only for owners still claiming some remaining credential.
        Set<UUID> retainedOwners = new LinkedHashSet<>();
        remoteCredentials.values().forEach(credential -> retainedOwners.addAll(credential.claims()));
        remoteOwnerGenerations.keySet().retainAll(retainedOwners);
        clearRemoteSyncRetry();
        retainRemoteReceptions(remoteCredentials.keySet());
        rebuildAllTransmitters();
        changedAndSync();
    }

    public String credentialDisplayName() {
        return credentialDisplayName;
    }

    public boolean credentialDisplayCustomTitle() {
        return credentialDisplayCustomTitle;
    }

    public long revision() {
        return state.configurationRevision();
    }

    public boolean screenInteractionLocked() {
        return screenInteractionLocked;
    }

    public void showClientLockFeedback() {
        // Lock feedback exists only on the client and lasts 10 game ticks.
        if (level != null && level.isClientSide) clientLockFeedbackUntil = level.getGameTime() + 10L;
    }

    public boolean clientLockFeedbackVisible() {
        return level != null && level.isClientSide && level.getGameTime() < clientLockFeedbackUntil;
    }

    @Override
    public BoardData afn$credentialSecurityData() {
        return authData();
    }

    @Override
    public String afn$credentialDisplayFrequency() {
        return credentialDisplayFrequency;
    }

    @Override
    public boolean afn$credentialDisplayInspectable() {
        // The credential is inspectable only while a display frequency is set.
        return credentialDisplayInspectable && !credentialDisplayFrequency.isEmpty();
    }

    public void installCredential(ServerPlayer player, ItemStack held) {
        // Installation is refused for spectators, players who may not build, a bridge that already
        // holds a credential, or an item that is not an auth board.
        if (player.isSpectator() || !player.mayBuild() || hasCredential() || !AFNItems.isAuthBoard(held)) return;
        BoardData data = BoardData.from(held);
        if (data.owner().isEmpty() || data.frequency().isEmpty()) {
            player.displayClientMessage(Component.translatable("message.create_afn.device.not_initialized"), true);
            return;
        }
        if (!data.canWrite(player.getUUID())) {
            player.displayClientMessage(Component.translatable("message.create_afn.no_write_permission"), true);
            return;
        }
        // One item from the held stack is stored as a copy; this method does not shrink the held
        // stack.
        authBoard = held.copyWithCount(1);
        credentialDisplayName = credentialVisualLabel(data);
        credentialDisplayCustomTitle = data.hasCustomTitle();
        // Temporary authenticated transmitters and computer sources outside the whitelist are
        // cleared before rules and transmitters are rebuilt under the new credential.
        clearTemporaryAuthenticatedTransmitters();
        clearComputerSourcesExcept(computerWhitelist);
        rebuildStructuredRules(true);
        rebuildAllTransmitters();
        notifyComputerPolicies();
        changedAndSync();
    }

    public void removeCredentialAssociation(ServerPlayer player) {
        if (!player.mayBuild() || !hasCredential()) return;
        BoardData data = authData();
        if (data.installationLocked()) {
            player.displayClientMessage(Component.translatable("message.create_afn.device.auth_board_fixed"), true);
            return;
        }
        // Auth-secured channels lose long signal together with the credential.
        for (BridgeChannel channel : List.copyOf(state.channels()))
            if (channel.infiniteRange() && channel.secondaryMode() == SecondaryMode.AUTH)
                state.replace(channel.toBuilder().infiniteRange(false).build());
        // Remote receptions are cleared and the directory is synced before the board is removed,
        // so the directory sees the AUTH channels' long signal turned off.
        clearRemoteReceptions();
        syncRemoteDirectory();
        authBoard = ItemStack.EMPTY;
        credentialDisplayName = "";
        credentialDisplayCustomTitle = false;
        credentialDisplayFrequency = "";
        credentialDisplayInspectable = false;
        clearTemporaryAuthenticatedTransmitters();
        rebuildStructuredRules(true);
        rebuildAllTransmitters();
        notifyComputerPolicies();
        changedAndSync();
    }

    public void clearForBlockRemoval() {
        // State is kept while the bridge is migrating to another topology.
        if (topologyMigration) return;
        // On a real removal, the Synaxis runtime is unloaded and the remote registration, retries,
        // credentials and receptions are dropped before the runtime stops.
        synaxisRuntime.unloaded(this);
        removeRemoteDeviceRegistration();
        clearRemoteSyncRetry();
        remoteOwnerGenerations.clear();
        remoteCredentials = Map.of();
        clearRemoteReceptions();
        stopRuntime();
        informationWriteStamps.clear();
        authBoard = ItemStack.EMPTY;
        setChanged();
    }

    public void openManagement(ServerPlayer player) {
        BridgePackets.openMenu(player, this);
    }

    public boolean setScreenInteractionLocked(ServerPlayer player, boolean locked) {
        // Screen lock changes apply only to adaptive bridges and players who may build; a refusal
        // sends a message only when a player is present.
        if (!isAdaptiveBridge() || player == null || !player.mayBuild()) {
            if (player != null)
                player.displayClientMessage(Component.translatable("message.create_afn.no_write_permission"), true);
            return false;
        }
        // Setting the lock to the value it already has counts as success and does not mark the
        // block changed.
        if (screenInteractionLocked == locked) return true;
        screenInteractionLocked = locked;
        changedAndSync();
        return true;
    }

    public boolean toggleScreenInteractionLocked(ServerPlayer player) {
        return setScreenInteractionLocked(player, !screenInteractionLocked);
    }

    public boolean toggleBigScreenPower(ServerPlayer player) {
        if (!isAdaptiveBridge() || player == null || !player.mayBuild()) {
            if (player != null)
                player.displayClientMessage(Component.translatable("message.create_afn.no_write_permission"), true);
            return false;
        }
        state.setScreenEnabled(!state.screenEnabled());
        changedAndSync();
        return true;
    }

    public boolean handleAdaptiveScreenTouch(ServerPlayer player, double screenX, double screenY) {
        BridgeBlockEntity controller = controllerBridge();
        if (controller == null) return false;
        // Touches on any member are forwarded to the controller, which owns the screen placements.
        if (controller != this) return controller.handleAdaptiveScreenTouch(player, screenX, screenY);
        // Non-finite touch coordinates are rejected before the region lookup.
        if (!Double.isFinite(screenX) || !Double.isFinite(screenY)) return false;
        int screenWidth = adaptiveScreenWidth();
        int screenHeight = adaptiveScreenHeight();
        // The first placement whose region contains the point takes the touch, so in overlapping
        // regions the earlier placement wins.
        for (BridgeScreenPlacement placement : screenPlacements()) {
            AdaptiveBridgeScreenLayout.Region region = AdaptiveBridgeScreenLayout.region(
                    placement, screenWidth, screenHeight);
            if (!region.contains(screenX, screenY)) continue;
            double u = region.visualU(screenX);
            double v = region.visualV(screenY);
            return handleAdaptiveScreenTouch(player, placement.channelId(), u, v);
        }
        return false;
    }

    /**
     * Dispatches one press at normalized coordinates on the channel's screen region.
     */
    public boolean handleAdaptiveScreenTouch(ServerPlayer player, UUID channelId, double u, double v) {
        BridgeBlockEntity controller = controllerBridge();
        if (controller == null) return false;
        if (controller != this) return controller.handleAdaptiveScreenTouch(player, channelId, u, v);
        // The placement is looked up by channel id; u and v must be finite and within 0..1
        // inclusive.
        BridgeScreenPlacement placement = screenPlacements.stream()
                .filter(candidate -> candidate.channelId().equals(channelId)).findFirst().orElse(null);
        if (!isAdaptiveBridge() || !Double.isFinite(u) || !Double.isFinite(v)
                || u < 0.0 || v < 0.0 || u > 1.0 || v > 1.0 || placement == null) return false;
        AdaptiveBridgeScreenLayout.Region region = AdaptiveBridgeScreenLayout.region(
                placement, adaptiveScreenWidth(), adaptiveScreenHeight());
        // The press is given in the region's own pixel size, with the origin at 0,0 and the
        // normalized u and v.
        return handleScreenChannelTouchPress(
                player, channelId, 0.0, 0.0, region.width(), region.height(), true, u, v);
    }

    /**
     * A map centre must be finite and within plus or minus 1.0E15 on both axes. Any other value
     * throws IllegalArgumentException, which the loaders catch so the entry is dropped.
     */
    private record MapViewportCenter(double x, double z) {
        /**
         * The centre must be finite and within 1.0E15 on each axis. Anything else throws, and the
         * callers turn that IllegalArgumentException into INVALID_VALUE.
         */
        MapViewportCenter {
            if (!Double.isFinite(x) || !Double.isFinite(z)
                    || Math.abs(x) > 1.0E15D
                    || Math.abs(z) > 1.0E15D) {
                throw new IllegalArgumentException("Invalid bridge world-map centre");
            }
        }
    }

    /**
     * Turns null or blank into "". Longer input is cut to the first 128 chars, so a 200-char
     * fingerprint keeps 128.
     */
    private static String boundedStructuredFingerprint(@Nullable String fingerprint) {
        if (fingerprint == null || fingerprint.isBlank()) {
            return "";
        }
        return fingerprint.length() <= MAX_MAP_POSITION_FINGERPRINT
                ? fingerprint : fingerprint.substring(0, MAX_MAP_POSITION_FINGERPRINT);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("SynaxisEndpointId", synaxisRuntime.endpointId());
        tag.putBoolean("HasAuthBoard", hasCredential());
        tag.putBoolean("ScreenEnabled", state.screenEnabled());
        tag.putBoolean("ScreenInteractionLocked", screenInteractionLocked);
        if (hasCredential()) {
            BoardData data = authData();
            tag.putString("AuthLabel", credentialVisualLabel(data));
            tag.putBoolean("AuthCustom", data.hasCustomTitle());
            ServerPlayer recipient = TerminalClientSyncSecurity.currentRecipient();
            boolean inspectFrequency = recipient != null && data.canRead(recipient.getUUID());
            tag.putBoolean("AuthInspectable", inspectFrequency);
            if (inspectFrequency) {
                tag.putString("AuthFrequency", data.frequency());
            }
        }
        DisplayedChannelView display = state.screenEnabled() ? displayedChannelViewServer() : null;
        if (display != null) {
            tag.put("PublicDisplay", display.toTag());
        }
        BigTouchPending currentMap = currentBigTouchPending(gameTime());
        UUID selected = currentMap == null
                ? state.selectedDisplayId().orElse(null)
                : currentMap.channelId();
        if (selected != null) {
            tag.putUUID("MapSelectedChannel", selected);
        }
        // Only viewports of channels currently on the screen are sent to clients.
        saveMapViewports(tag, true);
        // Adaptive bridges also send their placements and one view per placement. A placement
        // whose channel yields no view is left out of PublicDisplays, while its placement entry is
        // still sent.
        if (isAdaptiveBridge()) {
            saveScreenPlacements(tag);
            ListTag adaptiveDisplays = new ListTag();
            if (state.screenEnabled()) {
                for (BridgeScreenPlacement placement : screenPlacements) {
                    DisplayedChannelView placedView = displayedChannelViewServer(placement.channelId());
                    if (placedView == null) {
                        continue;
                    }
                    CompoundTag item = placedView.toTag();
                    item.putUUID("Channel", placement.channelId());
                    adaptiveDisplays.add(item);
                }
            }
            tag.put("PublicDisplays", adaptiveDisplays);
        }
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        applyVisual(tag);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        applyVisual(packet.getTag());
    }

    /**
     * Client side of the sync. Every field is overwritten from the tag, so a missing key resets
     * that field instead of keeping the old value.
     */
    private void applyVisual(CompoundTag tag) {
        if (tag.hasUUID("SynaxisEndpointId")) {
            synaxisRuntime.restoreEndpointId(tag.getUUID("SynaxisEndpointId"));
        }
        // The client only needs to know that a board is present, so it holds a plain board item
        // rather than the server's stack.
        authBoard = tag.getBoolean("HasAuthBoard")
                ? new ItemStack(AFNItems.AUTH_FREQUENCY_BOARD.get()) : ItemStack.EMPTY;
        credentialDisplayName = cleanLabel(tag.getString("AuthLabel"));
        credentialDisplayCustomTitle = tag.getBoolean("AuthCustom");
        credentialDisplayInspectable = tag.getBoolean("AuthInspectable");
        credentialDisplayFrequency = credentialDisplayInspectable
                ? FrequencyExpression.normalize(tag.getString("AuthFrequency")) : "";
        // An older tag without ScreenEnabled is treated as screen on.
        clientScreenEnabled = !tag.contains("ScreenEnabled", Tag.TAG_BYTE)
                || tag.getBoolean("ScreenEnabled");
        screenInteractionLocked = tag.getBoolean("ScreenInteractionLocked");
        clientDisplayView = tag.contains("PublicDisplay", Tag.TAG_COMPOUND)
                ? DisplayedChannelView.fromTag(tag.getCompound("PublicDisplay")) : null;
        clientMapSelectedChannel = tag.hasUUID("MapSelectedChannel") ? tag.getUUID("MapSelectedChannel") : null;
        loadMapViewports(tag, false);
        if (isAdaptiveBridge()) {
            // Placements are applied even while the screen is off; the display views are sent separately.
            List<BridgeScreenPlacement> rendered = new ArrayList<>();
            ListTag placements = tag.getList("ScreenPlacements", Tag.TAG_COMPOUND);
            // Unlike the server load, client placements are not checked against one another. The
            // server's list is taken as it is, up to the same cap.
            for (int index = 0; index < placements.size() && index < MAX_SCREEN_PLACEMENTS; index++) {
                CompoundTag value = placements.getCompound(index);
                if (value.hasUUID("Channel")) {
                    try {
                        rendered.add(new BridgeScreenPlacement(
                                value.getUUID("Channel"), value.getInt("X"), value.getInt("Y"),
                                value.getInt("Width"), value.getInt("Height")));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
            screenPlacements = List.copyOf(rendered);
            clientDisplayViews.clear();
            ListTag displays = tag.getList("PublicDisplays", Tag.TAG_COMPOUND);
            for (int index = 0; index < displays.size() && index < MAX_SCREEN_PLACEMENTS; index++) {
                CompoundTag value = displays.getCompound(index);
                if (!value.hasUUID("Channel")) {
                    continue;
                }
                DisplayedChannelView view = DisplayedChannelView.fromTag(value);
                if (view != null) {
                    clientDisplayViews.put(value.getUUID("Channel"), view);
                }
            }
        }
    }

    /**
     * Non-controller bridges forward to their controller, and null is returned when there is none.
     * The client uses the last synced view with this block's own device point attached. The server
     * builds the view live.
     */
    public @Nullable DisplayedChannelView displayedChannelView() {
        BridgeBlockEntity controller = controllerBridge();
        if (controller == null) {
            return null;
        }
        if (controller != this) {
            return controller.displayedChannelView();
        }
        if (level != null && level.isClientSide) {
            return clientDisplayView == null ? null : clientDisplayView.withDevicePoint(mapDevicePoint());
        }
        return displayedChannelViewServer();
    }

    public @Nullable DisplayedChannelView displayedChannelView(@Nullable UUID channelId) {
        BridgeBlockEntity controller = controllerBridge();
        if (controller == null || channelId == null) {
            return null;
        }
        if (controller != this) {
            return controller.displayedChannelView(channelId);
        }
        if (level != null && level.isClientSide) {
            DisplayedChannelView view = clientDisplayViews.get(channelId);
            return view == null ? null : view.withDevicePoint(mapDevicePoint());
        }
        return displayedChannelViewServer(channelId);
    }

    /**
     * Bit 1 means entities are visible and bit 2 means hostiles are visible. For example, a
     * channel showing both gives 3. The result is 0 when the screen is off, or when the channel is
     * missing, not displayed, or not a map channel.
     */
    public int mapEntityDisplayMask(@Nullable UUID channelId) {
        BridgeBlockEntity controller = controllerBridge();
        if (controller == null || channelId == null) {
            return 0;
        }
        if (controller != this) {
            return controller.mapEntityDisplayMask(channelId);
        }
        if (!state.screenEnabled()) {
            return 0;
        }
        BridgeChannel channel = state.find(channelId).orElse(null);
        if (channel == null || !channel.displayEnabled()
                || !BridgeChannel.isMapInteraction(channel.interactionMode())) {
            return 0;
        }
        return (BridgeChannel.mapEntitiesVisible(channel.mapSourceMask()) ? 1 : 0)
                | (BridgeChannel.mapHostilesVisible(channel.mapSourceMask()) ? 2 : 0);
    }

    public boolean screenEnabled() {
        BridgeBlockEntity controller = controllerBridge();
        if (controller == null) {
            return false;
        }
        if (controller != this) {
            return controller.screenEnabled();
        }
        return level != null && level.isClientSide ? clientScreenEnabled : state.screenEnabled();
    }

    private @Nullable DisplayedChannelView displayedChannelViewServer() {
        return displayedChannelViewServer(null);
    }

    /**
     * With no requested channel this renders the selected display channel. A pending touch takes
     * priority, but only when it is for the requested channel. A touch for some other channel is
     * ignored here.
     */
    private @Nullable DisplayedChannelView displayedChannelViewServer(@Nullable UUID requestedChannel) {
        if (!state.screenEnabled()) {
            return null;
        }
        long now = gameTime();
        List<BridgeChannel> displayChannels = state.displayChannels();
        BigTouchPending contact = currentBigTouchPending(now);
        if (requestedChannel != null && contact != null && !requestedChannel.equals(contact.channelId())) {
            contact = null;
        }
        BridgeChannel channel = contact == null
                ? (requestedChannel == null ? state.selectedDisplayChannel()
                : state.find(requestedChannel)).orElse(null)
                : state.find(contact.channelId()).orElse(null);
        if (channel == null || !channel.displayEnabled()) {
            return null;
        }
        // A pending touch keeps its channel on the screen even when it is not among the display channels.
        if (displayChannels.stream().noneMatch(candidate -> candidate.id().equals(channel.id()))) {
            if (contact == null) {
                return null;
            }
            List<BridgeChannel> withContact = new ArrayList<>(displayChannels);
            withContact.add(channel);
            displayChannels = List.copyOf(withContact);
        }
        int selectedIndex = 0;
        for (int index = 0; index < displayChannels.size(); index++) {
            if (displayChannels.get(index).id().equals(channel.id())) {
                selectedIndex = index;
                break;
            }
        }
        // When displayOutputSyntax is set, the value shown is the effective (computed) one.
        // Otherwise the channel's stored value is shown, if it has one.
        int effectiveStrength = effectiveStrength(channel, now);
        InformationValue current = channel.displayOutputSyntax()
                ? effectiveInformationValue(channel).orElse(null)
                : channel.hasInformationValue() ? channel.informationValue() : null;
        // During a touch, the touch's own value and its presence replace the channel value.
        boolean contactValuePresent = contact == null ? current != null : contact.valuePresent();
        InformationValue contactValue = contactValuePresent
                ? contact == null ? current : contact.value() : null;
        List<String> presetItems = adaptiveTextItems(channel);
        int presetCount = presetItems.size();
        // An explicit preset index from a touch wins over the stored index. A negative index means
        // there is none.
        int presetIndex = presetCount <= 0 ? 0
                : contact != null && contact.presetIndex() >= 0
                ? contact.presetIndex()
                : adaptiveTextItemIndex(channel.id(), presetCount);
        String rawType = contactValuePresent ? contactValue.subtype().serializedName() : "";
        InformationValue.RealValue realValue = contactValue instanceof InformationValue.RealValue v ? v : null;
        int realLimit = BridgeScreenValuePolicy.realComponentLimit(channel.displayAppearance());
        // A real value with more components than the appearance can render is flagged overwide.
        // Its text and map point are then blanked, and realValues is cut to realLimit.
        boolean overwideRealValue = realValue != null
                && !BridgeScreenValuePolicy.isRenderableRealWidth(realValue.values().size(), channel.displayAppearance());
        String text = contactValuePresent && !overwideRealValue
                ? publicInformationValue(contactValue)
                : "";
        double real = realValue == null ? 0.0D : realValue.value();
        List<Double> realValues = realValue == null ? List.of() :
                List.copyOf(realValue.values().subList(0, Math.min(realLimit, realValue.values().size())));
        boolean bool = contactValue instanceof InformationValue.BooleanValue booleanValue && booleanValue.value();
        BridgeMapPoint devicePoint = mapDevicePoint();
        // Logistics displays decode the selected text item as a preset and index by preset instead of by channel.
        String presetText = BridgeChannel.isLogisticsInteraction(channel.displayAppearance()) && presetCount > 0
                ? presetItems.get(presetIndex) : "";
        BridgeLogisticsPresets.Preset logisticsPreset =
                BridgeLogisticsPresets.decode(presetText).orElse(null);
        // The index and count fields report position among the display channels only for the
        // unrequested, non-logistics case. Otherwise they report the preset position and preset
        // count.
        return new DisplayedChannelView(channel.name(), rawType, text, effectiveStrength,
                effectiveStrength > 0, requestedChannel == null && logisticsPreset == null
                ? selectedIndex : presetIndex,
                requestedChannel == null && logisticsPreset == null ? displayChannels.size() : presetCount,
                channel.displayAppearance(), channel.displayMinimum(), channel.displayMaximum(), real, bool,
                realValues, channel.mapBackgroundHidden(), devicePoint,
                contactValue == null || overwideRealValue
                        ? null : BridgeMapPoint.fromInformation(contactValue).orElse(null),
                contact == null ? channel.mapZoom() : contact.mapZoom(),
                contact == null ? channel.mapRotation() : contact.mapRotation(),
                contact == null ? channel.mapWorldSpan() : contact.mapWorldSpan(),
                contact == null ? channel.mapFavorites() : contact.mapFavoriteEntries().stream()
                        .map(BridgeMapFavorite::point).toList(),
                contact == null ? channel.mapFavoriteEntries() : contact.mapFavoriteEntries(),
                contact != null, channel.chartComponents(), overwideRealValue,
                channel.interactionEnabled(), channel.showName(),
                contact == null ? 0.5D : contact.touchU(),
                contact == null ? 0.5D : contact.touchV(), channel.mapSourceMask(), channel.showIdle(),
                logisticsPreset == null ? "" : logisticsPreset.name(),
                logisticsPreset == null ? "" : logisticsPreset.statement(),
                channel.barHorizontal(),
                channel.controlPalette(),
                channel.backgroundPalette()).withDisplayColors(
                channel.controlColor(), channel.backgroundColor()).withOtherColor(
                channel.otherColor()).withScreenColors(channel.screenColors())
                .withDisplayPresets(BridgeChannel.isLogisticsInteraction(channel.displayAppearance()) ? List.of()
                        : presetItems)
                .withDialogueMessages(dialogueMessages(channel, contactValue, now));
    }

    private BridgeMapPoint mapDevicePoint() {
        Vec3 devicePosition = AFNLinkRange.projectedCenter(level, worldPosition);
        return new BridgeMapPoint(devicePosition.x, devicePosition.y, devicePosition.z);
    }

    private static String publicInformationValue(InformationValue value) {
        return switch (value) {
            case InformationValue.RealValue real -> real.asText();
            case InformationValue.TextValue text -> text.value();
            case InformationValue.BooleanValue bool -> Boolean.toString(bool.value());
            case InformationValue.CoordinateValue coordinate -> coordinate.dimension()
                    + "\n" + coordinate.x() + ", " + coordinate.y() + ", " + coordinate.z();
            case InformationValue.PlayerValue player -> player.cachedName();
        };
    }

    private void changedAndSync() {
        // Drops a touch that has expired before saving, so it is neither persisted nor synced.
        if (bigTouchPending != null && currentBigTouchPending(gameTime()) == null) {
            bigTouchPending = null;
        }
        setChanged();
        syncPublicVisual();
    }

    private void syncPublicVisual() {
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    private long gameTime() {
        return level == null ? 0L : level.getGameTime();
    }

    private static String credentialVisualLabel(BoardData data) {
        return cleanLabel(data.hasCustomTitle() ? data.customTitle() : data.ownerName());
    }

    /**
     * Removes ISO control characters and keeps at most 64 of the remaining chars. A null label
     * becomes "".
     */
    private static String cleanLabel(@Nullable String value) {
        if (value == null) {
            return "";
        }
        StringBuilder result = new StringBuilder(Math.min(value.length(), MAX_DISPLAY_NAME));
        for (int index = 0; index < value.length() && result.length() < MAX_DISPLAY_NAME; index++) {
            char character = value.charAt(index);
            if (!Character.isISOControl(character)) {
                result.append(character);
            }
        }
        return result.toString();
    }

    public SynaxisEndpointSnapshot synaxisPortSnapshot() {
        return synaxisRuntime.snapshot();
    }

    public boolean submitSynaxisInput(String portKey, SynaxisSignal value) {
        return synaxisRuntime.submit(portKey, value);
    }

    public boolean clearSynaxisInput(String portKey) {
        return synaxisRuntime.submit(portKey, SynaxisSignal.Missing.INSTANCE);
    }

    /**
     * An unknown port returns Invalid. A known port whose channel is gone, is not published, has a
     * format different from the port, has no value, or does not convert returns the port's default
     * instead.
     */
    public SynaxisSignal readSynaxisOutput(String portKey) {
        SynaxisPortDescriptor port = synaxisRuntime.snapshot().publish(portKey).orElse(null);
        if (port == null) {
            return SynaxisSignal.Invalid.INSTANCE;
        }
        BridgeChannel channel = state.find(port.channelId()).orElse(null);
        if (channel == null || !channel.synaxisPublish() || channel.synaxisPublishFormat() != port.format()) {
            return safeSynaxisDefault(port);
        }
        InformationValue current = effectiveInformationValue(channel).orElse(null);
        if (current == null) {
            return safeSynaxisDefault(port);
        }
        SynaxisSignal signal = SynaxisSignal.fromInformation(port.format(), current);
        return signal instanceof SynaxisSignal.Invalid ? safeSynaxisDefault(port) : signal;
    }

    private record ComputerDisplayCache(
            BridgeChannel channel,
            BridgeBlockEntity.MapViewportCenter center,
            Map<String, Object> snapshot) {
    }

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

    private record StrengthRuleTarget(StrengthRuleKind kind, UUID channelId) {
    }

    /** Revision and presence of a source value, used to detect source changes. */
    private record SourceStamp(long revision, boolean present) {
        private static final SourceStamp MISSING = new SourceStamp(0L, false);
    }

    private record EventBaseline(
            int strength,
            long informationRevision,
            boolean valuePresent,
            InformationValue value,
            ChannelType type,
            String name) {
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

    // Remote strengths and payloads received for one channel, keyed by their source.
    private static final class RemoteChannelReception {
        private final Map<RemoteSourceId, RemoteReception> sources = new HashMap<>();
    /**
     * Starts at 1 so that it never equals the 0 a reader uses when a channel has no remote entry.
     */
    private long deliveryVersion = 1L;

        /**
         * The delivery version stops at Long.MAX_VALUE instead of wrapping to negative, so a newer
         * delivery is never mistaken for an older one.
         */
        private void changed() {
            if (deliveryVersion < Long.MAX_VALUE) {
                deliveryVersion++;
            }
        }

        /**
         * Stops scanning early at 15 because no source can report a higher strength. With no
         * sources, the result is 0.
         */
        private int maximumStrength() {
            int maximum = 0;
            for (RemoteReception reception : sources.values()) {
                maximum = Math.max(maximum, reception.strength);
                if (maximum == 15) {
                    return maximum;
                }
            }
            return maximum;
        }
    }

  private record RemoteSourceId(UUID deviceId, UUID channelId) {
  }

  private record RemoteReception(int strength, AFNWirelessPayload payload) {
  }

    private record TemporaryTransmission(String sourceId, ManagedAfnTransmitter transmitter, long expiresAt, boolean attachAuth) {
        /**
         * Long.MAX_VALUE marks a transmission with no expiry, so it never times out however large
         * the game time grows.
         */
        boolean expired(long now) { return expiresAt != Long.MAX_VALUE && now >= expiresAt; }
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

    private record TimedActivation(int intervalTicks, long nextTick) {
        private TimedActivation {
            // The period must be between 20 and 12000 ticks, that is 1 second to 10 minutes at 20
            // ticks per second. The next tick must be non-negative.
            if (intervalTicks < 20 || intervalTicks > 12000 || nextTick < 0L) {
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
        /**
         * Long.MIN_VALUE marks a pulse that has not started yet.
         */
        private long pulseStartedAt = Long.MIN_VALUE;
        private boolean remotePublished;

        /**
         * Captures the channel's value and rule revision at request time. When there is no rule,
         * the output counts as ready immediately.
         */
        private ScreenEditActivation(BridgeChannel channel, BridgeRuleRuntime rule, long requestedAt) {
            this.informationRevision = channel.informationRevision();
            this.valuePresent = channel.hasInformationValue();
            this.value = channel.informationValue();
            this.ruleRevision = channel.outputRuleRevision();
            this.rule = rule;
            this.requestedAt = requestedAt;
            this.outputReady = rule == null;
        }

        /**
         * Long.MIN_VALUE in pulseStartedAt means the activation pulse has not started yet.
         */
        private boolean waiting() {
            return pulseStartedAt == Long.MIN_VALUE;
        }
    }

    private static final class LogisticsDispatch {
        private final long sentAt;
        private final long revision;
        private final InformationValue.TextValue value;
        private final long ruleRevision;
        private final BridgeRuleRuntime rule;
        private long pulseStartedAt = Long.MIN_VALUE;
        private InformationValue.TextValue output;
        private AFNWirelessPayload payload;
        private long resetAt = Long.MIN_VALUE;
        private boolean remotePublished;
        private final boolean dialogueDispatch;
        private final long payloadRevision;

        private LogisticsDispatch(long sentAt, long revision,
                                  InformationValue.TextValue value, long ruleRevision,
                                  BridgeRuleRuntime rule) {
            // A plain dispatch is not a dialogue dispatch and uses its own revision as the payload
            // revision.
            this(sentAt, revision, value, ruleRevision, rule, false, revision);
        }

        private LogisticsDispatch(long sentAt, long revision,
                                  InformationValue.TextValue value, long ruleRevision,
                                  BridgeRuleRuntime rule, boolean dialogueDispatch) {
            this(sentAt, revision, value, ruleRevision, rule, dialogueDispatch, revision);
        }

        private LogisticsDispatch(long sentAt, long revision, InformationValue.TextValue value,
                                  long ruleRevision, BridgeRuleRuntime rule, boolean dialogueDispatch,
                                  long payloadRevision) {
            this.sentAt = sentAt;
            this.revision = revision;
            this.value = value;
            this.ruleRevision = ruleRevision;
            this.rule = rule;
            this.dialogueDispatch = dialogueDispatch;
            this.payloadRevision = payloadRevision;
        }

        private boolean waiting() {
            // A dispatch waits only until either its pulse starts or a reset time is set.
            return this.pulseStartedAt == Long.MIN_VALUE && this.resetAt == Long.MIN_VALUE;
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

    private record InformationWriteStamp(long tick, InformationWritePriority priority) {
    }

    private void noteScreenInformationWrite(UUID channelId) {
        noteLocalInformationWrite(channelId);
        // A screen edit always records a local information write; the pulse logic below runs only
        // for channels that opt in with activateOnScreenEdit.
        BridgeChannel channel = state.find(channelId).orElse(null);
        if (channel == null || !channel.activateOnScreenEdit()) {
            return;
        }
        long now = gameTime();
        ChannelLeases previousLeases = leases.get(channelId);
        // Whether an earlier screen-edit pulse is still live is captured before clearing, so
        // transmitters are refreshed only when a visible pulse is actually cut short.
        boolean previousPulseActive = previousLeases != null
            && previousLeases.contains(SourceKind.SCREEN_EDIT, "screen-edit", now);
        if (previousLeases != null) {
            previousLeases.clear(SourceKind.SCREEN_EDIT, "screen-edit");
            if (previousLeases.size(now) == 0) {
                // Removes the lease holder only if it is still the same instance and holds no live
                // leases, so an empty ChannelLeases never lingers in the map.
                leases.remove(channelId, previousLeases);
            }
        }
        if (screenEditActivations != null) {
            screenEditActivations.remove(channelId);
            if (screenEditActivations.isEmpty()) {
                screenEditActivations = null;
            }
        }
        if (previousPulseActive) {
            refreshTransmitters();
        }
        BridgeRuleRuntime rule = channel.hasOutputRule() && structuredRules != null
            ? structuredRules.get(channelId) : null;
        // A channel with an output rule gets no activation while the structured runtime is
        // disabled, its rule is missing, statically blocked or latched by its guard; the edit
        // still counts as a local write.
        if (channel.hasOutputRule() && (!structuredRuntimeConfigEnabled || rule == null
            || rule.staticBlocked || rule.guard.latched())) {
            return;
        }
        ScreenEditActivation activation = new ScreenEditActivation(channel, rule, now);
        if (screenEditActivations == null) {
            screenEditActivations = new HashMap<>();
        }
        screenEditActivations.put(channelId, activation);
        // Without a rule the pulse is attempted at once; a false return means it can never start,
        // so the activation is dropped rather than left waiting.
        if (rule == null) {
            if (!startScreenEditPulse(channelId, activation, now)) {
                removeScreenEditActivation(channelId, activation);
            }
            refreshTransmitters();
        } else {
            // With a rule, the pulse waits for the rule evaluation, which
            // completeScreenEditDerivedEvaluation reports back; source changes are detected before
            // queueing so the evaluation sees the new value.
            detectStructuredSourceChanges();
            enqueueStructuredRule(channelId);
            if (level instanceof ServerLevel serverLevel) {
                StructuredRuleScheduler.enqueue(serverLevel, this);
            }
        }
    }

    private boolean startScreenEditPulse(UUID channelId, ScreenEditActivation activation, long now) {
        if (activation == null || !activation.waiting()) {
            return false;
        }
        // Unavailable output strength ends the request (false), while strength that is merely not
        // ready yet keeps it waiting (true) for a later tick.
        if (outputStrengthUnavailable(channelId)) {
            return false;
        }
        if (!outputStrengthReady(channelId)) {
            return true;
        }
        ChannelLeases runtime = leases.computeIfAbsent(channelId, ignored -> new ChannelLeases());
        try {
            // Expired leases are purged first so the new pulse is not refused by stale entries.
            runtime.expire(now);
            // Pulse at full redstone strength 15 for 2 ticks, keyed by the fixed "screen-edit"
            // name so a later edit replaces rather than stacks it.
            runtime.pulse(SourceKind.SCREEN_EDIT, "screen-edit", 15, now, 2);
        } catch (IllegalArgumentException | IllegalStateException rejected) {
            // If ChannelLeases rejects the pulse, a holder created only for this attempt is
            // removed again when it ends up empty.
            if (runtime.size(now) == 0) {
                leases.remove(channelId, runtime);
            }
            return false;
        }
        // Setting pulseStartedAt moves the activation out of the waiting state; its expiry is then
        // pulseStartedAt + 2.
        activation.pulseStartedAt = now;
        // An explicit local activation overrides any blocked or received wireless revision, so the
        // wireless payload is rebuilt.
        noteExplicitLocalActivation(channelId);
        dirtyWirelessPayloads.add(channelId);
        return true;
    }

    private boolean completeScreenEditDerivedEvaluation(UUID id,
                                                        BridgeRuleRuntime rule,
                                                        StructuredDiagnostic diagnostic) {
        ScreenEditActivation activation = screenEditActivations == null ? null
            : screenEditActivations.get(id);
        // Only the activation created for this exact rule instance is completed; a rule replaced
        // since the edit leaves the result ignored.
        if (activation == null || !activation.waiting() || activation.rule != rule) {
            return false;
        }
        BridgeChannel channel = state.find(id).orElse(null);
        long now = gameTime();
        // The request is dropped when the channel value or rule changed since the edit, when 200
        // ticks or more have passed since the request, or when the evaluation reported any
        // diagnostic.
        if (!screenEditRequestStillCurrent(channel, activation)
            || now - activation.requestedAt >= 200L
            || diagnostic != StructuredDiagnostic.NONE) {
            removeScreenEditActivation(id, activation);
            return false;
        }
        // Marks the rule result as received, so a pulse refused only for missing output strength
        // can be retried from tickScreenEditActivations.
        activation.outputReady = true;
        if (!startScreenEditPulse(id, activation, now)) {
            removeScreenEditActivation(id, activation);
            return false;
        }
        return true;
    }

    /**
     * The activation is still valid only while the channel's information revision, value presence,
     * value and output rule revision all equal the snapshot taken at edit time.
     */
    private boolean screenEditRequestStillCurrent(BridgeChannel channel,
                                                  ScreenEditActivation activation) {
        if (channel == null
            || !channel.activateOnScreenEdit()
            || channel.informationRevision() != activation.informationRevision
            || channel.hasInformationValue() != activation.valuePresent
            || (activation.valuePresent && !channel.informationValue().equals(activation.value))
            || channel.outputRuleRevision() != activation.ruleRevision) {
            return false;
        }
        if (!channel.hasOutputRule()) {
            // A channel without an output rule matches only an activation that was created without
            // a rule.
            return activation.rule == null;
        }
        return structuredRuntimeConfigEnabled
            && structuredRules != null
            && structuredRules.get(channel.id()) == activation.rule
            && !activation.rule.staticBlocked
            && !activation.rule.guard.latched();
    }

    private boolean tickScreenEditActivations(long now) {
        if (screenEditActivations == null) {
            return false;
        }
        boolean changed = false;
        Iterator<Map.Entry<UUID, ScreenEditActivation>> iterator =
            screenEditActivations.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ScreenEditActivation> entry = iterator.next();
            ScreenEditActivation activation = entry.getValue();
            BridgeChannel channel = state.find(entry.getKey()).orElse(null);
            // Waiting activations expire on stale state, unavailable strength or the 200-tick
            // timeout; started pulses expire 2 ticks after they began or when the channel is gone
            // or opted out.
            boolean expired = activation.waiting()
                ? !screenEditRequestStillCurrent(channel, activation)
                    || outputStrengthUnavailable(entry.getKey())
                    || now - activation.requestedAt >= 200L
                : now >= saturatedTickAdd(activation.pulseStartedAt, 2L)
                    || channel == null || !channel.activateOnScreenEdit();
            if (!expired) {
                // Non-expired waiting activations retry the pulse each tick once the rule result
                // is in and strength is ready.
                if (activation.waiting() && activation.outputReady
                    && outputStrengthReady(entry.getKey())
                    && startScreenEditPulse(entry.getKey(), activation, now)) {
                    changed = true;
                }
                continue;
            }
            ChannelLeases runtime = leases.get(entry.getKey());
            // A pulse that ran its full 2 ticks ends through its own lease expiry, so no lease is
            // cleared; other endings clear the screen-edit lease and mark the wireless payload
            // dirty.
            boolean naturalExpiry = !activation.waiting()
                && now >= saturatedTickAdd(activation.pulseStartedAt, 2L);
            if (naturalExpiry) {
                changed = true;
            } else if (runtime != null
                && runtime.clear(SourceKind.SCREEN_EDIT, "screen-edit")) {
                dirtyWirelessPayloads.add(entry.getKey());
                changed = true;
            }
            // The iterator's remove is used so the map can be modified while walking it.
            iterator.remove();
        }
        // The map is reset to null when empty; every reader checks for null before use.
        if (screenEditActivations.isEmpty()) {
            screenEditActivations = null;
        }
        return changed;
    }

    private void removeScreenEditActivation(UUID id, ScreenEditActivation activation) {
        if (screenEditActivations == null) {
            return;
        }
        // Two-argument remove drops the entry only if it still maps to this activation, leaving a
        // newer edit's activation in place.
        screenEditActivations.remove(id, activation);
        if (screenEditActivations.isEmpty()) {
            screenEditActivations = null;
        }
    }

    private void clearScreenEditActivations() {
        screenEditActivations = null;
        clearRuntimeSourceKind(SourceKind.SCREEN_EDIT);
    }

    private void noteExplicitLocalActivation(UUID channelId) {
        WirelessChannelRuntime runtime = wirelessRuntime.get(channelId);
        // Nothing to reset when there is no wireless runtime or both revisions already hold the -1
        // sentinel.
        if (runtime == null
            || (runtime.blockedWirelessRevision < 0L
                && runtime.lastReceivedInformationRevision < 0L)) {
            return;
        }
        runtime.blockedWirelessRevision = -1L;
        runtime.lastReceivedInformationRevision = -1L;
        dirtyWirelessPayloads.add(channelId);
    }

    private static final String AUTH_BOARD_TAG = "AuthBoard";
    private static final String STATE_TAG = "BridgeState";
    private static final String HAS_AUTH_BOARD_VISUAL_TAG = "HasAuthBoard";
    private static final String AUTH_LABEL_TAG = "AuthLabel";
    private static final String AUTH_CUSTOM_TAG = "AuthCustom";
    private static final String AUTH_FREQUENCY_TAG = "AuthFrequency";
    private static final String AUTH_INSPECTABLE_TAG = "AuthInspectable";
    private static final String PUBLIC_DISPLAY_TAG = "PublicDisplay";
    private static final String PUBLIC_DISPLAYS_TAG = "PublicDisplays";
    private static final String SCREEN_PLACEMENTS_TAG = "ScreenPlacements";
    private static final String MAP_VIEWPORTS_TAG = "MapViewports";
    private static final String MAP_SELECTED_CHANNEL_TAG = "MapSelectedChannel";
    private static final String SCREEN_ENABLED_TAG = "ScreenEnabled";
    private static final String SCREEN_INTERACTION_LOCKED_TAG = "ScreenInteractionLocked";
    private static final String SYNAXIS_ENDPOINT_ID_TAG = "SynaxisEndpointId";
    private static final String REMOTE_DEVICE_ID_TAG = "RemoteDeviceId";
    private static final String REMOTE_OWNER_GENERATION_TAG = "RemoteOwnerGeneration";
    private static final String REMOTE_OWNER_GENERATIONS_TAG = "RemoteOwnerGenerations";
    private static final String COMPUTER_WHITELIST_TAG = "ComputerWhitelist";
    private static final String STRUCTURED_RESULTS_TAG = "StructuredRuleResults";
    private static final String STRUCTURED_CHANNEL_TAG = "Channel";
    private static final String STRUCTURED_REVISION_TAG = "ResultRevision";
    private static final String STRUCTURED_LATCH_TAG = "OscillationLatched";
    private static final String STRUCTURED_FINGERPRINT_TAG = "LatchFingerprint";
    private static final String STRUCTURED_GUARD_VERSION_TAG = "OscillationGuardVersion";
    /**
     * Raising this version changes the saved oscillation guard format.
     */
    private static final int STRUCTURED_GUARD_VERSION = 3;
    private static final String DIALOGUE_REVISIONS_TAG = "DialogueDispatchRevisions";
    private static final String DIALOGUE_HISTORY_TAG = "DialogueHistory";
    private static final int MAX_DIALOGUE_DEVICE_MESSAGES = 256;
    private static final int MAX_DIALOGUE_DEVICE_BYTES = 128 * 1024;
    /**
     * An all-zero UUID is kept distinct from any id created by UUID.randomUUID.
     */
    private static final UUID NIL_UUID = new UUID(0L, 0L);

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

    /**
     * Validates a candidate bridge state and builds its output-rule plan; when rewriteRenames is
     * set, rule sources are rewritten so references to renamed channels follow the new names.
     * Returns an error key instead of partial results on any failure.
     */
    private CandidatePreparation prepareStructuredCandidate(BridgeState candidate, boolean rewriteRenames) {
        if (candidate == null) return CandidatePreparation.error("message.create_afn.bridge.invalid_channel");
        // With no rules of any kind there is nothing to compile, so an empty plan is returned.
        if (!hasStructuredRules(candidate))
            return new CandidatePreparation(candidate, new StructuredPlan(Map.of(), Map.of(), Set.of()), "");
        StructuredLimits limits = StructuredRulesConfig.snapshotLimits();

        if (rewriteRenames) {
            boolean renamed = false;
            // Renames are detected by matching channel ids between the current and the candidate
            // state; rewriting only runs if at least one name changed.
            for (BridgeChannel current : state.channels()) {
                BridgeChannel replacement = candidate.find(current.id()).orElse(null);
                if (replacement != null && !current.name().equals(replacement.name())) {
                    renamed = true;
                    break;
                }
            }
            if (renamed) {
                // Iterates a copy because candidate.replace mutates the channel list during the
                // loop.
                for (BridgeChannel target : List.copyOf(candidate.channels())) {
                    if (!target.hasOutputRule()) continue;
                    CompiledRule original = StructuredRuleCompiler.compileNamed(
                            target.outputRuleSource(), limits);
                    if (!original.valid()) {
                        return CandidatePreparation.error(
                                "message.create_afn.structured_rule.invalid_source");
                    }
                    Map<String, String> rootRenames = new LinkedHashMap<>();
                    for (String rootName : original.referencedRoots()) {
                        // Old names are resolved against the current state, then followed by id
                        // into the candidate; a referenced channel that was removed makes the rule
                        // invalid.
                        BridgeChannel oldDependency = state.find(rootName).orElse(null);
                        BridgeChannel newDependency = oldDependency == null
                                ? null
                                : candidate.find(oldDependency.id()).orElse(null);
                        if (oldDependency != null && newDependency == null) {
                            return CandidatePreparation.error(
                                    "message.create_afn.structured_rule.invalid_source");
                        }
                        if (newDependency != null
                                && !rootName.equals(newDependency.name())) {
                            rootRenames.put(rootName, newDependency.name());
                        }
                    }
                    if (rootRenames.isEmpty()) continue;
                    StructuredRuleCompiler.RewriteResult rewrite =
                            StructuredRuleCompiler.renameNamedRoots(
                                    target.outputRuleSource(), rootRenames, limits);
                    if (!rewrite.valid()) {
                        return CandidatePreparation.error(
                                "message.create_afn.structured_rule.invalid_source");
                    }
                    if (rewrite.changed() && candidate.replace(target.withOutputRuleSource(
                            rewrite.source())) != BridgeState.MutationResult.OK) {
                        return CandidatePreparation.error(
                                "message.create_afn.bridge.invalid_channel");
                    }
                }
                // Second pass: activation conditions (false) then output signal strengths (true),
                // each with its own compiler and rename function.
                for (boolean strength : new boolean[] { false, true }) {
                    for (BridgeChannel target : List.copyOf(candidate.channels())) {
                        String source = strength ? target.outputSignalStrength()
                                : target.activationCondition();
                        if (source.isEmpty()) continue;
                        CompiledRule original = strength
                                ? StructuredRuleCompiler.compileBridgeSignalStrength(source, limits)
                                : StructuredRuleCompiler.compileBridgeCondition(source, limits);
                        if (!original.valid()) {
                            return CandidatePreparation.error(
                                    "message.create_afn.structured_rule.invalid_source");
                        }
                        Map<String, String> rootRenames = new LinkedHashMap<>();
                        for (String rootName : original.referencedRoots()) {
                            BridgeChannel oldDependency = state.find(rootName).orElse(null);
                            BridgeChannel newDependency = oldDependency == null
                                    ? null
                                    : candidate.find(oldDependency.id()).orElse(null);
                            if (oldDependency != null && newDependency == null) {
                                return CandidatePreparation.error(
                                        "message.create_afn.structured_rule.invalid_source");
                            }
                            if (newDependency != null && !rootName.equals(newDependency.name())) {
                                rootRenames.put(rootName, newDependency.name());
                            }
                        }
                        if (rootRenames.isEmpty()) continue;
                        StructuredRuleCompiler.RewriteResult rewrite = strength
                                ? StructuredRuleCompiler.renameBridgeSignalStrengthRoots(
                                        source, rootRenames, limits)
                                : StructuredRuleCompiler.renameBridgeConditionRoots(
                                        source, rootRenames, limits);
                        BridgeChannel rewritten = strength
                                ? target.toBuilder().outputSignalStrength(rewrite.source()).build()
                                : target.toBuilder().activationCondition(rewrite.source()).build();
                        // Rewritten is built before the validity check, but is only stored when
                        // the rewrite was valid and changed.
                        if (!rewrite.valid() || rewrite.changed()
                                && candidate.replace(rewritten) != BridgeState.MutationResult.OK) {
                            return CandidatePreparation.error(
                                    "message.create_afn.structured_rule.invalid_source");
                        }
                    }
                }
            }
        }

        // Output rules are compiled first because the condition and strength plans check wireless
        // separation against them.
        StructuredPlan plan = compileStructuredPlan(candidate, limits, null, true);
        for (BridgeRuleRuntime runtime : plan.runtimes().values()) {
            if (runtime.structuralBlocked) {
                return CandidatePreparation.error(
                        "message.create_afn.structured_rule.invalid_source");
            }
        }
        ConditionPlan conditionPlan =
                compileConditionPlan(candidate, limits, plan.runtimes());
        ConditionPlan strengthPlan =
                compileOutputStrengthPlan(candidate, limits, plan.runtimes());
        // The strength feedback check can block rules in any group, so all three groups are
        // checked again afterwards.
        validateStructuredStrengthFeedback(
                plan.runtimes(), conditionPlan.runtimes(), strengthPlan.runtimes());
        for (BridgeRuleRuntime output : plan.runtimes().values()) {
            if (output.structuralBlocked) {
                return CandidatePreparation.error(
                        "message.create_afn.structured_rule.invalid_source");
            }
        }
        for (BridgeRuleRuntime condition : conditionPlan.runtimes().values()) {
            if (condition.structuralBlocked) {
                return CandidatePreparation.error(
                        "message.create_afn.structured_rule.invalid_source");
            }
        }
        for (BridgeRuleRuntime strength : strengthPlan.runtimes().values()) {
            if (strength.structuralBlocked) {
                return CandidatePreparation.error(
                        "message.create_afn.structured_rule.invalid_source");
            }
        }
        return new CandidatePreparation(candidate, plan, "");
    }

    /**
     * Marks every output rule on a dependency cycle as statically failed; colors and path are
     * shared across roots so each node is finished once.
     */
    private void markStructuredCycles(Map<UUID, BridgeRuleRuntime> runtimes) {
        Map<UUID, Integer> colors = new HashMap<>();
        ArrayDeque<UUID> path = new ArrayDeque<>();
        for (UUID id : runtimes.keySet()) markStructuredCycles(id, runtimes, colors, path);
    }

    // Depth-first search: 1 marks a node on the current path, 2 a finished node.
    private void markStructuredCycles(UUID id, Map<UUID, BridgeRuleRuntime> runtimes,
            Map<UUID, Integer> colors, ArrayDeque<UUID> path) {
        // Already finished (2): every path below it was searched, so it is not revisited; this
        // keeps the search linear in the number of edges.
        if (colors.getOrDefault(id, 0) == 2) return;
        // Reaching a node still on the current path (1) closes a cycle: every node from its first
        // occurrence in the path to the end is part of the loop and is failed statically.
        if (colors.getOrDefault(id, 0) == 1) {
            boolean inCycle = false;
            for (UUID candidate : path) {
                if (candidate.equals(id)) inCycle = true;
                if (inCycle) {
                    BridgeRuleRuntime runtime = runtimes.get(candidate);
                    if (runtime != null) {
                        runtime.failStatic(StructuredDiagnostic.CYCLIC_REFERENCE,
                                "bridge output rules form a local cycle", true);
                    }
                }
            }
            BridgeRuleRuntime runtime = runtimes.get(id);
            if (runtime != null) {
                runtime.failStatic(StructuredDiagnostic.CYCLIC_REFERENCE,
                        "bridge output rules form a local cycle", true);
            }
            return;
        }
        colors.put(id, 1);
        path.addLast(id);
        BridgeRuleRuntime runtime = runtimes.get(id);
        if (runtime != null) {
            // Only dependencies that have their own runtime are followed; plain channels without
            // an output rule cannot continue a cycle.
            for (UUID dependency : runtime.dependencies) {
                if (runtimes.containsKey(dependency)) {
                    markStructuredCycles(dependency, runtimes, colors, path);
                }
            }
        }
        // Unwind the path before marking finished so sibling branches see an accurate current
        // path.
        path.removeLast();
        colors.put(id, 2);
    }

    private void validateStructuredWirelessSeparation(BridgeState candidate,
            Map<UUID, BridgeRuleRuntime> runtimes) {
        validateStructuredWirelessSeparation(candidate, runtimes, runtimes);
    }

    private void validateStructuredWirelessSeparation(BridgeState candidate,
            Map<UUID, BridgeRuleRuntime> runtimes,
            Map<UUID, BridgeRuleRuntime> outputRuntimes) {
        validateStructuredWirelessSeparation(candidate, runtimes, outputRuntimes, channel -> {
            Couple<RedstoneLinkNetworkHandler.Frequency> key = transmitterKey(channel);
            return key == null ? null : AFNKey.compile(key);
        });
    }

    private static void validateStructuredWirelessSeparation(BridgeState candidate,
            Map<UUID, BridgeRuleRuntime> runtimes,
            Map<UUID, BridgeRuleRuntime> outputRuntimes,
            Function<BridgeChannel, AFNKey> frequencyKey) {
        for (Map.Entry<UUID, BridgeRuleRuntime> entry : runtimes.entrySet()) {
            BridgeRuleRuntime runtime = entry.getValue();
            if (runtime.staticBlocked) continue;
            BridgeChannel target = candidate.find(entry.getKey()).orElse(null);
            AFNKey output;
            try {
                output = target == null ? null : frequencyKey.apply(target);
            } catch (RuntimeException | LinkageError ignored) {
                runtime.failStatic(StructuredDiagnostic.INVALID_EXPRESSION,
                        "derived output frequency is invalid", true);
                continue;
            }
            if (output == null) continue;
            // The check covers direct dependencies plus everything they reach through other output
            // rules, so an indirect loop through the radio network is caught too.
            Set<UUID> closure = new LinkedHashSet<>(runtime.dependencies);
            for (UUID dependencyId : runtime.dependencies) {
                collectStructuredDependencyClosure(dependencyId, outputRuntimes, closure);
            }
            for (UUID dependencyId : closure) {
                BridgeChannel dependency = candidate.find(dependencyId).orElse(null);
                // Dependencies that do not receive can never hear this output, so their frequency
                // does not matter.
                if (dependency == null || !dependency.receiveEnabled()) continue;
                try {
                    AFNKey input = frequencyKey.apply(dependency);
                    // A rule whose transmitted key is accepted by a receiving dependency would
                    // feed its own output back into its inputs over the air, forming a loop.
                    if (input != null && input.accepts(output)) {
                        runtime.failStatic(StructuredDiagnostic.CYCLIC_REFERENCE,
                                "derived wireless output overlaps a dependency receive frequency",
                                true);
                        break;
                    }
                } catch (RuntimeException | LinkageError ignored) {
                    runtime.failStatic(StructuredDiagnostic.INVALID_EXPRESSION,
                            "dependency frequency cannot be proven separate", true);
                    break;
                }
            }
        }
    }

    private static void collectStructuredDependencyClosure(UUID id,
            Map<UUID, BridgeRuleRuntime> runtimes, Set<UUID> result) {
        BridgeRuleRuntime runtime = runtimes.get(id);
        if (runtime == null) return;
        for (UUID dependency : runtime.dependencies) {
            // Set.add returning false stops recursion on revisits, so shared or cyclic
            // dependencies terminate.
            if (result.add(dependency)) collectStructuredDependencyClosure(dependency, runtimes, result);
        }
    }

    private String runtimeFingerprint(BridgeChannel channel, CompiledRule compiled) {
        // Fields are joined with NUL separators so adjacent values cannot run together into the
        // same string; any change in source, frequencies, receive flag, roots, auth data or boards
        // yields a different fingerprint.
        String material = channel.outputRuleSource() + "\0"
                + channel.primaryFrequency() + "\0"
                + channel.secondaryMode() + "\0"
                + channel.secondaryFrequency() + "\0"
                + channel.receiveEnabled() + "\0"
                + compiled.referencedRoots() + "\0"
                + authData() + "\0"
                + (channel.frequencyBoards() == null ? "legacy" : channel.frequencyBoards().toTag());
        // Name-based (version 3) UUID: a deterministic hash of the material, so equal inputs
        // always give an equal fingerprint.
        return UUID.nameUUIDFromBytes(material.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static boolean hasStructuredRules(BridgeState source) {
        if (source == null) return false;
        for (BridgeChannel channel : source.channels()) {
            if (channel.hasOutputRule() || channel.hasActivationCondition()
                    || channel.hasOutputSignalStrength()) return true;
        }
        return false;
    }

    private static int structuredSourceBytes(BridgeState source) {
        int total = 0;
        for (BridgeChannel channel : source.channels()) {
            total += channel.outputRuleSource().getBytes(StandardCharsets.UTF_8).length;
            total += channel.activationCondition().getBytes(StandardCharsets.UTF_8).length;
            total += channel.outputSignalStrength().getBytes(StandardCharsets.UTF_8).length;
        }
        return total;
    }

    private ConditionPlan compileConditionPlan(BridgeState candidate, StructuredLimits limits,
            Map<UUID, BridgeRuleRuntime> outputRuntimes) {
        return compileActivationProjectionPlan(candidate, limits, outputRuntimes, false);
    }

    private ConditionPlan compileOutputStrengthPlan(BridgeState candidate, StructuredLimits limits,
            Map<UUID, BridgeRuleRuntime> outputRuntimes) {
        return compileActivationProjectionPlan(candidate, limits, outputRuntimes, true);
    }

    private ConditionPlan compileActivationProjectionPlan(BridgeState candidate,
            StructuredLimits limits, Map<UUID, BridgeRuleRuntime> outputRuntimes,
            boolean strength) {
        Map<UUID, BridgeRuleRuntime> runtimes = new LinkedHashMap<>();
        Map<UUID, List<UUID>> dependents = new HashMap<>();
        // The byte budget is summed over all three rule sources of every channel, not per rule;
        // one oversized channel blocks every rule on the device.
        int sourceBytes = structuredSourceBytes(candidate);
        for (BridgeChannel channel : candidate.channels()) {
            String source = strength ? channel.outputSignalStrength() : channel.activationCondition();
            if (source.isEmpty()) continue;
            CompiledRule compiled = strength
                    ? StructuredRuleCompiler.compileBridgeSignalStrength(source, limits)
                    : StructuredRuleCompiler.compileBridgeCondition(source, limits);
            BridgeRuleRuntime runtime = new BridgeRuleRuntime(channel.id(), compiled, limits, 0L);
            if (sourceBytes > limits.maxDeviceSourceUtf8Bytes()) {
                runtime.failStatic(StructuredDiagnostic.BUDGET_EXCEEDED,
                        "device rule sources exceed the configured limit", true);
            } else if (!compiled.valid()) {
                runtime.failStatic(compiled.diagnostic(), compiled.detail(), false);
            } else {
                for (String name : compiled.referencedRoots()) {
                    BridgeChannel dependency = candidate.find(name).orElse(null);
                    if (dependency == null) {
                        runtime.failStatic(StructuredDiagnostic.MISSING_PATH,
                                "referenced channel does not exist: " + name, true);
                        continue;
                    }
                    // A strength reference records an extra strength edge; reading one's own
                    // strength is rejected, but a raw self reference (below) is allowed.
                    if (compiled.referencedStrengthRoots().contains(name)) {
                        runtime.strengthDependencies.add(dependency.id());
                        if (dependency.id().equals(channel.id())) {
                            runtime.failStatic(StructuredDiagnostic.CYCLIC_REFERENCE,
                                    "activation/strength rules cannot reference their own signal strength",
                                    true);
                        }
                    }
                    // Raw self references are kept out of dependencies so they are not treated as
                    // a cycle.
                    if (dependency.id().equals(channel.id())) runtime.referencesRawSelf = true;
                    else runtime.dependencies.add(dependency.id());
                    // Dependents include self references, so a channel's own change still
                    // re-evaluates its rule.
                    dependents.computeIfAbsent(dependency.id(), ignored -> new ArrayList<>())
                            .add(channel.id());
                }
            }
            runtimes.put(channel.id(), runtime);
        }
        // Wireless separation is checked against the output-rule graph, since radio feedback can
        // route through output rules.
        validateStructuredWirelessSeparation(candidate, runtimes, outputRuntimes);
        return new ConditionPlan(runtimes, dependents);
    }

    @SafeVarargs
    private static void validateStructuredStrengthFeedback(
            Map<UUID, BridgeRuleRuntime>... groups) {
        // The graph is only built if some rule reads a signal strength; without strength edges no
        // feedback loop of this kind is possible.
        Map<UUID, Set<UUID>> graph = null;
        for (Map<UUID, BridgeRuleRuntime> group : groups) {
            if (group == null) continue;
            for (BridgeRuleRuntime runtime : group.values()) {
                if (!runtime.strengthDependencies.isEmpty()) {
                    graph = new HashMap<>();
                    break;
                }
            }
            if (graph != null) break;
        }
        if (graph == null) return;

        for (Map<UUID, BridgeRuleRuntime> group : groups) {
            if (group == null) continue;
            for (BridgeRuleRuntime runtime : group.values()) {
                // Graph nodes are target channels; edges from all groups are merged, so a channel
                // with both an output rule and a condition contributes both rules' dependencies.
                graph.computeIfAbsent(runtime.targetId,
                        ignored -> new HashSet<>()).addAll(runtime.dependencies);
            }
        }
        for (Map<UUID, BridgeRuleRuntime> group : groups) {
            if (group == null) continue;
            for (BridgeRuleRuntime runtime : group.values()) {
                if (runtime.staticBlocked) continue;
                for (UUID source : runtime.strengthDependencies) {
                    boolean feedback;
                    // Reading one's own strength is only feedback if some dependency leads back to
                    // the target; the direct self edge alone is not counted here.
                    if (source.equals(runtime.targetId)) {
                        feedback = false;
                        for (UUID dependency : graph.getOrDefault(source, Set.of())) {
                            if (structuredDependencyReaches(
                                    dependency, runtime.targetId, graph, new HashSet<>())) {
                                feedback = true;
                                break;
                            }
                        }
                    } else {
                        feedback = structuredDependencyReaches(
                                source, runtime.targetId, graph, new HashSet<>());
                    }
                    if (feedback) {
                        runtime.failStatic(StructuredDiagnostic.CYCLIC_REFERENCE,
                                "signal-strength dependencies form a local activation/output feedback loop",
                                true);
                        // One feedback path is enough to block the rule.
                        break;
                    }
                }
            }
        }
    }

    private static boolean structuredDependencyReaches(UUID source, UUID target,
            Map<UUID, Set<UUID>> graph, Set<UUID> visited) {
        if (source.equals(target)) return true;
        // Visited nodes are not re-walked, which bounds the search and stops it on cycles.
        if (!visited.add(source)) return false;
        for (UUID dependency : graph.getOrDefault(source, Set.of())) {
            if (structuredDependencyReaches(dependency, target, graph, visited)) return true;
        }
        return false;
    }

    private void rebuildStructuredStrengthDependencies() {
        // Both indexes are reset first; they stay null when no non-blocked rule reads a strength.
        structuredStrengthDependents = null;
        structuredObservedStrengths = null;
        indexStructuredStrengthDependencies(structuredRules, StrengthRuleKind.OUTPUT);
        indexStructuredStrengthDependencies(
                activationConditions, StrengthRuleKind.CONDITION);
        indexStructuredStrengthDependencies(
                outputStrengthRules, StrengthRuleKind.SIGNAL_STRENGTH);
        if (structuredStrengthDependents != null) {
            // Observed strengths are only tracked when at least one rule depends on them.
            structuredObservedStrengths = new HashMap<>();
        }
    }

    private void indexStructuredStrengthDependencies(
            Map<UUID, BridgeRuleRuntime> runtimes, StrengthRuleKind kind) {
        if (runtimes == null) return;
        for (BridgeRuleRuntime runtime : runtimes.values()) {
            // Blocked rules are left out of the index, so they are never re-evaluated on strength
            // changes.
            if (runtime.staticBlocked || runtime.strengthDependencies.isEmpty()) continue;
            if (structuredStrengthDependents == null) {
                structuredStrengthDependents = new HashMap<>();
            }
            StrengthRuleTarget target =
                    new StrengthRuleTarget(kind, runtime.targetId);
            for (UUID source : runtime.strengthDependencies) {
                structuredStrengthDependents
                        .computeIfAbsent(source, ignored -> new ArrayList<>())
                        .add(target);
            }
        }
    }

	private static BridgeSnapshotPayload.ChannelKind kindOf(BridgeChannel channel) {
		if (!channel.hasInformationValue())
			return BridgeSnapshotPayload.ChannelKind.FREQUENCY;
		return switch (channel.informationSubtype()) {
			case REAL -> BridgeSnapshotPayload.ChannelKind.REAL;
			case TEXT -> BridgeSnapshotPayload.ChannelKind.TEXT;
			case BOOLEAN -> BridgeSnapshotPayload.ChannelKind.BOOLEAN;
			case COORDINATE -> BridgeSnapshotPayload.ChannelKind.COORDINATE;
			case PLAYER -> BridgeSnapshotPayload.ChannelKind.PLAYER;
		};
	}

	private static BridgeSnapshotPayload.PortView portView(boolean enabled, SynaxisFormat format, PortPosition position) {
		return new BridgeSnapshotPayload.PortView(enabled, fromSynaxisFormat(format),
				position.x(), position.y());
	}

	private static SynaxisFormat toSynaxisFormat(BridgeSnapshotPayload.SignalKind kind) {
		return switch (kind == null ? BridgeSnapshotPayload.SignalKind.REAL : kind) {
			case REAL -> SynaxisFormat.REAL;
			case BOOLEAN -> SynaxisFormat.BOOLEAN;
			case VEC3 -> SynaxisFormat.VEC3;
			case QUATERNION -> SynaxisFormat.QUATERNION;
			case POSE -> SynaxisFormat.POSE;
			case TWIST -> SynaxisFormat.TWIST;
		};
	}

	private static BridgeSnapshotPayload.SignalKind fromSynaxisFormat(SynaxisFormat format) {
		return switch (format == null ? SynaxisFormat.REAL : format) {
			case REAL -> BridgeSnapshotPayload.SignalKind.REAL;
			case BOOLEAN -> BridgeSnapshotPayload.SignalKind.BOOLEAN;
			case VEC3 -> BridgeSnapshotPayload.SignalKind.VEC3;
			case QUATERNION -> BridgeSnapshotPayload.SignalKind.QUATERNION;
			case POSE -> BridgeSnapshotPayload.SignalKind.POSE;
			case TWIST -> BridgeSnapshotPayload.SignalKind.TWIST;
		};
	}

	/** Install one structured output rule on a channel, validated on a detached copy of the state. */
	public RuleApplication applyOutputRule(ServerPlayer player, UUID channelId, long expectedRuleRevision, String source) {
		if (player == null || !player.mayBuild())
			return RuleApplication.rejected("message.create_afn.no_write_permission");
		BridgeChannel existing = state.find(channelId).orElse(null);
		if (existing == null)
			return RuleApplication.rejected("message.create_afn.invalid_target");
		// Negative expected revisions are treated as 0, so a client with no known revision only
		// matches a channel whose rule revision is still 0.
		if (existing.outputRuleRevision() != Math.max(0L, expectedRuleRevision))
			return ruleApplication(existing, false, "message.create_afn.bridge.revision_conflict");

		String next = source == null ? "" : source;
		try {
			// Limits are checked on the raw text before any copy or compile: more than 4096 UTF-8
			// bytes or more than 1024 code points is rejected, so 1024 four-byte characters (4096
			// bytes) still pass.
			if (next.getBytes(StandardCharsets.UTF_8).length > 4096
					|| next.codePointCount(0, next.length()) > 1024)
				return ruleApplication(existing, false, "message.create_afn.structured_rule.too_large");
			// The candidate is a round trip through the tag form, so edits and validation below
			// never touch the live state until it is swapped in.
			BridgeState candidate = BridgeState.fromTag(state.toTag(), bridgeFront());
			BridgeChannel candidateChannel = candidate.find(channelId).orElse(null);
			if (candidateChannel == null)
				return ruleApplication(existing, false, "message.create_afn.invalid_target");
			BridgeChannel replacement = candidateChannel.withOutputRuleSource(next);
			// Clearing an existing rule to blank text means the channel stops being rule-driven,
			// which later needs the wireless output envelope reset.
			boolean wasDerivedRelease = candidateChannel.hasOutputRule() && next.isBlank();
			// Identity comparison relies on withOutputRuleSource returning the same instance when
			// nothing changes; only a real replacement is written into the candidate.
			if (replacement != candidateChannel && candidate.replace(replacement) != BridgeState.MutationResult.OK) {
				return ruleApplication(existing, false, "message.create_afn.invalid_target");
			}
			CandidatePreparation prepared = prepareStructuredCandidate(candidate, false);
			if (!prepared.valid())
				return ruleApplication(existing, false, prepared.errorKey());
			boolean unchangedSource = next.equals(existing.outputRuleSource());
			BridgeRuleRuntime reaffirmed = structuredRules == null ? null : structuredRules.get(channelId);
			// Resubmitting the identical source is how a latched oscillation guard is reset by
			// hand; the persisted latch is dropped only when the guard agrees to reset.
			if (unchangedSource && reaffirmed != null && reaffirmed.guard.latched()
					&& reaffirmed.guard.resetExplicit(gameTime(), reaffirmed.configFingerprint,
							StructuredRulesConfig.oscillationResetStableTicks())
					&& structuredOscillationLatches != null) {
				structuredOscillationLatches.remove(channelId);
				// The latch map is nulled when empty so persistence and other null checks treat it
				// as absent.
				if (structuredOscillationLatches.isEmpty())
					structuredOscillationLatches = null;
			}
			// The prepared state is installed before the rebuild, because the rebuild compiles
			// from the live state.
			state = prepared.state();
			rebuildStructuredRules(true);
			if (wasDerivedRelease)
				resetWirelessOutputEnvelope(channelId);
			refreshTransmitters();
			changedAndSync();
			// The reported channel is re-read after the rebuild so revision and diagnostics
			// reflect the committed state; replacement is only a fallback.
			return ruleApplication(state.find(channelId).orElse(replacement), true, "");
		} catch (IllegalArgumentException invalid) {
			return ruleApplication(existing, false, "message.create_afn.structured_rule.invalid_source");
		}
	}

	public String outputRuleSource(UUID channelId) {
		BridgeChannel channel = state.find(channelId).orElse(null);
		return channel == null ? "" : channel.outputRuleSource();
	}

	public StructuredDiagnostic outputRuleDiagnostic(UUID channelId) {
		BridgeChannel channel = state.find(channelId).orElse(null);
		if (channel == null || !channel.hasOutputRule())
			return StructuredDiagnostic.NONE;
		BridgeRuleRuntime runtime = structuredRules == null ? null : structuredRules.get(channelId);
		if (runtime != null)
			return runtime.diagnostic;
		// With rules configured but disabled in config, a missing runtime is expected and not
		// shown as an error; otherwise it means compilation left no runtime.
		return structuredRulesConfigured && !structuredRuntimeConfigEnabled
				? StructuredDiagnostic.NONE
				: StructuredDiagnostic.INVALID_EXPRESSION;
	}

	public String outputRuleDetail(UUID channelId) {
		BridgeRuleRuntime runtime = structuredRules == null ? null : structuredRules.get(channelId);
		if (runtime != null)
			return runtime.detail;
		BridgeChannel channel = state.find(channelId).orElse(null);
		return channel != null && channel.hasOutputRule()
				&& structuredRulesConfigured && !structuredRuntimeConfigEnabled
				? "structured rules are disabled"
				: "";
	}

	public String outputRulePreviewText(UUID channelId) {
		BridgeRuleRuntime runtime = structuredRules == null ? null : structuredRules.get(channelId);
		return runtime == null || runtime.result == null
				? ""
				: publicInformationValue(runtime.result);
	}

	private RuleApplication ruleApplication(BridgeChannel channel, boolean committed,
			String errorKey) {
		// A null channel yields an empty, revision 0, invalid-expression result rather than a null
		// record.
		return new RuleApplication(committed, channel == null ? "" : channel.outputRuleSource(),
				channel == null ? 0 : channel.outputRuleRevision(),
				channel == null ? StructuredDiagnostic.INVALID_EXPRESSION : outputRuleDiagnostic(channel.id()),
				channel == null ? "" : outputRuleDetail(channel.id()),
				channel == null ? "" : outputRulePreviewText(channel.id()), errorKey);
	}

	public record RuleApplication(boolean committed, String source, long revision,
			StructuredDiagnostic diagnostic, String detail, String preview, String errorKey) {
		public RuleApplication {
			source = source == null ? "" : source;
			diagnostic = diagnostic == null ? StructuredDiagnostic.NONE : diagnostic;
			detail = detail == null ? "" : detail;
			preview = preview == null ? "" : preview;
			errorKey = errorKey == null ? "" : errorKey;
		}

		/**
		 * Rejections made before a channel is resolved carry no source or revision so they leak
		 * nothing about the target.
		 */
		private static RuleApplication rejected(String errorKey) {
			return new RuleApplication(false, "", 0, StructuredDiagnostic.INVALID_EXPRESSION,
					"", "", errorKey);
		}
	}

	/** Rebuild the structured rule, condition and strength runtimes from the current state. */
	private boolean rebuildStructuredRules(boolean closeScreenSessions) {
		// Screen edit sessions are closed only for edits that change rules; other rebuilds keep
		// them open.
		if (closeScreenSessions)
			clearScreenEditActivations();
		// Condition and strength runtimes are cleared on every path, so their withdrawal flags are
		// folded into every return value.
		boolean conditionsWithdrawn = clearConditionActivations();
		boolean strengthWithdrawn = clearOutputStrengthRuntime();
		structuredRulesConfigured = hasStructuredRules(state);
		boolean outputsWithdrawn = false;
		// Off the server, or with no rules, everything is torn down and the config revision is
		// reset to the sentinel so the next server rebuild always counts as a change.
		if (!(level instanceof ServerLevel serverLevel) || !structuredRulesConfigured) {
			outputsWithdrawn = withdrawStructuredResults();
			clearStructuredRuntime();
			structuredRuntimeConfigEnabled = false;
			structuredRuntimeLimits = null;
			structuredRuntimeConfigRevision = Long.MIN_VALUE;
			pruneStructuredPersistence();
			return outputsWithdrawn | conditionsWithdrawn | strengthWithdrawn;
		}
		long configurationRevision = StructuredRulesConfig.configurationRevision();
		boolean runtimeEnabled = StructuredRulesConfig.enabled();
		// Disabled rules still record the config revision, so only a later config change triggers
		// another rebuild attempt.
		if (!runtimeEnabled) {
			outputsWithdrawn = withdrawStructuredResults();
			clearStructuredRuntime();
			structuredRuntimeConfigEnabled = false;
			structuredRuntimeLimits = null;
			structuredRuntimeConfigRevision = configurationRevision;
			pruneStructuredPersistence();
			return outputsWithdrawn | conditionsWithdrawn | strengthWithdrawn;
		}

		StructuredLimits limits = StructuredRulesConfig.snapshotLimits();
		// The old runtimes are captured before compiling so oscillation guards can be carried over
		// per channel.
		Map<UUID, BridgeRuleRuntime> previousRuntime = structuredRules;
		// Results are withdrawn before recompiling, so every output is recomputed from scratch by
		// the queued work below.
		outputsWithdrawn = withdrawStructuredResults();
		StructuredPlan compiled = compileStructuredPlan(state, limits, previousRuntime, closeScreenSessions);
		structuredRules = compiled.runtimes();
		structuredDependents = compiled.dependents();
		structuredReferencedChannels = compiled.referenced();
		structuredObservedSources = new HashMap<>();
		structuredViewCache = new HashMap<>();
		structuredDirtyQueue = new ArrayDeque<>();
		structuredDirtyMembership = new HashSet<>();
		ConditionPlan conditions = compileConditionPlan(state, limits, compiled.runtimes());
		// Condition and strength structures are null when no rules of that kind exist; the dirty
		// queues and dependents follow that same null.
		activationConditions = conditions.runtimes().isEmpty() ? null : conditions.runtimes();
		conditionDependents = activationConditions == null ? null : conditions.dependents();
		conditionDirtyQueue = activationConditions == null ? null : new ArrayDeque<>();
		conditionDirtyMembership = activationConditions == null ? null : new HashSet<>();
		ConditionPlan strengths = compileOutputStrengthPlan(state, limits, compiled.runtimes());
		outputStrengthRules = strengths.runtimes().isEmpty() ? null : strengths.runtimes();
		outputStrengthDependents = outputStrengthRules == null ? null : strengths.dependents();
		outputStrengthDirtyQueue = outputStrengthRules == null ? null : new ArrayDeque<>();
		outputStrengthDirtyMembership = outputStrengthRules == null ? null : new HashSet<>();
		// Feedback between outputs, conditions and strengths is checked only after all three plans
		// exist.
		validateStructuredStrengthFeedback(compiled.runtimes(), conditions.runtimes(), strengths.runtimes());
		rebuildStructuredStrengthDependencies();
		structuredRuntimeConfigEnabled = true;
		structuredRuntimeLimits = limits;
		structuredRuntimeConfigRevision = configurationRevision;
		for (Map.Entry<UUID, BridgeRuleRuntime> entry : structuredRules.entrySet()) {
			BridgeRuleRuntime runtime = entry.getValue();
			// Statically blocked or latched rules are not queued; a latched rule waits for an
			// explicit reset.
			if (!runtime.staticBlocked && !runtime.guard.latched())
				enqueueStructuredRule(entry.getKey());
		}
		if (activationConditions != null) for (Map.Entry<UUID, BridgeRuleRuntime> entry : activationConditions.entrySet()) {
			if (!entry.getValue().staticBlocked)
				enqueueCondition(entry.getKey());
		}
		if (outputStrengthRules != null) for (Map.Entry<UUID, BridgeRuleRuntime> entry : outputStrengthRules.entrySet()) {
			if (!entry.getValue().staticBlocked)
				enqueueOutputStrength(entry.getKey());
		}
		// The scheduler is only told about this block when some queue actually holds work.
		if (hasPendingStructuredWork())
			StructuredRuleScheduler.enqueue(serverLevel, this);
		pruneStructuredPersistence();
		return outputsWithdrawn | conditionsWithdrawn | strengthWithdrawn;
	}

	private StructuredPlan compileStructuredPlan(BridgeState source, StructuredLimits limits,
			Map<UUID, BridgeRuleRuntime> previousRuntime, boolean resetOscillation) {
		// Only channels with a rule get a runtime; compiled keeps their channel order, and the
		// cycle pass and enqueue loops iterate in that order.
		List<BridgeChannel> configured = source.channels().stream()
				.filter(BridgeChannel::hasOutputRule).toList();
		int totalSourceBytes = structuredSourceBytes(source);
		Map<UUID, BridgeRuleRuntime> compiled = new LinkedHashMap<>();
		Map<UUID, List<UUID>> reverse = new HashMap<>();
		Set<UUID> referenced = new LinkedHashSet<>();
		long now = gameTime();
		for (BridgeChannel channel : configured) {
			CompiledRule rule = StructuredRuleCompiler.compileNamed(channel.outputRuleSource(), limits);
			// The starting revision is the higher of the channel revision and the persisted result
			// baseline, so result revisions never go backwards across reloads.
			long observed = structuredResultRevisions == null ? 0
					: structuredResultRevisions.getOrDefault(channel.id(), 0L);
			BridgeRuleRuntime runtime = new BridgeRuleRuntime(channel.id(), rule, limits,
					Math.max(channel.informationRevision(), observed));
			runtime.configFingerprint = runtimeFingerprint(channel, rule);
			BridgeRuleRuntime previous = previousRuntime == null ? null : previousRuntime.get(channel.id());
			if (previous != null) {
				// The guard object is shared with the previous runtime; a new fingerprint or an
				// explicit reset restarts its stable-tick tracking.
				runtime.guard = previous.guard;
				if (resetOscillation || !runtime.configFingerprint.equals(previous.configFingerprint))
					runtime.guard.configurationChanged(runtime.configFingerprint, now);
			} else {
				String persisted = structuredOscillationLatches == null
						? null : structuredOscillationLatches.get(channel.id());
				// A fresh runtime restores a persisted latch as latched, so an oscillation lock
				// survives reload until reset.
				if (persisted != null && !persisted.isBlank())
					runtime.guard.restore(true, persisted, now);
				else
					runtime.guard.configurationChanged(runtime.configFingerprint, now);
			}
			// The byte budget covers all rule sources of the device together, so one large rule
			// can block every rule on the bridge.
			if (totalSourceBytes > limits.maxDeviceSourceUtf8Bytes()) {
				runtime.failStatic(StructuredDiagnostic.BUDGET_EXCEEDED,
						"device rule sources exceed the configured limit", true);
			} else if (!rule.valid()) {
				runtime.failStatic(rule.diagnostic(), rule.detail(), false);
			} else {
				for (String name : rule.referencedRoots()) {
					BridgeChannel dependency = source.find(name).orElse(null);
					if (dependency == null) {
						runtime.failStatic(StructuredDiagnostic.MISSING_PATH,
								"referenced channel does not exist: " + name, true);
						// A missing reference marks the rule failed but the loop continues, so any
						// remaining valid names are still recorded.
						continue;
					}
					referenced.add(dependency.id());
					// Strength dependencies are tracked even for self references, since they are
					// recorded before the self check.
					if (rule.referencedStrengthRoots().contains(name))
						runtime.strengthDependencies.add(dependency.id());
					if (dependency.id().equals(channel.id())) {
						// A rule reading its own channel is flagged instead of
						// being recorded as a dependency.
						runtime.referencesRawSelf = true;
						continue;
					}
					// Dependencies and reverse edges are deduplicated, so a name referenced twice
					// yields one edge.
					if (!runtime.dependencies.contains(dependency.id()))
						runtime.dependencies.add(dependency.id());
					List<UUID> downstream = reverse
							.computeIfAbsent(dependency.id(), ignored -> new ArrayList<>());
					if (!downstream.contains(channel.id()))
						downstream.add(channel.id());
				}
			}
			compiled.put(channel.id(), runtime);
		}
		// Cycle marking runs once every runtime exists, since edges may point to channels compiled
		// later.
		markStructuredCycles(compiled);
		validateStructuredWirelessSeparation(source, compiled);
		for (BridgeRuleRuntime runtime : compiled.values()) {
			// Latched guards override the diagnostic only when no static failure was recorded, so
			// compile errors take precedence.
			if (!runtime.staticBlocked && runtime.guard.latched()) {
				runtime.diagnostic = StructuredDiagnostic.OSCILLATION_GUARD;
				runtime.detail = "oscillation guard is latched";
			}
		}
		return new StructuredPlan(compiled, reverse, referenced);
	}
    private static final int MAX_VISUAL_LABEL = 64;
    private static final int MAX_TEMPORARY_TRANSMITTERS = 32;
    private static final int BIG_TOUCH_PENDING_TTL = 200;
    private static final int TIMED_ACTIVATION_PULSE_TICKS = 2;
    private static final String TIMED_ACTIVATION_SOURCE = "periodic";
    private static final int SCREEN_EDIT_ACTIVATION_PULSE_TICKS = 2;
    private static final String SCREEN_EDIT_ACTIVATION_SOURCE = "screen-edit";
    private static final int SCREEN_EDIT_RULE_WAIT_TICKS = 200;
    private static final String LOGISTICS_DISPATCH_SOURCE = "screen-logistics";
    private static final int LOGISTICS_RULE_WAIT_TICKS = 200;
    private ItemStack authBoard = ItemStack.EMPTY;
    private String credentialDisplayName = "";
    private boolean credentialDisplayCustomTitle;
    private String credentialDisplayFrequency = "";
    private boolean credentialDisplayInspectable;
    private BridgeState state = new BridgeState();
    private final Map<UUID, ChannelLeases> leases = new HashMap<>();
    private Map<UUID, TimedActivation> timedActivations;
    private Map<UUID, Long> strengthWaitingTimers;
    /**
     * Long.MAX_VALUE means no timed activation is scheduled.
     */
    private long nextTimedActivationTick = Long.MAX_VALUE;
    private final Map<UUID, ManagedAfnTransmitter> transmitters = new HashMap<>();
    private final Map<UUID, ManagedAfnReceiver> receivers = new HashMap<>();
    private Map<UUID, Integer> adaptiveTextItemIndices;
    private Map<UUID, MapViewportCenter> mapViewportCenters;
    private UUID clientMapSelectedChannel;

    private record WorldMapPanSession(
            long gestureId,
            UUID channelId,
            MapPanCanvas canvas,
            BridgeMapGeometry.Viewport base,
            double baseSpan,
            double hitX,
            double hitY,
            int sequence,
            double totalU,
            double totalV,
            long expiresAt) {
    }

  private boolean handleScreenChannelTouchPress(ServerPlayer player,
                                                UUID channelId,
                                                double authoredLocalX,
                                                double authoredLocalY,
                                                double mapWidth,
                                                double mapHeight,
                                                boolean adaptive,
                                                double normalizedU,
                                                double normalizedV) {
    return handleScreenChannelTouch(player, channelId, authoredLocalX, authoredLocalY,
        mapWidth, mapHeight, adaptive, normalizedU, normalizedV, false);
  }
    private Map<UUID, WorldMapPanSession> mapPanSessions;
    private Map<UUID, BridgeMapPoint> mapDeviceSamples;

    private DeferredMapReceptionFit deferredMapReceptionFit;
    private Map<UUID, LogisticsDispatch> logisticsDispatches;
    private Map<UUID, Long> dialogueDispatchRevisions;
    private Map<UUID, BridgeDialogueHistory> dialogueHistories;
    private Map<UUID, DialogueProjection> dialogueProjections;
    private Map<UUID, ScreenEditActivation> screenEditActivations;
    private final Map<UUID, WirelessChannelRuntime> wirelessRuntime = new HashMap<>();
    private Map<UUID, RemoteChannelReception> remoteReceptions;
    /** Channels whose wireless payload has to be sent again. */
    private final Set<UUID> dirtyWirelessPayloads = new HashSet<>();
    private final Map<String, TemporaryTransmission> temporaryTransmitters = new HashMap<>();
    private final Map<String, Consumer<ComputerEvent>> computerEventListeners = new HashMap<>();
    private final Map<UUID, EventBaseline> computerEventBaselines = new HashMap<>();
    private UUID computerEventDisplayId;
    private static final int MAX_COMPUTER_EVENT_LISTENERS = 32;
    private boolean computerEventBaselineReady;
    private final Map<UUID, String> lastErrors = new HashMap<>();

	/** Compiled output-rule runtimes by channel. */
	private Map<UUID, BridgeRuleRuntime> structuredRules;
	/** Configured producer to downstream dependents. */
	private Map<UUID, List<UUID>> structuredDependents;
	/** Channels referenced by any output rule. */
	private Set<UUID> structuredReferencedChannels;
	/** Revision and presence of every source last observed by a rule. */
	private Map<UUID, SourceStamp> structuredObservedSources;
    private Map<UUID, StructuredValueCodec.LazyView> structuredViewCache;
    private ArrayDeque<UUID> structuredDirtyQueue;
    private Set<UUID> structuredDirtyMembership;
    private Map<UUID, BridgeRuleRuntime> activationConditions;
    private Map<UUID, List<UUID>> conditionDependents;
    private ArrayDeque<UUID> conditionDirtyQueue;
    private Set<UUID> conditionDirtyMembership;
    private boolean conditionQueueTurn;
	/** Output strength rule runtimes by channel. */
	private Map<UUID, BridgeRuleRuntime> outputStrengthRules;
    private Map<UUID, List<UUID>> outputStrengthDependents;
    private ArrayDeque<UUID> outputStrengthDirtyQueue;
    private Set<UUID> outputStrengthDirtyMembership;
    private boolean outputStrengthQueueTurn;
    private Map<UUID, List<StrengthRuleTarget>> structuredStrengthDependents;
    private Map<UUID, Integer> structuredObservedStrengths;
    private static final String CONDITION_ACTIVATION_SOURCE = "afn:condition";
	/** Persisted result revision baseline by channel. */
	private Map<UUID, Long> structuredResultRevisions;
	/** Manually resettable oscillation latches by channel. */
	private Map<UUID, String> structuredOscillationLatches;
    private boolean structuredRulesConfigured;
    private boolean structuredRuntimeConfigEnabled;
    private StructuredLimits structuredRuntimeLimits;
    /**
     * Long.MIN_VALUE never equals a real revision, so the first configuration check always applies
     * the configuration.
     */
    private long structuredRuntimeConfigRevision = Long.MIN_VALUE;

    private void detectStructuredStrengthChanges(long now) {
        if (structuredStrengthDependents == null) {
            return;
        }
        for (var entry : structuredStrengthDependents.entrySet()) {
            BridgeChannel source = state.find(entry.getKey()).orElse(null);
            // A missing channel is stored as -1, which no real strength equals, so its
            // disappearance and return both count as changes.
            int strength = source == null ? -1 : effectiveStrength(source, now);
            Integer previous = structuredObservedStrengths.put(entry.getKey(), strength);
            // The first observation (no previous entry) always counts as a change, so every
            // dependent is evaluated at least once.
            if (previous != null && previous == strength) {
                continue;
            }
            for (var target : entry.getValue()) {
                switch (target.kind()) {
                    case OUTPUT -> {
                        BridgeRuleRuntime runtime = structuredRules.get(target.channelId());
                        if (runtime != null) {
                            // Activity is noted on the output rule's guard before queueing;
                            // condition and signal strength targets have no such step.
                            runtime.guard.activity(now);
                        }
                        enqueueStructuredRule(target.channelId());
                    }
                    case CONDITION -> enqueueCondition(target.channelId());
                    case SIGNAL_STRENGTH -> enqueueOutputStrength(target.channelId());
                }
            }
        }
        // The scheduler is only asked to run this entity when a queue holds work and only on the
        // server.
        if (hasPendingStructuredWork() && level instanceof ServerLevel serverLevel) {
            StructuredRuleScheduler.enqueue(serverLevel, this);
        }
    }

    private void enqueueCondition(UUID id) {
        // The membership set keeps each id in the queue at most once; a null set means the runtime
        // is not built and the request is dropped.
        if (conditionDirtyMembership != null && conditionDirtyMembership.add(id)) {
            conditionDirtyQueue.addLast(id);
        }
    }

    private void enqueueOutputStrength(UUID id) {
        if (outputStrengthDirtyMembership != null && outputStrengthDirtyMembership.add(id)) {
            outputStrengthDirtyQueue.addLast(id);
            BridgeRuleRuntime runtime = outputStrengthRules.get(id);
            if (runtime != null) {
                // The old strength stays unusable until the rule is evaluated again, which keeps
                // outputStrengthReady false in between.
                runtime.strengthResolved = false;
            }
            dirtyWirelessPayloads.add(id);
        }
    }

    private void noteOutputStrengthSourceChange(UUID sourceId, boolean rawChanged) {
        if (outputStrengthDependents == null) {
            return;
        }
        List<UUID> targets = outputStrengthDependents.get(sourceId);
        if (targets == null) {
            return;
        }
        BridgeChannel source = state.find(sourceId).orElse(null);
        // A raw change on a channel that has its own output rule does not change what other rules
        // read, since they see the rule result; only the channel itself (raw self reference) is
        // requeued then. A non-raw change, a missing source or a plain channel counts as an
        // effective change for every dependent.
        boolean effectiveChanged = !rawChanged || source == null || !source.hasOutputRule();
        if (effectiveChanged && structuredViewCache != null) {
            structuredViewCache.remove(sourceId);
        }
        for (UUID targetId : targets) {
            BridgeRuleRuntime runtime = outputStrengthRules.get(targetId);
            if (runtime == null || runtime.staticBlocked) {
                continue;
            }
            // The self entry only cares about its raw value: its cached raw stamp and view are
            // dropped so the next evaluation rebuilds them, and effective-only changes are skipped
            // for it.
            if (targetId.equals(sourceId)) {
                if (!rawChanged) {
                    continue;
                }
                runtime.rawSourceStamp = null;
                runtime.rawSourceView = null;
            } else if (!effectiveChanged) {
                continue;
            }
            enqueueOutputStrength(targetId);
        }
        if (hasPendingStructuredWork() && level instanceof ServerLevel serverLevel) {
            StructuredRuleScheduler.enqueue(serverLevel, this);
        }
    }

    private boolean applyOutputStrengthEvaluation(UUID id, StructuredResolution result) {
        BridgeRuleRuntime runtime = outputStrengthRules == null ? null : outputStrengthRules.get(id);
        if (runtime == null) {
            return false;
        }
        int strength = numericSignalStrength(result);
        // The first resolution always counts as a change, even when it yields the same number as
        // the default.
        boolean changed = !runtime.strengthResolved || runtime.signalStrength != strength;
        runtime.signalStrength = strength;
        runtime.strengthResolved = true;
        if (changed) {
            dirtyWirelessPayloads.add(id);
        }
        return changed;
    }

    /** Clamps a numeric result, or a single-element array holding one, to a 0..15 strength. */
    private static int numericSignalStrength(StructuredResolution result) {
        if (!result.hasValue()) {
            return 0;
        }
        StructuredValue value = result.value();
        // A single-element array is unwrapped, so [7] gives 7; longer arrays and non-numbers give
        // 0.
        if (value instanceof StructuredValue.ArrayValue array && array.values().size() == 1) {
            value = array.values().getFirst();
        }
        if (value instanceof StructuredValue.NumberValue number) {
            if (number.value().signum() <= 0) {
                return 0;
            }
            if (number.value().compareTo(BigDecimal.valueOf(15L)) >= 0) {
                return 15;
            }
            // Values between 0 and 15 are truncated, so 3.9 gives 3 and 0.5 gives 0.
            return number.value().intValue();
        }
        return 0;
    }

    private boolean clearOutputStrengthRuntime() {
        boolean changed = outputStrengthRules != null && !outputStrengthRules.isEmpty();
        if (changed) {
            // Every channel that had a strength rule has its payload resent, since its strength is
            // no longer available.
            dirtyWirelessPayloads.addAll(outputStrengthRules.keySet());
        }
        outputStrengthRules = null;
        outputStrengthDependents = null;
        outputStrengthDirtyQueue = null;
        outputStrengthDirtyMembership = null;
        outputStrengthQueueTurn = false;
        return changed;
    }

    private boolean outputStrengthReady(UUID id) {
        BridgeChannel channel = state.find(id).orElse(null);
        // Channels without an output signal strength never wait on a strength rule.
        if (channel == null || !channel.hasOutputSignalStrength()) {
            return true;
        }
        BridgeRuleRuntime runtime = outputStrengthRules == null ? null : outputStrengthRules.get(id);
        return structuredRuntimeConfigEnabled && runtime != null && !runtime.staticBlocked && runtime.strengthResolved;
    }

    private boolean outputStrengthUnavailable(UUID id) {
        BridgeChannel channel = state.find(id).orElse(null);
        if (channel == null || !channel.hasOutputSignalStrength()) {
            return false;
        }
        BridgeRuleRuntime runtime = outputStrengthRules == null ? null : outputStrengthRules.get(id);
        // Unlike outputStrengthReady, a rule that simply has not resolved yet is not reported as
        // unavailable.
        return !structuredRuntimeConfigEnabled || runtime == null || runtime.staticBlocked;
    }

    private boolean hasPendingStructuredWork() {
        return (structuredDirtyQueue != null && !structuredDirtyQueue.isEmpty())
                || (conditionDirtyQueue != null && !conditionDirtyQueue.isEmpty())
                || (outputStrengthDirtyQueue != null && !outputStrengthDirtyQueue.isEmpty());
    }

    private void noteConditionSourceChange(UUID sourceId, boolean rawChanged) {
        // Signal strength dependents are notified first, so one source change reaches both kinds
        // of dependents through this single call.
        noteOutputStrengthSourceChange(sourceId, rawChanged);
        if (conditionDependents == null) {
            return;
        }
        List<UUID> targets = conditionDependents.get(sourceId);
        if (targets == null) {
            return;
        }
        BridgeChannel source = state.find(sourceId).orElse(null);
        // Same rule as for signal strength dependents: a raw change behind an output rule is
        // invisible to other readers, so only the self-referencing condition is requeued for it.
        boolean effectiveChanged = !rawChanged || source == null || !source.hasOutputRule();
        if (effectiveChanged && structuredViewCache != null) {
            structuredViewCache.remove(sourceId);
        }
        for (UUID targetId : targets) {
            BridgeRuleRuntime condition = activationConditions.get(targetId);
            if (condition == null || condition.staticBlocked) {
                continue;
            }
            if (targetId.equals(sourceId)) {
                if (!rawChanged) {
                    continue;
                }
                condition.rawSourceStamp = null;
                condition.rawSourceView = null;
            } else if (!effectiveChanged) {
                continue;
            }
            enqueueCondition(targetId);
        }
        if (hasPendingStructuredWork() && level instanceof ServerLevel serverLevel) {
            StructuredRuleScheduler.enqueue(serverLevel, this);
        }
    }

    private boolean conditionDependenciesPending(BridgeRuleRuntime condition) {
        if (structuredDirtyMembership == null || structuredDirtyMembership.isEmpty()) {
            return false;
        }
        // A condition on a channel whose own rule is still queued would read a stale result, so it
        // waits.
        if (structuredDirtyMembership.contains(condition.targetId)) {
            return true;
        }
        // Walks the full chain of rule dependencies, since a dirty rule several steps upstream can
        // still change what this condition reads.
        Set<UUID> dependencies = new LinkedHashSet<>(condition.dependencies);
        for (UUID source : condition.dependencies) {
            collectStructuredDependencyClosure(source, structuredRules, dependencies);
        }
        for (UUID source : dependencies) {
            if (structuredDirtyMembership.contains(source)) {
                return true;
            }
        }
        return false;
    }

    private boolean applyConditionEvaluation(UUID id, StructuredResolution result) {
        BridgeChannel channel = state.find(id).orElse(null);
        boolean active = channel != null && channel.hasActivationCondition()
                && result.state() == StructuredResolution.State.VALUE
                && result.value() instanceof StructuredValue.BooleanValue bool
                && bool.value();
        ChannelLeases runtime = leases.get(id);
        boolean changed;
        if (!active) {
            // Clearing only the condition lease leaves leases from other sources on the channel
            // untouched.
            changed = runtime != null && runtime.clear(SourceKind.CONDITION, "afn:condition");
        } else {
            if (runtime == null) {
                runtime = new ChannelLeases();
                leases.put(id, runtime);
            }
            // A new condition lease is refused once the channel holds 256 live leases; an existing
            // one may still be refreshed. Refusal reports no change.
            if (!runtime.contains(SourceKind.CONDITION, "afn:condition", gameTime())
                    && runtime.size(gameTime()) >= 256) {
                return false;
            }
            // An active condition holds the channel at full strength 15 under one fixed lease key,
            // so repeated activations overwrite instead of stacking.
            changed = runtime.set(SourceKind.CONDITION, "afn:condition", 15);
        }
        if (changed) {
            dirtyWirelessPayloads.add(id);
        }
        return changed;
    }

    private boolean clearConditionActivations() {
        if (activationConditions == null) {
            return false;
        }
        boolean changed = false;
        for (UUID id : activationConditions.keySet()) {
            ChannelLeases runtime = leases.get(id);
            if (runtime != null && runtime.clear(SourceKind.CONDITION, "afn:condition")) {
                dirtyWirelessPayloads.add(id);
                changed = true;
            }
        }
        return changed;
    }

    private boolean withdrawStructuredResults() {
        if (structuredRules == null) {
            return false;
        }
        boolean changed = false;
        for (var entry : structuredRules.entrySet()) {
            BridgeRuleRuntime runtime = entry.getValue();
            if (runtime.result == null) {
                continue;
            }
            runtime.result = null;
            // Withdrawing a result still advances the revision, so readers see the removal as a
            // change; the revision is remembered so it persists after the runtime is gone.
            runtime.advanceRevision();
            rememberStructuredRevision(entry.getKey(), runtime.resultRevision);
            dirtyWirelessPayloads.add(entry.getKey());
            changed = true;
        }
        if (changed) {
            setChanged();
        }
        return changed;
    }

    private void rememberStructuredRevision(UUID channelId, long revision) {
        if (channelId == null) {
            return;
        }
        if (structuredResultRevisions == null) {
            structuredResultRevisions = new HashMap<>();
        }
        // Revisions only move forward: a lower or negative value never replaces a stored one, and
        // negatives are stored as 0.
        structuredResultRevisions.merge(channelId, Math.max(0L, revision), Math::max);
    }

    private void pruneStructuredPersistence() {
        Set<UUID> liveRules = new HashSet<>();
        for (BridgeChannel channel : state.channels()) {
            if (channel.hasOutputRule()) {
                liveRules.add(channel.id());
            }
        }
        if (structuredResultRevisions != null) {
            // Revisions and latches are kept only for channels that still have an output rule;
            // empty maps are dropped to null.
            structuredResultRevisions.keySet().removeIf(id -> !liveRules.contains(id));
            if (structuredResultRevisions.isEmpty()) {
                structuredResultRevisions = null;
            }
        }
        if (structuredOscillationLatches != null) {
            structuredOscillationLatches.keySet().removeIf(id -> !liveRules.contains(id));
            if (structuredOscillationLatches.isEmpty()) {
                structuredOscillationLatches = null;
            }
        }
    }

    private void clearStructuredRuntime() {
        if (level instanceof ServerLevel serverLevel) {
            StructuredRuleScheduler.remove(serverLevel, this);
        }
        structuredRules = null;
        structuredDependents = null;
        structuredReferencedChannels = null;
        structuredObservedSources = null;
        structuredViewCache = null;
        structuredDirtyQueue = null;
        structuredDirtyMembership = null;
        // Condition leases are cleared while activationConditions still lists the affected
        // channels; nulling the map first would leave leases in place.
        clearConditionActivations();
        activationConditions = null;
        conditionDependents = null;
        conditionDirtyQueue = null;
        conditionDirtyMembership = null;
        conditionQueueTurn = false;
        clearOutputStrengthRuntime();
        structuredStrengthDependents = null;
        structuredObservedStrengths = null;
    }

    /** Rebuilds the rules when the global rule configuration revision has changed. */
    private boolean maintainStructuredRuntimeConfiguration() {
        // A block that never configured rules does not read the global revision at all.
        if (!structuredRulesConfigured && structuredRules == null) {
            return false;
        }
        long current = StructuredRulesConfig.configurationRevision();
        // The rebuild is only attempted when the global revision differs from the one last
        // applied; the initial Long.MIN_VALUE forces the first rebuild.
        return current != structuredRuntimeConfigRevision && rebuildStructuredRules(true);
    }

    private void enqueueStructuredRule(UUID id) {
        // The nil UUID is never queued as a rule.
        if (id == null || NIL_UUID.equals(id) || structuredDirtyQueue == null || structuredDirtyMembership == null) {
            return;
        }
        if (structuredDirtyMembership.add(id)) {
            structuredDirtyQueue.addLast(id);
        }
    }

    private void detectStructuredSourceChanges() {
        if (structuredRules == null || structuredReferencedChannels == null) {
            return;
        }
        for (UUID sourceId : structuredReferencedChannels) {
            BridgeChannel source = state.find(sourceId).orElse(null);
            // A rule that reads its own raw value needs direct change detection here.
            BridgeRuleRuntime self = structuredRules.get(sourceId);
            if (self != null && self.referencesRawSelf) {
                SourceStamp raw = rawSourceStamp(source);
                if (!raw.equals(self.rawSourceStamp)) {
                    self.rawSourceStamp = raw;
                    self.rawSourceView = null;
                    self.guard.activity(gameTime());
                    enqueueStructuredRule(sourceId);
                }
            }
            List<UUID> dependents = structuredDependents.getOrDefault(sourceId, List.of());
            if (dependents.isEmpty()) {
                continue;
            }
            SourceStamp next = source == null
                    ? SourceStamp.MISSING
                    : new SourceStamp(effectiveInformationRevision(source), effectiveInformationValue(source).isPresent());
            SourceStamp old = structuredObservedSources.put(sourceId, next);
            if (next.equals(old)) {
                continue;
            }
            // The shared view of this source is dropped before dependents run so they decode the
            // new value.
            structuredViewCache.remove(sourceId);
            for (UUID dependent : dependents) {
                BridgeRuleRuntime runtime = structuredRules.get(dependent);
                if (runtime != null) {
                    runtime.guard.activity(gameTime());
                }
                enqueueStructuredRule(dependent);
            }
        }
        if (!structuredDirtyQueue.isEmpty() && level instanceof ServerLevel serverLevel) {
            StructuredRuleScheduler.enqueue(serverLevel, this);
        }
    }

    private Optional<InformationValue> effectiveInformationValue(BridgeChannel channel) {
        if (channel == null) {
            return Optional.empty();
        }
        if (!channel.hasOutputRule()) {
            return channel.informationValueOptional();
        }
        // A rule channel exposes nothing while rules are disabled, and nothing while its
        // diagnostic is set or no result exists.
        if (!structuredRuntimeConfigEnabled) {
            return Optional.empty();
        }
        BridgeRuleRuntime runtime = structuredRules == null ? null : structuredRules.get(channel.id());
        return runtime != null && runtime.diagnostic == StructuredDiagnostic.NONE && runtime.result != null
                ? Optional.of(runtime.result) : Optional.empty();
    }

    private long effectiveInformationRevision(BridgeChannel channel) {
        if (channel == null) {
            return 0L;
        }
        if (!channel.hasOutputRule()) {
            return channel.informationRevision();
        }
        BridgeRuleRuntime runtime = structuredRules == null ? null : structuredRules.get(channel.id());
        if (runtime != null) {
            return runtime.resultRevision;
        }
        // Without a live runtime, the remembered revision keeps the revision from moving backwards
        // compared with what readers have already seen.
        return structuredResultRevisions == null ? channel.informationRevision() : Math.max(
                channel.informationRevision(),
                structuredResultRevisions.getOrDefault(channel.id(), 0L));
    }

    private static SourceStamp rawSourceStamp(BridgeChannel source) {
        return source == null ? SourceStamp.MISSING : new SourceStamp(
                source.informationRevision(), source.hasInformationValue());
    }

    private StructuredResolution structuredRoot(
            BridgeRuleRuntime runtime, String name) {
        BridgeChannel source = state.find(name).orElse(null);
        if (source == null) {
            return StructuredResolution.missing();
        }
        // A rule reading its own channel sees the raw information value, not its own result, and
        // keeps a private view for it.
        if (source.id().equals(runtime.targetId)) {
            SourceStamp raw = rawSourceStamp(source);
            if (!raw.equals(runtime.rawSourceStamp)) {
                runtime.rawSourceStamp = raw;
                runtime.rawSourceView = null;
            }
            // The raw view is rebuilt lazily only after the raw stamp changes.
            if (runtime.rawSourceView == null) {
                runtime.rawSourceView = StructuredValueCodec.lazyInformation(
                        source.informationValueOptional().orElse(null), runtime.limits);
            }
            return runtime.rawSourceView.get();
        }
        // Views of other channels are shared between all rules until the source changes.
        StructuredValueCodec.LazyView cached = structuredViewCache.get(source.id());
        if (cached == null) {
            InformationValue value = effectiveInformationValue(source).orElse(null);
            cached = StructuredValueCodec.lazyInformation(value, runtime.limits);
            structuredViewCache.put(source.id(), cached);
        }
        return cached.get();
    }

    private StructuredResolution structuredStrengthRoot(String name) {
        BridgeChannel source = state.find(name).orElse(null);
        // Strength roots are not cached; they are computed at the current game time on every read.
        return source == null
                ? StructuredResolution.missing()
                : StructuredResolution.value(new StructuredValue.NumberValue(BigDecimal.valueOf(effectiveStrength(source, gameTime()))));
    }

    private StructuredRootProvider structuredProvider(BridgeRuleRuntime runtime) {
        return StructuredRootProvider.named(name -> structuredRoot(runtime, name), this::structuredStrengthRoot);
    }

    @Override
    public boolean afn$isStructuredRuleWorkValid() {
        // Scheduled work stays valid only while this exact entity is still placed at its position
        // on a server level and rules are built and enabled.
        return level instanceof ServerLevel
                && !isRemoved()
                && level.getBlockEntity(worldPosition) == this
                && structuredRules != null
                && structuredRuntimeConfigEnabled;
    }

	private record StructuredPlan(Map<UUID, BridgeRuleRuntime> runtimes, Map<UUID, List<UUID>> dependents,
			Set<UUID> referenced) {}

	private record ConditionPlan(Map<UUID, BridgeRuleRuntime> runtimes, Map<UUID, List<UUID>> dependents) {}

    private enum StrengthRuleKind {
        OUTPUT,
        CONDITION,
        SIGNAL_STRENGTH
    }
    private final int[] lastSidePower = new int[Direction.values().length];
    private final BlockPos.MutableBlockPos redstoneProbe = new BlockPos.MutableBlockPos();
    private boolean computerRead = true;
    private Map<UUID, ComputerDisplayCache> computerDisplayCache;

    private Map<String, Map<String, Object>> computerDisplaySnapshotCache = Map.of();

    private List<BridgeScreenPlacement> computerPlacementCacheSource;
    private List<Map<String, Object>> computerPlacementCacheRows = List.of();
    private boolean computerActivate = true;
    private boolean computerConfigure;
    private final LinkedHashSet<Integer> computerWhitelist = new LinkedHashSet<>();
    private final Map<Integer, Set<ComputerPolicyListener>> computerPolicyListeners = new HashMap<>();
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
    private BigTouchPending bigTouchPending;

    private boolean bigTouchDragging;
    private UUID bigTouchDraggingPlayer;
    private long bigTouchDraggingUntil;
    /**
     * Null while no remote device is registered; scheduled retries and the final give-up action
     * only run while it is set.
     */
    private UUID remoteDeviceId;

    private final Map<UUID, UUID> remoteOwnerGenerations = new LinkedHashMap<>();

    private Map<UUID, BridgeRemoteCredential> remoteCredentials = Map.of();
    private boolean remoteSyncRetryScheduled;
    private int remoteSyncRetryAttempt;
    /**
     * Long.MIN_VALUE means no retry is pending; every reset path restores it together with the
     * scheduled flag and attempt count.
     */
    private long remoteSyncRetryAt=Long.MIN_VALUE;

    private boolean remoteSyncDeferred;

    private boolean remoteChannelLimitMigrationPending;
    private DisplayedChannelView clientDisplayView;
    private boolean clientScreenEnabled = true;
    private long clientLockFeedbackUntil = Long.MIN_VALUE;
    private boolean screenInteractionLocked;

    /**
     * Outcome of a server-side direct edit.
     */
    public enum DirectEditResult {
        OK, NO_PERMISSION, INVALID_TARGET, REVISION_CONFLICT, INVALID_VALUE, READ_ONLY
    }

    public void selectPreviousDisplay() {
        selectDisplayCycle(-1);
    }

    public void selectNextDisplay() {
        selectDisplayCycle(1);
    }

    private boolean cycleAdaptiveTextItem(ServerPlayer player, UUID channelId, int delta,
                                          double touchU, double touchV, BigTouchPending pending) {
        if (channelId == null) {
            return false;
        }
        BridgeChannel channel = state.find(channelId).orElse(null);
        // Dialogue channels use reply selection rather than preset cycling.
        if (channel != null && BridgeChannel.isDialogueInteraction(channel.displayAppearance())) {
            return false;
        }
        List<String> items = adaptiveTextItems(channel);
        if (delta == 0 || items.isEmpty()) {
            return false;
        }
        // A preset index staged in a pending touch takes precedence over the remembered index; -1
        // means nothing selected yet.
        int current = pending != null && pending.presetIndex() >= 0 ? pending.presetIndex()
            : adaptiveTextItemIndices == null
                ? -1 : adaptiveTextItemIndices.getOrDefault(channelId, -1);
        // With no selection, stepping back starts at the last item and stepping forward at the
        // first.
        int next = current < 0
            ? (delta < 0 ? items.size() - 1 : 0)
            : BridgeDisplayPresets.nextIndex(current, delta, items.size());
        return selectAdaptiveTextItem(player, channelId, next, true, touchU, touchV, pending);
    }

    private boolean selectAdaptiveTextItem(ServerPlayer player, UUID channelId, int next,
                                           boolean adaptive, double touchU, double touchV,
                                           BigTouchPending pending) {
        // Only players allowed to build in the world can change presets.
        if (channelId == null || player == null || !player.mayBuild()) {
            return false;
        }
        BridgeChannel channel = state.find(channelId).orElse(null);
        if (channel != null && BridgeChannel.isStockInteraction(channel.displayAppearance())) {
            return false;
        }
        if (channel != null && BridgeChannel.isDialogueInteraction(channel.displayAppearance())) {
            return false;
        }
        List<String> items = adaptiveTextItems(channel);
        // Channels whose current information subtype is not configurable reject preset writes.
        if (channel == null || !channel.interactionEnabled() || next < 0 || next >= items.size()
            || (channel.hasInformationValue() && !channel.informationSubtype().configurable())) {
            return false;
        }
        UnifiedChannelValueInput.Parsed parsed;
        try {
            parsed = UnifiedChannelValueInput.parse(items.get(next));
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        if (parsed.present() && !channel.acceptsInformationValue(parsed.value())) {
            return false;
        }
        // With change confirmation the preset is staged as a pending touch instead of applied.
        if (channel.changeConfirmation()) {
            DirectEditTarget target = directEditTarget(channel).orElse(null);
            BigTouchPending draft = pending == null
                ? newBigTouchPending(player, target, adaptive, touchU, touchV) : pending;
            if (draft == null) {
                return false;
            }
            // The staged preset expires 200 game ticks after the touch.
            BigTouchPending replacement = draft.withPreset(parsed, next, gameTime() + 200L);
            // Re-selecting the same staged preset with the same value keeps the existing pending
            // touch and its deadline.
            if (pending != null && pending.presetIndex() == next
                    && pending.valuePresent() == parsed.present() && Objects.equals(pending.value(), parsed.value())) {
                return true;
            }
            updateBigTouchPending(replacement, channel, adaptive, touchU, touchV);
            return true;
        }
        InformationValue value = parsed.value();
        long beforeRevision = channel.informationRevision();
        // Computed before the edit so the sync choice below reflects whether the value really
        // changed.
        boolean informationChanged = parsed.present() != channel.hasInformationValue()
            || (parsed.present() && !Objects.equals(value, channel.informationValue()));
        DirectEditResult result = applyDirectEdit(player, channelId, beforeRevision, directKind(value),
            value instanceof InformationValue.TextValue text ? text.value()
                : value instanceof InformationValue.RealValue real ? real.asText() : "",
            value instanceof InformationValue.RealValue real ? real.value() : 0.0,
            value instanceof InformationValue.BooleanValue bool && bool.value(), false, true);
        if (result != DirectEditResult.OK) {
            return false;
        }
        boolean indexChanged = rememberAdaptiveTextItem(channelId, next);
        // A value change needs a full change and sync; an index change alone only refreshes the
        // public visual.
        if (informationChanged) {
            changedAndSync();
        } else if (indexChanged) {
            syncPublicVisual();
        }
        return true;
    }

    /**
     * Returns true only when the remembered index differs from the stored one; negative indices
     * are never stored.
     */
    private boolean rememberAdaptiveTextItem(UUID channelId, int index) {
        if (index < 0) {
            return false;
        }
        if (adaptiveTextItemIndices == null) {
            adaptiveTextItemIndices = new HashMap<>();
        }
        return !Objects.equals(adaptiveTextItemIndices.put(channelId, index), index);
    }

    /**
     * A stale stored index is wrapped into range with floorMod and written back, e.g. index 5 with
     * 3 items becomes 2.
     */
    private int adaptiveTextItemIndex(UUID channelId, int itemCount) {
        if (itemCount <= 1 || adaptiveTextItemIndices == null) {
            return 0;
        }
        int current = adaptiveTextItemIndices.getOrDefault(channelId, 0);
        int bounded = Math.floorMod(current, itemCount);
        if (bounded != current) {
            adaptiveTextItemIndices.put(channelId, bounded);
        }
        return bounded;
    }

    /**
     * Presets apply only to the default, text, logistics and dialogue appearances; other
     * appearances and a missing channel get an empty list.
     */
    private static List<String> adaptiveTextItems(BridgeChannel channel) {
        return channel == null
            || (!"default".equals(channel.displayAppearance())
                && !"text".equals(channel.displayAppearance())
                && !BridgeChannel.isLogisticsInteraction(channel.displayAppearance())
                && !BridgeChannel.isDialogueInteraction(channel.displayAppearance()))
            ? List.of() : channel.displayPresets();
    }

    private boolean requestDialogueReply(ServerPlayer player, BridgeChannel channel, int index,
                                         boolean adaptive, double touchU, double touchV,
                                         BigTouchPending pending) {
        // A touch already pending absorbs the reply request, so it reports success without sending
        // again.
        if (pending != null) {
            return true;
        }
        if (player == null || !player.mayBuild() || channel == null || !channel.displayEnabled()
            || !channel.interactionEnabled()
            || !BridgeChannel.isDialogueInteraction(channel.displayAppearance())
            || index < 0 || index >= channel.dialogueReplies().size()
            || transmitterKey(channel) == null || !logisticsSendReady(channel.id(), gameTime())) {
            return false;
        }
        String wire = dialogueReplyWireText(player, channel, index);
        if (wire == null) {
            return false;
        }
        // Without change confirmation the reply is sent at once; otherwise it is staged as an
        // explicit dispatch expiring after 200 ticks.
        if (!channel.changeConfirmation()) {
            return sendDialogueReply(player, channel, index, wire);
        }
        BigTouchPending draft = newBigTouchPending(player, directEditTarget(channel).orElse(null),
            adaptive, touchU, touchV);
        if (draft == null) {
            return false;
        }
        try {
            updateBigTouchPending(draft.withExplicitDispatch(new InformationValue.TextValue(wire),
                index, gameTime() + 200L), channel, adaptive, touchU, touchV);
            return true;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    private boolean clearDialogue(ServerPlayer player, BridgeChannel channel) {
        if (!(level instanceof ServerLevel) || player == null || !player.mayBuild() || channel == null
                || !channel.displayEnabled() || !channel.interactionEnabled()
                || !dialogueChannel(channel) || !channel.dialogueAllowClear()) {
            return false;
        }
        // A stored value is only cleared when the subtype is configurable and the player write
        // claim succeeds.
        if (channel.hasInformationValue()) {
            if (!channel.informationSubtype().configurable()
                    || !claimInformationWrite(channel.id(), InformationWritePriority.PLAYER)) {
                return false;
            }
            if (state.replace(channel.withoutInformationValue()) != BridgeState.MutationResult.OK) {
                return false;
            }
            noteLocalInformationWrite(channel.id());
        }
        if (dialogueHistories != null) {
            BridgeDialogueHistory history = dialogueHistories.get(channel.id());
            if (history != null) {
                history.clearMessages();
            }
        }
        if (dialogueProjections != null) {
            dialogueProjections.remove(channel.id());
        }
        if (logisticsDispatches != null) {
            LogisticsDispatch dispatch = logisticsDispatches.get(channel.id());
            if (dispatch != null) {
                // An outstanding logistics dispatch is finished before removal so its pulse is
                // closed out.
                finishLogisticsDispatch(channel.id(), dispatch, gameTime());
                logisticsDispatches.remove(channel.id());
            }
        }
        if (bigTouchPending != null && bigTouchPending.channelId().equals(channel.id())) {
            bigTouchPending = null;
        }
        refreshTransmitters();
        changedAndSync();
        return true;
    }

    private String dialogueReplyWireText(ServerPlayer player, BridgeChannel channel, int index) {
        if (player == null || channel == null || index < 0
                || index >= channel.dialogueReplies().size()) {
            return null;
        }
        String reply = channel.dialogueReplies().get(index);
        if (reply.isBlank()) {
            return null;
        }
        PagerMessage message = channel.dialogueSender().message(reply, gameTime());
        String wire = message.wireText();
        return PagerMessage.validWireText(wire) ? wire : null;
    }

    private boolean sendDialogueReply(ServerPlayer player, BridgeChannel channel, int index, String wire) {
        long now = gameTime();
        // The wire text is rebuilt and must match the staged text, so a reply whose source changed
        // since staging is refused.
        String expected = dialogueReplyWireText(player, channel, index);
        if (!(level instanceof ServerLevel) || player == null || !player.mayBuild() || channel == null
                || !channel.displayEnabled() || !channel.interactionEnabled()
                || !BridgeChannel.isDialogueInteraction(channel.displayAppearance())
                || (!channel.changeConfirmation() && bigTouchPending != null)
                || !logisticsSendReady(channel.id(), now)
                || transmitterKey(channel) == null || wire == null || !wire.equals(expected)) {
            return false;
        }
        ChannelLeases runtime = leases.computeIfAbsent(channel.id(), ignored -> new ChannelLeases());
        boolean committed = false;
        try {
            // At 256 or more live leases a send is refused unless the logistics adapter lease is
            // already present.
            if (runtime.size(now) >= 256
                    && !runtime.contains(SourceKind.ADAPTER, "screen-logistics", now)) {
                return false;
            }
            InformationValue.TextValue value = new InformationValue.TextValue(wire);
            long revision = channel.informationRevision();
            long payloadRevision = nextDialoguePayloadRevision(channel, now);
            if (payloadRevision < 0L) {
                return false;
            }
            if (logisticsDispatches == null) {
                logisticsDispatches = new HashMap<>();
            }
            LogisticsDispatch dispatch = new LogisticsDispatch(now, revision, value,
                channel.outputRuleRevision(), null, true, payloadRevision);
            logisticsDispatches.put(channel.id(), dispatch);
            // After this point the dispatch is recorded; later failures keep it and mark the
            // wireless payload dirty instead of rolling back.
            committed = true;
            retainDialogueValue(channel, now);
            appendDialogueMessage(channel, wire, now, true);
            rememberAdaptiveTextItem(channel.id(), index);
            if (!startLogisticsPulse(channel, dispatch, value, payloadRevision, now)) {
                finishLogisticsDispatch(channel.id(), dispatch, now);
            }
            refreshTransmitters();
            changedAndSync();
            return true;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            // Before commit, a failure releases the logistics adapter lease and reports failure.
            if (!committed) {
                runtime.clear(SourceKind.ADAPTER, "screen-logistics");
                return false;
            }
            dirtyWirelessPayloads.add(channel.id());
            setChanged();
            return true;
        } finally {
            // A lease set left empty is dropped, removed only if it is still the same instance.
            if (runtime.size(now) == 0) {
                leases.remove(channel.id(), runtime);
            }
        }
    }

    private long nextDialoguePayloadRevision(BridgeChannel channel, long now) {
        if (channel == null) {
            return -1L;
        }
        if (dialogueDispatchRevisions == null) {
            dialogueDispatchRevisions = new HashMap<>();
        }
        // The next revision stays above the channel revision, the game time, any outbound wireless
        // payload, the previous dispatch payload and the last issued dialogue revision.
        long floor = Math.max(channel.informationRevision(), now);
        WirelessChannelRuntime wireless = wirelessRuntime.get(channel.id());
        if (wireless != null && wireless.outboundPayload != null) {
            floor = Math.max(floor, wireless.outboundPayload.revision());
        }
        LogisticsDispatch previous = logisticsDispatches == null ? null : logisticsDispatches.get(channel.id());
        if (previous != null && previous.payload != null) {
            floor = Math.max(floor, previous.payload.revision());
        }
        floor = Math.max(floor, dialogueDispatchRevisions.getOrDefault(channel.id(), 0L));
        // At Long.MAX_VALUE no larger revision exists, so -1 signals failure instead of
        // overflowing.
        if (floor == Long.MAX_VALUE) {
            return -1L;
        }
        long next = floor + 1L;
        dialogueDispatchRevisions.put(channel.id(), next);
        setChanged();
        return next;
    }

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

    private void saveDialogueDispatchRevisions(CompoundTag owner) {
        if (dialogueDispatchRevisions == null || dialogueDispatchRevisions.isEmpty()) return;
        // Rows for channels no longer in the state are pruned from the live map itself, not just
        // skipped when writing.
        dialogueDispatchRevisions.keySet().removeIf(id -> state.find(id).isEmpty());
        if (dialogueDispatchRevisions.isEmpty()) return;
        ListTag rows = new ListTag();
        for (var entry : dialogueDispatchRevisions.entrySet()) {
            // Non-positive revisions are never written, and load rejects them too, so a zero or
            // negative revision is never kept across a save.
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue() <= 0
                    || state.find(entry.getKey()).isEmpty()) continue;
            CompoundTag row = new CompoundTag();
            row.putUUID("Channel", entry.getKey());
            row.putLong("Revision", entry.getValue());
            rows.add(row);
            // Cap the number of saved rows.
            if (rows.size() >= 64) break;
        }
        if (!rows.isEmpty()) owner.put("DialogueDispatchRevisions", rows);
    }

    private void loadDialogueDispatchRevisions(CompoundTag owner) {
        // The map is reset to null and only created when at least one row survives, so an absent
        // or fully rejected list leaves it null.
        dialogueDispatchRevisions = null;
        ListTag rows = owner.getList("DialogueDispatchRevisions", Tag.TAG_COMPOUND);
        // Reads at most 64 rows, the same cap the save applies, so a hand-edited tag cannot grow
        // the map past it.
        for (int i = 0; i < rows.size() && i < 64; i++) {
            CompoundTag row = rows.getCompound(i);
            if (!row.hasUUID("Channel") || !row.contains("Revision", Tag.TAG_LONG)) continue;
            UUID channel = row.getUUID("Channel");
            long revision = row.getLong("Revision");
            // Requires the channel to exist already, so the bridge state must be loaded before
            // this runs.
            if (revision <= 0 || state.find(channel).isEmpty()) continue;
            if (dialogueDispatchRevisions == null) dialogueDispatchRevisions = new HashMap<>();
            dialogueDispatchRevisions.put(channel, revision);
        }
    }

    private boolean dialogueChannel(BridgeChannel channel) {
        return channel != null && BridgeChannel.isDialogueInteraction(channel.displayAppearance());
    }

    private BridgeDialogueHistory dialogueHistory(BridgeChannel channel) {
        if (!dialogueChannel(channel)) return null;
        if (dialogueHistories == null) dialogueHistories = new HashMap<>();
        // Histories are created lazily per dialogue channel; non-dialogue channels never get one
        // and return null above.
        return dialogueHistories.computeIfAbsent(channel.id(), ignored -> new BridgeDialogueHistory());
    }

    private List<PagerMessage> dialogueMessages(BridgeChannel channel, InformationValue effectiveValue, long now) {
        if (!dialogueChannel(channel)) return List.of();
        // Returns the history's own message list, whose identity the projection cache compares
        // below.
        List<PagerMessage> durable = dialogueMessages(channel.id());
        if (effectiveValue == null) return durable;
        String wire = publicInformationValue(effectiveValue);
        if (wire == null || wire.isBlank()) return durable;
        if (dialogueProjections != null) {
            DialogueProjection cached = dialogueProjections.get(channel.id());
            // The cache hit needs the same information revision, the very same durable list
            // instance (reference equality) and the same wire text; any new append or revision
            // bump forces a fresh projection.
            if (cached != null && cached.revision() == channel.informationRevision()
                    && cached.durable() == durable && cached.wire().equals(wire)) {
                return cached.messages();
            }
        }
        List<PagerMessage> projection = dialogueHistory(channel).projectValue(
                dialogueValueId(channel, wire), wire, now);
        if (dialogueProjections == null) dialogueProjections = new HashMap<>();
        dialogueProjections.put(channel.id(), new DialogueProjection(
                channel.informationRevision(), wire, durable, projection));
        return projection;
    }

    /**
     * The id is name-based (UUID version 3) over "channelId:revision:wire", so the same value at
     * the same revision always maps to the same id, while an identical text at a new revision gets
     * a new one.
     */
    private static UUID dialogueValueId(BridgeChannel channel, String wire) {
        return java.util.UUID.nameUUIDFromBytes((channel.id() + ":" + channel.informationRevision()
                + ":" + wire).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private void retainDialogueValue(BridgeChannel channel, long now) {
        // With output syntax on, the effective (rule-derived) value is retained; otherwise only a
        // raw stored value counts, and no value means nothing is retained.
        InformationValue value = channel.displayOutputSyntax()
                ? effectiveInformationValue(channel).orElse(null)
                : channel.hasInformationValue() ? channel.informationValue() : null;
        if (value == null) return;
        String wire = publicInformationValue(value);
        if (wire == null || wire.isBlank()) return;
        dialogueHistory(channel).retainValue(dialogueValueId(channel, wire), wire, now);
    }

    private List<PagerMessage> dialogueMessages(UUID channelId) {
        if (dialogueHistories == null) return List.of();
        BridgeDialogueHistory history = dialogueHistories.get(channelId);
        return history == null ? List.of() : history.messages();
    }

    public boolean applyScreenColorOverrides(UUID channelId, Map<BridgeScreenColorSlot, Integer> colors) {
        BridgeChannel channel = channelId == null ? null : state.find(channelId).orElse(null);
        if (channel == null) {
            return false;
        }
        BridgeChannel updated = channel.toBuilder().screenColors(BridgeScreenColors.sanitize(colors)).build();
        if (updated.screenColors().equals(channel.screenColors())) {
            return true;
        }
        if (state.replace(updated) != BridgeState.MutationResult.OK) {
            return false;
        }
        changedAndSync();
        return true;
    }

    public BridgeMapGeometry.Viewport worldMapViewport(UUID channelId, DisplayedChannelView view,
                                                       BridgeMapGeometry.ScreenRect canvas) {
        // A bridge that is not its own controller delegates so every linked bridge shares one
        // retained viewport.
        BridgeBlockEntity controller = controllerBridge();
        if (controller != null && controller != this) {
            return controller.worldMapViewport(channelId, view, canvas);
        }
        // A null channel id means the selected display: on the client the locally remembered map
        // selection, on the server the display selected in the bridge state.
        UUID selected = channelId == null
            ? (level != null && level.isClientSide
                ? clientMapSelectedChannel
                : state.selectedDisplayId().orElse(null))
            : channelId;
        // The camera focuses on the map target when one is set, otherwise on the device itself.
        BridgeMapPoint focus = view.targetPoint() == null ? view.devicePoint() : view.targetPoint();
        // Bit 0x2000 of the source mask makes the retained viewport dynamic.
        return retainedMapViewport(selected, view.devicePoint(), focus,
            view.mapZoom(), view.mapRotation(), view.mapWorldSpan(), canvas,
            (view.mapSourceMask() & 0x2000) != 0);
    }

    private BridgeChannel fitMapAfterTouch(BridgeChannel channel, BridgeMapGeometry.Viewport before,
                                           BridgeMapPoint device, BridgeMapPoint selected) {
        BridgeMapGeometry.Viewport after = BridgeMapGeometry.fitIfOutside(before, device, selected);
        // Reference equality is the signal that no refit was needed, so the channel is returned
        // untouched and nothing is marked changed.
        if (after == before) {
            return channel;
        }
        BridgeChannel replacement = channel.toBuilder()
            .mapZoom(after.zoom())
            .mapWorldSpan(BridgeMapGeometry.requiredWorldSpan(
                device, selected, after.rotationRadians(), after.screen()))
            .build();
        // If the state rejects the replacement, the original channel is returned and the retained
        // center is left as it was.
        if (state.replace(replacement) != BridgeState.MutationResult.OK) {
            return channel;
        }
        // The retained center is only moved after the state accepted the new zoom and span,
        // keeping the two consistent.
        retainMapCenter(channel.id(), after);
        setChanged();
        return replacement;
    }

    private BridgeChannel fitMapAfterReception(BridgeChannel channel) {
        if (!BridgeChannel.isMapInteraction(channel.interactionMode())) {
            return channel;
        }
        return fitMapAfterExternalChange(channel, mapDevicePoint());
    }

    /**
     * Refits the map only when the device or target lies outside the current camera.
     * While a touch is pending on the channel, the fit is deferred instead.
     */
    private BridgeChannel fitMapAfterExternalChange(BridgeChannel channel, BridgeMapPoint device) {
        if (!BridgeChannel.isMapInteraction(channel.interactionMode())) {
            return channel;
        }
        BridgeMapPoint target = channel.mapTarget().orElse(null);
        if (target == null) {
            return channel;
        }
        BridgeMapGeometry.Viewport before = retainedMapViewport(channel.id(), device, target,
            channel.mapZoom(), channel.mapRotation(), channel.mapWorldSpan(), mapCanvas(channel.id()));
        // Any earlier deferred fit for this channel is superseded by this evaluation, whether or
        // not a new one is stored below.
        if (deferredMapReceptionFit != null && deferredMapReceptionFit.channelId().equals(channel.id())) {
            deferredMapReceptionFit = null;
        }
        // Nothing is refitted while both the device and the target are already on screen.
        if (before.worldToScreen(device).inside() && before.worldToScreen(target).inside()) {
            return channel;
        }
        BigTouchPending pending = currentBigTouchPending(gameTime());
        // A pending touch on this channel would be disturbed by a camera jump, so the fit is
        // recorded with the revision, value and viewport it was based on.
        if (pending != null && pending.channelId().equals(channel.id())) {
            deferredMapReceptionFit = new DeferredMapReceptionFit(channel.id(),
                channel.informationRevision(), channel.informationValue(), before);
            return channel;
        }
        BridgeChannel fitted = fitMapAfterTouch(channel, before, device, target);
        // A changed channel object means the refit happened.
        if (fitted != channel && mapPanSessions != null) {
            // Drop this channel's pan sessions; the camera was just refitted.
            mapPanSessions.entrySet().removeIf(entry ->
                entry.getValue().channelId().equals(channel.id()));
            // The map is nulled when empty so it is only allocated while pan sessions exist.
            if (mapPanSessions.isEmpty()) {
                mapPanSessions = null;
            }
        }
        return fitted;
    }

    private boolean applyDeferredMapReceptionFit() {
        DeferredMapReceptionFit deferred = deferredMapReceptionFit;
        if (deferred == null) {
            return false;
        }
        BridgeChannel channel = state.find(deferred.channelId()).orElse(null);
        // The deferred fit is discarded once the channel is gone, its information changed, or it
        // left map interaction, since the recorded state no longer applies.
        if (channel == null || channel.informationRevision() != deferred.informationRevision()
                || !channel.hasInformationValue()
                || !channel.informationValue().equals(deferred.value())
                || !BridgeChannel.isMapInteraction(channel.interactionMode())) {
            deferredMapReceptionFit = null;
            return false;
        }
        // While a touch is still pending or the map is being panned, the deferred fit is kept for
        // a later attempt.
        BigTouchPending pending = currentBigTouchPending(gameTime());
        if (pending != null && pending.channelId().equals(channel.id())) {
            return false;
        }
        if (hasActiveMapPan(channel.id(), gameTime())) {
            return false;
        }
        // From here the deferred fit is consumed, whether or not the camera ends up moving.
        deferredMapReceptionFit = null;
        BridgeMapPoint device = mapDevicePoint();
        BridgeMapPoint target = channel.mapTarget().orElse(device);
        BridgeMapGeometry.Viewport current = retainedMapViewport(channel.id(), device, target,
            channel.mapZoom(), channel.mapRotation(), channel.mapWorldSpan(), mapCanvas(channel.id()));
        // The camera moved since the fit was deferred; keep it as it is.
        if (!BridgeMapGeometry.sameCamera(current, deferred.viewport())) {
            return false;
        }
        // True only when the refit actually produced a new channel.
        return fitMapAfterReception(channel) != channel;
    }

    /** Replaces the map target value of an editable map channel. */
    private DirectEditResult applyMapTarget(ServerPlayer player, UUID channelId, long expectedInformationRevision,
            BridgeMapPoint target, boolean syncAfterMutation) {
        if (player == null || !player.mayBuild()) return DirectEditResult.NO_PERMISSION;
        BridgeChannel channel = state.find(channelId).orElse(null);
        if (!isEditableMapChannel(channel)) return DirectEditResult.INVALID_TARGET;
        if (channel.informationRevision() != expectedInformationRevision) return DirectEditResult.REVISION_CONFLICT;
        if (target == null) return DirectEditResult.INVALID_VALUE;
        try {
            InformationValue replacement = mapValueWithTarget(target);
            if (replacement instanceof InformationValue.RealValue realValue) {
                // Real values pass through the channel's own normalisation. A null result from it
                // is reported as INVALID_VALUE just below.
                replacement = normalizeDirectReals(channel, realValue);
            }
            if (replacement == null) return DirectEditResult.INVALID_VALUE;
            // An equal value returns OK before the write claim, so resending the same target
            // neither contends nor syncs.
            if (channel.hasInformationValue() && replacement.equals(channel.informationValue())) {
                return DirectEditResult.OK;
            }
            if (!claimInformationWrite(channel.id(), InformationWritePriority.PLAYER)) {
                return DirectEditResult.REVISION_CONFLICT;
            }
            if (state.replace(withInitializedMapSpan(channel.withInformationValue(replacement)))
                    != BridgeState.MutationResult.OK) {
                return DirectEditResult.INVALID_TARGET;
            }
            noteScreenInformationWrite(channel.id());
        } catch (IllegalArgumentException | IllegalStateException exception) {
            return DirectEditResult.INVALID_VALUE;
        }
        // When syncAfterMutation is false, the state changes but changedAndSync is left to the
        // caller.
        if (syncAfterMutation) {
            changedAndSync();
        }
        return DirectEditResult.OK;
    }

    /** Adds the point as a favorite, or removes it when it is already one. */
    public DirectEditResult toggleMapFavorite(ServerPlayer player, UUID channelId, long expectedConfigurationRevision,
            BridgeMapPoint point) {
        if (player == null || !player.mayBuild()) return DirectEditResult.NO_PERMISSION;
        if (revision() != expectedConfigurationRevision) return DirectEditResult.REVISION_CONFLICT;
        BridgeChannel channel = state.find(channelId).orElse(null);
        if (!isEditableMapChannel(channel)) return DirectEditResult.INVALID_TARGET;
        if (point == null) return DirectEditResult.INVALID_VALUE;
        List<BridgeMapPoint> favorites = new ArrayList<>(channel.mapFavorites());
        // List.remove returns false when the point was not present, so the point is added instead.
        // At most 16 favorites are kept, and a toggle that would add a 17th is refused while
        // removals are always allowed.
        if (!favorites.remove(point)) {
            if (favorites.size() >= 16) return DirectEditResult.INVALID_VALUE;
            favorites.add(point);
        }
        try {
            if (state.replace(channel.withMapFavorites(favorites)) != BridgeState.MutationResult.OK) {
                return DirectEditResult.INVALID_TARGET;
            }
        } catch (IllegalArgumentException | IllegalStateException exception) {
            return DirectEditResult.INVALID_VALUE;
        }
        changedAndSync();
        return DirectEditResult.OK;
    }

    public DirectEditResult setMapZoom(ServerPlayer player, UUID channelId, long expectedConfigurationRevision,
            int zoom) {
        if (player == null || !player.mayBuild()) return DirectEditResult.NO_PERMISSION;
        if (revision() != expectedConfigurationRevision) return DirectEditResult.REVISION_CONFLICT;
        BridgeChannel channel = state.find(channelId).orElse(null);
        if (!isEditableMapChannel(channel)) return DirectEditResult.INVALID_TARGET;
        // The zoom is bounded to the range -4 to 10. For example, 15 becomes 10 and -9 becomes -4,
        // the same bounds applyMapDraft uses through Mth.clamp.
        int bounded = Math.max(-4, Math.min(10, zoom));
        if (channel.mapZoom() == bounded) return DirectEditResult.OK;
        BridgeChannel replacement = channel.withMapZoom(bounded);
        // A zoom change also makes sure the channel has a span and a retained centre.
        replacement = withInitializedMapSpan(replacement);
        if (state.replace(replacement) != BridgeState.MutationResult.OK) {
            return DirectEditResult.INVALID_TARGET;
        }
        changedAndSync();
        return DirectEditResult.OK;
    }

    public DirectEditResult setMapRotation(ServerPlayer player, UUID channelId, long expectedConfigurationRevision,
            int rotation) {
        if (player == null || !player.mayBuild()) return DirectEditResult.NO_PERMISSION;
        if (revision() != expectedConfigurationRevision) return DirectEditResult.REVISION_CONFLICT;
        BridgeChannel channel = state.find(channelId).orElse(null);
        if (!isEditableMapChannel(channel)) return DirectEditResult.INVALID_TARGET;
        int clamped = BridgeChannel.clampMapRotation(rotation);
        if (channel.mapRotation() == clamped) return DirectEditResult.OK;
        if (state.replace(channel.withMapRotation(clamped)) != BridgeState.MutationResult.OK) {
            return DirectEditResult.INVALID_TARGET;
        }
        changedAndSync();
        return DirectEditResult.OK;
    }

    /** Resets zoom and span so that both the device and the focus point fit, then re-centres the map. */
    public DirectEditResult redirectMap(ServerPlayer player, UUID channelId, long expectedConfigurationRevision) {
        if (player == null || !player.mayBuild()) return DirectEditResult.NO_PERMISSION;
        if (revision() != expectedConfigurationRevision) return DirectEditResult.REVISION_CONFLICT;
        BridgeChannel channel = state.find(channelId).orElse(null);
        if (!isEditableMapChannel(channel)) return DirectEditResult.INVALID_TARGET;
        BridgeMapPoint target = channel.mapTarget().orElse(null);
        BridgeMapPoint device = mapDevicePoint();
        BridgeMapPoint focus = target == null ? device : target;
        BridgeMapGeometry.ScreenRect canvas = mapCanvas(channelId);
        // The rotation comes from the retained viewport, so with dynamic rotation the reset span
        // is measured along the axes the map is drawn with. It is not measured from the stored
        // rotation alone.
        double resetSpan = BridgeMapGeometry.requiredWorldSpan(device, focus,
                retainedMapViewport(channelId, device, focus, channel.mapZoom(), channel.mapRotation(),
                        channel.mapWorldSpan(), canvas).rotationRadians(), canvas);
        BridgeChannel replacement = channel.toBuilder().mapZoom(0).mapWorldSpan(resetSpan).build();
        if (state.replace(replacement) != BridgeState.MutationResult.OK) {
            return DirectEditResult.INVALID_TARGET;
        }
        // The centre is fitted again only after the state accepted the replacement. A refused
        // replacement therefore leaves the old panned centre in place.
        retainMapCenter(channelId,
                BridgeMapGeometry.fitStable(device, focus, replacement.mapZoom(), replacement.mapRotation(),
                        replacement.mapWorldSpan(), canvas));
        changedAndSync();
        return DirectEditResult.OK;
    }

    public DirectEditResult applyMapDraft(ServerPlayer player, UUID channelId, long expectedConfigurationRevision,
            long expectedInformationRevision, BridgeValueKind expectedKind, String text, double real, boolean bool,
            int zoom, int rotation, List<BridgeSnapshotPayload.MapPointView> favoriteViews) {
        return applyMapDraft(player, channelId, expectedConfigurationRevision, expectedInformationRevision,
                expectedKind, text, real, bool, zoom, rotation, Double.NaN, favoriteViews, true);
    }

    public DirectEditResult applyMapDraft(ServerPlayer player, UUID channelId, long expectedConfigurationRevision,
            long expectedInformationRevision, BridgeValueKind expectedKind, String text, double real, boolean bool,
            int zoom, int rotation, double mapWorldSpan, List<BridgeSnapshotPayload.MapPointView> favoriteViews) {
        return applyMapDraft(player, channelId, expectedConfigurationRevision, expectedInformationRevision,
                expectedKind, text, real, bool, zoom, rotation, mapWorldSpan, favoriteViews, true);
    }

    /** GUI entry point; the revisions are not checked. */
    public DirectEditResult applyMapDraftFromGui(ServerPlayer player, UUID channelId,
            long expectedConfigurationRevision, long expectedInformationRevision, BridgeValueKind expectedKind,
            String text, double real, boolean bool, int zoom, int rotation,
            List<BridgeSnapshotPayload.MapPointView> favoriteViews) {
        return applyMapDraft(player, channelId, expectedConfigurationRevision, expectedInformationRevision,
                expectedKind, text, real, bool, zoom, rotation, Double.NaN, favoriteViews, false);
    }

    /** GUI entry point with a displayed span; the revisions are not checked. */
    public DirectEditResult applyMapDraftFromGui(ServerPlayer player, UUID channelId,
            long expectedConfigurationRevision, long expectedInformationRevision, BridgeValueKind expectedKind,
            String text, double real, boolean bool, int zoom, int rotation, double mapWorldSpan,
            List<BridgeSnapshotPayload.MapPointView> favoriteViews) {
        return applyMapDraft(player, channelId, expectedConfigurationRevision, expectedInformationRevision,
                expectedKind, text, real, bool, zoom, rotation, mapWorldSpan, favoriteViews, false);
    }

    /** Applies one input value together with favorites and map geometry; refuses stale or malformed drafts. */
    private DirectEditResult applyMapDraft(ServerPlayer player, UUID channelId, long expectedConfigurationRevision,
            long expectedInformationRevision, BridgeValueKind expectedKind, String text, double real, boolean bool,
            int zoom, int rotation, double mapWorldSpan, List<BridgeSnapshotPayload.MapPointView> favoriteViews,
            boolean requireRevision) {
        if (player == null || !player.mayBuild()) return DirectEditResult.NO_PERMISSION;
        // GUI calls pass false here, so both revision checks are skipped and the draft is applied
        // against the live channel.
        if (requireRevision && revision() != expectedConfigurationRevision) return DirectEditResult.REVISION_CONFLICT;
        DirectEditTarget liveTarget = directEditTarget(channelId).orElse(null);
        BridgeChannel channel = state.find(channelId).orElse(null);
        // The live direct-edit target must resolve to this same channel, and the channel must
        // require change confirmation. Otherwise drafts are refused as INVALID_TARGET before any
        // value is parsed.
        if (liveTarget == null || !liveTarget.channelId().equals(channelId)
                || !isEditableMapChannel(channel) || !channel.changeConfirmation()) {
            return DirectEditResult.INVALID_TARGET;
        }
        if (requireRevision && channel.informationRevision() != expectedInformationRevision) {
            return DirectEditResult.REVISION_CONFLICT;
        }
        if (channel.hasInformationValue() && !channel.informationSubtype().configurable()) {
            return DirectEditResult.READ_ONLY;
        }
        // These kinds are refused whatever the text or value holds, because this method never
        // builds them.
        if (expectedKind == BridgeValueKind.FREQUENCY || expectedKind == BridgeValueKind.COORDINATE
                || expectedKind == BridgeValueKind.PLAYER) {
            return DirectEditResult.READ_ONLY;
        }
        InformationValue replacement;
        try {
            replacement = switch (expectedKind) {
                // NONE yields a null replacement, and a null replacement clears an existing
                // information value below.
                case NONE -> null;
                case TEXT -> new InformationValue.TextValue(text == null ? "" : text);
                // Non-blank text takes precedence over the numeric argument. For example, the text
                // "2.5" with real = 7 parses the text, not 7.
                case REAL -> normalizeDirectReals(channel, text != null && !text.isBlank()
                        ? InformationValue.RealValue.parseText(text) : new InformationValue.RealValue(real));
                case BOOLEAN -> new InformationValue.BooleanValue(bool);
                default -> null;
            };
        } catch (IllegalArgumentException exception) {
            return DirectEditResult.INVALID_VALUE;
        }
        if (replacement != null && !channel.acceptsInformationValue(replacement)) {
            return DirectEditResult.INVALID_VALUE;
        }

        List<BridgeSnapshotPayload.MapPointView> safeViews = favoriteViews == null ? List.of() : favoriteViews;
        if (safeViews.size() > 16) return DirectEditResult.INVALID_VALUE;
        List<BridgeMapFavorite> replacementFavorites = new ArrayList<>(safeViews.size());
        Set<BridgeMapPoint> favoritePoints = new HashSet<>();
        try {
            for (int index = 0; index < safeViews.size(); index++) {
                BridgeSnapshotPayload.MapPointView view = safeViews.get(index);
                // The first null view or repeated point rejects the whole draft, so no partial
                // favorite list is ever stored.
                if (view == null || !favoritePoints.add(view.toModel())) {
                    return DirectEditResult.INVALID_VALUE;
                }
                // The favorite is created with its list index, so the order sent by the client is
                // part of the comparison with the stored entries.
                replacementFavorites.add(view.toFavorite(index));
            }
        } catch (IllegalArgumentException exception) {
            return DirectEditResult.INVALID_VALUE;
        }
        int clampedZoom = Mth.clamp(zoom, -4, 10);
        int clampedRotation = BridgeChannel.clampMapRotation(rotation);
        // NaN, an infinite value or a value of zero or less means the span was not supplied, so
        // the channel's current span is kept. The overloads without a span pass NaN on purpose.
        double clampedWorldSpan = Double.isFinite(mapWorldSpan) && mapWorldSpan > 0.0D
                ? BridgeChannel.clampMapWorldSpan(mapWorldSpan) : channel.mapWorldSpan();

        // With a null replacement, only an existing value counts as a change, because clearing an
        // empty channel does nothing.
        boolean changesInformation = replacement == null
                ? channel.hasInformationValue()
                : !channel.hasInformationValue() || !replacement.equals(channel.informationValue());
        boolean changesMap = clampedZoom != channel.mapZoom()
                || clampedRotation != channel.mapRotation()
                || Double.compare(clampedWorldSpan, channel.mapWorldSpan()) != 0
                || !replacementFavorites.equals(channel.mapFavoriteEntries());
        // An unchanged draft returns OK without claiming a write or syncing, so it does not bump
        // anything.
        if (!changesInformation && !changesMap) return DirectEditResult.OK;

        // The player-priority claim is made only when the information value changes. A change to
        // the map settings alone never contends with other writers.
        if (changesInformation && !claimInformationWrite(channel.id(), InformationWritePriority.PLAYER)) {
            return DirectEditResult.REVISION_CONFLICT;
        }

        try {
            BridgeChannel updated = channel;
            if (changesInformation) {
                updated = replacement == null
                        ? channel.withoutInformationValue() : channel.withInformationValue(replacement);
            }
            updated = updated.toBuilder()
                    .mapZoom(clampedZoom)
                    .mapRotation(clampedRotation)
                    .mapWorldSpan(clampedWorldSpan)
                    .mapFavoriteEntries(replacementFavorites)
                    .build();
            updated = withInitializedMapSpan(updated);
            if (state.replace(updated) != BridgeState.MutationResult.OK) {
                return DirectEditResult.INVALID_TARGET;
            }
            // The screen write is noted only after the state accepted the replacement and only for
            // information changes.
            if (changesInformation) {
                noteScreenInformationWrite(channel.id());
            }
        } catch (IllegalArgumentException | IllegalStateException exception) {
            return DirectEditResult.INVALID_VALUE;
        }
        changedAndSync();
        return DirectEditResult.OK;
    }

    /**
     * A map channel stays editable while it has no value or its value subtype is configurable.
     */
    private static boolean isEditableMapChannel(BridgeChannel channel) {
        return channel != null && BridgeChannel.isMapInteraction(channel.interactionMode())
                && (!channel.hasInformationValue() || channel.informationSubtype().configurable());
    }

    private boolean toggleMapDisplayOption(ServerPlayer player, BridgeChannel channel, int optionMask) {
        if (player == null || !player.mayBuild() || !isEditableMapChannel(channel)
                || !channel.interactionEnabled() || (channel.mapSourceMask() & optionMask) == 0) {
            return false;
        }
        BridgeChannel updated = channel.toBuilder()
                .mapSourceMask(channel.mapSourceMask() ^ BridgeChannel.mapVisibilityBit(optionMask)).build();
        if (state.replace(updated) != BridgeState.MutationResult.OK) return false;
        changedAndSync();
        return true;
    }

    /** Toggles or clears the hidden bit of one map label option. */
    public DirectEditResult setMapDisplayOption(ServerPlayer player, UUID channelId, long expectedConfigurationRevision,
            int optionMask, boolean toggle) {
        if (player == null || !player.mayBuild()) return DirectEditResult.NO_PERMISSION;
        if (revision() != expectedConfigurationRevision) return DirectEditResult.REVISION_CONFLICT;
        // Only the two label options can be switched here.
        if (optionMask != 131072 && optionMask != 262144)
            return DirectEditResult.INVALID_VALUE;
        BridgeChannel channel = state.find(channelId).orElse(null);
        if (!isEditableMapChannel(channel))
            return DirectEditResult.INVALID_TARGET;
        // The option has to be enabled in the source mask. Only its visibility bit is changed, by
        // toggling it or by clearing it when toggle is false.
        if ((channel.mapSourceMask() & optionMask) == 0)
            return DirectEditResult.INVALID_VALUE;
        int bit = BridgeChannel.mapVisibilityBit(optionMask);
        BridgeChannel updated = channel.toBuilder().mapSourceMask(toggle
                ? channel.mapSourceMask() ^ bit : channel.mapSourceMask() & ~bit).build();
        if (state.replace(updated) != BridgeState.MutationResult.OK)
            return DirectEditResult.INVALID_TARGET;
        changedAndSync();
        return DirectEditResult.OK;
    }

    /** Retains the viewport centre and fills in a world span for map channels that have none yet. */
    private BridgeChannel withInitializedMapSpan(BridgeChannel source) {
        if (source == null || !BridgeChannel.isMapInteraction(source.interactionMode())) return source;
        // Only a channel that already has a positive span and a retained centre is returned
        // untouched. If either is missing, a centre is stored so that later fits keep the panned
        // position.
        if (source.mapWorldSpan() > 0.0D && mapViewportCenters != null
                && mapViewportCenters.containsKey(source.id())) {
            return source;
        }
        BridgeMapPoint device = mapDevicePoint();
        BridgeMapPoint focus = source.mapTarget().orElse(device);
        BridgeMapGeometry.Viewport viewport = retainedMapViewport(source.id(), device, focus, source.mapZoom(),
                source.mapRotation(), source.mapWorldSpan(), mapCanvas(source.id()));
        retainMapCenter(source.id(), viewport);
        // An existing positive span is kept as it is. A span of zero or less is replaced by the
        // span needed to show both the device and the focus point at the viewport's rotation.
        return source.mapWorldSpan() > 0.0D ? source
                : source.toBuilder()
                        .mapWorldSpan(BridgeMapGeometry.requiredWorldSpan(device, focus, viewport.rotationRadians(),
                                viewport.screen())).build();
    }

    /** Map canvas of the channel: its adaptive region if placed, otherwise the fixed map size. */
    private BridgeMapGeometry.ScreenRect mapCanvas(UUID channelId) {
        // The fixed map size is the default. On adaptive bridges, the first placement for the
        // channel supplies its region size instead, and a channel with no placement keeps the
        // fixed size.
        double width = BigBridgeScreenLayout.MAP_COORD_WIDTH;
        double height = BigBridgeScreenLayout.MAP_COORD_HEIGHT;
        if (isAdaptiveBridge()) {
            for (BridgeScreenPlacement placement : screenPlacements()) {
                if (!placement.channelId().equals(channelId)) continue;
                AdaptiveBridgeScreenLayout.Region region = AdaptiveBridgeScreenLayout.region(placement,
                        adaptiveScreenWidth(), adaptiveScreenHeight());
                width = region.width();
                height = region.height();
                break;
            }
        }
        return new BridgeMapGeometry.ScreenRect(0.0D, 0.0D, width, height);
    }

    private boolean retainMapCenter(UUID channelId, BridgeMapGeometry.Viewport viewport) {
        if (state.find(channelId).isEmpty()) return false;
        // The map is created lazily and dropped again in removeMapCenter once empty, so a block
        // with no panned channels holds null here.
        if (mapViewportCenters == null) {
            mapViewportCenters = new HashMap<>();
        }
        MapViewportCenter center = new MapViewportCenter(viewport.centerX(), viewport.centerZ());
        // Map.put returns the previous centre. An equal previous centre means nothing changed, so
        // setChanged is skipped and false is returned.
        if (center.equals(mapViewportCenters.put(channelId, center))) return false;
        setChanged();
        return true;
    }

    private void removeMapCenter(UUID channelId) {
        if (mapViewportCenters == null) return;
        mapViewportCenters.remove(channelId);
        // Resetting to null keeps the empty and never-used cases the same for the null checks in
        // the rest of the class.
        if (mapViewportCenters.isEmpty()) {
            mapViewportCenters = null;
        }
    }

    private BridgeMapGeometry.Viewport retainedMapViewport(UUID channelId, BridgeMapPoint device, BridgeMapPoint target,
            int zoom, int rotation, double span, BridgeMapGeometry.ScreenRect canvas) {
        BridgeChannel channel = state.find(channelId).orElse(null);
        return retainedMapViewport(channelId, device, target, zoom, rotation, span, canvas,
                channel != null && channel.mapDynamicRotation());
    }

    /** Fits the viewport, following the vehicle orientation when dynamic, and keeps any retained centre. */
    private BridgeMapGeometry.Viewport retainedMapViewport(UUID channelId, BridgeMapPoint device, BridgeMapPoint target,
            int zoom, int rotation, double span, BridgeMapGeometry.ScreenRect canvas, boolean dynamic) {
        BridgeMapGeometry.Viewport viewport = dynamic
                ? BridgeMapGeometry.fitStable(device, target, zoom, rotation, span, canvas,
                        -SimulatedNavigationCompat.mapOrientationRadians(level, worldPosition))
                : BridgeMapGeometry.fitStable(device, target, zoom, rotation, span, canvas);
        MapViewportCenter center = mapViewportCenters == null ? null : mapViewportCenters.get(channelId);
        return center == null ? viewport : BridgeMapGeometry.atCenter(viewport, center.x(), center.z());
    }

    public Map<BridgeScreenColorSlot, Integer> screenColorOverrides(UUID channelId) {
        // A null id or an unknown channel gives an empty, unmodifiable map rather than null.
        if (channelId == null) return Map.of();
        return state.find(channelId).map(BridgeChannel::screenColors).orElseGet(Map::of);
    }

    private static InformationValue mapValueWithTarget(BridgeMapPoint target) {
        if (target == null) return null;
        try {
            return new InformationValue.RealValue(List.of(
                    Double.valueOf(target.x()), Double.valueOf(target.y()), Double.valueOf(target.z())));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static InformationValue.RealValue chartPresentation(InformationValue value) {
        if (value instanceof InformationValue.RealValue real) return real;
        if (value instanceof InformationValue.TextValue text) {
            try {
                return InformationValue.RealValue.parseText(text.value());
            } catch (IllegalArgumentException ignored) { }
        }
        return new InformationValue.RealValue(0.0);
    }

    /**
     * Applies one chart touch to a single component. Channels that need
     * confirmation store the result as a draft; others are applied at once.
     */
    private boolean applyChartValueTouch(ServerPlayer player, DirectEditTarget target, BridgeChannel targetChannel,
                                         BigTouchPending pending, BigBridgeScreenLayout.Hit hit,
                                         InformationValue.RealValue realValues, boolean adaptive, double normalizedU, double normalizedV) {
        // The component index must address an existing component of the current value; otherwise
        // the touch is ignored without creating a draft or writing.
        if (target == null || targetChannel == null || hit.componentIndex() < 0
                || hit.componentIndex() >= realValues.values().size()) return false;
        int componentIndex = hit.componentIndex();
        double minimum = target.chartMinimum(componentIndex);
        double maximum = target.chartMaximum(componentIndex);
        // Maps the normalized touch position onto the component's chart range, e.g. minimum 10,
        // maximum 30 and a hit at 0.25 gives 15 before normalization.
        double replacement = minimum + hit.normalizedValue() * (maximum - minimum);
        List<Double> components = new ArrayList<>(realValues.values());
        components.set(componentIndex, normalizeDirectReal(targetChannel, componentIndex, replacement));
        InformationValue.RealValue replacementValue = new InformationValue.RealValue(components);
        if (target.changeConfirmation()) {
            BigTouchPending next = pending != null ? pending : newBigTouchPending(player, target, adaptive, normalizedU, normalizedV);
            if (next == null) return false;
            // A confirmation draft lives for 200 game ticks from this touch; every further touch
            // restarts that window.
            BigTouchPending replacementDraft = next.withValue(replacementValue, gameTime() + 200L);
            updateBigTouchPending(replacementDraft, targetChannel, adaptive, normalizedU, normalizedV);
            return true;
        }
        // Without confirmation the write skips the information revision check (private overload
        // defaults), so a chart touch always targets the live revision from the target.
        return applyDirectEdit(player, target.channelId(), target.informationRevision(), BridgeValueKind.REAL,
                replacementValue.asText(), replacementValue.value(), false) == DirectEditResult.OK;
    }

    /**
     * A drag stays valid only for the player who started it and only until
     * its timeout expires.
     */
    private void beginBigTouchDrag(ServerPlayer player) {
        bigTouchDragging = true;
        bigTouchDraggingPlayer = player == null ? null : player.getUUID();
        // The drag expires 200 game ticks after it starts; bigTouchDraggingValid clears it once
        // gameTime passes that point.
        bigTouchDraggingUntil = gameTime() + 200L;
    }

    private boolean bigTouchDraggingValid(ServerPlayer player) {
        // Any failed check clears the drag state, so a stale or foreign drag cannot be resumed
        // later by the original player.
        if (!bigTouchDragging || player == null || bigTouchDraggingPlayer == null
                || !bigTouchDraggingPlayer.equals(player.getUUID())
                || gameTime() > bigTouchDraggingUntil) {
            clearBigTouchDrag();
            return false;
        }
        return true;
    }

    private void clearBigTouchDrag() {
        bigTouchDragging = false;
        bigTouchDraggingPlayer = null;
        bigTouchDraggingUntil = 0L;
    }

    /**
     * Forwards a drag sample on an adaptive screen to the channel's touch
     * handler, using the channel's region as the touch area.
     */
    public boolean handleAdaptiveScreenValueDrag(ServerPlayer player, UUID channelId, double u, double v) {
        BridgeBlockEntity controller = controllerBridge();
        if (controller == null) return false;
        // Only the controller bridge owns placements and drag state, so calls on other bridges are
        // forwarded there.
        if (controller != this) return controller.handleAdaptiveScreenValueDrag(player, channelId, u, v);
        BridgeScreenPlacement placement = screenPlacements.stream()
                .filter(candidate -> candidate.channelId().equals(channelId))
                .findFirst()
                .orElse(null);
        // u and v must be finite and inside 0..1; NaN would pass the range comparisons, hence the
        // explicit isFinite checks.
        if (!isAdaptiveBridge() || placement == null || !Double.isFinite(u) || !Double.isFinite(v)
                || u < 0D || v < 0D || u > 1D || v > 1D) {
            return false;
        }
        AdaptiveBridgeScreenLayout.Region region =
                AdaptiveBridgeScreenLayout.region(placement, adaptiveScreenWidth(), adaptiveScreenHeight());
        // The touch is given in region-local coordinates starting at 0,0, so the region size alone
        // defines the touch area.
        return handleScreenChannelTouch(player, channelId, 0D, 0D, region.width(), region.height(), true, u, v, true);
    }

    /**
     * Ends a value drag by the dragging player. A pending draft is committed
     * unless its channel needs confirmation; a drag by anyone else is dropped.
     */
    public boolean finishScreenValueDrag(ServerPlayer player) {
        BridgeBlockEntity controller = controllerBridge();
        if (controller == null) return false;
        if (controller != this) return controller.finishScreenValueDrag(player);
        if (!bigTouchDragging || player == null || bigTouchDraggingPlayer == null
                || !bigTouchDraggingPlayer.equals(player.getUUID())) {
            clearBigTouchDrag();
            return false;
        }
        // The drag is cleared before committing, so a failed commit does not leave a drag open.
        clearBigTouchDrag();
        BigTouchPending pending = currentBigTouchPending(gameTime());
        if (pending == null) {
            syncPublicVisual();
            return true;
        }
        BridgeChannel channel = state.find(pending.channelId()).orElse(null);
        // Confirmation channels keep their draft after the drag; it is only committed by an
        // explicit confirm.
        if (channel != null && channel.changeConfirmation()) {
            syncPublicVisual();
            return true;
        }
        return commitBigTouchPending(player, pending);
    }

    private boolean commitBigTouchPending(ServerPlayer player, BigTouchPending pending) {
        // Logistics and dialogue drafts take a separate path: the draft is dropped before sending
        // whatever the outcome, and only a text value is ever sent.
        if (pending != null && pending.logisticsDispatch()) {
            BridgeChannel selected = state.find(pending.channelId()).orElse(null);
            boolean valid = player != null && player.mayBuild()
                    && pending.playerId().equals(player.getUUID())
                    && selected != null
                    && selected.displayEnabled() && selected.interactionEnabled()
                    && selected.changeConfirmation() && pendingPresetMatches(selected, pending);
            bigTouchPending = null;
            boolean sent = false;
            if (valid && pending.value() instanceof InformationValue.TextValue text) {
                sent = BridgeChannel.isDialogueInteraction(selected.displayAppearance())
                        ? sendDialogueReply(player, selected, pending.presetIndex(), text.value())
                        : sendLogisticsRequest(player, selected, pending.presetIndex(), text.value());
            }
            // A successful send does not sync here; only a failed or rejected one restores the
            // public visual.
            if (!sent) syncPublicVisual();
            return sent;
        }
        // The draft is acceptable only while it still matches the live channel
        // configuration. Any writable type may withdraw its value; only values
        // accepted by the channel's authored type may be supplied.
        boolean valid = player != null
                && pending != null
                && pending.playerId().equals(player.getUUID())
                && player.mayBuild();
        // The live target is looked up only after ownership and build permission pass, so a
        // foreign player's draft never reaches channel lookup.
        DirectEditTarget live = valid ? directEditTarget(state.find(pending.channelId()).orElse(null)).orElse(null) : null;
        BridgeChannel channel = live == null ? null : state.find(pending.channelId()).orElse(null);
        valid = valid
                && live != null
                && channel != null
                && live.channelId().equals(pending.channelId())
                && channel.interactionEnabled()
                && channel.changeConfirmation()
                && (!channel.hasInformationValue() || channel.informationSubtype().configurable())
                && (pending.presetIndex() < 0 || pendingPresetMatches(channel, pending))
                && (!pending.valuePresent() || channel.acceptsInformationValue(pending.value()));
        if (valid && isEditableMapChannel(channel)) {
            // Editable map channels accept at most 16 favorite entries; more rejects the whole
            // draft.
            valid = pending.mapFavoriteEntries().size() <= 16;
        }
        // A draft with no value counts as a change only when the channel currently holds a value,
        // so withdrawing an empty value is a no-op.
        boolean informationChanged = valid && (pending.valuePresent()
                ? !channel.hasInformationValue() || !pending.value().equals(channel.informationValue())
                : channel.hasInformationValue());
        boolean configurationChanged = valid && isEditableMapChannel(channel)
                && (pending.mapZoom() != channel.mapZoom()
                || pending.mapRotation() != channel.mapRotation()
                || !pending.mapFavoriteEntries().equals(channel.mapFavoriteEntries()));
        // Only information changes must win the PLAYER write claim; pure map configuration changes
        // do not claim.
        if (!valid || (informationChanged
                && !claimInformationWrite(
                pending.channelId(), InformationWritePriority.PLAYER))) {
            bigTouchPending = null;
            syncPublicVisual();
            return false;
        }
        // Nothing differs from the live channel, so the draft is discarded but still counts as
        // success and the chosen preset is remembered.
        if (!informationChanged && !configurationChanged) {
            rememberAdaptiveTextItem(channel.id(), pending.presetIndex());
            bigTouchPending = null;
            syncPublicVisual();
            return true;
        }
        BridgeMapPoint confirmedMapTarget = informationChanged && isEditableMapChannel(channel)
                && pending.valuePresent()
                ? BridgeMapPoint.fromInformation(pending.value()).orElse(null)
                : null;
        // The viewport is captured before state.replace so fitMapAfterTouch can compare the view
        // before and after the new map target.
        BridgeMapPoint mapDeviceBeforeCommit = confirmedMapTarget == null
                ? null : mapDevicePoint();
        BridgeMapGeometry.Viewport mapViewBeforeCommit = confirmedMapTarget == null ? null
                : retainedMapViewport(
                channel.id(), mapDeviceBeforeCommit,
                channel.mapTarget().orElse(mapDeviceBeforeCommit),
                channel.mapZoom(), channel.mapRotation(), channel.mapWorldSpan(),
                mapCanvas(channel.id()));
        try {
            BridgeChannel next = informationChanged
                    ? pending.valuePresent()
                    ? channel.withInformationValue(pending.value())
                    : channel.withoutInformationValue()
                    : channel;
            if (isEditableMapChannel(channel)) {
                next = next.toBuilder()
                        .mapZoom(pending.mapZoom())
                        .mapRotation(pending.mapRotation())
                        .mapFavoriteEntries(pending.mapFavoriteEntries())
                        .build();
            }
                // Runs for every channel, not only map channels, before the replacement is stored.
                next = withInitializedMapSpan(next);
            if (state.replace(next) != BridgeState.MutationResult.OK) {
                bigTouchPending = null;
                syncPublicVisual();
                return false;
            }
            if (mapViewBeforeCommit != null) {
                fitMapAfterTouch(next, mapViewBeforeCommit, mapDeviceBeforeCommit, confirmedMapTarget);
            }
        } catch (IllegalArgumentException | IllegalStateException exception) {
            bigTouchPending = null;
            syncPublicVisual();
            return false;
        }
        if (informationChanged) noteScreenInformationWrite(channel.id());
        rememberAdaptiveTextItem(channel.id(), pending.presetIndex());
        bigTouchPending = null;
        changedAndSync();
        return true;
    }

    public Optional<DirectEditTarget> directEditTarget() {
        if (!state.screenEnabled()) return Optional.empty();
        BridgeChannel channel = state.selectedDisplayChannel().orElse(null);
        return directEditTarget(channel);
    }

    public Optional<DirectEditTarget> directEditTarget(UUID channelId) {
        if (channelId == null) return Optional.empty();
        return directEditTarget(state.find(channelId).orElse(null));
    }

    private Optional<DirectEditTarget> directEditTarget(BridgeChannel channel) {
        if (!state.screenEnabled() || channel == null || !channel.displayEnabled()) {
            return Optional.empty();
        }
        BridgeValueKind kind;
        String text = "";
        double real = 0.0D;
        boolean bool = false;
        InformationValue displayed = channel.hasInformationValue() ? channel.informationValue() : null;
        if (displayed == null) {
            kind = BridgeValueKind.NONE;
        } else {
            switch (displayed) {
                case InformationValue.TextValue value -> {
                    kind = BridgeValueKind.TEXT;
                    text = value.value();
                }
                case InformationValue.RealValue value -> {
                    kind = BridgeValueKind.REAL;
                    text = value.asText();
                    real = value.value();
                }
                case InformationValue.BooleanValue value -> {
                    kind = BridgeValueKind.BOOLEAN;
                    bool = value.value();
                }
                case InformationValue.CoordinateValue value -> {
                    kind = BridgeValueKind.COORDINATE;
                    text = value.dimension() + " " + value.x() + ", " + value.y()
                            + ", " + value.z();
                }
                case InformationValue.PlayerValue value -> {
                    kind = BridgeValueKind.PLAYER;
                    text = value.cachedName();
                }
            }
        }
        return Optional.of(new DirectEditTarget(channel.id(), channel.name(), kind, text, real, bool,
                channel.chartInteractionAppearance(), channel.changeConfirmation(), channel.integerAdjustment(),
                channel.mapBackgroundHidden(), channel.displaySensitivity(), channel.displayMinimum(),
                channel.displayMaximum(), channel.informationRevision(), channel.mapZoom(),
                channel.mapRotation(), channel.mapWorldSpan(), channel.mapFavorites(),
                channel.mapFavoriteEntries(),
                channel.chartComponents(), channel.mapSourceMask()));
    }

    private static BridgeValueKind directKind(BridgeChannel channel) {
        if (!channel.hasInformationValue()) return BridgeValueKind.NONE;
        return switch (channel.informationValue()) {
            case InformationValue.TextValue ignored -> BridgeValueKind.TEXT;
            case InformationValue.RealValue ignored -> BridgeValueKind.REAL;
            case InformationValue.BooleanValue ignored -> BridgeValueKind.BOOLEAN;
            case InformationValue.CoordinateValue ignored -> BridgeValueKind.COORDINATE;
            case InformationValue.PlayerValue ignored -> BridgeValueKind.PLAYER;
        };
    }

    private static BridgeValueKind directKind(InformationValue value) {
        if (value == null) return BridgeValueKind.NONE;
        return switch (value) {
            case InformationValue.TextValue ignored -> BridgeValueKind.TEXT;
            case InformationValue.RealValue ignored -> BridgeValueKind.REAL;
            case InformationValue.BooleanValue ignored -> BridgeValueKind.BOOLEAN;
            case InformationValue.CoordinateValue ignored -> BridgeValueKind.COORDINATE;
            case InformationValue.PlayerValue ignored -> BridgeValueKind.PLAYER;
        };
    }

    /**
     * Revalidates a client-authored direct value against the current channel.
     * The information revision guards against writing over a newer value.
     */
    public DirectEditResult applyDirectEdit(ServerPlayer player, UUID channelId,
                                            long expectedInformationRevision,
                                            BridgeValueKind expectedKind,
                                            String text, double real, boolean bool) {
        return applyDirectEdit(player, channelId, expectedInformationRevision, expectedKind, text, real, bool, true, true);
    }

    private DirectEditResult applyDirectEdit(ServerPlayer player, UUID channelId,
                                            long expectedInformationRevision,
                                            BridgeValueKind expectedKind,
                                            String text, double real, boolean bool,
                                            boolean syncAfterMutation,
                                            boolean requireInformationRevision) {
        // Permission is checked first so an unauthorised player learns nothing about the channel
        // or its revision.
        if (player == null || !player.mayBuild()) return DirectEditResult.NO_PERMISSION;
        DirectEditTarget liveTarget = directEditTarget(channelId).orElse(null);
        if (liveTarget == null || !liveTarget.channelId().equals(channelId)) {
            return DirectEditResult.INVALID_TARGET;
        }
        BridgeChannel channel = state.find(channelId).orElse(null);
        // A missing channel after a live target was found is reported as a revision conflict,
        // since the channel changed between lookups.
        if (channel == null || (requireInformationRevision
                && channel.informationRevision() != expectedInformationRevision)) {
            return DirectEditResult.REVISION_CONFLICT;
        }
        if (BridgeChannel.isStockInteraction(channel.displayAppearance())) return DirectEditResult.READ_ONLY;
        // Values of subtypes that are not configurable cannot be edited directly.
        if (channel.hasInformationValue()
                && !channel.informationSubtype().configurable()) {
            return DirectEditResult.READ_ONLY;
        }
        // These kinds are never created by a direct edit; FREQUENCY, COORDINATE and PLAYER edits
        // are always refused as read-only.
        if (expectedKind == BridgeValueKind.FREQUENCY
                || expectedKind == BridgeValueKind.COORDINATE
                || expectedKind == BridgeValueKind.PLAYER) {
            return DirectEditResult.READ_ONLY;
        }
        InformationValue value;
        try {
            value = switch (expectedKind) {
                case NONE -> null;
                case TEXT -> new InformationValue.TextValue(text == null ? "" : text);
                // Non-blank text wins over the numeric argument for REAL, which lets
                // multi-component values arrive as text.
                case REAL -> text != null && !text.isBlank()
                        ? InformationValue.RealValue.parseText(text)
                        : new InformationValue.RealValue(real);
                case BOOLEAN -> new InformationValue.BooleanValue(bool);
                default -> null;
            };
        } catch (IllegalArgumentException exception) {
            return DirectEditResult.INVALID_VALUE;
        }
        if (value != null && !channel.acceptsInformationValue(value)) {
            return DirectEditResult.INVALID_VALUE;
        }
        // Writing the value already stored returns OK without claiming, bumping the revision or
        // syncing.
        if ((value == null && !channel.hasInformationValue())
                || (value != null && channel.hasInformationValue()
                && value.equals(channel.informationValue()))) {
            return DirectEditResult.OK;
        }
        // A lost PLAYER claim is reported as a conflict so the client re-reads the value.
        if (!claimInformationWrite(channel.id(), InformationWritePriority.PLAYER)) {
            return DirectEditResult.REVISION_CONFLICT;
        }
        BridgeChannel mutated = value == null ? channel.withoutInformationValue() : channel.withInformationValue(value);
        // A rejected replace is reported as an invalid target and leaves
        // noteScreenInformationWrite and sync untouched.
        if (state.replace(withInitializedMapSpan(mutated)) != BridgeState.MutationResult.OK) {
            return DirectEditResult.INVALID_TARGET;
        }
        noteScreenInformationWrite(channel.id());
        if (syncAfterMutation) {
            changedAndSync();
        }
        return DirectEditResult.OK;
    }

    public DirectEditResult applyDirectEditAndPowerOff(ServerPlayer player, UUID channelId,
                                                       long expectedInformationRevision,
                                                       BridgeValueKind expectedKind,
                                                       String text, double real, boolean bool) {
        return applyDirectEditAndPowerOff(player, channelId, expectedInformationRevision, expectedKind, text, real, bool, true);
    }

    /**
     * Applies the supplied value without syncing, then turns the screen off
     * and syncs once for both changes.
     */
    private DirectEditResult applyDirectEditAndPowerOff(ServerPlayer player, UUID channelId,
                                                       long expectedInformationRevision,
                                                       BridgeValueKind expectedKind,
                                                       String text, double real, boolean bool,
                                                       boolean requireInformationRevision) {
        if (player == null || !player.mayBuild()) return DirectEditResult.NO_PERMISSION;
        // A null channel id is treated as the all-zero id, which only powers off when no target is
        // shown, kind is NONE and revision is 0.
        UUID safeChannelId = channelId == null ? new UUID(0L, 0L) : channelId;
        if (safeChannelId.equals(new UUID(0L, 0L))) {
            if (directEditTarget().isPresent()
                    || expectedKind != BridgeValueKind.NONE
                    || expectedInformationRevision != 0L) {
                return DirectEditResult.INVALID_TARGET;
            }
        } else {
            // Validate the inseparable value-and-power package before its first
            // mutation. A stale or forged packet therefore leaves the display on.
            DirectEditTarget liveTarget = directEditTarget(safeChannelId).orElse(null);
            if (liveTarget == null || !liveTarget.channelId().equals(safeChannelId)) {
                return DirectEditResult.INVALID_TARGET;
            }
            if (requireInformationRevision
                    && liveTarget.informationRevision() != expectedInformationRevision) {
                return DirectEditResult.REVISION_CONFLICT;
            }
            // Editable kinds are written first; other kinds must only match the live kind.
            if (expectedKind == BridgeValueKind.NONE || expectedKind == BridgeValueKind.TEXT
                    || expectedKind == BridgeValueKind.REAL || expectedKind == BridgeValueKind.BOOLEAN) {
                // Sync is suppressed here so the value and power-off reach clients in the single
                // sync below.
                DirectEditResult save = applyDirectEdit(player, safeChannelId,
                        expectedInformationRevision, expectedKind, text, real, bool, false,
                        requireInformationRevision);
                if (save != DirectEditResult.OK) {
                    return save;
                }
            } else if (liveTarget.kind() != expectedKind) {
                return DirectEditResult.INVALID_TARGET;
            }
        }
        // Power-off happens only after every check passed, so a rejected edit leaves the screen
        // on.
        state.setScreenEnabled(false);
        changedAndSync();
        return DirectEditResult.OK;
    }

    private static double normalizeDirectReal(BridgeChannel channel, int componentIndex, double value) {
        // NaN and infinities are returned unrounded because BigDecimal.valueOf rejects them; the
        // RealValue constructor or acceptsInformationValue decides their fate.
        if (!Double.isFinite(value)) return value;
        // Round down to whole numbers or to three decimals.
        double adjusted = BigDecimal.valueOf(value)
                .setScale(channel.integerAdjustment() ? 0 : 3, RoundingMode.DOWN)
                .doubleValue();
        // Turns -0.0 into 0.0.
        if (adjusted == 0D) adjusted = 0D;
        // Clamp only for chart appearances that have a valid component range.
        double minimum = channel.chartMinimum(componentIndex);
        double maximum = channel.chartMaximum(componentIndex);
        if (BridgeChannel.isRealChartAppearance(channel.displayAppearance())
                && BridgeChannel.validChartRange(minimum, maximum)) {
            return Math.max(minimum, Math.min(maximum, adjusted));
        }
        return adjusted;
    }

    private static InformationValue.RealValue normalizeDirectReals(
            BridgeChannel channel, InformationValue.RealValue value) {
        // Unchanged components keep the existing value as it is; changed
        // components pass through the channel's normalization rules.
        List<Double> previous = channel.informationValue() instanceof InformationValue.RealValue current
                ? current.values() : List.of();
        List<Double> normalized = new ArrayList<>(value.values().size());
        for (int index = 0; index < value.values().size(); index++) {
            double candidate = value.values().get(index);
            // Double.compare is used so NaN matches a previous NaN and -0.0 differs from 0.0; a
            // component the player did not touch is kept bit for bit instead of being truncated or
            // clamped again.
            if (index < previous.size() && Double.compare(candidate, previous.get(index)) == 0) {
                normalized.add(previous.get(index));
            } else {
                normalized.add(normalizeDirectReal(channel, index, candidate));
            }
        }
        return new InformationValue.RealValue(normalized);
    }

    public DirectEditResult applyMapTarget(ServerPlayer player, UUID channelId,
                                           long expectedInformationRevision, BridgeMapPoint target) {
        return applyMapTarget(player, channelId, expectedInformationRevision, target, true);
    }

    private boolean handleScreenChannelTouch(ServerPlayer player, UUID channelId,
                                             double localX, double localY,
                                             double mapWidth, double mapHeight,
                                             boolean adaptiveNormalized, double normalizedU, double normalizedV,
                                             boolean continuousDrag) {
        if (player == null || screenInteractionLocked) return false;
        boolean normalizedPortraitTouch = adaptiveNormalized;
        if (!normalizedPortraitTouch && !BigBridgeScreenLayout.containsScreen(localX, localY)) return false;
        if (continuousDrag) {
            if (!bigTouchDraggingValid(player)) return false;
        } else if (bigTouchDragging) {
            bigTouchDraggingValid(player);
        }

        BigTouchPending pending = currentBigTouchPending(gameTime());
        // When a live draft exists it pins the target channel, so touches aimed at another channel
        // cannot retarget the edit; with no channel id the currently selected display is used.
        java.util.Optional<DirectEditTarget> targetOptional = pending == null
            ? (channelId == null ? directEditTarget() : directEditTarget(state.find(channelId).orElse(null)))
            : directEditTarget(state.find(pending.channelId()).orElse(null));
        DirectEditTarget target = targetOptional.orElse(null);
        // An expired or invalidated draft leaves the field set but yields null here; it is dropped
        // once and the public visual resynced so viewers stop showing the draft.
        if (bigTouchPending != null && pending == null) {
            bigTouchPending = null;
            clearBigTouchDrag();
            syncPublicVisual();
        }
        // While another player's draft is live the touch is consumed (true) without effect, so one
        // player cannot confirm, cancel or alter someone else's change.
        if (pending != null && !pending.playerId().equals(player.getUUID())) return true;
        // A touch on a different channel than the draft's is swallowed for the same reason.
        if (pending != null && channelId != null && !pending.channelId().equals(channelId)) return true;
        // A player who can no longer build loses the draft instead of being able to commit it.
        if (pending != null && !player.mayBuild()) {
            bigTouchPending = null;
            syncPublicVisual();
            return true;
        }
        BridgeChannel targetChannel = target == null ? null : state.find(target.channelId()).orElse(null);
        // Channels with interaction disabled absorb the touch and discard any draft, so nothing
        // behind the screen reacts to it.
        if (targetChannel != null && !targetChannel.interactionEnabled()) {
            if (bigTouchPending != null) {
                bigTouchPending = null;
                syncPublicVisual();
            }
            return true;
        }

        // The draft's value takes precedence over the stored one, so hit testing and rendering
        // follow what the player is editing, not the committed state.
        InformationValue value = pending != null
            ? (pending.valuePresent() ? pending.value() : null)
            : targetChannel == null || !targetChannel.hasInformationValue()
                ? null
                : targetChannel.informationValue();
        String kind = directKind(value).name().toLowerCase(Locale.ROOT);
        String appearance = target == null ? "default" : target.appearance();
        InformationValue.RealValue chartValue = chartPresentation(value);
        // Switches count their toggle components rather than their chart values.
        int chartDimension = target != null && "switch".equals(target.appearance())
            ? BridgeSwitchValue.componentCount(value) : chartValue.values().size();
        int textPresetCount = targetChannel == null ? 0 : adaptiveTextItems(targetChannel).size();
        // The hit layout must match what the client drew: the aspect ratio (guarded against a zero
        // height by 1e-06), the shorter side, source mask and name/idle flags all change where
        // controls sit.
        BigBridgeScreenLayout.Hit hit = adaptiveNormalized
            ? BigBridgeScreenLayout.hitAdaptive(normalizedU, normalizedV, kind,
            appearance, chartDimension, pending != null && !bigTouchDragging,
            pending == null ? normalizedU : pending.touchU(),
            pending == null ? normalizedV : pending.touchV(),
            mapWidth / Math.max(1e-06, mapHeight),
            textPresetCount, Math.min(mapWidth, mapHeight),
            targetChannel == null ? 0 : targetChannel.mapSourceMask(),
            targetChannel == null || targetChannel.showName(),
            targetChannel == null || targetChannel.showIdle())
            : BigBridgeScreenLayout.hit(localX, localY, kind,
            appearance, chartDimension, pending != null && !bigTouchDragging,
            textPresetCount, targetChannel == null ? 0 : targetChannel.mapSourceMask());
        // A continuous drag may only keep adjusting a chart value; drags that wander onto any
        // other control are consumed without acting.
        if (continuousDrag && hit.action() != BigBridgeScreenLayout.Action.REAL_VALUE) return true;
        // Non-real values are always readable; real values are readable only when their width can
        // be rendered for the appearance.
        boolean chartReadable = !(value instanceof InformationValue.RealValue chart)
            || BridgeScreenValuePolicy.isRenderableRealWidth(chart.values().size(), appearance);
        // This check comes after the draft bookkeeping above, so a disabled screen still clears
        // stale drafts but then ignores the touch.
        if (!state.screenEnabled()) return false;
        // When the chart cannot be drawn, value and map controls are not shown, so hits on their
        // regions are rejected rather than acted on blindly.
        if (!chartReadable) switch (hit.action()) {
            case BOOLEAN_SWITCH, REAL_VALUE, MAP_ZOOM_OUT, MAP_ZOOM_IN, MAP_FAVORITE,
                 MAP_ROTATE, MAP_REFRESH, MAP_REDIRECT, MAP_TARGET -> {
                return false;
            }
            default -> {}
        }
        return switch (hit.action()) {
            case DIALOGUE_CLEAR -> clearDialogue(player, targetChannel);
            case PREVIOUS -> {
                if (BridgeChannel.isLogisticsInteraction(targetChannel == null ? "" : targetChannel.displayAppearance())) {
                    yield cycleLogisticsGroup(player, targetChannel, -1, pending);
                }
                // Adaptive screens cycle text items of the touched channel; on those the arrows
                // never change the selected display.
                if (adaptiveNormalized && channelId != null) yield cycleAdaptiveTextItem(player, channelId, -1, normalizedU, normalizedV, pending);
                // A live draft blocks switching displays, keeping the draft's channel on screen
                // until it is confirmed or cancelled.
                if (pending != null) yield true;
                if (channelId != null) yield false;
                selectPreviousDisplay();
                yield true;
            }
            case NEXT -> {
                if (BridgeChannel.isLogisticsInteraction(targetChannel == null ? "" : targetChannel.displayAppearance())) {
                    yield cycleLogisticsGroup(player, targetChannel, 1, pending);
                }
                if (adaptiveNormalized && channelId != null) yield cycleAdaptiveTextItem(player, channelId, 1, normalizedU, normalizedV, pending);
                if (pending != null) yield true;
                if (channelId != null) yield false;
                selectNextDisplay();
                yield true;
            }
            case CANCEL_CHANGE -> {
                if (pending == null) yield false;
                bigTouchPending = null;
                clearBigTouchDrag();
                // Cancelling restores the committed view, so any map fit deferred while the draft
                // was shown is applied now.
                applyDeferredMapReceptionFit();
                syncPublicVisual();
                yield true;
            }
            case CONFIRM_CHANGE -> {
                if (pending == null) yield false;
                // The drag is cleared before committing so a failed commit cannot leave a drag
                // window open.
                clearBigTouchDrag();
                yield commitBigTouchPending(player, pending);
            }
            case BOOLEAN_SWITCH -> {
                if (target == null) yield false;
                InformationValue switchedValue;
                // A malformed switch value or an out-of-range component fails the touch instead of
                // throwing out of the handler.
                try {
                    switchedValue = BridgeSwitchValue.toggle(value, hit.componentIndex());
                } catch (IllegalArgumentException malformed) {
                    yield false;
                }
                // With confirmation enabled the toggle only updates the draft, extending its
                // lifetime to 200 ticks from now; the channel itself is untouched until
                // confirmation.
                if (target.changeConfirmation()) {
                    BigTouchPending next = pending == null
                        ? newBigTouchPending(player, target, adaptiveNormalized, normalizedU, normalizedV) : pending;
                    if (next == null) yield false;
                    BigTouchPending switched = next.withValue(switchedValue, gameTime() + 200L);
                    updateBigTouchPending(switched, targetChannel, adaptiveNormalized, normalizedU, normalizedV);
                    yield true;
                }
                // Without confirmation the edit is applied at once against the target's
                // information revision, so a concurrent change produces a conflict instead of
                // being overwritten.
                yield applyDirectEdit(player, target.channelId(), target.informationRevision(), directKind(switchedValue),
                    switchedValue instanceof InformationValue.TextValue text ? text.value()
                        : switchedValue instanceof InformationValue.RealValue real ? real.asText() : "",
                    switchedValue instanceof InformationValue.RealValue real ? real.value() : 0.0D,
                    switchedValue instanceof InformationValue.BooleanValue bool && bool.value()) == DirectEditResult.OK;
            }
            case LOGISTICS_SEND -> requestLogisticsSend(player, targetChannel, pending,
                adaptiveNormalized, normalizedU, normalizedV);
            case REAL_VALUE -> {
                if (!applyChartValueTouch(player, target, targetChannel, pending, hit, chartValue,
                    adaptiveNormalized, normalizedU, normalizedV)) yield false;
                // Each drag step extends the drag window by 200 ticks; the first touch starts it.
                if (continuousDrag) bigTouchDraggingUntil = gameTime() + 200L;
                else beginBigTouchDrag(player);
                yield true;
            }
            case TEXT_OPTION -> targetChannel != null && (BridgeChannel.isDialogueInteraction(targetChannel.displayAppearance())
                ? requestDialogueReply(player, targetChannel, hit.componentIndex(),
                adaptiveNormalized, normalizedU, normalizedV, pending)
                : selectAdaptiveTextItem(player, targetChannel.id(), hit.componentIndex(),
                adaptiveNormalized, normalizedU, normalizedV, pending));
            case MAP_ZOOM_IN, MAP_ZOOM_OUT -> {
                if (target == null) yield false;
                // Zoom, rotation and redirect are locked while a draft is open; the touch is
                // consumed without effect.
                if (pending != null) yield true;
                int current = target.mapZoom();
                int delta = hit.action() == BigBridgeScreenLayout.Action.MAP_ZOOM_OUT ? 1 : -1;
                // Zoom out raises the level. The range is -4 to 10, and hitting a bound counts as
                // success without an edit.
                int zoom = net.minecraft.util.Mth.clamp(current + delta, -4, 10);
                yield zoom == current || setMapZoom(player, target.channelId(), revision(), zoom) == DirectEditResult.OK;
            }
            case MAP_FAVORITE -> {
                // Unlike the other map controls, favouriting while a draft exists returns false.
                if (target == null || pending != null) yield false;
                BridgeMapPoint targetPoint = state.find(target.channelId())
                    .flatMap(BridgeChannel::mapTarget).orElse(null);
                yield targetPoint != null && toggleMapFavorite(player, target.channelId(),
                    revision(), targetPoint) == DirectEditResult.OK;
            }
            case MAP_ROTATE -> {
                if (target == null) yield false;
                if (pending != null) yield true;
                int current = target.mapRotation();
                int rotation = BridgeChannel.clampMapRotation(current + 1);
                yield setMapRotation(player, target.channelId(), revision(), rotation) == DirectEditResult.OK;
            }
            case MAP_REFRESH -> {
                PacketDistributor.sendToPlayer(player, new BridgeMapRefreshPayload(worldPosition,
                    targetChannel == null ? 4194311 : targetChannel.mapSourceMask()));
                yield true;
            }
            case MAP_REDIRECT -> {
                if (target == null) yield false;
                if (pending != null) yield true;
                yield redirectMap(player, target.channelId(), revision()) == DirectEditResult.OK;
            }
            case MAP_TARGET -> {
                BridgeChannel live;
                if (target == null || targetChannel == null) yield false;
                if (!player.mayBuild()) yield false;
                // The current target comes from the draft when one exists, so repeated taps refine
                // the draft's point and not the committed one.
                BridgeMapPoint current = pending == null ? state.find(target.channelId())
                    .flatMap(BridgeChannel::mapTarget).orElse(null)
                    : pending.valuePresent() ? BridgeMapPoint.fromInformation(pending.value()).orElse(null) : null;
                BridgeMapPoint source = mapDevicePoint();
                BridgeMapPoint centre = current == null ? source : current;
                BridgeMapGeometry.Viewport viewport = retainedMapViewport(target.channelId(), source, centre,
                    pending == null ? target.mapZoom() : pending.mapZoom(),
                    pending == null ? target.mapRotation() : pending.mapRotation(),
                    pending == null ? target.mapWorldSpan() : pending.mapWorldSpan(),
                    new BridgeMapGeometry.ScreenRect(
                        0D, 0D, mapWidth, mapHeight));
                // retainMapCenter reports whether the camera was set up for the first time; that
                // decides below whether viewers need a visual resync.
                boolean cameraInitialized = retainMapCenter(target.channelId(), viewport);
                // A channel without a positive world span gets one sized to keep both the device
                // and the centre in view, so later taps map to stable world coordinates.
                if (targetChannel.mapWorldSpan() <= 0D) {
                    state.replace(targetChannel.toBuilder()
                        .mapWorldSpan(BridgeMapGeometry.requiredWorldSpan(
                            source, centre, viewport.rotationRadians(), viewport.screen())).build());
                    setChanged();
                }
                // Hit coordinates are clamped to 0..1, so a tap on the edge never maps outside the
                // map rectangle.
                double mapX = net.minecraft.util.Mth.clamp(hit.mapU(), 0D, 1D) * mapWidth;
                double mapY = net.minecraft.util.Mth.clamp(hit.mapV(), 0D, 1D) * mapHeight;
                List<BridgeMapFavorite> favoriteEntries = pending == null
                    ? target.mapFavoriteEntries() : pending.mapFavoriteEntries();
                // The snap candidates are favourites, points in the value, the device itself and
                // the current target; two slots are reserved for the last two.
                List<BridgeMapPoint> snapTargets = new ArrayList<>(favoriteEntries.size() + 2);
                for (BridgeMapFavorite favorite : favoriteEntries) {
                    snapTargets.add(favorite.point());
                }
                for (BridgeMapData.NamedPoint point : BridgeMapData.fromInformation(value).allPoints()) {
                    snapTargets.add(point.point());
                }
                snapTargets.add(source);
                if (current != null) snapTargets.add(current);
            // A tap near a drawn marker or entity snaps to it; otherwise it targets the ground under the tap.
            double mapScale = Math.min(mapWidth, mapHeight)
                / Math.min(BigBridgeScreenLayout.MAP_COORD_WIDTH, BigBridgeScreenLayout.MAP_COORD_HEIGHT);
            BridgeMapPoint point = MapEntityMarkers.snap(viewport, mapX, mapY,
                    BigBridgeScreenLayout.mapFavoriteTouchRadius() * mapScale, snapTargets,
                    MapEntityPackets.bridgeContacts(player, worldPosition, target.channelId()),
                    mapEntityDisplayMask(target.channelId()))
                .orElseGet(() -> {
                    BridgeMapGeometry.WorldXZ world = viewport.screenToWorld(mapX, mapY);
                    // Ground targets are floored to whole blocks and clamped to ±30,000,000 on
                    // each axis, the world border limit. The height falls back to the current
                    // target's y, or else the device's y.
                    double x = net.minecraft.util.Mth.clamp(Math.floor(world.x()), -30_000_000D, 30_000_000D);
                    double z = net.minecraft.util.Mth.clamp(Math.floor(world.z()), -30_000_000D, 30_000_000D);
                    return BridgeMapHeightResolver.resolve(level, x, z, current == null ? source.y() : current.y());
                });
                if (target.changeConfirmation()) {
                    BigTouchPending next = pending == null
                        ? newBigTouchPending(player, target, adaptiveNormalized, normalizedU, normalizedV) : pending;
                    if (next == null) yield false;
                    InformationValue nextValue = mapValueWithTarget(point);
                    if (nextValue == null) yield false;
                    // Real values are normalised to the channel's rules before they enter the
                    // draft, so confirming cannot store an out-of-range value.
                    if (nextValue instanceof InformationValue.RealValue real) {
                        nextValue = normalizeDirectReals(targetChannel, real);
                    }
                    BigTouchPending replacement = next.withValue(nextValue, gameTime() + 200L);
                    live = state.find(target.channelId()).orElse(targetChannel);
                    // The draft copies the live world span, since the span may have just been
                    // initialised above.
                    replacement = replacement.withMapWorldSpan(live.mapWorldSpan(), gameTime() + 200L);
                    updateBigTouchPending(replacement, live, adaptiveNormalized, normalizedU, normalizedV);
                    if (cameraInitialized) syncPublicVisual();
                    yield true;
                }
                DirectEditResult result = applyMapTarget(player, target.channelId(),
                    target.informationRevision(), point, false);
                if (result == DirectEditResult.OK) {
                    live = state.find(target.channelId()).orElse(targetChannel);
                    // If the channel does not report the applied target, the tapped point is used
                    // to fit the map.
                    BridgeMapPoint selected = live.mapTarget().orElse(point);
                    fitMapAfterTouch(live, viewport, source, selected);
                    changedAndSync();
                }
                yield result == DirectEditResult.OK;
            }
            case MAP_SHOW_ENTITIES -> toggleMapDisplayOption(player, targetChannel,
                131072);
            case MAP_SHOW_HOSTILES -> toggleMapDisplayOption(player, targetChannel,
                262144);
            case NONE -> false;
        };
    }

    /**
     * The default touch point is the screen centre.
     */
    private BigTouchPending newBigTouchPending(ServerPlayer player, DirectEditTarget target) {
        return newBigTouchPending(player, target, false, 0.5D, 0.5D);
    }

    private BigTouchPending newBigTouchPending(ServerPlayer player, DirectEditTarget target,
                                               boolean adaptiveTouch, double touchU, double touchV) {
        // Drafts are only created for confirmed, editable, interactive channels by players who may
        // build; any failure gives null, which callers treat as a rejected touch.
        if (player == null || target == null || !target.changeConfirmation() || !player.mayBuild()) return null;
        BridgeChannel targetChannel = state.find(target.channelId()).orElse(null);
        if (targetChannel == null || !targetChannel.interactionEnabled()) return null;
        // Read-only subtypes cannot be drafted; channels without any value can be.
        if (targetChannel.hasInformationValue()
            && !targetChannel.informationSubtype().configurable()) return null;
        boolean valuePresent = targetChannel.hasInformationValue();
        InformationValue value = valuePresent ? targetChannel.informationValue() : null;
        // The draft records both the state revision and the information revision so a commit can
        // detect changes made meanwhile. A preset index of -1 means no preset.
        return new BigTouchPending(player.getUUID(), target.channelId(), revision(),
            target.informationRevision(), directKind(value), valuePresent, value,
            target.mapZoom(), target.mapRotation(), target.mapWorldSpan(), target.mapFavoriteEntries(),
            gameTime() + 200L,
            adaptiveTouch ? net.minecraft.util.Mth.clamp(touchU, 0D, 1D) : 0.5D,
            adaptiveTouch ? net.minecraft.util.Mth.clamp(touchV, 0D, 1D) : 0.5D, -1);
    }

    /**
     * A pending draft that has returned to the committed value removes itself.
     */
    private void updateBigTouchPending(BigTouchPending candidate, BridgeChannel target,
                                       boolean adaptiveTouch, double touchU, double touchV) {
        // A null candidate or channel also clears the draft.
        if (candidate == null || target == null || !bigTouchPendingDiffers(candidate, target)) {
            if (bigTouchPending != null) {
                bigTouchPending = null;
                syncPublicVisual();
            }
            return;
        }
        // Identical edits keep the existing draft, its expiry and touch point, and avoid a
        // needless sync.
        if (bigTouchPending != null && bigTouchPending.sameEdits(candidate)) return;
        bigTouchPending = candidate.withTouch(adaptiveTouch ? touchU : 0.5D,
            adaptiveTouch ? touchV : 0.5D, gameTime() + 200L);
        syncPublicVisual();
    }

    private static boolean bigTouchPendingDiffers(BigTouchPending pending, BridgeChannel channel) {
        // A logistics dispatch is always an action to confirm, even though it does not change the
        // stored value.
        if (pending.logisticsDispatch()) return true;
        boolean changedValue = pending.valuePresent()
            ? (!channel.hasInformationValue() || !pending.value().equals(channel.informationValue()))
            : channel.hasInformationValue();
        // Map fields only count on editable map channels; elsewhere they cannot make a draft
        // differ.
        boolean changedMap = isEditableMapChannel(channel) && (
            pending.mapZoom() != channel.mapZoom()
                || pending.mapRotation() != channel.mapRotation()
                || Double.compare(pending.mapWorldSpan(), channel.mapWorldSpan()) != 0
                || !pending.mapFavoriteEntries().equals(channel.mapFavoriteEntries()));
        return changedValue || changedMap;
    }

    private BigTouchPending currentBigTouchPending(long now) {
        BigTouchPending current = bigTouchPending;
        // A draft dies at its expiry tick or when the screen is off; the field is left as is and
        // callers clear it.
        if (current == null || now >= current.expiresAt() || !state.screenEnabled()) return null;
        BridgeChannel channel = state.find(current.channelId()).orElse(null);
        // A draft is dropped if its channel was removed, hidden, made non-interactive or
        // read-only, switched to stock or had confirmation turned off.
        if (channel == null || !channel.displayEnabled() || !channel.interactionEnabled()
            || !channel.changeConfirmation() || BridgeChannel.isStockInteraction(channel.displayAppearance())
            || channel.hasInformationValue() && !channel.informationSubtype().configurable()) return null;
        if (!bigTouchPendingDiffers(current, channel)) {
            bigTouchPending = null;
            syncPublicVisual();
            return null;
        }
        // A channel no longer in the display order hides the draft without clearing it.
        if (!state.displayOrder().contains(channel.id())) return null;
        // A preset draft stays valid only while its preset list still has the same entry at that
        // index.
        if (current.presetIndex() >= 0 && !pendingPresetMatches(channel, current)) return null;
        return current;
    }

    private boolean pendingPresetMatches(BridgeChannel channel, BigTouchPending pending) {
        List<String> items = adaptiveTextItems(channel);
        // A shrunken preset list invalidates the draft rather than indexing past its end.
        if (pending.presetIndex() >= items.size()) return false;
        try {
            if (pending.logisticsDispatch()) {
                if (!(pending.value() instanceof InformationValue.TextValue text)) return false;
                if (BridgeChannel.isDialogueInteraction(channel.displayAppearance())) {
                    // Dialogue replies are compared on their message text only, since the stored
                    // content wraps the message.
                    return PagerMessage.parseContent(text.value()).message()
                        .equals(items.get(pending.presetIndex()));
                }
                return BridgeChannel.isLogisticsInteraction(channel.displayAppearance()) && text.value()
                    .equals(BridgeLogisticsPresets.statement(items.get(pending.presetIndex())));
            }
            UnifiedChannelValueInput.Parsed parsed = UnifiedChannelValueInput.parse(items.get(pending.presetIndex()));
            return parsed.present() == pending.valuePresent()
                && Objects.equals(parsed.value(), pending.value());
        } catch (IllegalArgumentException corruptSnapshot) {
            return false;
        }
    }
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

    private record BigTouchPending(
        UUID playerId,
        UUID channelId,
        long configurationRevision,
        long informationRevision,
        BridgeValueKind kind,
        boolean valuePresent,
        InformationValue value,
        int mapZoom,
        int mapRotation,
        double mapWorldSpan,
        List<BridgeMapFavorite> mapFavoriteEntries,
        long expiresAt,
        double touchU,
        double touchV,
        int presetIndex,
        boolean logisticsDispatch
    ) {
        BigTouchPending {
            // A present draft needs a value; an absent one is normalised to a null value and kind
            // NONE, so equality checks see one form.
            if (valuePresent && value == null) {
                throw new IllegalArgumentException("Present big-screen draft needs a value");
            }
            if (!valuePresent) {
                value = null;
                kind = BridgeValueKind.NONE;
            }
            mapRotation = BridgeChannel.clampMapRotation(mapRotation);
            mapWorldSpan = BridgeChannel.clampMapWorldSpan(mapWorldSpan);
            // The favorites list is copied so later changes to the caller's list cannot alter the
            // draft; null becomes an empty list.
            mapFavoriteEntries = List.copyOf(mapFavoriteEntries == null ? List.of() : mapFavoriteEntries);
            // Touch coordinates are kept in 0..1, and NaN or infinite input falls back to the
            // centre 0.5, e.g. 1.7 becomes 1.0.
            touchU = Mth.clamp(Double.isFinite(touchU) ? touchU : 0.5D, 0.0D, 1.0D);
            touchV = Mth.clamp(Double.isFinite(touchV) ? touchV : 0.5D, 0.0D, 1.0D);
        }

        BigTouchPending(UUID playerId, UUID channelId, long configurationRevision,
                        long informationRevision, BridgeValueKind kind, boolean valuePresent,
                        InformationValue value, int mapZoom, int mapRotation, double mapWorldSpan,
                        List<BridgeMapFavorite> mapFavoriteEntries, long expiresAt,
                        double touchU, double touchV, int presetIndex) {
            this(playerId, channelId, configurationRevision, informationRevision, kind, valuePresent,
                value, mapZoom, mapRotation, mapWorldSpan, mapFavoriteEntries, expiresAt, touchU, touchV,
                presetIndex, false);
        }

        BigTouchPending withValue(InformationValue replacement, long expiry) {
            return new BigTouchPending(playerId, channelId, configurationRevision, informationRevision,
                directKind(replacement), true, replacement, mapZoom, mapRotation, mapWorldSpan,
                mapFavoriteEntries, expiry, touchU, touchV, presetIndex);
        }

        BigTouchPending withPreset(UnifiedChannelValueInput.Parsed replacement, int index,
                                   long expiry) {
            return new BigTouchPending(playerId, channelId, configurationRevision, informationRevision,
                directKind(replacement.value()), replacement.present(), replacement.value(),
                mapZoom, mapRotation, mapWorldSpan, mapFavoriteEntries, expiry, touchU, touchV, index);
        }

        BigTouchPending withLogisticsDispatch(InformationValue.TextValue text, int index,
                                              long expiry) {
            return withExplicitDispatch(text, index, expiry);
        }

        BigTouchPending withExplicitDispatch(InformationValue.TextValue text, int index,
                                             long expiry) {
            return new BigTouchPending(playerId, channelId, configurationRevision, informationRevision,
                BridgeValueKind.TEXT, true, text, mapZoom, mapRotation, mapWorldSpan, mapFavoriteEntries,
                expiry, touchU, touchV, index, true);
        }

        BigTouchPending withMapZoom(int replacement, long expiry) {
            return new BigTouchPending(playerId, channelId, configurationRevision, informationRevision,
                kind, valuePresent, value, replacement, mapRotation, mapWorldSpan, mapFavoriteEntries,
                expiry, touchU, touchV, presetIndex);
        }

        BigTouchPending withMapRotation(int replacement, long expiry) {
            return new BigTouchPending(playerId, channelId, configurationRevision, informationRevision,
                kind, valuePresent, value, mapZoom, replacement, mapWorldSpan, mapFavoriteEntries,
                expiry, touchU, touchV, presetIndex);
        }

        BigTouchPending withMapWorldSpan(double replacement, long expiry) {
            return new BigTouchPending(playerId, channelId, configurationRevision, informationRevision,
                kind, valuePresent, value, mapZoom, mapRotation, replacement, mapFavoriteEntries,
                expiry, touchU, touchV, presetIndex);
        }

        BigTouchPending withFavorites(List<BridgeMapFavorite> replacement, long expiry) {
            return new BigTouchPending(playerId, channelId, configurationRevision, informationRevision,
                kind, valuePresent, value, mapZoom, mapRotation, mapWorldSpan, replacement,
                expiry, touchU, touchV, presetIndex);
        }

        /**
         * Unlike the other withers, a touch update keeps the logistics dispatch flag; the others
         * go through the 15-argument constructor, which resets it to false.
         */
        BigTouchPending withTouch(double replacementU, double replacementV, long expiry) {
            return new BigTouchPending(playerId, channelId, configurationRevision, informationRevision,
                kind, valuePresent, value, mapZoom, mapRotation, mapWorldSpan, mapFavoriteEntries,
                expiry, replacementU, replacementV, presetIndex, logisticsDispatch);
        }

        /**
         * Compares only the edited fields; player, revisions, kind and expiry are ignored, so a
         * refreshed expiry alone is not treated as a new edit.
         */
        boolean sameEdits(BigTouchPending other) {
            return other != null
                && channelId.equals(other.channelId)
                && valuePresent == other.valuePresent
                && Objects.equals(value, other.value)
                && mapZoom == other.mapZoom
                && mapRotation == other.mapRotation
                && Double.compare(mapWorldSpan, other.mapWorldSpan) == 0
                && mapFavoriteEntries.equals(other.mapFavoriteEntries)
                && Double.compare(touchU, other.touchU) == 0
                && Double.compare(touchV, other.touchV) == 0
                && presetIndex == other.presetIndex
                && logisticsDispatch == other.logisticsDispatch;
        }
    }

    /**
     * Returns an immutable set in channel order; a null state or no infinite-range channels gives
     * an empty set without allocating.
     */
    private static Set<UUID> infiniteRangeChannelIds(BridgeState source) {
        if (source == null) {
            return Set.of();
        }
        Set<UUID> result = null;
        for (BridgeChannel channel : source.channels()) {
            if (channel.infiniteRange()) {
                if (result == null) {
                    result = new LinkedHashSet<>();
                }
                result.add(channel.id());
            }
        }
        return result == null ? Set.of() : Set.copyOf(result);
    }

    /**
     * A null generation maps to the all-zero UUID, so callers never receive null.
     */
    private static UUID safeRemoteOwnerGeneration(UUID generation) {
        return generation == null ? NIL_UUID : generation;
    }

    private boolean clearInfiniteRangeChannels() {
        boolean changed = false;
        // Iterates over a copy because replace changes the channel list during the loop.
        for (var channel : List.copyOf(state.channels())) {
            if (!channel.infiniteRange()) {
                continue;
            }
            var result = state.replace(channel.toBuilder().infiniteRange(false).build());
            // Only successful replacements count as a change; rejected ones are skipped silently.
            if (result == BridgeState.MutationResult.OK) {
                changed = true;
            }
        }
        return changed;
    }

    private BridgeChannel channelFromDraft(UUID player, UUID id, BridgeSnapshotPayload.ChannelDraft row,
            BridgeFrequencyBoards requested) {
        BridgeChannel previous = state.find(id).orElse(null);
        InformationValue requestedValue = null;
        // The value is parsed only when the draft marks it dirty and present; a clean draft leaves
        // the merge to keep the previous value.
        if (row.valueDirty() && row.valuePresent()) {
            requestedValue = draftInformationValue(row);
        }
        var valueMerge = BridgeChannelValueMerge.merge(
                previous, row.valueDirty(), row.valueRevision(), row.valuePresent(), requestedValue);
        // A rejected merge aborts the whole channel build through a private exception, letting the
        // caller tell a value conflict apart from invalid input.
        if (!valueMerge.accepted()) {
            throw new DraftValueConflictException();
        }
        // A hidden board view arrives without its frequency; keep the installed board's frequency for it.
        String primary = row.primaryFrequency();
        String secondary = row.secondaryFrequency();
        // Hidden-frequency recovery needs both an existing channel and requested boards; a new
        // channel takes the draft frequencies as they are.
        if (previous != null && requested != null) {
            RegistryAccess registries = level.registryAccess();
            BridgeFrequencyBoards current = frequencyBoardsFor(previous);
            primary = keepHiddenFrequency(
                    player,
                    primary,
                    requested.primary(registries),
                    current.primary(registries));
            secondary = keepHiddenFrequency(
                    player,
                    secondary,
                    requested.secondary(registries),
                    current.secondary(registries));
        }
        String primaryFrequency = normalizedOptionalFrequency(primary);
        SecondaryMode secondaryMode = row.secondaryMode() == null ? SecondaryMode.NONE : row.secondaryMode();
        // Secondary frequency is stored only in MANUAL mode and must then be non-empty; every
        // other mode stores an empty string.
        String secondaryFrequency = secondaryMode == SecondaryMode.MANUAL
                ? normalizedRequiredFrequency(secondary)
                : "";
        BridgeSnapshotPayload.SignalKind receiveSignal = row.receivePort() == null
                ? BridgeSnapshotPayload.SignalKind.REAL : row.receivePort().signalKind();
        BridgeSnapshotPayload.SignalKind publishSignal = row.publishPort() == null
                ? BridgeSnapshotPayload.SignalKind.REAL : row.publishPort().signalKind();
        BridgeSnapshotPayload.SignalKind activationSignal = row.activationPort() == null
                ? BridgeSnapshotPayload.SignalKind.REAL : row.activationPort().signalKind();
        SynaxisFormat receiveFormat = toSynaxisFormat(receiveSignal);
        SynaxisFormat publishFormat = toSynaxisFormat(publishSignal);
        SynaxisFormat activationFormat = toSynaxisFormat(activationSignal);
        // Activation ports accept only REAL or BOOLEAN, while receive and publish ports are
        // checked separately against retired formats.
        if (activationFormat != SynaxisFormat.REAL && activationFormat != SynaxisFormat.BOOLEAN) {
            throw new IllegalArgumentException("Activation ports require real or boolean");
        }
        requireNetworkPortFormat(previous, receiveFormat, true);
        requireNetworkPortFormat(previous, publishFormat, false);
        String interactionMode = BridgeChannel.canonicalInteractionMode(row.appearance());
        // The world span is kept from the previous channel, never taken from the draft.
        double mapWorldSpan = previous == null ? 0.0 : previous.mapWorldSpan();
        BridgeChannel.Builder builder = BridgeChannel.builder(id, row.name())
                .receiveEnabled(row.receiveEnabled())
                .displayEnabled(row.displayed())
                .infiniteRange(row.infiniteRange())
                .primaryFrequency(primaryFrequency)
                .secondaryMode(secondaryMode)
                .secondaryFrequency(secondaryFrequency)
                .synaxisReceiveFormat(receiveFormat)
                .synaxisPublishFormat(publishFormat)
                .synaxisActivationFormat(activationFormat)
                .synaxisReceive(row.receivePort() != null && row.receivePort().enabled())
                .synaxisPublish(row.publishPort() != null && row.publishPort().enabled())
                .synaxisActivation(row.activationPort() != null && row.activationPort().enabled())
                .synaxisReceivePosition(toPosition(row.receivePort()))
                .synaxisPublishPosition(toPosition(row.publishPort()))
                .synaxisActivationPosition(toPosition(row.activationPort()))
                .booleanStrength(row.booleanStrength())
                .redstoneBindings(toRedstoneBindings(row.redstoneBindings()))
                .timedActivationSeconds(row.timedActivationSeconds())
                .activateOnScreenEdit(row.activateOnScreenEdit())
                .continuousActivation(row.continuousActivation())
                .activationCondition(row.activationCondition())
                .outputSignalStrength(row.outputSignalStrength())
                .dialogueSender(row.dialogueSender())
                .displaySensitivity(row.sensitivity())
                .displayRange(row.minimum(), row.maximum())
                .displayCharset(row.charset())
                .displayAppearance(interactionMode)
                .chartComponents(row.chartComponents().stream()
                        .map(BridgeSnapshotPayload.ChartComponentView::toModel).toList())
                .changeConfirmation(row.changeConfirmation())
                .interactionEnabled(row.interactionEnabled())
                .showName(row.showName())
                .showIdle(row.showIdle())
                .integerAdjustment(row.integerAdjustment())
                .mapBackgroundHidden(row.mapBackgroundHidden())
                .mapSourceMask(row.mapSourceMask())
                .controlPalette(com.daltedex.bridge.model.BridgeChannel.controlPaletteFromMask(row.mapSourceMask()))
                .backgroundPalette(com.daltedex.bridge.model.BridgeChannel.backgroundPaletteFromMask(row.mapSourceMask()))
                .displayColors(row.controlColor(), row.backgroundColor())
                .otherColor(row.otherColor())
                .displayPresets(row.displayPresets())
                .mapZoom(row.mapZoom())
                .mapRotation(row.mapRotation())
                .mapWorldSpan(mapWorldSpan)
                .mapFavoriteEntries(java.util.stream.IntStream.range(0, row.mapFavorites().size())
                        .mapToObj(index -> row.mapFavorites().get(index).toFavorite(index))
                        .toList());
        // Output rule source and revision are never taken from the draft; a new channel keeps the
        // builder defaults.
        if (previous != null) {
            builder.outputRuleSource(previous.outputRuleSource())
                    .outputRuleRevision(previous.outputRuleRevision());
        }
        // Keep the legacy activation flag unless the draft enables the activation port.
        if (previous != null && previous.legacySynaxisActivation()
                && (row.activationPort() == null || !row.activationPort().enabled())) {
            builder.legacySynaxisActivation(true);
        }
        // The merged value is applied last so it sits on top of every draft field set above.
        valueMerge.apply(builder);
        return builder.build();
    }

    /**
     * Channels without stored boards get boards rebuilt from their frequencies; the secondary
     * board is empty unless the mode is MANUAL.
     */
    public BridgeFrequencyBoards frequencyBoardsFor(BridgeChannel channel) {
        if (channel.frequencyBoards() != null) {
            return channel.frequencyBoards();
        }
        return BridgeFrequencyBoards.fromStacks(
                level.registryAccess(),
                legacyFrequencyBoard(channel.primaryFrequency()),
                channel.secondaryMode() == SecondaryMode.MANUAL
                        ? legacyFrequencyBoard(channel.secondaryFrequency())
                        : ItemStack.EMPTY);
    }

    private BridgeFrequencyBoards validateFrequencyBoards(
            ServerPlayer player, BridgeChannel previous, BridgeChannel next, BridgeFrequencyBoards requested) {
        // A new channel compares against two empty boards, so any installed board counts as a
        // replacement.
        BridgeFrequencyBoards old = previous == null
                ? BridgeFrequencyBoards.fromStacks(level.registryAccess(), ItemStack.EMPTY, ItemStack.EMPTY)
                : frequencyBoardsFor(previous);
        ItemStack oldPrimary = old.primary(level.registryAccess());
        ItemStack oldSecondary = old.secondary(level.registryAccess());
        ItemStack primary;
        ItemStack secondary;
        if (requested == null) {
            // Without requested boards, derive them from the frequencies; authentication boards
            // may not be replaced this way.
            primary = previous != null && next.primaryFrequency().equals(previous.primaryFrequency())
                    ? oldPrimary : legacyFrequencyBoard(next.primaryFrequency());
            secondary = previous != null && next.secondaryMode() == previous.secondaryMode()
                    && next.secondaryFrequency().equals(previous.secondaryFrequency())
                    ? oldSecondary : next.secondaryMode() == SecondaryMode.MANUAL
                            ? legacyFrequencyBoard(next.secondaryFrequency()) : ItemStack.EMPTY;
            // A derived board differing from an installed authentication board is refused, so
            // frequency-only saves can never remove a credential.
            if ((!sameBoard(oldPrimary, primary) && AFNItems.isAuthBoard(oldPrimary))
                    || (!sameBoard(oldSecondary, secondary) && AFNItems.isAuthBoard(oldSecondary))) {
                throw new IllegalArgumentException("Legacy save cannot replace authentication boards");
            }
        } else {
            // Requested boards are resolved through the player's open menu for this bridge.
            if (!(player.containerMenu instanceof BridgeMenu menu)
                    || !menu.snapshot().pos().equals(worldPosition)) {
                throw new IllegalArgumentException("Missing authoritative bridge menu");
            }
            primary = resolveBoardSelection(menu, player.getUUID(), requested.primary(level.registryAccess()), oldPrimary);
            secondary = resolveBoardSelection(menu, player.getUUID(), requested.secondary(level.registryAccess()), oldSecondary);
        }
        // The channel's frequencies must match the chosen boards.
        if (!BoardData.from(primary).frequency().equals(next.primaryFrequency())
                || next.secondaryMode() == SecondaryMode.MANUAL
                && !BoardData.from(secondary).frequency().equals(next.secondaryFrequency())
                || next.secondaryMode() != SecondaryMode.MANUAL
                && !BoardData.from(secondary).frequency().isEmpty()) {
            throw new IllegalArgumentException("Bridge board and frequency disagree");
        }
        BridgeMenu editor = player.containerMenu instanceof BridgeMenu menu ? menu : null;
        validatePlayerBoardReplacement(player.getUUID(), oldPrimary, primary, editor);
        validatePlayerBoardReplacement(player.getUUID(), oldSecondary, secondary, editor);
        return BridgeFrequencyBoards.fromStacks(level.registryAccess(), primary, secondary);
    }

    private static String keepHiddenFrequency(UUID player, String value, ItemStack view, ItemStack current) {
        // Only a blank draft frequency is filled in, and only when the view is hidden and matches
        // the current board's view for this player; a typed value always wins.
        if ((value == null || value.isBlank())
                && BoardData.from(view).hiddenConfiguration()
                && sameBoard(view, BoardData.configurationView(current, player))) {
            return BoardData.from(current).frequency();
        }
        return value;
    }

    private static ItemStack resolveBoardSelection(BridgeMenu menu, UUID player, ItemStack requested, ItemStack current) {
        if (sameBoard(requested, current)) {
            return current.copy();
        }
        // A hidden-configuration view stands for the installed board only when it matches that
        // board's view for this player; the real installed stack is returned, never the view.
        if (BoardData.from(requested).hiddenConfiguration()) {
            if (sameBoard(requested, BoardData.configurationView(current, player))) {
                return current.copy();
            }
            throw new IllegalArgumentException("Board view does not match the installed slot");
        }
        ItemStack selected = menu.resolveFrequencyBoard(requested);
        // An unresolved board is accepted only if it is an ordinary board equal, item and
        // components and count, to a fresh board built from its own frequency, so a client cannot
        // invent board data.
        if (selected == null && AFNItems.isBoard(requested) && !AFNItems.isAuthBoard(requested)) {
            // Accept an ordinary frequency board only if it rebuilds exactly from its own frequency.
            ItemStack ordinary = legacyFrequencyBoard(BoardData.from(requested).frequency());
            if (sameBoard(ordinary, requested)) {
                selected = ordinary;
            }
        }
        if (selected == null) {
            throw new IllegalArgumentException("Unproven bridge frequency board");
        }
        return selected;
    }

    private static boolean sameBoard(ItemStack first, ItemStack second) {
        // Count is compared too, because isSameItemSameComponents ignores stack size.
        return first.getCount() == second.getCount() && ItemStack.isSameItemSameComponents(first, second);
    }

    private static void validatePlayerBoardReplacement(UUID player, ItemStack previous, ItemStack next, BridgeMenu editor) {
        if (sameBoard(previous, next)) {
            return;
        }
        // An in-place edit bypasses the installation lock, but editing an authentication board
        // this way still requires write access.
        boolean edited = editor != null && editor.wasEditedInPlace(previous, next);
        if (BoardData.isInstallationLocked(previous) && !edited) {
            throw new IllegalArgumentException("Bridge frequency board is fixed");
        }
        // An in-place edit of an authentication board needs write access to it.
        if (edited && AFNItems.isAuthBoard(previous) && !BoardData.from(previous).canWrite(player)) {
            throw new IllegalArgumentException("Protected bridge frequency board");
        }
    }

    static void validateBoardReplacement(UUID player, ItemStack previous, ItemStack next) {
        validateBoardReplacement(player, previous, next, null);
    }

    private static void validateBoardReplacement(UUID player, ItemStack previous, ItemStack next, BridgeMenu editor) {
        if (sameBoard(previous, next)) {
            return;
        }
        // A locked board may change only through an in-place edit seen by the editor menu;
        // clearing it or swapping it without an editor is always refused, and the static overload
        // passes no editor.
        if (BoardData.isInstallationLocked(previous) && (next.isEmpty()
                || editor == null || !editor.wasEditedInPlace(previous, next))) {
            throw new IllegalArgumentException("Bridge frequency board is fixed");
        }
        BoardData old = BoardData.from(previous);
        BoardData incoming = BoardData.from(next);
        // An owned authentication board cannot be replaced by a null player, and any
        // authentication board needs write access from the player before it is swapped out.
        if (AFNItems.isAuthBoard(previous) && (old.owner().isPresent() && player == null || !old.canWrite(player))) {
            throw new IllegalArgumentException("Protected bridge frequency board");
        }
        // Installing an authentication board with a different owner needs ACL management rights on it.
        boolean retainedIdentity = AFNItems.isAuthBoard(previous) && AFNItems.isAuthBoard(next)
                && old.owner().equals(incoming.owner());
        if (AFNItems.isAuthBoard(next)
                && incoming.owner().isPresent()
                && !retainedIdentity
                && (player == null || !incoming.canManageAcl(player))) {
            throw new IllegalArgumentException("Cannot install another owner's bridge credential");
        }
    }

    /**
     * A blank expression gives an empty stack rather than a board; an invalid expression throws
     * rather than producing a half-built board.
     */
    private static ItemStack legacyFrequencyBoard(String expression) {
        if (expression == null || expression.isBlank()) {
            return ItemStack.EMPTY;
        }
        BoardSettings.Validation validation = BoardSettings.validate(expression, false, List.of());
        if (!validation.valid()) {
            throw new IllegalArgumentException("Invalid legacy bridge frequency");
        }
        ItemStack stack = new ItemStack(AFNItems.FREQUENCY_BOARD.get());
        return BoardData.empty().withSettings(validation.settings()).applyTo(stack);
    }

    private static InformationValue draftInformationValue(BridgeSnapshotPayload.ChannelDraft row) {
        return switch (row.kind()) {
            // A non-blank text form takes priority over the numeric field when parsing a real
            // value.
            case REAL -> row.textValue() != null && !row.textValue().isBlank()
                    ? InformationValue.RealValue.parseText(row.textValue())
                    : new InformationValue.RealValue(row.realValue());
            case TEXT -> new InformationValue.TextValue(row.textValue());
            case BOOLEAN -> new InformationValue.BooleanValue(row.booleanValue());
            // FREQUENCY cannot carry a present value, and coordinate and player kinds can be shown
            // but no longer written.
            case FREQUENCY -> throw new IllegalArgumentException("A present value requires a value kind");
            case COORDINATE, PLAYER -> throw new IllegalArgumentException("Retired channel values are read only");
        };
    }

    private static String normalizedOptionalFrequency(String raw) {
        // Null is treated as the empty expression, so an absent frequency normalises to empty
        // instead of failing.
        BoardSettings.Validation validation = BoardSettings.validate(raw == null ? "" : raw, false, List.of());
        if (!validation.valid()) {
            throw new IllegalArgumentException("Invalid frequency");
        }
        return validation.settings().frequency();
    }

    private static String normalizedRequiredFrequency(String raw) {
        String normalized = normalizedOptionalFrequency(raw);
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("A manual secondary frequency is required");
        }
        return normalized;
    }

    private static void requireNetworkPortFormat(BridgeChannel previous, SynaxisFormat requested, boolean receive) {
        SynaxisFormat existing = previous == null
                ? null
                : receive ? previous.synaxisReceiveFormat() : previous.synaxisPublishFormat();
        // A retired format is only accepted when it is the format the channel already has, so an
        // existing retired port can be re-saved unchanged but not newly chosen.
        if (!requested.configurable() && requested != existing) {
            throw new IllegalArgumentException("Retired Synaxis format cannot be configured");
        }
    }

    private static PortPosition toPosition(BridgeSnapshotPayload.PortDraft port) {
        return port == null ? PortPosition.CENTRE : new PortPosition(port.x(), port.y());
    }

    private static List<RedstoneBinding> toRedstoneBindings(List<BridgeSnapshotPayload.RedstoneBindingDraft> rows) {
        // At most 112 bindings; a null list is rejected rather than treated as empty.
        if (rows == null || rows.size() > 112) {
            throw new IllegalArgumentException("Invalid redstone binding count");
        }
        List<RedstoneBinding> result = new ArrayList<>(rows.size());
        Set<RedstoneBinding> unique = new HashSet<>();
        for (BridgeSnapshotPayload.RedstoneBindingDraft row : rows) {
            // Strength must be a redstone level from 0 to 15 inclusive.
            if (row == null || !RedstoneBinding.isValidSideName(row.side())
                    || row.strength() < 0 || row.strength() > 15) {
                throw new IllegalArgumentException("Invalid redstone binding");
            }
            RedstoneBinding.LocalSide side = RedstoneBinding.sideFromName(row.side());
            RedstoneBinding binding = new RedstoneBinding(side, row.strength());
            // Duplicates are judged on side and strength together, so one side may carry several
            // strengths.
            if (!unique.add(binding)) {
                throw new IllegalArgumentException("Duplicate redstone binding");
            }
            result.add(binding);
        }
        // Returns an immutable copy in the draft's order.
        return List.copyOf(result);
    }

    private static String errorFor(BridgeState.MutationResult result) {
        return switch (result) {
            case CHANNEL_LIMIT -> "message.create_afn.bridge.channel_limit";
            case SYNAXIS_PORT_LIMIT -> "message.create_afn.bridge.port_limit";
            case DUPLICATE_ID, DUPLICATE_NAME -> "message.create_afn.bridge.duplicate";
            // Every other mutation result shares the generic invalid-channel message key.
            default -> "message.create_afn.bridge.invalid_channel";
        };
    }

    private BridgeSnapshotPayload.ChannelView toView(BridgeChannel channel, long now, int displayIndex,
            String primaryFrequency, String secondaryFrequency) {
        int strength = effectiveStrength(channel, now);
        InformationValue value = channel.informationValue();
        // The text field always gets a string: empty when no value is held, and booleans are sent
        // only through the boolean field.
        String text = !channel.hasInformationValue() ? ""
                : value instanceof InformationValue.TextValue textValue ? textValue.value()
                : value instanceof InformationValue.RealValue realValue ? realValue.asText()
                : value instanceof InformationValue.CoordinateValue coordinate
                ? coordinate.dimension() + " " + coordinate.x() + " " + coordinate.y() + " " + coordinate.z()
                : value instanceof InformationValue.PlayerValue player ? player.cachedName() : "";
        double real = value instanceof InformationValue.RealValue realValue ? realValue.value() : 0.0D;
        boolean bool = value instanceof InformationValue.BooleanValue booleanValue && booleanValue.value();
        return new BridgeSnapshotPayload.ChannelView(
                channel.id().toString(), channel.name(), kindOf(channel),
                channel.receiveEnabled(), strength > 0, strength,
                text, real, bool, primaryFrequency, channel.secondaryMode(), secondaryFrequency,
                channel.hasInformationValue(), channel.informationRevision(), channel.displayEnabled(), displayIndex,
                channel.displaySensitivity(), channel.displayMinimum(), channel.displayMaximum(),
                channel.displayCharset(), channel.chartInteractionAppearance(), channel.changeConfirmation(),
                channel.integerAdjustment(), channel.mapBackgroundHidden(), channel.attachAuth(),
                portView(channel.synaxisReceive(), channel.synaxisReceiveFormat(), channel.synaxisReceivePosition()),
                portView(channel.synaxisPublish(), channel.synaxisPublishFormat(), channel.synaxisPublishPosition()),
                channel.booleanStrength(),
                channel.redstoneBindings().stream()
                        .map(binding -> new BridgeSnapshotPayload.RedstoneBindingView(binding.sideName(), binding.strength()))
                        .toList(),
                channel.mapZoom(), channel.mapRotation(),
                channel.mapWorldSpan(),
                channel.mapFavoriteEntries().stream().map(BridgeSnapshotPayload.MapPointView::from).toList(),
                portView(channel.synaxisActivation(), channel.synaxisActivationFormat(), channel.synaxisActivationPosition()),
                channel.chartComponents().stream().map(BridgeSnapshotPayload.ChartComponentView::from).toList())
                .withInfiniteRange(channel.infiniteRange())
                .withOutputRule(channel.outputRuleSource(), channel.outputRuleRevision(),
                        outputRuleDiagnostic(channel.id()), outputRuleDetail(channel.id()),
                        outputRulePreviewText(channel.id()))
                .withTimedActivationSeconds(channel.timedActivationSeconds())
                .withActivateOnScreenEdit(channel.activateOnScreenEdit())
                .withContinuousActivation(channel.continuousActivation())
                .withActivationCondition(channel.activationCondition())
                .withOutputSignalStrength(channel.outputSignalStrength())
                .withDialogueSender(channel.dialogueSender())
                .withInteractionEnabled(channel.interactionEnabled())
                .withShowName(channel.showName())
                .withMapSourceMask(channel.mapSourceMask())
                .withDisplayPresets(channel.displayPresets())
                .withShowIdle(channel.showIdle())
                .withDisplayColors(channel.controlColor(), channel.backgroundColor())
                .withOtherColor(channel.otherColor())
                .withDisplayOutputSyntax(channel.displayOutputSyntax());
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
  public record MapPanResult(boolean accepted, double baseCenterX, double baseCenterZ) {
    private static MapPanResult denied() {
      return new MapPanResult(false, 0.0D, 0.0D);
    }
  }

  /**
   * Scroll events on a follower bridge are forwarded to its controller, which alone owns the
   * placements and channel state.
   */
  public boolean handleAdaptiveMapScroll(ServerPlayer player, double screenX, double screenY, int direction) {
    BridgeBlockEntity controller = controllerBridge();
    if (controller == null) {
      return false;
    }
    if (controller != this) {
      return controller.handleAdaptiveMapScroll(player, screenX, screenY, direction);
    }
    if (!Double.isFinite(screenX) || !Double.isFinite(screenY) || direction == 0) {
      return false;
    }
    // Only the first placement that contains the point is used; a hit outside its map area ends
    // the search rather than trying overlapping placements.
    for (BridgeScreenPlacement placement : screenPlacements()) {
      AdaptiveBridgeScreenLayout.Region region = AdaptiveBridgeScreenLayout.region(
          placement, adaptiveScreenWidth(), adaptiveScreenHeight());
      if (!region.contains(screenX, screenY)) {
        continue;
      }
      double u = region.visualU(screenX);
      double v = region.visualV(screenY);
      if (!BigBridgeScreenLayout.adaptiveMapArea().contains(u, v)) {
        return false;
      }
      return handleMapScroll(player, placement.channelId(), region.width(), region.height(), true, u, v, direction);
    }
    return false;
  }

  private boolean handleMapScroll(ServerPlayer player,
                                  UUID channelId,
                                  double mapWidth,
                                  double mapHeight,
                                  boolean adaptive,
                                  double normalizedU,
                                  double normalizedV,
                                  int direction) {
    if (player == null || direction == 0 || screenInteractionLocked || !screenEnabled()
        || !Double.isFinite(normalizedU) || !Double.isFinite(normalizedV)
        || normalizedU < 0.0D || normalizedU > 1.0D || normalizedV < 0.0D || normalizedV > 1.0D) {
      return false;
    }
    if (!BridgePackets.withinInteractionRange(player, this)) {
      return false;
    }
    long now = gameTime();
    BigTouchPending current = currentBigTouchPending(now);
    // An expired pending touch is cleared here and synced so viewers stop showing the selection.
    if (bigTouchPending != null && current == null) {
      bigTouchPending = null;
      syncPublicVisual();
    }
    // While another player holds the pending touch, the scroll is consumed as handled but changes
    // nothing.
    if (current != null && !current.playerId().equals(player.getUUID())) {
      return true;
    }
    if (current != null && channelId != null && !current.channelId().equals(channelId)) {
      return true;
    }
    DirectEditTarget direct = current == null
        ? (channelId == null
            ? directEditTarget()
            : directEditTarget(state.find(channelId).orElse(null)))
            .orElse(null)
        : directEditTarget(state.find(current.channelId()).orElse(null)).orElse(null);
    BridgeChannel channel = direct == null
        ? null
        : state.find(direct.channelId()).orElse(null);
    if (direct == null || channel == null
        || !BridgeChannel.isMapInteraction(channel.interactionMode())
        || !"map".equals(direct.appearance())
        || !channel.interactionEnabled()) {
      return false;
    }
    // A pending touch held by a player who can no longer build is cancelled rather than left to
    // time out.
    if (current != null && !player.mayBuild()) {
      bigTouchPending = null;
      syncPublicVisual();
      return true;
    }

    int currentZoom = current == null ? direct.mapZoom() : current.mapZoom();
    // Scrolling up (positive direction) zooms in by lowering the value; for example zoom 3 with
    // direction 1 becomes 2, clamped to the range -4 to 10.
    int newZoom = Mth.clamp(currentZoom - direction, MAP_ZOOM_MIN, MAP_ZOOM_MAX);
    // At a zoom limit the event still counts as handled so it is not passed on to other handlers.
    if (newZoom == currentZoom) {
      return true;
    }
    if (!player.mayBuild()) {
      return false;
    }
    BridgeMapPoint device = mapDevicePoint();
    BridgeMapPoint target = current == null
        ? channel.mapTarget().orElse(device)
        : current.valuePresent()
            ? BridgeMapPoint.fromInformation(current.value()).orElse(device)
            : device;
    BridgeMapGeometry.Viewport old = retainedMapViewport(direct.channelId(), device, target, currentZoom,
        direct.mapRotation(), direct.mapWorldSpan(),
        new BridgeMapGeometry.ScreenRect(0.0D, 0.0D, mapWidth, mapHeight));
    BigBridgeScreenLayout.Rect area = adaptive ? BigBridgeScreenLayout.adaptiveMapArea()
        : BigBridgeScreenLayout.MAP_AREA;
    // The hit point is rescaled from the map area into canvas pixels; with an area left of 0.1 and
    // width 0.8, u = 0.5 maps to 0.5 of mapWidth.
    double anchorX = Mth.clamp((normalizedU - area.left()) / area.width(), 0.0D, 1.0D) * mapWidth;
    double anchorY = Mth.clamp((normalizedV - area.top()) / area.height(), 0.0D, 1.0D) * mapHeight;
    BridgeMapGeometry.Viewport zoomed = BridgeMapGeometry.zoomAt(old, newZoom, anchorX, anchorY);
    // The first zoom freezes the span the unzoomed view needed, so later zoom levels scale from a
    // fixed base instead of refitting to the target.
    double baseSpan = channel.mapWorldSpan() > 0.0D
        ? channel.mapWorldSpan()
        : BridgeMapGeometry.requiredWorldSpan(device, target, old.rotationRadians(), old.screen());
    BridgeChannel updated = channel.toBuilder()
        .mapZoom(newZoom)
        .mapWorldSpan(baseSpan)
        .build();
    // The retained centre and the pending touch are only updated after the channel write succeeds,
    // keeping them consistent with state.
    if (state.replace(updated) != BridgeState.MutationResult.OK) {
      return false;
    }
    retainMapCenter(direct.channelId(), zoomed);
    if (current != null) {
      // Each zoom pushes the pending touch's deselect deadline out another 200 ticks.
      bigTouchPending = current.withMapZoom(
          newZoom, gameTime() + BIG_TOUCH_DESELECT_DELAY_TICKS).withMapWorldSpan(
          baseSpan, gameTime() + BIG_TOUCH_DESELECT_DELAY_TICKS);
    }
    changedAndSync();
    return true;
  }

  public UUID displayedMapChannelId() {
    // The client shows its own locally selected channel; the server prefers a pending touch over
    // the saved selection.
    return level != null && level.isClientSide
        ? clientMapSelectedChannel
        : bigTouchPending == null
            ? state.selectedDisplayId().orElse(null)
            : bigTouchPending.channelId();
  }

  public MapPanResult handleWorldMapPan(ServerPlayer player, BridgeMapPanPayload payload) {
    if (player == null || !payload.valid() || !player.mayBuild() || player.isSpectator()
        || screenInteractionLocked || !screenEnabled()
        || !BridgePackets.withinInteractionRange(player, this)) {
      return MapPanResult.denied();
    }
    BridgeChannel channel = state.find(payload.channelId()).orElse(null);
    if (!isEditableMapChannel(channel) || !channel.interactionEnabled()) {
      return MapPanResult.denied();
    }
    long now = gameTime();
    BigTouchPending pending = currentBigTouchPending(now);
    if (pending != null && (!pending.playerId().equals(player.getUUID())
        || !pending.channelId().equals(channel.id()))) {
      return MapPanResult.denied();
    }
    MapPanCanvas canvas = worldMapPanCanvas(payload.channelId(), payload.hitX(), payload.hitY());
    if (canvas == null) {
      return MapPanResult.denied();
    }

    WorldMapPanSession session = mapPanSessions == null ? null : mapPanSessions.get(player.getUUID());
    // A pan session is reused only while the gesture id matches and its grace window has not
    // lapsed; otherwise the payload must open a fresh gesture.
    if (session == null || session.gestureId() != payload.gestureId() || session.expiresAt() <= now) {
      // A new gesture must start at sequence zero without any offset.
      if (payload.sequence() != 0 || payload.totalU() != 0.0D
          || payload.totalV() != 0.0D || payload.ending()) {
        return MapPanResult.denied();
      }
      if (mapPanSessions == null) {
        mapPanSessions = new HashMap<>();
      }
      // Expired sessions are pruned only when a new gesture opens, so the map can briefly hold
      // stale entries between gestures.
      mapPanSessions.entrySet().removeIf(entry -> entry.getValue().expiresAt() <= now);
      // A player who already holds a session may replace it even when the cap of 32 is reached;
      // only new players are turned away.
      if (!mapPanSessions.containsKey(player.getUUID())
          && mapPanSessions.size() >= MAX_MAP_PAN_SESSIONS) {
        return MapPanResult.denied();
      }
      BridgeMapPoint device = mapDevicePoint();
      BridgeMapPoint target = pending != null && pending.valuePresent()
          ? BridgeMapPoint.fromInformation(pending.value()).orElse(device)
          : channel.mapTarget().orElse(device);
      BridgeMapGeometry.Viewport view = retainedMapViewport(channel.id(), device, target,
          channel.mapZoom(), channel.mapRotation(), channel.mapWorldSpan(), canvas.canvas());
      // A channel with no stored span gets one fixed now, so that the later check against
      // session.baseSpan() compares against a value that stays put for the whole gesture.
      if (channel.mapWorldSpan() <= 0.0D) {
        channel = channel.toBuilder()
            .mapWorldSpan(BridgeMapGeometry.requiredWorldSpan(
                device, target, view.rotationRadians(), view.screen()))
            .build();
        if (state.replace(channel) != BridgeState.MutationResult.OK) {
          return MapPanResult.denied();
        }
        if (pending != null) {
          bigTouchPending = pending.withMapWorldSpan(
              channel.mapWorldSpan(), now + BIG_TOUCH_DESELECT_DELAY_TICKS);
        }
      }
      retainMapCenter(channel.id(), view);
      session = new WorldMapPanSession(payload.gestureId(), channel.id(), canvas, view,
          channel.mapWorldSpan(), payload.hitX(), payload.hitY(), -1, 0.0D, 0.0D,
          now + MAP_PAN_GRACE_TICKS);
    }
    // Every later packet must hit the same canvas and point and see the same zoom, rotation and
    // span the gesture began with, with a strictly rising sequence and totals that move by at most
    // 4 units per packet; any mismatch drops the session so the client has to start over from
    // sequence zero.
    if (!session.channelId().equals(channel.id()) || !session.canvas().equals(canvas)
        || session.hitX() != payload.hitX() || session.hitY() != payload.hitY()
        || session.base().zoom() != channel.mapZoom()
        || session.base().rotation() != channel.mapRotation()
        || session.base().dynamicRotation() != channel.mapDynamicRotation()
        || session.baseSpan() != channel.mapWorldSpan()
        || payload.sequence() <= session.sequence()
        || Math.abs(payload.totalU() - session.totalU()) > 4.0D
        || Math.abs(payload.totalV() - session.totalV()) > 4.0D) {
      if (mapPanSessions != null) {
        mapPanSessions.remove(player.getUUID());
      }
      return MapPanResult.denied();
    }
    // Totals are fractions of the canvas, so with a 2.0 x 1.5 canvas a totalU of 0.5 shifts the
    // base view by 1.0 horizontally. Panning always starts from the base viewport, not the last
    // moved one, so a lost packet costs no drift.
    BridgeMapGeometry.Viewport moved = BridgeMapGeometry.pan(session.base(),
        payload.totalU() * canvas.canvas().width(),
        payload.totalV() * canvas.canvas().height());
    boolean changed = retainMapCenter(channel.id(), moved);
    if (payload.ending()) {
      mapPanSessions.remove(player.getUUID());
    } else {
      mapPanSessions.put(player.getUUID(), new WorldMapPanSession(session.gestureId(),
          channel.id(), canvas, session.base(), session.baseSpan(), session.hitX(), session.hitY(),
          payload.sequence(), payload.totalU(), payload.totalV(), now + MAP_PAN_GRACE_TICKS));
    }
    // The map is dropped when empty, and every access above checks for null first.
    if (mapPanSessions.isEmpty()) {
      mapPanSessions = null;
    }
    // Sequence zero always syncs, even without movement, because it may have just stored a new
    // span.
    if (changed || payload.sequence() == 0) {
      changedAndSync();
    }
    // The reply carries the base centre, not the moved one, so the client can rebuild the same
    // offset from its own totals.
    return new MapPanResult(true, session.base().centerX(), session.base().centerZ());
  }

  /**
   * Only adaptive bridges support world-map panning; other layouts always give null, which denies
   * the pan.
   */
  private MapPanCanvas worldMapPanCanvas(UUID channelId, double hitX, double hitY) {
    if (isAdaptiveBridge()) {
      for (BridgeScreenPlacement placement : screenPlacements()) {
        if (!placement.channelId().equals(channelId)) {
          continue;
        }
        AdaptiveBridgeScreenLayout.Region region = AdaptiveBridgeScreenLayout.region(
            placement, adaptiveScreenWidth(), adaptiveScreenHeight());
        // A hit outside the channel's region or its map area rejects the pan instead of falling
        // through to a later placement.
        if (!region.contains(hitX, hitY) || !BigBridgeScreenLayout.adaptiveMapArea()
            .contains(region.visualU(hitX), region.visualV(hitY))) {
          return null;
        }
        return new MapPanCanvas(new BridgeMapGeometry.ScreenRect(
            0.0D, 0.0D, region.width(), region.height()), region.left(), region.top());
      }
      return null;
    }
    return null;
  }

  private record MapPanCanvas(BridgeMapGeometry.ScreenRect canvas, double left, double top) {
  }
    private final Map<UUID, DisplayedChannelView> clientDisplayViews = new HashMap<>();

    /**
     * Reads screen placements one at a time. Each one is kept only if the list built so far plus
     * that placement still passes validScreenPlacements. A placement that conflicts with an
     * earlier one, or fails its own constructor check, is dropped and the rest are still read.
     * Reading stops after MAX_SCREEN_PLACEMENTS entries.
     */
    private void loadScreenPlacements(CompoundTag tag) {
        List<BridgeScreenPlacement> loaded = new ArrayList<>();
        if (tag.contains("ScreenPlacements", Tag.TAG_LIST)) {
            ListTag list = tag.getList("ScreenPlacements", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size() && i < MAX_SCREEN_PLACEMENTS; i++) {
                CompoundTag value = list.getCompound(i);
                if (!value.hasUUID("Channel")) {
                    continue;
                }
                try {
                    BridgeScreenPlacement placement = new BridgeScreenPlacement(
                            value.getUUID("Channel"), value.getInt("X"), value.getInt("Y"),
                            value.getInt("Width"), value.getInt("Height"));
                    // Testing a copy leaves the already accepted list unchanged when the new
                    // placement is rejected.
                    List<BridgeScreenPlacement> candidate = new ArrayList<>(loaded);
                    candidate.add(placement);
                    if (validScreenPlacements(candidate)) {
                        loaded.add(placement);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        } else {
            state.selectedDisplayId().ifPresent(channelId ->
                    loaded.add(new BridgeScreenPlacement(channelId, 0, 0, 1, 1)));
        }
        screenPlacements = List.copyOf(loaded);
    }

    /**
     * Writes the saved map centres of map-interaction channels into the "MapViewports" list,
     * capped at MAX_MAP_VIEWPORTS entries. With currentDisplayOnly set, an adaptive bridge keeps
     * only channels that have a screen placement, and any other bridge keeps only the channel
     * being displayed. When nothing qualifies, no key is written at all.
     */
    private void saveMapViewports(CompoundTag tag, boolean currentDisplayOnly) {
        if (mapViewportCenters == null || mapViewportCenters.isEmpty()) {
            return;
        }
        // A pending big touch overrides the selected display, so the viewport of the channel being
        // touched is the one kept.
        UUID currentDisplay = bigTouchPending == null
                ? state.selectedDisplayId().orElse(null)
                : bigTouchPending.channelId();
        ListTag entries = new ListTag();
        for (Map.Entry<UUID, MapViewportCenter> entry : mapViewportCenters.entrySet()) {
            BridgeChannel channel = state.find(entry.getKey()).orElse(null);
            if (channel == null || !BridgeChannel.isMapInteraction(channel.interactionMode())) {
                continue;
            }
            if (currentDisplayOnly && (isAdaptiveBridge()
                    ? screenPlacements.stream().noneMatch(placement ->
                    placement.channelId().equals(entry.getKey()))
                    : !entry.getKey().equals(currentDisplay))) {
                continue;
            }
            CompoundTag value = new CompoundTag();
            value.putUUID("Channel", entry.getKey());
            value.putDouble("CenterX", entry.getValue().x());
            value.putDouble("CenterZ", entry.getValue().z());
            entries.add(value);
            // The cap counts written entries, not map entries. Skipped channels do not use up the
            // 64 slots.
            if (entries.size() >= MAX_MAP_VIEWPORTS) {
                break;
            }
        }
        if (!entries.isEmpty()) {
            tag.put("MapViewports", entries);
        }
    }

    /**
     * Rebuilds the viewport map from the tag and replaces the previous contents, leaving null when
     * no entry survives. Entries without a channel id or without numeric centre fields are
     * skipped. A centre that the MapViewportCenter constructor rejects is also skipped.
     */
    private void loadMapViewports(CompoundTag tag, boolean validateChannels) {
        mapViewportCenters = null;
        ListTag entries = tag.getList("MapViewports", Tag.TAG_COMPOUND);
        for (int i = 0; i < entries.size() && i < MAX_MAP_VIEWPORTS; i++) {
            CompoundTag value = entries.getCompound(i);
            if (!value.hasUUID("Channel")
                    || !value.contains("CenterX", Tag.TAG_ANY_NUMERIC) || !value.contains("CenterZ", Tag.TAG_ANY_NUMERIC)) {
                continue;
            }
            UUID channelId = value.getUUID("Channel");
            // Server loads pass validateChannels so that viewports for unknown or non-map channels
            // are discarded. Client updates pass false because the client does not hold the
            // channel state.
            if (validateChannels && state.find(channelId)
                    .filter(channel -> BridgeChannel.isMapInteraction(channel.interactionMode()))
                    .isEmpty()) {
                continue;
            }
            try {
                MapViewportCenter center = new MapViewportCenter(
                        value.getDouble("CenterX"), value.getDouble("CenterZ"));
                if (mapViewportCenters == null) {
                    mapViewportCenters = new HashMap<>();
                }
                mapViewportCenters.put(channelId, center);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    private boolean adaptiveRuntimeReady;

    @Override
    public StructuredRuleWork.Batch afn$evaluateStructuredRules(int maxRules, int maxNodeVisits) {
        if (!afn$isStructuredRuleWorkValid() || structuredDirtyQueue == null) return StructuredRuleWork.Batch.EMPTY;
        int rules = 0;
        int visits = 0;
        boolean outputChanged = false;
        boolean logisticsChanged = false;
        boolean screenEditChanged = false;
        boolean syntaxVisualChanged = false;
        int perRuleMaximum = StructuredRulesConfig.maxNodeVisitsPerRule();
        detectStructuredStrengthChanges(gameTime());
        if (logisticsDispatches != null || screenEditActivations != null
                || conditionDirtyQueue != null && !conditionDirtyQueue.isEmpty()
                || outputStrengthDirtyQueue != null && !outputStrengthDirtyQueue.isEmpty()) {
            detectStructuredSourceChanges();
        }
        // Reserve part of the rule budget for output strength rules; with a budget of one, alternate turns.
        boolean strengthPending = outputStrengthDirtyQueue != null && !outputStrengthDirtyQueue.isEmpty();
        int strengthReservation = 0;
        if (strengthPending) {
            // With a budget above one, strength rules get a third of it but at least one, e.g.
            // maxRules 7 reserves 2; with a budget of one they get it on every other call only,
            // and the turn flips each time strength work is pending.
            strengthReservation = maxRules > 1 ? Math.max(1, maxRules / 3) : (outputStrengthQueueTurn ? 1 : 0);
            outputStrengthQueueTurn = !outputStrengthQueueTurn;
        }
        int projectionBudget = maxRules - strengthReservation;
        int outputRuleBudget = projectionBudget;
        // Share the remaining budget with pending activation conditions in the same way.
        if (conditionDirtyQueue != null && !conditionDirtyQueue.isEmpty()) {
            if (projectionBudget > 1) {
                // Conditions take half of what remains, at least one, e.g. projection budget 5
                // leaves 3 for output rules; with a budget of one or zero, output rules are
                // skipped on alternate calls instead.
                outputRuleBudget -= Math.max(1, projectionBudget / 2);
            } else if (conditionQueueTurn) {
                outputRuleBudget = 0;
            }
            conditionQueueTurn = !conditionQueueTurn;
        }
        while (rules < outputRuleBudget && !structuredDirtyQueue.isEmpty()
                && maxNodeVisits - visits >= perRuleMaximum) {
            UUID id = structuredDirtyQueue.removeFirst();
            structuredDirtyMembership.remove(id);
            BridgeRuleRuntime runtime = structuredRules.get(id);
            // Rules with a static block or a latched oscillation guard are dropped from the queue
            // without counting against the budget; they are not re-queued here.
            if (runtime == null || runtime.staticBlocked || runtime.guard.latched()) continue;
            LogisticsDispatch dispatch = logisticsDispatches == null ? null : logisticsDispatches.get(id);
            ScreenEditActivation screenEdit = screenEditActivations == null ? null : screenEditActivations.get(id);
            // A dispatch or screen edit still waiting for its pulse defers evaluation while its
            // dependencies are pending; the deferral counts as a rule so a stalled rule cannot
            // hold the batch forever.
            if ((dispatch != null && dispatch.waiting() || screenEdit != null && screenEdit.waiting())
                    && logisticsDependenciesPending(runtime)) {
                enqueueStructuredRule(id);
                rules++;
                continue;
            }
            CompiledRule.Evaluation evaluation = runtime.compiled.evaluateMeasured(structuredProvider(runtime));
            rules++;
            visits += evaluation.nodeVisits();
            StructuredProjection.InformationResult projected = StructuredProjection.toInformation(
                    evaluation.resolution(), runtime.limits);
            InformationValue proposed = projected.value().orElse(null);
            StructuredDiagnostic diagnostic = projected.diagnostic();
            String detail = projected.detail();
            // A successful resolution with no diagnostic that projects to no value means the
            // output is cleared rather than kept at the previous value.
            if (evaluation.resolution().state() == StructuredResolution.State.VALUE
                    && diagnostic == StructuredDiagnostic.NONE && projected.value().isEmpty()) {
                proposed = null;
            }
            boolean proposedSemanticChange = !Objects.equals(runtime.result, proposed);
            // Only a change from one present value to another present value counts toward
            // oscillation; appearing or clearing does not feed the guard.
            boolean guardSemanticChange = proposedSemanticChange && proposed != null && runtime.result != null;
            StructuredOscillationGuard.Observation observation = runtime.guard.observe(gameTime(),
                    guardSemanticChange, runtime.configFingerprint, StructuredRulesConfig.oscillationPolicy());
            // Once the guard latches the output is cleared and the latch fingerprint is remembered
            // per rule so later evaluations stay suppressed.
            InformationValue next = observation.latched() ? null : proposed;
            if (observation.latched()) {
                diagnostic = StructuredDiagnostic.OSCILLATION_GUARD;
                detail = "derived output changed too frequently";
                if (structuredOscillationLatches == null) structuredOscillationLatches = new HashMap<>();
                structuredOscillationLatches.put(id, runtime.guard.latchedFingerprint());
            }
            logisticsChanged |= completeLogisticsDerivedEvaluation(id, runtime, next, diagnostic);
            screenEditChanged |= completeScreenEditDerivedEvaluation(id, runtime, diagnostic);
            // Diagnostic or detail changes alone are persisted without bumping the revision or
            // waking dependents, since no consumer of the value is affected.
            boolean changed = !Objects.equals(runtime.result, next) || runtime.diagnostic != diagnostic
                    || !runtime.detail.equals(detail);
            if (!changed) continue;
            boolean semanticChanged = !Objects.equals(runtime.result, next);
            runtime.result = next;
            runtime.diagnostic = diagnostic;
            runtime.detail = detail;
            // A value change advances the revision, invalidates the cached view, marks the
            // wireless payload dirty and re-queues every dependent so derived chains converge over
            // later batches.
            if (semanticChanged) {
                runtime.advanceRevision();
                rememberStructuredRevision(id, runtime.resultRevision);
                outputChanged = true;
                BridgeChannel display = state.find(id).orElse(null);
                // A visual resync is only needed when this channel is actually on screen: any
                // placement on an adaptive bridge, otherwise the selected display channel.
                if (state.screenEnabled() && display != null && display.displayEnabled()
                        && display.displayOutputSyntax() && (isAdaptiveBridge()
                        ? screenPlacements.stream().anyMatch(placement -> placement.channelId().equals(id))
                        : state.selectedDisplayChannel().map(selected -> selected.id().equals(id)).orElse(false))) {
                    syntaxVisualChanged = true;
                }
                dirtyWirelessPayloads.add(id);
                structuredViewCache.remove(id);
                noteConditionSourceChange(id, false);
                for (UUID dependent : structuredDependents.getOrDefault(id, List.of())) {
                    enqueueStructuredRule(dependent);
                }
            }
            if (!semanticChanged) setChanged();
        }
        boolean conditionChanged = false;
        if (conditionDirtyQueue != null) {
            // Attempts are capped at the starting queue size so conditions re-queued for pending
            // dependencies are not retried within the same batch, which would spin without
            // progress.
            int attempts = conditionDirtyQueue.size();
            while (attempts-- > 0 && rules < projectionBudget && !conditionDirtyQueue.isEmpty()
                    && maxNodeVisits - visits >= perRuleMaximum) {
                UUID id = conditionDirtyQueue.removeFirst();
                conditionDirtyMembership.remove(id);
                BridgeRuleRuntime condition = activationConditions.get(id);
                if (condition == null || condition.staticBlocked) continue;
                if (conditionDependenciesPending(condition)) {
                    enqueueCondition(id);
                    rules++;
                    continue;
                }
                CompiledRule.Evaluation evaluation = condition.compiled.evaluateMeasured(structuredProvider(condition));
                rules++;
                visits += evaluation.nodeVisits();
                conditionChanged |= applyConditionEvaluation(id, evaluation.resolution());
            }
        }
        boolean strengthChanged = false;
        if (outputStrengthDirtyQueue != null) {
            int attempts = outputStrengthDirtyQueue.size();
            // The strength loop runs against the full maxRules, so it also consumes any budget the
            // output and condition loops left unused.
            while (attempts-- > 0 && rules < maxRules && !outputStrengthDirtyQueue.isEmpty()
                    && maxNodeVisits - visits >= perRuleMaximum) {
                UUID id = outputStrengthDirtyQueue.removeFirst();
                outputStrengthDirtyMembership.remove(id);
                BridgeRuleRuntime runtime = outputStrengthRules.get(id);
                if (runtime == null || runtime.staticBlocked) continue;
                if (conditionDependenciesPending(runtime)) {
                    enqueueOutputStrength(id);
                    rules++;
                    continue;
                }
                CompiledRule.Evaluation evaluation = runtime.compiled.evaluateMeasured(structuredProvider(runtime));
                rules++;
                visits += evaluation.nodeVisits();
                strengthChanged |= applyOutputStrengthEvaluation(id, evaluation.resolution());
            }
        }
        if (outputChanged || logisticsChanged || screenEditChanged || conditionChanged || strengthChanged) {
            setChanged();
            refreshTransmitters();
        }
        if (syntaxVisualChanged || screenEditChanged || conditionChanged || strengthChanged) syncPublicVisual();
        // Conditions and strengths feed output strength, so strength changes are re-detected
        // immediately instead of waiting for the next tick.
        if (conditionChanged || strengthChanged) detectStructuredStrengthChanges(gameTime());
        return new StructuredRuleWork.Batch(rules, visits, hasPendingStructuredWork());
    }

    /**
     * Runs every server tick; only the controller of an adaptive bridge group does work, and only
     * once its runtime is ready.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, BridgeBlockEntity bridge) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        if (bridge.isAdaptiveBridge()
                && (!bridge.adaptiveRuntimeReady || bridge.controllerBridge() != bridge)) return;
        bridge.retryDeferredRemoteSync(serverLevel);
        long now = serverLevel.getGameTime();
        // Expired pan sessions are swept once per 20 ticks, and the map is dropped when empty so
        // an idle bridge holds no allocation.
        if (bridge.mapPanSessions != null && now % 20L == 0L) {
            bridge.mapPanSessions.entrySet().removeIf(entry -> entry.getValue().expiresAt() <= now);
            if (bridge.mapPanSessions.isEmpty()) bridge.mapPanSessions = null;
        }
        // Write stamps only live for the tick they were taken in; anything from an earlier tick is
        // discarded.
        bridge.informationWriteStamps.entrySet().removeIf(entry -> entry.getValue().tick() != now);
        boolean transmittersChanged = bridge.maintainStructuredRuntimeConfiguration();
        transmittersChanged |= bridge.tickLogisticsDispatches(now);
        transmittersChanged |= bridge.tickScreenEditActivations(now);
        transmittersChanged |= bridge.synaxisRuntime.tick(bridge, now);
        boolean visualChanged = transmittersChanged;
        boolean timedActivationChanged = bridge.tickTimedActivations(now);
        transmittersChanged |= timedActivationChanged;
        visualChanged |= timedActivationChanged;
        visualChanged |= bridge.mergeWirelessReceptions(now);
        bridge.detectStructuredSourceChanges();
        if (!bridge.dirtyWirelessPayloads.isEmpty()) transmittersChanged = true;
        bridge.expireTemporaryTransmitters(now);
        // The position hash spreads the once-per-20-ticks map span work across bridges so they do
        // not all run on the same tick; masking to 31 bits keeps the sum non-negative.
        if (Math.floorMod(now + (pos.asLong() & 0x7fff_ffffL), 20L) == 0L) {
            visualChanged |= bridge.expandDisplayedMapSpan(now);
        }
        boolean bigTouchChanged = false;
        if (bridge.bigTouchPending != null && bridge.currentBigTouchPending(now) == null) {
            bridge.bigTouchPending = null;
            bigTouchChanged = true;
        }
        visualChanged |= bridge.applyDeferredMapReceptionFit();
        for (var entry : bridge.leases.entrySet()) {
            // Strength is compared one tick before and after expiry so a lease lapsing this tick
            // is seen as a change, which drives both a transmitter refresh and a visual resync.
            int before = entry.getValue().maxStrength(Math.max(0, now - 1));
            int expired = entry.getValue().expire(now);
            int after = entry.getValue().maxStrength(now);
            if (before != after) { transmittersChanged = true; visualChanged = true; }
            if (expired > 0) bridge.publishChannelTimeout(entry.getKey(), after);
        }
        // Channels left with no live leases are removed so the lease map does not grow with stale
        // entries.
        bridge.leases.entrySet().removeIf(entry -> entry.getValue().size(now) == 0);
        if (bridge.pollRedstoneInputs(serverLevel)) { transmittersChanged = true; visualChanged = true; }
        bridge.detectStructuredStrengthChanges(now);
        if (transmittersChanged) bridge.refreshTransmitters();
        if (visualChanged || bigTouchChanged) bridge.syncPublicVisual();
        bridge.publishComputerEvents(now);
    }

    /**
     * Keeps the displayed map following the device; returns true if any channel's map state was
     * changed. Samples for channels no longer displayed are pruned.
     */
    private boolean expandDisplayedMapSpan(long now) {
        if (!screenEnabled()) {
            mapDeviceSamples = null;
            return false;
        }
        if (isAdaptiveBridge()) {
            if (mapDeviceSamples != null) {
                mapDeviceSamples.keySet().removeIf(id -> screenPlacements.stream()
                        .noneMatch(placement -> placement.channelId().equals(id)));
            }
            boolean changed = false;
            BridgeMapPoint device = null;
            for (var placement : screenPlacements) {
                BridgeChannel channel = state.find(placement.channelId()).orElse(null);
                if (channel == null || !BridgeChannel.isMapInteraction(channel.interactionMode())) {
                    if (mapDeviceSamples != null) mapDeviceSamples.remove(placement.channelId());
                    continue;
                }
                changed |= initializeDisplayedMapSpan(channel);
                if (device == null) device = mapDevicePoint();
                channel = state.find(channel.id()).orElse(channel);
                changed |= fitDisplayedMapAfterMovement(channel, device, now);
            }
            if (mapDeviceSamples != null && mapDeviceSamples.isEmpty()) mapDeviceSamples = null;
            return changed;
        }
        BridgeChannel channel = bigTouchPending == null
                ? state.selectedDisplayChannel().orElse(null)
                : state.find(bigTouchPending.channelId()).orElse(null);
        if (channel == null || !BridgeChannel.isMapInteraction(channel.interactionMode())) {
            mapDeviceSamples = null;
            return false;
        }
        if (mapDeviceSamples != null) {
            UUID displayedId = channel.id();
            mapDeviceSamples.keySet().removeIf(id -> !id.equals(displayedId));
        }
        boolean changed = initializeDisplayedMapSpan(channel);
        channel = state.find(channel.id()).orElse(channel);
        changed |= fitDisplayedMapAfterMovement(channel, mapDevicePoint(), now);
        return changed;
    }

    /**
     * The first sample, or an unmoved device, only records the position; a refit happens only on
     * real movement and is skipped while the user is panning that channel, leaving the old sample
     * in place so the move is handled after the pan ends.
     */
    private boolean fitDisplayedMapAfterMovement(BridgeChannel channel, BridgeMapPoint device, long now) {
        if (mapDeviceSamples == null) mapDeviceSamples = new HashMap<>();
        BridgeMapPoint previous = mapDeviceSamples.get(channel.id());
        if (previous == null || (previous.x() == device.x() && previous.z() == device.z())) {
            mapDeviceSamples.put(channel.id(), device);
            return false;
        }
        if (hasActiveMapPan(channel.id(), now)) return false;
        mapDeviceSamples.put(channel.id(), device);
        return fitMapAfterExternalChange(channel, device) != channel;
    }

    private boolean hasActiveMapPan(UUID channelId, long now) {
        if (mapPanSessions == null) return false;
        for (WorldMapPanSession session : mapPanSessions.values()) {
            if (session.expiresAt() > now && session.channelId().equals(channelId)) return true;
        }
        return false;
    }

    /**
     * Returns true when the span was initialized or the viewport center is still missing; a
     * rejected state replacement reports no change.
     */
    private boolean initializeDisplayedMapSpan(BridgeChannel channel) {
        if (channel == null || !BridgeChannel.isMapInteraction(channel.interactionMode())) return false;
        boolean missingCenter = mapViewportCenters == null || !mapViewportCenters.containsKey(channel.id());
        BridgeChannel replacement = withInitializedMapSpan(channel);
        if (replacement == channel && !missingCenter) return false;
        if (replacement != channel && state.replace(replacement) != BridgeState.MutationResult.OK) return false;
        setChanged();
        return true;
    }

    /**
     * Redstone leases are rebuilt only for sides whose power changed since the last poll; without
     * any bindings all redstone leases and remembered powers are cleared.
     */
    private boolean pollRedstoneInputs(ServerLevel level) {
        boolean changed = false;
        if (!state.hasRedstoneBindings()) {
            Arrays.fill(lastSidePower, 0);
            for (ChannelLeases runtime : leases.values()) {
                if (runtime.clearKind(SourceKind.REDSTONE) > 0) changed = true;
            }
            return changed;
        }
        List<BridgeChannel> channels = null;
        Direction bridgeFront = bridgeFront();
        for (Direction side : Direction.values()) {
            int power = sampleRedstonePower(level, side);
            int index = side.ordinal();
            if (power == lastSidePower[index]) continue;
            lastSidePower[index] = power;
            if (channels == null) channels = state.channels();
            // Each side is its own lease source, so clearing and re-setting one side leaves leases
            // from other sides intact.
            String source = "side:" + side.getSerializedName();
            for (BridgeChannel channel : channels) {
                ChannelLeases runtime = leases.get(channel.id());
                if (runtime != null && runtime.clear(SourceKind.REDSTONE, source)) changed = true;
                // A zero power only clears the side's lease; a new lease is set only for channels
                // whose bindings match this side and power.
                if (power <= 0 || !matchesRedstoneInput(channel.redstoneBindings(), side, power, bridgeFront)) {
                    continue;
                }
                RuntimeLeaseSetResult leaseResult = trySetRuntimeLease(
                        channel.id(), SourceKind.REDSTONE, source, power, level.getGameTime());
                if (leaseResult.changed()) noteExplicitLocalActivation(channel.id());
                if (leaseResult.changed()) changed = true;
            }
        }
        leases.entrySet().removeIf(entry -> entry.getValue().size(level.getGameTime()) == 0);
        return changed;
    }
    private boolean topologyMigration;

    public BridgeBlockEntity(BlockPos pos, BlockState state) {
        this(AFNBlockEntities.BRIDGE.get(), pos, state);
    }

    /**
     * Fills the last-seen side power with -1 so the first redstone reading on every side differs
     * from the stored value, even when that reading is 0.
     */
    protected BridgeBlockEntity(BlockEntityType<? extends BridgeBlockEntity> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // Uses -1 because valid redstone power is 0 to 15, so -1 can never equal a real reading.
        java.util.Arrays.fill(lastSidePower, -1);
    }

    /**
     * An adaptive bridge reports its loaded controller, which may be null. A plain bridge is its
     * own controller.
     */
    public BridgeBlockEntity controllerBridge() {
        if (this instanceof AdaptiveBridgeBlockEntity adaptive) {
            return adaptive.loadedController();
        }
        return this;
    }

    public boolean isAdaptiveBridge() {
        return this instanceof AdaptiveBridgeBlockEntity;
    }

    /**
     * Runs only on the server side of the controller of an adaptive structure. The ready flag
     * makes repeated calls start the runtime only once.
     */
    final void resumeAdaptiveRuntime() {
        if (!(isAdaptiveBridge() && level != null && !level.isClientSide && controllerBridge() == this)) {
            return;
        }
        if (adaptiveRuntimeReady) {
            return;
        }
        adaptiveRuntimeReady = true;
        topologyMigration = false;
        startBridgeRuntime();
        changedAndSync();
    }

    /**
     * Reverses resumeAdaptiveRuntime. It marks a topology migration in progress and tears down
     * structured rules, remote registration and receptions, the synaxis endpoint and the runtime,
     * in that order.
     */
    final void pauseAdaptiveRuntime() {
        adaptiveRuntimeReady = false;
        topologyMigration = true;
        clearStructuredRuntime();
        unregisterRemoteLive();

        clearRemoteReceptions();
        synaxisRuntime.unloaded(this);
        stopRuntime();
    }

    /**
     * Saves the full block entity state through saveAdditional so it can be moved to another block
     * of the same structure. The level must be non-null.
     */
    final CompoundTag exportAdaptiveState() {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, level.registryAccess());

        // Structure geometry is not part of the exported state.
        tag.remove("StructureX");
        tag.remove("StructureY");
        tag.remove("StructureWidth");
        tag.remove("StructureHeight");
        return tag;
    }

    /**
     * The topologyMigration flag is held only while loadAdditional runs, so the load code can tell
     * a migration import apart from a normal chunk load.
     */
    final void importAdaptiveState(CompoundTag tag) {
        topologyMigration = true;
        loadAdditional(tag, level.registryAccess());
        topologyMigration = false;
        setChanged();
    }

    /**
     * True when any setting differs from a freshly placed bridge. Note that computerRead and
     * computerActivate default to true and screenEnabled counts only when false.
     */
    final boolean hasAdaptiveBusinessState() {
        return hasCredential()
                || !state.channels().isEmpty()
                || remoteDeviceId != null
                || !state.screenEnabled()
                || screenInteractionLocked
                || !computerRead
                || !computerActivate
                || computerConfigure
                || !computerWhitelist.isEmpty();
    }

    /**
     * When identity is not carried over, the remote device registration is removed first. Loading
     * an empty tag then resets all state, and a fresh random endpoint id keeps this block from
     * reusing the old synaxis identity.
     */
    final void discardMigratedState(boolean transferredIdentity) {
        if (!transferredIdentity) {
            removeRemoteDeviceRegistration();
        }
        importAdaptiveState(new CompoundTag());
        synaxisRuntime.restoreEndpointId(UUID.randomUUID());
    }

    /**
     * Non-controller blocks report their controller's placements. When no controller is loaded,
     * the list is empty.
     */
    public List<BridgeScreenPlacement> screenPlacements() {
        BridgeBlockEntity controller = controllerBridge();
        if (controller == null) {
            return List.of();
        }
        if (controller != this) {
            return controller.screenPlacements();
        }
        return screenPlacements;
    }

    /**
     * Returns a translation key on failure and an empty string on success. Non-controller blocks
     * forward the call to their controller, so placements are only ever stored on the controller.
     */
    public String applyScreenPlacements(
            ServerPlayer player, long expectedRevision, List<BridgeScreenPlacement> requested) {
        BridgeBlockEntity controller = controllerBridge();
        if (controller == null) {
            return "message.create_afn.no_write_permission";
        }
        if (controller != this) {
            return controller.applyScreenPlacements(player, expectedRevision, requested);
        }
        if (player == null || !player.mayBuild()) {
            return "message.create_afn.no_write_permission";
        }
        // The caller must echo the current revision. A request built against an older state is
        // refused instead of overwriting newer changes.
        if (expectedRevision != revision()) {
            return "message.create_afn.bridge.stale_revision";
        }
        if (!validScreenPlacements(requested)) {
            return "message.create_afn.bridge.invalid_display_order";
        }

        List<UUID> displayed = requested.stream()
                .map(BridgeScreenPlacement::channelId)
                .toList();
        // Placements and the custom display channel order are replaced together, so the state's
        // displayed channel list always matches the placement order.
        BridgeState replacement = state.withCustomDisplayChannels(displayed).orElse(null);
        if (replacement == null) {
            return "message.create_afn.bridge.invalid_display_order";
        }
        state = replacement;
        screenPlacements = List.copyOf(requested);
        // Pending big-touch input and any drag are dropped, because their coordinates refer to the
        // old layout.
        bigTouchPending = null;
        clearBigTouchDrag();
        changedAndSync();
        return "";
    }

    private boolean validScreenPlacements(List<BridgeScreenPlacement> requested) {
        return validScreenPlacements(requested, state);
    }

    private boolean validScreenPlacements(
            List<BridgeScreenPlacement> requested, BridgeState candidateState) {
        // Rejects null and more than 64 placements. Each placement must name a distinct channel
        // that exists in candidateState, start at a non-negative x and y, and fit inside the
        // adaptive screen grid.
        if (requested == null || requested.size() > 64) {
            return false;
        }
        Set<UUID> seen = new HashSet<>();
        for (int index = 0; index < requested.size(); index++) {
            BridgeScreenPlacement placement = requested.get(index);
            // The x + width and y + height sums are widened to long so a huge width or height
            // cannot overflow int and pass the bound check. For example, x = 2147483000 with width
            // 1000 wraps negative in int but stays above the limit in long.
            if (placement == null
                    || placement.channelId() == null
                    || !seen.add(placement.channelId())
                    || candidateState.find(placement.channelId()).isEmpty()
                    || placement.x() < 0
                    || placement.y() < 0
                    || placement.width() < 1
                    || placement.width() > adaptiveScreenWidth()
                    || placement.height() < 1
                    || placement.height() > adaptiveScreenHeight()
                    || (long) placement.x() + placement.width() > adaptiveScreenWidth()
                    || (long) placement.y() + placement.height() > adaptiveScreenHeight()) {
                return false;
            }
            // Placements must not overlap any earlier one.
            for (int before = 0; before < index; before++) {
                BridgeScreenPlacement other = requested.get(before);
                if (placement.x() < other.x() + other.width()
                        && other.x() < placement.x() + placement.width()
                        && placement.y() < other.y() + other.height()
                        && other.y() < placement.y() + placement.height()) {
                    return false;
                }
            }
        }
        return true;
    }

    public int adaptiveScreenWidth() {
        return this instanceof AdaptiveBridgeBlockEntity adaptive ? adaptive.structureWidth() : 1;
    }

    public int adaptiveScreenHeight() {
        return this instanceof AdaptiveBridgeBlockEntity adaptive ? adaptive.structureHeight() : 1;
    }

    final boolean adaptiveRuntimeReady() {
        return adaptiveRuntimeReady;
    }

    /**
     * Returns a copy so callers cannot change the stored board stack.
     */
    public ItemStack authBoard() {
        return authBoard.copy();
    }

    public BoardData authData() {
        return BoardData.from(authBoard);
    }

    public boolean hasCredential() {
        return AFNItems.isAuthBoard(authBoard);
    }

    /**
     * A credential is usable only when a board is inserted, has an owner, and has a non-empty
     * frequency.
     */
    public boolean credentialReady() {
        BoardData data = authData();
        return hasCredential() && data.owner().isPresent() && !data.frequency().isEmpty();
    }
  /**
   * 200 ticks is ten seconds at the normal 20 ticks per second.
   */
  private static final int BIG_TOUCH_DESELECT_DELAY_TICKS = 200;
  /**
   * Sixty ticks, three seconds at 20 ticks per second, without a packet ends a pan gesture.
   */
  private static final long MAP_PAN_GRACE_TICKS = 60L;
  private static final int MAX_MAP_PAN_SESSIONS = 32;
  private static final int MAP_ZOOM_MIN = -4;
  private static final int MAP_ZOOM_MAX = 10;

    private static final int MAX_DISPLAY_NAME = 64;
    private static final int MAX_MAP_VIEWPORTS = 64;
    private static final int MAX_SCREEN_PLACEMENTS = 64;
    private static final double MAX_VIEWPORT_COORDINATE = 1.0E15D;
    private static final int MAX_MAP_POSITION_FINGERPRINT = 128;
    /**
     * This is an immutable snapshot of one channel as shown on screen. The compact constructor
     * normalises every field, so instances built through any overload or through fromTag obey the
     * same limits.
     */
    public record DisplayedChannelView(
            String title,
            String typeLabel,
            String value,
            int strength,
            boolean active,
            int displayIndex,
            int displayCount,
            String appearance,
            double minimum,
            double maximum,
            double realValue,
            boolean booleanValue,
            List<Double> realValues,
            boolean mapBackgroundHidden,
            BridgeMapPoint devicePoint,
            BridgeMapPoint targetPoint,
            int mapZoom,
            int mapRotation,
            double mapWorldSpan,
            List<BridgeMapPoint> mapFavorites,
            List<BridgeMapFavorite> mapFavoriteEntries,
            boolean pendingConfirmation,
            List<BridgeChartComponent> chartComponents,
            boolean realValueOverwide,
            boolean interactionEnabled,
            boolean showName,
            double pendingTouchU,
            double pendingTouchV,
            int mapSourceMask,
            boolean showIdle,
            String logisticsGroupName,
            String logisticsStatement,
            boolean barHorizontal,
            int controlPalette,
            int backgroundPalette,
            int controlColor,
            int backgroundColor,
            List<String> displayPresets,
            int otherColor,
            List<PagerMessage> dialogueMessages,
            Map<BridgeScreenColorSlot, Integer> screenColors
    ) {
        /**
         * Every overload and every with-method passes through here, so all clamping and capping
         * happens exactly once per instance.
         */
        public DisplayedChannelView {
            // Dialogue history is kept only for a dialogue appearance. Any other appearance always
            // ends up with an empty list.
            dialogueMessages = BridgeChannel.isDialogueInteraction(appearance)
                    ? BridgeDialogueHistory.bounded(dialogueMessages)
                    : List.of();
            screenColors = BridgeScreenColors.sanitize(screenColors);
            controlColor = BridgeDisplayColors.requireRgbOrInherited(controlColor);
            backgroundColor = BridgeDisplayColors.requireRgbOrInherited(backgroundColor);
            otherColor = BridgeDisplayColors.requireRgbOrInherited(otherColor);
            displayPresets = BridgeDisplayPresets.validate(displayPresets);
            // "bar_horizontal" is an older appearance name for a bar with the horizontal flag set.
            boolean legacyHorizontalBar = "bar_horizontal".equals(appearance);
            // The horizontal flag survives only for bar appearances, so any other appearance
            // always carries false. The legacy "bar_horizontal" name forces it to true even when
            // the caller passed false.
            barHorizontal = ("bar".equals(appearance) || legacyHorizontalBar) && (barHorizontal || legacyHorizontalBar);
            // The rename has to come after the flag is computed, because the flag test reads the
            // legacy name. It also has to come before the component limit lookup, so a legacy
            // horizontal bar gets the limit for "bar".
            if (legacyHorizontalBar) appearance = "bar";
            logisticsGroupName = cleanLabel(logisticsGroupName);
            logisticsStatement = logisticsStatement == null ? "" : logisticsStatement;
            // A statement over 1024 code points is discarded entirely, not truncated. The count is
            // in code points, so a surrogate pair counts as one.
            if (logisticsStatement.codePointCount(0, logisticsStatement.length()) > 1024) logisticsStatement = "";
            List<Double> safe = realValues == null ? List.of() : realValues;
            int realLimit = BridgeScreenValuePolicy.realComponentLimit(appearance);
            // The overwide flag applies only to "real" channels that are not maps. Once it is set
            // by the caller it stays set. It also turns on when more components arrive than the
            // appearance allows, even though the extra components are then dropped.
            realValueOverwide = !"map".equals(appearance)
                    && "real".equals(typeLabel)
                    && (realValueOverwide || safe.size() > realLimit);
            List<Double> bounded = new ArrayList<>(Math.min(realLimit, safe.size()));
            // The limit counts kept components, not input positions. Null and non-finite entries
            // are skipped without using a slot. For example, with a limit of 8 and 10 inputs of
            // which 2 are NaN, all 8 finite values are kept, and the flag is still set because 10
            // > 8.
            for (Double component : safe) {
                if (bounded.size() >= realLimit) break;
                if (component != null && Double.isFinite(component)) {
                    bounded.add(InformationValue.RealValue.truncate(component));
                }
            }
            // The list is never empty. With no usable components it falls back to the truncated
            // scalar value, or to 0.0 when that is non-finite. This is what keeps getFirst below
            // from throwing.
            realValues = bounded.isEmpty()
                    ? List.of(Double.isFinite(realValue) ? InformationValue.RealValue.truncate(realValue) : 0.0)
                    : List.copyOf(bounded);
            // The scalar value is always re-derived from the first component, so a scalar passed
            // alongside a non-empty component list is ignored.
            realValue = realValues.getFirst();
            // An overwide real value is shown with blank text rather than a partial list.
            if (realValueOverwide) value = "";
            // A missing device point becomes the origin, so toTag can write it without a null
            // check.
            devicePoint = devicePoint == null ? new BridgeMapPoint(0, 0, 0) : devicePoint;
            // Zoom is clamped to -4..10. For example, 15 becomes 10 and -9 becomes -4.
            mapZoom = Math.max(-4, Math.min(10, mapZoom));
            mapRotation = BridgeChannel.clampMapRotation(mapRotation);
            mapWorldSpan = BridgeChannel.clampMapWorldSpan(mapWorldSpan);
            controlPalette = BridgeChannel.clampPalette(controlPalette);
            backgroundPalette = BridgeChannel.clampPalette(backgroundPalette);
            // The palettes are clamped first and then folded into the source mask, so the mask and
            // the two palette fields always agree.
            mapSourceMask = BridgeChannel.withDisplayPalettes(mapSourceMask, controlPalette, backgroundPalette);
            List<BridgeMapPoint> safeFavorites = mapFavorites == null ? List.of() : mapFavorites;
            // At most 16 favourite points and 16 favourite entries are kept. The excess is cut
            // from the end.
            mapFavorites = List.copyOf(safeFavorites.subList(0, Math.min(16, safeFavorites.size())));
            List<BridgeMapFavorite> safeEntries = mapFavoriteEntries == null ? List.of() : mapFavoriteEntries;
            mapFavoriteEntries = List.copyOf(safeEntries.subList(0,
                    Math.min(16, safeEntries.size())));
            // Points given without entries produce automatic entries, one per point with its
            // index. The reverse direction is not derived here. fromTag builds the points list
            // from the entries instead.
            if (mapFavoriteEntries.isEmpty() && !mapFavorites.isEmpty()) {
                List<BridgeMapPoint> favoritePoints = mapFavorites;
                mapFavoriteEntries = IntStream.range(0, favoritePoints.size())
                        .mapToObj(index -> BridgeMapFavorite.automatic(favoritePoints.get(index), index))
                        .toList();
            }
            List<BridgeChartComponent> safeComponents = chartComponents == null ? List.of() : chartComponents;
            // At most 8 chart components are kept.
            chartComponents = List.copyOf(safeComponents.subList(0, Math.min(8, safeComponents.size())));
            // A non-finite touch coordinate falls back to the centre, 0.5. Every value is then
            // clamped into 0..1.
            pendingTouchU = Mth.clamp(Double.isFinite(pendingTouchU) ? pendingTouchU : 0.5, 0.0, 1.0);
            pendingTouchV = Mth.clamp(Double.isFinite(pendingTouchV) ? pendingTouchV : 0.5, 0.0, 1.0);
        }

        public DisplayedChannelView(
                String title,
                String typeLabel,
                String value,
                int strength,
                boolean active,
                int displayIndex,
                int displayCount,
                String appearance,
                double minimum,
                double maximum,
                double realValue,
                boolean booleanValue,
                List<Double> realValues,
                boolean mapBackgroundHidden,
                BridgeMapPoint devicePoint,
                BridgeMapPoint targetPoint,
                int mapZoom,
                int mapRotation,
                double mapWorldSpan,
                List<BridgeMapPoint> mapFavorites,
                List<BridgeMapFavorite> mapFavoriteEntries,
                boolean pendingConfirmation,
                List<BridgeChartComponent> chartComponents,
                boolean realValueOverwide,
                boolean interactionEnabled,
                boolean showName,
                double pendingTouchU,
                double pendingTouchV,
                int mapSourceMask,
                boolean showIdle,
                String logisticsGroupName,
                String logisticsStatement,
                boolean barHorizontal,
                int controlPalette,
                int backgroundPalette,
                int controlColor,
                int backgroundColor,
                List<String> displayPresets,
                int otherColor
        ) {
            // This overload takes no dialogue history and no screen color overrides, and passes
            // empty ones.
            this(title, typeLabel, value, strength, active, displayIndex, displayCount,
                    appearance, minimum, maximum, realValue, booleanValue, realValues,
                    mapBackgroundHidden, devicePoint, targetPoint, mapZoom, mapRotation,
                    mapWorldSpan, mapFavorites, mapFavoriteEntries, pendingConfirmation,
                    chartComponents, realValueOverwide, interactionEnabled, showName,
                    pendingTouchU, pendingTouchV, mapSourceMask, showIdle, logisticsGroupName,
                    logisticsStatement, barHorizontal, controlPalette, backgroundPalette,
                    controlColor, backgroundColor, displayPresets, otherColor, List.of(), Map.of());
        }

        public DisplayedChannelView(
                String title,
                String typeLabel,
                String value,
                int strength,
                boolean active,
                int displayIndex,
                int displayCount,
                String appearance,
                double minimum,
                double maximum,
                double realValue,
                boolean booleanValue,
                List<Double> realValues,
                boolean mapBackgroundHidden,
                BridgeMapPoint devicePoint,
                BridgeMapPoint targetPoint,
                int mapZoom,
                int mapRotation,
                double mapWorldSpan,
                List<BridgeMapPoint> mapFavorites,
                List<BridgeMapFavorite> mapFavoriteEntries,
                boolean pendingConfirmation,
                List<BridgeChartComponent> chartComponents,
                boolean realValueOverwide,
                boolean interactionEnabled,
                boolean showName,
                double pendingTouchU,
                double pendingTouchV,
                int mapSourceMask,
                boolean showIdle,
                String logisticsGroupName,
                String logisticsStatement,
                boolean barHorizontal,
                int controlPalette,
                int backgroundPalette,
                int controlColor,
                int backgroundColor,
                List<String> displayPresets
        ) {
            // The other color defaults to -1, which toTag treats as unset.
            this(title, typeLabel, value, strength, active, displayIndex, displayCount,
                    appearance, minimum, maximum, realValue, booleanValue, realValues,
                    mapBackgroundHidden, devicePoint, targetPoint, mapZoom, mapRotation,
                    mapWorldSpan, mapFavorites, mapFavoriteEntries, pendingConfirmation,
                    chartComponents, realValueOverwide, interactionEnabled, showName,
                    pendingTouchU, pendingTouchV, mapSourceMask, showIdle, logisticsGroupName,
                    logisticsStatement, barHorizontal, controlPalette, backgroundPalette,
                    controlColor, backgroundColor, displayPresets, -1);
        }

        public DisplayedChannelView(
                String title,
                String typeLabel,
                String value,
                int strength,
                boolean active,
                int displayIndex,
                int displayCount,
                String appearance,
                double minimum,
                double maximum,
                double realValue,
                boolean booleanValue,
                List<Double> realValues,
                boolean mapBackgroundHidden,
                BridgeMapPoint devicePoint,
                BridgeMapPoint targetPoint,
                int mapZoom,
                int mapRotation,
                double mapWorldSpan,
                List<BridgeMapPoint> mapFavorites,
                List<BridgeMapFavorite> mapFavoriteEntries,
                boolean pendingConfirmation,
                List<BridgeChartComponent> chartComponents,
                boolean realValueOverwide,
                boolean interactionEnabled,
                boolean showName,
                double pendingTouchU,
                double pendingTouchV,
                int mapSourceMask,
                boolean showIdle,
                String logisticsGroupName,
                String logisticsStatement,
                boolean barHorizontal,
                int controlPalette,
                int backgroundPalette
        ) {
            // Control and background colors default to -1 (unset), with no display presets.
            this(title, typeLabel, value, strength, active, displayIndex, displayCount,
                    appearance, minimum, maximum, realValue, booleanValue, realValues,
                    mapBackgroundHidden, devicePoint, targetPoint, mapZoom, mapRotation,
                    mapWorldSpan, mapFavorites, mapFavoriteEntries, pendingConfirmation,
                    chartComponents, realValueOverwide, interactionEnabled, showName,
                    pendingTouchU, pendingTouchV, mapSourceMask, showIdle, logisticsGroupName,
                    logisticsStatement, barHorizontal, controlPalette, backgroundPalette,
                    -1, -1, List.of());
        }

        public DisplayedChannelView(
                String title,
                String typeLabel,
                String value,
                int strength,
                boolean active,
                int displayIndex,
                int displayCount,
                String appearance,
                double minimum,
                double maximum,
                double realValue,
                boolean booleanValue,
                List<Double> realValues,
                boolean mapBackgroundHidden,
                BridgeMapPoint devicePoint,
                BridgeMapPoint targetPoint,
                int mapZoom,
                int mapRotation,
                double mapWorldSpan,
                List<BridgeMapPoint> mapFavorites,
                List<BridgeMapFavorite> mapFavoriteEntries,
                boolean pendingConfirmation,
                List<BridgeChartComponent> chartComponents,
                boolean realValueOverwide,
                boolean interactionEnabled,
                boolean showName,
                double pendingTouchU,
                double pendingTouchV,
                int mapSourceMask,
                boolean showIdle
        ) {
            // This overload takes no palettes. They are recovered from the mask, so a mask
            // carrying palettes keeps them.
            this(title, typeLabel, value, strength, active, displayIndex, displayCount,
                    appearance, minimum, maximum, realValue, booleanValue, realValues,
                    mapBackgroundHidden, devicePoint, targetPoint, mapZoom, mapRotation,
                    mapWorldSpan, mapFavorites, mapFavoriteEntries, pendingConfirmation,
                    chartComponents, realValueOverwide, interactionEnabled, showName,
                    pendingTouchU, pendingTouchV, mapSourceMask, showIdle, "", "", false,
                    BridgeChannel.controlPaletteFromMask(mapSourceMask),
                    BridgeChannel.backgroundPaletteFromMask(mapSourceMask));
        }

        public DisplayedChannelView(
                String title,
                String typeLabel,
                String value,
                int strength,
                boolean active,
                int displayIndex,
                int displayCount,
                String appearance,
                double minimum,
                double maximum,
                double realValue,
                boolean booleanValue,
                List<Double> realValues,
                boolean mapBackgroundHidden,
                BridgeMapPoint devicePoint,
                BridgeMapPoint targetPoint,
                int mapZoom,
                int mapRotation,
                double mapWorldSpan,
                List<BridgeMapPoint> mapFavorites,
                List<BridgeMapFavorite> mapFavoriteEntries,
                boolean pendingConfirmation,
                List<BridgeChartComponent> chartComponents,
                boolean realValueOverwide,
                boolean interactionEnabled,
                boolean showName,
                double pendingTouchU,
                double pendingTouchV
        ) {
            // The default mask is used here with both palettes at 0. The canonical constructor
            // then folds those palettes into the mask.
            this(title, typeLabel, value, strength, active, displayIndex, displayCount,
                    appearance, minimum, maximum, realValue, booleanValue, realValues,
                    mapBackgroundHidden, devicePoint, targetPoint, mapZoom, mapRotation,
                    mapWorldSpan, mapFavorites, mapFavoriteEntries, pendingConfirmation,
                    chartComponents, realValueOverwide, interactionEnabled, showName,
                    pendingTouchU, pendingTouchV, 4_194_311, true, "", "", false, 0, 0);
        }

        public DisplayedChannelView(
                String title,
                String typeLabel,
                String value,
                int strength,
                boolean active,
                int displayIndex,
                int displayCount,
                String appearance,
                double minimum,
                double maximum,
                double realValue,
                boolean booleanValue,
                List<Double> realValues,
                boolean mapBackgroundHidden,
                BridgeMapPoint devicePoint,
                BridgeMapPoint targetPoint,
                int mapZoom,
                int mapRotation,
                double mapWorldSpan,
                List<BridgeMapPoint> mapFavorites,
                List<BridgeMapFavorite> mapFavoriteEntries,
                boolean pendingConfirmation,
                List<BridgeChartComponent> chartComponents
        ) {
            // The overwide flag is derived with a fixed threshold of 8, whatever the appearance.
            // The canonical constructor still applies the appearance limit on top.
            this(title, typeLabel, value, strength, active, displayIndex, displayCount, appearance,
                    minimum, maximum, realValue, booleanValue, realValues, mapBackgroundHidden,
                    devicePoint, targetPoint, mapZoom, mapRotation, mapWorldSpan, mapFavorites,
                    mapFavoriteEntries, pendingConfirmation, chartComponents,
                    "real".equals(typeLabel) && realValues != null && realValues.size() > 8,
                    true, true, 0.5, 0.5, 4_194_311, true);
        }

        public DisplayedChannelView(
                String title,
                String typeLabel,
                String value,
                int strength,
                boolean active,
                int displayIndex,
                int displayCount,
                String appearance,
                double minimum,
                double maximum,
                double realValue,
                boolean booleanValue,
                List<Double> realValues,
                boolean mapBackgroundHidden,
                BridgeMapPoint devicePoint,
                BridgeMapPoint targetPoint,
                int mapZoom,
                List<BridgeMapPoint> mapFavorites,
                List<BridgeMapFavorite> mapFavoriteEntries,
                boolean pendingConfirmation
        ) {
            // Rotation 0 and span 0.0 are passed here. The canonical constructor runs them through
            // the channel clamps.
            this(title, typeLabel, value, strength, active, displayIndex, displayCount,
                    appearance, minimum, maximum, realValue, booleanValue, realValues,
                    mapBackgroundHidden, devicePoint, targetPoint, mapZoom, 0, 0.0, mapFavorites,
                    mapFavoriteEntries, pendingConfirmation, List.of(), false, true, true,
                    0.5, 0.5, 4_194_311, true);
        }

        public DisplayedChannelView(
                String title,
                String typeLabel,
                String value,
                int strength,
                boolean active,
                int displayIndex,
                int displayCount,
                String appearance,
                double minimum,
                double maximum,
                double realValue,
                boolean booleanValue,
                List<Double> realValues,
                BridgeMapPoint devicePoint,
                BridgeMapPoint targetPoint,
                int mapZoom,
                List<BridgeMapPoint> mapFavorites,
                List<BridgeMapFavorite> mapFavoriteEntries,
                boolean pendingConfirmation
        ) {
            this(title, typeLabel, value, strength, active, displayIndex, displayCount,
                    appearance, minimum, maximum, realValue, booleanValue, realValues, false,
                    devicePoint, targetPoint, mapZoom, 0, 0.0, mapFavorites, mapFavoriteEntries,
                    pendingConfirmation, List.of(), false, true, true, 0.5, 0.5,
                    4_194_311, true);
        }

        public DisplayedChannelView(
                String title,
                String typeLabel,
                String value,
                int strength,
                boolean active,
                int displayIndex,
                int displayCount,
                String appearance,
                double minimum,
                double maximum,
                double realValue,
                boolean booleanValue,
                List<Double> realValues
        ) {
            // With no map data given, the device point is the origin, there is no target, and zoom
            // is 1.
            this(title, typeLabel, value, strength, active, displayIndex, displayCount, appearance, minimum, maximum,
                    realValue, booleanValue, realValues, false, new BridgeMapPoint(0, 0, 0), null, 1, 0, 0.0, List.of(), List.of(), false, List.of(),
                    false, true, true, 0.5, 0.5, 4_194_311, true);
        }

        public DisplayedChannelView(
                String title,
                String typeLabel,
                String value,
                int strength,
                boolean active,
                int displayIndex,
                int displayCount,
                String appearance,
                double minimum,
                double maximum,
                double realValue,
                boolean booleanValue
        ) {
            // The scalar value becomes the single component.
            this(title, typeLabel, value, strength, active, displayIndex, displayCount, appearance, minimum, maximum,
                    realValue, booleanValue, List.of(realValue), false,
                    new BridgeMapPoint(0, 0, 0), null, 1, 0, 0.0, List.of(), List.of(), false, List.of(), false,
                    true, true, 0.5, 0.5, 4_194_311, true);
        }

        public DisplayedChannelView(String title, String typeLabel, String value, int strength, boolean active) {
            // The default range is 0..15 with the "default" appearance.
            this(title, typeLabel, value, strength, active, 0, 0, "default", 0.0, 15.0, 0.0, false, List.of(0.0), false,
                    new BridgeMapPoint(0, 0, 0), null, 1, 0, 0.0, List.of(), List.of(), false, List.of(), false,
                    true, true, 0.5, 0.5, 4_194_311, true);
        }

        /**
         * A cleared bit means shown. Setting bit 8 hides the connection line.
         */
        public boolean mapShowConnection() {
            return (mapSourceMask & 8) == 0;
        }

        /**
         * Real channels read map data from their components, and other channels parse the text.
         * When nothing parses, a non-null target point becomes a single unnamed point.
         */
        public BridgeMapData mapData() {
            BridgeMapData data = "real".equals(typeLabel)
                    ? BridgeMapData.fromInformation(new InformationValue.RealValue(realValues))
                    : BridgeMapData.parseText(value);
            return data.isEmpty() && targetPoint != null
                    ? new BridgeMapData(List.of(new BridgeMapData.NamedPoint(targetPoint, "")), List.of(), List.of())
                    : data;
        }

        public boolean mapShowDistance() {
            return (mapSourceMask & 0x10) == 0;
        }

        public boolean mapShowCoordinates() {
            return (mapSourceMask & 0x80) == 0;
        }

        /**
         * This returns the control palette. The background palette is not consulted.
         */
        public int displayPalette() {
            return controlPalette;
        }

        public String chartComponentName(int index) {
            return index >= 0 && index < chartComponents.size() ? chartComponents.get(index).name() : "";
        }

        /**
         * An index outside the chart components falls back to the channel's own range.
         */
        public double chartMinimum(int index) {
            return index >= 0 && index < chartComponents.size() ? chartComponents.get(index).minimum() : minimum;
        }

        public double chartMaximum(int index) {
            return index >= 0 && index < chartComponents.size() ? chartComponents.get(index).maximum() : maximum;
        }

        public DisplayedChannelView withDevicePoint(BridgeMapPoint replacement) {
            // This returns the same instance when nothing changes, so callers can compare by
            // reference.
            if (replacement == null || replacement.equals(devicePoint)) return this;
            return new DisplayedChannelView(title, typeLabel, value, strength, active, displayIndex,
                    displayCount, appearance, minimum, maximum, realValue, booleanValue, realValues,
                    mapBackgroundHidden, replacement, targetPoint, mapZoom, mapRotation,
                    mapWorldSpan, mapFavorites, mapFavoriteEntries, pendingConfirmation,
                    chartComponents, realValueOverwide, interactionEnabled, showName,
                    pendingTouchU, pendingTouchV, mapSourceMask, showIdle, logisticsGroupName,
                    logisticsStatement, barHorizontal, controlPalette, backgroundPalette,
                    controlColor, backgroundColor, displayPresets, otherColor, dialogueMessages,
                    screenColors);
        }

        public DisplayedChannelView withDisplayColors(int controls, int background) {
            return withDisplayColors(controls, background, otherColor);
        }

        public DisplayedChannelView withDisplayColors(int controls, int background, int other) {
            return new DisplayedChannelView(title, typeLabel, value, strength, active, displayIndex,
                    displayCount, appearance, minimum, maximum, realValue, booleanValue, realValues,
                    mapBackgroundHidden, devicePoint, targetPoint, mapZoom, mapRotation,
                    mapWorldSpan, mapFavorites, mapFavoriteEntries, pendingConfirmation,
                    chartComponents, realValueOverwide, interactionEnabled, showName,
                    pendingTouchU, pendingTouchV, mapSourceMask, showIdle, logisticsGroupName,
                    logisticsStatement, barHorizontal, controlPalette, backgroundPalette,
                    controls, background, displayPresets, other, dialogueMessages, screenColors);
        }

        public DisplayedChannelView withOtherColor(int value) {
            return withDisplayColors(controlColor, backgroundColor, value);
        }

        public DisplayedChannelView withDisplayPresets(List<String> options) {
            return new DisplayedChannelView(title, typeLabel, value, strength, active, displayIndex,
                    displayCount, appearance, minimum, maximum, realValue, booleanValue, realValues,
                    mapBackgroundHidden, devicePoint, targetPoint, mapZoom, mapRotation,
                    mapWorldSpan, mapFavorites, mapFavoriteEntries, pendingConfirmation,
                    chartComponents, realValueOverwide, interactionEnabled, showName,
                    pendingTouchU, pendingTouchV, mapSourceMask, showIdle, logisticsGroupName,
                    logisticsStatement, barHorizontal, controlPalette, backgroundPalette,
                    controlColor, backgroundColor, options, otherColor, dialogueMessages,
                    screenColors);
        }

        public DisplayedChannelView withScreenColors(Map<BridgeScreenColorSlot, Integer> overrides) {
            Map<BridgeScreenColorSlot, Integer> sanitized = BridgeScreenColors.sanitize(overrides);
            // Overrides are compared after sanitizing, so inputs that sanitize to the current map
            // reuse this instance.
            if (screenColors.equals(sanitized)) return this;
            return new DisplayedChannelView(title, typeLabel, value, strength, active, displayIndex,
                    displayCount, appearance, minimum, maximum, realValue, booleanValue, realValues,
                    mapBackgroundHidden, devicePoint, targetPoint, mapZoom, mapRotation,
                    mapWorldSpan, mapFavorites, mapFavoriteEntries, pendingConfirmation,
                    chartComponents, realValueOverwide, interactionEnabled, showName,
                    pendingTouchU, pendingTouchV, mapSourceMask, showIdle, logisticsGroupName,
                    logisticsStatement, barHorizontal, controlPalette, backgroundPalette,
                    controlColor, backgroundColor, displayPresets, otherColor, dialogueMessages,
                    sanitized);
        }

        /**
         * The messages are bounded only when the appearance is a dialogue one. Otherwise they are
         * dropped by the canonical constructor.
         */
        public DisplayedChannelView withDialogueMessages(List<PagerMessage> messages) {
            return new DisplayedChannelView(title, typeLabel, value, strength, active, displayIndex,
                    displayCount, appearance, minimum, maximum, realValue, booleanValue,
                    realValues, mapBackgroundHidden, devicePoint, targetPoint,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, mapFavoriteEntries,
                    pendingConfirmation, chartComponents, realValueOverwide,
                    interactionEnabled, showName, pendingTouchU, pendingTouchV,
                    mapSourceMask, showIdle, logisticsGroupName, logisticsStatement,
                    barHorizontal, controlPalette, backgroundPalette, controlColor,
                    backgroundColor, displayPresets, otherColor, messages, screenColors);
        }

        CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putString("title", cleanLabel(title));
            tag.putString("type", cleanLabel(typeLabel));
            ChannelTextStorage.put(tag, "value", value == null ? "" : value);
            // Strength is clamped to 0..15 only when written. A view held in memory can still
            // carry an out-of-range value.
            tag.putInt("strength", Math.max(0, Math.min(15, strength)));
            tag.putBoolean("active", active);
            tag.putInt("display_index", Math.max(0, displayIndex));
            tag.putInt("display_count", Math.max(0, displayCount));
            // A null appearance is written as "default", matching the fallback in fromTag.
            tag.putString("appearance", appearance == null ? "default" : appearance);
            // The flag is written only when true. An absent key reads as false.
            if (barHorizontal) tag.putBoolean("bar_horizontal", true);
            tag.putByte("control_palette", (byte) controlPalette);
            tag.putByte("background_palette", (byte) backgroundPalette);
            // A negative color means "inherit" and is not written. fromTag restores -1 when the
            // key is absent.
            if (controlColor >= 0) tag.putInt("control_color", controlColor);
            if (backgroundColor >= 0) tag.putInt("background_color", backgroundColor);
            if (otherColor >= 0) tag.putInt("other_color", otherColor);
            BridgeScreenColors.writeInto(tag, screenColors);
            if (!displayPresets.isEmpty()) {
                ListTag options = new ListTag();
                displayPresets.forEach(option -> options.add(StringTag.valueOf(option)));
                tag.put("display_presets", options);
            }
            if (!dialogueMessages.isEmpty()) {
                ListTag messages = new ListTag();
                dialogueMessages.forEach(message -> messages.add(message.toTag()));
                tag.put("dialogue_messages", messages);
            }
            // Non-finite bounds are written as the 0..15 defaults so the tag always holds finite
            // numbers.
            tag.putDouble("minimum", Double.isFinite(minimum) ? minimum : 0.0);
            tag.putDouble("maximum", Double.isFinite(maximum) ? maximum : 15.0);
            tag.putDouble("real_value", Double.isFinite(realValue) ? realValue : 0.0);
            ListTag encodedValues = new ListTag();
            // Every component here is finite, because the canonical constructor filtered them.
            realValues.forEach(component -> encodedValues.add(DoubleTag.valueOf(component)));
            tag.put("real_values", encodedValues);
            if (realValueOverwide) tag.putBoolean("real_value_overwide", true);
            tag.putBoolean("boolean_value", booleanValue);
            if (mapBackgroundHidden) tag.putBoolean("map_background_hidden", true);
            // The default mask is not written. fromTag restores the same value when the key is
            // absent, so both sides must change together.
            if (mapSourceMask != 4_194_311) tag.putInt("map_source_mask", mapSourceMask);
            tag.putBoolean("pending_confirmation", pendingConfirmation);
            // Touch coordinates are persisted only while a confirmation is pending. Otherwise they
            // reload as 0.5.
            if (pendingConfirmation) {
                tag.putDouble("pending_touch_u", pendingTouchU);
                tag.putDouble("pending_touch_v", pendingTouchV);
            }
            // Only false is written for these three flags. fromTag reads an absent key as true.
            if (!interactionEnabled) tag.putBoolean("interaction_enabled", false);
            if (!showName) tag.putBoolean("show_name", false);
            if (!showIdle) tag.putBoolean("show_idle", false);
            if (!logisticsGroupName.isEmpty()) tag.putString("logistics_group_name", logisticsGroupName);
            if (!logisticsStatement.isEmpty()) tag.putString("logistics_statement", logisticsStatement);
            // The device point is always present after construction, so it is written
            // unconditionally.
            tag.put("map_device", devicePoint.toTag());
            if (targetPoint != null) tag.put("map_target", targetPoint.toTag());
            tag.putInt("map_zoom", mapZoom);
            if (mapRotation != 0) tag.putInt("map_rotation", mapRotation);
            // A span of zero or less is omitted and reloads as 0.0.
            if (mapWorldSpan > 0.0) tag.putDouble("map_world_span", mapWorldSpan);
            if (!mapFavoriteEntries.isEmpty()) {
                ListTag encodedFavorites = new ListTag();
                mapFavoriteEntries.forEach(favorite -> encodedFavorites.add(favorite.toTag()));
                tag.put("map_favorites", encodedFavorites);
            }
            if (!chartComponents.isEmpty()) {
                ListTag encodedComponents = new ListTag();
                chartComponents.forEach(component -> encodedComponents.add(component.toTag()));
                tag.put("chart_components", encodedComponents);
            }
            return tag;
        }

        /**
         * Missing keys fall back to the same defaults the short constructors use, and the
         * canonical constructor re-applies every limit.
         */
        static DisplayedChannelView fromTag(CompoundTag tag) {
            List<String> options = new ArrayList<>();
            ListTag encodedOptions = tag.getList("display_presets", Tag.TAG_STRING);
            // Presets are capped at 32 while reading, before the constructor validates them.
            for (int index = 0; index < encodedOptions.size() && index < 32; index++) {
                options.add(encodedOptions.getString(index));
            }
            List<Double> realValues = new ArrayList<>();
            boolean realValueOverwide = tag.getBoolean("real_value_overwide");
            // The limit is looked up from the raw stored appearance, which may still be the legacy
            // name. The constructor applies its own limit again after renaming it.
            int realLimit = BridgeScreenValuePolicy.realComponentLimit(tag.getString("appearance"));
            if (tag.contains("real_values", Tag.TAG_LIST)) {
                ListTag encoded = tag.getList("real_values", Tag.TAG_DOUBLE);
                // The stored flag is kept, and it is also set when the stored list exceeds the
                // limit, so trimming on load still blanks the text.
                realValueOverwide |= encoded.size() > realLimit;
                for (int index = 0; index < encoded.size() && index < realLimit; index++) {
                    double component = encoded.getDouble(index);
                    if (Double.isFinite(component)) realValues.add(component);
                }
            }
            // A device point that fails to parse falls back to the origin.
            BridgeMapPoint devicePoint = tag.contains("map_device", Tag.TAG_COMPOUND)
                    ? BridgeMapPoint.fromTag(tag.getCompound("map_device")).orElse(new BridgeMapPoint(0, 0, 0))
                    : new BridgeMapPoint(0, 0, 0);
            // A target that fails to parse is treated as no target.
            BridgeMapPoint targetPoint = tag.contains("map_target", Tag.TAG_COMPOUND)
                    ? BridgeMapPoint.fromTag(tag.getCompound("map_target")).orElse(null)
                    : null;
            List<BridgeMapFavorite> mapFavoriteEntries = new ArrayList<>();
            if (tag.contains("map_favorites", Tag.TAG_LIST)) {
                ListTag encoded = tag.getList("map_favorites", Tag.TAG_COMPOUND);
                // The cap counts accepted entries. The raw list index is passed through even when
                // earlier entries failed to parse.
                for (int index = 0; index < encoded.size() && mapFavoriteEntries.size() < 16; index++) {
                    BridgeMapFavorite.fromTag(encoded.getCompound(index), index).ifPresent(mapFavoriteEntries::add);
                }
            }
            // Points are derived from the parsed entries, so the two lists always line up one to
            // one.
            List<BridgeMapPoint> mapFavorites = mapFavoriteEntries.stream().map(BridgeMapFavorite::point).toList();
            List<BridgeChartComponent> chartComponents = new ArrayList<>();
            if (tag.contains("chart_components", Tag.TAG_LIST)) {
                ListTag encoded = tag.getList("chart_components", Tag.TAG_COMPOUND);
                for (int index = 0; index < encoded.size() && chartComponents.size() < 8; index++) {
                    BridgeChartComponent.fromTag(encoded.getCompound(index)).ifPresent(chartComponents::add);
                }
            }
            return new DisplayedChannelView(
                    tag.getString("title"),
                    tag.getString("type"),
                    ChannelTextStorage.get(tag, "value"),
                    tag.getInt("strength"),
                    tag.getBoolean("active"),
                    Math.max(0, tag.getInt("display_index")),
                    Math.max(0, tag.getInt("display_count")),
                    tag.contains("appearance", Tag.TAG_STRING) ? tag.getString("appearance") : "default",
                    tag.contains("minimum", Tag.TAG_ANY_NUMERIC) ? tag.getDouble("minimum") : 0.0,
                    tag.contains("maximum", Tag.TAG_ANY_NUMERIC) ? tag.getDouble("maximum") : 15.0,
                    tag.contains("real_value", Tag.TAG_ANY_NUMERIC) ? tag.getDouble("real_value") : 0.0,
                    tag.getBoolean("boolean_value"),
                    realValues,
                    tag.getBoolean("map_background_hidden"),
                    devicePoint,
                    targetPoint,
                    tag.contains("map_zoom", Tag.TAG_ANY_NUMERIC) ? tag.getInt("map_zoom") : 1,
                    tag.contains("map_rotation", Tag.TAG_ANY_NUMERIC) ? tag.getInt("map_rotation") : 0,
                    tag.contains("map_world_span", Tag.TAG_ANY_NUMERIC) ? tag.getDouble("map_world_span") : 0.0,
                    mapFavorites,
                    mapFavoriteEntries,
                    tag.getBoolean("pending_confirmation"),
                    chartComponents,
                    realValueOverwide,
                    !tag.contains("interaction_enabled", Tag.TAG_BYTE) || tag.getBoolean("interaction_enabled"),
                    !tag.contains("show_name", Tag.TAG_BYTE) || tag.getBoolean("show_name"),
                    tag.contains("pending_touch_u", Tag.TAG_ANY_NUMERIC) ? tag.getDouble("pending_touch_u") : 0.5,
                    tag.contains("pending_touch_v", Tag.TAG_ANY_NUMERIC) ? tag.getDouble("pending_touch_v") : 0.5,
                    tag.contains("map_source_mask", Tag.TAG_ANY_NUMERIC) ? tag.getInt("map_source_mask") : 4_194_311,
                    !tag.contains("show_idle", Tag.TAG_BYTE) || tag.getBoolean("show_idle"),
                    tag.getString("logistics_group_name"),
                    tag.getString("logistics_statement"),
                    tag.getBoolean("bar_horizontal") || "bar_horizontal".equals(tag.getString("appearance")),
                    tag.contains("control_palette", Tag.TAG_ANY_NUMERIC)
                            ? tag.getInt("control_palette")
                            : BridgeChannel.controlPaletteFromMask(tag.getInt("map_source_mask")),
                    tag.contains("background_palette", Tag.TAG_ANY_NUMERIC)
                            ? tag.getInt("background_palette")
                            : BridgeChannel.backgroundPaletteFromMask(tag.getInt("map_source_mask")),
                    tag.contains("control_color", Tag.TAG_ANY_NUMERIC)
                            ? tag.getInt("control_color") : -1,
                    tag.contains("background_color", Tag.TAG_ANY_NUMERIC)
                            ? tag.getInt("background_color") : -1,
                    options,
                    tag.contains("other_color", Tag.TAG_ANY_NUMERIC)
                            ? tag.getInt("other_color") : -1,
                    BridgeDialogueHistory.fromTag(tag.getList("dialogue_messages", Tag.TAG_COMPOUND)).messages(),
                    tag.contains("screen_colors", Tag.TAG_COMPOUND)
                            ? BridgeScreenColors.load(tag.getCompound("screen_colors"))
                            : Map.of());
        }
    }

}
