/*
 * Draws each terrain tile of a frame as a textured quad placed on the viewport, so the tiles
 * follow the viewport's rotation and scale. For every tile, the min corner and its two
 * neighbouring corners are projected to the screen. The two edge vectors between them give the
 * rotation angle and the on-screen side lengths. The pose stack is then set so that a square blit
 * of pixelSide texels lands on that origin, direction and size.
 */
package com.daltedex.client.map;

import com.daltedex.bridge.BridgeMapGeometry;
import com.mojang.math.Axis;

import net.minecraft.client.gui.GuiGraphics;

public final class MapGpuTileRenderer {
    private MapGpuTileRenderer() {
    }

    public static void render(
            GuiGraphics graphics,
            BridgeMapGeometry.Viewport viewport,
            BridgeMapTerrainSource.GpuTileFrame frame
    ) {
        for (BridgeMapTerrainSource.GpuTile tile : frame.tiles()) {
            // Projecting the min corner and the corners one step along world X and world Z gives
            // two edge vectors, whose lengths become the drawn width and height.
            var origin = viewport.worldToScreen(tile.worldMinX(), tile.worldMinZ());
            var xEnd = viewport.worldToScreen(tile.worldMaxX(), tile.worldMinZ());
            var zEnd = viewport.worldToScreen(tile.worldMinX(), tile.worldMaxZ());
            double xVectorX = xEnd.x() - origin.x();
            double xVectorY = xEnd.y() - origin.y();
            double zVectorX = zEnd.x() - origin.x();
            double zVectorY = zEnd.y() - origin.y();
            double drawWidth = Math.hypot(xVectorX, xVectorY);
            double drawHeight = Math.hypot(zVectorX, zVectorY);
            // Tiles whose projection collapses to zero length or yields NaN or infinite lengths
            // are skipped, since they would produce an invalid scale.
            if (!Double.isFinite(drawWidth) || !Double.isFinite(drawHeight)
                    || drawWidth <= 0.0D || drawHeight <= 0.0D) {
                continue;
            }

            graphics.pose().pushPose();
            graphics.pose().translate((float) origin.x(), (float) origin.y(), 0.0F);
            // The rotation is taken from the world X edge alone, and the Z edge contributes only
            // its length.
            graphics.pose().mulPose(Axis.ZP.rotation((float) Math.atan2(xVectorY, xVectorX)));
            // Dividing the drawn length by pixelSide makes the pixelSide square cover exactly the
            // projected edges; for example, a 64-texel tile whose edge spans 32 screen units is
            // scaled by 0.5.
            graphics.pose().scale(
                    (float) (drawWidth / tile.pixelSide()),
                    (float) (drawHeight / tile.pixelSide()),
                    1.0F
            );
            graphics.blit(
                    tile.texture(),
                    0,
                    0,
                    tile.pixelSide(),
                    tile.pixelSide(),
                    0.0F,
                    0.0F,
                    tile.pixelSide(),
                    tile.pixelSide(),
                    tile.pixelSide(),
                    tile.pixelSide()
            );
            // Popping restores the pose so one tile's transform does not carry over into the next.
            graphics.pose().popPose();
        }
    }
}
