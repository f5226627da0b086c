/*
 * Draws a ticket storage folio and turns mouse and key input into storage actions sent to the
 * server. The folio is either a wallet with a scrolling list of twenty pockets, a detail panel and
 * the player inventory, or a card holder with a single socket. Layout boxes come from
 * TicketStorageLayout, and every pointer position is first mapped into unscaled layout space by
 * contentX and contentY before addressAt or a box test is run. Each action goes through send,
 * which sets a waiting flag. updateFeedback clears that flag when the menu's feedback counter
 * changes or after five seconds, then applies the reported status and may select a pocket. Press,
 * drag and release share the pressed, Gesture and WithdrawalHold state, so buttons, deposits,
 * reorders and pocket clicks only take effect on the matching release.
 */
package com.daltedex.client.screen;

import com.daltedex.AFNDataComponents;
import com.daltedex.DalteDex;
import com.daltedex.client.AFNTextInput;
import com.daltedex.client.render.TicketPrintTextures;
import com.daltedex.client.render.TicketWatermark;
import com.daltedex.item.TicketCardHolderItem;
import com.daltedex.item.TicketItem;
import com.daltedex.menu.TicketStorageLayout;
import com.daltedex.menu.TicketStorageLayout.Box;
import com.daltedex.menu.TicketStorageMenu;
import com.daltedex.network.TicketStorageAction.Kind;
import com.daltedex.ticket.TicketAutoStorage;
import com.daltedex.ticket.TicketCurrency;
import com.daltedex.ticket.TicketData;
import com.daltedex.ticket.TicketFace;
import com.daltedex.ticket.TicketFutureOrder;
import com.daltedex.ticket.TicketService;
import com.daltedex.ticket.TicketStorageTransfer;
import com.daltedex.ticket.TicketStorageTransfer.Status;
import com.daltedex.ticket.TicketType;
import com.daltedex.ticket.TicketWalletData;
import com.mojang.blaze3d.systems.RenderSystem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

import static com.daltedex.menu.TicketStorageLayout.HEIGHT;
import static com.daltedex.menu.TicketStorageLayout.WIDTH;
import static com.daltedex.menu.TicketStorageLayout.box;
import static com.daltedex.menu.TicketStorageLayout.decimal;
import static com.daltedex.menu.TicketStorageLayout.number;

/**
 * Holds per-screen caches for parsed tickets, card balances and future-goods text, as well as the
 * layout, selection, pointer-gesture and request state described below.
 */
public final class TicketStorageScreen extends AbstractContainerScreen<TicketStorageMenu> {
    private static final ResourceLocation WALLET = texture("wallet");
    private static final ResourceLocation HOLDER = texture("holder");
    private static final ResourceLocation CONTROLS = texture("controls");
    private static final ResourceLocation LAYERS = texture("pocket_layers");
    /**
     * FULL spans the whole layout. LEFT and RIGHT are the two leaves that compact mode shows one
     * at a time.
     */
    private static final Box FULL = new Box(0, 0, WIDTH, HEIGHT);
    private static final Box LEFT = box("compact", "left");
    private static final Box RIGHT = box("compact", "right");
    private static final Box LIST = box("list", "viewport");
    private static final Box ROW = box("list", "row");
    private static final Box PAPER = box("list", "paperUV");
    private static final Box LIP = box("list", "lipUV");
    private static final Box TICKET = box("list", "ticketRect");
    private static final Box ROW_NAME = box("text", "pocketLocal", "name");
    private static final Box ROW_METRIC = box("text", "pocketLocal", "balanceOrCount");
    private static final Box ROW_INDICATOR = box("selection", "indicator");
    private static final Box SOCKET = box("caseSocket");
    private static final Box CASE_PAPER = box("casePaper");
    private static final Box CASE_NAME = box("text", "caseName");
    private static final Box CASE_KIND = box("text", "caseKind");
    private static final Box TITLE = box("selectedTitle");
    private static final Box ISSUER = box("selectedMeta");
    private static final Box VALUE = box("selectedValue");
    private static final Box DENOMS = box("text", "denominations");
    private static final Box INVENTORY = box("text", "inventoryTitle");
    private static final Box TYPE_MARK = box("text", "ticketTypeMark");
    /**
     * Gives the sprite region in the CONTROLS texture for each ticket type's mark, which
     * renderDetails draws beside the selected ticket.
     */
    private static final java.util.Map<TicketType, Box> TYPE_ATLAS = java.util.Map.of(
            TicketType.VERIFY, box("typeAtlas", "verify"),
            TicketType.CURRENCY, box("typeAtlas", "currency"),
            TicketType.FUTURE, box("typeAtlas", "future"),
            TicketType.FREE, box("typeAtlas", "free")
    );
    private static final Box INPUT = box("input"), ACTION = box("action"), FEEDBACK = box("feedback");
    private static final Box AUTO_INPUT = box("autoStore", "input"), AUTO_ACTION = box("autoStore", "action");
    private static final Box AUTO_STORE = box("autoStore", "toggle");
    private static final Box CLOSE = box("close"), LEFT_CLOSE = box("compact", "leftClose");
    /**
     * These are fixed page-switch tabs for compact mode. pageBounds returns TO_POCKETS while the
     * inventory leaf is shown and TO_INVENTORY otherwise.
     */
    private static final Box TO_POCKETS = new Box(260, 222, 112, 15), TO_INVENTORY = new Box(100, 224, 117, 15);
    /**
     * PITCH is the vertical distance between the tops of two pocket rows. MAX_SCROLL is the upper
     * clamp that setScroll applies to the list offset.
     */
    private static final int PITCH = number("list", "pitch");
    private static final int MAX_SCROLL = number("list", "maxScroll");
    private static final float POCKET_OPACITY = decimal("list", "ticketOpacity");
    private static final int POCKET_HOVER = 0xFFBD926B, POCKET_SELECTED = 0xFF66412B;
    private static final int INK = 0xFF43372B, MUTED = 0xFF695337, LIGHT = 0xFFF2DFBB, GOLD = 0xFFE9B965;
    /**
     * The first repeat of a held withdrawal fires 400 ms after the press. Over the next 2000 ms
     * the gap between repeats shrinks from 250 ms to 100 ms. For example, 1400 ms after the press
     * the ramp is (1400 - 400) / 2000 = 0.5, so the next repeat is round(250 - 75) = 175 ms later.
     */
    private static final long WITHDRAW_HOLD_DELAY = 400L;
    private static final float WITHDRAW_ACCELERATION_TIME = 2000f;

    /**
     * Caches parsed tickets by the identity of their tag object, not by equal content, so each tag
     * instance is parsed once. The cache is emptied once it reaches 96 entries. A tag that fails
     * to parse stores nothing, because computeIfAbsent records no mapping for a null result.
     */
    private final IdentityHashMap<CompoundTag, TicketData> tickets = new IdentityHashMap<>();
    /**
     * These three fields memoise cardCurrency. The currency is re-read only when the stack object
     * or its wallet tag object differs from the last one inspected.
     */
    private ItemStack inspectedCard = ItemStack.EMPTY;
    private CompoundTag inspectedBook;
    private TicketCurrency inspectedCurrency;
    /**
     * This cache is keyed by the last future-order value string. The summary and tooltip are
     * rebuilt only when that string changes.
     */
    private String shownFutureValue;
    private Component futureSummary = Component.empty();
    private List<Component> futureTooltip = List.of();
    private SelectableEditBox amount;
    /**
     * Index of the selected pocket. The keyboard clamps it to 0..19, and it is also the default
     * target for deposits and takes.
     */
    private int selected;
    /**
     * originX and originY are the screen position of the top-left of the visible leaf. scale is
     * the factor, at most 1, that maps layout pixels to screen pixels.
     */
    private int originX, originY;
    private float scale = 1f;
    /**
     * compact shows one leaf at a time, and rightPage chooses which leaf. leaf is the box
     * currently shown.
     */
    private boolean compact, rightPage;
    private Box leaf = FULL;
    /**
     * Offset of the pocket list in layout pixels, kept within 0..MAX_SCROLL.
     */
    private double scroll;
    /**
     * A pocket chosen by a plain click in compact or card-holder mode, waiting for a second click
     * on a target. The revision saved with it lets render and clickAddress discard it once the
     * storage has changed.
     */
    private Address picked;
    private int pickedStorageRevision;
    /**
     * The inventory slot that the carried ticket was picked up from, outlined in gold. It is -1
     * when none is known.
     */
    private int cursorSource = -1;
    /**
     * pickedUpThisPress is set when the current press lifted a ticket out of an inventory slot.
     * draggingInventoryTicket turns on once that press moves, so the release can drop the ticket
     * into a pocket.
     */
    private boolean pickedUpThisPress, draggingInventoryTicket;
    private Gesture gesture;
    private Control pressed;
    private WithdrawalHold withdrawal;
    /**
     * seenFeedback is the feedback counter value at the time of the last send. waiting blocks
     * further sends until that counter changes or the request times out. changingAutoStore marks
     * toggle requests, whose replies must not change the selection.
     */
    private int seenFeedback;
    private boolean waiting, changingAutoStore;
    private long sentAt, feedbackUntil;
    private Component feedback = Component.empty();

