/*
 * Draws the printed face of a ticket die in three places: the die item, the head of a mechanical
 * press that holds a die, and a small face-down copy on a depot. The item path reads the stack's
 * ticket data component, turns it into a cached Print of face and owner, and draws it at plate
 * height 0.375. The press path takes the face and watermark from the press's TicketDieBehaviour
 * and draws at height 0, after following the head's animated offset and turning to the press
 * facing. Both paths share drawFace, which lays the ink texture as a flat quad just below the
 * plate and then the owner's name on top of it.
 */
package com.daltedex.client.render;

import com.daltedex.AFNDataComponents;
import com.daltedex.DalteDex;
import com.daltedex.ticket.TicketData;
import com.daltedex.ticket.TicketDieBehaviour;
import com.daltedex.ticket.TicketFace;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.simibubi.create.content.kinetics.press.MechanicalPressBlock;
import com.simibubi.create.content.kinetics.press.MechanicalPressBlockEntity;
import com.simibubi.create.content.kinetics.press.PressingBehaviour;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * All three stamp renderings of a ticket die: the item, the block head and the depot copy.
 */
public final class TicketDieRenderer extends DynamicItemRenderer {
	public static final PartialModel HEAD = PartialModel.of(DalteDex.id("block/mechanical_press/ticket_die_head"));
	/**
	 * The lamp partial is drawn by renderHeadFace only when the level lacks visualization support.
	 */
	public static final PartialModel LAMP = PartialModel.of(DalteDex.id("block/mechanical_press/ticket_die_lamp"));

	/** The printing area, in block units of the base model. */
	private static final float LEFT = 0.765625F;
	/**
	 * LEFT is the larger x and TOP the larger z, so the area spans 0.53125 along x and 0.265625
	 * along z, a 2:1 rectangle.
	 */
	private static final float RIGHT = 0.234375F;
	private static final float TOP = 0.6328125F;
	private static final float BOTTOM = 0.3671875F;

	/** The ink floats this far above the plate so it never z-fights with it. */
	private static final float INK_OFFSET = 0.75F / 1000F;

	/** Parsed prints, keyed by the ticket data tag. */
	private static final Cache<CompoundTag, Print> PRINTS = CacheBuilder.newBuilder()
			.weakKeys()
			.maximumSize(256)
			.build();

	/**
	 * A press without the die behaviour counts as having no die, the same as a behaviour that
	 * reports none.
	 */
	public static boolean hasDie(MechanicalPressBlockEntity press) {
		TicketDieBehaviour die = TicketDieBehaviour.of(press);
		return die != null && die.hasDie();
	}

	/**
	 * The yaw of the stamping head for the direction the press faces.
	 */
	public static float headRotation(Direction front) {
		// Uses the standard yaw of each direction; for example north (180) gives 0, south (0)
		// gives 180 and east (270) gives -90.
		return 180F - front.toYRot();
	}

	/**
	 * Builds a new pose stack holding only the head rotation, with no block offset or head travel.
	 */
	public static PoseStack orientHead(Direction front) {
		PoseStack pose = new PoseStack();
		orientHead(pose, front);
		return pose;
	}

	private static void orientHead(PoseStack pose, Direction front) {
		// Shifts to the block's vertical centre line, turns, then shifts back, so the head turns
		// in place instead of swinging around the block corner.
		pose.translate(0.5F, 0F, 0.5F);
		pose.mulPose(Axis.YP.rotationDegrees(headRotation(front)));
		pose.translate(-0.5F, 0F, -0.5F);
	}

