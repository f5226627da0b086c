/*
 * Builds and runs the horizontally scrolling row of speech-bubble groups under the document's data
 * label. The groups hold edit boxes, click buttons and up/down steppers, and which ones appear
 * depends on the ticket type. restore loads the editable state (value, remark, address and goods
 * rows) and must run before rebuild, because rebuild switches on the stored type. rebuild
 * recreates every group, registers the new edit boxes with the screen, and calls layout to give
 * each cell a content x. placeFields and draw then shift those positions by the scroll offset into
 * the viewport. In Future mode, each goods edit re-encodes the order into value through
 * updateOrder; click routes the mouse to a field, a stepper or a button, in that order.
 */
package com.daltedex.client.screen;

import com.daltedex.AFNItems;
import com.daltedex.item.TicketItem;
import com.daltedex.logistics.LogisticsItemResolver;
import com.daltedex.ticket.InvoiceSettings;
import com.daltedex.ticket.TicketCurrency;
import com.daltedex.ticket.TicketData;
import com.daltedex.ticket.TicketFutureOrder;
import com.daltedex.ticket.TicketType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Owns the document's scrollable data strip: a row of chat-bubble segments —
 * a remark, a denomination box for currency invoices plus a remark, or a row of
 * goods (item button, quantity box, remove button) for Future Merchant orders plus
 * a delivery-address box and a remark. It owns the inputs, cells, and rendering
 * inside its screen-space viewport.
 */
final class InvoiceDataStrip {
    /**
     * Spacing between a group label and its bubble, and between neighbouring groups.
     */
    private static final int GAP = 4;
    /**
     * Width shared by the stepper cell and the remove button.
     */
    private static final int STEP_WIDTH = 12;
    private static final int INK = 0xFF4F4031;
    /**
     * A placeholder row with count "1" and nothing picked, so selected() is false and updateOrder
     * leaves it out of the order.
     */
    private static final Goods EMPTY_GOODS = new Goods("", "1", null, "", null);

    private final InvoiceWorkbenchScreen screen;
    private final InvoiceWorkbenchArt.Box viewport;
    /**
     * Groups own the cells in layout order; fields, buttons and steppers point at the same Cell
     * objects, so layout positions reach all three lists.
     */
    private final List<Group> groups = new ArrayList<>();
    private final List<Field> fields = new ArrayList<>();
    private final List<Button> buttons = new ArrayList<>();
    private final List<Stepper> steppers = new ArrayList<>();
    private TicketType type;
    /**
     * value becomes null when updateOrder finds a count it cannot parse.
     */
    private String value = "", remark = "", address = "";
    private final List<Goods> goods = new ArrayList<>();
    /**
     * Pixels the content is shifted left, kept between 0 and contentEnd minus the viewport's right
     * edge.
     */
    private double scroll;
    private int contentEnd;
    private boolean shown, editable;

    InvoiceDataStrip(final InvoiceWorkbenchScreen screen, final InvoiceWorkbenchArt art) {
        this.screen = screen;
        final var data = art.fields.get("data").box();
        final int left = art.labels.get("data_label").box().x();
        // The viewport runs from the label's left to the data field's right and is 2 px taller on
        // each side; with label x 10 and a data box at y 50, right 200, height 12, it is Box(10,
        // 48, 190, 16).
        this.viewport = new InvoiceWorkbenchArt.Box(left, data.y() - 2, data.right() - left, data.height() + 4);
    }

    /** One row of the Future Merchant goods grid. */
    record Goods(String item, String count, TicketCurrency.Key currency, String name, String futureId) {
        /** Whether the row has picked something (a slot may sit in the ledger empty). */
        boolean selected() { return this.currency != null || this.futureId != null || !this.item.isEmpty(); }
    }

    /** Snapshot of every editable field. */
    record State(String value, String remark, String address, List<Goods> goods) {}

