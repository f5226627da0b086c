/*
 * Finds which map point, line, area or single vertex lies under a screen position, snaps a cursor
 * to nearby vertices, and produces edited copies of BridgeMapData. Screen tests go through the
 * Viewport's worldToScreen projection and compare squared pixel distances against a squared
 * threshold. Each edit copies the point, line and area lists into new lists and returns a new
 * BridgeMapData, or returns the input unchanged when the edit is rejected. A Selection returned by
 * a hit method is the handle that later passes to name, color, change and the vertex edits, and
 * those methods check it again against the data first. serialize writes the data as compact JSON,
 * leaving out empty sections, blank names and colours that a shape's vertices share with the
 * shape.
 */
package com.daltedex.client.map;

import com.daltedex.api.channel.ChannelTextLimits;
import com.daltedex.bridge.BridgeMapGeometry.ScreenPoint;
import com.daltedex.bridge.BridgeMapGeometry.Viewport;
import com.daltedex.bridge.BridgeMapGeometry.WorldXZ;
import com.daltedex.bridge.model.BridgeMapData;
import com.daltedex.bridge.model.BridgeMapPoint;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** Hit-testing and immutable edits for the three map object kinds. */
public final class PortableMapGeometryEditor {

    private PortableMapGeometryEditor() {
    }

    /**
     * POINT selections address data.points(); LINE and AREA selections address data.lines() and
     * data.areas() respectively.
     */
    public enum Kind { POINT, LINE, AREA }

    /**
     * Identifies a point, line or area, or one vertex of it. {@code vertexIndex == -1} means
     * the complete shape is being hit; a non-negative value addresses an individual vertex.
     */
    public record Selection(Kind kind, int index, BridgeMapPoint point, int vertexIndex) {
        /**
         * Used for edge and interior hits, whose point is a projected or cursor position rather
         * than a stored vertex, so validVertex rejects these selections.
         */
        public Selection(Kind kind, int index, BridgeMapPoint point) {
            this(kind, index, point, -1);
        }
    }

    /** Hits vertices, then line and area edges, then area interiors. */
    public static Selection hit(BridgeMapData data, Viewport viewport, double screenX, double screenY,
                                double thresholdPixels) {
        // Passes true, so a click inside an area selects that area when no vertex or edge is
        // within the threshold.
        return hit(data, viewport, screenX, screenY, thresholdPixels, true);
    }

