/*
 * Tracks what a held portable map terminal is aimed at, and turns mouse, scroll and number-key
 * input into channel selection, target capture and broadcast stop requests. Each client tick
 * resamples the aim into the shared static `focus`. It uses the vanilla hit result when there is
 * one; otherwise it casts a longer ray, bounded by build height and by loaded chunks. The render
 * hook draws a marker and label beside the crosshair from that same field. A capture reuses a
 * cached long-range focus while the player has neither moved nor turned, otherwise traces afresh,
 * and passes the result to PortableMapTerminalClientHooks.recordTarget. Stop requests go to
 * PortableMapTerminalClientBridge.deactivateHeld, at most once per stack, channel and game tick,
 * and clear() resets all of this state.
 */
package com.daltedex.client;

import com.daltedex.DalteDex;
import com.daltedex.item.PortableMapTerminalClientHooks;
import com.daltedex.item.PortableMapTerminalData;
import com.daltedex.item.PortableMapTerminalRaycast;
import com.daltedex.network.AFNLinkRange;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "create_afn", value = Dist.CLIENT)
public final class PortableMapTerminalInput {
	/**
	 * Width of the crosshair area that the on-screen marker is centred in, matched by
	 * crosshairCenter.
	 */
	private static final int CROSSHAIR_SIZE = 15;
	private static final int CROSSHAIR_CENTER = CROSSHAIR_SIZE / 2;
	/**
	 * With 2, the tick handler skips a trace whenever the miss counter is even, so traces run on
	 * counts 1, 3, 5 and so on.
	 */
	private static final int LONG_SAMPLE_PERIOD = 2;
	/**
	 * Counts consecutive ticks on which vanilla found nothing; it is reset to 0 by any vanilla hit
	 * and whenever focus tracking is switched off.
	 */
	private static int ticks;
	/**
	 * Latest sampled target, or the NONE sentinel; the render hook, cachedLongFocus and the miss
	 * grace check all read it.
	 */
	private static Focus focus = Focus.NONE;
	/**
	 * Set only after a tick finds a held terminal whose mode can send; the render hook draws
	 * nothing while it is false.
	 */
	private static boolean focusEnabled;
	/**
	 * Lets a single empty sample be ignored while the pose is unchanged: the first miss sets it to
	 * 1 and keeps the old focus, and the next miss clears the focus.
	 */
	private static int consecutiveMisses;
	/**
	 * Eye position and view direction recorded when the current focus was found; null when there
	 * is no focus.
	 */
	private static TracePose focusPose;
	/**
	 * Bit i marks that the press of digit index i (keys 1 to 9 give 0 to 8, key 0 gives 9) was
	 * consumed, so its release is consumed too, even if Alt was let go in between.
	 */
	private static int capturedNumberKeys;
	/**
	 * Together with the two fields below, these remember the last stop request; lastStopTick at
	 * Long.MIN_VALUE means no request is remembered.
	 */
	private static ItemStack lastStoppedStack = ItemStack.EMPTY;
	private static UUID lastStoppedChannel;
	private static long lastStopTick = Long.MIN_VALUE;

	private PortableMapTerminalInput() {
	}

	public static void setMiddleClickEnabled(boolean enabled) {
	}

	/**
	 * Resets every piece of static state, including the stop de-duplication and the captured
	 * number keys.
	 */
	public static void clear() {
		focus = Focus.NONE;
		focusEnabled = false;
		focusPose = null;
		ticks = 0;
		consecutiveMisses = 0;
		capturedNumberKeys = 0;
		lastStoppedStack = ItemStack.EMPTY;
		lastStoppedChannel = null;
		lastStopTick = Long.MIN_VALUE;
	}

