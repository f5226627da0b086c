/*
 * Keeps map layers received per channel and draws their shapes, markers and names onto the world
 * map, the minimap and views passed in from outside. `scene` stores, replaces or removes a `Layer`
 * per channel id, and reparses its text only when the value changes. `world`, `minimap` and `ftb`
 * each build or take a `View` and call `draw`. `draw` projects each layer's geometry once per
 * distinct view into a per-target `Cache`, then draws translucent fills, strokes, marker glyphs
 * and non-overlapping labels, restoring the captured GL state afterwards. `NativeAccess` reads
 * dimension and position from the host map objects by reflection, caching the lookups per class,
 * and `enteredAreas` reports up to three distinct named areas crossed by a movement.
 */
package com.daltedex.client.xaero;

import com.daltedex.bridge.BridgeMapGeometry;
import com.daltedex.bridge.model.BridgeMapData;
import com.daltedex.bridge.model.BridgeMapPoint;
import com.daltedex.client.map.MapMarkerGlyphs;
import com.daltedex.client.render.BridgeMapShapeGeometry;
import com.daltedex.xaero.XaeroReceiverPackets;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

public final class XaeroReceiverRenderer {
    /**
     * Fallback ARGB color, used wherever a shape or point has no color of its own.
     */
    private static final int COLOR = 0xFF71CCE8;
    /**
     * Edge count of the polygon that stands in for the clip circle; `CIRCLE_NORMALS` holds one
     * outward unit normal per edge, built once at class load.
     */
    private static final int CIRCLE_EDGES = 24;
    private static final double[][] CIRCLE_NORMALS = circleNormals();
    /**
     * Layers keyed by channel id, capped at 16 by `scene`; insertion order sets both the draw
     * order and the order `enteredAreas` searches.
     */
    private static final Map<UUID, Layer> LAYERS = new LinkedHashMap<>();

    private XaeroReceiverRenderer() {
    }

    /**
     * Drops every layer together with its parsed geometry and projection caches.
     */
    public static void clear() {
        LAYERS.clear();
    }

    /**
     * A removed snapshot deletes its channel, and a new channel beyond the 16th is ignored
     * silently. An existing layer always takes the new snapshot, but geometry is reparsed only
     * when the text differs. So a snapshot with the same text and a new dimension or active flag
     * keeps the current caches.
     */
    public static void scene(XaeroReceiverPackets.Snapshot snapshot) {
        if (snapshot.removed()) {
            LAYERS.remove(snapshot.channelId());
            return;
        }
        Layer layer = LAYERS.get(snapshot.channelId());
        if (layer == null) {
            if (LAYERS.size() >= 16) return;
            layer = new Layer();
            LAYERS.put(snapshot.channelId(), layer);
        }
        boolean changed = layer.state == null || !layer.state.value().equals(snapshot.value());
        layer.state = snapshot;
        if (changed) layer.readGeometry();
    }

    /**
     * Checks only layers that are enabled and in the given dimension, collecting areas whose
     * `entered(from, to)` is true. It stops as soon as three are found. With no hits it returns
     * the immutable `List.of()`, so callers must not add to the result.
     */
    static List<BridgeMapData.Shape> enteredAreas(
        Set<UUID> enabled,
        ResourceLocation dimension,
        Vec3 from,
        Vec3 to
    ) {
        // Starts from the shared empty list and allocates only on the first hit, so the common
        // no-entry case creates nothing.
        List<BridgeMapData.Shape> entered = List.of();
        for (Map.Entry<UUID, Layer> entry : LAYERS.entrySet()) {
            Layer layer = entry.getValue();
            if (
                !enabled.contains(entry.getKey()) ||
                !layer.state.dimension().equals(dimension)
            ) continue;
            // Reparses first if the text now fits the limit, so areas from a previously over-long
            // value become checkable.
            layer.applyTextLimit();
            for (XaeroAreaEntryAlerts.Area area : layer.namedAreas()) {
                if (!area.entered(from, to)) continue;
                if (entered.isEmpty()) entered = new ArrayList<>();
                // Deduplicates by name across all layers, so two channels sharing an area name
                // report it once.
                if (entered.stream().anyMatch(previous -> previous.name().equals(
                    area.shape.name()
                ))) continue;
                entered.add(area.shape);
                if (entered.size() == 3) return entered;
            }
        }
        return entered;
    }

