/*
 * Turns a middle-button drag on an adaptive bridge screen showing a map into pan requests for the
 * server, and turns scrolling over such a screen into either dialogue scrolling or a map zoom
 * request. A press aimed at a map region creates the single static Drag, which snapshots the
 * camera basis and the screen plane. Mouse deltas from the capture hook become canvas-relative
 * offsets in addRaw, and the tick handler sends them in capped, numbered packets. Server acks
 * rebase the drag in acceptPan, and predictedViewport draws the acked base plus the local offset
 * until the ending packet is acked and agrees. Every handler re-checks the drag against the live
 * client state and drops it on any mismatch.
 */
package com.daltedex.client;

import com.daltedex.bridge.AdaptiveBridgeBlockEntity;
import com.daltedex.bridge.AdaptiveBridgeScreenLayout;
import com.daltedex.bridge.BigBridgeScreenLayout;
import com.daltedex.bridge.BridgeBlockEntity;
import com.daltedex.bridge.BridgeMapGeometry;
import com.daltedex.bridge.model.BridgeScreenPlacement;
import com.daltedex.client.render.BigBridgeScreenRenderer;
import com.daltedex.mixin.client.BridgeMapFovAccessor;
import com.daltedex.network.AFNLinkRange;
import com.daltedex.network.bridge.BridgeMapPanAckPayload;
import com.daltedex.network.bridge.BridgeMapPanPayload;
import com.daltedex.network.bridge.BridgeMapScrollPayload;
import com.daltedex.network.bridge.BridgePackets;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/** Middle-button drag panning and scroll input for bridge world map screens. */
@EventBusSubscriber(modid = "create_afn", value = Dist.CLIENT)
public final class BridgeWorldMapInput {
    /**
     * While the button stays held, a pan packet goes out once ticksSinceSend reaches this count;
     * the first and the ending packets are sent outside this throttle.
     */
    private static final int SEND_INTERVAL_TICKS = 4;
    /**
     * The one gesture in progress, shared by every handler here; null when idle, and set to null
     * only by clear.
     */
    private static Drag drag;

    private BridgeWorldMapInput() {
    }

