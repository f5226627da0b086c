/*
 * Tracks a right-button hold aimed at an adaptive bridge screen and streams the pointer position
 * to the server. A press that lands on an interactive screen region starts a drag. Each later
 * client tick checks that the button is still down and, every second tick, re-samples the aim and
 * sends a position packet with a rising sequence number. Release sends one final packet flagged as
 * finished, while losing availability or changing level drops the drag without it. The only state
 * is the single static drag.
 */
package com.daltedex.client;

import com.daltedex.bridge.AdaptiveBridgeBlock;
import com.daltedex.bridge.AdaptiveBridgeBlockEntity;
import com.daltedex.bridge.AdaptiveBridgeScreenLayout;
import com.daltedex.bridge.BridgeBlockEntity;
import com.daltedex.bridge.model.BridgeScreenPlacement;
import com.daltedex.network.bridge.BridgePackets;
import com.daltedex.network.bridge.BridgeTouchDragPayload;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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

@EventBusSubscriber(modid = "create_afn", value = Dist.CLIENT)
public final class BridgeTouchDragInput {
    /**
     * Move packets go out on every second tick of a drag, not every tick.
     */
    private static final int SEND_INTERVAL_TICKS = 2;
    /**
     * The one active drag, or null when none; written by both the mouse handler and the tick
     * handler.
     */
    private static Drag drag;

    private BridgeTouchDragInput() {}

    /**
     * The event is never cancelled here, so the click still reaches other listeners after this one
     * runs.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // A release ends the drag without checking availability, so the server still gets the
        // finish packet.
        if (event.getAction() == GLFW.GLFW_RELEASE) {
            if (drag != null) {
                finish(minecraft);
            }
        } else if (event.getAction() == GLFW.GLFW_PRESS && available(minecraft)) {
            // A press that misses every screen leaves any current drag as it is; a press that hits
            // one replaces it.
            Sample sample = sample(minecraft);
            if (sample != null) {
                drag = new Drag(minecraft.level, sample);
            }
        }
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        if (drag == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Drops the drag silently when a GUI opens, focus or mouse grab is lost, or the level
        // object changes.
        if (!available(minecraft) || minecraft.level != drag.level) {
            drag = null;
            return;
        }
        // Polling the physical button catches a release that never reached onMouseButton.
        if (!rightHeld(minecraft)) {
            finish(minecraft);
            return;
        }
        // The counter starts at 0, so tick one makes it 1 and returns, and tick two makes it 2,
        // sends, and resets it.
        drag.ticksSinceSend++;
        if (drag.ticksSinceSend < SEND_INTERVAL_TICKS) {
            return;
        }
        drag.ticksSinceSend = 0;
        Sample sample = sample(minecraft);
        // Record equality compares position, adaptive flag and channel, so aiming at another
        // screen or channel skips sending but keeps the drag.
        if (sample != null && sample.screen().equals(drag.screen)) {
            // Post-increment numbers move packets 0, 1, 2 and so on.
            PacketDistributor.sendToServer(new BridgeTouchDragPayload(
                    drag.screen.pos(), sample.screen().adaptive(),
                    sample.screen().channelId(), sample.x(), sample.y(),
                    drag.sequence++, false));
        }
    }

    private static void finish(Minecraft minecraft) {
        if (drag == null) {
            return;
        }
        // The finish packet carries zero coordinates and the next unused sequence, which is 0 if
        // no move was sent.
        PacketDistributor.sendToServer(new BridgeTouchDragPayload(
                drag.screen.pos(), drag.screen.adaptive(),
                drag.screen.channelId(), 0.0, 0.0, drag.sequence, true));
        drag = null;
    }

    private static boolean available(Minecraft minecraft) {
        // Every condition must hold: no open GUI, a live player in a connected level, and a
        // focused window with a grabbed mouse.
        return minecraft.screen == null
                && minecraft.level != null
                && minecraft.player != null
                && minecraft.getConnection() != null
                && minecraft.player.isAlive()
                && minecraft.isWindowActive()
                && minecraft.mouseHandler.isMouseGrabbed();
    }

    private static boolean rightHeld(Minecraft minecraft) {
        return GLFW.glfwGetMouseButton(
                minecraft.getWindow().getWindow(),
                GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS;
    }

    private static Sample sample(Minecraft minecraft) {
        BlockHitResult hitResult = currentBlockHit(minecraft);
        if (hitResult == null) {
            return null;
        }
        BlockPos pos = hitResult.getBlockPos();
        BlockState state = minecraft.level.getBlockState(pos);
        return state.getBlock() instanceof AdaptiveBridgeBlock
                ? adaptiveSample(minecraft, hitResult, pos, state) : null;
    }

    /**
     * Casts its own 128-block ray along the camera view using outline shapes and ignoring fluids.
     * It falls back to the cached hit when there is no camera, the view vector is not finite, or
     * the ray misses.
     */
    private static BlockHitResult currentBlockHit(Minecraft minecraft) {
        HitResult cached = minecraft.hitResult;
        Entity camera = minecraft.getCameraEntity();
        if (camera != null && minecraft.level != null) {
            Vec3 start = camera.getEyePosition(1.0F);
            Vec3 direction = camera.getViewVector(1.0F);
            if (Double.isFinite(direction.x)
                    && Double.isFinite(direction.y)
                    && Double.isFinite(direction.z)) {
                BlockHitResult clipped = minecraft.level.clip(new ClipContext(
                        start, start.add(direction.scale(128.0)),
                        ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE,
                        camera));
                if (clipped.getType() == HitResult.Type.BLOCK) {
                    return clipped;
                }
            }
        }
        return cached instanceof BlockHitResult block
                && cached.getType() == HitResult.Type.BLOCK ? block : null;
    }

