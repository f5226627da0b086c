package com.daltedex.bridge;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeLogisticsPresets;
import com.daltedex.bridge.model.BridgeMapData;
import com.daltedex.bridge.model.BridgeMapFavorite;
import com.daltedex.bridge.model.BridgeMapPoint;
import com.daltedex.bridge.model.BridgeState;
import com.daltedex.bridge.model.BridgeSwitchValue;
import com.daltedex.bridge.model.InformationValue;
import com.daltedex.bridge.model.UnifiedChannelValueInput;
import com.daltedex.network.MapEntityPackets;
import com.daltedex.network.bridge.BridgeMapRefreshPayload;
import com.daltedex.pager.PagerMessage;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.security.AuthBoardSecurityAccess;
import com.daltedex.security.AuthBoardVisualAccess;
import com.daltedex.structured.StructuredRuleWork;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

public class BridgeBlockEntity extends BlockEntity implements AuthBoardVisualAccess, AuthBoardSecurityAccess, BridgeComputerAccess,
    AFNRemoteWakeService.RemoteWakeTarget, StructuredRuleWork {
    private BridgeState state = new BridgeState();
    private BigTouchPending bigTouchPending;
    private boolean bigTouchDragging;
    private long bigTouchDraggingUntil;


    private boolean screenInteractionLocked;

    public enum DirectEditResult {
        OK,
        NO_PERMISSION,
        INVALID_TARGET,
        REVISION_CONFLICT,
        INVALID_VALUE,
        READ_ONLY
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

}
