package com.daltedex.client.screen;

import com.daltedex.bridge.BridgeMenu;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeScreenColorSlot;
import com.daltedex.bridge.model.BridgeScreenPlacement;
import com.daltedex.client.ContainerBoardPointerHost;
import com.daltedex.client.map.BridgeMapTerrainSource;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public final class BridgeScreen extends AbstractSimiContainerScreen<BridgeMenu>
    implements LongSignalConfirmationOverlay.Host, ContainerBoardPointerHost {

  private static final int DISPLAY_CONTROL_WIDTH = DISPLAY_INPUT_WIDTH - 8;
  private static final int MAP_ROTATE_WIDTH = (DISPLAY_CONTROL_WIDTH - 3) / 2;
  private static final int MAP_REFRESH_X = 112 + MAP_ROTATE_WIDTH + 3;
  private static final int MAP_REFRESH_WIDTH = DISPLAY_CONTROL_WIDTH - MAP_ROTATE_WIDTH - 3;
  private static final int MAP_FAVORITE_ACTION_X = 108 + DISPLAY_INPUT_WIDTH - 14;
  private final List<BridgeScreenDraft.DraftChannel> channels = new ArrayList<>();
  private BridgeScreenDraft.Page page = BridgeScreenDraft.Page.CHANNELS;
  private String selectedId = "";
  private int listOffset;
  private int detailOffset;
  private Component localStatus = Component.empty();
  private boolean localStatusWarning;
  private float uiScale = 1.0F;
  private EditBox primaryFrequencyBox;
  private BridgeMultiLineEditBox ruleBox;
  private EditBox secondaryFrequencyBox;
  private MailboxPeriodSlider timedActivationSlider;
  private boolean draggingTimedActivation;
  private final List<FrequencyAutoComplete> frequencyCompletions = new ArrayList<>();
  private final BridgeScreenLayoutEditor screenLayoutEditor = new BridgeScreenLayoutEditor();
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
  private BridgeColorPickerOverlay colorPicker;
  private boolean colorListOpen;
  private List<BridgeScreenColorSlot> colorListSlots = List.of();

  private record PortHit(BridgeScreenDraft.DraftChannel channel, BridgeScreenDraft.DraggedPort side) {
  }

  @Override
  public boolean mouseClicked(double mouseX, double mouseY, int button) {
    // While the colour list is open it captures every click; a click outside its scope toggle,
    // reset button and rows closes it without reaching the controls underneath.
    if (colorListOpen) {
      // An open colour picker sits above the list and takes the click first, and any click ends
      // picking.
      if (colorPicker != null) {
        colorPicker.mouseClicked(mouseX, mouseY, button);
        finishColorPicking();
        return true;
      }
      // The panel hit tests work in logical, GUI-relative coordinates, so the raw mouse position
      // is unscaled and offset by leftPos and topPos.
      double localX = toLogicalX(mouseX) - leftPos;
      double localY = toLogicalY(mouseY) - topPos;
      BridgeScreenDraft.DraftChannel channel = selected();
      if (channel != null) {
        ColorListPanel panel = colorListPanel(channel);
        if (panel.scopeHit(localX, localY)) {
          if (editable()) {
            toggleColorListScope(channel);
          }
          return true;
        }
        if (panel.resetHit(localX, localY)) {
          if (editable()) {
            resetAllScreenColors(channel);
            markDirty();
          }
          return true;
        }
        int row = panel.rowAt(localX, localY);
        if (row >= 0) {
          int index = panel.firstRow() + row;
          // A visible row can lie past the end of colorListSlots, so the index is bounds checked
          // before get.
          if (index < colorListSlots.size() && editable()) {
            BridgeScreenColorSlot slot = colorListSlots.get(index);
            // An explicit channel colour wins over the default; a slot with neither starts the
            // picker at 0xFFFFFF.
            int current = channel.screenColors.containsKey(slot)
                ? channel.screenColors.get(slot)
                : colorDefaults(channel).getOrDefault(slot, 0xFFFFFF);
            openColorPickerForSlot(slot, current);
          }
          return true;
        }
      }
      colorListOpen = false;
      return true;
    }
    // Checked again after the list branch, because the picker can be open while the list is
    // closed.
    if (colorPicker != null) {
      colorPicker.mouseClicked(mouseX, mouseY, button);
      finishColorPicking();
      return true;
    }

    // The long signal confirmation overlay is drawn over the screen and must see the click before
    // any screen control.
    if (LongSignalConfirmationOverlay.mouseClicked(
        this, font, width, height, mouseX, mouseY, button)) {
      return true;
    }

    double logicalX = toLogicalX(mouseX);
    double logicalY = toLogicalY(mouseY);
    // An open appearance dropdown consumes every click, including those outside it.
    if (appearanceDropdownOpen()) {
      handleAppearanceDropdownClick(logicalX, logicalY, button);
      return true;
    }
    // x and y are integer positions relative to the GUI origin; every hard-coded rectangle below
    // is in this space.
    int x = (int) logicalX - leftPos;
    int y = (int) logicalY - topPos;
    if (button == 0 && page == BridgeScreenDraft.Page.DISPLAY && selected() != null && screenColorListHit(x, y)) {
      if (editable()) {
        openColorList();
      }
      return true;
    }
    // A middle click in the display layout viewport or the synaxis backplane starts panning the
    // canvas; the start position is recorded so later drags can move it by the difference.
    if (button == 2 && (page == BridgeScreenDraft.Page.DISPLAY && screenLayoutEditor.insideViewport(x, y)
        || page == BridgeScreenDraft.Page.SYNAXIS && insideBackplaneViewport(x, y))) {
      draggingCanvas = true;
      canvasLastX = x;
      canvasLastY = y;
      return true;
    }
    // Clicks inside the layout editor are always consumed, even when the bridge is not editable,
    // so they never reach controls behind it.
    if (page == BridgeScreenDraft.Page.DISPLAY && screenLayoutEditor.inside(x, y)) {
      if (editable()) {
        // The placements are taken before the click so the layout is only marked dirty when the
        // click really changed them.
        List<BridgeScreenPlacement> before = screenLayoutEditor.placements();
        if (screenLayoutEditor.click(x, y, button, selectedUuid())) {
          if (!before.equals(screenLayoutEditor.placements())) {
            markScreenLayoutDirty();
          }
          return true;
        }
      }
      return true;
    }
    // The widget column and the two frequency slots on the channels page are handled by the
    // inherited widget dispatch.
    if (page == BridgeScreenDraft.Page.CHANNELS
        && (inside(x, y, 359, 51, 78, 178)
            || frequencySlotHit(0, x, y)
            || frequencySlotHit(1, x, y))) {
      return super.mouseClicked(logicalX, logicalY, button);
    }
    if (button == 0) {
      for (FrequencyAutoComplete completion : frequencyCompletions) {
        // Completion popups are hit tested against the screen size in logical units, e.g. a width
        // of 960 at uiScale 2.0 becomes 480.
        if (completion.mouseClicked(
            logicalX, logicalY,
            font,
            Math.round(width / uiScale),
            Math.round(height / uiScale))) {
          return true;
        }
      }
      // A left click away from both frequency boxes removes their focus and dismisses every
      // suggestion list, so no popup stays open over a field that is no longer focused.
      boolean overFrequencyEditor = insideEditor(primaryFrequencyBox, logicalX, logicalY)
          || insideEditor(secondaryFrequencyBox, logicalX, logicalY);
      if (!overFrequencyEditor) {
        if (getFocused() == primaryFrequencyBox || getFocused() == secondaryFrequencyBox) {
          setFocused(null);
        }
        for (FrequencyAutoComplete completion : frequencyCompletions) {
          completion.dismiss();
        }
      }
    }
    // Everything below responds only to the left button; other buttons go to the inherited
    // handler.
    if (button != 0) {
      return super.mouseClicked(logicalX, logicalY, button);
    }

    if (structuredRuleHelpHit(x, y)) {
      openStructuredRuleHelp();
      return true;
    }
    if (activationConditionHelpHit(x, y)) {
      AFNHelpScreen.openSyntax(this, "syntax.condition");
      return true;
    }
    if (computerHelpHit(x, y)) {
      AFNHelpScreen.openComputerCraft(this);
      return true;
    }
    if (page == BridgeScreenDraft.Page.CHANNELS && selected() != null) {
      ChannelLayout layout = channelLayout(selected());
      // The timed activation slider is checked before the rule editor so that grabbing it commits
      // any open rule edit first and then relayouts the channel rows.
      if (timedActivationSlider != null
          && timedActivationSlider.visible
          && timedActivationSlider.isMouseOver(logicalX, logicalY)) {
        if (timedActivationSlider.mouseClicked(logicalX, logicalY, button)) {
          setFocused(timedActivationSlider);
          setDragging(true);
          draggingTimedActivation = true;
          if (isRuleEditing()) {
            finishRuleEditing(true, false);
            updateChannelEditorGeometry(selected());
          }
        }
        return true;
      }
      // Closing the timer sets its input to "0" and disables the slider, which turns timed
      // activation off instead of hiding the control.
      if (timedActivationCloseHit(x, y, layout)) {
        if (editable()) {
          setFocused(null);
          if (isRuleEditing()) {
            finishRuleEditing(true, false);
          }
          selected().timedActivationInput = "0";
          timedActivationSlider.setTimerEnabled(false);
          updateChannelEditorGeometry(selected());
          markDirty();
        }
        return true;
      }
      BridgeScreenDraft.DraftChannel selected = selected();
      boolean editActivationHit = detailRowHit(x, y, layout.activateOnScreenEditRow());
      boolean continuousHit = detailRowHit(x, y, layout.continuousActivationRow());
      // Toggling the two activation flags commits a rule edit in progress, so the edited rule is
      // not lost when the flag changes.
      if (editable()
          && selected != null
          && (editActivationHit || continuousHit)) {
        if (continuousHit) {
          selected.continuousActivation = !selected.continuousActivation;
        } else {
          selected.activateOnScreenEdit = !selected.activateOnScreenEdit;
        }
        markDirty();
        setFocused(null);
        if (isRuleEditing()) {
          finishRuleEditing(true, true);
        }
        return true;
      }
    }

    // A click outside the rule box ends rule editing before the click is handled anywhere else.
    if (isRuleEditing() && !insideEditor(ruleBox, logicalX, logicalY)) {
      finishRuleEditing(true, true);
    }

    if (insideAnyEditor(logicalX, logicalY)) {
      if (insideEditor(ruleBox, logicalX, logicalY)) {
        beginRuleEditing(selected());
      }
      return super.mouseClicked(logicalX, logicalY, button);
    }

    // The tab strip spans x 16 to 458 and y 16 to 30; a click on a gap between tabs is consumed
    // without changing the page.
    if (y >= 16 && y < 31 && x >= 16 && x < 459) {
      BridgeScreenDraft.Page candidate = tabAt(x, y);
      if (candidate == null) {
        return true;
      }
      // Switching page clears any pending kind choice, scroll offsets and port drag, then rebuilds
      // the widgets for the new page.
      clearPendingKind();
      page = candidate;
      listOffset = 0;
      detailOffset = 0;
      draggedPort = BridgeScreenDraft.DraggedPort.NONE;
      rebuildWidgets();
      return true;
    }

    if (inside(x, y, 422, 240, 14, 13)) {
      onClose();
      return true;
    }
    if (inside(x, y, 440, 240, 14, 13)) {
      saveAll();
      return true;
    }
    // Export and import are not offered on the display page, so their buttons are ignored there.
    if (page != BridgeScreenDraft.Page.DISPLAY
        && inside(x, y, 38, 240, 14, 13)) {
      exportBridgeConfiguration();
      return true;
    }
    if (page != BridgeScreenDraft.Page.DISPLAY
        && inside(x, y, 55, 240, 14, 13)) {
      importBridgeConfiguration();
      return true;
    }
    // The computer page consumes every left click that reaches it, whether or not a control was
    // hit.
    if (page == BridgeScreenDraft.Page.COMPUTER) {
      if (inside(x, y, 21, 52, 434, 14)) {
        toggleComputerPermission(0);
      } else if (inside(x, y, 21, 69, 434, 14)) {
        toggleComputerPermission(1);
      } else if (inside(x, y, 21, 86, 434, 14)) {
        toggleComputerPermission(2);
      } else if (inside(x, y, 430, 122, 14, 13)) {
        addComputerId();
      } else if (inside(x, y, 448, 141, 9, 88)
          && maximumComputerListOffset() > 0) {
        ScrollThumb thumb = computerScrollThumb();
        draggingComputerScrollbar = true;
        // Grabbing the thumb keeps the cursor at the same spot on it; clicking the track centres
        // the thumb on the cursor. For example, a 20 pixel thumb clicked on the track gives an
        // offset of 10.
        computerScrollbarGrabOffset = inside(x, y, 450, thumb.y, 5, thumb.height)
            ? y - thumb.y
            : thumb.height / 2;
        updateComputerScrollbar(y);
      } else {
        int row = computerRowAt(x, y);
        // Computer rows are 18 pixels apart starting at y 141; the remove button in a row starts
        // one pixel below the row top.
        if (row >= 0 && inside(x, y, 427, 141 + row * 18 + 1, 14, 14)) {
          removeComputerId(row);
        }
      }
      return true;
    }

    // The channel list scrollbar only reacts when the list is long enough to scroll.
    if (inside(x, y, 97, 36, 9, 198)
        && maximumListOffset() > 0) {
      ScrollThumb thumb = scrollThumb();
      draggingScrollbar = true;
      scrollbarGrabOffset = inside(x, y, 99, thumb.y, 5, thumb.height)
          ? y - thumb.y
          : thumb.height / 2;
      updateScrollbar(y);
      return true;
    }
    if (inside(x, y, detailScrollX() - 2, detailScrollY(), 9, detailScrollHeight())
        && maximumDetailOffset() > 0) {
      ScrollThumb thumb = detailScrollThumb();
      draggingDetailScrollbar = true;
      detailScrollbarGrabOffset = inside(x, y, detailScrollX(), thumb.y, 5, thumb.height)
          ? y - thumb.y
          : thumb.height / 2;
      updateDetailScrollbar(y);
      return true;
    }

    int row = rowAt(x, y);
    if (row >= 0) {
      // rowAt gives a visible row, so the channel index adds the list scroll offset; visible rows
      // past the last channel do nothing.
      int index = listOffset + row;
      if (index < orderedChannels().size()) {
        BridgeScreenDraft.DraftChannel clickedChannel = orderedChannels().get(index);
        int direction = channelMoveDirection(x, y, row);
        // Reorder arrows only act on the channels page with more than one channel; otherwise the
        // click selects the channel.
        if (page == BridgeScreenDraft.Page.CHANNELS && button == 0
            && editable() && channels.size() > 1 && direction != 0) {
          moveChannel(index, direction);
          return true;
        }
        // Selecting a channel resets the detail scroll so the new channel's details start at the
        // top.
        clearPendingKind();
        selectedId = clickedChannel.id;
        detailOffset = 0;
        // Activation, receive and publish port toggles at the right end of a synaxis row.
        if (page == BridgeScreenDraft.Page.SYNAXIS && inside(x, y, 71, 36 + row * 18 + 5, 7, 7)) {
          togglePort(BridgeScreenDraft.DraggedPort.ACTIVATION);
        } else if (page == BridgeScreenDraft.Page.SYNAXIS
            && inside(x, y, 79, 36 + row * 18 + 5, 7, 7)) {
          togglePort(BridgeScreenDraft.DraggedPort.RECEIVE);
        } else if (page == BridgeScreenDraft.Page.SYNAXIS
            && inside(x, y, 87, 36 + row * 18 + 5, 7, 7)) {
          togglePort(BridgeScreenDraft.DraggedPort.PUBLISH);
        }
        rebuildWidgets();
      }
      return true;
    }

    // The receive, visibility, delete and range buttons in the header only exist on the channels,
    // display and synaxis pages when a channel is selected.
    boolean hasSelection = (page == BridgeScreenDraft.Page.CHANNELS || page == BridgeScreenDraft.Page.DISPLAY
        || page == BridgeScreenDraft.Page.SYNAXIS)
        && selected() != null;
    if (hasSelection && inside(x, y, receiveModeX(), 35, 16, 16)) {
      toggleReceiveEnabled();
      return true;
    }
    if (hasSelection && inside(x, y, displayVisibilityX(), 35, 16, 16)) {
      toggleDisplayed();
      return true;
    }
    if (hasSelection && inside(x, y, deleteX(), 35, 16, 16)) {
      removeSelected();
      return true;
    }
    if (hasSelection && inside(x, y, infiniteRangeX(), 35, 16, 16)) {
      toggleInfiniteRange();
      return true;
    }
    // On the channels page the add button works with no channel selected; binding rows need a
    // selection.
    if (page == BridgeScreenDraft.Page.CHANNELS) {
      BridgeScreenDraft.DraftChannel channel = selected();
      ChannelLayout layout = channelLayout(channel);
      if (inside(x, y, 21, 240, 14, 13)) {
        addChannel();
      } else if (channel != null
          && detailRowVisible(layout.redstoneHeaderRow())
          && inside(x, y, redstoneAddX(), detailRowY(layout.redstoneHeaderRow()) + 2, 14, 13)) {
        addRedstoneBinding();
      } else if (channel != null) {
        int bindingIndex = bindingIndexAt(x, y, layout);
        if (bindingIndex >= 0) {
          handleBindingRowClick(bindingIndex, x);
        }
      }
      return true;
    }
    if (page == BridgeScreenDraft.Page.DISPLAY) {
      BridgeScreenDraft.DraftChannel channel = selected();
      DisplayLayout layout = displayLayout(channel);
      if (handleLogisticsGroupClick(channel, layout, x, y)) {
        return true;
      }
      if (editable() && channel != null
          && layout.barHorizontalRow() >= 0
          && displayControlRowHit(x, y, layout.barHorizontalRow())) {
        channel.barHorizontal = !channel.barHorizontal;
        markDirty();
      } else if (editable() && channel != null && supportsInteractionMode(channel)
          && paletteRowHit(x, y, layout.paletteRow())) {
        openColorList();
      } else if (editable() && channel != null && supportsInteractionMode(channel)
          && displayControlRowHit(x, y, layout.showNameRow())) {
        channel.showName = !channel.showName;
        markDirty();
      } else if (editable() && channel != null && supportsInteractionMode(channel)
          && displayControlRowHit(x, y, layout.showIdleRow())) {
        channel.showIdle = !channel.showIdle;
        markDirty();
      } else if (editable() && channel != null && supportsInteractionMode(channel)
          && displayControlRowHit(x, y, layout.interactionEnabledRow())) {
        // While the output rule is rendered, interaction stays off; the row still marks the draft
        // dirty.
        if (!channel.renderOutputRule) {
          channel.interactionEnabled = !channel.interactionEnabled;
        }
        markDirty();
      } else if (editable() && channel != null && supportsInteractionMode(channel)
          && displayControlRowHit(x, y, layout.renderOutputRuleRow())) {
        channel.renderOutputRule = !channel.renderOutputRule;
        // Bit 12 of mapSourceMask mirrors renderOutputRule, and turning it on forces interaction
        // off.
        channel.mapSourceMask = channel.renderOutputRule
            ? channel.mapSourceMask | 1 << 12
            : channel.mapSourceMask & ~(1 << 12);
        if (channel.renderOutputRule) {
          channel.interactionEnabled = false;
        }
        markDirty();
      } else if (editable() && channel != null
          && layout.dialogueShowAvatarRow() >= 0
          && displayControlRowHit(x, y, layout.dialogueShowAvatarRow())) {
        channel.dialogueShowAvatar = !channel.dialogueShowAvatar;
        // Bits 14, 15 and 16 are set when the avatar, sender and message are hidden, so they are
        // the inverse of the boolean fields.
        channel.mapSourceMask = channel.dialogueShowAvatar
            ? channel.mapSourceMask & ~(1 << 14)
            : channel.mapSourceMask | 1 << 14;
        markDirty();
      } else if (editable() && channel != null
          && layout.dialogueShowSenderRow() >= 0
          && displayControlRowHit(x, y, layout.dialogueShowSenderRow())) {
        channel.dialogueShowSender = !channel.dialogueShowSender;
        channel.mapSourceMask = channel.dialogueShowSender
            ? channel.mapSourceMask & ~(1 << 15)
            : channel.mapSourceMask | 1 << 15;
        markDirty();
      } else if (editable() && channel != null
          && layout.dialogueShowMessageRow() >= 0
          && displayControlRowHit(x, y, layout.dialogueShowMessageRow())) {
        channel.dialogueShowMessage = !channel.dialogueShowMessage;
        channel.mapSourceMask = channel.dialogueShowMessage
            ? channel.mapSourceMask & ~(1 << 16)
            : channel.mapSourceMask | 1 << 16;
        markDirty();
      } else if (editable() && channel != null
          && layout.dialogueClearRow() >= 0
          && displayControlRowHit(x, y, layout.dialogueClearRow())) {
        channel.mapSourceMask ^= 1 << 21;
        markDirty();
      } else if (editable() && channel != null && supportsInteractionMode(channel)
          && displayControlRowHit(x, y, layout.changeConfirmationRow())) {
        channel.changeConfirmation = !channel.changeConfirmation;
        markDirty();
      } else if (editable() && channel != null && layout.integerAdjustmentRow() >= 0
          && displayControlRowHit(x, y, layout.integerAdjustmentRow())) {
        channel.integerAdjustment = !channel.integerAdjustment;
        markDirty();
      } else if (editable() && channel != null && layout.mapBackgroundRow() >= 0
          && displayControlRowHit(x, y, layout.mapBackgroundRow())) {
        channel.mapBackgroundHidden = !channel.mapBackgroundHidden;
        markDirty();
      } else if (editable() && channel != null && layout.mapConnectionRow() >= 0
          && detailRowHit(x, y, layout.mapConnectionRow())) {
        // withMapOverlay receives the current state of the overlay bit, 8, 16 or 128, so it can
        // flip that bit.
        channel.mapSourceMask = withMapOverlay(channel.mapSourceMask,
            8, (channel.mapSourceMask & 8) != 0);
        markDirty();
      } else if (editable() && channel != null && layout.mapDistanceRow() >= 0
          && detailRowHit(x, y, layout.mapDistanceRow())) {
        channel.mapSourceMask = withMapOverlay(channel.mapSourceMask,
            16, (channel.mapSourceMask & 16) != 0);
        markDirty();
      } else if (editable() && channel != null && layout.mapCoordinatesRow() >= 0
          && detailRowHit(x, y, layout.mapCoordinatesRow())) {
        channel.mapSourceMask = withMapOverlay(channel.mapSourceMask,
            128, (channel.mapSourceMask & 128) != 0);
        markDirty();
      } else if (editable()
          && channel != null
          && layout.mapDynamicRotationRow() >= 0
          && detailRowHit(x, y, layout.mapDynamicRotationRow())) {
        channel.mapSourceMask ^= 1 << 13;
        markDirty();
      } else if (editable() && channel != null
          && layout.mapShowEntitiesRow() >= 0
          && detailRowHit(x, y, layout.mapShowEntitiesRow())) {
        // Toggling bit 17 always clears bit 19, and toggling bit 18 in the same way clears bit 20
        // below.
        channel.mapSourceMask = (channel.mapSourceMask ^ (1 << 17)) & ~(1 << 19);
        markDirty();
      } else if (editable() && channel != null
          && layout.mapShowHostilesRow() >= 0
          && detailRowHit(x, y, layout.mapShowHostilesRow())) {
        channel.mapSourceMask = (channel.mapSourceMask ^ (1 << 18)) & ~(1 << 20);
        markDirty();
      } else if (editable() && channel != null && mapSourceBitAt(x, y, layout) != 0) {
        channel.mapSourceMask = nextMapSourceMask(channel.mapSourceMask);
        markDirty();
      } else if (channel != null && layout.mapToolsRow() >= 0
          && detailRowVisible(layout.mapToolsRow())
          && inside(x, y, 112, detailRowY(layout.mapToolsRow()),
              DISPLAY_CONTROL_WIDTH, 16)) {
        // The map tools row is split into rotate on the left and refresh on the right, with a 3
        // pixel gap between them.
        if (inside(x, y, 112, detailRowY(layout.mapToolsRow()),
            MAP_ROTATE_WIDTH, 16)) {
          if (editable()) {
            channel.mapRotation = BridgeChannel.clampMapRotation(channel.mapRotation + 1);
            markDirty();
          }
        } else if (minecraft != null
            && inside(x, y, MAP_REFRESH_X, detailRowY(layout.mapToolsRow()),
                MAP_REFRESH_WIDTH, 16)) {
          BridgeMapTerrainSource.requestOneShotRefresh(minecraft,
              BridgeMapTerrainSource.selectedSource(channel.mapSourceMask));
          localStatus = Component.translatable("gui.create_afn.bridge.map.refresh_queued");
          localStatusWarning = false;
        }
      } else if (channel != null && layout.favoriteHeaderRow() >= 0
          && detailRowVisible(layout.favoriteHeaderRow())
          && inside(x, y, MAP_FAVORITE_ACTION_X, detailRowY(layout.favoriteHeaderRow()) + 2,
              14, 13)) {
        addMapFavorite();
      } else if (channel != null && handleMapFavoriteActionClick(channel, layout, x, y)) {
        return true;
      } else if (channel != null && layout.chartHeaderRow() >= 0
          && detailRowVisible(layout.chartHeaderRow())
          && inside(x, y, MAP_FAVORITE_ACTION_X, detailRowY(layout.chartHeaderRow()) + 2,
              14, 13)) {
        addChartComponent();
      } else if (channel != null && handleChartComponentActionClick(channel, layout, x, y)) {
        return true;
      } else if (displayControlRowHit(x, y, layout.appearanceControlRow())
          && editable() && supportsInteractionMode(channel)) {
        openAppearanceDropdown(channel);
      }
      return true;
    }

    if (page == BridgeScreenDraft.Page.SYNAXIS) {
      BridgeScreenDraft.DraftChannel channel = selected();
      if (inside(x, y, 21, 240, 14, 13)) {
        addChannel();
      } else if (inside(x, y, 259, 74, 9, 9) && channel != null) {
        togglePort(BridgeScreenDraft.DraggedPort.ACTIVATION);
      } else if (inside(x, y, 259, 92, 9, 9)
          && channel != null && channel.supportsSynaxis()) {
        togglePort(BridgeScreenDraft.DraggedPort.RECEIVE);
      } else if (inside(x, y, 259, 110, 9, 9)
          && channel != null && channel.supportsSynaxis()) {
        togglePort(BridgeScreenDraft.DraggedPort.PUBLISH);
      } else if (showsBooleanInputStrength(channel) && inside(x, y, 228, 72, 28, 16)) {
        // The strength control is 28 pixels wide from x 228; its left half, x below 242, decreases
        // and the right half increases.
        changeBooleanStrength(x < 242 ? -1 : 1);
      } else if (inside(x, y, 148, 72, synaxisActivationTypeWidth(channel), 16) && channel != null) {
        cyclePortKind(BridgeScreenDraft.DraggedPort.ACTIVATION);
      } else if (inside(x, y, 148, 90, 108, 16) && channel != null
          && channel.synaxisFormatEditable()) {
        cyclePortKind(BridgeScreenDraft.DraggedPort.RECEIVE);
      } else if (inside(x, y, 148, 108, 108, 16) && channel != null
          && channel.synaxisFormatEditable()) {
        cyclePortKind(BridgeScreenDraft.DraggedPort.PUBLISH);
      } else if (insideBackplane(x, y)) {
        // A backplane click that misses every port clears any drag in progress; a hit starts
        // dragging that channel's port from the cursor position.
        PortHit hit = portHitAt(x, y);
        draggedPort = hit == null ? BridgeScreenDraft.DraggedPort.NONE : hit.side();
        draggedPortChannelId = hit == null ? "" : hit.channel().id;
        if (hit != null) {
          updateDraggedPort(x, y);
        }
      }
      return true;
    }

    // Pages not handled above pass the click to the inherited handler using logical coordinates.
    return super.mouseClicked(logicalX, logicalY, button);
  }

  private record ChannelLayout(
      int primaryLabelRow,
      int primaryControlRow,
      int valueLabelRow,
      int valueControlRow,
      int valueEditorRows,
      int ruleLabelRow,
      int ruleControlRow,
      int rulePreviewRow,
      int secondaryModeRow,
      int secondaryValueRow,
      int redstoneHeaderRow,
      int firstBindingRow,
      int timedActivationLabelRow,
      int timedActivationControlRow,
      int activateOnScreenEditRow,
      int activationConditionLabelRow,
      int activationConditionControlRow,
      int continuousActivationRow,
      int outputSignalStrengthLabelRow,
      int outputSignalStrengthControlRow,
      int totalRows) {

    /**
     * Fallback row indices for when no channel is selected; the -1 secondary value row marks a row
     * that is not shown.
     */
    private static final ChannelLayout EMPTY = new ChannelLayout(
        0, 1, 2, 3, 1, 4, 5, 6,
        1, -1, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17);
  }

  private record ScrollThumb(int y, int height) {
  }

}