    State state() {
        // The goods list is copied so later row edits do not reach into a saved snapshot.
        return new State(this.value, this.remark, this.address, List.copyOf(this.goods));
    }

    void changeType(final TicketType next) {
        // Switching type discards the previous address and goods; currency starts at "1", and only
        // the remark is carried over.
        if (this.type == next) return;
        restore(next, InvoiceSettings.DEFAULT,
                new State(next == TicketType.CURRENCY ? "1" : "", this.remark, "", List.of()));
        rebuild();
        this.screen.edited();
    }

    /** Loads the strip from a snapshot, or from the saved settings when there is none. */
    void restore(final TicketType type,
                 final com.daltedex.ticket.InvoiceSettings settings,
                 State snapshot) {
        this.type = type;
        // With no snapshot, the state is decoded from the saved settings, and goods come only from
        // a Future order.
        if (snapshot == null) {
            final var order = type == TicketType.FUTURE
                    ? TicketFutureOrder.read(settings.value()).orElse(TicketFutureOrder.EMPTY)
                    : TicketFutureOrder.EMPTY;
            // Only Future Merchant orders decode goods from the saved value.
            final List<Goods> rows = order.items().stream().map(line -> new Goods(line.item(),
                    Integer.toString(line.count()), line.currency(), line.name(), line.futureId())).toList();
            snapshot = new State(settings.value(), settings.remark(), order.address(), rows);
        }
        this.value = snapshot.value();
        this.remark = snapshot.remark();
        this.address = snapshot.address();
        this.goods.clear();
        this.goods.addAll(snapshot.goods());
        // The goods grid always keeps at least one row, so a picker button is always present.
        if (this.goods.isEmpty()) this.goods.add(EMPTY_GOODS);
        this.scroll = 0;
    }

    /** The currently saved value/remark after editing this strip's current type. */
    String savedValue() { return this.type == TicketType.FREE ? this.remark : this.value; }
    /**
     * Free tickets save the remark as their value and have no separate note.
     */
    String savedNote() { return this.type == TicketType.FREE ? "" : this.remark; }
    boolean matches(final com.daltedex.ticket.InvoiceSettings settings) {
        // value is compared with Objects.equals because updateOrder can leave it null.
        return Objects.equals(savedValue(), settings.value()) && savedNote().equals(settings.note());
    }

    void available(final boolean shown, final boolean editable) {
        this.shown = shown;
        this.editable = editable;
        // Reapplies visibility and editability to the existing edit boxes straight away, without
        // rebuilding.
        placeFields();
    }

    void rebuild() {
        // The old edit boxes are removed from the screen before the lists are cleared, because
        // afterwards nothing would refer to them.
        this.screen.removeStripInputs(this.fields.stream().map(Field::input).toList());
        this.groups.clear();
        this.fields.clear();
        this.buttons.clear();
        this.steppers.clear();
        switch (this.type) {
            case CURRENCY -> {
                // The denomination field allows 4096 characters and a decimal point, and reserves
                // room for the "$" mark.
                number(group("denomination_label"), this.value, 4096, true, value -> this.value = value);
            }
            case FUTURE -> {
                for (int index = 0; index < this.goods.size(); index++) addGoods(index);
                // The "+" button is offered only below 32 rows and has an empty tooltip.
                if (this.goods.size() < 32) button(group(null), 17, Component.literal("+"), Component.empty(), ItemStack.EMPTY, () -> {
                    this.goods.add(EMPTY_GOODS);
                    rebuild();
                    // After rebuild, the last item-choice button belongs to the new row, so
                    // revealing its cell scrolls that row into view.
                    reveal(this.buttons.stream().filter(Button::itemChoice).toList().getLast().cell);
                }, false);
                // The address accepts any text up to 128 characters and re-encodes the order on
                // each change.
                field(group("address_label"), "address_label", this.address, 128, 0, value -> true, value -> {
                    this.address = value;
                    updateOrder();
                });
            }
            default -> {
            }
        }
        // Every ticket type ends with the remark group.
        addRemark();
        layout();
    }

