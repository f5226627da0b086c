/*
 * Draws a flat, full-bright coloured square on one side of each adaptive bridge block, as a debug
 * view of where that block sits in its structure. render reads the block's FACING, turns the pose
 * about the block's vertical centre line by an angle taken from that facing, and hands drawFront
 * the colour chosen by debugColour. debugColour splits the structure into a three-by-three grid
 * and gives each cell its own colour.
 */
package com.daltedex.client.render;

import com.daltedex.bridge.AdaptiveBridgeBlock;
import com.daltedex.bridge.AdaptiveBridgeBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

public final class AdaptiveBridgeTestBlockEntityRenderer implements BlockEntityRenderer<AdaptiveBridgeBlockEntity> {
    public AdaptiveBridgeTestBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(
            AdaptiveBridgeBlockEntity entity,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            int packedOverlay
    ) {
        BlockState state = entity.getBlockState();
        Direction facing = state.getValue(AdaptiveBridgeBlock.FACING);
        Direction right = AdaptiveBridgeBlock.screenRightFor(facing);
        int width = 1;
        int height = 1;
        VertexConsumer consumer = buffers.getBuffer(RenderType.debugQuads());
        int colour = debugColour(entity);

        // Pushing and popping keeps the rotation local, so later renderers get the pose unchanged.
        poseStack.pushPose();
        poseStack.translate(0.5, 0.0, 0.5);
        // The angle comes from the facing's 2D value: NORTH (2) gives no turn, SOUTH (0) gives 180
        // degrees.
        poseStack.mulPose(Axis.YP.rotationDegrees((2 - facing.get2DDataValue()) * 90.0F));
        poseStack.translate(-0.5, 0.0, -0.5);
        drawFront(poseStack, consumer, width, height, colour);
        poseStack.popPose();
    }

    private static void drawFront(PoseStack poseStack, VertexConsumer consumer, int width, int height, int colour) {
        Matrix4f pose = poseStack.last().pose();
        // Packs the maximum block and sky light (0xF0 each), so world lighting does not dim the
        // quad.
        int light = 0x00F0_00F0;
        float x0 = 0.0f;
        float x1 = 1.0f;
        // A small negative z puts the quad just outside the block's z=0 face, so it does not
        // z-fight with the block's own surface.
        float z = -0.002f;
        int red = (colour >> 16) & 0xFF;
        int green = (colour >> 8) & 0xFF;
        int blue = colour & 0xFF;

        // The four vertices run bottom-left, bottom-right, top-right, top-left to form one quad;
        // with height 1 the bottom edge is at y=0.
        consumer.addVertex(pose, x0, 1.0f - height, z).setColor(red, green, blue, 255).setUv(0.0f, 1.0f)
                .setUv2(light, light).setNormal(0.0f, 0.0f, -1.0f);
        consumer.addVertex(pose, x1, 1.0f - height, z).setColor(red, green, blue, 255).setUv(1.0f, 1.0f)
                .setUv2(light, light).setNormal(0.0f, 0.0f, -1.0f);
        consumer.addVertex(pose, x1, 1.0f, z).setColor(red, green, blue, 255).setUv(1.0f, 0.0f)
                .setUv2(light, light).setNormal(0.0f, 0.0f, -1.0f);
        consumer.addVertex(pose, x0, 1.0f, z).setColor(red, green, blue, 255).setUv(0.0f, 0.0f)
                .setUv2(light, light).setNormal(0.0f, 0.0f, -1.0f);
    }

    private static int debugColour(AdaptiveBridgeBlockEntity entity) {
        int x = entity.structureX();
        int y = entity.structureY();
        // Clamping to at least 1 avoids a division by zero when the structure size is zero or
        // negative.
        int width = Math.max(1, entity.structureWidth());
        int height = Math.max(1, entity.structureHeight());
        // Example: x=5 and width=8 give 15/8=1, the middle column; the min caps the column at 2.
        int column = Math.min(2, (x * 3) / width);
        int row = Math.min(2, (y * 3) / height);

        // The cell index runs from 0 to 8, and 8 falls through to the default colour.
        return switch (row * 3 + column) {
            case 0 -> 0xE03A3A;
            case 1 -> 0xE07A3A;
            case 2 -> 0xE0C33A;
            case 3 -> 0xA03AE0;
            case 4 -> 0x38C878;
            case 5 -> 0x3A62E0;
            case 6 -> 0x3AA8E0;
            case 7 -> 0x3AE0D0;
            default -> 0x7A3AE0;
        };
    }

    @Override
    public AABB getRenderBoundingBox(AdaptiveBridgeBlockEntity entity) {
        // The culling box reaches 16 blocks out on each side of the block.
        return new AABB(entity.getBlockPos()).inflate(16.0);
    }
}
