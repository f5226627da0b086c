/*
 * Turns a JSON object from a pager message into a checked map of named points, polylines and
 * polygons, or into nothing when any part breaks a rule. parse picks the object that holds the
 * geometry: a "map" or "geometry" wrapper, or the message object itself. It checks every key
 * against fixed sets, then walks points, lines and areas through point and shapes, which share one
 * Budget so the vertex and shape caps count across the whole message. Every broken rule is thrown
 * as IllegalArgumentException, or as ArithmeticException from exact integer conversion, and parse
 * turns either into an empty Optional. The record constructor repeats the caps for payloads built
 * any other way.
 */
package com.daltedex.pager;

import com.daltedex.bridge.model.BridgeMapData;
import com.daltedex.bridge.model.BridgeMapPoint;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record PagerMapPayload(String title, ResourceLocation dimension, BridgeMapData geometry) {
    /**
     * MAX_VERTICES bounds both the total vertices in one payload and the length of any single JSON
     * array, and MAX_SHAPES bounds lines plus areas together.
     */
    public static final int MAX_MAPS_PER_MESSAGE = 4, MAX_VERTICES = 128, MAX_SHAPES = 16,
            MAX_MESSAGE_VERTICES = 256;
    /**
     * These keys may sit beside geometry at any level: the three label spellings are read by label
     * and the colour keys by style. text_color and textColor are alternatives and must not both
     * appear.
     */
    private static final Set<String> STYLE_KEYS = Set.of("name", "title", "label", "color", "text_color", "textColor");
    private static final Set<String> GEOMETRY_KEYS = Set.of("points", "lines", "areas");
    /**
     * "coordinates" is in both POSITION_KEYS and VERTEX_KEYS, so point objects and shape objects
     * can both use it.
     */
    private static final Set<String> POSITION_KEYS = Set.of("pos", "position", "coordinates");
    private static final Set<String> VERTEX_KEYS = Set.of("points", "vertices", "coordinates", "path");

    public PagerMapPayload {
        // Geometry that is empty or over the caps is rejected even when the record is built
        // without parse, so every instance stays within limits. Inside parse this exception
        // becomes an empty result. A null title is stored as an empty string.
        if (geometry == null || geometry.isEmpty() || geometry.allPoints().size() > MAX_VERTICES
                || geometry.lines().size() + geometry.areas().size() > MAX_SHAPES)
            throw new IllegalArgumentException("Invalid pager map geometry");
        title = title == null ? "" : title;
    }

    /**
     * Quick test run before full parsing. A "geometry" wrapper alone does not count, so
     * {"geometry":{...}} returns false unless a map type or top-level geometry array is also
     * present.
     */
    public static boolean isMapObject(JsonObject object) {
        if (object == null) return false;
        JsonElement type = object.get("type");
        if (object.get("map") instanceof JsonObject) return true;
        if (type != null && type.isJsonPrimitive() && type.getAsJsonPrimitive().isString()
                && type.getAsString().equals("map"))
            return true;
        for (String key : GEOMETRY_KEYS)
            if (object.get(key) instanceof JsonArray) return true;
        return false;
    }

    public static Optional<PagerMapPayload> parse(JsonObject object) {
        if (!isMapObject(object)) return Optional.empty();
        try {
            // With a wrapper, only the six envelope keys may appear at top level. Without one,
            // geometry and style keys are also allowed, because the object itself is the geometry.
            // For example, {"map":{...},"color":"#fff"} is rejected, while
            // {"points":[...],"color":"#fff"} passes.
            boolean wrapped = object.has("map") || object.has("geometry");
            for (String key : object.keySet()) if (!Set
                    .of("type", "map", "geometry", "title", "name", "dimension").contains(key)
                    && (wrapped || !GEOMETRY_KEYS.contains(key) && !STYLE_KEYS.contains(key)))
                return Optional.empty();
            // A type that is not a string makes string throw, which is caught below and also
            // yields empty.
            if (object.has("type") && !string(object.get("type")).equals("map")) return Optional.empty();
            if (object.has("map") && object.has("geometry")) return Optional.empty();
            // Exactly one geometry source is used: the map wrapper, the geometry wrapper, or the
            // object itself.
            JsonElement raw = object.has("map") ? object.get("map")
                    : object.has("geometry") ? object.get("geometry") : object;
            if (!(raw instanceof JsonObject data)) return Optional.empty();
            String title = label(object, "");
            ResourceLocation dimension = null;
            if (object.has("dimension")) {
                String text = string(object.get("dimension"));
                // A namespace separator is required first, so a bare path is never handed to
                // tryParse to receive a default namespace.
                if (text.isBlank() || text.length() > 128 || !text.contains(":")) return Optional.empty();
                dimension = ResourceLocation.tryParse(text);
                if (dimension == null || dimension.getPath().isEmpty()) return Optional.empty();
            }
            // One Budget covers the whole message, so 100 loose points plus a 40-vertex line
            // exceed MAX_VERTICES even though each array alone is small.
            Budget budget = new Budget();
            Style base = style(data, Style.DEFAULT);
            List<BridgeMapData.NamedPoint> points = new ArrayList<>();
            List<BridgeMapData.Shape> lines = new ArrayList<>(), areas = new ArrayList<>();
            // When data is the message object itself, its envelope keys are allowed here too.
            // title and name already pass as style keys.
            for (String key : data.keySet()) if ((data != object || !Set
                    .of("type", "map", "geometry", "dimension").contains(key))
                    && !GEOMETRY_KEYS.contains(key)
                    && !STYLE_KEYS.contains(key))
                return Optional.empty();
            if (data.has("points"))
                for (JsonElement point : array(data.get("points"))) points.add(point(point, base, budget));
            shapes(data.get("lines"), false, base, lines, budget);
            shapes(data.get("areas"), true, base, areas, budget);
            BridgeMapData geometry = new BridgeMapData(points, lines, areas);
            // The envelope title wins; when it is blank, the label of the geometry object is used
            // instead. The constructor can still throw here, for example when points, lines and
            // areas are all absent.
            return Optional.of(new PagerMapPayload(title.isBlank() ? label(data, "") : title, dimension, geometry));
        } catch (IllegalArgumentException | ArithmeticException failure) {
            return Optional.empty();
        }
    }

    public int vertexCount() {
        return geometry.allPoints().size();
    }

    /**
     * Counts are points / lines / areas, so an untitled map with three points and one line gives
     * "[Map: 3 / 1 / 0]".
     */
    public String summary() {
        return "[" + (title.isBlank() ? "Map" : title) + ": " + geometry.points().size()
                + " / " + geometry.lines().size() + " / " + geometry.areas().size() + "]";
    }

    /**
     * Each element is either a bare array of vertices or an object with style keys and exactly one
     * vertex key. Its colours and label default to the enclosing level's. The shape counts against
     * the shared budget before its vertices are read.
     */
    private static void shapes(JsonElement value, boolean area, Style inherited,
            List<BridgeMapData.Shape> out, Budget budget) {
        if (value == null) return;
        for (JsonElement element : array(value)) {
            if (++budget.shapes > MAX_SHAPES) throw invalid();
            Style style = inherited;
            String name = "";
            JsonElement vertices = element;
            if (element instanceof JsonObject object) {
                for (String key : object.keySet())
                    if (!STYLE_KEYS.contains(key) && !VERTEX_KEYS.contains(key)) throw invalid();
                style = style(object, inherited);
                name = label(object, "");
                vertices = one(object, VERTEX_KEYS);
            }
            List<BridgeMapData.NamedPoint> points = new ArrayList<>();
            for (JsonElement vertex : array(vertices)) points.add(point(vertex, style, budget));
            // A closing vertex that repeats the first is dropped for areas, so four vertices
            // ending where they began form a triangle. Lines keep such a vertex.
            if (area && points.size() > 1 && points.getFirst().point().equals(points.getLast().point()))
                points.removeLast();
            // Lines need two vertices and areas three, counted both raw and after duplicate
            // positions are removed, so a line of two identical points fails.
            if (points.size() < (area ? 3 : 2)) throw invalid();
            if (points.stream().map(BridgeMapData.NamedPoint::point).distinct().count() < (area ? 3 : 2))
                throw invalid();
            if (area && !simpleArea(points)) throw invalid();
            out.add(new BridgeMapData.Shape(points, name, style.color(), style.textColor()));
        }
    }

    /**
     * A point is a bare [x, y, z] array, an object with x/y/z keys, or an object with exactly one
     * position key holding such an array. It is counted before it is checked, but any failure ends
     * the whole parse anyway.
     */
    private static BridgeMapData.NamedPoint point(JsonElement value, Style inherited, Budget budget) {
        if (++budget.vertices > MAX_VERTICES) throw invalid();
        Style style = inherited;
        String name = "";
        JsonElement coordinates = value;
        if (value instanceof JsonObject object) {
            for (String key : object.keySet())
                if (!STYLE_KEYS.contains(key) && !POSITION_KEYS.contains(key)
                        && !Set.of("x", "y", "z").contains(key))
                    throw invalid();
            style = style(object, inherited);
            name = label(object, "");
            // x, y and z may not be mixed with a position key. A missing axis reaches number as
            // null and is rejected.
            boolean xyz = object.has("x") || object.has("y") || object.has("z");
            if (xyz) {
                for (String key : POSITION_KEYS) if (object.has(key)) throw invalid();
                return new BridgeMapData.NamedPoint(new BridgeMapPoint(number(object.get("x")),
                        number(object.get("y")), number(object.get("z"))), name, style.color(), style.textColor());
            }
            coordinates = one(object, POSITION_KEYS);
        }
        JsonArray array = array(coordinates);
        if (array.size() != 3) throw invalid();
        return new BridgeMapData.NamedPoint(new BridgeMapPoint(number(array.get(0)), number(array.get(1)),
                number(array.get(2))), name, style.color(), style.textColor());
    }

    /**
     * Every JSON array passes through here, so no list may exceed MAX_VERTICES entries even before
     * the shared budget is checked.
     */
    private static JsonArray array(JsonElement value) {
        if (value instanceof JsonArray array && array.size() <= MAX_VERTICES) return array;
        throw invalid();
    }

    /**
     * Works in the x/z plane and ignores y. It fails on a zero-length edge, or when two edges at
     * least two apart cross or touch. The pair of the first and last edge is skipped because they
     * meet at vertex 0. The shoelace sum, taken relative to the first vertex, is twice the signed
     * area: the square (0,0),(1,0),(1,1),(0,1) gives 0+1+1+0 = 2, while collinear vertices give 0
     * and fail.
     */
    private static boolean simpleArea(List<BridgeMapData.NamedPoint> points) {
        double area = 0;
        BridgeMapPoint origin = points.getFirst().point();
        for (int i = 0; i < points.size(); i++) {
            BridgeMapPoint a = points.get(i).point(), b = points.get((i + 1) % points.size()).point();
            if (a.x() == b.x() && a.z() == b.z()) return false;
            area += (a.x() - origin.x()) * (b.z() - origin.z()) - (b.x() - origin.x()) * (a.z() - origin.z());
            for (int j = i + 2; j < points.size(); j++) {
                if (i == 0 && j == points.size() - 1) continue;
                BridgeMapPoint c = points.get(j).point(), d = points.get((j + 1) % points.size()).point();
                if (intersect(a, b, c, d)) return false;
            }
        }
        return Math.abs(area) > 0.000001;
    }

    /**
     * Segments whose bounding boxes do not overlap return false early. Otherwise each segment's
     * ends must lie on opposite sides of the other's line, or on it. A zero cross product counts
     * as contact, so segments that touch, or overlap along one line, are treated as intersecting.
     */
    private static boolean intersect(BridgeMapPoint a, BridgeMapPoint b, BridgeMapPoint c, BridgeMapPoint d) {
        if (Math.max(a.x(), b.x()) < Math.min(c.x(), d.x())
                || Math.max(c.x(), d.x()) < Math.min(a.x(), b.x())
                || Math.max(a.z(), b.z()) < Math.min(c.z(), d.z())
                || Math.max(c.z(), d.z()) < Math.min(a.z(), b.z()))
            return false;
        double abC = cross(a, b, c), abD = cross(a, b, d), cdA = cross(c, d, a), cdB = cross(c, d, b);
        return (abC == 0 || abD == 0 || Math.signum(abC) != Math.signum(abD))
                && (cdA == 0 || cdB == 0 || Math.signum(cdA) != Math.signum(cdB));
    }

    /**
     * Its sign tells which side of line a→b the point c lies on in x/z; zero means the three
     * points are collinear.
     */
    private static double cross(BridgeMapPoint a, BridgeMapPoint b, BridgeMapPoint c) {
        return (b.x() - a.x()) * (c.z() - a.z()) - (b.z() - a.z()) * (c.x() - a.x());
    }

    /**
     * Exactly one of the keys must be present. None, or two such as "points" and "path" together,
     * is invalid.
     */
    private static JsonElement one(JsonObject object, Set<String> keys) {
        JsonElement found = null;
        for (String key : keys)
            if (object.has(key)) {
                if (found != null) throw invalid();
                found = object.get(key);
            }
        if (found == null) throw invalid();
        return found;
    }

    /**
     * Any JSON number is accepted, fractions included, within ±30,000,000. Numeric strings such as
     * "5" are rejected.
     */
    private static double number(JsonElement value) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) throw invalid();
        double number = value.getAsDouble();
        if (!Double.isFinite(number) || Math.abs(number) > 30_000_000) throw invalid();
        return number;
    }

    /**
     * Checks name, title and label in that order and returns the first one present. Every present
     * one must still be a string of at most 64 code points that PagerMessage.clean leaves
     * unchanged.
     */
    private static String label(JsonObject object, String fallback) {
        String value = fallback;
        boolean found = false;
        for (String key : List.of("name", "title", "label")) if (object.has(key)) {
            String label = string(object.get(key));
            if (label.codePointCount(0, label.length()) > 64
                    || !PagerMessage.clean(label, 64, false).equals(label)) throw invalid();
            if (!found) value = label;
            found = true;
        }
        return value;
    }

    private static String string(JsonElement value) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) throw invalid();
        return value.getAsString();
    }

    /**
     * Colour and text colour are overridden separately, so an object that sets only color keeps
     * the inherited text colour.
     */
    private static Style style(JsonObject object, Style inherited) {
        int color = object.has("color") ? color(object.get("color")) : inherited.color();
        if (object.has("text_color") && object.has("textColor")) throw invalid();
        JsonElement text = object.has("text_color") ? object.get("text_color") : object.get("textColor");
        return new Style(color, text == null ? inherited.textColor() : color(text));
    }

    /**
     * Returns 0xRRGGBB from an [r, g, b] array of 0–255 integers, from an integer up to 0xFFFFFF,
     * or from "#rgb", "#rrggbb" or "0x" followed by one to six hex digits.
     */
    private static int color(JsonElement value) {
        if (value instanceof JsonArray rgb) {
            if (rgb.size() != 3) throw invalid();
            int r = integer(rgb.get(0)), g = integer(rgb.get(1)), b = integer(rgb.get(2));
            // OR-ing the three values gives a negative result exactly when any one of them is
            // negative.
            if ((r | g | b) < 0 || r > 255 || g > 255 || b > 255) throw invalid();
            return r << 16 | g << 8 | b;
        }
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            int color = integer(value);
            if (color < 0 || color > 0xFFFFFF) throw invalid();
            return color;
        }
        String text = string(value);
        if (text.matches("#[0-9a-fA-F]{3}")) {
            int c = Integer.parseInt(text.substring(1), 16);
            // Each shorthand digit is multiplied by 17, which repeats it, so #f80 becomes
            // 0xFF8800.
            return ((c >> 8) & 0xF) * 17 << 16 | ((c >> 4) & 0xF) * 17 << 8 | (c & 0xF) * 17;
        }
        if (text.matches("#[0-9a-fA-F]{6}")) return Integer.parseInt(text.substring(1), 16);
        if (text.matches("0[xX][0-9a-fA-F]{1,6}")) return Integer.parseInt(text.substring(2), 16);
        throw invalid();
    }

    private static int integer(JsonElement value) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) throw invalid();
        // Conversion is exact: 2.0 gives 2, while 1.5 or a value beyond int range throws
        // ArithmeticException.
        return new BigDecimal(value.getAsString()).intValueExact();
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Invalid pager map");
    }

    private record Style(int color, int textColor) {
        /**
         * Both fields are -1 as an int, a value color never returns because parsed colours are
         * never negative.
         */
        static final Style DEFAULT = new Style(0xFFFFFFFF, 0xFFFFFFFF);
    }

    /**
     * Running counts for one parse call. point and shapes increment before they check, so the
     * 129th vertex or the 17th shape fails.
     */
    private static final class Budget {
        int vertices, shapes;
    }
}