    /**
     * Per-channel state: the latest snapshot, its parsed geometry and points, lazily built named
     * areas, and one projection cache for each combination of external/own and minimap/full-map
     * targets.
     */
    private static final class Layer {
        XaeroReceiverPackets.Snapshot state;
        BridgeMapData geometry = BridgeMapData.parseText("");
        List<BridgeMapData.NamedPoint> nodes = List.of();
        List<XaeroAreaEntryAlerts.Area> namedAreas;
        final Cache world = new Cache();
        final Cache mini = new Cache();
        final Cache ftbWorld = new Cache();
        final Cache ftbMini = new Cache();
        /**
         * Set when the text was longer than `BridgeMapData.maximumTextLength()` at parse time;
         * `applyTextLimit` then reparses once the reported maximum reaches the text length.
         */
        boolean awaitingTextLimit;

        /**
         * Requires `state` to be set first. It clears `namedAreas` and all four cached views, so
         * the next query or draw rebuilds from the new geometry instead of reusing stale
         * projections.
         */
        void readGeometry() {
            String value = state.value();
            awaitingTextLimit =
                value.length() > BridgeMapData.maximumTextLength();
            geometry = BridgeMapData.parseText(value);
            nodes = geometry.allPoints();
            namedAreas = null;
            world.view = mini.view = ftbWorld.view = ftbMini.view = null;
        }

        /**
         * Called from `draw` and `enteredAreas` before the geometry is read, so a value parsed
         * under a smaller limit is parsed again when the limit allows it.
         */
        void applyTextLimit() {
            if (
                awaitingTextLimit &&
                state.value().length() <= BridgeMapData.maximumTextLength()
            ) readGeometry();
        }

        /**
         * Built on first use from the areas with non-blank names, and reused until `readGeometry`
         * resets it to null.
         */
        List<XaeroAreaEntryAlerts.Area> namedAreas() {
            if (namedAreas == null) {
                namedAreas = geometry.areas().stream()
                    .filter(area -> !area.name().isBlank())
                    .map(XaeroAreaEntryAlerts.Area::new).toList();
            }
            return namedAreas;
        }
    }

    /**
     * Kind decides where `draw` places a label relative to its anchor.
     */
    private enum LabelKind { POINT, LINE, AREA }
    private record MapLabel(BridgeMapShapeGeometry.Label value, LabelKind kind) {}

    /**
     * Point names are added only when their anchor falls inside the view rectangle; lines and
     * areas go through `shapeLabel`, which may return none. Points come first, then lines, then
     * areas. Because `draw` keeps the first label in any overlapping pair, point names win over
     * line names, and line names win over area names.
     */
    private static List<MapLabel> labels(
        View view,
        Layer layer
    ) {
        List<MapLabel> result = new ArrayList<>();
        for (BridgeMapData.NamedPoint point : layer.nodes) {
            if (point.name().isBlank()) continue;
            BridgeMapGeometry.ScreenPoint anchor = view.project(point.point());
            if (anchor.inside()) {
                result.add(new MapLabel(
                    new BridgeMapShapeGeometry.Label(
                        point.name(), anchor, point.textColor()
                    ),
                    LabelKind.POINT
                ));
            }
        }
        for (BridgeMapData.Shape line : layer.geometry.lines()) {
            label(line, LabelKind.LINE, view, result);
        }
        for (BridgeMapData.Shape area : layer.geometry.areas()) {
            label(area, LabelKind.AREA, view, result);
        }
        // Stored in the cache as an unmodifiable list.
        return List.copyOf(result);
    }

    /**
     * Passes true for areas so `shapeLabel` can place the name differently from a line's.
     */
    private static void label(
        BridgeMapData.Shape shape,
        LabelKind kind,
        View view,
        List<MapLabel> result
    ) {
        BridgeMapShapeGeometry.Label label =
            BridgeMapShapeGeometry.shapeLabel(
                shape,
                kind == LabelKind.AREA,
                view.bounds(),
                view::project
            );
        if (label != null) result.add(new MapLabel(label, kind));
    }

