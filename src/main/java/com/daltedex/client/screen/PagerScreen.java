/*
 * Drives a container screen for a pager with two modes that share one panel. Collapsed mode shows
 * a channel list beside a message view and composer, and expanded mode turns each row into
 * configuration controls next to the player inventory slots. Widgets are torn down and rebuilt by
 * rebuildControls whenever the selection, the channel structure, scrolling or the mode changes,
 * and pending drafts, focus and cursors are carried across each rebuild in fields. Three modal
 * dialogs (ringtone, phrases, avatar) keep their own widget list outside the normal children, and
 * while one is open the input handlers route events to it. The whole panel is drawn scaled by
 * uiScale around leftPos/topPos, so every pointer coordinate passes through logicalX/logicalY
 * first. containerTick polls the menu data, runs the 8-tick debounces for rename and phrase
 * saving, and keeps widget enablement in step with channel permissions.
 */
package com.daltedex.client.screen;

import com.daltedex.DalteDex;
import com.daltedex.api.channel.ChannelTextLimits;
import com.daltedex.bridge.model.StockDisplayPayload;
import com.daltedex.client.AFNGuiWidgetOwnership;
import com.daltedex.client.AFNTextInput;
import com.daltedex.client.ContainerBoardPointerHost;
import com.daltedex.logistics.DisplayItemResolver;
import com.daltedex.pager.PagerData;
import com.daltedex.pager.PagerMapPayload;
import com.daltedex.pager.PagerMenu;
import com.daltedex.pager.PagerMessage;
import com.daltedex.pager.PagerPackets;
import com.daltedex.pager.PagerRingtones;
import com.daltedex.remote.AFNRemoteConfig;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/** Client-only pager UI. */
public final class PagerScreen extends AbstractContainerScreen<PagerMenu> implements ContainerBoardPointerHost, LongSignalConfirmationOverlay.Host, AFNGuiWidgetOwnership {
    /**
     * Initial image size only; init replaces imageWidth/imageHeight with the values chosen by
     * PagerScreenLayout.
     */
    private static final int MIN_WIDTH = 420;
    private static final int MIN_HEIGHT = 248;
    /**
     * Top edge of the first channel row, relative to topPos; the same value is handed to the menu
     * viewport so slot positions line up with the drawn rows.
     */
    private static final int LIST_TOP = 40;
    /**
     * Inventory origin and slot spacing are passed straight to menu.setViewport on every rebuild;
     * they are not used for drawing here.
     */
    private static final int INVENTORY_X = 15;
    private static final int INVENTORY_Y = 40;
    private static final int SLOT_PITCH = 18;
    /**
     * Text colours are full-alpha ARGB values, as GuiGraphics expects.
     */
    private static final int TEXT = 0xFFE9E9E9;
    private static final int MUTED = 0xFF999999;
    private static final int ACCENT = 0xFF9ACBFF;
    /**
     * Pairs each long-signal button with its channel id so renderPagerTooltip can find the channel
     * under the pointer; cleared and refilled on each rebuild.
     */
    private final List<LongButton> longButtons = new ArrayList<>();
    /**
     * Per-message layout cache built by updateMessageLayout and reused until the message list or
     * the wrap width changes.
     */
    private final List<MessageLayout> messageLayouts = new ArrayList<>();
    private final PagerMapRenderer mapRenderer = new PagerMapRenderer();
    /**
     * Screen rectangles of map cards drawn this frame; cleared at the start of render and on
     * scroll, so clicks only hit cards that were actually painted at their current position.
     */
    private final List<MapHit> mapHits = new ArrayList<>();
    /**
     * Set while the map detail screen is shown so that removed() skips the inherited teardown;
     * init clears it when this screen is shown again.
     */
    private boolean showingMapDetail;
    /**
     * Identity set of every widget this screen created, snapshotted after each rebuild;
     * afnOwnsGuiElement answers from it, so widgets equal by value but created elsewhere are not
     * counted.
     */
    private final Set<Object> authoredElements = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Stays false until the first rebuild has taken the ownership snapshot.
     */
    private boolean ownershipInitialized;
    private float uiScale = 1.0F;
    /**
     * Null until init runs; logicalX/logicalY pass coordinates through unchanged while it is null.
     */
    private PagerScreenLayout layout;
    /**
     * True in configuration mode, where rows are editable and inventory slots are shown instead of
     * the message view.
     */
    private boolean expanded;
    /**
     * Index of the channel drawn in the top list row; rebuildControls clamps it to the channel
     * count.
     */
    private int firstVisibleRow;
    private int listX;
    private int listWidth;
    private int rowHeight;
    private int visibleRows;
    private int chatX;
    private int chatY;
    private int chatWidth;
    private int chatHeight;
    private int messagesHeight;
    /**
     * Pixels the message view is scrolled up from the end of the list; 0 pins the newest content
     * to the bottom edge.
     */
    private double scrollFromBottom;
    private boolean draggingList;
    private boolean draggingChat;
    private boolean includeAvatar;
    private boolean includeName;
    /**
     * Snapshots compared by containerTick and updateMessageLayout to detect changes in menu data
     * without explicit notifications.
     */
    private UUID observedSelected;
    private String observedStructure = "";
    private List<PagerMessage> observedMessages = List.of();
    /**
     * -1 never equals a computed wrap width (always at least 1), so this value forces a fresh
     * message layout.
     */
    private int observedWrapWidth = -1;
    private EditBox messageBox;
    private EditBox nameBox;
    private Button avatarButton;
    private Button senderNameButton;
    private Button sendButton;
    /**
     * Composer text kept outside the EditBox so it survives the box being destroyed and recreated
     * by rebuildControls.
     */
    private String messageDraft = "";
    /**
     * Rename debounce: each keystroke stores the draft and channel and restarts renameDelay at 8
     * ticks; flushRename sends it when the count runs out or before any action that could discard
     * the box.
     */
    private String renameDraft = "";
    private UUID renameChannel;
    private int renameDelay;
    /**
     * Non-null exactly while the long-signal confirmation overlay is open; input handlers check
     * this through longSignalConfirmationOpen.
     */
    private UUID confirmingChannel;
    private boolean rememberConfirmation;
    private Button clearButton;
    private Button ringtoneButton;
    private Button phrasesButton;
    private Button phrasePickerButton;
    private boolean phrasePickerOpen;
    private int phrasePickerScroll;
    /**
     * Which modal dialog is open; NONE means input goes to the main screen.
     */
    private Modal modal = Modal.NONE;
    /**
     * Channel the open modal edits, captured at open time so a later selection change does not
     * redirect saves.
     */
    private UUID modalChannel;
    /**
     * Modal widgets are kept here instead of being added as screen children, so renderModal and
     * the modal branches of the input handlers drive them directly.
     */
    private final List<AbstractWidget> modalWidgets = new ArrayList<>();
    private EditBox modalInput;
    private Button phraseAddButton;
    private int modalX;
    private int modalY;
    private int modalWidth;
    private int modalHeight;
    private int phraseListScroll;
    /**
     * Draft phrase texts and their mappings are parallel lists with matching indices; every add
     * and remove touches both.
     */
    private final ArrayList<String> phraseValues = new ArrayList<>();
    private final ArrayList<String> phraseMappings = new ArrayList<>();
    /**
     * Indices of phrase rows edited but not yet sent; insertion order sets the order in which
     * flushPhraseDrafts validates and sends them.
     */
    private final Set<Integer> dirtyPhraseRows = new LinkedHashSet<>();
    /**
     * Editors exist only for rows that were inside the scrolled body at the last buildPhraseRows,
     * keyed by row index, so lookups can return null.
     */
    private final Map<Integer, EditBox> phraseEditors = new HashMap<>();
    private final Map<Integer, EditBox> mappingEditors = new HashMap<>();
    /**
     * Measured height of each phrase row, filled by buildPhraseRows and read by rendering and
     * click hit-testing.
     */
    private final ArrayList<Integer> phraseRowHeights = new ArrayList<>();
    private int phraseContentHeight;
    /**
     * Tick countdown for phrase autosave; reaching 0 in containerTick flushes dirty rows.
     */
    private int phraseSaveDelay;
    private String phraseValidationMessage = "";
    private boolean draggingPhraseScrollbar;
    private boolean ringEnabled;
    private int ringStyle;
    private String ringDisc = "";
    private List<RingOption> ringOptions = List.of();
    private boolean ringDropdownOpen;
    private int ringDropdownScroll;
    /**
     * Keyboard highlight in the ringtone dropdown, separate from the saved ringDisc/ringStyle
     * until Enter or a click selects it.
     */
    private int ringDropdownSelection;
    private int ringVolume;
    /**
     * Interval and loop count are kept as the typed strings and are only parsed and clamped in
     * saveRingtone.
     */
    private String ringInterval = "2";
    private String ringMaxLoops = "0";
    private PagerAvatarPicker avatarPicker;
    private String avatarSearch = "";

    private enum Modal { NONE, RINGTONE, PHRASES, AVATAR }

    /**
     * Sets the minimum size so the inherited container setup has dimensions before init computes
     * the fitted layout.
     */
    public PagerScreen(PagerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = MIN_WIDTH;
        imageHeight = MIN_HEIGHT;
    }

    @Override
    protected void init() {
        // Cleared on every init so that, after coming back from the map detail screen, a later
        // removal runs the inherited teardown again.
        showingMapDetail = false;
        // The inherited init centres the panel with the old size; the layout values below then
        // override the size, scale and position.
        super.init();
        layout = PagerScreenLayout.fit(width, height);
        imageWidth = layout.imageWidth();
        imageHeight = layout.imageHeight();
        uiScale = layout.scale();
        leftPos = layout.left();
        topPos = layout.top();
        // Loads the include-avatar/include-name flags of the selected channel before widgets are
        // built from them.
        refreshPreferences();
        rebuildControls(false);
    }

    private void rebuildControls(boolean focusComposer) {
        // Everything focus-related is captured before clearWidgets destroys the boxes, so typing
        // is not interrupted by a rebuild.
        if (messageBox != null) messageDraft = messageBox.getValue();
        boolean nameFocused = nameBox != null && nameBox.isFocused();
        boolean composerFocused = messageBox != null && messageBox.isFocused();
        int nameCursor = nameBox == null ? 0 : nameBox.getCursorPosition();
        int composerCursor = messageBox == null ? 0 : messageBox.getCursorPosition();
        // Remembered so the name box cursor and focus are restored only if the same channel is
        // still selected after the rebuild.
        UUID previousSelection = observedSelected;
        clearWidgets();
        // All tracked widget references are dropped here; anything not recreated below stays null,
        // which the rest of the class checks for.
        authoredElements.clear();
        longButtons.clear();
        modalWidgets.clear();
        nameBox = null;
        messageBox = null;
        avatarButton = null;
        senderNameButton = null;
        sendButton = null;
        clearButton = null;
        ringtoneButton = null;
        phrasesButton = null;
        phrasePickerButton = null;
        listX = layout.listX(expanded);
        listWidth = layout.listWidth(expanded);
        rowHeight = layout.rowHeight(expanded);
        visibleRows = layout.visibleRows(expanded);
        // Keeps the first row in range. With 10 channels and 6 visible rows the top row can be at
        // most 4; with fewer channels than rows it is 0.
        firstVisibleRow = Mth.clamp(firstVisibleRow, 0, Math.max(0, menu.data().channels().size() - visibleRows));
        menu.setConfigurationExpanded(expanded);
        // The menu gets the same geometry used for drawing so it can place the per-channel and
        // inventory slots to match.
        menu.setViewport(listX, LIST_TOP, listWidth, rowHeight, firstVisibleRow, visibleRows, INVENTORY_X, INVENTORY_Y, SLOT_PITCH);
        // Mode toggle sits at the right end of the list header; its caption flips between two
        // glyphs depending on mode.
        button(expanded ? "\u25C0" : "\u25B6", listX + listWidth - 20, 17, 20, 20, ignored -> toggleConfiguration());
        List<PagerData.Channel> channels = menu.data().channels();
        if (expanded) {
            int channelRows = Math.min(channels.size(), visibleRows);
            // The add button goes 8 pixels below the last visible row, at least one row down when
            // there are no channels, and never lower than 37 pixels above the panel bottom. With
            // rowHeight 30 and 3 rows: 40 + 90 + 8 = 138.
            int addY = Math.min(imageHeight - 37, LIST_TOP + Math.max(1, channelRows) * rowHeight + 8);
            Button add = button(tr("add_channel"), listX, addY, listWidth, 20, ignored -> {
                // A pending rename is sent first so it is not lost when the added channel triggers
                // a structure rebuild.
                flushRename();
                PagerPackets.action(menu, "add", null, "", false);
            });
            // The add button is disabled once the channel count reaches 64.
            add.active = menu.data().channels().size() < 64;
        }
        // Only the visible window of channels gets widgets; scrolling changes firstVisibleRow and
        // rebuilds.
        for (int index = firstVisibleRow; index < Math.min(channels.size(), firstVisibleRow + visibleRows); index++) {
            PagerData.Channel channel = channels.get(index);
            int y = LIST_TOP + (index - firstVisibleRow) * rowHeight;
            boolean selected = channel.id().equals(menu.data().selectedId());
            String caption = displayName(channel);
            if (!expanded) {
                // The row button is created with a narrower fitted caption, then its message is
                // replaced below by a caption fitted to listWidth - 18 and tinted for the selected
                // row.
                PagerButton select = rowButton(fit(caption, listWidth - 28), listX, y, listWidth - 8, rowHeight,
                        ignored -> selectChannel(channel.id()));
                int captionWidth = listWidth - 18;
                Component label = Component.literal(fit(caption, captionWidth));
                if (selected) label = label.copy().withStyle(style -> style.withColor(ACCENT));
                select.setMessage(label);
            } else {
                // Only the selected channel gets an editable name box in expanded mode; the others
                // are buttons that select their channel.
                if (selected) {
                    int nameWidth = Math.max(64, layout.channelLongSignalX() - layout.channelNameX() - 12);
                    nameBox = (EditBox) addRenderableWidget(new SelectableEditBox(font,
                            leftPos + layout.channelNameX(), topPos + layout.channelNameY(index - firstVisibleRow), nameWidth, 18, text("channel_name")));
                    nameBox.setMaxLength(64);
                    // While a rename for this channel is still counting down, the box shows the
                    // unsent draft instead of the stored name, so a rebuild does not wipe what the
                    // user typed.
                    nameBox.setValue(renameChannel != null && renameChannel.equals(channel.id()) && renameDelay > 0
                            ? renameDraft : editableName(channel));
                    nameBox.setHint(text("channel_name"));
                    nameBox.setEditable(channel.writable());
                    nameBox.setTextColor(ACCENT);
                    nameBox.setTextColorUneditable(ACCENT);
                    // Each edit restarts the 8-tick debounce; containerTick sends the rename when
                    // it expires.
                    nameBox.setResponder(value -> {
                        renameChannel = channel.id();
                        renameDraft = value;
                        renameDelay = 8;
                    });
                } else {
                    int nameWidth = Math.max(64, layout.channelLongSignalX() - layout.channelNameX() - 12);
                    // Clicking the name of an unselected row selects that channel; the caption is
                    // fitted to the button width less a 4-pixel margin, never below 64.
                    PagerButton name = rowButton(fit(caption, Math.max(64, nameWidth - 4)),
                            layout.channelNameX(), layout.channelNameY(index - firstVisibleRow), nameWidth, 18,
                            ignored -> selectChannel(channel.id()));
                    name.setMessage(Component.literal(fit(caption, Math.max(64, nameWidth - 4))));
                }
                // Removing a channel first sends any pending rename, so the order of packets
                // matches what the user did.
                Button remove = button("\u00D7", layout.channelRemoveX(),
                        layout.channelActionY(index - firstVisibleRow), 18, 18, ignored -> {
                            flushRename();
                            PagerPackets.action(menu, "remove", channel.id(), "", false);
                        });
                // Remove and long-signal controls are disabled for channels without write access.
                remove.active = channel.writable();
                Button longSignal = button(tr(channel.longSignal() ? "long_signal_enabled" : "long_signal"),
                        layout.channelLongSignalX(), layout.channelActionY(index - firstVisibleRow),
                        layout.channelLongSignalWidth(), 18, ignored -> requestLongSignal(channel));
                longSignal.active = channel.writable();
                // Recorded for tooltip lookup in renderPagerTooltip.
                longButtons.add(new LongButton(channel.id(), longSignal));
            }
        }
        // The composer, message controls and chat geometry exist only in collapsed mode; in
        // expanded mode their fields remain null.
        if (!expanded) buildComposer();
        // Cursor positions are restored only for a box that held focus before the rebuild.
        if (messageBox != null && composerFocused) messageBox.moveCursorTo(composerCursor, false);
        if (nameBox != null && nameFocused
                && menu.data().selectedId().equals(previousSelection)) nameBox.moveCursorTo(nameCursor, false);
        // focusComposer is set when leaving configuration mode, so typing can start at once.
        if (focusComposer || composerFocused) setFocused(messageBox);
        else if (nameFocused && nameBox != null && menu.data().selectedId().equals(previousSelection)) setFocused(nameBox);
        // Ownership snapshot is taken after every widget is added, covering both input children
        // and render-only widgets.
        authoredElements.addAll(children());
        authoredElements.addAll(renderables);
        ownershipInitialized = true;
        observedSelected = menu.data().selectedId();
        // Updating the snapshots here keeps containerTick from seeing the rebuild's own changes
        // and rebuilding again.
        observedStructure = structureKey();
        // Chat geometry may have changed, so the cached message layout is marked stale.
        invalidateMessageLayout();
        // Modal widgets were cleared with the rest, so an open modal is rebuilt on top of the new
        // controls.
        if (modal != Modal.NONE) rebuildModal();
    }

