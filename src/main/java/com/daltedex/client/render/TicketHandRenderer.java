/*
 * Replaces first-person rendering of ticket items with a paper model placed relative to the camera
 * projection, tilted and fanned by stack size and bent by two spring-damped motions. renderHand
 * runs at lowest priority, cancels the vanilla pass for tickets and calls sampleMotion, which at
 * most once per frame turns the change in yaw, pitch and height since the last sample into targets
 * for the YAW and PITCH springs. The previous-sample fields and the sampledThisFrame flag tie
 * frames together: finishFrame clears the flag after each frame and forgets the player when no
 * ticket was sampled, so motion then restarts from rest.
 */
package com.daltedex.client.render;

import com.daltedex.item.TicketItem;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;

import org.joml.Matrix4f;

/**
 * Renders held tickets as paper in first person, swaying with the player's motion.
 */
@EventBusSubscriber(modid = "create_afn", value = Dist.CLIENT)
public final class TicketHandRenderer {
	private static final float DEPTH = 0.8F;
	private static final float SCALE = 0.52F;

	/** Pitch added per block of vertical movement, in degrees. */
	private static final float VERTICAL_DEGREES_PER_BLOCK = 8F;

	/** The previous motion sample. */
	private static LocalPlayer sampledPlayer;
	/**
	 * Time of the last sample in nanoseconds; the gap to now gives dt.
	 */
	private static long previousSample;
	private static float previousYaw;
	private static float previousPitch;
	private static double previousHeight;

	/** Shared paper pose and sway, sampled at most once per frame. */
	private static final HeldTicketPaper PAPER = new HeldTicketPaper();
	private static final PaperMotion YAW = new PaperMotion();
	private static final PaperMotion PITCH = new PaperMotion();
	/**
	 * Set by the first ticket sampled in a frame and cleared by finishFrame.
	 */
	private static boolean sampledThisFrame;

	private TicketHandRenderer() {
	}

