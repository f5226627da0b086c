/*
 * Client screen for editing one logistics mailbox block. It has General, Groups and Help tabs:
 * default address, count, default group and nine default item ghosts, a long-signal switch, and a
 * scrollable list of collapsible groups whose entries pair an item with an optional address. Every
 * edit builds a new LogisticsMailboxData.Draft and goes through markDirty, which bumps a revision
 * and restarts a short tick countdown; containerTick then sends the whole draft as a SAVE payload,
 * and acceptSnapshot reconciles the server's reply against edits made in the meantime. Text in
 * open boxes must be folded into the draft before the draft is replaced or widgets are rebuilt,
 * because rebuildWidgets recreates every box from the draft. The panel is drawn scaled down to fit
 * small windows, so all input is converted to unscaled logical coordinates before hit testing.
 */
package com.daltedex.client.screen;

import com.daltedex.client.ContainerBoardPointerHost;
import com.daltedex.client.gui.GuiControls;
import com.daltedex.client.gui.GuiSprite;
import com.daltedex.client.gui.GuiSprites;
import com.daltedex.client.gui.GuiTexture;
import com.daltedex.logistics.LogisticsMailboxData;
import com.daltedex.menu.LogisticsMailboxMenu;
import com.daltedex.network.logistics.LogisticsMailboxActionPayload;
import com.daltedex.network.logistics.LogisticsMailboxSnapshotPayload;
import com.daltedex.remote.AFNRemoteConfig;
import com.mojang.blaze3d.systems.RenderSystem;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Implements the confirmation overlay host, so LongSignalConfirmationOverlay can read and drive
 * the long-signal prompt state kept here. Also implements the board pointer host, so outside code
 * receives pointer positions mapped into this screen's scaled coordinates.
 */