    /**
     * Creates the collapsed-mode header buttons (clear, ringtone, phrases) at fixed offsets from
     * the right edge, then the composer row: avatar toggle, sender-name toggle, message box with
     * the phrase picker button inside its right end, and the send button.
     */
    private void buildComposer() {
        refreshPreferences();
        chatX = layout.chatX();
        chatY = layout.chatY();
        chatWidth = layout.chatWidth();
        chatHeight = layout.chatHeight();
        PagerData.Channel selected = menu.selectedChannel();
        // Clearing sends the request and also empties the local copy at once, resetting the scroll
        // so the empty view is shown straight away.
        clearButton = button("\u00D7", imageWidth - 66, 17, 16, 16, ignored -> {
            PagerData.Channel channel = menu.selectedChannel();
            if (channel == null || !channel.readable()) return;
            PagerPackets.action(menu, "clear_messages", channel.id(), "", false);
            menu.data().clearMessages(channel.id());
            scrollFromBottom = 0;
            invalidateMessageLayout();
        });
        ringtoneButton = button("\u266A", imageWidth - 48, 17, 16, 16, ignored -> openModal(Modal.RINGTONE));
        phrasesButton = button("\u2261", imageWidth - 30, 17, 16, 16, ignored -> openModal(Modal.PHRASES));
        clearButton.active = selected != null && selected.readable();
        ringtoneButton.active = selected != null && selected.readable();
        phrasesButton.active = selected != null && selected.readable();
        int y = layout.composerY();
        // A button-0 press toggles whether the avatar is attached; a button-1 press on the same
        // button opens the avatar modal, handled in mouseClicked.
        avatarButton = button("", chatX + 4, y, 22, 22, ignored -> {
            // Flags are re-read from the channel before toggling so the flip starts from stored
            // state, not from a stale field.
            refreshPreferences();
            includeAvatar = !includeAvatar;
            updatePreferences();
        });
        senderNameButton = button(senderName(), chatX + 29, y, 54, 22, ignored -> {
            refreshPreferences();
            includeName = !includeName;
            updatePreferences();
        });
        int inputX = layout.inputX();
        int sendX = imageWidth - 54;
        // The inner text width is reduced by 18 pixels (the larger of 18 and 16 + 2) so typed text
        // never runs under the phrase picker button drawn over the box's right end.
        messageBox = (EditBox) addRenderableWidget(new SelectableEditBox(font, leftPos + inputX, topPos + y, layout.inputWidth(), 22, text("message")) {
            @Override
            public int getInnerWidth() {
                return Math.max(1, super.getInnerWidth() - Math.max(18, 16 + 2));
            }
        });
        // Length limit comes from the shared channel text limits, counted in UTF-16 units as
        // EditBox counts them.
        messageBox.setMaxLength(ChannelTextLimits.maximumUtf16Length());
        messageBox.setValue(messageDraft);
        messageBox.setHint(text("message_hint"));
        // Every edit updates the draft and re-evaluates whether Send can be pressed.
        messageBox.setResponder(value -> {
            messageDraft = value;
            updateSendState();
        });
        phrasePickerButton = button(phrasePickerOpen ? "\u25BC" : "\u25B2", inputX + layout.inputWidth() - 17, y + 3, 16, 16,
            ignored -> togglePhrasePicker());
        sendButton = button(tr("send"), sendX, y, 45, 22, ignored -> sendMessage());
        updateSendState();
    }

    /**
     * Called after every edit and every tick. Sending, the avatar toggle and the phrase picker
     * need write access; reading-related controls need only read access; with no selected channel
     * everything is disabled.
     */
    private void updateSendState() {
        PagerData.Channel channel = menu.selectedChannel();
        boolean editable = channel != null && channel.writable();
        if (messageBox != null) messageBox.setEditable(editable);
        if (sendButton != null) {
            // Send stays disabled for blank text and for text PagerMessage rejects as wire text,
            // matching the guards in sendMessage.
            sendButton.active = editable && !messageDraft.isBlank() && PagerMessage.validWireText(messageDraft);
        }
        if (avatarButton != null) avatarButton.active = channel != null && channel.writable();
        if (senderNameButton != null) senderNameButton.active = channel != null && channel.readable();
        if (clearButton != null) clearButton.active = channel != null && channel.readable();
        if (ringtoneButton != null) ringtoneButton.active = channel != null && channel.readable();
        if (phrasesButton != null) phrasesButton.active = channel != null && channel.readable();
        if (phrasePickerButton != null) phrasePickerButton.active = editable;
    }

    /**
     * Applies the include flags to the local channel data first and then sends the same values, so
     * the UI reflects the change without waiting for a reply.
     */
    private void updatePreferences() {
        PagerData.Channel channel = menu.selectedChannel();
        if (channel == null || !channel.readable()) return;
        menu.data().configurePreferences(channel.id(), includeAvatar, includeName);
        PagerPackets.action(menu, "preferences", channel.id(), "", includeAvatar, includeName);
    }

    /**
     * A missing channel yields true for both flags. This runs every tick, so local toggles are
     * always overwritten by the stored channel state.
     */
    private void refreshPreferences() {
        PagerData.Channel channel = menu.selectedChannel();
        includeAvatar = channel == null || channel.includeAvatar();
        includeName = channel == null || channel.includeName();
    }

    /**
     * Guards repeat the Send button's enable rule because Enter in the message box reaches here
     * without going through the button.
     */
    private void sendMessage() {
        PagerData.Channel channel = menu.selectedChannel();
        if (channel == null || !channel.writable() || messageDraft.isBlank()
                || !PagerMessage.validWireText(messageDraft)) {
            return;
        }
        refreshPreferences();
        PagerPackets.action(menu, "send", channel.id(), messageDraft, includeAvatar, includeName);
        // The draft is cleared in both places so the responder and later rebuilds agree, and the
        // view scrolls back to the bottom.
        messageDraft = "";
        messageBox.setValue("");
        scrollFromBottom = 0;
        setFocused(messageBox);
    }

    /**
     * Sends a stored phrase with the same preferences as a typed message; the typed draft is left
     * untouched and the picker closes.
     */
    private void sendPhrase(String phrase) {
        PagerData.Channel channel = menu.selectedChannel();
        if (channel == null || !channel.writable() || phrase.isBlank()
            || !PagerMessage.validWireText(phrase)) return;
        refreshPreferences();
        PagerPackets.action(menu, "send", channel.id(), phrase, includeAvatar, includeName);
        phrasePickerOpen = false;
        if (phrasePickerButton != null) phrasePickerButton.setMessage(Component.literal("\u25B2"));
        scrollFromBottom = 0;
        setFocused(messageBox);
    }

    private void togglePhrasePicker() {
        phrasePickerOpen = !phrasePickerOpen;
        if (phrasePickerButton != null) phrasePickerButton.setMessage(Component.literal(phrasePickerOpen ? "\u25BC" : "\u25B2"));
    }

    /**
     * All modals copy the channel's phrases and mappings into the draft lists, and ringtone and
     * avatar state is loaded only for their own modal. Focus is cleared before the rebuild so no
     * main-screen box keeps receiving keys while the modal is open.
     */
    private void openModal(Modal next) {
        PagerData.Channel channel = menu.selectedChannel();
        if (channel == null) return;
        modal = next;
        modalChannel = channel.id();
        phrasePickerOpen = false;
        phraseListScroll = 0;
        phraseValidationMessage = "";
        dirtyPhraseRows.clear();
        phraseValues.clear();
        phraseMappings.clear();
        phraseValues.addAll(channel.phrases());
        for (int i = 0; i < phraseValues.size(); i++) phraseMappings.add(channel.phraseMapping(i));
        if (next == Modal.RINGTONE) {
            ringEnabled = channel.ringtoneEnabled();
            ringStyle = channel.ringtoneStyle();
            ringDisc = channel.ringtoneDisc();
            ringOptions = availableRingtones();
            ringDropdownOpen = false;
            ringVolume = channel.ringtoneVolume();
            ringInterval = Integer.toString(channel.ringtoneIntervalSeconds());
            ringMaxLoops = Integer.toString(channel.ringtoneMaxLoops());
        }
        if (next == Modal.AVATAR) {
            avatarPicker = new PagerAvatarPicker();
            avatarSearch = "";
        }
        setFocused((GuiEventListener) null);
        for (AbstractWidget widget : modalWidgets) widget.setFocused(false);
        rebuildModal();
        // The avatar modal starts with its search box focused so the user can type a filter at
        // once.
        if (next == Modal.AVATAR && modalInput != null) {
            setFocused(modalInput);
            modalInput.setFocused(true);
        }
    }

    /**
     * Closing the phrases modal for a writable channel first tries to save drafts; if validation
     * fails the modal stays open with the error shown.
     */
    private void closeModal() {
        PagerData.Channel phraseChannel = modal == Modal.PHRASES ? menu.data().channel(modalChannel) : null;
        if (modal == Modal.PHRASES && phraseChannel != null && phraseChannel.writable() && !flushPhraseDrafts()) return;
        ringDropdownOpen = false;
        // Modal widgets were never added as children, so removeWidget here only guards against any
        // that were; the list is what actually holds them.
        for (AbstractWidget widget : List.copyOf(modalWidgets)) removeWidget(widget);
        modalWidgets.clear();
        modal = Modal.NONE;
        modalChannel = null;
        modalInput = null;
        phraseAddButton = null;
        phraseEditors.clear();
        mappingEditors.clear();
        draggingPhraseScrollbar = false;
        avatarPicker = null;
        setFocused((GuiEventListener) null);
    }