    /**
     * Returns without drawing when no layer is visible on the full map, or when scale or
     * coordinate scale is non-finite or not positive. The view has `ps` 1 and `pc` 0, so it does
     * not rotate, and it is centered at half the width and height (each at least 1). Projected
     * distances are multiplied by `scale` and the pose then divides by it: with scale 2, an offset
     * of 10 becomes 20 and is drawn back at 10.
     */
    public static void world(
        Object map,
        GuiGraphics graphics,
        double cameraX,
        double cameraZ,
        int width,
        int height,
        double pixelSize,
        double scale,
        double coordinateScale
    ) {
        if (
            !hasVisibleLayers(false) ||
            !Double.isFinite(scale) ||
            scale <= 0.0 ||
            !Double.isFinite(coordinateScale) ||
            coordinateScale <= 0.0
        ) return;
        // Null when the map object's class lacks the expected methods or the call fails, in which
        // case nothing is drawn.
        ResourceLocation dimension = NativeAccess.mapDimension(map);
        if (dimension == null) return;
        View view = new View(
            cameraX,
            cameraZ,
            1.0,
            0.0,
            scale,
            coordinateScale,
            Math.max(1, width) * 0.5,
            Math.max(1, height) * 0.5,
            XaeroOverlayScale.world(pixelSize),
            false
        );
        // The pop sits in `finally` so the pose stack stays balanced even if drawing throws.
        graphics.pose().pushPose();
        graphics.pose().scale((float) (1.0 / scale), (float) (1.0 / scale), 1.0F);
        graphics.pose().translate(0.0F, 0.0F, -980.0F);
        try {
            draw(graphics, view, dimension, false);
        } finally {
            graphics.pose().popPose();
        }
    }

    /**
     * Reads position and dimension from `info` by reflection and passes `sin` and `cos` as `ps`
     * and `pc`, so the projection rotates with the minimap. Both half extents are `halfWidth`,
     * coordinate scale is 1, and the ten-argument constructor leaves `circle` false.
     */
    public static void minimap(
        Object info,
        GuiGraphics graphics,
        double sin,
        double cos,
        double zoom,
        float halfWidth
    ) {
        if (
            !hasVisibleLayers(true) ||
            !Double.isFinite(zoom) ||
            zoom <= 0.0 ||
            halfWidth <= 0.0F
        ) return;
        NativeAccess.Mini access = NativeAccess.mini(info);
        if (access == null) return;
        draw(graphics, new View(
            access.position().x,
            access.position().z,
            sin,
            cos,
            zoom,
            1.0,
            halfWidth,
            halfWidth,
            XaeroOverlayScale.minimap(),
            true
        ), access.dimension(), false);
    }

    /**
     * Draws a caller-built view at the given center; mini views are lifted to a fixed depth.
     * Passing true routes projections into the `ftb` caches, so these views do not overwrite the
     * caches used by `world` and `minimap`.
     */
    public static void ftb(
        GuiGraphics graphics,
        ResourceLocation dimension,
        double centerX,
        double centerY,
        View view
    ) {
        graphics.pose().pushPose();
        graphics.pose().translate(
            centerX,
            centerY,
            view.mini() ? 491.0 : 0.0
        );
        try {
            draw(graphics, view, dimension, true);
        } finally {
            graphics.pose().popPose();
        }
    }

    /**
     * False when there are no layers or no client level. A layer counts if it has geometry or is
     * still awaiting the text limit, since a later reparse may yield geometry. Dimension is not
     * checked here; `draw` filters by dimension per layer.
     */
    public static boolean hasVisibleLayers(final boolean minimap) {
        if (LAYERS.isEmpty() || Minecraft.getInstance().level == null) return false;
        for (Layer layer : LAYERS.values()) {
            if (
                (!layer.geometry.isEmpty() || layer.awaitingTextLimit) &&
                XaeroReceiverClient.visibleOn(layer.state, minimap)
            ) return true;
        }
        return false;
    }

