package com.daltedex.client.screen;
import com.daltedex.bridge.BridgeMenu;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.InformationValue;
import com.daltedex.client.ContainerBoardPointerHost;
import com.daltedex.network.bridge.BridgeSnapshotPayload;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class BridgeScreen extends AbstractSimiContainerScreen<BridgeMenu>
        implements LongSignalConfirmationOverlay.Host, ContainerBoardPointerHost {

    /**
     * The selector keeps 8 pixels clear of the full input width; the dropdown uses the same width
     * so its rows line up with the selector.
     */
    private static final int DISPLAY_CONTROL_WIDTH = BridgeScreen.DISPLAY_INPUT_WIDTH
            - 8;

    private final List<BridgeScreenDraft.DraftChannel> channels = new ArrayList<>();
    private BridgeScreenDraft.Page page = BridgeScreenDraft.Page.CHANNELS;
    private String selectedId = "";
    // Id of the channel whose appearance dropdown is open; empty when closed.
    private String appearanceDropdownChannelId = "";
    private int appearanceDropdownOffset;
    private int appearanceDropdownSelected;
    private float uiScale = 1.0F;
    private final List<FrequencyAutoComplete> frequencyCompletions = new ArrayList<>();
    private BridgeColorPickerOverlay colorPicker;

    private int selectedIndex() {
        for (int i = 0; i < channels.size(); i++) if (channels.get(i).id.equals(selectedId)) return i;
        return -1;
    }

    private boolean inside(int x, int y, int left, int top, int width, int height) {
        return x >= left && x < left + width && y >= top && y < top + height;
    }

    // Pointer coordinates are converted into the screen's logical, unscaled space.
    @Override public double afnBoardPointerX(double mouseX) { return toLogicalX(mouseX); }
    @Override public double afnBoardPointerY(double mouseY) { return toLogicalY(mouseY); }
    @Override public boolean afnBoardShortcutBlocked() {
        // Board shortcuts stay off while the color picker or the appearance dropdown is open.
        return colorPicker != null || appearanceDropdownOpen();
    }

    /**
     * Undoes the uiScale zoom about the panel's top-left corner; with leftPos 100, uiScale 2 and
     * mouseX 300, the logical x is 100 + 200 / 2 = 200.
     */
    private double toLogicalX(double mouseX) { return leftPos + (mouseX - leftPos) / uiScale; }
    private double toLogicalY(double mouseY) { return topPos + (mouseY - topPos) / uiScale; }

    private void drawCentered(GuiGraphics graphics, Component text, int centerX, int y, int maximumWidth, int color) {
        String visible = font.plainSubstrByWidth(text.getString(), maximumWidth);
        graphics.drawString(font, visible, centerX - font.width(visible) / 2, y, color, false);
    }

    private static boolean potentialNumber(String value) {
        // Accepts partial input while typing, such as "-", ".", "1e" or "2.5E-", so an edit box
        // does not reject a number before it is finished; the empty string is accepted too.
        return value.isEmpty() || value.matches("-?(?:\\d+)?(?:\\.\\d*)?(?:[eE][+-]?\\d*)?");
    }

    private static boolean potentialRealArray(String value) {
        // Caps input at 4096 characters and fewer than 128 separators, so at most 128 elements;
        // the fullwidth comma counts as a separator as well as ','.
        if (value == null || value.length() > 4096) return false;
        int separators = 0;
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (character == ',' || character == '\uff0c') {
                // The check runs before the character test, so the 128th separator fails even if
                // the rest of the text is valid.
                if (++separators >= 128) return false;
            } else if (!((character >= '0' && character <= '9') || character == '-'
                    || character == '+' || character == '.' || character == 'e'
                    || character == 'E' || Character.isWhitespace(character))) {
                return false;
            }
        }
        return true;
    }

    private static boolean potentialComputerId(String value) {
        // Up to ten digits, no sign; ten digits can still exceed the int range, so a later parse
        // has to allow for that.
        return value.isEmpty() || value.matches("\\d{1,10}");
    }

    private static String formatNumber(double value) {
        return InformationValue.RealValue.formatDisplay(value);
    }

    private static boolean supportsInteractionMode(BridgeScreenDraft.DraftChannel channel) {
        return channel != null;
    }

    private static boolean isRealChart(String appearance) {
        return "bar".equals(appearance)
                || "bar_horizontal".equals(appearance)
                || "gauge".equals(appearance);
    }

    private static boolean hasComponentNames(String appearance) {
        return isRealChart(appearance) || "switch".equals(appearance);
    }

    private static int componentRowStride(BridgeScreenDraft.DraftChannel channel) {
        // Switch components take one detail row each; chart components take two, a name row and a
        // min/max row.
        return "switch".equals(channel.appearance) ? 1 : 2;
    }

    private static boolean isMapInteraction(String appearance) {
        return "map".equals(appearance);
    }

    private static boolean isLogisticsInteraction(String appearance) {
        return "logistics".equals(appearance);
    }

    private static boolean isDialogueInteraction(String appearance) {
        return "dialogue".equals(appearance);
    }

    private static boolean isStockInteraction(String appearance) {
        return "stock".equals(appearance);
    }

    private static String presetLabelKey(BridgeScreenDraft.DraftChannel channel) {
        if (channel != null && isDialogueInteraction(channel.appearance)) {
            return "gui.create_afn.bridge.dialogue.replies";
        }
        if (channel != null && isLogisticsInteraction(channel.appearance)) {
            return "gui.create_afn.bridge.display.logistics_presets";
        }
        if (channel != null && isStockInteraction(channel.appearance)) {
            return "gui.create_afn.bridge.display.stock_presets";
        }
        return "gui.create_afn.bridge.display.presets";
    }

    private static String presetHintKey(BridgeScreenDraft.DraftChannel channel) {
        if (channel != null && isDialogueInteraction(channel.appearance)) {
            return "gui.create_afn.bridge.dialogue.replies.hint";
        }
        if (channel != null && isLogisticsInteraction(channel.appearance)) {
            return "gui.create_afn.bridge.display.logistics_presets.hint";
        }
        if (channel != null && isStockInteraction(channel.appearance)) {
            return "gui.create_afn.bridge.display.stock_presets.hint";
        }
        return "gui.create_afn.bridge.display.presets.hint";
    }

    private static boolean validRealChartRange(double minimum, double maximum) {
        // The span check rejects finite bounds whose difference overflows, for example
        // -Double.MAX_VALUE to Double.MAX_VALUE.
        return Double.isFinite(minimum) && Double.isFinite(maximum) && minimum < maximum
                && Double.isFinite(maximum - minimum);
    }

    private boolean appearanceDropdownOpen() { return !appearanceDropdownChannelId.isEmpty(); }

    private void closeAppearanceDropdown() {
        appearanceDropdownChannelId = "";
        appearanceDropdownOffset = 0;
        appearanceDropdownSelected = 0;
    }

    private void openAppearanceDropdown(BridgeScreenDraft.DraftChannel channel) {
        if (channel == null || !editable()) return;
        // Only one overlay may own the keyboard: drop focus and dismiss frequency completions first.
        setFocused(null);
        for (FrequencyAutoComplete completion : frequencyCompletions) completion.dismiss();
        appearanceDropdownChannelId = channel.id;
        // The highlighted entry starts at the channel's current appearance, and the offset then
        // scrolls so that entry is visible.
        appearanceDropdownSelected = BridgeInteractionDropdown.indexOf(channel.appearance);
        appearanceDropdownOffset = 0;
        BridgeInteractionDropdown.Geometry geometry = appearanceDropdownGeometry();
        if (geometry != null) appearanceDropdownOffset = geometry.offsetShowing(appearanceDropdownSelected);
    }

    private BridgeInteractionDropdown.Geometry appearanceDropdownGeometry() {
        BridgeScreenDraft.DraftChannel channel = selected();
        // The dropdown only exists for the selected channel on the display page while editable; if
        // any of these stop holding, null is returned and rendering closes the dropdown.
        if (!appearanceDropdownOpen() || page != BridgeScreenDraft.Page.DISPLAY || channel == null
                || !channel.id.equals(appearanceDropdownChannelId) || !editable()) return null;
        int row = displayLayout(channel).appearanceControlRow();
        // A selector scrolled out of the detail area cannot anchor a dropdown.
        if (!detailRowVisible(row)) return null;
        // Anchored at the selector row, bounded by the window in logical coordinates.
        return BridgeInteractionDropdown.layout(
                leftPos + 112,
                topPos + detailRowY(row),
                DISPLAY_CONTROL_WIDTH,
                16,
                (int) Math.ceil(toLogicalX(2)),
                (int) Math.ceil(toLogicalY(2)),
                (int) Math.floor(toLogicalX(width - 2)),
                (int) Math.floor(toLogicalY(height - 2)),
                appearanceDropdownOffset);
    }

    private void handleAppearanceDropdownClick(double mouseX, double mouseY, int button) {
        BridgeInteractionDropdown.Geometry geometry = appearanceDropdownGeometry();
        // Any click outside a row, or any non-left button, closes the dropdown without changing
        // the appearance.
        int index = geometry == null ? -1 : geometry.indexAt(mouseX, mouseY);
        if (button == 0 && index >= 0) selectAppearance(index);
        else closeAppearanceDropdown();
    }

    private void handleAppearanceDropdownKey(int keyCode) {
        // GLFW key codes: 256 Escape, 257 Enter and 335 keypad Enter confirm, 265/264 Up/Down,
        // 268/269 Home/End.
        if (keyCode == 256) { closeAppearanceDropdown(); return; }
        if (keyCode == 257 || keyCode == 335) { selectAppearance(appearanceDropdownSelected); return; }
        if (keyCode == 265 || keyCode == 264 || keyCode == 268 || keyCode == 269) {
            // Home and End jump to the ends, while Up and Down move by one and are clamped rather
            // than wrapping.
            appearanceDropdownSelected = keyCode == 268 ? 0
                    : keyCode == 269 ? BridgeInteractionDropdown.MODES.size() - 1
                    : Mth.clamp(appearanceDropdownSelected + (keyCode == 265 ? -1 : 1), 0,
                    BridgeInteractionDropdown.MODES.size() - 1);
            BridgeInteractionDropdown.Geometry geometry = appearanceDropdownGeometry();
            if (geometry != null) {
                appearanceDropdownOffset = geometry.offsetShowing(appearanceDropdownSelected);
            }
        }
    }

    private void selectAppearance(int index) {
        // The channel is looked up before the close, because closing clears the id it is found by.
        BridgeScreenDraft.DraftChannel channel = channel(appearanceDropdownChannelId);
        closeAppearanceDropdown();
        if (!editable() || channel == null || index < 0
                || index >= BridgeInteractionDropdown.MODES.size()) return;
        String mode = BridgeInteractionDropdown.MODES.get(index);
        // Picking the current mode leaves the draft clean and skips the widget rebuild.
        if (mode.equals(channel.appearance)) return;
        channel.appearance = mode;
        // Real charts require an admissible range; fall back to 0..15.
        if (isRealChart(mode) && !validRealChartRange(channel.minimum, channel.maximum)) {
            channel.minimum = 0;
            channel.maximum = 15;
        }
        markDirty();
        // The rows depend on the appearance, so the widgets are rebuilt to match the new layout.
        rebuildWidgets();
    }

    private void renderAppearanceSelector(GuiGraphics graphics, BridgeScreenDraft.DraftChannel channel, int row) {
        int x = leftPos + 112, y = topPos + detailRowY(row);
        drawInputBackgroundAt(graphics, 112, detailRowY(row), DISPLAY_CONTROL_WIDTH, 16);
        graphics.drawString(font, font.plainSubstrByWidth(
                        Component.translatable(appearanceKey(channel.appearance)).getString(),
                        DISPLAY_CONTROL_WIDTH - 19), x + 4, y + 4,
                editable() ? 0xf0dfbf : 0xa39a8f, false);
        int arrowCenterX = x + DISPLAY_CONTROL_WIDTH - 9;
        // drawString takes a 24-bit color here, but fill needs an explicit opaque alpha, which is
        // OR'd in.
        int arrowColor = 0xff000000 | (editable() ? 0xf0dfbf : 0xa39a8f);
        // Five rows that narrow from 9 pixels wide down to 1 draw a downward arrow.
        for (int line = 0; line < 5; line++) {
            int halfWidth = 4 - line;
            graphics.fill(arrowCenterX - halfWidth, y + 5 + line,
                    arrowCenterX + halfWidth + 1, y + 6 + line, arrowColor);
        }
    }

    private void renderAppearanceDropdown(GuiGraphics graphics, int mouseX, int mouseY) {
        BridgeInteractionDropdown.Geometry geometry = appearanceDropdownGeometry();
        // Once the geometry becomes invalid (page change, scroll, selection) the open state is
        // cleared here, so it does not linger unseen.
        if (geometry == null) { closeAppearanceDropdown(); return; }
        graphics.pose().pushPose();
        // Raised in z so the list draws over the widgets rendered beneath it.
        graphics.pose().translate(0.0, 0.0, 200.0);
        drawInputBackgroundAt(graphics, geometry.x() - leftPos, geometry.y() - topPos,
                geometry.width(), geometry.height());
        int hovered = geometry.indexAt(mouseX, mouseY);
        for (int row = 0; row < geometry.visibleRows(); row++) {
            // Each entry is 14 pixels tall, with a 1 pixel inset at the top border.
            int index = geometry.offset() + row, y = geometry.y() + 1 + row * 14;
            if (index == hovered || index == appearanceDropdownSelected) {
                graphics.fill(geometry.x() + 1, y, geometry.x() + geometry.width() - 1,
                        y + 14, 0x24f0dfbf);
            }
            String label = Component.translatable(appearanceKey(BridgeInteractionDropdown.MODES.get(index)))
                    .getString();
            graphics.drawString(font, font.plainSubstrByWidth(label, geometry.width() - 8),
                    geometry.x() + 4, y + 3, 0xf0dfbf, false);
        }
        graphics.pose().popPose();
    }

    private static String appearanceKey(String appearance) {
        return "gui.create_afn.bridge.display.appearance." + switch ((appearance == null
                ? "" : appearance).toLowerCase(Locale.ROOT)) {
            case "bar" -> "bar";
            case "gauge" -> "gauge";
            case "switch" -> "switch";
            case "map" -> "map";
            case "logistics" -> "logistics";
            case "stock" -> "stock";
            case "dialogue" -> "dialogue";
            default -> "default";
        };
    }

    private static int palette(int mask) { return controlPalette(mask); }
    private static int withMapOverlay(int mask, int bit, boolean show) {
        int value = BridgeChannel.clampMapSourceMask(mask);
        // The bit is set to hide the overlay and cleared to show it; the mask is clamped before
        // the bit changes.
        return show ? value & ~bit : value | bit;
    }
    private static int controlPalette(int mask) { return BridgeChannel.controlPaletteFromMask(mask); }
    private static int backgroundPalette(int mask) { return BridgeChannel.backgroundPaletteFromMask(mask); }
    private static int withControlPalette(int mask, int value) {
        // Both palettes share one mask, so changing one palette rewrites the mask with the other
        // palette kept as it was.
        return BridgeChannel.withDisplayPalettes(mask, value, backgroundPalette(mask));
    }
    private static int withBackgroundPalette(int mask, int value) {
        return BridgeChannel.withDisplayPalettes(mask, controlPalette(mask), value);
    }
    private static String paletteKey(int mask) {
        return "gui.create_afn.bridge.display.palette." + palette(mask);
    }
    private static String signalKey(BridgeSnapshotPayload.SignalKind kind) {
        return "gui.create_afn.bridge.synaxis.signal." + signalSuffix(kind);
    }
    private static String synaxisDirectionKey(BridgeScreenDraft.DraggedPort side) {
        return "gui.create_afn.bridge.synaxis." + switch (side) {
            case ACTIVATION -> "activation.short";
            case RECEIVE -> "receive.short";
            case PUBLISH -> "publish.short";
            default -> "receive.short";
        };
    }
    private static String signalSuffix(BridgeSnapshotPayload.SignalKind kind) {
        // A null signal kind is shown as REAL.
        return switch (kind == null ? BridgeSnapshotPayload.SignalKind.REAL : kind) {
            case REAL -> "real";
            case BOOLEAN -> "boolean";
            case VEC3 -> "vec3";
            case QUATERNION -> "quaternion";
            case POSE -> "pose";
            case TWIST -> "twist";
        };
    }

    private enum RuleDotState { NONE, VALID, INVALID }

    private record ChannelLayout(
            int primaryLabelRow, int primaryControlRow, int valueLabelRow, int valueControlRow,
            int valueEditorRows, int ruleLabelRow, int ruleControlRow, int rulePreviewRow,
            int secondaryModeRow, int secondaryValueRow, int redstoneHeaderRow,
            int firstBindingRow, int timedActivationLabelRow, int timedActivationControlRow,
            int activateOnScreenEditRow, int activationConditionLabelRow,
            int activationConditionControlRow, int continuousActivationRow,
            int outputSignalStrengthLabelRow, int outputSignalStrengthControlRow,
            int totalRows) {
        /**
         * Placeholder layout for a missing channel: rows run 0..16 in order with 17 in total, and
         * the secondary value row is -1 so nothing is drawn there.
         */
        private static final ChannelLayout EMPTY = new ChannelLayout(0, 1, 2, 3, 1, 4, 5, 6,
                1, -1, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17);
    }

    private record DisplayLayout(
            int appearanceLabelRow, int appearanceControlRow,
            int barHorizontalRow, int paletteRow, int showNameRow, int showIdleRow,
            int renderOutputRuleRow, int dialogueShowAvatarRow, int dialogueShowSenderRow,
            int dialogueShowMessageRow, int dialogueAvatarLabelRow,
            int dialogueAvatarControlRow, int dialogueNameLabelRow,
            int dialogueNameControlRow, int dialogueClearRow, int interactionEnabledRow,
            int changeConfirmationRow, int integerAdjustmentRow, int presetsLabelRow,
            int presetsControlRow, int mapBackgroundRow, int mapConnectionRow,
            int mapDistanceRow, int mapCoordinatesRow, int mapDynamicRotationRow,
            int mapShowEntitiesRow, int mapShowHostilesRow,
            int mapGridRow, int mapAfnRow, int mapXaeroRow, int mapToolsRow,
            int rangeLabelRow, int rangeControlRow, int charsetLabelRow,
            int charsetControlRow, int chartHeaderRow, int firstChartRow,
            int favoriteHeaderRow, int firstFavoriteRow, int totalRows) {
        /**
         * Every row is -1 and the total is 0, so no display row counts as visible and the
         * appearance dropdown geometry resolves to null.
         */
        private static final DisplayLayout EMPTY = new DisplayLayout(
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0);
    }
    private record ScrollThumb(int y, int height) {}

    private record MapFavoriteEditors(EditBox name, EditBox coordinates) {}

    private record ChartComponentEditors(EditBox name, EditBox minimum, EditBox maximum) {}
}
