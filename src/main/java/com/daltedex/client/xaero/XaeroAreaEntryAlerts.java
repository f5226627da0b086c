/*
 * Shows the names of map areas the player has just walked into as large captions that fade out
 * near the top of the screen. tick is called with the enabled area ids; it keeps the last player,
 * dimension and position and asks XaeroReceiverRenderer.enteredAreas which areas the step from the
 * previous position to the current one crossed into. render draws the latest notices until
 * expiresAt passes and fades them over the final 650 ms. Area pairs a shape with its bounding box
 * and treats entry as inside now but outside before, using an even-odd crossing test.
 */
package com.daltedex.client.xaero;

import com.daltedex.bridge.model.BridgeMapData;
import com.daltedex.bridge.model.BridgeMapPoint;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Centered on-screen notices shown when the player enters map areas. */
final class XaeroAreaEntryAlerts {
    static final int VISIBLE_NAMES = 3;
    private static final int DISPLAY_MS = 3000;
    private static final int FADE_MS = 650;

    private LocalPlayer previousPlayer;
    private ResourceLocation previousDimension;
    private Vec3 previousPosition;
    private List<BridgeMapData.Shape> notices = List.of();
    /**
     * Util.getMillis timestamp after which the notices are dropped; it is 0 after clear.
     */
    private long expiresAt;

    void clear() {
        previousPlayer = null;
        previousDimension = null;
        previousPosition = null;
        notices = List.of();
        expiresAt = 0L;
    }

    void tick(LocalPlayer player, Set<UUID> enabledAreas) {
        // An empty set, a missing player or a dead player resets all state, so the next tick
        // starts a fresh baseline.
        if (enabledAreas.isEmpty() || player == null || !player.isAlive()) { clear(); return; }

        Vec3 to = player.position();
        ResourceLocation dimension = player.level().dimension().location();
        // The player is compared by identity, so any new LocalPlayer object counts as a change.
        if (player != previousPlayer || !dimension.equals(previousDimension)) {
            // Entering the level, changing dimension or a new object is a baseline,
            // not an intentional movement through a boundary.
            clear();
            previousPlayer = player;
            previousDimension = dimension;
            previousPosition = to;
            return;
        }

        Vec3 from = previousPosition;
        previousPosition = to;
        // Only horizontal movement is tested, so a purely vertical move or standing still skips
        // the area search.
        if (from.x == to.x && from.z == to.z) return;
        List<BridgeMapData.Shape> entered = XaeroReceiverRenderer.enteredAreas(enabledAreas, dimension,
                from, to);
        // An empty result leaves earlier notices running, while any new entry replaces them and
        // restarts the 3000 ms timer.
        if (!entered.isEmpty()) {
            notices = entered;
            expiresAt = Util.getMillis() + DISPLAY_MS;
        }
    }

    void render(Minecraft minecraft, GuiGraphics graphics) {
        // Notices are hidden while a screen is open or the HUD is hidden, but their time keeps
        // running out.
        if (notices.isEmpty() || minecraft.player != previousPlayer || minecraft.screen != null
                        || minecraft.options.hideGui) return;

        long remaining = expiresAt - Util.getMillis();
        if (remaining <= 0L) {
            notices = List.of();
            return;
        }

        // The alpha only drops during the last 650 ms: 325 ms left gives 255 * 325 / 650 = 127.
        // More time clamps it to 255, and it never goes below 8.
        int alpha = Math.clamp(255L * remaining / FADE_MS, 8, 255);
        int centerX = graphics.guiWidth() / 2;
        int y = graphics.guiHeight() / 4;
        for (BridgeMapData.Shape area : notices) {
            String name = area.name();
            // The scale fits the name into the GUI width less 24 pixels, capped at 2.5, and
            // Math.max avoids division by zero: a 200-pixel name on a 480-wide GUI gives min(2.5,
            // 456 / 200) = 2.28.
            float captionScale = Math.min(2.5F,
                                (float) Math.max(1, graphics.guiWidth() - 24) / Math.max(1, minecraft.font.width(name)));
            // The text colour falls back to the area colour and then to a fixed default. Only its
            // low 24 bits are kept, and the fade alpha fills the top byte.
            int captionColor = area.textColorOr(area.colorOr(0xFFEAF6FA));

            graphics.pose().pushPose();
            graphics.pose().translate(centerX, y, 0.0F);
            graphics.pose().scale(captionScale, captionScale, 1.0F);
            graphics.drawCenteredString(minecraft.font, name, 0, 0,
                                (alpha << 24) | (captionColor & 0xFFFFFF));
            graphics.pose().popPose();
            // Each caption moves y down by its scaled line height plus 3 pixels of spacing.
            y += Math.round((minecraft.font.lineHeight + 3) * captionScale);
        }
    }