    private static void draw(
        GuiGraphics graphics,
        View view,
        ResourceLocation dimension,
        boolean ftb
    ) {
        // Captures depth, blend, depth-mask, shader-color and blend-function state so the
        // `finally` block can put them back exactly.
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        float[] tint = RenderSystem.getShaderColor().clone();
        int srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        try {
            // Flushes batches queued before this call, so they render with their own state rather
            // than the color and blend set below.
            graphics.flush();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            List<BridgeMapGeometry.ScreenRect> occupied = new ArrayList<>();
            Font font = Minecraft.getInstance().font;
            // Budgets shared by all layers in one call (names 6 or 40, markers 128 or 512), so
            // layers earlier in `LAYERS` can use them up.
            int names = view.mini() ? 6 : 40;
            int markers = view.mini() ? 128 : 512;
            // Marker size in pixels: for example, a marker factor of 1.5 gives 10 × 1.5 = 15 on
            // the full map and 7 × 1.5 ≈ 11 on a mini view.
            int size = (int) Math.round(
                (view.mini() ? 7 : 10) * view.size().marker()
            );
            for (Layer layer : LAYERS.values()) {
                XaeroReceiverPackets.Snapshot state = layer.state;
                if (
                    !state.dimension().equals(dimension) ||
                    !XaeroReceiverClient.visibleOn(state, view.mini())
                ) continue;
                // Reparse before the emptiness check, so a layer whose text only now fits is drawn
                // this frame.
                layer.applyTextLimit();
                if (layer.geometry.isEmpty()) continue;
                Cache cache = ftb
                    ? (view.mini() ? layer.ftbMini : layer.ftbWorld)
                    : (view.mini() ? layer.mini : layer.world);
                // `View` is a record, so any change to camera, rotation, zoom, size or flags
                // reprojects; a still camera reuses the cached triangles and labels.
                if (!view.equals(cache.view)) {
                    BridgeMapShapeGeometry.Projected projected =
                        BridgeMapShapeGeometry.project(
                            layer.geometry,
                            view.bounds(),
                            view::project,
                            1.5 * view.size().marker()
                        );
                    // Circular views clip fills and strokes to the rim, using `halfWidth` as the
                    // radius.
                    cache.projected = view.circle()
                        ? new BridgeMapShapeGeometry.Projected(
                            clipCircle(projected.fills(), view.halfWidth()),
                            clipCircle(projected.strokes(), view.halfWidth())
                        )
                        : projected;
                    cache.labels = labels(view, layer);
                    cache.view = view;
                }
                VertexConsumer consumer =
                    graphics.bufferSource().getBuffer(RenderType.gui());
                for (BridgeMapShapeGeometry.Triangle triangle : cache.projected.fills()) {
                    // Keeps the low 24 color bits and sets a fixed top alpha byte, so fills draw
                    // translucent beneath the strokes.
                    triangle(graphics, consumer, triangle, triangle.colorOr(COLOR) & 0x00FFFFFF | 0x34000000);
                }
                for (BridgeMapShapeGeometry.Triangle triangle : cache.projected.strokes()) {
                    triangle(graphics, consumer, triangle, triangle.colorOr(COLOR));
                }
                // Flush the vector passes so the marker glyphs go above them
                // and below the name text further down.
                graphics.flush();
                for (BridgeMapData.NamedPoint point : layer.nodes) {
                    // Stops placing markers for this and every later layer once the budget is
                    // spent.
                    if (markers == 0) break;
                    BridgeMapGeometry.ScreenPoint projected =
                        view.project(point.point());
                    // Skips points outside the rectangle and, on circular views, points within
                    // 0.75 × size of the rim: with `halfWidth` 64 and size 7, only points within
                    // 58.75 of the center are drawn.
                    if (
                        !projected.inside() ||
                        !view.contains(projected.x(), projected.y(), size * 0.75)
                    ) continue;
                    markers--;
                    MapMarkerGlyphs.drawGui(
                        graphics,
                        (int) Math.round(projected.x()),
                        (int) Math.round(projected.y()),
                        MapMarkerGlyphs.channelKind(
                            true,
                            state.active()
                        ),
                        point.colorOr(COLOR),
                        size
                    );
                }
                // Names go on last.
                for (MapLabel mapLabel : cache.labels) {
                    if (names == 0) break;
                    BridgeMapShapeGeometry.Label label = mapLabel.value();
                    BridgeMapGeometry.ScreenPoint projected = label.point();
                    // Box size in scaled text units, with 9 as the font line height.
                    double width =
                        font.width(label.name()) * view.size().text();
                    double height =
                        9.0 * view.size().text();
                    // Point names start right of the marker, 0.7 × size past its center; line and
                    // area names are centered horizontally on the anchor.
                    double left = mapLabel.kind() == LabelKind.POINT
                        ? projected.x() + size * 0.7
                        : projected.x() - width * 0.5;
                    double y1 = projected.y();
                    // With text and marker factors of 1, a point name's top is 4 above the anchor,
                    // a line name sits 9 + max(2, 0.75) = 11 above it, and an area name is
                    // centered vertically on it.
                    double top = y1 - switch (mapLabel.kind()) {
                        case POINT -> 4.0 * view.size().text();
                        case LINE -> height +
                            Math.max(
                                2.0 * view.size().text(),
                                0.75 * view.size().marker()
                            );
                        case AREA -> height * 0.5;
                    };
                    // The whole box must lie inside the view rectangle, and on circular views all
                    // four corners must lie inside the circle.
                    if (
                        !view.bounds().contains(left, top) ||
                        !view.bounds().contains(left + width, top + height) ||
                        !view.contains(left, top, 0.0) ||
                        !view.contains(left + width, top, 0.0) ||
                        !view.contains(left, top + height, 0.0) ||
                        !view.contains(left + width, top + height, 0.0)
                    ) continue;
                    // Skip labels whose box overlaps one already drawn.
                    boolean overlap = false;
                    for (BridgeMapGeometry.ScreenRect box : occupied) {
                        if (
                            left < box.right() && left + width > box.left() &&
                            top < box.bottom() && top + height > box.top()
                        ) {
                            overlap = true;
                            break;
                        }
                    }
                    if (overlap) continue;
                    // The stored box is at least 1 wide, so even an empty name blocks later
                    // overlapping labels.
                    occupied.add(new BridgeMapGeometry.ScreenRect(left, top, left + Math.max(1.0, width), top + height));
                    names--;
                    // Translates to the box corner and scales there, so the text scale does not
                    // shift the computed position.
                    graphics.pose().pushPose();
                    graphics.pose().translate(left, top, 1.0);
                    graphics.pose().scale(
                        (float) view.size().text(),
                        (float) view.size().text(),
                        1.0F
                    );
                    graphics.drawString(
                        font,
                        label.name(),
                        0,
                        0,
                        label.textColorOr(-1378566),
                        true
                    );
                    graphics.pose().popPose();
                }
            }
        } finally {
            // Flushes this pass's buffered vertices while its own blend and color are still
            // active, then restores the captured state.
            graphics.flush();
            RenderSystem.depthMask(depthMask);
            RenderSystem.setShaderColor(tint[0], tint[1], tint[2], tint[3]);
            RenderSystem.blendFuncSeparate(
                srcRgb,
                dstRgb,
                srcAlpha,
                dstAlpha
            );
            if (depth) RenderSystem.enableDepthTest();
            else RenderSystem.disableDepthTest();
            if (blend) RenderSystem.enableBlend();
            else RenderSystem.disableBlend();
        }
    }

