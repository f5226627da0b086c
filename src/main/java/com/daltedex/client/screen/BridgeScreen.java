package com.daltedex.client.screen;
import com.daltedex.bridge.BridgeMenu;
import com.daltedex.bridge.model.BridgeScreenColorSlot;
import com.daltedex.client.ContainerBoardPointerHost;
import com.daltedex.client.gui.GuiTexture;
import com.daltedex.network.bridge.BridgeSnapshotPayload;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

/**
 * Client editor for a bridge's endpoint channels, display order and computer whitelist.
 *
 * <p>The screen preserves unsaved local edits across routine server snapshots, while importing only
 * newly arriving external data.
 */

public final class BridgeScreen extends AbstractSimiContainerScreen<BridgeMenu>
        implements LongSignalConfirmationOverlay.Host,
        ContainerBoardPointerHost {
    /**
     * Boards shown for one channel's long signal credential, with whether they satisfy it; the
     * infinite range confirmation depends on ready.
     */
    private record LongSignalCredential(List<ItemStack> boards,
                                        boolean ready) {
    }

    private record MapFavoriteEditors(
            EditBox name,
            EditBox coordinates) {
    }

    private record ChartComponentEditors(
            EditBox name,
            EditBox minimum,
            EditBox maximum) {
    }

    /**
     * Ticks to wait for a server reply; at 20 ticks per second this is five seconds.
     */
    private static final int RESPONSE_TIMEOUT_TICKS = 100;
    private static final UUID NIL_UUID = new UUID(0L, 0L);
    private static final int TOOLTIP_MAX_WIDTH = 180;
    private static final GuiTexture BACKGROUND = GuiTexture.BRIDGE;
    private static final GuiTexture WIDE_BACKGROUND = GuiTexture.BRIDGE_EDITOR;
    private static final int PANEL_WIDTH = 476;
    private static final int PANEL_HEIGHT = 272;
    private static final int TITLE_COLOR = 0x4A2D31;
    private static final int TEXT_COLOR = 0xF0DFBF;
    private static final int MUTED_COLOR = 0xBDA58D;
    private static final int WARNING_COLOR = 0xFFB084;
    private static final int FOOTER_TEXT_COLOR = 0x403E37;
    private static final int FOOTER_WARNING_COLOR = 0x792F28;
    private static final int INPUT_COLOR = 0xF0DFBF;
    private static final int INPUT_DISABLED_COLOR = 0xA39A8F;
    private static final int DISABLED_LIST_COLOR = 0xC8B8A7;
    private static final int TAB_Y = 16;
    private static final int TAB_HEIGHT = 15;
    private static final int TAB_LEFT = 16;
    private static final int TAB_RIGHT = 459;
    private static final int LIST_X = 20;
    private static final int LIST_WIDTH = 77;
    private static final int LIST_Y = 36;
    private static final int LIST_ROW_HEIGHT = 18;
    private static final int LIST_MOVE_WIDTH = 10;
    private static final int LIST_MOVE_X = 85;
    private static final int VISIBLE_ROWS = 11;
    private static final int LIST_SCROLL_X = 99;
    private static final int LIST_SCROLL_Y = LIST_Y;
    private static final int LIST_SCROLL_HEIGHT = 198;
    private static final int DETAIL_X = 104;
    private static final int DETAIL_WIDTH = 234;
    private static final int DISPLAY_DETAIL_WIDTH = 170;
    /**
     * The divider sits two pixels right of the display detail column.
     */
    private static final int DISPLAY_DIVIDER_X = DETAIL_X + DISPLAY_DETAIL_WIDTH + 2;
    private static final int DETAIL_HEADER_Y = LIST_Y - 1;
    private static final int DETAIL_NAME_Y = 52;
    private static final int CHANNEL_DETAIL_VIEW_Y = 69;
    private static final int CHANNEL_DETAIL_VISIBLE_ROWS = 10;
    private static final int CHANNEL_DETAIL_SCROLL_HEIGHT = 170;
    private static final int DETAIL_VIEW_Y = 69;
    private static final int DETAIL_ROW_HEIGHT = 17;
    private static final int DETAIL_VISIBLE_ROWS = 10;
    private static final int DETAIL_SCROLL_Y = 69;
    private static final int DETAIL_SCROLL_HEIGHT = 170;
    private static final int ADD_X = LIST_X + 1;
    private static final int ADD_Y = 240;
    private static final int SCREEN_PALETTE_SIZE = 16;
    private static final int BRIDGE_EXPORT_X = 38;
    private static final int BRIDGE_IMPORT_X = 55;
    private static final int COMPUTER_CONTENT_X = 21;
    private static final int COMPUTER_CONTENT_WIDTH = 434;
    private static final int COMPUTER_HELP_Y = LIST_Y + 1;
    private static final String COMPUTER_HELP_KEY = "gui.create_afn.bridge.computer.help.open_manual";
    private static final int COMPUTER_READ_Y = 52;
    private static final int COMPUTER_ACTIVATE_Y = 69;
    private static final int COMPUTER_CONFIGURE_Y = 86;
    private static final int COMPUTER_INPUT_Y = 121;
    /**
     * The input background is 32 pixels narrower than the content so the add button fits beside
     * it.
     */
    private static final int COMPUTER_INPUT_BACKGROUND_WIDTH = COMPUTER_CONTENT_WIDTH - 32;
    private static final int COMPUTER_INPUT_X = COMPUTER_CONTENT_X + 4;
    private static final int COMPUTER_INPUT_WIDTH = COMPUTER_INPUT_BACKGROUND_WIDTH - 8;
    private static final int COMPUTER_ADD_X = 430;
    private static final int COMPUTER_LIST_Y = 141;
    private static final int COMPUTER_LIST_WIDTH = 423;
    private static final int COMPUTER_LIST_ROW_HEIGHT = LIST_ROW_HEIGHT;
    private static final int COMPUTER_VISIBLE_ROWS = 5;
    private static final int COMPUTER_DELETE_X = 427;
    private static final int COMPUTER_SCROLL_X = 450;
    private static final int COMPUTER_SCROLL_HEIGHT = 88;
    private static final int SYNAXIS_ACTIVATION_Y = 72;
    private static final int SYNAXIS_RECEIVE_Y = 90;
    private static final int SYNAXIS_PUBLISH_Y = 108;
    private static final int SYNAXIS_TYPE_X = DETAIL_X + 44;
    private static final int SYNAXIS_CHECK_X = DETAIL_X + 155;
    private static final int SYNAXIS_TYPE_WIDTH = 108;
    private static final int SYNAXIS_BOOLEAN_STRENGTH_WIDTH = 28;
    private static final int SYNAXIS_BOOLEAN_TYPE_WIDTH = 77;
    private static final int SYNAXIS_BOOLEAN_STRENGTH_X = 228;
    private static final int SYNAXIS_CHECK_SIZE = 9;
    private static final int CANCEL_X = 422;
    private static final int SAVE_X = 440;
    private static final int BOTTOM_Y = 240;
    private static final int STATUS_X = LIST_X;
    private static final int STATUS_Y = 259;
    private static final int STATUS_WIDTH = PANEL_WIDTH - 2 * STATUS_X;
    private static final int SMALL_BUTTON_WIDTH = 14;
    private static final int SMALL_BUTTON_HEIGHT = 13;
    private static final int INPUT_BACKGROUND_INSET = 4;
    private static final int INPUT_CONTENT_INSET = 4;
    private static final int EDITOR_Y_OFFSET = 3;
    private static final int CHANNEL_EDITOR_Y_OFFSET = 2;
    private static final int VALUE_EDITOR_HEIGHT = 15;
    private static final int CHANNEL_EDITOR_LINE_HEIGHT = 9;
    private static final int NAME_EDITOR_Y_OFFSET = 4;
    private static final int EDITOR_X = DETAIL_X + 8;
    private static final int EDITOR_WIDTH = DETAIL_WIDTH - 8;
    /**
     * Width of a full input in the display detail column, bounded by the divider; split inputs
     * share it with a gap. For example, a width of 163 with gap 3 gives halves of 80 and 80.
     */
    private static final int DISPLAY_INPUT_WIDTH = columnInputWidth(DISPLAY_DETAIL_WIDTH,
            DISPLAY_DIVIDER_X - 3);
    private static final int SPLIT_INPUT_GAP = EDITOR_Y_OFFSET;
    /**
     * Integer division may drop one pixel, so the second half takes the remainder.
     */
    private static final int SPLIT_INPUT_WIDTH = (DISPLAY_INPUT_WIDTH - SPLIT_INPUT_GAP) / 2;
    private static final int SPLIT_SECOND_X = EDITOR_X - INPUT_BACKGROUND_INSET + SPLIT_INPUT_WIDTH + SPLIT_INPUT_GAP;
    private static final int SPLIT_SECOND_WIDTH = DISPLAY_INPUT_WIDTH - SPLIT_INPUT_WIDTH - SPLIT_INPUT_GAP;
    private static final int SPLIT_EDITOR_WIDTH = SPLIT_INPUT_WIDTH - INPUT_CONTENT_INSET * 2;
    private static final int RULE_HELP_SIZE = 12;
    private static final float RULE_PREVIEW_TEXT_SCALE = 0.82F;
    private static final int RULE_PREVIEW_BORDER = 0x806E5B51;
    private static final int RULE_PREVIEW_BACKGROUND = 0xE62A2421;
    private static final float TOOLTIP_Z = 9000.0F;
    private static final int BINDING_LIST_X = DETAIL_X + 4;
    private static final int TIMED_ACTIVATION_SLIDER_HEIGHT = 13;
    private static final int TIMED_ACTIVATION_SLIDER_GAP = 6;
    private static final int BINDING_DELETE_WIDTH = 15;
    private static final int SYNAXIS_LIST_ACTIVATION_X = 71;
    private static final int SYNAXIS_LIST_RECEIVE_X = SYNAXIS_LIST_ACTIVATION_X + 8;
    private static final int SYNAXIS_LIST_PUBLISH_X = SYNAXIS_LIST_RECEIVE_X + 8;
    private static final int SYNAXIS_LIST_TOGGLE_WIDTH = 7;
    private static final int DISPLAY_CONTROL_X = EDITOR_X;
    private static final int DISPLAY_CONTROL_WIDTH = DISPLAY_INPUT_WIDTH - INPUT_CONTENT_INSET * 2;
    private static final int MAP_TOOL_GAP = EDITOR_Y_OFFSET;
    /**
     * The rotate and refresh buttons share the control width, with any odd pixel going to refresh.
     */
    private static final int MAP_ROTATE_WIDTH = (DISPLAY_CONTROL_WIDTH - MAP_TOOL_GAP) / 2;
    private static final int MAP_REFRESH_X = DISPLAY_CONTROL_X + MAP_ROTATE_WIDTH + MAP_TOOL_GAP;
    private static final int MAP_REFRESH_WIDTH = DISPLAY_CONTROL_WIDTH - MAP_ROTATE_WIDTH - MAP_TOOL_GAP;
    private static final int MAP_FAVORITE_SHELL_X = EDITOR_X - INPUT_CONTENT_INSET;
    private static final int MAP_FAVORITE_ACTION_WIDTH = SMALL_BUTTON_WIDTH;
    private static final int MAP_FAVORITE_ACTION_X = MAP_FAVORITE_SHELL_X + DISPLAY_INPUT_WIDTH -
            MAP_FAVORITE_ACTION_WIDTH;
    private static final int MAP_FAVORITE_SHELL_WIDTH = DISPLAY_INPUT_WIDTH - MAP_FAVORITE_ACTION_WIDTH -
            SPLIT_INPUT_GAP;
    private static final int MAP_FAVORITE_EDITOR_X = MAP_FAVORITE_SHELL_X + INPUT_CONTENT_INSET;
    private static final int MAP_FAVORITE_EDITOR_WIDTH = MAP_FAVORITE_SHELL_WIDTH - INPUT_CONTENT_INSET * 2;
    private static final int CHART_RANGE_GAP = SPLIT_INPUT_GAP;
    /**
     * Both chart range fields fit inside the favorite shell width, leaving room for the action
     * button on the right.
     */
    private static final int CHART_RANGE_SHELL_WIDTH = (MAP_FAVORITE_SHELL_WIDTH - CHART_RANGE_GAP) / 2;
    private static final int CHART_RANGE_SECOND_X = MAP_FAVORITE_SHELL_X + CHART_RANGE_SHELL_WIDTH +
            CHART_RANGE_GAP;
    private static final int DISPLAY_VISIBILITY_WIDTH = 16;
    private static final int DISPLAY_VISIBILITY_HEIGHT = 16;
    private static final int BACKPLANE_X = DISPLAY_DIVIDER_X + 8;
    private static final int BACKPLANE_Y = 53;
    private static final int PORT_MARKER_SIZE = 6;
    private final List<BridgeScreenDraft.DraftChannel> channels = new ArrayList<>();
    private final List<String> displayOrder = new ArrayList<>();
    // Client draft whitelist of computer ids.
    private final List<Integer> computerWhitelist = new ArrayList<>();

    private BridgeSnapshotPayload snapshot;
    private BridgeScreenDraft.Page page = BridgeScreenDraft.Page.CHANNELS;
    private String selectedId = "";
    private int listOffset;
    private int detailOffset;
    private int computerListOffset;
    private boolean screenEnabled = true;
    private boolean computerRead;
    private boolean computerActivate;
    private boolean computerConfigure;
    private boolean initializedDraft;
    private boolean buildingWidgets;
    // Local-edit snapshot barrier; routine server snapshots must not overwrite in-progress input.
    private boolean dirty;
    private boolean awaitingResponse;
    private int awaitingResponseTicks;
    private Component localStatus = Component.empty();
    private boolean localStatusWarning;
    private String pendingInfiniteRangeChannelId = "";
    private boolean pendingSkipInfiniteRangeConfirmation;
    private int savePressedTicks;
    private String appearanceDropdownChannelId = "";
    private int appearanceDropdownOffset;
    private int appearanceDropdownSelected;
    private float uiScale = 1.0F;
    private final ClientTooltipPositioner tooltipPositioner = this::positionTooltip;
    private ScaledGuiTransform screenTransform = new ScaledGuiTransform(0, 0, 1.0F);

    // Every optional dependency is probed once.
    private final boolean synaxisAvailable = ModList.get().isLoaded("synaxis");
    private final boolean computerCraftAvailable = ModList.get().isLoaded("computercraft");
    private final List<BridgeScreenDraft.Page> visiblePages;

    private EditBox nameBox;
    private EditBox primaryFrequencyBox;
    private BridgeMultiLineEditBox valueBox;
    private BridgeMultiLineEditBox ruleBox;
    private BridgeMultiLineEditBox activationConditionBox;
    private BridgeMultiLineEditBox outputSignalStrengthBox;
    private BridgeMultiLineEditBox presetsBox;
    private EditBox dialogueAvatarBox;
    private EditBox dialogueNameBox;
    private final List<EditBox> logisticsEditors = new ArrayList<>();
    private EditBox secondaryFrequencyBox;
    private MailboxPeriodSlider timedActivationSlider;
    private boolean draggingTimedActivation;
    private EditBox minimumBox;
    private EditBox maximumBox;
    private EditBox computerIdBox;
    private final List<MapFavoriteEditors> mapFavoriteEditors = new ArrayList<>();
    private final List<ChartComponentEditors> chartComponentEditors = new ArrayList<>();
    private final List<FrequencyAutoComplete> frequencyCompletions = new ArrayList<>();
    private BridgeMultiLineEditBox observedAuxiliarySyntaxFocus;
    private String cachedSyntaxErrorText = "";
    private int cachedSyntaxErrorWidth = -1;
    private List<FormattedCharSequence> cachedSyntaxErrorLines = List.of();
    private final BridgeScreenLayoutEditor screenLayoutEditor = new BridgeScreenLayoutEditor();
    private boolean screenLayoutDirty;
    private final Map<UUID, String> screenLayoutNames = new HashMap<>();
    private UUID selectedScreenLayoutId;
    // Channel id to board list.
    private final Map<String, List<ItemStack>> draftFrequencyBoards = new HashMap<>();
    /**
     * Credential state per channel id, checked before infinite range is confirmed.
     */
    private final Map<String, LongSignalCredential> longSignalCredentials = new HashMap<>();
    // Imported rule sources by channel id, submitted once a save has completed.
    private final Map<String, String> importedRuleSources = new LinkedHashMap<>();
    private boolean choosingBridgeFile;
    private String frequencySlotsChannelId = "";
    private BridgeScreenDraft.DraggedPort draggedPort = BridgeScreenDraft.DraggedPort.NONE;
    private int scrollbarGrabOffset;
    private boolean draggingScrollbar;
    private int detailScrollbarGrabOffset;
    private boolean draggingDetailScrollbar;
    private int computerScrollbarGrabOffset;
    private boolean draggingComputerScrollbar;
    private String draggedPortChannelId = "";
    private boolean draggingCanvas;
    private int canvasLastX;
    private int canvasLastY;
    private int backplanePanX;
    private int backplanePanY;
    private float backplaneZoom = 1.0F;
    private String ruleEditorChannelId = "";
    private boolean focusRuleEditorAfterRebuild;
    private boolean ruleEditorWasFocused;
    private boolean rulePreviewDirty;
    private int rulePreviewCooldown;
    private String cachedRulePreviewText;
    private int cachedRulePreviewWidth = -1;
    private List<FormattedCharSequence> cachedRulePreviewLines = List.of();
    private String pendingRuleChannelId = "";
    /**
     * Rule requests carry a revision and session token so a late reply to an earlier request can
     * be told apart from the current one.
     */
    private long nextRuleRequestRevision;
    private long pendingRuleRequestRevision;
    private long pendingRuleSessionToken;
    private int pendingRuleResponseTicks;
    // Modal color list state.
    private BridgeColorPickerOverlay colorPicker;
    private boolean colorListOpen;
    private boolean colorListShowAll;
    private int colorListScroll;
    private double inlineMouseX;
    private double inlineMouseY;
    private List<BridgeScreenColorSlot> colorListSlots = List.of();
    // Per-channel screen colors.
    private final Map<UUID, Map<BridgeScreenColorSlot, Integer>> channelScreenColors = new HashMap<>();
    private static final int COLOR_LIST_BUTTON_WIDTH = 62;

    /**
     * Pages are fixed at construction: Channels and Display always, Synaxis and Computer only when
     * those mods are loaded, in that order.
     */
    public BridgeScreen(BridgeMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        ArrayList<BridgeScreenDraft.Page> pages = new ArrayList<>(4);
        pages.add(BridgeScreenDraft.Page.CHANNELS);
        pages.add(BridgeScreenDraft.Page.DISPLAY);
        if (synaxisAvailable) {
            pages.add(BridgeScreenDraft.Page.SYNAXIS);
        }
        if (computerCraftAvailable) {
            pages.add(BridgeScreenDraft.Page.COMPUTER);
        }
        visiblePages = List.copyOf(pages);
        // The first snapshot is loaded unconditionally because there is no draft yet to preserve.
        snapshot = menu.snapshot();
        loadSnapshot(snapshot);
        syncScreenLayoutFromMenu();
    }

    public boolean isFor(BridgeSnapshotPayload update) {
        return menu.isFor(update);
    }

    /**
     * Updates for another bridge are ignored.
     */
    public void acceptSnapshot(BridgeSnapshotPayload update) {
        if (!isFor(update)) {
            return;
        }
        BridgeSnapshotPayload previous = snapshot;
        // Captured before awaitingResponse is cleared, so a snapshot that arrives while a save is
        // pending is treated as that save's reply.
        boolean completedSave = awaitingResponse;
        // Keep the local draft when only routine information changed on the server.
        boolean preserveLocalDraft = (dirty || hasLocalRuleState() || screenLayoutEditor.dragging())
                && !awaitingResponse && update.statusKey().isEmpty() && sameServerChannelStructure(previous, update);
        menu.updateSnapshot(update);
        snapshot = update;
        // The layout is reloaded from the menu unless a preserved draft holds unsaved layout edits
        // or an active drag and the layout size is unchanged; a size change always reloads, since
        // placements made for the old grid cannot be kept.
        if (!preserveLocalDraft || !screenLayoutDirty && !screenLayoutEditor.dragging()
                || previous.layoutWidth() != update.layoutWidth() || previous.layoutHeight() != update.layoutHeight()) {
            syncScreenLayoutFromMenu();
            screenLayoutDirty = false;
        }
        if (preserveLocalDraft) {
            mergeExternalInformation(previous, update);
        } else {
            loadSnapshot(update);
        }
        // Whether the infinite range confirmation stays open is rechecked against the new data; if
        // the pending channel's credential is no longer ready, the confirmation is cancelled
        // rather than left over stale state.
        if (infiniteRangeConfirmationOpen() && !credentialReadyForInfiniteRange(channel(pendingInfiniteRangeChannelId))) {
            cancelInfiniteRangeConfirmation();
        }
        // The response wait is cleared on every accepted snapshot, whether or not it answers a
        // save.
        awaitingResponse = false;
        awaitingResponseTicks = 0;
        localStatus = update.statusKey().isEmpty() ? Component.empty() : Component.translatable(update.statusKey());
        localStatusWarning = !update.statusKey().isEmpty();
        // Widgets are rebuilt after the draft and status are final so editors show the merged or
        // reloaded values.
        rebuildWidgets();
        // Imported rule sources are sent only after a save completes without a status key, so a
        // failed save leaves them queued.
        if (completedSave && update.statusKey().isEmpty()) {
            submitImportedRuleIfReady();
        }
    }

    /**
     * Submits at most one imported rule per call: the first entry whose channel still exists
     * becomes that channel's dirty rule draft and is sent, and it stays in the map. Nothing is
     * sent while a rule request is pending or the screen is not editable.
     */
    private void submitImportedRuleIfReady() {
        // LinkedHashMap iteration keeps imports in insertion order.
        if (pendingRuleChannelId.isEmpty() && !importedRuleSources.isEmpty() && editable()) {
            Iterator<Map.Entry<String, String>> iterator = importedRuleSources.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                BridgeScreenDraft.DraftChannel channel = channel(entry.getKey());
                if (channel != null) {
                    // A null source is stored as an empty draft.
                    channel.ruleDraft = entry.getValue() == null ? "" : entry.getValue();
                    channel.ruleDraftDirty = true;
                    submitRule(channel);
                    return;
                }
                // Drop imports whose channel no longer exists.
                iterator.remove();
            }
        }
    }

    /**
     * Replaces the layout editor's state with the menu's current size and placements, discarding
     * local layout edits.
     */
    private void syncScreenLayoutFromMenu() {
        screenLayoutEditor.accept(menu.layoutWidth(), menu.layoutHeight(), menu.layoutPlacements());
    }

}
