/*
 * Client-side editor for the channels of one portable map terminal: a scrollable channel list on
 * the left, and a scrolling content column with name, value, output-syntax, strength and
 * external-mouse controls. Edits go only into draft fields. changed() marks them dirty and
 * restarts a short countdown, containerTick then calls submitConfiguration, and acceptSnapshot
 * later reloads the drafts from server data unless the user is still editing or a save is
 * unconfirmed. Adding, removing or selecting a channel locks the controls until a matching
 * snapshot arrives or a timeout ends. A second tab shows an embedded map screen that receives
 * ticks, drawing and input while active. The whole panel is drawn scaled by uiScale, so every
 * pointer coordinate passes through logicalX/logicalY before hit-testing.
 */
package com.daltedex.client.screen;

import com.daltedex.AFNItems;
import com.daltedex.client.AFNTextInput;
import com.daltedex.client.ContainerBoardPointerHost;
import com.daltedex.client.PortableMapTerminalClientBridge;
import com.daltedex.client.gui.GuiControls;
import com.daltedex.client.gui.GuiTexture;
import com.daltedex.data.BoardTitle;
import com.daltedex.item.PortableMapTerminalClientHooks;
import com.daltedex.item.PortableMapTerminalData;
import com.daltedex.item.PortableMapTerminalMode;
import com.daltedex.item.PortableMapTerminalRules;
import com.daltedex.menu.PortableMapTerminalMenu;
import com.daltedex.network.AFNWirelessValue;
import com.daltedex.network.terminal.PortableMapTerminalActionPayload;
import com.daltedex.remote.AFNRemoteConfig;
import com.daltedex.structured.StructuredDiagnostic;
import com.daltedex.structured.StructuredRulesConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Besides drawing, it serves as host for the infinite-range confirmation overlay and maps pointer
 * coordinates for board shortcuts through the two host interfaces.
 */