    /** An area shape with its bounding box, used for entry tests. */
    static final class Area {
        final BridgeMapData.Shape shape;
        private final double minX;
        private final double minZ;
        private final double maxX;
        private final double maxZ;

        /**
         * The box is the min and max of vertex x and z. With no vertices it stays inverted at
         * infinity, so contains rejects every point before calling getLast.
         */
        Area(BridgeMapData.Shape shape) {
            this.shape = shape;

            double left = Double.POSITIVE_INFINITY;
            double top = Double.POSITIVE_INFINITY;
            double right = Double.NEGATIVE_INFINITY;
            double bottom = Double.NEGATIVE_INFINITY;
            for (BridgeMapData.NamedPoint vertex : shape.points()) {
                BridgeMapPoint point = vertex.point();
                left = Math.min(left, point.x());
                top = Math.min(top, point.z());
                right = Math.max(right, point.x());
                bottom = Math.max(bottom, point.z());
            }
            minX = left;
            minZ = top;
            maxX = right;
            maxZ = bottom;
        }

        boolean entered(Vec3 from, Vec3 to) {
            // Leaving an area or staying inside it is not an entry.
            return contains(to.x, to.z) && !contains(from.x, from.z);
        }

        private boolean contains(double x, double z) {
            // Cheap rejection by bounding box before walking the edges.
            if (x < minX || x > maxX || z < minZ || z > maxZ) return false;

            boolean inside = false;
            List<BridgeMapData.NamedPoint> vertices = shape.points();
            // Starting from the last vertex closes the polygon with the edge from the last vertex
            // back to the first.
            BridgeMapPoint previous = vertices.getLast().point();
            /* Include boundary points as inside so a normal entrance/exit cannot be
               missed when the player's sampled coordinate lands exactly on a drawn
               edge. The half-open crossing test never flips on horizontal edges. */
            for (BridgeMapData.NamedPoint named : vertices) {
                BridgeMapPoint current = named.point();
                double edgeX = current.x() - previous.x();
                double edgeZ = current.z() - previous.z();
                double localX = x - previous.x();
                double localZ = z - previous.z();
                if (edgeX != 0.0D || edgeZ != 0.0D) {
                    // The cross product is twice the area of the triangle formed by the point and
                    // the edge. A value near zero, scaled by the edge's summed axis lengths and
                    // combined with the box test, means the point lies on the segment.
                    double cross = Math.abs(localX * edgeZ - localZ * edgeX);
                    if (x >= Math.min(previous.x(), current.x())
                                    && x <= Math.max(previous.x(), current.x())
                                    && z >= Math.min(previous.z(), current.z())
                                    && z <= Math.max(previous.z(), current.z())
                                    && cross <= 1.0E-9D * (Math.abs(edgeX) + Math.abs(edgeZ))) {
                        return true;
                    }
                }
                // Even-odd ray cast toward +x: an edge toggles inside when its ends lie on
                // opposite sides of z and its crossing x lies right of the point, which rules out
                // edgeZ being zero in the division. For the square (0,0), (10,0), (10,10), (0,10)
                // and point (5,5), only the x=10 edge toggles, so inside ends true.
                if ((previous.z() > z) != (current.z() > z) && x < previous.x() + localZ * edgeX / edgeZ) {
                    inside = !inside;
                }
                previous = current;
            }
            return inside;
        }
    }
}