    /**
     * HIGHEST priority lets this cancel the middle press and release before other handlers see
     * them.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_MIDDLE) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Release path: a drag that is still live and valid gets its final delta and ending
        // packet; an ending or invalid one is simply dropped.
        if (event.getAction() == GLFW.GLFW_RELEASE && drag != null) {
            if (!drag.ending && validContext(minecraft, drag, false)) {
                // The mouse handler's current velocity values are added as one last raw delta
                // before the ending packet is built.
                drag.addRaw(minecraft.mouseHandler.getXVelocity(), minecraft.mouseHandler.getYVelocity());
                finish(minecraft);
            } else {
                clear(minecraft);
            }
            // The release is canceled even when the drag is dropped, matching the press that was
            // canceled when the drag began.
            event.setCanceled(true);
            return;
        }
        if (event.getAction() != GLFW.GLFW_PRESS || !available(minecraft)) {
            return;
        }
        MapHit hit = mapHit(minecraft);
        if (hit == null) {
            return; // Not aimed at a map: vanilla handles the press.
        }
        Drag started = Drag.begin(minecraft, hit);
        if (started == null) {
            return;
        }
        // Movement captured before the press must not count toward the new gesture, so it is
        // discarded before the drag is installed.
        clearRaw(minecraft);
        drag = started;
        // Registers the gesture with the server: sequence 0 with offset (0, 0), since totalU and
        // sentU both start at zero.
        sendPan(false);
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        // The middle button also triggers pick-block; that is suppressed, with no hand swing,
        // while the drag is live, but allowed once it is ending.
        if (drag != null && !drag.ending && event.isPickBlock()) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        // Escape abandons the drag with no ending packet, so the server keeps only the offsets
        // already sent.
        if (drag != null && event.getKey() == GLFW.GLFW_KEY_ESCAPE
                && event.getAction() == GLFW.GLFW_PRESS) {
            clear(Minecraft.getInstance());
        }
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        if (drag == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // ticksSinceAck is reset only by an accepted ack, so the 61st consecutive tick without one
        // ends the drag, including while it waits for the ending ack.
        if (!validContext(minecraft, drag, false) || ++drag.ticksSinceAck > 60) {
            clear(minecraft);
            return;
        }
        // An ending drag only waits here; the ack timeout above or a matching prediction in
        // predictedViewport clears it.
        if (drag.ending) {
            return;
        }
        // Polling the button state catches a release that never reached onMouseButton and finishes
        // the drag the same way.
        if (!middleHeld(minecraft)) {
            drag.addRaw(minecraft.mouseHandler.getXVelocity(), minecraft.mouseHandler.getYVelocity());
            finish(minecraft);
        } else if (++drag.ticksSinceSend >= SEND_INTERVAL_TICKS) {
            sendPan(false);
        }
    }

    /** Called by the mouse capture hook; returns true when the movement belongs to an active drag. */
    public static boolean consumeMouseDelta(double dx, double dy) {
        // Once the drag is ending, movement goes back to normal camera handling.
        if (drag == null || drag.ending) {
            return false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Returns true even after clearing, so the movement that revealed the invalid context
        // still does not turn the camera.
        if (!validContext(minecraft, drag, true)) {
            clear(minecraft);
            return true;
        }
        drag.addRaw(dx, dy);
        return true;
    }

    public static void acceptPan(BridgeMapPanAckPayload ack) {
        // Acks for another gesture, or with a sequence at or below the last accepted one, are
        // stale or duplicated and ignored.
        if (drag == null || ack.gestureId() != drag.gestureId
                || ack.sequence() <= drag.lastAck) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (!ack.accepted() || !Double.isFinite(ack.baseCenterX())
                || !Double.isFinite(ack.baseCenterZ())) {
            clear(minecraft);
            return;
        }
        // Rebasing on the server's center keeps the prediction equal to server base plus the full
        // local offset, since totalU and totalV are absolute from the drag start.
        drag.base = BridgeMapGeometry.atCenter(drag.base, ack.baseCenterX(), ack.baseCenterZ());
        drag.lastAck = ack.sequence();
        drag.ticksSinceAck = 0;
        // sendPan post-increments sequence, so the ending packet carries sequence - 1; e.g. ending
        // sent as 5 leaves sequence at 6, and only ack 5 sets the flag.
        if (drag.ending && ack.sequence() == drag.sequence - 1) {
            drag.endingAcknowledged = true;
        }
    }

    public static BridgeMapGeometry.Viewport predictedViewport(BlockPos controller,
            UUID channelId, BridgeMapGeometry.Viewport authoritative) {
        // A null channelId matches only a non-adaptive drag; otherwise controller position and
        // channel must both match, or the authoritative view is returned untouched.
        if (drag == null || !drag.hit.pos().equals(controller)
                || (channelId == null ? drag.hit.adaptive() : !channelId.equals(drag.hit.channelId()))) {
            return authoritative;
        }
        // Any change in screen, zoom, rotation or scale makes the stored base meaningless, so the
        // drag is dropped.
        if (!sameGeometry(drag.base, authoritative)) {
            clear(Minecraft.getInstance());
            return authoritative;
        }
        // Predict from the acknowledged base plus the full local drag offset.
        BridgeMapGeometry.Viewport predicted = BridgeMapGeometry.pan(drag.base,
                drag.totalU * authoritative.screen().width(),
                drag.totalV * authoritative.screen().height());
        // Relative tolerance with a floor: 16 world units per screen unit gives 1.6e-8, and
        // anything at or below 1 gives 1e-9.
        double tolerance = Math.max(1.0, authoritative.worldUnitsPerScreenUnit()) * 1.0e-9;
        // The drag ends only after the ending packet is acked and the server's center matches the
        // prediction, so the view does not jump back to an older center in between.
        if (drag.endingAcknowledged
                && Math.abs(predicted.centerX() - authoritative.centerX()) <= tolerance
                && Math.abs(predicted.centerZ() - authoritative.centerZ()) <= tolerance) {
            clear(Minecraft.getInstance());
            return authoritative;
        }
        // The authoritative dynamic rotation angle is applied to the predicted viewport rather
        // than whatever the base held.
        return authoritative.dynamicRotation()
                ? BridgeMapGeometry.withDynamicRotation(predicted, authoritative.dynamicRotationRadians())
                : predicted;
    }

    /**
     * Compares everything except the center, which panning changes; screen, zoom, rotation and the
     * dynamic flag must match exactly, scale within a relative 1e-9.
     */
    private static boolean sameGeometry(BridgeMapGeometry.Viewport a, BridgeMapGeometry.Viewport b) {
        return a.screen().equals(b.screen()) && a.zoom() == b.zoom()
                && a.rotation() == b.rotation()
                && a.dynamicRotation() == b.dynamicRotation()
                && Math.abs(a.worldUnitsPerScreenUnit() - b.worldUnitsPerScreenUnit())
                <= Math.max(1.0, a.worldUnitsPerScreenUnit()) * 1.0e-9;
    }

    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!browsingAvailable(minecraft)) {
            return;
        }
        double scroll = event.getScrollDeltaY();
        if (!Double.isFinite(scroll) || scroll == 0.0) {
            return;
        }
        // Unlike a drag press, this lookup also accepts dialogue message areas.
        MapHit hit = screenHit(minecraft, true);
        if (hit == null) {
            return;
        }
        BridgeBlockEntity.DisplayedChannelView view = hit.adaptive()
                ? hit.bridge().displayedChannelView(hit.channelId())
                : hit.bridge().displayedChannelView();
        if (view != null && "dialogue".equals(view.appearance())) {
            // Dialogue gets the raw scroll amount, while map zoom below sends only its sign.
            BigBridgeScreenRenderer.scrollDialogue(hit.bridge(), hit.channelId(), scroll);
            event.setCanceled(true);
            return;
        }
        // Map zoom requires full interaction rights, unlike dialogue scrolling.
        if (!available(minecraft)) {
            return;
        }
        // Any drag is dropped before a zoom request, since its base would no longer match the
        // zoomed geometry.
        clear(minecraft);
        PacketDistributor.sendToServer(new BridgeMapScrollPayload(hit.pos(), hit.x(), hit.y(),
                scroll > 0.0 ? 1 : -1));
        event.setCanceled(true);
    }

    private static boolean available(Minecraft minecraft) {
        // Adds build permission and non-spectator mode on top of browsingAvailable.
        return browsingAvailable(minecraft) && minecraft.player.mayBuild()
                && !minecraft.player.isSpectator();
    }

    private static boolean browsingAvailable(Minecraft minecraft) {
        // True only in live gameplay: no screen open, a level, player and connection, a living
        // player, a focused window and a grabbed mouse.
        return minecraft.screen == null && minecraft.level != null
                && minecraft.player != null && minecraft.getConnection() != null
                && minecraft.player.isAlive() && minecraft.isWindowActive()
                && minecraft.mouseHandler.isMouseGrabbed();
    }

    private static boolean middleHeld(Minecraft minecraft) {
        // Reads the button state from GLFW directly, independent of which input events were
        // delivered.
        return org.lwjgl.glfw.GLFW.glfwGetMouseButton(
                minecraft.getWindow().getWindow(), GLFW.GLFW_MOUSE_BUTTON_MIDDLE) == GLFW.GLFW_PRESS;
    }

    private static boolean validContext(Minecraft minecraft, Drag active, boolean checkButton) {
        // The camera basis and pixel scale in Drag were captured for this level, camera mode and
        // window size; any change invalidates them.
        if (!available(minecraft) || minecraft.level != active.level
                || minecraft.options.getCameraType() != active.cameraType
                || minecraft.getWindow().getScreenWidth() != active.windowWidth
                || minecraft.getWindow().getScreenHeight() != active.windowHeight
                || (checkButton && !middleHeld(minecraft))) {
            return false;
        }
        MapHit hit = active.hit;
        // The block entity is compared by identity, so a reloaded or replaced entity at the same
        // position also ends the drag.
        if (!minecraft.level.hasChunkAt(hit.pos())
                || minecraft.level.getBlockEntity(hit.pos()) != hit.bridge()
                || !hit.bridge().screenEnabled()
                || hit.bridge().screenInteractionLocked()
                || !BridgePackets.withinInteractionRange(minecraft.player, hit.bridge())) {
            return false;
        }
        BlockState state = hit.bridge().getBlockState();
        Direction facing = state.getValue(com.daltedex.bridge.AdaptiveBridgeBlock.FACING);
        // A rotated block no longer matches the plane the drag was computed against.
        if (facing != hit.normal()) {
            return false;
        }
        BridgeBlockEntity.DisplayedChannelView view = hit.adaptive()
                ? hit.bridge().displayedChannelView(hit.channelId())
                : hit.bridge().displayedChannelView();
        if (view == null || !"map".equals(view.appearance()) || !view.interactionEnabled()) {
            return false;
        }
        // Non-adaptive hits must still be showing this channel as the displayed map.
        if (!hit.adaptive()) {
            return hit.channelId().equals(hit.bridge().displayedMapChannelId());
        }
        // The channel's placement must still produce the same region; a moved or resized
        // placement, or a removed channel, ends the drag.
        for (BridgeScreenPlacement placement : hit.bridge().screenPlacements()) {
            if (placement.channelId().equals(hit.channelId())) {
                return hit.region().equals(AdaptiveBridgeScreenLayout.region(
                        placement, hit.bridge().adaptiveScreenWidth(),
                        hit.bridge().adaptiveScreenHeight()));
            }
        }
        return false;
    }

    private static void sendPan(boolean ending) {
        if (drag == null) {
            return;
        }
        // Stops the gesture before the sequence counter would overflow.
        if (drag.sequence == Integer.MAX_VALUE) {
            clear(Minecraft.getInstance());
            return;
        }
        // Each packet advances at most 4 units per axis; the remainder follows in later packets.
        double u = drag.sentU + Mth.clamp(drag.totalU - drag.sentU, -4.0, 4.0);
        double v = drag.sentV + Mth.clamp(drag.totalV - drag.sentV, -4.0, 4.0);
        // The ending packet carries only the capped step, so totals are cut back to it and the
        // prediction matches the server's final position; any remainder beyond 4 units is dropped.
        if (ending) {
            drag.totalU = u;
            drag.totalV = v;
        }
        PacketDistributor.sendToServer(new BridgeMapPanPayload(drag.hit.pos(), drag.hit.channelId(),
                drag.gestureId, drag.sequence++, drag.hit.x(), drag.hit.y(), u, v, ending));
        drag.sentU = u;
        drag.sentV = v;
        drag.ticksSinceSend = 0;
    }

    private static void finish(Minecraft minecraft) {
        // Clears capture state first so no further captured movement is attributed to this
        // gesture.
        clearRaw(minecraft);
        sendPan(true);
        // sendPan may have cleared the drag on sequence overflow.
        if (drag != null) {
            drag.ending = true;
        }
    }

    private static void clear(Minecraft minecraft) {
        if (drag == null) {
            return;
        }
        // An ending drag already had its captured movement cleared in finish.
        if (!drag.ending) {
            clearRaw(minecraft);
        }
        drag = null;
    }

    private static void clearRaw(Minecraft minecraft) {
        if (minecraft.mouseHandler instanceof BridgeMapMouseCapture capture) {
            capture.dalteDex$clearMapMouseMovement();
        }
    }

    private static MapHit mapHit(Minecraft minecraft) {
        return screenHit(minecraft, false);
    }

    private static MapHit screenHit(Minecraft minecraft, boolean includeDialogue) {
        BlockHitResult hit = currentBlockHit(minecraft);
        if (hit == null) {
            return null;
        }
        BlockPos pos = hit.getBlockPos();
        BlockState state = minecraft.level.getBlockState(pos);
        // Only adaptive bridge blocks produce hits.
        MapHit map = state.getBlock() instanceof com.daltedex.bridge.AdaptiveBridgeBlock
                ? adaptiveHit(minecraft, hit, pos, state, includeDialogue) : null;
        // Range is checked against the controller entity, not the member block that was hit.
        return map == null || !BridgePackets.withinInteractionRange(
                minecraft.player, map.bridge()) ? null : map;
    }

    private static BlockHitResult currentBlockHit(Minecraft minecraft) {
        // Casts its own 128-block ray from the camera eye, outline shapes and no fluids, before
        // falling back to the cached crosshair hit.
        HitResult cached = minecraft.hitResult;
        Entity camera = minecraft.getCameraEntity();
        if (camera != null && minecraft.level != null) {
            Vec3 start = camera.getEyePosition(1.0F);
            Vec3 direction = camera.getViewVector(1.0F);
            // Only re-clip with a finite view ray; otherwise fall back to the cached hit.
            if (Double.isFinite(direction.x) && Double.isFinite(direction.y) && Double.isFinite(direction.z)) {
                BlockHitResult clipped = minecraft.level.clip(new ClipContext(start,
                        start.add(direction.scale(128.0)),
                        ClipContext.Block.OUTLINE,
                        ClipContext.Fluid.NONE, camera));
                if (clipped.getType() == HitResult.Type.BLOCK) {
                    return clipped;
                }
            }
        }
        return cached instanceof BlockHitResult block && cached.getType() == HitResult.Type.BLOCK
                ? block : null;
    }

    private static MapHit adaptiveHit(Minecraft minecraft, BlockHitResult hit,
            BlockPos pos, BlockState state, boolean includeDialogue) {
        Direction facing = state.getValue(com.daltedex.bridge.AdaptiveBridgeBlock.FACING);
        // Only the front face counts, and the block must be a member that resolves a loaded,
        // enabled controller.
        if (hit.getDirection() != facing
                || !(minecraft.level.getBlockEntity(pos)
                instanceof AdaptiveBridgeBlockEntity member)) {
            return null;
        }
        BridgeBlockEntity controller = member.loadedController();
        if (controller == null || !controller.screenEnabled()) {
            return null;
        }
        Direction right = com.daltedex.bridge.AdaptiveBridgeBlock.screenRightFor(facing);
        double x = hit.getLocation().x - pos.getX();
        double z = hit.getLocation().z - pos.getZ();
        // Projects the hit onto the screen's right axis: with right = east and local x 0.8, u =
        // 0.5 + 0.3 = 0.8; with right = west it is 0.2.
        double u = 0.5 + (x - 0.5) * right.getStepX()
                + (z - 0.5) * right.getStepZ();
        // v grows downward: a hit 0.25 above the block bottom gives v = 0.75.
        double v = 1.0 - (hit.getLocation().y - pos.getY());
        // Adding the member's structure offset gives coordinates over the whole multi-block
        // screen; structureX 2 and u 0.8 give 2.8.
        double screenX = member.structureX() + u;
        double screenY = member.structureY() + v;
        // The first placement whose region contains the point decides; a locked, non-interactive
        // or non-map channel there returns null rather than trying later placements.
        for (BridgeScreenPlacement placement : controller.screenPlacements()) {
            AdaptiveBridgeScreenLayout.Region region = AdaptiveBridgeScreenLayout.region(
                    placement, controller.adaptiveScreenWidth(), controller.adaptiveScreenHeight());
            if (!region.contains(screenX, screenY)) {
                continue;
            }
            BridgeBlockEntity.DisplayedChannelView view =
                    controller.displayedChannelView(placement.channelId());
            if (view == null || !view.interactionEnabled() || controller.screenInteractionLocked()) {
                return null;
            }
            boolean dialogue = includeDialogue && "dialogue".equals(view.appearance());
            if (!dialogue && !"map".equals(view.appearance())) {
                return null;
            }
            // Dialogue hits must land inside the message area computed for the region's aspect
            // ratio and content; map hits use the fixed adaptive map area.
            BigBridgeScreenLayout.Rect area = dialogue
                    ? BigBridgeScreenLayout.dialogueMessageArea(
                            BigBridgeScreenLayout.adaptiveContent(view.showName(), view.showIdle()),
                            region.width() / region.height(),
                            Math.min(region.width(), region.height()),
                            view.mapSourceMask(),
                            view.displayPresets().size(),
                            view.showName(), view.showIdle())
                    : BigBridgeScreenLayout.adaptiveMapArea();
            if (!area.contains(region.visualU(screenX), region.visualV(screenY))) {
                return null;
            }
            // The hit records the controller position, and its canvas is the region's size
            // anchored at the origin.
            return new MapHit(member.controllerPos(), placement.channelId(), controller,
                    true, screenX, screenY, right, facing, hit.getLocation(), region,
                    new BridgeMapGeometry.ScreenRect(0.0, 0.0,
                            region.width(), region.height()));
        }
        return null;
    }

    private record MapHit(BlockPos pos, UUID channelId,
            BridgeBlockEntity bridge, boolean adaptive,
            double x, double y, Direction right, Direction normal,
            Vec3 planePoint, AdaptiveBridgeScreenLayout.Region region,
            BridgeMapGeometry.ScreenRect canvas) {
    }

    /**
     * Snapshot taken at press: camera basis, window size and the screen plane mapped into world
     * space; later cursor offsets are cast as rays against this fixed plane.
     */
    private static final class Drag {
        final MapHit hit;
        final ClientLevel level;
        final CameraType cameraType;
        final long gestureId;
        final int windowWidth, windowHeight;
        final Vec3 eye, forward, cameraRight, up, normal;
        final Vec3 surfaceRight, surfaceUp;
        final Vec3 initialIntersection;
        final double planeDistance, pixelScale;
        BridgeMapGeometry.Viewport base;
        /**
         * rawX and rawY are accumulated pixel offsets; totalU, totalV, sentU and sentV are in
         * canvas widths and heights.
         */
        double rawX, rawY, totalU, totalV, sentU, sentV;
        /**
         * lastAck starts at -1 so the ack for sequence 0 is accepted.
         */
        int sequence, lastAck = -1, ticksSinceSend, ticksSinceAck;
        boolean ending, endingAcknowledged;

        private Drag(Minecraft minecraft, MapHit hit, Camera camera, double fov, long gestureId) {
            this.hit = hit;
            this.level = minecraft.level;
            this.cameraType = minecraft.options.getCameraType();
            this.gestureId = gestureId;
            windowWidth = minecraft.getWindow().getScreenWidth();
            windowHeight = minecraft.getWindow().getScreenHeight();
            eye = camera.getPosition();
            forward = new Vec3(camera.getLookVector());
            // Right is the negated left vector.
            cameraRight = new Vec3(camera.getLeftVector()).scale(-1.0);
            up = new Vec3(camera.getUpVector());
            Vec3 localOrigin = Vec3.atCenterOf(hit.pos());
            Vec3 worldOrigin = AFNLinkRange.projectedPosition(minecraft.level, localOrigin);
            normal = projectedAxis(minecraft.level, localOrigin, worldOrigin, hit.normal());
            surfaceRight = projectedAxis(minecraft.level, localOrigin, worldOrigin, hit.right());
            surfaceUp = projectedAxis(minecraft.level, localOrigin, worldOrigin, Direction.UP);
            Vec3 plane = AFNLinkRange.projectedPosition(minecraft.level, hit.planePoint());
            // Signed eye-to-plane distance along the surface normal, the numerator of every
            // ray-plane intersection.
            planeDistance = plane.subtract(eye).dot(normal);
            // Half the tangent-plane height at unit distance per pixel: fov 70 and height 1080
            // give 2 × tan 35° / 1080 ≈ 0.0012967.
            pixelScale = 2.0 * Math.tan(Math.toRadians(fov) * 0.5) / windowHeight;
            BridgeBlockEntity.DisplayedChannelView view = hit.adaptive()
                    ? hit.bridge().displayedChannelView(hit.channelId())
                    : hit.bridge().displayedChannelView();
            base = hit.bridge().worldMapViewport(hit.channelId(), view, hit.canvas());
            // Zero-offset hit point that later deltas are measured from; begin rejects the drag
            // when this is null.
            initialIntersection = intersection(0.0, 0.0);
        }

        static Drag begin(Minecraft minecraft, MapHit hit) {
            // pixelScale divides by the window height.
            if (minecraft.getWindow().getScreenHeight() <= 0) {
                return null;
            }
            Camera camera = minecraft.gameRenderer.getMainCamera();
            double fov = ((BridgeMapFovAccessor) minecraft.gameRenderer)
                    .dalteDex$mapFov(camera, minecraft.getTimer()
                            .getGameTimeDeltaPartialTick(true), true);
            // Requires a finite FOV strictly between 0 and 179 degrees, keeping tan of half the
            // FOV finite.
            if (!Double.isFinite(fov) || fov <= 0.0 || fov >= 179.0) {
                return null;
            }
            long id;
            do {
                id = ThreadLocalRandom.current().nextLong();
            } while (id == 0L);
            Drag result = new Drag(minecraft, hit, camera, fov, id);
            return result.initialIntersection == null ? null : result;
        }

        private static Vec3 projectedAxis(ClientLevel level, Vec3 localOrigin,
                Vec3 worldOrigin, Direction direction) {
            // Maps a point a quarter block along the direction through
            // AFNLinkRange.projectedPosition and normalizes its offset from the projected origin,
            // giving the axis in world space.
            Vec3 localEnd = localOrigin.add(Vec3.atLowerCornerOf(direction.getNormal()).scale(0.25));
            return AFNLinkRange.projectedPosition(level, localEnd).subtract(worldOrigin).normalize();
        }

        private Vec3 intersection(double pixelsX, double pixelsY) {
            Vec3 ray = forward.add(cameraRight.scale(pixelsX * pixelScale))
                    .add(up.scale(-pixelsY * pixelScale));
            double denominator = ray.dot(normal);
            // Rays nearly parallel to the plane are rejected.
            if (!Double.isFinite(denominator) || Math.abs(denominator) < 1.0e-6) {
                return null;
            }
            // E.g. planeDistance -3 and denominator -0.5 give a distance of 6; non-positive
            // distances lie behind the eye.
            double distance = planeDistance / denominator;
            if (!Double.isFinite(distance) || distance <= 0.0 || distance > 1_000_000.0) {
                return null;
            }
            return eye.add(ray.scale(distance));
        }

        void addRaw(double dx, double dy) {
            if (!Double.isFinite(dx) || !Double.isFinite(dy) || (dx == 0.0 && dy == 0.0)) {
                return;
            }
            // The ray uses the accumulated offset plus this delta, so totals stay absolute rather
            // than summing per-event steps.
            Vec3 intersection = intersection(rawX + dx, rawY + dy);
            if (intersection == null) {
                return;
            }
            Vec3 delta = intersection.subtract(initialIntersection);
            // World movement projected onto the surface axes, divided by canvas size: 1.5 blocks
            // right on a 3-wide canvas gives u = 0.5; v is negated to grow downward.
            double u = delta.dot(surfaceRight) / hit.canvas().width();
            double v = -delta.dot(surfaceUp) / hit.canvas().height();
            // A rejected delta leaves rawX and rawY unchanged as well, so it is discarded
            // entirely.
            if (!Double.isFinite(u) || !Double.isFinite(v)
                    || Math.abs(u) > 64.0
                    || Math.abs(v) > 64.0) {
                return;
            }
            rawX += dx;
            rawY += dy;
            totalU = u;
            totalV = v;
        }
    }
}