    public TicketStorageScreen(TicketStorageMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = FULL.width();
        imageHeight = FULL.height();
    }

    @Override
    protected void init() {
        super.init();
        // A resize re-runs init, so a pending action press and any repeating withdrawal are
        // dropped and do not fire against the rebuilt widgets.
        if (pressed == Control.ACTION) pressed = null;
        withdrawal = null;
        // The edit box is recreated here, so its text is copied across to survive a resize.
        String previous = amount == null ? "" : amount.getValue();
        amount = addRenderableWidget(new SelectableEditBox(font, 0, 0,
                INPUT.width() - 8, INPUT.height(), message("amount")));
        amount.setBordered(false);
        amount.setTextShadow(false);
        amount.setMaxLength(12296);
        amount.setTextColor(INK);
        amount.setValue(previous);
        // Compact mode is used only for a wallet whose window, less an 8 px margin, is narrower
        // than 79% of the full layout and is proportionally taller than the layout. Both
        // conditions must hold.
        compact = !menu.cardHolder() && width - 8 < FULL.width() * 0.79f
                && (height - 8f) / FULL.height() > (width - 8f) / FULL.width();
        updateLayout();
    }

    private void updateLayout() {
        leaf = compact ? (rightPage ? RIGHT : LEFT) : FULL;
        // Fits the leaf into the window with 4 px of margin per side and never enlarges it. For
        // example, a 400x250 leaf in a 308x500 window gives min(300/400, 492/250) = 0.75. The
        // clamp stops the factor going below 0.05 in a tiny window.
        scale = Math.max(.05f, Math.min(1f, Math.min((width - 8f) / leaf.width(), (height - 8f) / leaf.height())));
        originX = Math.round((width - leaf.width() * scale) / 2f);
        originY = Math.round((height - leaf.height() * scale) / 2f);
        // leftPos is shifted back by the leaf's layout x, so that on the right leaf, layout
        // coordinates still land on the leaf's screen origin. Vanilla slot positions use leftPos
        // and topPos.
        leftPos = originX - leaf.x();
        topPos = originY;
        // Only the vertical position is set here, centred in the input frame. refreshAmount sets x
        // and width, because the frame moves when the auto-store button is paired with it.
        amount.setY(topPos + INPUT.y() + (INPUT.height() - font.lineHeight) / 2);
        amount.setHeight(font.lineHeight);
        // Inventory slots are hidden only while the pocket-only left leaf is shown.
        menu.showInventory(leaf != LEFT);
        refreshAmount();
    }

    private boolean showsPockets() { return !menu.cardHolder() && leaf != RIGHT; }
    private boolean showsInventory() { return leaf != LEFT; }
    private Box closeBounds() { return leaf == LEFT ? LEFT_CLOSE : CLOSE; }
    private Box pageBounds() { return showsInventory() ? TO_POCKETS : TO_INVENTORY; }

    @Override
    public void render(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        // Feedback is processed before anything else, so waiting, the selection and the amount are
        // current for this frame's drawing and hit tests.
        updateFeedback();
        if (picked != null && pickedStorageRevision != menu.storageRevision()) picked = null;
        if (!TicketStorageTransfer.accepts(menu.getCarried())) cursorSource = -1;
        refreshAmount();
        // Converts the screen mouse to layout space once. super.render then gets
        // leftPos/topPos-based coordinates, so vanilla slot hover detection works inside the
        // scaled pose.
        double x = contentX(mouseX), y = contentY(mouseY);
        repeatWithdrawal(x, y);
        autoScroll(x, y);
        renderTransparentBackground(gui);
        // Scales about the leaf origin, so content drawn at leftPos plus a layout x appears at
        // originX plus that x (less leaf.x) times scale.
        gui.pose().pushPose();
        gui.pose().translate(originX, originY, 0);
        gui.pose().scale(scale, scale, 1);
        gui.pose().translate(-originX, -originY, 0);
        super.render(gui, (int) Math.floor(x + leftPos), (int) Math.floor(y + topPos), partialTick);
        gui.pose().popPose();
        // While a pocket or inventory ticket is being dragged, the preview is drawn in place of
        // any tooltip.
        if (gesture != null && gesture.dragging()) {
            renderDragPreview(gui, gesture.preview, mouseX, mouseY, x);
            return;
        }
        if (draggingInventoryTicket && onPocketSide(x)
                && TicketStorageTransfer.accepts(menu.getCarried())) {
            renderDragPreview(gui, menu.getCarried(), mouseX, mouseY, x);
            return;
        }
        // The goods tooltip appears only when hovering the denomination line while a future-order
        // ticket is in focus. Otherwise the usual slot tooltip is shown, except over the locked
        // slot.
        View focus = showsInventory() && DENOMS.contains(x, y) ? focusedView() : null;
        if (focus != null && focus.future() && !futureTooltip.isEmpty()) {
            renderFutureTooltip(gui, mouseX, mouseY);
        } else if (hoveredSlot != null && hoveredSlot.index != menu.lockedMenuSlot()) {
            renderTooltip(gui, mouseX, mouseY);
        }
    }

    /**
     * Drawn at z 350, above the folio. Over the pocket side the stack is shown as an 84x42 ticket
     * face centred on the cursor; elsewhere it is shown as an item icon with decorations.
     */
    private void renderDragPreview(GuiGraphics gui, ItemStack preview, int mouseX, int mouseY, double x) {
        gui.pose().pushPose();
        gui.pose().translate(mouseX, mouseY, 350f);
        gui.pose().scale(scale, scale, 1f);
        if (onPocketSide(x)) {
            ticket(gui, cachedTicket(preview), new Box(-42, -21, 84, 42), 1f);
        } else {
            gui.renderItem(preview, -8, -8);
            gui.renderItemDecorations(font, preview, -8, -8);
        }
        gui.pose().popPose();
    }

    /**
     * && binds tighter than ||. The pocket side is the whole left leaf, or the left half of the
     * full layout, and never the right leaf.
     */
    private boolean onPocketSide(double x) {
        return leaf == LEFT || leaf == FULL && x < FULL.width() / 2d;
    }

    /**
     * Routes the background pass straight to renderBg. The dimmed backdrop is drawn separately,
     * and unscaled, in render.
     */
    @Override
    public void renderBackground(GuiGraphics gui, int x, int y, float partialTick) {
        renderBg(gui, partialTick, x, y);
    }

    @Override
    protected void renderBg(GuiGraphics gui, float partialTick, int mouseX, int mouseY) {
        // The coordinates passed in are based on leftPos and topPos, so subtracting gives floored
        // layout coordinates for hover tests.
        int x = mouseX - leftPos;
        int y = mouseY - topPos;
        gui.pose().pushPose();
        gui.pose().translate(leftPos, topPos, 0);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Uses the leaf as both the destination box and the source UV against a texture the size
        // of the full layout, so only the visible part of the folio art is drawn.
        sprite(gui, menu.cardHolder() ? HOLDER : WALLET, leaf, leaf, FULL.width(), FULL.height());
        if (menu.cardHolder()) renderHolder(gui, x, y);
        if (showsPockets()) renderPockets(gui, x, y);
        if (showsInventory()) renderDetails(gui, x, y);
        if (compact) renderPageSwitch(gui, x, y);
        String state = spriteState(closeBounds(), x, y, Control.CLOSE, true);
        RenderSystem.enableBlend();
        sprite(gui, CONTROLS, closeBounds(), box("closeAtlas",
                menu.cardHolder() ? "holder" : "wallet", state), 128, 64);
        gui.pose().popPose();
    }

