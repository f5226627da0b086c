/*
 * Client-side editor for a board item's settings, drawn as one scaled panel with four pages: the
 * frequency and alias editor, a history tree, an access-control directory, and help. The
 * constructor copies the stack and seeds draft fields from BoardData; edits change only those
 * drafts until saveFrequency validates them, sends a BoardEditPayload and closes the screen.
 * History and ACL data arrive asynchronously: each request takes an id from the shared REQUEST_IDS
 * counter, and tick and render poll ClientHistoryCache and ClientAclDirectoryCache, accepting only
 * the snapshot whose id matches the latest request. Most controls are not widgets: pressTargetAt
 * hit-tests the same coordinates the render methods draw at, mouseClicked records a PressTarget,
 * and mouseReleased runs it only when released over the same still-enabled target. Every mouse
 * coordinate is first divided by contentScale, so all hit tests work in logical panel pixels.
 */
package com.daltedex.client.screen;

import com.daltedex.AFNItems;
import com.daltedex.client.acl.ClientAclDirectoryCache;
import com.daltedex.client.gui.GuiControls;
import com.daltedex.client.gui.GuiSprite;
import com.daltedex.client.gui.GuiSprites;
import com.daltedex.client.gui.GuiTexture;
import com.daltedex.client.history.HistoryTreeModel;
import com.daltedex.data.BoardData;
import com.daltedex.data.BoardSettings;
import com.daltedex.data.BoardTitle;
import com.daltedex.data.FrequencyAlias;
import com.daltedex.data.FrequencyMatchMode;
import com.daltedex.history.ClientHistoryCache;
import com.daltedex.history.HistoryEntry;
import com.daltedex.network.BoardBoundPayload;
import com.daltedex.network.BoardEditPayload;
import com.daltedex.network.BoardTarget;
import com.daltedex.network.FrequencyExpression;
import com.daltedex.network.acl.AclDirectoryRequestPayload;
import com.daltedex.network.acl.AclDirectorySnapshotPayload;
import com.daltedex.network.acl.AclPermission;
import com.daltedex.network.acl.AclSelectionPayload;
import com.daltedex.network.history.HistoryMutationPayload;
import com.daltedex.network.history.HistoryRequestPayload;
import com.daltedex.network.history.HistorySnapshotPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Subclasses supply the title, target, stack and whether the context allows editing. They can
 * override onBoardSaveSubmitted to update their own copy of the board when a save, a binding or a
 * lock toggle is applied locally.
 */
public abstract class FrequencyScreen extends Screen {
    private static final GuiTexture GUI_TEXTURE = GuiTexture.FREQUENCY_BOARD;
    private static final int PANEL_WIDTH = 223;
    private static final int PANEL_HEIGHT = 272;
    private static final int PANEL_MARGIN = 8;
    private static final int PANEL_CENTER_X = PANEL_WIDTH / 2;
    /**
     * Caps both the editable title box width and the clipped title text drawn on the panel, so the
     * drawn title, the edit icon and the box line up.
     */
    private static final int TITLE_INPUT_MAX_WIDTH = 170;
    private static final int TITLE_EDIT_ICON_Y = 3;
    private static final int TITLE_EDIT_ICON_GAP = 3;
    /**
     * The history page shows eight rows at a 22-pixel stride, so the history scroll track is 22 *
     * 8 - 4 = 172 logical pixels tall.
     */
    private static final int HISTORY_ROWS_PER_PAGE = 8;
    private static final int ACL_VISIBLE_ROWS = 5;
    /**
     * Minimum gap between two ACL directory requests while the user scrolls; offsets requested in
     * between only overwrite requestedAclOffset.
     */
    private static final long ACL_SCROLL_REQUEST_INTERVAL_MS = 200L;
    /**
     * If no ACL reply arrives within this time, sendQueuedAclScroll clears the pending flag and
     * queues the request again.
     */
    private static final long ACL_RESPONSE_TIMEOUT_MS = 10_000L;
    private static final int CONTENT_LEFT = 21;
    private static final int TAB_LEFT = 16;
    private static final int TAB_BAR_WIDTH = 190;
    private static final int FREQUENCY_INPUT_X = 27;
    private static final int FREQUENCY_INPUT_Y = 39;
    private static final int ALIAS_FIRST_Y = 74;
    private static final int ALIAS_ROW_STRIDE = 21;
    private static final int HISTORY_FIRST_Y = 43;
    private static final int HISTORY_ROW_STRIDE = 22;
    private static final int ACL_FIRST_Y = 58;
    private static final int ACL_ROW_STRIDE = 22;
    private static final int BOTTOM_BUTTON_Y = 239;
    private static final int STATUS_Y = 221;
    private static final int SCROLL_X = 202;
    private static final int HISTORY_SCROLL_Y = 43;
    private static final int HISTORY_SCROLL_HEIGHT = HISTORY_ROW_STRIDE * HISTORY_ROWS_PER_PAGE - 4;
    private static final int ACL_SCROLL_Y = 58;
    private static final int ACL_SCROLL_HEIGHT = 108;
    private static final int LIST_SIDE_CONTROL_SIZE = 13;
    private static final int LIST_SIDE_CONTROL_Y_OFFSET = 2;
    private static final int LIST_SIDE_CONTROL_LEFT_X = 24;
    private static final int LIST_SIDE_CONTROL_RIGHT_X = 187;
    private static final int LIST_GLYPH_SIZE = 7;
    private static final int INPUT_TEXT = 0xf2e7d0;
    private static final int INPUT_TEXT_DISABLED = 0xa9a29a;
    private static final int TITLE_TEXT = 0x2b1b15;
    private static final int CONTENT_TEXT = 0xe8dccb;
    private static final int MUTED_TEXT = 0xa9a29a;
    private static final int WARNING_TEXT = 0xff9b6a;
    private static final int HELP_LINK_Y = 91;
    private static final String HELP_LINK_KEY = "screen.create_afn.tab.help.open_manual";
    /**
     * One counter shared by every instance for bind, history and ACL request ids. It starts at the
     * current wall-clock time, so ids are large positive values and never equal the Long.MIN_VALUE
     * used by the last/observed id fields to mean "no request yet".
     */
    private static final AtomicLong REQUEST_IDS = new AtomicLong(System.currentTimeMillis());

    protected final BoardTarget target;
    /**
     * A private copy of the board stack; acceptBinding replaces it with the server's bound board,
     * and save and lock toggles derive the submitted stack from it.
     */
    protected ItemStack stack;
    protected BoardData data;
    /**
     * Null until bind() first sends. Later bind clicks reuse the same id, and acceptBinding
     * ignores any reply that does not carry it.
     */
    private String bindRequest;
    /**
     * True for auth boards. It adds the ACL tab and, in init, makes writing depend on a loaded
     * owner and that owner's permission check.
     */
    protected final boolean authenticated;
    protected final boolean contextEditable;
    private final List<AbstractWidget> frequencyWidgets = new ArrayList<>();
    private final List<EditBox> aliasBoxes = new ArrayList<>();
    private final List<FrequencyAutoComplete> aliasCompletions = new ArrayList<>();
    /**
     * Holds at most five rows; the constructor, addAliasRow and canAddAlias each enforce that
     * limit of 5.
     */
    private final List<AliasDraft> draftAliases = new ArrayList<>(5);

    /**
     * Filled by layoutTabs during init, with x offsets relative to the panel's left edge.
     */
    private List<TabPlacement> tabs = List.of();
    private Page page = Page.FREQUENCY;

    /**
     * The draft fields hold unsaved edits; the board data itself changes only on save, binding or
     * the lock toggle.
     */
    private String draftFrequency;
    private boolean draftCrossLayer;
    private FrequencyMatchMode draftMatchMode;
    /**
     * Keeps the raw text, whitespace included; draftTitleCustom says whether it is used at all.
     */
    private String draftCustomTitle;
    private boolean draftTitleCustom;
    /**
     * Set while the title box is filled from code, so its responder does not mistake the new value
     * for user input.
     */
    private boolean updatingTitleBox;
    private boolean canEditFrequency;
    private boolean canManageAcl;
    private EditBox titleBox;
    private EditBox frequencyBox;
    private FrequencyAutoComplete frequencyCompletion;

    /**
     * The custom control under the mouse when the left button went down; cleared on release or
     * when an ACL request resets the view.
     */
    private PressTarget pressedTarget;
    private ScrollKind draggedScroll = ScrollKind.NONE;
    /**
     * Distance in logical pixels from the thumb's top to the point where it was grabbed, so
     * dragging does not make the thumb jump.
     */
    private int scrollDragOffset;

    // History page state.
    private List<HistoryEntry> historyEntries = List.of();
    /**
     * Rebuilt from historyEntries each time a snapshot is accepted.
     */
    private HistoryTreeModel historyTree = HistoryTreeModel.fromSnapshot(List.of());
    /**
     * Stack of frames pushed by enterHistoryNode, so going back restores the previous folder, its
     * scroll offset and its selection.
     */
    private final List<HistoryFrame> historyNavigation = new ArrayList<>();
    /**
     * The tree node whose children are listed; the empty string is the root.
     */
    private String historyPath = "";
    private long historyRevision;
    /**
     * The id of the latest history request and the id of the last reply already applied; together
     * they make each reply apply once.
     */
    private long lastHistoryRequestId = Long.MIN_VALUE;
    private long observedHistoryRequestId = Long.MIN_VALUE;
    /**
     * A selection is a path plus an entry id; branch rows that carry no entry are selected with id
     * -1.
     */
    private long selectedHistoryId = -1L;
    private String selectedHistoryPath = "";
    /**
     * Time and row key of the previous history click, used to detect a double click on the same
     * row.
     */
    private long lastHistoryClickTime;
    private String lastHistoryClickKey = "";
    private int historyOffset;
    private boolean historyLoaded;
    private boolean historyPending;
    private HistoryOperation historyOperation = HistoryOperation.NONE;
    private Component historyStatus = Component.empty();
    /**
     * Set whenever draftAliases changes shape; the alias edit boxes are rebuilt later from tick or
     * render, not inside a widget callback.
     */
    private boolean aliasWidgetsDirty;
    /**
     * Index of the alias box to focus after the next rebuild, or -1 for none.
     */
    private int focusAliasAfterRebuild = -1;

    // ACL page state.
    private AclDirectorySnapshotPayload aclSnapshot;
    private long lastAclRequestId = Long.MIN_VALUE;
    private long observedAclRequestId = Long.MIN_VALUE;
    /**
     * Boxed so null can mean no selection; handles identify rows only within one snapshot.
     */
    private Long selectedAclHandle;
    /**
     * Row position of a permission change in flight, used to reselect the same position once the
     * updated window arrives; -1 when none.
     */
    private int pendingAclRow = -1;
    private int pendingAclOffset;
    /**
     * The offset the user wants. It can run ahead of aclSnapshot.offset() while a request is
     * queued or in flight, and the scrollbar is drawn from it.
     */
    private int requestedAclOffset;
    /**
     * True when requestedAclOffset still has to be sent; sendQueuedAclScroll sends it once
     * throttling and the pending reply allow.
     */
    private boolean aclScrollQueued;
    private long aclNextRequestMillis;
    private long aclResponseDeadlineMillis;
    private boolean aclLoaded;
    private boolean aclPending;
    private Component aclDirectoryStatus = Component.empty();

    /**
     * Scale applied to the whole panel so it fits the window; computed by updateViewport and never
     * above 1.
     */
    private float contentScale = 1f;
    private int panelLeft;
    private int panelTop;

    /**
     * Aliases whose normalized value is blank are dropped and at most five are kept, so the draft
     * list starts with no empty rows.
     */
    protected FrequencyScreen(
            Component title,
            BoardTarget target,
            ItemStack stack,
            boolean contextEditable
    ) {
        super(title);
        this.target = target;
        this.stack = stack.copy();
        this.data = BoardData.from(stack);
        this.authenticated = AFNItems.isAuthBoard(stack);
        this.contextEditable = contextEditable;
        this.draftFrequency = data.frequency();
        this.draftCrossLayer = data.crossLayer();
        this.draftMatchMode = data.matchMode();
        this.draftCustomTitle = data.customTitle();
        this.draftTitleCustom = data.hasCustomTitle();
        for (FrequencyAlias alias : data.settings().aliases()) {
            if (!FrequencyExpression.normalize(alias.value()).isEmpty() && draftAliases.size() < 5) {
                draftAliases.add(new AliasDraft(alias.value(), alias.enabled()));
            }
        }
    }

    @Override
    protected void init() {
        updateViewport();
        layoutTabs();
        frequencyWidgets.clear();
        aliasBoxes.clear();
        aliasCompletions.clear();
        aliasWidgetsDirty = false;
        focusAliasAfterRebuild = -1;
        pressedTarget = null;
        draggedScroll = ScrollKind.NONE;
        // Rebuilding a responsive screen must not discard the last complete window
        // or the effective position of a user-adjusted scrollbar.
        if (aclPending || aclScrollQueued) {
            // Preserve the latest requested offset.
        } else {
            // Nothing is queued or in flight, so the requested offset is reset to the window
            // actually shown.
            requestedAclOffset = aclSnapshot == null ? 0 : aclSnapshot.offset();
        }
        pendingAclRow = -1;
        int left = left();
        int top = top();
        UUID playerId = minecraft.player == null ? new UUID(0, 0) : minecraft.player.getUUID();
        boolean ownerLoaded = data.owner().isPresent();
        // Editing needs an editable context and no installation lock. For auth boards the owner
        // must also be loaded and the player must pass canWrite; unauthenticated boards skip the
        // owner check.
        canEditFrequency = contextEditable && !data.installationLocked()
                && (!authenticated || ownerLoaded && data.canWrite(playerId));
        // ACL management is only possible on auth boards with a loaded owner, and only for a
        // player that passes canManageAcl.
        canManageAcl = contextEditable && authenticated && ownerLoaded && data.canManageAcl(playerId);

        if (canEditFrequency) {
            // A non-zero return is treated as a history request that was sent; taking over its id
            // lets syncHistorySnapshot apply the reply to this screen.
            long historyRequest = FrequencyAutoComplete.requestHistoryIfNeeded();
            if (historyRequest != 0L) {
                lastHistoryRequestId = historyRequest;
                historyPending = true;
                historyOperation = HistoryOperation.REQUEST;
                historyStatus = Component.translatable("gui.create_afn.history.loading");
            }
        }

        // The title box is built before the frequency page, so the frequency responder's
        // refreshDefaultTitle finds it.
        initTitle(left, top);
        initFrequencyPage(left, top);
        // Selection and scroll state are intentionally preserved across viewport rebuilds.
        updatePageVisibility(false);
        updateEditorControls();
        updateHistoryControls();
        updateAclControls();
    }

