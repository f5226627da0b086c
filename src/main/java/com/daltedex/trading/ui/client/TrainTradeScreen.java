/*
 * A container screen with three pages: a funds page and two rule pages, one for buy rules and one
 * for sell rules. The funds page shows up to twelve fund slots as bubbles on a ribbon that scrolls
 * sideways, above the player inventory. The buy and sell pages list rules as cards in a column
 * with a smooth scroll, followed by an add card. Clicking a card opens a modal editor that holds a
 * Draft and three NumberFields; the editor can open a currency list or an item picker. Slot
 * positions are recomputed by placeSlots whenever the page, the fund contents or the ribbon scroll
 * change. Rule edits go out through menu.sendRule, and the dock's confirm button calls
 * menu.requestSave.
 */
package com.daltedex.trading.ui.client;

import com.daltedex.client.screen.SelectableEditBox;
import com.daltedex.ticket.TicketCurrency;
import com.daltedex.ticket.TicketData;
import com.daltedex.trading.TradeGoods;
import com.daltedex.trading.train.TrainFuturesExchange;
import com.daltedex.trading.train.TrainTradeScheduleData;
import com.daltedex.trading.train.TrainTradeScheduleMenu;
import com.daltedex.trading.ui.TradeUiLayout;
import com.simibubi.create.foundation.gui.AllGuiTextures;
import com.simibubi.create.foundation.gui.AllIcons;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.animation.LerpedFloat;
import net.createmod.catnip.gui.UIRenderHelper;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Train buy/sell schedule: shared fund shell, inventory interaction, and rule editor. */
public final class TrainTradeScreen extends TradingScreen<TrainTradeScheduleMenu> {
    /**
     * Named layout areas for the train pages, taken from TradeUiLayout.
     */
    private static final TradeUiLayout.Box TRAIN_TITLE = train("title");
    private static final TradeUiLayout.Box TRAIN_LIST = train("list");
    private static final TradeUiLayout.Box TRAIN_SUMMARY = train("summary");
    /**
     * Vertical offset added by editor() to every editor box. renderEditor uses the same offset for
     * its background blits, so artwork and hit boxes move together.
     */
    private static final int EDITOR_SHIFT = 21;
    /**
     * Editor boxes are given in editor-local coordinates and shifted down by EDITOR_SHIFT; for
     * example, RULE_CURRENCY ends up at y 24 + 21 = 45.
     */
    private static final TradeUiLayout.Box RULE_CURRENCY = editor(55, 24, 145, 18);
    private static final TradeUiLayout.Box RULE_ITEM = editor(55, 47, 145, 18);
    private static final TradeUiLayout.Box RULE_PRICE = editor(147, 72, 58, 18);
    private static final TradeUiLayout.Box RULE_THRESHOLD = editor(147, 94, 58, 18);
    private static final TradeUiLayout.Box RULE_LIMIT = editor(147, 116, 58, 18);
    private static final TradeUiLayout.Box SELL_TOGGLE = editor(45, 116, 100, 18);
    private static final TradeUiLayout.Box SELF_TOGGLE = editor(45, 140, 160, 18);
    private static final TradeUiLayout.Box RULE_DELETE = editor(13, 47, 18, 18);
    private static final TradeUiLayout.Box RULE_SAVE = editor(226, 47, 18, 18);
    private static final TradeUiLayout.Box RULE_CANCEL = editor(13, 140, 18, 18);
    private static final TradeUiLayout.Box CURRENCY_PANEL = train("currencyPanel");
    private static final TradeUiLayout.Box ACCOUNT_TITLE = account("title");
    private static final TradeUiLayout.Box RIBBON = account("ribbon");
    private static final TradeUiLayout.Box INV_TITLE = account("inventoryLabel");
    private static final TradeUiLayout.Box FUND_SLOT = account("slotLocal");
    /**
     * The fund page arrows use fixed coordinates. The page counter drawn in drawFunds fills the
     * gap between them: x 155 = 143 + 12, width 33 = 188 - 155.
     */
    private static final TradeUiLayout.Box FUND_PREVIOUS = new TradeUiLayout.Box(143, 2, 12, 12);
    private static final TradeUiLayout.Box FUND_NEXT = new TradeUiLayout.Box(188, 2, 12, 12);
    private static final TradeUiLayout.Box ADD = train("addLocal");
    private static final int ROW_HEIGHT = TradeUiLayout.number("train", "rowHeight");
    private static final int ROW_GAP = TradeUiLayout.number("train", "rowGap");
    private static final int CARD_WIDTH = TradeUiLayout.number("train", "cardWidth");
    private static final int FIRST_ROW = TradeUiLayout.number("train", "firstRowY");
    private static final int BUBBLE_HEIGHT = TradeUiLayout.number("account", "bubbleHeight");
    private static final int BUBBLE_GAP = TradeUiLayout.number("account", "bubbleGap");
    private static final int BUBBLE_CONTENT = TradeUiLayout.number("account", "currencyStartX");
    private static final int BUBBLE_PADDING = TradeUiLayout.number("account", "currencyPadding");
    /**
     * Slots that are not shown are parked here; isHovering and renderSlot ignore negative
     * coordinates, so parked slots can't be hovered and aren't drawn.
     */
    private static final int HIDDEN_COORDINATE = -1000;
    /**
     * Slots 0 and 1 are docked to the red and blue positions, and fund slots run from 2 to 13. 2 +
     * FUND_PAGE_SIZE equals PLAYER_START.
     */
    private static final int FUND_START = 2;
    /**
     * The 36 player slots follow the fund slots: 27 inventory slots (14 to 40), then 9 hotbar
     * slots (41 to 49).
     */
    private static final int PLAYER_START = 14;
    private static final int FUND_PAGE_SIZE = 12;
    /**
     * step only writes a formatted decimal value when it is at most this many characters long.
     */
    private static final int MAX_PRICE = 64;
    /**
     * Dock tabs. Each one is drawn, hit-tested and given a tooltip by its name, and it switches to
     * its page.
     */
    private static final List<DockButton> TABS = List.of(
            new DockButton("account", "tradeFunds", Page.FUNDS),
            new DockButton("buy", "tradeBuy", Page.BUY),
            new DockButton("sell", "tradeSell", Page.SELL));
    /**
     * page chooses the layout, the dock boxes and the rule list. overlay is not NONE exactly while
     * a modal is open.
     */
    private Page page = Page.FUNDS;
    private Overlay overlay = Overlay.NONE;
    /**
     * Each rule page keeps its own scroll, so switching between buy and sell keeps each position.
     */
    private final LerpedFloat buyScroll = LerpedFloat.linear().startWithValue(0D);
    private final LerpedFloat sellScroll = LerpedFloat.linear().startWithValue(0D);
    /**
     * Clamped scroll from the last drawn frame. mouseClicked uses it so that hit tests match what
     * is on screen.
     */
    private float displayedScroll;
    /**
     * Pixel offset into the ribbon, kept between 0 and maxRibbonScroll().
     */
    private int ribbonScroll;
    /**
     * Total width of all bubbles, including the gap after each one.
     */
    private int ribbonWidth;
    /**
     * Armed by the add bubble. The next click on a player slot that holds a funding stack
     * quick-moves that stack.
     */
    private boolean fundingPickup;
    private List<Bubble> bubbles = List.of();
    /**
     * Snapshot of the twelve fund stacks with their fund counts. refreshBubbles compares against
     * it to skip rebuilding.
     */
    private List<ItemStack> displayedCarriers = List.of();
    /**
     * Set in scheduleField when the hovered text is cut off, and shown as a tooltip by render.
     * drawRules resets it on every frame.
     */
    private Component clippedRuleText;
    /**
     * Set only while the editor or the currency list is open; closeModal clears it when the editor
     * closes.
     */
    private Draft draft;
    private boolean excludeOwn;
    /**
     * Rebuilt on every renderEditor call; when hover regions overlap, the last assignment wins.
     */
    private Component editorTip;
    /**
     * Created by openEditor. init repositions them only while a draft exists.
     */
    private NumberField price;
    private NumberField threshold;
    private NumberField limit;

