package com.daltedex.bridge;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeChartComponent;
import com.daltedex.bridge.model.BridgeDisplayPresets;
import com.daltedex.bridge.model.BridgeMapFavorite;
import com.daltedex.bridge.model.BridgeMapPoint;
import com.daltedex.bridge.model.BridgeScreenColorSlot;
import com.daltedex.bridge.model.BridgeScreenColors;
import com.daltedex.bridge.model.BridgeState;
import com.daltedex.bridge.model.BridgeValueKind;
import com.daltedex.bridge.model.ChannelLeases;
import com.daltedex.bridge.model.InformationValue;
import com.daltedex.bridge.model.SourceKind;
import com.daltedex.bridge.model.UnifiedChannelValueInput;
import com.daltedex.pager.PagerMessage;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.security.AuthBoardSecurityAccess;
import com.daltedex.security.AuthBoardVisualAccess;
import com.daltedex.structured.StructuredRuleWork;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BridgeBlockEntity extends BlockEntity
        implements AuthBoardVisualAccess, AuthBoardSecurityAccess, BridgeComputerAccess,
        AFNRemoteWakeService.RemoteWakeTarget, StructuredRuleWork {
    private BridgeState state = new BridgeState();
    private final Map<UUID, ChannelLeases> leases = new HashMap<>();
    private Map<UUID, Integer> adaptiveTextItemIndices;
    private UUID clientMapSelectedChannel;
    private Map<UUID, WorldMapPanSession> mapPanSessions;
    private DeferredMapReceptionFit deferredMapReceptionFit;
    private Map<UUID, LogisticsDispatch> logisticsDispatches;
    private Map<UUID, Long> dialogueDispatchRevisions;
    private Map<UUID, BridgeDialogueHistory> dialogueHistories;
    private Map<UUID, DialogueProjection> dialogueProjections;
    private final Map<UUID, WirelessChannelRuntime> wirelessRuntime = new HashMap<>();
    private final Set<UUID> dirtyWirelessPayloads = new HashSet<>();
    private BigTouchPending bigTouchPending;

    private enum InformationWritePriority {
        WIRELESS,
        SYNAXIS,
        COMPUTER,
        PLAYER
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

    private record DeferredMapReceptionFit(UUID channelId, long informationRevision,
                                           InformationValue value, BridgeMapGeometry.Viewport viewport) {}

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

    public enum DirectEditResult {
        OK,
        NO_PERMISSION,
        INVALID_TARGET,
        REVISION_CONFLICT,
        INVALID_VALUE,
        READ_ONLY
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

}
