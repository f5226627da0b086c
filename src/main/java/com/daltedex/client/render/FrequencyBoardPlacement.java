package com.daltedex.client.render;

import com.daltedex.AFNItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Item-local placement constants shared by held boards and native Link Transceiver attachments. */
public final class FrequencyBoardPlacement {
    /** Back plane of the auth board's backplate, in model pixels; normal boards use nine. */
    static final double AUTH_BACK_Z = 6.16d;

    /** Gap left between the board back and its attachment point, in pixels. */
    static final double SURFACE_CLEARANCE = 0.01d;

    private static final double BOTTOM_Y = 1.5d;

    private FrequencyBoardPlacement() {}

    /** Rolls boards on up- or down-facing sides a quarter turn. */
    public static void orientNativeLinkBoard(PoseStack pose, Direction front) {
        // Only up and down faces are rolled; horizontal faces keep the model's orientation.
        if (front.getAxis().isVertical()) pose.mulPose(Axis.ZN.rotationDegrees(90f));
    }

    public static double fixedBack(BakedModel model, ItemStack stack) {
        return fixedBack(model.getTransforms().getTransform(ItemDisplayContext.FIXED),
            AFNItems.isAuthBoard(stack));
    }

    static double fixedBack(ItemTransform fixed, boolean auth) {
        double localBack = auth ? AUTH_BACK_Z : 9d;
        // Maps a model pixel depth through the fixed transform around the model center at 8.
        // Example: a normal board at 9 with scale 1 and translation 0 gives 1/16 = 0.0625.
        return fixed.translation.z() + fixed.scale.z() * (localBack - 8d) / 16d;
    }

    public static double fixedBottom(BakedModel model) {
        return fixedBottom(model.getTransforms().getTransform(ItemDisplayContext.FIXED));
    }

    static double fixedBottom(ItemTransform fixed) {
        // Same mapping for height: with scale 1 and translation 0, 1.5 gives -6.5/16 = -0.40625.
        return fixed.translation.y() + fixed.scale.y() * (BOTTOM_Y - 8d) / 16d;
    }

    /**
     * Solve for the additional local Z inset required to leave {@link #SURFACE_CLEARANCE}
     * pre-transform pixels between the back plane and the native attachment point.
     */
    public static double inwardOffset(double anchorGapPixels, double actualPoseScale, double backFace) {
        // Example: a gap of 1.01 pixels with scale 1 and back face 0 gives (1.01 - 0.01) / 16 =
        // 0.0625.
        return (anchorGapPixels - SURFACE_CLEARANCE) / (16d * actualPoseScale) - backFace;
    }
}
