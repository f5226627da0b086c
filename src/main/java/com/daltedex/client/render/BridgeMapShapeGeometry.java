/*
 * Turns map data (open lines, closed areas and named points) into screen-space drawing primitives:
 * clipped outline segments, filled triangles, thick strokes built from triangles, and text labels.
 * Each area is first cut into triangles in the world XZ plane. Those triangles are cached in
 * TRIANGLES, so every later call only projects them through a viewport or a given projector and
 * clips them to the screen rectangle. Results for one data instance and viewport are built lazily
 * into a Projection held in PROJECTIONS, and strokes reuse the cached outlines. Both caches keep
 * at most 64 entries and evict the least recently used one; clear() empties both. project() does
 * the same work without the projection cache.
 */
package com.daltedex.client.render;

import com.daltedex.bridge.BridgeMapGeometry;
import com.daltedex.bridge.model.BridgeMapData;
import com.daltedex.bridge.model.BridgeMapPoint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class BridgeMapShapeGeometry {
    /**
     * Shared tolerance for parallel clip edges, zero-length segments, degenerate triangles,
     * repeated points and collinear vertices.
     */
    private static final double EPSILON = 1.0E-9D;
    private static final int MAX_PROJECTIONS = 64;
    /**
     * The third constructor argument turns on access order, so each lookup moves its entry to the
     * end. removeEldestEntry then drops the least recently used entry as soon as a 65th is
     * inserted.
     */
    private static final Map<ProjectionKey, Projection> PROJECTIONS = new LinkedHashMap<>(32, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<ProjectionKey, Projection> entry) {
            return size() > MAX_PROJECTIONS;
        }
    };
    /**
     * World-space triangulations, looked up through the shape's own equals and hashCode and
     * independent of any viewport, so panning or zooming never triangulates again.
     */
    private static final Map<BridgeMapData.Shape, List<WorldTriangle>> TRIANGLES = new LinkedHashMap<>(32, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<BridgeMapData.Shape, List<WorldTriangle>> entry) {
            return size() > MAX_PROJECTIONS;
        }
    };

    private BridgeMapShapeGeometry() {
    }

    /**
     * The two-argument constructor stores 0xFFFFFFFF, which is negative as an int, so colorOr then
     * returns the caller's fallback.
     */
    public record Segment(BridgeMapGeometry.ScreenPoint from, BridgeMapGeometry.ScreenPoint to, int color) {
        public Segment(BridgeMapGeometry.ScreenPoint from, BridgeMapGeometry.ScreenPoint to) {
            this(from, to, 0xFFFFFFFF);
        }

        public int colorOr(int fallback) {
            return opaqueOr(color, fallback);
        }
    }

    public record Triangle(BridgeMapGeometry.ScreenPoint a, BridgeMapGeometry.ScreenPoint b,
                           BridgeMapGeometry.ScreenPoint c, int color) {
        public Triangle(BridgeMapGeometry.ScreenPoint a, BridgeMapGeometry.ScreenPoint b,
                        BridgeMapGeometry.ScreenPoint c) {
            this(a, b, c, 0xFFFFFFFF);
        }

        public int colorOr(int fallback) {
            return opaqueOr(color, fallback);
        }
    }

    /**
     * area is true only for labels that shapeLabel anchors inside a filled area; other labels fall
     * back to false.
     */
    public record Label(String name, BridgeMapGeometry.ScreenPoint point, int textColor, boolean area) {
        public Label(String name, BridgeMapGeometry.ScreenPoint point, int textColor) {
            this(name, point, textColor, false);
        }

        public Label(String name, BridgeMapGeometry.ScreenPoint point) {
            this(name, point, 0xFFFFFFFF);
        }

        public int textColorOr(int fallback) {
            return opaqueOr(textColor, fallback);
        }
    }

    private record WorldTriangle(BridgeMapPoint a, BridgeMapPoint b, BridgeMapPoint c) {
    }

    // Keyed by identity of the map data so a changed data instance gets a fresh cache entry
    private record ProjectionKey(BridgeMapData data, BridgeMapGeometry.Viewport viewport) {
        @Override
        public boolean equals(Object other) {
            return other instanceof ProjectionKey key && data == key.data && viewport.equals(key.viewport);
        }

        @Override
        public int hashCode() {
            // identityHashCode matches the reference comparison in equals, so two equal but
            // distinct data instances land in separate entries.
            return 31 * System.identityHashCode(data) + viewport.hashCode();
        }
    }

    /**
     * Every list starts null and is filled the first time that kind of result is asked for, so one
     * key may hold outlines without fills, and so on.
     */
    private static final class Projection {
        private List<Segment> outlines;
        private List<Triangle> fills;
        private List<Triangle> strokes;
        /**
         * NaN compares unequal to every double, so no thickness can match before strokes has
         * stored one, and a NaN thickness is rebuilt on every call.
         */
        private double strokeWidth = Double.NaN;
        private List<BridgeMapData.NamedPoint> labelPoints;
        private List<Label> labels;
    }

    /**
     * A miss only inserts an empty Projection; the public methods fill in their own field
     * afterwards.
     */
    private static Projection projection(BridgeMapData data, BridgeMapGeometry.Viewport viewport) {
        return PROJECTIONS.computeIfAbsent(new ProjectionKey(data, viewport), ignored -> new Projection());
    }

    public static void clear() {
        PROJECTIONS.clear();
        TRIANGLES.clear();
    }

    /**
     * Lines are outlined open and areas closed. The immutable copy is stored, so the same data
     * instance with an equal viewport returns the same list without recomputing it.
     */
    public static List<Segment> outlines(BridgeMapData data, BridgeMapGeometry.Viewport viewport) {
        Projection cached = projection(data, viewport);
        if (cached.outlines != null) return cached.outlines;
        List<Segment> result = new ArrayList<>();
        for (BridgeMapData.Shape line : data.lines()) outline(line, false, viewport, result);
        for (BridgeMapData.Shape area : data.areas()) outline(area, true, viewport, result);
        return cached.outlines = List.copyOf(result);
    }

    private static void outline(BridgeMapData.Shape shape, boolean closed, BridgeMapGeometry.Viewport viewport, List<Segment> result) {
        outline(shape, closed, viewport.screen(), viewport::worldToScreen, result);
    }

    private static void outline(BridgeMapData.Shape shape, boolean closed, BridgeMapGeometry.ScreenRect bounds,
                                java.util.function.Function<BridgeMapPoint, BridgeMapGeometry.ScreenPoint> projector,
                                List<Segment> result) {
        int count = shape.points().size();
        // Index starts at 1 so each point pairs with its predecessor. Closed shapes take one extra
        // step where index % count wraps to 0: four points give 0-1, 1-2, 2-3 and 3-0. An empty
        // shape yields nothing, and a single closed point yields a zero-length segment.
        for (int index = 1; index < count + (closed ? 1 : 0); index++) {
            BridgeMapGeometry.ScreenPoint from = projector.apply(shape.points().get(index - 1).point());
            BridgeMapGeometry.ScreenPoint to = projector.apply(shape.points().get(index % count).point());
            Segment segment = clip(from, to, bounds, shape.color());
            if (segment != null) result.add(segment);
        }
    }

    public static Segment clip(BridgeMapGeometry.ScreenPoint a, BridgeMapGeometry.ScreenPoint b,
                               BridgeMapGeometry.ScreenRect bounds) {
        return clip(a, b, bounds, 0xFFFFFFFF);
    }

    // Parametric clipping of the segment against each of the four screen edges
    public static Segment clip(BridgeMapGeometry.ScreenPoint a, BridgeMapGeometry.ScreenPoint b,
                               BridgeMapGeometry.ScreenRect bounds, int color) {
        double dx = b.x() - a.x();
        double dy = b.y() - a.y();
        double from = 0.0D;
        double to = 1.0D;
        // Edges 0 to 3 are left, right, top and bottom. direction is the segment's motion toward
        // that edge's outside, and distance is how far a lies inside it. The kept part is the
        // parameter range from..to along a to b.
        for (int edge = 0; edge < 4; edge++) {
            double direction = switch (edge) {
                case 0 -> -dx;
                case 1 -> dx;
                case 2 -> -dy;
                default -> dy;
            };
            double distance = switch (edge) {
                case 0 -> a.x() - bounds.left();
                case 1 -> bounds.right() - a.x();
                case 2 -> a.y() - bounds.top();
                default -> bounds.bottom() - a.y();
            };
            // A segment parallel to the edge is either wholly outside it, and rejected, or leaves
            // the range unchanged.
            if (Math.abs(direction) < EPSILON) {
                if (distance < 0.0D) return null;
            } else if (direction < 0.0D) {
                // Entering the edge raises from; leaving lowers to. Example: a=(-10,5), b=(10,5)
                // with left 0 gives direction -20 and distance -10, so from becomes 0.5 and the
                // kept part starts at (0,5).
                from = Math.max(from, distance / direction);
            } else {
                to = Math.min(to, distance / direction);
            }
            // An empty range means no part of the segment is on screen.
            if (from > to) return null;
        }
        return new Segment(
                new BridgeMapGeometry.ScreenPoint(a.x() + dx * from, a.y() + dy * from, true),
                new BridgeMapGeometry.ScreenPoint(a.x() + dx * to, a.y() + dy * to, true),
                color);
    }

    public static List<Triangle> fills(BridgeMapData data, BridgeMapGeometry.Viewport viewport) {
        Projection cached = projection(data, viewport);
        if (cached.fills != null) return cached.fills;
        List<Triangle> result = new ArrayList<>();
        for (BridgeMapData.Shape shape : data.areas()) {
            // Each projected world triangle is clipped on its own, so one area can add several
            // screen triangles or none.
            for (WorldTriangle triangle : TRIANGLES.computeIfAbsent(shape, BridgeMapShapeGeometry::triangulate)) {
                List<BridgeMapGeometry.ScreenPoint> polygon = new ArrayList<>(List.of(
                        viewport.worldToScreen(triangle.a()),
                        viewport.worldToScreen(triangle.b()),
                        viewport.worldToScreen(triangle.c())));
                result.addAll(clipTriangles(polygon, viewport.screen(), shape.color()));
            }
        }
        return cached.fills = List.copyOf(result);
    }

    public static List<Triangle> strokes(BridgeMapData data, BridgeMapGeometry.Viewport viewport, double thickness) {
        Projection cached = projection(data, viewport);
        // Only the last thickness is kept per key, so alternating two widths rebuilds the strokes
        // on every call.
        if (cached.strokes != null && cached.strokeWidth == thickness) return cached.strokes;
        List<Triangle> result = new ArrayList<>();
        for (Segment segment : outlines(data, viewport)) result.addAll(stroke(segment, thickness, viewport.screen()));
        cached.strokeWidth = thickness;
        return cached.strokes = List.copyOf(result);
    }

    /**
     * Builds a rectangle around the segment, offset by half the thickness along its unit normal.
     * Example: (0,0) to (10,0) at thickness 4 gives ox=0, oy=2 and corners (0,2), (10,2), (10,-2)
     * and (0,-2). Zero-length segments give no triangles.
     */
    public static List<Triangle> stroke(Segment segment, double thickness, BridgeMapGeometry.ScreenRect bounds) {
        double dx = segment.to().x() - segment.from().x();
        double dy = segment.to().y() - segment.from().y();
        double length = Math.hypot(dx, dy);
        if (length < EPSILON) return List.of();
        double ox = -dy / length * thickness * 0.5D;
        double oy = dx / length * thickness * 0.5D;
        // The rectangle is widened past the already clipped segment by half the thickness, so it
        // is clipped again. Being convex, it fans into at most a few triangles.
        return clipTriangles(new ArrayList<>(List.of(
                new BridgeMapGeometry.ScreenPoint(segment.from().x() + ox, segment.from().y() + oy, true),
                new BridgeMapGeometry.ScreenPoint(segment.to().x() + ox, segment.to().y() + oy, true),
                new BridgeMapGeometry.ScreenPoint(segment.to().x() - ox, segment.to().y() - oy, true),
                new BridgeMapGeometry.ScreenPoint(segment.from().x() - ox, segment.from().y() - oy, true))),
                bounds, segment.color());
    }

    public record Projected(List<Triangle> fills, List<Triangle> strokes) {
    }

    /**
     * Uncached counterpart of fills and strokes for any projector and bounds. Only the world
     * triangulation comes from the shared cache.
     */
    public static Projected project(BridgeMapData data, BridgeMapGeometry.ScreenRect bounds,
                                    java.util.function.Function<BridgeMapPoint, BridgeMapGeometry.ScreenPoint> projector,
                                    double thickness) {
        List<Triangle> fills = new ArrayList<>();
        List<Triangle> strokes = new ArrayList<>();
        for (BridgeMapData.Shape area : data.areas()) {
            for (WorldTriangle triangle : TRIANGLES.computeIfAbsent(area, BridgeMapShapeGeometry::triangulate)) {
                fills.addAll(clipTriangles(new ArrayList<>(List.of(
                        projector.apply(triangle.a()), projector.apply(triangle.b()), projector.apply(triangle.c()))),
                        bounds, area.color()));
            }
        }
        // Lines are handled first as open shapes, then areas as closed ones, which fixes the order
        // of the stroke triangles.
        for (boolean closed : new boolean[]{false, true}) {
            for (BridgeMapData.Shape shape : closed ? data.areas() : data.lines()) {
                int count = shape.points().size();
                for (int i = 1; i < count + (closed ? 1 : 0); i++) {
                    Segment segment = clip(projector.apply(shape.points().get(i - 1).point()),
                            projector.apply(shape.points().get(i % count).point()), bounds, shape.color());
                    if (segment != null) strokes.addAll(stroke(segment, thickness, bounds));
                }
            }
        }
        return new Projected(List.copyOf(fills), List.copyOf(strokes));
    }

    private static List<Triangle> clipTriangles(List<BridgeMapGeometry.ScreenPoint> polygon, BridgeMapGeometry.ScreenRect bounds) {
        return clipTriangles(polygon, bounds, 0xFFFFFFFF);
    }

    // Clips the convex polygon to the screen and fans the remainder into triangles
    private static List<Triangle> clipTriangles(List<BridgeMapGeometry.ScreenPoint> polygon, BridgeMapGeometry.ScreenRect bounds,
                                                int color) {
        // The loop stops once an edge removes every vertex, because clipPolygon reads the last
        // vertex of its input.
        for (int edge = 0; edge < 4 && !polygon.isEmpty(); edge++) polygon = clipPolygon(polygon, bounds, edge);
        List<Triangle> result = new ArrayList<>(Math.max(0, polygon.size() - 2));
        // Fans from the first vertex, so n vertices give n-2 triangles. This is valid because a
        // convex input clipped against a rectangle stays convex. Fewer than three vertices give
        // none.
        for (int index = 1; index + 1 < polygon.size(); index++) {
            result.add(new Triangle(polygon.getFirst(), polygon.get(index), polygon.get(index + 1), color));
        }
        return result;
    }

    /**
     * allPoints is not part of the cache key, so a cached result is reused only when the stored
     * copy equals the new list. Output order is named points, then line labels, then area labels.
     */
    public static List<Label> labels(BridgeMapData data, List<BridgeMapData.NamedPoint> allPoints,
                                     BridgeMapGeometry.Viewport viewport) {
        Projection cached = projection(data, viewport);
        if (cached.labels != null && cached.labelPoints.equals(allPoints)) return cached.labels;
        List<Label> result = new ArrayList<>();
        for (BridgeMapData.NamedPoint point : allPoints) {
            // Blank names get no label, and a point is kept only when its projected ScreenPoint
            // reports inside().
            if (point.name().isBlank()) continue;
            BridgeMapGeometry.ScreenPoint screen = viewport.worldToScreen(point.point());
            if (screen.inside()) result.add(new Label(point.name(), screen, point.textColor()));
        }
        for (BridgeMapData.Shape line : data.lines()) shapeLabel(line, false, viewport, result);
        for (BridgeMapData.Shape area : data.areas()) shapeLabel(area, true, viewport, result);
        cached.labelPoints = List.copyOf(allPoints);
        return cached.labels = List.copyOf(result);
    }

    private static void shapeLabel(BridgeMapData.Shape shape, boolean closed, BridgeMapGeometry.Viewport viewport, List<Label> result) {
        Label label = shapeLabel(shape, closed, viewport.screen(), viewport::worldToScreen);
        if (label != null) result.add(label);
    }

    public static Label shapeLabel(BridgeMapData.Shape shape, boolean closed, BridgeMapGeometry.ScreenRect bounds,
                                   java.util.function.Function<BridgeMapPoint, BridgeMapGeometry.ScreenPoint> projector) {
        // Returns null for blank names or shapes without points.
        if (shape.name().isBlank() || shape.points().isEmpty()) return null;
        if (closed) {
            // Areas prefer a point inside the visible fill. With none, they fall back to the
            // outline midpoint below, and that label is not flagged as an area.
            BridgeMapGeometry.ScreenPoint anchor = areaLabelAnchor(shape, bounds, projector);
            if (anchor != null) return new Label(shape.name(), anchor, shape.textColor(), true);
        }
        List<Segment> visible = new ArrayList<>();
        outline(shape, closed, bounds, projector, visible);
        if (visible.isEmpty()) return null;
        // Total length of the visible outline pieces.
        double length = 0.0D;
        for (Segment segment : visible)
            length += Math.hypot(segment.to().x() - segment.from().x(), segment.to().y() - segment.from().y());
        // Place the label halfway along the visible part of the outline
        double remaining = length * 0.5D;
        for (Segment segment : visible) {
            double segmentLength = Math.hypot(segment.to().x() - segment.from().x(), segment.to().y() - segment.from().y());
            if (segmentLength < EPSILON) continue;
            // Example: visible lengths 6 and 4 give a total of 10 and remaining 5. That falls in
            // the first segment at fraction 5/6.
            if (remaining <= segmentLength) {
                double fraction = remaining / segmentLength;
                return new Label(shape.name(), new BridgeMapGeometry.ScreenPoint(
                        segment.from().x() + (segment.to().x() - segment.from().x()) * fraction,
                        segment.from().y() + (segment.to().y() - segment.from().y()) * fraction, true),
                        shape.textColor());
            }
            remaining -= segmentLength;
        }
        // Reached only when every visible segment is shorter than EPSILON, or rounding leaves
        // remaining just above the last length.
        return new Label(shape.name(), visible.getFirst().from(), shape.textColor());
    }

    // Area-weighted centroid of the visible triangles, or the largest triangle's centre if the centroid falls outside
    private static BridgeMapGeometry.ScreenPoint areaLabelAnchor(BridgeMapData.Shape shape, BridgeMapGeometry.ScreenRect bounds,
                                                                 java.util.function.Function<BridgeMapPoint, BridgeMapGeometry.ScreenPoint> projector) {
        // Projects and clips every world triangle of the shape, so only the on-screen part affects
        // the anchor.
        List<Triangle> visible = new ArrayList<>();
        for (WorldTriangle triangle : TRIANGLES.computeIfAbsent(shape, BridgeMapShapeGeometry::triangulate)) {
            visible.addAll(clipTriangles(List.of(projector.apply(triangle.a()), projector.apply(triangle.b()), projector.apply(triangle.c())), bounds));
        }
        double total = 0.0D;
        double weightedX = 0.0D;
        double weightedY = 0.0D;
        double largest = 0.0D;
        BridgeMapGeometry.ScreenPoint fallback = null;
        for (Triangle triangle : visible) {
            // The absolute cross product is twice the triangle area. The factor cancels in the
            // weighted mean.
            double area = Math.abs(cross(triangle.a(), triangle.b(), triangle.c()));
            if (area <= EPSILON) continue;
            double x = (triangle.a().x() + triangle.b().x() + triangle.c().x()) / 3.0D;
            double y = (triangle.a().y() + triangle.b().y() + triangle.c().y()) / 3.0D;
            total += area;
            weightedX += area * x;
            weightedY += area * y;
            if (area > largest) {
                largest = area;
                fallback = new BridgeMapGeometry.ScreenPoint(x, y, true);
            }
        }
        // No visible triangle has non-negligible area, so the caller falls back to the outline.
        if (fallback == null) return null;
        BridgeMapGeometry.ScreenPoint centroid = new BridgeMapGeometry.ScreenPoint(weightedX / total, weightedY / total, true);
        // The centroid of a concave or partly clipped shape can lie outside it. It is returned
        // only if it is inside or on some visible triangle. Multiplying by winding makes the test
        // work for either vertex order.
        for (Triangle triangle : visible) {
            double area = cross(triangle.a(), triangle.b(), triangle.c());
            if (Math.abs(area) <= EPSILON) continue;
            double winding = Math.signum(area);
            if (winding * cross(triangle.a(), triangle.b(), centroid) >= -EPSILON
                    && winding * cross(triangle.b(), triangle.c(), centroid) >= -EPSILON
                    && winding * cross(triangle.c(), triangle.a(), centroid) >= -EPSILON) return centroid;
        }
        return fallback;
    }

    private static double cross(BridgeMapGeometry.ScreenPoint a, BridgeMapGeometry.ScreenPoint b, BridgeMapGeometry.ScreenPoint c) {
        // Z component of (b-a)×(c-a): positive for one turning direction, negative for the other,
        // zero for collinear points.
        return (b.x() - a.x()) * (c.y() - a.y()) - (b.y() - a.y()) * (c.x() - a.x());
    }

    // Clips the polygon against a single screen edge
    private static List<BridgeMapGeometry.ScreenPoint> clipPolygon(List<BridgeMapGeometry.ScreenPoint> polygon,
                                                                   BridgeMapGeometry.ScreenRect bounds, int edge) {
        // Clipping a convex polygon against one edge adds at most one vertex overall.
        List<BridgeMapGeometry.ScreenPoint> result = new ArrayList<>(polygon.size() + 1);
        // Starting with the last vertex as previous makes the loop also handle the edge that
        // closes the polygon.
        BridgeMapGeometry.ScreenPoint previous = polygon.getLast();
        double previousDistance = edgeDistance(previous, bounds, edge);
        for (BridgeMapGeometry.ScreenPoint current : polygon) {
            double distance = edgeDistance(current, bounds, edge);
            // A sign change means this edge crosses the boundary. Example: previous distance -2
            // and current 6 give fraction 2/8=0.25 from previous toward current.
            if ((distance >= 0.0D) != (previousDistance >= 0.0D)) {
                double fraction = previousDistance / (previousDistance - distance);
                result.add(new BridgeMapGeometry.ScreenPoint(
                        previous.x() + (current.x() - previous.x()) * fraction,
                        previous.y() + (current.y() - previous.y()) * fraction, true));
            }
            // Vertices exactly on the boundary count as inside.
            if (distance >= 0.0D) result.add(new BridgeMapGeometry.ScreenPoint(current.x(), current.y(), true));
            previous = current;
            previousDistance = distance;
        }
        return result;
    }

    /**
     * Positive inside, zero on the edge, negative outside, with the same edge numbering as clip.
     */
    private static double edgeDistance(BridgeMapGeometry.ScreenPoint point, BridgeMapGeometry.ScreenRect bounds, int edge) {
        return switch (edge) {
            case 0 -> point.x() - bounds.left();
            case 1 -> bounds.right() - point.x();
            case 2 -> point.y() - bounds.top();
            default -> bounds.bottom() - point.y();
        };
    }

    // Ear-clipping triangulation in the XZ plane; returns no triangles if the polygon cannot be clipped
    private static List<WorldTriangle> triangulate(BridgeMapData.Shape shape) {
        // Consecutive points equal in X and Z within EPSILON are merged. Y is ignored throughout.
        List<BridgeMapPoint> polygon = new ArrayList<>();
        for (BridgeMapData.NamedPoint named : shape.points()) {
            BridgeMapPoint point = named.point();
            if (!polygon.isEmpty() && sameXZ(polygon.getLast(), point)) continue;
            polygon.add(point);
        }
        // A closing point that repeats the first is dropped so the ring has no zero-length edge.
        if (polygon.size() > 1 && sameXZ(polygon.getFirst(), polygon.getLast())) polygon.removeLast();
        double area = 0.0D;
        if (polygon.size() < 3) return List.of();
        BridgeMapPoint origin = polygon.getFirst();
        for (int index = 0; index < polygon.size(); index++) {
            BridgeMapPoint a = polygon.get(index);
            BridgeMapPoint b = polygon.get((index + 1) % polygon.size());
            // Shoelace sum measured from the first vertex, giving twice the signed area. Its sign
            // is the polygon's winding.
            area += (a.x() - origin.x()) * (b.z() - origin.z()) - (b.x() - origin.x()) * (a.z() - origin.z());
        }
        if (Math.abs(area) < EPSILON) return List.of();
        // Multiplying each cross product by the winding makes convex corners positive whatever the
        // vertex order.
        double winding = Math.signum(area);
        List<WorldTriangle> result = new ArrayList<>();
        while (polygon.size() > 3) {
            boolean removed = false;
            for (int index = 0; index < polygon.size(); index++) {
                BridgeMapPoint a = polygon.get((index + polygon.size() - 1) % polygon.size());
                BridgeMapPoint b = polygon.get(index);
                BridgeMapPoint c = polygon.get((index + 1) % polygon.size());
                double cross = cross(a, b, c) * winding;
                // A collinear middle vertex is removed without emitting a triangle, and the scan
                // restarts.
                if (Math.abs(cross) < EPSILON) {
                    polygon.remove(index);
                    removed = true;
                    break;
                }
                // Reflex corners cannot be ears.
                if (cross < 0.0D) continue;
                boolean occupied = false;
                for (BridgeMapPoint p : polygon) {
                    // Skips the candidate's own vertices by reference, so a different object at
                    // the same position is still tested.
                    if (p == a || p == b || p == c) continue;
                    // The triangle is not an ear if another vertex lies inside it or on its edges,
                    // within EPSILON.
                    if (cross(a, b, p) * winding >= -EPSILON
                            && cross(b, c, p) * winding >= -EPSILON
                            && cross(c, a, p) * winding >= -EPSILON) { occupied = true; break; }
                }
                if (!occupied) {
                    result.add(new WorldTriangle(a, b, c));
                    polygon.remove(index);
                    removed = true;
                    break;
                }
            }
            // A full pass with no ear and nothing collinear drops the whole triangulation. The
            // area then has no fill and no area anchor.
            if (!removed) return List.of();
        }
        // What remains after ear removal is the last triangle.
        if (polygon.size() == 3) result.add(new WorldTriangle(polygon.get(0), polygon.get(1), polygon.get(2)));
        return List.copyOf(result);
    }

    private static boolean sameXZ(BridgeMapPoint a, BridgeMapPoint b) {
        return Math.abs(a.x() - b.x()) < EPSILON && Math.abs(a.z() - b.z()) < EPSILON;
    }

    private static double cross(BridgeMapPoint a, BridgeMapPoint b, BridgeMapPoint c) {
        return (b.x() - a.x()) * (c.z() - a.z()) - (b.z() - a.z()) * (c.x() - a.x());
    }

    private static int opaqueOr(int color, int fallback) {
        // Negative colors, meaning the top alpha bit is set as with the 0xFFFFFFFF default, give
        // the fallback. Others are forced opaque, e.g. 0x00FF0000 becomes 0xFFFF0000.
        return color < 0 ? fallback : color | 0xFF000000;
    }
}
