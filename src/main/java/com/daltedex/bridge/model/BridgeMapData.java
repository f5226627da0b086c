/*
 * Turns map geometry from an information value or from text (JSON or comma, semicolon and
 * whitespace separated numbers) into an immutable set of named 3D points, lines and areas, each
 * with optional RGB fill and text colors. fromInformation and parseText first check a shared,
 * synchronized least-recently-used cache keyed by their input; on a miss they fill a fresh Builder
 * and remember its result. Builder.read walks the JSON recursively, choosing a path by a "type"
 * member (GeoJSON-style names plus alias keys) or by recognized keys, and hands vertex lists to
 * shape, shapes, polygon and vertices. Colors flow down from enclosing objects through Style, and
 * limits on nesting, visited nodes, points, shapes and text length bound recursion and output
 * size.
 */
package com.daltedex.bridge.model;

import com.daltedex.api.channel.ChannelTextLimits;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Holds standalone points plus line and area shapes; the compact constructor makes all three lists
 * immutable copies, so a cached instance can be handed to many callers.
 */
public record BridgeMapData(List<BridgeMapData.NamedPoint> points, List<BridgeMapData.Shape> lines,
        List<BridgeMapData.Shape> areas) {
    /**
     * Caps the Builder's pointCount, which counts standalone points and shape vertices together.
     */
    public static final int MAX_POINTS = 256;
    /**
     * Caps lines and areas combined; shape stops adding once lines.size() + areas.size() reaches
     * it.
     */
    public static final int MAX_SHAPES = 64;
    /**
     * Lower bound for accepted text length; maximumTextLength raises it to the channel limit when
     * that is larger.
     */
    public static final int MAX_TEXT_LENGTH = 16384;
    /**
     * Used twice: as the bracket-nesting limit in the safeJsonDepth prescan and as the recursion
     * depth limit in readPoint and the Builder's visit.
     */
    private static final int MAX_DEPTH = 16;
    /**
     * Each Builder counts its visit calls across read, shapes, shape and vertices; past this count
     * every further visit is refused.
     */
    private static final int MAX_NODES = 4096;
    private static final int CACHE_SIZE = 128;
    private static final BridgeMapData EMPTY = new BridgeMapData(List.of(), List.of(), List.of());
    /**
     * Access-ordered map, so get moves an entry to the end and the head is always the least
     * recently used key, which remember evicts. Keys are the raw text or the InformationValue as
     * passed, compared by their equals; text is cached untrimmed, so " a" and "a" are separate
     * entries.
     */
    private static final Map<Object, BridgeMapData> CACHE = new LinkedHashMap<>(CACHE_SIZE, 0.75F,
            true);

    /**
     * List.copyOf rejects null lists and null elements; the Builder only ever adds non-null points
     * and shapes.
     */
    public BridgeMapData {
        points = List.copyOf(points);
        lines = List.copyOf(lines);
        areas = List.copyOf(areas);
    }

    /**
     * The larger limit wins: if the channel limit is below 16384, 16384 is used.
     */
    public static int maximumTextLength() {
        return Math.max(MAX_TEXT_LENGTH, ChannelTextLimits.maximumUtf16Length());
    }

    /**
     * Preference order is the first standalone point, then the first vertex of the first non-empty
     * line, then of the first non-empty area.
     */
    public Optional<BridgeMapPoint> firstPoint() {
        if (!points.isEmpty()) {
            return Optional.of(points.getFirst().point());
        }
        for (var line : lines) {
            if (!line.points().isEmpty()) {
                return Optional.of(line.points().getFirst().point());
            }
        }
        for (var area : areas) {
            if (!area.points().isEmpty()) {
                return Optional.of(area.points().getFirst().point());
            }
        }
        return Optional.empty();
    }

    /**
     * With no shapes the already immutable points list is returned as is; otherwise points, line
     * vertices and area vertices are concatenated in that order, and shape vertices already carry
     * the shape's colors.
     */
    public List<NamedPoint> allPoints() {
        if (!hasShapes()) {
            return points;
        }
        List<NamedPoint> result = new ArrayList<>(points);
        for (var line : lines) {
            result.addAll(line.points());
        }
        for (var area : areas) {
            result.addAll(area.points());
        }
        return List.copyOf(result);
    }

    public boolean hasShapes() {
        return !lines.isEmpty() || !areas.isEmpty();
    }

    public boolean isEmpty() {
        return points.isEmpty() && !hasShapes();
    }

    /**
     * TextValue is tested before null because instanceof is false on null; a null value yields
     * EMPTY without touching the cache.
     */
    public static BridgeMapData fromInformation(InformationValue value) {
        if (value instanceof InformationValue.TextValue text) {
            return parseText(text.value());
        }
        if (value == null) {
            return EMPTY;
        }
        BridgeMapData cached = cached(value);
        if (cached != null) {
            return cached;
        }
        Builder builder = new Builder();
        if (value instanceof InformationValue.RealValue real && real.values().size() >= 3) {
            List<Double> values = real.values();
            // Like the text parser, a count that is a multiple of three yields every triple,
            // otherwise only the first one: six values give two points, seven give just the first.
            int length = values.size() % 3 == 0 ? values.size() : 3;
            for (int i = 0; i < length; i += 3) {
                // point returns null when BridgeMapPoint rejects the coordinates, and addPoint
                // drops null, so invalid triples vanish silently.
                builder.addPoint(point(values.get(i), values.get(i + 1), values.get(i + 2), ""));
            }
        } else if (value instanceof InformationValue.CoordinateValue coordinate) {
            builder.addPoint(point(coordinate.x(), coordinate.y(), coordinate.z(), ""));
        }
        // Results are cached even when empty, so repeated unusable values are not re-parsed.
        return remember(value, builder.build());
    }

    public static BridgeMapData parseText(String raw) {
        // Blank or oversized text is rejected before caching, and the length test uses the
        // unstripped text.
        if (raw == null || raw.isBlank() || raw.length() > maximumTextLength()) {
            return EMPTY;
        }
        BridgeMapData cached = cached(raw);
        if (cached != null) {
            return cached;
        }
        String trimmed = raw.strip();
        Builder builder = new Builder();
        // Only a leading bracket or brace selects JSON. If the nesting prescan fails, the builder
        // stays empty and that empty result is cached; a parser exception caches EMPTY itself.
        if (trimmed.startsWith("[") || trimmed.startsWith("{")) {
            if (safeJsonDepth(trimmed)) {
                try {
                    builder.read(JsonParser.parseString(trimmed), "", Style.INHERIT, 0);
                } catch (RuntimeException ignored) {
                    return remember(raw, EMPTY);
                }
            }
        } else {
            // Non-JSON text is read as one flat list of coordinate triples.
            for (NamedPoint point : sequence(trimmed, "")) {
                builder.addPoint(point);
            }
        }
        return remember(raw, builder.build());
    }

    private static BridgeMapData cached(Object key) {
        synchronized (CACHE) {
            return CACHE.get(key);
        }
    }

    /**
     * After the put, a map of 129 entries drops its head, the least recently used key; putting an
     * existing key counts as an access and only moves it.
     */
    private static BridgeMapData remember(Object key, BridgeMapData value) {
        synchronized (CACHE) {
            CACHE.put(key, value);
            if (CACHE.size() > CACHE_SIZE) {
                CACHE.remove(CACHE.keySet().iterator().next());
            }
        }
        return value;
    }

    /**
     * Counts bracket nesting outside quoted strings before handing text to Gson, accepting both
     * double and single quotes and honoring backslash escapes inside them. It fails when depth
     * exceeds MAX_DEPTH, a closer appears with no opener, or the text ends inside a quote or with
     * open brackets; "[[1,2,3]]" peaks at depth 2 and passes, while "]" fails at once.
     */
    private static boolean safeJsonDepth(String text) {
        int depth = 0;
        boolean quoted = false;
        boolean escaped = false;
        char quote = 0;
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            if (quoted) {
                if (escaped) {
                    escaped = false;
                } else if (character == '\\') {
                    escaped = true;
                } else if (character == quote) {
                    quoted = false;
                }
                continue;
            }
            if (character == '"' || character == '\'') {
                quoted = true;
                quote = character;
            } else if (character == '[' || character == '{') {
                if (++depth > MAX_DEPTH) {
                    return false;
                }
            } else if ((character == ']' || character == '}') && --depth < 0) {
                return false;
            }
        }
        return depth == 0 && !quoted;
    }

    /**
     * Null becomes empty; control characters become spaces and the result is cut to 128
     * characters.
     */
    private static String safeName(String name) {
        String safe = name == null ? "" : name.strip().replaceAll("[\\p{Cntrl}]", " ");
        return safe.length() > 128 ? safe.substring(0, 128) : safe;
    }

    /**
     * Returns the first present, non-JSON-null member in the order the names are given, so earlier
     * aliases take priority.
     */
    private static JsonElement member(JsonObject object, String... names) {
        for (String name : names) {
            JsonElement value = object.get(name);
            if (value != null && !value.isJsonNull()) {
                return value;
            }
        }
        return null;
    }

    /**
     * Objects, arrays and missing values all read as an empty string.
     */
    private static String string(JsonElement value) {
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    /**
     * The object's own name keys are tried first, then a nested "properties" object; a blank
     * result returns the fallback unchanged, which the NamedPoint and Shape constructors sanitize
     * later.
     */
    private static String name(JsonObject object, String fallback) {
        String name = string(member(object, "name", "label", "title", "名称", "名字", "标签"));
        if (name.isBlank() && object.get("properties") instanceof JsonObject properties) {
            name = string(member(properties, "name", "label", "title", "名称"));
        }
        return name.isBlank() ? fallback : safeName(name);
    }

    /**
     * Each of the two colors falls back to the inherited one independently, -1 meaning not set.
     */
    private static Style style(JsonObject object, Style inherited) {
        int color = colorProperty(object, "color", "颜色");
        int textColor = colorProperty(object, "text_color", "textColor", "字色", "文字颜色");
        return new Style(color == -1 ? inherited.color() : color,
                textColor == -1 ? inherited.textColor() : textColor);
    }

    /**
     * Every direct key is tried before any key inside "properties", so a direct alias beats a
     * preferred name nested there.
     */
    private static int colorProperty(JsonObject object, String... names) {
        for (String name : names) {
            int color = color(object.get(name));
            if (color != -1) {
                return color;
            }
        }
        if (object.get("properties") instanceof JsonObject properties) {
            for (String name : names) {
                int color = color(properties.get(name));
                if (color != -1) {
                    return color;
                }
            }
        }
        return -1;
    }

    /**
     * Accepts [r,g,b] with each part 0..255, "#RGB", "#RRGGBB", "0x" followed by up to six hex
     * digits, or a decimal integer 0..0xFFFFFF; anything else is -1. [255,128,0] packs to
     * 0xFF8000.
     */
    private static int color(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return -1;
        }
        // Any array that is not exactly three in-range integers is rejected.
        if (value instanceof JsonArray components) {
            if (components.size() != 3) {
                return -1;
            }
            int red = colorInteger(components.get(0));
            int green = colorInteger(components.get(1));
            int blue = colorInteger(components.get(2));
            return red >= 0 && red <= 255 && green >= 0 && green <= 255 && blue >= 0 && blue <= 255
                    ? red << 16 | green << 8 | blue
                    : -1;
        }
        // Booleans are excluded here because getAsString would otherwise turn them into "true" or
        // "false" text.
        if (!value.isJsonPrimitive() || value.getAsJsonPrimitive().isBoolean()) {
            return -1;
        }
        String raw = value.getAsString().strip();
        try {
            if (raw.startsWith("#")) {
                if (raw.length() == 4) {
                    int parsed = hexColor(raw.substring(1));
                    if (parsed == -1) {
                        return -1;
                    }
                    // Each hex digit of "#RGB" is doubled by multiplying by 17: "#f80" gives
                    // 15*17=255, 8*17=136 and 0, so 0xFF8800.
                    int red = (parsed >> 8) & 0xF;
                    int green = (parsed >> 4) & 0xF;
                    int blue = parsed & 0xF;
                    return (red * 17 << 16) | (green * 17 << 8) | blue * 17;
                }
                // Six digits can never exceed 0xFFFFFF; lengths other than 4 or 7 are rejected.
                return raw.length() == 7 ? hexColor(raw.substring(1)) : -1;
            }
            if (raw.startsWith("0x") || raw.startsWith("0X")) {
                return hexColor(raw.substring(2));
            }
            // intValueExact accepts "1.0" as 1 but throws on "1.5" or values beyond int, and both
            // throw paths map to -1; out-of-range results also become -1.
            return rgbOrInherit(new BigDecimal(raw).intValueExact());
        } catch (NumberFormatException | ArithmeticException ignored) {
            return -1;
        }
    }

    /**
     * The digit loop rejects the sign characters that Integer.parseInt would otherwise accept, and
     * the length check keeps the parsed value within six hex digits.
     */
    private static int hexColor(String text) {
        if (text.isEmpty() || text.length() > 6) {
            return -1;
        }
        for (int i = 0; i < text.length(); i++) {
            if (Character.digit(text.charAt(i), 16) < 0) {
                return -1;
            }
        }
        return Integer.parseInt(text, 16);
    }

    /**
     * Failure returns -1, which the caller's 0..255 range test then rejects.
     */
    private static int colorInteger(JsonElement value) {
        if (value == null || !value.isJsonPrimitive() || value.getAsJsonPrimitive().isBoolean()) {
            return -1;
        }
        try {
            return new BigDecimal(value.getAsString()).intValueExact();
        } catch (NumberFormatException | ArithmeticException ignored) {
            return -1;
        }
    }

    /**
     * -1 is the shared "unset, inherit" marker; any value outside 24-bit RGB collapses to it.
     */
    private static int rgbOrInherit(int value) {
        return value >= 0 && value <= 0xFFFFFF ? value : -1;
    }

    /**
     * Adds full alpha to a set color, so 0x336699 becomes 0xFF336699; an unset color yields the
     * caller's fallback unchanged.
     */
    private static int opaqueOr(int color, int fallback) {
        return color == -1 ? fallback : 0xFF000000 | color;
    }

    /**
     * Keys that describe an object rather than hold child geometry; they are skipped whenever
     * entries are read as named children.
     */
    private static boolean metadata(String key) {
        return List.of("name", "label", "title", "type", "properties", "名称", "名字", "标签",
                "color", "text_color", "textColor", "颜色", "字色", "文字颜色").contains(key);
    }

    private static NamedPoint point(double x, double y, double z, String name) {
        return point(x, y, z, name, Style.INHERIT);
    }

    /**
     * Returns null instead of throwing when BridgeMapPoint rejects the coordinates, and every
     * caller discards null.
     */
    private static NamedPoint point(double x, double y, double z, String name, Style style) {
        try {
            return new NamedPoint(new BridgeMapPoint(x, y, z), name, style.color(),
                    style.textColor());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Numeric strings count as numbers too, while NaN and infinities are refused.
     */
    private static Double number(JsonElement value) {
        if (value == null || !value.isJsonPrimitive() || value.getAsJsonPrimitive().isBoolean()) {
            return null;
        }
        try {
            double number = Double.parseDouble(value.getAsString().strip());
            return Double.isFinite(number) ? number : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Reads at most one point: a three-element numeric array, an object with x, y and z, an object
     * whose position member holds a point, or a string holding exactly one triple. Arrays of any
     * other size return null so callers can treat them as lists.
     */
    private static NamedPoint readPoint(JsonElement value, String name, Style inherited,
                                        int depth) {
        if (value == null || depth >= MAX_DEPTH) {
            return null;
        }
        if (value instanceof JsonArray coordinates && coordinates.size() == 3) {
            Double x = number(coordinates.get(0));
            Double y = number(coordinates.get(1));
            Double z = number(coordinates.get(2));
            return x == null || y == null || z == null ? null
                    : point(x, y, z, name, inherited);
        }
        if (value instanceof JsonObject object) {
            // Objects typed as shapes or collections are refused here so the Builder can route
            // them to its shape handling instead.
            String type = string(member(object, "type", "类型")).toLowerCase(Locale.ROOT);
            if (List.of("line", "linestring", "polyline", "multiline", "multilinestring",
                            "polygon", "multipolygon", "area", "线", "折线", "面", "多边形",
                            "feature", "featurecollection", "geometrycollection")
                    .contains(type)) {
                return null;
            }
            // Name and style are resolved before descending into a position member, so the nested
            // point carries the outer object's name and colors.
            String resolvedName = name(object, name);
            Style style = style(object, inherited);
            Double x = number(member(object, "x", "X"));
            Double y = number(member(object, "y", "Y"));
            Double z = number(member(object, "z", "Z"));
            if (x != null && y != null && z != null) {
                return point(x, y, z, resolvedName, style);
            }
            JsonElement position = member(object, "position", "pos", "coordinates", "coordinate",
                    "point", "坐标", "位置");
            return position == null ? null : readPoint(position, resolvedName, style, depth + 1);
        }
        // A string with two or more triples, such as "1 2 3 4 5 6", is not one point and returns
        // null.
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            List<NamedPoint> points = sequence(value.getAsString(), name, inherited);
            return points.size() == 1 ? points.getFirst() : null;
        }
        return null;
    }

    private static List<NamedPoint> sequence(String raw, String name) {
        return sequence(raw, name, Style.INHERIT);
    }

    /**
     * Strips leading and trailing separators (ASCII and full-width commas and semicolons, plus
     * whitespace), splits on commas and semicolons keeping empty sections, then splits each
     * section on whitespace. "1,2,3;4 5 6" yields six components and two points.
     */
    private static List<NamedPoint> sequence(String raw, String name, Style style) {
        if (raw == null || raw.length() > maximumTextLength() || raw.isBlank()) {
            return List.of();
        }
        String clean = raw.replaceAll("^[,，;；\\s]+|[,，;；\\s]+$", "");
        List<String> components = new ArrayList<>();
        for (String section : clean.split("[,，;；]", -1)) {
            if (section.isBlank()) {
                // A blank section keeps its slot as an empty component, so "1,,3,4" does not shift
                // numbers into the wrong axis; the empty string then fails parsing and only that
                // triple is skipped.
                components.add("");
            } else {
                components.addAll(List.of(section.strip().split("\\s+")));
            }
        }
        if (components.size() < 3) {
            return List.of();
        }
        // Same rule as RealValue: four components such as "1 2 3 4" yield only the first triple.
        int length = components.size() % 3 == 0 ? components.size() : 3;
        List<NamedPoint> points = new ArrayList<>();
        for (int i = 0; i < length && points.size() < MAX_POINTS; i += 3) {
            try {
                NamedPoint point = point(
                        Double.parseDouble(components.get(i)),
                        Double.parseDouble(components.get(i + 1)),
                        Double.parseDouble(components.get(i + 2)), name, style);
                if (point != null) {
                    points.add(point);
                }
            } catch (NumberFormatException ignored) {
                // Skip malformed coordinate text instead of discarding the
                // valid points before and after it.
            }
        }
        return points;
    }

    /**
     * A name plus point and colors; the constructor rejects a null point, sanitizes the name and
     * turns any color outside 0..0xFFFFFF into -1.
     */
    public record NamedPoint(BridgeMapPoint point, String name, int color, int textColor) {
        public NamedPoint {
            Objects.requireNonNull(point, "Map point");
            name = safeName(name);
            color = rgbOrInherit(color);
            textColor = rgbOrInherit(textColor);
        }

        /**
         * Convenience form with both colors unset.
         */
        public NamedPoint(BridgeMapPoint point, String name) {
            this(point, name, -1, -1);
        }

        public int colorOr(int fallback) {
            return opaqueOr(color, fallback);
        }

        public int textColorOr(int fallback) {
            return opaqueOr(textColor, fallback);
        }
    }

    /**
     * The constructor pushes the shape's colors into vertices that have none: with shape color
     * 0xFF0000, a vertex with -1 becomes 0xFF0000 and one with 0x00FF00 keeps it. The resulting
     * vertex list is immutable.
     */
    public record Shape(List<NamedPoint> points, String name, int color, int textColor) {
        public Shape {
            name = safeName(name);
            color = rgbOrInherit(color);
            textColor = rgbOrInherit(textColor);
            int resolvedColor = color;
            int resolvedTextColor = textColor;
            points = points.stream()
                    .map(point -> new NamedPoint(point.point(), point.name(),
                            point.color() == -1 ? resolvedColor : point.color(),
                            point.textColor() == -1 ? resolvedTextColor : point.textColor()))
                    .toList();
        }

        public Shape(List<NamedPoint> points, String name) {
            this(points, name, -1, -1);
        }

        public int colorOr(int fallback) {
            return opaqueOr(color, fallback);
        }

        public int textColorOr(int fallback) {
            return opaqueOr(textColor, fallback);
        }
    }

    /**
     * Single-use accumulator for one parse. pointCount counts standalone points plus the vertices
     * of accepted shapes, and nodes counts visits, both toward the shared limits.
     */
    private static final class Builder {
        private final List<NamedPoint> points = new ArrayList<>();
        private final List<Shape> lines = new ArrayList<>();
        private final List<Shape> areas = new ArrayList<>();
        private int pointCount;
        private int nodes;

        /**
         * Thanks to short-circuiting, nodes grows only while depth is below MAX_DEPTH; after 4096
         * counted visits every call returns false.
         */
        private boolean visit(int depth) {
            return depth < MAX_DEPTH && ++nodes <= MAX_NODES;
        }

        private void addPoint(NamedPoint point) {
            if (point != null && pointCount < MAX_POINTS) {
                points.add(point);
                pointCount++;
            }
        }

        private BridgeMapData build() {
            return new BridgeMapData(points, lines, areas);
        }

        /**
         * Tries the value as a single point first, then as a flat or nested array, a string of
         * triples, or an object dispatched on its lowercase "type".
         */
        private void read(JsonElement value, String name, Style inherited, int depth) {
            if (value == null || value.isJsonNull() || !visit(depth) || pointCount >= MAX_POINTS) {
                return;
            }
            NamedPoint point = BridgeMapData.readPoint(value, name, inherited, depth);
            if (point != null) {
                addPoint(point);
                // An object that is itself a point but also carries shape or collection keys keeps
                // going, so both the point and its children are added.
                if (!(value instanceof JsonObject object) || member(object, "points", "lines",
                        "areas", "polygons", "line", "area", "polygon", "点", "线", "面") == null) {
                    return;
                }
            }
            if (value instanceof JsonArray array) {
                // Unlike text, a flat array whose length is not a multiple of three yields
                // nothing: [1,2,3,4,5,6] gives two points, [1,2,3,4] none.
                if (flat(array)) {
                    for (NamedPoint parsed : triples(array, name, inherited)) {
                        addPoint(parsed);
                    }
                } else {
                    for (JsonElement child : array) {
                        read(child, name, inherited, depth + 1);
                    }
                }
                return;
            }
            if (value.isJsonPrimitive()) {
                for (NamedPoint parsed : sequence(string(value), name, inherited)) {
                    addPoint(parsed);
                }
                return;
            }
            if (!(value instanceof JsonObject object)) {
                return;
            }
            String objectName = name(object, name);
            Style style = style(object, inherited);
            String type = string(member(object, "type", "类型")).toLowerCase(Locale.ROOT);
            // Looked up once for the typed cases and for the untyped fallback below.
            JsonElement coordinates = member(object, "coordinates", "points", "vertices", "path",
                    "坐标", "顶点");
            switch (type) {
                case "feature" -> read(object.get("geometry"), objectName, style, depth + 1);
                case "featurecollection" -> read(object.get("features"), objectName, style, depth + 1);
                case "geometrycollection" -> read(object.get("geometries"), objectName, style, depth + 1);
                // Reached only when readPoint did not already yield a point, such as a
                // multipoint's list of positions.
                case "point", "multipoint", "点" -> read(coordinates, objectName, style, depth + 1);
                case "line", "linestring", "polyline", "线", "折线" ->
                        shape(coordinates, objectName, false, style, depth + 1);
                case "multiline", "multilinestring" -> shapes(coordinates, objectName, false, style,
                        depth + 1);
                // polygon decides whether the coordinates are a list of rings or a single ring.
                case "polygon" -> polygon(coordinates, objectName, style, depth + 1);
                // Each element is handled as its own polygon; non-array coordinates are ignored.
                case "multipolygon" -> {
                    if (coordinates instanceof JsonArray polygons) {
                        for (JsonElement polygon : polygons) {
                            polygon(polygon, objectName, style, depth + 1);
                        }
                    }
                }
                case "area", "面", "多边形" -> shape(coordinates, objectName, true, style, depth + 1);
                // Untyped or unknown-typed objects are scanned for collection keys, matched
                // case-insensitively.
                default -> {
                    boolean shape = false;
                    for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                        switch (entry.getKey().toLowerCase(Locale.ROOT)) {
                            case "points", "positions", "点", "点集" -> {
                                read(entry.getValue(), objectName, style, depth + 1);
                                shape = true;
                            }
                            // A "point" key is read only when the object did not already yield a
                            // point, because readPoint also uses "point" as a position member and
                            // reading it again would add it twice.
                            case "point" -> {
                                if (point == null) {
                                    read(entry.getValue(), objectName, style, depth + 1);
                                }
                                shape = true;
                            }
                            case "lines", "polylines", "线", "线集" -> {
                                shapes(entry.getValue(), objectName, false, style, depth + 1);
                                shape = true;
                            }
                            case "line", "polyline", "折线" -> {
                                shape(entry.getValue(), objectName, false, style, depth + 1);
                                shape = true;
                            }
                            case "areas", "polygons", "面", "面集" -> {
                                shapes(entry.getValue(), objectName, true, style, depth + 1);
                                shape = true;
                            }
                            case "area", "polygon", "多边形" -> {
                                shape(entry.getValue(), objectName, true, style, depth + 1);
                                shape = true;
                            }
                            case "features", "geometries" -> {
                                read(entry.getValue(), objectName, style, depth + 1);
                                shape = true;
                            }
                            default -> {
                            }
                        }
                    }
                    // With no collection keys, the coordinates member is read; failing that, each
                    // non-metadata entry is read with its key as the name.
                    // {"Home":[1,2,3],"color":"#fff"} gives one point named Home colored 0xFFFFFF.
                    if (!shape) {
                        if (coordinates != null) {
                            read(coordinates, objectName, style, depth + 1);
                        } else {
                            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                                if (!metadata(entry.getKey())) {
                                    read(entry.getValue(), entry.getKey(), style, depth + 1);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * For a list of rings whose first element is not itself a point, only that first, outer
         * ring is used and later rings are ignored; [[[0,0,0],[1,0,0],[1,1,0]]] uses the inner
         * list, while [[0,0,0],[1,0,0],[1,1,0]] is taken as the ring directly.
         */
        private void polygon(JsonElement coordinates, String name, Style style, int depth) {
            if (coordinates instanceof JsonArray rings && !rings.isEmpty()
                    && rings.get(0) instanceof JsonArray outer
                    && BridgeMapData.readPoint(outer, name, style, depth) == null) {
                shape(outer, name, true, style, depth + 1);
            } else {
                shape(coordinates, name, true, style, depth);
            }
        }

        /**
         * An array that is flat, or whose first element parses as a point, is one shape; otherwise
         * each element is a shape. An object with no vertex member becomes one shape per
         * non-metadata entry, named by its key.
         */
        private void shapes(JsonElement value, String name, boolean area, Style inherited,
                            int depth) {
            if (value == null || !visit(depth)) {
                return;
            }
            Style style = value instanceof JsonObject object ? BridgeMapData.style(object,
                    inherited) : inherited;
            if (value instanceof JsonArray array) {
                boolean singleShape = flat(array) || !array.isEmpty()
                        && BridgeMapData.readPoint(array.get(0), "", style, depth + 1) != null;
                if (singleShape) {
                    shape(array, name, area, style, depth + 1);
                } else {
                    for (JsonElement child : array) {
                        shape(child, name, area, style, depth + 1);
                    }
                }
            } else if (value instanceof JsonObject object
                    && member(object, "points", "coordinates", "vertices", "path", "positions",
                    "坐标", "顶点") == null) {
                for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                    if (!metadata(entry.getKey())) {
                        shape(entry.getValue(), entry.getKey(), area, style, depth + 1);
                    }
                }
            } else {
                shape(value, name, area, style, depth + 1);
            }
        }

        /**
         * Builds one line or area from whatever vertices yields, giving up once the combined shape
         * cap is reached.
         */
        private void shape(JsonElement value, String inheritedName, boolean area, Style inherited,
                           int depth) {
            if (value == null || !visit(depth) || lines.size() + areas.size() >= MAX_SHAPES) {
                return;
            }
            String name = value instanceof JsonObject object ? name(object, inheritedName)
                    : inheritedName;
            Style style = value instanceof JsonObject object ? style(object, inherited) : inherited;
            List<NamedPoint> vertices = new ArrayList<>();
            vertices(value, vertices, style, depth + 1);
            // A closed ring repeats its first point at the end; dropping it means four listed
            // positions with first equal to last count as three vertices and still form an area.
            if (area && vertices.size() > 1
                    && vertices.getFirst().point().equals(vertices.getLast().point())) {
                vertices.removeLast();
            }
            // A line needs two vertices and an area three; shorter shapes are dropped and add
            // nothing to pointCount.
            int minimum = area ? 3 : 2;
            if (vertices.size() < minimum) {
                return;
            }
            (area ? areas : lines).add(new Shape(vertices, name, style.color(),
                    style.textColor()));
            // Accepted vertices draw on the same budget as standalone points, leaving less room
            // for later geometry.
            pointCount += vertices.size();
        }

        /**
         * Appends vertices to result while result.size() plus pointCount stays under MAX_POINTS,
         * trying in turn a single point, a flat array of triples, nested arrays, an object's
         * vertex member, named entries, and a string of triples.
         */
        private void vertices(JsonElement value, List<NamedPoint> result, Style inherited,
                              int depth) {
            if (value == null || !visit(depth) || result.size() + pointCount >= MAX_POINTS) {
                return;
            }
            Style style = value instanceof JsonObject object ? BridgeMapData.style(object,
                    inherited) : inherited;
            // Vertices get no inherited name; only a vertex object's own name fields can name it.
            NamedPoint point = BridgeMapData.readPoint(value, "", style, depth);
            if (point != null) {
                result.add(point);
                return;
            }
            if (value instanceof JsonArray array) {
                if (flat(array)) {
                    for (NamedPoint parsed : triples(array, "", style)) {
                        if (result.size() + pointCount >= MAX_POINTS) {
                            return;
                        }
                        result.add(parsed);
                    }
                    return;
                }
                for (JsonElement child : array) {
                    vertices(child, result, style, depth + 1);
                }
                return;
            }
            if (value instanceof JsonObject object) {
                JsonElement nested = member(object, "points", "coordinates", "vertices", "path",
                        "positions", "坐标", "顶点");
                if (nested != null) {
                    vertices(nested, result, style, depth + 1);
                    return;
                }
                // Each non-metadata entry that reads as a point becomes a vertex named by its key,
                // in the object's entry order, e.g. {"A":[0,0,0],"B":[1,0,0]}.
                for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                    if (metadata(entry.getKey())) {
                        continue;
                    }
                    NamedPoint parsed = BridgeMapData.readPoint(entry.getValue(), entry.getKey(),
                            style, depth + 1);
                    if (parsed != null && result.size() + pointCount < MAX_POINTS) {
                        result.add(parsed);
                    }
                }
                return;
            }
            if (value.isJsonPrimitive()) {
                for (NamedPoint parsed : sequence(string(value), "", style)) {
                    if (result.size() + pointCount >= MAX_POINTS) {
                        return;
                    }
                    result.add(parsed);
                }
            }
        }

        /**
         * True when no element is an array or object, so an empty array counts as flat.
         */
        private static boolean flat(JsonArray array) {
            for (JsonElement value : array) {
                if (value.isJsonArray() || value.isJsonObject()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Needs a length that is a multiple of three; a triple with a non-numeric part is skipped
         * rather than voiding the rest, so [1,2,3,"a",5,6] gives one point.
         */
        private static List<NamedPoint> triples(JsonArray array, String name, Style style) {
            if (array.size() < 3 || array.size() % 3 != 0) {
                return List.of();
            }
            List<NamedPoint> result = new ArrayList<>();
            for (int i = 0; i < array.size() && result.size() < MAX_POINTS; i += 3) {
                Double x = BridgeMapData.number(array.get(i));
                Double y = BridgeMapData.number(array.get(i + 1));
                Double z = BridgeMapData.number(array.get(i + 2));
                if (x == null || y == null || z == null) {
                    continue;
                }
                NamedPoint point = BridgeMapData.point(x, y, z, name, style);
                if (point != null) {
                    result.add(point);
                }
            }
            return result;
        }
    }

    /**
     * -1 in either field means unset, so that color is taken from the enclosing object; INHERIT is
     * the starting style with both unset.
     */
    private record Style(int color, int textColor) {
        private static final Style INHERIT = new Style(-1, -1);
    }

}