    /**
     * Left empty so the vanilla title labels are not drawn. renderDetails draws the inventory
     * title inside the layout.
     */
    @Override
    protected void renderLabels(GuiGraphics gui, int x, int y) {
    }

    /**
     * Draws from the first row that intersects the scroll offset down to the first row below the
     * list, and never beyond pocket 19. For example, with a pitch of 30 and a scroll of 45,
     * drawing starts at row 1, placed 15 px above the list top. The ticket is layered between the
     * paper and the lip sprites, so the lip overlaps it like a pocket.
     */
    private void renderPockets(GuiGraphics gui, int x, int y) {
        int start = (int) scroll;
        Address hovered = LIST.contains(x, y) ? addressAt(x, y) : null;
        scissor(gui, LIST);
        TicketWalletData data = menu.contents();
        for (int i = start / PITCH; i < 20; i++) {
            Box row = ROW.move(LIST.x(), LIST.y() + i * PITCH - start);
            if (row.y() >= LIST.bottom()) break;
            TicketWalletData.Entry entry = data == null ? null : data.get(i);
            RenderSystem.enableBlend();
            sprite(gui, LAYERS, row, PAPER, 200, 74);
            // A pocket whose ticket is being dragged is drawn empty, so the ticket appears only in
            // the cursor preview.
            if (entry != null && !isDragging(new Address(false, i))) {
                ticket(gui, entry.claim(), TICKET.move(row.x(), row.y()), POCKET_OPACITY);
            }
            RenderSystem.enableBlend();
            sprite(gui, LAYERS, row, LIP, 200, 74);
            // Text is moved down 8 px when a row has only one line, which centres it where the
            // name and metric rows would otherwise be stacked.
            if (entry == null) {
                line(gui, message("empty_pocket"), ROW_NAME.move(row.x(), row.y() + 8), MUTED, Align.RIGHT);
            } else {
                View view = stored(entry);
                boolean hasValue = view.currency() || view.showsCount();
                line(gui, view.name.copy().withStyle(ChatFormatting.BOLD),
                        ROW_NAME.move(row.x(), row.y() + (hasValue ? 0 : 8)), INK, Align.RIGHT);
                if (hasValue) {
                    String metric = view.currency()
                            ? TicketCurrency.withSymbol(view.value)
                            : view.value;
                    line(gui, Component.literal(metric), ROW_METRIC.move(row.x(), row.y()), 0xFF674126, Align.RIGHT);
                }
            }
            // The selected pocket takes precedence over hover for the marker colour.
            if (i == selected || hovered != null && i == hovered.index) {
                drawPocketIndicator(gui, ROW_INDICATOR.move(row.x(), row.y()),
                        i == selected ? POCKET_SELECTED : POCKET_HOVER);
            }
        }
        gui.disableScissor();
    }

    /**
     * Draws a triangle pointing left: column c is 2c + 1 pixels tall, centred on the marker's
     * middle. A 4 px wide marker has columns 1, 3, 5 and 7 pixels tall.
     */
    private static void drawPocketIndicator(GuiGraphics gui, Box marker, int color) {
        int mid = marker.y() + marker.height() / 2;
        for (int column = 0; column < marker.width(); column++) {
            int x = marker.x() + column;
            gui.fill(x, mid - column, x + 1, mid + column + 1, color);
        }
    }

    /**
     * A card holder only has pocket 0, shown in the socket. An empty socket shows an insertion
     * hint instead of a ticket.
     */
    private void renderHolder(GuiGraphics gui, int x, int y) {
        View view = storedView(0);
        if (view != null && !isDragging(new Address(false, 0))) ticket(gui, view.claim, CASE_PAPER, 1f);
        else if (view == null) line(gui, message("insert_hint"), SOCKET, 0xFF293F35, Align.CENTER);
        if (SOCKET.contains(x, y)) gui.renderOutline(SOCKET.x(), SOCKET.y(), SOCKET.width(), SOCKET.height(), 0xFF80A89A);
        line(gui, view == null ? message("empty_case") : view.name, CASE_NAME, LIGHT, Align.LEFT);
        line(gui, view == null ? message("case_type")
                : message(view.currency() ? "bank" : "access"), CASE_KIND, LIGHT, Align.LEFT);
    }

    /**
     * The focus is the carried stack when the cursor holds an accepted ticket, and otherwise the
     * selected pocket. The label, hint and enabled state of the action button all follow from that
     * choice.
     */
    private void renderDetails(GuiGraphics gui, int x, int y) {
        View focus = focusedView();
        boolean incoming = incomingAddress() != null;
        boolean autoControl = showsAutoStore(focus);
        if (focus != null) {
            line(gui, focus.name.copy().withStyle(ChatFormatting.BOLD), TITLE, INK, Align.LEFT);
            if (focus.claim != null) {
                line(gui, TicketItem.issuerLine(focus.claim), ISSUER, MUTED, Align.LEFT);
                RenderSystem.enableBlend();
                sprite(gui, CONTROLS, TYPE_MARK, TYPE_ATLAS.get(focus.claim.type()), 128, 64);
            }
            if (focus.currency() || focus.showsCount()) {
                line(gui, detailValue(focus, incoming), VALUE, INK, Align.LEFT);
            }
            if (focus.currency()) line(gui, denominations(focus, incoming), DENOMS, MUTED, Align.LEFT);
            if (focus.future()) {
                updateFutureDetails(focus.claim.value());
                line(gui, futureSummary, DENOMS, MUTED, Align.LEFT);
            }
            // The frame is painted here behind the edit box widget. Currency inputs get a "$"
            // suffix, for which refreshAmount narrows the box by 15 px instead of 8.
            if (amount.visible) {
                Box input = inputBounds(autoControl);
                gui.fill(input.x(), input.y(), input.right(), input.bottom(), 0xFFA68D68);
                gui.fill(input.x() + 1, input.y() + 1, input.right() - 1, input.bottom() - 1, 0xFFF0DFBC);
                if (focus.currency()) {
                    line(gui, Component.literal("$"), new Box(input.right() - 10, input.y(),
                            7, input.height()), MUTED, Align.CENTER);
                }
            }
            // The button stays enabled while a withdrawal hold is still repeating, even though
            // waiting would otherwise grey it out between repeats.
            renderActionButton(gui, actionBounds(autoControl), actionLabel(focus, incoming), x, y, Control.ACTION,
                    actionReady(focus) || withdrawal != null && !withdrawal.stopped);
        } else {
            line(gui, message("insert_hint"), TITLE, INK, Align.LEFT);
        }
        // For a verification ticket the same button toggles auto-verification, and for any other
        // ticket it toggles auto-storage. A filled bar under the button shows that the setting is
        // on.
        if (autoControl) {
            boolean verifying = focus != null && focus.verification();
            renderActionButton(gui, AUTO_STORE, message(verifying ? "auto_verify" : "auto_store"),
                    x, y, Control.AUTO_STORE, !waiting);
            boolean enabled = verifying
                    ? TicketService.autoVerificationEnabled(menu.storage())
                    : TicketAutoStorage.enabled(menu.storage());
            if (enabled) gui.fill(AUTO_STORE.x() + 6, AUTO_STORE.bottom() - 3,
                    AUTO_STORE.right() - 6, AUTO_STORE.bottom() - 1, 0xFF637A50);
        }
        line(gui, playerInventoryTitle, INVENTORY, LIGHT, Align.LEFT);
        if (cursorSource >= 0) {
            Box slot = TicketStorageLayout.INVENTORY.get(cursorSource).bounds();
            gui.renderOutline(slot.x(), slot.y(), slot.width(), slot.height(), GOLD);
        }
        // The locked slot is shaded only when its index falls within the layout's inventory list.
        if (menu.lockedMenuSlot() < TicketStorageLayout.INVENTORY.size()) {
            Box slot = TicketStorageLayout.INVENTORY.get(menu.lockedMenuSlot()).bounds();
            gui.fill(slot.x() + 1, slot.y() + 1, slot.right() - 1,
                    slot.bottom() - 1, 0x554B382E);
        }
        // The feedback line is shown here only in full mode. In compact mode renderPageSwitch
        // shows it instead.
        if (!compact && Util.getMillis() < feedbackUntil) {
            line(gui, feedback, FEEDBACK, menu.cardHolder() ? INK : LIGHT, Align.LEFT);
        }
    }

