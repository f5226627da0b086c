package com.daltedex.client.screen;
import com.daltedex.bridge.BridgeMenu;
import com.daltedex.bridge.model.BridgeFrequencyBoards;
import com.daltedex.bridge.model.BridgeScreenColorSlot;
import com.daltedex.client.ContainerBoardPointerHost;
import com.daltedex.network.bridge.BridgeRuleResultPayload;
import com.daltedex.network.bridge.BridgeSnapshotPayload;
import com.daltedex.structured.StructuredDiagnostic;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class BridgeScreen extends AbstractSimiContainerScreen<BridgeMenu> implements LongSignalConfirmationOverlay.Host, ContainerBoardPointerHost {
    private final List<BridgeScreenDraft.DraftChannel> channels = new ArrayList<>();
    private final List<String> displayOrder = new ArrayList<>();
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
    private boolean dirty;
    private Component localStatus = Component.empty();
    private boolean localStatusWarning;
    private float uiScale = 1.0f;
    private ScaledGuiTransform screenTransform = new ScaledGuiTransform(0, 0, 1.0f);
    private boolean screenLayoutDirty;
    private final Map<String, List<ItemStack>> draftFrequencyBoards = new HashMap<>();
    private final Map<String, LongSignalCredential> longSignalCredentials = new HashMap<>();
    private final Map<String, String> importedRuleSources = new LinkedHashMap<>();
    /** The channel whose frequency boards are currently shown in the menu. */
    private String frequencySlotsChannelId = "";
    private BridgeScreenDraft.DraggedPort draggedPort = BridgeScreenDraft.DraggedPort.NONE;
    private String draggedPortChannelId = "";
    private String ruleEditorChannelId = "";
    private boolean focusRuleEditorAfterRebuild;
    private boolean ruleEditorWasFocused;
    private boolean rulePreviewDirty;
    private int rulePreviewCooldown;
    private String pendingRuleChannelId = "";
    private long pendingRuleRequestRevision;
    private long pendingRuleSessionToken;
    private final Map<UUID, Map<BridgeScreenColorSlot, Integer>> channelScreenColors = new HashMap<>();

    /**
     * Applies a rule save or preview result from the server. A result is used only when it matches
     * this bridge position, the channel awaiting a result, and the exact request revision and
     * session token sent; stale or foreign replies are dropped untouched.
     */
    public void acceptRuleResult(BridgeRuleResultPayload result) {
        if (result == null || snapshot == null || !snapshot.pos().equals(result.pos())) {
            return;
        }
        String channelId = result.channelId().toString();
        if (!channelId.equals(pendingRuleChannelId) || result.requestRevision() != pendingRuleRequestRevision
                || result.sessionToken() != pendingRuleSessionToken) {
            return;
        }
        BridgeScreenDraft.DraftChannel channel = channel(channelId);
        // The pending request is cleared before the channel check, so a reply for a channel that
        // vanished still frees the pending slot.
        clearPendingRule();
        if (channel == null) {
            return;
        }
        // A revision conflict carries the server's current rule, so it overwrites the stored
        // output rule just like a committed save does.
        boolean authoritativeState = result.committed() || "message.create_afn.bridge.revision_conflict".equals(result.errorKey());
        if (authoritativeState) {
            channel.outputRuleSource = result.source();
            channel.outputRuleRevision = result.ruleRevision();
            channel.outputRuleDiagnostic = result.diagnostic();
            channel.outputRuleDetail = result.detail();
            channel.outputRulePreview = result.preview();
        }
        // Only a commit replaces the player's draft; on a conflict the draft text is kept so the
        // edit is not lost.
        if (result.committed()) {
            channel.ruleDraft = result.source();
            channel.ruleDraftDirty = false;
            channel.localRuleSyntaxValid = !result.source().isBlank() && result.diagnostic() == StructuredDiagnostic.NONE;
            channel.localRuleDiagnostic = result.diagnostic();
            channel.localRuleDetail = result.detail();
            channel.localRulePreview = result.preview();
            // Once this channel's imported source is saved, the next queued import, if any, is
            // submitted; the imports map keeps insertion order.
            importedRuleSources.remove(channelId);
            submitImportedRuleIfReady();
        }
        // An error key takes priority over the commit flag when choosing the status line; an
        // uncommitted result without a key still shows a generic save failure.
        if (!result.errorKey().isBlank()) {
            localStatus = Component.translatable(result.errorKey());
            localStatusWarning = true;
        } else if (result.committed()) {
            localStatus = Component.empty();
            localStatusWarning = false;
        } else {
            localStatus = Component.translatable("gui.create_afn.bridge.rule.save_failed");
            localStatusWarning = true;
        }
    }

    /**
     * True when both snapshots hold the same set of channel ids, ignoring order. Each update id
     * must remove a distinct baseline entry, so a duplicate id in the update makes the result
     * false.
     */
    private static boolean sameServerChannelStructure(BridgeSnapshotPayload previous, BridgeSnapshotPayload update) {
        if (update.channels().size() != previous.channels().size()) {
            return false;
        }
        Set<String> baseline = new HashSet<>();
        for (BridgeSnapshotPayload.ChannelView view : previous.channels()) {
            baseline.add(view.id());
        }
        for (BridgeSnapshotPayload.ChannelView view : update.channels()) {
            if (!baseline.remove(view.id())) {
                return false;
            }
        }
        return baseline.isEmpty();
    }

    /**
     * Folds server-side changes into the local draft without discarding edits. Channels that are
     * new in the update or absent from the draft are skipped.
     */
    private void mergeExternalInformation(BridgeSnapshotPayload previous, BridgeSnapshotPayload update) {
        Map<String, BridgeSnapshotPayload.ChannelView> baseline = new LinkedHashMap<>();
        for (BridgeSnapshotPayload.ChannelView view : previous.channels()) {
            baseline.put(view.id(), view);
        }
        for (BridgeSnapshotPayload.ChannelView live : update.channels()) {
            BridgeScreenDraft.DraftChannel local = channel(live.id());
            BridgeSnapshotPayload.ChannelView old = baseline.get(live.id());
            if (local == null || old == null) {
                continue;
            }
            // Runtime values are always accepted from the server.
            local.active = live.active();
            // A strength change only needs a new preview while some rule editor is open.
            if (local.strength != live.strength() && !ruleEditorChannelId.isEmpty()) {
                rulePreviewDirty = true;
            }
            local.strength = live.strength();
            // Keep a value the player is still editing.
            if (!local.valueDirty) {
                local.acceptServerValue(live);
            }
            // The flag marks a rule draft that is dirty, open in the editor or awaiting a result.
            local.acceptServerRule(live, local.ruleDraftDirty || local.id.equals(ruleEditorChannelId)
                    || local.id.equals(pendingRuleChannelId));
        }
    }

    /**
     * Whether a rule is open in the editor, awaiting a server result, or has unsaved changes.
     */
    private boolean hasLocalRuleState() {
        if (!ruleEditorChannelId.isEmpty() || !pendingRuleChannelId.isEmpty()) {
            return true;
        }
        for (BridgeScreenDraft.DraftChannel channel : channels) {
            if (channel.ruleDraftDirty) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the whole draft from a server snapshot, discarding all unsaved edits, frequency
     * boards and long-signal credentials.
     */
    private void loadSnapshot(BridgeSnapshotPayload update) {
        String previousSelection = selectedId;
        draftFrequencyBoards.clear();
        longSignalCredentials.clear();
        frequencySlotsChannelId = "";
        ((BridgeMenu) menu).showFrequencyBoards(ItemStack.EMPTY, ItemStack.EMPTY);
        channels.clear();
        Minecraft client = Minecraft.getInstance();
        for (int index = 0; index < update.channels().size(); index++) {
            BridgeSnapshotPayload.ChannelView view = update.channels().get(index);
            BridgeScreenDraft.DraftChannel restored = BridgeScreenDraft.DraftChannel.from(view);
            UUID restoredId = parseChannelId(restored);
            // Screen colours fetched earlier are keyed by channel UUID and survive the reload; a
            // channel whose id does not parse keeps its snapshot colours.
            Map<BridgeScreenColorSlot, Integer> known = restoredId == null ? null : channelScreenColors.get(restoredId);
            if (known != null) {
                restored.screenColors = known;
            }
            channels.add(restored);
            if (update.frequencyBoards() != null && client.level != null) {
                // Frequency boards are matched to channels by list index, so the snapshot lists
                // are assumed to be parallel. Decoding the stacks needs registry access, which
                // exists only while a level is loaded.
                BridgeFrequencyBoards saved = update.frequencyBoards().get(index);
                if (saved != null) {
                    draftFrequencyBoards.put(view.id(), List.of(
                            saved.primary(client.level.registryAccess()),
                            saved.secondary(client.level.registryAccess())));
                }
            }
        }
        screenEnabled = update.screenEnabled();
        computerRead = update.computerRead();
        computerActivate = update.computerActivate();
        computerConfigure = update.computerConfigure();
        computerWhitelist.clear();
        // The whitelist is shown only to players allowed to manage computer access; otherwise it
        // stays empty.
        if (update.canManageComputer()) {
            computerWhitelist.addAll(update.computerWhitelist());
        }
        computerListOffset = Mth.clamp(computerListOffset, 0, maximumComputerListOffset());
        displayOrder.clear();
        Set<String> present = new HashSet<>();
        for (BridgeScreenDraft.DraftChannel channel : channels) {
            present.add(channel.id);
        }
        // The display order follows the server's order, dropping unknown, hidden and repeated ids.
        // Displayed channels the server order left out are then appended in channel order.
        for (String id : update.displayOrder()) {
            BridgeScreenDraft.DraftChannel channel = channel(id);
            if (present.contains(id) && channel != null && channel.displayed && !displayOrder.contains(id)) {
                displayOrder.add(id);
            }
        }
        for (BridgeScreenDraft.DraftChannel channel : channels) {
            if (channel.displayed && !displayOrder.contains(channel.id)) {
                displayOrder.add(channel.id);
            }
        }
        // If the previous selection is gone, the selection last remembered for this connection,
        // dimension and block position is tried. The list is scrolled so that channel is visible.
        if (channel(previousSelection) == null && Minecraft.getInstance().level != null) {
            String remembered = BridgeChannelSelectionMemory.recall(
                    Minecraft.getInstance().getConnection(),
                    Minecraft.getInstance().level.dimension().location().toString(),
                    update.pos().asLong());
            if (channel(remembered) != null) {
                previousSelection = remembered;
                listOffset = Mth.clamp(orderedChannels().indexOf(channel(remembered)), 0, maximumListOffset());
            }
        }
        // Falls back to the first channel, or to an empty id when there are no channels.
        selectedId = channel(previousSelection) != null
                ? previousSelection
                : channels.isEmpty() ? "" : channels.getFirst().id;
        listOffset = Mth.clamp(listOffset, 0, maximumListOffset());
        detailOffset = Mth.clamp(detailOffset, 0, maximumDetailOffset());
        // Every transient editing state is reset, so a snapshot closes any open rule editor and
        // drag.
        initializedDraft = true;
        dirty = false;
        screenLayoutDirty = false;
        draggedPort = BridgeScreenDraft.DraggedPort.NONE;
        draggedPortChannelId = "";
        ruleEditorChannelId = "";
        focusRuleEditorAfterRebuild = false;
        ruleEditorWasFocused = false;
        rulePreviewDirty = false;
        rulePreviewCooldown = 0;
        clearPendingKind();
    }

    @Override
    protected void init() {
        setWindowSize(476, 272);
        setWindowOffset(0, 0);
        super.init();
        // Shrinks the fixed 476 by 272 window to fit inside the screen with a 4 pixel margin on
        // each side, and never scales it up. For example, a 400 pixel wide screen gives a scale of
        // 392/476, about 0.82. A screen narrower than 8 pixels would give a non-positive scale, so
        // the scale falls back to 1.
        uiScale = Math.min(1.0f, Math.min((width - 8.0f) / imageWidth, (height - 8.0f) / imageHeight));
        if (uiScale <= 0.0f) {
            uiScale = 1.0f;
        }
        // The position is recomputed from the scaled size, replacing the one set by super.init().
        leftPos = Math.round((width - imageWidth * uiScale) / 2.0f);
        topPos = Math.round((height - imageHeight * uiScale) / 2.0f);
        screenTransform = new ScaledGuiTransform(leftPos, topPos, uiScale);
        // Only the first init loads the snapshot. Later inits, such as after a resize, keep the
        // player's unsaved draft.
        if (!initializedDraft) {
            loadSnapshot(((BridgeMenu) menu).snapshot());
        }
        initPageWidgets();
        if (channelScreenColors.isEmpty()) {
            requestScreenColors();
        }
    }

    private int detailWidth() {
        return switch (page) {
            case CHANNELS -> 234;
            case DISPLAY, SYNAXIS -> 170;
            default -> 113;
        };
    }

    private int dividerX() {
        return page == BridgeScreenDraft.Page.CHANNELS || page == BridgeScreenDraft.Page.COMPUTER ? 336 : 276;
    }

    private int detailScrollX() {
        return dividerX() - 3;
    }

    private int inputWidth() {
        return columnInputWidth(detailWidth(), detailScrollX());
    }

    private static int columnInputWidth(int width, int scrollbarX) {
        // The column fits either the page's detail width minus an 8 pixel inset or the space
        // between the input start at 104 and the scrollbar, with 6 pixels of gap. For example, the
        // channels page gives min(226, 333 - 110) = 223.
        return Math.min(width - 8, scrollbarX - 104 - 4 - 2);
    }

    private int editorWidth() {
        return inputWidth() - 8;
    }

    private int receiveModeX() {
        return 104 + detailWidth() - 68;
    }

    private int displayVisibilityX() {
        return receiveModeX() + 16;
    }

    private int deleteX() {
        return receiveModeX() + 32;
    }

    private int infiniteRangeX() {
        return receiveModeX() + 48;
    }

    private int redstoneAddX() {
        return 108 + inputWidth() - 15;
    }

    private int bindingDirectionWidth() {
        // Leaves 15 pixels for the add button and 6 for gaps, then splits the rest evenly between
        // the direction and strength fields. For example, a width of 223 gives 101 pixels each.
        return (inputWidth() - 15 - 6) / 2;
    }

    private int bindingStrengthX() {
        return 108 + bindingDirectionWidth() + 3;
    }

    private int bindingStrengthWidth() {
        return bindingDirectionWidth();
    }
}