    private Group group(final String labelKey) {
        final var group = new Group(labelKey == null ? Component.empty() : InvoiceWorkbenchScreen.message(labelKey));
        this.groups.add(group);
        return group;
    }

    private void addGoods(final int index) {
        final var group = group("goods_label");
        final var goods = this.goods.get(index);
        // Future rows show the ticket item, plain goods resolve their registry id, and currency
        // rows (empty item) show no icon.
        final var stack = goods.futureId() != null
                ? AFNItems.TICKET.get().getDefaultInstance()
                : goods.item().isEmpty() ? ItemStack.EMPTY : LogisticsItemResolver.resolve(goods.item());
        // The label prefers the stored ticket name, then the item's hover name, then a "select
        // goods" prompt, then the raw id.
        final var label = goods.currency() != null || goods.futureId() != null ? Component.literal(goods.name())
                : !stack.isEmpty() ? stack.getHoverName()
                : goods.item().isEmpty() ? InvoiceWorkbenchScreen.message("select_goods") : Component.literal(goods.item());
        // Width is the label width plus 6, or plus 24 to leave room for a 16 px icon, capped at
        // half the viewport; a 40 px label with an icon gives 64.
        final int width = Math.min(this.viewport.width() / 2,
                this.screen.stripFont().width(label) + (stack.isEmpty() ? 6 : 24));
        button(group, width, label, label, stack, () -> this.screen.openGoodsPicker(index), true);
        // Quantities are digits only, at most 7 characters.
        number(group, goods.count(), 7, false, value -> {
            final var row = this.goods.get(index);
            // The row is re-read at edit time so a pick made since the build is kept; only the
            // count changes.
            this.goods.set(index, new Goods(row.item(), value, row.currency(), row.name(), row.futureId()));
            updateOrder();
        });
        button(group, STEP_WIDTH, Component.literal("×"), InvoiceWorkbenchScreen.message("remove_goods"),
                ItemStack.EMPTY, () -> {
                    // The captured index stays valid because rebuild runs after every removal and
                    // re-creates the closures.
                    this.goods.remove(index);
                    if (this.goods.isEmpty()) this.goods.add(EMPTY_GOODS);
                    updateOrder();
                    this.screen.edited();
                    rebuild();
                }, false);
    }