    /**
     * A three-slice button: 5 px end caps are drawn unstretched and the middle is stretched to
     * fit. Labels wider than the button less 6 px are squeezed horizontally; an 80 px label on a
     * 60 px button gets a scaleX of 54/80 = 0.675 and stays centred.
     */
    private void renderActionButton(GuiGraphics gui, Box bounds, Component label,
                                    int x, int y, Control control, boolean enabled) {
        Box uv = box("sprites", spriteState(bounds, x, y, control, enabled));
        int edge = 5;
        RenderSystem.enableBlend();
        sprite(gui, CONTROLS, new Box(bounds.x(), bounds.y(), edge, bounds.height()),
                new Box(uv.x(), uv.y(), edge, uv.height()), 128, 64);
        sprite(gui, CONTROLS, new Box(bounds.x() + edge, bounds.y(),
                        bounds.width() - edge * 2, bounds.height()),
                new Box(uv.x() + edge, uv.y(), uv.width() - edge * 2, uv.height()), 128, 64);
        sprite(gui, CONTROLS, new Box(bounds.right() - edge, bounds.y(), edge, bounds.height()),
                new Box(uv.right() - edge, uv.y(), edge, uv.height()), 128, 64);
        int labelWidth = font.width(label);
        float scaleX = Math.min(1f, (bounds.width() - 6f) / Math.max(1, labelWidth));
        gui.pose().pushPose();
        gui.pose().translate(bounds.x() + (bounds.width() - labelWidth * scaleX) / 2f,
                bounds.y() + (bounds.height() - font.lineHeight) / 2, 0f);
        gui.pose().scale(scaleX, 1f, 1f);
        gui.drawString(font, label, 0, 0, enabled ? INK : 0xFF897A62, false);
        gui.pose().popPose();
    }

    private void renderPageSwitch(GuiGraphics gui, int x, int y) {
        Box tab = pageBounds();
        gui.fill(tab.x(), tab.y(), tab.right(), tab.bottom(),
                tab.contains(x, y) ? 0xFF996D49 : 0xFF704D38);
        line(gui, message(showsInventory() ? "show_pockets" : "show_inventory"), tab, LIGHT, Align.CENTER);
        // While feedback is live it takes the hint slot. Otherwise, while a pocket is picked, a
        // prompt to choose a target is shown there.
        if (Util.getMillis() < feedbackUntil || picked != null) {
            Component hint = Util.getMillis() < feedbackUntil ? feedback : message("choose_target");
            Box bottom = showsInventory() ? new Box(375, 222, 80, 15) : new Box(17, 224, 81, 15);
            line(gui, hint, bottom, LIGHT, Align.LEFT);
        }
    }

    /**
     * A face without ink is a flat fill whose alpha comes from opacity; 0.5 gives 127 in the top
     * byte. An inked face stretches its 64x32 print texture over the bounds. The watermark is laid
     * out on a 32-unit grid across the width, right-aligned at 25.5 units and 12.4 units down,
     * within a 23.5 x 2.5 unit area. On an 84 px ticket one unit is 2.625 px.
     */
    private void ticket(GuiGraphics gui, TicketData claim, Box bounds, float opacity) {
        TicketFace face = claim == null ? TicketFace.BLANK : claim.face();
        ResourceLocation art = face.hasInk() ? TicketPrintTextures.paper(face) : null;
        if (art == null) gui.fill(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(),
                (int) (opacity * 255) << 24 | 0xF1E6C9);
        else {
            RenderSystem.enableBlend();
            gui.setColor(1f, 1f, 1f, opacity);
            gui.blit(art, bounds.x(), bounds.y(), bounds.width(), bounds.height(),
                    0, 0, 64, 32, 64, 32);
            gui.setColor(1f, 1f, 1f, 1f);
        }
        if (claim != null && face.watermark() && !claim.ownerName().isEmpty()) {
            float unit = bounds.width() / 32f;
            TicketWatermark.Layout mark = TicketWatermark.layout(font, claim.ownerName(),
                    23.5f * unit, 2.5f * unit);
            gui.pose().pushPose();
            float right = bounds.x() + 25.5f * unit;
            gui.pose().translate(right - mark.width() * mark.scale(),
                    bounds.y() + 12.4f * unit, 0f);
            gui.pose().scale(mark.scale(), mark.scale(), 1f);
            int color = 0x5A4936 | ((int) (148 * opacity) << 24);
            gui.drawString(font, mark.text(), 0, 0, color, false);
            gui.pose().popPose();
        }
    }

    private TicketWalletData.Entry storedEntry(int index) {
        TicketWalletData data = menu.contents();
        return data == null ? null : data.get(index);
    }

    private View storedView(int index) {
        TicketWalletData.Entry entry = storedEntry(index);
        return entry == null ? null : stored(entry);
    }

    /**
     * The shown value is the pocket's quantity, or its formatted balance when the entry carries a
     * currency.
     */
    private static View stored(TicketWalletData.Entry entry) {
        TicketData ticket = entry.claim();
        String value = entry.currency() == null
                ? entry.quantity().toString()
                : TicketCurrency.format(entry.currency().balance());
        return new View(ticket, ticketName(ticket), value, entry.card(), entry.currency());
    }

    /**
     * Inventory index -1 means the carried stack. A currency card without a readable book gives no
     * view. Loose currency notes are valued at their face amount times the stack count, so three
     * notes of 5 show 15.
     */
    private View view(Address address) {
        if (address == null) return null;
        if (!address.inventory) return storedView(address.index);
        ItemStack stack = address.index == -1 ? menu.getCarried()
                : menu.slots.get(address.index).getItem();
        if (!TicketStorageTransfer.accepts(stack)) return null;
        TicketData ticket = cachedTicket(stack);
        TicketCurrency book = null;
        String value = Integer.toString(stack.getCount());
        boolean card = stack.getItem() instanceof TicketCardHolderItem;
        if (ticket != null && ticket.type() == TicketType.CURRENCY) {
            if (card) {
                book = cardCurrency(stack);
                if (book == null) return null;
                value = TicketCurrency.format(book.balance());
            } else value = TicketCurrency.format(TicketType.amount(ticket.value())
                    .multiply(BigDecimal.valueOf(stack.getCount())));
        }
        return new View(ticket, ticket == null ? message("blank") : ticketName(ticket), value, card, book);
    }

    private TicketData cachedTicket(ItemStack stack) {
        CompoundTag tag = stack.get(AFNDataComponents.TICKET_DATA);
        if (tag == null) return null;
        if (tickets.size() >= 96) tickets.clear();
        return tickets.computeIfAbsent(tag, key -> TicketData.parse(key).orElse(null));
    }

    /**
     * Compares by identity only. A new stack object or a replaced wallet tag causes a fresh read
     * of pocket 0's currency, which may be null.
     */
    private TicketCurrency cardCurrency(ItemStack stack) {
        CompoundTag history = stack.get(AFNDataComponents.TICKET_WALLET_DATA);
        if (inspectedCard != stack || inspectedBook != history) {
            TicketWalletData data = TicketWalletData.read(stack);
            TicketWalletData.Entry entry = data == null ? null : data.get(0);
            inspectedCard = stack;
            inspectedBook = history;
            inspectedCurrency = entry == null ? null : entry.currency();
        }
        return inspectedCurrency;
    }

