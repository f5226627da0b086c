/*
 * Client screen for a train customer menu: it shows the menu's offers as scrollable cards split
 * into a buy tab and a sell tab, and lets the player set per-offer quantities with step buttons or
 * a typed field. `rows` holds offer indices for the active tab, and each tab keeps its own
 * `LerpedFloat` scroll, from which `scrollPixels` is resampled every frame. `renderBg` clears
 * `tooltip` and then fills it as boxes are drawn, with later assignments winning; `render` paints
 * it on top afterwards. Every quantity change goes through `menu.setQuantity`, and each tick
 * pushes the draft to the menu.
 */
package com.daltedex.trading.ui.client;

import com.daltedex.client.screen.SelectableEditBox;
import com.daltedex.trading.train.TrainCustomerMenu;
import com.daltedex.trading.train.TrainCustomerOrder;
import com.daltedex.trading.ui.TradeUiLayout;
import com.simibubi.create.foundation.gui.AllGuiTextures;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.stream.IntStream;

import net.createmod.catnip.animation.LerpedFloat;
import net.createmod.catnip.gui.UIRenderHelper;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;

public final class TrainCustomerScreen extends TradingScreen<TrainCustomerMenu> {
    private static final TradeUiLayout.Box LIST = TradeUiLayout.box("train", "list");
    private static final TradeUiLayout.Box TITLE = TradeUiLayout.box("train", "title");
    private static final TradeUiLayout.Box BUY = TradeUiLayout.box("trainDock", "account");
    private static final TradeUiLayout.Box SELL = TradeUiLayout.box("trainDock", "buy");
    private static final TradeUiLayout.Box CONFIRM = TradeUiLayout.box("trainDock", "confirm");
    private static final TradeUiLayout.Box SUMMARY = new TradeUiLayout.Box(62, 192, 143, 12);
    private static final TradeUiLayout.Box STATUS = new TradeUiLayout.Box(62, 204, 143, 13);
    /**
     * Row n starts at FIRST + n * STEP - scrollPixels; for example, n = 2 with 30 pixels scrolled
     * gives 23 + 96 - 30 = 89.
     */
    private static final int FIRST = 23;
    private static final int LEFT = 25;
    private static final int WIDTH = 204;
    private static final int HEIGHT = 42;
    private static final int STEP = 48;
    private final LerpedFloat buyScroll = LerpedFloat.linear().startWithValue(0);
    private final LerpedFloat sellScroll = LerpedFloat.linear().startWithValue(0);
    private boolean buying;
    private List<Integer> rows;
    private int scrollPixels;
    /**
     * Offer index of the row whose quantity field is open, or -1 when no field is being edited.
     */
    private int editing = -1;
    private SelectableEditBox editor;
    private List<Component> tooltip = List.of();