    private static Sample adaptiveSample(Minecraft minecraft,
            BlockHitResult hit, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(AdaptiveBridgeBlock.FACING);
        // Only hits on the block's front face count.
        if (hit.getDirection() != facing
                || !(minecraft.level.getBlockEntity(pos)
                instanceof AdaptiveBridgeBlockEntity member)) {
            return null;
        }
        BridgeBlockEntity controller = member.loadedController();
        if (controller == null || !controller.screenEnabled()
                || controller.screenInteractionLocked()) {
            return null;
        }
        // Map the hit point on this block's face into screen coordinates of the whole structure.
        Direction right = AdaptiveBridgeBlock.screenRightFor(facing);
        double x = hit.getLocation().x - pos.getX();
        double z = hit.getLocation().z - pos.getZ();
        // For example, with right pointing along +X and x = 0.8, u = 0.5 + 0.3 = 0.8. With right
        // along -X, u = 0.2.
        double u = 0.5 + (x - 0.5) * right.getStepX()
                + (z - 0.5) * right.getStepZ();
        // v grows downward from the block top, so a hit 0.25 above the block's base gives v =
        // 0.75.
        double v = 1.0 - (hit.getLocation().y - pos.getY());
        double screenX = member.structureX() + u;
        double screenY = member.structureY() + v;
        // The first region containing the point decides. If its channel is not interactive or the
        // player is out of range, no later region is tried.
        for (BridgeScreenPlacement placement : controller.screenPlacements()) {
            AdaptiveBridgeScreenLayout.Region region =
                    AdaptiveBridgeScreenLayout.region(placement,
                            controller.adaptiveScreenWidth(),
                            controller.adaptiveScreenHeight());
            if (!region.contains(screenX, screenY)) {
                continue;
            }
            BridgeBlockEntity.DisplayedChannelView view =
                    controller.displayedChannelView(placement.channelId());
            if (view == null || !view.interactionEnabled()) {
                return null;
            }
            if (!BridgePackets.withinInteractionRange(minecraft.player,
                    controller)) {
                return null;
            }
            // The sent coordinates are the region's visual coordinates, not the raw structure
            // position.
            return new Sample(new Screen(member.controllerPos(), true,
                    placement.channelId()), region.visualU(screenX),
                    region.visualV(screenY));
        }
        return null;
    }

    private record Screen(BlockPos pos, boolean adaptive, UUID channelId) {}

    private record Sample(Screen screen, double x, double y) {}

    /**
     * Keeps the screen hit at press time and the level it was in, so later samples and level
     * changes can be compared against them.
     */
    private static final class Drag {
        final ClientLevel level;
        final Screen screen;
        int sequence;
        int ticksSinceSend;

        Drag(ClientLevel level, Sample sample) {
            this.level = level;
            this.screen = sample.screen();
        }
    }
}
