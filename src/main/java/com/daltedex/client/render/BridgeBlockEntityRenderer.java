/*
 * Draws the screen face of an adaptive bridge structure, and only from the origin block entity, so
 * a multi-block screen is drawn once. render rotates the pose to the block's FACING.
 * renderAdaptiveScreen then draws a backing panel quad. For each placement that fits the structure
 * and has a displayed channel, it hands a scaled sub-transform to BigBridgeScreenRenderer.
 * Disabled screens, empty screens and channels with no view deactivate their
 * BigBridgeMapTextureCache entries. getRenderBoundingBox widens culling to the whole structure.
 */
package com.daltedex.client.render;

import com.daltedex.bridge.AdaptiveBridgeBlock;
import com.daltedex.bridge.AdaptiveBridgeBlockEntity;
import com.daltedex.bridge.AdaptiveBridgeScreenLayout;
import com.daltedex.bridge.BridgeBlockEntity;
import com.daltedex.bridge.model.BridgeScreenPalette;
import com.daltedex.bridge.model.BridgeScreenPlacement;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class BridgeBlockEntityRenderer<T extends BridgeBlockEntity> implements BlockEntityRenderer<T> {
    /**
     * Packs light level 15 (0xF0) into both the block and sky halves, so the screen is drawn fully
     * bright whatever the world light.
     */
    private static final int SCREEN_LIGHT = 0x00F000F0;
    /**
     * Static, so all renderer instances share it; renderAdaptiveScreen reassigns it before any
     * colour is read.
     */
    private static BridgeScreenPalette.Palette activePalette = BridgeScreenPalette.Palette.DEFAULT;
    private static final ResourceLocation WHITE_TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/misc/white.png");

    public BridgeBlockEntityRenderer(BlockEntityRendererProvider.Context ignored) {
    }

    @Override
    public void render(T entity, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                       int packedLight, int packedOverlay) {
        // Non-adaptive entities and the non-origin blocks of a structure draw nothing, because the
        // origin draws the whole screen.
        if (!(entity instanceof AdaptiveBridgeBlockEntity bridge) || !bridge.isOrigin()) {
            return;
        }
        Direction facing = facingOf(entity.getBlockState());
        poseStack.pushPose();
        // Translating to the block centre, rotating and translating back turns the frame about the
        // block's vertical centre line, so the screen stays inside its own cell.
        poseStack.translate(0.5f, 0.0f, 0.5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(yRotation(facing)));
        poseStack.translate(-0.5f, 0.0f, -0.5f);
        renderAdaptiveScreen(bridge, poseStack, buffers);
        poseStack.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(T entity) {
        if (entity instanceof AdaptiveBridgeBlockEntity bridge) {
            // Sizes below 1 are raised to 1, so the box still covers at least the controller
            // block.
            int width = Math.max(1, bridge.structureWidth());
            int height = Math.max(1, bridge.structureHeight());
            Direction screenRight = AdaptiveBridgeBlock.screenRightFor(
                    entity.getBlockState().getValue(AdaptiveBridgeBlock.FACING));
            BlockPos controllerPos = bridge.controllerPos();
            BlockPos otherColumn = controllerPos.relative(screenRight, width - 1);
            double minX = Math.min(controllerPos.getX(), otherColumn.getX());
            double minZ = Math.min(controllerPos.getZ(), otherColumn.getZ());
            double maxX = Math.max(controllerPos.getX(), otherColumn.getX()) + 1.0;
            double maxZ = Math.max(controllerPos.getZ(), otherColumn.getZ()) + 1.0;
            // Example: width 3, height 2, controller at (10,64,5) and screenRight EAST give
            // otherColumn (12,64,5). The box then spans x 10..13, y 63..65 and z 5..6 before the
            // 0.05 inflate.
            return new AABB(minX, controllerPos.getY() - height + 1.0, minZ,
                    maxX, controllerPos.getY() + 1.0, maxZ)
                    .inflate(0.05);
        }
        // Other entity types cull as a single block.
        return new AABB(entity.getBlockPos());
    }

    private static void renderAdaptiveScreen(AdaptiveBridgeBlockEntity bridge,
                                             PoseStack poseStack,
                                             MultiBufferSource buffers) {
        activePalette = BridgeScreenPalette.forView(null);
        ClientLevel level = Minecraft.getInstance().level;
        // A disabled screen releases every map texture held for this bridge and draws nothing, not
        // even the panel.
        if (!bridge.screenEnabled()) {
            BigBridgeMapTextureCache.deactivate(level, bridge.getBlockPos());
            return;
        }
        int width = bridge.structureWidth();
        int height = bridge.structureHeight();
        // The panel is inset by this edge and extends toward negative x and negative y from the
        // origin block. For width 2 and height 2 it spans x -0.875..0.875 and y 0.875..-0.875.
        float edge = 1f / 8f;

        // When no placement can show anything, only the panel is drawn, and it goes straight into
        // the normal buffers rather than through decals.
        if (!hasVisibleAdaptiveContent(bridge, width, height)) {
            BigBridgeMapTextureCache.deactivate(level, bridge.getBlockPos());
            quad(buffers.getBuffer(RenderType.text(WHITE_TEXTURE)), poseStack,
                    -width + 1f + edge, 1f - edge, 1f - edge, -height + 1f + edge,
                    -0.0002f, activePalette.crtPanel());
            return;
        }

        // try-with-resources closes the decal buffers after all placements, even if one of them
        // throws.
        try (BridgeScreenDecalBuffers decals = BridgeScreenDecalBuffers.begin()) {
            var panelBuffer = decals.getBuffer(RenderType.text(WHITE_TEXTURE));
            quad(panelBuffer, poseStack, -width + 1f + edge, 1f - edge, 1f - edge, -height + 1f + edge,
                    -0.0002f, activePalette.crtPanel());
            for (BridgeScreenPlacement placement : bridge.screenPlacements()) {
                // Placements that overrun the structure are skipped. For example, x 2 with width 2
                // gives 4 > 3 in a width-3 structure. This test must match
                // hasVisibleAdaptiveContent.
                if (placement.x() + placement.width() > width || placement.y() + placement.height() > height) {
                    continue;
                }
                BridgeBlockEntity.DisplayedChannelView displayed =
                        bridge.displayedChannelView(placement.channelId());
                // Only this channel's texture is released, and the other placements carry on.
                if (displayed == null) {
                    BigBridgeMapTextureCache.deactivate(level, bridge.getBlockPos(), placement.channelId());
                    continue;
                }
                AdaptiveBridgeScreenLayout.Region region = AdaptiveBridgeScreenLayout.region(placement, width, height);
                // Scale the screen layout to the placement's region in its own transform.
                float scaleX = (float) (region.width() / 1.578125);
                // Dividing the region size by these constants stretches the screen layout over the
                // region. For example, a region 3.15625 wide gives scaleX 2.
                float scaleY = (float) (region.height() / 1.5125);
                poseStack.pushPose();
                try {
                    // The offsets are scaled together with the layout so its corner lands on the
                    // region's authored left and bottom. A z of -0.00309 puts the content further
                    // toward -z than the panel at -0.0002.
                    poseStack.translate(region.authoredLeft() - 0.209375 * scaleX,
                            region.authoredBottom() - 0.19375 * scaleY,
                            -0.00309f);
                    poseStack.scale(scaleX, scaleY, 0.05f);
                    BigBridgeScreenRenderer.renderAdaptive(level, bridge.getBlockPos(), placement.channelId(), displayed,
                            bridge.screenInteractionLocked(),
                            region.mapWidth(), region.mapHeight(), poseStack, decals);
                } finally {
                    // Popping in finally keeps the stack balanced for the outer popPose in render
                    // if the screen renderer throws.
                    poseStack.popPose();
                }
            }
        }
    }

    /**
     * Returns at the first placement that both fits and has a displayed channel. An empty
     * placement list gives false.
     */
    private static boolean hasVisibleAdaptiveContent(AdaptiveBridgeBlockEntity bridge, int width, int height) {
        for (BridgeScreenPlacement placement : bridge.screenPlacements()) {
            if (placement.x() + placement.width() <= width
                    && placement.y() + placement.height() <= height
                    && bridge.displayedChannelView(placement.channelId()) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Corners are emitted in the order (x0,y0), (x1,y0), (x1,y1), (x0,y1), with UVs spanning the
     * whole white texture, so only the colour tints the quad.
     */
    private static void quad(VertexConsumer buffer, PoseStack poseStack,
                             float x0, float y0, float x1, float y1, float z, int color) {
        PoseStack.Pose pose = poseStack.last();
        buffer.addVertex(pose, x0, y0, z).setColor(color).setUv(0f, 0f).setLight(SCREEN_LIGHT);
        buffer.addVertex(pose, x1, y0, z).setColor(color).setUv(1f, 0f).setLight(SCREEN_LIGHT);
        buffer.addVertex(pose, x1, y1, z).setColor(color).setUv(1f, 1f).setLight(SCREEN_LIGHT);
        buffer.addVertex(pose, x0, y1, z).setColor(color).setUv(0f, 1f).setLight(SCREEN_LIGHT);
    }

    private static Direction facingOf(BlockState state) {
        // A block without FACING is treated as NORTH, which gives no rotation.
        return state.hasProperty(AdaptiveBridgeBlock.FACING)
                ? state.getValue(AdaptiveBridgeBlock.FACING) : Direction.NORTH;
    }

    private static float yRotation(Direction facing) {
        return switch (facing) {
            case NORTH -> 0f;
            case EAST -> -90f;
            case SOUTH -> 180f;
            case WEST -> 90f;
            // UP and DOWN cannot face a screen here, so they fall back to no rotation.
            default -> 0f;
        };
    }

}