public final class PortableMapTerminalConfigScreen extends AbstractContainerScreen<PortableMapTerminalMenu>
        implements LongSignalConfirmationOverlay.Host, ContainerBoardPointerHost {
    private static final GuiTexture TEXTURE = GuiTexture.BRIDGE_EDITOR;
    private static final int TEXT = 0xFFF0DFBF;
    private static final int MUTED = 0xFFBDA58D;
    /**
     * List geometry in unscaled panel coordinates; the list scroll limit is channels * ROW_HEIGHT
     * - LIST_HEIGHT, so 16 channels give 288 - 198 = 90 pixels of scroll.
     */
    private static final int LIST_X = 20, LIST_Y = 36, LIST_WIDTH = 77, LIST_HEIGHT = 198, ROW_HEIGHT = 18;
    private static final int LABEL_X = 104, CONTENT_X = 106, CONTENT_RIGHT = 330;
    /**
     * Vertical bounds of the scrolling content viewport (182 pixels tall); widgets are clipped to
     * it and hidden once they leave it.
     */
    private static final int CONTENT_TOP = 72, CONTENT_BOTTOM = 254;
    /**
     * Base Y positions before contentScroll is subtracted; the syntax and strength rows have no
     * constant because updateLayout stacks them below the variable-height value box.
     */
    private static final int FREQUENCY_Y = 86, VALUE_Y = 124, FIELD_WIDTH = 224;
    /**
     * A menu title equal to this component is treated as "no custom name" and stored as an empty
     * deviceName.
     */
    private static final Component DEFAULT_DEVICE_NAME = Component.translatable("item.create_afn.portable_map_terminal");
    private static final int DEVICE_TITLE_WIDTH = 240, DEVICE_TITLE_Y = 4;
    private static final int RENAME_ICON_WIDTH = 10, RENAME_ICON_HEIGHT = 9, RENAME_ICON_GAP = 3;

    private EditBox nameBox;
    private EditBox strengthBox;
    /**
     * Stays hidden except while a rename is in progress; its visibility doubles as the "renaming"
     * flag.
     */
    private SelectableEditBox deviceNameBox;
    /**
     * Empty means the default item name is shown; it only changes through acceptDeviceName, never
     * directly from the rename box.
     */
    private String deviceName;
    private BridgeMultiLineEditBox valueBox;
    private BridgeMultiLineEditBox syntaxBox;
    private HeaderButton infiniteBox;
    private CompactCheckbox externalMouseBox;
    private Button modeButton;
    private Button addButton;
    private Button removeButton;
    private StructuredRuleHelpButton helpButton;
    private PortableMapTerminalMode mode;
    /**
     * Id of the channel whose values fill the drafts; a snapshot with a different selected id
     * counts as a channel switch.
     */
    private UUID loadedChannelId;
    /**
     * Pending channel change: the id awaited after a select, or the channel count awaited after
     * add/remove (-1 for none), with a tick timeout that clears both.
     */
    private UUID pendingChannelId;
    private int pendingChannelCount = -1;
    private int channelChangeTicks;
    private String draftName = "";
    private String draftValue = "";
    private String draftSyntax = "";
    /**
     * Drafts start from loadDraft in the constructor; 15 is the top of the 0..15 strength range
     * enforced by the strength field.
     */
    private int signalStrength = 15;
    private boolean infinite;
    private boolean externalMouseDisabled;
    /**
     * Write permission and credential readiness as last reported by the server; the second one
     * gates the infinite-range button.
     */
    private boolean authorized;
    private boolean remoteEligible;
    /**
     * While true, widget responders ignore programmatic setValue calls so syncing the editors does
     * not mark the draft dirty.
     */
    private boolean syncing;
    private boolean infiniteRangeConfirmation;
    private boolean rememberInfiniteRangeConfirmation;
    private boolean dirty;
    /**
     * dirtyValue is tracked apart from dirty because saveConfiguration is told whether the value
     * text itself was edited.
     */
    private boolean dirtyValue;
    private boolean previewDirty = true;
    private boolean reflowDirty = true;
    private int refreshTicks;
    /**
     * saveDelay is an 8-tick debounce restarted on every change; pendingConfigurationTicks is a
     * 40-tick window after a send in which non-matching snapshots do not overwrite the drafts.
     */
    private int saveDelay;
    private int pendingConfigurationTicks;
    private int listScroll;
    private int contentScroll;
    private int maximumContentScroll;
    /**
     * Layout rows computed by updateLayout, in panel coordinates before contentScroll is applied.
     */
    private int valueHeight = 17;
    private int strengthY;
    private int syntaxLabelY;
    private int syntaxY;
    private int syntaxHeight = 17;
    private int previewY;
    private int previewHeight;
    private List<FormattedCharSequence> previewLines = List.of();
    private StructuredDiagnostic previewDiagnostic = StructuredDiagnostic.NONE;
    private String previewDetail = "";
    /**
     * Reused by evaluatePreview to project the output of the current syntax against all channels
     * without contacting the server.
     */
    private final PortableMapTerminalRules previewRules = new PortableMapTerminalRules();
    private Component status = Component.empty();
    /**
     * Factor (at most 1) that shrinks the whole panel to fit small windows.
     */
    private float uiScale = 1.0F;
    private boolean draggingListScrollbar;
    private boolean draggingContentScrollbar;
    private boolean syntaxFocused;
    /**
     * Distance from the pointer to the thumb top while dragging; set to half the thumb height so
     * the thumb centres on the pointer.
     */
    private int scrollbarGrabOffset;
    /**
     * Created once and kept across init calls so map state survives window resizes; only
     * re-initialised with the new size.
     */
    private PortableMapTerminalMapScreen mapView;
    private boolean mapPage;
    /**
     * Set when the map tab was requested while a save or channel change was outstanding; the
     * switch finishes once those settle.
     */
    private boolean pendingMapPage;
    /**
     * While receiving, the value box shows the live received value read-only instead of the draft.
     */
    private PortableMapTerminalClientHooks.MapSnapshot channelSnapshot = PortableMapTerminalClientHooks.MapSnapshot.empty();
    /**
     * Holds only channels with strength above zero, so a missing entry means inactive.
     */
    private Map<UUID, Integer> channelActivity = Map.of();

    public PortableMapTerminalConfigScreen(
            PortableMapTerminalMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // getString(64) caps the stored title at 64 characters, matching the rename box limit.
        this.deviceName = DEFAULT_DEVICE_NAME.equals(title) ? "" : title.getString(64);
        imageWidth = 476;
        imageHeight = 272;
        // Reopens on whichever tab was last used for this terminal id.
        mapPage = PortableMapTerminalTabs.lastMapPage(menu.terminalId());
        loadDraft(menu.snapshot());
        revealSelectedChannel(menu.snapshot());
        // Write permission is first read from the menu here; later snapshots replace it through
        // acceptSnapshot.
        authorized = menu.canModify(inventory.player);
    }

    /**
     * Only fills the draft fields and resets dirty flags; the widgets still show old text until
     * syncEditors runs.
     */
    private void loadDraft(PortableMapTerminalData data) {
        loadedChannelId = data.selectedChannelId();
        draftName = channelName(data, data.selectedChannel());
        draftValue = data.rawValue();
        draftSyntax = data.outputSyntax();
        mode = data.mode();
        infinite = data.infiniteRange();
        externalMouseDisabled = data.externalMouseDisabled();
        signalStrength = data.signalStrength();
        dirty = false;
        dirtyValue = false;
        previewDirty = true;
        reflowDirty = true;
    }

    /**
     * Merges a server snapshot into the screen. A channel switch or lost write permission always
     * discards the drafts, while otherwise the drafts are replaced only when nothing local is
     * unsaved or being typed.
     */
    public void acceptSnapshot(
            PortableMapTerminalData data, boolean canWrite, boolean credentialReady, String errorKey) {
        // Snapshots addressed to another terminal are dropped without touching any state.
        if (data == null || !menu.isFor(data.id())) {
            return;
        }
        // Computed before loadDraft changes loadedChannelId, since the comparison needs the old
        // id.
        boolean changedChannel = !data.selectedChannelId().equals(loadedChannelId);
        boolean lostWritePermission = authorized && !canWrite;
        boolean failed = errorKey != null && !errorKey.isBlank();
        menu.updateSnapshot(data);
        authorized = canWrite;
        remoteEligible = credentialReady;
        // && binds tighter than ||, so this reads: the awaited channel is now selected, or the
        // channel count equals the awaited count; a count of -1 can never match a list size.
        if (pendingChannelId != null && pendingChannelId.equals(data.selectedChannelId())
                || pendingChannelCount == data.channels().size()) {
            clearChannelChange();
        }
        // Unsaved edits are dropped here on purpose, because they belong to a channel that is no
        // longer selected or can no longer be written; an open rename is closed without saving.
        if (changedChannel || lostWritePermission) {
            finishDeviceRename(false);
            loadDraft(data);
            if (!failed) {
                status = Component.empty();
            }
            revealSelectedChannel(data);
            contentScroll = 0;
            pendingConfigurationTicks = 0;
            setFocused(null);
            syncEditors();
        } else if (!dirty && !editing() && (pendingConfigurationTicks == 0 || matchesDraft(data) || failed)) {
            loadDraft(data);
            pendingConfigurationTicks = 0;
            syncEditors();
        }
        // An error cancels any awaited channel change and a deferred map-tab switch, and replaces
        // the status line with the translated error key.
        if (failed) {
            clearChannelChange();
            status = Component.translatable(errorKey);
            pendingMapPage = false;
        }
        // Cancelling also resets infinite to false, so an unconfirmed request cannot survive
        // losing permission or credentials.
        if ((!authorized || !remoteEligible) && infiniteRangeConfirmation) {
            cancelLongSignalConfirmation();
        }
        previewDirty = true;
        updateControls();
    }

    public void acceptDeviceName(String name) {
        deviceName = name;
    }

    /**
     * Keys are channel UUID strings; CompoundTag.getInt yields 0 for a missing key, so absent
     * channels count as inactive. A stored 20 is clamped to 15, and -3 or 0 are dropped.
     */
    public void acceptChannelActivity(CompoundTag activity) {
        var current = new HashMap<UUID, Integer>();
        for (var channel : menu.snapshot().channels()) {
            int strength = Math.clamp(activity.getInt(channel.id().toString()), 0, 15);
            if (strength > 0) {
                current.put(channel.id(), strength);
            }
        }
        channelActivity = Map.copyOf(current);
    }

    /**
     * Takes the live map/channel state. While the selected channel is receiving, the value box
     * shows the received value and the draft value follows the stored raw value.
     */
    public void acceptMapSnapshot(
            PortableMapTerminalClientHooks.MapSnapshot snapshot, PortableMapTerminalData data) {
        if (data == null || !menu.isFor(data.id())) {
            return;
        }
        boolean wasReceiving = channelSnapshot.receiving();
        // Only compares values when the previous snapshot was already receiving, so a transition
        // is handled by the flag check below rather than as a value change.
        boolean valueChanged = wasReceiving && !channelSnapshot.value().equals(snapshot.value());
        channelSnapshot = snapshot;
        // When receiving stops and the user has not edited the value, the draft returns to the
        // stored raw value instead of keeping whatever was shown live.
        if (wasReceiving && !snapshot.receiving() && !dirtyValue) {
            draftValue = data.rawValue();
        }
        if (snapshot.receiving()) {
            draftValue = data.rawValue();
            // A local value edit made before receiving began is dropped; dirty is then recomputed
            // from the whole draft so other unsaved fields keep it set.
            if (dirtyValue) {
                dirtyValue = false;
                dirty = !matchesDraft(data);
            }
        }
        // The editor is refreshed only on a change, so repeated identical snapshots do not reset
        // the caret or scroll position.
        if (wasReceiving != snapshot.receiving() || valueChanged) {
            syncValueEditor();
            reflowDirty = true;
            updateControls();
        }
        if (mapView == null) {
            return;
        }
        mapView.acceptSnapshot(snapshot, data);
        // Completes a deferred map-tab switch once nothing is unsaved and the last save is
        // confirmed (or its window has expired).
        if (pendingMapPage && !dirty && (pendingConfigurationTicks == 0 || matchesDraft(data))) {
            pendingMapPage = false;
            pendingConfigurationTicks = 0;
            setMapPage(true);
        }
    }

    /**
     * Compares every draft field with the snapshot; the name goes through channelName on both
     * sides, so a blank stored name matches the numbered placeholder loaded into the draft.
     */
    private boolean matchesDraft(PortableMapTerminalData data) {
        return draftName.equals(channelName(data, data.selectedChannel()))
                && draftValue.equals(data.rawValue())
                && draftSyntax.equals(data.outputSyntax())
                && mode == data.mode()
                && infinite == data.infiniteRange()
                && signalStrength == data.signalStrength()
                && externalMouseDisabled == data.externalMouseDisabled();
    }

    /**
     * Scrolls the list just enough to show the selected row. For index 12, rowTop is 216; with
     * listScroll 0, 216 + 18 > 198, so listScroll becomes 36, then it is clamped to the list's
     * maximum.
     */
    private void revealSelectedChannel(PortableMapTerminalData data) {
        int rowTop = data.selectedChannel() * ROW_HEIGHT;
        if (rowTop < listScroll) {
            listScroll = rowTop;
        } else if (rowTop + ROW_HEIGHT > listScroll + LIST_HEIGHT) {
            listScroll = rowTop + ROW_HEIGHT - LIST_HEIGHT;
        }
        listScroll = Math.clamp(listScroll, 0, Math.max(0, data.channels().size() * ROW_HEIGHT - LIST_HEIGHT));
    }

    @Override
    protected void init() {
        super.init();
        // Leaves a 4-pixel margin on each side and never scales above 1; a 220-pixel-high window
        // gives 212 / 272, about 0.78.
        uiScale = Math.min(1.0F, Math.min(
                (width - 8.0F) / imageWidth, (height - 8.0F) / imageHeight));
        // Guards against NaN, infinity or a non-positive factor when the window reports a tiny or
        // zero size.
        if (!Float.isFinite(uiScale) || uiScale <= 0.0F) {
            uiScale = 1.0F;
        }
        // Centres the scaled panel; widgets are still placed in unscaled coordinates from
        // leftPos/topPos, because render scales around that same corner.
        leftPos = Math.round((width - imageWidth * uiScale) / 2.0F);
        topPos = Math.round((height - imageHeight * uiScale) / 2.0F);
        // Runs before the other widgets are added so a rename in progress keeps its text across a
        // resize.
        initDeviceName();
        nameBox = addRenderableWidget(new SelectableEditBox(
                font, leftPos + CONTENT_X + 4, topPos + 57, FIELD_WIDTH - 8, 11, text("name")));
        nameBox.setBordered(false);
        nameBox.setMaxLength(64);
        nameBox.setTextColor(TEXT);
        nameBox.setTextColorUneditable(MUTED);
        nameBox.setResponder(value -> {
            draftName = value;
            changed();
        });

        valueBox = editor(VALUE_Y,
                Component.translatable("gui.create_afn.bridge.channel.value"), false);
        valueBox.setResponder(value -> {
            // Responder calls caused by syncing or by a live received value must not become draft
            // edits.
            if (syncing || channelSnapshot.receiving()) {
                return;
            }
            draftValue = value;
            dirtyValue = true;
            changed();
        });

        // 168 is only a starting Y; updateLayout moves the syntax box under the value box each
        // frame.
        syntaxBox = editor(168,
                Component.translatable("gui.create_afn.hidden_terminal.output_syntax"), true);
        syntaxBox.setResponder(value -> {
            draftSyntax = value;
            changed();
        });

        // This field scrolls with the content, so drawing is clipped to the viewport and
        // hit-testing ignores clicks outside it.
        strengthBox = addRenderableWidget(new SelectableEditBox(
                font, leftPos + CONTENT_X + 4, topPos + 216, FIELD_WIDTH - 8, 11,
                text("activation_strength")) {
            @Override
            public void renderWidget(
                    GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                clipContent(graphics);
                super.renderWidget(graphics, mouseX, mouseY, partialTick);
                graphics.disableScissor();
            }

            @Override
            public boolean isMouseOver(double mouseX, double mouseY) {
                return inContent(mouseX, mouseY) && super.isMouseOver(mouseX, mouseY);
            }
        });
        strengthBox.setBordered(false);
        strengthBox.setMaxLength(2);
        strengthBox.setTextColor(TEXT);
        // Accepts empty text or one or two digits up to 15, so typing "16" is rejected outright.
        strengthBox.setFilter(value -> value.isEmpty()
                || value.matches("[0-9]{1,2}") && Integer.parseInt(value) <= 15);
        strengthBox.setResponder(value -> {
            // Blank text keeps the previous strength but still counts as a change, so a later save
            // sends the last valid number.
            if (!value.isBlank()) signalStrength = Math.clamp(Integer.parseInt(value), 0, 15);
            changed();
        });
        // The Y here is a placeholder; updateLayout sets the real position. Toggling saves at once
        // instead of waiting for the debounce.
        externalMouseBox = addRenderableWidget(new CompactCheckbox(
                leftPos + CONTENT_X, topPos, FIELD_WIDTH, text("external_mouse_disabled"),
                font, externalMouseDisabled, selected -> {
                    externalMouseDisabled = selected;
                    changed();
                    submitConfiguration();
                }));

        modeButton = addRenderableWidget(Button.builder(modeLabel(), button -> {
            if (!authorized) return;
            // Cycles TRANSCEIVE -> RECEIVE -> SEND -> TRANSCEIVE and submits immediately; the
            // label is refreshed via updateControls.
            mode = switch (mode) {
                case TRANSCEIVE -> PortableMapTerminalMode.RECEIVE;
                case RECEIVE -> PortableMapTerminalMode.SEND;
                case SEND -> PortableMapTerminalMode.TRANSCEIVE;
            };
            changed();
            submitConfiguration();
            updateControls();
        }).bounds(leftPos + 286, topPos + 35, 16, 16).build(
                builder -> new HeaderButton(builder, 0)));
        // Goes through requestInfinite so enabling may first open the confirmation overlay.
        infiniteBox = (HeaderButton) addRenderableWidget(Button.builder(text("infinite"), button ->
                requestInfinite(!infinite)).bounds(leftPos + 318, topPos + 35, 16, 16)
                .build(builder -> new HeaderButton(builder, 2)));
        // Saves pending edits before leaving for the help screen, since that screen takes over
        // input.
        helpButton = addRenderableWidget(StructuredRuleHelpButton.create(button -> {
            submitConfiguration();
            setFocused(null);
            AFNHelpScreen.openSyntax(this, "syntax.formats");
        }, leftPos + CONTENT_X + 38, topPos + 153));
        addButton = addRenderableWidget(Button.builder(Component.translatable("gui.create_afn.bridge.channel.add"), button -> {
            submitConfiguration();
            if (PortableMapTerminalClientBridge.addChannel()) {
                // The awaited count is the current size plus one; the controls lock only if the
                // bridge reports the request as sent.
                beginChannelChange(null, menu.snapshot().channels().size() + 1);
            }
        }).bounds(leftPos + 21, topPos + 240, 14, 13).build(builder -> new HeaderButton(builder, 3)));
        removeButton = addRenderableWidget(Button.builder(Component.translatable("gui.create_afn.bridge.channel.remove"), button -> {
            submitConfiguration();
            if (PortableMapTerminalClientBridge.removeChannel(
                    menu.snapshot().selectedChannel())) {
                // The awaited count is the current size minus one; the server's new selection is
                // not known in advance, so only the count is awaited.
                beginChannelChange(null, menu.snapshot().channels().size() - 1);
            }
        }).bounds(leftPos + 302, topPos + 35, 16, 16).build(
                builder -> new HeaderButton(builder, 1)));
        if (mapView == null) {
            // The embedded map is built from a fresh item stack carrying the current snapshot
            // rather than from the player's held item.
            var terminal = new ItemStack(AFNItems.PORTABLE_MAP_TERMINAL.get());
            menu.snapshot().applyTo(terminal);
            mapView = new PortableMapTerminalMapScreen(
                    terminal, -1, menu.terminalId(),
                    menu.sessionToken(), false
            );
            mapView.setEmbedded(true);
            // Replays a receiving snapshot that arrived before the map view existed.
            if (channelSnapshot.receiving()) {
                mapView.acceptSnapshot(channelSnapshot, menu.snapshot());
            }
        }
        mapView.init(minecraft, width, height);
        // Editor slots are turned off while the map tab is shown so they do not take clicks
        // through it.
        menu.setEditorSlotsActive(!mapPage);
        syncEditors();
        updateControls();
        updateLayout();
    }

    private void initDeviceName() {
        // A rename box that was visible before a re-init keeps its typed text and focus in the new
        // box.
        String draft = deviceNameBox != null && deviceNameBox.visible
                ? deviceNameBox.getValue() : null;
        deviceNameBox = addRenderableWidget(new SelectableEditBox(
                font, leftPos + (imageWidth - DEVICE_TITLE_WIDTH) / 2, topPos + DEVICE_TITLE_Y,
                DEVICE_TITLE_WIDTH, 11, text("rename_device")));
        deviceNameBox.setBordered(false);
        deviceNameBox.setMaxLength(64);
        deviceNameBox.setTextColor(0xFF4A2D31);
        deviceNameBox.setHint(DEFAULT_DEVICE_NAME);
        deviceNameBox.visible = draft != null;
        if (draft != null) {
            deviceNameBox.setValue(draft);
            setFocused(deviceNameBox);
        }
    }

    /**
     * Renaming also requires no pending channel change and a non-zero session token in the menu.
     */
    private boolean canRenameDevice() {
        return authorized && !channelChangePending()
                && menu.sessionToken() != 0L;
    }

    /**
     * Always hides the box; with save=false or without rename permission the typed text is
     * discarded. An invalid title sets an error status, and an unchanged normalized title sends
     * nothing.
     */
    private void finishDeviceRename(boolean save) {
        if (deviceNameBox == null || !deviceNameBox.visible) {
            return;
        }
        deviceNameBox.visible = false;
        if (getFocused() == deviceNameBox) {
            setFocused(null);
        }
        if (!save || !canRenameDevice()) {
            return;
        }
        var checked = BoardTitle.validate(deviceNameBox.getValue());
        if (!checked.valid()) {
            status = Component.translatable("message.create_afn.portable_terminal.invalid_device_name");
            return;
        }
        if (deviceName.equals(checked.normalized())) {
            return;
        }
        // The display title updates only when the server answers through acceptDeviceName.
        var update = new CompoundTag();
        update.putString("device_name", checked.normalized());
        PacketDistributor.sendToServer(new PortableMapTerminalActionPayload(
                menu.terminalId(),
                menu.sessionToken(),
                PortableMapTerminalActionPayload.Action.RENAME_DEVICE,
                update));
    }

    /**
     * Falls back to the default item name for a blank name and trims the result to the 240-pixel
     * title width.
     */
    private String visibleDeviceName() {
        return font.plainSubstrByWidth(
                deviceName.isBlank() ? DEFAULT_DEVICE_NAME.getString() : deviceName,
                DEVICE_TITLE_WIDTH);
    }

    /**
     * Places the icon 3 pixels after the centred title: with title width 60, x = leftPos + (476 -
     * 60) / 2 + 60 + 3 = leftPos + 271.
     */
    private int renameIconX(String title) {
        return leftPos + (imageWidth - font.width(title)) / 2
                + font.width(title) + RENAME_ICON_GAP;
    }

    private boolean renameIconHovered(double mouseX, double mouseY) {
        // The hit area is padded 2 pixels on every side (14 by 13) and is inactive while the
        // rename box is open.
        return canRenameDevice() && !deviceNameBox.visible && inside(mouseX,
                mouseY, renameIconX(visibleDeviceName()) - 2, topPos + DEVICE_TITLE_Y - 2,
                RENAME_ICON_WIDTH + 4, RENAME_ICON_HEIGHT + 4);
    }

    /**
     * Builds a multi-line editor; the syntax editor allows 4096 characters and gets channel-name
     * completion, and the value editor uses the data model's value limit.
     */
    private BridgeMultiLineEditBox editor(int y, Component label, boolean syntax) {
        var box = addRenderableWidget(new BridgeMultiLineEditBox(
                font, leftPos + CONTENT_X + 1, topPos + y + 1, FIELD_WIDTH - 2, 20, label));
        box.setMaxLength(syntax ? 4096 : PortableMapTerminalData.maximumValueLength());
        box.setSyntaxMode(syntax);
        if (syntax) {
            box.setCompletionChannelNames(this::completionChannelNames);
        }
        // The editor receives the panel transform and viewport so it can map scaled pointer
        // positions and clip itself while the content scrolls.
        box.setGuiTransform(new ScaledGuiTransform(leftPos, topPos, uiScale));
        box.setViewportClip(CONTENT_X, CONTENT_TOP, CONTENT_RIGHT, CONTENT_BOTTOM);
        return box;
    }

    /**
     * Pushes all drafts into the widgets with responders muted; needed after every loadDraft.
     */
    private void syncEditors() {
        syncing = true;
        if (nameBox != null) nameBox.setValue(draftName);
        syncValueEditor();
        if (syntaxBox != null) syntaxBox.setValue(draftSyntax);
        if (strengthBox != null) strengthBox.setValue(Integer.toString(signalStrength));
        if (externalMouseBox != null) externalMouseBox.setSelected(externalMouseDisabled);
        syncing = false;
    }

    private String visibleChannelValue() {
        return channelSnapshot.receiving() ? channelSnapshot.value() : draftValue;
    }

    /**
     * Sets the shown value only when it differs from the box text, so the caret is not reset
     * needlessly.
     */
    private void syncValueEditor() {
        if (valueBox == null) {
            return;
        }
        var value = visibleChannelValue();
        // Keeps the limit at or above the length of the text being set, since a received value may
        // be longer than the normal maximum.
        valueBox.setMaxLength(Math.max(
                PortableMapTerminalData.maximumValueLength(), value.length()));
        if (value.equals(valueBox.getValue())) {
            return;
        }
        // Saves the selection only while a focused box shows a received value, so live updates do
        // not move the user's caret.
        var selection = valueBox.isFocused() && channelSnapshot.receiving()
                ? valueBox.editingState() : null;
        // Restores the previous flag instead of clearing it, because this also runs inside
        // syncEditors while syncing is already true.
        var wasSyncing = syncing;
        syncing = true;
        valueBox.setValue(value);
        if (selection != null) {
            valueBox.restoreEditingState(selection);
        }
        syncing = wasSyncing;
    }

    /**
     * Each change restarts the 8-tick countdown, so a save goes out only after 8 ticks without
     * further edits.
     */
    private void changed() {
        if (syncing) return;
        dirty = true;
        previewDirty = true;
        reflowDirty = true;
        saveDelay = 8;
        status = Component.empty();
    }

    private void submitConfiguration() {
        // Nothing is sent without permission, while the infinite-range prompt is open, or when
        // nothing is dirty.
        if (!authorized || infiniteRangeConfirmation || !dirty) return;
        if (PortableMapTerminalClientBridge.saveConfiguration(
                loadedChannelId, draftName, mode, infinite, signalStrength,
                externalMouseDisabled, draftValue, draftSyntax, dirtyValue)) {
            dirty = false;
            dirtyValue = false;
            pendingConfigurationTicks = 40;
        } else {
            saveDelay = 8;
        }
    }

    private void requestInfinite(boolean selected) {
        if (syncing) return;
        // Only enabling can need confirmation; disabling, or enabling with the skip setting on,
        // applies and saves at once.
        if (selected && !AFNRemoteConfig.skipInfiniteRangeConfirmation()) {
            infiniteRangeConfirmation = true;
            rememberInfiniteRangeConfirmation = false;
            setFocused(null);
            return;
        }
        infinite = selected;
        changed();
        submitConfiguration();
    }

    private boolean editing() {
        // A focused value box counts as editing only when it shows the draft rather than a
        // received value.
        return nameBox != null && nameBox.isFocused()
                || valueBox != null && valueBox.isFocused() && !channelSnapshot.receiving()
                || syntaxBox != null && syntaxBox.isFocused()
                || strengthBox != null && strengthBox.isFocused();
    }

    private void updateControls() {
        // Controls are writable only with permission and no channel change in flight; infinite
        // also needs credentials, add caps the list at 16 and remove keeps at least one channel.
        boolean editable = authorized && !channelChangePending();
        if (nameBox != null) nameBox.setEditable(editable);
        if (valueBox != null) valueBox.setEditable(editable && !channelSnapshot.receiving());
        if (syntaxBox != null) syntaxBox.setEditable(editable);
        if (strengthBox != null) strengthBox.setEditable(editable);
        if (externalMouseBox != null) externalMouseBox.active = editable;
        if (modeButton != null) {
            modeButton.active = editable;
            modeButton.setMessage(modeLabel());
        }
        if (infiniteBox != null) infiniteBox.active = editable && remoteEligible;
        // Help stays usable without write permission; only a pending channel change disables it.
        if (helpButton != null) helpButton.active = !channelChangePending();
        if (addButton != null) {
            addButton.active = editable && menu.snapshot().channels().size() < 16;
        }
        if (removeButton != null) {
            removeButton.active = editable && menu.snapshot().channels().size() > 1;
        }
    }

    private boolean channelChangePending() {
        return pendingChannelId != null || pendingChannelCount >= 0;
    }

    /**
     * Drops focus so typing cannot reach editors whose drafts are about to be replaced, and the
     * lock lasts up to 60 ticks.
     */
    private void beginChannelChange(UUID channelId, int count) {
        pendingChannelId = channelId;
        pendingChannelCount = count;
        channelChangeTicks = 60;
        setFocused(null);
        updateControls();
    }

    private void clearChannelChange() {
        pendingChannelId = null;
        pendingChannelCount = -1;
        channelChangeTicks = 0;
    }

    private Component modeLabel() {
        // For example, SEND becomes the key "gui.create_afn.portable_terminal.mode.send".
        return text("mode." + mode.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Recomputes the syntax preview only while the syntax box is focused and something changed; a
     * blank syntax yields no preview lines.
     */
    private void evaluatePreview() {
        if (!previewDirty || syntaxBox == null || !syntaxBox.isFocused()) return;
        previewDirty = false;
        String output = "";
        previewDiagnostic = StructuredDiagnostic.NONE;
        previewDetail = "";
        if (!draftSyntax.isBlank()) {
            try {
                var limits = StructuredRulesConfig.snapshotLimits();
                var inputs = new ArrayList<PortableMapTerminalRules.Input>();
                // Each channel becomes an input; the loaded channel contributes the unsaved
                // drafts, and other channels contribute their output syntax only if their mode can
                // send.
                for (var channel : menu.snapshot().channels()) {
                    boolean selected = channel.id().equals(loadedChannelId);
                    inputs.add(new PortableMapTerminalRules.Input(
                            channel.id(), selected ? draftName : channel.name(),
                            PortableMapTerminalRules.parseInput(selected ? draftValue : channel.rawValue()),
                            selected ? draftSyntax : (channel.mode().canSend() ? channel.outputSyntax() : ""),
                            selected ? signalStrength : channel.signalStrength()
                    ));
                }
                previewRules.update(inputs, limits);
                var projected = previewRules.output(loadedChannelId);
                previewDiagnostic = projected.diagnostic();
                previewDetail = projected.detail();
                output = projected.value().map(AFNWirelessValue::asText).orElse("");
            } catch (RuntimeException exception) {
                previewDiagnostic = StructuredDiagnostic.INVALID_EXPRESSION;
                previewDetail = exception.getMessage() == null ? "" : exception.getMessage();
            }
            if (previewDiagnostic != StructuredDiagnostic.NONE) {
                output = StructuredRuleFeedback.message(draftSyntax, previewDiagnostic, previewDetail).getString();
            } else {
                output = "→ " + output;
            }
        }
        // Lines are wrapped to FIELD_WIDTH - 8 = 216 pixels, matching the preview box's inner text
        // width.
        previewLines = output.isBlank() ? List.of() : font.split(
                Component.literal(output), FIELD_WIDTH - 8);
    }

    /**
     * Completion names come from at most 64 channels, with the draft name standing in for the
     * channel being edited.
     */
    private List<String> completionChannelNames() {
        return menu.snapshot().channels().stream()
                .limit(64)
                .map(channel -> channel.id().equals(loadedChannelId)
                        ? draftName : channel.name())
                .toList();
    }

    private void updateLayout() {
        if (valueBox == null) return;
        // Focus moving into or out of the syntax box forces a fresh preview, which also decides
        // whether the preview box exists.
        if (syntaxFocused != syntaxBox.isFocused()) {
            syntaxFocused = syntaxBox.isFocused();
            previewDirty = true;
        }
        evaluatePreview();
        if (reflowDirty) {
            // A received value is capped at 44 pixels so long live values scroll inside the box,
            // while a draft box grows with its text.
            valueHeight = channelSnapshot.receiving()
                    ? Math.clamp(valueBox.preferredInnerHeight() + 8, 17, 44)
                    : Math.max(17, valueBox.preferredInnerHeight() + 8);
            syntaxHeight = Math.max(17, syntaxBox.preferredInnerHeight() + 8);
            reflowDirty = false;
        }
        // Rows stack downwards: with valueHeight 17, syntaxLabelY = 124 + 17 + 8 = 149, syntaxY =
        // 162, and with no preview strengthY = 162 + 17 + 21 = 200, putting the checkbox at 223.
        syntaxLabelY = VALUE_Y + valueHeight + 8;
        syntaxY = syntaxLabelY + 13;
        previewY = syntaxY + syntaxHeight + 1;
        // Preview height is 9 pixels per line plus 6, so three lines take 33 pixels; it is 0 when
        // the syntax box is unfocused.
        previewHeight = syntaxBox.isFocused() && !previewLines.isEmpty()
                ? previewLines.size() * 9 + 6 : 0;
        strengthY = (previewHeight == 0 ? syntaxY + syntaxHeight : previewY + previewHeight) + 21;
        int mouseY = strengthY + 23;
        // Scrolling starts once the checkbox bottom plus 2 pixels passes CONTENT_BOTTOM; the
        // current scroll is re-clamped because the range can shrink.
        maximumContentScroll = Math.max(
                0, mouseY + externalMouseBox.getHeight() + 2 - CONTENT_BOTTOM);
        contentScroll = Math.clamp(contentScroll, 0, maximumContentScroll);
        valueBox.setY(topPos + VALUE_Y + 1 - contentScroll);
        valueBox.setHeight(valueHeight - 2);
        syntaxBox.setY(topPos + syntaxY + 1 - contentScroll);
        syntaxBox.setHeight(syntaxHeight - 2);
        strengthBox.setY(topPos + strengthY + 5 - contentScroll);
        externalMouseBox.setY(topPos + mouseY - contentScroll);
        // The checkbox and help button are shown only when fully inside the viewport, while the
        // text boxes show when any part is inside and rely on clipping.
        externalMouseBox.visible = externalMouseBox.getY() >= topPos + CONTENT_TOP
                && externalMouseBox.getY() + externalMouseBox.getHeight()
                <= topPos + CONTENT_BOTTOM;
        helpButton.setY(topPos + syntaxLabelY - 2 - contentScroll);
        helpButton.visible = helpButton.getY() >= topPos + CONTENT_TOP
                && helpButton.getY() + 12 <= topPos + CONTENT_BOTTOM;
        valueBox.visible = valueBox.getY() + valueHeight > topPos + CONTENT_TOP
                && valueBox.getY() < topPos + CONTENT_BOTTOM;
        syntaxBox.visible = syntaxBox.getY() + syntaxHeight > topPos + CONTENT_TOP
                && syntaxBox.getY() < topPos + CONTENT_BOTTOM;
        strengthBox.visible = strengthBox.getY() + 11 > topPos + CONTENT_TOP
                && strengthBox.getY() < topPos + CONTENT_BOTTOM;
        // Frequency slots are shown only when their whole 16-pixel row fits in the viewport and
        // the editor tab is active.
        int frequencyY = FREQUENCY_Y - contentScroll;
        menu.setFrequencySlotsVisible(!mapPage
                && frequencyY >= CONTENT_TOP && frequencyY + 16 <= CONTENT_BOTTOM,
                frequencyY);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The channel-change lock expires after 60 ticks even without a matching snapshot.
        if (channelChangeTicks > 0 && --channelChangeTicks == 0) {
            clearChannelChange();
            updateControls();
        }
        if (pendingConfigurationTicks > 0) {
            pendingConfigurationTicks--;
        }
        // Fires the debounced save on the tick the countdown reaches zero; a refused save re-arms
        // it.
        if (dirty && saveDelay > 0 && --saveDelay == 0) {
            submitConfiguration();
        }
        // Retries a deferred map-tab switch each tick until nothing is unsaved, awaited or
        // pending.
        if (pendingMapPage && !dirty && pendingConfigurationTicks == 0
                && !channelChangePending()) {
            setMapPage(true);
        }
        if (mapPage) {
            mapView.tick();
        } else if (++refreshTicks >= 20) {
            refreshTicks = 0;
            PortableMapTerminalClientHooks.submitMap(new PortableMapTerminalClientHooks.MapAction(
                -1, PortableMapTerminalClientHooks.Action.REFRESH,
                PortableMapTerminalClientHooks.Point.EMPTY, "", false, false
            ));
        }
        // Layout is recomputed every tick so scroll limits follow content that changed between
        // frames.
        updateLayout();
    }

    /**
     * Switching to the map saves first and waits if anything is still unsaved, unconfirmed or
     * pending; leaving the map suspends the embedded view.
     */
    private void setMapPage(boolean visible) {
        if (visible == mapPage) {
            return;
        }
        if (visible) {
            submitConfiguration();
            if (dirty || pendingConfigurationTicks > 0 || channelChangePending()) {
                pendingMapPage = true;
                return;
            }
        } else {
            mapView.suspendEmbedded();
        }
        mapPage = visible;
        PortableMapTerminalTabs.remember(menu.terminalId(), mapPage);
        pendingMapPage = false;
        setFocused(null);
        menu.setEditorSlotsActive(!mapPage);
        updateLayout();
    }

    /**
     * Draws the panel through renderBg so the default screen background is not drawn on top of it.
     */
    public void renderBackground(
            GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBg(graphics, partialTick, mouseX, mouseY);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The map draws itself at full screen scale; the tab strip is overlaid scaled only when
        // the pointer is over it and no map modal is open.
        if (mapPage) {
            renderTransparentBackground(graphics);
            mapView.render(graphics, mouseX, mouseY, partialTick);
            if (mapView.hasModalOverlay()) return;
            if (!PortableMapTerminalTabs.hovered(
                    logicalX(mouseX) - leftPos,
                    logicalY(mouseY) - topPos)) return;
            graphics.pose().pushPose();
            graphics.pose().translate(leftPos, topPos, 0);
            graphics.pose().scale(uiScale, uiScale, 1);
            graphics.pose().translate(-leftPos, -topPos, 0);
            PortableMapTerminalTabs.drawOverlay(graphics, font, leftPos, topPos, 1);
            graphics.pose().popPose();
            return;
        }
        renderTransparentBackground(graphics);
        updateLayout();
        // Widgets were laid out unscaled, so the mouse is converted to logical space before
        // super.render performs hover checks.
        int logicalMouseX = (int) Math.round(logicalX(mouseX));
        int logicalMouseY = (int) Math.round(logicalY(mouseY));
        graphics.pose().pushPose();
        graphics.pose().translate(leftPos, topPos, 0);
        graphics.pose().scale(uiScale, uiScale, 1);
        graphics.pose().translate(-leftPos, -topPos, 0);
        super.render(graphics, logicalMouseX, logicalMouseY, partialTick);
        graphics.pose().popPose();
        // Tooltips use raw screen coordinates after the scale is popped, and only one is shown, in
        // this order of priority.
        if (!infiniteRangeConfirmation) {
            renderTooltip(graphics, mouseX, mouseY);
            if (renameIconHovered(logicalMouseX, logicalMouseY)) {
                graphics.renderTooltip(font, text("rename_device"), mouseX, mouseY);
            } else if (infiniteBox != null && infiniteBox.isMouseOver(logicalMouseX, logicalMouseY)) {
                graphics.renderComponentTooltip(
                        font, LongSignalTooltip.lines(menu), mouseX, mouseY);
            } else if (modeButton != null && modeButton.isMouseOver(logicalMouseX, logicalMouseY)) {
                graphics.renderTooltip(font, modeLabel(), mouseX, mouseY);
            } else if (removeButton != null && removeButton.isMouseOver(logicalMouseX, logicalMouseY)) {
                graphics.renderTooltip(font, removeButton.getMessage(), mouseX, mouseY);
            } else if (addButton != null && addButton.isMouseOver(logicalMouseX, logicalMouseY)) {
                graphics.renderTooltip(font, addButton.getMessage(), mouseX, mouseY);
            }
        }
    }

    @Override
    protected void renderBg(
            GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.setColor(1, 1, 1, 1);
        // renderBg receives logical mouse coordinates, because render passes converted values to
        // super.render.
        TEXTURE.blit(graphics, leftPos, topPos, 0, 0, imageWidth, imageHeight);
        if (!deviceNameBox.visible) {
            var title = visibleDeviceName();
            graphics.drawString(font, title,
                    leftPos + (imageWidth - font.width(title)) / 2, topPos + DEVICE_TITLE_Y,
                    0xFF4A2D31, false);
            if (canRenameDevice()) {
                com.daltedex.client.gui.GuiSprites.RENAME.blit(graphics,
                        renameIconX(title), topPos + DEVICE_TITLE_Y - 1,
                        0, 0, RENAME_ICON_WIDTH, RENAME_ICON_HEIGHT);
            }
        }
        divider(graphics, LIST_X + LIST_WIDTH + 5);
        divider(graphics, 338);
        PortableMapTerminalTabs.draw(graphics, font, leftPos, topPos, 0);
        label(graphics, text("name"), 106, 41, TEXT);
        label(graphics, Component.translatable("container.inventory"), 360, 39, MUTED);
        input(graphics, 106, 52, FIELD_WIDTH, 18);
        // Slots from index 36 onward get a frame only while active, so hidden slots leave no empty
        // frames.
        for (int index = 36; index < menu.slots.size(); index++) {
            var slot = menu.slots.get(index);
            if (slot.isActive()) {
                TEXTURE.blit(graphics, leftPos + slot.x - 1, topPos + slot.y - 1, 728, 46, 18, 18);
            }
        }
        TEXTURE.blit(graphics, leftPos + 359, topPos + 51, 728, 46, 78, 178);
        drawList(graphics, mouseX, mouseY);
        // Everything up to disableScissor is clipped to the content viewport and shifted up by
        // contentScroll.
        clipContent(graphics);
        label(graphics, Component.translatable(
                        "gui.create_afn.bridge.channel.frequency_pair"),
                104, FREQUENCY_Y - 11 - contentScroll, TEXT);
        label(graphics, channelSnapshot.receiving()
                        ? text("received_value")
                        : Component.translatable("gui.create_afn.bridge.channel.value"),
                104, VALUE_Y - 14 - contentScroll, TEXT);
        input(graphics, CONTENT_X, VALUE_Y - contentScroll, FIELD_WIDTH, valueHeight);
        label(graphics, text("activation_strength"), 104,
                strengthY - 13 - contentScroll, TEXT);
        input(graphics, CONTENT_X, strengthY - contentScroll, FIELD_WIDTH, 18);
        label(graphics, Component.translatable("gui.create_afn.bridge.rule.editor"),
                104, syntaxLabelY - contentScroll, TEXT);
        input(graphics, CONTENT_X, syntaxY - contentScroll, FIELD_WIDTH, syntaxHeight);
        // Diagnostics are drawn in a red tone, a valid projection in the normal text colour.
        if (previewHeight > 0) {
            int x = leftPos + CONTENT_X, y = topPos + previewY - contentScroll;
            graphics.fill(x, y, x + FIELD_WIDTH, y + previewHeight, 0x806E5B51);
            graphics.fill(x + 1, y + 1, x + FIELD_WIDTH - 1, y + previewHeight - 1, 0xE62A2421);
            for (int index = 0; index < previewLines.size(); index++) {
                graphics.drawString(
                        font, previewLines.get(index), x + 4, y + 3 + index * 9,
                        previewDiagnostic == StructuredDiagnostic.NONE
                                ? TEXT : 0xFFF29A92, false
                );
            }
        }
        graphics.disableScissor();
        drawScrollbar(graphics, 333, CONTENT_TOP, CONTENT_BOTTOM - CONTENT_TOP,
                contentScroll, maximumContentScroll);
        // The status line sits below the viewport and is trimmed to 220 pixels.
        if (!status.getString().isBlank()) {
            label(graphics, Component.literal(font.plainSubstrByWidth(status.getString(), 220)),
                    106, CONTENT_BOTTOM + 3, 0xFFFFB084);
        }
    }

    /**
     * Re-clamps listScroll here because the channel count can shrink between frames; rows entirely
     * outside the list are skipped.
     */
    private void drawList(GuiGraphics graphics, int mouseX, int mouseY) {
        var data = menu.snapshot();
        var channels = data.channels();
        int maximumScroll = Math.max(0, channels.size() * ROW_HEIGHT - LIST_HEIGHT);
        listScroll = Math.clamp(listScroll, 0, maximumScroll);
        var transform = new ScaledGuiTransform(leftPos, topPos, uiScale);
        transform.enableScissor(graphics, LIST_X, LIST_Y, LIST_X + LIST_WIDTH, LIST_Y + LIST_HEIGHT);
        for (int index = 0; index < channels.size(); index++) {
            int y = LIST_Y + index * ROW_HEIGHT - listScroll;
            if (y + ROW_HEIGHT < LIST_Y || y > LIST_Y + LIST_HEIGHT) continue;
            boolean selected = index == data.selectedChannel();
            // Mouse coordinates are logical here, so subtracting the panel origin gives
            // panel-space values comparable with the row bounds.
            boolean hovered = inside(mouseX - leftPos, mouseY - topPos,
                    LIST_X, y, LIST_WIDTH, ROW_HEIGHT);
            (selected ? com.daltedex.client.gui.GuiSprites.EDITOR_ROW_SELECTED
                    : com.daltedex.client.gui.GuiSprites.EDITOR_ROW)
                    .blit(graphics, leftPos + LIST_X, topPos + y, 0, 0, LIST_WIDTH, ROW_HEIGHT);
            if (selected || hovered) {
                graphics.fill(leftPos + LIST_X + 2, topPos + y + 2,
                        leftPos + LIST_X + LIST_WIDTH - 2, topPos + y + 14,
                        selected ? 0x284A2D31 : 0x144A2D31);
            }
            if (selected) {
                graphics.fill(leftPos + LIST_X + 1, topPos + y + 14,
                        leftPos + LIST_X + LIST_WIDTH - 1, topPos + y + 15,
                        0xAA4A2D31);
            }
            var channel = channels.get(index);
            String name = channelName(data, index);
            // The indicator uses the activity map, not the snapshot, so it can change without a
            // full snapshot.
            boolean active = channelActivity.getOrDefault(channel.id(), 0) > 0;
            (active ? com.daltedex.client.gui.GuiSprites.ACTIVE
                    : com.daltedex.client.gui.GuiSprites.INACTIVE)
                    .blit(graphics, leftPos + LIST_X + 3, topPos + y + 6, 0, 0, 4, 4);
            label(graphics, Component.literal(font.plainSubstrByWidth(name, LIST_WIDTH - 1)),
                    30, y + 5, 0xFF4A2D31);
        }
        graphics.disableScissor();
        drawScrollbar(graphics, 99, LIST_Y, LIST_HEIGHT, listScroll, maximumScroll);
    }

    /**
     * A blank name is shown as a 1-based placeholder, so index 0 becomes channel number 1.
     */
    private static String channelName(PortableMapTerminalData data, int index) {
        String name = data.channels().get(index).name();
        return name.isBlank()
                ? text("channel_number", index + 1).getString()
                : name;
    }

    /**
     * Takes panel coordinates and converts them to screen coordinates for the shared control
     * drawing.
     */
    private void input(GuiGraphics graphics, int x, int y, int w, int h) {
        x += leftPos; y += topPos;
        GuiControls.input(graphics, x, y, w, h);
    }

    private void divider(GuiGraphics graphics, int x) {
        GuiControls.divider(graphics, leftPos + x, topPos + 31, 224);
    }

    /**
     * Labels are drawn at 0.82 scale about their own top-left corner, so the given position stays
     * the text origin.
     */
    private void label(GuiGraphics graphics, Component value, int x, int y, int color) {
        graphics.pose().pushPose();
        graphics.pose().translate(leftPos + x, topPos + y, 0);
        graphics.pose().scale(0.82F, 0.82F, 1F);
        graphics.drawString(font, value, 0, 0, color, false);
        graphics.pose().popPose();
    }

    /**
     * Thumb size is proportional to the visible share of content, minimum 16: track 198 with 90 of
     * scroll gives 198 * 198 / 288 = 136.
     */
    private int thumbHeight(int trackHeight, int maximumScroll) {
        return Math.max(16, trackHeight * trackHeight / (trackHeight + maximumScroll));
    }

    private void drawScrollbar(
            GuiGraphics graphics, int x, int y, int trackHeight, int scroll, int maximumScroll) {
        if (maximumScroll <= 0) {
            return;
        }
        int height = thumbHeight(trackHeight, maximumScroll);
        // With that thumb, scrolling 45 of 90 puts its top (198 - 136) * 45 / 90 = 31 pixels down
        // the track.
        int top = y + (trackHeight - height) * scroll / maximumScroll;
        com.daltedex.client.gui.GuiSprites.SCROLLBAR.blit(
                graphics, leftPos + x - 1, topPos + top, 0, 0, 5, 2);
        // The middle is tiled from 16-pixel pieces between 2-pixel caps, with the last piece
        // shortened to fit.
        for (int offset = 2; offset < height - 2; offset += 16) {
            com.daltedex.client.gui.GuiSprites.SCROLLBAR.blit(
                    graphics, leftPos + x - 1, topPos + top + offset, 0, 2,
                    5, Math.min(16, height - 2 - offset));
        }
        com.daltedex.client.gui.GuiSprites.SCROLLBAR
                .blit(graphics, leftPos + x - 1, topPos + top + height - 2, 0, 18, 5, 2);
    }

    /**
     * Left empty so the default container title and inventory labels are not drawn over the custom
     * layout.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // An open map modal receives clicks first, with raw screen coordinates, before any overlay
        // or tab.
        if (mapPage && mapView.hasModalOverlay()) {
            return mapView.mouseClicked(mouseX, mouseY, button);
        }
        if (LongSignalConfirmationOverlay.mouseClicked(
                this, font, width, height, mouseX, mouseY, button)) {
            return true;
        }
        double interactionX = logicalX(mouseX);
        double interactionY = logicalY(mouseY);
        if (!mapPage && button == 0) {
            // A left click on the rename icon saves pending edits, then opens the rename box
            // filled with the current name.
            if (renameIconHovered(interactionX, interactionY)) {
                submitConfiguration();
                deviceNameBox.setValue(deviceName);
                deviceNameBox.visible = true;
                setFocused(deviceNameBox);
                return true;
            }
            // Clicking anywhere outside an open rename box commits it.
            if (deviceNameBox.visible && !deviceNameBox.isMouseOver(interactionX, interactionY)) {
                finishDeviceRename(true);
            }
        }
        int x = (int) (interactionX - leftPos);
        int y = (int) (interactionY - topPos);
        // Only the left button can switch tabs; tab 1 is the map page.
        int tab = button == 0 ? PortableMapTerminalTabs.hit(x, y) : -1;
        if (tab >= 0) {
            setMapPage(tab == 1);
            return true;
        }
        if (mapPage) {
            return mapView.mouseClicked(mouseX, mouseY, button);
        }
        // While a channel change is pending, clicks on the editor tab are swallowed so no stale
        // draft can be edited.
        if (channelChangePending()) {
            return true;
        }
        if (button == 0 && inside(x, y, LIST_X, LIST_Y, LIST_WIDTH, LIST_HEIGHT)) {
            // Row index from the scrolled position: y = 80 with listScroll 36 gives (80 - 36 + 36)
            // / 18 = 4.
            int index = (y - LIST_Y + listScroll) / ROW_HEIGHT;
            if (index >= 0 && index < menu.snapshot().channels().size()
                    && index != menu.snapshot().selectedChannel()) {
                // Saves the current channel before asking the server to select another, since its
                // drafts are replaced once the switch arrives.
                submitConfiguration();
                if (PortableMapTerminalClientBridge.selectChannel(index)) {
                    beginChannelChange(
                            menu.snapshot().channels().get(index).id(), -1);
                }
            }
            return true;
        }
        // The scrollbar hit strip starts one pixel inside the list edge and is 9 pixels wide; it
        // grabs only when the list can scroll.
        if (button == 0 && inside(x, y, LIST_X + LIST_WIDTH - 1, LIST_Y, 9, LIST_HEIGHT)) {
            int maximumScroll = Math.max(
                    0, menu.snapshot().channels().size() * ROW_HEIGHT - LIST_HEIGHT);
            if (maximumScroll > 0) {
                draggingListScrollbar = true;
                scrollbarGrabOffset = thumbHeight(LIST_HEIGHT, maximumScroll) / 2;
                dragScrollbar(y, false);
                return true;
            }
        }
        if (button == 0 && maximumContentScroll > 0
                && inside(x, y, CONTENT_RIGHT + 1, CONTENT_TOP, 9, CONTENT_BOTTOM - CONTENT_TOP)) {
            draggingContentScrollbar = true;
            scrollbarGrabOffset = thumbHeight(CONTENT_BOTTOM - CONTENT_TOP, maximumContentScroll) / 2;
            dragScrollbar(y, true);
            return true;
        }
        // Clicking outside the content viewport unfocuses its editors, which can be scrolled out
        // of sight.
        if (!inside(x, y, CONTENT_X, CONTENT_TOP, FIELD_WIDTH, CONTENT_BOTTOM - CONTENT_TOP)
                && (getFocused() == valueBox || getFocused() == syntaxBox
                || getFocused() == strengthBox)) {
            setFocused(null);
        }
        var previous = getFocused();
        boolean handled = super.mouseClicked(interactionX, interactionY, button);
        // A focus change triggers a save and a fresh preview, since leaving a field is treated as
        // finishing an edit.
        if (previous != getFocused()) {
            previewDirty = true;
            submitConfiguration();
            updateLayout();
        }
        return handled;
    }

    /**
     * Maps the pointer to a scroll offset: list track 198, thumb 136, so 62 free pixels; a value
     * of 31 gives round(31 * 90 / 62) = 45.
     */
    private void dragScrollbar(int y, boolean content) {
        int track = content ? CONTENT_BOTTOM - CONTENT_TOP : LIST_HEIGHT;
        int top = content ? CONTENT_TOP : LIST_Y;
        int maximumScroll = content ? maximumContentScroll
                : Math.max(0, menu.snapshot().channels().size() * ROW_HEIGHT - LIST_HEIGHT);
        int height = thumbHeight(track, maximumScroll);
        // At least 1 so a thumb that fills the track cannot cause a division by zero.
        int available = Math.max(1, track - height);
        int value = Math.clamp(y - top - scrollbarGrabOffset, 0, available);
        int scroll = (int) Math.round((double) value * maximumScroll / available);
        if (content) {
            contentScroll = scroll;
            updateLayout();
        } else {
            listScroll = scroll;
        }
    }

    @Override
    public boolean mouseDragged(
            double mouseX, double mouseY, int button, double offsetX, double offsetY) {
        if (mapPage) {
            return mapView.mouseDragged(mouseX, mouseY, button, offsetX, offsetY);
        }
        if (infiniteRangeConfirmation || channelChangePending()) {
            return true;
        }
        if (draggingListScrollbar || draggingContentScrollbar) {
            // Drag offsets and positions are divided by the scale so movement matches the unscaled
            // layout.
            dragScrollbar((int) (logicalY(mouseY) - topPos), draggingContentScrollbar);
            return true;
        }
        if (TextInputPointerRouter.drag(
                this, logicalX(mouseX), logicalY(mouseY), button,
                offsetX / uiScale, offsetY / uiScale)) {
            return true;
        }
        return super.mouseDragged(logicalX(mouseX), logicalY(mouseY), button,
                offsetX / uiScale, offsetY / uiScale);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (mapPage) {
            return mapView.mouseReleased(mouseX, mouseY, button);
        }
        if (TextInputPointerRouter.release(
                this, logicalX(mouseX), logicalY(mouseY), button)) {
            return true;
        }
        // Scrollbar drags end here only when the text-input router did not consume the release.
        draggingContentScrollbar = false;
        draggingListScrollbar = false;
        return infiniteRangeConfirmation || channelChangePending()
                || super.mouseReleased(logicalX(mouseX), logicalY(mouseY), button);
    }

    @Override
    public boolean mouseScrolled(
            double mouseX, double mouseY, double scrollX, double scrollY) {
        if (mapPage) {
            mapView.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            return true;
        }
        if (infiniteRangeConfirmation) {
            return true;
        }
        double localX = logicalX(mouseX) - leftPos;
        double localY = logicalY(mouseY) - topPos;
        // The list scroll zone is 6 pixels wider than the list so it covers its scrollbar; each
        // notch moves one 18-pixel row.
        if (inside(localX, localY, LIST_X, LIST_Y, LIST_WIDTH + 6, LIST_HEIGHT)) {
            int maximumScroll = Math.max(
                    0, menu.snapshot().channels().size() * ROW_HEIGHT - LIST_HEIGHT);
            listScroll = Math.clamp(listScroll - (int) Math.round(scrollY * ROW_HEIGHT), 0, maximumScroll);
            return true;
        }
        if (inside(localX, localY, CONTENT_X, CONTENT_TOP,
                FIELD_WIDTH + 15, CONTENT_BOTTOM - CONTENT_TOP)) {
            // A received value that overflows its capped box scrolls inside the box instead of
            // scrolling the page.
            if (channelSnapshot.receiving() && valueBox.visible
                    && valueBox.getInnerHeight() + 6 > valueBox.getHeight()
                    && valueBox.isMouseOver(logicalX(mouseX), logicalY(mouseY))) {
                valueBox.scrollEditor(-scrollY * 15.0);
                return true;
            }
            // The page scrolls 15 pixels per notch, clamped to the range computed by updateLayout.
            contentScroll = Math.clamp(
                    contentScroll - (int) Math.round(scrollY * 15.0), 0, maximumContentScroll);
            updateLayout();
            return true;
        }
        return super.mouseScrolled(logicalX(mouseX), logicalY(mouseY), scrollX, scrollY);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        if (mapPage) {
            mapView.mouseMoved(mouseX, mouseY);
        } else if (!infiniteRangeConfirmation) {
            super.mouseMoved(logicalX(mouseX), logicalY(mouseY));
        }
    }

    @Override
    public boolean keyPressed(int key, int scancode, int modifiers) {
        if (mapPage) {
            return mapView.keyPressed(key, scancode, modifiers);
        }
        if (LongSignalConfirmationOverlay.keyPressed(this, key)) {
            return true;
        }
        // With the rename box open, Escape cancels and either Enter key commits; both are
        // consumed.
        if (deviceNameBox.visible
                && (key == GLFW.GLFW_KEY_ESCAPE
                || key == GLFW.GLFW_KEY_ENTER
                || key == GLFW.GLFW_KEY_KP_ENTER)) {
            finishDeviceRename(key != GLFW.GLFW_KEY_ESCAPE);
            return true;
        }
        // Escape is still allowed during a pending channel change so the screen can close.
        if (channelChangePending() && key != GLFW.GLFW_KEY_ESCAPE) return true;
        if (syntaxBox != null
                && syntaxBox.syntaxCompletionKeyPressed(key, scancode, modifiers)) {
            return true;
        }
        // Enter in a single-line field saves and drops focus; the multi-line editors keep Enter
        // for their own use.
        if (key == GLFW.GLFW_KEY_ENTER && getFocused() != valueBox
                && getFocused() != syntaxBox) {
            submitConfiguration();
            setFocused(null);
            return true;
        }
        if (AFNTextInput.consumeKeyPressed(this, key, scancode, modifiers)) {
            return true;
        }
        return super.keyPressed(key, scancode, modifiers);
    }

    @Override
    public boolean keyReleased(int key, int scancode, int modifiers) {
        return mapPage
                ? mapView.keyReleased(key, scancode, modifiers)
                : infiniteRangeConfirmation
                || super.keyReleased(key, scancode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return mapPage
                ? mapView.charTyped(codePoint, modifiers)
                : infiniteRangeConfirmation || channelChangePending()
                || super.charTyped(codePoint, modifiers);
    }

    @Override
    public void onClose() {
        // Commits an open rename and sends any unsaved draft before closing, so edits are not
        // lost.
        finishDeviceRename(true);
        if (mapView != null) {
            mapView.suspendEmbedded();
        }
        submitConfiguration();
        super.onClose();
    }

    /**
     * The embedded map is suspended and removed along with this screen.
     */
    @Override
    public void removed() {
        if (mapView != null) {
            mapView.suspendEmbedded();
            mapView.removed();
        }
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // Returns false so the game keeps running behind the screen.
        return false;
    }

    @Override
    public boolean longSignalConfirmationOpen() {
        return infiniteRangeConfirmation;
    }

    @Override
    public Component longSignalConfirmationTitle() {
        return text("infinite.confirm.title");
    }

    @Override
    public Component longSignalConfirmationBody() {
        return text("infinite.confirm.body");
    }

    @Override
    public boolean rememberLongSignalConfirmation() {
        return rememberInfiniteRangeConfirmation;
    }

    @Override
    public void setRememberLongSignalConfirmation(boolean remember) {
        rememberInfiniteRangeConfirmation = remember;
    }

    @Override
    public void confirmLongSignal() {
        // Confirming sets infinite and saves at once; ticking the remember option also turns off
        // future confirmations.
        infinite = true;
        if (rememberInfiniteRangeConfirmation) {
            AFNRemoteConfig.setSkipInfiniteRangeConfirmation(true);
        }
        rememberInfiniteRangeConfirmation = false;
        infiniteRangeConfirmation = false;
        changed();
        submitConfiguration();
    }

    @Override
    public void cancelLongSignalConfirmation() {
        // Cancelling also forces infinite off, whatever it was before.
        rememberInfiniteRangeConfirmation = false;
        infiniteRangeConfirmation = false;
        infinite = false;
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
        // Board shortcuts stay off on the map tab, during a deferred switch, while confirming, or
        // during a channel change.
        return mapPage || pendingMapPage || infiniteRangeConfirmation || channelChangePending();
    }

    private void clipContent(GuiGraphics graphics) {
        // The clip starts 2 pixels left of the content column so field borders are not cut off.
        new ScaledGuiTransform(leftPos, topPos, uiScale).enableScissor(
                graphics, CONTENT_X - 2, CONTENT_TOP, CONTENT_RIGHT, CONTENT_BOTTOM);
    }

    private boolean inContent(double mouseX, double mouseY) {
        return inside(mouseX - leftPos, mouseY - topPos,
                CONTENT_X, CONTENT_TOP, FIELD_WIDTH, CONTENT_BOTTOM - CONTENT_TOP);
    }

    // Maps a screen coordinate into the unscaled layout space of the panel.
    private double logicalX(double mouseX) {
        // Undoes the scale around leftPos: with leftPos 40 and uiScale 0.5, screen x 90 maps to 40
        // + 50 / 0.5 = 140.
        return leftPos + (mouseX - leftPos) / uiScale;
    }

    private double logicalY(double mouseY) {
        return topPos + (mouseY - topPos) / uiScale;
    }

    /**
     * Prefixes every key with the portable terminal namespace and passes the arguments on for
     * formatting.
     */
    private static Component text(String key, Object... args) {
        return Component.translatable("gui.create_afn.portable_terminal." + key, args);
    }

    private static boolean inside(
            double x, double y, int left, int top, int width, int height) {
        // Half-open test: the left and top edges count as inside, the right and bottom edges do
        // not.
        return x >= left && x < left + width && y >= top && y < top + height;
    }

    /**
     * Icon-only button whose kind picks the sprite: 0 mode, 1 remove, 2 infinite range, 3 add.
     */
    private final class HeaderButton extends Button {
        private final int kind;

        private HeaderButton(Builder builder, int kind) {
            super(builder);
            this.kind = kind;
        }

        @Override
        protected void renderWidget(
                GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (!active) {
                // A tinted colour dims inactive buttons; it is reset at the end so later drawing
                // is not affected.
                graphics.setColor(0.68F, 0.68F, 0.68F, 0.78F);
            }
            if (kind == 3) {
                (active ? com.daltedex.client.gui.GuiSprites.ADD
                                : com.daltedex.client.gui.GuiSprites.ADD_PRESSED)
                        .blit(graphics, getX(), getY(), 0, 0, 14, 13);
            } else {
                // The infinite button's sprite follows the infinite flag rather than its active
                // state, so it reads as on/off even while locked.
                boolean enabled = kind == 2 ? infinite : active;
                boolean receiving = kind == 0
                        && mode == PortableMapTerminalMode.RECEIVE;
                var sprite = switch (kind) {
                    case 0 -> switch (mode) {
                        case TRANSCEIVE -> enabled ? com.daltedex.client.gui.GuiSprites.TRANSCEIVE
                                : com.daltedex.client.gui.GuiSprites.TRANSCEIVE_PRESSED;
                        case RECEIVE -> enabled ? com.daltedex.client.gui.GuiSprites.RECEIVE
                                : com.daltedex.client.gui.GuiSprites.RECEIVE_PRESSED;
                        default -> enabled ? com.daltedex.client.gui.GuiSprites.SEND
                                : com.daltedex.client.gui.GuiSprites.SEND_PRESSED;
                    };
                    case 1 -> enabled ? com.daltedex.client.gui.GuiSprites.DELETE
                            : com.daltedex.client.gui.GuiSprites.DELETE_PRESSED;
                    default -> enabled ? com.daltedex.client.gui.GuiSprites.LONG_SIGNAL
                            : com.daltedex.client.gui.GuiSprites.LONG_SIGNAL_OFF;
                };
                // The receive-mode sprite is drawn without the 2-pixel left inset the other
                // sprites use.
                sprite.draw(graphics, getX() + (receiving ? 0 : 2), getY() + 2);
            }
            graphics.setColor(1, 1, 1, 1);
        }
    }
}