    /**
     * Normals point at angles (i + 0.5) × 360°/24, each halfway between two adjacent vertices of a
     * 24-gon with vertices on the circle. Each normal is the direction to the middle of one edge.
     */
    private static double[][] circleNormals() {
        double[][] normals = new double[CIRCLE_EDGES][2];
        for (int i = 0; i < CIRCLE_EDGES; i++) {
            double angle = (i + 0.5) * Math.PI * 2.0 / CIRCLE_EDGES;
            normals[i][0] = Math.cos(angle);
            normals[i][1] = Math.sin(angle);
        }
        return normals;
    }

    /**
     * Keeps triangles wholly inside the inscribed radius as they are. Any other triangle is
     * clipped against the 24 edge half-planes in turn, then split into a fan from its first
     * vertex, keeping its original color. A triangle entirely outside leaves an empty polygon and
     * adds nothing.
     */
    private static List<BridgeMapShapeGeometry.Triangle> clipCircle(
        List<BridgeMapShapeGeometry.Triangle> source,
        double radius
    ) {
        // The distance from center to each edge midpoint: radius 64 gives 64 × cos(7.5°) ≈ 63.45.
        // A point within this distance of the center lies inside every half-plane, which is why
        // the quick test uses it.
        double limit = radius * Math.cos(Math.PI / CIRCLE_EDGES);
        double limitSquared = limit * limit;
        ArrayList<BridgeMapShapeGeometry.Triangle> result = new ArrayList<>();
        for (BridgeMapShapeGeometry.Triangle triangle : source) {
            if (
                insideDisk(triangle.a(), limitSquared) &&
                insideDisk(triangle.b(), limitSquared) &&
                insideDisk(triangle.c(), limitSquared)
            ) {
                result.add(triangle);
                continue;
            }
            List<BridgeMapGeometry.ScreenPoint> polygon = List.of(
                triangle.a(),
                triangle.b(),
                triangle.c()
            );
            for (double[] normal : CIRCLE_NORMALS) {
                if (polygon.isEmpty()) break;
                ArrayList<BridgeMapGeometry.ScreenPoint> clipped =
                    new ArrayList<>(polygon.size() + 1);
                // Starts from the last vertex so the closing edge from last to first is also
                // clipped.
                BridgeMapGeometry.ScreenPoint from = polygon.getLast();
                double fromDistance =
                    normal[0] * from.x() + normal[1] * from.y() - limit;
                for (BridgeMapGeometry.ScreenPoint to : polygon) {
                    double toDistance =
                        normal[0] * to.x() + normal[1] * to.y() - limit;
                    // A sign change means the edge crosses the line, and `t` gives the crossing
                    // point: distances 2 and -2 give t = 0.5, the midpoint.
                    if ((fromDistance <= 0.0) != (toDistance <= 0.0)) {
                        double t = fromDistance / (fromDistance - toDistance);
                        clipped.add(new BridgeMapGeometry.ScreenPoint(
                            from.x() + (to.x() - from.x()) * t,
                            from.y() + (to.y() - from.y()) * t,
                            true
                        ));
                    }
                    // Vertices on the inner side are kept in order after any crossing point,
                    // preserving the polygon's winding.
                    if (toDistance <= 0.0) clipped.add(to);
                    from = to;
                    fromDistance = toDistance;
                }
                polygon = clipped;
            }
            // A polygon with n vertices yields n − 2 triangles; fewer than three vertices yield
            // none.
            for (int i = 1; i + 1 < polygon.size(); i++) {
                result.add(new BridgeMapShapeGeometry.Triangle(
                    polygon.getFirst(),
                    polygon.get(i),
                    polygon.get(i + 1),
                    triangle.color()
                ));
            }
        }
        return result;
    }

