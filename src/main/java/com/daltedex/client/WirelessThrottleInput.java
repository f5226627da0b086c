/*
 * Tracks one wireless throttle control on the client while the use button is held. start seeds the
 * value from the block's strength, mouse movement shifts it within 0 to 15, and each client tick
 * or the button release rounds it and sends the step only when it differs from the last one sent.
 * The tracked target, held flag, live value and last sent step are static state shared by every
 * handler, so only one control is driven at a time. After release the target stays tracked until
 * the block reports the sent strength or 20 ticks pass, so visualTarget keeps returning the sent
 * step instead of the stale state. While held, use and attack key presses are cancelled and a
 * brass slider is drawn near the screen centre.
 */
package com.daltedex.client;

import com.daltedex.AFNBlocks;
import com.daltedex.block.WirelessControlBlock;
import com.daltedex.block.entity.WirelessControlBlockEntity;
import com.daltedex.network.WirelessThrottlePayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.simibubi.create.foundation.gui.AllGuiTextures;

import net.createmod.catnip.gui.UIRenderHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/// Client-owned hold-and-drag throttle. The authoritative strength becomes the
/// starting value, and only changed whole steps are sent to the server.
@EventBusSubscriber(modid = "create_afn", value = Dist.CLIENT)
public final class WirelessThrottleInput {
	/**
	 * Control being driven; it stays set after release until the server catches up, and is null
	 * when nothing is tracked.
	 */
	private static WirelessControlBlockEntity target;
	private static boolean held;
	private static double value;
	/**
	 * Last whole step sent for target, also the baseline start reuses when the same control is
	 * grabbed again before its block state confirms.
	 */
	private static int sent;
	/**
	 * Ticks counted since release while waiting for confirmation.
	 */
	private static int releaseTicks;

	private WirelessThrottleInput() {
	}

	public static void start(BlockPos pos) {
		Minecraft mc = Minecraft.getInstance();
		// Refuses a second grab while one is held, and any block whose state is not the throttle
		// variant of the control.
		if (held || mc.player == null || !mc.player.mayBuild()
				|| mc.level == null
				|| !(mc.level.getBlockEntity(pos) instanceof WirelessControlBlockEntity control)
				|| !control.getBlockState().is(AFNBlocks.WIRELESS_THROTTLE.get()))
			return;

		// Re-grabbing the still tracked control resumes from the last sent step, since the block
		// state may lag; any other control starts from its current strength, e.g. a state at 7
		// gives value 7.0 and sent 7.
		int authoritative = target == control ? sent : WirelessControlBlock.strength(control.getBlockState());
		target = control;
		held = true;
		sent = authoritative;
		value = authoritative;
		releaseTicks = 0;
	}

	/// Moves the held value by a vertical mouse delta, scaled like the
	/// vanilla look sensitivity and honouring inverted mouse.
	public static boolean mouseMoved(double dy) {
		if (!held)
			return false;
		Minecraft mc = Minecraft.getInstance();
		// Still consumes the movement by returning true while a screen is open or the button is
		// up, but leaves the value unchanged.
		if (mc.screen != null || !mc.isWindowActive() || !mc.options.keyUse.isDown())
			return true;
		// Cube curve of the look mapping: at sensitivity 0.5 the factor is 0.5, so pitch is dy * 8
		// * 0.125, and a dy of -12 raises the value by exactly one step.
		double sensitivity = mc.options.sensitivity().get() * 0.6 + 0.2;
		double pitch = dy * 8.0 * sensitivity * sensitivity * sensitivity;
		if (mc.options.invertYMouse().get())
			pitch = -pitch;
		// Kept as a double so small movements accumulate between the whole steps that get sent.
		value = Mth.clamp(value - pitch / 12.0, 0.0, 15.0);
		return true;
	}

	/// Drops the control as soon as it leaves reach or focus; after release it
	/// waits up to 20 ticks for the server to confirm the last sent step.
	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		if (target == null)
			return;
		Minecraft mc = Minecraft.getInstance();
		// Losing the world, block, life, focus or reach drops tracking at once, even mid-hold,
		// without sending a final step.
		if (mc.level == null || mc.level != target.getLevel() || target.isRemoved() || mc.player == null
				|| !mc.player.isAlive() || mc.player.isSpectator() || mc.screen != null || !mc.isWindowActive()
				|| !WirelessThrottlePayload.inReach(mc.player, target.getBlockPos())) {
			clear();
			return;
		}

