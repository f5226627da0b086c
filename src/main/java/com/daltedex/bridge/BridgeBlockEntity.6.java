package com.daltedex.bridge;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeMapFavorite;
import com.daltedex.bridge.model.BridgeMapPoint;
import com.daltedex.bridge.model.BridgeScreenColorSlot;
import com.daltedex.bridge.model.BridgeScreenPlacement;
import com.daltedex.bridge.model.BridgeState;
import com.daltedex.bridge.model.BridgeValueKind;
import com.daltedex.bridge.model.InformationValue;
import com.daltedex.compat.simulated.SimulatedNavigationCompat;
import com.daltedex.network.bridge.BridgeSnapshotPayload;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.security.AuthBoardSecurityAccess;
import com.daltedex.security.AuthBoardVisualAccess;
import com.daltedex.structured.StructuredRuleWork;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BridgeBlockEntity extends BlockEntity implements AuthBoardVisualAccess, AuthBoardSecurityAccess,
        BridgeComputerAccess, AFNRemoteWakeService.RemoteWakeTarget, StructuredRuleWork {
    private BridgeState state = new BridgeState();
    /** Panned world-map centres keyed by channel id. */
    private Map<UUID, MapViewportCenter> mapViewportCenters;
    private List<BridgeScreenPlacement> screenPlacements = List.of();

    public enum DirectEditResult {
        OK,
        NO_PERMISSION,
        INVALID_TARGET,
        REVISION_CONFLICT,
        INVALID_VALUE,
        READ_ONLY
    }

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
     * The constants are declared in ascending order, and this method always claims with PLAYER.
     */
    private enum InformationWritePriority {
        WIRELESS,
        SYNAXIS,
        COMPUTER,
        PLAYER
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
}