public final class LogisticsMailboxScreen extends AbstractSimiContainerScreen<LogisticsMailboxMenu>
        implements LongSignalConfirmationOverlay.Host, ContainerBoardPointerHost {

    /**
     * Declaration order matters: tabX places each tab by its ordinal, 63 pixels apart, so
     * reordering the constants moves the tabs. HELP has no editors; init builds widgets only for
     * the other two pages.
     */
    private enum Page { GENERAL, GROUPS, HELP }
    /**
     * Which part of a group card a panel-local point falls on, as returned by groupHitAt. ITEM
     * covers both filled entry ghosts and the trailing add slot; callers tell them apart by
     * comparing the entry index with the group's entry count.
     */
    private enum GroupHitKind { NAME, TOGGLE, DELETE, ADDRESS, ITEM, ITEM_ADDRESS }
    /**
     * Identifies the single inline text editor that can be open on the Groups page: a group index,
     * plus either an entry index of zero or more or one of the negative markers declared below.
     */
    private record GroupEditorTarget(int group, int entry) {}

    private static final GuiTexture BACKGROUND = GuiTexture.LOGISTICS_MAILBOX;
    /**
     * Panel size in logical pixels before uiScale is applied. init centres this rectangle, and
     * every other layout constant is measured from its top-left corner.
     */
    private static final int WIDTH = 327;
    private static final int HEIGHT = 290;
    private static final int LEFT_PANEL_WIDTH = 223;
    /**
     * An 18-pixel header plus a 3-pixel gap, so a collapsed card occupies 21 pixels of the scroll
     * list.
     */
    private static final int COLLAPSED_GROUP_HEIGHT = 18 + 3;
    private static final int CONTENT_LEFT = 20;
    private static final int CONTENT_RIGHT = 201;

    /**
     * Colors are ARGB with full alpha. GREEN and RED are also chosen by renderLabels for the
     * status line, and INPUT_DISABLED greys out hints and locked fields.
     */
    private static final int TITLE_TEXT = 0xFF4A2D31;
    private static final int TEXT = 0xFFF2E5D2;
    private static final int MUTED = 0xFFBCA994;
    private static final int GREEN = 0xFF74C477;
    private static final int RED = 0xFFE57A6F;
    private static final int INPUT_TEXT = 0xFFF2E5D2;
    private static final int INPUT_DISABLED = 0xFF988A7D;

    private static final int TAB_Y = 14;
    private static final int TAB_HEIGHT = 16;
    /**
     * With a left edge of 16 and a 63-pixel pitch, GENERAL starts at x 16, GROUPS at 79 and HELP
     * at 142; HELP is one pixel wider, so it ends at 206.
     */
    private static final int TAB_LEFT = 16;
    private static final int TAB_WIDTH = 63;
    private static final int HELP_LINK_Y = 91;
    private static final String HELP_LINK_KEY = "gui.create_afn.logistics.help.open_manual";

    private static final int GENERAL_LONG_INPUT_WIDTH = 176;
    private static final int INPUT_HEIGHT = 16;
    private static final int ICON_SIZE_X = 14;
    private static final int ICON_SIZE_Y = 13;
    private static final int GHOST_SIZE = 18;
    private static final int DIGIT_WIDTH = 5;
    private static final int GENERAL_LONG_SIGNAL_X = 24;
    private static final int GENERAL_LONG_SIGNAL_Y = 39;
    private static final int GENERAL_ADDRESS_X = 24;
    private static final int GENERAL_ADDRESS_Y = 70;
    private static final int GENERAL_COUNT_X = 24;
    private static final int GENERAL_COUNT_Y = 103;
    private static final int GENERAL_CONFIG_X = 24;
    private static final int GENERAL_CONFIG_Y = 136;
    private static final int DEFAULT_GHOST_X = 24;
    private static final int DEFAULT_GHOST_Y = 178;
    private static final int DEFAULT_GHOST_PITCH = 19;

    private static final int GROUP_VIEW_X = CONTENT_LEFT;
    private static final int GROUP_VIEW_TOP = 32;
    private static final int GROUP_VIEW_BOTTOM = 257;
    private static final int GROUP_VIEW_WIDTH = 181;
    private static final int GROUP_HEADER_X = GROUP_VIEW_X + 2;
    private static final int GROUP_HEADER_WIDTH = 176;
    private static final int GROUP_HEADER_HEIGHT = 18;
    private static final int GROUP_NAME_X = 24;
    private static final int GROUP_NAME_WIDTH = 130;
    private static final int GROUP_TOGGLE_X = 162;
    private static final int GROUP_TOGGLE_WIDTH = ICON_SIZE_X + 1;
    private static final int GROUP_DELETE_X = 184;
    private static final int GROUP_ADDRESS_X = 24;
    private static final int GROUP_ADDRESS_WIDTH = 173;
    private static final int GROUP_ADDRESS_OFFSET_Y = GROUP_HEADER_HEIGHT + 2;
    private static final int ENTRY_GHOST_X = 24;
    private static final int ENTRY_ADDRESS_X = 45;
    private static final int ENTRY_ADDRESS_WIDTH = 151;
    /**
     * Entry rows start 39 pixels below a card top: 20 for the header and its gap, 16 for the
     * total-address input and 3 of spacing. They then repeat every 19 pixels, one 18-pixel ghost
     * plus one pixel.
     */
    private static final int ENTRY_FIRST_OFFSET_Y = GROUP_ADDRESS_OFFSET_Y + INPUT_HEIGHT + 3;
    private static final int ENTRY_PITCH = GHOST_SIZE + 1;
    private static final int GROUP_CARD_GAP = 3;
    private static final int GROUP_ADD_X = 24;
    private static final int GROUP_ACTION_Y = 260;
    /**
     * The visible scrollbar is 5 pixels wide at x 202, but clicks are accepted on a 9-pixel strip
     * starting 2 pixels to its left. The track height, 225, equals the height of the card
     * viewport.
     */
    private static final int GROUP_SCROLL_X = GROUP_VIEW_X + 182;
    private static final int GROUP_SCROLL_WIDTH = 5;
    private static final int GROUP_SCROLL_HIT_X = GROUP_SCROLL_X - 2;
    private static final int GROUP_SCROLL_HIT_WIDTH = 9;
    private static final int GROUP_SCROLL_HEIGHT = GROUP_VIEW_BOTTOM - GROUP_VIEW_TOP;

    // Editor targets below zero address the group's name or total address rather than an item row.
    private static final int GROUP_NAME_EDIT = -2;
    private static final int GROUP_ADDRESS_EDIT = -1;
    /**
     * Two clicks on the same group name within this many milliseconds, measured with
     * Util.getMillis, open the rename editor.
     */
    private static final long GROUP_NAME_DOUBLE_CLICK_MS = 300L;
    /**
     * Ticks an edit waits before containerTick sends the autosave. The countdown restarts on every
     * further edit.
     */
    private static final int AUTO_SAVE_DELAY_TICKS = 10;
    private static final int STATUS_Y = 276;

    /**
     * Last server snapshot accepted for this block position and session. Its canWrite, longSignal,
     * pos and sessionToken gate every edit and every outgoing payload.
     */
    private LogisticsMailboxSnapshotPayload snapshot;
    /**
     * Working copy being edited. Draft and Config values are never changed in place here: each
     * change copies the lists it touches and builds a new Draft.
     */
    private LogisticsMailboxData.Draft draft;
    private Page page = Page.GENERAL;
    private int selectedGroup = 0;
    private int groupScrollPixels = 0;
    private EditBox addressBox;
    private EditBox countBox;
    private EditBox defaultConfigBox;
    private EditBox groupEditorBox;
    private GroupEditorTarget groupEditorTarget;
    /**
     * Live text of the inline group editor. It is kept apart from the widget so it survives
     * rebuildWidgets, and it is the value the commit methods read.
     */
    private String groupEditorValue = "";
    /**
     * Indices of expanded group cards. They are list positions, not names, so removeGroup shifts
     * them and normalizeSelection drops those past the end of the list.
     */
    private final Set<Integer> expandedGroups = new HashSet<>();
    /**
     * Maps item id strings to display stacks, including EMPTY for ids that do not resolve, so each
     * string is looked up in the registry once per screen instance.
     */
    private final Map<String, ItemStack> itemPreviewCache = new HashMap<>();
    /**
     * While set, markDirty ignores calls, so values written into widgets during init or
     * programmatic updates are not counted as user edits.
     */
    private boolean rebuilding;
    /**
     * dirty means the draft holds edits not yet sent; saveInFlight means a SAVE is waiting for its
     * reply. sendSave clears the first and sets the second, and acceptSnapshot settles both.
     */
    private boolean dirty;
    private boolean saveInFlight;
    /**
     * Ticks until the next autosave. The value -1 suspends autosave after an invalid draft or an
     * invalid reply; the next markDirty sets it back to 10.
     */
    private int saveCooldown;
    /**
     * editRevision rises on every edit, and sentRevision records the value that was current when
     * the last SAVE went out. A reply can therefore tell whether newer edits arrived in the
     * meantime.
     */
    private long editRevision;
    private long sentRevision = -1L;
    /**
     * Set when a LONG_SIGNAL request is sent. It is cleared by the next long_signal_ status, or by
     * a denied status, and blocks duplicate requests until then.
     */
    private boolean longSignalPending;
    private Component status = Component.empty();
    private boolean statusError;
    private boolean draggingGroupScrollbar;
    private int groupScrollDragOffset;
    /**
     * Group whose add slot was clicked and now shows an empty ghost waiting for an item, or -1
     * when there is none.
     */
    private int pendingEntryGroup = -1;
    /**
     * Menu slot index the carried stack was picked up from, so returnCarriedToInventory can try
     * that slot first; -1 when unknown.
     */
    private int carriedOriginSlot = -1;
    /**
     * Group and time of the last single click on a group name, used to detect a double click. Most
     * other interactions reset them, so a click elsewhere breaks the pair.
     */
    private int lastClickedGroupName = -1;
    private long lastGroupNameClickTime;
    /**
     * True while the long-signal confirmation overlay is showing. While it is set, the scroll,
     * release, drag, move, key-release and typing handlers swallow their input.
     */
    private boolean longSignalConfirmation;
    private boolean rememberLongSignalConfirmation;
    /**
     * Factor of at most 1 at which the whole panel is drawn so it fits small windows. All hit
     * testing works in the unscaled logical coordinates produced by toLogicalX and toLogicalY.
     */
    private float uiScale = 1.0f;

    /**
     * Starts from the snapshot carried by the menu. If its data tag does not parse, editing begins
     * from an empty draft.
     */
    public LogisticsMailboxScreen(LogisticsMailboxMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        snapshot = menu.snapshot();
        draft = LogisticsMailboxData.fromTag(snapshot.data()).orElseGet(LogisticsMailboxData.Draft::empty);
    }

    public boolean isFor(BlockPos pos) { return snapshot.pos().equals(pos); }

    /**
     * Reconciles a server snapshot with local edits. Updates for another position or another
     * session token are ignored. Text in open editors is first folded into the draft so it is not
     * lost. The server draft then replaces the local one only when nothing unsent would be
     * overwritten: after a save reply with no newer edits, or when no edits or save are
     * outstanding.
     */
    public void acceptSnapshot(LogisticsMailboxSnapshotPayload update) {
        if (!isFor(update.pos()) || update.sessionToken() != snapshot.sessionToken()) return;
        commitVisibleEditors();
        snapshot = update;
        menu.updateSnapshot(update);

        LogisticsMailboxData.Draft serverDraft = LogisticsMailboxData.fromTag(update.data()).orElseGet(LogisticsMailboxData.Draft::empty);
        // Only a 'saved' status that arrives while a save is outstanding counts as the reply to
        // that save.
        boolean saveReply = "saved".equals(update.status()) && saveInFlight;
        if (saveReply) {
            saveInFlight = false;
            // Edits made after the save was sent are still pending, so the server copy is not
            // adopted and the next save is pulled forward to at most 2 ticks. A cooldown of 7
            // becomes 2, one of 0 becomes 2, and one of 1 stays 1.
            if (dirty || editRevision != sentRevision) {
                saveCooldown = Math.min(saveCooldown <= 0 ? AUTO_SAVE_DELAY_TICKS : saveCooldown, 2);
            } else {
                draft = serverDraft;
            }
        } else if (saveInFlight && isSaveError(update.status())) {
            boolean newerLocalEdit = dirty && editRevision != sentRevision;
            saveInFlight = false;
            dirty = true;
            if (newerLocalEdit) saveCooldown = Math.min(saveCooldown <= 0 ? AUTO_SAVE_DELAY_TICKS : saveCooldown, 2);
            else saveCooldown = -1;
        } else if (!dirty && !saveInFlight) {
            // With no local edits and no save outstanding, the server copy is adopted as it is.
            draft = serverDraft;
        }
        // Any long_signal_ status, or a denial while a long-signal request is pending, ends that
        // request so a new one can be sent.
        if (update.status().startsWith("long_signal_") || ("denied".equals(update.status()) && longSignalPending)) {
            longSignalPending = false;
        }
        // A blank status shows nothing. Any other status maps to a translation key under
        // gui.create_afn.logistics.status.
        status = update.status().isBlank() ? Component.empty() : Component.translatable("gui.create_afn.logistics.status." + update.status());
        statusError = isErrorStatus(update.status());
        normalizeSelection();
        // When the reply confirms exactly what is shown, the widgets are left in place, so the
        // focused box keeps its cursor. The same holds while dirty, so typing is never reset by a
        // snapshot. In every other case the widgets are rebuilt from the new draft.
        boolean preserveEditors = saveReply && !dirty && editRevision == sentRevision;
        if (dirty || preserveEditors) updateEditorAccess();
        else rebuildFromDraft();
    }

    /**
     * Runs on first open, on window resize and through rebuildWidgets. Editor text must be
     * committed before the box references are cleared, because the old boxes are discarded.
     */
    @Override
    protected void init() {
        commitVisibleEditors();
        clearEditorReferences();
        setWindowSize(WIDTH, HEIGHT);
        setWindowOffset(0, 0);
        super.init();
        // Leaves a 4-pixel margin on each side and never scales up. In a 300 by 250 window,
        // 292/327 ≈ 0.893 and 242/290 ≈ 0.834, so uiScale is 0.834.
        uiScale = Math.min(1.0f, Math.min((width - 8.0f) / WIDTH, (height - 8.0f) / HEIGHT));
        // Guards against tiny window sizes producing a non-positive scale, and against non-finite
        // values.
        if (!Float.isFinite(uiScale) || uiScale <= 0.0f) uiScale = 1.0f;
        // leftPos and topPos are recomputed after super.init so the scaled panel is centred;
        // render scales about this corner. In the 300 by 250 example, leftPos = round((300 −
        // 272.9) / 2) = 14.
        leftPos = Math.round((width - WIDTH * uiScale) / 2.0f);
        topPos = Math.round((height - HEIGHT * uiScale) / 2.0f);
        normalizeSelection();
        // rebuilding keeps markDirty quiet while the new boxes receive their values.
        rebuilding = true;
        if (page == Page.GENERAL) initGeneralPage();
        else if (page == Page.GROUPS) initGroupsPage();
        rebuilding = false;
    }

    private void clearEditorReferences() {
        addressBox = null;
        countBox = null;
        defaultConfigBox = null;
        groupEditorBox = null;
    }

    private void initGeneralPage() {
        // Positions are panel-relative. Each box sits 7 pixels inside and 4 below its drawn input
        // shell and is 14 pixels narrower than the 176-wide shell. The hint that editBox sets is
        // blanked because renderGeneralLabels draws the field's label above the shell.
        addressBox = editBox(24 + 7, 70 + 4, 176 - 14, "gui.create_afn.logistics.default_address", draft.defaultAddress(), 128);
        addressBox.setHint(Component.empty());
        // A count of 0 is shown as an empty box, and parseCount reads an empty box back as 0.
        countBox = editBox(24 + 7, 103 + 4, 176 - 14, "gui.create_afn.logistics.default_count",
                draft.defaultCount() == 0 ? "" : Integer.toString(draft.defaultCount()), 9);
        countBox.setHint(Component.empty());
        countBox.setFilter(LogisticsMailboxScreen::validCountDraft);
        // Holds the default group name; commitVisibleEditors turns non-blank text in this box into
        // a CONFIG default.
        defaultConfigBox = editBox(24 + 7, 136 + 4, 176 - 14, "gui.create_afn.logistics.default_config",
                configuredDefaultGroup(), 48);
        defaultConfigBox.setHint(Component.empty());
    }

    /**
     * Builds at most one widget: the inline editor named by groupEditorTarget, placed over the
     * card row it edits at the card's current scroll position. When the target no longer fits, the
     * editor state is cleared instead. That covers a group that is gone, a collapsed card for a
     * non-name target, an entry that is gone, or a row scrolled out of view.
     */
    private void initGroupsPage() {
        if (groupEditorTarget == null) return;
        int group = groupEditorTarget.group();
        if (group < 0 || group >= draft.configs().size()) {
            clearGroupEditorState();
            return;
        }
        int cardY = groupCardTop(group);
        int editorX;
        int editorY;
        int editorWidth;
        boolean editable = snapshot.canWrite();
        String narrationKey;
        if (groupEditorTarget.entry() == GROUP_NAME_EDIT) {
            editorX = GROUP_NAME_X;
            editorY = cardY + 3;
            editorWidth = GROUP_NAME_WIDTH;
            narrationKey = "gui.create_afn.logistics.group_name";
        } else if (!expandedGroups.contains(group)) {
            clearGroupEditorState();
            return;
        } else if (groupEditorTarget.entry() == GROUP_ADDRESS_EDIT) {
            editorX = GROUP_ADDRESS_X + 4;
            editorY = cardY + GROUP_ADDRESS_OFFSET_Y + 3;
            editorWidth = GROUP_ADDRESS_WIDTH - 8;
            narrationKey = "gui.create_afn.logistics.total_address";
        } else {
            int entry = groupEditorTarget.entry();
            LogisticsMailboxData.Config config = draft.configs().get(group);
            if (entry < 0 || entry >= config.entries().size()) {
                clearGroupEditorState();
                return;
            }
            editorX = ENTRY_ADDRESS_X + 4;
            editorY = cardY + ENTRY_FIRST_OFFSET_Y + entry * ENTRY_PITCH + 3;
            editorWidth = ENTRY_ADDRESS_WIDTH - 8;
            narrationKey = "gui.create_afn.logistics.address_optional";
            // An entry's own address is read-only while its group has a total address, matching
            // the checks in beginGroupEditor and commitGroupAddressEditor.
            editable = editable && config.address().isBlank();
        }
        // TAB_HEIGHT * 2 equals GROUP_VIEW_TOP (32). This drops an editor whose 12-pixel box would
        // reach above or below the card viewport.
        if (editorY < TAB_HEIGHT * 2 || editorY + 12 > GROUP_VIEW_BOTTOM) {
            clearGroupEditorState();
            return;
        }
        // Names are limited to 48 characters and addresses to 128, the same limits as the General
        // page boxes.
        groupEditorBox = editBox(editorX, editorY, editorWidth, narrationKey, groupEditorValue,
                groupEditorTarget.entry() == GROUP_NAME_EDIT ? 48 : 128);
        setEditorAccess(groupEditorBox, editable);
        // Replaces the responder that editBox installed. Every keystroke updates groupEditorValue,
        // but only address editors mark the draft dirty. A rename is applied by commitGroupName
        // when the editor closes, and that method marks dirty itself.
        groupEditorBox.setResponder(value -> {
            groupEditorValue = value;
            if (groupEditorTarget != null && groupEditorTarget.entry() != GROUP_NAME_EDIT) markDirty();
        });
        // An editable editor takes focus at once. containerTick closes any editor that is not
        // focused, so a read-only one only lasts until the next tick.
        if (editable) {
            setFocused(groupEditorBox);
            groupEditorBox.setFocused(true);
        }
    }

    /**
     * Creates an unbordered, shadowless box at a panel-relative position offset by leftPos and
     * topPos. The box is editable only when the snapshot allows writes, and it is registered as a
     * renderable widget. The value is set before the responder is attached, so the initial text
     * never reaches markDirty; later changes do, unless rebuilding is set.
     */
    private EditBox editBox(int relativeX, int relativeY, int boxWidth, String narrationKey, String value, int maximumLength) {
        EditBox box = new PunctuationEditBox(font, leftPos + relativeX, topPos + relativeY, boxWidth, 12,
                Component.translatable(narrationKey));
        box.setBordered(false);
        box.setTextShadow(false);
        box.setMaxLength(maximumLength);
        box.setTextColor(INPUT_TEXT);
        box.setTextColorUneditable(INPUT_DISABLED);
        box.setValue(value == null ? "" : value);
        // The hint reuses the narration label. Callers on the General page blank it again.
        box.setHint(Component.translatable(narrationKey));
        box.setEditable(snapshot.canWrite());
        box.active = snapshot.canWrite();
        box.setResponder(ignored -> markDirty());
        return addRenderableWidget(box);
    }

    /**
     * Accepts empty text or at most 9 characters that are all digits, so signs, spaces and
     * separators cannot be typed. Nine decimal digits always fit in an int, and parseCount then
     * caps the value at 1,000,000.
     */
    private static boolean validCountDraft(String value) {
        if (value == null || value.length() > 9) return false;
        for (int index = 0; index < value.length(); index++) {
            if (!Character.isDigit(value.charAt(index))) return false;
        }
        return true;
    }

    /**
     * Every user edit comes through here. It bumps the revision, restarts the 10-tick autosave
     * delay, which also lifts a -1 suspension, and clears any previous status message. Read-only
     * sessions and changes made while rebuilding record nothing.
     */
    private void markDirty() {
        if (rebuilding || !snapshot.canWrite()) return;
        editRevision++;
        dirty = true;
        saveCooldown = AUTO_SAVE_DELAY_TICKS;
        status = Component.empty();
        statusError = false;
    }

    /**
     * Re-applies write permission to the existing boxes after a snapshot without rebuilding them.
     * An entry-address editor also stays locked while its group has a total address.
     */
    private void updateEditorAccess() {
        boolean writable = snapshot.canWrite();
        if (addressBox != null) setEditorAccess(addressBox, writable);
        if (countBox != null) setEditorAccess(countBox, writable);
        if (defaultConfigBox != null) setEditorAccess(defaultConfigBox, writable);
        if (groupEditorBox != null && groupEditorTarget != null) {
            boolean groupWritable = writable;
            if (groupEditorTarget.entry() >= 0 && groupEditorTarget.group() < draft.configs().size()) {
                groupWritable = groupWritable && draft.configs().get(groupEditorTarget.group()).address().isBlank();
            }
            setEditorAccess(groupEditorBox, groupWritable);
        }
    }

    private static void setEditorAccess(EditBox box, boolean writable) {
        box.setEditable(writable);
        box.active = writable;
    }

    /**
     * Folds the General page box text into the draft; this runs only when that page's boxes exist.
     * The default kind is derived: non-blank group text wins as CONFIG, otherwise the first
     * default item as ITEM, otherwise NONE with an empty selection. Any open group address editor
     * is then committed as well.
     */
    private void commitVisibleEditors() {
        if (addressBox != null) {
            String group = defaultConfigBox == null ? "" : defaultConfigBox.getValue();
            LogisticsMailboxData.DefaultKind kind;
            String selection;
            if (!group.isBlank()) {
                kind = LogisticsMailboxData.DefaultKind.CONFIG;
                selection = group;
            } else if (!draft.defaultItems().isEmpty()) {
                kind = LogisticsMailboxData.DefaultKind.ITEM;
                selection = draft.defaultItems().getFirst();
            } else {
                kind = LogisticsMailboxData.DefaultKind.NONE;
                selection = "";
            }
            // Only the address, count, kind and selection change; the groups, default items and
            // item counts are carried over from the current draft.
            draft = new LogisticsMailboxData.Draft(draft.configs(), addressBox.getValue(), parseCount(countBox), kind, selection,
                    draft.defaultItems(), draft.defaultItemCounts());
        }
        commitGroupAddressEditor();
    }

    /**
     * Writes groupEditorValue into either the group's total address or one entry's address. Name
     * editors are skipped, because renaming needs the checks in commitGroupName. An entry address
     * is not written while the group has a total address.
     */
    private void commitGroupAddressEditor() {
        if (groupEditorTarget == null || groupEditorTarget.entry() == GROUP_NAME_EDIT) return;
        int group = groupEditorTarget.group();
        if (group < 0 || group >= draft.configs().size()) return;
        LogisticsMailboxData.Config old = draft.configs().get(group);
        LogisticsMailboxData.Config replacement;
        if (groupEditorTarget.entry() == GROUP_ADDRESS_EDIT) {
            replacement = new LogisticsMailboxData.Config(old.name(), groupEditorValue, old.entries());
        } else {
            int entryIndex = groupEditorTarget.entry();
            if (entryIndex < 0 || entryIndex >= old.entries().size() || !old.address().isBlank()) return;
            List<LogisticsMailboxData.Entry> entries = new ArrayList<>(old.entries());
            LogisticsMailboxData.Entry entry = entries.get(entryIndex);
            entries.set(entryIndex, new LogisticsMailboxData.Entry(entry.item(), entry.count(), groupEditorValue));
            replacement = new LogisticsMailboxData.Config(old.name(), old.address(), entries);
        }
        List<LogisticsMailboxData.Config> configs = new ArrayList<>(draft.configs());
        configs.set(group, replacement);
        draft = withConfigs(configs);
    }

    /**
     * Opens an inline editor for a group name, a total address, or an entry address when entry is
     * zero or more. The previous editor is committed first, the starting text is copied from the
     * draft, and rebuildFromDraft lets initGroupsPage create the box. If no box was created, for
     * example because the row is scrolled out of view, nothing more happens. With selectAll the
     * whole text is highlighted; otherwise the cursor goes to the end with no selection.
     */
    private void beginGroupEditor(int group, int entry, boolean selectAll) {
        if (!snapshot.canWrite() || group < 0 || group >= draft.configs().size()) return;
        LogisticsMailboxData.Config config = draft.configs().get(group);
        if (entry >= 0 && (entry >= config.entries().size() || !config.address().isBlank())) return;
        finishGroupEditor(true);
        selectedGroup = group;
        groupEditorTarget = new GroupEditorTarget(group, entry);
        groupEditorValue = entry == GROUP_NAME_EDIT ? config.name()
                : entry == GROUP_ADDRESS_EDIT ? config.address() : config.entries().get(entry).address();
        rebuildFromDraft();
        if (groupEditorBox == null) return;
        groupEditorBox.setCursorPosition(groupEditorBox.getValue().length());
        groupEditorBox.setHighlightPos(selectAll ? 0 : groupEditorBox.getValue().length());
    }

    /**
     * Closes the inline editor, committing it first when asked. The box is removed directly rather
     * than by rebuilding the whole screen.
     */
    private void finishGroupEditor(boolean commit) {
        GroupEditorTarget target = groupEditorTarget;
        if (target == null) return;
        if (commit) {
            if (target.entry() == GROUP_NAME_EDIT) commitGroupName(target.group(), groupEditorValue);
            else commitGroupAddressEditor();
        }
        clearGroupEditorState();
    }

    /**
     * A throwaway Config is built so the stored name is whatever Config.name() yields for the
     * requested text; that value is both compared and stored. A blank name or one already used by
     * another group sets the invalid status and leaves the draft unchanged, and an unchanged name
     * does nothing. If the renamed group is the CONFIG default, the default selection follows it
     * to the new name.
     */
    private void commitGroupName(int group, String requested) {
        if (group < 0 || group >= draft.configs().size()) return;
        LogisticsMailboxData.Config old = draft.configs().get(group);
        String cleaned = new LogisticsMailboxData.Config(requested, old.address(), old.entries()).name();
        boolean duplicate = false;
        for (int index = 0; index < draft.configs().size(); index++) {
            if (index != group && draft.configs().get(index).name().equals(cleaned)) {
                duplicate = true;
                break;
            }
        }
        if (cleaned.isBlank() || duplicate) {
            status = Component.translatable("gui.create_afn.logistics.status.invalid");
            statusError = true;
            return;
        }
        if (cleaned.equals(old.name())) return;
        List<LogisticsMailboxData.Config> configs = new ArrayList<>(draft.configs());
        configs.set(group, new LogisticsMailboxData.Config(cleaned, old.address(), old.entries()));
        String selection = draft.defaultSelection();
        if (draft.defaultKind() == LogisticsMailboxData.DefaultKind.CONFIG && selection.equals(old.name())) {
            selection = cleaned;
        }
        draft = new LogisticsMailboxData.Draft(configs, draft.defaultAddress(), draft.defaultCount(), draft.defaultKind(),
                selection, draft.defaultItems(), draft.defaultItemCounts());
        markDirty();
    }

    /**
     * Focus is dropped first if the box holds it, so no removed widget keeps keyboard input.
     */
    private void clearGroupEditorState() {
        if (groupEditorBox != null) {
            if (getFocused() == groupEditorBox) setFocused(null);
            removeWidget(groupEditorBox);
        }
        groupEditorBox = null;
        groupEditorTarget = null;
        groupEditorValue = "";
    }

    /**
     * Clamps the box value to 0–1,000,000. For example, '2500000' becomes 1,000,000, and blank or
     * unparsable text becomes 0.
     */
    private static int parseCount(EditBox box) {
        if (box == null || box.getValue().isBlank()) return 0;
        try { return Math.max(0, Math.min(1_000_000, Integer.parseInt(box.getValue()))); }
        catch (NumberFormatException ignored) { return 0; }
    }

    /**
     * Sends the whole draft as a SAVE action. Nothing is sent when there are no unsent edits, when
     * autosave is suspended, or when a save is outstanding and the screen is not closing. A draft
     * that fails validateEditableDraft is not sent: the invalid status is shown and autosave is
     * suspended until the next edit.
     */
    private void sendSave(boolean closing) {
        commitVisibleEditors();
        if (!dirty || (saveInFlight && !closing) || saveCooldown < 0) return;
        if (!LogisticsMailboxData.validateEditableDraft(draft)) {
            status = Component.translatable("gui.create_afn.logistics.status.invalid");
            statusError = true;
            saveCooldown = -1;
            return;
        }
        PacketDistributor.sendToServer(new LogisticsMailboxActionPayload(
                snapshot.pos(), snapshot.sessionToken(), LogisticsMailboxActionPayload.Action.SAVE,
                LogisticsMailboxData.toTag(draft), "", null));
        // Recording the sent revision lets acceptSnapshot tell whether later edits arrived before
        // the reply.
        sentRevision = editRevision;
        dirty = false;
        saveInFlight = true;
        status = Component.translatable("gui.create_afn.logistics.status.saving");
        statusError = false;
    }

    /**
     * A group editor that has lost focus, for example to a click on another widget, is committed
     * and closed here. The countdown only runs while dirty with no save in flight, so edits made
     * during a save wait for the reply, which then shortens the delay.
     */
    @Override
    protected void containerTick() {
        super.containerTick();
        if (groupEditorBox != null && !groupEditorBox.isFocused()) finishGroupEditor(true);
        if (!dirty || saveInFlight || saveCooldown < 0) return;
        if (saveCooldown > 0) saveCooldown--;
        if (saveCooldown == 0) sendSave(false);
    }

    /**
     * Commits any open editor and flushes unsent edits even while a save is still outstanding,
     * because the screen will get no further ticks. A -1 cooldown still blocks the send.
     */
    @Override
    public void onClose() {
        finishGroupEditor(true);
        if (dirty && saveCooldown >= 0) sendSave(true);
        super.onClose();
    }

    /**
     * Same flush as onClose, for when the screen is removed without going through onClose.
     */
    @Override
    public void removed() {
        finishGroupEditor(true);
        if (dirty && saveCooldown >= 0) sendSave(true);
        super.removed();
    }

    /**
     * Clicking the current tab only resets double-click tracking. Leaving a page commits its
     * editors before the rebuild and drops any pending add slot.
     */
    private void selectPage(Page requested) {
        resetGroupNameDoubleClick();
        if (requested == page) return;
        finishGroupEditor(true);
        commitVisibleEditors();
        pendingEntryGroup = -1;
        page = requested;
        rebuildFromDraft();
    }

    /**
     * The box references are cleared before rebuildWidgets so the commitVisibleEditors call in
     * init skips the General page boxes. acceptSnapshot relies on this: otherwise init would write
     * the old box text over the server draft it has just adopted.
     */
    private void rebuildFromDraft() {
        clearEditorReferences();
        rebuildWidgets();
    }

    private LogisticsMailboxData.Config selectedConfig() {
        return selectedGroup >= 0 && selectedGroup < draft.configs().size() ? draft.configs().get(selectedGroup) : null;
    }

    /**
     * Text for the default group box. It is the selection when the default is a group, or when the
     * kind is NONE but the selection still names an existing group; otherwise it is empty.
     */
    private String configuredDefaultGroup() {
        if (draft.defaultKind() == LogisticsMailboxData.DefaultKind.CONFIG) return draft.defaultSelection();
        if (draft.defaultKind() == LogisticsMailboxData.DefaultKind.NONE && configNamed(draft.defaultSelection())) {
            return draft.defaultSelection();
        }
        return "";
    }

    private boolean configNamed(String name) {
        return name != null && !name.isBlank() && draft.configs().stream().anyMatch(config -> config.name().equals(name));
    }

    private LogisticsMailboxData.Draft withConfigs(List<LogisticsMailboxData.Config> configs) {
        return new LogisticsMailboxData.Draft(configs, draft.defaultAddress(), draft.defaultCount(), draft.defaultKind(),
                draft.defaultSelection(), draft.defaultItems(), draft.defaultItemCounts());
    }

    /**
     * Brings index-based state back within the current group list after the draft changes. With no
     * groups, everything resets. Otherwise the selection is clamped, out-of-range expanded cards
     * and editor targets are dropped, a pending add slot is cancelled for a group that already has
     * 9 entries, and the scroll offset is clamped to the new content height.
     */
    private void normalizeSelection() {
        if (draft.configs().isEmpty()) {
            selectedGroup = -1;
            groupScrollPixels = 0;
            pendingEntryGroup = -1;
            expandedGroups.clear();
            clearGroupEditorState();
            return;
        }
        selectedGroup = Math.max(0, Math.min(selectedGroup, draft.configs().size() - 1));
        expandedGroups.removeIf(index -> index < 0 || index >= draft.configs().size());
        if (pendingEntryGroup < 0 || pendingEntryGroup >= draft.configs().size()) {
            pendingEntryGroup = -1;
        }
        if (pendingEntryGroup >= 0 && draft.configs().get(pendingEntryGroup).entries().size() >= 9) {
            pendingEntryGroup = -1;
        }
        if (groupEditorTarget != null
                && (groupEditorTarget.group() < 0 || groupEditorTarget.group() >= draft.configs().size())) {
            clearGroupEditorState();
        }
        groupScrollPixels = Math.max(0, Math.min(groupScrollPixels, maximumGroupScroll()));
    }

    /**
     * Example: an expanded card with 3 entries in a writable session has 4 rows, the 3 entries
     * plus the add slot, so 39 + 4 × 19 + 3 = 118 pixels. The add row is left out at 9 entries or
     * when read-only, so 9 entries give 39 + 171 + 3 = 213.
     */
    private int groupCardHeight(int group) {
        if (!expandedGroups.contains(group)) return COLLAPSED_GROUP_HEIGHT;
        LogisticsMailboxData.Config config = draft.configs().get(group);
        int rows = config.entries().size();
        if (snapshot.canWrite() && rows < 9) rows++;
        return ENTRY_FIRST_OFFSET_Y + rows * ENTRY_PITCH + GROUP_CARD_GAP;
    }

    /**
     * Panel-relative y of a card's top after scrolling, found by summing the heights of every card
     * above it. Values outside the 32–257 viewport mean the card is scrolled at least partly out
     * of view.
     */
    private int groupCardTop(int group) {
        int y = GROUP_VIEW_TOP - groupScrollPixels;
        for (int index = 0; index < group && index < draft.configs().size(); index++) y += groupCardHeight(index);
        return y;
    }

    private int totalGroupContentHeight() {
        int height = 0;
        for (int index = 0; index < draft.configs().size(); index++) height += groupCardHeight(index);
        return height;
    }

    /**
     * For example, 450 pixels of cards in the 225-pixel viewport can scroll 225 pixels; content
     * that fits gives 0.
     */
    private int maximumGroupScroll() {
        return Math.max(0, totalGroupContentHeight() - GROUP_SCROLL_HEIGHT);
    }

    /**
     * Inline editors are positioned when init runs, so any real scroll change commits and closes
     * the open editor rather than leaving it over the wrong row.
     */
    private void setGroupScroll(int pixels) {
        int bounded = Math.max(0, Math.min(pixels, maximumGroupScroll()));
        if (bounded == groupScrollPixels) return;
        finishGroupEditor(true);
        resetGroupNameDoubleClick();
        groupScrollPixels = bounded;
    }

    /**
     * Scrolls just far enough that the card's 18-pixel header lies inside the viewport. Example: a
     * header at y 250 ends at 268, 11 pixels past the bottom, so the scroll grows by 11, capped at
     * the maximum. The field is written directly, without setGroupScroll's editor close.
     */
    private void ensureGroupHeaderVisible(int group) {
        int top = groupCardTop(group);
        int bottom = top + GROUP_HEADER_HEIGHT;
        if (top < GROUP_VIEW_TOP) {
            groupScrollPixels = Math.max(0, groupScrollPixels - (GROUP_VIEW_TOP - top));
        } else if (bottom > GROUP_VIEW_BOTTOM) {
            groupScrollPixels = Math.min(maximumGroupScroll(), groupScrollPixels + bottom - GROUP_VIEW_BOTTOM);
        }
    }

    /**
     * Appends an empty group, up to 64 in total. It is named from the translated base text with '
     * 2', ' 3' and so on appended until no group has that name, and 'Group' is used when the
     * translation is blank. The new group is selected and the list scrolled to its end so its card
     * is visible.
     */
    private void addGroup() {
        if (!snapshot.canWrite() || draft.configs().size() >= 64) return;
        finishGroupEditor(true);
        resetGroupNameDoubleClick();
        commitVisibleEditors();
        List<LogisticsMailboxData.Config> configs = new ArrayList<>(draft.configs());
        String base = Component.translatable("gui.create_afn.logistics.new_group_name").getString();
        if (base.isBlank()) base = "Group";
        String name = base;
        int suffix = 2;
        while (configNamed(name)) {
            name = base + " " + suffix;
            suffix++;
        }
        configs.add(new LogisticsMailboxData.Config(name, "", List.of()));
        draft = withConfigs(configs);
        selectedGroup = configs.size() - 1;
        pendingEntryGroup = -1;
        normalizeSelection();
        markDirty();
        groupScrollPixels = maximumGroupScroll();
        rebuildFromDraft();
    }

    /**
     * If the removed group was the default, the default falls back to the first default item, or
     * to NONE when there are none. Expanded indices above the removed one shift down: {0, 2, 3}
     * with group 2 removed becomes {0, 2}. A pending add slot is moved the same way.
     */
    private void removeGroup(int group) {
        if (!snapshot.canWrite() || group < 0 || group >= draft.configs().size()) return;
        finishGroupEditor(true);
        resetGroupNameDoubleClick();
        commitVisibleEditors();
        LogisticsMailboxData.Config removed = draft.configs().get(group);
        List<LogisticsMailboxData.Config> configs = new ArrayList<>(draft.configs());
        configs.remove(group);
        LogisticsMailboxData.DefaultKind kind = draft.defaultKind();
        String selection = draft.defaultSelection();
        if (kind == LogisticsMailboxData.DefaultKind.CONFIG && selection.equals(removed.name())) {
            selection = draft.defaultItems().isEmpty() ? "" : draft.defaultItems().getFirst();
            kind = draft.defaultItems().isEmpty() ? LogisticsMailboxData.DefaultKind.NONE : LogisticsMailboxData.DefaultKind.ITEM;
        }
        draft = new LogisticsMailboxData.Draft(configs, draft.defaultAddress(), draft.defaultCount(), kind, selection,
                draft.defaultItems(), draft.defaultItemCounts());
        Set<Integer> shifted = new HashSet<>();
        for (int expanded : expandedGroups) {
            if (expanded < group) shifted.add(expanded);
            else if (expanded > group) shifted.add(expanded - 1);
        }
        expandedGroups.clear();
        expandedGroups.addAll(shifted);
        // Keeps the selection at the same position, or on the new last group when the last one was
        // removed; normalizeSelection turns an empty list into -1.
        selectedGroup = Math.min(group, configs.size() - 1);
        if (pendingEntryGroup == group) pendingEntryGroup = -1;
        else if (pendingEntryGroup > group) pendingEntryGroup--;
        normalizeSelection();
        markDirty();
        rebuildFromDraft();
    }

    /**
     * Targets the selected group; the shift-click quick-add path uses this.
     */
    private void addEntry(ItemStack source) {
        addEntry(selectedGroup, source);
    }

    /**
     * Appends the item with count 1 and no address. Full groups with 9 entries and read-only
     * sessions are ignored, as are empty stacks once open editors have been committed.
     */
    private void addEntry(int group, ItemStack source) {
        if (!snapshot.canWrite() || group < 0 || group >= draft.configs().size()
                || draft.configs().get(group).entries().size() >= 9) return;
        commitVisibleEditors();
        if (source == null || source.isEmpty()) return;
        LogisticsMailboxData.Config selected = draft.configs().get(group);
        List<LogisticsMailboxData.Entry> entries = new ArrayList<>(selected.entries());
        entries.add(new LogisticsMailboxData.Entry(itemId(source), 1, ""));
        replaceGroupEntries(group, selected, entries);
        markDirty();
        rebuildFromDraft();
    }

    /**
     * An index equal to the entry count means the add slot, where a non-empty stack appends a
     * count-1 entry. For an existing entry, an empty stack removes it, while an item replaces the
     * id and keeps the entry's address and count, with a minimum of 1. Either way, a pending add
     * slot on that group is cancelled.
     */
    private void setGroupItem(int group, int index, ItemStack source) {
        if (!snapshot.canWrite() || group < 0 || group >= draft.configs().size()) return;
        commitVisibleEditors();
        LogisticsMailboxData.Config selected = draft.configs().get(group);
        if (index < 0 || index > selected.entries().size()) return;
        List<LogisticsMailboxData.Entry> entries = new ArrayList<>(selected.entries());
        if (index == entries.size()) {
            if (source == null || source.isEmpty() || entries.size() >= 9) return;
            entries.add(new LogisticsMailboxData.Entry(itemId(source), 1, ""));
            replaceGroupEntries(group, selected, entries);
            if (pendingEntryGroup == group) pendingEntryGroup = -1;
            markDirty();
            rebuildFromDraft();
            return;
        }
        if (source == null || source.isEmpty()) {
            entries.remove(index);
        } else {
            LogisticsMailboxData.Entry old = entries.get(index);
            entries.set(index, new LogisticsMailboxData.Entry(itemId(source), Math.max(1, old.count()), old.address()));
        }
        replaceGroupEntries(group, selected, entries);
        if (pendingEntryGroup == group) pendingEntryGroup = -1;
        markDirty();
        normalizeSelection();
        rebuildFromDraft();
    }

    /**
     * Keeps the name and address of the Config passed in, which callers read from the draft just
     * before, and swaps in the new entry list.
     */
    private void replaceGroupEntries(int group, LogisticsMailboxData.Config selected, List<LogisticsMailboxData.Entry> entries) {
        if (group < 0 || group >= draft.configs().size()) return;
        List<LogisticsMailboxData.Config> configs = new ArrayList<>(draft.configs());
        configs.set(group, new LogisticsMailboxData.Config(selected.name(), selected.address(), entries));
        draft = withConfigs(configs);
    }

    /**
     * Puts an item in one of the nine default ghosts while keeping ids unique and the list packed.
     * With items [a, b, c]: dropping b on slot 0 swaps to [b, a, c]; dropping a on slot 5 moves it
     * to the end, [b, c, a]; a new d on slot 1 replaces b, [a, d, c]; a new d on slot 7 is
     * appended, [a, b, c, d]. An empty stack removes the item at that slot, if there is one.
     */
    private void setDefaultItem(int index, ItemStack source) {
        if (!snapshot.canWrite() || index < 0 || index >= 9) return;
        commitVisibleEditors();
        List<String> items = new ArrayList<>(draft.defaultItems());
        if (source != null && !source.isEmpty()) {
            String item = itemId(source);
            if (item.isBlank()) return;
            int duplicate = items.indexOf(item);
            if (duplicate == index) return;
            if (duplicate >= 0 && index < items.size()) {
                String displaced = items.get(index);
                items.set(index, item);
                items.set(duplicate, displaced);
            } else if (duplicate >= 0) {
                items.remove(duplicate);
                items.add(item);
            } else if (index < items.size()) {
                items.set(index, item);
            } else if (items.size() < 9) {
                items.add(item);
            }
        } else {
            if (index >= items.size()) return;
            items.remove(index);
        }
        // The default kind is recomputed after the change. A configured group keeps priority;
        // otherwise the first default item becomes the selection; otherwise the kind is NONE.
        String group = configuredDefaultGroup();
        LogisticsMailboxData.DefaultKind kind = !group.isBlank() ? LogisticsMailboxData.DefaultKind.CONFIG
                : items.isEmpty() ? LogisticsMailboxData.DefaultKind.NONE : LogisticsMailboxData.DefaultKind.ITEM;
        String selection = !group.isBlank() ? group : items.isEmpty() ? "" : items.getFirst();
        // The copy from withDefaultItems provides the item list and counts used below; the kind
        // and selection come from the values computed above.
        LogisticsMailboxData.Draft withItems = draft.withDefaultItems(items);
        draft = new LogisticsMailboxData.Draft(withItems.configs(), withItems.defaultAddress(), withItems.defaultCount(), kind,
                selection, withItems.defaultItems(), withItems.defaultItemCounts());
        markDirty();
    }

    /**
     * Returns the registry id string, such as minecraft:stone, or empty for an empty stack or an
     * item with no key.
     */
    private static String itemId(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return "";
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return key == null ? "" : key.toString();
    }

    /**
     * Changes the default count by one wheel step, 1 or 10 with Shift or Ctrl, clamped to
     * 0–1,000,000. The long arithmetic stops the sum overflowing before it is clamped. The box
     * text is rewritten with rebuilding set, so the write is not counted as a second edit.
     */
    private void adjustDefaultCount(int direction) {
        if (!snapshot.canWrite() || direction == 0) return;
        commitVisibleEditors();
        int next = clampCount(draft.defaultCount() + (long) direction * scrollStep());
        draft = new LogisticsMailboxData.Draft(draft.configs(), draft.defaultAddress(), next, draft.defaultKind(),
                draft.defaultSelection(), draft.defaultItems(), draft.defaultItemCounts());
        if (countBox != null) {
            rebuilding = true;
            countBox.setValue(next == 0 ? "" : Integer.toString(next));
            rebuilding = false;
        }
        markDirty();
    }

    private void adjustDefaultItemCount(int index, int direction) {
        if (!snapshot.canWrite() || direction == 0 || index < 0 || index >= draft.defaultItems().size()) return;
        commitVisibleEditors();
        // Item counts never go below 1 by scrolling. Scrolling down from 5 with Shift gives
        // clamp(−5) = 0, which is then raised to 1.
        int next = Math.max(1, clampCount(draft.defaultItemCount(index) + (long) direction * scrollStep()));
        draft = draft.withDefaultItemCount(index, next);
        markDirty();
    }

    private void adjustEntryCount(int group, int index, int direction) {
        if (!snapshot.canWrite() || direction == 0 || group < 0 || group >= draft.configs().size()) return;
        commitVisibleEditors();
        LogisticsMailboxData.Config selected = draft.configs().get(group);
        if (index < 0 || index >= selected.entries().size()) return;
        List<LogisticsMailboxData.Entry> entries = new ArrayList<>(selected.entries());
        LogisticsMailboxData.Entry old = entries.get(index);
        // Same floor of 1 as default item counts; the entry's item and address are kept.
        int next = Math.max(1, clampCount(old.count() + (long) direction * scrollStep()));
        entries.set(index, new LogisticsMailboxData.Entry(old.item(), next, old.address()));
        replaceGroupEntries(group, selected, entries);
        markDirty();
    }

    private int scrollStep() {
        return hasShiftDown() || hasControlDown() ? 10 : 1;
    }

    private static int clampCount(long value) {
        return (int) Math.max(0L, Math.min(1_000_000L, value));
    }

    /**
     * Only the selection changes; the card's expansion and the scroll stay as they are.
     */
    private void selectGroup(int index) {
        if (index < 0 || index >= draft.configs().size()) return;
        finishGroupEditor(true);
        selectedGroup = index;
    }

    /**
     * Expands a collapsed card or collapses an expanded one, because Set.add returns false when
     * the index is already present. It also selects the group, cancels any pending add slot and
     * scrolls so the header stays visible.
     */
    private void toggleGroup(int index) {
        if (index < 0 || index >= draft.configs().size()) return;
        finishGroupEditor(true);
        resetGroupNameDoubleClick();
        selectedGroup = index;
        pendingEntryGroup = -1;
        if (!expandedGroups.add(index)) expandedGroups.remove(index);
        normalizeSelection();
        ensureGroupHeaderVisible(index);
        rebuildFromDraft();
    }

    private void resetGroupNameDoubleClick() {
        lastClickedGroupName = -1;
        lastGroupNameClickTime = 0L;
    }

    /**
     * Thumb height is proportional to how much of the content fits, with a minimum of 20 pixels.
     * For example, 450 pixels of content in the 225-pixel track gives 225 × 225 / 450 = 112;
     * content that fits gives the full 225.
     */
    private int groupScrollThumbHeight() {
        int total = Math.max(GROUP_SCROLL_HEIGHT, totalGroupContentHeight());
        return Math.min(GROUP_SCROLL_HEIGHT, Math.max(20, GROUP_SCROLL_HEIGHT * GROUP_SCROLL_HEIGHT / total));
    }

    /**
     * Maps the scroll offset onto the thumb's free travel. Continuing the example, the travel is
     * 225 − 112 = 113, and a scroll of 100 out of 225 puts the thumb at 32 + 100 × 113 / 225 = 82.
     */
    private int groupScrollThumbY() {
        int maximum = maximumGroupScroll();
        int thumbHeight = groupScrollThumbHeight();
        int travel = GROUP_SCROLL_HEIGHT - thumbHeight;
        return GROUP_VIEW_TOP + (maximum <= 0 || travel <= 0 ? 0 : groupScrollPixels * travel / maximum);
    }

    private void setGroupScrollFromMouse(double logicalY) {
        setGroupScrollFromMouse(logicalY, groupScrollThumbHeight() / 2.0);
    }

    /**
     * Inverse of groupScrollThumbY. grabOffset is the point on the thumb the pointer holds, so
     * dragging keeps that point under the cursor. logicalY is in window-space logical units, so
     * topPos is subtracted here, and the fraction is clamped to 0–1 before being scaled to the
     * maximum scroll.
     */
    private void setGroupScrollFromMouse(double logicalY, double grabOffset) {
        int maximum = maximumGroupScroll();
        if (maximum <= 0) {
            setGroupScroll(0);
            return;
        }
        int thumbHeight = groupScrollThumbHeight();
        double localY = logicalY - topPos;
        double fraction = (localY - GROUP_VIEW_TOP - grabOffset) / (GROUP_SCROLL_HEIGHT - thumbHeight);
        setGroupScroll((int) Math.round(Math.max(0.0, Math.min(1.0, fraction)) * maximum));
    }

    /**
     * The disclosure triangle follows the end of the visible name text instead of sitting in a
     * fixed column, clamped between x 32 and x 162. A name 40 pixels wide puts it at 24 + 40 = 64,
     * and the name's clickable area ends where the triangle begins.
     */
    private int groupToggleX(LogisticsMailboxData.Config config) {
        String name = config == null ? "" : config.name();
        int visibleWidth = font.width(font.plainSubstrByWidth(name, GROUP_NAME_WIDTH));
        int desired = GROUP_NAME_X + visibleWidth;
        int maximum = Math.min(GROUP_TOGGLE_X, GROUP_DELETE_X - GROUP_TOGGLE_WIDTH - 4);
        return Math.max(GROUP_VIEW_X + 12, Math.min(desired, maximum));
    }

    private record GroupHit(int group, GroupHitKind kind, int entry) {}

    /**
     * Hit-tests a panel-local point against the scrolled cards in layout order. In a header,
     * delete is checked before the toggle, and the name area is whatever lies left of the toggle.
     * In an expanded body, the row is (y − first row y) / 19. Only the first 18 pixels of each row
     * count, and only for real entries or the add slot. Returns null outside the viewport and over
     * gaps.
     */
    private GroupHit groupHitAt(int x, int y) {
        if (!inside(x, y, CONTENT_LEFT, GROUP_VIEW_TOP, GROUP_VIEW_WIDTH,
                GROUP_VIEW_BOTTOM - GROUP_VIEW_TOP)) return null;
        int cardY = GROUP_VIEW_TOP - groupScrollPixels;
        for (int group = 0; group < draft.configs().size(); group++) {
            LogisticsMailboxData.Config config = draft.configs().get(group);
            int cardHeight = groupCardHeight(group);
            if (y >= cardY && y < cardY + GROUP_HEADER_HEIGHT) {
                if (inside(x, y, GROUP_DELETE_X, cardY + 2, ICON_SIZE_X, ICON_SIZE_Y)) {
                    return new GroupHit(group, GroupHitKind.DELETE, -1);
                }
                int toggleX = groupToggleX(config);
                if (inside(x, y, toggleX, cardY, GROUP_TOGGLE_WIDTH, GROUP_HEADER_HEIGHT)) {
                    return new GroupHit(group, GroupHitKind.TOGGLE, -1);
                }
                int nameWidth = Math.max(1, toggleX - GROUP_NAME_X);
                if (inside(x, y, GROUP_NAME_X, cardY, nameWidth, GROUP_HEADER_HEIGHT)) {
                    return new GroupHit(group, GroupHitKind.NAME, -1);
                }
            }
            if (expandedGroups.contains(group)) {
                int addressY = cardY + GROUP_ADDRESS_OFFSET_Y;
                if (inside(x, y, GROUP_ADDRESS_X, addressY, GROUP_ADDRESS_WIDTH, 16)) {
                    return new GroupHit(group, GroupHitKind.ADDRESS, -1);
                }
                int firstY = cardY + ENTRY_FIRST_OFFSET_Y;
                int relative = y - firstY;
                if (relative >= 0) {
                    int entry = relative / ENTRY_PITCH;
                    int rowY = firstY + entry * ENTRY_PITCH;
                    boolean realEntry = entry < config.entries().size();
                    boolean addEntry = snapshot.canWrite() && entry == config.entries().size() && entry < 9;
                    if ((realEntry || addEntry) && y < rowY + GHOST_SIZE) {
                        if (inside(x, y, ENTRY_GHOST_X, rowY, GHOST_SIZE, GHOST_SIZE)) {
                            return new GroupHit(group, GroupHitKind.ITEM, entry);
                        }
                        if (realEntry && inside(x, y, ENTRY_ADDRESS_X, rowY + 1, ENTRY_ADDRESS_WIDTH, INPUT_HEIGHT)) {
                            return new GroupHit(group, GroupHitKind.ITEM_ADDRESS, entry);
                        }
                    }
                }
            }
            cardY += cardHeight;
            // Stops once a card reaches past the viewport bottom while the point lies above that
            // card's end, since no later card can contain the point.
            if (cardY > GROUP_VIEW_BOTTOM && y < cardY) break;
        }
        return null;
    }

    /**
     * Turning the long signal off is sent at once. Turning it on first asks for confirmation
     * through the overlay, unless the remote config says to skip it; focus is cleared while the
     * overlay opens.
     */
    private void requestLongSignal() {
        if (!snapshot.canWrite() || longSignalPending) return;
        if (snapshot.longSignal()) {
            sendLongSignal(false);
        } else if (AFNRemoteConfig.skipInfiniteRangeConfirmation()) {
            sendLongSignal(true);
        } else {
            longSignalConfirmation = true;
            rememberLongSignalConfirmation = false;
            setFocused(null);
        }
    }

    /**
     * Sends only the requested state with an empty data tag. The displayed state changes only when
     * a later snapshot reports it, and longSignalPending blocks repeats until then.
     */
    private void sendLongSignal(boolean enabled) {
        if (!snapshot.canWrite() || longSignalPending) return;
        PacketDistributor.sendToServer(new LogisticsMailboxActionPayload(
                snapshot.pos(), snapshot.sessionToken(), LogisticsMailboxActionPayload.Action.LONG_SIGNAL,
                new CompoundTag(), "", null, enabled));
        longSignalPending = true;
        status = Component.translatable("gui.create_afn.logistics.status.saving");
        statusError = false;
    }

    /**
     * Draws only the panel, without the screen dim. render draws the dim itself in unscaled space,
     * so the dim covers the whole window.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBg(graphics, partialTick, mouseX, mouseY);
    }

    /**
     * Draws the panel texture, then the page-specific shells, ghosts and icons. The mouse position
     * is converted to panel-local coordinates for the hover checks.
     */
    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        BACKGROUND.blit(graphics, leftPos, topPos, 0, 0, WIDTH, HEIGHT);
        int localMouseX = mouseX - leftPos;
        int localMouseY = mouseY - topPos;
        if (page == Page.GENERAL) renderGeneralBackground(graphics, localMouseX, localMouseY);
        else if (page == Page.GROUPS) renderGroupsBackground(graphics, localMouseX, localMouseY);
    }

    /**
     * All nine default ghosts are drawn; slots beyond the list show as empty, with no count.
     */
    private void renderGeneralBackground(GuiGraphics graphics, int mouseX, int mouseY) {
        drawIcon(graphics, GENERAL_LONG_SIGNAL_X, GENERAL_LONG_SIGNAL_Y, GuiSprites.LONG_SIGNAL, GuiSprites.LONG_SIGNAL_OFF, snapshot.longSignal());
        drawInputShell(graphics, GENERAL_ADDRESS_X, GENERAL_ADDRESS_Y, GENERAL_LONG_INPUT_WIDTH);
        drawInputShell(graphics, GENERAL_COUNT_X, GENERAL_COUNT_Y, GENERAL_LONG_INPUT_WIDTH);
        drawInputShell(graphics, GENERAL_CONFIG_X, GENERAL_CONFIG_Y, GENERAL_LONG_INPUT_WIDTH);
        for (int index = 0; index < 9; index++) {
            int x = DEFAULT_GHOST_X + index * DEFAULT_GHOST_PITCH;
            boolean hovered = inside(mouseX, mouseY, x, DEFAULT_GHOST_Y, GHOST_SIZE, GHOST_SIZE);
            String selector = index < draft.defaultItems().size() ? draft.defaultItems().get(index) : "";
            drawGhost(graphics, x, DEFAULT_GHOST_Y, selector,
                    index < draft.defaultItems().size() ? draft.defaultItemCount(index) : 0, hovered);
        }
    }

    /**
     * Draws card chrome clipped to the viewport. Cards entirely above or below it are skipped, and
     * drawing stops after the first card that reaches the bottom. The add icon uses its second
     * sprite when writing is not allowed or 64 groups exist.
     */
    private void renderGroupsBackground(GuiGraphics graphics, int mouseX, int mouseY) {
        boolean writable = snapshot.canWrite();
        drawIcon(graphics, GROUP_ADD_X, GROUP_ACTION_Y, GuiSprites.ADD, GuiSprites.ADD_PRESSED,
                writable && draft.configs().size() < 64);
        GroupHit hovered = groupHitAt(mouseX, mouseY);
        enablePanelScissor(graphics, CONTENT_LEFT, GROUP_VIEW_TOP, CONTENT_RIGHT, GROUP_VIEW_BOTTOM);
        int cardY = GROUP_VIEW_TOP - groupScrollPixels;
        for (int group = 0; group < draft.configs().size(); group++) {
            LogisticsMailboxData.Config config = draft.configs().get(group);
            int cardHeight = groupCardHeight(group);
            if (cardY + cardHeight <= GROUP_VIEW_TOP || cardY >= GROUP_VIEW_BOTTOM) {
                cardY += cardHeight;
                if (cardY >= GROUP_VIEW_BOTTOM) break;
                continue;
            }
            drawDisclosureTriangle(graphics, groupToggleX(config), cardY + 2,
                    expandedGroups.contains(group));
            drawIcon(graphics, GROUP_DELETE_X, cardY + 2, GuiSprites.DELETE, GuiSprites.DELETE_PRESSED, writable);
            if (expandedGroups.contains(group)) {
                drawTrimmedInputShell(graphics, GROUP_ADDRESS_X, cardY + GROUP_ADDRESS_OFFSET_Y, GROUP_ADDRESS_WIDTH);
                int firstY = cardY + ENTRY_FIRST_OFFSET_Y;
                for (int entry = 0; entry < config.entries().size(); entry++) {
                    int rowY = firstY + entry * ENTRY_PITCH;
                    LogisticsMailboxData.Entry value = config.entries().get(entry);
                    boolean itemHovered = hovered != null && hovered.group() == group
                            && hovered.kind() == GroupHitKind.ITEM && hovered.entry() == entry;
                    drawGhost(graphics, ENTRY_GHOST_X, rowY, value.item(), value.count(), itemHovered);
                    drawTrimmedInputShell(graphics, ENTRY_ADDRESS_X, rowY + 1, ENTRY_ADDRESS_WIDTH);
                }
                int size = config.entries().size();
                if (writable && size < 9) {
                    int rowY = firstY + size * ENTRY_PITCH;
                    boolean itemHovered = hovered != null && hovered.group() == group
                            && hovered.kind() == GroupHitKind.ITEM && hovered.entry() == size;
                    // A pending add slot shows as an empty ghost waiting for an item; otherwise
                    // the plus ghost is drawn.
                    if (pendingEntryGroup == group) drawGhost(graphics, ENTRY_GHOST_X, rowY, "", 0, itemHovered);
                    else drawAddGhost(graphics, ENTRY_GHOST_X, rowY, itemHovered);
                }
            }
            cardY += cardHeight;
            if (cardY >= GROUP_VIEW_BOTTOM) break;
        }
        graphics.disableScissor();
        drawGroupScrollbar(graphics);
    }

    /**
     * Converts panel-local bounds to unscaled screen pixels by applying uiScale by hand. The left
     * and top edges are floored and the right and bottom edges ceiled, so partly covered pixels
     * stay inside the clip.
     */
    private void enablePanelScissor(GuiGraphics graphics, int left, int top, int right, int bottom) {
        int screenLeft = (int) Math.floor(leftPos + (double) left * uiScale);
        int screenTop = (int) Math.floor(topPos + (double) top * uiScale);
        int screenRight = (int) Math.ceil(leftPos + (double) right * uiScale);
        int screenBottom = (int) Math.ceil(topPos + (double) bottom * uiScale);
        graphics.enableScissor(screenLeft, screenTop, screenRight, screenBottom);
    }

    /**
     * Draws five 1-pixel strips 9, 7, 5, 3 and 1 pixels long. Horizontal rows stacked downward
     * form a down-pointing triangle for an expanded card; vertical columns form a right-pointing
     * one for a collapsed card.
     */
    private void drawDisclosureTriangle(GuiGraphics graphics, int x, int y, boolean expanded) {
        int color = 0xFFEAD8C5;
        if (expanded) {
            for (int row = 0; row < 5; row++) {
                graphics.fill(leftPos + x + 3 + row, topPos + y + 3 + row, leftPos + x + 12 - row, topPos + y + 4 + row, color);
            }
        } else {
            for (int column = 0; column < 5; column++) {
                graphics.fill(leftPos + x + 3 + column, topPos + y + 3 + column, leftPos + x + 4 + column, topPos + y + 12 - column, color);
            }
        }
    }

    private void drawInputShell(GuiGraphics graphics, int x, int y, int shellWidth) {
        GuiControls.brownInput(graphics, leftPos + x, topPos + y, shellWidth, false);
    }

    private void drawTrimmedInputShell(GuiGraphics graphics, int x, int y, int shellWidth) {
        GuiControls.brownInput(graphics, leftPos + x, topPos + y, shellWidth, true);
    }

    private void drawIcon(GuiGraphics graphics, int x, int y, GuiSprite normal, GuiSprite disabled, boolean enabled) {
        (enabled ? normal : disabled).draw(graphics, leftPos + x, topPos + y);
    }

    /**
     * A count is drawn only for a resolved item with a count above 0. An id that does not resolve
     * shows '?' instead of an item.
     */
    private void drawGhost(GuiGraphics graphics, int x, int y, String selector, int count, boolean hovered) {
        GuiSprites.SLOT.blit(graphics, leftPos + x, topPos + y, 0, 0, GHOST_SIZE, GHOST_SIZE);
        if (hovered) graphics.fill(leftPos + x + 1, topPos + y + 1, leftPos + x + GHOST_SIZE - 1, topPos + y + GHOST_SIZE - 1, 0x28FFFFFF);
        ItemStack stack = resolveClientItem(selector);
        if (!stack.isEmpty()) {
            graphics.renderItem(stack, leftPos + x + 1, topPos + y + 1);
            if (count > 0) drawStockCount(graphics, x, y, count);
        } else if (selector != null && !selector.isBlank()) {
            graphics.drawCenteredString(font, "?", leftPos + x + GHOST_SIZE / 2, topPos + y + 5, MUTED);
        }
    }

    private void drawAddGhost(GuiGraphics graphics, int x, int y, boolean hovered) {
        GuiSprites.GHOST_ADD.blit(graphics, leftPos + x, topPos + y, 0, 0, GHOST_SIZE, GHOST_SIZE);
        if (hovered) graphics.fill(leftPos + x + 1, topPos + y + 1, leftPos + x + GHOST_SIZE - 1, topPos + y + GHOST_SIZE - 1, 0x28FFFFFF);
    }

    /**
     * Draws the compact count as sprite glyphs centred on x + 14, at z 200 so it sits above the
     * rendered item. '12k' has 3 characters, so the cursor starts at floor(−7.5) = −8 and drawing
     * begins at x + 6. Each glyph then advances its width less one pixel of overlap. A space moves
     * the cursor 4 pixels, and unsupported characters are skipped.
     */
    private void drawStockCount(GuiGraphics graphics, int x, int y, int count) {
        String value = formatStockCount(count);
        int cursor = (int) Math.floor(-value.length() * DIGIT_WIDTH / 2.0);
        RenderSystem.enableBlend();
        graphics.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        graphics.pose().pushPose();
        graphics.pose().translate(0.0f, 0.0f, 200.0f);
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character == ' ') {
                cursor += 4;
                continue;
            }
            GuiSprite digit;
            int width;
            if (character >= '0' && character <= '9') {
                digit = GuiControls.stockDigit(character - '0');
                width = DIGIT_WIDTH;
            } else if (character == '.') {
                digit = GuiSprites.STOCK_DECIMAL;
                width = 3;
            } else if (character == 'k') {
                digit = GuiSprites.STOCK_KILO;
                width = DIGIT_WIDTH;
            } else if (character == 'm') {
                digit = GuiSprites.STOCK_MEGA;
                width = DIGIT_WIDTH + 2;
            } else {
                continue;
            }
            digit.draw(graphics, leftPos + x + 14 + cursor, topPos + y + GHOST_SIZE - 8);
            cursor += width - 1;
        }
        graphics.pose().popPose();
    }

    /**
     * Fits a count into a few glyphs: 1,500,000 gives '1m'; 12,345 gives '12k'; 1,234 gives 1234 ×
     * 10 / 1000 = 12, then 12 / 10 = '1.2k'; 250 gives '250'; 7 gives ' 7'. Negative values are
     * shown as 0.
     */
    private static String formatStockCount(int count) {
        int bounded = Math.max(0, count);
        if (bounded >= 1_000_000) return bounded / 1_000_000 + "m";
        if (bounded >= 10_000) return bounded / 1_000 + "k";
        if (bounded >= 1_000) return bounded * 10 / 1_000 / 10.0f + "k";
        if (bounded >= 100) return Integer.toString(bounded);
        return " " + bounded;
    }

    /**
     * Parse failures and unknown ids both yield EMPTY, and computeIfAbsent caches those misses
     * too.
     */
    private ItemStack resolveClientItem(String selector) {
        if (selector == null || selector.isBlank()) return ItemStack.EMPTY;
        return itemPreviewCache.computeIfAbsent(selector, key -> {
            try {
                ResourceLocation id = ResourceLocation.tryParse(key);
                if (id == null) return ItemStack.EMPTY;
                return BuiltInRegistries.ITEM.getOptional(id).map(ItemStack::new).orElse(ItemStack.EMPTY);
            } catch (RuntimeException ignored) {
                return ItemStack.EMPTY;
            }
        });
    }

    /**
     * The thumb is drawn only when the content is taller than the viewport.
     */
    private void drawGroupScrollbar(GuiGraphics graphics) {
        int maximum = maximumGroupScroll();
        if (maximum <= 0) return;
        drawAuthoredGroupScrollThumb(graphics, groupScrollThumbY(), groupScrollThumbHeight());
    }

    private void drawAuthoredGroupScrollThumb(GuiGraphics graphics, int y, int height) {
        GuiControls.scrollbar(graphics, leftPos + GROUP_SCROLL_X, topPos + y, height, true);
    }

    /**
     * Runs in panel-local coordinates. When writing is not allowed and no status is set, the
     * status line shows a read-only notice instead. It is red for read-only sessions or error
     * statuses and green otherwise, and it is cut to the content width less 2 pixels.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        drawCenteredFitted(graphics, title, 111, 4, 194, TITLE_TEXT);
        drawCenteredFitted(graphics, Component.translatable("gui.create_afn.logistics.player_inventory"), 275, 4, 82, TITLE_TEXT);
        renderTabs(graphics);
        if (page == Page.GENERAL) renderGeneralLabels(graphics);
        else if (page == Page.GROUPS) renderGroupsLabels(graphics);
        else renderHelpLink(graphics);
        Component visibleStatus = !snapshot.canWrite() && status.getString().isBlank()
                ? Component.translatable("gui.create_afn.logistics.read_only") : status;
        if (!visibleStatus.getString().isBlank()) {
            String fitted = font.plainSubstrByWidth(visibleStatus.getString(), CONTENT_RIGHT - CONTENT_LEFT - 2);
            graphics.drawString(font, fitted, CONTENT_LEFT + 1, STATUS_Y,
                    snapshot.canWrite() && !statusError ? GREEN : RED, false);
        }
    }

    private record HelpLink(Component label, int x, int width) {}

    /**
     * Centres the underlined help text within the left panel: x = (223 − 2 − text width) / 2.
     */
    private HelpLink helpLink() {
        Component label = Component.translatable(HELP_LINK_KEY);
        int width = font.width(label);
        return new HelpLink(label, (LEFT_PANEL_WIDTH - 2 - width) / 2, width);
    }

    private void renderHelpLink(GuiGraphics graphics) {
        HelpLink link = helpLink();
        int color = 0xFFFFD98A;
        graphics.drawString(font, link.label(), link.x(), HELP_LINK_Y, color, false);
        graphics.fill(link.x(), HELP_LINK_Y + font.lineHeight, link.x() + link.width(),
                HELP_LINK_Y + font.lineHeight + 1, color);
    }

    private void renderGeneralLabels(GuiGraphics graphics) {
        graphics.drawString(font, Component.translatable(snapshot.longSignal() ? "gui.create_afn.logistics.long_signal.on" : "gui.create_afn.logistics.long_signal.off"),
                GENERAL_LONG_SIGNAL_X + ICON_SIZE_X + 4, GENERAL_LONG_SIGNAL_Y + 2,
                snapshot.longSignal() ? GREEN : MUTED, false);
        graphics.drawString(font, Component.translatable("gui.create_afn.logistics.default_address"), GENERAL_ADDRESS_X + 7, GENERAL_ADDRESS_Y - 10, INPUT_TEXT, false);
        graphics.drawString(font, Component.translatable("gui.create_afn.logistics.default_count"), GENERAL_COUNT_X + 7, GENERAL_COUNT_Y - 10, INPUT_TEXT, false);
        graphics.drawString(font, Component.translatable("gui.create_afn.logistics.default_config"), GENERAL_CONFIG_X + 7, GENERAL_CONFIG_Y - 10, INPUT_TEXT, false);
        graphics.drawString(font, Component.translatable("gui.create_afn.logistics.default_items"), 24, DEFAULT_GHOST_Y - 11, INPUT_TEXT, false);
    }

    /**
     * Each tab label is cut to the tab width less 8 and centred. The active tab is drawn brighter
     * and underlined with a bar up to 4 pixels wider than its text but at most the tab width less
     * 12.
     */
    private void renderTabs(GuiGraphics graphics) {
        for (Page candidate : Page.values()) {
            int tabX = tabX(candidate);
            int tabWidth = tabWidth(candidate);
            String visible = font.plainSubstrByWidth(Component.translatable(tabKey(candidate)).getString(), tabWidth - 8);
            int textX = tabX + (tabWidth - font.width(visible)) / 2;
            graphics.drawString(font, visible, textX, TAB_Y + 4, candidate == page ? 0xFFF8F8EC : 0xFFC5ADA0, false);
            if (candidate == page) {
                int underlineWidth = Math.min(tabWidth - 12, font.width(visible) + 4);
                int underlineX = tabX + (tabWidth - underlineWidth) / 2;
                graphics.fill(underlineX, TAB_Y + TAB_HEIGHT - 3, underlineX + underlineWidth, TAB_Y + TAB_HEIGHT - 2, 0xFFEAD8C5);
            }
        }
    }

    /**
     * Draws static text for names and addresses, skipping whichever field has the live editor box
     * so the text is not drawn twice. Entry addresses are grey when the group's total address
     * overrides them or the session is read-only.
     */
    private void renderGroupsLabels(GuiGraphics graphics) {
        if (draft.configs().isEmpty()) {
            drawFitted(graphics, Component.translatable("gui.create_afn.logistics.no_groups"), GROUP_NAME_X, 37, GROUP_NAME_WIDTH + 42, INPUT_TEXT);
            return;
        }
        enablePanelScissor(graphics, CONTENT_LEFT, GROUP_VIEW_TOP, CONTENT_RIGHT, GROUP_VIEW_BOTTOM);
        int cardY = GROUP_VIEW_TOP - groupScrollPixels;
        for (int group = 0; group < draft.configs().size(); group++) {
            LogisticsMailboxData.Config config = draft.configs().get(group);
            int cardHeight = groupCardHeight(group);
            if (cardY + GROUP_HEADER_HEIGHT > GROUP_VIEW_TOP && cardY < GROUP_VIEW_BOTTOM
                    && !isEditing(group, GROUP_NAME_EDIT)) {
                int toggleX = groupToggleX(config);
                drawFieldValue(graphics, config.name(), null, GROUP_NAME_X, cardY + 5,
                        Math.max(1, toggleX - GROUP_NAME_X), INPUT_TEXT);
            }
            if (expandedGroups.contains(group)) {
                int addressY = cardY + GROUP_ADDRESS_OFFSET_Y;
                if (addressY + INPUT_HEIGHT > GROUP_VIEW_TOP && addressY < GROUP_VIEW_BOTTOM
                        && !isEditing(group, GROUP_ADDRESS_EDIT)) {
                    drawFieldValue(graphics, config.address(), Component.translatable("gui.create_afn.logistics.total_address"),
                            GROUP_ADDRESS_X + 4, addressY + 4, GROUP_ADDRESS_WIDTH - 8,
                            snapshot.canWrite() ? INPUT_TEXT : INPUT_DISABLED);
                }
                int firstY = cardY + ENTRY_FIRST_OFFSET_Y;
                for (int entry = 0; entry < config.entries().size(); entry++) {
                    int rowY = firstY + entry * ENTRY_PITCH;
                    if (rowY + GHOST_SIZE <= GROUP_VIEW_TOP || rowY >= GROUP_VIEW_BOTTOM || isEditing(group, entry)) continue;
                    drawFieldValue(graphics, config.entries().get(entry).address(), Component.translatable("gui.create_afn.logistics.address_optional"),
                            ENTRY_ADDRESS_X + 4, rowY + 5, ENTRY_ADDRESS_WIDTH - 8, snapshot.canWrite() && config.address().isBlank() ? INPUT_TEXT : INPUT_DISABLED);
                }
            }
            cardY += cardHeight;
            if (cardY >= GROUP_VIEW_BOTTOM) break;
        }
        graphics.disableScissor();
    }

    private boolean isEditing(int group, int entry) {
        return groupEditorBox != null && groupEditorTarget != null
                && groupEditorTarget.group() == group && groupEditorTarget.entry() == entry;
    }

    /**
     * Blank values with a hint show the hint in the disabled color; the text is cut to
     * maximumWidth.
     */
    private void drawFieldValue(GuiGraphics graphics, String value, Component hint, int x, int y, int maximumWidth, int color) {
        String visible = value == null ? "" : value;
        int resolvedColor = color;
        if (visible.isBlank() && hint != null) {
            visible = hint.getString();
            resolvedColor = INPUT_DISABLED;
        }
        graphics.drawString(font, font.plainSubstrByWidth(visible, maximumWidth), x, y, resolvedColor, false);
    }

    private void drawCenteredFitted(GuiGraphics graphics, Component value, int centerX, int y, int maximumWidth, int color) {
        String text = font.plainSubstrByWidth(value.getString(), maximumWidth);
        graphics.drawString(font, text, centerX - font.width(text) / 2, y, color, false);
    }

    private void drawFitted(GuiGraphics graphics, Component value, int x, int y, int maximumWidth, int color) {
        graphics.drawString(font, font.plainSubstrByWidth(value.getString(), maximumWidth), x, y, color, false);
    }

    /**
     * The dim overlay is drawn first, in unscaled screen space. Below a scale of 1, the pose is
     * scaled about the panel's top-left corner, and super.render receives logical mouse
     * coordinates so widget and slot hover checks match the scaled drawing. Tooltips are drawn
     * afterwards, unscaled at the real mouse position, and not at all while the confirmation
     * overlay is open.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(graphics);
        int logicalX = logicalMouseX(mouseX);
        int logicalY = logicalMouseY(mouseY);
        if (uiScale == 1.0f) {
            super.render(graphics, mouseX, mouseY, partialTick);
        } else {
            graphics.pose().pushPose();
            graphics.pose().translate(leftPos, topPos, 0.0f);
            graphics.pose().scale(uiScale, uiScale, 1.0f);
            graphics.pose().translate(-leftPos, -topPos, 0.0f);
            super.render(graphics, logicalX, logicalY, partialTick);
            graphics.pose().popPose();
        }
        if (!longSignalConfirmation) {
            renderTooltip(graphics, mouseX, mouseY);
            renderCustomTooltip(graphics, mouseX, mouseY, logicalX, logicalY);
        }
    }

    @Override
    protected void renderForeground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    /**
     * Hit-tests with logical panel-local coordinates but draws at the raw mouse position. The
     * long-signal hover area spans the full input width, matching the click area in mouseClicked.
     */
    private void renderCustomTooltip(GuiGraphics graphics, int mouseX, int mouseY, int logicalX, int logicalY) {
        int localX = logicalX - leftPos;
        int localY = logicalY - topPos;
        if (page == Page.GENERAL) {
            if (inside(localX, localY, GENERAL_LONG_SIGNAL_X, GENERAL_LONG_SIGNAL_Y, GENERAL_LONG_INPUT_WIDTH, ICON_SIZE_Y)) {
                graphics.renderComponentTooltip(font, LongSignalTooltip.lines(menu), mouseX, mouseY);
                return;
            }
            int ghost = defaultGhostAt(localX, localY);
            if (ghost >= 0) {
                String selector = ghost < draft.defaultItems().size() ? draft.defaultItems().get(ghost) : "";
                renderGhostTooltip(graphics, mouseX, mouseY, selector, ghost < draft.defaultItems().size() ? draft.defaultItemCount(ghost) : 0);
            }
            return;
        }
        if (page != Page.GROUPS) return;
        if (inside(localX, localY, GROUP_ADD_X, GROUP_ACTION_Y, ICON_SIZE_X, ICON_SIZE_Y)) {
            graphics.renderTooltip(font, Component.translatable("gui.create_afn.logistics.add_group"), mouseX, mouseY);
            return;
        }
        GroupHit hit = groupHitAt(localX, localY);
        if (hit == null) return;
        if (hit.kind() == GroupHitKind.DELETE) graphics.renderTooltip(font, Component.translatable("gui.create_afn.logistics.delete_group"), mouseX, mouseY);
        else if (hit.kind() == GroupHitKind.TOGGLE) graphics.renderTooltip(font, Component.translatable(expandedGroups.contains(hit.group())
                ? "gui.create_afn.logistics.collapse_group" : "gui.create_afn.logistics.expand_group"), mouseX, mouseY);
        else if (hit.kind() == GroupHitKind.NAME) graphics.renderTooltip(font, Component.translatable("gui.create_afn.logistics.rename_group"), mouseX, mouseY);
        else if (hit.kind() == GroupHitKind.ITEM) {
            LogisticsMailboxData.Config config = draft.configs().get(hit.group());
            if (hit.entry() < config.entries().size()) {
                LogisticsMailboxData.Entry entry = config.entries().get(hit.entry());
                renderGhostTooltip(graphics, mouseX, mouseY, entry.item(), entry.count());
            } else if (snapshot.canWrite() && hit.entry() < 9) {
                graphics.renderTooltip(font, Component.translatable(pendingEntryGroup == hit.group()
                        ? "gui.create_afn.logistics.empty_item" : "gui.create_afn.logistics.add_item"), mouseX, mouseY);
            }
        }
    }

    /**
     * The first line is the item name, the raw id when it does not resolve, or an empty-slot text.
     * A count line follows whenever an id is set.
     */
    private void renderGhostTooltip(GuiGraphics graphics, int mouseX, int mouseY, String selector, int count) {
        List<Component> lines = new ArrayList<>();
        ItemStack stack = resolveClientItem(selector);
        if (!stack.isEmpty()) lines.add(stack.getHoverName());
        else if (selector != null && !selector.isBlank()) lines.add(Component.literal(selector));
        else lines.add(Component.translatable("gui.create_afn.logistics.empty_item"));
        if (selector != null && !selector.isBlank()) {
            lines.add(Component.translatable("gui.create_afn.logistics.item_count", count));
        }
        graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    /**
     * Fills the hovered slot with its slot color as a solid tint, since both gradient colors are
     * the same.
     */
    @Override
    protected void renderSlotHighlight(GuiGraphics graphics, Slot slot, int mouseX, int mouseY, float partialTick) {
        if (slot == null || !slot.isHighlightable()) return;
        int tint = getSlotColor(slot.index);
        graphics.fillGradient(RenderType.guiOverlay(), slot.x, slot.y - 1, slot.x + 17, slot.y + 16, tint, tint, 0);
    }

    /**
     * Handles clicks in priority order: confirmation overlay, tabs, help link, page controls,
     * shift-click quick-add, and finally the default container handling. After the overlay check,
     * everything works in logical coordinates, converted to panel-local ones for hit tests.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (LongSignalConfirmationOverlay.mouseClicked(this, font, width, height, mouseX, mouseY, button)) return true;
        int logicalX = logicalMouseX(mouseX);
        int logicalY = logicalMouseY(mouseY);
        int localX = logicalX - leftPos;
        int localY = logicalY - topPos;
        if (button == 0 && localY >= TAB_Y && localY < TAB_Y + TAB_HEIGHT) {
            for (Page candidate : Page.values()) {
                if (inside(localX, localY, tabX(candidate), TAB_Y, tabWidth(candidate), TAB_HEIGHT)) {
                    selectPage(candidate);
                    return true;
                }
            }
        }
        if (page == Page.HELP && button == 0) {
            HelpLink link = helpLink();
            if (inside(localX, localY, link.x(), HELP_LINK_Y, link.width(), font.lineHeight + 2)) {
                finishGroupEditor(true);
                commitVisibleEditors();
                AFNHelpScreen.openLogistics(this);
                return true;
            }
        }
        if (page == Page.GENERAL) {
            if (button == 0 && inside(localX, localY, GENERAL_LONG_SIGNAL_X, GENERAL_LONG_SIGNAL_Y, GENERAL_LONG_INPUT_WIDTH, ICON_SIZE_Y)) {
                requestLongSignal();
                return true;
            }
            int ghost = defaultGhostAt(localX, localY);
            // A left click records the carried item's id in the ghost and then tries to put the
            // stack back in the inventory; a right click clears the ghost.
            if (ghost >= 0 && (button == 0 || button == 1)) {
                setDefaultItem(ghost, button == 1 ? ItemStack.EMPTY : menu.getCarried());
                if (button == 0) returnCarriedToInventory();
                return true;
            }
        } else if (page == Page.GROUPS) {
            if (button == 0 && inside(localX, localY, GROUP_ADD_X, GROUP_ACTION_Y, ICON_SIZE_X, ICON_SIZE_Y)) {
                lastClickedGroupName = -1;
                addGroup();
                return true;
            }
            // Grabbing the thumb keeps the grab point under the pointer. Clicking the track
            // elsewhere centres the thumb on the pointer and jumps the list there.
            if (button == 0 && inside(localX, localY, GROUP_SCROLL_HIT_X, GROUP_VIEW_TOP, GROUP_SCROLL_HIT_WIDTH, GROUP_SCROLL_HEIGHT)
                    && maximumGroupScroll() > 0) {
                finishGroupEditor(true);
                resetGroupNameDoubleClick();
                draggingGroupScrollbar = true;
                int thumbY = groupScrollThumbY();
                int thumbHeight = groupScrollThumbHeight();
                groupScrollDragOffset = inside(localX, localY, GROUP_SCROLL_X, thumbY, GROUP_SCROLL_WIDTH, thumbHeight)
                        ? localY - thumbY : thumbHeight / 2;
                setGroupScrollFromMouse(logicalY, groupScrollDragOffset);
                return true;
            }
            GroupHit hit = groupHitAt(localX, localY);
            if (hit != null) {
                if (hit.kind() != GroupHitKind.NAME) resetGroupNameDoubleClick();
                // A click on the field whose editor is already open goes to the box itself for
                // cursor placement and selection.
                boolean sameEditor = groupEditorTarget != null && groupEditorTarget.group() == hit.group()
                        && ((hit.kind() == GroupHitKind.NAME && groupEditorTarget.entry() == GROUP_NAME_EDIT)
                        || (hit.kind() == GroupHitKind.ADDRESS && groupEditorTarget.entry() == GROUP_ADDRESS_EDIT)
                        || (hit.kind() == GroupHitKind.ITEM_ADDRESS && groupEditorTarget.entry() == hit.entry()));
                if (sameEditor) return super.mouseClicked(toLogicalX(mouseX), toLogicalY(mouseY), button);
                if (hit.kind() == GroupHitKind.DELETE && button == 0) {
                    lastClickedGroupName = -1;
                    removeGroup(hit.group());
                    return true;
                }
                if (hit.kind() == GroupHitKind.TOGGLE && button == 0) {
                    toggleGroup(hit.group());
                    return true;
                }
                // The first click selects the group. A second click on the same name within 300 ms
                // opens the rename editor with its text selected.
                if (hit.kind() == GroupHitKind.NAME && button == 0) {
                    finishGroupEditor(true);
                    selectGroup(hit.group());
                    long now = Util.getMillis();
                    boolean doubleClick = lastClickedGroupName == hit.group()
                            && now - lastGroupNameClickTime <= GROUP_NAME_DOUBLE_CLICK_MS;
                    lastClickedGroupName = hit.group();
                    lastGroupNameClickTime = now;
                    if (doubleClick) {
                        lastClickedGroupName = -1;
                        beginGroupEditor(hit.group(), GROUP_NAME_EDIT, true);
                    }
                    return true;
                }
                if (hit.kind() == GroupHitKind.ADDRESS && button == 0) {
                    lastClickedGroupName = -1;
                    finishGroupEditor(true);
                    beginGroupEditor(hit.group(), GROUP_ADDRESS_EDIT, false);
                    return true;
                }
                if (hit.kind() == GroupHitKind.ITEM_ADDRESS && button == 0) {
                    lastClickedGroupName = -1;
                    finishGroupEditor(true);
                    beginGroupEditor(hit.group(), hit.entry(), false);
                    return true;
                }
                if (hit.kind() == GroupHitKind.ITEM && (button == 0 || button == 1)) {
                    lastClickedGroupName = -1;
                    finishGroupEditor(true);
                    selectedGroup = hit.group();
                    LogisticsMailboxData.Config selected = draft.configs().get(hit.group());
                    int size = selected.entries().size();
                    // On the add slot, a left click first marks it pending, showing an empty
                    // ghost; a later left click while carrying an item fills it; a right click
                    // cancels the pending state. On an entry, a right click removes it and a left
                    // click with a carried item replaces its item. Placed stacks are then returned
                    // to the inventory.
                    if (hit.entry() == size) {
                        if (button == 1 && pendingEntryGroup == hit.group()) {
                            pendingEntryGroup = -1;
                            rebuildFromDraft();
                        } else if (button == 0 && pendingEntryGroup != hit.group()) {
                            pendingEntryGroup = hit.group();
                            rebuildFromDraft();
                        } else if (button == 0 && !menu.getCarried().isEmpty()) {
                            setGroupItem(hit.group(), hit.entry(), menu.getCarried());
                            returnCarriedToInventory();
                        }
                    } else if (button == 1) {
                        setGroupItem(hit.group(), hit.entry(), ItemStack.EMPTY);
                    } else if (!menu.getCarried().isEmpty()) {
                        setGroupItem(hit.group(), hit.entry(), menu.getCarried());
                        returnCarriedToInventory();
                    }
                    return true;
                }
                // Other hits inside a card swallow left and right clicks.
                if (button == 0 || button == 1) return true;
            }
            // A click outside any card element commits and closes the open group editor.
            resetGroupNameDoubleClick();
            if (groupEditorTarget != null) finishGroupEditor(true);
        }
        // A shift-left-click on a filled player slot adds its item as a filter instead of moving
        // the stack. On General, it becomes the next default item unless it is already listed or 9
        // exist. On Groups, it becomes an entry of the selected group, which is expanded so the
        // new row is visible.
        if (button == 0 && hasShiftDown()) {
            Slot inventorySlot = playerSlotAt(localX, localY);
            if (inventorySlot != null && inventorySlot.hasItem()) {
                if (page == Page.GENERAL) {
                    String selector = itemId(inventorySlot.getItem());
                    if (draft.defaultItems().size() < 9 && !draft.defaultItems().contains(selector)) {
                        setDefaultItem(draft.defaultItems().size(), inventorySlot.getItem());
                    }
                    return true;
                } else if (page == Page.GROUPS && selectedConfig() != null
                        && selectedConfig().entries().size() < 9) {
                    expandedGroups.add(selectedGroup);
                    addEntry(inventorySlot.getItem());
                    return true;
                }
            }
        }
        // The default container click runs with logical coordinates. Afterwards, if a stack was
        // just picked up from a player slot, that slot is remembered as its origin; once nothing
        // is carried, the origin is forgotten.
        Slot clickedPlayerSlot = playerSlotAt(localX, localY);
        boolean carriedWasEmpty = menu.getCarried().isEmpty();
        boolean handled = super.mouseClicked(toLogicalX(mouseX), toLogicalY(mouseY), button);
        if (clickedPlayerSlot != null) {
            if (carriedWasEmpty && !menu.getCarried().isEmpty()) carriedOriginSlot = clickedPlayerSlot.index;
            else if (menu.getCarried().isEmpty()) carriedOriginSlot = -1;
        }
        return handled;
    }

    /**
     * The wheel direction is reduced to its sign. Over a ghost, it changes that ghost's count;
     * over the General count field, it changes the default count. Over the Groups viewport or
     * scrollbar, it scrolls by one entry row of 19 pixels, or three rows with Shift, and wheel-up
     * moves toward the top.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (longSignalConfirmation) return true;
        int logicalX = logicalMouseX(mouseX);
        int logicalY = logicalMouseY(mouseY);
        int localX = logicalX - leftPos;
        int localY = logicalY - topPos;
        int direction = scrollY > 0.0 ? 1 : scrollY < 0.0 ? -1 : 0;
        if (direction == 0) return false;
        if (page == Page.GENERAL) {
            int defaultItem = defaultGhostAt(localX, localY);
            if (defaultItem >= 0) {
                adjustDefaultItemCount(defaultItem, direction);
                return true;
            }
            if (inside(localX, localY, GENERAL_COUNT_X, GENERAL_COUNT_Y, GENERAL_LONG_INPUT_WIDTH, INPUT_HEIGHT)) {
                adjustDefaultCount(direction);
                return true;
            }
        } else if (page == Page.GROUPS) {
            resetGroupNameDoubleClick();
            GroupHit hit = groupHitAt(localX, localY);
            if (hit != null && hit.kind() == GroupHitKind.ITEM && hit.entry() < draft.configs().get(hit.group()).entries().size()) {
                adjustEntryCount(hit.group(), hit.entry(), direction);
                return true;
            }
            if (inside(localX, localY, CONTENT_LEFT, GROUP_VIEW_TOP, GROUP_VIEW_WIDTH, GROUP_SCROLL_HEIGHT)
                    || inside(localX, localY, GROUP_SCROLL_HIT_X, GROUP_VIEW_TOP, GROUP_SCROLL_HIT_WIDTH, GROUP_SCROLL_HEIGHT)) {
                int step = ENTRY_PITCH * (hasShiftDown() ? 3 : 1);
                setGroupScroll(groupScrollPixels - direction * step);
                return true;
            }
        }
        return super.mouseScrolled(logicalX, logicalY, scrollX, scrollY);
    }

    /**
     * TextInputPointerRouter gets the first chance at a release, and ending a scrollbar drag
     * consumes the left-button release.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (longSignalConfirmation) return true;
        if (TextInputPointerRouter.release(this, toLogicalX(mouseX), toLogicalY(mouseY), button)) return true;
        if (button == 0 && draggingGroupScrollbar) {
            draggingGroupScrollbar = false;
            groupScrollDragOffset = 0;
            return true;
        }
        return super.mouseReleased(toLogicalX(mouseX), toLogicalY(mouseY), button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (longSignalConfirmation) return true;
        logicalMouseX(mouseX);
        int logicalY = logicalMouseY(mouseY);
        if (button == 0 && draggingGroupScrollbar) {
            setGroupScrollFromMouse(logicalY, groupScrollDragOffset);
            return true;
        }
        // Drag deltas are divided by uiScale so they are in the same logical units as the
        // converted position.
        if (TextInputPointerRouter.drag(this, toLogicalX(mouseX), toLogicalY(mouseY), button,
                dragX / uiScale, dragY / uiScale)) return true;
        return super.mouseDragged(toLogicalX(mouseX), toLogicalY(mouseY), button, dragX / uiScale, dragY / uiScale);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        if (longSignalConfirmation) return;
        super.mouseMoved(logicalMouseX(mouseX), logicalMouseY(mouseY));
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (LongSignalConfirmationOverlay.keyPressed(this, keyCode)) return true;
        if (groupEditorTarget != null) {
            // Key codes are GLFW values: 257 and 335 are Enter and keypad Enter, which commit the
            // open group editor. 256 is Escape, which discards a rename but still commits an
            // address edit, and is consumed so it does not also close the screen.
            if (keyCode == 257 || keyCode == 335) {
                finishGroupEditor(true);
                return true;
            }
            if (keyCode == 256) {
                finishGroupEditor(groupEditorTarget.entry() != GROUP_NAME_EDIT);
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        return longSignalConfirmation || super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return longSignalConfirmation || super.charTyped(codePoint, modifiers);
    }

    /**
     * Returns the index 0–8 of the default ghost under a panel-local point, or -1. The 1-pixel
     * gaps between 18-pixel ghosts at a 19-pixel pitch belong to no ghost.
     */
    private int defaultGhostAt(int x, int y) {
        if (y < DEFAULT_GHOST_Y || y >= DEFAULT_GHOST_Y + GHOST_SIZE) return -1;
        for (int index = 0; index < 9; index++) {
            int slotX = DEFAULT_GHOST_X + index * DEFAULT_GHOST_PITCH;
            if (x >= slotX && x < slotX + GHOST_SIZE) return index;
        }
        return -1;
    }

    /**
     * Only the first 36 menu slots are searched, and each hit box is grown by one pixel to the
     * 18-pixel slot frame.
     */
    private Slot playerSlotAt(int localX, int localY) {
        for (int index = 0; index < Math.min(36, menu.slots.size()); index++) {
            Slot slot = menu.slots.get(index);
            if (!slot.isActive() || !inside(localX, localY, slot.x - 1, slot.y - 1, 18, 18)) continue;
            return slot;
        }
        return null;
    }

    /**
     * Puts the carried stack back after it was used to set a ghost. It tries the slot the stack
     * came from first, then the first of the first 36 slots that can take the whole stack, and
     * moves it with a normal PICKUP slot click. If no slot fits, the stack stays carried.
     */
    private void returnCarriedToInventory() {
        ItemStack carried = menu.getCarried();
        if (carried.isEmpty()) {
            carriedOriginSlot = -1;
            return;
        }
        Slot target = carriedOriginSlot >= 0 && carriedOriginSlot < menu.slots.size()
                ? menu.slots.get(carriedOriginSlot) : null;
        if (!canReturnCarried(target, carried)) {
            target = null;
            for (int index = 0; index < Math.min(36, menu.slots.size()); index++) {
                Slot candidate = menu.slots.get(index);
                if (canReturnCarried(candidate, carried)) {
                    target = candidate;
                    break;
                }
            }
        }
        if (target == null) return;
        slotClicked(target, target.index, 0, ClickType.PICKUP);
        if (menu.getCarried().isEmpty()) carriedOriginSlot = -1;
    }

    /**
     * True only when the whole carried stack fits: into an empty slot within the stack limit, or
     * onto the same item with matching components when the combined count stays within that limit.
     */
    private static boolean canReturnCarried(Slot slot, ItemStack carried) {
        if (slot == null || !slot.isActive() || !slot.mayPlace(carried)) return false;
        ItemStack present = slot.getItem();
        int limit = Math.min(slot.getMaxStackSize(carried), carried.getMaxStackSize());
        if (present.isEmpty()) return carried.getCount() <= limit;
        return ItemStack.isSameItemSameComponents(present, carried)
                && present.getCount() + carried.getCount() <= limit;
    }

    private static int tabX(Page page) {
        return TAB_LEFT + page.ordinal() * TAB_WIDTH;
    }

    private static int tabWidth(Page page) {
        return page == Page.HELP ? TAB_WIDTH + 1 : TAB_WIDTH;
    }

    private static String tabKey(Page page) {
        return switch (page) {
            case GENERAL -> "gui.create_afn.logistics.tab.general";
            case GROUPS -> "gui.create_afn.logistics.tab.groups";
            case HELP -> "gui.create_afn.logistics.tab.help";
        };
    }

    private static boolean inside(double x, double y, int left, int top, int regionWidth, int regionHeight) {
        return x >= left && x < left + regionWidth && y >= top && y < top + regionHeight;
    }

    /**
     * Reports pointer positions in the logical, unscaled coordinates used for all hit testing on
     * this screen.
     */
    @Override
    public double afnBoardPointerX(double mouseX) { return toLogicalX(mouseX); }

    @Override
    public double afnBoardPointerY(double mouseY) { return toLogicalY(mouseY); }

    /**
     * Undoes the render scale about leftPos. With leftPos 14 and uiScale 0.834, screen x 114 maps
     * to 14 + 100 / 0.834 ≈ 133.9.
     */
    private double toLogicalX(double mouseX) {
        return leftPos + (mouseX - leftPos) / uiScale;
    }

    private double toLogicalY(double mouseY) {
        return topPos + (mouseY - topPos) / uiScale;
    }

    /**
     * Floor rather than truncation, so fractional positions left of or above zero still map to the
     * pixel that contains them.
     */
    private int logicalMouseX(double mouseX) {
        return (int) Math.floor(toLogicalX(mouseX));
    }

    private int logicalMouseY(double mouseY) {
        return (int) Math.floor(toLogicalY(mouseY));
    }

    /**
     * Only 'invalid' counts as a rejected save in acceptSnapshot; the wider set below only affects
     * the status color.
     */
    private static boolean isSaveError(String value) {
        return "invalid".equals(value);
    }

    private static boolean isErrorStatus(String value) {
        return switch (value == null ? "" : value) {
            case "invalid", "unavailable", "denied", "unbound", "long_signal_denied" -> true;
            default -> false;
        };
    }

    @Override
    public boolean longSignalConfirmationOpen() { return longSignalConfirmation; }

    @Override
    public Component longSignalConfirmationTitle() {
        return Component.translatable("gui.create_afn.logistics.long_signal.confirm.title");
    }

    @Override
    public Component longSignalConfirmationBody() {
        return Component.translatable("gui.create_afn.logistics.long_signal.confirm.body");
    }

    @Override
    public boolean rememberLongSignalConfirmation() { return rememberLongSignalConfirmation; }

    @Override
    public void setRememberLongSignalConfirmation(boolean remember) {
        rememberLongSignalConfirmation = remember;
    }

    /**
     * Stores the skip choice in the remote config when the remember box was ticked, closes the
     * overlay and sends the enable request.
     */
    @Override
    public void confirmLongSignal() {
        if (rememberLongSignalConfirmation) AFNRemoteConfig.setSkipInfiniteRangeConfirmation(true);
        longSignalConfirmation = false;
        rememberLongSignalConfirmation = false;
        sendLongSignal(true);
    }

    @Override
    public void cancelLongSignalConfirmation() {
        longSignalConfirmation = false;
        rememberLongSignalConfirmation = false;
    }

    /**
     * Keeps the game running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
