package com.daltedex.client.screen;
import com.daltedex.bridge.BridgeMenu;
import com.daltedex.bridge.model.BridgeDisplayColors;
import com.daltedex.bridge.model.BridgeScreenColorSlot;
import com.daltedex.bridge.model.BridgeScreenColors;
import com.daltedex.client.AFNTextInput;
import com.daltedex.client.ContainerBoardPointerHost;
import com.daltedex.data.BoardData;
import com.daltedex.network.bridge.BridgeScreenColorsPayload;
import com.daltedex.network.bridge.BridgeSnapshotPayload;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Container screen for a bridge block. Every pointer and key handler checks the same overlays in
 * turn: color list, color picker, long-signal confirmation, appearance dropdown. An open overlay
 * swallows the event before any page widget sees it.
 */
public final class BridgeScreen extends AbstractSimiContainerScreen<BridgeMenu>
		implements LongSignalConfirmationOverlay.Host, ContainerBoardPointerHost {

	private final List<BridgeScreenDraft.DraftChannel> channels = new ArrayList<>();
	private BridgeSnapshotPayload snapshot;
	private BridgeScreenDraft.Page page = BridgeScreenDraft.Page.CHANNELS;
	private String selectedId = "";
	private int listOffset;
	private int detailOffset;
	private int computerListOffset;
	private int appearanceDropdownOffset;
	private float uiScale = 1F;
	private BridgeMultiLineEditBox valueBox;
	private BridgeMultiLineEditBox ruleBox;
	private BridgeMultiLineEditBox activationConditionBox;
	private BridgeMultiLineEditBox outputSignalStrengthBox;
	private BridgeMultiLineEditBox presetsBox;
	private EditBox dialogueAvatarBox;
	private EditBox dialogueNameBox;
	private MailboxPeriodSlider timedActivationSlider;
	private boolean draggingTimedActivation;
	private EditBox computerIdBox;
	private final List<FrequencyAutoComplete> frequencyCompletions = new ArrayList<>();
	private final BridgeScreenLayoutEditor screenLayoutEditor = new BridgeScreenLayoutEditor();
	private BridgeScreenDraft.DraggedPort draggedPort = BridgeScreenDraft.DraggedPort.NONE;
	private boolean draggingScrollbar;
	private boolean draggingDetailScrollbar;
	private boolean draggingComputerScrollbar;
	private String draggedPortChannelId = "";
	private boolean draggingCanvas;
	private int canvasLastX;
	private int canvasLastY;
	private int backplanePanX;
	private int backplanePanY;
	private float backplaneZoom = 1F;
	private BridgeColorPickerOverlay colorPicker;
	private boolean colorListOpen;
	private boolean colorListShowAll;
	private int colorListScroll;
	private List<BridgeScreenColorSlot> colorListSlots = List.of();
	private final Map<UUID, Map<BridgeScreenColorSlot, Integer>> channelScreenColors = new HashMap<>();

	/**
	 * Raw mouse coordinates are divided by uiScale into logical ones. Drag deltas are divided by
	 * uiScale too, so widgets move in logical units.
	 */
	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		// With the color list open and no picker, drags do nothing, so the panel behind stays
		// still.
		if (colorListOpen && colorPicker == null) return true;
		if (colorPicker != null) {
			colorPicker.mouseDragged(mouseX, mouseY, button, dragX, dragY);
			return true;
		}
		if (infiniteRangeConfirmationOpen()) return true;
		if (appearanceDropdownOpen()) return true;
		if (button == 0 && draggingTimedActivation && timedActivationSlider != null)
			return timedActivationSlider.mouseDragged(toLogicalX(mouseX), toLogicalY(mouseY), button, dragX / uiScale, dragY / uiScale);
		int localX = (int) toLogicalX(mouseX) - leftPos;
		int localY = (int) toLogicalY(mouseY) - topPos;
		// A middle-button drag pans the canvas using the change since the last event. On other
		// pages the drag is still consumed and no panning happens.
		if (button == 2 && draggingCanvas) {
			int deltaX = localX - canvasLastX;
			int deltaY = localY - canvasLastY;
			canvasLastX = localX;
			canvasLastY = localY;
			if (page == BridgeScreenDraft.Page.DISPLAY) screenLayoutEditor.panBy(deltaX, deltaY);
			else if (page == BridgeScreenDraft.Page.SYNAXIS) {
				// The backplane pan stays within plus or minus 454 horizontally and 234
				// vertically. For example, 450 + 10 clamps to 454.
				backplanePanX = Mth.clamp(backplanePanX + deltaX, -454, 454);
				backplanePanY = Mth.clamp(backplanePanY + deltaY, -234, 234);
			}
			return true;
		}
		// At most one scrollbar or port drag runs per event, in this order, each ending the
		// handling.
		if (button == 0 && draggingScrollbar) {
			updateScrollbar(localY);
			return true;
		}
		if (button == 0 && draggingDetailScrollbar) {
			updateDetailScrollbar(localY);
			return true;
		}
		if (button == 0 && draggingComputerScrollbar) {
			updateComputerScrollbar(localY);
			return true;
		}
		if (button == 0 && draggedPort != BridgeScreenDraft.DraggedPort.NONE) {
			updateDraggedPort(localX, localY);
			return true;
		}
		if (button == 0 && screenLayoutEditor.dragging()) {
			screenLayoutEditor.drag((int) toLogicalX(mouseX) - leftPos, (int) toLogicalY(mouseY) - topPos);
			return true;
		}
		if (TextInputPointerRouter.drag(this, toLogicalX(mouseX), toLogicalY(mouseY), button, dragX / uiScale, dragY / uiScale))
			return true;
		return super.mouseDragged(toLogicalX(mouseX), toLogicalY(mouseY), button, dragX / uiScale, dragY / uiScale);
	}

	/**
	 * A board slot whose board reports an installation lock ignores the click entirely, so it
	 * can't be taken out.
	 */
	@Override
	protected void slotClicked(Slot slot, int slotId, int button, ClickType clickType) {
		// Slots 36 and 37 hold the two frequency boards
		if (slot != null && (slotId == 36 || slotId == 37)
				&& BoardData.isInstallationLocked(slot.getItem())) return;
		super.slotClicked(slot, slotId, button, clickType);
		// The draft is captured only after the base class has applied the click, so it reads the
		// slot's new contents.
		if (clickType == ClickType.PICKUP || clickType == ClickType.QUICK_MOVE) {
			if (slotId == 36) captureFrequencyBoardDraft(0);
			else if (slotId == 37) captureFrequencyBoardDraft(1);
		}
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		if (colorListOpen && colorPicker == null) return true;
		if (colorPicker != null) {
			colorPicker.mouseReleased(mouseX, mouseY, button);
			return true;
		}
		if (appearanceDropdownOpen()) return true;
		// handled records whether the timed-activation slider consumed the release. It is combined
		// with the base result at the end.
		boolean handled = false;
		if (button == 0 && draggingTimedActivation) {
			draggingTimedActivation = false;
			if (timedActivationSlider != null)
				handled = timedActivationSlider.mouseReleased(toLogicalX(mouseX), toLogicalY(mouseY), button);
		}
		// Every drag state is cleared on any release, whatever the button, so no drag outlives a
		// release. The canvas pan only stops on a middle-button release.
		draggingScrollbar = false;
		draggingDetailScrollbar = false;
		draggingComputerScrollbar = false;
		if (button == 2) draggingCanvas = false;
		draggedPort = BridgeScreenDraft.DraggedPort.NONE;
		draggedPortChannelId = "";
		if (button == 0 && screenLayoutEditor.dragging()) {
			// The last drag position is applied before release, so the final pointer move isn't
			// lost. The layout is marked dirty only when release reports a change.
			screenLayoutEditor.drag(toLogicalX(mouseX) - leftPos, toLogicalY(mouseY) - topPos);
			if (screenLayoutEditor.release()) markScreenLayoutDirty();
			return true;
		}
		if (infiniteRangeConfirmationOpen()) return true;
		if (TextInputPointerRouter.release(this, toLogicalX(mouseX), toLogicalY(mouseY), button)) return true;
		return super.mouseReleased(toLogicalX(mouseX), toLogicalY(mouseY), button) || handled;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (colorListOpen && colorPicker == null) {
			BridgeScreenDraft.DraftChannel channel = selected();
			if (channel != null) {
				ColorListPanel panel = colorListPanel(channel);
				// The scroll moves one row per event against the wheel direction. It stays within
				// 0 and rows minus visibleRows. For example, 12 rows with 8 visible gives a
				// maximum of 4.
				int maximum = Math.max(0, panel.rows() - panel.visibleRows());
				colorListScroll = Math.max(0, Math.min(maximum, colorListScroll - (int) Math.signum(scrollY)));
			}
			return true;
		}
		if (colorPicker != null) return true;
		if (infiniteRangeConfirmationOpen()) return true;
		double logicalX = toLogicalX(mouseX);
		double logicalY = toLogicalY(mouseY);
		if (appearanceDropdownOpen()) {
			BridgeInteractionDropdown.Geometry geometry = appearanceDropdownGeometry();
			if (geometry != null && geometry.contains(logicalX, logicalY))
				appearanceDropdownOffset = geometry.scrolledOffset(scrollY);
			return true;
		}
		int localX = (int) logicalX - leftPos;
		int localY = (int) logicalY - topPos;
		// On the display page, wheel input inside the viewport zooms in steps of 0.1 instead of
		// scrolling.
		if (page == BridgeScreenDraft.Page.DISPLAY && screenLayoutEditor.insideViewport(localX, localY)) {
			if (scrollY != 0) screenLayoutEditor.zoom(scrollY > 0 ? 0.1 : -0.1);
			return true;
		}
		if (page == BridgeScreenDraft.Page.SYNAXIS && insideBackplaneViewport(localX, localY)) {
			// Backplane zoom moves in steps of 0.1 and stays between 0.65 and 1.6.
			if (scrollY != 0) backplaneZoom = Mth.clamp(backplaneZoom + (scrollY > 0 ? .1F : -.1F), .65F, 1.6F);
			return true;
		}
		// Hit boxes are in logical coordinates relative to leftPos and topPos. The extra 7 takes
		// in the scrollbar column to the right of each list.
		if (page == BridgeScreenDraft.Page.COMPUTER && logicalX >= leftPos + 21 && logicalX < leftPos + 450 + 7
				&& logicalY >= topPos + 141 && logicalY < topPos + 141 + 88) {
			computerListOffset = Mth.clamp(computerListOffset - (int) Math.signum(scrollY), 0, maximumComputerListOffset());
			return true;
		}
		if (logicalX >= leftPos + 20 && logicalX < leftPos + 99 + 7 && logicalY >= topPos + 36
				&& logicalY < topPos + 36 + 198) {
			listOffset = Mth.clamp(listOffset - (int) Math.signum(scrollY), 0, maximumListOffset());
			return true;
		}
		if (logicalX >= leftPos + 104 && logicalX < leftPos + detailScrollX() + 7 && logicalY >= topPos + detailViewY()
				&& logicalY < topPos + detailViewY() + detailVisibleRows() * 17) {
			int previous = detailOffset;
			detailOffset = Mth.clamp(detailOffset - (int) Math.signum(scrollY), 0, maximumDetailOffset());
			// Widgets are rebuilt only when the offset actually changed, which avoids losing focus
			// for nothing.
			if (detailOffset != previous) rebuildDetailWidgetsPreservingFocus();
			return true;
		}
		return super.mouseScrolled(logicalX, logicalY, scrollX, scrollY);
	}

	/**
	 * Rebuilding replaces every edit box, so the focused editor and its caret are captured first.
	 * Afterwards they are reapplied to the new instance of the same kind.
	 */
	private void rebuildDetailWidgetsPreservingFocus() {
		BridgeMultiLineEditBox focused = valueBox != null && valueBox.isFocused() ? valueBox
				: ruleBox != null && ruleBox.isFocused() ? ruleBox
				: activationConditionBox != null && activationConditionBox.isFocused() ? activationConditionBox
				: outputSignalStrengthBox != null && outputSignalStrengthBox.isFocused() ? outputSignalStrengthBox
				: presetsBox != null && presetsBox.isFocused() ? presetsBox
				: null;
		// The numbers only tag which editor was focused, because the old reference stops pointing
		// to a live widget after the rebuild. Any focused box not matched earlier must be
		// presetsBox, so it takes kind 3.
		int editorKind = focused == null ? 0 : focused == valueBox ? 1 : focused == ruleBox ? 2
				: focused == activationConditionBox ? 4 : focused == outputSignalStrengthBox ? 5 : 3;
		BridgeMultiLineEditBox.EditingState caret = focused == null ? null : focused.editingState();
		EditBox identity = dialogueAvatarBox != null && dialogueAvatarBox.isFocused() ? dialogueAvatarBox
				: dialogueNameBox != null && dialogueNameBox.isFocused() ? dialogueNameBox
				: null;
		boolean avatarFocused = identity != null && identity == dialogueAvatarBox;
		int identityCursor = identity == null ? 0 : identity.getCursorPosition();
		// The full editing state is kept only for SelectableEditBox. Other boxes restore just the
		// cursor position.
		SelectableEditBox.EditingState identityCaret = identity instanceof SelectableEditBox box
				? box.editingState() : null;
		rebuildWidgets();
		BridgeMultiLineEditBox replacement = switch (editorKind) {
			case 1 -> valueBox;
			case 2 -> ruleBox;
			case 3 -> presetsBox;
			case 4 -> activationConditionBox;
			case 5 -> outputSignalStrengthBox;
			default -> null;
		};
		if (replacement != null) {
			// Both the screen's focus and the widget's own focus flag are set. The caret is
			// restored only after that.
			setFocused(replacement);
			replacement.setFocused(true);
			replacement.restoreEditingState(caret);
		} else if (identity != null) {
			EditBox restored = avatarFocused ? dialogueAvatarBox : dialogueNameBox;
			if (restored != null) {
				setFocused(restored);
				restored.setFocused(true);
				if (restored instanceof SelectableEditBox box && identityCaret != null)
					box.restoreEditingState(identityCaret);
				else restored.moveCursorTo(identityCursor, false);
			}
		}
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		if (colorListOpen && colorPicker == null) {
			// Escape, key code 256, closes only the color list and not the screen. Every other key
			// is swallowed.
			if (keyCode == 256) colorListOpen = false;
			return true;
		}
		if (colorPicker != null) {
			colorPicker.keyPressed(keyCode, scanCode, modifiers);
			// After each key the picker gets a chance to finish, so a confirm or cancel key closes
			// it.
			finishColorPicking();
			return true;
		}
		if (LongSignalConfirmationOverlay.keyPressed(this, keyCode)) return true;
		if (appearanceDropdownOpen()) {
			handleAppearanceDropdownKey(keyCode);
			return true;
		}
		BridgeMultiLineEditBox syntaxEditor = focusedSyntaxEditor();
		if (syntaxEditor != null && syntaxEditor.syntaxCompletionKeyPressed(keyCode, scanCode, modifiers)) {
			return true;
		}
		for (FrequencyAutoComplete completion : frequencyCompletions)
			if (completion.keyPressed(keyCode)) return true;
		// Enter and keypad Enter, key codes 257 and 335, in the computer id box add the id instead
		// of being passed on.
		if (page == BridgeScreenDraft.Page.COMPUTER && computerIdBox != null && computerIdBox.isFocused()
				&& (keyCode == 257 || keyCode == 335)) {
			addComputerId();
			return true;
		}
		// Escape is handled here so onClose runs its cleanup before the base close.
		if (keyCode == 256) {
			onClose();
			return true;
		}
		if (AFNTextInput.consumeKeyPressed(this, keyCode, scanCode, modifiers))
			return true;
		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean charTyped(char codePoint, int modifiers) {
		if (colorListOpen && colorPicker == null) return true;
		if (colorPicker != null) {
			colorPicker.charTyped(codePoint, modifiers);
			return true;
		}
		if (appearanceDropdownOpen()) return true;
		// Full-width currency and ideographic period characters are mapped to '$' and '.' only
		// while the rule box is being edited.
		if (isRuleEditing() && ruleBox != null && ruleBox.isFocused()) {
			codePoint = normalizeRuleTypedCharacter(codePoint);
		}
		return infiniteRangeConfirmationOpen() || super.charTyped(codePoint, modifiers);
	}

	@Override
	public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
		return colorPicker != null || appearanceDropdownOpen()
				|| infiniteRangeConfirmationOpen() || super.keyReleased(keyCode, scanCode, modifiers);
	}

	@Override
	public void mouseMoved(double mouseX, double mouseY) {
		if (colorPicker == null && !appearanceDropdownOpen() && !infiniteRangeConfirmationOpen()) super.mouseMoved(toLogicalX(mouseX), toLogicalY(mouseY));
	}

	private static char normalizeRuleTypedCharacter(char character) {
		return switch (character) {
			case '¥', '￥' -> '$';
			case '。' -> '.';
			default -> character;
		};
	}

	@Override
	public void onClose() {
		closeAppearanceDropdown();
		rememberChannelSelection();
		// A rule still being edited is finished when the screen closes.
		if (isRuleEditing()) finishRuleEditing(true, false);
		super.onClose();
	}

	@Override
	public void removed() {
		rememberChannelSelection();
		colorPicker = null;
		closeAppearanceDropdown();
		super.removed();
	}

	private void rememberChannelSelection() {
		// Without a loaded level there is no dimension key, so nothing is remembered. snapshot is
		// assumed non-null here.
		if (Minecraft.getInstance().level == null) return;
		BridgeChannelSelectionMemory.remember(Minecraft.getInstance().getConnection(),
				Minecraft.getInstance().level.dimension().location().toString(), snapshot.pos().asLong(), selectedId);
	}

	private void openColorPicker(int colorTarget) {
		BridgeScreenDraft.DraftChannel selected = selected();
		if (selected == null || !editable()) return;
		int current = switch (colorTarget) {
			case 1 -> BridgeDisplayColors.resolve(selected.backgroundColor,
					BridgeDisplayColors.legacyBackgroundRgb(backgroundPalette(selected.mapSourceMask)));
			case 2 -> BridgeDisplayColors.resolve(selected.otherColor, 0xFFFFFF);
			default -> BridgeDisplayColors.resolve(selected.controlColor,
					BridgeDisplayColors.legacyControlRgb(controlPalette(selected.mapSourceMask)));
		};
		// The callback captures the channel id rather than the object. It looks the channel up
		// again and does nothing if it is gone or the screen can no longer be edited.
		String targetId = selected.id;
		int defaultRgb = switch (colorTarget) {
			case 1 -> BridgeDisplayColors.legacyBackgroundRgb(0);
			case 2 -> 0xFFFFFF;
			default -> BridgeDisplayColors.legacyControlRgb(0);
		};
		colorPicker = new BridgeColorPickerOverlay(current, defaultRgb, chosen -> {
			BridgeScreenDraft.DraftChannel target = channel(targetId);
			if (!editable() || target == null) return;
			if (colorTarget == 1) {
				target.backgroundColor = chosen;
				// -1 means the default color. Choosing it also resets the legacy palette bits held
				// in mapSourceMask to 0.
				if (chosen.intValue() == -1)
					target.mapSourceMask = withBackgroundPalette(target.mapSourceMask, 0);
			} else if (colorTarget == 2) {
				target.otherColor = chosen;
			} else {
				target.controlColor = chosen;
				if (chosen.intValue() == -1)
					target.mapSourceMask = withControlPalette(target.mapSourceMask, 0);
			}
			markDirty();
		});
	}

	private void requestScreenColors() {
		if (snapshot == null || minecraft == null || minecraft.getConnection() == null) return;
		for (BridgeScreenDraft.DraftChannel channel : channels) {
			UUID channelId = parseChannelId(channel);
			if (channelId == null) continue;
			// A failure to send for one channel is ignored, so the requests for the other channels
			// still go out.
			try {
				PacketDistributor.sendToServer(
						new BridgeScreenColorsPayload.Request(snapshot.pos(), channelId));
			} catch (RuntimeException | LinkageError ignored) {
			}
		}
	}

	public void acceptScreenColors(BridgeScreenColorsPayload.Table payload) {
		// Tables for another bridge position are ignored. The table is also cached by channel id,
		// even when no draft channel matches it.
		if (payload == null || snapshot == null || !snapshot.pos().equals(payload.pos())) return;
		channelScreenColors.put(payload.channelId(), payload.colors());
		for (BridgeScreenDraft.DraftChannel channel : channels)
			if (payload.channelId().equals(parseChannelId(channel))) {
				channel.screenColors = payload.colors();
				break;
			}
	}

	private void openColorList() {
		BridgeScreenDraft.DraftChannel selected = selected();
		if (!editable() || selected == null) return;
		colorListShowAll = false;
		colorListSlots = BridgeScreenColors.relevantSlots(selected.appearance);
		colorListScroll = 0;
		// The list opens only if the appearance has slots to show.
		colorListOpen = !colorListSlots.isEmpty();
	}

	private void toggleColorListScope(BridgeScreenDraft.DraftChannel channel) {
		colorListShowAll = !colorListShowAll;
		colorListSlots = colorListShowAll ? List.of(BridgeScreenColorSlot.values())
				: BridgeScreenColors.relevantSlots(channel.appearance);
		colorListScroll = 0;
	}

	/**
	 * Reset returns every color to its default: an empty slot map and -1 for each legacy color.
	 */
	private void resetAllScreenColors(BridgeScreenDraft.DraftChannel channel) {
		channel.screenColors = Map.of();
		channel.controlColor = -1;
		channel.backgroundColor = -1;
		channel.otherColor = -1;
	}

	private void closeColorList() {
		colorListOpen = false;
		colorListScroll = 0;
	}
}
