/*
 * Draws the portable map terminal item: its base model, an emissive lamp layer when a channel is
 * active or data is arriving, and, when the item is held or mounted, a small map on its screen
 * face. renderByItem decides which layers to draw from the stack's PortableMapTerminalData and a
 * MapSnapshot. renderMapScreen projects the player's position, channel points, parsed shapes and
 * favorites into the screen rectangle. It then draws them through the quad, line and text helpers
 * at rising heights. renderMounted sets the static mountedSnapshot around a render call, and
 * hasChannelData, viewYaw and liveSelf all read that field, so mounted rendering must go through
 * it.
 */
package com.daltedex.client.render;

import com.daltedex.bridge.BridgeMapGeometry;
import com.daltedex.bridge.model.BridgeMapData;
import com.daltedex.bridge.model.BridgeMapPoint;
import com.daltedex.client.AFNClientModels;
import com.daltedex.client.PortableMapTerminalClientBridge;
import com.daltedex.item.PortableMapTerminalClientHooks;
import com.daltedex.item.PortableMapTerminalData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class PortableMapTerminalItemRenderer extends DynamicItemRenderer {
    /**
     * Snapshot for the render currently running inside renderMounted; null otherwise. When set, it
     * replaces the per-stack bridge snapshot, fixes the yaw at zero and supplies the self
     * position.
     */
    private static PortableMapTerminalClientHooks.MapSnapshot mountedSnapshot;

    /**
     * Saves the previous value and restores it in finally, so nested calls and exceptions thrown
     * by render leave the outer snapshot in place.
     */
    public static void renderMounted(PortableMapTerminalClientHooks.MapSnapshot snapshot, Runnable render) {
        PortableMapTerminalClientHooks.MapSnapshot previous = mountedSnapshot;
        mountedSnapshot = snapshot;
        try {
            render.run();
        } finally {
            mountedSnapshot = previous;
        }
    }

    private static final ResourceLocation WHITE_TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/misc/white.png");
    /**
     * A single render type built on a plain white texture, so each quad and line shows only its
     * vertex color.
     */
    private static final RenderType SCREEN_RENDER_TYPE = PortableMapTerminalScreenRenderType.create(WHITE_TEXTURE);
    /**
     * Full block and sky light packed together, so the screen and lamp draw at full brightness
     * whatever light the item is in.
     */
    private static final int LIGHT = 15728880;
    /**
     * Outer black screen rectangle, as fractions of the model's x and z extent, drawn at height
     * SCREEN_Y.
     */
    private static final float SCREEN_LEFT = 0.084375F;
    private static final float SCREEN_RIGHT = 0.728125F;
    private static final float SCREEN_TOP = 0.109375F;
    private static final float SCREEN_BOTTOM = 0.890625F;
    private static final float SCREEN_Y = 0.125156250F;
    /**
     * Inset drawing area for grid, map and labels. Spans are 0.60625 in x and 0.73125 in z, and
     * the center is (0.40625, 0.5).
     */
    private static final float INNER_LEFT = 0.103125F;
    private static final float INNER_RIGHT = 0.709375F;
    private static final float INNER_TOP = 0.134375F;
    private static final float INNER_BOTTOM = 0.865625F;
    /**
     * ARGB colors; GRID has alpha 0x70, so the grid lines stay translucent over the black screen.
     */
    private static final int SCREEN_BLACK = 0xFF000000;
    private static final int GRID = 0x70_4A_68_55;
    private static final int SELF = 0xFF_FF_FF_FF;
    private static final int CHANNEL = 0xFF_55_E5_7A;
    private static final int FAVORITE_COLOR = 0xFF_FF_D3_4D;
    private static final int LINE = 0xFF_9F_D6_A5;
    private static final int LABEL = 0xFF_E4_E8_D4;
    /**
     * MAX_DISPLAY_CHANNELS caps channel coordinate labels, distance labels and shape names;
     * MAX_DISPLAY_FAVORITES caps how many favorites are collected.
     */
    private static final int MAX_DISPLAY_CHANNELS = 4;
    private static final int MAX_DISPLAY_FAVORITES = 4;
    /**
     * Roll applied to every text draw so the text lines up with the rotated screen axes used by
     * the map.
     */
    private static final float CONTENT_ROLL_DEGREES = -90.0F;
    /**
     * Share of each half-span that the farthest channel may reach, leaving a margin at the screen
     * edge for labels.
     */
    private static final double POINT_EXTENT_FRACTION = 0.68D;

    /**
     * The base model is always drawn first. The GUI context only adds the lamp for an active
     * channel and never builds a snapshot or a screen. Other contexts get a snapshot only when
     * held or mounted, and a dropped or framed item shows neither screen nor received-data lamp.
     */
    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        PortableMapTerminalData data = PortableMapTerminalData.from(stack);
        boolean anyActive = data.channels().stream().anyMatch(PortableMapTerminalData.Channel::active);
        boolean inventoryPreview = displayContext == ItemDisplayContext.GUI;
        renderBaseModel(stack, poseStack, bufferSource, packedLight, packedOverlay);
        if (inventoryPreview) {
            if (anyActive) {
                renderActiveLamp(stack, poseStack, bufferSource, packedOverlay);
            }
            return;
        }
        boolean heldContext = isHandContext(displayContext);
        // A mounted snapshot wins over the item's own; in non-hand contexts with no mount the
        // snapshot is null, so receiving stays false.
        PortableMapTerminalClientHooks.MapSnapshot snapshot = mountedSnapshot != null
                ? mountedSnapshot
                : heldContext
                        ? PortableMapTerminalClientBridge.renderSnapshot(stack)
                        : null;
        // Data arriving lights the lamp only if the terminal's mode can receive; an active channel
        // lights it regardless of mode.
        boolean mayReceive = (heldContext || mountedSnapshot != null) && data.mode().canReceive();
        boolean receiving = mayReceive && hasReceivedChannelData(snapshot, data);
        if (anyActive || receiving) {
            renderActiveLamp(stack, poseStack, bufferSource, packedOverlay);
        }
        if (heldContext || mountedSnapshot != null) {
            renderMapScreen(data, snapshot, poseStack, bufferSource);
        }
    }

    /**
     * Covers first- and third-person hands on both sides; GUI, ground, fixed and head contexts all
     * return false.
     */
    private static boolean isHandContext(ItemDisplayContext context) {
        return context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
    }

    /**
     * True when there is anything to plot: parsed shape text, or at least one entry with a
     * non-empty finite point. Unmounted terminals also need a first or second board with a
     * non-empty frequency. When mounted, that board check is skipped.
     */
    private static boolean hasChannelData(PortableMapTerminalClientHooks.MapSnapshot snapshot, PortableMapTerminalData data) {
        if (snapshot == null || data == null) {
            return false;
        }
        if (mountedSnapshot == null
                && (!data.first().present() || data.first().board().frequency().isEmpty())
                && (!data.second().present() || data.second().board().frequency().isEmpty())) {
            return false;
        }
        // Any parseable shape text counts as channel data, even with no point entries.
        if (!BridgeMapData.parseText(snapshot.value()).isEmpty()) {
            return true;
        }
        for (PortableMapTerminalClientHooks.PointEntry entry : snapshot.entries()) {
            if (entry != null && entry.point() != null && !entry.point().isEmpty() && finite(entry.point())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stricter than hasChannelData: shape text alone is not enough. The snapshot must report
     * receiving, or hold a valid point entry that is not the player's own.
     */
    private static boolean hasReceivedChannelData(PortableMapTerminalClientHooks.MapSnapshot snapshot, PortableMapTerminalData data) {
        if (!hasChannelData(snapshot, data)) {
            return false;
        }
        if (snapshot.receiving()) {
            return true;
        }
        for (PortableMapTerminalClientHooks.PointEntry entry : snapshot.entries()) {
            if (entry != null
                    && !entry.self()
                    && entry.point() != null
                    && !entry.point().isEmpty()
                    && finite(entry.point())) {
                return true;
            }
        }
        return false;
    }

    /**
     * NaN or infinite coordinates in any axis reject the point, since they would break the
     * projection and scale.
     */
    private static boolean finite(PortableMapTerminalClientHooks.Point point) {
        return Double.isFinite(point.x()) && Double.isFinite(point.y()) && Double.isFinite(point.z());
    }

    /**
     * Draws the screen in layers, each at a slightly higher y so later layers sit above earlier
     * ones. The order is black background, grid, shape fills and outlines, lines to channels, text
     * labels, then dots. Text bounds are reserved in occupiedText in draw order, so earlier labels
     * win overlaps.
     */
    private static void renderMapScreen(
            PortableMapTerminalData data,
            PortableMapTerminalClientHooks.MapSnapshot snapshot,
            PoseStack poseStack,
            MultiBufferSource buffers
    ) {
        VertexConsumer consumer = buffers.getBuffer(SCREEN_RENDER_TYPE);
        quad(consumer, poseStack, SCREEN_LEFT, SCREEN_TOP, SCREEN_RIGHT, SCREEN_BOTTOM, SCREEN_Y, SCREEN_BLACK);
        // An inactive terminal with nothing received shows only its channel name on the black
        // screen.
        if (!data.active() && !hasReceivedChannelData(snapshot, data)) {
            renderIdleChannelName(data, poseStack, buffers);
            return;
        }
        // An active terminal with no plottable data leaves the screen black.
        if (!hasChannelData(snapshot, data)) {
            return;
        }

        // Held terminals use the player's live position each frame rather than the snapshot's
        // stored self point.
        PortableMapTerminalClientHooks.Point self = liveSelf(snapshot.self());
        List<PortableMapTerminalClientHooks.Point> channels = new ArrayList<>();
        // Every plotted point must share this dimension. A null self gives an empty string, and
        // sameDimension rejects every point for it.
        String dimension = self == null ? "" : self.dimension();
        BridgeMapData geometry = BridgeMapData.parseText(snapshot.value());
        List<BridgeMapData.NamedPoint> geometryPoints = geometry.allPoints();
        // Shape points carry no dimension of their own, so they take the self dimension and are
        // always kept.
        for (BridgeMapData.NamedPoint named : geometryPoints) {
            BridgeMapPoint point = named.point();
            channels.add(new PortableMapTerminalClientHooks.Point(
                    dimension, point.x(), point.y(), point.z()));
        }
        // Entries are appended after shape points, skipping invalid or other-dimension points and
        // equal duplicates via List.contains.
        for (PortableMapTerminalClientHooks.PointEntry entry : snapshot.entries()) {
            if (entry == null
                    || entry.point() == null
                    || entry.point().isEmpty()
                    || !finite(entry.point())
                    || !sameDimension(dimension, entry.point())) {
                continue;
            }
            if (!channels.contains(entry.point())) {
                channels.add(entry.point());
            }
            // The cap is at least four but grows to the shape point count. With 2 shape points, up
            // to 2 entries are added (size 4). With 6 shape points, the first accepted entry makes
            // size 7 and stops the loop.
            if (channels.size() >= Math.max(MAX_DISPLAY_CHANNELS, geometryPoints.size())) {
                break;
            }
        }
        // Without a valid self in the same dimension nothing can be centered, so only the black
        // background remains.
        if (self == null || self.isEmpty() || !finite(self) || !sameDimension(dimension, self)) {
            return;
        }
        // Keeps the first four valid favorites in the snapshot's order; later ones are never
        // drawn.
        List<PortableMapTerminalClientHooks.Favorite> favorites = new ArrayList<>(MAX_DISPLAY_FAVORITES);
        for (PortableMapTerminalClientHooks.Favorite favorite : snapshot.favorites()) {
            if (favorite == null
                    || favorite.point() == null
                    || favorite.point().isEmpty()
                    || !finite(favorite.point())
                    || !sameDimension(dimension, favorite.point())) {
                continue;
            }
            favorites.add(favorite);
            if (favorites.size() >= MAX_DISPLAY_FAVORITES) {
                break;
            }
        }

        float left = INNER_LEFT;
        float right = INNER_RIGHT;
        float top = INNER_TOP;
        float bottom = INNER_BOTTOM;
        float modelSpanX = right - left;
        float modelSpanZ = bottom - top;
        float centerModelX = (left + right) * 0.5F;
        float centerModelZ = (top + bottom) * 0.5F;
        // Mounted terminals use yaw 0; held ones use the player's interpolated view yaw, so the
        // map turns with the player.
        double yawRadians = Math.toRadians(viewYaw());
        // Blocks per model unit, sized so every collected channel fits inside the usable extent.
        double scale = compassScale(self, channels, favorites, yawRadians, modelSpanX, modelSpanZ);

        // Steps 1 to 3 give three vertical and three horizontal lines at the quarter marks; the
        // edges themselves are not drawn.
        for (int step = 1; step < 4; step++) {
            float gx = left + modelSpanX * step / 4.0F;
            float gz = top + modelSpanZ * step / 4.0F;
            line(consumer, poseStack, gx, top, gx, bottom, 0.00065F, 0.12615626F, GRID);
            line(consumer, poseStack, left, gz, right, gz, 0.00065F, 0.12615626F, GRID);
        }

        // The player is always at the center of the inner rectangle; other points are placed
        // relative to it.
        float selfX = centerModelX;
        float selfZ = centerModelZ;
        List<BridgeMapLabelLayout.Bounds> occupiedText = new ArrayList<>(channels.size() * 2 + favorites.size() + 1);

        // Screen coordinates are rolled onto the face: screen x runs along model z, screen y against model x.
        BridgeMapGeometry.Viewport geometryViewport = new BridgeMapGeometry.Viewport(
                new BridgeMapGeometry.ScreenRect(
                        -modelSpanZ * 0.5D, -modelSpanX * 0.5D,
                        modelSpanZ * 0.5D, modelSpanX * 0.5D),
                self.x(), self.z(), scale, 0, 0, Math.PI - yawRadians, true);
        // Shape fills and outlines come back in screen coordinates (x, y) and are mapped to the
        // model as (centerX - y, centerZ + x), the same roll compassPoint uses.
        for (BridgeMapShapeGeometry.Triangle fill : BridgeMapShapeGeometry.fills(geometry, geometryViewport)) {
            screenTriangle(consumer, poseStack, fill, centerModelX, centerModelZ, 0.12655625F, 0x38_4A_91_64);
        }
        for (BridgeMapShapeGeometry.Segment segment : BridgeMapShapeGeometry.outlines(geometry, geometryViewport)) {
            line(consumer, poseStack,
                    centerModelX - (float) segment.from().y(),
                    centerModelZ + (float) segment.from().x(),
                    centerModelX - (float) segment.to().y(),
                    centerModelZ + (float) segment.to().x(),
                    0.0014F, 0.12695625F, LINE);
        }

        // Lines from the player to each channel are drawn only when the parsed data has no shapes;
        // with shapes, the outlines stand in for them.
        for (PortableMapTerminalClientHooks.Point channel
                : geometry.hasShapes() ? List.<PortableMapTerminalClientHooks.Point>of() : channels) {
            CompassPoint projected = compassPoint(self, channel, yawRadians, scale, centerModelX, centerModelZ);
            float channelX = projected.modelX();
            float channelZ = projected.modelZ();
            line(consumer, poseStack, selfX, selfZ, channelX, channelZ, 0.0014F, 0.12695625F, LINE);
        }

        int visibleNames = 0;
        // Shape names use the same candidate placement as favorites; names that find no free spot
        // are skipped and do not count toward the four-name limit.
        for (BridgeMapShapeGeometry.Label label
                : BridgeMapShapeGeometry.labels(geometry, geometry.points(), geometryViewport)) {
            float mx = centerModelX - (float) label.point().y();
            float mz = centerModelZ + (float) label.point().x();
            FavoriteLabelPlacement placement = placeFavoriteLabel(
                    mx, mz, left, top, right, bottom, 0.280F, 0.050F, occupiedText);
            if (placement == null) continue;
            ItemFaceText.drawCenteredTop(label.name(), placement.centerX(), 0.12785625F,
                    placement.centerZ(), 0.280F, 0.050F, 1, CHANNEL,
                    CONTENT_ROLL_DEGREES, poseStack, buffers, LIGHT,
                    Minecraft.getInstance().font);
            if (++visibleNames >= MAX_DISPLAY_CHANNELS) break;
        }

        // Favorites are projected with the channel scale but do not widen it, so ones beyond the
        // inner rectangle are skipped here and again for their dots.
        for (PortableMapTerminalClientHooks.Favorite favorite : favorites) {
            CompassPoint projected = compassPoint(self, favorite.point(), yawRadians, scale, centerModelX, centerModelZ);
            float fx = projected.modelX();
            float fz = projected.modelZ();
            if (!inside(fx, fz, left, top, right, bottom)) {
                continue;
            }
            // Names that are empty after trimming get no label.
            String favoriteLabel = favorite.name().trim();
            if (favoriteLabel.isBlank()) {
                continue;
            }

            float labelWidth = 0.280F;
            float labelDepth = 0.050F;
            FavoriteLabelPlacement placement = placeFavoriteLabel(
                    fx, fz, left, top, right, bottom, labelWidth, labelDepth, occupiedText);
            if (placement == null) continue;
            ItemFaceText.drawCenteredTop(favoriteLabel,
                    placement.centerX(), 0.12785625F, placement.centerZ(), labelWidth, labelDepth, 1, FAVORITE_COLOR,
                    CONTENT_ROLL_DEGREES, poseStack, buffers, LIGHT, Minecraft.getInstance().font);
        }

        // Coordinate labels go down and to the side of the first four channels. The label is
        // clamped 0.022 from the x edges and 0.110 from the z edges so it stays on screen. A label
        // whose box overlaps an earlier one is dropped.
        for (PortableMapTerminalClientHooks.Point channel
                : geometry.hasShapes() ? List.<PortableMapTerminalClientHooks.Point>of()
                                       : channels.subList(0, Math.min(MAX_DISPLAY_CHANNELS, channels.size()))) {
            CompassPoint projected = compassPoint(self, channel, yawRadians, scale, centerModelX, centerModelZ);
            float channelX = projected.modelX();
            float channelZ = projected.modelZ();
            float channelLabelX = Mth.clamp(channelX + 0.048F, left + 0.022F, right - 0.022F);
            float channelLabelZ = Mth.clamp(channelZ + 0.035F, top + 0.110F, bottom - 0.110F);
            BridgeMapLabelLayout.Bounds bounds = topTextBounds(channelLabelX, channelLabelZ, 0.220F, 0.045F)
                    .expanded(0.003D);
            if (BridgeMapLabelLayout.reserve(bounds, occupiedText)) {
                ItemFaceText.drawCenteredTop(compactCoordinate(channel), channelLabelX,
                        0.12795626F, channelLabelZ, 0.220F, 0.045F, 1, CHANNEL,
                        CONTENT_ROLL_DEGREES, poseStack, buffers, LIGHT, Minecraft.getInstance().font);
            }
        }

        // The player's coordinate label runs nearly the full width along the left edge. It is
        // reserved after channel and favorite labels, so it is dropped if one of those already
        // covers that band.
        float selfLabelX = left + 0.028F;
        float selfLabelZ = centerModelZ;
        float selfLabelWidth = modelSpanZ - 0.020F;
        float selfLabelDepth = 0.050F;
        String selfText = compactCoordinate(self);
        BridgeMapLabelLayout.Bounds selfBounds = topTextBounds(
                selfLabelX, selfLabelZ, selfLabelWidth, selfLabelDepth).expanded(0.003D);
        if (BridgeMapLabelLayout.reserve(selfBounds, occupiedText)) {
            ItemFaceText.drawCenteredTop(selfText, selfLabelX, 0.12785625F,
                    selfLabelZ,
                    selfLabelWidth, selfLabelDepth, 1, LABEL, CONTENT_ROLL_DEGREES, poseStack,
                    buffers, LIGHT, Minecraft.getInstance().font);
        }

        // Distance is full 3D, including height, while the projection uses only x and z. The label
        // sits at the midpoint of the player-to-channel line.
        for (PortableMapTerminalClientHooks.Point channel
                : geometry.hasShapes() ? List.<PortableMapTerminalClientHooks.Point>of()
                                       : channels.subList(0, Math.min(MAX_DISPLAY_CHANNELS, channels.size()))) {
            CompassPoint projected = compassPoint(self, channel, yawRadians, scale, centerModelX, centerModelZ);
            float channelX = projected.modelX();
            float channelZ = projected.modelZ();
            double distance = Math.sqrt(
                    square(channel.x() - self.x())
                            + square(channel.y() - self.y())
                            + square(channel.z() - self.z()));
            String distanceText = compactDistance(distance);
            if (distanceText.isEmpty()) {
                continue;
            }
            float midX = (selfX + channelX) * 0.5F;
            float midZ = (selfZ + channelZ) * 0.5F;
            BridgeMapLabelLayout.Bounds bounds = topTextBounds(midX, midZ, 0.180F, 0.055F)
                    .expanded(0.003D);
            if (BridgeMapLabelLayout.reserve(bounds, occupiedText)) {
                ItemFaceText.drawCenteredTop(distanceText, midX,
                        0.12795626F, midZ, 0.180F, 0.055F, 1, LINE, CONTENT_ROLL_DEGREES,
                        poseStack, buffers, LIGHT, Minecraft.getInstance().font);
            }
        }

        // Dots come last and sit highest: favorites, then every collected channel (not only the
        // first four), then the player's dot on top.
        for (PortableMapTerminalClientHooks.Favorite favorite : favorites) {
            CompassPoint projected = compassPoint(self, favorite.point(), yawRadians, scale, centerModelX, centerModelZ);
            if (!inside(projected.modelX(), projected.modelZ(), left, top, right, bottom)) continue;
            coordinateDot(projected.modelX(), projected.modelZ(), 0.050F, FAVORITE_COLOR, poseStack, buffers);
        }
        for (PortableMapTerminalClientHooks.Point channel : channels) {
            CompassPoint projected = compassPoint(self, channel, yawRadians, scale, centerModelX, centerModelZ);
            coordinateDot(projected.modelX(), projected.modelZ(), 0.041F, CHANNEL, poseStack, buffers);
        }
        coordinateDot(selfX, selfZ, 0.032F, SELF, poseStack, buffers);
    }

    /**
     * The third vertex is repeated, so the triangle fills the four-vertex groups that quad and
     * line also emit for this render type.
     */
    private static void screenTriangle(VertexConsumer consumer, PoseStack poses,
                                       BridgeMapShapeGeometry.Triangle triangle, float centerX, float centerZ,
                                       float y, int color) {
        BridgeMapGeometry.ScreenPoint[] vertices = new BridgeMapGeometry.ScreenPoint[] {
                triangle.a(), triangle.b(), triangle.c(), triangle.c()
        };
        for (BridgeMapGeometry.ScreenPoint vertex : vertices) {
            consumer.addVertex(poses.last(),
                            centerX - (float) vertex.y(),
                            y,
                            centerZ + (float) vertex.x())
                    .setColor(color)
                    .setUv(0.0F, 0.0F)
                    .setLight(LIGHT);
        }
    }

    /**
     * Starts from the scale that fits 4 blocks into the smaller usable half-extent: 4 /
     * min(0.248625, 0.206125), about 19.4. A channel 100 blocks to the side needs 100 / 0.248625,
     * about 402.2, which then wins. A non-finite or non-positive result falls back to 1.
     */
    private static double compassScale(PortableMapTerminalClientHooks.Point self,
                                       List<PortableMapTerminalClientHooks.Point> channels,
                                       List<PortableMapTerminalClientHooks.Favorite> favorites,
                                       double yawRadians,
                                       float modelSpanX,
                                       float modelSpanZ) {
        // Vertical offsets map onto model x and horizontal offsets onto model z, so each is
        // divided by the matching half-span.
        double usableHalfHeight = modelSpanX * 0.5D * POINT_EXTENT_FRACTION;
        double usableHalfWidth = modelSpanZ * 0.5D * POINT_EXTENT_FRACTION;
        // At least four coordinate units fit in the usable half-extent; farther
        // channels widen the scale so that they stay inside it.
        double scale = 4.0D / Math.max(1.0E-6D, Math.min(usableHalfWidth, usableHalfHeight));
        // Only channels are checked, never favorites, so the favorites parameter never changes the
        // result.
        for (PortableMapTerminalClientHooks.Point point : channels) {
            CompassOffset offset = compassOffset(self, point, yawRadians);
            scale = Math.max(scale, Math.abs(offset.horizontal()) / usableHalfWidth);
            scale = Math.max(scale, Math.abs(offset.verticalDown()) / usableHalfHeight);
        }
        return Double.isFinite(scale) && scale > 0.0D ? scale : 1.0D;
    }

    /**
     * Closed bounds check in model x/z that also rejects NaN or infinite projections.
     */
    private static boolean inside(float x, float z, float left, float top, float right, float bottom) {
        return Float.isFinite(x)
                && Float.isFinite(z)
                && x >= left
                && x <= right
                && z >= top
                && z <= bottom;
    }

    /**
     * Dividing the rotated offset by scale gives model units: model x moves against verticalDown
     * and model z with horizontal. With scale 20, horizontal 10 and verticalDown 0, the point is
     * 0.5 model units along z from the center.
     */
    private static CompassPoint compassPoint(PortableMapTerminalClientHooks.Point self,
                                             PortableMapTerminalClientHooks.Point point,
                                             double yawRadians,
                                             double scale,
                                             float centerModelX,
                                             float centerModelZ) {
        CompassOffset offset = compassOffset(self, point, yawRadians);
        return new CompassPoint(
                (float) (centerModelX - offset.verticalDown() / scale),
                (float) (centerModelZ + offset.horizontal() / scale));
    }

    /**
     * Rotates the x/z difference from the player by the yaw; height is ignored.
     */
    private static CompassOffset compassOffset(PortableMapTerminalClientHooks.Point self,
                                               PortableMapTerminalClientHooks.Point point,
                                               double yawRadians) {
        double dx = point.x() - self.x();
        double dz = point.z() - self.z();
        double sin = Math.sin(yawRadians);
        double cos = Math.cos(yawRadians);
        // With yaw 0 this gives horizontal = -dx and verticalDown = -dz. With yaw 90 degrees it
        // gives horizontal = -dz and verticalDown = dx.
        return new CompassOffset(-dx * cos - dz * sin, dx * sin - dz * cos);
    }

    private record CompassOffset(double horizontal, double verticalDown) {}

    private record CompassPoint(float modelX, float modelZ) {}

    /**
     * Returns degrees; callers convert to radians.
     */
    private static float viewYaw() {
        if (mountedSnapshot != null) {
            // Mounted terminals use a fixed yaw instead of a player's view.
            return 0.0F;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return 0.0F;
        // The partial tick blends the yaw between ticks so the map turns smoothly between game
        // updates.
        float partialTick = client.getTimer().getGameTimeDeltaPartialTick(true);
        return client.player.getViewYRot(partialTick);
    }

    /**
     * A null or empty dimension never matches, even against another empty dimension.
     */
    private static boolean sameDimension(String dimension, PortableMapTerminalClientHooks.Point point) {
        return dimension != null && point != null
                && !dimension.isEmpty()
                && dimension.equals(point.dimension());
    }

    /**
     * Falls back to the snapshot's self point when mounted or when no player or level is loaded.
     */
    private static PortableMapTerminalClientHooks.Point liveSelf(PortableMapTerminalClientHooks.Point fallback) {
        if (mountedSnapshot != null) {
            return fallback;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.level == null) {
            return fallback;
        }
        // The dimension comes from the level's registry key location as a string, the same form
        // the point filters compare against.
        return new PortableMapTerminalClientHooks.Point(
                client.level.dimension().location().toString(),
                client.player.getX(),
                client.player.getY(),
                client.player.getZ());
    }

    private static double square(double value) {
        return value * value;
    }

    /**
     * Non-finite input gives an empty string, and the caller then skips that label.
     */
    private static String compactDistance(double value) {
        if (!Double.isFinite(value)) {
            return "";
        }
        // 2,500,000 shows as "2.5M" and 1234.5 as "1.2k". Below 1000 the value is rounded to a
        // whole number, so 999.6 prints "1000" rather than "1.0k".
        if (value >= 1_000_000.0D) {
            return String.format(Locale.ROOT, "%.1fM", value / 1_000_000.0D);
        }
        if (value >= 1_000.0D) {
            return String.format(Locale.ROOT, "%.1fk", value / 1_000.0D);
        }
        return String.format(Locale.ROOT, "%.0f", value);
    }

    /**
     * Rounds each axis to a whole number with no locale separators: (12.4, 64, -3.6) becomes
     * "12,64,-4". A null or empty point gives "".
     */
    private static String compactCoordinate(PortableMapTerminalClientHooks.Point point) {
        return point == null || point.isEmpty()
                ? ""
                : String.format(Locale.ROOT, "%.0f,%.0f,%.0f", point.x(), point.y(), point.z());
    }

    /**
     * Draws a bullet glyph as text in a square box of the given size, at a height above all
     * labels.
     */
    private static void coordinateDot(float x, float z, float size, int color,
                                      PoseStack poseStack, MultiBufferSource buffers) {
        ItemFaceText.drawCenteredTop("•", x, 0.12965626F, z, size, size, 1, color,
                CONTENT_ROLL_DEGREES, poseStack, buffers, LIGHT, Minecraft.getInstance().font);
    }

    /**
     * Cross mode overlaps two bars, each 2×radius long and 0.56×radius thick; otherwise it fills a
     * square 2×radius wide.
     */
    private static void marker(VertexConsumer consumer, PoseStack poseStack, float x, float z,
                               float radius, int color, boolean cross, float y) {
        if (cross) {
            quad(consumer, poseStack, x - radius, z - radius * 0.28F, x + radius, z + radius * 0.28F, y, color);
            quad(consumer, poseStack, x - radius * 0.28F, z - radius, x + radius * 0.28F, z + radius, y, color);
        } else {
            quad(consumer, poseStack, x - radius, z - radius, x + radius, z + radius, y, color);
        }
    }

    /**
     * Because text is rolled, its width runs along model z and its depth along model x; the box is
     * centered on the given point.
     */
    private static BridgeMapLabelLayout.Bounds topTextBounds(
            float centerX,
            float centerZ,
            float width,
            float depth
    ) {
        return new BridgeMapLabelLayout.Bounds(
                centerX - depth * 0.5D,
                centerZ - width * 0.5D,
                centerX + depth * 0.5D,
                centerZ + width * 0.5D);
    }

    /**
     * Tries eight centers around the marker and clamps each so the whole label box stays inside
     * the rectangle. It returns the first one that BridgeMapLabelLayout.reserve accepts against
     * occupied, or null if none is free.
     */
    private static FavoriteLabelPlacement placeFavoriteLabel(
            float markerX,
            float markerZ,
            float left,
            float top,
            float right,
            float bottom,
            float width,
            float depth,
            List<BridgeMapLabelLayout.Bounds> occupied
    ) {
        float halfDepth = depth * 0.5F;
        float halfWidth = width * 0.5F;
        // Safe centers keep the label inside the rectangle. For a 0.280 by 0.050 label, z ranges
        // over 0.274375..0.725625 and x over 0.128125..0.684375.
        float safeLeft = left + halfDepth;
        float safeRight = right - halfDepth;
        float safeTop = top + halfWidth;
        float safeBottom = bottom - halfWidth;
        // A label larger than the rectangle can never fit, so no candidate is tried.
        if (safeLeft > safeRight || safeTop > safeBottom) return null;
        float gap = 0.052F;
        float sideGap = 0.070F;
        // Order of preference: before and after along z, then either side along x, then the four
        // diagonals.
        float[][] candidates = {
                {markerX, markerZ - gap},
                {markerX, markerZ + gap},
                {markerX - sideGap, markerZ},
                {markerX + sideGap, markerZ},
                {markerX - sideGap, markerZ - gap},
                {markerX + sideGap, markerZ - gap},
                {markerX - sideGap, markerZ + gap},
                {markerX + sideGap, markerZ + gap}
        };
        for (float[] candidate : candidates) {
            float centerX = Mth.clamp(candidate[0], safeLeft, safeRight);
            float centerZ = Mth.clamp(candidate[1], safeTop, safeBottom);
            BridgeMapLabelLayout.Bounds bounds = topTextBounds(centerX, centerZ, width, depth).expanded(0.003D);
            if (BridgeMapLabelLayout.reserve(bounds, occupied)) {
                return new FavoriteLabelPlacement(centerX, centerZ);
            }
        }
        return null;
    }

    /**
     * Center of an accepted label box in model x/z.
     */
    private record FavoriteLabelPlacement(float centerX, float centerZ) {}

    /**
     * Builds a flat quad of the given thickness around the segment at height y.
     */
    private static void line(VertexConsumer consumer, PoseStack poseStack, float x1, float z1, float x2, float z2,
                             float thickness, float y, int color) {
        float dx = x2 - x1;
        float dz = z2 - z1;
        float length = Mth.sqrt(dx * dx + dz * dz);
        // A zero-length segment has no direction to offset along, and the normalisation below
        // would divide by zero.
        if (length <= 0.00001F) return;
        // The offset is the unit perpendicular scaled to half the thickness. For a segment along x
        // with thickness 0.0014, ox is 0 and oz is 0.0007.
        float ox = -dz / length * thickness * 0.5F;
        float oz = dx / length * thickness * 0.5F;
        PoseStack.Pose pose = poseStack.last();
        consumer.addVertex(pose, x1 + ox, y, z1 + oz).setColor(color).setUv(0.0F, 0.0F).setLight(LIGHT);
        consumer.addVertex(pose, x2 + ox, y, z2 + oz).setColor(color).setUv(1.0F, 0.0F).setLight(LIGHT);
        consumer.addVertex(pose, x2 - ox, y, z2 - oz).setColor(color).setUv(1.0F, 1.0F).setLight(LIGHT);
        consumer.addVertex(pose, x1 - ox, y, z1 - oz).setColor(color).setUv(0.0F, 1.0F).setLight(LIGHT);
    }

    /**
     * Axis-aligned rectangle in model x/z at height y, with UVs running 0..1 across it.
     */
    private static void quad(VertexConsumer consumer, PoseStack poseStack, float left, float top, float right, float bottom,
                             float y, int color) {
        PoseStack.Pose pose = poseStack.last();
        consumer.addVertex(pose, left, y, top).setColor(color).setUv(0.0F, 0.0F).setLight(LIGHT);
        consumer.addVertex(pose, right, y, top).setColor(color).setUv(1.0F, 0.0F).setLight(LIGHT);
        consumer.addVertex(pose, right, y, bottom).setColor(color).setUv(1.0F, 1.0F).setLight(LIGHT);
        consumer.addVertex(pose, left, y, bottom).setColor(color).setUv(0.0F, 1.0F).setLight(LIGHT);
    }

    /**
     * Draws the emissive terminal model at full light, ignoring the packed light the item was
     * given, so the lamp glows in the dark.
     */
    private static void renderActiveLamp(ItemStack stack, PoseStack poseStack, MultiBufferSource bufferSource, int packedOverlay) {
        Minecraft minecraft = Minecraft.getInstance();
        BakedModel model = minecraft.getModelManager().getModel(AFNClientModels.PORTABLE_TERMINAL_EMISSIVE);
        // Returns without drawing if the emissive model is not loaded, instead of drawing the
        // missing-model placeholder over the item.
        if (model == minecraft.getModelManager().getMissingModel()) {
            return;
        }
        ItemRenderer renderer = minecraft.getItemRenderer();
        for (BakedModel pass : model.getRenderPasses(stack, true)) {
            for (RenderType renderType : pass.getRenderTypes(stack, true)) {
                VertexConsumer vertices = bufferSource.getBuffer(renderType);
                renderer.renderModelLists(pass, stack, LIGHT, packedOverlay, poseStack, vertices);
            }
        }
    }

    /**
     * Centers the channel name on the screen face in a 0.67125 by 0.180 box, drawn at label height
     * above the black background.
     */
    private static void renderIdleChannelName(PortableMapTerminalData data, PoseStack poses, MultiBufferSource buffers) {
        ItemFaceText.drawCenteredTop(data.channelName(), 0.406250F, 0.12785625F, 0.500000F, 0.67125005F, 0.180F, 2, LABEL,
                CONTENT_ROLL_DEGREES, poses, buffers, LIGHT, Minecraft.getInstance().font);
    }
}
