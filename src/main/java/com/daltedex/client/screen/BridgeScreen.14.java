package com.daltedex.client.screen;
import com.daltedex.bridge.BridgeMenu;
import com.daltedex.client.ContainerBoardPointerHost;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class BridgeScreen extends AbstractSimiContainerScreen<BridgeMenu> implements LongSignalConfirmationOverlay.Host, ContainerBoardPointerHost {
    /**
     * Two side-by-side fields share the display input width with a 3-pixel gap; the first gets the
     * floor of half, so an odd remainder goes to the second field.
     */
    private static final int SPLIT_INPUT_WIDTH = (DISPLAY_INPUT_WIDTH - 3) / 2;
    /**
     * Second split field starts after the 104 panel edge, a 4-pixel inset, the first field and the
     * 3-pixel gap.
     */
    private static final int SPLIT_SECOND_X = 104 + 4 + SPLIT_INPUT_WIDTH + 3;
    /**
     * Derived as the remainder rather than as another half so both fields together always fill
     * exactly the display input width.
     */
    private static final int SPLIT_SECOND_WIDTH = DISPLAY_INPUT_WIDTH - SPLIT_INPUT_WIDTH - 3;
    /**
     * Toggle and button rows are inset 4 pixels on each side of the input width, hence 8 narrower.
     */
    private static final int DISPLAY_CONTROL_WIDTH = DISPLAY_INPUT_WIDTH - 8;
    /**
     * Rotate and refresh share one control row with a 3-pixel gap; rotate takes the floor of half.
     */
    private static final int MAP_ROTATE_WIDTH = (DISPLAY_CONTROL_WIDTH - 3) / 2;
    /**
     * Refresh starts at the 108 column plus the 4-pixel inset, the rotate width and the gap, so it
     * must change with MAP_ROTATE_WIDTH.
     */
    private static final int MAP_REFRESH_X = 108 + 4 + MAP_ROTATE_WIDTH + 3;
    private static final int MAP_REFRESH_WIDTH = DISPLAY_CONTROL_WIDTH - MAP_ROTATE_WIDTH - 3;
    /**
     * The 14-pixel action button (add, remove, go to) sits flush with the right edge of the input
     * column.
     */
    private static final int MAP_FAVORITE_ACTION_X = 108 + DISPLAY_INPUT_WIDTH - 14;
    /**
     * Name and coordinate shells stop 3 pixels short of the 14-pixel action button so the two
     * never overlap.
     */
    private static final int MAP_FAVORITE_SHELL_WIDTH = DISPLAY_INPUT_WIDTH - 14 - 3;
    /**
     * Chart min and max fields split the favorite shell width with a 3-pixel gap, so each range
     * pair lines up with the name shell above it.
     */
    private static final int CHART_RANGE_SHELL_WIDTH = (MAP_FAVORITE_SHELL_WIDTH - 3) / 2;
    private static final int CHART_RANGE_SECOND_X = 108 + CHART_RANGE_SHELL_WIDTH + 3;
    /**
     * Starts as an identity transform with no offset and scale 1; scissor rectangles are passed
     * through it in GUI coordinates.
     */
    private ScaledGuiTransform screenTransform = new ScaledGuiTransform(0, 0, 1f);
    private final BridgeScreenLayoutEditor screenLayoutEditor = new BridgeScreenLayoutEditor();
    /**
     * Layout id to display name, handed to the layout editor on every render.
     */
    private final Map<UUID, String> screenLayoutNames = new HashMap<>();
    private UUID selectedScreenLayoutId;

    /**
     * Same visuals as the Component overload below, but takes a plain string and always uses the
     * default label color.
     */
    private void drawSegmentButton(GuiGraphics graphics, int x, int y, int width, String label, boolean active) {
        // Active and inactive segments differ only in fill and underline colors; height is fixed
        // at 16 pixels.
        graphics.fill(leftPos + x, topPos + y, leftPos + x + width, topPos + y + 16, active ? 0x805C4038 : 0x603C2926);
        // One-pixel underline along the bottom row, inset 1 pixel at each end.
        graphics.fill(leftPos + x + 1, topPos + y + 15, leftPos + x + width - 1, topPos + y + 16, active ? 0xFFB68E73 : 0x805D4035);
        // Label width is capped at 4 less than the button so the text keeps a margin inside the
        // segment.
        drawSmallCentered(graphics, Component.literal(label), leftPos + x + width / 2, topPos + y + 3, width - 4, 0xF0DFBF);
    }

    private void drawSegmentButton(GuiGraphics graphics, int x, int y, int width, Component label, boolean active) {
        drawSegmentButton(graphics, x, y, width, label, active, 0xF0DFBF);
    }

    private void drawSegmentButton(GuiGraphics graphics, int x, int y, int width, Component label, boolean active, int labelColor) {
        graphics.fill(leftPos + x, topPos + y, leftPos + x + width, topPos + y + 16, active ? 0x805C4038 : 0x603C2926);
        graphics.fill(leftPos + x + 1, topPos + y + 15, leftPos + x + width - 1, topPos + y + 16, active ? 0xFFB68E73 : 0x805D4035);
        drawSmallCentered(graphics, label, leftPos + x + width / 2, topPos + y + 3, width - 4, labelColor);
    }

    /**
     * Draws the display tab: the channel header, the layout preview, then every detail row the
     * current appearance enables, clipped to the scrolling detail viewport.
     */
    private void renderDisplayPage(GuiGraphics graphics) {
        drawAddChannelButton(graphics);
        BridgeScreenDraft.DraftChannel selected = selected();
        // With no channel selected only a placeholder is drawn; none of the detail rows or the
        // scrollbar are rendered.
        if (selected == null) {
            drawCentered(graphics, Component.translatable("gui.create_afn.bridge.channels"), leftPos + 104 + detailWidth() / 2, topPos + 115, detailWidth() - 8, 0xBDA58D);
            return;
        }
        renderChannelHeader(graphics, selected);
        renderWideScreenLayout(graphics, selected);
        drawInputBackground(graphics, 52);
        DisplayLayout layout = displayLayout(selected);
        // Clips all detail rows to the scroll viewport; it must be paired with the disableScissor
        // at the end of this method.
        screenTransform.enableScissor(graphics, 104, 69, detailScrollX(), 239);
        if (supportsInteractionMode(selected)) {
            if (detailRowVisible(layout.appearanceLabelRow()))
                drawGroupLabel(graphics, Component.translatable("gui.create_afn.bridge.display.appearance"), layout.appearanceLabelRow());
            if (detailRowVisible(layout.appearanceControlRow()))
                renderAppearanceSelector(graphics, selected, layout.appearanceControlRow());
            // A negative row index means the layout has no such row for this appearance; each
            // optional row is checked this way before testing visibility.
            if (layout.barHorizontalRow() >= 0 && detailRowVisible(layout.barHorizontalRow()))
                drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.barHorizontalRow()), DISPLAY_CONTROL_WIDTH,
                        Component.translatable("gui.create_afn.bridge.display.appearance.bar_horizontal"),
                        selected.barHorizontal);
            if (detailRowVisible(layout.paletteRow()))
                drawSegmentButton(graphics, 108 + 4, detailRowY(layout.paletteRow()), DISPLAY_CONTROL_WIDTH,
                        Component.translatable("gui.create_afn.bridge.color.list_button"),
                        false);
            if (detailRowVisible(layout.showNameRow()))
                drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.showNameRow()), DISPLAY_CONTROL_WIDTH, Component.translatable("gui.create_afn.bridge.display.show_name"), selected.showName);
            if (detailRowVisible(layout.showIdleRow()))
                drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.showIdleRow()), DISPLAY_CONTROL_WIDTH, Component.translatable("gui.create_afn.bridge.display.show_idle"), selected.showIdle);
            if (detailRowVisible(layout.interactionEnabledRow()))
                drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.interactionEnabledRow()), DISPLAY_CONTROL_WIDTH, Component.translatable("gui.create_afn.bridge.display.interaction_enabled"), selected.interactionEnabled);
            if (detailRowVisible(layout.renderOutputRuleRow()))
                drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.renderOutputRuleRow()), DISPLAY_CONTROL_WIDTH, Component.translatable("gui.create_afn.bridge.display.render_output_rule"), selected.renderOutputRule);
            if (detailRowVisible(layout.changeConfirmationRow()))
                drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.changeConfirmationRow()), DISPLAY_CONTROL_WIDTH, Component.translatable("gui.create_afn.bridge.display.change_confirmation.short"), selected.changeConfirmation);
        }
        // Dialogue display row graphics
        if (layout.dialogueShowAvatarRow() >= 0 && detailRowVisible(layout.dialogueShowAvatarRow()))
            drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.dialogueShowAvatarRow()), DISPLAY_CONTROL_WIDTH,
                    Component.translatable("gui.create_afn.bridge.dialogue.show_avatar"), selected.dialogueShowAvatar);
        if (layout.dialogueShowSenderRow() >= 0 && detailRowVisible(layout.dialogueShowSenderRow()))
            drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.dialogueShowSenderRow()), DISPLAY_CONTROL_WIDTH,
                    Component.translatable("gui.create_afn.bridge.dialogue.show_name"), selected.dialogueShowSender);
        if (layout.dialogueShowMessageRow() >= 0 && detailRowVisible(layout.dialogueShowMessageRow()))
            drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.dialogueShowMessageRow()), DISPLAY_CONTROL_WIDTH,
                    Component.translatable("gui.create_afn.bridge.dialogue.show_message"), selected.dialogueShowMessage);
        if (layout.dialogueClearRow() >= 0 && detailRowVisible(layout.dialogueClearRow()))
            drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.dialogueClearRow()), DISPLAY_CONTROL_WIDTH,
                    Component.translatable("gui.create_afn.bridge.dialogue.allow_clear"), (selected.mapSourceMask & 0x200000) != 0);
        if (layout.dialogueAvatarLabelRow() >= 0 && detailRowVisible(layout.dialogueAvatarLabelRow()))
            drawGroupLabel(graphics, Component.translatable("gui.create_afn.bridge.dialogue.send_avatar"), layout.dialogueAvatarLabelRow());
        if (layout.dialogueNameLabelRow() >= 0 && detailRowVisible(layout.dialogueNameLabelRow()))
            drawGroupLabel(graphics, Component.translatable("gui.create_afn.bridge.dialogue.send_name"), layout.dialogueNameLabelRow());
        if (layout.dialogueAvatarControlRow() >= 0 && detailRowVisible(layout.dialogueAvatarControlRow()))
            drawInputBackgroundAt(graphics, 108, detailRowY(layout.dialogueAvatarControlRow()), inputWidth());
        if (layout.dialogueNameControlRow() >= 0 && detailRowVisible(layout.dialogueNameControlRow()))
            drawInputBackgroundAt(graphics, 108, detailRowY(layout.dialogueNameControlRow()), inputWidth());
        if (layout.integerAdjustmentRow() >= 0 && detailRowVisible(layout.integerAdjustmentRow()))
            drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.integerAdjustmentRow()), DISPLAY_CONTROL_WIDTH, Component.translatable("gui.create_afn.bridge.display.integer_adjustment"), selected.integerAdjustment);
        if (layout.presetsLabelRow() >= 0 && detailRowVisible(layout.presetsLabelRow()))
            drawGroupLabel(graphics, Component.translatable(presetLabelKey(selected)), layout.presetsLabelRow());
        // Logistics appearances draw their own groups in place of the single presets editor.
        if (isLogisticsInteraction(selected.appearance)) {
            renderLogisticsGroups(graphics, selected, layout);
        } else if (layout.presetsControlRow() >= 0) {
            int presetY = detailRowY(layout.presetsControlRow());
            // The presets editor spans several rows, so instead of the single-row visibility test
            // it is drawn whenever any part of it overlaps the viewport, which is visibleRows
            // times the 17-pixel row pitch.
            if (presetY < detailViewY() + detailVisibleRows() * 17
                    && presetY + presetsEditorHeight(selected) + 2 > detailViewY())
                drawInputBackgroundAt(graphics, 108, presetY, inputWidth(), presetsEditorHeight(selected) + 2);
        }
        if (layout.mapBackgroundRow() >= 0 && detailRowVisible(layout.mapBackgroundRow()))
            drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.mapBackgroundRow()), DISPLAY_CONTROL_WIDTH, Component.translatable("gui.create_afn.bridge.display.map_background_hidden"), selected.mapBackgroundHidden);
        // Connection, distance and coordinates are stored as hide bits, so the toggle shows on
        // when the bit is clear; the rotation, entity and hostile toggles that follow use set
        // bits.
        if (layout.mapConnectionRow() >= 0 && detailRowVisible(layout.mapConnectionRow()))
            drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.mapConnectionRow()), DISPLAY_CONTROL_WIDTH, Component.translatable("gui.create_afn.bridge.display.map_connection"), (selected.mapSourceMask & 8) == 0);
        if (layout.mapDistanceRow() >= 0 && detailRowVisible(layout.mapDistanceRow()))
            drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.mapDistanceRow()), DISPLAY_CONTROL_WIDTH, Component.translatable("gui.create_afn.bridge.display.map_distance"), (selected.mapSourceMask & 0x10) == 0);
        if (layout.mapCoordinatesRow() >= 0 && detailRowVisible(layout.mapCoordinatesRow()))
            drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.mapCoordinatesRow()), DISPLAY_CONTROL_WIDTH, Component.translatable("gui.create_afn.bridge.display.map_coordinates"), (selected.mapSourceMask & 0x80) == 0);
        if (layout.mapToolsRow() >= 0 && detailRowVisible(layout.mapToolsRow())) {
            int toolsY = detailRowY(layout.mapToolsRow());
            drawSegmentButton(graphics, 108 + 4, toolsY, MAP_ROTATE_WIDTH, Component.translatable("gui.create_afn.bridge.map.rotate"), false);
            drawSegmentButton(graphics, MAP_REFRESH_X, toolsY, MAP_REFRESH_WIDTH, Component.translatable("gui.create_afn.bridge.map.refresh"), false);
        }
        if (layout.mapDynamicRotationRow() >= 0 && detailRowVisible(layout.mapDynamicRotationRow()))
            drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.mapDynamicRotationRow()), DISPLAY_CONTROL_WIDTH, Component.translatable("gui.create_afn.bridge.display.map_dynamic_rotation"), (selected.mapSourceMask & 0x2000) != 0);
        if (layout.mapShowEntitiesRow() >= 0 && detailRowVisible(layout.mapShowEntitiesRow()))
            drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.mapShowEntitiesRow()), DISPLAY_CONTROL_WIDTH, Component.translatable("gui.create_afn.bridge.display.map_show_entities"), (selected.mapSourceMask & 0x20000) != 0);
        if (layout.mapShowHostilesRow() >= 0 && detailRowVisible(layout.mapShowHostilesRow()))
            drawToggleRowAt(graphics, 108 + 4, detailRowY(layout.mapShowHostilesRow()), DISPLAY_CONTROL_WIDTH, Component.translatable("gui.create_afn.bridge.display.map_show_hostiles"), (selected.mapSourceMask & 0x40000) != 0);
        drawMapSourceRow(graphics, layout.mapGridRow(), selected.mapSourceMask);
        if (layout.rangeLabelRow() >= 0 && detailRowVisible(layout.rangeLabelRow()))
            drawGroupLabel(graphics, Component.translatable("gui.create_afn.bridge.display.range"), layout.rangeLabelRow());
        if (layout.rangeControlRow() >= 0 && detailRowVisible(layout.rangeControlRow())) {
            int rangeY = detailRowY(layout.rangeControlRow());
            drawInputBackground(graphics, rangeY, SPLIT_INPUT_WIDTH);
            drawInputBackgroundAt(graphics, SPLIT_SECOND_X, rangeY, SPLIT_SECOND_WIDTH);
        }
        if (layout.charsetLabelRow() >= 0 && detailRowVisible(layout.charsetLabelRow()))
            drawGroupLabel(graphics, Component.translatable("gui.create_afn.bridge.display.charset"), layout.charsetLabelRow());
        if (layout.charsetControlRow() >= 0 && detailRowVisible(layout.charsetControlRow()))
            drawInputBackground(graphics, detailRowY(layout.charsetControlRow()));
        if (layout.chartHeaderRow() >= 0 && detailRowVisible(layout.chartHeaderRow())) {
            // Switch and chart appearances share these rows and differ only in the header label.
            drawGroupLabel(graphics, Component.translatable("switch".equals(selected.appearance)
                            ? "gui.create_afn.bridge.switch.components"
                            : "gui.create_afn.bridge.chart.components"),
                    layout.chartHeaderRow());
            // The count is shown against a fixed maximum of 8; at that limit the add button turns
            // the dimmer color.
            drawSmallString(graphics, Component.translatable("gui.create_afn.bridge.chart.component_count",
                            selected.chartComponents.size(), 8).getString(), leftPos + 104 + 47,
                    topPos + detailRowY(layout.chartHeaderRow()) + 6, 0xBDA58D);
            drawSegmentButton(graphics, MAP_FAVORITE_ACTION_X, detailRowY(layout.chartHeaderRow()) + 2, 14,
                    Component.literal("+"), false,
                    selected.chartComponents.size() < 8 ? 0xF0DFBF : 0xC8B8A7);
        }
        if (layout.firstChartRow() >= 0) {
            for (int componentIndex = 0; componentIndex < selected.chartComponents.size(); componentIndex++) {
                // Each component takes componentRowStride rows, and its range row directly follows
                // the name row.
                int nameRow = layout.firstChartRow() + componentIndex * componentRowStride(selected);
                int rangeRow = nameRow + 1;
                if (detailRowVisible(nameRow)) {
                    int rowY = detailRowY(nameRow);
                    drawInputBackgroundAt(graphics, 108, rowY, MAP_FAVORITE_SHELL_WIDTH);
                    drawSegmentButton(graphics, MAP_FAVORITE_ACTION_X, rowY + 1, 14,
                            Component.literal("×"), false, 0xF0DFBF);
                }
                // Only real charts have a range row; for other appearances the row after the name
                // is not drawn here.
                if (isRealChart(selected.appearance) && detailRowVisible(rangeRow)) {
                    int rowY = detailRowY(rangeRow);
                    drawInputBackgroundAt(graphics, 108, rowY, CHART_RANGE_SHELL_WIDTH);
                    drawInputBackgroundAt(graphics, CHART_RANGE_SECOND_X, rowY, CHART_RANGE_SHELL_WIDTH);
                }
            }
        }
        if (layout.favoriteHeaderRow() >= 0 && detailRowVisible(layout.favoriteHeaderRow())) {
            drawGroupLabel(graphics, Component.translatable("gui.create_afn.bridge.map.favorites"), layout.favoriteHeaderRow());
            drawSmallString(graphics, Component.translatable("gui.create_afn.bridge.map.favorite_count", selected.mapFavorites.size(), 16).getString(), leftPos + 104 + 42, topPos + detailRowY(layout.favoriteHeaderRow()) + 6, 0xBDA58D);
            // Favorites are capped at 16; at the cap the add button is drawn in the dimmer color.
            drawSegmentButton(graphics, MAP_FAVORITE_ACTION_X, detailRowY(layout.favoriteHeaderRow()) + 2, 14, Component.literal("+"), false, selected.mapFavorites.size() < 16 ? 0xF0DFBF : 0xC8B8A7);
        }
        if (layout.firstFavoriteRow() >= 0) {
            for (int index = 0; index < selected.mapFavorites.size(); index++) {
                // Each favorite takes exactly two rows, name then coordinates; for example,
                // favorite 3 starts at firstFavoriteRow + 6.
                int nameRow = layout.firstFavoriteRow() + index * 2;
                int coordinateRow = nameRow + 1;
                if (detailRowVisible(nameRow)) {
                    int rowY = detailRowY(nameRow);
                    drawInputBackgroundAt(graphics, 108, rowY, MAP_FAVORITE_SHELL_WIDTH);
                    drawSegmentButton(graphics, MAP_FAVORITE_ACTION_X, rowY + 1, 14, Component.literal("×"), false, 0xF0DFBF);
                }
                if (detailRowVisible(coordinateRow)) {
                    int rowY = detailRowY(coordinateRow);
                    drawInputBackgroundAt(graphics, 108, rowY, MAP_FAVORITE_SHELL_WIDTH);
                    drawSegmentButton(graphics, MAP_FAVORITE_ACTION_X, rowY + 1, 14, Component.literal("→"), false, 0xF0DFBF);
                }
            }
        }
        // Closes the clip opened above, before the scrollbar, which lies outside the viewport and
        // must not be clipped.
        graphics.disableScissor();
        renderDetailScrollbar(graphics);
    }

    /**
     * Draws the layout editor in its own clipped area and, when a channel is given, the color list
     * button and panel on top of it.
     */
    private void renderWideScreenLayout(GuiGraphics graphics, BridgeScreenDraft.DraftChannel selected) {
        screenTransform.enableScissor(graphics, 284, 53, 454, 234);
        screenLayoutEditor.render(graphics, font, leftPos, topPos, selectedScreenLayoutId, screenLayoutNames);
        // The editor clip is closed before the color list is drawn, so the panel can extend beyond
        // the editor area.
        graphics.disableScissor();
        if (selected != null) {
            drawSegmentButton(graphics, colorListButtonX(), colorListButtonY(), 62,
                    Component.translatable("gui.create_afn.bridge.color.list_button"), false);
            renderColorListPanel(graphics, selected);
        }
        drawSmallString(graphics, Component.translatable("gui.create_afn.bridge.display.layout").getString(), leftPos + 284, topPos + 53 - 13, 0xBDA58D);
    }

    /**
     * Palette slots run right to left from 436, one every 18 pixels; for example, target 2 gives
     * 400.
     */
    private static int screenPaletteX(int target) {
        return 436 - target * 18;
    }

    private static int colorListButtonX() {
        return 390;
    }

    private static int colorListButtonY() {
        return 37;
    }

    /**
     * The hit test uses the same 62x16 rectangle the button is drawn with; change both together.
     */
    private boolean screenColorListHit(int x, int y) {
        return inside(x, y, colorListButtonX(), colorListButtonY(), 62, 16);
    }
}