	@Override
	public void renderByItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
			MultiBufferSource buffer, int light, int overlay) {
		renderBaseModel(stack, poseStack, buffer, light, overlay);

		Print print = getPrint(stack);
		// The item model's plate sits at 0.375 in its own block units; the press head passes 0
		// instead.
		drawFace(print.face, print.owner, 0.375F, poseStack, buffer, light, overlay);
	}

	/** The item on the depot: the small model, the face down. */
	public static void renderOnDepot(ItemStack stack, int angle, PoseStack poseStack, MultiBufferSource buffer,
			int light, int overlay) {
		// The y shift is (0.54 - 1) * 2/16 = -0.0575 plus 1/1024, about -0.0565; the 180 degree
		// turn about X then puts the face down.
		float scale = 0.54F;
		// Push and pop sit around a try/finally so the caller's pose comes back even when item
		// rendering throws.
		poseStack.pushPose();
		try {
			poseStack.translate(0, (scale - 1) * 2 / 16f + (1 / 1024f), 0);
			poseStack.mulPose(Axis.YP.rotationDegrees(angle));
			poseStack.mulPose(Axis.XP.rotationDegrees(180F));
			poseStack.scale(scale, scale, scale);
			Minecraft.getInstance()
					.getItemRenderer()
					.renderStatic(stack, ItemDisplayContext.NONE, light, overlay, poseStack, buffer, null, 0);
		} finally {
			poseStack.popPose();
		}
	}

	/** A stamp takes only the face and the owner of the ticket. */
	private record Print(TicketFace face, String owner) {
		/**
		 * Stands for a blank face with no owner, which drawFace draws without ink or watermark.
		 */
		static final Print EMPTY = new Print(TicketFace.BLANK, "");
	}

	private static Print getPrint(ItemStack stack) {
		CompoundTag tag = stack.get(AFNDataComponents.TICKET_DATA);
		if (tag == null) {
			return Print.EMPTY;
		}

		// Guava weak keys compare by identity, so only the same tag object hits the cache; an
		// equal tag read from another stack is parsed and stored again.
		Print print = PRINTS.getIfPresent(tag);
		if (print == null) {
			// Legacy data is treated like unparsable data and becomes EMPTY; the result is cached
			// either way, so a bad tag is not parsed again while it stays in the cache.
			print = TicketData.parse(tag)
					.filter(data -> !data.legacy())
					.map(data -> new Print(data.face(), data.ownerName()))
					.orElse(Print.EMPTY);
			PRINTS.put(tag, print);
		}
		return print;
	}

	/**
	 * Draws the die's lamp and face on the press head, following its current offset.
	 */
	public static void renderHeadFace(MechanicalPressBlockEntity press, float partialTicks, PoseStack poseStack,
			MultiBufferSource buffer, int light, int overlay) {
		TicketDieBehaviour die = TicketDieBehaviour.of(press);
		if (die == null || !die.hasDie()) {
			return;
		}
		PressingBehaviour pressing = press.getPressingBehaviour();

		poseStack.pushPose();
		try {
			// Lowers the pose by the animated head offset times the pressing mode's head offset,
			// so the face travels with the head during a stroke.
			poseStack.translate(0F, -pressing.getRenderedHeadOffset(partialTicks) * pressing.mode.headOffset, 0F);
			// The head rotation is applied after the offset, and the offset is purely vertical, so
			// the order doesn't change where the face ends up.
			orientHead(poseStack, press.getBlockState().getValue(MechanicalPressBlock.HORIZONTAL_FACING));

			// The lamp is drawn at full brightness so it stays lit whatever the surrounding light.
			if (die.isLit() && !VisualizationManager.supportsVisualization(press.getLevel())) {
				CachedBuffers.partial(LAMP, press.getBlockState())
						.light(LightTexture.FULL_BRIGHT)
						.renderInto(poseStack, buffer.getBuffer(RenderType.solid()));
			}

			// On the press, the watermark text comes from the die itself, not from ticket data.
			drawFace(die.face(), die.watermark(), 0F, poseStack, buffer, light, overlay);
		} finally {
			poseStack.popPose();
		}
	}

	/**
	 * The ink on the plate, then the watermark with the owner's name.
	 *
	 * @param plateY the height of the plate in the current pose, in blocks
	 */
	private static void drawFace(TicketFace face, String owner, float plateY, PoseStack poseStack,
			MultiBufferSource buffer, int light, int overlay) {
		// If TicketPrintTextures has no texture for the face, the ink quad is skipped but the
		// watermark can still draw.
		if (face.hasInk()) {
			ResourceLocation texture = TicketPrintTextures.get(face);
			if (texture != null) {
				VertexConsumer vertex = buffer.getBuffer(RenderType.entityCutout(texture));
				PoseStack.Pose last = poseStack.last();

				// The ink lies 0.00075 below the plate and its normal points down (-Y), so it is
				// the plate's underside that shows the print.
				float faceY = plateY - INK_OFFSET;
				// Corners go LEFT-TOP, RIGHT-TOP, RIGHT-BOTTOM, LEFT-BOTTOM with UVs (0,0), (1,0),
				// (1,1), (0,1), so the texture spans the printing area exactly once.
				vertex(vertex, last, LEFT, faceY, TOP, 0, 0, light, overlay);
				vertex(vertex, last, RIGHT, faceY, TOP, 1, 0, light, overlay);
				vertex(vertex, last, RIGHT, faceY, BOTTOM, 1, 1, light, overlay);
				vertex(vertex, last, LEFT, faceY, BOTTOM, 0, 1, light, overlay);
			}
		}

		// Print.EMPTY and any owner-less print fail the isEmpty check, so they never get a
		// watermark.
		if (face.watermark() && !owner.isEmpty()) {
			drawWatermark(owner, plateY, poseStack, buffer, light);
		}
	}

	/**
	 * Lays the owner's name flat on the plate, scaled to fit the printing area.
	 */
	private static void drawWatermark(String owner, float plateY, PoseStack poseStack, MultiBufferSource buffer,
			int light) {
		Font font = Minecraft.getInstance().font;
		// px is a length unit of 17/1024 block, and the layout limits and offsets below are given
		// as multiples of it.
		float px = 17 / 1024f;

		TicketWatermark.Layout layout = TicketWatermark.layout(font, owner, 23.5F * px, 2.5F * px);

		poseStack.pushPose();
		try {
			// After the 180 degree Y turn, text runs toward -x, so starting at LEFT - 25.5 px plus
			// the scaled width makes it end at LEFT - 25.5 px; z is centred on TOP - 13.65 px, and
			// y sits 0.0015 below the plate, twice the ink offset, so the text lies beyond the
			// ink.
			poseStack.translate(LEFT - (25.5F * px) + (layout.width() * layout.scale()),
					plateY - (1.5F / 1000F),
					TOP - (13.65F * px) + (layout.scale() * font.lineHeight / 2f));
			poseStack.mulPose(Axis.YP.rotationDegrees(180F));
			poseStack.mulPose(Axis.XP.rotationDegrees(90F));
			poseStack.scale(layout.scale(), layout.scale(), layout.scale());

			font.drawInBatch(layout.text(), 0F, 0F, 0x945A4936, false, poseStack.last()
					.pose(), buffer, Font.DisplayMode.NORMAL, 0, light);
		} finally {
			poseStack.popPose();
		}
	}

	/**
	 * The colour is opaque white so the texture shows unchanged, and the normal points down to
	 * match the underside the ink is drawn on.
	 */
	private static void vertex(VertexConsumer vertex, PoseStack.Pose last, float x, float y, float z, float u, float v,
			int light, int overlay) {
		vertex.addVertex(last, x, y, z)
				.setColor(0xFFFFFFFF)
				.setUv(u, v)
				.setOverlay(overlay)
				.setLight(light)
				.setNormal(last, 0, -1, 0);
	}
}
