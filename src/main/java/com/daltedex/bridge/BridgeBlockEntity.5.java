package com.daltedex.bridge;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeMapPoint;
import com.daltedex.bridge.model.BridgeScreenPlacement;
import com.daltedex.bridge.model.BridgeState;
import com.daltedex.bridge.model.BridgeValueKind;
import com.daltedex.bridge.model.InformationValue;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.security.AuthBoardSecurityAccess;
import com.daltedex.security.AuthBoardVisualAccess;
import com.daltedex.structured.StructuredRuleWork;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BridgeBlockEntity extends BlockEntity implements AuthBoardVisualAccess, AuthBoardSecurityAccess,
        BridgeComputerAccess, AFNRemoteWakeService.RemoteWakeTarget, StructuredRuleWork {
    private BridgeState state = new BridgeState();
    private BigTouchPending bigTouchPending;
    private boolean bigTouchDragging;
    private UUID bigTouchDraggingPlayer;
    private long bigTouchDraggingUntil;
    private List<BridgeScreenPlacement> screenPlacements = List.of();

    /**
     * Outcome of a server-side direct edit.
     */
    public enum DirectEditResult {
        OK, NO_PERMISSION, INVALID_TARGET, REVISION_CONFLICT, INVALID_VALUE, READ_ONLY
    }

    private enum InformationWritePriority {
        WIRELESS, SYNAXIS, COMPUTER, PLAYER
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

}
