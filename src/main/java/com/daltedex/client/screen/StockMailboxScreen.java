/*
 * Client screen for a stock mailbox block, with a DETECT page and a SEND page. DETECT picks which
 * items are watched and where stock is read from. SEND sets output format, metric, periodic
 * interval, the long-range signal and two activation expressions, and shows a preview. Server
 * snapshots enter through acceptSnapshot and replace the shown settings only when no local edit is
 * pending. Local edits go through changed, which bumps a revision and arms a tick debounce;
 * containerTick then calls sendSave, which posts the whole settings tag and waits for a save reply
 * or a timeout with bounded retries. The GUI may be drawn scaled down by uiScale, so mouse
 * positions are mapped back to unscaled GUI space before hit tests. The SEND page is a clipped,
 * vertically scrolled viewport whose layout updateSendLayout recomputes every frame.
 */
package com.daltedex.client.screen;

import com.daltedex.client.AFNTextInput;
import com.daltedex.client.ContainerBoardPointerHost;
import com.daltedex.client.gui.GuiControls;
import com.daltedex.client.gui.GuiSprites;
import com.daltedex.client.gui.GuiTexture;
import com.daltedex.mailbox.SignalActivationSettings;
import com.daltedex.menu.StockMailboxMenu;
import com.daltedex.network.stock.StockMailboxActionPayload;
import com.daltedex.network.stock.StockMailboxSnapshotPayload;
import com.daltedex.remote.AFNRemoteConfig;
import com.daltedex.stock.StockMailboxData;
import com.daltedex.structured.CompiledRule;
import com.daltedex.structured.StructuredLimits;
import com.daltedex.structured.StructuredRuleCompiler;
import com.daltedex.structured.StructuredRulesConfig;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Implements the overlay Host so LongSignalConfirmationOverlay can read and drive the confirmation
 * state, and ContainerBoardPointerHost so pointer positions are reported in unscaled GUI space.
 */