    private static Component ticketName(TicketData ticket) {
        if (ticket == null) return message("blank");
        return ticket.title().isBlank()
                ? Component.translatable("item.create_afn.ticket")
                : Component.literal(ticket.title());
    }

    /**
     * Looks only at the carried stack, never at hovered slots.
     */
    private View focusedView() {
        Address incoming = incomingAddress();
        return incoming == null ? storedView(selected) : view(incoming);
    }

    /**
     * Address (true, -1) stands for the cursor's carried stack.
     */
    private Address incomingAddress() {
        return TicketStorageTransfer.accepts(menu.getCarried()) ? new Address(true, -1) : null;
    }

    /**
     * Plain tickets with a non-blank value show their count plus the raw value. Verification,
     * future and blank-valued tickets show only the count.
     */
    private Component detailValue(View focus, boolean incoming) {
        if (focus.currency())
            return message(incoming ? "held" : "balance", TicketCurrency.withSymbol(focus.value));
        if (focus.claim == null || focus.verification() || focus.future() || focus.claim.value().isBlank())
            return message("count", focus.value);
        return message("count", focus.value).append(" · ").append(rawValue(focus.claim));
    }

    /**
     * An unreadable order shows the unavailable message and no tooltip. An order with no items
     * shows a dash and also no tooltip. The comma check uses the tooltip size, which starts at 1
     * for the label, so no comma comes before the first item.
     */
    private void updateFutureDetails(String value) {
        if (value.equals(shownFutureValue)) return;
        shownFutureValue = value;
        TicketFutureOrder order = TicketFutureOrder.read(value).orElse(null);
        futureTooltip = List.of();
        if (order == null) {
            futureSummary = Component.translatable("gui.create_afn.ticket_workbench.goods_unavailable");
            return;
        }
        MutableComponent summary = Component.empty();
        ArrayList<Component> tooltip = new ArrayList<>(order.items().size() + 1);
        tooltip.add(Component.translatable("gui.create_afn.ticket_workbench.goods_label"));
        for (TicketFutureOrder.Line item : order.items()) {
            Component line = TicketItem.futureGoodsLine(item);
            if (tooltip.size() > 1) summary.append(", ");
            summary.append(line);
            tooltip.add(line);
        }
        futureSummary = Component.translatable("tooltip.create_afn.ticket.goods",
                order.items().isEmpty() ? "—" : summary);
        if (!order.items().isEmpty()) futureTooltip = List.copyOf(tooltip);
    }

    /**
     * Wraps the lines to the screen width less 16, then shrinks the whole tooltip until it fits
     * the height. Each line takes the line height plus 1, with 2 px extra. For example, 30 lines
     * at 9 px need 302 px, so a 200 px screen gives 184/302 ≈ 0.61. Mouse and screen sizes are
     * divided by that factor so placement matches the scaled pose.
     */
    private void renderFutureTooltip(GuiGraphics gui, int mouseX, int mouseY) {
        int maxWidth = Math.max(1, width - 16);
        List<FormattedCharSequence> lines = futureTooltip.stream()
                .flatMap(row -> font.split(row, maxWidth).stream()).toList();
        float availableHeight = Math.max(1, height - 16);
        float tooltipScale = Math.min(1f, availableHeight / (2 + lines.size() * (font.lineHeight + 1)));
        gui.pose().pushPose();
        try {
            gui.pose().scale(tooltipScale, tooltipScale, 1f);
            gui.renderTooltip(font, lines, (w, h, x, y, tooltipWidth, tooltipHeight) ->
                            DefaultTooltipPositioner.INSTANCE.positionTooltip((int) (w / tooltipScale), (int) (h / tooltipScale),
                                    x, y, tooltipWidth, tooltipHeight),
                    (int) (mouseX / tooltipScale), (int) (mouseY / tooltipScale));
        } finally {
            gui.pose().popPose();
        }
    }

    /**
     * Lists the denominations held, largest first. When loose notes are being deposited, the
     * pocket's account is used and the incoming face value is added, so it appears even if the
     * account lacks it. The first entry follows two spaces and later ones follow " / ". The loop
     * stops after the first entry that exceeds the box, and line then clips it with an ellipsis.
     */
    private Component denominations(View focus, boolean incoming) {
        TicketWalletData data = menu.contents();
        TicketCurrency book = focus.book;
        if (incoming && !focus.card && data != null) book = data.account(focus.claim);
        TreeSet<BigDecimal> notes = book == null ? new TreeSet<>() : new TreeSet<>(book.notes().navigableKeySet());
        if (incoming && !focus.card) notes.add(TicketType.amount(focus.claim.value()).stripTrailingZeros());
        if (notes.isEmpty()) return message("unknown_denominations");
        StringBuilder caption = new StringBuilder(message("denominations").getString());
        int width = font.width(caption.toString());
        for (BigDecimal note : notes.descendingSet()) {
            String labeled = (caption.indexOf("  ") < 0 ? "  " : " / ")
                    + TicketCurrency.withSymbol(TicketCurrency.format(note));
            caption.append(labeled);
            width += font.width(labeled);
            if (width > DENOMS.width()) break;
        }
        return Component.literal(caption.toString());
    }

    private static Component rawValue(TicketData data) {
        return Component.translatable("tooltip.create_afn.ticket." + data.type().valueLabel(), data.value());
    }

    private static Component actionLabel(View view, boolean incoming) {
        if (incoming) return message(view.currency() && !view.card ? "add_amount" : "insert");
        return message(view.currency() ? "take_amount"
                : view.showsCount() ? "take_tickets" : "take_pass");
    }

    /**
     * The auto-store button is paired with the input when nothing is focused, when auto-storage is
     * already on, for verification tickets, or for ticket types that auto-storage accepts in this
     * kind of folio.
     */
    private boolean showsAutoStore(View focus) {
        return focus == null || TicketAutoStorage.enabled(menu.storage()) || focus.verification()
                || focus.claim != null && TicketAutoStorage.accepts(focus.claim.type(), menu.cardHolder());
    }

    private static Box inputBounds(boolean autoControl) {
        return autoControl ? AUTO_INPUT : INPUT;
    }

    private static Box actionBounds(boolean autoControl) {
        return autoControl ? AUTO_ACTION : ACTION;
    }

    /**
     * When the focus is currency, the input is shown for takes and for deposits of loose notes but
     * not of cards. Otherwise it is shown only for takes that show a count. The hint gives the
     * default amount sent when the box is left empty: the largest affordable note, or "1" for
     * types that default to single withdrawal.
     */
    private void refreshAmount() {
        View focus = focusedView();
        boolean incoming = incomingAddress() != null;
        boolean visible = focus != null && showsInventory()
                && (focus.currency() ? !incoming || !focus.card : !incoming && focus.showsCount());
        // Focus is dropped when the box hides, so typed keys cannot go into an invisible field.
        if (!visible && amount.isFocused()) setFocused(null);
        amount.visible = visible;
        amount.active = visible && !waiting;
        boolean currency = focus != null && focus.currency();
        boolean paired = showsAutoStore(focus);
        Box input = inputBounds(paired);
        amount.setX(leftPos + input.x() + 4);
        amount.setWidth(input.width() - (currency ? 15 : 8));
        Map.Entry<BigDecimal, TicketData> defaultNote = !incoming && focus != null && focus.book != null
                ? focus.book.largestAffordableNote() : null;
        amount.setHint(defaultNote != null ? Component.literal(TicketCurrency.format(defaultNote.getKey()))
                : !incoming && focus != null && focus.claim != null && focus.claim.type().defaultsToSingleWithdrawal()
                ? Component.literal("1")
                : message(currency ? paired ? "short_amount" : "amount" : paired ? "short_count" : "count_input"));
    }

    private boolean actionReady(View focus) {
        return !waiting && focus != null && validAmount(focus, actionAmount());
    }

    private String actionAmount() {
        return amount.visible ? amount.getValue().strip() : "";
    }