    public static Selection hit(BridgeMapData data, Viewport viewport, double screenX, double screenY,
                                double thresholdPixels, boolean includeAreas) {
        if (data == null || viewport == null) return null;
        // Vertices take priority: any vertex within the threshold wins, even one that is farther
        // away than an edge.
        Selection best = hitVertex(data, viewport, screenX, screenY, thresholdPixels);
        if (best != null) return best;
        // Squared distances are compared throughout so no square roots are needed; a 5 pixel
        // threshold becomes 25.
        double bestDistance = thresholdPixels * thresholdPixels;
        for (Kind kind : List.of(Kind.LINE, Kind.AREA)) {
            List<BridgeMapData.Shape> shapes = kind == Kind.LINE ? data.lines() : data.areas();
            for (int shapeIndex = 0; shapeIndex < shapes.size(); shapeIndex++) {
                BridgeMapData.Shape shape = shapes.get(shapeIndex);
                // A line with n vertices has n-1 segments; an area has n, with the last segment
                // closing back to the first vertex through the modulo below. An empty line gives
                // -1 and an empty area gives 0, so neither runs the loop.
                int maximumSegment = shape.points().size() - (kind == Kind.LINE ? 1 : 0);
                for (int segment = 0; segment < maximumSegment; segment++) {
                    BridgeMapPoint start = shape.points().get(segment).point();
                    BridgeMapPoint end = shape.points().get((segment + 1) % shape.points().size()).point();
                    ScreenPoint startScreen = viewport.worldToScreen(start);
                    ScreenPoint endScreen = viewport.worldToScreen(end);
                    double deltaX = endScreen.x() - startScreen.x();
                    double deltaY = endScreen.y() - startScreen.y();
                    double lengthSquared = squared(deltaX, deltaY);
                    // amount is the projection of the cursor onto the segment, clamped to [0, 1].
                    // Example: segment (0,0) to (10,0), cursor (4,3): amount = 40/100 = 0.4,
                    // nearest point (4,0), squared distance 9, a hit under a threshold of 5. A
                    // zero-length segment uses its start.
                    double amount = lengthSquared == 0.0D ? 0.0D
                            : Math.clamp(((screenX - startScreen.x()) * deltaX
                            + (screenY - startScreen.y()) * deltaY) / lengthSquared, 0.0D, 1.0D);
                    double distance = squared(screenX - startScreen.x() - amount * deltaX,
                            screenY - startScreen.y() - amount * deltaY);
                    // Strict comparison keeps the first of equal candidates, so lines beat areas
                    // on ties and earlier shapes beat later ones.
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        // The selection's world point interpolates the segment's stored x, y and z
                        // with the same screen-space fraction.
                        best = new Selection(kind, shapeIndex, new BridgeMapPoint(
                                start.x() + amount * (end.x() - start.x()),
                                start.y() + amount * (end.y() - start.y()),
                                start.z() + amount * (end.z() - start.z())));
                    }
                }
            }
        }
        // Interior testing only runs when nothing was hit within the threshold and the caller
        // asked for areas.
        if (best != null || !includeAreas) return best;
        // Walks areas from last to first, so where areas overlap the one listed last is returned.
        for (int shapeIndex = data.areas().size() - 1; shapeIndex >= 0; shapeIndex--) {
            BridgeMapData.Shape shape = data.areas().get(shapeIndex);
            boolean inside = false;
            // Even-odd ray cast: previous starts at the last vertex so the closing edge is tested,
            // and each edge that crosses the horizontal line through the cursor to its right flips
            // inside.
            for (int index = 0, previous = shape.points().size() - 1; index < shape.points().size();
                 previous = index++) {
                ScreenPoint current = viewport.worldToScreen(shape.points().get(index).point());
                ScreenPoint before = viewport.worldToScreen(shape.points().get(previous).point());
                // The first condition puts the two endpoints on opposite sides of screenY, so
                // their y values differ and the division cannot be by zero.
                if (current.y() > screenY != before.y() > screenY
                        && screenX < (before.x() - current.x()) * (screenY - current.y())
                        / (before.y() - current.y()) + current.x()) {
                    inside = !inside;
                }
            }
            if (inside) {
                // screenToWorld gives only x and z, so the height is taken from the area's first
                // vertex.
                WorldXZ world = viewport.screenToWorld(screenX, screenY);
                return new Selection(Kind.AREA, shapeIndex, new BridgeMapPoint(
                        world.x(), shape.points().getFirst().point().y(), world.z()));
            }
        }
        return null;
    }

    /** Hits an existing point or shape vertex before the complete-object fallback in {@link #hit}. */
    public static Selection hitVertex(BridgeMapData data, Viewport viewport, double screenX,
                                      double screenY, double thresholdPixels) {
        return hitVertex(data, viewport, screenX, screenY, thresholdPixels, null);
    }

    /**
     * ignored skips every vertex equal to that point, so snapping can leave out the vertex
     * currently being moved.
     */
    private static Selection hitVertex(BridgeMapData data, Viewport viewport, double screenX,
                                       double screenY, double thresholdPixels, BridgeMapPoint ignored) {
        if (data == null || viewport == null) return null;
        Selection best = null;
        double bestDistance = thresholdPixels * thresholdPixels;
        for (int index = 0; index < data.points().size(); index++) {
            BridgeMapPoint point = data.points().get(index).point();
            if (point.equals(ignored)) continue;
            ScreenPoint screen = viewport.worldToScreen(point);
            double distance = squared(screenX - screen.x(), screenY - screen.y());
            // Vertices outside the visible screen never match. With <=, a later standalone point
            // replaces an earlier one at the same distance.
            if (screen.inside() && distance <= bestDistance) {
                bestDistance = distance;
                // Vertex index 0 marks the point itself, which validVertex requires for POINT
                // selections.
                best = new Selection(Kind.POINT, index, point, 0);
            }
        }
        for (Kind kind : List.of(Kind.LINE, Kind.AREA)) {
            List<BridgeMapData.Shape> shapes = shapes(data, kind);
            for (int shapeIndex = 0; shapeIndex < shapes.size(); shapeIndex++) {
                List<BridgeMapData.NamedPoint> vertices = shapes.get(shapeIndex).points();
                for (int vertexIndex = 0; vertexIndex < vertices.size(); vertexIndex++) {
                    BridgeMapData.NamedPoint vertex = vertices.get(vertexIndex);
                    if (vertex.point().equals(ignored)) continue;
                    ScreenPoint screen = viewport.worldToScreen(vertex.point());
                    double distance = squared(screenX - screen.x(), screenY - screen.y());
                    // The first matching vertex only has to lie within the threshold, and each
                    // later one must be strictly closer. So standalone points win ties against
                    // shape vertices, and earlier shape vertices win ties against later ones.
                    if (screen.inside() && distance <= bestDistance
                            && (best == null || distance < bestDistance)) {
                        bestDistance = distance;
                        best = new Selection(kind, shapeIndex, vertex.point(), vertexIndex);
                    }
                }
            }
        }
        return best;
    }

    /** Snaps to the nearest vertex of any layer or of the draft within the pixel threshold. */
    public static BridgeMapPoint snapVertex(List<BridgeMapData> channels, List<BridgeMapPoint> draft,
                                            Viewport viewport, double screenX, double screenY,
                                            double thresholdPixels) {
        return snapVertex(channels, draft, viewport, screenX, screenY, thresholdPixels, null);
    }

    public static BridgeMapPoint snapVertex(List<BridgeMapData> channels, List<BridgeMapPoint> draft,
                                            Viewport viewport, double screenX, double screenY,
                                            double thresholdPixels, BridgeMapPoint ignored) {
        // Non-finite coordinates, a negative or non-finite threshold, or a cursor outside the
        // viewport's screen rectangle give no snap.
        if (viewport == null || !Double.isFinite(screenX) || !Double.isFinite(screenY)
                || !Double.isFinite(thresholdPixels) || thresholdPixels < 0.0D
                || !viewport.screen().contains(screenX, screenY)) {
            return null;
        }
        BridgeMapPoint best = null;
        double bestDistance = thresholdPixels * thresholdPixels;
        for (BridgeMapData data : channels) {
            // The radius shrinks to the best distance so far, so a later channel can only return
            // an equal or closer vertex.
            Selection hit = hitVertex(data, viewport, screenX, screenY, Math.sqrt(bestDistance), ignored);
            if (hit == null) continue;
            ScreenPoint screen = viewport.worldToScreen(hit.point());
            double distance = squared(screenX - screen.x(), screenY - screen.y());
            // After the first accepted hit, a candidate must be strictly closer; the negated test
            // also rejects a NaN distance.
            if (best != null && !(distance < bestDistance)) continue;
            bestDistance = distance;
            best = hit.point();
        }
        // Draft vertices are checked last with the same tie rule, so a committed vertex at the
        // same distance is kept over a draft vertex.
        for (BridgeMapPoint point : draft) {
            if (point.equals(ignored)) continue;
            ScreenPoint screen = viewport.worldToScreen(point);
            double distance = squared(screenX - screen.x(), screenY - screen.y());
            if (screen.inside() && distance <= bestDistance && (best == null || distance < bestDistance)) {
                bestDistance = distance;
                best = point;
            }
        }
        return best;
    }

    public static String name(BridgeMapData data, Selection selection) {
        // An invalid or stale selection yields an empty name instead of an index error.
        if (!valid(data, selection)) return "";
        return selection.kind() == Kind.POINT ? data.points().get(selection.index()).name()
                : shapes(data, selection.kind()).get(selection.index()).name();
    }

    public static int color(BridgeMapData data, Selection selection, int fallback) {
        if (!valid(data, selection)) return fallback;
        int color = selection.kind() == Kind.POINT ? data.points().get(selection.index()).color()
                : shapes(data, selection.kind()).get(selection.index()).color();
        // A negative stored colour means none is set, so the caller's fallback is used.
        return color < 0 ? fallback : color;
    }

    public static BridgeMapData add(BridgeMapData data, Kind kind, List<BridgeMapPoint> positions) {
        // Rejects, unchanged, input with fewer positions than the kind needs, input that would
        // push allPoints() past 256 entries, and a new line or area when 64 lines and areas
        // already exist. Example: adding a LINE with one position returns data as is.
        if (positions == null || positions.size() < minimumVertices(kind)
                || data.allPoints().size() + positions.size() > 256
                || kind != Kind.POINT && data.lines().size() + data.areas().size() >= 64) {
            return data;
        }
        List<BridgeMapData.NamedPoint> points = new ArrayList<>(data.points());
        List<BridgeMapData.Shape> lines = new ArrayList<>(data.lines());
        List<BridgeMapData.Shape> areas = new ArrayList<>(data.areas());
        // New vertices and shapes get empty names, so serialize writes them as bare arrays unless
        // the NamedPoint constructor supplies colours.
        List<BridgeMapData.NamedPoint> vertices = positions.stream()
                .map(point -> new BridgeMapData.NamedPoint(point, "")).toList();
        // A POINT keeps only the first position; any further positions are dropped.
        if (kind == Kind.POINT) points.add(vertices.getFirst());
        else (kind == Kind.LINE ? lines : areas).add(new BridgeMapData.Shape(vertices, ""));
        return new BridgeMapData(points, lines, areas);
    }

    /** Colour propagates to every vertex in a shape. */
    public static BridgeMapData change(BridgeMapData data, Selection selection, String name,
                                       Integer color, boolean delete) {
        if (!valid(data, selection)) return data;
        List<BridgeMapData.NamedPoint> points = new ArrayList<>(data.points());
        List<BridgeMapData.Shape> lines = new ArrayList<>(data.lines());
        List<BridgeMapData.Shape> areas = new ArrayList<>(data.areas());
        if (selection.kind() == Kind.POINT) {
            BridgeMapData.NamedPoint old = points.get(selection.index());
            // Removing by index shifts every later object down one place, so selections held for
            // later objects of the same kind then address a different object.
            if (delete) points.remove(selection.index());
            else points.set(selection.index(), new BridgeMapData.NamedPoint(
                    old.point(), name == null ? old.name() : name,
                    color == null ? old.color() : color, color == null ? old.textColor() : color));
        } else {
            List<BridgeMapData.Shape> shapes = selection.kind() == Kind.LINE ? lines : areas;
            BridgeMapData.Shape old = shapes.get(selection.index());
            if (delete) shapes.remove(selection.index());
            else {
                // Writing the shape's colour onto every vertex lets pointJson treat the vertex
                // colours as inherited and leave them out of the JSON.
                List<BridgeMapData.NamedPoint> recolored = color == null ? old.points()
                        : old.points().stream().map(point -> new BridgeMapData.NamedPoint(
                        point.point(), point.name(), color, color)).toList();
                shapes.set(selection.index(), new BridgeMapData.Shape(recolored,
                        name == null ? old.name() : name,
                        color == null ? old.color() : color,
                        color == null ? old.textColor() : color));
            }
        }
        return new BridgeMapData(points, lines, areas);
    }
    public static int minimumVertices(Kind kind) {
        // Any kind other than POINT or LINE, meaning AREA, needs three vertices to enclose a
        // region.
        return kind == Kind.POINT ? 1 : kind == Kind.LINE ? 2 : 3;
    }

    public static boolean canDeleteVertex(BridgeMapData data, Selection selection) {
        // Standalone points cannot lose their only vertex. A shape vertex can be deleted only if
        // the shape keeps its minimum afterwards: a four-vertex area may drop to three, but a
        // triangle may not.
        return validVertex(data, selection) && selection.kind() != Kind.POINT
                && shapes(data, selection.kind()).get(selection.index()).points().size()
                > minimumVertices(selection.kind());
    }

    public static BridgeMapData deleteVertex(BridgeMapData data, Selection selection) {
        return canDeleteVertex(data, selection) ? editVertex(data, selection, null) : data;
    }

    public static BridgeMapData moveVertex(BridgeMapData data, Selection selection, BridgeMapPoint point) {
        // A stale selection, a null target or a move onto the vertex's current position returns
        // the same data object.
        if (!validVertex(data, selection) || point == null || point.equals(selection.point())) return data;
        return editVertex(data, selection, point);
    }

    /**
     * A null target deletes the vertex; a move onto another vertex's x/z position leaves the data
     * unchanged.
     */
    private static BridgeMapData editVertex(BridgeMapData data, Selection selection, BridgeMapPoint point) {
        // This branch is reached only with a non-null target, because canDeleteVertex excludes
        // POINT selections.
        if (selection.kind() == Kind.POINT) {
            ArrayList<BridgeMapData.NamedPoint> points = new ArrayList<>(data.points());
            points.set(selection.index(), atPosition(points.get(selection.index()), point));
            return new BridgeMapData(points, data.lines(), data.areas());
        }
        ArrayList<BridgeMapData.Shape> shapes = new ArrayList<>(shapes(data, selection.kind()));
        BridgeMapData.Shape shape = shapes.get(selection.index());
        ArrayList<BridgeMapData.NamedPoint> vertices = new ArrayList<>(shape.points());
        int index = selection.vertexIndex();
        if (point == null) vertices.remove(index);
        else {
            // Moving onto another vertex with the same x and z aborts the edit. y is ignored, so
            // vertices stacked at different heights are also refused.
            for (int other = 0; other < vertices.size(); other++) {
                BridgeMapPoint committed = vertices.get(other).point();
                if (other != index && committed.x() == point.x() && committed.z() == point.z()) return data;
            }
            vertices.set(index, atPosition(vertices.get(index), point));
        }
        // The rebuilt shape keeps its name and colours; only the vertex list changes.
        shapes.set(selection.index(), new BridgeMapData.Shape(vertices, shape.name(),
                shape.color(), shape.textColor()));
        // Only the list of the edited kind is replaced; the other two lists are passed through as
        // they are.
        return selection.kind() == Kind.LINE
                ? new BridgeMapData(data.points(), shapes, data.areas())
                : new BridgeMapData(data.points(), data.lines(), shapes);
    }

    private static BridgeMapData.NamedPoint atPosition(BridgeMapData.NamedPoint point, BridgeMapPoint location) {
        // Keeps the vertex's name and both colours so a move changes position only.
        return new BridgeMapData.NamedPoint(location, point.name(), point.color(), point.textColor());
    }

    private static boolean validVertex(BridgeMapData data, Selection selection) {
        if (!valid(data, selection) || selection.vertexIndex() < 0) return false;
        int index = selection.vertexIndex();
        if (selection.kind() == Kind.POINT) {
            // Comparing with the stored point rejects a selection made before another edit moved
            // or replaced that object.
            return index == 0 && data.points().get(selection.index()).point().equals(selection.point());
        }
        List<BridgeMapData.NamedPoint> vertices = shapes(data, selection.kind()).get(selection.index()).points();
        // The bounds check matters because a selection can outlive vertex deletions that shortened
        // the shape.
        return index < vertices.size() && vertices.get(index).point().equals(selection.point());
    }

    /** Counts objects, not their vertices. */
    public static int contentCount(BridgeMapData data) {
        // A null data counts as zero.
        return data == null ? 0 : data.points().size() + data.lines().size() + data.areas().size();
    }

    public static BridgeMapData selected(BridgeMapData data, Selection selection) {
        // An invalid selection gives an empty map rather than null, so the result can always be
        // serialized.
        if (!valid(data, selection)) return new BridgeMapData(List.of(), List.of(), List.of());
        return switch (selection.kind()) {
            case POINT -> new BridgeMapData(List.of(data.points().get(selection.index())), List.of(), List.of());
            case LINE -> new BridgeMapData(List.of(), List.of(data.lines().get(selection.index())), List.of());
            case AREA -> new BridgeMapData(List.of(), List.of(), List.of(data.areas().get(selection.index())));
        };
    }

    public static BridgeMapPoint freeDrawingVertex(BridgeMapPoint point) {
        // Each coordinate is rounded to the nearest whole number, with halves rounded up: (1.5,
        // 64.2, -2.5) becomes (2, 64, -2).
        return new BridgeMapPoint(Math.round(point.x()), Math.round(point.y()), Math.round(point.z()));
    }

    public static boolean fitsChannel(String canonicalJson) {
        return ChannelTextLimits.accepts(canonicalJson);
    }

    /**
     * Empty sections are left out, so data with no objects serializes to {}.
     */
    public static String serialize(BridgeMapData data) {
        JsonObject root = new JsonObject();
        if (!data.points().isEmpty()) {
            JsonArray points = new JsonArray();
            // Passing -1 as the inherited colours means every non-negative colour of a standalone
            // point is written.
            for (BridgeMapData.NamedPoint point : data.points()) points.add(pointJson(point, -1, -1));
            root.add("points", points);
        }
        if (!data.lines().isEmpty()) {
            JsonArray lines = new JsonArray();
            for (BridgeMapData.Shape shape : data.lines()) lines.add(shapeJson(shape));
            root.add("lines", lines);
        }
        if (!data.areas().isEmpty()) {
            JsonArray areas = new JsonArray();
            for (BridgeMapData.Shape shape : data.areas()) areas.add(shapeJson(shape));
            root.add("areas", areas);
        }
        return root.toString();
    }

    private static JsonElement pointJson(BridgeMapData.NamedPoint point, int inheritedColor,
                                         int inheritedTextColor) {
        JsonArray position = new JsonArray();
        coordinate(position, point.point().x());
        coordinate(position, point.point().y());
        coordinate(position, point.point().z());
        // A colour equal to the shape's own counts as inherited and is left out. Example: a vertex
        // with colour 5 in a shape with colour 5 is written with no colour.
        int color = point.color() == inheritedColor ? -1 : point.color();
        int textColor = point.textColor() == inheritedTextColor ? -1 : point.textColor();
        // A vertex with no name and no colours of its own is written as a bare [x, y, z] array;
        // otherwise an object with a pos entry carries the extras.
        if (point.name().isBlank() && color < 0 && textColor < 0) return position;
        JsonObject object = new JsonObject();
        object.add("pos", position);
        style(object, point.name(), color, textColor);
        return object;
    }

    private static void coordinate(JsonArray array, double value) {
        // Whole values are written as integers, so 3.0 becomes 3. Other values go through
        // BigDecimal without trailing zeros, so 2.50 becomes 2.5.
        if (value == Math.rint(value)) array.add((long) value);
        else array.add(BigDecimal.valueOf(value).stripTrailingZeros());
    }

    private static JsonElement shapeJson(BridgeMapData.Shape shape) {
        JsonArray vertices = new JsonArray();
        for (BridgeMapData.NamedPoint point : shape.points()) {
            vertices.add(pointJson(point, shape.color(), shape.textColor()));
        }
        // A shape with no name and no colours collapses to its bare vertex array.
        if (shape.name().isBlank() && shape.color() < 0 && shape.textColor() < 0) return vertices;
        JsonObject object = new JsonObject();
        object.add("points", vertices);
        style(object, shape.name(), shape.color(), shape.textColor());
        return object;
    }

    private static void style(JsonObject object, String name, int color, int textColor) {
        // Blank names and negative colours mean unset and are not written; the text colour is
        // stored under text_color.
        if (!name.isBlank()) object.addProperty("name", name);
        if (color >= 0) object.addProperty("color", color);
        if (textColor >= 0) object.addProperty("text_color", textColor);
    }

    private static boolean valid(BridgeMapData data, Selection selection) {
        // Checks only the object index against the list for its kind. Vertex indices are checked
        // separately by validVertex.
        return data != null && selection != null && selection.index() >= 0
                && selection.index() < (selection.kind() == Kind.POINT
                ? data.points().size() : shapes(data, selection.kind()).size());
    }

    private static List<BridgeMapData.Shape> shapes(BridgeMapData data, Kind kind) {
        // Every kind other than LINE maps to areas, so callers pass only LINE or AREA.
        return kind == Kind.LINE ? data.lines() : data.areas();
    }

    private static double squared(double x, double y) {
        // Returns the squared length, which the callers compare against squared thresholds.
        return x * x + y * y;
    }
}