		if (held) {
			// Sends before re-reading the button, so the step reached this tick goes out even if
			// the button was let go in the same tick.
			sendChangedStep();
			held = mc.options.keyUse.isDown();
		}
		// Once released, tracking ends when the block's strength equals the sent step or after 20
		// waiting ticks; e.g. sent 9 while the state still shows 7 keeps the target for up to 20
		// ticks.
		if (!held && (WirelessControlBlock.strength(target.getBlockState()) == sent || ++releaseTicks >= 20))
			clear();
	}

	/// Sends the final step when the use button is released.
	@SubscribeEvent
	public static void release(InputEvent.MouseButton.Pre event) {
		Minecraft mc = Minecraft.getInstance();
		if (!held || event.getAction() != GLFW.GLFW_RELEASE || !mc.options.keyUse.matchesMouse(event.getButton()))
			return;
		if (mc.level != target.getLevel() || mc.screen != null || !mc.isWindowActive())
			clear();
		else {
			// Feeds the handler's current Y velocity through mouseMoved once more so the final
			// step includes it.
			mouseMoved(mc.mouseHandler.getYVelocity());
			if (mc.mouseHandler instanceof BridgeMapMouseCapture capture)
				capture.dalteDex$clearMapMouseMovement();
			sendChangedStep();
			held = false;
		}
	}

	private static void sendChangedStep() {
		// Math.round sends 8 for a value of 7.5, so the step flips at each half value.
		int step = (int) Math.round(value);
		if (step == sent)
			return;
		sent = step;
		PacketDistributor.sendToServer(new WirelessThrottlePayload(target.getLevel().dimension().location(), target.getBlockPos(), step));
	}

	/// The authoritative value for any other control; for the tracked one the
	/// live value while held, otherwise the last sent step.
	public static double visualTarget(WirelessControlBlockEntity control, int authoritative) {
		return target != control ? authoritative : held ? value : sent;
	}

	private static void clear() {
		held = false;
		target = null;
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
	}

	@SubscribeEvent
	public static void onUse(InputEvent.InteractionKeyMappingTriggered event) {
		// Cancelling with the swing off stops the held click from also using items or attacking
		// while the value is dragged.
		if (held && (event.isUseItem() || event.isAttack())) {
			event.setCanceled(true);
			event.setSwingHand(false);
		}
	}

	@SubscribeEvent
	public static void hideOutline(RenderHighlightEvent.Block event) {
		ClientLevel level = Minecraft.getInstance().level;
		// Hides the outline for every wireless control block, not only the throttle, whether or
		// not one is held.
		if (level == null || !(level.getBlockState(event.getTarget().getBlockPos()).getBlock() instanceof WirelessControlBlock))
			return;
		event.setCanceled(true);
	}

	@SubscribeEvent
	public static void renderHud(RenderGuiEvent.Post event) {
		if (!held || Minecraft.getInstance().options.hideGui)
			return;
		GuiGraphics graphics = event.getGuiGraphics();
		PoseStack pose = graphics.pose();
		pose.pushPose();
		// Origin sits 16 pixels right of screen centre; the frame below is drawn rotated 90
		// degrees so the bar stands vertically.
		pose.translate(graphics.guiWidth() / 2 + 16, graphics.guiHeight() / 2, 0);
		pose.pushPose();
		pose.mulPose(Axis.ZP.rotationDegrees(90));
		AllGuiTextures.BRASS_FRAME_TL.render(graphics, -50, -7);
		AllGuiTextures.BRASS_FRAME_TR.render(graphics, 46, -7);
		AllGuiTextures.BRASS_FRAME_BL.render(graphics, -50, 3);
		AllGuiTextures.BRASS_FRAME_BR.render(graphics, 46, 3);
		UIRenderHelper.drawStretched(graphics, -50, -3, 3, 6, 2, AllGuiTextures.BRASS_FRAME_LEFT);
		UIRenderHelper.drawStretched(graphics, 47, -3, 3, 6, 2, AllGuiTextures.BRASS_FRAME_RIGHT);
		UIRenderHelper.drawCropped(graphics, -46, -7, 92, 3, 2, AllGuiTextures.BRASS_FRAME_TOP);
		UIRenderHelper.drawCropped(graphics, -46, 4, 92, 3, 2, AllGuiTextures.BRASS_FRAME_BOTTOM);
		int tappingWidth = AllGuiTextures.VALUE_SETTINGS_BAR.getWidth() - 1;
		// Tiles the bar texture across 94 pixels, cropping the last tile so it stops at the frame.
		for (int offset = 0; offset < 94; offset += tappingWidth)
			UIRenderHelper.drawCropped(graphics, -47 + offset, -4, Math.min(tappingWidth, 94 - offset), 8, 2,
					AllGuiTextures.VALUE_SETTINGS_BAR);
		pose.popPose();
		// Maps value 0 to 35 pixels below the origin and 15 to 49 above, e.g. 7.5 sits at -7; the
		// z offset puts the cursor in front of the frame.
		pose.translate(0, 35 - value * 84 / 15.0, 4);
		AllGuiTextures.VALUE_SETTINGS_CURSOR_LEFT.render(graphics, -10, 0);
		UIRenderHelper.drawCropped(graphics, -7, 0, 14, 14, 2, AllGuiTextures.VALUE_SETTINGS_CURSOR);
		AllGuiTextures.VALUE_SETTINGS_CURSOR_RIGHT.render(graphics, 7, 0);
		pose.translate(0, 0, 4);
		Font font = Minecraft.getInstance().font;
		// Shows the rounded value, the same step sendChangedStep would send.
		String text = Long.toString(Math.round(value));
		graphics.drawString(font, text, -font.width(text) / 2, 3, 0xFF442000, false);
		pose.popPose();
	}
}