public final class StockMailboxScreen extends AbstractContainerScreen<StockMailboxMenu>
        implements LongSignalConfirmationOverlay.Host, ContainerBoardPointerHost {
    private static final GuiTexture BACKGROUND = GuiTexture.LOGISTICS_MAILBOX;

    private static final int TITLE_TEXT = 0xFF4A2D31;
    private static final int TEXT = 0xFFF2E5D2;
    private static final int MUTED = 0xFFBCA994;
    private static final int GREEN = 0xFF74C477;
    private static final int RED = 0xFFE57A6F;
    private static final int AMBER = 0xFFF2C66D;

    /**
     * Pixel size of one filter or existing-item cell frame; cells sit on a 19-pixel pitch, so
     * neighbouring frames leave a one-pixel gap.
     */
    private static final int GHOST_SIZE = 18;
    /**
     * Debounce in ticks before an edit is sent; every new edit restarts it, so a burst of changes
     * goes out as one save.
     */
    private static final int AUTO_SAVE_DELAY = 10;
    /**
     * Ticks to wait for a save reply before treating the send as lost.
     */
    private static final int SAVE_RESPONSE_TIMEOUT = 100;
    /**
     * A lost save is resent at most twice, so one revision is sent at most three times before
     * saveTimedOut is shown.
     */
    private static final int MAX_SAVE_RETRIES = 2;
    /**
     * Top and bottom of the SEND viewport in GUI-local pixels; the 216 pixels between them match
     * the viewport value used by the send scrollbar.
     */
    private static final int SEND_TOP = 33;
    private static final int SEND_BOTTOM = 249;

    /**
     * Latest server snapshot; acceptSnapshot replaces it only with updates for the same block
     * position and session token.
     */
    private StockMailboxSnapshotPayload snapshot;
    /**
     * Working copy of the settings, which can run ahead of the snapshot while an edit is unsent or
     * in flight.
     */
    private StockMailboxData.Settings settings;

    private StockMailboxScreenLayout.Page page = StockMailboxScreenLayout.Page.DETECT;
    /**
     * Index of the top visible row of the filter grid, 9 cells per row; firstAvailableRow does the
     * same for the existing-items grid.
     */
    private int firstVisibleRow;
    private int firstAvailableRow;

    /**
     * True while settings hold changes that have not been handed to sendSave.
     */
    private boolean dirty;
    private boolean saveInFlight;
    /**
     * Ticks left before containerTick may send a pending edit.
     */
    private int saveDelay;
    private int saveResponseTimeout;
    private int saveRetries;
    private boolean saveTimedOut;
    /**
     * Counts accepted edits; sentRevision holds the revision of the last send (-1 before any), so
     * a reply can be matched against the newest edit.
     */
    private long revision;
    private long sentRevision = -1;

    private boolean draggingPeriod;
    private boolean draggingFilterScrollbar;
    private boolean draggingAvailableScrollbar;
    /**
     * Menu slot index the carried stack was picked up from, or -1; used to put the stack back
     * after it is dropped on a filter cell.
     */
    private int carriedOriginSlot = -1;
    /**
     * Raised around super.render so the slot tooltip is not drawn inside the scaled pose; render
     * draws it afterwards at real size.
     */
    private boolean suppressSlotTooltip;
    /**
     * While true the long-signal confirmation is open, and dragging, scrolling, typing and the
     * tooltips are blocked.
     */
    private boolean longSignalConfirmation;
    private boolean rememberLongSignalConfirmation;
    /**
     * Scale of the whole GUI, at most 1, chosen in init so the image fits the window.
     */
    private float uiScale = 1f;

    private CompactCheckbox displayNameCheckbox;
    private List<ItemStack> availableItems = List.of();
    /**
     * One-count copy of an existing item chosen with a left click; drawn at the cursor until
     * placed in a filter cell or cancelled with a right click.
     */
    private ItemStack pickedCandidate = ItemStack.EMPTY;
    /**
     * Preview text that cachedPreviewLines was last wrapped from, so wrapping reruns only when the
     * text changes.
     */
    private String cachedPreview = "";
    private List<FormattedCharSequence> cachedPreviewLines = List.of();
    private BridgeMultiLineEditBox conditionBox;
    private BridgeMultiLineEditBox strengthBox;
    /**
     * Pixels the SEND content is scrolled up, kept between 0 and sendContentBottom minus
     * SEND_BOTTOM.
     */
    private int sendScroll;
    /**
     * Vertical shift applied to every row below the preview as the preview grows or shrinks.
     */
    private int periodOffset;
    /**
     * Content-space y positions of the activate-on-change row and the two editors; the screen y is
     * this value minus sendScroll.
     */
    private int changeY;
    private int conditionY;
    private int strengthY;
    private int previewHeight;
    private int sendContentBottom;
    private int sendFrequencyFrameX;
    private int sendOptionToggleX;
    private boolean draggingSendScrollbar;
    /**
     * True while the editors are rewritten from settings, so their responder does not turn that
     * rewrite into a user edit.
     */
    private boolean syncingEditors;
    /**
     * When false, sendSave refuses to send and feedback shows the invalid-activation message.
     */
    private boolean activationSyntaxValid = true;
    /**
     * Cache key for updateActivationError: the last checked text, editor kind and rules-config
     * revision. Long.MIN_VALUE forces the first check to run.
     */
    private String validatedActivationSource;
    private boolean validatedActivationCondition;
    private long activationValidationRevision = Long.MIN_VALUE;
    private List<FormattedCharSequence> activationErrorLines = List.of();

    /**
     * Fixed 327 by 290 image; settings are decoded from the snapshot tag, and defaults are used
     * when decoding yields nothing.
     */
    public StockMailboxScreen(StockMailboxMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 327;
        imageHeight = 290;
        inventoryLabelX = 247;
        inventoryLabelY = 8;
        this.snapshot = menu.snapshot();
        this.settings = StockMailboxData.fromTag(this.snapshot.settings()).orElseGet(StockMailboxData.Settings::defaults);
        this.availableItems = copyStacks(snapshot.availableItems());
    }

    public boolean isFor(BlockPos pos) {
        return snapshot.pos().equals(pos);
    }

    /**
     * Merges a server snapshot and decides whether its settings may replace the local copy, ending
     * an in-flight save when the reply answers one.
     */
    public void acceptSnapshot(StockMailboxSnapshotPayload update) {
        // Ignores null updates, updates for another block, and updates carrying a different
        // session token.
        if (update == null || !isFor(update.pos()) || update.sessionToken() != snapshot.sessionToken()) return;
        snapshot = update;
        availableItems = copyStacks(update.availableItems());
        menu.updateSnapshot(update);
        String response = update.status() == null ? "" : update.status();
        // Only these three statuses answer a save; other statuses, such as long-signal changes,
        // refresh the snapshot but leave a save in flight.
        boolean saveResponse = "saved".equals(response)
                || "invalid".equals(response)
                || "denied".equals(response);
        if (saveInFlight && saveResponse) {
            saveInFlight = false;
            saveResponseTimeout = 0;
            saveRetries = 0;
            saveTimedOut = false;

            // Server settings are adopted only when no edit came after the send; otherwise the
            // reply would overwrite newer local changes.
            if (!dirty && sentRevision == revision) {
                settings = StockMailboxData.fromTag(update.settings()).orElse(settings);
            } else if (dirty) {
                // Edits made during the flight go out soon: the pending delay is cut to at most 2
                // ticks, e.g. 7 becomes 2 and 0 becomes min(10, 2) = 2.
                saveDelay = Math.min(saveDelay > 0 ? saveDelay : AUTO_SAVE_DELAY, 2);
            }
        } else if (!dirty && !saveInFlight) {
            settings = StockMailboxData.fromTag(update.settings()).orElse(settings);
        }
        // Widgets and editors are refreshed from whichever settings are now current, and validity
        // is recomputed for sendSave.
        syncCheckboxes();
        syncActivationEditors();
        validateActivation();
    }

    @Override
    protected void init() {
        super.init();
        // Scale leaves a 4-pixel margin on each side and never enlarges; e.g. a window 250 pixels
        // high gives (250 - 8) / 290 ≈ 0.834.
        uiScale = Math.min(
                1f,
                Math.min((width - 8f) / imageWidth,
                        (height - 8f) / imageHeight));
        // A degenerate window size can make the ratio NaN, infinite or non-positive, so it falls
        // back to unscaled drawing.
        if (!Float.isFinite(uiScale) || uiScale <= 0f) {
            uiScale = 1f;
        }
        // Centres the scaled image in the window.
        leftPos = Math.round((width - imageWidth * uiScale) / 2f);
        topPos = Math.round((height - imageHeight * uiScale) / 2f);
        // Frame and toggle x positions depend on the width of translated labels, so they are
        // measured with the current font.
        sendFrequencyFrameX = StockMailboxScreenLayout.sendFrequencyFrameX(
                font.width(Component.translatable("gui.create_afn.stock.activation_frequency")));
        sendOptionToggleX = StockMailboxScreenLayout.sendOptionToggleX(Math.max(
                font.width(Component.translatable("gui.create_afn.stock.format")),
                font.width(Component.translatable("gui.create_afn.stock.metric"))));
        // Tells the menu which page is shown; drawSend frames slots 36 and 37 only while they
        // report active.
        menu.setClientSendPage(page == StockMailboxScreenLayout.Page.SEND);
        // init runs again on resize, after the screen's widgets are cleared, so the checkbox and
        // both editors are rebuilt from the current settings.
        createCheckboxes();
        createActivationEditors();
        validateActivation();
    }

    /**
     * The checkbox handler copies every settings field and replaces only displayNames before
     * passing the result to changed.
     */
    private void createCheckboxes() {
        displayNameCheckbox = addRenderableWidget(new CompactCheckbox(
                leftPos + 143,
                topPos + 78,
                57,
                Component.translatable("gui.create_afn.stock.display_name"),
                font,
                settings.displayNames(),
                selected -> changed(new StockMailboxData.Settings(
                        settings.allItems(), settings.filters(), settings.periodicEnabled(),
                        settings.intervalTicks(), settings.outputFormat(), selected, settings.groups(),
                        settings.sourceMode(), settings.activation())
        )));
        updatePageWidgets();
    }

    private void syncCheckboxes() {
        if (displayNameCheckbox != null) displayNameCheckbox.setSelected(settings.displayNames());
        updatePageWidgets();
    }

    /**
     * Applies page, format, scroll and permission rules to the display-name checkbox.
     */
    private void updatePageWidgets() {
        if (displayNameCheckbox != null) {
            // Only shown while the whole checkbox fits inside the scrolled send viewport
            displayNameCheckbox.visible = page == StockMailboxScreenLayout.Page.SEND
                    && settings.outputFormat() != StockMailboxData.OutputFormat.ARRAY
                    && 78 - sendScroll >= SEND_TOP
                    && 78 - sendScroll + 9 <= SEND_BOTTOM;
            // The y position follows the scroll even while hidden, so the checkbox reappears in
            // the right place.
            displayNameCheckbox.setY(topPos + 78 - sendScroll);
            // Read-only viewers see the checkbox but cannot toggle it.
            displayNameCheckbox.active = snapshot.canWrite();
        }
    }

    /**
     * The condition box is built first, so strengthBox is still null while the condition editor
     * alone exists.
     */
    private void createActivationEditors() {
        conditionBox = activationEditor(settings.activation().condition(), true,
                "gui.create_afn.mailbox.condition.hint");
        strengthBox = activationEditor(settings.activation().strength(), false,
                "gui.create_afn.mailbox.strength.hint");
        updateSendLayout();
    }

    /**
     * Builds one activation editor 172 wide with a starting height of 18; its real y and height
     * are set later by placeActivationEditor.
     */
    private BridgeMultiLineEditBox activationEditor(String value, boolean condition, String hint) {
        var box = new BridgeMultiLineEditBox(font,
                leftPos + 26,
                topPos,
                172,
                18,
                Component.translatable(hint),
                Component.empty());
        // Expressions are capped at 1024 characters.
        box.setMaxLength(1024);
        box.setSyntaxMode(true);
        box.setConditionSyntaxMode(true);
        // The value is set before the responder is attached, so filling the box here does not
        // count as an edit.
        box.setValue(value);
        // Gives the box the same offset and scale the screen draws with.
        box.setGuiTransform(new ScaledGuiTransform(leftPos, topPos, uiScale));
        // Clips the editor to the SEND viewport, x 24 to 200 between SEND_TOP and SEND_BOTTOM.
        box.setViewportClip(24,
                SEND_TOP,
                200,
                SEND_BOTTOM);
        // Each text change builds new activation settings from this box's text and the other box's
        // current value, keeping activateOnChange.
        box.setResponder(text -> {
            if (!syncingEditors) {
                changed(settings.withActivation(new SignalActivationSettings(
                        settings.activation().activateOnChange(),
                        condition ? text : conditionBox.getValue(),
                        condition ? (strengthBox == null ? settings.activation().strength() : strengthBox.getValue()) : text)));
            }
        });
        return addRenderableWidget(box);
    }

    /**
     * Only SEND-page editors count, and the condition box wins if both report focus.
     */
    private BridgeMultiLineEditBox focusedSyntaxEditor() {
        if (page != StockMailboxScreenLayout.Page.SEND) return null;
        if (conditionBox != null && conditionBox.isFocused()) return conditionBox;
        if (strengthBox != null && strengthBox.isFocused()) return strengthBox;
        return null;
    }

    /**
     * Compiles the focused editor's text and stores wrapped error lines, skipping the work when
     * nothing relevant changed since the last check.
     */
    private void updateActivationError() {
        BridgeMultiLineEditBox box = focusedSyntaxEditor();
        if (box == null) return;
        String source = box.getValue();
        boolean condition = box == conditionBox;
        // This local is the rules-config revision, not the screen's edit revision field.
        long revision = StructuredRulesConfig.configurationRevision();
        if (source.equals(validatedActivationSource)
                && condition == validatedActivationCondition
                && revision == activationValidationRevision) return;

        validatedActivationSource = source;
        validatedActivationCondition = condition;
        activationValidationRevision = revision;
        activationErrorLines = List.of();
        // Blank text is not compiled and shows no error.
        if (source.isBlank()) return;

        StructuredLimits limits = StructuredRulesConfig.snapshotLimits();
        CompiledRule compiled = condition
                ? StructuredRuleCompiler.compileSingleCondition(source, limits)
                : StructuredRuleCompiler.compileSingleSignalStrength(source, limits);
        if (!compiled.valid()) {
            // The diagnostic is wrapped to 170 pixels, just inside the 176-wide error panel.
            activationErrorLines = font.split(StructuredRuleFeedback.message(source, compiled.diagnostic(), compiled.detail()),
                    170);
        }
    }

    /**
     * Panel height is line count times line height plus 6 of padding, shown only for the focused
     * box; e.g. 2 lines at 9 pixels give 24.
     */
    private int activationErrorHeight(BridgeMultiLineEditBox box) {
        return box.isFocused() && !activationErrorLines.isEmpty()
                ? activationErrorLines.size() * font.lineHeight + 6
                : 0;
    }

    /**
     * Draws the error panel one pixel below the editor at the given content y.
     */
    private void drawActivationError(GuiGraphics graphics, BridgeMultiLineEditBox box, int inputY) {
        int height = activationErrorHeight(box);
        if (height == 0) return;
        int x = leftPos + 24;
        int y = topPos + inputY + box.getHeight() + 1;
        // An outer fill forms the border and a second fill inset by one pixel forms the body.
        graphics.fill(x, y, x + 176,
                y + height, 0x806E5B51);
        graphics.fill(x + 1, y + 1, x + 175,
                y + height - 1, 0xE62A2421);
        for (int index = 0; index < activationErrorLines.size(); index++) {
            graphics.drawString(font, activationErrorLines.get(index), x + 3,
                    y + 3 + index * font.lineHeight, RED, false);
        }
    }

    /**
     * Copies stored activation text into the editors without firing the responder.
     */
    private void syncActivationEditors() {
        if (conditionBox == null) return;
        syncingEditors = true;
        try {
            // Text that differs only by surrounding whitespace is left as typed, so a server echo
            // does not disturb the user's spacing.
            if (!conditionBox.getValue().strip().equals(settings.activation().condition())) {
                conditionBox.setValue(settings.activation().condition());
            }
            if (!strengthBox.getValue().strip().equals(settings.activation().strength())) {
                strengthBox.setValue(settings.activation().strength());
            }
        } finally {
            syncingEditors = false;
        }
        // New text can change editor heights, so the layout is redone.
        updateSendLayout();
    }

    /**
     * Recomputes every content y on the SEND page from the preview, editor and error heights, then
     * clamps the scroll and places the widgets.
     */
    private void updateSendLayout() {
        if (conditionBox == null) return;
        updateActivationError();
        // Editors grow with their wrapped text plus 8 pixels of padding, never below 18.
        int conditionHeight = Math.max(18, conditionBox.preferredInnerHeight() + 8);
        int strengthHeight = Math.max(18, strengthBox.preferredInnerHeight() + 8);
        updatePreviewLayout();
        // Everything below the preview moves down as the preview grows
        periodOffset = previewHeight - 101;
        changeY = 240
                + periodOffset + 14 + 12;
        conditionY = changeY + 30;
        // The 21-pixel gap leaves room for the strength label; an open error panel under the
        // condition box pushes strength further down.
        strengthY = conditionY + conditionHeight
                + 21
                + activationErrorHeight(conditionBox);
        sendContentBottom = strengthY + strengthHeight
                + 7
                + activationErrorHeight(strengthBox);
        // Clamping here keeps the scroll in range when the content shrinks, e.g. after an error
        // panel closes.
        sendScroll = Math.clamp(sendScroll, 0, Math.max(0,
                sendContentBottom - SEND_BOTTOM));
        // Passes the current scroll and viewport bounds to the menu.
        menu.setClientActivationViewport(sendFrequencyFrameX + 1, sendScroll,
                SEND_TOP,
                SEND_BOTTOM);

        placeActivationEditor(conditionBox, conditionY, conditionHeight);
        placeActivationEditor(strengthBox, strengthY, strengthHeight);
        updatePageWidgets();
    }

    /**
     * Moves an editor to its scrolled screen y and sets its height and editability.
     */
    private void placeActivationEditor(BridgeMultiLineEditBox box, int y, int height) {
        box.setY(topPos + y - sendScroll);
        box.setHeight(height);
        // An editor stays visible while any part of it overlaps the viewport, and the clip hides
        // the rest; the checkbox instead must fit whole.
        box.visible = page == StockMailboxScreenLayout.Page.SEND
                && y - sendScroll < SEND_BOTTOM
                && y - sendScroll + height > SEND_TOP;
        box.setEditable(snapshot.canWrite());
    }

    /**
     * Runs once per tick: ends a lost save, counts down the debounce, then sends a pending edit.
     */
    @Override
    protected void containerTick() {
        super.containerTick();

        // Pre-decrement fires exactly on the tick the countdown reaches zero, 100 ticks after the
        // send.
        if (saveInFlight && saveResponseTimeout > 0 && --saveResponseTimeout == 0) {
            saveInFlight = false;
            // A retry marks the settings dirty with a 1-tick delay; the countdown below drops it
            // to 0, so the resend goes out in this same tick.
            if (saveRetries < MAX_SAVE_RETRIES) {
                saveRetries++;
                dirty = true;
                saveDelay = 1;
            } else {
                // Retries spent: the timeout message shows until the next edit clears it.
                saveTimedOut = true;
            }
        }

        if (saveDelay > 0) {
            saveDelay--;
        }

        // If sendSave refuses because the syntax is invalid, dirty stays true and the send is
        // tried again every tick.
        if (dirty && !saveInFlight && saveDelay <= 0) {
            sendSave();
        }
    }

    /**
     * Entry point for every user edit: it rejects read-only, null or equivalent settings, then
     * stores the new value and restarts the debounce.
     */
    private void changed(StockMailboxData.Settings replacement) {
        if (!snapshot.canWrite() || replacement == null || StockMailboxData.equivalent(settings, replacement)) return;
        // Activation validity is recomputed only when the activation part changed.
        boolean activationChanged = !settings.activation().equals(replacement.activation());
        settings = replacement;
        if (activationChanged) {
            validateActivation();
        }
        // A new edit clears the timeout message and gets a fresh revision.
        saveTimedOut = false;
        dirty = true;
        revision++;
        // Restarting the full delay means a slider drag sends nothing until it stops;
        // mouseReleased shortens this to 1.
        saveDelay = AUTO_SAVE_DELAY;
        syncCheckboxes();
    }

    /**
     * Sends the full settings tag as a save and starts the reply countdown.
     */
    private void sendSave() {
        // Invalid activation text is never sent; dirty stays set so the save waits for valid text.
        if (!activationSyntaxValid) return;
        // A newer revision gets a fresh retry budget, while a resend of the same revision keeps
        // counting.
        if (sentRevision != revision) {
            saveRetries = 0;
        }
        PacketDistributor.sendToServer(new StockMailboxActionPayload(
                snapshot.pos(), snapshot.sessionToken(),
                StockMailboxActionPayload.Action.SAVE,
                StockMailboxData.toTag(settings), false));
        dirty = false;
        saveInFlight = true;
        saveResponseTimeout = SAVE_RESPONSE_TIMEOUT;
        // Recording the sent revision lets acceptSnapshot tell whether a reply covers the newest
        // edit.
        sentRevision = revision;
    }

    /**
     * Checks the activation settings against the current structured-rule limits.
     */
    private void validateActivation() {
        activationSyntaxValid = settings.activation().validSyntax(
                StructuredRulesConfig.snapshotLimits());
    }

    /**
     * Draws the panel as the background, so it is painted inside whatever pose render has set up;
     * render draws the dimmed backdrop itself.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBg(graphics, partialTick, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.enableBlend();
        graphics.setColor(1, 1, 1, 1);
        // Blits the whole panel texture at its unscaled size; scaling comes from the pose.
        BACKGROUND.blit(graphics, leftPos, topPos, 0, 0, imageWidth, imageHeight);

        // Converts the mouse to panel-local coordinates for the cell hover checks.
        int localMouseX = mouseX - leftPos;
        int localMouseY = mouseY - topPos;
        drawTabs(graphics);
        drawHeaders(graphics);
        if (page == StockMailboxScreenLayout.Page.DETECT) {
            drawDetect(graphics, localMouseX, localMouseY);
        } else {
            drawSend(graphics);
        }
        // Read-only viewers get a notice under the panel on both pages.
        if (!snapshot.canWrite()) {
            graphics.drawCenteredString(font, Component.translatable("gui.create_afn.stock.read_only"),
                    leftPos + 111, topPos + 274, RED);
        }
    }

    /**
     * Tabs sit 94 pixels apart, with labels clipped to 84 pixels and centred 46 pixels in; the
     * active tab gets an underline.
     */
    private void drawTabs(GuiGraphics graphics) {
        for (var candidate : StockMailboxScreenLayout.Page.values()) {
            int x = leftPos + 16
                    + candidate.ordinal() * 94;
            Component label = Component.translatable(candidate == StockMailboxScreenLayout.Page.DETECT
                    ? "gui.create_afn.stock.tab.detect"
                    : "gui.create_afn.stock.tab.send");
            String visible = font.plainSubstrByWidth(
                    label.getString(), 84);
            int center = x + 46;
            graphics.drawString(font, visible, center - font.width(visible) / 2,
                    topPos + 18,
                    candidate == page ? 0xFFF8F8EC : 0xFFC5ADA0, false);
            if (candidate == page) {
                // The underline is 4 pixels wider than the text, capped at 82; e.g. a 30-pixel
                // label gets a 34-pixel line centred under it.
                int underline = Math.min(82, font.width(visible) + 4);
                int underlineX = center - underline / 2;
                graphics.fill(underlineX,
                        topPos + 27,
                        underlineX + underline,
                        topPos + 28, 0xFFEAD8C5);
            }
        }
    }

    /**
     * The title is centred over the left panel within 194 pixels, the inventory heading over the
     * right panel within 82.
     */
    private void drawHeaders(GuiGraphics graphics) {
        drawCenteredFitted(graphics, title,
                leftPos + 111,
                topPos + 4,
                194, TITLE_TEXT);
        drawCenteredFitted(graphics,
                Component.translatable("gui.create_afn.stock.player_inventory"),
                leftPos + 224 + 51,
                topPos + 4,
                82, TITLE_TEXT);
    }

    /**
     * Draws the source line, the filter grid with its optional add cell, the existing-items grid,
     * and a scroll thumb for each grid that overflows.
     */
    private void drawDetect(GuiGraphics graphics, int mouseX, int mouseY) {
        int sourceX = leftPos + 24;
        int sourceY = topPos + 34;
        // Shows the source actually in use, which can differ from the stored choice when that
        // choice is unavailable.
        String sourceKey = switch (effectiveSourceMode()) {
            case NETWORK -> "gui.create_afn.stock.source.network";
            case CONTAINER -> "gui.create_afn.stock.source.container";
            default -> "gui.create_afn.stock.source.none";
        };
        Component source = Component.translatable("gui.create_afn.stock.source_label",
                Component.translatable(sourceKey));
        graphics.drawString(font, font.plainSubstrByWidth(source.getString(),
                        176),
                sourceX, sourceY + 3, TEXT, false);

        graphics.drawString(font, Component.translatable("gui.create_afn.stock.selected_items"),
                leftPos + 24,
                topPos + 55, TEXT, false);
        List<ItemStack> filters = settings.filters();
        boolean includeAdd = canAddFilter();
        int maximumRow = StockMailboxScreenLayout.maximumDetectionScrollRow(
                filters.size(), includeAdd);
        // The filter list may have shrunk since the last frame, so the row is clamped before use.
        firstVisibleRow = Math.clamp(firstVisibleRow, 0, maximumRow);
        // Two rows of 9 are visible, and the add cell counts as one extra when allowed; e.g. 20
        // filters plus add at row 1 shows indexes 9 through 20.
        int first = firstVisibleRow * 9;
        int cells = Math.min(filters.size() + (includeAdd ? 1 : 0),
                first + 18);
        for (int index = first; index < cells; index++) {
            int relative = index - first;
            int x = leftPos + 24
                    + (relative % 9) * 19;
            int y = topPos + 68
                    + (relative / 9) * 19;
            boolean hovered = StockMailboxScreenLayout.inside(mouseX, mouseY,
                    x - leftPos, y - topPos, GHOST_SIZE, GHOST_SIZE);
            // Real filters get a slot frame with their item, and the single cell past the end is
            // the add ghost.
            if (index < filters.size()) {
                drawGhostFrame(graphics, x - leftPos, y - topPos, hovered);
                graphics.renderItem(filters.get(index), x + 1, y + 1);
            } else {
                drawAddGhost(graphics, x - leftPos, y - topPos, hovered);
            }
        }
        // The thumb is drawn only when there is more than one screen of rows.
        if (maximumRow > 0) {
            drawAuthoredScrollThumb(graphics, 202, filterScrollThumbY(maximumRow),
                    filterScrollThumbHeight(maximumRow));
        }

        graphics.drawString(font, Component.translatable("gui.create_afn.stock.existing_items"),
                leftPos + 24,
                topPos + 111, TEXT, false);
        // Six rows of 9 items, 54 cells, are visible in the existing-items grid.
        int availableMaximum = StockMailboxScreenLayout.maximumExistingScrollRow(availableItems.size());
        firstAvailableRow = Math.clamp(firstAvailableRow, 0, availableMaximum);
        int availableFirst = firstAvailableRow * 9;
        int availableVisible = 54;
        int availableLast = Math.min(availableItems.size(), availableFirst + availableVisible);
        for (int index = availableFirst; index < availableLast; index++) {
            int relative = index - availableFirst;
            int x = leftPos + 24
                    + (relative % 9) * 19;
            int y = topPos + 123
                    + (relative / 9) * 19;
            boolean hovered = StockMailboxScreenLayout.inside(mouseX, mouseY,
                    x - leftPos, y - topPos, GHOST_SIZE, GHOST_SIZE);
            drawGhostFrame(graphics, x - leftPos, y - topPos, hovered);
            graphics.renderItem(availableItems.get(index), x + 1, y + 1);
        }
        if (availableMaximum > 0) {
            drawAuthoredScrollThumb(graphics, 202, availableScrollThumbY(availableMaximum),
                    availableScrollThumbHeight(availableMaximum));
        }
    }

    /**
     * Draws the scrolled SEND content inside a scissor, then the scrollbar outside the scroll
     * translation.
     */
    private void drawSend(GuiGraphics graphics) {
        var transform = new ScaledGuiTransform(leftPos, topPos, uiScale);
        // The scissor is set through the scale transform so the clip matches where the scaled
        // content lands.
        transform.enableScissor(graphics, 24,
                SEND_TOP,
                200,
                SEND_BOTTOM);
        graphics.pose().pushPose();
        // Everything until popPose is drawn in content coordinates and shifted up by the scroll.
        graphics.pose().translate(0, -sendScroll, 0);
        drawIcon(graphics, 24,
                35, snapshot.longSignal());
        graphics.drawString(font, Component.translatable("gui.create_afn.stock.long_signal"),
                leftPos + 24 + 18,
                topPos + 35 + 2, TEXT, false);
        String frequencyLabel = Component.translatable(
                "gui.create_afn.stock.activation_frequency").getString();
        graphics.drawString(font,
                font.plainSubstrByWidth(frequencyLabel,
                        sendFrequencyFrameX - 24
                                - 4),
                leftPos + 24,
                topPos + 54,
                TEXT, false);
        // The two menu slot positions already include the scroll, so sendScroll is added back to
        // cancel the pose translation.
        for (int index = 0; index < 2; index++) {
            var slot = menu.getSlot(36 + index);
            if (slot.isActive()) {
                drawGhostFrame(graphics, slot.x - 1,
                        slot.y + sendScroll - 1, false);
            }
        }
        drawFormatToggle(graphics);
        drawMetricToggle(graphics);
        int px = leftPos + 24;
        int py = topPos + 116;
        graphics.drawString(font, Component.translatable("gui.create_afn.stock.preview"),
                px, py, MUTED, false);
        drawPreview(graphics, px, py + 13);

        // Feedback takes the extra line that updatePreviewLayout reserves at the bottom of the
        // preview block.
        Feedback feedback = feedback();
        if (feedback != null) {
            String visible = font.plainSubstrByWidth(feedback.message().getString(),
                    176);
            graphics.drawString(font, visible, px,
                    py + previewHeight - font.lineHeight - 4,
                    feedback.colour(), false);
        }

        int periodX = leftPos + 24;
        int periodY = topPos + 240 + periodOffset;
        // The period text is clipped to 72 pixels and right-aligned to the 150-pixel bar, and the
        // label gets what is left minus 6.
        String period = font.plainSubstrByWidth(formatPeriod(settings).getString(),
                72);
        String periodicLabel = Component.translatable("gui.create_afn.stock.periodic").getString();
        graphics.drawString(font,
                font.plainSubstrByWidth(periodicLabel,
                        150 - font.width(period)
                                - 6),
                periodX, topPos + 227 + periodOffset,
                TEXT, false);
        graphics.drawString(font, period,
                leftPos + 24
                        + 150 - font.width(period),
                topPos + 227 + periodOffset,
                TEXT, false);
        drawSwitch(graphics, leftPos + 176,
                topPos + 243 + periodOffset,
                9, settings.periodicEnabled());

        int barX = periodX;
        int barWidth = 150;
        int centerY = periodY + 7;
        // The slider is greyed when read-only or when periodic sending is off, and the tint is
        // reset straight after.
        if (!snapshot.canWrite() || !settings.periodicEnabled()) {
            graphics.setColor(0.65F, 0.65F, 0.65F, 1f);
        }
        BridgeGuiSprites.sliderTrack(graphics, barX, centerY - 2, barWidth);
        // The thumb position comes from the logarithmic period fraction.
        BridgeGuiSprites.sliderThumb(graphics,
                BridgeGuiSpriteLayout.thumbLeft(barX, barWidth,
                        periodFraction(settings.intervalTicks())),
                centerY - 4, draggingPeriod);
        graphics.setColor(1f, 1f, 1f, 1f);

        drawSwitch(graphics, leftPos + 24,
                topPos + changeY,
                9, settings.activation().activateOnChange());
        graphics.drawString(font,
                Component.translatable("gui.create_afn.stock.activate_on_change"),
                leftPos + 41,
                topPos + changeY, TEXT, false);

        graphics.drawString(font, Component.translatable("gui.create_afn.stock.condition"),
                leftPos + 24, topPos + conditionY - 13, TEXT, false);
        // The help icon sits 4 pixels after the condition label; mouseClicked uses the same
        // position for its hit test.
        int helpX = 28
                + font.width(Component.translatable("gui.create_afn.stock.condition"));
        StructuredRuleHelpButton.renderIcon(graphics, font,
                leftPos + helpX, topPos + conditionY - 16, false);
        MailboxScreen.inputFrame(graphics, leftPos + 24,
                topPos + conditionY, 176,
                conditionBox.getHeight());
        drawActivationError(graphics, conditionBox, conditionY);

        graphics.drawString(font, Component.translatable("gui.create_afn.stock.strength"),
                leftPos + 24, topPos + strengthY - 13,
                TEXT, false);
        MailboxScreen.inputFrame(graphics, leftPos + 24,
                topPos + strengthY, 176,
                strengthBox.getHeight());
        drawActivationError(graphics, strengthBox, strengthY);
        // The pose is popped before the scissor is released, so the scrollbar is drawn unclipped
        // and unscrolled.
        graphics.pose().popPose();
        graphics.disableScissor();
        int viewport = 216;
        // The thumb is viewport squared over content height, at least 20; e.g. sendContentBottom
        // 400 gives 216 * 216 / 367 = 127.
        int thumb = Math.max(
                20,
                viewport * viewport / (sendContentBottom - SEND_TOP));
        // The thumb moves over the free track in proportion to sendScroll over the scrollable
        // overflow.
        MailboxScreen.drawScroll(graphics, leftPos + 202,
                topPos + SEND_TOP
                        + sendScroll * (viewport - thumb)
                        / Math.max(1, sendContentBottom - SEND_BOTTOM),
                thumb);
    }

    /**
     * The format label is clipped to the space left of the toggle, and the value name sits 18
     * pixels right of it, clipped before the checkbox column at 143.
     */
    private void drawFormatToggle(GuiGraphics graphics) {
        int x = leftPos + sendOptionToggleX;
        int y = topPos + 78;
        String label = Component.translatable("gui.create_afn.stock.format").getString();
        graphics.drawString(font,
                font.plainSubstrByWidth(label,
                        sendOptionToggleX - 24
                                - 4),
                leftPos + 24, y, TEXT, false);
        drawFormatSwitch(graphics, x, y, settings.outputFormat());
        String key = switch (settings.outputFormat()) {
            case ARRAY -> "gui.create_afn.stock.format.array";
            case JSON -> "gui.create_afn.stock.format.json";
            case MAP -> "gui.create_afn.stock.format.map";
        };
        int valueX = x + 88 - 70;
        String value = font.plainSubstrByWidth(
                Component.translatable(key).getString(),
                leftPos + 143
                        - valueX - 4);
        graphics.drawString(font, value, valueX, y, TEXT, false);
    }

    /**
     * Maps the three formats to sprite states 0, 1 and 2, centring the 7-pixel sprite in a 9-pixel
     * row with (9 - 7) / 2 = 1.
     */
    private void drawFormatSwitch(GuiGraphics graphics, int x, int y,
            StockMailboxData.OutputFormat format) {
        int height = 9;
        int state = switch (format) {
            case ARRAY -> 0;
            case JSON -> 1;
            case MAP -> 2;
        };
        if (!snapshot.canWrite()) {
            graphics.setColor(0.65F, 0.65F, 0.65F, 1f);
        }
        BridgeGuiSprites.toggleState(graphics, x,
                y + Math.max(0, (height - 7) / 2), state);
        graphics.setColor(1f, 1f, 1f, 1f);
    }

    /**
     * Same layout as the format row 18 pixels lower, switching between groups and items.
     */
    private void drawMetricToggle(GuiGraphics graphics) {
        int x = leftPos + sendOptionToggleX;
        int y = topPos + 96;
        String label = Component.translatable("gui.create_afn.stock.metric").getString();
        graphics.drawString(font,
                font.plainSubstrByWidth(label,
                        sendOptionToggleX - 24
                                - 4),
                leftPos + 24, y, TEXT, false);
        drawSwitch(graphics, x, y, 9, settings.groups());
        graphics.drawString(font,
                Component.translatable(settings.groups()
                        ? "gui.create_afn.stock.metric.groups"
                        : "gui.create_afn.stock.metric.items"),
                x + 88 - 70, y, TEXT, false);
    }

    /**
     * Greys the switch for read-only viewers and resets the tint so later drawing is not affected.
     */
    private void drawSwitch(GuiGraphics graphics, int x, int y, int height, boolean enabled) {
        if (!snapshot.canWrite()) {
            graphics.setColor(0.65F, 0.65F, 0.65F, 1f);
        }
        BridgeGuiSprites.toggle(graphics, x,
                y + Math.max(0, (height - 7) / 2), enabled);
        graphics.setColor(1f, 1f, 1f, 1f);
    }

    /**
     * Rewraps the preview only when its text changes, then recomputes the preview block height
     * that moves the rows below it.
     */
    private void updatePreviewLayout() {
        String preview = snapshot.previewPayload();
        // A null preview is treated as empty.
        if (preview == null) preview = "";
        if (!preview.equals(cachedPreview)) {
            cachedPreview = preview;
            cachedPreviewLines = preview.isEmpty() ? List.of()
                    : font.split(Component.literal(preview),
                    176);
        }
        // An empty preview still takes one line, for the placeholder text.
        int lines = Math.max(1, cachedPreviewLines.size());
        previewHeight = 13
                + lines * font.lineHeight + 4
                + (feedback() == null ? 0 : font.lineHeight + 6);
    }

    /**
     * Draws the wrapped preview, or a placeholder when there is none.
     */
    private void drawPreview(GuiGraphics graphics, int x, int y) {
        if (cachedPreview.isEmpty()) {
            graphics.drawString(font, Component.translatable("gui.create_afn.stock.preview.empty"),
                    x, y, MUTED, false);
            return;
        }
        // Only draw the lines that intersect the scrolled viewport
        int first = Math.max(0, Math.floorDiv(
                topPos + SEND_TOP + sendScroll - y,
                font.lineHeight));
        // The end index rounds up so a line cut by the viewport bottom is still drawn.
        int end = Math.min(cachedPreviewLines.size(), Math.floorDiv(
                topPos + SEND_BOTTOM + sendScroll
                        - y + font.lineHeight - 1,
                font.lineHeight));
        for (int index = first; index < end; index++) {
            graphics.drawString(font, cachedPreviewLines.get(index), x,
                    y + index * font.lineHeight, TEXT, false);
        }
    }

    /**
     * Picks one status line in priority order: invalid syntax, save timeout, error statuses,
     * ineffective long signal, toggle results, then an active long signal; null reserves no line.
     */
    private Feedback feedback() {
        if (!activationSyntaxValid) {
            return new Feedback(Component.translatable("gui.create_afn.mailbox.activation.invalid"), RED);
        }
        if (saveTimedOut) {
            return new Feedback(Component.translatable("gui.create_afn.stock.status.save_timeout"), RED);
        }
        String status = snapshot.status() == null ? "" : snapshot.status();
        if ("long_signal_denied".equals(status) || "invalid".equals(status) || "denied".equals(status)) {
            return new Feedback(Component.translatable("gui.create_afn.stock.status." + status), RED);
        }
        if (snapshot.longSignal() && !snapshot.longSignalEffective()) {
            return new Feedback(Component.translatable("gui.create_afn.stock.status.long_signal_ineffective"), AMBER);
        }
        if ("long_signal_enabled".equals(status) || "long_signal_disabled".equals(status)) {
            return new Feedback(Component.translatable("gui.create_afn.stock.status." + status), GREEN);
        }
        if (snapshot.longSignal() && snapshot.longSignalEffective()) {
            return new Feedback(Component.translatable("gui.create_afn.stock.status.long_signal_active"), GREEN);
        }
        return null;
    }

    private record Feedback(Component message, int colour) {}

    /**
     * Converts ticks to whole seconds by integer division, e.g. 90 ticks gives 4.
     */
    private static Component formatPeriod(StockMailboxData.Settings value) {
        if (!value.periodicEnabled()) {
            return Component.translatable("gui.create_afn.stock.period.disabled");
        }
        int seconds = value.intervalTicks() / 20;
        if (seconds < 60) {
            return Component.translatable("gui.create_afn.stock.period.seconds", seconds);
        }
        return Component.translatable("gui.create_afn.stock.period.seconds", seconds);
    }

    // Logarithmic mapping between 1 second and one hour
    private static float periodFraction(int ticks) {
        // Clamps to 1 through 3600 seconds and maps to log(s) / log(3600), so 1 s is 0 and 60 s is
        // exactly 0.5, since 3600 is 60 squared.
        double seconds = Math.clamp(
                ticks / 20.0,
                1.0,
                3600.0);
        return (float) (Math.log(seconds) / Math.log(3600.0));
    }

    /**
     * Inverts periodFraction: 3600 to the power of the fraction, rounded to whole seconds, times
     * 20; e.g. 0.5 gives 60 s, or 1200 ticks.
     */
    private static int periodTicks(double fraction) {
        double value = Math.pow(3600.0,
                Math.clamp(fraction, 0d, 1d));
        // The result stays between 20 ticks (1 s) and 72000 ticks (one hour).
        return Math.clamp((int) Math.round(value) * 20,
                20,
                72000);
    }

    /**
     * Positions are panel-local and offset by leftPos and topPos here.
     */
    private void drawIcon(GuiGraphics graphics, int x, int y, boolean enabled) {
        (enabled ? GuiSprites.LONG_SIGNAL : GuiSprites.LONG_SIGNAL_OFF)
                .draw(graphics, leftPos + x, topPos + y);
    }

    /**
     * Hover adds a translucent overlay inset one pixel inside the frame.
     */
    private void drawGhostFrame(GuiGraphics graphics, int x, int y, boolean hovered) {
        GuiSprites.SLOT.blit(graphics, leftPos + x, topPos + y, 0, 0, GHOST_SIZE, GHOST_SIZE);
        if (hovered) {
            graphics.fill(leftPos + x + 1, topPos + y + 1,
                    leftPos + x + GHOST_SIZE - 1, topPos + y + GHOST_SIZE - 1, 0x28ffffff);
        }
    }

    private void drawAddGhost(GuiGraphics graphics, int x, int y, boolean hovered) {
        GuiSprites.GHOST_ADD.blit(graphics, leftPos + x, topPos + y, 0, 0, GHOST_SIZE, GHOST_SIZE);
        if (hovered) {
            graphics.fill(leftPos + x + 1, topPos + y + 1,
                    leftPos + x + GHOST_SIZE - 1, topPos + y + GHOST_SIZE - 1, 0x28ffffff);
        }
    }

    /**
     * 38-pixel track showing 2 rows: the thumb is 38 * 2 / (2 + maximumRow), at least 12; e.g. 1
     * gives 25 and 5 gives 12.
     */
    private int filterScrollThumbHeight(int maximumRow) {
        int height = 38;
        return Math.max(12, height
                * 2
                / (2 + maximumRow));
    }

    /**
     * Divides by maximumRow, so callers pass only a positive value.
     */
    private int filterScrollThumbY(int maximumRow) {
        int height = 38;
        int thumb = filterScrollThumbHeight(maximumRow);
        return 68
                + (height - thumb) * firstVisibleRow / maximumRow;
    }

    /**
     * 118-pixel track showing 6 rows; e.g. maximumRow 4 gives 118 * 6 / 10 = 70.
     */
    private int availableScrollThumbHeight(int maximumRow) {
        int height = 118;
        return Math.max(12, height
                * 6
                / (6 + maximumRow));
    }

    /**
     * Same proportional placement as the filter thumb; callers pass only a positive maximumRow.
     */
    private int availableScrollThumbY(int maximumRow) {
        int height = 118;
        int thumb = availableScrollThumbHeight(maximumRow);
        return 123
                + (height - thumb) * firstAvailableRow / maximumRow;
    }

    private void drawAuthoredScrollThumb(GuiGraphics graphics, int relativeX, int y, int height) {
        GuiControls.scrollbar(graphics, leftPos + relativeX, topPos + y, height, true);
    }

    /**
     * Clips the text to the width, then centres what remains.
     */
    private void drawCenteredFitted(GuiGraphics graphics, Component value, int centerX,
            int y, int maximumWidth, int colour) {
        String visible = font.plainSubstrByWidth(value.getString(), maximumWidth);
        graphics.drawString(font, visible, centerX - font.width(visible) / 2, y, colour, false);
    }

    /**
     * Labels are drawn by drawHeaders inside renderBg instead.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {}

    /**
     * Lays out, draws the scaled screen, then draws tooltips and the picked item at real size.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(graphics);
        // Layout runs before drawing so editor heights match the text typed since the last frame.
        updateSendLayout();
        int logicalX = logicalX(mouseX);
        int logicalY = logicalY(mouseY);
        if (uiScale == 1f) {
            suppressSlotTooltip = true;
            super.render(graphics, mouseX, mouseY, partialTick);
            suppressSlotTooltip = false;
        } else {
            // Scales about the panel's top-left corner, and passes logical mouse coordinates so
            // hovering matches the scaled slots.
            graphics.pose().pushPose();
            graphics.pose().translate(leftPos, topPos, 0);
            graphics.pose().scale(uiScale, uiScale, 1);
            graphics.pose().translate(-leftPos, -topPos, 0);
            suppressSlotTooltip = true;
            super.render(graphics, logicalX, logicalY, partialTick);
            suppressSlotTooltip = false;
            graphics.pose().popPose();
        }
        // Tooltips and the picked item use real mouse coordinates after the pose is popped, so
        // they are not shrunk; all are hidden while the confirmation is open.
        if (!longSignalConfirmation) {
            renderTooltip(graphics, mouseX, mouseY);
            renderFilterTooltip(graphics, mouseX, mouseY, logicalX, logicalY);
            if (!pickedCandidate.isEmpty()) {
                graphics.renderItem(pickedCandidate, mouseX - 8, mouseY - 8);
            }
        }
    }

    /**
     * Skips the slot tooltip during super.render; the call from render draws it.
     */
    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!suppressSlotTooltip) super.renderTooltip(graphics, mouseX, mouseY);
    }

    /**
     * Fills a 17-pixel-wide highlight from one pixel above the slot to its bottom in the slot's
     * own tint.
     */
    @Override
    protected void renderSlotHighlight(GuiGraphics graphics, Slot slot, int mouseX,
            int mouseY, float partialTick) {
        if (slot == null || !slot.isHighlightable()) return;
        int tint = getSlotColor(slot.index);
        graphics.fillGradient(RenderType.guiOverlay(), slot.x, slot.y - 1,
                slot.x + 17, slot.y + 16, tint, tint, 0);
    }

    /**
     * Shows the long-signal tooltip on SEND when the pointer is inside the viewport, hit-tested in
     * content coordinates; on DETECT an existing item wins over a filter cell.
     */
    private void renderFilterTooltip(GuiGraphics graphics, int mouseX, int mouseY, int logicalX, int logicalY) {
        if (page == StockMailboxScreenLayout.Page.SEND
                && logicalY - topPos >= SEND_TOP
                && logicalY - topPos < SEND_BOTTOM
                && StockMailboxScreenLayout.longSignalHit(
                logicalX - leftPos, logicalY - topPos + sendScroll)) {
            graphics.renderComponentTooltip(font, LongSignalTooltip.lines(menu), mouseX, mouseY);
            return;
        }
        if (page != StockMailboxScreenLayout.Page.DETECT) return;
        int availableIndex = StockMailboxScreenLayout.existingItemIndex(
                logicalX - leftPos, logicalY - topPos, firstAvailableRow);
        if (availableIndex >= 0 && availableIndex < availableItems.size()) {
            graphics.renderTooltip(font, availableItems.get(availableIndex), mouseX, mouseY);
            return;
        }
        int index = StockMailboxScreenLayout.detectGhostIndex(
                logicalX - leftPos, logicalY - topPos, firstVisibleRow);
        if (index >= 0 && index < settings.filters().size()) {
            graphics.renderTooltip(font, settings.filters().get(index), mouseX, mouseY);
        }
    }

    /**
     * Click routing: overlay, tabs, page-specific controls, cancelling the picked item,
     * shift-adding a filter, then the container behaviour.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The confirmation overlay gets raw coordinates and takes the click first.
        if (LongSignalConfirmationOverlay.mouseClicked(this, font, width, height, mouseX, mouseY, button)) {
            return true;
        }
        int lx = logicalX(mouseX);
        int ly = logicalY(mouseY);
        int x = lx - leftPos;
        int y = ly - topPos;
        if (button == 0) {
            // Switching tabs also clears focus so a hidden editor keeps no keyboard input.
            for (var candidate : StockMailboxScreenLayout.Page.values()) {
                if (StockMailboxScreenLayout.tabHit(x, y, candidate)) {
                    page = candidate;
                    menu.setClientSendPage(page == StockMailboxScreenLayout.Page.SEND);
                    updateSendLayout();
                    setFocused(null);
                    return true;
                }
            }
        }

        if (page == StockMailboxScreenLayout.Page.DETECT) {
            if (button == 0 || button == 1) {
                if (button == 0 && StockMailboxScreenLayout.sourceHit(x, y)) {
                    cycleSource(1);
                    return true;
                }
                int availableIndex = StockMailboxScreenLayout.existingItemIndex(x, y, firstAvailableRow);
                // Existing items only supply a pick; nothing changes until the pick is placed in a
                // filter cell.
                if (button == 0 && availableIndex >= 0 && availableIndex < availableItems.size()) {
                    pickedCandidate = availableItems.get(availableIndex).copy();
                    return true;
                }
                int maxScroll = StockMailboxScreenLayout.maximumDetectionScrollRow(
                        settings.filters().size(), canAddFilter());
                // Each scrollbar's hit strip is 10 pixels wide at x 199, and a click there jumps
                // the thumb to the pointer.
                if (button == 0 && maxScroll > 0
                        && StockMailboxScreenLayout.inside(x, y, 199, 68, 10, 38)) {
                    draggingFilterScrollbar = true;
                    setFilterScrollFromMouse(y);
                    return true;
                }
                int availableMaximum = StockMailboxScreenLayout.maximumExistingScrollRow(availableItems.size());
                if (button == 0 && availableMaximum > 0
                        && StockMailboxScreenLayout.inside(x, y, 199, 123, 10, 118)) {
                    draggingAvailableScrollbar = true;
                    setAvailableScrollFromMouse(y);
                    return true;
                }
                int index = StockMailboxScreenLayout.detectGhostIndex(x, y, firstVisibleRow);
                // A click counts on an existing filter, or on the add cell while adding is
                // allowed.
                if (index >= 0 && (index < settings.filters().size()
                        || index == settings.filters().size() && canAddFilter())) {
                    ItemStack carried = menu.getCarried();
                    // A right click asks for removal; a left click uses the picked item first,
                    // otherwise the stack in hand.
                    ItemStack requested = button == 1 ? ItemStack.EMPTY
                            : (!pickedCandidate.isEmpty() ? pickedCandidate : carried);
                    changeFilter(index, requested);
                    // Only the item type is copied into the filter, so a used pick is dropped and
                    // a carried stack is put back in the inventory.
                    if (button == 0 && !pickedCandidate.isEmpty()) {
                        pickedCandidate = ItemStack.EMPTY;
                    } else if (button == 0) {
                        returnCarriedToInventory();
                    }
                    return true;
                }
            }
        } else {
            // The settings area includes the scrollbar column, x 200 to 208.
            boolean inSettings = y >= SEND_TOP
                    && y < SEND_BOTTOM
                    && x >= 24
                    && x < 209;
            // Content coordinates inside the scrolled send page
            int cy = y + sendScroll;
            if (button == 0 && inSettings
                    && StockMailboxScreenLayout.longSignalHit(x, cy)) {
                requestLongSignal();
                return true;
            }
            if (button == 0 && inSettings && x >= 200) {
                draggingSendScrollbar = true;
                setSendScrollFromMouse(y);
                return true;
            }
            int helpX = 28
                    + font.width(Component.translatable("gui.create_afn.stock.condition"));
            if (button == 0 && inSettings && StockMailboxScreenLayout.inside(x, cy,
                    helpX, conditionY - 16, 12,
                    12)) {
                AFNHelpScreen.openSyntax(this, "syntax.condition");
                return true;
            }
            // The activate-on-change hit area is the whole 176 by 13 row, starting 2 pixels above
            // the switch.
            if (button == 0 && snapshot.canWrite() && inSettings && StockMailboxScreenLayout.inside(x, cy,
                    24, changeY - 2,
                    176, 13)) {
                var activation = settings.activation();
                changed(settings.withActivation(new SignalActivationSettings(
                        !activation.activateOnChange(), activation.condition(), activation.strength())));
                return true;
            }
            // Subtracting periodOffset lets the layout helpers test the period controls at their
            // unshifted positions.
            if (button == 0 && inSettings && StockMailboxScreenLayout.periodToggleHit(x, cy - periodOffset)) {
                changed(new StockMailboxData.Settings(settings.allItems(), settings.filters(), !settings.periodicEnabled(),
                        settings.intervalTicks(), settings.outputFormat(), settings.displayNames(), settings.groups(),
                        settings.sourceMode(), settings.activation()));
                return true;
            }
            if (button == 0 && inSettings && StockMailboxScreenLayout.periodBarHit(x, cy - periodOffset)) {
                draggingPeriod = true;
                setPeriodFromMouse(x);
                return true;
            }
            if (button == 0 && inSettings
                    && StockMailboxScreenLayout.formatToggleHit(x, cy, sendOptionToggleX)) {
                // Cycles ARRAY, JSON, MAP, then back to ARRAY.
                var format = switch (settings.outputFormat()) {
                    case ARRAY -> StockMailboxData.OutputFormat.JSON;
                    case JSON -> StockMailboxData.OutputFormat.MAP;
                    case MAP -> StockMailboxData.OutputFormat.ARRAY;
                };
                changed(new StockMailboxData.Settings(settings.allItems(), settings.filters(),
                        settings.periodicEnabled(), settings.intervalTicks(), format,
                        settings.displayNames(), settings.groups(), settings.sourceMode(),
                        settings.activation()));
                return true;
            }
            if (button == 0 && inSettings
                    && StockMailboxScreenLayout.metricToggleHit(x, cy, sendOptionToggleX)) {
                changed(new StockMailboxData.Settings(settings.allItems(), settings.filters(),
                        settings.periodicEnabled(), settings.intervalTicks(), settings.outputFormat(),
                        settings.displayNames(), !settings.groups(), settings.sourceMode(),
                        settings.activation()));
                return true;
            }
        }

        // A right click anywhere not used above cancels a picked item.
        if (button == 1 && !pickedCandidate.isEmpty()) {
            pickedCandidate = ItemStack.EMPTY;
            return true;
        }

        Slot playerSlot = playerSlotAt(x, y);
        // On DETECT, shift-left-click on a filled player slot appends that item to the filters
        // instead of moving the stack.
        if (page == StockMailboxScreenLayout.Page.DETECT
                && canAddFilter()
                && button == 0
                && hasShiftDown()
                && playerSlot != null
                && playerSlot.hasItem()) {
            changeFilter(settings.filters().size(), playerSlot.getItem());
            return true;
        }

        boolean carriedWasEmpty = menu.getCarried().isEmpty();
        // The container gets unscaled coordinates; the carried state before and after shows
        // whether this click picked up a stack.
        boolean handled = super.mouseClicked(editorX(mouseX), editorY(mouseY), button);
        if (playerSlot != null) {
            if (carriedWasEmpty && !menu.getCarried().isEmpty()) {
                // The source slot is remembered on pickup and forgotten once the hand is empty
                // again.
                carriedOriginSlot = menu.slots.indexOf(playerSlot);
            } else if (menu.getCarried().isEmpty()) {
                carriedOriginSlot = -1;
            }
        }
        return handled;
    }

    /**
     * Puts an item type at a filter index or removes the index when the request is empty, keeping
     * each item type at most once.
     */
    private void changeFilter(int index, ItemStack requested) {
        if (!snapshot.canWrite()) return;
        var filters = new ArrayList<>(settings.filters());
        // An empty request on a real filter removes it.
        if (index < filters.size() && requested.isEmpty()) {
            filters.remove(index);
        } else if (!requested.isEmpty()) {
            // The filter is a one-count stack of the bare item, dropping count and components.
            var selector = new ItemStack(requested.getItem());
            // The replaced cell and any duplicate elsewhere are removed before inserting; e.g. [A,
            // B, C] with C dropped on index 0 becomes [B], then [C, B].
            int insertion = Math.min(index, filters.size());
            if (index < filters.size()) filters.remove(index);
            filters.removeIf(existing -> existing.is(selector.getItem()));
            // Removals shrink the list, so the insertion point is clamped again.
            insertion = Math.min(insertion, filters.size());
            // The list is capped at 256 entries, matching canAddFilter.
            if (filters.size() < 256) {
                filters.add(insertion, selector);
            }
        } else {
            // An empty request on the add cell changes nothing.
            return;
        }

        changed(new StockMailboxData.Settings(settings.allItems(), filters, settings.periodicEnabled(),
                settings.intervalTicks(), settings.outputFormat(), settings.displayNames(), settings.groups(),
                settings.sourceMode(), settings.activation()));
    }

    /**
     * Adding needs write permission and room under the 256-entry cap.
     */
    private boolean canAddFilter() {
        return snapshot.canWrite() && settings.filters().size() < 256;
    }

    /**
     * Resolves the source actually used: an available chosen mode stands, an unavailable network
     * or container choice shows as none, and any other mode prefers network, then container.
     */
    private StockMailboxData.SourceMode effectiveSourceMode() {
        var requested = settings.sourceMode();
        if (requested == StockMailboxData.SourceMode.NETWORK && snapshot.networkBound()) {
            return requested;
        }
        if (requested == StockMailboxData.SourceMode.CONTAINER && snapshot.attachedInventoryAvailable()) {
            return requested;
        }
        if (requested == StockMailboxData.SourceMode.NONE) {
            return requested;
        }
        // An explicitly chosen source that is unavailable shows as none
        if (requested == StockMailboxData.SourceMode.NETWORK
                || requested == StockMailboxData.SourceMode.CONTAINER) return StockMailboxData.SourceMode.NONE;
        if (snapshot.networkBound()) return StockMailboxData.SourceMode.NETWORK;
        if (snapshot.attachedInventoryAvailable()) return StockMailboxData.SourceMode.CONTAINER;
        return StockMailboxData.SourceMode.NONE;
    }

    /**
     * Lists sources in the order network, container, none; none is always present, so the list is
     * never empty.
     */
    private List<StockMailboxData.SourceMode> sourceOptions() {
        var options = new ArrayList<StockMailboxData.SourceMode>(3);
        if (snapshot.networkBound()) options.add(StockMailboxData.SourceMode.NETWORK);
        if (snapshot.attachedInventoryAvailable()) options.add(StockMailboxData.SourceMode.CONTAINER);
        options.add(StockMailboxData.SourceMode.NONE);
        return options;
    }

    /**
     * Steps to the next or previous available source; a current mode not in the list counts as
     * index 0.
     */
    private void cycleSource(int direction) {
        if (!snapshot.canWrite()) return;
        var options = sourceOptions();
        var current = effectiveSourceMode();
        int index = options.indexOf(current);
        if (index < 0) index = 0;
        // E.g. options [NETWORK, NONE] with NONE current and a forward step wrap to NETWORK.
        int next = Math.floorMod(index + (direction < 0 ? -1 : 1), options.size());
        var selected = options.get(next);
        // Nothing is saved when the step lands on the same mode that is already stored; a stored
        // mode that differs from the effective one is replaced.
        if (selected == current && settings.sourceMode() == selected) return;
        changed(new StockMailboxData.Settings(settings.allItems(), settings.filters(),
                settings.periodicEnabled(), settings.intervalTicks(), settings.outputFormat(),
                settings.displayNames(), settings.groups(), selected, settings.activation()));
    }

    /**
     * The first 36 menu slots are treated as player slots, each hit-tested as an 18-pixel box
     * including its one-pixel border.
     */
    private Slot playerSlotAt(int localX, int localY) {
        for (int index = 0; index < Math.min(36, menu.slots.size()); index++) {
            Slot slot = menu.slots.get(index);
            if (slot.isActive() && StockMailboxScreenLayout.inside(localX, localY,
                    slot.x - 1, slot.y - 1,
                    18, 18)) {
                return slot;
            }
        }
        return null;
    }

    /**
     * After a carried stack was used as a filter, puts it back where it came from, or else into
     * the first player slot that can take all of it.
     */
    private void returnCarriedToInventory() {
        ItemStack carried = menu.getCarried();
        if (carried.isEmpty()) {
            carriedOriginSlot = -1;
            return;
        }

        Slot target = carriedOriginSlot >= 0 && carriedOriginSlot < menu.slots.size()
                ? menu.slots.get(carriedOriginSlot) : null;
        if (!canReturn(target, carried)) {
            target = null;
            for (int index = 0; index < Math.min(36, menu.slots.size()); index++) {
                Slot candidate = menu.slots.get(index);
                if (canReturn(candidate, carried)) {
                    target = candidate;
                    break;
                }
            }
        }
        if (target != null) {
            int menuSlot = menu.slots.indexOf(target);
            if (menuSlot < 0) return;
            // A simulated left pickup click places the stack through the normal menu path.
            slotClicked(target, menuSlot, 0, ClickType.PICKUP);
            if (menu.getCarried().isEmpty()) carriedOriginSlot = -1;
        }
    }

    /**
     * The whole stack must fit: the limit is the smaller of the slot's and the item's maximum, so
     * e.g. 60 held plus 10 carried against 64 is refused.
     */
    private static boolean canReturn(Slot slot, ItemStack carried) {
        if (slot == null || !slot.isActive() || !slot.mayPlace(carried)) return false;
        ItemStack existing = slot.getItem();
        int limit = Math.min(slot.getMaxStackSize(carried), carried.getMaxStackSize());
        return existing.isEmpty()
                ? carried.getCount() <= limit
                : ItemStack.isSameItemSameComponents(existing, carried)
                && existing.getCount() + carried.getCount() <= limit;
    }

    /**
     * Keeps only non-null, non-empty stacks as one-count copies, for display and picking.
     */
    private static List<ItemStack> copyStacks(List<ItemStack> values) {
        if (values == null || values.isEmpty()) return List.of();
        return values.stream()
                .filter(stack -> stack != null && !stack.isEmpty())
                .map(stack -> stack.copyWithCount(1))
                .toList();
    }

    /**
     * Maps a panel-local x on the 150-pixel bar at x 24 to a logarithmic interval and records it
     * as an edit.
     */
    private void setPeriodFromMouse(double localX) {
        int barX = 24;
        double fraction = BridgeGuiSpriteLayout.sliderFraction(
                localX, barX, 150);
        changed(new StockMailboxData.Settings(settings.allItems(), settings.filters(),
                settings.periodicEnabled(), periodTicks(fraction), settings.outputFormat(),
                settings.displayNames(), settings.groups(), settings.sourceMode(), settings.activation()));
    }

    /**
     * Active drags take the pointer first, then the text editors, then the container; all scale
     * the drag deltas back to unscaled space.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // The confirmation swallows drags.
        if (longSignalConfirmation) {
            return true;
        }
        if (draggingSendScrollbar && button == 0) {
            setSendScrollFromMouse(logicalY(mouseY) - topPos);
            return true;
        }
        if (draggingFilterScrollbar && button == 0) {
            setFilterScrollFromMouse(logicalY(mouseY) - topPos);
            return true;
        }
        if (draggingAvailableScrollbar && button == 0) {
            setAvailableScrollFromMouse(logicalY(mouseY) - topPos);
            return true;
        }
        if (draggingPeriod && button == 0) {
            setPeriodFromMouse(logicalX(mouseX) - leftPos);
            return true;
        }
        if (TextInputPointerRouter.drag(this, editorX(mouseX), editorY(mouseY),
                button, dragX / uiScale, dragY / uiScale)) {
            return true;
        }
        return super.mouseDragged(editorX(mouseX), editorY(mouseY), button,
                dragX / uiScale, dragY / uiScale);
    }

    /**
     * The text editors see the release first so selection drags end cleanly.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (TextInputPointerRouter.release(this, editorX(mouseX), editorY(mouseY), button)) {
            return true;
        }
        if (button == 0 && draggingSendScrollbar) {
            draggingSendScrollbar = false;
            return true;
        }
        if (draggingPeriod && button == 0) {
            draggingPeriod = false;
            // Ending a slider drag shortens the debounce to 1, so the final interval is sent on
            // the next tick.
            saveDelay = 1;
            return true;
        }
        if (draggingFilterScrollbar && button == 0) {
            draggingFilterScrollbar = false;
            return true;
        }
        if (draggingAvailableScrollbar && button == 0) {
            draggingAvailableScrollbar = false;
            return true;
        }
        return super.mouseReleased(editorX(mouseX), editorY(mouseY), button);
    }

    /**
     * Scrolls whichever region is under the pointer; the confirmation swallows wheel input.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (longSignalConfirmation) {
            return true;
        }
        if (scrollY == 0) return false;
        int x = logicalX(mouseX) - leftPos;
        int y = logicalY(mouseY) - topPos;
        if (page == StockMailboxScreenLayout.Page.SEND
                && x >= 24
                && x < 209
                && y >= SEND_TOP
                && y < SEND_BOTTOM) {
            // One notch moves 19 pixels, and scrolling up moves the content down by lowering
            // sendScroll.
            sendScroll = Math.clamp(sendScroll - (int) Math.round(scrollY
                            * 19.0), 0,
                    Math.max(0, sendContentBottom - SEND_BOTTOM));
            updateSendLayout();
            return true;
        }
        if (page == StockMailboxScreenLayout.Page.DETECT
                && StockMailboxScreenLayout.sourceHit(x, y)
                && scrollY != 0) {
            // Scrolling up over the source line steps backwards through the sources.
            cycleSource(scrollY > 0 ? -1 : 1);
            return true;
        }
        if (page == StockMailboxScreenLayout.Page.DETECT
                && StockMailboxScreenLayout.inside(x, y, 24,
                68,
                184,
                38)) {
            int max = StockMailboxScreenLayout.maximumDetectionScrollRow(
                    settings.filters().size(), canAddFilter());
            // One notch moves the grid by one row.
            firstVisibleRow = Math.clamp(firstVisibleRow + (scrollY < 0 ? 1 : -1), 0, max);
            return true;
        }
        if (page == StockMailboxScreenLayout.Page.DETECT
                && StockMailboxScreenLayout.inside(x, y, 24,
                123,
                171,
                118)) {
            int max = StockMailboxScreenLayout.maximumExistingScrollRow(availableItems.size());
            firstAvailableRow = Math.clamp(firstAvailableRow + (scrollY < 0 ? 1 : -1), 0, max);
            return true;
        }
        return super.mouseScrolled(logicalX(mouseX), logicalY(mouseY), scrollX, scrollY);
    }

    /**
     * Turning the long signal off is sent at once; turning it on either sends at once when the
     * remote config skips confirmation, or opens the overlay.
     */
    private void requestLongSignal() {
        if (!snapshot.canWrite()) return;
        if (snapshot.longSignal()) {
            sendLongSignal(false);
        } else if (AFNRemoteConfig.skipInfiniteRangeConfirmation()) {
            sendLongSignal(true);
        } else {
            longSignalConfirmation = true;
        }
    }

    /**
     * Centres the thumb on the pointer and scales its position over the free track to the scroll
     * range, using the same thumb size as drawSend.
     */
    private void setSendScrollFromMouse(double y) {
        int viewport = 216;
        int thumb = Math.max(20,
                viewport * viewport / (sendContentBottom
                        - SEND_TOP));
        sendScroll = (int) Math.round(Math.clamp(
                (y - SEND_TOP - thumb / 2.0) / Math.max(1, viewport - thumb),
                0d, 1d)
                * Math.max(0, sendContentBottom
                - SEND_BOTTOM));
        updateSendLayout();
    }

    /**
     * Uses the same thumb size as filterScrollThumbHeight over the 38-pixel track, and rounds the
     * fraction to the nearest row.
     */
    private void setFilterScrollFromMouse(double localY) {
        int maximum = StockMailboxScreenLayout.maximumDetectionScrollRow(
                settings.filters().size(), canAddFilter());
        if (maximum <= 0) {
            firstVisibleRow = 0;
            return;
        }

        int top = 68;
        int height = 106 - top;
        int thumb = Math.max(12, height * 2
                / (2 + maximum));
        double fraction = (localY - top - thumb / 2.0) / Math.max(1.0, height - thumb);
        firstVisibleRow = Math.clamp((int) Math.round(fraction * maximum), 0, maximum);
    }

    /**
     * Same mapping over the 118-pixel existing-items track.
     */
    private void setAvailableScrollFromMouse(double localY) {
        int maximum = StockMailboxScreenLayout.maximumExistingScrollRow(availableItems.size());
        if (maximum <= 0) {
            firstAvailableRow = 0;
            return;
        }

        int top = 123;
        int height = 241 - top;
        int thumb = availableScrollThumbHeight(maximum);
        double fraction = (localY - top - thumb / 2.0) / Math.max(1.0, height - thumb);
        firstAvailableRow = Math.clamp((int) Math.round(fraction * maximum), 0, maximum);
    }

    /**
     * Flushes a pending edit without waiting for the debounce; sendSave still refuses invalid
     * activation text.
     */
    @Override
    public void onClose() {
        if (dirty) sendSave();
        super.onClose();
    }

    /**
     * The long-signal action carries an empty tag, with the requested state in the flag.
     */
    private void sendLongSignal(boolean enabled) {
        PacketDistributor.sendToServer(new StockMailboxActionPayload(
                snapshot.pos(), snapshot.sessionToken(), StockMailboxActionPayload.Action.LONG_SIGNAL,
                new CompoundTag(), enabled));
    }

    @Override
    public double afnBoardPointerX(double mouseX) {
        return logicalX(mouseX);
    }

    @Override
    public double afnBoardPointerY(double mouseY) {
        return logicalY(mouseY);
    }

    @Override
    public boolean afnBoardShortcutBlocked() {
        return longSignalConfirmation;
    }

    // Converts screen coordinates into the unscaled GUI space
    private int logicalX(double x) {
        // E.g. leftPos 10, scale 0.5 and mouse x 60 give 10 + 50 / 0.5 = 110.
        return (int) Math.floor(leftPos + (x - leftPos) / uiScale);
    }

    private int logicalY(double y) {
        return (int) Math.floor(topPos + (y - topPos) / uiScale);
    }

    /**
     * Unrounded version for widgets that take double coordinates.
     */
    private double editorX(double x) {
        return leftPos + (x - leftPos) / uiScale;
    }

    private double editorY(double y) {
        return topPos + (y - topPos) / uiScale;
    }

    /**
     * Key routing: confirmation overlay, then syntax completion in the focused editor, then shared
     * text-input handling, then the default screen keys.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (LongSignalConfirmationOverlay.keyPressed(this, keyCode)) {
            return true;
        }

        BridgeMultiLineEditBox syntaxEditor = focusedSyntaxEditor();
        if (syntaxEditor != null
                && syntaxEditor.syntaxCompletionKeyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }

        if (AFNTextInput.consumeKeyPressed(this, keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // Typed characters are swallowed while the confirmation is open.
        return longSignalConfirmation || super.charTyped(c, modifiers);
    }

    @Override
    public boolean longSignalConfirmationOpen() {
        return longSignalConfirmation;
    }

    @Override
    public Component longSignalConfirmationTitle() {
        return Component.translatable("gui.create_afn.stock.long_signal.confirm.title");
    }

    @Override
    public Component longSignalConfirmationBody() {
        return Component.translatable("gui.create_afn.stock.long_signal.confirm.body");
    }

    @Override
    public boolean rememberLongSignalConfirmation() {
        return rememberLongSignalConfirmation;
    }

    @Override
    public void setRememberLongSignalConfirmation(boolean remember) {
        rememberLongSignalConfirmation = remember;
    }

    /**
     * A ticked remember box stores the skip setting in the remote config before the signal is
     * enabled.
     */
    @Override
    public void confirmLongSignal() {
        if (rememberLongSignalConfirmation) {
            AFNRemoteConfig.setSkipInfiniteRangeConfirmation(true);
        }
        longSignalConfirmation = false;
        sendLongSignal(true);
    }

    @Override
    public void cancelLongSignalConfirmation() {
        longSignalConfirmation = false;
        rememberLongSignalConfirmation = false;
    }
}