    public TrainCustomerScreen(TrainCustomerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, "train");
        // Opens on the buy tab when there are no offers or the first offer is a customer buy;
        // otherwise it opens on the sell tab.
        tab(menu.offers().isEmpty() || menu.offers().getFirst().customerBuys());
    }

    private void tab(boolean buy) {
        // Closes any open field first, because the row being edited may not exist in the new tab.
        endEdit();
        buying = buy;
        rows = IntStream.range(0, menu.offers().size())
                .filter(i -> menu.offers().get(i).customerBuys() == buy).boxed().toList();
        // Takes over the new tab's remembered scroll, so each tab keeps its own position across
        // switches.
        scrollPixels = Math.round(scroll().getValue());
    }

    private LerpedFloat scroll() {
        return buying ? buyScroll : sellScroll;
    }

    private int top(int n) {
        return FIRST + n * STEP - scrollPixels;
    }

    /**
     * The minus, count and plus boxes sit side by side 22 pixels below the row top, spanning x 153
     * to 225.
     */
    private static TradeUiLayout.Box minus(int y) {
        return new TradeUiLayout.Box(153, y + 22, 14, 16);
    }

    private static TradeUiLayout.Box countBox(int y) {
        return new TradeUiLayout.Box(167, y + 22, 44, 16);
    }

    private static TradeUiLayout.Box plus(int y) {
        return new TradeUiLayout.Box(211, y + 22, 14, 16);
    }

    @Override
    protected void init() {
        super.init();
        // Drops any open editor whenever the screen is initialised again.
        endEdit();
    }

    @Override
    protected boolean modal() {
        return false;
    }

    @Override
    protected void closeModal() {
    }

    @Override
    protected void containerTick() {
        scroll().tickChaser();
        // Sends the draft every tick, including typed edits, which update the quantity live.
        menu.sendDraft();
    }

    private void endEdit() {
        focus(null);
        editing = -1;
        editor = null;
    }

    private void edit(int row, int y) {
        endEdit();
        // Freezes scrolling at the current pixel offset so the open field stays under its row.
        scroll().startWithValue(scrollPixels).chase(scrollPixels, .7, LerpedFloat.Chaser.EXP);
        editing = row;
        editor = field(countBox(y), tr("customer_quantity"), Integer.toString(menu.quantity(row)), 5,
                text -> digits(text) && count(text) <= 65536);
        editor.setResponder(text -> menu.setQuantity(row, count(text)));
        focus(editor);
        editor.moveCursorToEnd(false);
        // Cursor at the end with the highlight from 0 selects the whole number, so typing replaces
        // it.
        editor.setHighlightPos(0);
    }

    protected void renderBg(GuiGraphics g, float time, int mx, int my) {
        background(g, "train");
        int x = mx - leftPos, y = my - topPos;
        tooltip = List.of();
        g.pose().pushPose();
        // From here on, boxes are drawn and hit-tested in screen-local coordinates.
        g.pose().translate(leftPos, topPos, 0);
        detail(g, title, TITLE, 0xff353535, true, x, y);

        clip(g, LIST);
        // Samples the scroll at the partial tick, so motion is smooth between ticks.
        scrollPixels = Math.round(scroll().getValue(minecraft.getTimer().getGameTimeDeltaPartialTick(false)));
        for (var n = 0; n < rows.size(); n++) {
            var top = top(n);
            // Draws only rows that overlap the list box vertically; the scissor clips any partial
            // overlap.
            if (top < LIST.bottom() && top + STEP > LIST.y())
                row(g, rows.get(n), top, mx, my, time);
        }
        if (rows.isEmpty())
            label(g, tr("customer_empty"), LIST, 0xffbfbfbf, true);
        g.disableScissor();

        button(g, BUY, "tradeBuy", x, y, buying, true);
        button(g, SELL, "tradeSell", x, y, !buying, true);
        // Confirm is enabled only when the order is READY and no submission is in flight.
        var ready = menu.result() == TrainCustomerOrder.Result.READY && !menu.submitting();
        button(g, CONFIRM, "check", x, y, false, ready);

        // These totals count item quantities, not money, and they cover offers in both tabs, not
        // just the visible one.
        var buyValue = 0;
        var sellValue = 0;
        for (var i = 0; i < menu.offers().size(); i++)
            if (menu.offers().get(i).customerBuys())
                buyValue += menu.quantity(i);
            else
                sellValue += menu.quantity(i);
        detail(g, tr("customer_summary", buyValue, sellValue), SUMMARY, 0xff353535, false, x, y);
        // While a submission is pending, CHECKING is shown in place of the menu's result.
        var result = menu.submitting() ? TrainCustomerOrder.Result.CHECKING : menu.result();
        var color = switch (result) {
            case READY, DONE -> 0xff215936;
            case EMPTY, CHECKING -> 0xff353535;
            default -> 0xff852e25;
        };
        var status = tr("customer_status_" + result.name().toLowerCase(Locale.ROOT));
        detail(g, status, STATUS, color, false, x, y);

        if (BUY.contains(x, y))
            tooltip = List.of(tr("customer_buy"));
        if (SELL.contains(x, y))
            tooltip = List.of(tr("customer_sell"));
        // When confirm is disabled, hovering it explains why by repeating the status text.
        if (CONFIRM.contains(x, y))
            tooltip = List.of(ready ? tr("customer_confirm") : status);
        g.pose().popPose();
    }

    private void row(GuiGraphics g, int index, int y, int mx, int my, float time) {
        var offer = menu.offers().get(index);
        var x = mx - leftPos;
        var local = my - topPos;
        var capture = LIST.contains(x, local);
        // outside the list area rows get no hover effects
        if (!capture)
            x = -1000;
        // The overlapping light, dark and medium stretches build a card with cut corners and a
        // lighter header band.
        stretch(g, AllGuiTextures.SCHEDULE_CARD_LIGHT, LEFT, y + 1, WIDTH, HEIGHT - 2);
        stretch(g, AllGuiTextures.SCHEDULE_CARD_LIGHT, LEFT + 1, y, WIDTH - 2, HEIGHT);
        stretch(g, AllGuiTextures.SCHEDULE_CARD_DARK, LEFT + 1, y + 1, WIDTH - 2, HEIGHT - 2);
        stretch(g, AllGuiTextures.SCHEDULE_CARD_MEDIUM, LEFT + 2, y + 2, WIDTH - 4, HEIGHT - 4);
        stretch(g, AllGuiTextures.SCHEDULE_CARD_LIGHT, LEFT + 2, y + 2, WIDTH - 4, 17);
        stretch(g, AllGuiTextures.SCHEDULE_STRIP_LIGHT, LEFT + 8, y, 3, STEP);
        AllGuiTextures.SCHEDULE_STRIP_TRAVEL.render(g, LEFT + 4, y + 3);
        sprite(g, "priceCoin", new TradeUiLayout.Box(LEFT + 4, y + 22, 11, 16));
        AllGuiTextures.SCHEDULE_STRIP_DOTTED.render(g, LEFT + 4, y + HEIGHT - 3);
        AllGuiTextures.SCHEDULE_CONDITION_ITEM.render(g, LEFT + 19, y + 2);
        g.renderItem(offer.icon(), LEFT + 20, y + 2);

        detail(g, offer.icon().getHoverName(), new TradeUiLayout.Box(66, y + 2, 87, 16), 0xfff6f6f6, false, x, local);
        detail(g, tr(buying ? "customer_supply" : "customer_demand", menu.available(index)), new TradeUiLayout.Box(154,
                y + 2, 71, 16), 0xfff6f6f6, true, x, local);
        var value = menu.quantity(index);
        MutableComponent price = Component.literal(dollars(offer.price()) + " " + offer.currency());
        var priceArea = new TradeUiLayout.Box(46, y + 22, 104, 16);
        label(g, price, priceArea, 0xffe9c978, false);
        if (priceArea.contains(x, local))
            tooltip = List.of(tr("customer_price", dollars(offer.price()), offer.currency()),
                    tr("customer_total", dollars(offer.price().multiply(BigDecimal.valueOf(value))), offer.currency()));
        // Minus is disabled at 0 and plus at 65536, matching the clamp applied in mouseClicked.
        stepButton(g, minus(y), "\u2212", value > 0, x, local);
        stepButton(g, plus(y), "+", value < 65536, x, local);
        if (editing == index)
            drawField(g, countBox(y), editor, mx, my, time);
        else {
            frame(g, "field", countBox(y));
            label(g, Component.literal(Integer.toString(value)), countBox(y), value > 0 ? 0xffe9c978 : 0xffbfbfbf,
                    true);
        }
        if (countBox(y).contains(x, local))
            tooltip = List.of(tr("customer_quantity"));
    }

    private static void stretch(GuiGraphics g, AllGuiTextures texture, int x, int y, int w, int h) {
        UIRenderHelper.drawStretched(g, x, y, w, h, 0, texture);
    }

    private void stepButton(GuiGraphics g, TradeUiLayout.Box box, String text, boolean active, int x, int y) {
        // Hover highlighting appears only when the button is active and no submission is pending,
        // while the label colour depends only on `active`.
        frame(g, active && !menu.submitting() ? box.contains(x, y) ? "hover" : "button" : "disabled", box);
        label(g, Component.literal(text), box, active ? 0xfff6f6f6 : 0xffbfbfbf, true);
    }

    private void detail(GuiGraphics g, Component text, TradeUiLayout.Box box, int color, boolean centered, int x,
                        int y) {
        label(g, text, box, color, centered);
        // Shows the full text as a tooltip only when it is wider than its box and therefore cut
        // off.
        if (box.contains(x, y) && font.width(text) > box.width())
            tooltip = List.of(text);
    }

    @Override
    public void render(GuiGraphics g, int x, int y, float partial) {
        super.render(g, x, y, partial);
        // Drawn after super.render so the tooltip collected in renderBg appears above all other
        // content.
        if (!tooltip.isEmpty())
            g.renderComponentTooltip(font, tooltip, x, y);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button != 0)
            return super.mouseClicked(mx, my, button);
        var x = mx - leftPos;
        var y = my - topPos;
        // Row controls ignore clicks while an order is submitting.
        if (LIST.contains(x, y) && !menu.submitting())
            for (var n = 0; n < rows.size(); n++) {
                int row = rows.get(n);
                var top = top(n);
                if (countBox(top).contains(x, y)) {
                    // A second click on the open field is passed to it for cursor placement, not
                    // used to reopen it.
                    if (editing == row)
                        editClick(editor, countBox(top), mx, my, button);
                    else
                        edit(row, top);
                    return capturePress(button);
                }
                var add = plus(top).contains(x, y);
                if (add || minus(top).contains(x, y)) {
                    endEdit();
                    // Shift makes each step 10; for example, shift-plus on 65530 clamps to 65536,
                    // and shift-minus on 3 clamps to 0.
                    var step = hasShiftDown() ? 10 : 1;
                    menu.setQuantity(row,
                            Math.clamp(menu.quantity(row) + (add ? step : -step), 0, 65536));
                    return capturePress(button);
                }
            }
        // Any click that misses a row control closes the editor before tabs, confirm or super
        // handle it.
        endEdit();
        if (BUY.contains(x, y) || SELL.contains(x, y))
            tab(BUY.contains(x, y));
        else if (CONFIRM.contains(x, y)) {
            if (menu.result() == TrainCustomerOrder.Result.READY && !menu.submitting())
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, menu.confirm());
        } else
            return super.mouseClicked(mx, my, button);
        return capturePress(button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Enter, keypad Enter and Escape only close an open quantity field; so while editing,
        // Escape does not close the screen.
        if (editing >= 0 && (key == 257 || key == 335 || key == 256)) {
            endEdit();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        if (!LIST.contains(x - leftPos, y - topPos))
            return super.mouseScrolled(x, y, dx, dy);
        endEdit();
        // The limit is the content height past the list's bottom; for example, five rows reach 23
        // + 240 = 263, minus LIST.bottom(), and never less than 0.
        var max = Math.max(0, FIRST + rows.size() * STEP - LIST.bottom());
        // Steps from the chase target rather than the current value, so quick wheel notches add up
        // at 12 pixels each, and scrolling up lowers the offset.
        scroll().chase(Math.clamp(scroll().getChaseTarget() - dy * 12, 0, max), .7,
                LerpedFloat.Chaser.EXP);
        return true;
    }
}
