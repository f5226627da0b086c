/*
 * Client screen for a trade counter. It parses the menu's snapshot tag into an immutable
 * CounterState. It draws the demand, quantity and price editor, the coverage bar, the action
 * buttons and a history list that shows three rows at a time, and sends edits and actions to the
 * server through TradeUiPackets. containerTick re-reads the state only when the snapshot object
 * changes, then syncs each input that still shows the old server value. A future-slots panel
 * replaces most of the layout, and a currency popup acts as a modal that captures clicks and
 * scrolls. A save keeps its OrderDraft in saving until menu.takeSaveResult reports a non-zero
 * result.
 */
package com.daltedex.trading.ui.client;

import com.daltedex.client.screen.SelectableEditBox;
import com.daltedex.item.TicketItem;
import com.daltedex.ticket.TicketCurrency;
import com.daltedex.ticket.TicketData;
import com.daltedex.trading.TradeGoods;
import com.daltedex.trading.counter.TradeCounterBlockEntity;
import com.daltedex.trading.ui.TradeCounterMenu;
import com.daltedex.trading.ui.TradeUiLayout;
import com.daltedex.trading.ui.TradeUiLayout.Box;
import com.daltedex.trading.ui.TradeUiPackets;
import com.simibubi.create.foundation.gui.AllIcons;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class CounterTradeScreen extends TradingScreen<TradeCounterMenu> {
    /**
     * Regions are in screen-local coordinates because renderBg and render translate by
     * leftPos/topPos first. Most come from the "counter" layout, and MONEY_LABEL sits 12 pixels
     * above MONEY.
     */
    private static final Box TITLE = new Box(10, 4, 238, 16),
            SAVE = area("confirm"), DEMAND = area("demandLabel"), CARGO = area("cargoLabel"),
            ITEM = area("item"), GOAL = area("qty"), PRICE = area("price"),
            MONEY = area("money"), COVERAGE = area("coverage"),
            INVENTORY = area("inventoryLabel"), RECORDS_LABEL = area("recordsLabel"),
            RECORDS = area("records"), CURRENCIES = new Box(53, 54, 214, 144),
            STATION = new Box(252, 4, 22, 16),
            FUTURE_PANEL = new Box(10, 26, 300, 116),
            MONEY_LABEL = new Box(10, MONEY.y() - 12, 77, 10);
    /**
     * Formats history timestamps as hours and minutes in the system default time zone.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm")
            .withZone(ZoneId.systemDefault());
    /**
     * Height of one history row, used both for drawing and for mapping a mouse y to a record index
     * in tooltip.
     */
    private static final int RECORD_ROW = 25;
    /**
     * Rows are 17 pixels tall, so this spacing leaves a 1-pixel gap between currency rows.
     */
    private static final int CURRENCY_ROW = 18;
    /**
     * Width kept at the right of each number field for the up/down arrows; the edit box itself is
     * narrowed by this much.
     */
    private static final int STEPPER_WIDTH = 12;
    /**
     * Each Control links a layout area, an icon sprite, a tooltip key and a server action. A null
     * icon routes drawing to drawAutomaticControl, and TOGGLE_OPEN is drawn by drawTradeButton.
     */
    private static final List<Control> ACTIONS = List.of(
            new Control("enabled", "counterPower", "enabled",
                    TradeCounterBlockEntity.Action.TOGGLE_OPEN),
            new Control("refresh", "refresh", "refresh",
                    TradeCounterBlockEntity.Action.REFRESH),
            new Control("automatic", null, "automatic",
                    TradeCounterBlockEntity.Action.TOGGLE_AUTOMATIC),
            new Control("excludeOwnTrains", null, "exclude_own_trains",
                    TradeCounterBlockEntity.Action.TOGGLE_EXCLUDE_OWN_TRAINS),
            new Control("refund", "refund", "refund",
                    TradeCounterBlockEntity.Action.REFUND_EXCESS),
            new Control("topUp", "topUp", "top_up",
                    TradeCounterBlockEntity.Action.TOP_UP),
            new Control("locked", "counterLock", "rear_lock",
                    TradeCounterBlockEntity.Action.TOGGLE_REAR_LOCK),
            new Control("clearHistory", "trash", "clear_history",
                    TradeCounterBlockEntity.Action.CLEAR_HISTORY));
    /**
     * viewed is the last snapshot read and is compared by reference in containerTick.
     */
    private CompoundTag viewed; private CounterState state;
    /**
     * The goods the player has picked locally; this can differ from state.goods until a save is
     * accepted.
     */
    private net.minecraft.world.item.ItemStack demand = net.minecraft.world.item.ItemStack.EMPTY;
    /**
     * saving holds the draft sent with the last save packet and stays non-null until a result
     * arrives, which disables further saves through canSave.
     */
    private SelectableEditBox quantity, price; private OrderDraft saving;
    /**
     * popup NONE means no modal is open; the two scroll values are the index of the first visible
     * history row and the first visible currency row.
     */
    private Popup popup = Popup.NONE; private int recordScroll, currencyScroll;
    private List<TicketData> currencies = List.of();

    public CounterTradeScreen(TradeCounterMenu menu, Inventory inventory,
                              Component title) {
        // The state is read before demand is copied from it, so the editor starts on the server's
        // goods.
        super(menu, inventory, title, "counter"); readState(); demand = state.goods.copy();
    }

    @Override protected void init() {
        super.init();
        topPos = Math.max(0, topPos);
        // When init runs again, for example on resize, the typed text is carried over from the old
        // fields; on the first call the server's goal and price are used.
        String goal = quantity == null ? Integer.toString(state.goal) : quantity.getValue();
        String price = this.price == null ? TicketCurrency.format(state.price) : this.price.getValue();
        // The quantity field is limited to 10 characters and the price field to 128, which matches
        // the length check in stepNumber.
        quantity = field(numberText(GOAL), tr("quantity"), goal, 10, CounterTradeScreen::digits);
        this.price = field(numberText(PRICE), tr("price"), price, 128, CounterTradeScreen::decimal);
        focus(null);
    }

    @Override protected void containerTick() {
        // Only a new snapshot object triggers a re-read; with the same reference this returns at
        // once, so the save result is also only taken after an update.
        if (viewed == menu.snapshot()) return;
        CounterState previous = state; readState();
        // A positive result means the pending draft was accepted, any non-zero result ends the
        // pending save, and zero leaves it waiting.
        int result = menu.takeSaveResult();
        OrderDraft accepted = result > 0 ? saving : null;
        if (result != 0) saving = null;
        // Inputs still showing the last known values follow the server; edited ones are kept.
        OrderDraft draft = accepted != null ? accepted
                : new OrderDraft(previous.goods, Integer.toString(previous.goal),
                TicketCurrency.format(previous.price));
        // The baseline is the accepted draft or the previous server values. Example: the player
        // saves quantity "5" and the server stores 3; the field still equals the draft's "5" but
        // differs from "3", so it is replaced. A field edited to "7" meanwhile is left alone.
        if (ItemStack.matches(demand, draft.goods())) demand = state.goods.copy();
        if (quantity != null && quantity.getValue().equals(draft.quantity())
                && !quantity.getValue().equals(Integer.toString(state.goal)))
            quantity.setValue(Integer.toString(state.goal));
        if (price != null && price.getValue().equals(draft.price())
                && !price.getValue().equals(TicketCurrency.format(state.price)))
            price.setValue(TicketCurrency.format(state.price));
    }

    /**
     * Keys missing from the tag fall back to the CompoundTag getter defaults (0, empty string,
     * false, empty item). The station counts as bound only when a long "Station" entry exists.
     */
    private void readState() {
        viewed = menu.snapshot();
        RegistryAccess wrapper = menu.player().registryAccess();
        List<Record> records = new ArrayList<>();
        for (Tag raw : viewed.getList("Records", Tag.TAG_COMPOUND)) {
            CompoundTag tag = (CompoundTag) raw;
            // Each history entry keeps the amount as the server's string and formats it only when
            // drawn.
            records.add(new Record(tag.getLong("At"), tag.getString("Trader"),
                    ItemStack.parseOptional(wrapper, tag.getCompound("Goods")), tag.getInt("Count"),
                    tag.getString("Amount"), tag.getString("CurrencyName")));
        }
        state = new CounterState(
                ItemStack.parseOptional(wrapper, viewed.getCompound("Goods")),
                viewed.getInt("Goal"), viewed.getInt("Received"),
                savedAmount(viewed.getString("Price")), savedAmount(viewed.getString("Balance")),
                viewed.getString("CurrencyName"), viewed.getInt("CashCount"),
                viewed.getBoolean("Enabled"), viewed.getBoolean("TradeReady"),
                viewed.getBoolean("Automatic"), viewed.getBoolean("ExcludeOwnTrains"),
                viewed.getBoolean("RearLocked"), viewed.contains("Station", Tag.TAG_LONG),
                viewed.getString("StationName"), List.copyOf(records));
        // Clamping keeps the scroll from pointing past the end after the history shrinks or is
        // cleared.
        recordScroll = Math.min(recordScroll, maxRecordScroll());
    }

    /**
     * Text that amount cannot parse gives null, which is treated as zero here so stepping and
     * state parsing always have a number.
     */
    private static BigDecimal savedAmount(String value) {
        BigDecimal amount = amount(value);
        return amount == null ? BigDecimal.ZERO : amount;
    }

    @Override protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        // The pose is pushed and translated so every Box can be used in local coordinates; both
        // return paths below must pop it.
        background(g, "counter"); g.pose().pushPose();
        g.pose().translate(leftPos, topPos, 0);
        if (menu.futurePanel()) {
            frame(g, "dialog", FUTURE_PANEL);
        }
        for (Slot slot : menu.slots) {
            // Only active slots get a background, drawn one pixel outward at 18×18 around the
            // 16×16 item.
            if (slot.isActive()) sprite(g, "slot", new Box(slot.x - 1, slot.y - 1, 18, 18));
        }
        int x = mx - leftPos, y = my - topPos;
        label(g, title, TITLE, -13290187, true);
        // canSave is checked twice so a save that is not allowed never shows the hover frame.
        frame(g, SAVE.contains(x, y) && canSave() ? "hover"
                : canSave() ? "button" : "disabled", SAVE);
        label(g, tr("save"), SAVE.inset(2), -592138, true);
        // The station button shows as active while the station is bound or while the future panel
        // is open.
        button(g, STATION, "counterTrain", x, y,
                state.stationBound || menu.futurePanel(), true);
        // The future panel replaces the editor, coverage and action buttons, and keeps only the
        // inventory and history labels and the history list. The pose is popped before this early
        // return.
        if (menu.futurePanel()) {
            drawFutures(g);
            label(g, playerInventoryTitle, INVENTORY, -13290187, false);
            drawHistoryLabel(g);
            drawHistory(g); g.pose().popPose(); return;
        }
        label(g, tr("demand"), DEMAND, -13290187, false);
        label(g, tr("cargo"), CARGO, -13290187, false);
        label(g, tr("item"), ITEM.above(10), -13290187, false);
        label(g, tr("quantity"), GOAL.above(10), -13290187, false);
        label(g, tr("price"), PRICE.above(10), -13290187, false);
        // Shows the chosen currency's name, or the generic money label when the server sent no
        // name.
        Component moneyName = state.currency.isEmpty() ? tr("money")
                : Component.literal(state.currency);
        label(g, moneyName, MONEY_LABEL, MONEY_LABEL.contains(x, y) ? -13345738 : -13290187, false);
        label(g, playerInventoryTitle, INVENTORY, -13290187, false);
        drawHistoryLabel(g);
        itemButton(g, ITEM, demand, tr("item"), x, y);
        drawNumberField(g, GOAL, quantity, mx, my, pt);
        drawNumberField(g, PRICE, price, mx, my, pt);
        drawCoverage(g);
        // The ×count appears under the money slot only when the stack in menu slot 20 is a ticket
        // and the server reports a positive cash count.
        if (state.cashCount > 0 && menu.slots.get(20)
                .getItem().getItem() instanceof TicketItem) g.drawString(font,
                "\u00d7" + state.cashCount, MONEY.x() + 1, MONEY.bottom(), -13290187, false);
        // TOGGLE_OPEN gets the trade button, icon-less controls get AllIcons drawing, and the rest
        // use the generic button with their active and enabled states.
        for (Control action : ACTIONS) {
            if (action.action == TradeCounterBlockEntity.Action.TOGGLE_OPEN)
                drawTradeButton(g, action, x, y);
            else if (action.icon == null) drawAutomaticControl(g, action, x, y);
            else button(g, action.box, action.icon, x, y,
                    active(action.action), enabled(action.action));
        }
        drawHistory(g);
        // The failure message is drawn only while the menu reports a rejected action.
        if (menu.rejected()) label(g,
                tr("action_failed"), new Box(10, 243, 300, 11), -7658203, false);
        g.pose().popPose();
    }

    /**
     * Each future slot with a positive count gets a ×count label just below its slot box; slots
     * with zero or negative counts are skipped.
     */
    private void drawFutures(GuiGraphics g) {
        label(g, tr("future_slots"), new Box(14, 31, 292, 14), -592138, true);
        int[] futures = menu.futureCounts();
        for (int i = 0; i < futures.length; i++) {
            if (futures[i] <= 0) continue;
            Box box = TradeCounterMenu.futureSlotBox(i);
            label(g, Component.literal("\u00d7" + futures[i]),
                    new Box(box.x() - 4, box.bottom() + 3, 26, 11), -592138, true);
        }
    }

    private void drawAutomaticControl(GuiGraphics g, Control control, int mx, int my) {
        Box b = control.box;
        // Frame priority is disabled, then on, then hover, then plain button, so a disabled toggle
        // never shows as on.
        frame(g, !enabled(control.action) ? "disabled"
                : active(control.action) ? "on"
                : b.contains(mx, my) ? "hover" : "button", b);
        // Only two controls have no icon: TOGGLE_AUTOMATIC gets the play icon and the
        // exclude-own-trains toggle gets the blacklist icon.
        AllIcons icon = control.action == TradeCounterBlockEntity.Action.TOGGLE_AUTOMATIC
                ? AllIcons.I_PLAY : AllIcons.I_BLACKLIST;
        icon.render(g, b.x() + 3, b.y() + 3);
    }

    private void drawHistoryLabel(GuiGraphics g) {
        Component history = tr("history");
        String progress = "(" + state.received + "/" + state.goal + ")";
        int full = font.width(progress);
        // Shrink the progress text so it fits beside the title.
        float scale = Math.min(1, (RECORDS_LABEL.width() - 38F) / full);
        int progressWidth = (int) Math.ceil(full * scale);
        int historyWidth = Math.min(font.width(history),
                RECORDS_LABEL.width() - progressWidth - 4);
        label(g, history, new Box(RECORDS_LABEL.x(), RECORDS_LABEL.y(),
                historyWidth, RECORDS_LABEL.height()), -13290187, false);
        g.pose().pushPose();
        // Centres the scaled text vertically, taking 9 pixels as the unscaled line height.
        g.pose().translate(RECORDS_LABEL.x() + historyWidth + 4,
                RECORDS_LABEL.y() + (RECORDS_LABEL.height() - 9 * scale) / 2, 0);
        g.pose().scale(scale, scale, 1);
        g.drawString(font, progress, 0, 0, -13290187, false);
        g.pose().popPose();
    }

    /**
     * The editable text area is the field minus the stepper strip on its right.
     */
    private static Box numberText(Box field) {
        return new Box(field.x(), field.y(), field.width() - STEPPER_WIDTH, field.height());
    }

    /**
     * The stepper sits one pixel inside the field's right, top and bottom edges.
     */
    private static Box stepper(Box field) {
        return new Box(field.right() - STEPPER_WIDTH - 1, field.y() + 1,
                STEPPER_WIDTH, field.height() - 2);
    }

    private void drawNumberField(GuiGraphics g, Box box, SelectableEditBox input,
                                 int mx, int my, float pt) {
        drawField(g, box, input, mx, my, pt);
        int x = mx - leftPos, y = my - topPos;
        // Arrows appear only while the mouse is over the field and no popup is open; the top half
        // steps up and the bottom half steps down.
        if (modal() || !box.contains(x, y)) return;
        Box stepper = stepper(box);
        int half = stepper.y() + stepper.height() / 2;
        int center = stepper.x() + stepper.width() / 2;
        boolean hover = stepper.contains(x, y);
        // Only the half under the mouse is tinted, and the arrow in that half is highlighted.
        if (hover) g.fill(stepper.x(), y < half ? stepper.y() : half, stepper.right(),
                (y < half ? stepper.y() : half) + stepper.height() / 2, 0x35FFFFFF);
        drawTriangle(g, center, stepper.y() + 2, true,
                hover && y < half ? -1455752 : -592138);
        drawTriangle(g, center, half + 2, false,
                hover && y >= half ? -1455752 : -592138);
    }

    /**
     * A trailing dot is dropped so "3." parses as 3. The step is multiplied by 10 with Shift and
     * the result never goes below zero. Example: price "2.5", direction -1 with Shift gives -7.5,
     * which becomes 0. Quantity is also capped at Integer.MAX_VALUE.
     */
    private void stepNumber(Box box, int direction) {
        SelectableEditBox input = box == GOAL ? quantity : price;
        String value = input.getValue();
        if (value.endsWith(".")) value = value.substring(0, value.length() - 1);
        BigDecimal amount = savedAmount(value).add(BigDecimal.valueOf(direction
                * (long) (hasShiftDown() ? 10 : 1))).max(BigDecimal.ZERO);
        if (box == GOAL) amount = amount.min(BigDecimal.valueOf(Integer.MAX_VALUE));
        String next = TicketCurrency.format(amount);
        // Results longer than the field's 128-character limit are discarded rather than truncated.
        if (next.length() <= 128) input.setValue(next);
    }

    private void drawTradeButton(GuiGraphics g, Control control, int mx, int my) {
        // Open but not trade-ready draws a red-tinted frame; the colour is reset to white before
        // the icon so the icon stays untinted.
        if (state.open && !state.tradeReady) {
            g.setColor(1, .48F, .48F, 1);
            frame(g, control.box.contains(mx, my) ? "hover" : "button", control.box);
            g.setColor(1, 1, 1, 1);
            icon(g, control.icon, control.box, 16);
            return;
        }
        button(g, control.box, control.icon, mx, my,
                state.open && state.tradeReady, true);
    }

    /**
     * The empty bar is always drawn; the fill is skipped when nothing is needed or nothing is
     * deposited.
     */
    private void drawCoverage(GuiGraphics g) {
        sprite(g, "coverageEmpty", COVERAGE);
        BigDecimal required = needed();
        if (required.signum() == 0 || state.reserve.signum() == 0) return;
        int comparison = state.reserve.compareTo(required);
        // Below half of what is needed counts as low.
        String state = comparison > 0 ? "coverageSurplus"
                : comparison == 0 ? "coverageExact"
                : this.state.reserve.add(this.state.reserve).compareTo(required) < 0
                ? "coverageLow" : "coveragePartial";
        Box inside = COVERAGE.inset(1);
        // The fill width is min(reserve, required) × inner width / required, rounded down.
        // Example: inner width 50 with 10 of 40 gives 12. It never drops below 1 pixel.
        int width = this.state.reserve.min(required).multiply(BigDecimal.valueOf(inside.width()))
                .divideToIntegralValue(required).intValue();
        clip(g, new Box(inside.x(), inside.y(), Math.max(1, width), inside.height()));
        sprite(g, state, inside);
        g.disableScissor();
    }

    /**
     * Price times the units still to receive, floored at zero when received exceeds the goal.
     * Example: price 2.5, goal 10, received 4 gives 15.0.
     */
    private BigDecimal needed() {
        return state.price.multiply(BigDecimal.valueOf(Math.max(0,
                state.goal - state.received)));
    }

    private void drawHistory(GuiGraphics g) {
        if (state.records.isEmpty()) { label(g, tr("empty_history"), RECORDS, -592138, true); return; }
        clip(g, RECORDS);
        // Up to three records are drawn from recordScroll, with a faint separator above every row
        // after the first, all clipped to RECORDS.
        for (int i = 0; i < 3 && recordScroll + i < state.records.size(); i++) {
            Record record = state.records.get(recordScroll + i);
            int x = RECORDS.x() + 3, y = RECORDS.y() + i * RECORD_ROW;
            if (i > 0) g.fill(RECORDS.x(), y, RECORDS.right(), y + 1, 0x32383838);
            if (!record.goods.isEmpty()) g.renderItem(record.goods, x, y + 3);
            label(g, record.goods.getHoverName().copy().append(" \u00d7" + record.count),
                    new Box(x + 19, y + 2, 75, 10), -592138, false);
            label(g, Component.literal(TIME.format(Instant.ofEpochMilli(record.time))
                    + "  " + record.trader), new Box(x + 19, y + 13, 99, 10), -4210753, false);
            // The amount string is shown with the currency symbol in a narrow column at the right
            // of the row.
            String amount = TicketCurrency.withSymbol(record.amount);
            label(g, Component.literal(amount), new Box(x + 94, y + 3, 25, 10), -592138, true);
        }
        g.disableScissor();
    }

    @Override public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        // While the currency popup is open it is drawn at z 300 over a shaded panel and no other
        // tooltip is shown.
        if (modal()) {
            g.pose().pushPose(); g.pose().translate(leftPos, topPos, 300);
            panelShade(g); int x = mx - leftPos, y = my - topPos;
            drawCurrencies(g, x, y); g.pose().popPose();
        } else {
            if (menu.futurePanel()) {
                futureTooltip(g, mx, my);
                return;
            }
            // The vanilla item tooltip is skipped over the money slot, where tooltip shows its
            // own; the custom tooltips appear only when nothing is carried.
            if (!MONEY.contains(mx - leftPos, my - topPos)) renderTooltip(g, mx, my);
            if (menu.getCarried().isEmpty()) tooltip(g, mx, my);
        }
    }

    /**
     * Menu slots from index 57 upward are the future slots, and index - 57 picks their entry in
     * futureCounts; an index outside the array gives no tooltip.
     */
    private void futureTooltip(GuiGraphics g, int mx, int my) {
        if (!menu.getCarried().isEmpty()) return;
        if (STATION.contains(mx - leftPos, my - topPos))
            g.renderTooltip(font, tr("future_slots"), mx, my);
        else if (hoveredSlot != null && hoveredSlot.index >= 57
                && hoveredSlot.hasItem()) {
            int[] counts = menu.futureCounts();
            int slot = hoveredSlot.index - 57;
            if (slot >= counts.length) return;
            List<Component> tooltip = new ArrayList<>(getTooltipFromItem(minecraft,
                    hoveredSlot.getItem()));
            tooltip.add(tr("future_count", counts[slot]));
            g.renderComponentTooltip(font, tooltip, mx, my);
        } else renderTooltip(g, mx, my);
    }

    private void tooltip(GuiGraphics g, int mx, int my) {
        int x = mx - leftPos, y = my - topPos;
        if (COVERAGE.contains(x, y)) {
            BigDecimal required = needed(), variance = state.reserve.subtract(required);
            // Percentage is reserve × 100 / required, kept to one decimal, rounded down and
            // stripped of trailing zeros. Example: 10 of 40 gives 25.0, shown as "25%". An em dash
            // is shown when nothing is required.
            String percentage = required.signum() == 0 ? "\u2014"
                    : state.reserve.movePointRight(2).divide(required, 1,
                    RoundingMode.DOWN).stripTrailingZeros().toPlainString() + "%";
            g.renderComponentTooltip(font, List.of(
                    tr("coverage").append("  " + percentage),
                    tr("deposited").append("  " + dollars(state.reserve)),
                    tr("required").append("  " + dollars(required)),
                    tr(variance.signum() < 0 ? "deficit" : "surplus")
                            .append("  " + dollars(variance.abs()))), mx, my);
        } else if (MONEY.contains(x, y) && state.cashCount > 0) {
            net.minecraft.world.item.ItemStack currency = menu
                    .slots.get(20).getItem();
            // A ticket in slot 20 shows the ticket count; any other stack shows the reserve as
            // money.
            String amount = currency.getItem() instanceof TicketItem
                    ? "\u00d7 " + state.cashCount : dollars(state.reserve);
            g.renderComponentTooltip(font, List.of(currency.getHoverName(),
                    Component.literal(amount)), mx, my);
        } else if (MONEY_LABEL.contains(x, y)) g.renderTooltip(font, tr("choose_currency"), mx, my);
        else if (STATION.contains(x, y)) {
            Component status = tr(state.stationBound ? "bound_station" : "unbound_station");
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(status);
            if (!state.stationName.isBlank()) tooltip.add(Component.literal(state.stationName));
            tooltip.add(tr("future_slots"));
            g.renderComponentTooltip(font, tooltip, mx, my);
        } else if (GOAL.above(10).contains(x, y))
            g.renderTooltip(font, tr("received", state.received, state.goal), mx, my);
        else {
            for (Control action : ACTIONS) if (action.box.contains(x, y)) {
                // For the power button while trading is open, the key becomes close_trading when
                // ready and trading_waiting otherwise; every other control uses its own key.
                String key = action.action == TradeCounterBlockEntity.Action.TOGGLE_OPEN
                        && state.open ? state.tradeReady
                        ? "close_trading" : "trading_waiting" : action.key;
                g.renderTooltip(font, tr(key), mx, my); return;
            }
            if (RECORDS.contains(x, y)) {
                // The row is found by dividing the offset into RECORDS by RECORD_ROW; indexes past
                // the list end show nothing.
                int index = recordScroll + (y - RECORDS.y()) / RECORD_ROW;
                if (index < state.records.size()) {
                    Record record = state.records.get(index);
                    g.renderComponentTooltip(font, List.of(
                            record.goods.getHoverName().copy().append(" \u00d7" + record.count),
                            Component.literal(TicketCurrency.withSymbol(record.amount)
                                    + (record.currency.isEmpty() ? "" : " " + record.currency))),
                            mx, my);
                }
            }
        }
    }

    /**
     * Saving needs no pending save, a parseable price and a non-empty quantity. With no demand
     * item the quantity must be exactly "0"; otherwise it must count above zero.
     */
    private boolean canSave() {
        return saving == null && amount(price.getValue()) != null
                && !quantity.getValue().isEmpty()
                && (demand.isEmpty() ? quantity.getValue().equals("0")
                : count(quantity.getValue()) > 0);
    }

    /**
     * Only the three toggles have an on state; all other actions report false.
     */
    private boolean active(TradeCounterBlockEntity.Action action) {
        return switch (action) {
            case TOGGLE_AUTOMATIC -> state.automatic;
            case TOGGLE_EXCLUDE_OWN_TRAINS -> state.excludeOwnTrains;
            case TOGGLE_REAR_LOCK -> state.locked;
            default -> false;
        };
    }

    /**
     * Refund and top-up depend on comparing the reserve with needed(); when they are exactly
     * equal, both are disabled. Automatic mode requires a bound station.
     */
    private boolean enabled(TradeCounterBlockEntity.Action action) {
        return switch (action) {
            case TOGGLE_AUTOMATIC -> state.stationBound;
            case REFUND_EXCESS -> state.reserve.compareTo(needed()) > 0;
            case TOP_UP -> state.reserve.compareTo(needed()) < 0;
            case CLEAR_HISTORY -> !state.records.isEmpty();
            default -> true;
        };
    }

    private void drawCurrencies(GuiGraphics g, int mx, int my) {
        frame(g, "dialog", CURRENCIES);
        label(g, tr("choose_currency"), new Box(CURRENCIES.x() + 5, CURRENCIES.y() + 4,
                CURRENCIES.width() - 29, 16), -592138, false);
        button(g, currencyClose(), "cross", mx, my, false, true);
        if (currencies.isEmpty()) {
            label(g, tr("no_player_currency"), CURRENCIES, -592138, true); return;
        }
        // At most six currency rows are drawn from currencyScroll, each with the currency name on
        // the left and the owner name on the right.
        for (int i = 0; i < 6 && currencyScroll + i < currencies.size(); i++) {
            TicketData currency = currencies.get(currencyScroll + i);
            Box row = currencyRow(i);
            frame(g, row.contains(mx, my) ? "hover" : "button", row);
            label(g, currencyName(currency), new Box(row.x() + 3, row.y(),
                    115, row.height()), -592138, false);
            label(g, Component.literal(currency.ownerName()),
                    new Box(row.x() + 124, row.y(), 76, row.height()),
                    -4210753, false);
        }
    }

    /**
     * A currency with an empty title falls back to the generic money label.
     */
    private static Component currencyName(TicketData data) {
        return data.title().isEmpty() ? tr("money") : Component.literal(data.title());
    }

    private Box currencyClose() { return new Box(CURRENCIES.right() - 22, CURRENCIES.y() + 4, 18, 18); }
    /**
     * Row i starts 26 pixels below the dialog top plus i × 18. Example: row 2 is at CURRENCIES.y()
     * + 62.
     */
    private Box currencyRow(int i) { return new Box(CURRENCIES.x() + 4, CURRENCIES.y() + 26
            + i * CURRENCY_ROW, CURRENCIES.width() - 8, 17); }

    @Override public boolean mouseClicked(double mx, double my, int button) {
        double x = mx - leftPos, y = my - topPos;
        // With a popup open, every click is captured and consumed. A left click on a row sends
        // that currency and closes the popup, and the close button or a click outside the dialog
        // also closes it.
        if (modal()) {
            capturePress(button);
            switch (popup) {
                case CURRENCY -> {
                    if (button == 0) {
                        for (int i = 0; i < 6 && currencyScroll + i < currencies.size(); i++) {
                            if (currencyRow(i).contains(x, y)) {
                                TradeUiPackets.currency(menu,
                                        currencies.get(currencyScroll + i)); closeModal(); return true;
                            }
                        }
                        if (currencyClose().contains(x, y) || !CURRENCIES.contains(x, y)) closeModal();
                    }
                }
            }
            return true;
        }
        // The station button toggles the future panel only on a left click with an empty cursor,
        // but it consumes every button.
        if (STATION.contains(x, y)) {
            if (button == 0 && menu.getCarried().isEmpty()) {
                focus(null);
                TradeUiPackets.futures(menu,
                        !menu.futurePanel());
            }
            return capturePress(button);
        }
        // In the future panel all other clicks go to the base screen, so slot interaction still
        // works.
        if (menu.futurePanel()) return super.mouseClicked(mx, my, button);
        Box numberBox = GOAL.contains(x, y) ? GOAL : PRICE.contains(x, y) ? PRICE : null;
        if (button == 0 && numberBox != null) {
            Box stepper = stepper(numberBox);
            if (stepper.contains(x, y)) {
                // Clicks in the upper half of the stepper step up and clicks in the lower half
                // step down; clicks elsewhere in the field go to the edit box.
                stepNumber(numberBox, y < stepper.y() + stepper.height() / 2 ? 1 : -1);
                return capturePress(button);
            }
            return editClick(numberBox == GOAL ? quantity : price, numberBox, mx, my, button);
        }
        // Any click outside the number fields drops keyboard focus.
        focus(null);
        if (button == 0) {
            if (SAVE.contains(x, y)) {
                if (canSave()) {
                    // The draft is stored before the packet is sent so canSave stays false until
                    // containerTick receives a result.
                    saving = new OrderDraft(demand, quantity.getValue(), price.getValue());
                    TradeUiPackets.save(menu, demand,
                            count(saving.quantity()), saving.price());
                }
                return capturePress(button);
            }
            if (ITEM.contains(x, y) && menu.getCarried().isEmpty()) {
                enterModal();
                // The picker's chosen item replaces the local demand through TradeGoods.sample;
                // the condition passed to it holds while the future panel is closed.
                minecraft.pushGuiLayer(new TradeItemPicker(this,
                        TradeItemPicker.currencySamples(menu.player()),
                        () -> !menu.futurePanel(),
                        item -> demand = TradeGoods.sample(item)));
                return capturePress(button);
            }
            if (MONEY_LABEL.contains(x, y) && menu.getCarried().isEmpty()) {
                enterModal(); popup = Popup.CURRENCY; currencyScroll = 0;
                // Options are computed from the player and the stack in slot 20 and copied once
                // when the popup opens, and the scroll resets to the top.
                currencies = List.copyOf(TradeCounterBlockEntity.currencyOptions(
                        menu.player(),
                        menu.slots.get(20).getItem())
                        .values());
                return capturePress(button);
            }
            // A disabled action still consumes the click but sends no packet.
            for (Control action : ACTIONS) { if (action.box.contains(x, y)) {
                if (enabled(action.action)) {
                    TradeUiPackets.action(menu, action.action);
                }
                return capturePress(button);
            } }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        // 256 is GLFW's Escape key; in the future panel it closes the panel instead of the screen.
        if (menu.futurePanel() && key == 256) {
            TradeUiPackets.futures(menu, false);
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override public boolean mouseScrolled(double mx, double my, double hScroll,
                                           double vScroll) {
        double x = mx - leftPos, y = my - topPos;
        // The currency list moves one row per scroll event and is clamped so the last page still
        // fills six rows.
        if (popup == Popup.CURRENCY && CURRENCIES.contains(x, y))
            currencyScroll = Math.clamp(currencyScroll - (int) Math.signum(vScroll), 0,
                    Math.max(0, currencies.size() - 6));
        else if (!modal() && !menu.futurePanel() && vScroll != 0 && (GOAL.contains(x, y)
                || PRICE.contains(x, y))) {
            // The step count is the scroll amount clamped to 1..64 in magnitude, keeping its sign
            // and truncating. Example: -0.5 gives -1 and 2.5 gives 2.
            int steps = (int) Math.copySign(Math.clamp(Math.abs(vScroll), 1, 64), vScroll);
            stepNumber(GOAL.contains(x, y) ? GOAL : PRICE, steps);
        }
        else if (modal() || !RECORDS.contains(x, y))
            return modal() || super.mouseScrolled(mx, my, hScroll, vScroll);
        else recordScroll = Math.clamp(recordScroll - (int) Math.signum(vScroll), 0,
                maxRecordScroll());
        return true;
    }

    /**
     * Only the currency popup counts as modal here.
     */
    @Override protected boolean modal() { return popup != Popup.NONE; }
    @Override protected void closeModal() { popup = Popup.NONE; focus(null); }
    private static Box area(String name) { return TradeUiLayout.box("counter", name); }
    /**
     * The last start index that still shows three rows, or zero for short histories.
     */
    private int maxRecordScroll() { return Math.max(0, state.records.size() - 3); }

    private enum Popup { NONE, CURRENCY }
    private record Control(Box box, String icon, String key,
                           TradeCounterBlockEntity.Action action) {
        /**
         * Resolves the control's box from the counter layout by area name.
         */
        Control(String name, String icon, String key,
                TradeCounterBlockEntity.Action action) {
            this(area(name), icon, key, action);
        }
    }

    /**
     * Keeps the values exactly as typed, so containerTick can tell whether a field was edited
     * after the save.
     */
    private record OrderDraft(net.minecraft.world.item.ItemStack goods, String quantity,
                              String price) { }

    /**
     * Immutable parsed snapshot: open comes from "Enabled" and reserve from "Balance", and the
     * records list is unmodifiable.
     */
    private record CounterState(net.minecraft.world.item.ItemStack goods, int goal,
                                int received, BigDecimal price, BigDecimal reserve,
                                String currency, int cashCount, boolean open,
                                boolean tradeReady, boolean automatic, boolean excludeOwnTrains,
                                boolean locked, boolean stationBound, String stationName,
                                List<Record> records) { }
    private record Record(long time, String trader, net.minecraft.world.item.ItemStack goods,
                          int count, String amount, String currency) { }
}
