/*
 * Runs a client-side press-and-hold on an action module. tryStartHold starts the single shared
 * HOLD interaction, which is registered with the panels hold manager, and the tick and logout
 * listeners added by init keep it going or end it. While the hold lasts, use-key presses and
 * releases go to the inherited use with 1 or 0. The hold also sends tagged pressed-state updates:
 * one flagged as a start, a heartbeat every 5 game ticks while it stays valid, and a released
 * update on stop. held lets rendering ask whether a given module is the one being held.
 */
package com.daltedex.compat.dashpanels.client;

import com.daltedex.compat.dashpanels.AFNActionModule;

import moth.boxxed.panels.api.module.interaction.ModuleHoldInteraction;
import moth.boxxed.panels.api.module.interaction.ModuleHoldInteractionManager;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

@OnlyIn(Dist.CLIENT)
public final class AFNActionClient {
	private static final HoldInteraction HOLD = ModuleHoldInteractionManager.register(new HoldInteraction());
	/**
	 * Guards init so a second call does not add each listener again.
	 */
	private static boolean initialized;

	private AFNActionClient() {
	}

	public static void init() {
		if (initialized)
			return;
		initialized = true;
		NeoForge.EVENT_BUS.addListener(AFNActionClient::tick);
		NeoForge.EVENT_BUS.addListener(AFNActionClient::logout);
	}

	/**
	 * Refuses, returning false, for a non-local player or while a hold already runs, so an
	 * existing hold is never replaced.
	 */
	public static boolean tryStartHold(Level level, Player player, AFNActionModule module) {
		if (!player.isLocalPlayer() || HOLD.isActive())
			return false;
		HOLD.startHold(level, player, module);
		return true;
	}

	/**
	 * controls also swaps in the given instance when it matches, so a rebuilt module object for
	 * the same panel and animation id keeps the hold.
	 */
	public static boolean held(AFNActionModule module) {
		return HOLD.isActive() && HOLD.controls(module);
	}

	/**
	 * Ticks every client tick; HOLD.tick itself skips repeats within one game tick.
	 */
	private static void tick(ClientTickEvent.Post event) {
		if (HOLD.isActive())
			HOLD.tick();
	}

	/**
	 * Ends the hold through the manager on logout, so the released state is attempted while send
	 * can still find a connection.
	 */
	private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		if (HOLD.isActive())
			ModuleHoldInteractionManager.stop();
	}

	// Client-side hold of an action module; re-sends the pressed state every 5 game ticks
	// while the hold stays valid.
	private static final class HoldInteraction extends ModuleHoldInteraction<AFNActionModule> {
		/**
		 * Game time of the last handled tick, used to ignore several client ticks that share one
		 * game tick.
		 */
		private long lastTick;
		/**
		 * Game time of the last pressed update; heartbeats are measured from it.
		 */
		private long lastHeartbeat;

		/**
		 * Matches on the identical parent block entity object and an equal animation id; returns
		 * false when no module is held.
		 */
		private boolean controls(AFNActionModule candidate) {
			if (module == null || module.parentBlockEntity != candidate.parentBlockEntity || !module.animationId().equals(candidate.animationId()))
				return false;
			module = candidate;
			return true;
		}

		@Override
		public boolean activeMouseMove(double yaw, double pitch) {
			return true;
		}

		@Override
		public boolean keyPress(int key, int scanCode, int modifiers) {
			// Only the use key is handled; returning false leaves other keys to normal processing.
			if (!Minecraft.getInstance().options.keyUse.matches(key, scanCode))
				return false;
			return use(1);
		}

		@Override
		public boolean keyRelease(int key, int scanCode, int modifiers) {
			if (!Minecraft.getInstance().options.keyUse.matches(key, scanCode))
				return false;
			return use(0);
		}

		@Override
		public void start() {
			// Both timers start at the current time, so after a start at time 100 the first
			// heartbeat goes out at 105.
			lastTick = lastHeartbeat = level.getGameTime();
			send(true, true);
		}

		@Override
		public void tick() {
			Minecraft minecraft = Minecraft.getInstance();
			// Any failed check ends the whole hold through the manager rather than skipping one
			// tick.
			if (!valid(minecraft)) {
				ModuleHoldInteractionManager.stop();
				return;
			}
			long now = level.getGameTime();
			if (now == lastTick)
				return;
			lastTick = now;
			// At 100, 105 and 110 a heartbeat is sent. If game time moves backwards, now <
			// lastHeartbeat resends at once instead of waiting for the old time to come back.
			if (now < lastHeartbeat || now - lastHeartbeat >= 5) {
				send(true, false);
				lastHeartbeat = now;
			}
		}

		/**
		 * The hold stays valid only with the same level and player, no open screen, a focused
		 * window with a grabbed mouse, a living non-spectator player, a loaded chunk, the block
		 * within reach plus 1, and the same block entity object still at the position.
		 */
		private boolean valid(Minecraft minecraft) {
			if (module == null || minecraft.level != level || minecraft.player != player || minecraft.screen != null
				|| !minecraft.isWindowActive() || !minecraft.mouseHandler.isMouseGrabbed() || !player.isAlive()
				|| player.isSpectator() || module.parentBlockEntity == null || module.parentBlockEntity.isRemoved()
				|| !level.hasChunkAt(module.getParentPos())
				|| !player.canInteractWithBlock(module.getParentPos(), 1)
				|| !(level.getBlockEntity(module.getParentPos()) instanceof AbstractPanelBlockEntity parent)
				|| parent != module.parentBlockEntity) {
				return false;
			}
			// The module is looked up again by name so a replaced or retyped module ends the hold;
			// controls then refreshes the held reference.
			return parent.getModules().normalGet(module.getName()) instanceof AFNActionModule current
				&& controls(current);
		}

		@Override
		public void stop() {
			// Sent before the fields are cleared, because send returns early once module is null.
			send(false, false);
			module = null;
			player = null;
			level = null;
		}

		private void send(boolean pressed, boolean start) {
			Minecraft minecraft = Minecraft.getInstance();
			// Drops the update without a connection or after a level change.
			if (module == null || minecraft.getConnection() == null || minecraft.level != level)
				return;
			CompoundTag tag = new CompoundTag();
			tag.putBoolean("pressed", pressed);
			tag.putBoolean("afn_hold_start", start);
			// The target module is identified by animation id, not by its position.
			tag.putUUID("afn_module_id", module.animationId());
			update(tag);
		}
	}
}
