/*
 * Builds a scrollable, searchable grid of every registered item for choosing a pager avatar,
 * returned as an "item:<id>" key. A language-keyed static index of item entries is shared by all
 * pickers. `search` filters that index into the visible list, and the bounds, columns, rows and
 * scroll offset together decide which cells are drawn, which cell lies under the pointer, and
 * where the scrollbar thumb sits. Callers set the bounds first and then route the wheel, press,
 * drag and release events to the matching methods.
 */
package com.daltedex.client.screen;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class PagerAvatarPicker {
    private static final int CELL = 24;
    private static final int SCROLLBAR = 7;

    /**
     * The index is built once for each `Language` instance, because entry names are localized
     * hover names and must be rebuilt when the language changes.
     */
    private static Language indexedLanguage;
    private static List<Entry> indexedItems = List.of();
    private final List<Entry> all;
    private List<Entry> visible = List.of();
    private int x;
    private int y;
    private int width;
    private int height;
    private int scroll;
    private boolean dragging;

    PagerAvatarPicker() {
        all = indexItems();
        visible = all;
    }

    /**
     * Synchronized so that the static cache fields change together. An empty cached list is
     * treated as not yet built.
     */
    private static synchronized List<Entry> indexItems() {
        Language language = Language.getInstance();
        if (indexedLanguage == language && !indexedItems.isEmpty()) {
            return indexedItems;
        }
        List<Entry> entries = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            // Air, items without a registry key and items whose default stack is empty are left
            // out, so no grid cell shows an empty stack.
            if (item == null || item == Items.AIR) {
                continue;
            }
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            if (id == null) {
                continue;
            }
            ItemStack stack = item.getDefaultInstance();
            if (stack.isEmpty()) {
                continue;
            }
            String name;
            try {
                name = stack.getHoverName().getString();
            } catch (RuntimeException ignored) {
                // If the display name fails to resolve, the registry id is used as the name so the
                // item can still be found.
                name = id.toString();
            }
            String tags = "";
            try {
                StringBuilder tagNames = new StringBuilder();
                // Tag ids are joined with spaces into one string, so a "#" term can match any part
                // of any tag id.
                item.builtInRegistryHolder().tags().forEach(tag -> {
                    if (!tagNames.isEmpty()) {
                        tagNames.append(' ');
                    }
                    tagNames.append(tag.location());
                });
                tags = tagNames.toString();
            } catch (RuntimeException ignored) {
                // Tags are optional for search; keep the item without them.
            }
            // The name and id are searched as one normalized, lowercased string, so a term can
            // match either of them.
            String searchable = normalize(name + " " + id);
            entries.add(new Entry(stack, id.toString(), name, searchable, normalize(tags)));
        }
        // Sorting by name ignores case, and the id breaks ties between identical names so the
        // order is stable.
        entries.sort(Comparator.comparing(Entry::name, String.CASE_INSENSITIVE_ORDER).thenComparing(Entry::id));
        indexedLanguage = language;
        indexedItems = List.copyOf(entries);
        return indexedItems;
    }

    void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        // Sizes are at least 1 so that `columns` and `rows` never divide into nothing.
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        clampScroll();
    }

    void search(String query) {
        String value = query == null ? "" : query.strip();
        if (value.isEmpty()) {
            visible = List.copyOf(all);
        } else {
            // Every term must match. A term starting with "#" is checked against the tags and any
            // other term against the name and id. For example, "#logs oak" keeps items tagged with
            // something containing "logs" whose name or id contains "oak". A bare "#" matches
            // every entry.
            String[] terms = normalize(value).split("\\s+");
            visible = all.stream().filter(entry -> {
                for (String term : terms) {
                    boolean matched = term.startsWith("#")
                            ? entry.tags().contains(term.substring(1))
                            : entry.searchable().contains(term);
                    if (!matched) {
                        return false;
                    }
                }
                return true;
            }).toList();
        }
        // The scroll position resets because the old offset may lie past the end of the new
        // results.
        scroll = 0;
    }

    void render(GuiGraphics graphics, Font font, int mouseX, int mouseY, String selectedAvatar) {
        int columns = columns();
        int rows = rows();
        // Ceiling division; for example, 23 entries in 5 columns gives 5 rows. The value is at
        // least 1 even when nothing is visible.
        int totalRows = Math.max(1, (visible.size() + columns - 1) / columns);
        clampScroll();
        graphics.enableScissor(x, y, x + width, y + height);
        try {
            // One row past the viewport is drawn so that a partly visible bottom row shows, and
            // the scissor clips whatever spills out.
            for (int row = scroll; row < Math.min(totalRows, scroll + rows + 1); row++) {
                for (int col = 0; col < columns; col++) {
                    int index = row * columns + col;
                    if (index >= visible.size()) {
                        break;
                    }
                    int cellX = x + col * CELL;
                    int cellY = y + (row - scroll) * CELL;
                    Entry entry = visible.get(index);
                    boolean hover = mouseX >= cellX && mouseX < cellX + CELL
                            && mouseY >= cellY && mouseY < cellY + CELL;
                    // Selection is matched on the same "item:<id>" key that `avatarAt` returns.
                    boolean selected = ("item:" + entry.id()).equals(selectedAvatar);
                    if (selected || hover) {
                        graphics.fill(cellX, cellY, cellX + CELL, cellY + CELL,
                                selected ? 0x806A80C8 : 0x505C86A8);
                    }
                    // The 4-pixel inset centres the 16-pixel item in its 24-pixel cell.
                    graphics.renderFakeItem(entry.stack(), cellX + 4, cellY + 4);
                    if (selected) {
                        graphics.renderOutline(cellX, cellY, CELL, CELL, 0xFF9ACBFF);
                    }
                }
            }
        } finally {
            // Scissoring is switched off in `finally`, so a failure inside the loop cannot leave
            // later drawing clipped.
            graphics.disableScissor();
        }
        drawScrollbar(graphics, totalRows, rows);
        Entry hovered = entryAt(mouseX, mouseY);
        if (hovered != null) {
            graphics.renderComponentTooltip(font, List.of(
                    Component.literal(hovered.name()),
                    Component.literal(hovered.id())), mouseX, mouseY);
        }
        if (visible.isEmpty()) {
            graphics.drawCenteredString(font, Component.translatable("gui.create_afn.pager.avatar_no_results"),
                    x + width / 2, y + Math.max(2, height / 2 - 4), 0xFF999999);
        }
    }

    boolean startScroll(double mouseX, double mouseY) {
        if (mouseX < x || mouseX >= x + width || mouseY < y || mouseY >= y + height) {
            return false;
        }
        int total = Math.max(1, (visible.size() + columns() - 1) / columns());
        int rows = rows();
        // Grabbing only happens when the rows overflow the viewport and the press lands in the
        // rightmost 7-pixel scrollbar strip. The content jumps to the press point right away.
        if (total <= rows || mouseX < x + width - SCROLLBAR) {
            return false;
        }
        dragging = true;
        scrollTo(mouseY);
        return true;
    }

    String avatarAt(double mouseX, double mouseY) {
        // The scrollbar strip is excluded, so a press there never picks an item.
        if (mouseX < x || mouseX >= x + width - SCROLLBAR || mouseY < y || mouseY >= y + height) {
            return null;
        }
        int col = (int) ((mouseX - x) / CELL);
        int visibleRow = (int) ((mouseY - y) / CELL);
        int row = visibleRow + scroll;
        // Rows at or past `rows()` are rejected, so the partly drawn extra row cannot be picked.
        // For example, with height 100 there are 4 rows, and offsets 96 to 99 fall in rejected row
        // 4.
        if (col < 0 || col >= columns() || visibleRow >= rows()) {
            return null;
        }
        int index = row * columns() + col;
        return index >= 0 && index < visible.size() ? "item:" + visible.get(index).id() : null;
    }

    void stopScroll() {
        dragging = false;
    }

    boolean dragScroll(double mouseY) {
        if (!dragging) {
            return false;
        }
        scrollTo(mouseY);
        return true;
    }

    void scroll(double delta) {
        if (visible.isEmpty()) {
            return;
        }
        // Moves one row per wheel event whatever the delta's size. A positive delta scrolls toward
        // the top.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(delta)));
    }

    private void drawScrollbar(GuiGraphics graphics, int totalRows, int rows) {
        if (totalRows <= rows) {
            return;
        }
        int trackX = x + width - SCROLLBAR + 1;
        // The thumb height is proportional to the share of rows in view and is at least 12 pixels.
        // For example, height 96 with 4 of 16 rows gives a 24-pixel thumb, 72 pixels of travel,
        // and at the last offset of 12 the thumb sits at y+72.
        int thumb = Math.max(12, height * rows / totalRows);
        int travel = Math.max(1, height - thumb);
        int thumbY = y + (int) ((long) scroll * travel / Math.max(1, totalRows - rows));
        graphics.fill(trackX, y, x + width, y + height, 0xFF262626);
        graphics.fill(trackX, thumbY, x + width, thumbY + thumb, 0xFFAAAAAA);
    }

    private void scrollTo(double mouseY) {
        int total = Math.max(1, (visible.size() + columns() - 1) / columns());
        int rows = rows();
        int thumb = Math.max(12, height * rows / total);
        int travel = Math.max(1, height - thumb);
        // Inverts the scrollbar mapping with the pointer at the thumb's centre. For example, in
        // the layout above a pointer at y+48 gives (48-12)*12/72, which is row 6.
        scroll = Math.max(0, Math.min(total - rows, (int) Math.round((mouseY - y - thumb / 2.0) * (total - rows) / travel)));
    }

    private Entry entryAt(double mouseX, double mouseY) {
        String avatar = avatarAt(mouseX, mouseY);
        if (avatar == null) {
            return null;
        }
        int col = (int) ((mouseX - x) / CELL);
        int row = (int) ((mouseY - y) / CELL) + scroll;
        int index = row * columns() + col;
        return index >= 0 && index < visible.size() ? visible.get(index) : null;
    }

    private int columns() {
        // The scrollbar width is reserved first; for example, width 127 leaves 120, which gives 5
        // columns.
        return Math.max(1, (width - SCROLLBAR) / CELL);
    }

    private int rows() {
        return Math.max(1, height / CELL);
    }

    private int maxScroll() {
        return Math.max(0, (visible.size() + columns() - 1) / columns() - rows());
    }

    private void clampScroll() {
        scroll = Math.max(0, Math.min(maxScroll(), scroll));
    }

    private static String normalize(String value) {
        // NFKC folds compatibility forms such as full-width letters, and the root-locale
        // lowercasing keeps matching independent of the user's locale.
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT);
    }

    private record Entry(ItemStack stack, String id, String name, String searchable, String tags) {}
}
