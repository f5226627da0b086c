package com.daltedex.client.screen;
import com.daltedex.bridge.BridgeMenu;
import com.daltedex.client.ContainerBoardPointerHost;
import com.daltedex.client.gui.GuiControls;
import com.daltedex.client.gui.GuiSprites;
import com.daltedex.client.gui.GuiTexture;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;

public final class BridgeScreen extends AbstractSimiContainerScreen<BridgeMenu>
		implements LongSignalConfirmationOverlay.Host, ContainerBoardPointerHost {
	private static final GuiTexture WIDE_BACKGROUND = GuiTexture.BRIDGE_EDITOR;
	private final List<BridgeScreenDraft.DraftChannel> channels = new ArrayList<>();
	private BridgeScreenDraft.Page page = BridgeScreenDraft.Page.CHANNELS;
	private String selectedId = "";
	private int listOffset;
	private ScaledGuiTransform screenTransform = new ScaledGuiTransform(0, 0, 1.0F);
	private final List<BridgeScreenDraft.Page> visiblePages;
	private MailboxPeriodSlider timedActivationSlider;

	private record ChannelLayout(int primaryLabelRow, int primaryControlRow, int valueLabelRow, int valueControlRow, int valueEditorRows,
			int ruleLabelRow, int ruleControlRow, int rulePreviewRow, int secondaryModeRow, int secondaryValueRow, int redstoneHeaderRow,
			int firstBindingRow, int timedActivationLabelRow, int timedActivationControlRow, int activateOnScreenEditRow,
			int activationConditionLabelRow, int activationConditionControlRow, int continuousActivationRow,
			int outputSignalStrengthLabelRow, int outputSignalStrengthControlRow, int totalRows) {
		private static final ChannelLayout EMPTY = new ChannelLayout(0, 1, 2, 3, 1, 4, 5, 6, 1, -1, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17);
	}

	private record ScrollThumb(int y, int height) {
	}

	private void renderTabs(GuiGraphics graphics) {
		int tabCount = this.visiblePages.size();
		if (tabCount == 0)
			return;
		// Integer division can leave up to tabCount - 1 pixels unused, e.g. 443 / 3 = 147 with 2
		// left over. The last tab is stretched to the fixed right edge to cover them.
		int tabWidth = 443 / tabCount;
		for (int index = 0; index < tabCount; index++) {
			BridgeScreenDraft.Page candidate = this.visiblePages.get(index);
			int left = this.leftPos + 16 + index * tabWidth;
			// The last tab ends at leftPos + 16 + 443, so the strip always fills its full width
			// whatever the tab count.
			int right = index == tabCount - 1 ? this.leftPos + 459 : left + tabWidth;
			Component label = Component.translatable(candidate.key);
			// The label is cut to fit inside the tab with 4 pixels of padding on each side. The
			// underline and centering below use this cut string, not the full label.
			String visible = this.font.plainSubstrByWidth(label.getString(), right - left - 8);
			int textX = left + (right - left - this.font.width(visible)) / 2;
			graphics.drawString(this.font, visible, textX, this.topPos + 16 + 4,
					candidate == this.page ? -460564 : -3822176, false);
			if (candidate == this.page) {
				// The underline is 2 pixels wider than the text on each side but is capped at 6
				// pixels inside each tab edge, so a long label still leaves a gap between
				// neighbouring underlines.
				int underlineWidth = Math.min(right - left - 12, this.font.width(visible) + 4);
				int underlineX = left + (right - left - underlineWidth) / 2;
				graphics.fill(underlineX, this.topPos + 16 + 15 - 1,
						underlineX + underlineWidth, this.topPos + 16 + 15, -1386299);
			}
		}
	}

	private BridgeScreenDraft.Page tabAt(int x, int y) {
		if (!inside(x, y, 16, 16, 443, 15))
			return null;
		int tabCount = this.visiblePages.size();
		if (tabCount == 0)
			return null;
		// Maps the click to a tab by integer division over the 443-pixel strip, e.g. with 3 tabs x
		// = 16 + 300 gives 300 * 3 / 443 = 2. The min clamp puts the leftover pixels on the right
		// edge into the last tab, just as renderTabs widens the last tab to reach leftPos + 459.
		int tab = Math.min(tabCount - 1, (x - 16) * tabCount / 443);
		return this.visiblePages.get(tab);
	}

	private boolean pageAvailable(BridgeScreenDraft.Page candidate) {
		return this.visiblePages.contains(candidate);
	}

	private void renderList(GuiGraphics graphics, int mouseX, int mouseY) {
		if (this.page == BridgeScreenDraft.Page.COMPUTER)
			return;
		List<BridgeScreenDraft.DraftChannel> ordered = orderedChannels();
		// Shows at most 11 rows, 18 pixels each, starting at listOffset. The max keeps the count
		// at zero instead of negative when listOffset has run past the end of a list that shrank.
		int visible = Math.min(11, Math.max(0, ordered.size() - this.listOffset));
		for (int row = 0; row < visible; row++) {
			BridgeScreenDraft.DraftChannel channel = ordered.get(this.listOffset + row);
			int y = this.topPos + 36 + row * 18;
			boolean selected = channel.id.equals(this.selectedId);
			(selected ? GuiSprites.EDITOR_ROW_SELECTED : GuiSprites.EDITOR_ROW).blit(graphics, this.leftPos + 20, y, 0, 0,
					77, 18);
			if (selected) {
				graphics.fill(this.leftPos + 20 + 2, y + 2, this.leftPos + 20 + 77 - 2,
						y + 14, 675949873);
				graphics.fill(this.leftPos + 20 + 1, y + 14,
						this.leftPos + 20 + 77 - 1, y + 15, -1437979343);
			}
			if (this.page == BridgeScreenDraft.Page.CHANNELS)
				(channel.active ? GuiSprites.ACTIVE : GuiSprites.INACTIVE).blit(graphics, this.leftPos + 20 + 3, y + 6,
						0, 0, 4, 4);
			if (this.page == BridgeScreenDraft.Page.SYNAXIS) {
				drawTinyPortToggle(graphics, 71,
						36 + row * 18 + 5, channel.activation.enabled, -7351662);
				drawTinyPortToggle(graphics, 79,
						36 + row * 18 + 5, channel.receive.enabled, -8871502);
				drawTinyPortToggle(graphics, 87,
						36 + row * 18 + 5, channel.publish.enabled, -2972578);
			}
			int textInset = this.page == BridgeScreenDraft.Page.CHANNELS ? 10 : 6;
			int textX = this.leftPos + 20 + textInset;
			// The SYNAXIS page keeps a fixed 44-pixel name width so the text stops before the
			// three port toggles at x 71, 79 and 87.
			int available = this.page == BridgeScreenDraft.Page.SYNAXIS
					? Math.max(1, 44)
					: 77 - (this.page == BridgeScreenDraft.Page.CHANNELS ? 14 : 13);
			// The move arrows only appear on the hovered row of the CHANNELS page, when the list
			// is editable and has something to swap with. The name is shortened by 11 pixels to
			// make room for them.
			boolean showMove = this.page == BridgeScreenDraft.Page.CHANNELS && editable() && ordered.size() > 1
					&& rowAt(mouseX - this.leftPos, mouseY - this.topPos) == row;
			if (showMove)
				available -= 11;
			String visibleName = ellipsizeSmall(channel.name, available);
			drawSmallString(graphics, visibleName, textX, y + 5, 4861233);
			if (showMove) {
				int direction = channelMoveDirection(mouseX - this.leftPos, mouseY - this.topPos, row);
				int index = this.listOffset + row;
				// The up arrow is disabled on the first entry and the down arrow on the last.
				// Disabled arrows are still drawn, just dimmed.
				drawChannelMoveArrow(graphics, y + 1, false, index > 0, direction == -1);
				drawChannelMoveArrow(graphics, y + 9, true, index + 1 < ordered.size(), direction == 1);
			}
		}
		if (maximumListOffset() > 0) {
			ScrollThumb thumb = scrollThumb();
			drawScrollThumb(graphics, this.leftPos + 99, this.topPos + thumb.y, thumb.height);
		}
	}

	private void drawChannelMoveArrow(GuiGraphics graphics, int y, boolean down, boolean enabled, boolean hovered) {
		int x = this.leftPos + 85;
		if (enabled && hovered)
			graphics.fill(x, y, x + 10, y + 8, -2141172935);
		int color = !enabled ? -2006031787 : hovered ? -7520 : -1717871;
		int center = x + 5;
		for (int line = 0; line < 3; line++) {
			// Draws a 3-line triangle one pixel wider per line, point up (line 0 at the top) or
			// point down (rows flipped).
			int arrowY = y + 2 + (down ? 2 - line : line);
			graphics.fill(center - line, arrowY, center + line + 1, arrowY + 1, color);
		}
	}

	/**
	 * Returns -1 for the upper 8 pixels of the 10x16 arrow column on this row, 1 for the lower
	 * half, and 0 outside it. Coordinates are relative to leftPos and topPos.
	 */
	private int channelMoveDirection(int x, int y, int row) {
		int top = 36 + row * 18 + 1;
		if (!inside(x, y, 85, top, 10, 16))
			return 0;
		return y < top + 8 ? -1 : 1;
	}

	/**
	 * Swaps an entry with its direct neighbour. A direction other than ±1, or either index out of
	 * range, leaves the list unchanged, so the first and last entries can't wrap around.
	 */
	private void moveChannel(int index, int direction) {
		int target = index + direction;
		if (!editable() || Math.abs(direction) != 1 || index < 0 || index >= this.channels.size() || target < 0
				|| target >= this.channels.size())
			return;
		Collections.swap(this.channels, index, target);
		// Scrolls the 11-row window just enough to keep the moved entry visible, e.g. target 12
		// with offset 0 gives offset 12 - 11 + 1 = 2.
		if (target < this.listOffset)
			this.listOffset = target;
		else if (target >= this.listOffset + 11)
			this.listOffset = target - 11 + 1;
		markDirty();
	}

	private void renderListTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
		if (this.page == BridgeScreenDraft.Page.COMPUTER)
			return;
		int x = mouseX - this.leftPos;
		int y = mouseY - this.topPos;
		int row = rowAt(x, y);
		if (row < 0)
			return;
		int index = this.listOffset + row;
		List<BridgeScreenDraft.DraftChannel> ordered = orderedChannels();
		if (index >= ordered.size())
			return;
		BridgeScreenDraft.DraftChannel channel = ordered.get(index);
		// The 7x8 box around the 4x4 activity dot at x 23. This check runs before the name check,
		// so the dot tooltip wins where the two overlap.
		if (this.page == BridgeScreenDraft.Page.CHANNELS && inside(x, y, 22,
				36 + row * 18 + 4, 7, 8)) {
			renderScaledTooltip(graphics,
					Component.translatable(channel.active ? "gui.create_afn.bridge.channel.active"
							: "gui.create_afn.bridge.channel.inactive"),
					mouseX, mouseY);
			return;
		}
		if (this.page == BridgeScreenDraft.Page.SYNAXIS) {
			if (inside(x, y, 71, 36 + row * 18 + 5, 7,
					7)) {
				renderScaledTooltip(graphics, synaxisPortStateTooltip(channel, channel.activation, BridgeScreenDraft.DraggedPort.ACTIVATION),
						mouseX, mouseY);
				return;
			}
			if (inside(x, y, 79, 36 + row * 18 + 5, 7,
					7)) {
				renderScaledTooltip(graphics, synaxisPortStateTooltip(channel, channel.receive, BridgeScreenDraft.DraggedPort.RECEIVE), mouseX,
						mouseY);
				return;
			}
			if (inside(x, y, 87, 36 + row * 18 + 5, 7,
					7)) {
				renderScaledTooltip(graphics, synaxisPortStateTooltip(channel, channel.publish, BridgeScreenDraft.DraggedPort.PUBLISH), mouseX,
						mouseY);
				return;
			}
		}
		// The name starts at inset 9 or 5, one pixel left of the drawn text inset of 10 or 6, so
		// the hover area includes the first pixel of the glyphs.
		int nameStart = 20
				+ (this.page == BridgeScreenDraft.Page.CHANNELS ? 9 : 5);
		// The hover area for the name tooltip ends before the port toggles on SYNAXIS (70), before
		// the move arrows when they can show (83), and otherwise at the list edge (95). The arrow
		// case uses the same editable and size > 1 test as renderList.
		int nameEnd = this.page == BridgeScreenDraft.Page.SYNAXIS ? 70
				: this.page == BridgeScreenDraft.Page.CHANNELS && editable() && this.channels.size() > 1
						? 83
						: 95;
		if (x >= nameStart && x < nameEnd)
			renderWrappedTooltip(graphics, Component.literal(channel.name), mouseX, mouseY);
	}

	private void renderChannelPage(GuiGraphics graphics, int mouseX, int mouseY) {
		drawAddChannelButton(graphics);
		renderFrequencyInventory(graphics);
		BridgeScreenDraft.DraftChannel selected = selected();
		if (selected == null) {
			drawCentered(graphics, Component.translatable("gui.create_afn.bridge.channels"), this.leftPos + 104 + detailWidth() / 2,
					this.topPos + 96, detailWidth() - 8, 12428685);
			return;
		}
		ChannelLayout layout = channelLayout(selected);
		renderChannelHeader(graphics, selected);
		drawInputBackground(graphics, 52);
		// Clip the detail contents to the visible scroll area.
		screenTransform.enableScissor(graphics, 104, detailViewY(), detailScrollX(),
				detailViewY() + detailVisibleRows() * 17);
		// Every row is checked for visibility even though the scissor already clips it, so rows
		// scrolled fully out of view aren't drawn at all.
		if (detailRowVisible(layout.primaryLabelRow()))
			drawGroupLabel(graphics, Component.translatable("gui.create_afn.bridge.channel.frequency_pair"), layout.primaryLabelRow());
		if (detailRowVisible(layout.valueLabelRow()))
			drawGroupLabel(graphics, Component.translatable("gui.create_afn.bridge.channel.value"), layout.valueLabelRow());
		if (valueEditorVisible(layout)) {
			int valueRowY = detailRowY(layout.valueControlRow());
			drawInputBackgroundAt(graphics, 108, valueRowY, inputWidth(),
					channelValueEditorHeight(selected) + 2);
		}
		if (detailRowVisible(layout.ruleLabelRow())) {
			drawGroupLabel(graphics, Component.translatable("gui.create_afn.bridge.rule.editor"), layout.ruleLabelRow());
			drawStructuredRuleHelp(graphics, layout, mouseX, mouseY);
		}
		if (ruleEditorVisible(layout)) {
			int ruleRowY = detailRowY(layout.ruleControlRow());
			drawInputBackgroundAt(graphics, 108, ruleRowY, inputWidth(),
					ruleEditorHeight(selected) + 2);
		}
		renderRedstoneBindingList(graphics, selected, layout);
		renderTimedActivation(graphics, selected, layout, mouseX, mouseY);
		if (detailRowVisible(layout.activationConditionLabelRow())) {
			drawGroupLabel(graphics, Component.translatable("gui.create_afn.bridge.activation_condition"), layout.activationConditionLabelRow());
			StructuredRuleHelpButton.renderIcon(graphics, this.font, this.leftPos + activationConditionHelpX(),
					this.topPos + detailRowY(layout.activationConditionLabelRow()) + 4,
					activationConditionHelpHit(mouseX - this.leftPos, mouseY - this.topPos));
		}
		int conditionY = detailRowY(layout.activationConditionControlRow());
		// The condition editor can be taller than one row, so visibility is tested as an overlap
		// of its full height with the view window. A single-row check would hide it once its top
		// scrolls above the view.
		if (conditionY < detailViewY() + detailVisibleRows() * 17
				&& conditionY + activationConditionEditorHeight(selected) + 2 > detailViewY())
			drawInputBackgroundAt(graphics, 108, conditionY, inputWidth(),
					activationConditionEditorHeight(selected) + 2);
		if (detailRowVisible(layout.continuousActivationRow()))
			drawInlineToggleRow(graphics, detailRowY(layout.continuousActivationRow()),
					Component.translatable("gui.create_afn.continuous_activation"), selected.continuousActivation);
		if (detailRowVisible(layout.outputSignalStrengthLabelRow()))
			drawGroupLabel(graphics, Component.translatable("gui.create_afn.bridge.output_signal_strength"),
					layout.outputSignalStrengthLabelRow());
		int strengthY = detailRowY(layout.outputSignalStrengthControlRow());
		// Same overlap test as the condition editor, since the strength editor also spans several
		// rows.
		if (strengthY < detailViewY() + detailVisibleRows() * 17
				&& strengthY + outputSignalStrengthEditorHeight(selected) + 2 > detailViewY())
			drawInputBackgroundAt(graphics, 108, strengthY, inputWidth(),
					outputSignalStrengthEditorHeight(selected) + 2);
		// Must come after all detail drawing and before the scrollbar, or the scrollbar would be
		// clipped to the detail area.
		graphics.disableScissor();
		renderDetailScrollbar(graphics);
	}

	private void renderFrequencyInventory(GuiGraphics graphics) {
		for (int index = 0; index < 2; index++)
			if (this.menu.frequencySlotActive(index))
				drawFrequencySlot(graphics, this.menu.frequencySlotX(index), this.menu.frequencySlotY(index));
		drawSmallString(graphics, Component.translatable("container.inventory").getString(),
				this.leftPos + 360, this.topPos + 52 - 13, 12428685);
		WIDE_BACKGROUND.blit(graphics, this.leftPos + 360 - 1,
				this.topPos + 52 - 1, 728,
				46, 78, 178);
	}

	private void drawFrequencySlot(GuiGraphics graphics, int x, int y) {
		WIDE_BACKGROUND.blit(graphics, this.leftPos + x - 1, this.topPos + y - 1, 728, 46, 18, 18);
	}

	/**
	 * A row counts as visible if any part of it falls in the view, from detailViewY down through
	 * detailVisibleRows rows of 17 pixels each.
	 */
	private boolean ruleEditorVisible(ChannelLayout layout) {
		int top = detailRowY(layout.ruleControlRow());
		int bottom = top + ruleEditorHeight(selected()) + 2;
		return top < detailViewY() + detailVisibleRows() * 17 && bottom > detailViewY();
	}

	private boolean frequencySlotHit(int index, int x, int y) {
		return this.menu.frequencySlotActive(index)
				&& inside(x, y, this.menu.frequencySlotX(index), this.menu.frequencySlotY(index), 16, 16);
	}

	private void renderColumnDividers(GuiGraphics graphics) {
		if (this.page == BridgeScreenDraft.Page.COMPUTER)
			return;
		GuiControls.divider(graphics, this.leftPos + 102, this.topPos + 31,
				224);
		GuiControls.divider(graphics, this.leftPos + dividerX(), this.topPos + 31, 224);
	}

	/**
	 * Inactive slots, such as unused frequency slots, are skipped so their items don't draw over
	 * the custom layout.
	 */
	@Override
	protected void renderSlot(GuiGraphics graphics, Slot slot) {
		if (slot.isActive())
			super.renderSlot(graphics, slot);
	}

	@Override
	protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
		// Intentionally empty: no default container labels.
	}

	private void drawAddChannelButton(GuiGraphics graphics) {
		if (this.page == BridgeScreenDraft.Page.DISPLAY)
			return;
		(editable() ? GuiSprites.ADD : GuiSprites.ADD_PRESSED).blit(graphics, this.leftPos + 21,
				this.topPos + 240, 0, 0, 14, 13);
		BridgeGuiSprites.importExport(graphics, this.leftPos + 38,
				this.topPos + 240, true, false);
		BridgeGuiSprites.importExport(graphics, this.leftPos + 55,
				this.topPos + 240, false, false);
	}

	private void drawTinyPortToggle(GuiGraphics graphics, int x, int y, boolean enabled, int enabledColor) {
		graphics.fill(this.leftPos + x, this.topPos + y, this.leftPos + x + 7, this.topPos + y + 7, -12965593);
		graphics.fill(this.leftPos + x + 1, this.topPos + y + 1, this.leftPos + x + 7 - 1, this.topPos + y + 6,
				enabled ? enabledColor : -7635596);
	}

	private void renderRedstoneBindingList(GuiGraphics graphics, BridgeScreenDraft.DraftChannel selected, ChannelLayout layout) {
		if (detailRowVisible(layout.redstoneHeaderRow())) {
			drawGroupLabel(graphics, Component.translatable("gui.create_afn.bridge.redstone.trigger"), layout.redstoneHeaderRow());
			(editable() ? GuiSprites.ADD : GuiSprites.ADD_PRESSED).blit(graphics, this.leftPos + redstoneAddX(),
					this.topPos + detailRowY(layout.redstoneHeaderRow()) + 2, 0, 0, 14, 13);
		}
		if (selected.redstoneBindings.isEmpty()) {
			if (detailRowVisible(layout.firstBindingRow()))
				drawSmallString(graphics, Component.translatable("gui.create_afn.bridge.redstone.none").getString(),
						this.leftPos + 104 + 2, this.topPos + detailRowY(layout.firstBindingRow()) + 5, 12428685);
			return;
		}
		// Each binding takes one detail row starting at firstBindingRow. Rows scrolled out of view
		// are skipped, not drawn and clipped.
		for (int index = 0; index < selected.redstoneBindings.size(); index++) {
			int row = layout.firstBindingRow() + index;
			if (!detailRowVisible(row))
				continue;
			BridgeScreenDraft.DraftRedstoneBinding binding = selected.redstoneBindings.get(index);
			int y = detailRowY(row);
			String side = Component.translatable("gui.create_afn.bridge.redstone.side." + binding.side()).getString();
			// A strength of 0 shows the "all" label instead of the number 0.
			String strength = binding.strength() == 0
					? Component.translatable("gui.create_afn.bridge.redstone.strength.all").getString()
					: Integer.toString(binding.strength());
			drawSegmentButton(graphics, 108, y, bindingDirectionWidth(), "‹ " + side + " ›", false);
			drawSegmentButton(graphics, bindingStrengthX(), y, bindingStrengthWidth(), "− " + strength + " +", false);
			drawSegmentButton(graphics, redstoneAddX(), y, 15, "×", false);
		}
	}

	private void renderTimedActivation(GuiGraphics graphics, BridgeScreenDraft.DraftChannel channel, ChannelLayout layout, int mouseX,
			int mouseY) {
		if (detailRowVisible(layout.timedActivationLabelRow())) {
			drawGroupLabel(graphics, Component.translatable("gui.create_afn.bridge.timed_activation"), layout.timedActivationLabelRow());
			int seconds = BridgeScreenDraft.parseTimedActivation(channel.timedActivationInput);
			// A parsed value of 0 is shown as disabled in the dim colour. Any other value is shown
			// in seconds in the highlight colour.
			String value = seconds == 0 ? Component.translatable("gui.create_afn.bridge.timed_activation.disabled").getString()
					: seconds + " " + Component.translatable("gui.create_afn.unit.seconds").getString();
			drawSmallRightAligned(graphics, value, this.leftPos + 104 + 4 + inputWidth() - 2,
					this.topPos + detailRowY(layout.timedActivationLabelRow()) + 5, 60, seconds == 0 ? 12428685 : 15785919);
		}
		// The slider may not exist yet, so it is only drawn once created and when its row is in
		// view.
		if (this.timedActivationSlider != null && detailRowVisible(layout.timedActivationControlRow())) {
			int y = detailRowY(layout.timedActivationControlRow());
			this.timedActivationSlider.render(graphics, mouseX, mouseY, 0.0F);
			GuiSprites.CANCEL.blit(graphics, this.leftPos + redstoneAddX(), this.topPos + y + 2, 0, 0, 14, 13);
		}
		if (detailRowVisible(layout.activateOnScreenEditRow()))
			drawInlineToggleRow(graphics, detailRowY(layout.activateOnScreenEditRow()),
					Component.translatable("gui.create_afn.bridge.activate_on_screen_edit"), channel.activateOnScreenEdit);
	}
}
