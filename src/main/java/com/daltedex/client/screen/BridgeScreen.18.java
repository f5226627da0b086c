package com.daltedex.client.screen;

import com.daltedex.bridge.BridgeMenu;
import com.daltedex.client.ContainerBoardPointerHost;
import com.daltedex.client.screen.BridgeScreenDraft.DraftChannel;
import com.daltedex.client.screen.BridgeScreenDraft.Page;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class BridgeScreen extends AbstractSimiContainerScreen<BridgeMenu> implements LongSignalConfirmationOverlay.Host, ContainerBoardPointerHost {
	private final List<DraftChannel> channels = new ArrayList<>();
	private final List<Integer> computerWhitelist = new ArrayList<>();
	private Page page = Page.CHANNELS;
	private String selectedId = "";
	private int listOffset;
	private int detailOffset;
	private int computerListOffset;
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
	private EditBox minimumBox;
	private EditBox maximumBox;
	private EditBox computerIdBox;
	private final List<MapFavoriteEditors> mapFavoriteEditors = new ArrayList<>();
	private final List<ChartComponentEditors> chartComponentEditors = new ArrayList<>();
	private int scrollbarGrabOffset;
	private int detailScrollbarGrabOffset;
	private int computerScrollbarGrabOffset;
	private int backplanePanX;
	private int backplanePanY;
	private float backplaneZoom = 1;

	private BridgeBackplanePreview.Geometry backplaneGeometry() {
		return BridgeBackplanePreview.geometry(
			menu.layoutWidth(),
			menu.layoutHeight(),
			backplanePanX,
			backplanePanY,
			backplaneZoom
		);
	}

	private boolean insideBackplane(int mouseX, int mouseY) {
		BridgeBackplanePreview.Geometry geometry = backplaneGeometry();
		return insideBackplaneViewport(mouseX, mouseY)
			&& mouseX >= geometry.originX() && mouseX < geometry.right()
			&& mouseY >= geometry.originY() && mouseY < geometry.bottom();
	}

	private boolean insideBackplaneViewport(int mouseX, int mouseY) {
		// Fixed rectangle of the backplane preview in screen-relative pixels; insideBackplane also
		// requires the point to fall on the panned and zoomed backplane itself.
		return mouseX >= 284 && mouseX < 454 && mouseY >= 53 && mouseY < 234;
	}

	private int rowAt(int mouseX, int mouseY) {
		// The channel list is 11 rows of 18 pixels from y 36, between x 20 and 97; anything
		// outside gives -1. The returned row is relative to the view, not offset by listOffset.
		if (mouseX < 20 || mouseX >= 97 || mouseY < 36 || mouseY >= 36 + 11 * 18) return -1;
		return (mouseY - 36) / 18;
	}

	private boolean insideAnyEditor(double mouseX, double mouseY) {
		if (insideEditor(nameBox, mouseX, mouseY)
			|| insideEditor(primaryFrequencyBox, mouseX, mouseY)
			|| insideEditor(valueBox, mouseX, mouseY)
			|| insideEditor(ruleBox, mouseX, mouseY)
			|| insideEditor(activationConditionBox, mouseX, mouseY)
			|| insideEditor(outputSignalStrengthBox, mouseX, mouseY)
			|| insideEditor(presetsBox, mouseX, mouseY)
			|| insideEditor(dialogueAvatarBox, mouseX, mouseY)
			|| insideEditor(dialogueNameBox, mouseX, mouseY)
			|| insideEditor(secondaryFrequencyBox, mouseX, mouseY)
			|| insideEditor(minimumBox, mouseX, mouseY)
			|| insideEditor(maximumBox, mouseX, mouseY)
			|| insideEditor(computerIdBox, mouseX, mouseY)) return true;
		for (EditBox logisticsEditor : logisticsEditors) {
			if (logisticsEditor.isMouseOver(mouseX, mouseY)) return true;
		}
		for (MapFavoriteEditors favorite : mapFavoriteEditors) {
			if (insideEditor(favorite.name(), mouseX, mouseY)
				|| insideEditor(favorite.coordinates(), mouseX, mouseY)) return true;
		}
		for (ChartComponentEditors component : chartComponentEditors) {
			if (insideEditor(component.name(), mouseX, mouseY)
				|| insideEditor(component.minimum(), mouseX, mouseY)
				|| insideEditor(component.maximum(), mouseX, mouseY)) return true;
		}
		return false;
	}

	private static boolean insideEditor(EditBox editor, double mouseX, double mouseY) {
		return editor != null
			&& mouseX >= editor.getX()
			&& mouseX < editor.getX() + editor.getWidth()
			&& mouseY >= editor.getY()
			&& mouseY < editor.getY() + editor.getHeight();
	}

	private static boolean insideEditor(BridgeMultiLineEditBox editor, double mouseX, double mouseY) {
		return editor != null && editor.isMouseOver(mouseX, mouseY);
	}

	private boolean valueEditorVisible(ChannelLayout layout) {
		if (layout == null) return false;
		int editorTop = detailRowY(layout.valueControlRow());
		int editorBottom = editorTop + channelValueEditorHeight(selected()) + 2;
		// Visible when any part of the value editor overlaps the detail view, not only when its
		// top row is visible; the extra 2 pixels count as part of the editor.
		return editorTop < detailViewY() + detailVisibleRows() * 17 && editorBottom > detailViewY();
	}

	private int detailRowY(int row) {
		// Rows above detailOffset give a y above the view; callers check detailRowVisible before
		// hit testing.
		return detailViewY() + (row - detailOffset) * 17;
	}

	private boolean detailRowVisible(int row) {
		return row >= detailOffset && row < detailOffset + detailVisibleRows();
	}

	private boolean detailRowHit(int mouseX, int mouseY, int row) {
		return detailRowVisible(row) && inside(mouseX, mouseY, 104, detailRowY(row), detailWidth(), 16);
	}

	private boolean timedActivationCloseHit(int mouseX, int mouseY, ChannelLayout layout) {
		return timedActivationSlider != null
			&& detailRowVisible(layout.timedActivationControlRow())
			&& inside(
				mouseX,
				mouseY,
				redstoneAddX(),
				detailRowY(layout.timedActivationControlRow()) + 2,
				14,
				13
			);
	}

	private boolean displayControlRowHit(int mouseX, int mouseY, int row) {
		return detailRowVisible(row)
			&& inside(mouseX, mouseY, 112, detailRowY(row), DISPLAY_CONTROL_WIDTH, 16);
	}

	private int detailViewY() {
		return page == Page.CHANNELS
			? 69
			: 69;
	}

	private int detailVisibleRows() {
		return page == Page.CHANNELS
			? 10
			: 10;
	}

	private int detailScrollY() {
		return page == Page.CHANNELS
			? 69
			: 69;
	}

	private int detailScrollHeight() {
		return page == Page.CHANNELS
			? 170
			: 170;
	}

	/**
	 * Rows are assigned top to bottom in drawing order; multi-line editors take several rows via
	 * editorRows, so every row after them shifts when an editor grows.
	 */
	private ChannelLayout channelLayout(DraftChannel channel) {
		if (channel == null) return ChannelLayout.EMPTY;
		int primaryLabelRow = 0;
		int primaryControlRow = 1;
		int valueLabelRow = 2;
		int valueControlRow = 3;
		int valueRows = editorRows(channelValueEditorHeight(channel));
		int ruleLabelRow = valueControlRow + valueRows;
		int ruleControlRow = ruleLabelRow + 1;
		int row = ruleControlRow + editorRows(ruleEditorHeight(channel));

		// -1 marks a section that is not shown; the rule preview only takes rows while the rule is
		// being edited.
		int rulePreviewRow = -1;
		if (isRuleEditing(channel)) {
			rulePreviewRow = row;
			row += editorRows(rulePreviewHeight(channel));
		}

		int secondaryModeRow = -1;
		int secondaryValueRow = -1;
		int redstoneHeaderRow = row++;
		int firstBindingRow = row;
		// At least one row is reserved for redstone bindings, so an empty list still has a line
		// under the header.
		row += Math.max(1, channel.redstoneBindings.size());
		int timedActivationLabelRow = row++;
		int timedActivationControlRow = row++;
		int activateOnScreenEditRow = row++;
		int activationConditionLabelRow = row++;
		int activationConditionControlRow = row;
		// The activation condition and output strength editors reserve room for their own syntax
		// error text, so later rows move down when an error appears.
		row += editorRows(
			activationConditionEditorHeight(channel)
				+ auxiliarySyntaxErrorHeight(channel, true)
		);
		int continuousActivationRow = row++;
		int outputSignalStrengthLabelRow = row++;
		int outputSignalStrengthControlRow = row;
		row += editorRows(
			outputSignalStrengthEditorHeight(channel)
				+ auxiliarySyntaxErrorHeight(channel, false)
		);

		return new ChannelLayout(
			primaryLabelRow, primaryControlRow, valueLabelRow, valueControlRow, valueRows,
			ruleLabelRow, ruleControlRow, rulePreviewRow,
			secondaryModeRow, secondaryValueRow, redstoneHeaderRow, firstBindingRow,
			timedActivationLabelRow, timedActivationControlRow, activateOnScreenEditRow,
			activationConditionLabelRow, activationConditionControlRow,
			continuousActivationRow,
			outputSignalStrengthLabelRow, outputSignalStrengthControlRow,
			row
		);
	}

	/**
	 * Rows depend on the appearance: "bar" adds an orientation row, "dialogue" adds message rows
	 * and avatar and name editors, and the map and chart sections only appear for their
	 * appearances.
	 */
	private DisplayLayout displayLayout(DraftChannel channel) {
		if (channel == null || !supportsInteractionMode(channel)) return DisplayLayout.EMPTY;
		int row = 0;
		int appearanceLabel = row++;
		int appearanceControl = row++;
		int barHorizontal = -1;
		int palette = -1;
		if ("bar".equals(channel.appearance)) barHorizontal = row++;
		int showName = row++;
		int showIdle = row++;
		int renderOutputRule = row++;
		int dialogueAvatar = -1;
		int dialogueSender = -1;
		int dialogueMessage = -1;
		int dialogueClear = -1;
		if ("dialogue".equals(channel.appearance)) {
			dialogueAvatar = row++;
			dialogueSender = row++;
			dialogueMessage = row++;
			dialogueClear = row++;
		}
		int interactionEnabled = row++;
		int changeConfirmation = row++;
		int integerAdjustment = row++;
		int dialogueAvatarLabel = -1;
		int dialogueAvatarControl = -1;
		int dialogueNameLabel = -1;
		int dialogueNameControl = -1;
		if ("dialogue".equals(channel.appearance)) {
			dialogueAvatarLabel = row++;
			dialogueAvatarControl = row++;
			dialogueNameLabel = row++;
			dialogueNameControl = row++;
		}
		int presetsLabel = -1;
		int presetsControl = -1;
		if ("default".equals(channel.appearance)
			|| "text".equals(channel.appearance)
			|| isLogisticsInteraction(channel.appearance)
			|| "dialogue".equals(channel.appearance)) {
			presetsLabel = row++;
			presetsControl = row;
			// Logistics appearances size the presets area by their list of editors; the other
			// appearances use the multi-line presets editor height.
			row += isLogisticsInteraction(channel.appearance)
				? logisticsEditorRows(channel)
				: editorRows(presetsEditorHeight(channel));
		}
		int mapBackground = -1;
		int mapConnection = -1;
		int mapDistance = -1;
		int mapCoordinates = -1;
		int mapDynamicRotation = -1;
		int mapShowEntities = -1;
		int mapShowHostiles = -1;
		int mapGrid = -1;
		int mapAfn = -1;
		int mapXaero = -1;
		int mapTools = -1;
		if (isMapInteraction(channel.appearance)) {
			mapBackground = row++;
			mapConnection = row++;
			mapDistance = row++;
			mapCoordinates = row++;
			mapDynamicRotation = row++;
			mapShowEntities = row++;
			mapShowHostiles = row++;
			mapGrid = row++;
			mapTools = row++;
		}
		int rangeLabel = -1;
		int rangeControl = -1;
		if (isRealChart(channel.appearance)) {
			rangeLabel = row++;
			rangeControl = row++;
		}
		int charsetLabel = -1;
		int charsetControl = -1;
		int chartHeader = -1;
		int firstChart = -1;
		if (hasComponentNames(channel.appearance)) {
			chartHeader = row++;
			firstChart = row;
			// Each chart component takes componentRowStride rows, so the total grows with the
			// component count.
			row += channel.chartComponents.size() * componentRowStride(channel);
		}
		int favoriteHeader = -1;
		int firstFavorite = -1;
		if (isMapInteraction(channel.appearance)) {
			favoriteHeader = row++;
			firstFavorite = row;
			// Each map favorite takes two rows, one for its name and one for its coordinates.
			row += channel.mapFavorites.size() * 2;
		}
		return new DisplayLayout(
			appearanceLabel,
			appearanceControl,
			barHorizontal,
			palette,
			showName,
			showIdle,
			renderOutputRule,
			dialogueAvatar,
			dialogueSender,
			dialogueMessage,
			dialogueAvatarLabel,
			dialogueAvatarControl,
			dialogueNameLabel,
			dialogueNameControl,
			dialogueClear,
			interactionEnabled,
			changeConfirmation,
			integerAdjustment,
			presetsLabel,
			presetsControl,
			mapBackground,
			mapConnection,
			mapDistance,
			mapCoordinates,
			mapDynamicRotation,
			mapShowEntities,
			mapShowHostiles,
			mapGrid,
			mapAfn,
			mapXaero,
			mapTools,
			rangeLabel,
			rangeControl,
			charsetLabel,
			charsetControl,
			chartHeader,
			firstChart,
			favoriteHeader,
			firstFavorite,
			row
		);
	}

	private int bindingIndexAt(int mouseX, int mouseY, ChannelLayout layout) {
		DraftChannel selected = selected();
		// Checking the column first avoids scanning bindings for clicks outside the detail panel.
		if (selected == null || mouseX < 104 || mouseX >= 104 + detailWidth()) return -1;
		for (int index = 0; index < selected.redstoneBindings.size(); index++) {
			if (detailRowHit(mouseX, mouseY, layout.firstBindingRow() + index)) return index;
		}
		return -1;
	}

	private void drawGroupLabel(GuiGraphics graphics, Component label, int row) {
		// Width is at least 1 so that a very narrow panel still passes a positive limit.
		String visibleLabel = ellipsizeSmall(label.getString(), Math.max(1, detailWidth() - 8));
		drawSmallString(graphics, visibleLabel, leftPos + 104 + 2, topPos + detailRowY(row) + 6, 0xF0DFBF);
	}

	private int detailRowCount() {
		DraftChannel selected = selected();
		if (selected == null) return 0;
		return switch (page) {
			case CHANNELS -> channelLayout(selected).totalRows();
			case DISPLAY -> displayLayout(selected).totalRows();
			default -> 0;
		};
	}

	private int maximumDetailOffset() {
		// Zero when all rows fit, so the detail view cannot scroll past its last row.
		return Math.max(0, detailRowCount() - detailVisibleRows());
	}

	private void updateDetailScrollbar(int mouseY) {
		int maximum = maximumDetailOffset();
		// With nothing to scroll the offset is reset and the drag is ignored.
		if (maximum <= 0) {
			detailOffset = 0;
			return;
		}
		ScrollThumb thumb = detailScrollThumb();
		int scrollHeight = detailScrollHeight();
		int travel = scrollHeight - thumb.height;
		// Clamping to travel keeps a drag above or below the track from overshooting; maximum > 0
		// here, so travel is positive whenever the thumb is shorter than the track.
		int offset = Mth.clamp(mouseY - detailScrollY() - detailScrollbarGrabOffset, 0, travel);
		// Maps the thumb position linearly onto 0..maximum rows. Example: maximum 20, travel 150,
		// offset 75 gives round(20 * 75 / 150.0) = 10.
		int next = Mth.clamp(Math.round(maximum * offset / (float) travel), 0, maximum);
		// Rebuilding the detail widgets is skipped when the row does not change, so a drag inside
		// one row keeps the current editors.
		if (next == detailOffset) return;
		detailOffset = next;
		rebuildDetailWidgetsPreservingFocus();
	}

	private ScrollThumb detailScrollThumb() {
		int rows = Math.max(1, detailRowCount());
		int scrollHeight = detailScrollHeight();
		// Thumb height is proportional to the visible fraction but never below 20 pixels. Example:
		// 40 rows, 10 visible, 170 track gives 170 * 10 / 40 = 42.
		int height = Mth.clamp(scrollHeight * detailVisibleRows() / rows, 20, scrollHeight);
		int maximum = maximumDetailOffset();
		int travel = scrollHeight - height;
		int top = detailScrollY()
			+ (maximum == 0 ? 0 : Math.round(travel * detailOffset / (float) maximum));
		return new ScrollThumb(top, height);
	}

	private void updateScrollbar(int mouseY) {
		int maximum = maximumListOffset();
		if (maximum <= 0) {
			listOffset = 0;
			return;
		}
		ScrollThumb thumb = scrollThumb();
		// The list track is 11 rows of 18 pixels, 198 pixels, starting at y 36, matching rowAt.
		int travel = 198 - thumb.height;
		int offset = Mth.clamp(
			mouseY - 36 - scrollbarGrabOffset,
			0,
			travel
		);
		// Unlike the detail scrollbar, the list offset is set directly with no widget rebuild.
		listOffset = Mth.clamp(Math.round(maximum * offset / (float) travel), 0, maximum);
	}

	private ScrollThumb scrollThumb() {
		// At least 1 row so the thumb height division never divides by zero on an empty list.
		int rows = Math.max(1, orderedChannels().size());
		int height = Mth.clamp(
			(11 * 18) * 11 / rows,
			20,
			198
		);
		int maximum = maximumListOffset();
		int travel = 198 - height;
		int top = 36
			+ (maximum == 0 ? 0 : Math.round(travel * listOffset / (float) maximum));
		return new ScrollThumb(top, height);
	}

	private int maximumListOffset() {
		return Math.max(0, orderedChannels().size() - 11);
	}

	private int computerRowAt(int mouseX, int mouseY) {
		if (
			mouseX < 21 || mouseX >= 444 ||
			mouseY < 141 || mouseY >= 141 + 5 * 18
		) return -1;
		int row = (mouseY - 141) / 18;
		// A row index is returned only when it points at an existing whitelist entry, so clicks on
		// empty rows below a short list give -1.
		return computerListOffset + row < computerWhitelist.size() ? row : -1;
	}

	private int maximumComputerListOffset() {
		return Math.max(0, computerWhitelist.size() - 5);
	}

	private ScrollThumb computerScrollThumb() {
		int rows = Math.max(1, computerWhitelist.size());
		int height = Mth.clamp(
			88 * 5 / rows,
			20,
			88
		);
		int maximum = maximumComputerListOffset();
		int travel = 88 - height;
		int top = 141 + (maximum == 0 ? 0 : Math.round(travel * computerListOffset / (float) maximum));
		return new ScrollThumb(top, height);
	}

	private void updateComputerScrollbar(int mouseY) {
		int maximum = maximumComputerListOffset();
		if (maximum <= 0) {
			computerListOffset = 0;
			return;
		}
		ScrollThumb thumb = computerScrollThumb();
		int travel = 88 - thumb.height;
		int offset = Mth.clamp(
			mouseY - 141 - computerScrollbarGrabOffset,
			0,
			travel
		);
		computerListOffset = Mth.clamp(Math.round(maximum * offset / (float) travel), 0, maximum);
	}

	private List<DraftChannel> orderedChannels() {
		return channels;
	}

	private DraftChannel selected() {
		return channel(selectedId);
	}

	private DraftChannel channel(String id) {
		if (id == null || id.isEmpty()) return null;
		// Ids are matched exactly, and an empty or null id means no selection.
		for (DraftChannel candidate : channels) if (candidate.id.equals(id)) return candidate;
		return null;
	}

	private boolean hasChannelName(String name) {
		// Name matching ignores case, so "Main" and "main" count as the same name.
		for (DraftChannel channel : channels) if (channel.name.equalsIgnoreCase(name)) return true;
		return false;
	}

	private static final int DISPLAY_CONTROL_WIDTH =
		BridgeScreen.DISPLAY_INPUT_WIDTH - 8;

	private record ScrollThumb(int y, int height) {}
	private record MapFavoriteEditors(EditBox name, EditBox coordinates) {}
	private record ChartComponentEditors(EditBox name, EditBox minimum, EditBox maximum) {}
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
		int totalRows
	) {
		/**
		 * Placeholder layout for no selected channel, with every row index filled in so callers
		 * can read it without a null check.
		 */
		private static final ChannelLayout EMPTY =
			new ChannelLayout(
				0, 1, 2, 3,
				1,
				4,
				5, 6,
				1, -1,
				7, 8,
				9, 10, 11, 12, 13, 14,
				15, 16, 17
			);
	}

}