    private void initTitle(int left, int top) {
        // The box is hidden until the edit icon is clicked; render then shows it only while it has
        // focus.
        titleBox = new PunctuationEditBox(font, left + CONTENT_LEFT + 6,
                top + 2, 170, 12,
                Component.translatable("gui.create_afn.title"));
        titleBox.setBordered(false);
        titleBox.setMaxLength(64);
        titleBox.setTextColor(TITLE_TEXT);
        titleBox.setTextColorUneditable(TITLE_TEXT);
        titleBox.setEditable(canEditFrequency);
        titleBox.visible = false;
        setTitleBoxValue(effectiveDraftTitle());
        // A value that trims to empty switches back to the automatic title. Otherwise the
        // untrimmed text is kept as the custom title and the box is re-centred on it.
        titleBox.setResponder(value -> {
            if (updatingTitleBox) return;
            String normalized = value.trim();
            draftTitleCustom = !normalized.isEmpty();
            draftCustomTitle = draftTitleCustom ? value : "";
            if (draftTitleCustom) {
                centerTitleBox(value);
            } else {
                centerTitleBox("");
            }
            updateEditorControls();
        });
        addRenderableWidget(titleBox);
    }

    /**
     * Returns the custom title when one is set; otherwise the title derived from the draft
     * frequency, or the screen title when that derived title is empty.
     */
    private String effectiveDraftTitle() {
        if (draftTitleCustom) {
            return draftCustomTitle;
        }
        String generated = BoardTitle.defaultTitle(draftFrequency);
        return generated.isEmpty() ? title.getString() : generated;
    }

    /**
     * Skipped while the title box has focus, so a frequency change never overwrites text the user
     * is typing.
     */
    private void refreshDefaultTitle() {
        if (!draftTitleCustom && titleBox != null && !titleBox.isFocused()) {
            setTitleBoxValue(effectiveDraftTitle());
        }
    }

    /**
     * Does nothing unless the title is being edited. Called before page switches, saves and clicks
     * elsewhere, so the draft is final before anything reads it.
     */
    private void finishTitleEditing() {
        if (titleBox == null || !titleBox.isFocused()) return;
        String value = titleBox.getValue();
        if (!draftTitleCustom) {
            // An emptied custom title immediately returns to the automatic frequency title.
            setTitleBoxValue(effectiveDraftTitle());
        } else {
            // Preserve user whitespace until it is saved, but center the visible cursor text.
            draftCustomTitle = value;
            centerTitleBox(value);
        }
        titleBox.setFocused(false);
        titleBox.visible = false;
        if (getFocused() == titleBox) {
            setFocused(null);
        }
        updateEditorControls();
    }

    /**
     * centerTitleBox runs before setValue, so the box already has its new width when the text is
     * set.
     */
    private void setTitleBoxValue(String value) {
        updatingTitleBox = true;
        centerTitleBox(value);
        titleBox.setValue(value);
        updatingTitleBox = false;
    }

    /**
     * Example: text 60 px wide gives a 70-px box at left + 111 - 30, so the text starts where
     * centred text would. Text 20 px wide gives the 40-px minimum, and text over 170 px is treated
     * as 170, giving a 170-px box.
     */
    private void centerTitleBox(String value) {
        int textWidth = Math.min(font.width(value), TITLE_INPUT_MAX_WIDTH);
        int boxWidth = Math.max(40, Math.min(textWidth + 10, TITLE_INPUT_MAX_WIDTH));
        titleBox.setWidth(boxWidth);
        titleBox.setX(left() + PANEL_CENTER_X - textWidth / 2);
    }

    private void initFrequencyPage(int left, int top) {
        frequencyBox = new FrequencyEditBox(font, left + FREQUENCY_INPUT_X + 8, top + FREQUENCY_INPUT_Y + 4, 158, 14,
                Component.translatable("gui.create_afn.frequency"));
        configureEditBox(frequencyBox, draftFrequency, canEditFrequency);
        frequencyBox.setHint(Component.translatable("gui.create_afn.frequency.hint_short"));
        // Each keystroke updates the draft and, while no custom title is set, the automatic title
        // shown above.
        frequencyBox.setResponder(value -> {
            draftFrequency = value;
            refreshDefaultTitle();
            updateEditorControls();
        });
        addPageWidget(frequencyWidgets, frequencyBox);
        // Autocomplete wraps the box; render draws its list and the key and click handlers give it
        // first refusal.
        frequencyCompletion = new FrequencyAutoComplete(frequencyBox, canEditFrequency);
        createAliasWidgets(left, top);
    }

    /**
     * Builds one box and one autocomplete per draft row. Row y is top + 74 + index * 21, so row 2
     * sits at top + 116.
     */
    private void createAliasWidgets(int left, int top) {
        for (int index = 0; index < draftAliases.size(); index++) {
            final int aliasIndex = index;
            int y = top + ALIAS_FIRST_Y + index * ALIAS_ROW_STRIDE;
            AliasDraft alias = draftAliases.get(index);
            EditBox editor = new FrequencyEditBox(font, left + FREQUENCY_INPUT_X + 12, y + 5, 140, 14,
                    Component.translatable("gui.create_afn.alias", index + 1));
            configureListEditBox(editor, alias.value, canEditFrequency);
            editor.setHint(Component.translatable("gui.create_afn.alias.hint", index + 1));
            // The index is checked because drafts can shrink before the boxes are rebuilt, while
            // an old box is still alive.
            editor.setResponder(value -> {
                if (aliasIndex < draftAliases.size()) {
                    draftAliases.get(aliasIndex).value = value;
                    updateEditorControls();
                }
            });
            aliasBoxes.add(editor);
            aliasCompletions.add(new FrequencyAutoComplete(editor, canEditFrequency));
            addPageWidget(frequencyWidgets, editor);
        }
    }

    private void configureEditBox(EditBox box, String value, boolean editable) {
        box.setBordered(false);
        box.setMaxLength(128);
        box.setTextColor(INPUT_TEXT);
        box.setTextColorUneditable(INPUT_TEXT_DISABLED);
        box.setValue(value);
        box.setEditable(editable);
    }

    private void configureListEditBox(EditBox box, String value, boolean editable) {
        box.setBordered(false);
        // The list rows are light, so their text is drawn without a shadow.
        box.setTextShadow(false);
        box.setMaxLength(128);
        box.setTextColor(0x2b1b15);
        box.setTextColorUneditable(0x76645b);
        box.setValue(value);
        box.setEditable(editable);
    }

    /**
     * Registers the widget with the screen and with the page list, so updatePageVisibility can
     * show or hide the whole page at once.
     */
    private void addPageWidget(List<AbstractWidget> pageWidgets, AbstractWidget widget) {
        addRenderableWidget(widget);
        pageWidgets.add(widget);
    }

    /**
     * If a blank row already exists, that row is focused instead of adding another, so at most one
     * empty row is offered.
     */
    private void addAliasRow() {
        if (!canEditFrequency || draftAliases.size() >= 5) return;
        for (int index = 0; index < draftAliases.size(); index++) {
            if (FrequencyExpression.normalize(draftAliases.get(index).value).isEmpty()) {
                focusAliasAfterRebuild = index;
                aliasWidgetsDirty = true;
                return;
            }
        }
        draftAliases.add(new AliasDraft("", true));
        focusAliasAfterRebuild = draftAliases.size() - 1;
        aliasWidgetsDirty = true;
        updateEditorControls();
    }

    /**
     * Ignores out-of-range indices and read-only boards; the box list is rebuilt on the next tick
     * or frame.
     */
    private void removeAliasRow(int index) {
        if (!canEditFrequency || index < 0 || index >= draftAliases.size()) return;
        draftAliases.remove(index);
        focusAliasAfterRebuild = -1;
        aliasWidgetsDirty = true;
        updateEditorControls();
    }

    private void pruneUnfocusedBlankAliases() {
        // Only the drafts change here; the widgets are rebuilt later, outside the
        // callback that may still be running inside one of them.
        if (aliasWidgetsDirty || aliasBoxes.size() != draftAliases.size()) return;
        // Remembers the focused draft object rather than its index, because removing rows above it
        // shifts the index.
        int focusedIndex = aliasBoxes.indexOf(getFocused());
        AliasDraft focusedDraft = focusedIndex < 0 ? null : draftAliases.get(focusedIndex);
        boolean changed = false;
        // Walks backwards so each removal leaves the indices still to be visited unchanged. A
        // blank row survives only while its box has focus.
        for (int index = draftAliases.size() - 1; index >= 0; index--) {
            if (FrequencyExpression.normalize(draftAliases.get(index).value).isEmpty()
                    && getFocused() != aliasBoxes.get(index)) {
                draftAliases.remove(index);
                changed = true;
            }
        }
        if (changed) {
            // AliasDraft does not override equals, so indexOf finds the same object and gives its
            // position after the removals.
            focusAliasAfterRebuild = focusedDraft == null ? -1 : draftAliases.indexOf(focusedDraft);
            aliasWidgetsDirty = true;
            updateEditorControls();
        }
    }

    /**
     * Throws away every alias box, recreates them from draftAliases, and reapplies page
     * visibility, since new widgets start visible.
     */
    private void rebuildAliasWidgetsIfNeeded() {
        if (!aliasWidgetsDirty) return;
        for (EditBox box : aliasBoxes) {
            removeWidget(box);
            frequencyWidgets.remove(box);
        }
        aliasBoxes.clear();
        aliasCompletions.clear();
        createAliasWidgets(left(), top());
        boolean visible = page == Page.FREQUENCY;
        for (EditBox box : aliasBoxes) box.visible = visible;
        int requestedFocus = focusAliasAfterRebuild;
        aliasWidgetsDirty = false;
        focusAliasAfterRebuild = -1;
        // The requested focus wins. Otherwise, if the focused widget was removed or hidden, focus
        // falls back to the frequency box on the frequency page, or to nothing on other pages.
        if (visible && requestedFocus >= 0 && requestedFocus < aliasBoxes.size()) {
            setFocused(aliasBoxes.get(requestedFocus));
        } else if (getFocused() != null && (!children().contains(getFocused())
                || getFocused() instanceof AbstractWidget widget && !widget.visible)) {
            setFocused(visible ? frequencyBox : null);
        }
        updateEditorControls();
    }

    private void showPage(Page requested) {
        finishTitleEditing();
        // The ACL page is refused without ACL rights and the frequency page is shown instead.
        if (requested == Page.ACL && (!authenticated || !canManageAcl)) requested = Page.FREQUENCY;
        boolean openingHistory = requested == Page.HISTORY && page != Page.HISTORY;
        boolean openingAcl = requested == Page.ACL && page != Page.ACL;
        page = requested;
        updatePageVisibility(openingHistory);
        // A directory request goes out when the ACL page is first opened, or when it is showing
        // with nothing loaded or pending.
        if (openingAcl || page == Page.ACL && !aclLoaded && !aclPending) {
            requestAclDirectory();
        }
    }

    /**
     * Also moves focus, so keyboard input never goes to a box on a hidden page.
     */
    private void updatePageVisibility(boolean openingHistory) {
        setWidgetsVisible(frequencyWidgets, page == Page.FREQUENCY);
        if (page == Page.FREQUENCY) {
            setFocused(frequencyBox);
        } else {
            setFocused(null);
        }
        if (openingHistory || page == Page.HISTORY && !historyLoaded && !historyPending) {
            requestHistory();
        }
    }

    private static void setWidgetsVisible(List<AbstractWidget> widgets, boolean visible) {
        for (AbstractWidget widget : widgets) widget.visible = visible;
    }

    /**
     * Blank aliases are left out before validation, so an empty row never causes a validation
     * error.
     */
    private BoardSettings.Validation currentValidation() {
        List<FrequencyAlias> aliases = new ArrayList<>(draftAliases.size());
        for (AliasDraft alias : draftAliases) {
            if (!FrequencyExpression.normalize(alias.value).isEmpty()) {
                aliases.add(new FrequencyAlias(alias.value, alias.enabled));
            }
        }
        return BoardSettings.validate(draftFrequency, draftCrossLayer, aliases, draftMatchMode);
    }

    /**
     * Saving is blocked while the board carries the legacy alias-overflow flag and the draft
     * frequency still contains a '|'.
     */
    private boolean legacyOverflowActive() {
        return data.legacyAliasOverflow() && draftFrequency.indexOf('|') >= 0;
    }

    private void updateEditorControls() {
        if (frequencyBox != null) frequencyBox.setEditable(canEditFrequency);
        for (EditBox alias : aliasBoxes) alias.setEditable(canEditFrequency);
    }

    private Component crossLayerTooltip() {
        return Component.translatable(draftCrossLayer
                ? "gui.create_afn.cross_layer.enabled" : "gui.create_afn.cross_layer.disabled");
    }

    private Component matchModeTooltip() {
        return Component.translatable("gui.create_afn.match_mode." + draftMatchMode.serializedName() + ".tooltip");
    }

    private Component matchModeName(FrequencyMatchMode mode) {
        return Component.translatable("gui.create_afn.match_mode." + mode.serializedName());
    }

    private Component aliasAddTooltip() {
        return Component.translatable("gui.create_afn.alias.add_count",
                draftAliases.size(), 5);
    }