	/**
	 * Replaces Minecraft's first-person item rendering for tickets.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void renderHand(RenderHandEvent event) {
		ItemStack stack = event.getItemStack();
		if (!(stack.getItem() instanceof TicketItem)) {
			return;
		}

		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer player = minecraft.player;
		// Returning here leaves the event uncancelled, so the usual hand rendering goes on while
		// scoping.
		if (player == null || player.isScoping()) {
			return;
		}
		sampleMotion(player, event.getPartialTick());

		PoseStack poseStack = event.getPoseStack();
		MultiBufferSource buffer = event.getMultiBufferSource();
		int light = event.getPackedLight();

		event.setCanceled(true);
		poseStack.pushPose();
		try {
			Matrix4f projection = RenderSystem.getProjectionMatrix();
			// Dividing by the projection's m11 (and m00 for x) keeps the paper at the same screen
			// spot whatever the field of view.
			float z = -DEPTH / projection.m11();
			boolean mainHand = event.getHand() == InteractionHand.MAIN_HAND;
			// The ticket is in the right hand when main hand and right main arm agree or both
			// differ; an off-hand ticket with a left main arm is in the right hand.
			boolean rightHand = mainHand == (player.getMainArm() == HumanoidArm.RIGHT);
			float side = rightHand ? 1F : -1F;
			float x = (side * 0.7F) * DEPTH / projection.m00();
			float grip = 0.1456F;
			poseStack.translate(x,
					z - grip - event.getEquipProgress() * 0.6F,
					-DEPTH);

			// A single ticket gives fill 0 and a stack of 64 gives 1, so the pitch goes from -14
			// to -26 degrees and a right-hand yaw from 177 to 202.
			float fill = Math.clamp((stack.getCount() - 1F) / 63F, 0F, 1F);
			poseStack.mulPose(Axis.XP.rotationDegrees(-14F - 12F * fill));
			poseStack.mulPose(Axis.YP.rotationDegrees(180F + side * (-3F + 25F * fill)));
			poseStack.mulPose(Axis.ZP.rotationDegrees(90F - side * 14F));

			poseStack.scale(SCALE, SCALE, SCALE);
			// Both hands read the same spring state, so their sway matches.
			PAPER.pose(side, stack.getCount(), YAW.base, YAW.tip, PITCH.base, PITCH.tip);
			TicketItemRenderer.renderInHand(stack, PAPER, poseStack, buffer, light);
		} finally {
			poseStack.popPose();
		}
	}

	private static void sampleMotion(LocalPlayer player, float partialTicks) {
		// A second ticket in the same frame reuses the first sample instead of advancing the
		// springs twice.
		if (sampledThisFrame) {
			return;
		}
		sampledThisFrame = true;

		long now = Util.getNanos();
		float yaw = player.getYRot();
		float pitch = player.getXRot();
		double height = Mth.lerp(partialTicks, player.yo, player.getY());
		// Nanoseconds to seconds.
		float dt = (now - previousSample) * 1.0E-9F;

		// A new player, a gap above 0.25 s or a paused game resets both springs to rest instead of
		// turning one big jump into a swing.
		if (sampledPlayer == player && dt > 0 && dt <= 0.25F && !Minecraft.getInstance().isPaused()) {
			// Wrapping turns a step from 179 to -179 into 2 degrees instead of -358.
			YAW.advance(Mth.wrapDegrees(yaw - previousYaw), dt, 150F);
			double rise = height - previousHeight;
			// A rise of 0.5 block adds 4 degrees of pitch; a change above 4 blocks in one sample
			// is ignored.
			float airborne = Math.abs(rise) <= 4.0 ? (float) rise * VERTICAL_DEGREES_PER_BLOCK : 0F;
			PITCH.advance(previousPitch - pitch + airborne, dt, 105F);
		} else {
			YAW.reset();
			PITCH.reset();
		}

		sampledPlayer = player;
		previousYaw = yaw;
		previousPitch = pitch;
		previousHeight = height;
		previousSample = now;
	}

	private static final class PaperMotion {
		private float base;
		private float baseVelocity;
		private float tip;
		private float tipVelocity;

		void advance(float degrees, float dt, float angularRate) {
			// Degrees moved are divided by what the rate covers in dt and clamped to [-1, 1]; 3
			// degrees of yaw in 0.02 s at 150 degrees per second gives 1.
			float target = Mth.clamp(degrees / (dt * angularRate), -1F, 1F);
			// Nothing to do when at rest with no target.
			if (target == 0F && base == 0F && tip == 0F && baseVelocity == 0F && tipVelocity == 0F) {
				return;
			}

			// Substeps keep the springs stable; dt = 0.02 s gives 4 steps of 0.005 s.
			int steps = Mth.ceil(dt * 180F);
			float h = dt / steps;
			for (int i = 0; i < steps; i++) {
				// base chases the target on a stiff spring (900, damping 43) and tip chases base
				// on a softer one (235, 15), so the tip lags; each velocity is updated before its
				// position.
				baseVelocity += ((target - base) * 900F - baseVelocity * 43F) * h;
				base += baseVelocity * h;
				tipVelocity += ((base - tip) * 235F - tipVelocity * 15F) * h;
				tip += tipVelocity * h;
			}
			// Snaps to exact rest once nearly still, so the early return above can take over.
			if (target == 0F
					&& Math.abs(base) + Math.abs(tip) < 0.001F
					&& Math.abs(baseVelocity) + Math.abs(tipVelocity) < 0.012F) {
				reset();
			}
		}

		void reset() {
			base = baseVelocity = tip = tipVelocity = 0F;
		}
	}

	/**
	 * Drops the sample when no ticket was drawn this frame, so the next one starts at rest.
	 */
	@SubscribeEvent
	public static void finishFrame(RenderFrameEvent.Post event) {
		// A frame that drew no ticket forgets the player, so the next sample resets the springs.
		if (!sampledThisFrame) {
			sampledPlayer = null;
		}
		sampledThisFrame = false;
	}

}