    /**
     * Measures from the origin, which is the view center in projected coordinates.
     */
    private static boolean insideDisk(
        BridgeMapGeometry.ScreenPoint point,
        double radiusSquared
    ) {
        return point.x() * point.x() + point.y() * point.y() <= radiusSquared;
    }

    /**
     * Swaps `b` and `c` when the cross product is positive, so every triangle is emitted with the
     * same winding.
     */
    private static void triangle(GuiGraphics graphics, VertexConsumer consumer, BridgeMapShapeGeometry.Triangle triangle, int color) {
        BridgeMapGeometry.ScreenPoint a = triangle.a();
        BridgeMapGeometry.ScreenPoint b = triangle.b();
        BridgeMapGeometry.ScreenPoint c = triangle.c();
        if ((b.x() - a.x()) * (c.y() - a.y()) - (b.y() - a.y()) * (c.x() - a.x()) > 0.0) {
            BridgeMapGeometry.ScreenPoint swap = b;
            b = c;
            c = swap;
        }
        // The gui render type takes quads, so repeating `c` gives a four-vertex quad that covers
        // just the triangle.
        for (BridgeMapGeometry.ScreenPoint p : new BridgeMapGeometry.ScreenPoint[]{a, b, c, c}) {
            consumer.addVertex(graphics.pose().last(), (float) p.x(), (float) p.y(), 0.0F).setColor(color);
        }
    }

    /**
     * Screen mapping for one draw target, with the view center at the origin. Record equality over
     * all components is what decides cache reuse in `draw`.
     */
    public record View(
        double x,
        double z,
        double ps,
        double pc,
        double zoom,
        double coordinateScale,
        double halfWidth,
        double halfHeight,
        XaeroOverlayScale.Size size,
        boolean mini,
        boolean circle
    ) {
        /**
         * Ten-argument form used by `world` and `minimap`; it always sets `circle` to false.
         */
        public View(
            double x,
            double z,
            double ps,
            double pc,
            double zoom,
            double coordinateScale,
            double halfWidth,
            double halfHeight,
            XaeroOverlayScale.Size size,
            boolean mini
        ) {
            this(
                x,
                z,
                ps,
                pc,
                zoom,
                coordinateScale,
                halfWidth,
                halfHeight,
                size,
                mini,
                false
            );
        }

        public BridgeMapGeometry.ScreenRect bounds() {
            return new BridgeMapGeometry.ScreenRect(
                -halfWidth,
                -halfHeight,
                halfWidth,
                halfHeight
            );
        }

        /**
         * Always true on rectangular views. On circular ones, it tests against a radius pulled in
         * by `margin`, never below zero.
         */
        boolean contains(double x, double y, double margin) {
            double extent = Math.max(0.0, halfWidth - margin);
            return !circle || x * x + y * y <= extent * extent;
        }

        /**
         * World coordinates are divided by `coordinateScale`, offset from the camera and
         * multiplied by `zoom`, then rotated. With `ps` 1, `pc` 0 and zoom 2, a point at (110, 50)
         * seen from (100, 40) maps to (20, 20), marked inside when both half extents are at least
         * 20.
         */
        public BridgeMapGeometry.ScreenPoint project(BridgeMapPoint point) {
            double dx = (point.x() / coordinateScale - x) * zoom;
            double dz = (point.z() / coordinateScale - z) * zoom;
            double px = ps * dx - pc * dz;
            double py = pc * dx + ps * dz;
            return new BridgeMapGeometry.ScreenPoint(px, py, px >= -halfWidth && px <= halfWidth && py >= -halfHeight && py <= halfHeight);
        }
    }