    private Component aliasTooltip(int index) {
        return Component.translatable(draftAliases.get(index).enabled
                ? "gui.create_afn.alias.enabled" : "gui.create_afn.alias.disabled", index + 1);
    }

    /**
     * The title edit is committed first so titleForSave sees it. The same checks as canSave are
     * repeated because Enter in the frequency box also reaches here. The local update runs before
     * the packet is sent, then the screen closes.
     */
    private void saveFrequency() {
        finishTitleEditing();
        BoardSettings.Validation validation = currentValidation();
        String titleToSave = titleForSave();
        BoardTitle.Validation titleValidation = BoardTitle.validate(titleToSave);
        if (!canEditFrequency || !validation.valid() || !titleValidation.valid() || legacyOverflowActive()) return;
        // The settings come from the validated, normalized result, not from the raw draft text.
        BoardData submittedData = data.withSettingsAndCustomTitle(
                validation.settings(), titleValidation.normalized());
        if (minecraft.player != null) {
            submittedData = submittedData.withKnownName(
                    minecraft.player.getUUID(), minecraft.player.getGameProfile().getName());
        }
        ItemStack submitted = submittedData.applyTo(stack);
        onBoardSaveSubmitted(submitted);
        PacketDistributor.sendToServer(BoardEditPayload.save(
                target, validation.settings(), titleValidation.normalized()));
        onClose();
    }

    /** Lets a stack-backed source update itself before the server echoes a rejection. */
    protected void onBoardSaveSubmitted(ItemStack submitted) {}

    /**
     * An empty string stands for the automatic title.
     */
    private String titleForSave() {
        return draftTitleCustom ? draftCustomTitle : "";
    }

    /**
     * Only offered on unbound auth boards on the frequency page; see canBind.
     */
    private void bind() {
        if (minecraft.player == null || !canBind()) return;
        if (bindRequest == null) bindRequest = Long.toString(REQUEST_IDS.incrementAndGet());
        PacketDistributor.sendToServer(new BoardEditPayload(
                target, BoardEditPayload.Action.BIND, bindRequest, false));
    }

    /**
     * Handles the server's bind reply. It is ignored when the target or request id differs, the
     * board is not an auth board, or the bound owner is not this player; only then is the pending
     * id cleared.
     */
    public final void acceptBinding(BoardBoundPayload payload) {
        if (!payload.target().equals(target) || !payload.request().equals(bindRequest)
                || minecraft.player == null || !AFNItems.isAuthBoard(payload.board())) return;
        BoardData bound = BoardData.from(payload.board());
        if (bound.owner().filter(minecraft.player.getUUID()::equals).isEmpty()) return;
        bindRequest = null;
        stack = payload.board().copy();
        data = bound;
        onBoardSaveSubmitted(stack.copy());
        // Binding changes this screen's edit permissions, so rebuild the widgets
        // from the updated data.
        rebuildWidgets();
    }

    private Component installationLockTooltip() {
        return Component.translatable(data.installationLocked()
                ? "gui.create_afn.installation_lock.disable"
                : "gui.create_afn.installation_lock.enable");
    }

    /**
     * Unlike canEditFrequency this does not check the lock itself, so a locked board can still be
     * unlocked by a player who may build and passes canWrite.
     */
    private boolean canToggleInstallationLock() {
        return contextEditable
                && minecraft.player != null
                && minecraft.player.mayBuild()
                && data.canWrite(minecraft.player.getUUID());
    }

    /**
     * The lock is applied to local data at once, sent to the server, passed to the subclass, and
     * then the widgets are rebuilt because canEditFrequency depends on it.
     */
    private void toggleInstallationLock() {
        if (!canToggleInstallationLock()) {
            return;
        }
        data = data.withInstallationLocked(!data.installationLocked());
        PacketDistributor.sendToServer(BoardEditPayload.setInstallationLocked(
                target, data.installationLocked()));
        onBoardSaveSubmitted(data.applyTo(stack));
        rebuildWidgets();
    }

    /**
     * Only one history request is in flight at a time; a new request is refused while one is
     * pending.
     */
    private void requestHistory() {
        if (historyPending) return;
        long requestId = REQUEST_IDS.incrementAndGet();
        lastHistoryRequestId = requestId;
        historyPending = true;
        historyOperation = HistoryOperation.REQUEST;
        historyStatus = Component.translatable("gui.create_afn.history.loading");
        PacketDistributor.sendToServer(new HistoryRequestPayload(requestId));
        updateHistoryControls();
    }

    /**
     * Subtrees of three entries or fewer are deleted at once; four or more first ask for
     * confirmation. Path and count are taken before the dialog so the answer acts on what was
     * shown.
     */
    private void deleteHistoryEntry() {
        HistoryTreeModel.Row selected = selectedHistoryRow();
        if (historyPending || !historyLoaded || selected == null || minecraft == null) return;
        String path = selected.path();
        int affected = selected.entryCount();
        if (affected <= 3) {
            deleteHistorySubtree(path);
            return;
        }
        minecraft.pushGuiLayer(new ConfirmScreen(confirmed -> {
            // Return to this screen before acting on the answer.
            minecraft.popGuiLayer();
            if (confirmed) {
                deleteHistorySubtree(path);
            }
        }, Component.translatable("gui.create_afn.history.delete.confirm.title"),
        Component.translatable("gui.create_afn.history.delete.confirm", path, affected)));
    }

    /**
     * Sends the revision of the snapshot the selection came from along with the subtree path, and
     * marks the operation so syncHistorySnapshot can clear the selection afterwards.
     */
    private void deleteHistorySubtree(String path) {
        if (historyPending || !historyLoaded || path == null || path.isBlank()) {
            return;
        }
        long requestId = REQUEST_IDS.incrementAndGet();
        lastHistoryRequestId = requestId;
        historyPending = true;
        historyOperation = HistoryOperation.DELETE;
        historyStatus = Component.translatable("gui.create_afn.history.updating");
        PacketDistributor.sendToServer(HistoryMutationPayload.deleteSubtree(
                requestId, historyRevision, path));
        updateHistoryControls();
    }

    /**
     * Copies the selected entry's primary frequency into the draft and drops any alias whose
     * normalized value equals it, then returns to the frequency page.
     */
    private void copyHistoryEntry() {
        HistoryTreeModel.Row selectedRow = selectedHistoryRow();
        HistoryEntry selected = selectedRow == null ? null : selectedRow.entry();
        if (selected == null || historyPending) return;
        String path = selected.primaryFrequency();
        if (path.isEmpty()) return;
        draftFrequency = path;
        draftAliases.removeIf(alias -> FrequencyExpression.normalize(alias.value).equals(path));
        focusAliasAfterRebuild = -1;
        aliasWidgetsDirty = true;
        if (frequencyBox != null) {
            frequencyBox.setValue(draftFrequency);
            if (frequencyCompletion != null) frequencyCompletion.resetAfterProgrammaticChange();
        }
        refreshDefaultTitle();
        updateEditorControls();
        // Status after setValue; its responder deliberately does not clear status.
        historyStatus = Component.translatable("gui.create_afn.history.copied");
        showPage(Page.FREQUENCY);
    }

    /**
     * Polled from tick and render. A reply counts only if it answers the latest request and has
     * not been applied yet.
     */
    private void syncHistorySnapshot() {
        if (lastHistoryRequestId == Long.MIN_VALUE) return;
        HistorySnapshotPayload snapshot = ClientHistoryCache.latest();
        if (snapshot.requestId() != lastHistoryRequestId
                || snapshot.requestId() == observedHistoryRequestId) return;
        observedHistoryRequestId = snapshot.requestId();
        historyPending = false;
        if (snapshot.result() == HistorySnapshotPayload.Result.RATE_LIMITED) {
            // Keep the previous successful snapshot and its revision.
            historyStatus = historyResultText(snapshot.result(), historyOperation);
            historyOperation = HistoryOperation.NONE;
            updateHistoryControls();
            return;
        }
        // A successful snapshot replaces the tree; the folder path and scroll offset are then
        // repaired to fit it.
        historyLoaded = true;
        historyRevision = snapshot.revision();
        historyEntries = snapshot.entries();
        historyTree = HistoryTreeModel.fromSnapshot(historyEntries);
        recoverHistoryPath();
        clearHistoryDoubleClick();
        // After a successful delete the selected node is gone, so the selection is always cleared;
        // otherwise it is kept only while still on screen.
        if (historyOperation == HistoryOperation.DELETE
                && snapshot.result() == HistorySnapshotPayload.Result.OK) {
            clearHistorySelection();
        } else if (!selectedHistoryVisible()) {
            clearHistorySelection();
        }
        clampHistoryOffset();
        historyStatus = historyResultText(snapshot.result(), historyOperation);
        historyOperation = HistoryOperation.NONE;
        updateHistoryControls();
    }

