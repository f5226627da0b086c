package com.daltedex.bridge;

import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeMapPoint;
import com.daltedex.bridge.model.BridgeScreenPlacement;
import com.daltedex.bridge.model.BridgeState;
import com.daltedex.network.bridge.BridgeMapPanPayload;
import com.daltedex.network.bridge.BridgePackets;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.security.AuthBoardSecurityAccess;
import com.daltedex.security.AuthBoardVisualAccess;
import com.daltedex.structured.StructuredRuleWork;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BridgeBlockEntity extends BlockEntity implements AuthBoardVisualAccess, AuthBoardSecurityAccess,
        BridgeComputerAccess, AFNRemoteWakeService.RemoteWakeTarget, StructuredRuleWork {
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

  private BridgeState state = new BridgeState();
  private BigTouchPending bigTouchPending;
  private UUID clientMapSelectedChannel;
  private Map<UUID, WorldMapPanSession> mapPanSessions;
  private boolean screenInteractionLocked;
  private List<BridgeScreenPlacement> screenPlacements = List.of();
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

  private record WorldMapPanSession(long gestureId,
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
}