    public TrainTradeScreen(TrainTradeScheduleMenu menu, Inventory inventory, Component title) {
        // "account" matches the layout that init and changePage pick for the starting FUNDS page.
        super(menu, inventory, title, "account");
    }

    @Override
    protected void init() {
        super.init();
        // init runs again after a resize, so the layout must follow the current page rather than
        // the one passed to the constructor.
        dimensions(page == Page.FUNDS ? "account" : "train");
        focus(null);
        // The edit boxes use absolute screen coordinates, which depend on leftPos and topPos;
        // those change on resize.
        if (draft != null) {
            price.reposition();
            threshold.reposition();
            limit.reposition();
        }
        // placeSlots runs even when refreshBubbles reports no change, because a resize can move
        // the ribbon.
        refreshBubbles();
        placeSlots();
    }
    /**
     * Switching pages clears the armed pickup, the focus and any drag, then applies the new page's
     * layout.
     */
    private void changePage(Page next) {
        if (page == next) return;
        page = next;
        fundingPickup = false;
        focus(null);
        clearDraggingState();
        dimensions(page == Page.FUNDS ? "account" : "train");
        if (page == Page.FUNDS) refreshBubbles(); else
            displayedScroll = Math.clamp(scroll().getValue(), 0F, maxRuleScroll());
        placeSlots();
    }
    /**
     * Parks every slot from 2 onward, then shows the fund and player slots only on the funds page.
     * Slots 0 and 1 stay docked on every page.
     */
    private void placeSlots() {
        move(0, dock("red")); move(1, dock("blue"));
        for (int i = FUND_START; i < menu.slots.size(); i++) position(i, HIDDEN_COORDINATE, HIDDEN_COORDINATE);
        if (page != Page.FUNDS) return;
        for (Bubble bubble : bubbles) {
            TradeUiLayout.Box slot = bubbleSlot(bubble);
            // A fund slot is shown only when it lies fully inside the ribbon horizontally. Bubbles
            // that are scrolled partly out keep their slot parked, so it can't be clicked.
            if (slot.x() >= RIBBON.x() && slot.right() <= RIBBON.right()) move(bubble.slot, slot);
        }
        int inventoryX = TradeUiLayout.coord(0, "account", "inventoryOrigin"), inventoryY = TradeUiLayout.coord(1, "account", "inventoryOrigin");
        int hotbarX = TradeUiLayout.coord(0, "account", "hotbarOrigin"), hotbarY = TradeUiLayout.coord(1, "account", "hotbarOrigin");
        // A 9-column grid with an 18 px pitch and a 1 px inset. For example, i = 10 is column 1,
        // row 1, at inventoryX + 19, inventoryY + 19.
        for (int i = 0; i < 27; i++) position(PLAYER_START + i, inventoryX + i % 9 * 18 + 1, inventoryY + i / 9 * 18 + 1);
        for (int i = 0; i < 9; i++) position(PLAYER_START + 27 + i, hotbarX + i * 18 + 1, hotbarY + 1);
    }
    /**
     * The +1 puts the 16 px slot inside its 18 px frame.
     */
    private void move(int slot, TradeUiLayout.Box frame) { position(slot, frame.x() + 1, frame.y() + 1); }
    private void position(int slot, int x, int y) {
        Slot target = menu.slots.get(slot);
        // The cast to TradeSlotPosition sets the slot's coordinates. The call is skipped when the
        // slot is already in place.
        if (target.x != x || target.y != y) ((TradeSlotPosition) target).afn$place(x, y);
    }
    @Override
    protected boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
        return x >= 0 && y >= 0 && super.isHovering(x, y, width, height, mouseX, mouseY);
    }
    @Override
    protected void renderSlot(GuiGraphics graphics, Slot slot) { if (slot.x >= 0) super.renderSlot(graphics, slot); }
    @Override
    protected void containerTick() {
        // refreshBubbles returns true only after a rebuild, and only then do the slots need
        // moving.
        if (page == Page.FUNDS && refreshBubbles()) placeSlots();
        if (page != Page.FUNDS) {
            int max = maxRuleScroll();
            // If rules are removed or cards get shorter, a chase target above the new maximum is
            // pulled back.
            if (scroll().getChaseTarget() > max) scroll().chase(max, 0.7F, LerpedFloat.Chaser.EXP);
            scroll().tickChaser();
        }
        // Runs on every tick so that a waiting draft picks the first currency once currency page 0
        // arrives with entries.
        selectDefaultCurrency();
    }
    private boolean refreshBubbles() {
        // The first call finds an empty snapshot whose size is not 12, so it always rebuilds.
        // After that, a rebuild happens only when a fund count or an item differs.
        boolean unchanged = displayedCarriers.size() == FUND_PAGE_SIZE;
        for (int i = 0; unchanged && i < FUND_PAGE_SIZE; i++) {
            ItemStack last = displayedCarriers.get(i);
            int slot = FUND_START + i;
            // The count comes from menu.fundCount rather than from the slot stack, so a stored
            // count can exceed what the stack shows.
            unchanged = last.getCount() == menu.fundCount(slot)
                    && ItemStack.isSameItemSameComponents(last, menu.slots.get(slot).getItem());
        }
        if (unchanged) return false;
        List<ItemStack> snapshot = new ArrayList<>(FUND_PAGE_SIZE);
        List<Bubble> next = new ArrayList<>();
        int start = 0, firstOpenSlot = -1;
        for (int i = 0; i < FUND_PAGE_SIZE; i++) {
            int index = FUND_START + i;
            ItemStack stack = menu.slots.get(index).getItem().copyWithCount(menu.fundCount(index));
            snapshot.add(stack);
            // Empty fund slots get no bubble. Only the first empty slot is kept, for the single
            // add bubble.
            if (stack.isEmpty()) {
                if (firstOpenSlot < 0) firstOpenSlot = index;
                continue;
            }
            List<CurrencyLabel> labels = new ArrayList<>();
            int width = BUBBLE_CONTENT;
            // One stack can give several funds; each gets its own column. For example, a column
            // whose wider text plus padding is 20 px is widened to 38, and one at 150 is cut to
            // 104.
            for (TrainTradeScheduleData.Fund fund : TrainTradeScheduleData.funds(List.of(stack)).values()) {
                String money = dollars(fund.balance());
                int group = Math.clamp(Math.max(font.width(fund.name()), font.width(money)) + BUBBLE_PADDING, 38, 104);
                labels.add(new CurrencyLabel(fund, money, width, group));
                width += group;
            }
            // A stack that TrainFuturesExchange.claim recognizes gets one more column, showing its
            // hover name and "×count".
            TicketData future = TrainFuturesExchange.claim(stack);
            Component futureName = future == null ? null : stack.getHoverName();
            String futureCount = future == null ? "" : "×" + stack.getCount();
            if (futureName != null) width += Math.clamp(Math.max(font.width(futureName), font.width(futureCount)) + BUBBLE_PADDING, 38, 104);
            // width + 4 leaves a margin on the right; the bubble is never narrower than 38 px.
            int bubbleWidth = Math.max(38, width + 4);
            next.add(new Bubble(index, start, bubbleWidth, List.copyOf(labels), false, futureName, futureCount));
            start += bubbleWidth + BUBBLE_GAP;
        }
        // The add bubble is 33 px wide. When no fund slot is empty there is no add button, so the
        // pickup mode is turned off.
        if (firstOpenSlot >= 0) {
            next.add(new Bubble(firstOpenSlot, start, 33, List.of(), true, null, ""));
            start += 33 + BUBBLE_GAP;
        } else fundingPickup = false;
        ribbonWidth = start;
        // Clamps the offset when the ribbon has shrunk.
        ribbonScroll = Math.min(ribbonScroll, maxRibbonScroll());
        displayedCarriers = List.copyOf(snapshot);
        bubbles = List.copyOf(next);
        return true;
    }
    /**
     * ribbonWidth includes a trailing gap, which is removed here. If the ribbon were 300 px, the
     * viewport 200 and the gap 4, the maximum offset would be 96.
     */
    private int maxRibbonScroll() { return Math.max(0, ribbonWidth - RIBBON.width() - BUBBLE_GAP); }
    private TradeUiLayout.Box bubbleBox(Bubble bubble) {
        // Ribbon-relative positions are turned into panel coordinates by subtracting the scroll;
        // the y offset is 2.
        return new TradeUiLayout.Box(RIBBON.x() + bubble.left - ribbonScroll, RIBBON.y() + 2, bubble.width, BUBBLE_HEIGHT);
    }
    private TradeUiLayout.Box bubbleSlot(Bubble bubble) {
        TradeUiLayout.Box frame = bubbleBox(bubble);
        return FUND_SLOT.offset(frame.x(), frame.y());
    }
    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The pose is translated to leftPos and topPos below, so all drawing and the mouse values
        // x and y are panel-local.
        boolean funding = page == Page.FUNDS;
        background(graphics, funding ? "account" : "train");
        graphics.pose().pushPose();
        graphics.pose().translate(leftPos, topPos, 0);
        int x = mouseX-leftPos, y = mouseY-topPos;
        if (funding) drawFunds(graphics, x, y); else
            drawRules(graphics, x, y, minecraft.getTimer().getGameTimeDeltaPartialTick(false));
        // The tab for the current page is drawn as selected.
        for (DockButton tab : TABS) button(graphics, dock(tab.name), tab.icon, x, y, page == tab.page, true);
        frequencySlot(graphics, true, dock("red")); frequencySlot(graphics, false, dock("blue"));
        button(graphics, dock("confirm"), "check", x, y, false, true);
        graphics.pose().popPose();
    }
    private void drawRules(GuiGraphics graphics, int x, int y, float partialTick) {
        label(graphics, title, TRAIN_TITLE, 0xff353535, true);
        TradeUiLayout.Box viewport = ruleViewport();
        clippedRuleText = null;
        clip(graphics, viewport);
        // Card culling, card hovering and clicks all use this clamped value.
        displayedScroll = Math.clamp(scroll().getValue(partialTick), 0F, maxRuleScroll());
        // Moves the mouse into the scrolled content space, so that it lines up with the card
        // boxes.
        double contentMouseY = (double) y + displayedScroll;
        int top = viewport.y() + FIRST_ROW, rail = rowLeft() + 8;
        // The dark rail stays fixed over the whole viewport; the light rail and the cards below
        // move with the scroll.
        stretch(graphics, AllGuiTextures.SCHEDULE_STRIP_DARK, rail, viewport.y(), 3, viewport.height());
        graphics.pose().pushPose(); graphics.pose().translate(0, -displayedScroll, 0);
        stretch(graphics, AllGuiTextures.SCHEDULE_STRIP_LIGHT, rail, top - FIRST_ROW, 3, FIRST_ROW);
        List<TrainTradeScheduleData.Rule> rules = rules();
        for (int i = 0; i < rules.size(); i++) {
            TradeUiLayout.Box card = card(i, top);
            // Only cards that overlap the viewport after scrolling are drawn, but top still moves
            // past every card. A card counts as hovered only while the mouse is inside the
            // viewport as well.
            if (card.y() - displayedScroll < viewport.bottom() && card.bottom() + ROW_GAP - displayedScroll > viewport.y())
                drawCard(graphics, card, i, rules.get(i), x, contentMouseY, viewport.contains(x, y) && card.contains(x, contentMouseY));
            top = card.bottom() + ROW_GAP;
        }
        // The add card appears only below fewer than 32 rules; maxRuleScroll and mouseClicked use
        // the same limit.
        if (rules.size() < 32) {
            TradeUiLayout.Box add = addBox(top);
            AllGuiTextures.SCHEDULE_STRIP_END.render(graphics, rail - 4, top);
            AllGuiTextures.SCHEDULE_CARD_NEW.render(graphics, add.x(), add.y());
        }
        graphics.pose().popPose(); graphics.disableScissor();
        if (menu.installed()) label(graphics, tr("capacity").append("  " + menu.cargoUsed() + " / " + menu.cargoCapacity()),
                TRAIN_SUMMARY, 0xfff6f6f6, true);
    }
    /**
     * Stacked stretches form a card with cut corners: two offset light rectangles, a dark inset, a
     * medium body and a light header 22 px high.
     */
    private void drawCard(GuiGraphics g, TradeUiLayout.Box card, int index, TrainTradeScheduleData.Rule rule, int mouseX, double mouseY, boolean hovered) {
        int x = card.x(), y = card.y(), w = card.width(), h = card.height();
        stretch(g, AllGuiTextures.SCHEDULE_CARD_LIGHT, x, y + 1, w, h - 2);
        stretch(g, AllGuiTextures.SCHEDULE_CARD_LIGHT, x + 1, y, w - 2, h);
        stretch(g, AllGuiTextures.SCHEDULE_CARD_DARK, x + 1, y + 1, w - 2, h - 2);
        stretch(g, AllGuiTextures.SCHEDULE_CARD_MEDIUM, x + 2, y + 2, w - 4, h - 4);
        stretch(g, AllGuiTextures.SCHEDULE_CARD_LIGHT, x + 2, y + 2, w - 4, 22);
        // The rail strip reaches h + ROW_GAP so that it joins the next card.
        stretch(g, AllGuiTextures.SCHEDULE_STRIP_LIGHT, x + 8, y, 3, h + ROW_GAP);
        AllGuiTextures.SCHEDULE_STRIP_TRAVEL.render(g, x + 4, y + 6);
        sprite(g, "priceCoin", new TradeUiLayout.Box(x + 4, y + 28, 11, 16));
        AllGuiTextures.SCHEDULE_STRIP_DOTTED.render(g, x + 4, card.bottom() - 3);
        ItemStack item = rule.item();
        scheduleField(g, x + 26, y + 5, item.getHoverName(), item, mouseX, mouseY, hovered);
        // On sell pages the price is a minimum (≥); on buy pages it is a maximum (≤).
        // stripTrailing removes the space left when the currency name is empty.
        String cost = (page == Page.SELL ? "≥ " : "≤ ") + dollars(rule.unitPrice()) + " " + rule.currencyName();
        scheduleField(g, x + 26, y + 27, Component.literal(cost.stripTrailing()), ItemStack.EMPTY, mouseX, mouseY, hovered);
        // A buy rule with threshold 0 uses the restock text, which takes only the limit. Other buy
        // rules show threshold and limit, and sell rules choose the limited or the unlimited text.
        Component summary = page == Page.BUY ? rule.threshold() == 0
                ? tr("buy_rule_summary_restock", rule.limit())
                : tr("buy_rule_summary", rule.threshold(), rule.limit())
                : tr(rule.limited() ? "sell_rule_summary" : "sell_rule_summary_unlimited",
                rule.threshold(), rule.limit());
        scheduleField(g, x + 26, y + 45, summary, ItemStack.EMPTY, mouseX, mouseY, hovered);
        // Each status line adds 12 px. cardHeight adds the same amounts, so the two must stay in
        // step or the cards will overlap.
        int statusY = y + ROW_HEIGHT - 1;
        if (menu.installed()) {
            label(g, tr("stock").append("  " + menu.stock(item)), new TradeUiLayout.Box(x + 26, statusY, w - 32, 12), 0xfff6f6f6, false);
            statusY += 12;
        }
        if (page == Page.BUY && !menu.buyFunded(index)) {
            label(g, tr("fund_missing"), new TradeUiLayout.Box(x + 26, statusY, w - 32, 12), 0xffebbd97, false);
        }
        if (hovered) g.fill(x + 2, y + 2, card.right() - 2, y + 24, 0x16ffffff);
    }
    /**
     * Draws a pill-shaped field whose width follows the text. For example, 40 px of text with no
     * item gives 6 + 40 + 5 = 51 px, capped at CARD_WIDTH - 33.
     */
    private void scheduleField(GuiGraphics g, int x, int y, Component text, ItemStack item, int mouseX, double mouseY, boolean hovered) {
        boolean hasItem = !item.isEmpty();
        int inset = hasItem ? 26 : 6, width = Math.min(CARD_WIDTH - 33, font.width(text) + inset + 5);
        stretch(g, AllGuiTextures.SCHEDULE_CONDITION_MIDDLE, x, y, width, 16);
        AllGuiTextures.SCHEDULE_CONDITION_LEFT.render(g, x - 3, y);
        AllGuiTextures.SCHEDULE_CONDITION_RIGHT.render(g, x + width - 2, y);
        if (hasItem) { AllGuiTextures.SCHEDULE_CONDITION_ITEM.render(g, x + 3, y); g.renderItem(item, x + 4, y); }
        TradeUiLayout.Box textBox = new TradeUiLayout.Box(x + inset, y, width - inset - 3, 16);
        label(g, text, textBox, 0xfff6f6f6, false);
        // Cut-off text under the mouse is remembered so that render can show all of it as a
        // tooltip.
        if (hovered && textBox.contains(mouseX, mouseY) && font.width(text) > textBox.width()) clippedRuleText = text;
    }
    private static void stretch(GuiGraphics g, AllGuiTextures texture, int x, int y, int w, int h) { UIRenderHelper.drawStretched(g, x, y, w, h, 0, texture); }
    private void drawFunds(GuiGraphics graphics, int x, int y) {
        label(graphics, tr("account"), ACCOUNT_TITLE, 0xff353535, true);
        label(graphics, playerInventoryTitle, INV_TITLE, 0xff353535, false);
        // Arrows and the counter appear only when there is more than one fund page. The counter is
        // 1-based: page 0 with lastFundPage 2 shows "1/3".
        if (menu.lastFundPage() > 0) {
            pageArrow(graphics, FUND_PREVIOUS, "<", x, y, menu.fundPage() > 0);
            pageArrow(graphics, FUND_NEXT, ">", x, y, menu.fundPage() < menu.lastFundPage());
            label(graphics, Component.literal(menu.fundPage() + 1 + "/" + (menu.lastFundPage() + 1)),
                    new TradeUiLayout.Box(155, 2, 33, 12), 0xff353535, true);
        }
        clip(graphics, RIBBON);
        for (Bubble bubble : bubbles) {
            TradeUiLayout.Box bounds = bubbleBox(bubble);
            // Bubbles that lie fully outside the ribbon are skipped. The scissor clip cuts off
            // those that are partly outside.
            if (bounds.right() <= RIBBON.x() || bounds.x() >= RIBBON.right()) continue;
            TradeUiLayout.Box slot = bubbleSlot(bubble);
            sprite(graphics, "fundBubbleLeft", new TradeUiLayout.Box(bounds.x(), bounds.y(), 7, bounds.height()));
            // The middle is tiled in 4 px steps from the 7 px left cap to the 1 px right cap; the
            // last tile is cut to the width that remains.
            for (int start = bounds.x() + 7; start < bounds.right() - 1; start += 4)
                sprite(graphics, "fundBubbleTile", new TradeUiLayout.Box(start, bounds.y(), Math.min(4, bounds.right() - 1 - start), bounds.height()));
            sprite(graphics, "fundBubbleRight", new TradeUiLayout.Box(bounds.right() - 1, bounds.y(), 1, bounds.height()));
            // The add bubble is drawn as a button that stays selected while pickup mode is armed.
            if (bubble.append) button(graphics, slot, "fundAdd", x, y, fundingPickup, true);
            else sprite(graphics, "slot", slot);
            if (bubble.futureName != null) {
                int width = bounds.width() - BUBBLE_CONTENT - 4, left = bounds.x() + BUBBLE_CONTENT;
                label(graphics, bubble.futureName, new TradeUiLayout.Box(left, bounds.y() + 4, width, 12), 0xfff6f6f6, false);
                label(graphics, Component.literal(bubble.futureCount), new TradeUiLayout.Box(left, bounds.y() + 17, width, 11), 0xffe9c978, false);
            }
            for (CurrencyLabel currency : bubble.currencies) {
                int left = bounds.x() + currency.left;
                label(graphics, Component.literal(currency.fund.name()), new TradeUiLayout.Box(left, bounds.y() + 4, currency.width - 3, 12), 0xfff6f6f6, false);
                label(graphics, Component.literal(currency.balance), new TradeUiLayout.Box(left, bounds.y() + 17, currency.width - 3, 11), 0xffe9c978, false);
            }
        }
        graphics.disableScissor();
    }
    private void pageArrow(GuiGraphics graphics, TradeUiLayout.Box box, String text, int x, int y, boolean enabled) {
        // A disabled arrow ignores hover; an enabled one shows its hover state.
        frame(graphics, !enabled ? "disabled" : box.contains(x, y) ? "hover" : "button", box);
        label(graphics, Component.literal(text), box, enabled ? 0xfff6f6f6 : 0xffbfbfbf, true);
    }
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float time) {
        int x = mouseX - leftPos, y = mouseY - topPos;
        // With no overlay open, the container renders normally and extra tooltips are added on
        // top.
        if (!modal()) {
            super.render(graphics, mouseX, mouseY, time);
            renderTooltip(graphics, mouseX, mouseY);
            // The add hint is shown only while nothing is carried, matching the condition
            // clickFunding checks before toggling pickup.
            if (page == Page.FUNDS && RIBBON.contains(x, y) && menu.getCarried().isEmpty() && bubbles.stream().anyMatch(bubble -> bubble.append && bubbleSlot(bubble).contains(x, y)))
                graphics.renderTooltip(font, tr("asset_add"), mouseX, mouseY);
            if (page != Page.FUNDS && clippedRuleText != null)
                graphics.renderTooltip(font, clippedRuleText, mouseX, mouseY);
            // Only the first tab under the mouse gets a tooltip.
            for (DockButton button : TABS)
                if (dock(button.name).contains(x, y)) { graphics.renderTooltip(font, tr(button.name), mouseX, mouseY); break; }
            return;
        }
        // When a modal is open, super.render is skipped, so slots and the page underneath are not
        // drawn. Only a dimmed backdrop and the overlay appear.
        renderTransparentBackground(graphics);
        graphics.pose().pushPose(); graphics.pose().translate(leftPos, topPos, 0);
        switch (overlay) {
            case EDITOR -> renderEditor(graphics, x, y, time);
            case CURRENCY -> renderCurrencies(graphics, x, y);
            default -> {
            }
        }
        graphics.pose().popPose();
        // Drawn after popPose because renderTooltip takes screen coordinates.
        if (overlay == Overlay.EDITOR && editorTip != null) graphics.renderTooltip(font, editorTip, mouseX, mouseY);
    }
    private void renderEditor(GuiGraphics g, int x, int y, float time) {
        editorTip = null;
        AllGuiTextures skin = AllGuiTextures.SCHEDULE_EDITOR;
        // The editor background has three parts: a 68 px top, 24 copies of a 4 px strip from v =
        // 16 filling rows 68 to 163, and a 21 px bottom from v = 68. That makes 185 px in all.
        g.blit(skin.location, 0, EDITOR_SHIFT, 0, 0, 256, 68);
        for (int row = 68; row < 164; row += 4) g.blit(skin.location, 0, EDITOR_SHIFT + row, 0, 16, 256, 4);
        g.blit(skin.location, 0, EDITOR_SHIFT + 164, 0, 68, 256, 21);
        label(g, tr(page == Page.BUY ? "buy_conditions" : "sell_conditions"), editor(5, 1, 246, 13), 0xff353535, true);
        sprite(g, "priceCoin", editor(58, 25, 11, 16));
        MutableComponent currency = draft.currency == null ? tr("choose_currency") : Component.literal(draft.currencyName);
        label(g, currency, editor(76, 24, 120, 18), 0xfff6f6f6, false);
        if (RULE_CURRENCY.contains(x, y)) editorTip = tr("money").append(" · ").append(currency);
        if (!draft.item.isEmpty()) g.renderItem(draft.item, RULE_ITEM.x() + 1, RULE_ITEM.y() + 1);
        Component item = draft.item.isEmpty() ? tr("rule_item") : draft.item.getHoverName();
        stretch(g, AllGuiTextures.SCHEDULE_CONDITION_MIDDLE, 81, RULE_ITEM.y() + 1, 117, 16);
        AllGuiTextures.SCHEDULE_CONDITION_LEFT.render(g, 77, RULE_ITEM.y() + 1);
        AllGuiTextures.SCHEDULE_CONDITION_RIGHT.render(g, 198, RULE_ITEM.y() + 1);
        label(g, item, editor(86, 47, 109, 18), 0xfff6f6f6, false);
        if (RULE_ITEM.contains(x, y)) editorTip = item;
        // The limit caption is shown only on buy pages. On sell pages the toggle at SELL_TOGGLE,
        // on the same row, labels the field instead.
        price.render(g, x, y, time, true); threshold.render(g, x, y, time, true); limit.render(g, x, y, time, page == Page.BUY);
        if (page == Page.SELL) toggle(g, SELL_TOGGLE, AllIcons.I_CONFIRM, tr("sell_limit"), limit.input.active, x, y);
        toggle(g, SELF_TOGGLE, AllIcons.I_BLACKLIST, tr("exclude_own_shops"), excludeOwn, x, y);
        // Delete is active only for an existing rule (index ≥ 0).
        editorButton(g, RULE_DELETE, AllIcons.I_TRASH, tr("delete"), draft.index >= 0, false, x, y);
        // The save tooltip explains why saving is blocked when the goods are the chosen settlement
        // currency.
        MutableComponent saveTip = TradeGoods.isSettlementCurrency(draft.item, draft.currency)
                ? tr("same_currency_goods") : tr("save");
        // Save is active exactly when stagedRule would produce a rule.
        editorButton(g, RULE_SAVE, AllIcons.I_CONFIRM, saveTip, stagedRule() != null, false, x, y);
        editorButton(g, RULE_CANCEL, AllIcons.I_CONFIG_BACK, CommonComponents.GUI_CANCEL, true, false, x, y);
        if (menu.installed()) label(g, tr("stock").append("  " + menu.stock(draft.item)), editor(45, 171, 160, 12), 0xff353535, true);
    }
    private void toggle(GuiGraphics g, TradeUiLayout.Box row, AllIcons icon, Component name, boolean enabled, int x, int y) {
        editorButton(g, new TradeUiLayout.Box(row.x(), row.y(), 18, 18), icon, name, true, enabled, x, y);
        label(g, name, new TradeUiLayout.Box(row.x() + 21, row.y(), row.width() - 21, 18), 0xfff6f6f6, false);
        // The tooltip adds the on or off state to the toggle's name.
        if (row.contains(x, y)) editorTip = name.copy().append(" · ").append(enabled ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF);
    }
    private void editorButton(GuiGraphics g, TradeUiLayout.Box box, AllIcons icon, Component name, boolean active, boolean selected, int x, int y) {
        // Precedence is disabled, then selected (green), then hover, then normal.
        AllGuiTextures skin = !active ? AllGuiTextures.BUTTON_DISABLED : selected ? AllGuiTextures.BUTTON_GREEN : box.contains(x, y) ? AllGuiTextures.BUTTON_HOVER : AllGuiTextures.BUTTON;
        skin.render(g, box.x(), box.y()); icon.render(g, box.x() + 1, box.y() + 1);
        // The tip is set on hover even when the button is inactive, so a disabled save still
        // explains itself.
        if (box.contains(x, y)) editorTip = name;
    }
    /**
     * index is -1 for a new rule. A new rule starts with price and threshold "0" and limit "64".
     * The price and threshold fields have a minimum of 0, and the limit field a minimum of 1.
     */
    private void openEditor(int index, TrainTradeScheduleData.Rule rule) {
        enterModal(); overlay = Overlay.EDITOR; excludeOwn = rule != null && rule.excludeOwn();
        draft = rule == null ? new Draft(index, ItemStack.EMPTY, null, "")
                : new Draft(index, rule.item(), rule.currency(), rule.currencyName());
        price = new NumberField(RULE_PRICE, tr(page == Page.BUY ? "train_buy_unit_price" : "min_price"),
                rule == null ? "0" : TicketCurrency.format(rule.unitPrice()), true, 0);
        threshold = new NumberField(RULE_THRESHOLD, tr(page == Page.BUY ? "buy_threshold" : "sell_threshold"),
                rule == null ? "0" : Integer.toString(rule.threshold()), false, 0);
        limit = new NumberField(RULE_LIMIT, tr(page == Page.BUY ? "buy_limit" : "sell_limit"),
                rule != null && rule.limited() ? Integer.toString(rule.limit()) : "64", false, 1);
        // On buy pages the limit is enabled when the editor opens; on sell pages only an existing
        // rule that is limited enables it.
        limit.enabled(page == Page.BUY || rule != null && rule.limited());
        // Requests page 0 so that selectDefaultCurrency, here or on a later tick, can take the
        // first visible currency.
        if (draft.currency == null && menu.currencyPage() != 0) menu.requestCurrencyPage(0);
        selectDefaultCurrency();
    }
    private void selectDefaultCurrency() {
        if (draft != null && draft.currency == null && menu.currencyPage() == 0 && !menu.visibleCurrencies().isEmpty())
            draft = draft.withCurrency(menu.visibleCurrencies().getFirst());
    }
    private void openItemPicker() {
        // The picker gets a check that the editor overlay is still open, and a callback that
        // replaces the draft's item.
        enterModal(); minecraft.pushGuiLayer(new TradeItemPicker(this, TradeItemPicker.currencySamples(minecraft.player),
                () -> overlay == Overlay.EDITOR, stack -> draft = draft.withItem(stack)));
    }
    /**
     * closeModal returns from this overlay to the editor rather than closing everything.
     */
    private void openCurrencyPicker() { enterModal(); overlay = Overlay.CURRENCY; if (menu.currencyPage() != 0) menu.requestCurrencyPage(0); }
    /**
     * Returns null for any input that can't be saved, which disables save and makes a save click
     * do nothing.
     */
    private TrainTradeScheduleData.Rule stagedRule() {
        if (draft.item.isEmpty() || draft.currency == null || threshold.input.getValue().isEmpty()) return null;
        // Goods that are the rule's own settlement currency cannot form a trade rule.
        if (TradeGoods.isSettlementCurrency(draft.item, draft.currency)) return null;
        int thresholdAmount = count(threshold.input.getValue());
        int limitAmount = limit.input.active ? count(limit.input.getValue()) : 0;
        // A limit that is enabled but zero is rejected. A buy threshold above its limit is
        // rejected too: threshold 10 with limit 5 gives null.
        if (limit.input.active && limitAmount == 0 || page == Page.BUY && thresholdAmount > limitAmount) return null;
        try {
            return new TrainTradeScheduleData.Rule(draft.item, TrainTradeScheduleData.parsePrice(price.input.getValue()),
                    thresholdAmount, limitAmount, draft.currency, draft.currencyName, excludeOwn);
        } catch (IllegalArgumentException ignored) { return null; }
    }
    /**
     * Header controls are measured from the panel's right edge: close at 23, previous at 64, next
     * at 45, each 18 px square.
     */
    private static TradeUiLayout.Box currencyControl(int fromRight) {
        return new TradeUiLayout.Box(CURRENCY_PANEL.right() - fromRight, CURRENCY_PANEL.y() + 5, 18, 18);
    }
    private static TradeUiLayout.Box currencyRow(int i) {
        // Rows are 19 px high and spaced 20 px apart, starting 26 px below the panel top.
        return new TradeUiLayout.Box(CURRENCY_PANEL.x() + 6, CURRENCY_PANEL.y() + 26 + i * 20, CURRENCY_PANEL.width() - 12, 19);
    }
    private void renderCurrencies(GuiGraphics g, int x, int y) {
        frame(g, "dialog", CURRENCY_PANEL);
        label(g, tr("choose_currency"), new TradeUiLayout.Box(CURRENCY_PANEL.x() + 8, CURRENCY_PANEL.y() + 5, 130, 18), 0xfff6f6f6, false);
        button(g, currencyControl(23), "cross", x, y, false, true);
        if (menu.lastCurrencyPage() > 0) {
            pageArrow(g, currencyControl(64), "<", x, y, menu.currencyPage() > 0);
            pageArrow(g, currencyControl(45), ">", x, y, menu.currencyPage() < menu.lastCurrencyPage());
        }
        List<TrainTradeScheduleData.Fund> choices = menu.visibleCurrencies();
        if (choices.isEmpty()) label(g, tr("train_no_currency"), CURRENCY_PANEL.inset(8), 0xfff6f6f6, true);
        for (int i = 0; i < choices.size(); i++) {
            TrainTradeScheduleData.Fund fund = choices.get(i); TradeUiLayout.Box row = currencyRow(i);
            // The row whose key equals the draft's currency is drawn as selected.
            frame(g, fund.key().equals(draft.currency) ? "on" : row.contains(x, y) ? "hover" : "button", row);
            // The balance gets at most 85 px; the name gets the rest of the row.
            String balance = dollars(fund.balance()); int amountWidth = Math.min(85, font.width(balance));
            label(g, Component.literal(fund.name()), new TradeUiLayout.Box(row.x() + 5, row.y(), row.width() - amountWidth - 15, row.height()), 0xfff6f6f6, false);
            label(g, Component.literal(balance), new TradeUiLayout.Box(row.right() - amountWidth - 5, row.y(), amountWidth, row.height()), 0xfff6f6f6, false);
        }
    }
    @Override
    public boolean mouseClicked(double x, double y, int button) {
        double localX = x - leftPos, localY = y - topPos;
        // While a fund page change is pending, every click on the funds page is captured and
        // ignored.
        if (page == Page.FUNDS && menu.fundPagePending()) return capturePress(button);
        if (modal()) {
            // With an overlay open, every click is consumed, so none reaches the slots underneath.
            capturePress(button);
            switch (overlay) { case EDITOR -> clickEditor(x, y, localX, localY, button);
                case CURRENCY -> clickCurrency(localX, localY, button); default -> { } }
            return true;
        }
        if (button == 0) {
            for (DockButton tab : TABS) if (dock(tab.name).contains(localX, localY)) { changePage(tab.page); return capturePress(button); }
            if (dock("confirm").contains(localX, localY)) { menu.requestSave(); return capturePress(button); }
            if (page == Page.FUNDS && clickFunding(localX, localY)) return capturePress(button);
            // Cards are hit-tested only while nothing is carried. Clicks are mapped into content
            // space with displayedScroll, as drawRules draws them.
            if (page != Page.FUNDS && ruleViewport().contains(localX, localY) && menu.getCarried().isEmpty()) {
                List<TrainTradeScheduleData.Rule> rules = rules(); double contentY = localY + displayedScroll;
                // This matches drawRules' starting row, since ruleViewport keeps TRAIN_LIST's y.
                int top = TRAIN_LIST.y() + FIRST_ROW;
                for (int i = 0; i < rules.size(); i++) {
                    TradeUiLayout.Box card = card(i, top);
                    top = card.bottom() + ROW_GAP;
                    if (card.contains(localX, contentY)) { openEditor(i, rules.get(i)); return capturePress(button); }
                }
                if (rules.size() < 32 && addBox(top).contains(localX, contentY)) { openEditor(-1, null); return capturePress(button); }
            }
        }
        // Clicks not handled above, including those with other mouse buttons, go to normal slot
        // handling.
        return super.mouseClicked(x, y, button);
    }
    private boolean clickFunding(double x, double y) {
        // Only the next box steps forward; any other arrow click steps back.
        if (menu.lastFundPage() > 0 && (FUND_NEXT.contains(x, y) || FUND_PREVIOUS.contains(x, y))) {
            scrollFundsPage(FUND_NEXT.contains(x, y) ? 1 : -1);
            return true;
        }
        if (RIBBON.contains(x, y)) for (Bubble bubble : bubbles) {
            Slot slot = menu.slots.get(bubble.slot);
            // The add bubble counts only while its slot is placed on screen and nothing is
            // carried; clicking it toggles pickup mode.
            if (bubble.append && slot.x >= 0 && bubbleSlot(bubble).contains(x, y) && menu.getCarried().isEmpty()) {
                fundingPickup = !fundingPickup; return true;
            }
        }
        // Any other click disarms pickup first. Only a click on a player slot that holds a funding
        // stack then quick-moves it, as a shift-click would.
        if (fundingPickup) {
            fundingPickup = false;
            for (int i = PLAYER_START; i < menu.slots.size(); i++) {
                Slot slot = menu.slots.get(i);
                if (new TradeUiLayout.Box(slot.x, slot.y, 16, 16).contains(x, y)
                        && TrainTradeScheduleData.isFundingStack(slot.getItem()) && menu.getCarried().isEmpty()) {
                    slotClicked(slot, slot.index, 0, ClickType.QUICK_MOVE);
                    return true;
                }
            }
        }
        return false;
    }
    private void scrollFundsPage(int direction) {
        int next = menu.fundPage() + direction;
        // Out-of-range pages are ignored. A valid change resets the ribbon to its start and clears
        // pickup and dragging.
        if (next < 0 || next > menu.lastFundPage()) return;
        fundingPickup = false; ribbonScroll = 0; clearDraggingState();
        menu.requestFundPage(next);
    }
    private void clickEditor(double x, double y, double localX, double localY, int button) {
        // The number fields get the click first. Beyond them, only left clicks act on the editor.
        if (price.click(x, y, localX, localY, button) || threshold.click(x, y, localX, localY, button)
                || limit.click(x, y, localX, localY, button) || button != 0) return;
        // Drops focus from the edit boxes before handling a button.
        focus(null);
        if (RULE_CANCEL.contains(localX, localY)) closeModal();
        else if (RULE_ITEM.contains(localX, localY)) openItemPicker();
        else if (RULE_CURRENCY.contains(localX, localY)) openCurrencyPicker();
        else if (SELF_TOGGLE.contains(localX, localY)) excludeOwn = !excludeOwn;
        else if (page == Page.SELL && SELL_TOGGLE.contains(localX, localY)) limit.enabled(!limit.input.active);
        else if (draft.index >= 0 && RULE_DELETE.contains(localX, localY)) {
            // Sending a null rule for the draft's index deletes that rule.
            menu.sendRule(page == Page.BUY, draft.index, null); closeModal();
        } else if (RULE_SAVE.contains(localX, localY)) {
            TrainTradeScheduleData.Rule rule = stagedRule();
            // An invalid draft leaves the editor open.
            if (rule != null) { menu.sendRule(page == Page.BUY, draft.index, rule); closeModal(); }
        }
    }
    private void clickCurrency(double x, double y, int button) {
        if (button != 0) return;
        // Clicking close, or anywhere outside the panel, goes back to the editor.
        if (currencyControl(23).contains(x, y) || !CURRENCY_PANEL.contains(x, y)) { closeModal(); return; }
        if (menu.lastCurrencyPage() > 0) {
            if (currencyControl(64).contains(x, y)) { menu.requestCurrencyPage(menu.currencyPage() - 1); return; }
            if (currencyControl(45).contains(x, y)) { menu.requestCurrencyPage(menu.currencyPage() + 1); return; }
        }
        List<TrainTradeScheduleData.Fund> choices = menu.visibleCurrencies();
        for (int i = 0; i < choices.size(); i++) if (currencyRow(i).contains(x, y)) {
            // Choosing a row closes the list and returns to the editor with that currency.
            draft = draft.withCurrency(choices.get(i)); closeModal(); return;
        }
    }
    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        double localX = x - leftPos, localY = y - topPos;
        // In the editor, scrolling steps a hovered, enabled field by the sign of dy and is always
        // consumed.
        if (overlay == Overlay.EDITOR) {
            int steps = (int) Math.signum(dy);
            for (NumberField number : List.of(price, threshold, limit)) if (steps != 0 && number.input.active && number.box.contains(localX, localY)) {
                number.step(steps); return true;
            }
            return true;
        }
        // Scrolling up (positive dy) inside the list requests the previous currency page.
        if (overlay == Overlay.CURRENCY && CURRENCY_PANEL.contains(localX, localY)) menu.requestCurrencyPage(menu.currencyPage() - (int) Math.signum(dy));
        else if (!modal() && page == Page.FUNDS && RIBBON.contains(localX, localY)) {
            // Horizontal scroll is used when present, otherwise vertical, at 24 px per unit. dy =
            // 1 moves the ribbon 24 px back toward its start; slots are then placed again so the
            // visible ones stay clickable.
            int move = (int) Math.round((dx == 0 ? dy : dx) * 24D);
            ribbonScroll = Math.clamp(ribbonScroll - move, 0, maxRibbonScroll()); placeSlots();
        } else if (!modal() && page != Page.FUNDS && ruleViewport().contains(localX, localY)) {
            // Each step moves 12 px from the current chase target rather than the shown value, so
            // quick scrolls add up.
            chaseScroll(scroll().getChaseTarget() - (float) dy * 12F);
        }
        else return modal() || super.mouseScrolled(x, y, dx, dy);
        return true;
    }
    @Override
    protected boolean modal() { return overlay != Overlay.NONE; }
    /**
     * Closes one level at a time: the currency list returns to the editor, and the editor closes
     * fully and drops its draft.
     */
    @Override
    protected void closeModal() { if (overlay == Overlay.CURRENCY) overlay = Overlay.EDITOR; else { overlay = Overlay.NONE; draft = null; } focus(null); }
    private TradeUiLayout.Box dock(String button) {
        return page == Page.FUNDS ? TradeUiLayout.box("account", "dock", button) : TradeUiLayout.box("trainDock", button);
    }
    private List<TrainTradeScheduleData.Rule> rules() {
        return page == Page.SELL ? menu.data().sell() : menu.data().buy();
    }
    private LerpedFloat scroll() { return page == Page.SELL ? sellScroll : buyScroll; }
    /**
     * Total content height is first-row offset plus each card and gap plus the add card. For
     * example, 10 + 3 × (60 + 4) + (20 + 4) = 226 in a 180 px viewport gives a maximum scroll of
     * 46.
     */
    private int maxRuleScroll() {
        int height = FIRST_ROW, count = rules().size();
        for (int i = 0; i < count; i++) height += cardHeight(i) + ROW_GAP;
        if (count < 32) height += ADD.height() + 4;
        return Math.max(0, height - ruleViewport().height());
    }
    private void chaseScroll(float target) {
        scroll().chase(Math.clamp(target, 0F, maxRuleScroll()), 0.7F, LerpedFloat.Chaser.EXP);
    }
    private TradeUiLayout.Box ruleViewport() {
        // When menu.installed() is true, the list gets the "captainListHeight" layout height
        // instead of the full list area.
        return menu.installed() ? new TradeUiLayout.Box(TRAIN_LIST.x(), TRAIN_LIST.y(), TRAIN_LIST.width(),
                TradeUiLayout.number("train", "captainListHeight")) : TRAIN_LIST;
    }
    private static int rowLeft() { return TRAIN_LIST.x() + 9; }
    /**
     * Must match the status lines drawCard adds: 12 px for stock and 12 px for a missing fund.
     */
    private int cardHeight(int index) {
        int height = ROW_HEIGHT;
        if (menu.installed()) height += 12;
        if (page == Page.BUY && !menu.buyFunded(index)) height += 12;
        return height;
    }
    private TradeUiLayout.Box card(int index, int y) { return new TradeUiLayout.Box(rowLeft(), y, CARD_WIDTH, cardHeight(index)); }
    private static TradeUiLayout.Box addBox(int y) { return ADD.offset(rowLeft(), y); }
    private static TradeUiLayout.Box train(String area) { return TradeUiLayout.box("train", area); }
    private static TradeUiLayout.Box account(String area) { return TradeUiLayout.box("account", area); }
    private static TradeUiLayout.Box editor(int x, int y, int width, int height) { return new TradeUiLayout.Box(x, y + EDITOR_SHIFT, width, height); }
    private enum Page { FUNDS, BUY, SELL }
    private enum Overlay { NONE, EDITOR, CURRENCY }
    private record DockButton(String name, String icon, Page page) {}
    private record CurrencyLabel(TrainTradeScheduleData.Fund fund, String balance, int left, int width) {}
    /**
     * slot is the menu slot index; left is the offset inside the ribbon before scrolling; append
     * marks the add bubble.
     */
    private record Bubble(int slot, int left, int width, List<CurrencyLabel> currencies, boolean append,
            Component futureName, String futureCount) {}
    /**
     * index is -1 for a new rule; with-methods return copies with one field changed.
     */
    private record Draft(int index, ItemStack item, TicketCurrency.Key currency, String currencyName) {
        Draft withItem(ItemStack next) { return new Draft(index, next, currency, currencyName); }
        Draft withCurrency(TrainTradeScheduleData.Fund next) { return new Draft(index, item, next.key(), next.name()); }
    }
    /**
     * An edit box plus a 13 px strip on its right with up and down arrows.
     */
    private final class NumberField {
        private final TradeUiLayout.Box box;
        private final TradeUiLayout.Box text;
        private final Component message;
        private final SelectableEditBox input;
        private final boolean decimal;
        private final int minimum;
        NumberField(TradeUiLayout.Box box, Component message, String value, boolean decimal, int minimum) {
            this.box = box; this.message = message; this.decimal = decimal; this.minimum = minimum;
            text = new TradeUiLayout.Box(box.x(), box.y(), box.width() - 13, box.height());
            // Decimal fields use the decimal filter and integer fields the digit filter, with 64
            // or 6 passed as the size argument.
            input = field(text, message, value, decimal ? 64 : 6, decimal ? TradingScreen::decimal : TradingScreen::digits);
        }
        void reposition() {
            // The text is centered vertically in its box: a box 18 px high places it 4 px down.
            input.setX(leftPos + text.x() + 3); input.setY(topPos + text.y() + (text.height() - 9) / 2);
        }
        void enabled(boolean enabled) { input.active = enabled; input.setEditable(enabled); }
        void render(GuiGraphics graphics, int x, int y, float time, boolean showLabel) {
            if (showLabel) {
                // Captions sit in a 98 px column at x 45; a caption that is cut off shows in full
                // as the editor tooltip.
                TradeUiLayout.Box caption = new TradeUiLayout.Box(45, box.y(), 98, box.height());
                label(graphics, message, caption, 0xfff6f6f6, false);
                if (caption.contains(x, y) && font.width(message) > caption.width()) editorTip = message;
            }
            // A disabled field is drawn as an empty disabled frame.
            if (!input.active) { frame(graphics, "disabled", box); return; }
            drawField(graphics, box, input, leftPos + x, topPos + y, time);
            if (box.contains(x, y)) {
                int mid = box.y() + box.height() / 2, center = box.right() - 7;
                // The arrow half under the mouse is highlighted.
                drawTriangle(graphics, center, mid - 5, true, x >= text.right() && y < mid ? 0xffe9c978 : 0xfff6f6f6);
                drawTriangle(graphics, center, mid + 2, false, x >= text.right() && y >= mid ? 0xffe9c978 : 0xfff6f6f6);
            }
        }
        boolean click(double x, double y, double localX, double localY, int button) {
            // Returns false for inactive fields, other buttons or clicks outside, so clickEditor
            // tries the next handler.
            if (!input.active || button != 0 || !box.contains(localX, localY)) return false;
            if (localX < text.right()) return editClick(input, text, x, y, button);
            // On the arrow strip, the upper half steps up and the lower half steps down.
            step(localY < box.y() + box.height() / 2 ? 1 : -1);
            return true;
        }
        void step(int direction) {
            String value = input.getValue();
            // A trailing dot is removed so that a half-typed "12." still steps.
            if (value.endsWith(".")) value = value.substring(0, value.length() - 1);
            BigDecimal current = amount(value);
            // Text that can't be read as a number steps from the minimum.
            if (current == null) current = BigDecimal.valueOf(minimum);
            // Shift steps by 10 and the result never goes below the minimum. For example, limit 5
            // stepped down with shift gives -5, raised to 1.
            BigDecimal next = current.add(BigDecimal.valueOf(direction * (Screen.hasShiftDown() ? 10 : 1))).max(BigDecimal.valueOf(minimum));
            // Integer fields are capped at 65536.
            if (!decimal) next = next.min(BigDecimal.valueOf(65536));
            String formatted = TicketCurrency.format(next);
            if (!decimal || formatted.length() <= MAX_PRICE) input.setValue(formatted);
        }
    }
}