    /**
     * An empty value is accepted and means the default amount. Otherwise the value must be digits,
     * with a fraction allowed only for currency, positive, and at most the focus value. For a
     * balance of "12.50", "1.5" passes while "13", "0" and "1." fail. For counts, "2.0" fails the
     * pattern.
     */
    private static boolean validAmount(View focus, String value) {
        if (value.isEmpty()) return true;
        if (!value.matches(focus.currency() ? "[0-9]+(?:\\.[0-9]+)?" : "[0-9]+")) return false;
        BigDecimal requested = new BigDecimal(value);
        return requested.signum() > 0 && requested.compareTo(new BigDecimal(focus.value)) <= 0;
    }

    /**
     * With a ticket on the cursor, it deposits from the cursor (-1) into the selected pocket.
     * Otherwise it takes from the selected pocket.
     */
    private void runAction() {
        View focus = focusedView();
        if (!actionReady(focus)) return;
        String value = actionAmount();
        Address incoming = incomingAddress();
        if (incoming != null) send(Kind.DEPOSIT, incoming.index, selected, value);
        else send(Kind.TAKE, selected, -1, value);
    }

    /**
     * A hold keeps repeating only while it still targets the same pocket and the same currency,
     * and only while the cursor is empty and the inventory leaf is visible.
     */
    private boolean sameWithdrawal(WithdrawalHold hold, View focus) {
        return showsInventory() && selected == hold.pocket && menu.getCarried().isEmpty() && focus != null
                && focus.book != null && hold.currency.equals(TicketCurrency.Key.of(focus.book.sample()));
    }

    /**
     * Runs every frame. The button state is polled through GLFW because mouseDragged only fires
     * when the mouse moves. The hold stops when the window loses focus, the button is released, or
     * the pointer leaves the button. A repeat is sent only after the previous reply, once the
     * amount is still valid and, for the empty default amount, while a note is still affordable.
     */
    private void repeatWithdrawal(double x, double y) {
        WithdrawalHold hold = withdrawal;
        if (hold == null || hold.stopped) return;
        View focus = focusedView();
        if (!minecraft.isWindowActive() || GLFW.glfwGetMouseButton(minecraft.getWindow().getWindow(),
                GLFW.GLFW_MOUSE_BUTTON_LEFT) != GLFW.GLFW_PRESS
                || !sameWithdrawal(hold, focus) || !actionBounds(showsAutoStore(focus)).contains(x, y)) {
            hold.stopped = true;
            return;
        }
        long now = Util.getMillis();
        if (waiting || now < hold.nextAt) return;
        if (!validAmount(focus, hold.amount) || hold.repeated && hold.amount.isEmpty()
                && focus.book.largestAffordableNote() == null) {
            hold.stopped = true;
            return;
        }
        // Marking the hold as repeated stops mouseReleased from also running a single action when
        // the button is let go.
        hold.repeated = true;
        float ramp = Math.min(1f, (now - hold.startedAt - WITHDRAW_HOLD_DELAY)
                / (float) WITHDRAW_ACCELERATION_TIME);
        hold.nextAt = now + Math.round(250f - 150f * ramp);
        send(Kind.TAKE, hold.pocket, -1, hold.amount);
    }

    /**
     * Remembers the current counter value, so any change to it later is read as the reply to this
     * request.
     */
    private void send(Kind kind, int from, int to, String value) {
        if (waiting) return;
        seenFeedback = menu.feedback();
        waiting = true;
        changingAutoStore = kind == Kind.TOGGLE_AUTO_STORE || kind == Kind.TOGGLE_AUTO_VERIFY;
        sentAt = Util.getMillis();
        PacketDistributor.sendToServer(menu.action(kind, from, to, value));
    }

    /**
     * With no new feedback after 5 seconds, the request is treated as stale: waiting is cleared,
     * any hold is stopped and a notice is shown.
     */
    private void updateFeedback() {
        int current = menu.feedback();
        long now = Util.getMillis();
        if (current == seenFeedback) {
            if (waiting && now - sentAt >= 5000L) {
                waiting = false;
                changingAutoStore = false;
                if (withdrawal != null) withdrawal.stopped = true;
                note(message("stale"));
            }
            return;
        }
        seenFeedback = current;
        waiting = false;
        // Low four bits carry the status, the next five the pocket to select plus one.
        int result = current & 0x0F;
        // A status code outside the enum is ignored, although waiting has already been cleared
        // above.
        if (result >= Status.values().length) return;
        Status status = Status.values()[result];
        if (withdrawal != null && status != Status.OK) withdrawal.stopped = true;
        if (!changingAutoStore && (status == Status.OK || status == Status.REORDERED)) {
            picked = null;
            // The typed amount is kept while a hold is still repeating. mouseReleased clears it
            // once repeats have happened.
            if (withdrawal == null || withdrawal.stopped) amount.setValue("");
            // A value of 0 in the pocket bits means no selection. For example, 0x31 gives status 1
            // and (3 - 1) = pocket 2.
            int index = (current >>> 4 & 31) - 1;
            if (index >= 0) select(index);
        }
        changingAutoStore = false;
        // OK hides any notice. Any other status shows the message whose key is the lower-cased
        // status name.
        if (status == Status.OK) feedbackUntil = 0L;
        else note(message(status.name().toLowerCase(Locale.ROOT)));
    }

    private void note(Component text) {
        feedback = text;
        feedbackUntil = Util.getMillis() + 3500L;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        double x = contentX(mouseX), y = contentY(mouseY);
        if (button == 0) {
            withdrawal = null;
            pickedUpThisPress = false;
            draggingInventoryTicket = false;
            if (closeBounds().contains(x, y)) {
                pressed = Control.CLOSE;
                return true;
            }
            if (compact && pageBounds().contains(x, y)) {
                pressed = Control.PAGE;
                return true;
            }
            View focus = focusedView();
            boolean autoControl = showsAutoStore(focus);
            if (showsInventory() && autoControl && AUTO_STORE.contains(x, y)) {
                pressed = Control.AUTO_STORE;
                return true;
            }
            if (showsInventory() && focus != null && actionBounds(autoControl).contains(x, y)) {
                pressed = Control.ACTION;
                if (focus.book != null && menu.getCarried().isEmpty() && actionReady(focus)) {
                    setFocused(null);
                    withdrawal = new WithdrawalHold(selected,
                            TicketCurrency.Key.of(focus.book.sample()), actionAmount());
                }
                return true;
            }
            if (amount.active && inputBounds(autoControl).contains(x, y)) {
                setFocused(amount);
                // The click is forwarded at the edit box's own row, 2 px below its top, so a press
                // anywhere in the taller frame lands on the text.
                return amount.mouseClicked(x + leftPos, amount.getY() + 2, button);
            }
            Address address = addressAt(x, y);
            if (address != null) {
                // While a request is pending, or on the locked slot, the click is consumed without
                // effect.
                if (waiting || address.inventory && address.index == menu.lockedMenuSlot()) return true;
                // An empty inventory slot clicked while a pocket is picked becomes a target rather
                // than a vanilla pickup.
                boolean storageTarget = address.inventory && picked != null
                        && !hasShiftDown() && menu.getCarried().isEmpty()
                        && !menu.slots.get(address.index).hasItem();
                setFocused(null);
                // Pocket presses, and target slots, are deferred to release through a Gesture, so
                // the same press can become a click, a drag or a touch scroll. Other slots go
                // straight to vanilla.
                if (!address.inventory || storageTarget) {
                    gesture = new Gesture(address, x, y, scroll, hasShiftDown(), menu.storageRevision());
                    return true;
                }
                picked = null;
                boolean wasEmpty = menu.getCarried().isEmpty();
                boolean handled = super.mouseClicked(x + leftPos, y + topPos, button);
                // True only when an empty cursor picked up a ticket from this slot, which
                // slotClicked records in cursorSource.
                pickedUpThisPress = wasEmpty && cursorSource == address.index
                        && TicketStorageTransfer.accepts(menu.getCarried());
                return handled;
            }
        }
        return super.mouseClicked(x + leftPos, y + topPos, button);
    }