    /**
     * A null `view` marks the cache stale; `readGeometry` sets that for all four caches.
     */
    private static final class Cache {
        View view;
        BridgeMapShapeGeometry.Projected projected;
        List<MapLabel> labels =
            List.of();
    }

    /**
     * Reaches host map objects only through public reflection, returning null instead of throwing
     * when their shape differs.
     */
    private static final class NativeAccess {
        /**
         * Either `dimensionId` is set, or both `dimension` and `id` are. `currentDimension` uses
         * whichever path was found.
         */
        private record Access(Method processor, Method world, Method dimensionId, Method dimension, Method id) {
            Object currentDimension(Object map) throws ReflectiveOperationException {
                Object mapWorld = world.invoke(processor.invoke(map));
                return dimensionId != null ? dimensionId.invoke(mapWorld) : id.invoke(dimension.invoke(mapWorld));
            }
        }

        record Mini(Vec3 position, ResourceLocation dimension) {
        }

        private record InfoAccess(Field position, Field dimension) {
        }

        /**
         * Looks up the methods once per class, caching an empty result when they are missing, so
         * an unsupported class is not searched again on each frame. It tries
         * `getCurrentDimensionId` first and falls back to `getCurrentDimension().getDimId()`.
         */
        private static final ClassValue<Optional<Access>> MAPS = new ClassValue<>() {
            @Override
            protected Optional<Access> computeValue(Class<?> type) {
                try {
                    Method processor = type.getMethod("getMapProcessor");
                    Method world = processor.getReturnType().getMethod("getMapWorld");
                    try {
                        return Optional.of(new Access(processor, world, world.getReturnType().getMethod("getCurrentDimensionId"), null, null));
                    } catch (NoSuchMethodException olderXaero) {
                        Method dimension = world.getReturnType().getMethod("getCurrentDimension");
                        return Optional.of(new Access(processor, world, null, dimension, dimension.getReturnType().getMethod("getDimId")));
                    }
                } catch (ReflectiveOperationException | LinkageError failure) {
                    return Optional.empty();
                }
            }
        };
        /**
         * Looks for the public fields `renderPos` and `mapDimension` once per class.
         */
        private static final ClassValue<Optional<InfoAccess>> INFOS = new ClassValue<>() {
            @Override
            protected Optional<InfoAccess> computeValue(Class<?> type) {
                try {
                    return Optional.of(new InfoAccess(type.getField("renderPos"), type.getField("mapDimension")));
                } catch (ReflectiveOperationException | LinkageError failure) {
                    return Optional.empty();
                }
            }
        };

        /**
         * Accepts only a `ResourceKey` result; any reflective, runtime or linkage failure yields
         * null.
         */
        static ResourceLocation mapDimension(Object map) {
            try {
                Access access = MAPS.get(map.getClass()).orElse(null);
                if (access == null) return null;
                Object key = access.currentDimension(map);
                return key instanceof ResourceKey<?> resource ? resource.location() : null;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                return null;
            }
        }

        /**
         * Both fields must hold the expected types (a `ResourceKey` and a `Vec3`); otherwise the
         * result is null.
         */
        static Mini mini(Object info) {
            try {
                InfoAccess access = INFOS.get(info.getClass()).orElse(null);
                if (access == null) return null;
                Object key = access.dimension().get(info);
                Object position = access.position().get(info);
                return key instanceof ResourceKey<?> resource && position instanceof Vec3 point ? new Mini(point, resource.location()) : null;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                return null;
            }
        }
    }
}
