/*
 * Reads a GUI layout JSON resource once, when the class initialises, and exposes its size, lookups
 * of boxes and numbers by key path, and an ordered list of inventory slot rectangles. A read error
 * raises IllegalStateException, which makes class initialisation fail.
 */
package com.daltedex.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class TicketStorageLayout {
    /**
     * DATA must come before the fields below, because static fields are initialised in textual
     * order and those fields read it.
     */
    private static final JsonObject DATA = load();
    /**
     * "size" holds width at index 0 and height at index 1.
     */
    public static final int WIDTH = DATA.getAsJsonArray("size").get(0).getAsInt();
    public static final int HEIGHT = DATA.getAsJsonArray("size").get(1).getAsInt();
    public static final List<InventorySlot> INVENTORY = inventory();
    private TicketStorageLayout() {}

    private static JsonObject load() {
        String path = "/assets/create_afn/gui/ticket_storage/layout.json";
        try (InputStreamReader reader = new InputStreamReader(TicketStorageLayout.class.getResourceAsStream(path), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException exception) { throw new IllegalStateException("Cannot load " + path, exception); }
    }
    /**
     * Every key except the last names a nested object, and the last names the member to read; for
     * example, box("a", "b") reads array b inside object a as x, y, width, height.
     */
    public static Box box(String... path) { return Box.read(parent(path).getAsJsonArray(path[path.length - 1])); }
    public static int number(String... path) { return parent(path).get(path[path.length - 1]).getAsInt(); }
    public static float decimal(String... path) { return parent(path).get(path[path.length - 1]).getAsFloat(); }
    private static JsonObject parent(String[] path) { JsonObject node = DATA; for (int i = 0; i < path.length - 1; i++) node = node.getAsJsonObject(path[i]); return node; }
    private static List<InventorySlot> inventory() {
        List<InventorySlot> positions = new ArrayList<>();
        for (JsonElement raw : DATA.getAsJsonArray("inventory")) {
            JsonObject slot = raw.getAsJsonObject();
            // Each entry's "menu" value must equal its position in the array, so entries must be
            // listed as 0, 1, 2 and so on, or loading fails.
            if (positions.size() != slot.get("menu").getAsInt()) throw new IllegalStateException("Invalid menu slot order");
            positions.add(new InventorySlot(slot.get("inventory").getAsInt(), Box.read(slot.getAsJsonArray("rect"))));
        }
        // Returned as an unmodifiable list.
        return List.copyOf(positions);
    }

    public record Box(int x, int y, int width, int height) {
        private static Box read(JsonArray values) { return new Box(values.get(0).getAsInt(), values.get(1).getAsInt(), values.get(2).getAsInt(), values.get(3).getAsInt()); }
        public boolean contains(double pointX, double pointY) {
            // Left and top edges count as inside, right and bottom do not; Box(10, 20, 5, 5)
            // contains x 10 but not x 15.
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }
        public int right() { return x + width; }
        public int bottom() { return y + height; }
        /**
         * Returns a new box offset by dx and dy with the same size.
         */
        public Box move(int dx, int dy) { return new Box(x + dx, y + dy, width, height); }
    }
    public record InventorySlot(int index, Box bounds) {}
}