    @Override
    protected void slotClicked(Slot slot, int slotId, int button, ClickType type) {
        if (slot != null && slot.index == menu.lockedMenuSlot()) return;
        if (type != ClickType.PICKUP) {
            super.slotClicked(slot, slotId, button, type);
            return;
        }
        ItemStack before = menu.getCarried().copy();
        super.slotClicked(slot, slotId, button, type);
        if (!ItemStack.matches(before, menu.getCarried())) {
            if (slot != null && TicketStorageTransfer.accepts(menu.getCarried())
                    && (before.isEmpty() || !ItemStack.isSameItemSameComponents(before, menu.getCarried())))
                cursorSource = slot.index;
            amount.setValue("");
        }
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        double x = contentX(mouseX), y = contentY(mouseY);
        if (button == 0 && withdrawal != null) {
            if (!actionBounds(showsAutoStore(focusedView())).contains(x, y)) withdrawal.stopped = true;
            return true;
        }
        if (button == 0 && gesture != null) {
            double moveX = x - gesture.x, moveY = y - gesture.y;
            double distance = Math.hypot(moveX, moveY) * scale;
            boolean touch = minecraft.options.touchscreen().get() && !gesture.source.inventory && showsPockets();
            long now = Util.getMillis();
            if (touch && !gesture.dragging() && (gesture.scrolling
                    || now - gesture.started < 280L && distance > 4d && Math.abs(moveY) > Math.abs(moveX))) {
                gesture.scrolling = true;
                setScroll(gesture.scroll - moveY);
            } else if (distance > 4d && !gesture.scrolling && !gesture.dragging() && (!touch || now - gesture.started >= 280L)) gesture.preview = dragStack(gesture.source);
            return true;
        }
        // Moving after lifting a ticket from a slot marks an inventory drag, which lets the
        // release deposit it into a pocket.
        if (button == 0 && pickedUpThisPress) draggingInventoryTicket = true;
        // Text-input pointer routing gets the first chance at the drag. The deltas are divided by
        // scale to convert them into layout units.
        return TextInputPointerRouter.drag(this, x + leftPos, y + topPos, button, dx / scale, dy / scale)
                || super.mouseDragged(x + leftPos, y + topPos, button, dx / scale, dy / scale);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        double x = contentX(mouseX), y = contentY(mouseY);
        if (button == 0 && pickedUpThisPress) {
            Address target = draggingInventoryTicket ? addressAt(x, y) : null;
            pickedUpThisPress = false;
            draggingInventoryTicket = false;
            if (target != null && !target.inventory
                    && TicketStorageTransfer.accepts(menu.getCarried())) {
                super.mouseReleased(x + leftPos, y + topPos, button);
                send(Kind.DEPOSIT, -1, target.index, "");
                return true;
            }
        }
        if (button == 0 && pressed != null) {
            Control control = pressed;
            WithdrawalHold hold = withdrawal;
            pressed = null;
            withdrawal = null;
            if (control == Control.CLOSE && closeBounds().contains(x, y)) onClose();
            View focus = focusedView();
            boolean autoControl = showsAutoStore(focus);
            // A single action runs on release when there was no hold, or when its hold never
            // repeated, was not stopped, and still matches. A held button that already repeated
            // does not send one extra take.
            if (control == Control.ACTION && actionBounds(autoControl).contains(x, y)
                    && (hold == null || !hold.repeated && !hold.stopped
                    && sameWithdrawal(hold, focus))) runAction();
            if (hold != null && hold.repeated && !waiting) amount.setValue("");
            if (control == Control.AUTO_STORE && autoControl && AUTO_STORE.contains(x, y))
                send(focus != null && focus.verification()
                        ? Kind.TOGGLE_AUTO_VERIFY : Kind.TOGGLE_AUTO_STORE, -1, -1, "");
            if (control == Control.PAGE && pageBounds().contains(x, y)) {
                rightPage = !rightPage;
                setFocused(null);
                updateLayout();
            }
            return true;
        }
        // Ignored if the gesture turned into scrolling or the storage changed since the press. A
        // drag transfers to whatever address is under the pointer, and a click counts only if
        // released on the address it started on.
        if (button == 0 && gesture != null) {
            Gesture down = gesture;
            gesture = null;
            if (!down.scrolling && down.storageRevision == menu.storageRevision()) {
                Address target = addressAt(x, y);
                if (down.dragging()) {
                    if (target != null) transfer(down.source, target);
                } else if (down.source.equals(target)) clickAddress(target, down.shift);
            }
            return true;
        }
        return TextInputPointerRouter.release(this, x + leftPos, y + topPos, button)
                || super.mouseReleased(x + leftPos, y + topPos, button);
    }

    /**
     * Checked in order: a carried ticket over a pocket is deposited, and a shift-click on a pocket
     * takes one ticket. A second click while a pocket is picked transfers to the clicked address,
     * unless the storage changed in between. Clicking the picked pocket again cancels the pick.
     * Otherwise the pocket is selected and, in compact or card-holder mode, picked for a later
     * target click.
     */
    private void clickAddress(Address address, boolean shift) {
        if (!address.inventory && !menu.getCarried().isEmpty()) {
            send(Kind.DEPOSIT, -1, address.index, "");
        } else if (!address.inventory && shift) {
            send(Kind.TAKE_ONE, address.index, -1, "");
        } else if (picked != null && !picked.equals(address)) {
            if (pickedStorageRevision == menu.storageRevision()) transfer(picked, address);
            else picked = null;
        } else if (picked != null) {
            picked = null;
            amount.setValue("");
        } else {
            if (!address.inventory) select(address.index);
            if (!address.inventory && view(address) != null
                    && (compact || menu.cardHolder())) {
                picked = address;
                pickedStorageRevision = menu.storageRevision();
                amount.setValue("");
            }
        }
    }