	public static Focus focus() {
		return focus;
	}

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		HeldTerminal held = heldTerminal(minecraft);
		// When there is no player, level or held terminal, a screen is open, or external mouse
		// input is disabled on the stack, the focus is dropped. The miss counters are zeroed so
		// sampling starts over cleanly.
		if (minecraft.player == null || minecraft.level == null || minecraft.screen != null || held == null
			|| PortableMapTerminalData.externalMouseDisabled(held.stack())) {
			focus = Focus.NONE;
			focusEnabled = false;
			focusPose = null;
			ticks = 0;
			consecutiveMisses = 0;
			return;
		}
		PortableMapTerminalData heldData = PortableMapTerminalData.from(held.stack());
			// A terminal whose mode cannot send gets the same reset, so no marker is drawn for it.
			if (!heldData.mode().canSend()) {
				focus = Focus.NONE;
				focusEnabled = false;
				focusPose = null;
				ticks = 0;
				consecutiveMisses = 0;
				return;
			}
			focusEnabled = true;
			HitResult vanillaHit = minecraft.hitResult;
			boolean vanillaMiss = vanillaHit == null || vanillaHit.getType() == HitResult.Type.MISS;
			if (vanillaMiss) {
				// Long-range traces only run on every other tick while vanilla finds nothing
				if (++ticks % LONG_SAMPLE_PERIOD == 0)
					return;
			} else {
				// Resetting here means the first tick of a later miss run has counter 1 and is
				// traced at once.
				ticks = 0;
			}
			Focus sampled = trace(minecraft, held, heldData);
			// One-sample grace: a miss while a focus exists, with no miss counted yet and an
			// unchanged pose, keeps the old focus. samePose is false when no pose was stored, so
			// the grace needs a recorded pose.
			if (sampled == Focus.NONE && focus != Focus.NONE && consecutiveMisses == 0 && samePose(minecraft)) {
				consecutiveMisses = 1;
				return;
			}
			focus = sampled;
			// Any hit zeroes the counter, and each miss adds one.
			consecutiveMisses = sampled == Focus.NONE ? consecutiveMisses + 1 : 0;
			// The pose is saved with each new focus, so that cachedLongFocus and the grace check
			// compare against the aim at which the focus was found.
			if (sampled == Focus.NONE)
				focusPose = null;
			else
				rememberPose(minecraft);
	}

	/**
	 * Alt plus scroll cycles channels on the held terminal. The event runs at highest priority and
	 * is cancelled only when a channel change was attempted, so ordinary scrolling is left alone.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onScroll(InputEvent.MouseScrollingEvent event) {
		Minecraft client = Minecraft.getInstance();
		HeldTerminal held = heldTerminal(client);
		if (client.screen != null || held == null || !altDown(client))
			return;
		double delta = event.getScrollDeltaY();
		if (delta == 0.0)
			return;
		PortableMapTerminalData data = PortableMapTerminalData.from(held.stack());
		if (data.channels().size() == 0)
			return;
		// Scrolling up goes to the previous channel and floorMod wraps the index; with 3 channels
		// and channel 0 selected, scrolling up gives floorMod(-1, 3) = 2.
		int next = Math.floorMod(data.selectedChannel() + (delta > 0.0 ? -1 : 1), data.channels().size());
		selectChannel(client, held, next);
		event.setCanceled(true);
	}

	/**
	 * Returns true when the digit key is consumed. Alt plus 1 to 9 selects channels 0 to 8, and
	 * Alt plus 0 selects channel 9.
	 */
	public static boolean channelKeyPressed(int key, int action, int modifiers) {
		int index = key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9 ? key - GLFW.GLFW_KEY_1
			: key == GLFW.GLFW_KEY_0 ? 9 : -1;
		if (index < 0)
			return false;
		int bit = 1 << index;
		// Checked before the held and Alt tests, so the release of a captured press is swallowed
		// even after the terminal or Alt is gone.
		if (action == GLFW.GLFW_RELEASE && (capturedNumberKeys & bit) != 0) {
			capturedNumberKeys &= ~bit;
			return true;
		}
		Minecraft client = Minecraft.getInstance();
		HeldTerminal held = heldTerminal(client);
		// Alt counts whether it comes through the event's modifier bits or from polling the
		// keyboard directly.
		if (client.screen != null || held == null
			|| (modifiers & GLFW.GLFW_MOD_ALT) == 0 && !altDown(client))
			return false;
		// Presses and repeats both set the bit and are consumed, but only the initial press
		// changes the channel.
		capturedNumberKeys |= bit;
		if (action == GLFW.GLFW_PRESS)
			selectChannel(client, held, index);
		return true;
	}

	/**
	 * Polls the live state of both Alt keys from GLFW, not from key events.
	 */
	private static boolean altDown(Minecraft client) {
		long window = client.getWindow().getWindow();
		return GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_ALT) == GLFW.GLFW_PRESS
			|| GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_ALT) == GLFW.GLFW_PRESS;
	}

	/**
	 * Ignores out-of-range indexes and the channel that is already selected. It tells the bridge
	 * about the change, writes the new selection into the held stack on the client, and shows the
	 * channel name on the action bar. The focus and pose are cleared, so the next tick samples
	 * afresh.
	 */
	private static void selectChannel(Minecraft client, HeldTerminal held, int index) {
		PortableMapTerminalData data = PortableMapTerminalData.from(held.stack());
		if (index < 0 || index >= data.channels().size() || index == data.selectedChannel())
			return;
		PortableMapTerminalClientBridge.selectHeldChannel(held.stack(), index);
		PortableMapTerminalData next = data.withSelectedChannel(index);
		next.applyTo(held.stack());
		client.player.displayClientMessage(next.channelDisplayName(), true);
		focus = Focus.NONE;
		focusPose = null;
	}

	/**
	 * Handles attack and pick-item bindings that are mapped to keyboard keys. Both press and
	 * release of a matching key are consumed, but only the press captures a target or stops a
	 * broadcast.
	 */
	public static boolean interactionKeyPressed(int key, int scanCode, int action) {
		Minecraft client = Minecraft.getInstance();
		if (client.screen != null || heldTerminal(client) == null)
			return false;
		InputConstants.Key binding = InputConstants.getKey(key, scanCode);
		boolean capture = client.options.keyAttack.isActiveAndMatches(binding);
		boolean stop = client.options.keyPickItem.isActiveAndMatches(binding);
		if (!capture && !stop)
			return false;
		if (action == GLFW.GLFW_PRESS) {
			if (capture) captureTarget();
			else stopBroadcast();
		}
		return true;
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onMouseButton(InputEvent.MouseButton.Pre event) {
		if (event.getAction() != GLFW.GLFW_PRESS)
			return;
		// The middle button always tries to stop a broadcast, whatever the bindings are.
		if (event.getButton() == 2) {
			if (stopBroadcast())
				event.setCanceled(true);
			return;
		}
		Minecraft client = Minecraft.getInstance();
		InputConstants.Key binding = InputConstants.Type.MOUSE.getOrCreate(event.getButton());
		// The left button captures even when the attack binding is mapped elsewhere; in each
		// branch the event is cancelled only when the helper reports that it handled the click.
		if (event.getButton() == GLFW.GLFW_MOUSE_BUTTON_LEFT
			|| client.options.keyAttack.isActiveAndMatches(binding)) {
			if (captureTarget())
				event.setCanceled(true);
		} else if (client.options.keyPickItem.isActiveAndMatches(binding) && stopBroadcast()) {
			event.setCanceled(true);
		}
	}

	/**
	 * Returns true whenever a terminal is held, even when nothing was captured or sending is
	 * impossible, so the click is still consumed and never reaches vanilla.
	 */
	private static boolean captureTarget() {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.level == null || minecraft.screen != null)
			return false;
		HeldTerminal held = heldTerminal(minecraft);
		if (held == null)
			return false;
		PortableMapTerminalData data = PortableMapTerminalData.from(held.stack());
		if (data.externalMouseDisabled() || !data.mode().canSend())
			return true;
		// A cached long-range focus is used while the pose still matches; otherwise the aim is
		// traced right now.
		Focus target = cachedLongFocus(minecraft);
		if (target == Focus.NONE)
			target = trace(minecraft, held, data);
		if (target != Focus.NONE)
			recordTarget(minecraft, held, target);
		return true;
	}

	/**
	 * Pick-block stops a broadcast and is cancelled only if stopBroadcast handled it. Attack with
	 * a terminal held is always cancelled without a swing, so nothing is hit or broken.
	 */
	@SubscribeEvent
	public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
		if (event.isPickBlock() && stopBroadcast()) {
			event.setSwingHand(false);
			event.setCanceled(true);
			return;
		}
		if (!event.isAttack())
			return;
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.screen != null)
			return;
		HeldTerminal held = heldTerminal(minecraft);
		if (held == null)
			return;
		event.setSwingHand(false);
		event.setCanceled(true);
	}

	/**
	 * Returns false only with a screen open, no level, or no held terminal. With external mouse
	 * input disabled it returns true without sending anything.
	 */
	private static boolean stopBroadcast() {
		Minecraft client = Minecraft.getInstance();
		HeldTerminal held = heldTerminal(client);
		if (client.screen != null || client.level == null || held == null)
			return false;
		PortableMapTerminalData data = PortableMapTerminalData.from(held.stack());
		if (data.externalMouseDisabled())
			return true;
		UUID channel = data.selectedChannelId();
		long tick = client.level.getGameTime();
		// Only one stop request per stack, channel and game tick
		if (lastStoppedStack == held.stack() && Objects.equals(lastStoppedChannel, channel)
			&& lastStopTick == tick)
			return true;
		lastStoppedStack = held.stack();
		lastStoppedChannel = channel;
		lastStopTick = tick;
		PortableMapTerminalClientBridge.deactivateHeld(held.stack());
		return true;
	}

	private static Focus cachedLongFocus(Minecraft minecraft) {
		Focus target = focus;
		return target != Focus.NONE && target.longRange() && samePose(minecraft)
			? target
			: Focus.NONE;
	}

	/**
	 * Clearing lastStopTick lets a stop request right after a capture go out, even within the same
	 * tick.
	 */
	private static void recordTarget(Minecraft minecraft, HeldTerminal held, Focus target) {
		lastStopTick = Long.MIN_VALUE;
			PortableMapTerminalClientHooks.recordTarget(new PortableMapTerminalClientHooks.TargetAction(
				held.slot(),
				target.point(),
				target.rayHit(),
				target.rayBlock(),
				target.entityId(),
				target.entityName(),
				target.continuous()));
	}

	@SubscribeEvent
	public static void onRenderGui(RenderGuiEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		HeldTerminal held = heldTerminal(minecraft);
		if (minecraft.player == null || minecraft.screen != null || focus == Focus.NONE || !focusEnabled
			|| held == null)
			return;
		GuiGraphics graphics = event.getGuiGraphics();
		// The marker sits at the centre of the crosshair area, not at the exact middle of the
		// screen.
		int cx = crosshairCenter(graphics.guiWidth());
		int cy = crosshairCenter(graphics.guiHeight());
		int color = 0xffff57c7;
		// Draws a 3 by 3 pixel square centred on (cx, cy).
		graphics.fill(cx - 1, cy - 1, cx + 2, cy + 2, color);
		// Entities are labelled by name; blocks show the compact projected point followed by its
		// distance from the player.
		String label = focus.entityName().isBlank()
			? focus.point().compact() + "  " + distanceText(minecraft.player, focus.point())
			: focus.entityName();
		int width = minecraft.font.width(label);
		int textX = cx + 7;
		int textY = cy - minecraft.font.lineHeight / 2;
		// The label is green while the held terminal is active and pink otherwise.
		int textColor = PortableMapTerminalData.isActive(held.stack()) ? 0xff7dff9a : 0xffffb1e6;
		// A translucent backing box padded by 2 pixels on every side.
		graphics.fill(textX - 2, textY - 2, textX + width + 2, textY + minecraft.font.lineHeight + 2, 0x550f0710);
		graphics.drawString(minecraft.font, label, textX, textY, textColor, true);
	}

	/**
	 * Integer division rounds the offset down; a width of 428 gives (428 - 15) / 2 + 7 = 206 + 7 =
	 * 213, not 214.
	 */
	private static int crosshairCenter(int guiExtent) {
		return (guiExtent - CROSSHAIR_SIZE) / 2 + CROSSHAIR_CENTER;
	}

	/**
	 * Formats the straight-line distance from the player's position, to one decimal place; 12.345
	 * becomes round(123.45) = 123 tenths, which is shown as "12.3m". A null or empty point gives
	 * "".
	 */
	private static String distanceText(Player player, PortableMapTerminalClientHooks.Point point) {
		if (point == null || point.isEmpty())
			return "";
		double dx = player.getX() - point.x();
		double dy = player.getY() - point.y();
		double dz = player.getZ() - point.z();
		long tenths = Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz) * 10.0);
		return tenths / 10 + "." + tenths % 10 + "m";
	}

	private static Focus trace(Minecraft minecraft) {
		HeldTerminal held = heldTerminal(minecraft);
		PortableMapTerminalData data = held == null ? null : PortableMapTerminalData.from(held.stack());
		return trace(minecraft, held, data);
	}

	/**
	 * A vanilla miss falls back to the long trace, but only when the extended ray is enabled. A
	 * block hit yields its projected lower corner, the exact hit point and the local corner. A
	 * living entity yields its projected position, its UUID and its name, and is marked
	 * continuous. Any other entity, or any other hit type, gives NONE. Results from here always
	 * have longRange false.
	 */
	private static Focus trace(Minecraft minecraft, HeldTerminal held, PortableMapTerminalData data) {
		HitResult hit = minecraft.hitResult;
		ClientLevel level = minecraft.level;
		boolean extendedRay = extendedRayEnabled(minecraft, held, data);
		if (hit == null || hit.getType() == HitResult.Type.MISS)
			return extendedRay ? traceLong(minecraft) : Focus.NONE;
		if (hit.getType() == HitResult.Type.BLOCK && hit instanceof BlockHitResult block) {
			BlockPos pos = block.getBlockPos();
			Vec3 hitLocation = block.getLocation();
			Vec3 localCorner = Vec3.atLowerCornerOf(pos);
			return new Focus(
				projectedPoint(level, localCorner),
				point(level, hitLocation),
				point(level, localCorner),
				"",
				"",
				false,
				false);
		}
		if (hit.getType() == HitResult.Type.ENTITY && hit instanceof EntityHitResult entityHit) {
			Entity entity = entityHit.getEntity();
			if (!(entity instanceof LivingEntity))
				return Focus.NONE;
			return new Focus(
				projectedPoint(level, entity.position()),
				point(level, entityHit.getLocation()),
				PortableMapTerminalClientHooks.Point.EMPTY,
				entity.getUUID().toString(),
				entity.getName().getString(),
				true,
				false);
		}
		return Focus.NONE;
	}

	/**
	 * Casts from the eye along the view direction. The ray is limited to the build-height span and
	 * then to the run of loaded chunks. Block outlines are clipped with fluids ignored, and a
	 * living entity in front of the block hit wins over the block. Any result is marked longRange,
	 * and the pose is recorded with it.
	 */
	private static Focus traceLong(Minecraft minecraft) {
		Player player = minecraft.player;
		ClientLevel level = minecraft.level;
		if (player == null || level == null)
			return Focus.NONE;
		Vec3 eye = player.getEyePosition();
		Vec3 direction = player.getViewVector(1.0F);
		// A length near zero means the ray has no span inside build height, and nothing is traced.
		double rayDistance = PortableMapTerminalRaycast.distanceWithinBuildHeight(eye, direction,
			level.getMinBuildHeight(), level.getMaxBuildHeight());
		if (rayDistance <= 1.0E-9)
			return Focus.NONE;
		Vec3 requestedEnd = eye.add(direction.normalize().scale(rayDistance));
			// loadedPrefix gives the fraction of the segment from eye to requestedEnd that lies in
			// loaded chunks; 1.0 means the whole segment is loaded.
			double loadedParameter = PortableMapTerminalRaycast.loadedPrefix(eye, requestedEnd,
				(chunkX, chunkZ) -> level.getChunkSource().hasChunk(chunkX, chunkZ));
			if (loadedParameter <= 1.0E-9)
				return Focus.NONE;
			// Stop just short of the first unloaded chunk
			double clipParameter = loadedParameter < 1.0 ? Math.nextDown(loadedParameter) : 1.0;
			Vec3 end = eye.add(requestedEnd.subtract(eye).scale(clipParameter));
			if (!Double.isFinite(end.x) || !Double.isFinite(end.y) || !Double.isFinite(end.z))
				return Focus.NONE;
		BlockHitResult block = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
			ClipContext.Fluid.NONE, player));
			// Entities are searched only up to the block hit, or to the clipped end when no block
			// was hit, so an entity behind a wall is never picked.
			Vec3 blockEnd = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : end;
			EntityHitResult entityHit = nearestLivingEntity(level, player, eye, blockEnd);
			if (entityHit != null) {
				Entity entity = entityHit.getEntity();
				if (entity instanceof LivingEntity living) {
					rememberPose(minecraft);
					return new Focus(projectedPoint(level, living.position()),
						point(level, entityHit.getLocation()), PortableMapTerminalClientHooks.Point.EMPTY,
						living.getUUID().toString(), living.getName().getString(), true, true);
				}
			}
			if (block.getType() != HitResult.Type.BLOCK)
				return Focus.NONE;
			BlockPos pos = block.getBlockPos();
			rememberPose(minecraft);
			Vec3 localCorner = Vec3.atLowerCornerOf(pos);
			return new Focus(projectedPoint(level, localCorner),
				point(level, block.getLocation()), point(level, localCorner), "", "", false, true);
	}

	/**
	 * Keeps the living entity whose inflated hitbox the segment enters nearest to start. The
	 * starting limit is the segment length squared, so only hits up to end count. The player
	 * itself, dead entities, entities that cannot be picked and spectators are skipped.
	 */
	private static EntityHitResult nearestLivingEntity(ClientLevel level, Player player,
		Vec3 start, Vec3 end) {
		if (level == null || player == null || start == null || end == null)
			return null;
		Entity nearest = null;
		Vec3 nearestHit = null;
		double nearestDistanceSqr = start.distanceToSqr(end);
		for (Entity candidate : level.entitiesForRendering()) {
			if (!(candidate instanceof LivingEntity) || candidate == player
				|| !candidate.isAlive() || !candidate.isPickable() || candidate.isSpectator())
				continue;
			AABB bounds = candidate.getBoundingBox().inflate(candidate.getPickRadius());
			Vec3 hit = PortableMapTerminalRaycast.firstBoxIntersection(bounds, start, end);
			if (hit == null)
				continue;
			double distanceSqr = start.distanceToSqr(hit);
			// The 1e-6 tolerance and the <= test mean that a later candidate at the same distance
			// replaces an earlier one.
			if (Double.isFinite(distanceSqr) && distanceSqr <= nearestDistanceSqr + 1.0E-6) {
				nearest = candidate;
				nearestHit = hit;
				nearestDistanceSqr = distanceSqr;
			}
		}
		return nearest == null ? null : new EntityHitResult(nearest, nearestHit);
	}

	/**
	 * Tags the coordinates with the level's dimension id; a null level or vector gives
	 * Point.EMPTY.
	 */
	private static PortableMapTerminalClientHooks.Point point(ClientLevel level, Vec3 value) {
		if (level == null || value == null)
			return PortableMapTerminalClientHooks.Point.EMPTY;
		return new PortableMapTerminalClientHooks.Point(
			level.dimension().location().toString(),
			value.x,
			value.y,
			value.z);
	}

	/**
	 * Maps a local position through AFNLinkRange.projectedPosition; a null projection gives
	 * Point.EMPTY instead of a point.
	 */
	private static PortableMapTerminalClientHooks.Point projectedPoint(ClientLevel level, Vec3 localValue) {
		if (level == null || localValue == null)
			return PortableMapTerminalClientHooks.Point.EMPTY;
		Vec3 projected = AFNLinkRange.projectedPosition(level, localValue);
		return projected == null ? PortableMapTerminalClientHooks.Point.EMPTY : point(level, projected);
	}

	/**
	 * The long-range ray is available to any player holding a terminal except spectators.
	 */
	private static boolean extendedRayEnabled(Minecraft minecraft, HeldTerminal held,
		PortableMapTerminalData data) {
		if (minecraft == null || minecraft.player == null || held == null || data == null)
			return false;
		return !minecraft.player.isSpectator() ;
	}

	private static void rememberPose(Minecraft minecraft) {
		if (minecraft.player == null) {
			focusPose = null;
			return;
		}
		Vec3 eye = minecraft.player.getEyePosition();
		Vec3 direction = minecraft.player.getViewVector(1.0F);
		focusPose = new TracePose(eye.x, eye.y, eye.z, direction.x, direction.y, direction.z);
	}

	/**
	 * True when the eye has moved less than 1 block in summed per-axis distance and the view
	 * direction dot product exceeds 0.99999, which allows a turn of roughly a quarter of a degree.
	 */
	private static boolean samePose(Minecraft minecraft) {
		if (focusPose == null || minecraft.player == null)
			return false;
		Vec3 eye = minecraft.player.getEyePosition();
		Vec3 direction = minecraft.player.getViewVector(1.0F);
		double positionDelta = Math.abs(eye.x - focusPose.x) + Math.abs(eye.y - focusPose.y)
			+ Math.abs(eye.z - focusPose.z);
		double dot = direction.x * focusPose.dx + direction.y * focusPose.dy
			+ direction.z * focusPose.dz;
		return positionDelta < 1.0 && dot > 0.99999;
	}

	/**
	 * The main hand wins over the offhand. The offhand is reported as the last index of the
	 * inventory container, and this slot is passed on in TargetAction.
	 */
	private static HeldTerminal heldTerminal(Minecraft minecraft) {
		if (minecraft.player == null)
			return null;
		ItemStack main = minecraft.player.getMainHandItem();
		if (isTerminal(main))
			return new HeldTerminal(main, minecraft.player.getInventory().selected);
		ItemStack offhand = minecraft.player.getOffhandItem();
		return isTerminal(offhand)
			? new HeldTerminal(offhand, minecraft.player.getInventory().getContainerSize() - 1)
			: null;
	}

	/**
	 * Matches by registry id, not by item class.
	 */
	private static boolean isTerminal(ItemStack stack) {
		return stack != null && !stack.isEmpty()
			&& BuiltInRegistries.ITEM.getKey(stack.getItem())
			.equals(DalteDex.id("portable_map_terminal"));
	}

	private record HeldTerminal(ItemStack stack, int slot) {
	}

		/**
		 * point is the projected target, rayHit the exact local hit, and rayBlock the block's
		 * local lower corner (EMPTY for entities). entityId and entityName are empty for blocks,
		 * continuous is true only for entities, and longRange is true only for results from
		 * traceLong.
		 */
		public record Focus(PortableMapTerminalClientHooks.Point point,
			PortableMapTerminalClientHooks.Point rayHit,
			PortableMapTerminalClientHooks.Point rayBlock,
			String entityId, String entityName,
			boolean continuous, boolean longRange) {
			/**
			 * Every check compares against this instance with ==, so another record with equal
			 * fields does not count as NONE.
			 */
			private static final Focus NONE = new Focus(
				PortableMapTerminalClientHooks.Point.EMPTY,
				PortableMapTerminalClientHooks.Point.EMPTY,
				PortableMapTerminalClientHooks.Point.EMPTY,
				"", "", false, false);
	}

	private record TracePose(double x, double y, double z, double dx, double dy, double dz) {
	}
}