    /**
     * Recreates every widget of the current modal from the draft fields, so toggles, scrolling and
     * dropdown choices rebuild the whole modal instead of patching widgets. A missing channel
     * closes the modal.
     */
    private void rebuildModal() {
        for (AbstractWidget widget : List.copyOf(modalWidgets)) removeWidget(widget);
        modalWidgets.clear();
        if (modal == Modal.NONE) return;
        PagerData.Channel channel = menu.data().channel(modalChannel);
        if (channel == null) {
            closeModal();
            return;
        }
        // Phrases use up to 420 pixels wide, the others a fixed 310; the modal is centred with at
        // least 20 pixels above it. On a 420-wide panel the phrases modal is 400 wide at x = 10.
        modalWidth = modal == Modal.PHRASES ? Math.min(420, imageWidth - 20) : 310;
        modalHeight = modal == Modal.AVATAR ? Math.min(270, imageHeight - 20) : modal == Modal.RINGTONE ? 166 : 190;
        modalX = (imageWidth - modalWidth) / 2;
        modalY = Math.max(20, (imageHeight - modalHeight) / 2);
        if (modal == Modal.RINGTONE) {
            modalInput = modalEdit(ringInterval, modalX + 104, modalY + 51, 48, 20, value -> ringInterval = value);
            // Interval accepts up to three digits; range clamping happens only on save.
            modalInput.setFilter(value -> value.matches("[0-9]{0,3}"));
            EditBox volume = modalEdit(Integer.toString(ringVolume), modalX + 104, modalY + 77, 48, 20, value -> {
                // Volume is clamped to 0..100 on every edit; an empty or unparsable value leaves
                // the previous volume in place.
                try { ringVolume = Mth.clamp(Integer.parseInt(value), 0, 100); } catch (NumberFormatException ignored) { }
            });
            volume.setFilter(value -> value.matches("[0-9]{0,3}"));
            EditBox maxLoops = modalEdit(ringMaxLoops, modalX + 104, modalY + 103, 48, 20, value -> ringMaxLoops = value);
            // Loop count accepts two digits, matching the 0..99 clamp in saveRingtone.
            maxLoops.setFilter(value -> value.matches("[0-9]{0,2}"));
            modalButton(ringEnabled ? tr("ring_enabled") : tr("ring_disabled"), modalX + 16, modalY + 24, 94, 20,
                    ignored -> { ringEnabled = !ringEnabled; rebuildModal(); });
            // Opening the dropdown takes focus off the text boxes and scrolls so the current
            // choice is the last visible row. With the choice at index 6 and 4 rows the scroll
            // becomes 3; at index 1 it clamps to 0.
            modalButton(fit(selectedRingtoneName(), 154) + " \u25BC", modalX + 116, modalY + 24, 178, 20, ignored -> {
                ringDropdownOpen = !ringDropdownOpen;
                for (AbstractWidget widget : modalWidgets) widget.setFocused(false);
                setFocused((GuiEventListener) null);
                ringDropdownSelection = selectedRingtoneIndex();
                ringDropdownScroll = Mth.clamp(ringDropdownSelection - ringDropdownRows() + 1, 0,
                        Math.max(0, ringOptions.size() - ringDropdownRows()));
            });
            // The volume and loop boxes are passed in so saving reads their current text instead
            // of the stored fields.
            modalButton(tr("save"), modalX + modalWidth - 104, modalY + 134, 44, 20, ignored -> saveRingtone(volume, maxLoops));
            modalButton(tr("cancel"), modalX + modalWidth - 55, modalY + 134, 44, 20, ignored -> closeModal());
        } else if (modal == Modal.AVATAR) {
            if (avatarPicker == null) avatarPicker = new PagerAvatarPicker();
            // An empty avatar string selects the player's own avatar.
            modalButton(tr("avatar_player"), modalX + 12, modalY + 24, modalWidth - 24, 20, ignored -> selectAvatar(""));
            modalInput = modalEdit(avatarSearch, modalX + 12, modalY + 50, modalWidth - 24, 20, value -> {
                avatarSearch = value;
                avatarPicker.search(value);
            });
            modalInput.setMaxLength(128);
            modalInput.setHint(text("avatar_search"));
            // The picker gets absolute logical coordinates; its height leaves room for the header
            // buttons above and the cancel button below.
            avatarPicker.setBounds(leftPos + modalX + 12, topPos + modalY + 78, modalWidth - 24, modalHeight - 113);
            modalButton(tr("cancel"), modalX + modalWidth - 66, modalY + modalHeight - 27, 54, 20, ignored -> closeModal());
        } else {
            // The phrases modal overrides the 190 height chosen above with up to 240 pixels and
            // recentres with only a 10-pixel top margin.
            modalHeight = Math.min(imageHeight - 20, 240);
            modalY = Math.max(10, (imageHeight - modalHeight) / 2);
            buildPhraseRows();
            phraseAddButton = modalButton("+", modalX + 1, modalY + modalHeight - 25, modalWidth - 2, 24,
                ignored -> addPhrase());
            // Adding is disabled for read-only channels and once 32 phrases exist.
            phraseAddButton.active = channel.writable() && phraseValues.size() < 32;
        }
    }

    /**
     * Builds a modal text box tracked only in modalWidgets; a null value becomes an empty box.
     */
    private EditBox modalEdit(String value, int x, int y, int width, int height, Consumer<String> responder) {
        EditBox box = new SelectableEditBox(font, leftPos + x, topPos + y, width, height, Component.empty());
        box.setMaxLength(512);
        box.setValue(value == null ? "" : value);
        box.setResponder(responder);
        modalWidgets.add(box);
        return box;
    }

    /**
     * The local data must accept the avatar before the request is sent; if configureAvatar rejects
     * it, nothing is sent and the modal stays open.
     */
    private void selectAvatar(String avatar) {
        PagerData.Channel channel = menu.data().channel(modalChannel);
        if (channel == null || !channel.writable()
                || !menu.data().configureAvatar(channel.id(), avatar)) return;
        PagerPackets.action(menu, "avatar", channel.id(), avatar, false);
        closeModal();
    }

    private Button modalButton(String label, int x, int y, int width, int height, Button.OnPress action) {
        Button button = Button.builder(Component.literal(label), action)
                .bounds(leftPos + x, topPos + y, width, height).build();
        modalWidgets.add(button);
        return button;
    }

    /**
     * Parses the typed ringtone fields with fallbacks: an unparsable interval or loop count
     * reverts to the channel's stored value, an unparsable volume keeps the last accepted one. The
     * interval is then clamped to 1..60, so "0" saves as 1 and "999" as 60. The values are sent as
     * a JSON object and written to local data so the UI updates at once.
     */
    private void saveRingtone(EditBox volume, EditBox maxLoops) {
        PagerData.Channel channel = menu.data().channel(modalChannel);
        if (channel == null) return;
        int interval;
        try {
            interval = Integer.parseInt(ringInterval.trim());
        } catch (NumberFormatException ignored) {
            interval = channel.ringtoneIntervalSeconds();
        }
        try {
            ringVolume = Mth.clamp(Integer.parseInt(volume.getValue().trim()), 0, 100);
        } catch (NumberFormatException ignored) {
        }
        int loops;
        try {
            loops = Mth.clamp(Integer.parseInt(maxLoops.getValue().trim()), 0, 99);
        } catch (NumberFormatException ignored) {
            loops = channel.ringtoneMaxLoops();
        }
        interval = Mth.clamp(interval, 1, 60);
        JsonObject object = new JsonObject();
        object.addProperty("enabled", ringEnabled);
        object.addProperty("style", ringStyle);
        object.addProperty("disc", ringDisc);
        object.addProperty("interval_seconds", interval);
        object.addProperty("volume", ringVolume);
        object.addProperty("max_loops", loops);
        PagerPackets.action(menu, "ringtone", channel.id(), object.toString(), false);
        menu.data().configureRingtone(channel.id(), ringEnabled, ringStyle, interval, ringVolume, loops, ringDisc);
        closeModal();
    }

    /**
     * Phrase modal geometry: the body starts 53 pixels below the modal top and leaves 99 pixels
     * for header and footer. The text column takes 3/5 of width - 42. For width 400: 358 * 3 / 5 =
     * 214, text width 202, mapping column at modalX + 226 and 130 wide.
     */
    private int phraseBodyTop() { return modalY + 53; }
    private int phraseBodyHeight() { return modalHeight - 99; }
    private int phraseTextWidth() { return (modalWidth - 42) * 3 / 5 - 12; }
    private int phraseMappingX() { return modalX + 12 + (modalWidth - 42) * 3 / 5; }
    private int phraseMappingWidth() { return modalX + modalWidth - 44 - phraseMappingX(); }
    /**
     * Zero when all rows fit, which also hides the scrollbar and disables its hit-testing.
     */
    private int phraseMaximumScroll() { return Math.max(0, phraseContentHeight - phraseBodyHeight()); }

    /**
     * Measures every row from its wrapped phrase text, then creates editors only for rows
     * overlapping the visible body, so off-screen rows have no widgets. Example: with a 9-pixel
     * line height, three wrapped lines give 3 * 11 + 14 = 47 pixels; one line gives 25 and is
     * raised to the 36 minimum.
     */
    private void buildPhraseRows() {
        phraseEditors.clear();
        mappingEditors.clear();
        phraseRowHeights.clear();
        phraseContentHeight = 0;
        for (String value : phraseValues) {
            int lines = font.split(Component.literal(value), phraseTextWidth()).size();
            int height = Math.max(36, lines * (font.lineHeight + 2) + 14);
            phraseRowHeights.add(height);
            phraseContentHeight += height;
        }
        // The scroll is clamped here, so callers may set phraseListScroll to Integer.MAX_VALUE to
        // jump to the end.
        phraseListScroll = Mth.clamp(phraseListScroll, 0, phraseMaximumScroll());
        int y = phraseBodyTop() - phraseListScroll;
        for (int index = 0; index < phraseValues.size(); index++) {
            int height = phraseRowHeights.get(index);
            if (y + height > phraseBodyTop() && y < phraseBodyTop() + phraseBodyHeight()) {
                int row = index;
                // Each editor is 18 pixels tall and centred vertically in its row.
                int inputY = y + (height - 18) / 2;
                EditBox phrase = phraseCellEdit(phraseValues.get(index), modalX + 12,
                    inputY, phraseTextWidth(), 512,
                        value -> updatePhraseDraft(row, value, false));
                phrase.setHint(text("phrase_value_hint"));
                phraseEditors.put(index, phrase);
                EditBox mapping = phraseCellEdit(phraseMappings.get(index), phraseMappingX(),
                    inputY, phraseMappingWidth(),
                    64, value -> updatePhraseDraft(row, value, true));
                mapping.setHint(text("phrase_mapping_hint"));
                mappingEditors.put(index, mapping);
            }
            y += height;
        }
    }