    /**
     * The source is always a pocket. A slot target takes one ticket into that slot, a pocket
     * target reorders pockets, and the locked slot is refused with a notice.
     */
    private void transfer(Address source, Address target) {
        if (source.equals(target)) return;
        if (target.inventory && target.index == menu.lockedMenuSlot()) {
            note(message("locked"));
            return;
        }
        if (target.inventory) send(Kind.TAKE_ONE, source.index, target.index, "");
        else send(Kind.REORDER, source.index, target.index, "");
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) {
        if (showsPockets() && LIST.contains(contentX(mouseX), contentY(mouseY))) {
            setScroll(scroll - dy * PITCH);
            return true;
        }
        return super.mouseScrolled(contentX(mouseX) + leftPos, contentY(mouseY) + topPos, dx, dy);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (key == GLFW.GLFW_KEY_ESCAPE && (picked != null || gesture != null)) {
            picked = null;
            gesture = null;
            amount.setValue("");
            return true;
        }
        if (amount.isFocused() && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)) {
            runAction();
            return true;
        }
        if (!amount.isFocused()) {
            int next = switch (key) {
                case GLFW.GLFW_KEY_DOWN -> selected + 1;
                case GLFW.GLFW_KEY_UP -> selected - 1;
                case GLFW.GLFW_KEY_PAGE_UP -> selected - 5;
                case GLFW.GLFW_KEY_PAGE_DOWN -> selected + 5;
                case GLFW.GLFW_KEY_HOME -> 0;
                case GLFW.GLFW_KEY_END -> 19;
                default -> Integer.MIN_VALUE;
            };
            if (showsPockets() && next != Integer.MIN_VALUE) {
                picked = null;
                select(Math.clamp(next, 0, 19));
                return true;
            }
            if (key == GLFW.GLFW_KEY_C && AFNTextInput.hasClipboardModifier(modifiers)) {
                // The mouse handler reports window pixels, which are converted to GUI coordinates
                // before being mapped into layout space.
                View focus = view(addressAt(
                        contentX(minecraft.mouseHandler.xpos() * width / minecraft.getWindow().getScreenWidth()),
                        contentY(minecraft.mouseHandler.ypos() * height / minecraft.getWindow().getScreenHeight())));
                if (focus == null) focus = focusedView();
                if (focus != null) {
                    String data = focus.claim != null && !focus.currency()
                            ? focus.claim.value() : focus.value;
                    if (!data.isEmpty()) minecraft.keyboardHandler.setClipboard(data);
                    return true;
                }
            }
        }
        return super.keyPressed(key, scan, modifiers);
    }

    /**
     * Changing the pocket clears the amount. The list then scrolls just enough to show the row
     * whole. With a pitch of 30, a row height of 28 and a list height of 100, selecting pocket 5
     * from scroll 0 gives 0 + 100 < 178, so the scroll becomes 78.
     */
    private void select(int index) {
        if (selected != index) {
            selected = index;
            amount.setValue("");
        }
        if (menu.cardHolder()) return;
        int top = index * PITCH;
        if (scroll > top) setScroll(top);
        if (scroll + LIST.height() < top + ROW.height()) setScroll(top + ROW.height() - LIST.height());
    }

    /**
     * While a pocket is dragged over the list column, hovering within 19 px inside or 9 px outside
     * the top or bottom edge scrolls by 0.36 px per millisecond. Frame gaps are capped at 42 ms,
     * so a 16 ms frame moves 5.76 px and a slow frame moves at most about 15 px.
     */
    private void autoScroll(double x, double y) {
        if (gesture == null || !gesture.dragging() || !showsPockets() || x < LIST.x() || x >= LIST.right()) return;
        int direction = y >= LIST.y() - 9 && y < LIST.y() + 19 ? -1
                : y >= LIST.bottom() - 19 && y < LIST.bottom() + 9 ? 1 : 0;
        long now = Util.getMillis();
        setScroll(scroll + direction * Math.min(42L, now - gesture.lastFrame) * .36);
        gesture.lastFrame = now;
    }

    private void setScroll(double position) {
        scroll = Math.clamp(position, 0, MAX_SCROLL);
    }

    /**
     * Inverts the render pose and adds the leaf's layout x. With originX 100, scale 0.5 and leaf x
     * 0, a mouse at 150 maps to layout x 100.
     */
    private double contentX(double x) {
        return leaf.x() + (x - originX) / scale;
    }

    private double contentY(double y) {
        return (y - originY) / scale;
    }

    /**
     * Anything outside the visible leaf counts as outside, so vanilla treats a drop there as a
     * throw-out.
     */
    @Override
    protected boolean hasClickedOutside(double x, double y, int confirmLeft, int confirmTop, int button) {
        return !leaf.contains(x - leftPos, y - topPos);
    }

    /**
     * Checks the socket in holder mode, then pocket rows, then inventory slots. A point in the gap
     * between rows, where the offset modulo the pitch is not less than the row height, falls
     * through to the slot check.
     */
    private Address addressAt(double x, double y) {
        if (menu.cardHolder() && SOCKET.contains(x, y)) return new Address(false, 0);
        if (showsPockets() && LIST.contains(x, y)) {
            int offset = (int) (y - LIST.y()) + (int) scroll;
            int index = offset / PITCH;
            if (index < 20 && offset % PITCH < ROW.height()) {
                return new Address(false, index);
            }
        }
        if (showsInventory()) {
            List<TicketStorageLayout.InventorySlot> slots = TicketStorageLayout.INVENTORY;
            for (int i = 0; i < slots.size(); i++) {
                if (slots.get(i).bounds().contains(x, y)) return new Address(true, i);
            }
        }
        return null;
    }

    private ItemStack dragStack(Address source) {
        TicketWalletData.Entry entry = source.inventory ? null : storedEntry(source.index);
        return entry == null ? ItemStack.EMPTY : entry.sample();
    }

    private boolean isDragging(Address address) {
        return gesture != null && gesture.dragging() && gesture.source.equals(address);
    }

    /**
     * Clips to the list box, shifted by the leaf's x offset, using the current origin and scale of
     * the render pose.
     */
    private void scissor(GuiGraphics gui, Box bounds) {
        new ScaledGuiTransform(originX, originY, scale).enableScissor(gui, bounds.x() - leaf.x(),
                bounds.y(), bounds.right() - leaf.x(), bounds.bottom());
    }

    /**
     * Gives the sprite state: disabled wins over everything, then normal when not hovered. A
     * hovered control shows pressed only if it is the control that was pressed.
     */
    private String spriteState(Box bounds, int x, int y, Control control, boolean enabled) {
        if (!enabled) return "disabled";
        if (!bounds.contains(x, y)) return "normal";
        return pressed == control ? "pressed" : "hover";
    }

    private static ResourceLocation texture(String name) {
        return DalteDex.id("textures/gui/ticket_storage/" + name + ".png");
    }

    private static void sprite(GuiGraphics gui, ResourceLocation texture, Box bounds, Box uv,
                               int width, int height) {
        gui.blit(texture, bounds.x(), bounds.y(), bounds.width(), bounds.height(),
                uv.x(), uv.y(), uv.width(), uv.height(), width, height);
    }

    /**
     * Text too wide for its box is cut to leave room for an ellipsis in the same style. The text
     * is aligned horizontally and centred vertically on the font line height.
     */
    private void line(GuiGraphics gui, Component value, Box bounds, int color, Align align) {
        FormattedCharSequence text = value.getVisualOrderText();
        int size = font.width(text);
        if (size > bounds.width()) {
            MutableComponent ellipsis = Component.literal("…").withStyle(value.getStyle());
            FormattedText clipped = font.substrByWidth(value, Math.max(0,
                    bounds.width() - font.width(ellipsis)));
            text = Language.getInstance().getVisualOrder(
                    FormattedText.composite(clipped, ellipsis));
            size = font.width(text);
        }
        int x = switch (align) {
            case LEFT -> bounds.x();
            case CENTER -> bounds.x() + (bounds.width() - size) / 2;
            case RIGHT -> bounds.right() - size;
        };
        gui.drawString(font, text, x, bounds.y() + (bounds.height() - font.lineHeight) / 2, color, false);
    }

    private static MutableComponent message(String key, Object... args) {
        return Component.translatable("gui.create_afn.storage_folio." + key, args);
    }

    private enum Control { CLOSE, PAGE, ACTION, AUTO_STORE }

    private enum Align { LEFT, CENTER, RIGHT }

    /**
     * value holds a balance string for currency and a count otherwise, as parsed by validAmount.
     * card marks a card-holder stack, and book is its currency ledger when known. Cards never show
     * a count.
     */
    private record View(TicketData claim, Component name, String value, boolean card, TicketCurrency book) {
        boolean currency() { return claim != null && claim.type() == TicketType.CURRENCY; }

        boolean verification() { return claim != null && claim.type() == TicketType.VERIFY && !card; }

        boolean future() { return claim != null && claim.type() == TicketType.FUTURE; }

        boolean showsCount() { return !currency() && !card; }
    }

    /**
     * With inventory true, index is a menu slot, or -1 for the carried stack. Otherwise it is a
     * pocket index.
     */
    private record Address(boolean inventory, int index) {
    }

    /**
     * Captures the pocket, currency and amount text at press time, so repeats keep sending the
     * same request even if the focus drifts. stopped ends repeats for the rest of the press.
     */
    private static final class WithdrawalHold {
        final int pocket;
        final TicketCurrency.Key currency;
        final String amount;
        final long startedAt = Util.getMillis();
        long nextAt = startedAt + WITHDRAW_HOLD_DELAY;
        boolean repeated, stopped;

        WithdrawalHold(int pocket, TicketCurrency.Key currency, String amount) {
            this.pocket = pocket;
            this.currency = currency;
            this.amount = amount;
        }
    }

    /**
     * Captures the press position, the list scroll and the storage revision at press time. Touch
     * scrolling offsets from the saved scroll, and the release is ignored if the revision changed.
     */
    private static final class Gesture {
        final Address source;
        final double x, y, scroll;
        final boolean shift;
        final int storageRevision;
        final long started = Util.getMillis();
        long lastFrame = started;
        ItemStack preview = ItemStack.EMPTY;
        boolean scrolling;

        Gesture(Address source, double x, double y, double scroll, boolean shift, int storageRevision) {
            this.source = source;
            this.x = x;
            this.y = y;
            this.scroll = scroll;
            this.shift = shift;
            this.storageRevision = storageRevision;
        }

        /**
         * A gesture becomes a drag once a non-empty preview stack has been set.
         */
        boolean dragging() {
            return !preview.isEmpty();
        }
    }
}
