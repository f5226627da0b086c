package com.daltedex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.world.level.block.state.properties.AttachFace;

/**
 * Places the portable terminal placard on the terminal model for its face and facing.
 */
public final class PortableTerminalPlacardTransform {
	private PortableTerminalPlacardTransform() {
	}

	/**
	 * The pose is moved to the block centre first, so every rotation below turns about the centre
	 * rather than a corner.
	 */
	public static void apply(PoseStack poseStack, AttachFace face, float horizontalRotation, float modelScale) {
		poseStack.translate(0.5D, 0.5D, 0.5D);
		float yRotation = horizontalRotation;
		float xRotation = 0F;
		if (face == AttachFace.CEILING) {
			// Adding a full turn leaves the angle unchanged; the floor and ceiling cases differ
			// only by the sign of the tilt.
			yRotation += 360F;
			xRotation = 90F;
		} else if (face == AttachFace.FLOOR) {
			yRotation += 360F;
			xRotation = -90F;
		}
		poseStack.mulPose(Axis.YP.rotationDegrees(yRotation));
		if (xRotation != 0F) {
			poseStack.mulPose(Axis.XP.rotationDegrees(xRotation));
		}
		// Move out onto the front face of the terminal
		poseStack.translate(0D, 0D, -0.309375D);
		poseStack.scale(modelScale * 0.68F, modelScale * 0.68F, modelScale * 0.68F);
		poseStack.mulPose(Axis.ZP.rotationDegrees(90F));
		poseStack.mulPose(Axis.XP.rotationDegrees(90F));
		poseStack.translate(-6.5D / 16D, 0D, -8D / 16D);
		poseStack.translate(0.5D, 0.5D, 0.5D);
	}
}