    /**
     * Builds an 18-pixel cell editor that is drawn only while focused; unfocused cells are drawn
     * as wrapped text by renderPhraseEditorRows. Editability follows the modal channel's write
     * access.
     */
    private EditBox phraseCellEdit(String value, int x, int y, int width, int limit, Consumer<String> responder) {
        EditBox box = new SelectableEditBox(font, leftPos + x, topPos + y, width, 18, Component.empty()) {
            @Override
            public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
                if (isFocused()) super.renderWidget(graphics, mouseX, mouseY, partialTicks);
            }
        };
        box.setMaxLength(limit);
        box.setValue(value);
        box.setTextColor(TEXT);
        PagerData.Channel channel = menu.data().channel(modalChannel);
        box.setEditable(channel != null && channel.writable());
        box.setTextColorUneditable(MUTED);
        box.setResponder(responder);
        modalWidgets.add(box);
        return box;
    }

    /**
     * Records an edit to one cell, marks the row dirty, clears any old error and restarts the
     * 8-tick autosave countdown. Ignored for read-only channels and out-of-range indices.
     */
    private void updatePhraseDraft(int index, String value, boolean mapping) {
        PagerData.Channel channel = menu.data().channel(modalChannel);
        if (channel == null || !channel.writable() || index < 0 || index >= phraseValues.size()) return;
        if (mapping) phraseMappings.set(index, value); else phraseValues.set(index, value);
        dirtyPhraseRows.add(index);
        phraseValidationMessage = "";
        phraseSaveDelay = 8;
    }

    /**
     * Validates and sends dirty rows one at a time, stopping at the first invalid row and leaving
     * it and any later rows dirty; rows already sent stay sent. A blank row beyond the channel's
     * stored phrases is silently dropped, while blanking a stored phrase is an error. Text over
     * 256 code points, an invalid mapping, or a mapping equal to another row's normalized mapping
     * also fail. A missing channel counts as success.
     */
    private boolean flushPhraseDrafts() {
        PagerData.Channel channel = menu.data().channel(modalChannel);
        if (channel == null) return true;
        // Iterates over a copy because rows are removed from the set inside the loop.
        for (int index : List.copyOf(dirtyPhraseRows)) {
            if (index >= phraseValues.size()) {
                dirtyPhraseRows.remove(index);
                continue;
            }
            String phrase = phraseValues.get(index).strip();
            String mapping = phraseMappings.get(index).strip();
            if (phrase.isEmpty() && index >= channel.phrases().size()) {
                dirtyPhraseRows.remove(index);
                continue;
            }
            if (phrase.isEmpty()) {
                phraseValidationMessage = tr("phrase_empty");
                return false;
            }
            if (phrase.codePointCount(0, phrase.length()) > 256) {
                phraseValidationMessage = tr("phrase_too_long");
                return false;
            }
            // The mapping is checked against PagerData's rules before conflicts; an empty mapping
            // skips the conflict scan.
            if (!PagerData.validMapping(mapping)) {
                phraseValidationMessage = tr("mapping_invalid");
                return false;
            }
            if (!mapping.isEmpty()) {
                for (int other = 0; other < phraseMappings.size(); other++) {
                    if (other != index && mapping.equals(
                            PagerData.normalizeMapping(phraseMappings.get(other)))) {
                        phraseValidationMessage = tr("mapping_conflict");
                        return false;
                    }
                }
            }
            // The local data store has the final say; a refusal is reported as a mapping conflict
            // and nothing is sent.
            if (!menu.data().setPhrase(channel.id(), index, phrase,
                    mapping)) {
                phraseValidationMessage = tr("mapping_conflict");
                return false;
            }
            JsonObject object = new JsonObject();
            object.addProperty("index", index);
            object.addProperty("value", phrase);
            object.addProperty("mapping", mapping);
            PagerPackets.action(menu, "phrase_put", channel.id(), object.toString(), false);
            dirtyPhraseRows.remove(index);
        }
        // Reached only when every dirty row was handled, so the pending autosave is cancelled.
        phraseSaveDelay = 0;
        phraseValidationMessage = "";
        return true;
    }

    /**
     * Saves pending edits first; if that fails or 32 rows exist, nothing happens. An existing
     * empty row is focused instead of adding another; only exact empty strings count, so a
     * whitespace-only row does not.
     */
    private void addPhrase() {
        PagerData.Channel channel = menu.data().channel(modalChannel);
        if (channel == null || !channel.writable() || !flushPhraseDrafts()
            || phraseValues.size() >= 32) return;
        int blank = phraseValues.indexOf("");
        if (blank >= 0) {
            focusPhraseRow(blank, false);
            return;
        }
        phraseValues.add("");
        phraseMappings.add("");
        // Integer.MAX_VALUE is clamped in buildPhraseRows to the last scroll position, so the new
        // row is in view and has an editor to focus.
        phraseListScroll = Integer.MAX_VALUE;
        rebuildModal();
        focusPhraseRow(phraseValues.size() - 1, false);
    }

    /**
     * Focus moves only if the row currently has an editor, which means it lies inside the visible
     * body.
     */
    private void focusPhraseRow(int index, boolean mapping) {
        EditBox box = (mapping ? mappingEditors : phraseEditors).get(index);
        if (box != null) {
            for (AbstractWidget widget : modalWidgets) widget.setFocused(false);
            setFocused(box);
            box.setFocused(true);
        }
    }

    /**
     * Rows already stored on the channel are removed on the server and locally; unsaved trailing
     * rows are only dropped from the drafts. Dirty indices above the removed row shift down by
     * one: dirty {1, 3, 4} after removing row 3 becomes {1, 3}.
     */
    private void removePhrase(int index) {
        PagerData.Channel channel = menu.data().channel(modalChannel);
        if (channel == null || !channel.writable() || index < 0 || index >= phraseValues.size()) return;
        if (index < channel.phrases().size()) {
            PagerPackets.action(menu, "phrase_remove", channel.id(), Integer.toString(index), false);
            menu.data().removePhrase(channel.id(), index);
        }
        phraseValues.remove(index);
        phraseMappings.remove(index);
        Set<Integer> remaining = new LinkedHashSet<>();
        for (int dirty : dirtyPhraseRows) if (dirty != index) remaining.add(dirty > index ? dirty - 1 : dirty);
        dirtyPhraseRows.clear();
        dirtyPhraseRows.addAll(remaining);
        phraseValidationMessage = "";
        setFocused((GuiEventListener) null);
        rebuildModal();
    }

    /**
     * Out-of-range styles are clamped to 0..3, so an unknown style shows one of the four built-in
     * names.
     */
    private String ringStyleName(int style) {
        return tr(new String[] { "ring_bell", "ring_chime", "ring_pling", "ring_bit" }[Mth.clamp(style, 0, 3)]);
    }

    /**
     * Lists the four built-in styles first, then every registered item that PagerRingtones
     * resolves to a disc song in the current level, sorted by song name and then item id. Without
     * a level only the four styles are offered. Disc options carry style 0.
     */
    private List<RingOption> availableRingtones() {
        List<RingOption> result = new ArrayList<>();
        for (int style = 0; style <= 3; style++) result.add(new RingOption(style, "", ringStyleName(style)));
        List<RingOption> discs = new ArrayList<>();
        if (minecraft != null && minecraft.level != null) {
            for (Item item : BuiltInRegistries.ITEM) {
                String id = BuiltInRegistries.ITEM.getKey(item).toString();
                PagerRingtones.discSong(id, minecraft.level.registryAccess())
                        .ifPresent(song -> discs.add(new RingOption(0, id,
                                song.value().description().getString())));
            }
        }
        discs.sort(Comparator.comparing(RingOption::name).thenComparing(RingOption::disc));
        result.addAll(discs);
        return List.copyOf(result);
    }

    /**
     * Disc options match by item id; built-in options match an empty disc and the same style. With
     * no match, index 0 is returned.
     */
    private int selectedRingtoneIndex() {
        for (int index = 0; index < ringOptions.size(); index++) {
            RingOption option = ringOptions.get(index);
            if (option.disc().equals(ringDisc) && (!ringDisc.isEmpty() || option.style() == ringStyle)) return index;
        }
        return 0;
    }

    private String selectedRingtoneName() {
        // Falls back to the style name if the option list was never loaded.
        return ringOptions.isEmpty() ? ringStyleName(ringStyle) : ringOptions.get(selectedRingtoneIndex()).name();
    }

    /**
     * The dropdown shows at most four rows.
     */
    private int ringDropdownRows() { return Math.min(4, ringOptions.size()); }

    /**
     * Applies the chosen option to the ringtone draft and rebuilds so the dropdown button shows
     * the new name; out-of-range indices are ignored.
     */
    private void selectRingtone(int index) {
        if (index < 0 || index >= ringOptions.size()) return;
        RingOption option = ringOptions.get(index);
        ringStyle = option.style();
        ringDisc = option.disc();
        ringDropdownOpen = false;
        rebuildModal();
    }

    private record RingOption(int style, String disc, String name) { }

    /**
     * Selecting the already selected channel does nothing. Otherwise the pending rename is sent
     * first, the local selection changes immediately and the server is told, then widgets are
     * rebuilt.
     */
    private void selectChannel(UUID id) {
        if (id.equals(menu.data().selectedId())) return;
        flushRename();
        phrasePickerOpen = false;
        menu.select(id);
        PagerPackets.action(menu, "select", id, "", false);
        scrollFromBottom = 0;
        rebuildControls(false);
    }

    /**
     * Switching modes resets the list to the top, then scrolls just enough to keep the selection
     * visible with the new row count; leaving configuration mode focuses the composer.
     */
    private void toggleConfiguration() {
        flushRename();
        phrasePickerOpen = false;
        expanded = !expanded;
        firstVisibleRow = 0;
        visibleRows = layout.visibleRows(expanded);
        ensureSelectionVisible();
        rebuildControls(!expanded);
    }

    /**
     * Moves the window by the minimum amount to include the selected channel. With 5 visible rows,
     * first row 0 and selection at index 7, the first row becomes 3. No change when nothing is
     * selected or it is already visible.
     */
    private void ensureSelectionVisible() {
        List<PagerData.Channel> channels = menu.data().channels();
        for (int i = 0; i < channels.size(); i++) {
            if (!channels.get(i).id().equals(menu.data().selectedId())) continue;
            if (i < firstVisibleRow) firstVisibleRow = i;
            else if (i >= firstVisibleRow + visibleRows) firstVisibleRow = i - visibleRows + 1;
            return;
        }
    }

    /**
     * Sends the rename only while a countdown is active, the channel still exists and is writable,
     * and the draft differs from the stored editable name; the pending state is cleared in every
     * case past the first guard.
     */
    private void flushRename() {
        if (renameChannel == null || renameDelay <= 0) return;
        PagerData.Channel channel = menu.data().channel(renameChannel);
        if (channel != null && channel.writable() && !editableName(channel).equals(renameDraft)) {
            PagerPackets.action(menu, "rename", renameChannel, renameDraft, false);
        }
        renameDelay = 0;
        renameChannel = null;
    }

    /**
     * Turning long signal off is sent directly. Turning it on is sent pre-confirmed when the skip
     * setting is on, otherwise the confirmation overlay opens and focus is cleared so no box keeps
     * typing under it.
     */
    private void requestLongSignal(PagerData.Channel channel) {
        flushRename();
        if (channel.longSignal()) {
            PagerPackets.action(menu, "long", channel.id(), "", false);
        } else if (AFNRemoteConfig.skipInfiniteRangeConfirmation()) {
            PagerPackets.action(menu, "long", channel.id(), "", true);
        } else {
            confirmingChannel = channel.id();
            rememberConfirmation = false;
            setFocused((GuiEventListener) null);
        }
    }

    /**
     * Steps run in order each tick: reload preferences, advance the rename debounce (paused while
     * the confirmation overlay is open), rebuild if selection or structure changed, close a modal
     * whose channel vanished or became unreadable, advance phrase autosave, resync the name box,
     * and refresh enablement.
     */
    @Override
    protected void containerTick() {
        super.containerTick();
        refreshPreferences();
        if (renameDelay > 0 && !longSignalConfirmationOpen()) {
            // At a count of 1 the rename is sent rather than decremented, so the flush happens
            // exactly once at the end of the countdown.
            if (renameDelay == 1) flushRename();
            else renameDelay--;
        }
        boolean selectionChanged = !menu.data().selectedId().equals(observedSelected);
        if (selectionChanged || !structureKey().equals(observedStructure)) {
            if (selectionChanged) {
                scrollFromBottom = 0;
                ensureSelectionVisible();
            }
            rebuildControls(false);
        }
        PagerData.Channel selected = menu.selectedChannel();
        if (modal != Modal.NONE) {
            PagerData.Channel modalRow = menu.data().channel(modalChannel);
            // Unsaved phrase edits are discarded before closing, so closeModal neither tries to
            // save them nor refuses to close.
            if (modalRow == null || !modalRow.readable()) {
                dirtyPhraseRows.clear();
                phraseSaveDelay = 0;
                closeModal();
            }
        }
        // The countdown only advances while the phrases modal is open; reaching zero saves dirty
        // rows.
        if (modal == Modal.PHRASES && phraseSaveDelay > 0 && --phraseSaveDelay == 0) flushPhraseDrafts();
        // When the name box is not being edited and no rename is pending, it is updated to the
        // stored name. The responder is detached during setValue so the sync does not start a
        // rename of its own.
        if (nameBox != null && !nameBox.isFocused() && renameDelay == 0
                && selected != null && !nameBox.getValue().equals(editableName(selected))) {
            nameBox.setResponder(null);
            nameBox.setValue(editableName(selected));
            nameBox.setResponder(value -> {
                renameChannel = selected.id();
                renameDraft = value;
                renameDelay = 8;
            });
        }
        updateSendState();
    }

    /**
     * Builds a fingerprint of everything that changes which widgets exist or how they are
     * labelled. The selected channel's name is left out in expanded mode, so a rename arriving
     * from the server does not rebuild and replace the name box being typed into.
     */
    private String structureKey() {
        StringBuilder key = new StringBuilder();
        key.append(menu.data().selectedId()).append('|');
        for (PagerData.Channel channel : menu.data().channels()) {
            key.append(channel.id()).append(':')
                    .append(channel.id().equals(menu.data().selectedId()) && expanded ? "" : displayName(channel))
                    .append(':')
                    .append(channel.longSignal()).append(':')
                    .append(channel.readable()).append(':').append(channel.writable()).append('|');
        }
        return key.toString();
    }

    /**
     * Draws only the pager panel; no other screen backdrop is drawn.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY,
                                 float partialTick) {
        renderBg(graphics, partialTick, mouseX, mouseY);
    }

    /**
     * Pointer coordinates are converted to panel space before any widget sees them. The pose
     * scales around leftPos/topPos: with uiScale 0.8 and leftPos 100, a point at x = 150 is drawn
     * at 140. The modal and the tooltips are drawn outside the scaled pose and handle scaling
     * themselves.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        mapHits.clear();
        int pointerX = (int) Math.round(logicalX(mouseX));
        int pointerY = (int) Math.round(logicalY(mouseY));
        graphics.pose().pushPose();
        graphics.pose().translate(leftPos, topPos, 0.0F);
        graphics.pose().scale(uiScale, uiScale, 1.0F);
        graphics.pose().translate(-leftPos, -topPos, 0.0F);
        super.render(graphics, pointerX, pointerY, partialTick);
        renderComposerAvatars(graphics);
        renderUnreadIndicators(graphics);
        // The phrase picker is drawn at a raised depth so it covers the message view and composer.
        if (phrasePickerOpen && !expanded && modal == Modal.NONE) {
            graphics.pose().pushPose();
            graphics.pose().translate(0.0F, 0.0F, 600.0F);
            renderPhrasePicker(graphics, pointerX, pointerY);
            graphics.pose().popPose();
        }
        graphics.pose().popPose();
        if (modal != Modal.NONE) renderModal(graphics, mouseX, mouseY, partialTick);
        else if (!longSignalConfirmationOpen() && !phrasePickerOpen) {
            renderPagerTooltip(graphics, mouseX, mouseY);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        PagerGuiSprites.drawPanel(graphics, leftPos, topPos, imageWidth, imageHeight);
        graphics.drawString(font, text("channels"), leftPos + listX + 4, topPos + 19, TEXT, false);
        int end = Math.min(menu.data().channels().size(), firstVisibleRow + visibleRows);
        for (int i = firstVisibleRow; i < end; i++) {
            PagerData.Channel channel = menu.data().channels().get(i);
            int y = LIST_TOP + (i - firstVisibleRow) * rowHeight;
            PagerGuiSprites.drawChannelRow(graphics, leftPos + listX, topPos + y,
                    Math.max(1, listWidth - (expanded ? 0 : 8)), rowHeight);
            boolean selected = channel.id().equals(menu.data().selectedId());
            int rowWidth = listWidth - (expanded ? 0 : 8);
            // mouseX here is already the logical pointer passed through super.render, so the hover
            // test uses unscaled panel coordinates.
            boolean hovered = modal == Modal.NONE && !longSignalConfirmationOpen()
                    && mouseX >= leftPos + listX && mouseX < leftPos + listX + rowWidth
                    && mouseY >= topPos + y && mouseY < topPos + y + rowHeight;
            // Selected rows get a stronger tint than hovered ones, plus a thin bar at the left
            // edge.
            if (selected || hovered) {
                graphics.fill(leftPos + listX + 1, topPos + y + 1, leftPos + listX + rowWidth - 1,
                        topPos + y + rowHeight - 1, selected ? 0x3593C5E2 : 0x229FC7E8);
                graphics.fill(leftPos + listX + 2, topPos + y + 2, leftPos + listX + 4,
                        topPos + y + rowHeight - 2, 0xFF8ABBD7);
            }
            // Expanded rows show two frequency slot frames and a label; the slots themselves
            // belong to the menu.
            if (expanded) {
                slotBackground(graphics, layout.channelFrequencyX(0),
                        layout.channelFrequencyY(i - firstVisibleRow));
                slotBackground(graphics, layout.channelFrequencyX(1),
                        layout.channelFrequencyY(i - firstVisibleRow));
                graphics.drawString(font, text("frequency"), leftPos + layout.channelFrequencyLabelX(),
                        topPos + y + 10, MUTED, false);
            }
        }
        drawListScrollbar(graphics);
        // In expanded mode the 36 player inventory slot frames are drawn and the chat area is
        // skipped.
        if (expanded) {
            graphics.drawString(font, playerInventoryTitle, leftPos + 15, topPos + 19, TEXT, false);
            for (int index = 0; index < 36; index++) {
                slotBackground(graphics, layout.inventorySlotX(index), layout.inventorySlotY(index));
            }
            return;
        }
        graphics.vLine(leftPos + listX + listWidth + 1, topPos + 14, topPos + imageHeight - 17, 0xFF454545);
        PagerData.Channel channel = menu.selectedChannel();
        graphics.drawString(font, channel == null ? tr("message") : fit(displayName(channel), chatWidth - 82),
                leftPos + chatX + 4, topPos + 19, TEXT, false);
        graphics.hLine(leftPos + chatX + 3, leftPos + chatX + chatWidth - 4, topPos + layout.composerY() - 7, 0xFF454545);
        renderMessages(graphics, channel);
    }

    /**
     * Draws a red dot just after each visible unread channel's caption. Captions on buttons are
     * centred, so the caption's right edge is the centre plus half its width; the selected row in
     * expanded mode uses the name box text or its hint instead. The dot is kept clear of the
     * long-signal button or the row's right edge.
     */
    private void renderUnreadIndicators(GuiGraphics graphics) {
        if (modal != Modal.NONE || longSignalConfirmationOpen()) return;
        int end = Math.min(menu.data().channels().size(), firstVisibleRow + visibleRows);
        for (int index = firstVisibleRow; index < end; index++) {
            PagerData.Channel channel = menu.data().channels().get(index);
            if (channel.unread() <= 0) continue;
            int row = index - firstVisibleRow;
            int x;
            int y;
            if (expanded) {
                int nameWidth = Math.max(64, layout.channelLongSignalX() - layout.channelNameX() - 12);
                boolean selected = channel.id().equals(menu.data().selectedId());
                if (selected) {
                    String value = nameBox == null ? displayName(channel)
                            : nameBox.getValue().isBlank() ? text("channel_name").getString() : nameBox.getValue();
                    x = leftPos + layout.channelNameX() + 4
                            + font.width(fit(value, nameWidth - 8)) + 2;
                } else {
                    String caption = fit(displayName(channel), Math.max(64, nameWidth - 4));
                    int textCenter = leftPos + layout.channelNameX() + nameWidth / 2;
                    x = textCenter + font.width(caption) / 2 + 2;
                }
                x = Math.min(leftPos + layout.channelLongSignalX() - 6, x);
                y = topPos + layout.channelNameY(row) + 2;
            } else {
                int rowWidth = listWidth - 8;
                String caption = fit(displayName(channel), listWidth - 18);
                int textCenter = leftPos + listX + rowWidth / 2;
                x = Math.min(leftPos + listX + rowWidth - 6,
                        textCenter + font.width(caption) / 2 + 2);
                y = topPos + LIST_TOP + row * rowHeight + 5;
            }
            drawUnreadDot(graphics, x, y);
        }
    }

    /**
     * Draws a 5 x 5 dot with dark outline and cut corners, raised in depth so it stays above the
     * row buttons.
     */
    private static void drawUnreadDot(GuiGraphics graphics, int x, int y) {
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 100.0F);
        graphics.fill(x + 1, y, x + 4, y + 1, 0xFF771919);
        graphics.fill(x, y + 1, x + 5, y + 4, 0xFF771919);
        graphics.fill(x + 1, y + 1, x + 4, y + 4, 0xFFFF3434);
        graphics.fill(x + 1, y + 4, x + 4, y + 5, 0xFF771919);
        graphics.pose().popPose();
    }

    /**
     * An 18-pixel frame around a 16-pixel slot, with a lighter top and left edge.
     */
    private void slotBackground(GuiGraphics graphics, int x, int y) {
        graphics.fill(leftPos + x - 1, topPos + y - 1, leftPos + x + 17, topPos + y + 17, 0xFF373737);
        graphics.fill(leftPos + x, topPos + y, leftPos + x + 16, topPos + y + 16, 0xFF151515);
        graphics.hLine(leftPos + x - 1, leftPos + x + 16, topPos + y - 1, 0xFF777777);
        graphics.vLine(leftPos + x - 1, topPos + y - 1, topPos + y + 16, 0xFF777777);
    }

    /**
     * In expanded mode the 36 player inventory slots get a plain translucent highlight instead of
     * the inherited one.
     */
    @Override
    protected void renderSlotHighlight(GuiGraphics graphics, Slot slot, int mouseX, int mouseY,
                                       float partialTick) {
        if (expanded && slot.index < 36) graphics.fill(slot.x - 1, slot.y - 1, slot.x + 17, slot.y + 17, 0x70FFFFFF);
        else super.renderSlotHighlight(graphics, slot, mouseX, mouseY, partialTick);
    }

    /**
     * Lays out the messages if needed, then draws those overlapping the chat area inside a scissor
     * rectangle. The scissor bounds are passed through the current pose because the panel is
     * scaled. When scrollFromBottom is 0 the last message ends at the chat bottom: with 300 pixels
     * of content and a 120-pixel view, drawing starts at chatY - 180.
     */
    private void renderMessages(GuiGraphics graphics, PagerData.Channel channel) {
        // The map renderer is told a new frame has started even when nothing is drawn.
        mapRenderer.beginFrame();
        if (channel == null || !channel.readable()) {
            graphics.drawCenteredString(font,
                    text(channel == null ? "start_hint" : "read_denied"),
                    leftPos + chatX + chatWidth / 2, topPos + chatY + chatHeight / 2,
                    MUTED);
            return;
        }
        updateMessageLayout(channel);
        if (messageLayouts.isEmpty()) {
            graphics.drawCenteredString(font, text("no_messages"), leftPos + chatX + chatWidth / 2,
                    topPos + chatY + chatHeight / 2, MUTED);
            return;
        }
        int maxScroll = Math.max(0, messagesHeight - chatHeight);
        scrollFromBottom = Mth.clamp(scrollFromBottom, 0, maxScroll);
        int y = topPos + chatY - maxScroll + (int) Math.round(scrollFromBottom);
        Vector3f clipMin = graphics.pose().last().pose().transformPosition(
                leftPos + chatX + 2, topPos + chatY, 0.0F, new Vector3f());
        Vector3f clipMax = graphics.pose().last().pose().transformPosition(
            leftPos + chatX + chatWidth - 8, topPos + chatY + chatHeight, 0.0F,
                new Vector3f());
        // Pending batched draws are flushed before and after the scissor so only this section's
        // drawing is clipped.
        graphics.flush();
        graphics.enableScissor(Mth.floor(clipMin.x()), Mth.floor(clipMin.y()),
            Mth.ceil(clipMax.x()), Mth.ceil(clipMax.y()));
        try {
            for (MessageLayout row : messageLayouts) {
                if (y + row.height() >= topPos + chatY && y < topPos + chatY + chatHeight) {
                    boolean outgoing = row.message().outgoing();
                    int x = leftPos + chatX + 5;
                    // Outgoing messages are right-aligned with the avatar on the right; incoming
                    // ones start 26 pixels right of their avatar.
                    int avatarX = outgoing ? leftPos + chatX + chatWidth - 30 : x;
                    int textRight = avatarX - 6;
                    PagerAvatarRenderer.render(graphics, row.message().avatar(), avatarX, y + 1, 20);
                    String name = fit(row.message().name().isEmpty() ? tr("anonymous") : row.message().name(),
                            chatWidth - 42);
                    graphics.drawString(font, name, outgoing ? textRight - font.width(name) : x + 26,
                            y, outgoing ? ACCENT : MUTED, false);
                    int lineY = y + 12;
                    for (MessageContentRow contentRow : row.rows()) {
                        int lineX = outgoing ? textRight - contentRow.width() : x + 26;
                        for (MessageContentPart part : contentRow.parts()) {
                            if (part.map() != null) {
                                int cardX = lineX + part.x();
                                boolean visible = PagerScreenLayout.mapCardVisible(cardX, lineY,
                                        part.width(), contentRow.height(), leftPos + chatX + 2,
                                        topPos + chatY, leftPos + chatX + chatWidth - 8,
                                        topPos + chatY + chatHeight);
                                if (!visible) continue;
                                // Only the first four visible map cards get a full preview; later
                                // ones show a flat box with the map summary. Every visible card,
                                // of either kind, is recorded for click hit-testing.
                                if (mapHits.size() < 4) {
                                    mapRenderer.renderPreview(graphics, part.map(), cardX, lineY,
                                            part.width(), contentRow.height());
                                } else {
                                    graphics.fill(cardX, lineY, cardX + part.width(),
                                            lineY + contentRow.height(), 0xFF15201C);
                                    graphics.drawString(font, fit(part.map().summary(), part.width() - 8),
                                            cardX + 4, lineY + 5, MUTED, false);
                                }
                                mapHits.add(new MapHit(part.map(), cardX, lineY, part.width(), contentRow.height()));
                                continue;
                            }
                            if (part.item().isEmpty()) {
                                graphics.drawString(font, part.text(), lineX + part.x(),
                                        lineY + (contentRow.height() - font.lineHeight) / 2,
                                        TEXT, false);
                            } else {
                                // Stock items show the icon centred in the part, with the amount
                                // drawn at 0.6 scale and right-aligned to the part's bottom-right
                                // corner, raised so it covers the icon.
                                int iconX = lineX + part.x() + (part.width() - 16) / 2;
                                int iconY = lineY + 1;
                                graphics.renderItem(part.item(), iconX, iconY);
                                String amount = part.text();
                                graphics.pose().pushPose();
                                graphics.pose().translate(
                                        lineX + part.x() + part.width(),
                                        lineY + contentRow.height() - 6, 200);
                                graphics.pose().scale(0.6F, 0.6F, 1.0F);
                                graphics.drawString(font, amount, -font.width(amount), 0,
                                        TEXT, true);
                                graphics.pose().popPose();
                            }
                        }
                        lineY += contentRow.height();
                    }
                }
                y += row.height();
            }
        } finally {
            graphics.flush();
            graphics.disableScissor();
        }
        // Thumb height is proportional to the visible fraction with a 12-pixel minimum: a
        // 120-pixel view over 300 pixels of content gives 48. Fully scrolled up puts the thumb at
        // the top.
        if (maxScroll > 0) {
            int barX = leftPos + chatX + chatWidth - 6;
            int thumbHeight = Math.max(12, chatHeight * chatHeight / messagesHeight);
            int thumbY = topPos + chatY + (int) ((maxScroll - scrollFromBottom) / maxScroll
                    * (chatHeight - thumbHeight));
            graphics.fill(barX, topPos + chatY, barX + 4, topPos + chatY + chatHeight, 0xFF303030);
            graphics.fill(barX, thumbY, barX + 4, thumbY + thumbHeight, 0xFFAAAAAA);
        }
    }

    /**
     * Rebuilds the layout only when the message list or the wrap width changed. Each message is
     * its content height plus 12 for the name line, at least 27, plus 8 spacing. If the user had
     * scrolled up, growth is added to scrollFromBottom so the same messages stay in view: scrolled
     * 50 with 35 new pixels becomes 85.
     */
    private void updateMessageLayout(PagerData.Channel channel) {
        List<PagerMessage> messages = channel.messages();
        int wrapWidth = Math.max(1, chatWidth - 42);
        if (messages.equals(observedMessages) && observedWrapWidth == wrapWidth) return;
        int oldHeight = messagesHeight;
        messageLayouts.clear();
        messagesHeight = 0;
        for (PagerMessage message : messages) {
            List<MessageContentRow> rows = layoutMessageContent(message, wrapWidth);
            int height = 0;
            for (MessageContentRow row : rows) height += row.height();
            height = Math.max(27, 12 + height) + 8;
            messageLayouts.add(new MessageLayout(message, rows, height));
            messagesHeight += height;
        }
        if (scrollFromBottom > 0 && oldHeight > 0) {
            scrollFromBottom += Math.max(0, messagesHeight - oldHeight);
        }
        // A copy is stored so later changes to the channel's list are detected by equals.
        observedMessages = List.copyOf(messages);
        observedWrapWidth = wrapWidth;
    }

    /**
     * Greedy line layout per code point: text is added until the next character would pass the
     * width, a newline always breaks, and a character is never wrapped at the start of a line, so
     * an over-wide character sits alone. Map segments take a whole row; stock segments are an icon
     * part or a wrapped text fallback. The result always has at least one row.
     */
    private List<MessageContentRow> layoutMessageContent(PagerMessage message, int width) {
        List<MessageContentRow> rows = new ArrayList<>();
        List<MessageContentPart> parts = new ArrayList<>();
        int x = 0;
        int rowHeight = font.lineHeight + 1;
        for (PagerMessage.ContentSegment segment : message.contentSegments()) {
            if (segment instanceof PagerMessage.TextSegment text) {
                StringBuilder run = new StringBuilder();
                int runX = x;
                for (int index = 0; index < text.text().length();) {
                    int point = text.text().codePointAt(index);
                    index += Character.charCount(point);
                    String character = new String(Character.toChars(point));
                    int advance = font.width(character);
                    // The x > 0 test stops a line break before anything has been placed on the
                    // current line.
                    if (point == '\n' || x > 0 && x + advance > width) {
                        if (!run.isEmpty()) {
                            parts.add(new MessageContentPart(run.toString(), ItemStack.EMPTY,
                                    runX, x - runX));
                            run.setLength(0);
                        }
                        rows.add(new MessageContentRow(List.copyOf(parts), x, rowHeight));
                        parts.clear();
                        x = 0;
                        runX = 0;
                        rowHeight = font.lineHeight + 1;
                        // A newline only ends the line; it is never added to the text.
                        if (point == '\n') continue;
                    }
                    run.appendCodePoint(point);
                    x += advance;
                }
                if (!run.isEmpty()) {
                    parts.add(new MessageContentPart(run.toString(), ItemStack.EMPTY, runX, x - runX));
                }
                continue;
            }
            if (segment instanceof PagerMessage.MapSegment map) {
                // A map card closes any open text row and occupies its own row at the layout's
                // card size.
                if (!parts.isEmpty()) rows.add(new MessageContentRow(List.copyOf(parts), x, rowHeight));
                parts.clear();
                rows.add(new MessageContentRow(List.of(new MessageContentPart("", ItemStack.EMPTY,
                        0, layout.mapCardWidth(), map.map())), layout.mapCardWidth(), layout.mapCardHeight()));
                x = 0;
                rowHeight = font.lineHeight + 1;
                continue;
            }
            if (segment instanceof PagerMessage.StockSegment stock) {
                StockDisplayPayload.Entry entry = stock.entry();
                ItemStack icon = DisplayItemResolver.resolve(entry.iconKey());
                String amount = Long.toString(entry.amount());
                String fallback = entry.item() + " \u00D7 " + amount;
                // With an icon, the part is wide enough for the 16-pixel icon plus margin or the
                // scaled amount: an amount 24 pixels wide gives ceil(14.4) + 2 = 17, raised to 22.
                int partWidth = icon.isEmpty() ? font.width(fallback)
                        : Math.max(16 + 6, (int) Math.ceil(font.width(amount) * 0.6) + 2);
                if (x > 0 && x + partWidth > width) {
                    rows.add(new MessageContentRow(List.copyOf(parts), x, rowHeight));
                    parts.clear();
                    x = 0;
                    rowHeight = font.lineHeight + 1;
                }
                if (icon.isEmpty()) {
                    // Without an icon the fallback text is split to the full width, and each split
                    // line starts a new row; the last line stays open so following segments
                    // continue on it.
                    for (var line : font.split(Component.literal(fallback), width)) {
                        StringBuilder plain = new StringBuilder();
                        line.accept((index, style, codePoint) -> {
                            plain.appendCodePoint(codePoint);
                            return true;
                        });
                        if (!parts.isEmpty()) {
                            rows.add(new MessageContentRow(List.copyOf(parts), x, rowHeight));
                            parts.clear();
                        }
                        int lineWidth = font.width(plain.toString());
                        parts.add(new MessageContentPart(plain.toString(),
                                ItemStack.EMPTY, 0, lineWidth));
                        x = lineWidth;
                        rowHeight = font.lineHeight + 1;
                    }
                } else {
                    parts.add(new MessageContentPart(amount, icon, x, partWidth));
                    // A 2-pixel gap separates consecutive stock icons.
                    x += partWidth + 2;
                    // Rows holding an icon are at least 23 pixels tall to fit the icon and the
                    // amount below it.
                    rowHeight = Math.max(rowHeight, 16 + 7);
                }
            }
        }
        // An empty message still yields one empty row, so its height is never zero.
        if (!parts.isEmpty() || rows.isEmpty()) {
            rows.add(new MessageContentRow(List.copyOf(parts), x, rowHeight));
        }
        return List.copyOf(rows);
    }

    /**
     * Forces the next updateMessageLayout to rebuild and drops map hit areas that no longer match
     * the layout.
     */
    private void invalidateMessageLayout() {
        observedWrapWidth = -1;
        mapHits.clear();
    }

    /**
     * Draws the sender avatar over the avatar button (the channel's configured avatar, or the
     * player's own when none is set) and marks disabled avatar or name inclusion with a red
     * stroke. senderNameButton is always built together with avatarButton, so it is non-null here.
     */
    private void renderComposerAvatars(GuiGraphics graphics) {
        if (expanded || avatarButton == null || minecraft == null || minecraft.player == null) return;
        refreshPreferences();
        PagerData.Channel channel = menu.selectedChannel();
        String avatar = channel != null && !channel.senderAvatar().isEmpty() ? channel.senderAvatar() : "player:" + minecraft.player.getUUID();
        PagerAvatarRenderer.render(graphics, avatar, avatarButton.getX() + 3, avatarButton.getY() + 3, 16);
        if (!includeAvatar) graphics.fill(avatarButton.getX() + 2, avatarButton.getY() + 10,
                avatarButton.getX() + 20, avatarButton.getY() + 12, 0xFFDD5555);
        if (!includeName) graphics.hLine(senderNameButton.getX() + 5, senderNameButton.getX()
                + senderNameButton.getWidth() - 6, senderNameButton.getY() + 11, 0xFFDD5555);
    }

    /**
     * Picker rows fit in the chat height at 20 pixels each, between 1 and 8: a 120-pixel chat
     * gives 5.
     */
    private int phrasePickerRows() {
        return Math.max(1, Math.min(8, (chatHeight - 8) / 20));
    }

    /**
     * At least one row is reserved, so an empty phrase list still has room for its message.
     */
    private int phrasePickerHeight() {
        PagerData.Channel channel = menu.selectedChannel();
        return Math.max(1, Math.min(phrasePickerRows(), channel == null ? 0
                : channel.phrases().size())) * 20 + 4;
    }

    /**
     * Draws the picker directly above the message box at its width; the scroll is clamped here
     * because the phrase list can shrink while the picker is open.
     */
    private void renderPhrasePicker(GuiGraphics graphics, int mouseX, int mouseY) {
        PagerData.Channel channel = menu.selectedChannel();
        if (channel == null || messageBox == null) return;
        int x = messageBox.getX();
        int y = messageBox.getY() - phrasePickerHeight() - 2;
        int width = messageBox.getWidth();
        graphics.fill(x, y, x + width, messageBox.getY() - 2, 0xFF151515);
        graphics.renderOutline(x, y, width, phrasePickerHeight(), 0xFF999999);
        if (channel.phrases().isEmpty()) {
            graphics.drawString(font, fit(tr("no_phrases"), width - 8), x + 4, y + 7, MUTED, false);
            return;
        }
        phrasePickerScroll = Mth.clamp(phrasePickerScroll, 0,
                Math.max(0, channel.phrases().size() - phrasePickerRows()));
        int count = Math.min(phrasePickerRows(), channel.phrases().size() - phrasePickerScroll);
        for (int i = 0; i < count; i++) {
            int rowY = y + 2 + i * 20;
            if (mouseX >= x && mouseX < x + width && mouseY >= rowY && mouseY < rowY + 20) {
                graphics.fill(x + 1, rowY, x + width - 1, rowY + 20, 0xFF34516A);
            }
            graphics.drawString(font, fit(channel.phrases().get(phrasePickerScroll + i), width - 10),
                x + 5, rowY + 6, TEXT, false);
        }
    }

    /**
     * If the geometry was never set, the modal is rebuilt and, if still missing, given a centred
     * fallback size; the relayout is logged. The backdrop dims the whole screen in unscaled
     * coordinates before the pose is scaled for the dialog.
     */
    private void renderModal(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        boolean geometryMissing = modalWidth <= 0 || modalHeight <= 0;
        if (geometryMissing) rebuildModal();
        if (modalWidth <= 0 || modalHeight <= 0) {
            modalWidth = Math.min(310, Math.max(40, imageWidth - 20));
            modalHeight = Math.min(270, Math.max(40, imageHeight - 20));
            modalX = (imageWidth - modalWidth) / 2;
            modalY = Math.max(20, (imageHeight - modalHeight) / 2);
        }
        if (geometryMissing) {
            DalteDex.LOGGER.warn("AFN pager modal {} had no geometry; relaid out to {}x{} at {},{} (screen {}x{}, scale {})",
                    modal, modalWidth, modalHeight, modalX, modalY, imageWidth, imageHeight, uiScale);
        }

        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 1000.0F);
        graphics.fill(0, 0, width, height, 0xB0000000);
        graphics.pose().translate(leftPos, topPos, 0.0F);
        graphics.pose().scale(uiScale, uiScale, 1.0F);
        graphics.pose().translate(-leftPos, -topPos, 0.0F);
        int x = leftPos + modalX;
        int y = topPos + modalY;
        graphics.fill(x, y, x + modalWidth, y + modalHeight, 0xFF1C1C1C);
        graphics.renderOutline(x, y, modalWidth, modalHeight, 0xFFAAAAAA);
        graphics.drawString(font, text(modal == Modal.RINGTONE ? "ringtone"
                : modal == Modal.AVATAR ? "avatar_title" : "phrases"), x + 12, y + 9, TEXT, false);
        // Modal widgets get the logical pointer, like the main widgets.
        int px = (int) Math.round(logicalX(mouseX));
        int py = (int) Math.round(logicalY(mouseY));
        if (modal == Modal.RINGTONE) {
            graphics.drawString(font, text("ring_interval"), x + 16, y + 57, TEXT, false);
            graphics.drawString(font, text("ring_volume"), x + 16, y + 83, TEXT, false);
            graphics.drawString(font, text("ring_max_loops"), x + 16, y + 109, TEXT, false);
            graphics.drawString(font, tr("seconds"), x + 158, y + 57, MUTED, false);
            graphics.drawString(font, "%", x + 158, y + 83, MUTED, false);
            graphics.drawString(font, tr("ring_unlimited"), x + 158, y + 109, MUTED, false);
        } else if (modal == Modal.PHRASES) renderPhraseEditorRows(graphics, px, py);
        // Phrase cell editors are clipped to the scrolled body, while the add button is drawn
        // outside the clip.
        if (modal == Modal.PHRASES) {
            graphics.enableScissor(leftPos + modalX + 1, topPos + phraseBodyTop(),
                    leftPos + modalX + modalWidth - 23, topPos + phraseBodyTop() + phraseBodyHeight());
            for (AbstractWidget widget : modalWidgets) {
                if (widget instanceof EditBox) widget.render(graphics, px, py, partialTick);
            }
            graphics.disableScissor();
            for (AbstractWidget widget : modalWidgets) {
                if (!(widget instanceof EditBox)) widget.render(graphics, px, py, partialTick);
            }
        } else {
            for (AbstractWidget widget : modalWidgets) widget.render(graphics, px, py, partialTick);
        }
        if (modal == Modal.RINGTONE && ringDropdownOpen) renderRingtoneDropdown(graphics, px, py);
        if (modal == Modal.AVATAR && avatarPicker != null) {
            PagerData.Channel channel = menu.data().channel(modalChannel);
            avatarPicker.render(graphics, font, px, py,
                    channel == null ? "" : channel.senderAvatar());
            if (minecraft.player != null) PagerAvatarRenderer.render(graphics,
                    "player:" + minecraft.player.getUUID(), x + 18, y + 26, 16);
        }
        graphics.pose().popPose();
    }

    /**
     * Draws up to four dropdown rows starting at ringDropdownScroll, highlighting the hovered row
     * and the keyboard selection, with disc icons for disc options and a tooltip for the hovered
     * option. With 4 rows and 12 options the thumb is 80 * 4 / 12 = 26 pixels tall.
     */
    private void renderRingtoneDropdown(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = leftPos + modalX + 116;
        int y = topPos + modalY + 45;
        int rows = ringDropdownRows();
        int width = 178;
        int height = rows * 20 + 2;
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 200.0F);
        graphics.fill(x, y, x + width, y + height, 0xFF101010);
        graphics.renderOutline(x, y, width, height, 0xFFAAAAAA);
        int hovered = -1;
        for (int row = 0; row < rows; row++) {
            int index = ringDropdownScroll + row;
            RingOption option = ringOptions.get(index);
            int rowY = y + 1 + row * 20;
            boolean hover = mouseX >= x + 1 && mouseX < x + width - 1
                    && mouseY >= rowY && mouseY < rowY + 20;
            if (hover) hovered = index;
            if (hover || index == ringDropdownSelection) {
                graphics.fill(x + 1, rowY, x + width - 1, rowY + 20,
                        hover ? 0xFF405B76 : 0xFF293C50);
            }
            int textX = x + 5;
            if (!option.disc().isEmpty()) {
                ItemStack disc = PagerRingtones.discStack(option.disc());
                graphics.renderItem(disc, x + 3, rowY + 2);
                textX += 18;
            }
            graphics.drawString(font, fit(option.name(), x + width - textX - 9),
                    textX, rowY + 6, index == selectedRingtoneIndex() ? ACCENT : TEXT, false);
        }
        if (ringOptions.size() > rows) {
            int thumb = Math.max(8, rows * 20 * rows / ringOptions.size());
            int thumbY = y + 1 + ringDropdownScroll * (rows * 20 - thumb)
                    / (ringOptions.size() - rows);
            graphics.fill(x + width - 4, y + 1, x + width - 1, y + height - 1, 0xFF333333);
            graphics.fill(x + width - 4, thumbY, x + width - 1, thumbY + thumb, 0xFFBBBBBB);
        }
        if (hovered >= 0) {
            RingOption option = ringOptions.get(hovered);
            graphics.renderComponentTooltip(font, option.disc().isEmpty()
                    ? List.of(Component.literal(option.name()))
                    : List.of(Component.literal(option.name()), Component.literal(option.disc())),
                    mouseX, mouseY);
        }
        graphics.pose().popPose();
    }

    /**
     * Draws the phrase table: column headings, striped rows, outlines for focused or dirty rows,
     * wrapped text for cells not being edited, a delete mark per row, the scrollbar and any
     * validation error. Rows without a measured height fall back to 36.
     */
    private void renderPhraseEditorRows(GuiGraphics graphics, int mouseX, int mouseY) {
        PagerData.Channel channel = menu.data().channel(modalChannel);
        if (channel == null) return;
        int x = leftPos + modalX;
        int y = topPos + phraseBodyTop();
        int bodyHeight = phraseBodyHeight();
        int bodyWidth = modalWidth - 2;
        graphics.fill(x + 1, y - 1, x + bodyWidth, y + bodyHeight, 0xFF121212);
        graphics.drawCenteredString(font, text("phrase_column"),
                leftPos + modalX + 12 + phraseTextWidth() / 2, y - 20, TEXT);
        graphics.drawCenteredString(font, text("mapping_column"),
                leftPos + phraseMappingX() + phraseMappingWidth() / 2, y - 20, TEXT);
        graphics.hLine(x + 8, x + bodyWidth - 8, y - 6, 0xFF555555);
        graphics.enableScissor(x + 1, y, x + bodyWidth, y + bodyHeight);
        int rowY = y - phraseListScroll;
        for (int index = 0; index < phraseValues.size(); index++) {
            int rowHeight = phraseRowHeights.size() > index ? phraseRowHeights.get(index) : 36;
            if (rowY + rowHeight > y && rowY < y + bodyHeight) {
                boolean phraseFocused = phraseEditors.get(index) != null && phraseEditors.get(index).isFocused();
                boolean mappingFocused = mappingEditors.get(index) != null && mappingEditors.get(index).isFocused();
                boolean focused = phraseFocused || mappingFocused;
                if ((index & 1) == 1) graphics.fill(x + 1, rowY, x + bodyWidth, rowY + rowHeight, 0xFF242424);
                // Dirty rows get their own outline colour so unsaved edits stand out; focused
                // clean rows get the other.
                if (focused || dirtyPhraseRows.contains(index)) {
                    graphics.renderOutline(x + 2, rowY + 1, bodyWidth - 2, rowHeight - 2,
                            dirtyPhraseRows.contains(index) ? 0xFF9A6A45 : 0xFF496D90);
                }
                if (!phraseFocused) {
                    String phraseValue = phraseValues.get(index).isEmpty()
                            ? tr("phrase_value_hint") : phraseValues.get(index);
                    List<net.minecraft.util.FormattedCharSequence> lines = font.split(
                            Component.literal(phraseValue), Math.max(1, phraseTextWidth() - 8));
                    int lineY = rowY + Math.max(3, (rowHeight - lines.size()
                            * (font.lineHeight + 1)) / 2);
                    int left = leftPos + modalX + 16;
                    for (net.minecraft.util.FormattedCharSequence line : lines) {
                        graphics.drawString(font, line, left, lineY,
                                phraseValues.get(index).isEmpty() ? MUTED : TEXT, false);
                        lineY += font.lineHeight + 1;
                    }
                }
                if (!mappingFocused) {
                    String mapping = phraseMappings.get(index);
                    graphics.drawCenteredString(font, fit(mapping.isEmpty() ? tr("phrase_mapping_hint")
                            : mapping, phraseMappingWidth() - 8),
                        leftPos + phraseMappingX() + phraseMappingWidth() / 2,
                        rowY + rowHeight / 2 - font.lineHeight / 2,
                        mapping.isEmpty() ? MUTED : TEXT);
                }
                graphics.drawCenteredString(font, "\u00D7", leftPos + modalX + modalWidth - 16,
                        rowY + Math.max(2, rowHeight / 2 - 4), 0xFFFF5555);
            }
            rowY += rowHeight;
        }
        graphics.disableScissor();
        if (phraseValues.isEmpty()) graphics.drawCenteredString(font, text("no_phrases"),
                x + bodyWidth / 2, y + bodyHeight / 2 - 4, MUTED);
        if (phraseMaximumScroll() > 0) {
            int trackX = x + modalWidth - 7;
            // The thumb has an 18-pixel minimum and shrinks as content grows beyond the body.
            int thumb = Math.max(18, bodyHeight * bodyHeight / Math.max(bodyHeight, phraseContentHeight));
            int thumbY = y + (int) ((double) phraseListScroll / phraseMaximumScroll()
                    * (bodyHeight - thumb));
            graphics.fill(trackX, y, trackX + 4, y + bodyHeight, 0xFF333333);
            graphics.fill(trackX, thumbY, trackX + 4, thumbY + thumb, 0xFFAAAAAA);
        }
        if (!phraseValidationMessage.isEmpty()) {
            graphics.drawString(font, phraseValidationMessage, x + 10, topPos + modalY + modalHeight - 42,
                    0xFFFF7777, false);
        }
    }

    /**
     * Draws the channel list scrollbar only when there are more channels than rows. With 10
     * channels, 5 rows and a 148-pixel track the thumb is 74 pixels, and the first row index maps
     * linearly onto the remaining travel.
     */
    private void drawListScrollbar(GuiGraphics graphics) {
        int count = menu.data().channels().size();
        if (count <= visibleRows) return;
        int x = leftPos + listX + listWidth - 4;
        int height = visibleRows * rowHeight - 2;
        int thumb = Math.max(12, height * visibleRows / count);
        int y = topPos + LIST_TOP + firstVisibleRow * (height - thumb) / (count - visibleRows);
        graphics.fill(x, topPos + LIST_TOP, x + 4, topPos + LIST_TOP + height, 0xFF303030);
        graphics.fill(x, y, x + 4, y + thumb, 0xFFAAAAAA);
    }

    /**
     * Tooltips are tested with logical coordinates but drawn at screen coordinates, above
     * everything else. Long-signal rows get channel-specific lines; the composer buttons are
     * checked in a fixed order and at most one tooltip from that chain is shown.
     */
    private void renderPagerTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        double x = logicalX(mouseX);
        double y = logicalY(mouseY);
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 1000.0F);
        renderTooltip(graphics, mouseX, mouseY);
        for (LongButton row : longButtons) {
            if (row.button().isMouseOver(x, y)) {
                graphics.renderComponentTooltip(font, LongSignalTooltip.lines(menu, row.channel()), mouseX, mouseY);
                break;
            }
        }
        if (avatarButton != null && avatarButton.isMouseOver(x, y)) {
            graphics.renderComponentTooltip(font, List.of(
                    text(includeAvatar ? "avatar_enabled" : "avatar_disabled"), text("avatar_edit")), mouseX, mouseY);
        } else if (senderNameButton != null && senderNameButton.isMouseOver(x, y)) {
            graphics.renderTooltip(font, text(includeName ? "name_enabled" : "name_disabled"), mouseX, mouseY);
        } else if (clearButton != null && clearButton.isMouseOver(x, y)) {
            graphics.renderTooltip(font, text("clear_messages"), mouseX, mouseY);
        } else if (ringtoneButton != null && ringtoneButton.isMouseOver(x, y)) {
            graphics.renderTooltip(font, text("ringtone"), mouseX, mouseY);
        } else if (phrasesButton != null && phrasesButton.isMouseOver(x, y)) {
            graphics.renderTooltip(font, text("phrases"), mouseX, mouseY);
        } else if (phrasePickerButton != null && phrasePickerButton.isMouseOver(x, y)) {
            graphics.renderTooltip(font, text("phrase_send"), mouseX, mouseY);
        }
        graphics.pose().popPose();
    }

    /**
     * Left empty so the inherited title and inventory labels are not drawn; renderBg draws its own
     * headings.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    /**
     * Clicks go first to the confirmation overlay, then to the open modal, then to composer
     * shortcuts, the phrase picker, the scrollbars and map cards, and finally to the widgets with
     * logical coordinates. Map clicks switch to the detail screen with showingMapDetail set.
     */
    @Override
    public boolean mouseClicked(double x, double y, int button) {
        if (LongSignalConfirmationOverlay.mouseClicked(this, font, width, height, x, y, button)) return true;
        if (modal != Modal.NONE) return modalMouseClicked(x, y, button);
        if (button == 1 && avatarButton != null && avatarButton.active
                && avatarButton.isMouseOver(logicalX(x), logicalY(y))) {
            openModal(Modal.AVATAR);
            return true;
        }
        if (button == 0 && phrasePickerButton != null && phrasePickerButton.active
                && phrasePickerButton.isMouseOver(logicalX(x), logicalY(y))) {
            togglePhrasePicker();
            return true;
        }
        // A click outside the open picker closes it and still falls through to the handlers below.
        if (phrasePickerOpen && button == 0 && phrasePickerClicked(x, y)) return true;
        double px = logicalX(x) - leftPos;
        double py = logicalY(y) - topPos;
        if (button == 0 && listScrollbarContains(px, py)) {
            draggingList = true;
            scrollListTo(py);
            return true;
        }
        if (button == 0 && !expanded && chatScrollbarContains(px, py)) {
            draggingChat = true;
            scrollChatTo(py);
            return true;
        }
        if (button == 0 && !expanded && !phrasePickerOpen && px >= chatX + 2
                && px < chatX + chatWidth - 8 && py >= chatY && py < chatY + chatHeight) {
            for (MapHit hit : mapHits) {
                if (hit.contains(logicalX(x), logicalY(y))) {
                    draggingChat = false;
                    showingMapDetail = true;
                    minecraft.setScreen(new PagerMapDetailScreen(this, hit.map()));
                    return true;
                }
            }
        }
        return super.mouseClicked(logicalX(x), logicalY(y), button);
    }

    /**
     * Every click is consumed while a modal is open, so nothing behind it reacts. Avatar picks,
     * dropdown clicks, phrase scrollbar, delete marks and cell focus are handled before the
     * generic widget dispatch.
     */
    private boolean modalMouseClicked(double x, double y, int button) {
        double px = logicalX(x);
        double py = logicalY(y);
        if (modal == Modal.AVATAR && button == 0 && avatarPicker != null) {
            if (avatarPicker.startScroll(px, py)) return true;
            String avatar = avatarPicker.avatarAt(px, py);
            if (avatar != null) {
                selectAvatar(avatar);
                return true;
            }
        }
        if (modal == Modal.RINGTONE && ringDropdownOpen) {
            int listX = leftPos + modalX + 116;
            int listY = topPos + modalY + 45;
            if (button == 0 && px >= listX && px < listX + 178
                    && py >= listY + 1 && py < listY + 1 + ringDropdownRows() * 20) {
                // The row under the pointer is found from the 20-pixel row pitch; any click
                // outside the list closes the dropdown without choosing.
                selectRingtone(ringDropdownScroll + (int) ((py - listY - 1.0) / 20.0));
            } else {
                ringDropdownOpen = false;
            }
            return true;
        }
        if (modal == Modal.PHRASES && button == 0) {
            PagerData.Channel editable = menu.data().channel(modalChannel);
            // Read-only phrase lists swallow clicks so their editors cannot be focused.
            if (editable == null || !editable.writable()) return true;
            if (phraseScrollbarContains(px, py)) {
                draggingPhraseScrollbar = true;
                scrollPhraseTo(py);
                return true;
            }
            // The delete column spans from 29 to 8 pixels from the modal's right edge; a click
            // there in the body removes the row under the pointer, or does nothing between rows.
            int deleteX = leftPos + modalX + modalWidth - 29;
            int startY = topPos + phraseBodyTop() - phraseListScroll;
            int bodyBottom = topPos + phraseBodyTop() + phraseBodyHeight();
            if (px >= deleteX && px < leftPos + modalX + modalWidth - 8
                    && py >= topPos + phraseBodyTop() && py < bodyBottom) {
                int rowY = startY;
                for (int index = 0; index < phraseValues.size(); index++) {
                    int rowHeight = phraseRowHeights.get(index);
                    if (py >= rowY && py < rowY + rowHeight) {
                        removePhrase(index);
                        return true;
                    }
                    rowY += rowHeight;
                }
                return true;
            }
            if (py >= topPos + phraseBodyTop() && py < bodyBottom) {
                int rowY = startY;
                for (int index = 0; index < phraseValues.size(); index++) {
                    int rowHeight = phraseRowHeights.get(index);
                    boolean inPhraseColumn = px >= leftPos + modalX + 12
                            && px < leftPos + modalX + 12 + phraseTextWidth();
                    boolean inMappingColumn = px >= leftPos + phraseMappingX()
                            && px < leftPos + phraseMappingX() + phraseMappingWidth();
                    if (py >= rowY && py < rowY + rowHeight
                            && (inPhraseColumn || inMappingColumn)) {
                        EditBox editor = (inMappingColumn ? mappingEditors
                                : phraseEditors).get(index);
                        if (editor != null) {
                            // Pending edits are saved before moving focus; if validation fails,
                            // focus stays on the current cell.
                            if (!dirtyPhraseRows.isEmpty() && !flushPhraseDrafts()) return true;
                            for (AbstractWidget widget : modalWidgets) widget.setFocused(false);
                            setFocused(editor);
                            editor.setFocused(true);
                            editor.mouseClicked(px, py, button);
                            return true;
                        }
                    }
                    rowY += rowHeight;
                }
            }
        }
        // Cell editors that lie partly outside the clipped body only accept clicks inside their
        // column within the body, so hidden parts of a half-scrolled row cannot be clicked.
        for (AbstractWidget widget : List.copyOf(modalWidgets)) {
            if (modal == Modal.PHRASES && widget instanceof EditBox
                    && !phraseEditorContains(px, py, widget)) continue;
            if (widget.isMouseOver(px, py)) {
                widget.mouseClicked(px, py, button);
                setFocused(widget instanceof EditBox ? widget : null);
                return true;
            }
        }
        // A click on empty space in the phrases modal saves drafts and removes focus.
        if (modal == Modal.PHRASES) {
            if (!dirtyPhraseRows.isEmpty()) flushPhraseDrafts();
            for (AbstractWidget widget : modalWidgets) widget.setFocused(false);
            setFocused((GuiEventListener) null);
            return true;
        }
        return true;
    }

    /**
     * True only when the pointer is inside the visible body and inside the column the given editor
     * belongs to.
     */
    private boolean phraseEditorContains(double px, double py, Object widget) {
        double bodyTop = topPos + phraseBodyTop();
        double bodyBottom = bodyTop + phraseBodyHeight();
        if (py < bodyTop || py >= bodyBottom) return false;
        if (phraseEditors.containsValue(widget)) {
            return px >= leftPos + modalX + 12 && px < leftPos + modalX + 12 + phraseTextWidth();
        }
        if (mappingEditors.containsValue(widget)) {
            return px >= leftPos + phraseMappingX() && px < leftPos + phraseMappingX()
                    + phraseMappingWidth();
        }
        return false;
    }

    private boolean phraseScrollbarContains(double px, double py) {
        if (phraseMaximumScroll() <= 0) return false;
        int trackX = leftPos + modalX + modalWidth - 7;
        int bodyTop = topPos + phraseBodyTop();
        return px >= trackX && px < trackX + 5 && py >= bodyTop && py < bodyTop
                + phraseBodyHeight();
    }

    /**
     * Maps the pointer to a scroll offset so the thumb centre follows the pointer, then rebuilds
     * so editors exist for the newly visible rows.
     */
    private void scrollPhraseTo(double y) {
        int bodyHeight = phraseBodyHeight();
        int thumb = Math.max(18, bodyHeight * bodyHeight
                / Math.max(bodyHeight, phraseContentHeight));
        int trackTop = topPos + phraseBodyTop();
        int travel = Math.max(1, bodyHeight - thumb);
        phraseListScroll = Mth.clamp((int) Math.round((y - trackTop - thumb / 2.0)
                / travel * phraseMaximumScroll()), 0, phraseMaximumScroll());
        rebuildModal();
    }

    /**
     * A click inside the picker sends the phrase of the row under it (using the 20-pixel pitch and
     * current scroll); a click outside closes the picker and returns false so the click is handled
     * further.
     */
    private boolean phrasePickerClicked(double x, double y) {
        PagerData.Channel channel = menu.selectedChannel();
        if (channel == null || messageBox == null) return false;
        double px = logicalX(x);
        double py = logicalY(y);
        int pickerX = messageBox.getX();
        int pickerY = messageBox.getY() - phrasePickerHeight() - 2;
        if (px < pickerX || px >= pickerX + messageBox.getWidth() || py < pickerY
                || py >= messageBox.getY() - 2) {
            phrasePickerOpen = false;
            if (phrasePickerButton != null) phrasePickerButton.setMessage(Component.literal("\u25B2"));
            return false;
        }
        int row = phrasePickerScroll + (int) ((py - pickerY - 2.0) / 20.0);
        if (row >= 0 && row < channel.phrases().size()) sendPhrase(channel.phrases().get(row));
        return true;
    }

    /**
     * Drag states end on any release; with a modal open the release goes only to modal widgets and
     * the avatar picker.
     */
    @Override
    public boolean mouseReleased(double x, double y, int button) {
        draggingList = draggingChat = draggingPhraseScrollbar = false;
        if (modal != Modal.NONE) {
            if (avatarPicker != null) avatarPicker.stopScroll();
            for (AbstractWidget widget : List.copyOf(modalWidgets))
                widget.mouseReleased(logicalX(x), logicalY(y), button);
            return true;
        }
        if (TextInputPointerRouter.release(this, logicalX(x), logicalY(y), button)) return true;
        return longSignalConfirmationOpen()
                || super.mouseReleased(logicalX(x), logicalY(y), button);
    }

    /**
     * Drag deltas are divided by uiScale so drags match pointer movement in the scaled panel.
     */
    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (longSignalConfirmationOpen()) return true;
        if (modal != Modal.NONE) {
            if (button == 0 && avatarPicker != null && avatarPicker.dragScroll(logicalY(y))) return true;
            if (button == 0 && draggingPhraseScrollbar) {
                scrollPhraseTo(logicalY(y));
                return true;
            }
            for (AbstractWidget widget : List.copyOf(modalWidgets)) {
                if (widget.isFocused()) widget.mouseDragged(logicalX(x), logicalY(y), button,
                        dx / uiScale, dy / uiScale);
            }
            return true;
        }
        if (button == 0 && draggingList) {
            scrollListTo(logicalY(y) - topPos);
            return true;
        }
        if (button == 0 && draggingChat) {
            scrollChatTo(logicalY(y) - topPos);
            return true;
        }
        if (TextInputPointerRouter.drag(this, logicalX(x), logicalY(y), button, dx / uiScale, dy / uiScale)) return true;
        return super.mouseDragged(logicalX(x), logicalY(y), button, dx / uiScale, dy / uiScale);
    }

    /**
     * Each scroll notch moves one channel row, one picker row, one dropdown row or 24 pixels of
     * phrases or messages; only the sign of dy is used except in the chat view, where dy is scaled
     * by 24. Open dialogs capture the wheel before the list and chat areas see it.
     */
    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        if (longSignalConfirmationOpen()) return true;
        if (modal == Modal.RINGTONE && ringDropdownOpen) {
            ringDropdownScroll = Mth.clamp(ringDropdownScroll - (int) Math.signum(dy), 0,
                    Math.max(0, ringOptions.size() - ringDropdownRows()));
            return true;
        }
        if (modal == Modal.PHRASES) {
            phraseListScroll = Mth.clamp(phraseListScroll - (int) Math.signum(dy) * 24, 0,
                    phraseMaximumScroll());
            rebuildModal();
            return true;
        }
        if (modal == Modal.AVATAR && avatarPicker != null) {
            avatarPicker.scroll(dy);
            return true;
        }
        if (modal != Modal.NONE) return true;
        if (phrasePickerOpen) {
            PagerData.Channel channel = menu.selectedChannel();
            if (channel != null) {
                phrasePickerScroll = Mth.clamp(phrasePickerScroll - (int) Math.signum(dy), 0,
                        Math.max(0, channel.phrases().size() - phrasePickerRows()));
            }
            return true;
        }
        double px = logicalX(x) - leftPos;
        double py = logicalY(y) - topPos;
        // The list area extends 2 pixels left of the list and stops 30 pixels above the panel
        // bottom; a pending rename is sent before the rows are rebuilt.
        if (px >= listX - 2 && px < listX + listWidth && py >= LIST_TOP && py < imageHeight - 30) {
            int maximum = Math.max(0, menu.data().channels().size() - visibleRows);
            int next = Mth.clamp(firstVisibleRow - (int) Math.signum(dy), 0, maximum);
            if (next != firstVisibleRow) {
                flushRename();
                firstVisibleRow = next;
                rebuildControls(false);
            }
            return true;
        }
        if (!expanded && px >= chatX && px < chatX + chatWidth && py >= chatY && py < chatY + chatHeight) {
            // Positive dy raises scrollFromBottom, moving the view toward the start of the message
            // list; map hit areas are dropped because cards moved.
            scrollFromBottom = Mth.clamp(scrollFromBottom + dy * 24.0, 0,
                    Math.max(0, messagesHeight - chatHeight));
            mapHits.clear();
            return true;
        }
        return super.mouseScrolled(logicalX(x), logicalY(y), dx, dy);
    }

    /**
     * The list scrollbar hit area is slightly wider than the drawn bar and exists only when the
     * list overflows.
     */
    private boolean listScrollbarContains(double x, double y) {
        return menu.data().channels().size() > visibleRows && x >= listX + listWidth - 6
                && x < listX + listWidth + 1 && y >= LIST_TOP
                && y < LIST_TOP + visibleRows * rowHeight;
    }

    private boolean chatScrollbarContains(double x, double y) {
        return messagesHeight > chatHeight && x >= chatX + chatWidth - 8 && x < chatX + chatWidth
                && y >= chatY && y < chatY + chatHeight;
    }

    /**
     * Maps a track position linearly to a first row. With 10 channels and 5 rows the maximum is 5;
     * a pointer halfway down the track gives row 3 after rounding 2.5.
     */
    private void scrollListTo(double y) {
        int maximum = Math.max(0, menu.data().channels().size() - visibleRows);
        int next = Mth.clamp((int) Math.round((y - LIST_TOP)
                / Math.max(1, visibleRows * rowHeight - 2) * maximum), 0, maximum);
        if (next != firstVisibleRow) {
            flushRename();
            firstVisibleRow = next;
            rebuildControls(false);
        }
    }

    /**
     * The top of the track maps to the full scroll offset and the bottom to 0, since the offset is
     * measured from the bottom.
     */
    private void scrollChatTo(double y) {
        int maximum = Math.max(0, messagesHeight - chatHeight);
        scrollFromBottom = maximum * (1.0 - Mth.clamp((y - chatY) / chatHeight, 0.0, 1.0));
        mapHits.clear();
    }

    /**
     * Hover updates are suppressed while the overlay or a modal is open, so widgets behind it do
     * not show hover state.
     */
    @Override
    public void mouseMoved(double x, double y) {
        if (!longSignalConfirmationOpen() && modal == Modal.NONE)
            super.mouseMoved(logicalX(x), logicalY(y));
    }

    /**
     * Key codes handled: 256 closes the dropdown, modal or screen; 257 and 335 confirm; 264, 265,
     * 268 and 269 move the dropdown selection. With a modal open all keys are consumed. In the
     * main screen, Enter sends from the message box or commits a rename, and while a text box has
     * focus only key 258 reaches the inherited handler.
     */
    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (LongSignalConfirmationOverlay.keyPressed(this, key)) return true;
        if (modal != Modal.NONE) {
            if (modal == Modal.RINGTONE && ringDropdownOpen) {
                if (key == 256) ringDropdownOpen = false;
                else if (key == 257 || key == 335) selectRingtone(ringDropdownSelection);
                else if (key == 265 || key == 264 || key == 268 || key == 269) {
                    // Keys 268 and 269 jump to the first and last option; 265 and 264 step by one.
                    // The scroll then moves just enough to keep the selection in the four visible
                    // rows.
                    ringDropdownSelection = key == 268 ? 0 : key == 269 ? ringOptions.size() - 1
                            : Mth.clamp(ringDropdownSelection + (key == 265 ? -1 : 1),
                                    0, ringOptions.size() - 1);
                    ringDropdownScroll = Mth.clamp(ringDropdownSelection < ringDropdownScroll
                            ? ringDropdownSelection : Math.max(ringDropdownScroll,
                            ringDropdownSelection - ringDropdownRows() + 1), 0,
                            Math.max(0, ringOptions.size() - ringDropdownRows()));
                }
                return true;
            }
            if (key == 256) {
                closeModal();
                return true;
            }
            for (AbstractWidget widget : List.copyOf(modalWidgets)) {
                if (widget.isFocused() && widget.keyPressed(key, scan, modifiers)) return true;
            }
            // Enter in the phrases modal saves drafts when no focused widget used the key.
            if (modal == Modal.PHRASES && (key == 257 || key == 335)) flushPhraseDrafts();
            return true;
        }
        if ((key == 257 || key == 335) && messageBox != null && messageBox.isFocused()) {
            sendMessage();
            return true;
        }
        if (nameBox != null && nameBox.isFocused() && (key == 257 || key == 335)) {
            flushRename();
            nameBox.setFocused(false);
            return true;
        }
        if (messageBox != null && messageBox.isFocused()
                && messageBox.keyPressed(key, scan, modifiers)) {
            return true;
        }
        if (nameBox != null && nameBox.isFocused()
                && nameBox.keyPressed(key, scan, modifiers)) {
            return true;
        }
        if (messageBox != null && messageBox.isFocused()
                || nameBox != null && nameBox.isFocused()) {
            // Key 256 in a focused text box closes the screen through onClose, so pending renames
            // and modals are handled there.
            if (key == 256) onClose();
            else if (key == 258) return super.keyPressed(key, scan, modifiers);
            return true;
        }
        if (AFNTextInput.consumeKeyPressed(this, key, scan, modifiers)) return true;
        return super.keyPressed(key, scan, modifiers);
    }

    /**
     * Characters go only to focused modal widgets while a modal is open, and are dropped while the
     * dropdown or the confirmation overlay is open.
     */
    @Override
    public boolean charTyped(char character, int modifiers) {
        if (modal == Modal.RINGTONE && ringDropdownOpen) return true;
        if (modal != Modal.NONE) {
            for (AbstractWidget widget : List.copyOf(modalWidgets))
                if (widget.isFocused()) widget.charTyped(character, modifiers);
            return true;
        }
        if (longSignalConfirmationOpen()) return true;
        return super.charTyped(character, modifiers);
    }

    /**
     * Closing is layered: an open modal closes first, then the confirmation overlay, and only then
     * the screen, after sending a pending rename.
     */
    @Override
    public void onClose() {
        if (modal != Modal.NONE) {
            closeModal();
            return;
        }
        if (longSignalConfirmationOpen()) {
            cancelLongSignalConfirmation();
            return;
        }
        flushRename();
        super.onClose();
    }

    /**
     * Releases map preview resources on every removal; while the map detail screen is shown, the
     * inherited container teardown is skipped.
     */
    @Override
    public void removed() {
        flushRename();
        mapRenderer.close();
        mapHits.clear();
        if (!showingMapDetail) super.removed();
    }

    /**
     * Helpers take panel-relative positions and add leftPos/topPos, so callers use the same
     * offsets as the layout.
     */
    private Button button(String text, int x, int y, int width, int height, Button.OnPress action) {
        return addRenderableWidget(Button.builder(Component.literal(text), action)
                .bounds(leftPos + x, topPos + y, width, height).build());
    }

    private PagerButton rowButton(String text, int x, int y, int width, int height,
                                  Button.OnPress action) {
        return addRenderableWidget(PagerButton.create(Component.literal(text), action,
                leftPos + x, topPos + y, width, height));
    }

    /**
     * The player's name fitted to 46 pixels, or a translated fallback when no player is present.
     */
    private String senderName() {
        return minecraft != null && minecraft.player != null
                ? fit(minecraft.player.getGameProfile().getName(), 46)
                : tr("name");
    }

    private String displayName(PagerData.Channel channel) {
        return channel.displayName().getString();
    }

    /**
     * Channels whose defaultNameNumber is 0 are edited by their stored name; others by their
     * display name.
     */
    private String editableName(PagerData.Channel channel) {
        return channel.defaultNameNumber() == 0 ? channel.name() : displayName(channel);
    }

    /**
     * Truncates to the pixel width and appends an ellipsis, reserving the ellipsis width; text
     * that already fits is returned unchanged.
     */
    private String fit(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) return text;
        return font.plainSubstrByWidth(text, Math.max(1, maxWidth - font.width("\u2026"))) + "\u2026";
    }

    /**
     * All pager strings are translation keys under one shared prefix.
     */
    private static Component text(String key) {
        return Component.translatable("gui.create_afn.pager." + key);
    }

    private static String tr(String key) {
        return text(key).getString();
    }

    /**
     * Converts screen coordinates into the unscaled panel space the widgets are placed in; before
     * init it is the identity.
     */
    private double logicalX(double x) {
        return layout == null ? x : layout.logicalX(x);
    }

    private double logicalY(double y) {
        return layout == null ? y : layout.logicalY(y);
    }

    @Override
    public double afnBoardPointerX(double x) {
        return logicalX(x);
    }

    @Override
    public double afnBoardPointerY(double y) {
        return logicalY(y);
    }

    /**
     * Board shortcuts are blocked whenever an overlay, modal or the phrase picker is open.
     */
    @Override
    public boolean afnBoardShortcutBlocked() {
        return longSignalConfirmationOpen() || modal != Modal.NONE || phrasePickerOpen;
    }

    @Override
    public boolean afnHasGuiOwnershipSnapshot() {
        return ownershipInitialized;
    }

    @Override
    public boolean afnOwnsGuiElement(Object element) {
        return authoredElements.contains(element);
    }

    @Override
    public void afnRemoveGuiElement(GuiEventListener element) {
        removeWidget(element);
    }

    @Override
    public boolean longSignalConfirmationOpen() {
        return confirmingChannel != null;
    }

    @Override
    public Component longSignalConfirmationTitle() {
        return Component.translatable("gui.create_afn.portable_terminal.infinite.confirm.title");
    }

    @Override
    public Component longSignalConfirmationBody() {
        return Component.translatable("gui.create_afn.portable_terminal.infinite.confirm.body");
    }

    @Override
    public boolean rememberLongSignalConfirmation() {
        return rememberConfirmation;
    }

    @Override
    public void setRememberLongSignalConfirmation(boolean value) {
        rememberConfirmation = value;
    }

    /**
     * Sends the long-signal request as confirmed, stores the skip setting if the remember box was
     * checked, and closes the overlay.
     */
    @Override
    public void confirmLongSignal() {
        if (confirmingChannel != null) {
            PagerPackets.action(menu, "long", confirmingChannel, "", true);
        }
        if (rememberConfirmation) AFNRemoteConfig.setSkipInfiniteRangeConfirmation(true);
        confirmingChannel = null;
        rememberConfirmation = false;
    }

    @Override
    public void cancelLongSignalConfirmation() {
        confirmingChannel = null;
        rememberConfirmation = false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private record LongButton(UUID channel, Button button) { }

    private record MessageLayout(PagerMessage message, List<MessageContentRow> rows, int height) { }
    private record MessageContentRow(List<MessageContentPart> parts, int width, int height) { }
    /**
     * The four-argument constructor builds text and item parts with no map.
     */
    private record MessageContentPart(String text, ItemStack item, int x, int width, PagerMapPayload map) {
        MessageContentPart(String text, ItemStack item, int x, int width) {
            this(text, item, x, width, null);
        }
    }
    /**
     * Hit test against the card rectangle recorded during the last render, in logical coordinates,
     * with exclusive right and bottom edges.
     */
    private record MapHit(PagerMapPayload map, int x, int y, int width, int height) {
        boolean contains(double px, double py) {
            return px >= x && py >= y && px < x + width && py < y + height;
        }
    }
}