    /** Set a goods slot from a picked item — registry id for plain goods, the
     *  ticket's type and name for currency or future tickets. */
    void select(final int goods, final ItemStack stack) {
        // Out-of-range slots and empty stacks are ignored.
        if (goods < 0 || goods >= this.goods.size() || stack.isEmpty()) return;
        final var row = this.goods.get(goods);
        final var ticket = TicketData.fromStack(stack).orElse(null);
        final Goods picked;
        // Currency tickets store their currency key, Future tickets their future id, and anything
        // else its registry id; the row's count is kept in all three cases.
        if (ticket != null && ticket.type() == TicketType.CURRENCY) {
            picked = new Goods("", row.count(), com.daltedex.ticket.TicketCurrency.Key.of(ticket), ticket.title(), null);
        } else if (ticket != null && ticket.type() == TicketType.FUTURE) {
            picked = new Goods("", row.count(), null, ticket.title(), TicketFutureOrder.futureId(ticket));
        } else picked = new Goods(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), row.count(), null, "", null);
        this.goods.set(goods, picked);
        updateOrder();
        this.screen.edited();
        rebuild();
    }

    /** Re-encode the order from the selected goods and the address; null when a count is invalid. */
    private void updateOrder() {
        try {
            // Only picked rows are encoded; an empty count makes parseInt throw
            // NumberFormatException, a subclass of IllegalArgumentException, which the catch
            // handles.
            final var rows = this.goods.stream().filter(Goods::selected).map(row -> new TicketFutureOrder.Line(row.item(),
                    Integer.parseInt(row.count()), row.currency(), row.name(), row.futureId())).toList();
            this.value = new TicketFutureOrder(rows, this.address).encode();
        } catch (IllegalArgumentException ignored) {
            // Null marks the order as unencodable, so matches fails against any saved value that
            // is not null.
            this.value = null;
        }
    }

    private void addRemark() {
        field(group("note_label"), "note_label", this.remark, 4096, 0, value -> true, value -> this.remark = value);
    }

    private void number(final Group group, final String value, final int length, final boolean money,
                        final Consumer<String> setter) {
        // Money accepts digits with at most one dot, such as "12.5", "." or ""; quantities accept
        // digits only.
        final var input = field(group, money ? "denomination_label" : "quantity_label", value, length,
                money ? this.screen.stripFont().width("$") + 3 : 0,
                text -> money ? text.matches("[0-9]*\\.?[0-9]*") : text.matches("[0-9]*"), setter);
        // The stepper takes its own cell right after the field in the same group, so its arrows
        // sit beside the text.
        this.steppers.add(new Stepper(group.add(STEP_WIDTH), input, money));
    }

    private int fieldWidth(final String value, final int suffix) {
        // Text width plus 8 padding plus the suffix, clamped between 22 plus the suffix and the
        // viewport width minus 30; 10 px of text with no suffix gives 22.
        return Math.clamp(this.screen.stripFont().width(value) + 8 + suffix, 22 + suffix, this.viewport.width() - 30);
    }

    private SelectableEditBox field(final Group group, final String labelKey, final String value, final int length,
                                    final int suffix, final Predicate<String> filter,
                                    final Consumer<String> setter) {
        final String current = value == null ? "" : value;
        final var cell = group.add(fieldWidth(current, suffix));
        // x is a placeholder here; placeFields sets the real x from the scrolled cell position.
        final var input = this.screen.input(new InvoiceWorkbenchArt.Box(0, this.viewport.y() + 2,
                cell.width - 4 - suffix, this.viewport.height() - 4),
                InvoiceWorkbenchScreen.message(labelKey), length);
        input.setFilter(filter);
        input.setValue(current);
        // The responder is attached after setValue, so loading the initial text does not count as
        // an edit.
        input.setResponder(text -> {
            setter.accept(text);
            // Growing or shrinking a field moves every cell after it, so relayout.
            final int width = fieldWidth(text, suffix);
            // Relayout happens only when the width actually changes, and the edit box is shrunk or
            // grown to match.
            if (cell.width != width) {
                cell.width = width;
                InvoiceWorkbenchScreen.resizeInput(input, width - 4 - suffix);
                layout();
            }
            this.screen.edited();
        });
        this.fields.add(new Field(cell, input));
        this.screen.addStripInput(input);
        return input;
    }

    private void button(final Group group, final int width, final Component label, final Component tip,
                        final ItemStack stack, final Runnable click, final boolean itemChoice) {
        this.buttons.add(new Button(group.add(width), label, tip, stack, click, itemChoice));
    }

    private void layout() {
        // Worked example: viewport x 10, a 30 px label and one 22 px cell give left 10, body 46,
        // cell x 49, end 74, and the next group starts at 78.
        int x = this.viewport.x();
        for (final var group : this.groups) {
            group.left = x;
            final boolean labeled = !group.label.getString().isEmpty();
            if (labeled) x += this.screen.stripFont().width(group.label) + 2;
            group.body = x + (labeled ? GAP : 0);
            x = group.body + 3;
            for (final var cell : group.cells) {
                cell.x = x;
                x += cell.width + 1;
            }
            group.end = x + 2;
            x = group.end + GAP;
        }
        // Subtracts the last trailing GAP so contentEnd equals the final group's end.
        this.contentEnd = x - GAP;
        // A focused field is kept in view, which may override the current scroll.
        for (final var field : this.fields) if (this.screen.getFocused() == field.input) {
            reveal(field.cell);
            return;
        }
        scrollTo(this.scroll);
    }

    private void reveal(final Cell cell) {
        // Scroll is clamped between the least shift that shows the cell's right edge and the most
        // that still shows its left edge; a cell at x 250, width 30, in a 10–200 viewport moves
        // scroll 0 to 80.
        scrollTo(Math.clamp(this.scroll, cell.x + cell.width - this.viewport.right(), cell.x - this.viewport.x()));
    }

    private void scrollTo(final double value) {
        // When the content is shorter than the viewport, the upper bound is 0, so no scrolling
        // happens.
        this.scroll = Math.clamp(value, 0.0, Math.max(0, this.contentEnd - this.viewport.right()));
        placeFields();
    }

    private int offsetX(final int x) { return x - (int) Math.round(this.scroll); }
    private InvoiceWorkbenchArt.Box bounds(final Cell cell) {
        return new InvoiceWorkbenchArt.Box(offsetX(cell.x), this.viewport.y() + 2, cell.width, this.viewport.height() - 4);
    }

    private void placeFields() {
        for (final var field : this.fields) {
            final var box = bounds(field.cell);
            // Edit boxes live in the screen's strip-offset space, which draw undoes with its
            // matching translate.
            field.input.setX(this.screen.stripLeft() + box.x() + 2);
            // A box is visible when it overlaps the viewport at all, but active only when it lies
            // fully inside; a partly hidden box also loses focus.
            field.input.visible = this.shown && box.right() > this.viewport.x() && box.x() < this.viewport.right();
            field.input.active = field.input.visible && box.x() >= this.viewport.x() && box.right() <= this.viewport.right();
            field.input.setEditable(this.editable);
            if (!field.input.active && this.screen.getFocused() == field.input) this.screen.unfocus();
        }
    }

    void draw(final GuiGraphics g, final double mouseX, final double mouseY, final float partialTick) {
        if (!this.shown) return;
        // Everything is clipped to the viewport, and the finally block releases the scissor even
        // if drawing throws.
        this.screen.clip(g, this.viewport);
        try {
            for (final var group : this.groups) {
                final int left = offsetX(group.left), body = offsetX(group.body), end = offsetX(group.end);
                if (end <= this.viewport.x() || left >= this.viewport.right()) continue;
                // Unlabelled groups have body equal to left, so they get no label and no bubble
                // tail.
                final boolean labeled = group.body > group.left;
                if (labeled) this.screen.text(g, group.label, new InvoiceWorkbenchArt.Box(left, this.viewport.y(),
                        body - left - GAP, this.viewport.height()), false, INK);
                bubble(g, body, end, labeled);
            }
            g.pose().pushPose();
            // Shifts rendering back by the strip offset, while the mouse is shifted forward, so
            // the edit boxes draw and hover at their viewport positions.
            g.pose().translate(-this.screen.stripLeft(), -this.screen.stripTop(), 0);
            for (final var field : this.fields) if (field.input.visible) {
                field.input.render(g, (int) mouseX + this.screen.stripLeft(), (int) mouseY + this.screen.stripTop(), partialTick);
            }
            g.pose().popPose();
            for (final var button : this.buttons) {
                final var box = bounds(button.cell);
                if (box.right() <= this.viewport.x() || box.x() >= this.viewport.right()) continue;
                // Hover highlight is shown only when the strip is editable and the cursor is
                // inside the visible viewport.
                if (this.editable && this.viewport.contains(mouseX, mouseY) && box.contains(mouseX, mouseY)) {
                    g.fill(box.x(), box.y() + 1, box.right(), box.bottom() - 1, 547320633);
                }
                // Text starts 20 px in when an icon takes the first 16 px.
                final int inset = button.stack.isEmpty() ? 2 : 20;
                if (!button.stack.isEmpty()) g.renderFakeItem(button.stack, box.x() + 2, box.y() + (box.height() - 16) / 2);
                this.screen.text(g, button.label, new InvoiceWorkbenchArt.Box(box.x() + inset, box.y(),
                        box.width() - inset - 1, box.height()), !button.itemChoice, INK);
            }
            for (final var stepper : this.steppers) {
                final var box = bounds(stepper.cell);
                // The "$" is drawn just left of the stepper, inside the space the money field
                // reserved as its suffix.
                if (stepper.money) {
                    final int width = this.screen.stripFont().width("$") + 2;
                    this.screen.text(g, Component.literal("$"), new InvoiceWorkbenchArt.Box(box.x() - width - 2,
                            box.y(), width, box.height()), false, INK);
                }
                // The up arrow sits in the top half and the down arrow in the bottom, matching the
                // halves that click tests.
                arrow(g, box.x() + 6, box.y() + 5, true);
                arrow(g, box.x() + 6, box.bottom() - 7, false);
            }
        } finally {
            g.disableScissor();
        }
    }

    /** Speech-bubble body, with an optional tail pointing back at the group label. */
    private void bubble(final GuiGraphics g, final int left, final int right, final boolean tail) {
        final int top = this.viewport.y() + 1, bottom = this.viewport.bottom() - 1, middle = (top + bottom) / 2;
        final int outline = 0xFF917854, fill = 0xFFF7E9C9;
        // Three overlapping fills give the outline rounded corners, and the two inner fills do the
        // same for the body.
        g.fill(left + 2, top, right - 2, bottom, outline);
        g.fill(left, top + 2, right, bottom - 2, outline);
        g.fill(left + 1, top + 1, right - 1, bottom - 1, outline);
        g.fill(left + 2, top + 1, right - 2, bottom - 1, fill);
        g.fill(left + 1, top + 2, right - 1, bottom - 2, fill);
        // A one-pixel highlight along the inner top edge.
        g.fill(left + 2, top + 1, right - 2, top + 2, 0xFFFFF5DB);
        if (!tail) return;
        // The tail is four one-pixel columns to the left of the body, widening toward it, with the
        // inner rows filled to join the bubble.
        for (int row = 0; row < 4; row++) {
            final int x = left - 3 + row;
            g.fill(x, middle - row, x + 1, middle + row + 1, outline);
            if (row > 0) g.fill(x, middle - row + 1, x + 1, middle + row, fill);
        }
    }

    private static void arrow(final GuiGraphics g, final int x, final int y, final boolean up) {
        for (int row = 0; row < 3; row++) {
            // Rows widen downward for an up arrow and narrow for a down arrow.
            final int spread = up ? row : 2 - row;
            g.fill(x - spread, y + row, x + spread + 1, y + row + 1, INK);
        }
    }

    boolean click(final double mouseX, final double mouseY, final int button) {
        // Clicks outside the viewport pass through; other mouse buttons inside it are consumed and
        // do nothing.
        if (!this.shown || !this.viewport.contains(mouseX, mouseY)) return false;
        if (button != 0) return true;
        double x = mouseX, y = mouseY;
        // A click in a bubble's padding is snapped onto its nearest cell, so hitting the edge of a
        // bubble still reaches the field or button beside it.
        for (final var group : this.groups) if (x >= offsetX(group.left) && x < offsetX(group.end)) {
            final var first = group.cells.getFirst();
            final var last = group.cells.getLast();
            x = Math.clamp(x, offsetX(first.x), offsetX(last.x) + last.width - 1);
            y = Math.clamp(y, this.viewport.y() + 2, this.viewport.bottom() - 3);
            break;
        }
        for (final var field : this.fields) {
            final var box = bounds(field.cell);
            if (!box.contains(x, y)) continue;
            final double local = x - box.x();
            // Revealing may change the scroll, so the click keeps its offset within the cell and
            // the caret lands at the same spot after scrolling.
            reveal(field.cell);
            x = bounds(field.cell).x() + local;
            final var input = field.input;
            this.screen.setFocused(input);
            // The x is clamped into the edit box, and its own y is used so the box accepts the
            // click.
            input.mouseClicked(Math.clamp(x + this.screen.stripLeft(), input.getX(), input.getRight() - 1), input.getY(), 0);
            return true;
        }
        // Clicking anything other than a field drops focus, even when the strip is read-only.
        this.screen.unfocus();
        if (!this.editable) return true;
        for (final var stepper : this.steppers) if (bounds(stepper.cell).contains(x, y)) {
            // The upper half of the stepper counts up and the lower half counts down.
            stepper.step(y < this.viewport.y() + this.viewport.height() / 2.0 ? 1 : -1);
            return true;
        }
        for (final var actionButton : this.buttons) if (bounds(actionButton.cell).contains(x, y)) {
            actionButton.click.run();
            return true;
        }
        return true;
    }

    boolean scroll(final double mouseX, final double mouseY, final double dx, final double dy) {
        if (!this.shown || !this.viewport.contains(mouseX, mouseY)) return false;
        // The larger of the two axes wins; vertical wheel input is inverted so scrolling down
        // moves right, 24 px per notch or 96 with Shift.
        final double amount = Math.abs(dx) > Math.abs(dy) ? dx : -dy;
        scrollTo(this.scroll + amount * (Screen.hasShiftDown() ? 96 : 24));
        return true;
    }

    /** Tooltip for the button under the cursor, or null. */
    Component tooltip(final double mouseX, final double mouseY) {
        if (!this.shown || !this.viewport.contains(mouseX, mouseY)) return null;
        // Buttons with an empty tooltip, such as "+", show nothing.
        for (final var button : this.buttons) if (bounds(button.cell).contains(mouseX, mouseY)
                && !button.tooltip.getString().isEmpty()) return button.tooltip;
        return null;
    }

    /** One laid-out grid cell: its strip-content x and width. */
    private static final class Cell {
        /**
         * Content x before scrolling; offsetX converts it to screen space.
         */
        int x;
        int width;

        Cell(final int width) {
            this.width = width;
        }
    }

    /** A labelled cell group and its speech-bubble mark. */
    private static final class Group {
        final Component label;
        final List<Cell> cells = new ArrayList<>();

        /**
         * Where the label starts, where the bubble starts, and where the bubble ends, all in
         * content x.
         */
        int left;
        int body;
        int end;

        Group(final Component label) {
            this.label = label;
        }

        Cell add(final int width) {
            final var cell = new Cell(width);
            this.cells.add(cell);
            return cell;
        }
    }

    private record Field(Cell cell, SelectableEditBox input) {}
    private record Button(Cell cell, Component label, Component tooltip, ItemStack stack,
                          Runnable click, boolean itemChoice) {}

    private record Stepper(Cell cell, SelectableEditBox input, boolean money) {
        void step(final int sign) {
            final String text = this.input.getValue();
            BigDecimal current;
            try {
                // Blank or unparsable text counts as zero.
                current = text.isBlank() ? BigDecimal.ZERO : new BigDecimal(text);
            } catch (final NumberFormatException ignored) {
                current = BigDecimal.ZERO;
            }
            // One step is 1, or 10 with Shift held.
            BigDecimal next = current.add(BigDecimal.valueOf(sign * (Screen.hasShiftDown() ? 10L : 1L)));
            // Quantities are clamped to 1–1,000,000, so "1" stepped down stays 1; money is
            // unclamped and relies on the next check.
            if (!this.money) next = next.max(BigDecimal.ONE).min(BigDecimal.valueOf(1_000_000));
            // Results at or below zero are dropped, so "0.5" stepped down leaves the text
            // unchanged.
            if (next.signum() <= 0) return;
            this.input.setValue(TicketCurrency.format(next));
        }
    }
}