    /**
     * For OK the message says loaded or updated with the entry count. Other results use a key
     * built from the enum name, e.g. RATE_LIMITED reads ".result.rate_limited".
     */
    private Component historyResultText(HistorySnapshotPayload.Result result, HistoryOperation operation) {
        if (result == HistorySnapshotPayload.Result.OK) {
            return Component.translatable(operation == HistoryOperation.REQUEST
                            ? "gui.create_afn.history.loaded" : "gui.create_afn.history.updated",
                    historyEntries.size());
        } else {
            return Component.translatable(
                    "gui.create_afn.history.result." + result.name().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Searches only the current folder. A row matches on path, and then on entry id, or on a
     * negative id when the row has no entry.
     */
    private HistoryTreeModel.Row selectedHistoryRow() {
        if (selectedHistoryPath.isEmpty()) {
            return null;
        }
        for (HistoryTreeModel.Row row : currentHistoryRows()) {
            if (!row.path().equals(selectedHistoryPath)) {
                continue;
            }
            if (row.entry() == null && selectedHistoryId < 0L
                    || row.entry() != null && row.entry().id() == selectedHistoryId) {
                return row;
            }
        }
        return null;
    }

    private List<HistoryTreeModel.Row> currentHistoryRows() {
        return historyTree.rowsAt(historyPath);
    }

    /**
     * Looks only at the rows on screen, e.g. offset 8 checks indices 8 to 15.
     */
    private boolean selectedHistoryVisible() {
        HistoryTreeModel.Row selected = selectedHistoryRow();
        if (selected == null) {
            return false;
        }
        List<HistoryTreeModel.Row> rows = currentHistoryRows();
        int visibleEnd = Math.min(rows.size(), historyOffset + HISTORY_ROWS_PER_PAGE);
        for (int index = historyOffset; index < visibleEnd; index++) {
            HistoryTreeModel.Row row = rows.get(index);
            if (row.path().equals(selectedHistoryPath)
                    && (row.entry() == null && selectedHistoryId < 0L
                    || row.entry() != null && row.entry().id() == selectedHistoryId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the current folder, offset and selection before moving down, so leaveHistoryNode can
     * restore them.
     */
    private void enterHistoryNode(HistoryTreeModel.Row row) {
        if (historyPending || !row.hasChildren()) {
            return;
        }
        historyNavigation.add(new HistoryFrame(
                historyPath, historyOffset, selectedHistoryPath, selectedHistoryId));
        historyPath = row.path();
        historyOffset = 0;
        clearHistorySelection();
        clearHistoryDoubleClick();
        historyStatus = Component.empty();
        updateHistoryControls();
    }

    /**
     * Frames whose folder disappeared after a reload are skipped. With no usable frame a
     * sub-folder goes back to the root, and at the root the page changes to the frequency editor.
     */
    private void leaveHistoryNode() {
        if (historyPending) {
            return;
        }
        while (!historyNavigation.isEmpty()) {
            HistoryFrame frame = historyNavigation.removeLast();
            if (!historyTree.hasNode(frame.path())) {
                continue;
            }
            historyPath = frame.path();
            historyOffset = frame.offset();
            selectedHistoryPath = frame.selectedPath();
            selectedHistoryId = frame.selectedEntryId();
            if (!selectedHistoryVisible()) {
                clearHistorySelection();
            }
            clampHistoryOffset();
            clearHistoryDoubleClick();
            historyStatus = Component.empty();
            updateHistoryControls();
            return;
        }
        if (!"".equals(historyPath)) {
            historyPath = "";
            historyOffset = 0;
            clearHistorySelection();
            clearHistoryDoubleClick();
            historyStatus = Component.empty();
            updateHistoryControls();
            return;
        }
        showPage(Page.FREQUENCY);
    }

    /**
     * Tries the nearest existing ancestor first, e.g. a missing "a.b.c" tries "a.b" and then "a".
     * Then it tries saved frames, and finally the root. The separator test stops before index 0.
     */
    private void recoverHistoryPath() {
        if (historyTree.hasNode(historyPath)) {
            return;
        }
        String ancestor;
        for (int separator = historyPath.lastIndexOf('.');
             separator > 0; separator = ancestor.lastIndexOf('.')) {
            ancestor = historyPath.substring(0, separator);
            if (historyTree.hasNode(ancestor)) {
                historyPath = ancestor;
                historyOffset = 0;
                clearHistorySelection();
                return;
            }
        }
        while (!historyNavigation.isEmpty()) {
            HistoryFrame frame = historyNavigation.removeLast();
            if (historyTree.hasNode(frame.path())) {
                historyPath = frame.path();
                historyOffset = frame.offset();
                selectedHistoryPath = frame.selectedPath();
                selectedHistoryId = frame.selectedEntryId();
                return;
            }
        }
        historyPath = "";
        historyOffset = 0;
        clearHistorySelection();
    }

    /**
     * Example: 11 rows with 8 per page allow offsets 0 to 3; fewer than 8 rows force offset 0.
     */
    private void clampHistoryOffset() {
        int rowCount = currentHistoryRows().size();
        int maxOffset = Math.max(0, rowCount - HISTORY_ROWS_PER_PAGE);
        historyOffset = Math.max(0, Math.min(historyOffset, maxOffset));
    }

    private void updateHistoryControls() {
        clampHistoryOffset();
    }

    private void clearHistorySelection() {
        selectedHistoryPath = "";
        selectedHistoryId = -1L;
    }

    private void clearHistoryDoubleClick() {
        lastHistoryClickTime = 0L;
        lastHistoryClickKey = "";
    }

    /**
     * Before the first snapshot the offset is 0, since no total exists to clamp against.
     */
    private void requestAclDirectory() {
        requestAclOffset(aclSnapshot == null ? 0 : requestedAclOffset);
    }

    /**
     * Clamps against the last known total, queues the offset, drops any press and selection tied
     * to the old window, then tries to send at once.
     */
    private void requestAclOffset(int offset) {
        if (!canManageAcl) return;
        int maximum = aclSnapshot == null ? 0
                : AclDirectorySnapshotPayload.maximumOffset(aclSnapshot.totalEntries());
        requestedAclOffset = Math.clamp(offset, 0, maximum);
        aclScrollQueued = true;
        pressedTarget = null;
        selectedAclHandle = null;
        sendQueuedAclScroll();
    }

    /**
     * Called each tick, when an ACL drag ends and after each offset change. At most one request is
     * in flight and one is sent per 200 ms, so a fast drag sends only its latest offset.
     */
    private void sendQueuedAclScroll() {
        long now = Util.getMillis();
        // A reply overdue by 10 seconds is given up and the request queued again, with a
        // one-second pause before retrying.
        if (aclPending && now >= aclResponseDeadlineMillis) {
            // The reply never arrived: queue the request again after a short back-off.
            aclPending = false;
            aclScrollQueued = true;
            pendingAclRow = -1;
            selectedAclHandle = null;
            aclNextRequestMillis = now + 1_000L;
        }
        if (page != Page.ACL || !canManageAcl || aclPending || !aclScrollQueued
                || now < aclNextRequestMillis) {
            return;
        }
        aclScrollQueued = false;
        pendingAclRow = -1;
        long requestId = REQUEST_IDS.incrementAndGet();
        lastAclRequestId = requestId;
        aclPending = true;
        pendingAclOffset = requestedAclOffset;
        aclNextRequestMillis = now + ACL_SCROLL_REQUEST_INTERVAL_MS;
        aclResponseDeadlineMillis = now + ACL_RESPONSE_TIMEOUT_MS;
        // Different row handles may occupy the current row in a following window.
        // Do not inherit a replacement row from the previous page.
        selectedAclHandle = null;
        aclDirectoryStatus = Component.translatable("gui.create_afn.acl.loading");
        PacketDistributor.sendToServer(new AclDirectoryRequestPayload(
                requestId, target, pendingAclOffset));
        updateAclControls();
    }

    /**
     * Used by the mouse wheel; moves by one row and sends nothing when clamping leaves the offset
     * unchanged.
     */
    private void changeAclOffset(int direction) {
        if (aclSnapshot == null) return;
        int nextOffset = Math.clamp(
                requestedAclOffset + direction,
                0,
                AclDirectorySnapshotPayload.maximumOffset(aclSnapshot.totalEntries()));
        if (nextOffset != requestedAclOffset) requestAclOffset(nextOffset);
    }

    /**
     * True only when the rows on screen belong to the offset the user asked for and nothing is
     * queued, in flight or being dragged, so a click can act on a shown handle.
     */
    private boolean aclWindowReady() {
        return aclSnapshot != null && !aclPending && !aclScrollQueued
                && draggedScroll != ScrollKind.ACL
                && requestedAclOffset == aclSnapshot.offset();
    }

    /**
     * Remembers the row position so the updated window can reselect it, and sends the snapshot's
     * request id with the handle, tying the handle to the window it came from.
     */
    private void applyAclPermission(AclPermission permission) {
        AclDirectorySnapshotPayload.Row selected = selectedAclRow();
        if (!canManageAcl || data.installationLocked() || !aclWindowReady() || selected == null) return;
        pendingAclRow = aclRowIndex(selected.handle());
        long operationId = REQUEST_IDS.incrementAndGet();
        lastAclRequestId = operationId;
        aclPending = true;
        pendingAclOffset = aclSnapshot.offset();
        aclNextRequestMillis = Util.getMillis() + ACL_SCROLL_REQUEST_INTERVAL_MS;
        aclResponseDeadlineMillis = Util.getMillis() + ACL_RESPONSE_TIMEOUT_MS;
        aclDirectoryStatus = Component.translatable("gui.create_afn.acl.updating");
        PacketDistributor.sendToServer(new AclSelectionPayload(
                operationId,
                aclSnapshot.requestId(),
                target,
                selected.handle(),
                permission));
        updateAclControls();
    }

    /**
     * Finds the selected handle in the current window; null when the window no longer holds it.
     */
    private AclDirectorySnapshotPayload.Row selectedAclRow() {
        if (aclSnapshot == null || selectedAclHandle == null) return null;
        for (AclDirectorySnapshotPayload.Row row : aclSnapshot.rows()) {
            if (row.handle() == selectedAclHandle) return row;
        }
        return null;
    }

    /**
     * Runs beside syncHistorySnapshot with the same rule: only the reply to the latest request
     * applies, and only once.
     */
    private void syncAclSnapshot() {
        if (lastAclRequestId == Long.MIN_VALUE) return;
        AclDirectorySnapshotPayload snapshot = ClientAclDirectoryCache.latest();
        if (snapshot.requestId() != lastAclRequestId
                || snapshot.requestId() == observedAclRequestId) return;
        observedAclRequestId = snapshot.requestId();
        aclPending = false;
        // A stale handle means the window changed; selection is dropped and the current offset
        // re-requested immediately.
        if (snapshot.result() == AclDirectorySnapshotPayload.Result.STALE_HANDLE) {
            selectedAclHandle = null;
            pendingAclRow = -1;
            aclScrollQueued = true;
            sendQueuedAclScroll();
            return;
        }
        if (snapshot.result() == AclDirectorySnapshotPayload.Result.RATE_LIMITED) {
            // Keep the previously valid window and do not invalidate an active scrollbar drag.
            selectedAclHandle = null;
            pendingAclRow = -1;
            aclDirectoryStatus = Component.translatable("gui.create_afn.acl.result.rate_limited");
            aclScrollQueued = true;
            // Retries after at least one second, never earlier than the normal throttle.
            aclNextRequestMillis = Math.max(
                    aclNextRequestMillis, Util.getMillis() + 1_000L);
            updateAclControls();
            return;
        }
        int restoreRow = pendingAclRow;
        pendingAclRow = -1;
        aclLoaded = true;
        aclSnapshot = snapshot;
        // The requested offset is clamped to the new total. If no scroll is queued it follows the
        // server's offset; once they agree the queue is cleared.
        requestedAclOffset = Math.clamp(
                requestedAclOffset,
                0,
                AclDirectorySnapshotPayload.maximumOffset(snapshot.totalEntries()));
        if (!aclScrollQueued) requestedAclOffset = snapshot.offset();
        if (requestedAclOffset == snapshot.offset()) aclScrollQueued = false;
        // The row from a permission change is reselected only if the window is settled and that
        // row position still exists.
        selectedAclHandle = !aclScrollQueued && restoreRow >= 0 && restoreRow < snapshot.rows().size()
                ? snapshot.rows().get(restoreRow).handle()
                : null;
        aclDirectoryStatus = snapshot.result() == AclDirectorySnapshotPayload.Result.OK
                ? Component.empty()
                : Component.translatable("gui.create_afn.acl.result." + snapshot.result().name().toLowerCase(Locale.ROOT));
        updateAclControls();
    }

    private void updateAclControls() {
        // The custom ACL page has no vanilla command/action widgets; every
        // mutation is gated in the event handlers below.
    }

    /**
     * Replies are applied before the queued scroll is sent, so a fresh reply clears aclPending
     * first. Blank aliases are pruned before the rebuild, so both happen in the same tick.
     */
    @Override
    public void tick() {
        super.tick();
        syncHistorySnapshot();
        syncAclSnapshot();
        sendQueuedAclScroll();
        pruneUnfocusedBlankAliases();
        rebuildAliasWidgetsIfNeeded();
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Suppress the vanilla menu blur/background pass; render() draws its own
        // transparent background.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(graphics);
        rebuildAliasWidgetsIfNeeded();
        syncHistorySnapshot();
        syncAclSnapshot();
        float scale = uiScale();
        int mx = toLogicalMouse(mouseX);
        int my = toLogicalMouse(mouseY);
        graphics.pose().pushPose();
        graphics.pose().scale(scale, scale, 1.0f);
        try {
            int left = left();
            int top = top();
            boolean titleEditing = titleBox != null && titleBox.isFocused();
            // The title box is visible only while it has focus; otherwise the title is drawn as
            // plain text.
            if (titleBox != null) titleBox.visible = titleEditing;
            graphics.setColor(1f, 1f, 1f, 1f);
            GUI_TEXTURE.blit(graphics, left, top, 0.0f, 0.0f, PANEL_WIDTH, PANEL_HEIGHT);

            if (!titleEditing) {
                renderBoardTitle(graphics, left, top);
            }
            renderTabs(graphics, left, top);
            renderPage(graphics, left, top, mx, my);
            // Widgets are drawn after the page artwork so the edit boxes sit on top; the
            // autocomplete lists follow so they cover the widgets.
            super.render(graphics, mx, my, partialTick);
            // Autocomplete lists are laid out in the scaled space, so they get the screen size
            // divided by the scale.
            int logicalWidth = Math.round(width / scale);
            int logicalHeight = Math.round(height / scale);
            if (frequencyCompletion != null) {
                frequencyCompletion.render(graphics, font, logicalWidth, logicalHeight);
            }
            for (FrequencyAutoComplete completion : aliasCompletions) {
                completion.render(graphics, font, logicalWidth, logicalHeight);
            }
            if (titleEditAffordanceVisible()) {
                renderTitleEditIcon(graphics, titleEditIconX(left), top + TITLE_EDIT_ICON_Y);
            }
            // Tooltips are drawn last so they appear above the autocomplete lists.
            renderPageTooltip(graphics, left, top, mx, my);
        } finally {
            graphics.pose().popPose();
        }
    }

    /**
     * Centred on the panel and clipped to the same 170 pixels as the edit icon and its hit box.
     */
    private void renderBoardTitle(GuiGraphics graphics, int left, int top) {
        // Draw the title directly on the panel texture.
        String visible = visibleBoardTitle();
        int center = left + PANEL_CENTER_X;
        graphics.drawString(font, visible, center - font.width(visible) / 2,
                top + 4, TITLE_TEXT, false);
    }

    private String visibleBoardTitle() {
        // The rendered text, icon position, and edit hit-test intentionally use
        // the same 170-pixel clipped value.
        return font.plainSubstrByWidth(effectiveDraftTitle(), TITLE_INPUT_MAX_WIDTH);
    }

    /**
     * Example: a title 80 px wide starts at left + 111 - 40 = left + 71, so the icon goes at left
     * + 154.
     */
    private int titleEditIconX(int left) {
        String visible = visibleBoardTitle();
        int titleWidth = font.width(visible);
        int titleLeft = left + PANEL_CENTER_X - titleWidth / 2;
        return titleLeft + titleWidth + TITLE_EDIT_ICON_GAP;
    }

    private static void renderTitleEditIcon(GuiGraphics graphics, int x, int y) {
        // The sprite is drawn untinted, exactly as it is in the atlas.
        graphics.setColor(1f, 1f, 1f, 1f);
        GuiSprites.RENAME.blit(graphics, x, y, 0.0f, 0.0f, 10, 9);
    }

    private void renderTabs(GuiGraphics graphics, int left, int top) {
        for (TabPlacement tab : tabs) drawTab(graphics, left, top, tab);
    }

    /** Splits the tab bar exactly; localized labels may shrink, never overlap. */
    private void layoutTabs() {
        // The ACL tab exists on every auth board, even when the player cannot manage access;
        // drawTab and tabAt then treat it as disabled.
        List<Page> pages = authenticated
                ? List.of(Page.FREQUENCY, Page.HISTORY, Page.ACL, Page.HELP)
                : List.of(Page.FREQUENCY, Page.HISTORY, Page.HELP);
        List<Component> labels = pages.stream().map(FrequencyScreen::tabLabel).toList();
        int[] preferredWidths = labels.stream().mapToInt(label -> font.width(label) + 8).toArray();
        int preferred = Arrays.stream(preferredWidths).sum();
        int remaining = TAB_BAR_WIDTH;
        int x = TAB_LEFT;
        List<TabPlacement> positions = new ArrayList<>(pages.size());
        for (int index = 0; index < pages.size(); index++) {
            int ideal = preferredWidths[index];
            // When all labels fit, spread the spare width over the remaining tabs;
            // otherwise shrink each tab in proportion to its label.
            int width = preferred <= remaining
                    ? ideal + (remaining - preferred) / (pages.size() - index)
                    : remaining * ideal / preferred;
            positions.add(new TabPlacement(pages.get(index), labels.get(index), x, width));
            x += width;
            remaining -= width;
            preferred -= ideal;
        }
        tabs = List.copyOf(positions);
    }

    private static Component tabLabel(Page page) {
        return Component.translatable(switch (page) {
            case FREQUENCY -> "screen.create_afn.tab.frequency";
            case HISTORY -> "screen.create_afn.tab.history";
            case ACL -> "screen.create_afn.tab.acl";
            case HELP -> "screen.create_afn.tab.help";
        });
    }

    /**
     * Tabs of 4 pixels or less and empty labels are skipped. Labels wider than the tab minus 4 are
     * scaled down, e.g. 50 px into a 40-px tab gives scale 0.72.
     */
    private void drawTab(GuiGraphics graphics, int left, int top, TabPlacement tab) {
        boolean availableTab = tab.page() != Page.ACL || canShowAclTab();
        int tabLeft = left + tab.x();
        int tabWidth = tab.width();
        int labelWidth = font.width(tab.label());
        if (tabWidth <= 4 || labelWidth == 0) return;
        float labelScale = Math.min(1.0f, (tabWidth - 4.0f) / labelWidth);
        int color = !availableTab ? 0xff846f66
                : page == tab.page() ? 0xfff8f8ec : 0xffc5ada0;
        graphics.pose().pushPose();
        // Moves the scaled label so it stays centred both across the tab and on the text line.
        graphics.pose().translate(tabLeft + (tabWidth - labelWidth * labelScale) / 2,
                top + 20 + font.lineHeight * (1f - labelScale) / 2, 0.0f);
        graphics.pose().scale(labelScale, labelScale, 1.0f);
        graphics.drawString(font, tab.label(), 0, 0, color, false);
        graphics.pose().popPose();
        // The active tab is underlined 4 pixels wider than its scaled label, but never wider than
        // the tab minus 4.
        if (page == tab.page()) {
            int scaledWidth = Math.round(labelWidth * labelScale);
            int underlineWidth = Math.min(tabWidth - 4, scaledWidth + 4);
            int underlineLeft = tabLeft + (tabWidth - underlineWidth) / 2;
            graphics.fill(underlineLeft, top + 29, underlineLeft + underlineWidth, top + 30, 0xffead8c5);
        }
    }

    private record TabPlacement(Page page, Component label, int x, int width) {}

    /**
     * The status line and bottom buttons are drawn on every page after the page content.
     */
    private void renderPage(GuiGraphics graphics, int left, int top, int mouseX, int mouseY) {
        switch (page) {
            case FREQUENCY -> renderFrequency(graphics, left, top, mouseX, mouseY);
            case HISTORY -> renderHistory(graphics, left, top, mouseX, mouseY);
            case ACL -> renderAcl(graphics, left, top, mouseX, mouseY);
            case HELP -> renderHelp(graphics, left, top);
        }
        renderBottomStatus(graphics, left, top);
        renderBottomControls(graphics, left, top, mouseX, mouseY);
    }

    private void renderFrequency(GuiGraphics graphics, int left, int top, int mouseX, int mouseY) {
        GuiControls.brownInput(graphics, left + FREQUENCY_INPUT_X, top + FREQUENCY_INPUT_Y, 174, false);

        Component aliasCount = Component.translatable(
                "gui.create_afn.aliases.count", draftAliases.size(), 5);
        graphics.drawString(font, font.plainSubstrByWidth(aliasCount.getString(), 139),
                left + FREQUENCY_INPUT_X, top + 61, CONTENT_TEXT, false);
        // The match-mode button's 30x13 box matches the MATCH_MODE hit area in pressTargetAt.
        drawTextButton(graphics, left + 163, top + 58, matchModeName(draftMatchMode),
                canEditFrequency, pressed(PressType.MATCH_MODE, -1));

        // Each alias row has a delete glyph on the left and an enable glyph on the right. Their
        // bounds come from listSideControlBounds, which pressTargetAt also uses.
        for (int index = 0; index < draftAliases.size(); index++) {
            int y = top + ALIAS_FIRST_Y + index * ALIAS_ROW_STRIDE;
            drawListRow(graphics, left + CONTENT_LEFT, y, false,
                    inside(mouseX, mouseY, left + CONTENT_LEFT, y, 180, 18));
            boolean enabled = draftAliases.get(index).enabled;
            drawListGlyph(graphics, listSideControlBounds(left, y, false),
                    canEditFrequency ? ListGlyph.DELETE : ListGlyph.DISABLED,
                    canEditFrequency, pressed(PressType.ALIAS_DELETE, index));
            drawListGlyph(graphics, listSideControlBounds(left, y, true),
                    enabled ? ListGlyph.USE : ListGlyph.DISABLED,
                    canEditFrequency, pressed(PressType.ALIAS_TOGGLE, index));
        }

    }

    /**
     * The link label is centred on the panel; when pressed it shifts by one pixel and darkens, and
     * pressTargetAt measures the same label for its hit box.
     */
    private void renderHelp(GuiGraphics graphics, int left, int top) {
        Component label = Component.translatable(HELP_LINK_KEY);
        int linkWidth = font.width(label);
        int linkLeft = left + PANEL_CENTER_X - linkWidth / 2;
        int linkTop = top + HELP_LINK_Y;
        boolean pressed = pressed(PressType.HELP_LINK, -1);
        int offset = pressed ? 1 : 0;
        int color = pressed ? 0xffc8a33f : 0xffffd98a;
        graphics.drawString(font, label, linkLeft + offset, linkTop + offset, color, false);
        graphics.fill(linkLeft + offset, linkTop + font.lineHeight + offset,
                linkLeft + linkWidth + offset, linkTop + font.lineHeight + 1 + offset, color);
    }

    /**
     * Returns the first problem in a fixed order: lock, legacy overflow, settings validation,
     * title validation, read-only. Null means the draft can be saved; render uses the result for
     * the status colour and its tooltip.
     */
    private Component editorWarning() {
        if (data.installationLocked()) {
            return Component.translatable("message.create_afn.auth_board_fixed");
        }
        if (legacyOverflowActive()) return Component.translatable("gui.create_afn.legacy_alias_overflow");
        BoardSettings.Validation validation = currentValidation();
        if (!validation.valid()) {
            return Component.translatable("gui.create_afn.validation." + validation.error());
        }
        BoardTitle.Validation titleValidation = BoardTitle.validate(
                draftTitleCustom ? draftCustomTitle : "");
        if (!titleValidation.valid()) {
            return Component.translatable("gui.create_afn.title.validation." + titleValidation.error());
        }
        // An auth board without an owner asks to be bound; any other read-only case gets the
        // general read-only text.
        if (!canEditFrequency) {
            return Component.translatable(
                    authenticated && data.owner().isEmpty()
                            ? "gui.create_afn.bind_required"
                            : "gui.create_afn.read_only");
        }
        return null;
    }

    /**
     * Inside a sub-folder its path is drawn as a breadcrumb above the rows. The not-loaded and
     * empty messages show only while nothing is pending.
     */
    private void renderHistory(GuiGraphics graphics, int left, int top, int mouseX, int mouseY) {
        List<HistoryTreeModel.Row> rows = currentHistoryRows();
        if (!historyPath.isEmpty()) {
            graphics.drawString(font, font.plainSubstrByWidth(historyPath, 176),
                    left + CONTENT_LEFT + 1, top + HISTORY_FIRST_Y - 9, MUTED_TEXT, false);
        }
        if (!historyLoaded && !historyPending) {
            graphics.drawString(font, Component.translatable("gui.create_afn.history.not_loaded"),
                    left + FREQUENCY_INPUT_X, top + 91, MUTED_TEXT, false);
        } else if (historyEntries.isEmpty() && !historyPending) {
            graphics.drawString(font, Component.translatable("gui.create_afn.history.empty"),
                    left + FREQUENCY_INPUT_X, top + 91, MUTED_TEXT, false);
        }

        // Draws at most eight rows starting at historyOffset. Glyph positions must stay in step
        // with the HISTORY_* hit boxes in pressTargetAt.
        int end = Math.min(rows.size(), historyOffset + HISTORY_ROWS_PER_PAGE);
        for (int index = historyOffset; index < end; index++) {
            int row = index - historyOffset;
            int y = top + HISTORY_FIRST_Y + row * HISTORY_ROW_STRIDE;
            HistoryTreeModel.Row historyRow = rows.get(index);
            HistoryEntry entry = historyRow.entry();
            boolean hovered = inside(mouseX, mouseY, left + CONTENT_LEFT, y, 180, 18);
            boolean selected = historyRow.path().equals(selectedHistoryPath)
                    && (entry == null && selectedHistoryId < 0L
                    || entry != null && entry.id() == selectedHistoryId);
            drawListRow(graphics, left + CONTENT_LEFT, y, selected, hovered);
            drawListGlyph(graphics, left + FREQUENCY_INPUT_X, y + 5,
                    historyLoaded && !historyPending ? ListGlyph.DELETE : ListGlyph.DISABLED,
                    historyLoaded && !historyPending, pressed(PressType.HISTORY_DELETE, row));
            String frequency = font.plainSubstrByWidth(historyRow.path(), 105);
            graphics.drawString(font, frequency, left + FREQUENCY_INPUT_X + 12, y + 5, TITLE_TEXT, false);
            drawCountDigits(graphics, left + 164, y + 5, historyRow.entryCount());
            // Enter needs a row with children; use needs a row that has an entry and an unlocked
            // board. Both are disabled while a request is pending.
            boolean canEnter = historyLoaded && !historyPending && historyRow.hasChildren();
            boolean canUse = !data.installationLocked() && historyLoaded && !historyPending && entry != null;
            drawListGlyph(graphics, left + CONTENT_LEFT + 158, y + 5,
                    historyLoaded && !historyPending ? ListGlyph.ENTER : ListGlyph.DISABLED,
                    canEnter, pressed(PressType.HISTORY_ENTER, row));
            drawListGlyph(graphics, left + CONTENT_LEFT + 169, y + 5,
                    canUse ? ListGlyph.USE : ListGlyph.DISABLED, canUse,
                    pressed(PressType.HISTORY_USE, row));
        }
        renderHistoryScrollbar(graphics, left, top);
    }

    private void renderAcl(GuiGraphics graphics, int left, int top, int mouseX, int mouseY) {
        // Shows the unbound text when there is no owner and a placeholder when the owner's name is
        // blank.
        Component owner = data.owner().isEmpty()
                ? Component.translatable("gui.create_afn.unbound")
                : Component.literal(data.ownerName().isBlank()
                ? Component.translatable("gui.create_afn.unknown_player").getString()
                : data.ownerName());
        String ownerLine = font.plainSubstrByWidth(
                Component.translatable("gui.create_afn.owner", owner).getString(), 176);
        graphics.drawString(font, ownerLine, left + CONTENT_LEFT + 1, top + 38,
                CONTENT_TEXT, false);

        List<AclDirectorySnapshotPayload.Row> rows = aclSnapshot == null ? List.of() : aclSnapshot.rows();
        // The empty-directory message shows only after a successful, settled load, not while a
        // request is running or after an error.
        if (rows.isEmpty() && aclLoaded && !aclPending && aclSnapshot != null
                && aclSnapshot.result() == AclDirectorySnapshotPayload.Result.OK) {
            graphics.drawString(font, Component.translatable("gui.create_afn.acl.directory_empty"),
                    left + FREQUENCY_INPUT_X, top + 102, MUTED_TEXT, false);
        }
        for (int index = 0; index < rows.size() && index < ACL_VISIBLE_ROWS; index++) {
            int y = top + ACL_FIRST_Y + index * ACL_ROW_STRIDE;
            AclDirectorySnapshotPayload.Row row = rows.get(index);
            boolean hovered = inside(mouseX, mouseY, left + CONTENT_LEFT, y, 180, 18);
            boolean selected = selectedAclHandle != null && row.handle() == selectedAclHandle;
            drawListRow(graphics, left + CONTENT_LEFT, y, selected, hovered);
            String name = row.name().isBlank()
                    ? Component.translatable("gui.create_afn.unknown_player").getString()
                    : row.name();
            if (row.online()) {
                name = Component.translatable(
                        "gui.create_afn.acl.online_name", name).getString();
            }
            name = font.plainSubstrByWidth(name, 150);
            graphics.drawString(font, name, left + CONTENT_LEFT + 6, y + 5,
                    TITLE_TEXT, false);
            // The permission glyph is live only when the window is ready, the board is unlocked
            // and the player can manage access, matching isPressEnabled.
            boolean canChangePermission = canManageAcl && !data.installationLocked() && aclWindowReady();
            drawListGlyph(graphics, listSideControlBounds(left, y, true),
                    canChangePermission ? permissionGlyph(row.permission()) : ListGlyph.DISABLED,
                    canChangePermission, pressed(PressType.ACL_PERMISSION, index));
        }
        renderAclScrollbar(graphics, left, top);
    }

    private Component aclPermissionText(AclPermission permission) {
        return Component.translatable(switch (permission) {
            case NONE -> "gui.create_afn.permission.none";
            case READ -> "gui.create_afn.permission.read";
            case WRITE -> "gui.create_afn.permission.write";
        });
    }

    private static ListGlyph permissionGlyph(AclPermission permission) {
        return switch (permission) {
            case NONE -> ListGlyph.PERMISSION_NONE;
            case READ -> ListGlyph.PERMISSION_READ;
            case WRITE -> ListGlyph.PERMISSION_WRITE;
        };
    }

    /**
     * Every button position here must match pressTargetAt. Cancel and save sit at the same place
     * on every page; save is live only on the frequency page.
     */
    private void renderBottomControls(GuiGraphics graphics, int left, int top, int mouseX, int mouseY) {
        if (page == Page.FREQUENCY) {
            drawBottomButton(graphics, left + CONTENT_LEFT, top + BOTTOM_BUTTON_Y,
                    draftCrossLayer ? GuiSprites.CROSS_LAYER_ON : GuiSprites.CROSS_LAYER_OFF,
                    draftCrossLayer ? GuiSprites.CROSS_LAYER_ON_PRESSED : GuiSprites.CROSS_LAYER_OFF_PRESSED,
                    canEditFrequency, pressed(PressType.CROSS_LAYER, -1));
            drawLockButton(graphics, left + CONTENT_LEFT + 22, top + BOTTOM_BUTTON_Y - 1,
                    canToggleInstallationLock(), pressed(PressType.INSTALLATION_LOCK, -1));
            drawBottomButton(graphics, left + 108, top + BOTTOM_BUTTON_Y,
                    GuiSprites.ADD, GuiSprites.ADD_PRESSED, canAddAlias(), pressed(PressType.ADD_ALIAS, -1));
            // The bind button is drawn, and hit-tested, only while canBind holds.
            if (canBind()) {
                drawTextButton(graphics, left + 132, top + BOTTOM_BUTTON_Y,
                        Component.translatable("gui.create_afn.bind.short"), true, pressed(PressType.BIND, -1));
            }
        } else {
            drawBottomButton(graphics, left + CONTENT_LEFT, top + BOTTOM_BUTTON_Y,
                    GuiSprites.BACK, GuiSprites.BACK_PRESSED,
                    !historyPending && !aclPending && !aclScrollQueued,
                    pressed(PressType.BACK, -1));
        }
        drawBottomButton(graphics, left + 169, top + BOTTOM_BUTTON_Y,
                GuiSprites.DELETE, GuiSprites.DELETE_PRESSED, true, pressed(PressType.CANCEL, -1));
        drawBottomButton(graphics, left + 187, top + BOTTOM_BUTTON_Y,
                GuiSprites.CONFIRM, GuiSprites.CONFIRM_PRESSED,
                page == Page.FREQUENCY && canSave(), pressed(PressType.SAVE, -1));
    }

    /**
     * The pressed sprite is used only when the button is both held and enabled.
     */
    private void drawBottomButton(
            GuiGraphics graphics, int x, int y,
            GuiSprite normal, GuiSprite pressed, boolean enabled, boolean down) {
        setControlTint(graphics, enabled);
        (down && enabled ? pressed : normal).draw(graphics, x, y);
        graphics.setColor(1f, 1f, 1f, 1f);
    }

    private void drawLockButton(GuiGraphics graphics, int x, int y, boolean enabled, boolean down) {
        setControlTint(graphics, enabled);
        int offset = down && enabled ? 1 : 0;
        (data.installationLocked() ? GuiSprites.LOCKED : GuiSprites.UNLOCKED)
                .blit(graphics, x + offset, y + offset, 0.0f, 0.0f, 15, 16);
        graphics.setColor(1f, 1f, 1f, 1f);
    }

    private void drawTextButton(
            GuiGraphics graphics, int x, int y, Component label, boolean enabled, boolean down) {
        int offset = down && enabled ? 1 : 0;
        setControlTint(graphics, enabled);
        GuiSprites.TEXT_BUTTON.blit(graphics, x + offset, y + offset, 0.0f, 0.0f, 30, 13);
        graphics.setColor(1f, 1f, 1f, 1f);
        String visible = font.plainSubstrByWidth(label.getString(), 26);
        graphics.drawString(font, visible, x + offset + 15 - font.width(visible) / 2, y + offset + 2,
                enabled ? TITLE_TEXT : 0x76645b, false);
    }

    private static void setControlTint(GuiGraphics graphics, boolean enabled) {
        if (enabled) {
            graphics.setColor(1f, 1f, 1f, 1f);
        } else {
            // Disabled controls are drawn dimmed and partly transparent.
            graphics.setColor(0.58f, 0.55f, 0.52f, 0.72f);
        }
    }

    /**
     * The hover fill is skipped on selected rows so the selected sprite stays readable.
     */
    private void drawListRow(
            GuiGraphics graphics, int x, int y, boolean selected, boolean hovered) {
        graphics.setColor(1f, 1f, 1f, 1f);
        (selected ? GuiSprites.FREQUENCY_ROW_SELECTED : GuiSprites.FREQUENCY_ROW)
                .blit(graphics, x, y, 0.0f, 0.0f, 180, 18);
        if (!selected && hovered) {
            // Translucent hover highlight.
            graphics.fill(x + 2, y + 2, x + 178, y + 16, 0x282b1b15);
        }
    }

    private void drawListGlyph(
            GuiGraphics graphics, int x, int y, ListGlyph glyph, boolean enabled, boolean down) {
        setListGlyphTint(graphics, enabled, down, glyph);
        glyph.sprite.draw(graphics, x, y);
        graphics.setColor(1f, 1f, 1f, 1f);
    }

    private void drawListGlyph(
            GuiGraphics graphics, ControlBounds bounds,
            ListGlyph glyph, boolean enabled, boolean down) {
        drawListGlyph(graphics,
                bounds.centeredX(LIST_GLYPH_SIZE), bounds.centeredY(LIST_GLYPH_SIZE),
                glyph, enabled, down);
    }

    /**
     * When enabled and held the glyph is darkened; otherwise the usual tint applies.
     */
    private static void setListGlyphTint(
            GuiGraphics graphics, boolean enabled, boolean down, ListGlyph glyph) {
        if (!enabled || !down) {
            // The disabled glyph already looks disabled, so it is not dimmed again.
            setControlTint(graphics, enabled || glyph == ListGlyph.DISABLED);
        } else {
            // Slightly darker pressed-feedback tint.
            graphics.setColor(0.78f, 0.74f, 0.7f, 1f);
        }
    }

    /**
     * A 13x13 box at x 24 or 187, 2 px below the row top; a 7-px glyph centred in it starts 3 px
     * inside on each axis.
     */
    private static ControlBounds listSideControlBounds(int left, int rowY, boolean right) {
        return new ControlBounds(left + (right ? LIST_SIDE_CONTROL_RIGHT_X : LIST_SIDE_CONTROL_LEFT_X),
                rowY + LIST_SIDE_CONTROL_Y_OFFSET, LIST_SIDE_CONTROL_SIZE, LIST_SIDE_CONTROL_SIZE);
    }

    /**
     * Example: count 123 takes 3 * 6 - 1 = 17 pixels, so the first digit starts at rightX - 17.
     * Negative counts are drawn as 0.
     */
    private void drawCountDigits(GuiGraphics graphics, int rightX, int y, int count) {
        // Right-aligned digit sprites with a fixed 6-pixel advance.
        graphics.setColor(1f, 1f, 1f, 1f);
        String digits = Integer.toString(Math.max(0, count));
        int width = digits.length() * 6 - 1;
        int cursor = rightX - width;
        for (int index = 0; index < digits.length(); index++) {
            int digit = digits.charAt(index) - '0';
            GuiControls.frequencyDigit(digit).draw(graphics, cursor, y);
            cursor += 6;
        }
    }

    private void renderHistoryScrollbar(GuiGraphics graphics, int left, int top) {
        ScrollThumb thumb = historyScrollThumb();
        if (thumb != null) drawScrollThumb(graphics, left + SCROLL_X, top + thumb.y(), thumb.height());
    }

    private void renderAclScrollbar(GuiGraphics graphics, int left, int top) {
        ScrollThumb thumb = aclScrollThumb();
        if (thumb != null) drawScrollThumb(graphics, left + SCROLL_X, top + thumb.y(), thumb.height());
    }

    /**
     * Returns null when every row fits. Example with 20 rows: height max(20, 172 * 8 / 20) = 68,
     * travel 104, maxOffset 12; offset 6 puts the thumb at 43 + 52 = 95.
     */
    private ScrollThumb historyScrollThumb() {
        int total = currentHistoryRows().size();
        if (total <= HISTORY_ROWS_PER_PAGE) return null;
        int height = Math.max(20, HISTORY_SCROLL_HEIGHT * HISTORY_ROWS_PER_PAGE / total);
        height = Math.min(HISTORY_SCROLL_HEIGHT, height);
        int maxOffset = total - HISTORY_ROWS_PER_PAGE;
        int travel = HISTORY_SCROLL_HEIGHT - height;
        int y = HISTORY_SCROLL_Y + (int) Math.round(travel * (historyOffset / (double) maxOffset));
        return new ScrollThumb(y, height);
    }

    /**
     * Uses requestedAclOffset, not the snapshot offset, so the thumb follows a drag before the
     * server answers.
     */
    private ScrollThumb aclScrollThumb() {
        if (aclSnapshot == null
                || AclDirectorySnapshotPayload.maximumOffset(aclSnapshot.totalEntries()) == 0) {
            return null;
        }
        int total = aclSnapshot.totalEntries();
        int maximumOffset = AclDirectorySnapshotPayload.maximumOffset(total);
        int offset = requestedAclOffset;
        // Example with 25 entries: 108 * 5 / 25 = 21 pixels high, kept between 20 and the
        // 108-pixel track.
        int height = Math.max(20, ACL_SCROLL_HEIGHT * ACL_VISIBLE_ROWS / total);
        height = Math.min(ACL_SCROLL_HEIGHT, height);
        int travel = ACL_SCROLL_HEIGHT - height;
        int y = ACL_SCROLL_Y + (int) Math.round(travel * (offset / (double) maximumOffset));
        return new ScrollThumb(y, height);
    }

    private void drawScrollThumb(GuiGraphics graphics, int x, int y, int height) {
        GuiControls.scrollbar(graphics, x, y, height, false);
    }

    /**
     * The same checks saveFrequency makes, without committing the title; used for the save button,
     * its tooltip and Enter in the frequency box.
     */
    private boolean canSave() {
        BoardSettings.Validation validation = currentValidation();
        BoardTitle.Validation titleValidation = BoardTitle.validate(
                draftTitleCustom ? draftCustomTitle : "");
        return canEditFrequency && validation.valid()
                && titleValidation.valid() && !legacyOverflowActive();
    }

    /**
     * A blank row blocks adding, so the user fills or removes it first.
     */
    private boolean canAddAlias() {
        return canEditFrequency && draftAliases.size() < 5
                && draftAliases.stream().noneMatch(alias -> FrequencyExpression.normalize(alias.value).isEmpty());
    }

    private boolean canBind() {
        return page == Page.FREQUENCY && authenticated && data.owner().isEmpty()
                && contextEditable && !data.installationLocked();
    }

    private boolean canShowAclTab() {
        return authenticated && canManageAcl;
    }

    /**
     * The row must match too, so only the held row's glyph is drawn pressed; single buttons use
     * row -1.
     */
    private boolean pressed(PressType type, int row) {
        return pressedTarget != null && pressedTarget.type() == type && pressedTarget.row() == row;
    }

    /**
     * Wraps the status to 174 pixels and draws as many lines as fit in 18 pixels, two with the
     * usual 9-pixel line height. Warnings on the frequency page use the warning colour.
     */
    private void renderBottomStatus(GuiGraphics graphics, int left, int top) {
        Component status = switch (page) {
            case FREQUENCY -> frequencyStatus();
            case HISTORY -> historyStatus();
            case ACL -> aclStatus();
            case HELP -> Component.empty();
        };
        if (status == null || status.getString().isEmpty()) return;
        List<FormattedCharSequence> lines = font.split(status, 174);
        int color = page == Page.FREQUENCY && editorWarning() != null ? WARNING_TEXT : MUTED_TEXT;
        int maxLines = 18 / font.lineHeight;
        for (int index = 0; index < Math.min(maxLines, lines.size()); index++) {
            graphics.drawString(font, lines.get(index), left + FREQUENCY_INPUT_X,
                    top + STATUS_Y + index * font.lineHeight, color, false);
        }
    }

    private Component frequencyStatus() {
        Component warning = editorWarning();
        return warning == null ? Component.translatable("gui.create_afn.ready") : warning;
    }

    /**
     * With no message pending, the range shown is given, e.g. offset 8 with 11 rows gives "9–11 /
     * 11".
     */
    private Component historyStatus() {
        if (historyPending) {
            return historyStatus.getString().isEmpty()
                    ? Component.translatable("gui.create_afn.history.loading")
                    : historyStatus;
        }
        if (!historyStatus.getString().isEmpty()) return historyStatus;
        int rowCount = currentHistoryRows().size();
        if (rowCount == 0) return Component.empty();
        int first = Math.min(rowCount, historyOffset + 1);
        int last = Math.min(rowCount, historyOffset + HISTORY_ROWS_PER_PAGE);
        return Component.literal(first + "–" + last + " / " + rowCount);
    }

    /**
     * While a request is queued or in flight the loading or updating text stays. Once settled and
     * with no message, the window range is shown, e.g. offset 5 of 12 gives 6, 10, 12.
     */
    private Component aclStatus() {
        if (!canManageAcl) {
            return Component.translatable(authenticated && data.owner().isEmpty()
                    ? "gui.create_afn.bind_required"
                    : "gui.create_afn.read_only");
        }
        if (aclPending || aclScrollQueued) return aclDirectoryStatus;
        if (!aclDirectoryStatus.getString().isEmpty()) return aclDirectoryStatus;
        if (aclLoaded && aclSnapshot != null) {
            return Component.translatable("gui.create_afn.acl.page",
                    aclSnapshot.totalEntries() == 0 ? 0 : aclSnapshot.offset() + 1,
                    Math.min(aclSnapshot.totalEntries(), aclSnapshot.offset() + ACL_VISIBLE_ROWS),
                    aclSnapshot.totalEntries());
        }
        return Component.translatable("gui.create_afn.acl.not_loaded");
    }

    /**
     * Only one tooltip is drawn, chosen in order: title edit icon, help tab, hovered control, then
     * history row details. The frequency warning tooltip is checked last, over the status line.
     */
    private void renderPageTooltip(GuiGraphics graphics, int left, int top, int mouseX, int mouseY) {
        if (titleEditAffordanceVisible()
                && inside(mouseX, mouseY, titleEditIconX(left) - 2, top + TITLE_EDIT_ICON_Y - 2, 14, 12)) {
            graphics.renderTooltip(font, Component.translatable("gui.create_afn.title.edit"), mouseX, mouseY);
            return;
        }
        if (tabAt(mouseX, mouseY) == Page.HELP) {
            graphics.renderTooltip(font, Component.translatable("screen.create_afn.tab.help.tooltip"), mouseX, mouseY);
            return;
        }
        PressTarget hoveredControl = pressTargetAt(mouseX, mouseY);
        if (hoveredControl != null) {
            Component tooltip = controlTooltip(hoveredControl);
            if (tooltip != null && !tooltip.getString().isEmpty()) {
                graphics.renderTooltip(font, tooltip, mouseX, mouseY);
                return;
            }
        }
        if (page == Page.HISTORY) {
            HistoryTreeModel.Row hoveredRow = historyRowAt(left, top, mouseX, mouseY);
            // Branch rows show their path and entry count; other rows show their entry's primary
            // frequency.
            if (hoveredRow != null && hoveredRow.kind() == HistoryTreeModel.RowKind.BRANCH) {
                graphics.renderTooltip(font, Component.translatable("gui.create_afn.history.enter_branch",
                        hoveredRow.path(), hoveredRow.entryCount()), mouseX, mouseY);
            } else if (hoveredRow != null) {
                HistoryEntry hovered = hoveredRow.entry();
                List<Component> details = new ArrayList<>();
                details.add(Component.translatable("gui.create_afn.history.detail.frequency",
                        hovered.primaryFrequency()));
                graphics.renderComponentTooltip(font, details, mouseX, mouseY);
            }
        }
        Component warning = page == Page.FREQUENCY ? editorWarning() : null;
        if (warning != null && inside(mouseX, mouseY, left + CONTENT_LEFT + 1, top
                + STATUS_Y, 178, 10)) {
            graphics.renderTooltip(font, warning, mouseX, mouseY);
        }
    }

    /**
     * An empty component means no tooltip, and renderPageTooltip then falls through to the next
     * case.
     */
    private Component controlTooltip(PressTarget target) {
        return switch (target.type()) {
            case CROSS_LAYER -> crossLayerTooltip();
            case MATCH_MODE -> matchModeTooltip();
            case ADD_ALIAS -> aliasAddTooltip();
            case CANCEL -> Component.translatable("gui.create_afn.close");
            case SAVE -> page == Page.FREQUENCY && canSave()
                    ? Component.translatable("gui.create_afn.save") : Component.empty();
            case BACK -> Component.translatable(page == Page.HISTORY
                    ? "gui.create_afn.history.back" : "gui.create_afn.back");
            case BIND -> Component.translatable("gui.create_afn.bind");
            case INSTALLATION_LOCK -> installationLockTooltip();
            case ALIAS_TOGGLE -> target.row() < draftAliases.size()
                    ? aliasTooltip(target.row()) : Component.empty();
            case ALIAS_DELETE -> Component.translatable(
                    "gui.create_afn.alias.remove", target.row() + 1);
            case HISTORY_DELETE -> Component.translatable("gui.create_afn.history.delete");
            case HISTORY_ENTER -> {
                HistoryTreeModel.Row row = historyRowAtDisplay(target.row());
                yield row != null && row.hasChildren()
                        ? Component.translatable("gui.create_afn.history.enter") : Component.empty();
            }
            case HISTORY_USE -> Component.translatable("gui.create_afn.history.copy");
            case ACL_PERMISSION -> aclCycleTooltip(target.row());
            case HELP_LINK -> Component.empty();
        };
    }

    private Component aclCycleTooltip(int rowIndex) {
        AclDirectorySnapshotPayload.Row row = aclRowAt(rowIndex);
        if (row == null) return Component.empty();
        return Component.translatable("gui.create_afn.acl.current_permission",
                aclPermissionText(row.permission()));
    }

    /**
     * Maps the mouse to one of the eight visible rows, stopping at the end of the list.
     */
    private HistoryTreeModel.Row historyRowAt(int left, int top, int mouseX, int mouseY) {
        List<HistoryTreeModel.Row> rows = currentHistoryRows();
        for (int row = 0; row < HISTORY_ROWS_PER_PAGE; row++) {
            int index = historyOffset + row;
            if (index >= rows.size()) break;
            if (inside(mouseX, mouseY, left + CONTENT_LEFT, top + HISTORY_FIRST_Y + row * HISTORY_ROW_STRIDE, 180, 18)) {
                return rows.get(index);
            }
        }
        return null;
    }

    /**
     * Right and bottom edges are exclusive, so rows at a stride never share a pixel.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && page == Page.HISTORY && !"".equals(historyPath)) {
            leaveHistoryNode();
            return true;
        }
        if (titleBox != null && titleBox.isFocused()
                && (keyCode == GLFW.GLFW_KEY_ENTER
                || keyCode == GLFW.GLFW_KEY_KP_ENTER
                || keyCode == GLFW.GLFW_KEY_TAB)) {
            finishTitleEditing();
            if (keyCode == GLFW.GLFW_KEY_TAB && page == Page.FREQUENCY && frequencyBox != null
                    && frequencyBox.visible) {
                setFocused(frequencyBox);
                frequencyBox.setFocused(true);
            }
            return true;
        }
        if (page == Page.FREQUENCY && frequencyBox != null && frequencyBox.visible
                && frequencyBox.isFocused()
                && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            if (canSave()) saveFrequency();
            return true;
        }
        if (frequencyCompletion != null && frequencyCompletion.keyPressed(keyCode)) {
            return true;
        }
        for (FrequencyAutoComplete completion : aliasCompletions) {
            if (completion.keyPressed(keyCode)) {
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        float scale = uiScale();
        mouseX = toLogicalMouse(mouseX);
        mouseY = toLogicalMouse(mouseY);
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            int logicalWidth = Math.round(width / scale);
            int logicalHeight = Math.round(height / scale);
            if (frequencyCompletion != null
                    && frequencyCompletion.mouseClicked(mouseX, mouseY, font, logicalWidth, logicalHeight)) {
                return true;
            }
            for (FrequencyAutoComplete completion : aliasCompletions) {
                if (completion.mouseClicked(mouseX, mouseY, font, logicalWidth, logicalHeight)) {
                    return true;
                }
            }
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && titleEditAffordanceVisible()
                && inside(mouseX, mouseY, titleEditIconX(left()) - 2,
                top() + TITLE_EDIT_ICON_Y - 2, 14, 12)) {
            // Begin editing the title in place.
            setFocused(titleBox);
            titleBox.setFocused(true);
            titleBox.setCursorPosition(titleBox.getValue().length());
            titleBox.setHighlightPos(titleBox.getValue().length());
            return true;
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            if (titleBox != null && titleBox.isFocused() && !titleBox.isMouseOver(mouseX, mouseY)) {
                finishTitleEditing();
            }
            Page tab = tabAt(mouseX, mouseY);
            if (tab != null) {
                showPage(tab);
                return true;
            }
            if (beginScrollDrag(mouseX, mouseY)) {
                return true;
            }
            PressTarget target = pressTargetAt(mouseX, mouseY);
            // The action itself waits for mouseReleased; only the held target is recorded here.
            if (target != null && isPressEnabled(target)) {
                pressedTarget = target;
                return true;
            }
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && page == Page.HISTORY) {
            HistoryTreeModel.Row row = historyRowAt(left(), top(), (int) mouseX, (int) mouseY);
            if (row != null) {
                long now = Util.getMillis();
                long entryId = row.entry() == null ? -1L : row.entry().id();
                // The key joins path and entry id with a NUL character, so a branch row and an
                // entry row on the same path count as different rows.
                String clickKey = row.path() + "\0" + entryId;
                // A second click within 250 ms on the same row counts as a double click; the time
                // order check rejects a clock that went backwards.
                boolean doubleClick = clickKey.equals(lastHistoryClickKey)
                        && now >= lastHistoryClickTime && now - lastHistoryClickTime <= 250L;
                selectedHistoryPath = row.path();
                selectedHistoryId = entryId;
                historyStatus = Component.empty();
                // A double click on a branch opens it; any other click stores the click for the
                // next double-click check.
                if (doubleClick && row.hasChildren()) {
                    enterHistoryNode(row);
                } else {
                    lastHistoryClickKey = clickKey;
                    lastHistoryClickTime = now;
                }
                updateHistoryControls();
                return true;
            }
        }
        // Rows can be selected only while the window is ready, so a selection never refers to a
        // row about to be replaced.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && page == Page.ACL && aclWindowReady()) {
            int left = left();
            int top = top();
            List<AclDirectorySnapshotPayload.Row> rows = aclSnapshot == null
                    ? List.of() : aclSnapshot.rows();
            for (int row = 0; row < rows.size() && row < ACL_VISIBLE_ROWS; row++) {
                if (inside(mouseX, mouseY, left + CONTENT_LEFT,
                        top + ACL_FIRST_Y + row * ACL_ROW_STRIDE, 180, 18)) {
                    selectedAclHandle = rows.get(row).handle();
                    updateAclControls();
                    return true;
                }
            }
        }
        // On the frequency page a click on empty space drops focus. Blank alias rows are then
        // pruned, so an empty row disappears once focus leaves it.
        boolean handled = super.mouseClicked(mouseX, mouseY, button);
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && page == Page.FREQUENCY && !handled) {
            setFocused(null);
        }
        pruneUnfocusedBlankAliases();
        return handled;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        mouseX = toLogicalMouse(mouseX);
        mouseY = toLogicalMouse(mouseY);
        // Ending an ACL drag sends the last offset at once instead of waiting for the next tick.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && draggedScroll != ScrollKind.NONE) {
            ScrollKind released = draggedScroll;
            draggedScroll = ScrollKind.NONE;
            if (released == ScrollKind.ACL) {
                sendQueuedAclScroll();
            }
            return true;
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && pressedTarget != null) {
            PressTarget released = pressedTarget;
            pressedTarget = null;
            // The press runs only when released over the same target and that target is still
            // enabled, so dragging off a button cancels it.
            if (released.equals(pressTargetAt(mouseX, mouseY)) && isPressEnabled(released)) {
                executePress(released);
            }
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        float scale = uiScale();
        mouseX = toLogicalMouse(mouseX);
        mouseY = toLogicalMouse(mouseY);
        dragX /= scale;
        dragY /= scale;
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && draggedScroll != ScrollKind.NONE) {
            updateScrollDrag(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        mouseX = toLogicalMouse(mouseX);
        mouseY = toLogicalMouse(mouseY);
        // Horizontal-only wheel motion goes straight to the base screen.
        if (scrollY == 0.0) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        // Only intercept wheel motion over the board's own content area;
        // leave everything else to the base GUI.
        if (!inside(mouseX, mouseY, left() + TAB_LEFT, top() + HISTORY_FIRST_Y - 11, 191, 224)) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        // Each wheel step moves one row: up scrolls back and down scrolls forward.
        if (page == Page.HISTORY && currentHistoryRows().size() > HISTORY_ROWS_PER_PAGE) {
            historyOffset += scrollY > 0.0 ? -1 : 1;
            clampHistoryOffset();
            clearHistoryDoubleClick();
            return true;
        }
        if (page == Page.ACL && aclSnapshot != null
                && AclDirectorySnapshotPayload.maximumOffset(aclSnapshot.totalEntries()) > 0) {
            changeAclOffset(scrollY > 0.0 ? -1 : 1);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Tab hit boxes span 16 pixels down from top + 16. The ACL tab returns null when it cannot be
     * shown, so the click is not used as a tab click.
     */
    private Page tabAt(double mouseX, double mouseY) {
        for (TabPlacement tab : tabs) {
            if (inside(mouseX, mouseY, left() + tab.x(), top() + TAB_LEFT, tab.width(), 16)) {
                return tab.page() == Page.ACL && !canShowAclTab() ? null : tab.page();
            }
        }
        return null;
    }

    /**
     * Cancel and save are tested first, on every page. The other boxes depend on the page and
     * match the coordinates the render methods draw at.
     */
    private PressTarget pressTargetAt(double mouseX, double mouseY) {
        int left = left();
        int top = top();
        if (inside(mouseX, mouseY, left + 169, top + BOTTOM_BUTTON_Y, 14, 13)) {
            return new PressTarget(PressType.CANCEL, -1);
        }
        if (inside(mouseX, mouseY, left + 187, top + BOTTOM_BUTTON_Y, 14, 13)) {
            return new PressTarget(PressType.SAVE, -1);
        }
        if (page == Page.FREQUENCY) {
            if (inside(mouseX, mouseY, left + 163, top + 58, 30, 13)) {
                return new PressTarget(PressType.MATCH_MODE, -1);
            }
            if (inside(mouseX, mouseY, left + CONTENT_LEFT, top + BOTTOM_BUTTON_Y, 18, 13)) {
                return new PressTarget(PressType.CROSS_LAYER, -1);
            }
            if (inside(mouseX, mouseY, left + CONTENT_LEFT + 22, top + BOTTOM_BUTTON_Y - 1, 15, 16)) {
                return new PressTarget(PressType.INSTALLATION_LOCK, -1);
            }
            if (inside(mouseX, mouseY, left + 108, top + BOTTOM_BUTTON_Y, 14, 13)) {
                return new PressTarget(PressType.ADD_ALIAS, -1);
            }
            if (canBind() && inside(mouseX, mouseY, left + 132, top + BOTTOM_BUTTON_Y, 30, 13)) {
                return new PressTarget(PressType.BIND, -1);
            }
            for (int index = 0; index < draftAliases.size(); index++) {
                int y = top + ALIAS_FIRST_Y + index * ALIAS_ROW_STRIDE;
                if (listSideControlBounds(left, y, false).contains(mouseX, mouseY)) {
                    return new PressTarget(PressType.ALIAS_DELETE, index);
                }
                if (listSideControlBounds(left, y, true).contains(mouseX, mouseY)) {
                    return new PressTarget(PressType.ALIAS_TOGGLE, index);
                }
            }
        } else {
            if (inside(mouseX, mouseY, left + CONTENT_LEFT, top + BOTTOM_BUTTON_Y, 14, 13)) {
                return new PressTarget(PressType.BACK, -1);
            }
            if (page == Page.HISTORY) {
                // Only rows that exist are tested, so short lists have no live hit boxes below the
                // last row.
                for (int row = 0; row < HISTORY_ROWS_PER_PAGE && historyRowAtDisplay(row) != null; row++) {
                    int y = top + HISTORY_FIRST_Y + row * HISTORY_ROW_STRIDE;
                    if (inside(mouseX, mouseY, left + FREQUENCY_INPUT_X - 3, y + 2, 13, 13)) {
                        return new PressTarget(PressType.HISTORY_DELETE, row);
                    }
                    if (inside(mouseX, mouseY, left + CONTENT_LEFT + 155, y + 2, 12, 13)) {
                        return new PressTarget(PressType.HISTORY_ENTER, row);
                    }
                    if (inside(mouseX, mouseY, left + CONTENT_LEFT + 167, y + 2, 12, 13)) {
                        return new PressTarget(PressType.HISTORY_USE, row);
                    }
                }
            } else if (page == Page.ACL) {
                for (int row = 0; row < ACL_VISIBLE_ROWS && aclRowAt(row) != null; row++) {
                    int y = top + ACL_FIRST_Y + row * ACL_ROW_STRIDE;
                    if (listSideControlBounds(left, y, true).contains(mouseX, mouseY)) {
                        return new PressTarget(PressType.ACL_PERMISSION, row);
                    }
                }
            }
        }
        if (page == Page.HELP) {
            Component label = Component.translatable(HELP_LINK_KEY);
            int linkWidth = font.width(label);
            int linkLeft = left + PANEL_CENTER_X - linkWidth / 2;
            int linkTop = top + HELP_LINK_Y;
            if (inside(mouseX, mouseY, linkLeft - 2, linkTop - 2,
                    linkWidth + 4, font.lineHeight + 5)) {
                return new PressTarget(PressType.HELP_LINK, -1);
            }
        }
        return null;
    }

    /**
     * Checked both when the button goes down and when it comes up, so a state change in between
     * cancels the action.
     */
    private boolean isPressEnabled(PressTarget target) {
        return switch (target.type()) {
            case CROSS_LAYER, MATCH_MODE -> canEditFrequency;
            case ADD_ALIAS -> canAddAlias();
            case CANCEL -> true;
            case SAVE -> page == Page.FREQUENCY && canSave();
            case BACK -> page == Page.HISTORY
                    ? !historyPending
                    : !aclPending && !aclScrollQueued;
            case BIND -> canBind();
            case INSTALLATION_LOCK -> canToggleInstallationLock();
            case ALIAS_TOGGLE, ALIAS_DELETE -> canEditFrequency
                    && target.row() >= 0 && target.row() < draftAliases.size();
            case HISTORY_DELETE -> historyLoaded && !historyPending && historyRowAtDisplay(target.row()) != null;
            case HISTORY_ENTER -> {
                HistoryTreeModel.Row row = historyRowAtDisplay(target.row());
                yield historyLoaded && !historyPending && row != null && row.hasChildren();
            }
            case HISTORY_USE -> {
                HistoryTreeModel.Row row = historyRowAtDisplay(target.row());
                yield !data.installationLocked() && historyLoaded && !historyPending
                        && row != null && row.entry() != null;
            }
            case ACL_PERMISSION -> canManageAcl && !data.installationLocked() && aclWindowReady()
                    && aclRowAt(target.row()) != null;
            case HELP_LINK -> page == Page.HELP;
        };
    }

    /**
     * Runs on release. Match mode switches between OR and AND only.
     */
    private void executePress(PressTarget target) {
        switch (target.type()) {
            case CROSS_LAYER -> {
                draftCrossLayer = !draftCrossLayer;
                updateEditorControls();
            }
            case MATCH_MODE -> {
                draftMatchMode = draftMatchMode == FrequencyMatchMode.OR
                        ? FrequencyMatchMode.AND : FrequencyMatchMode.OR;
                updateEditorControls();
            }
            case ADD_ALIAS -> addAliasRow();
            case CANCEL -> onClose();
            case SAVE -> saveFrequency();
            case BACK -> {
                if (page == Page.HISTORY) {
                    leaveHistoryNode();
                } else {
                    showPage(Page.FREQUENCY);
                }
            }
            case BIND -> bind();
            case INSTALLATION_LOCK -> toggleInstallationLock();
            case ALIAS_TOGGLE -> {
                if (target.row() >= 0 && target.row() < draftAliases.size()) {
                    AliasDraft alias = draftAliases.get(target.row());
                    alias.enabled = !alias.enabled;
                    updateEditorControls();
                }
            }
            case ALIAS_DELETE -> removeAliasRow(target.row());
            // The row is selected first, so deleteHistoryEntry and copyHistoryEntry act on the row
            // whose glyph was clicked.
            case HISTORY_DELETE, HISTORY_ENTER, HISTORY_USE -> {
                HistoryTreeModel.Row row = historyRowAtDisplay(target.row());
                if (row == null) return;
                selectHistoryRow(row);
                if (target.type() == PressType.HISTORY_DELETE) {
                    deleteHistoryEntry();
                } else if (target.type() == PressType.HISTORY_ENTER) {
                    enterHistoryNode(row);
                } else {
                    copyHistoryEntry();
                }
            }
            // Selects the row and asks for the next permission in the cycle, starting from the
            // row's current value.
            case ACL_PERMISSION -> {
                AclDirectorySnapshotPayload.Row row = aclRowAt(target.row());
                if (row != null) {
                    selectedAclHandle = row.handle();
                    applyAclPermission(nextPermission(row.permission()));
                }
            }
            case HELP_LINK -> openHelpLink();
        }
    }

    private void openHelpLink() {
        AFNHelpScreen.openFrequency(this);
    }

    private void selectHistoryRow(HistoryTreeModel.Row row) {
        selectedHistoryPath = row.path();
        selectedHistoryId = row.entry() == null ? -1L : row.entry().id();
        historyStatus = Component.empty();
        updateHistoryControls();
    }

    /**
     * Maps a visible row 0 to 7 to the current folder's list; out-of-range positions give null.
     */
    private HistoryTreeModel.Row historyRowAtDisplay(int displayRow) {
        List<HistoryTreeModel.Row> rows = currentHistoryRows();
        int index = historyOffset + displayRow;
        return displayRow < 0 || displayRow >= HISTORY_ROWS_PER_PAGE || index < 0 || index >= rows.size()
                ? null : rows.get(index);
    }

    /**
     * Only the first five rows of a window can be addressed, matching what renderAcl draws.
     */
    private AclDirectorySnapshotPayload.Row aclRowAt(int rowIndex) {
        if (aclSnapshot == null || rowIndex < 0 || rowIndex >= ACL_VISIBLE_ROWS
                || rowIndex >= aclSnapshot.rows().size()) {
            return null;
        }
        return aclSnapshot.rows().get(rowIndex);
    }

    private int aclRowIndex(long handle) {
        if (aclSnapshot == null) return -1;
        for (int index = 0; index < aclSnapshot.rows().size(); index++) {
            if (aclSnapshot.rows().get(index).handle() == handle) return index;
        }
        return -1;
    }

    /**
     * Cycles NONE to READ to WRITE and back to NONE.
     */
    private static AclPermission nextPermission(AclPermission permission) {
        return switch (permission) {
            case NONE -> AclPermission.READ;
            case READ -> AclPermission.WRITE;
            case WRITE -> AclPermission.NONE;
        };
    }

    /**
     * The track is 9 px wide starting 2 px left of the thumb. Grabbing the thumb keeps the grab
     * point; clicking the track centres the thumb on the cursor. History scrolling is blocked
     * while a request is pending.
     */
    private boolean beginScrollDrag(double mouseX, double mouseY) {
        int left = left();
        int top = top();
        if (page == Page.HISTORY && !historyPending) {
            ScrollThumb thumb = historyScrollThumb();
            if (thumb != null && inside(mouseX, mouseY, left + SCROLL_X - 2, top + HISTORY_SCROLL_Y,
                    9, HISTORY_SCROLL_HEIGHT)) {
                draggedScroll = ScrollKind.HISTORY;
                scrollDragOffset = inside(mouseX, mouseY, left + SCROLL_X,
                        top + thumb.y(), 5, thumb.height())
                        ? (int) mouseY - (top + thumb.y()) : thumb.height() / 2;
                updateScrollDrag(mouseY);
                return true;
            }
        }
        if (page == Page.ACL && canManageAcl) {
            ScrollThumb thumb = aclScrollThumb();
            if (thumb != null && inside(mouseX, mouseY, left + SCROLL_X - 2, top + ACL_SCROLL_Y,
                    9, ACL_SCROLL_HEIGHT)) {
                draggedScroll = ScrollKind.ACL;
                scrollDragOffset = inside(mouseX, mouseY, left + SCROLL_X,
                        top + thumb.y(), 5, thumb.height())
                        ? (int) mouseY - (top + thumb.y()) : thumb.height() / 2;
                updateScrollDrag(mouseY);
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the thumb position into an offset. Example with 20 history rows: travel 104 and
     * maxOffset 12, so a thumb 52 px down gives offset 6. ACL offsets are requested only when they
     * change.
     */
    private void updateScrollDrag(double mouseY) {
        if (draggedScroll == ScrollKind.HISTORY) {
            ScrollThumb thumb = historyScrollThumb();
            if (thumb == null) { draggedScroll = ScrollKind.NONE; return; }
            int travel = HISTORY_SCROLL_HEIGHT - thumb.height();
            int desired = (int) mouseY - top() - scrollDragOffset - HISTORY_SCROLL_Y;
            desired = Math.max(0, Math.min(desired, travel));
            int maxOffset = currentHistoryRows().size() - HISTORY_ROWS_PER_PAGE;
            historyOffset = travel == 0 ? 0 : (int) Math.round(maxOffset * (desired / (double) travel));
            clearHistoryDoubleClick();
        } else if (draggedScroll == ScrollKind.ACL && aclSnapshot != null) {
            ScrollThumb thumb = aclScrollThumb();
            if (thumb == null) { draggedScroll = ScrollKind.NONE; return; }
            int travel = ACL_SCROLL_HEIGHT - thumb.height();
            int desired = (int) mouseY - top() - scrollDragOffset - ACL_SCROLL_Y;
            desired = Math.max(0, Math.min(desired, travel));
            int offset = travel == 0 ? 0 : (int) Math.round(
                    AclDirectorySnapshotPayload.maximumOffset(aclSnapshot.totalEntries())
                            * (desired / (double) travel));
            if (offset != requestedAclOffset) requestAclOffset(offset);
        }
    }

    /**
     * The edit icon shows only for editors and only while the title is not being edited.
     */
    private boolean titleEditAffordanceVisible() {
        return canEditFrequency && titleBox != null && !titleBox.isFocused();
    }

    /**
     * A saved folder view: its path, scroll offset and selected row.
     */
    private record HistoryFrame(
            String path, int offset, String selectedPath, long selectedEntryId) {}

    private record ScrollThumb(int y, int height) {}

    private record PressTarget(PressType type, int row) {}

    /**
     * Hit box of a list side control; the same bounds are used to centre its glyph.
     */
    private record ControlBounds(int x, int y, int width, int height) {
        private boolean contains(double mouseX, double mouseY) {
            return FrequencyScreen.inside(mouseX, mouseY, x, y, width, height);
        }
        private int centeredX(int contentWidth) { return x + (width - contentWidth) / 2; }
        private int centeredY(int contentHeight) { return y + (height - contentHeight) / 2; }
    }

    private enum PressType {
        CROSS_LAYER, MATCH_MODE, ADD_ALIAS, CANCEL, SAVE, BACK, BIND, INSTALLATION_LOCK, ALIAS_TOGGLE, ALIAS_DELETE,
        HISTORY_DELETE, HISTORY_ENTER, HISTORY_USE, ACL_PERMISSION, HELP_LINK
    }

    private enum ScrollKind {
        NONE, HISTORY, ACL
    }

    private enum ListGlyph {
        DELETE(GuiSprites.GLYPH_DELETE),
        ENTER(GuiSprites.GLYPH_ENTER),
        USE(GuiSprites.GLYPH_USE),
        PERMISSION_NONE(GuiSprites.GLYPH_PERMISSION_NONE),
        PERMISSION_READ(GuiSprites.GLYPH_PERMISSION_READ),
        PERMISSION_WRITE(GuiSprites.GLYPH_PERMISSION_WRITE),
        DISABLED(GuiSprites.GLYPH_DISABLED);

        private final GuiSprite sprite;

        ListGlyph(GuiSprite sprite) { this.sprite = sprite; }
    }

    private enum HistoryOperation {
        NONE, REQUEST, DELETE
    }

    /**
     * Mutable so edit box responders and the toggle can update a row in place; it keeps object
     * identity, which pruneUnfocusedBlankAliases relies on.
     */
    private static final class AliasDraft {
        private String value;
        private boolean enabled;

        private AliasDraft(String value, boolean enabled) {
            this.value = value;
            this.enabled = enabled;
        }
    }

    private enum Page {
        FREQUENCY, HISTORY, ACL, HELP
    }

    @Override
    public boolean isPauseScreen() {
        // Request timers must keep running in singleplayer while this screen is open.
        return false;
    }

    private float uiScale() { return contentScale; }

    /**
     * Shrinks the panel to fit the window, never above 1. Example: 192 available of a 272-px panel
     * gives 0.706; at GUI scale 3 it snaps down to 2 device pixels, so the scale becomes 2/3. The
     * panel is then centred in the scaled space.
     */
    private void updateViewport() {
        float availableWidth = Math.max(1, width - PANEL_MARGIN);
        float availableHeight = Math.max(1, height - PANEL_MARGIN);
        float requested = Math.max(0.01f, Math.min(1.0f,
                Math.min(availableWidth / PANEL_WIDTH, availableHeight / PANEL_HEIGHT)));
        // Snap a reduced scale to whole device pixels so the panel edges stay sharp.
        double observedGuiScale = minecraft == null ? 1.0 : minecraft.getWindow().getGuiScale();
        if (requested < 1f && Double.isFinite(observedGuiScale) && observedGuiScale > 0.0) {
            int devicePixels = (int)Math.floor(requested * observedGuiScale + 1.0e-6);
            if (devicePixels >= 1) {
                requested = (float)(devicePixels / observedGuiScale);
            }
        }
        contentScale = Math.max(0.01f, Math.min(1.0f, requested));
        // Center the panel in the scaled coordinate space.
        panelLeft = Math.round((width / contentScale - PANEL_WIDTH) / 2f);
        panelTop = Math.round((height / contentScale - PANEL_HEIGHT) / 2f);
    }

    /**
     * Turns a screen coordinate into a logical panel coordinate, rounding to the nearest pixel.
     */
    private int toLogicalMouse(double coordinate) {
        return (int)Math.round(coordinate / contentScale);
    }

    private int left() { return panelLeft; }
    private int top() { return panelTop; }
}
