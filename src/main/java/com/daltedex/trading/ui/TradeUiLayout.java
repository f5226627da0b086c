/*
 * Reads the trading GUI layout JSON from the class path once, when the class loads, and serves
 * integers from it. box, coord and number find values through a path of nested object keys, and
 * Box adds simple rectangle geometry. A missing resource fails class loading with an exception
 * that names the path.
 */
package com.daltedex.trading.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Client screens and layout-dependent containers share one layout contract so
 * retuned x/y/width/height values cannot drift between rendering and hit-tests.
 */
public final class TradeUiLayout {
    private static final String FILE = "/assets/create_afn/gui/trading/layout.json";
    private static final JsonObject LAYOUT = read();

    private TradeUiLayout() {}

    /**
     * Expects an array of four integers: x, y, width, height.
     */
    public static Box box(String... path) {
        var values = array(path);
        return new Box(values.get(0).getAsInt(), values.get(1).getAsInt(), values.get(2).getAsInt(), values.get(3).getAsInt());
    }

    /**
     * The menu uses index 0 for x and 1 for y.
     */
    public static int coord(int index, String... path) {
        return array(path).get(index).getAsInt();
    }

    public static int number(String section, String key) {
        return LAYOUT.getAsJsonObject(section).get(key).getAsInt();
    }

    /**
     * Every key but the last names a nested object, and the last names the array; ("counter",
     * "money") reads LAYOUT.counter.money.
     */
    private static JsonArray array(String[] path) {
        JsonObject section = LAYOUT;
        for (int i = 0; i < path.length - 1; i++) section = section.getAsJsonObject(path[i]);
        return section.getAsJsonArray(path[path.length - 1]);
    }

    private static JsonObject read() {
        try (InputStream input = Objects.requireNonNull(TradeUiLayout.class.getResourceAsStream(FILE), FILE);
             InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public record Box(int x, int y, int width, int height) {
        public int right() { return x + width; }
        public int bottom() { return y + height; }
        /**
         * Half-open: for Box(10, 10, 18, 18), 27.9 lies inside and 28 does not.
         */
        public boolean contains(double px, double py) { return px >= x && py >= y && px < right() && py < bottom(); }
        public Box offset(int dx, int dy) { return new Box(x + dx, y + dy, width, height); }
        /**
         * Shrinks every side by i: Box(0, 0, 18, 18).inset(1) gives (1, 1, 16, 16).
         */
        public Box inset(int i) { return new Box(x + i, y + i, width - 2 * i, height - 2 * i); }
        /**
         * A strip of the given height ending one pixel above: y = 50 and size 10 give y = 39,
         * bottom 49.
         */
        public Box above(int size) { return new Box(x, y - size - 1, width, size); }
    }
}
