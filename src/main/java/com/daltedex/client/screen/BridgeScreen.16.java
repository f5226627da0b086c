package com.daltedex.client.screen;
import com.daltedex.bridge.BridgeMenu;
import com.daltedex.client.ContainerBoardPointerHost;
import com.daltedex.client.screen.BridgeScreenDraft.DraftChannel;
import com.daltedex.client.screen.BridgeScreenDraft.DraftPort;
import com.daltedex.client.screen.BridgeScreenDraft.DraggedPort;
import com.daltedex.client.screen.BridgeScreenDraft.Page;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Config screen for a bridge menu, organised into pages (channels, synaxis, display, computer);
 * tooltips resolve against menu-relative coordinates.
 */
public final class BridgeScreen extends AbstractSimiContainerScreen<BridgeMenu>
        implements LongSignalConfirmationOverlay.Host, ContainerBoardPointerHost {
    private static final int DISPLAY_CONTROL_WIDTH = BridgeScreen.DISPLAY_INPUT_WIDTH - 8;
    private static final int MAP_FAVORITE_ACTION_X = 108 + BridgeScreen.DISPLAY_INPUT_WIDTH - 14;
    private final List<Integer> computerWhitelist = new ArrayList<>();
    private BridgeScreenDraft.Page page = BridgeScreenDraft.Page.CHANNELS;
    private int computerListOffset;
    private boolean computerRead;
    private boolean computerActivate;
    private boolean computerConfigure;
    private final List<EditBox> logisticsEditors = new ArrayList<>();

    /**
     * Converts to menu-relative coordinates, then shows at most one tooltip: the first matching
     * branch wins, so the order of checks decides which tooltip appears where hit areas overlap.
     */
    private void renderContextTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = mouseX - leftPos;
        int y = mouseY - topPos;
        Page hoveredTab = tabAt(x, y);
        // An unavailable tab is reported before anything else so its hover never falls through to
        // a control under the same point.
        if (hoveredTab != null && !pageAvailable(hoveredTab)) {
            renderScaledTooltip(graphics, Component.translatable(hoveredTab == Page.SYNAXIS
                    ? "screen.create_afn.bridge.tab.synaxis.unavailable"
                    : "screen.create_afn.bridge.tab.computer.unavailable"), mouseX, mouseY);
            return;
        }
        // Cancel and save sit on the bottom bar of every page and are checked before page-specific
        // controls.
        if (inside(x, y, 422, 240, 14, 13)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.cancel"), mouseX, mouseY);
        } else if (inside(x, y, 440, 240, 14, 13)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.save"), mouseX, mouseY);
        } else if (page != Page.DISPLAY && inside(x, y, 38, 240, 14, 13)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.config.export"), mouseX, mouseY);
        } else if (page != Page.DISPLAY && inside(x, y, 55, 240, 14, 13)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.config.import"), mouseX, mouseY);
        } else if (page == Page.DISPLAY && selected() != null && screenColorListHit(x, y)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.color.list_button.tooltip"), mouseX, mouseY);
        } else if ((page == Page.CHANNELS || page == Page.SYNAXIS) && inside(x, y, 21, 240, 14, 13)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.channel.add"), mouseX, mouseY);
        } else if ((page == Page.CHANNELS || page == Page.DISPLAY || page == Page.SYNAXIS)
                && renderChannelHeaderTooltip(graphics, mouseX, mouseY, x, y)) {
            // the helper already rendered its tooltip; nothing further to show
        } else if (page == Page.SYNAXIS && renderSynaxisPortTooltip(graphics, mouseX, mouseY)) {
        } else if (page == Page.DISPLAY && renderMapFavoriteTooltip(graphics, mouseX, mouseY, x, y)) {
        } else if (page == Page.DISPLAY && renderChartComponentTooltip(graphics, mouseX, mouseY, x, y)) {
        } else if (page == Page.DISPLAY && selected() != null && isLogisticsInteraction(selected().appearance)
                && logisticsEditors.stream().anyMatch(editor -> editor.isMouseOver(mouseX, mouseY))) {
            renderWrappedTooltip(graphics, Component.translatable("gui.create_afn.bridge.logistics.help"), mouseX, mouseY);
        } else if (page == Page.DISPLAY && selected() != null && supportsInteractionMode(selected())
                && detailRowVisible(displayLayout(selected()).showNameRow())
                && inside(x, y, 112, detailRowY(displayLayout(selected()).showNameRow()), DISPLAY_CONTROL_WIDTH, 16)) {
            renderScaledTooltip(graphics, Component.translatable(selected().showName
                    ? "gui.create_afn.bridge.display.show_name.on" : "gui.create_afn.bridge.display.show_name.off"),
                    mouseX, mouseY);
        } else if (page == Page.DISPLAY && selected() != null && supportsInteractionMode(selected())
                && detailRowVisible(displayLayout(selected()).showIdleRow())
                && inside(x, y, 112, detailRowY(displayLayout(selected()).showIdleRow()), DISPLAY_CONTROL_WIDTH, 16)) {
            renderScaledTooltip(graphics, Component.translatable(selected().showIdle
                    ? "gui.create_afn.bridge.display.show_idle.on"
                    : "gui.create_afn.bridge.display.show_idle.off"), mouseX, mouseY);
        } else if (page == Page.DISPLAY && selected() != null && supportsInteractionMode(selected())
                && detailRowVisible(displayLayout(selected()).renderOutputRuleRow())
                && inside(x, y, 112, detailRowY(displayLayout(selected()).renderOutputRuleRow()), DISPLAY_CONTROL_WIDTH, 16)) {
            renderScaledTooltip(graphics, Component.translatable(selected().renderOutputRule
                    ? "gui.create_afn.bridge.display.render_output_rule.on"
                    : "gui.create_afn.bridge.display.render_output_rule.off"), mouseX, mouseY);
        } else if (page == Page.DISPLAY && selected() != null && supportsInteractionMode(selected())
                && detailRowVisible(displayLayout(selected()).interactionEnabledRow())
                && inside(x, y, 112, detailRowY(displayLayout(selected()).interactionEnabledRow()), DISPLAY_CONTROL_WIDTH, 16)) {
            renderScaledTooltip(graphics, Component.translatable(selected().interactionEnabled
                    ? "gui.create_afn.bridge.display.interaction_enabled.on"
                    : "gui.create_afn.bridge.display.interaction_enabled.off"), mouseX, mouseY);
        } else if (page == Page.DISPLAY && selected() != null && supportsInteractionMode(selected())
                && detailRowVisible(displayLayout(selected()).changeConfirmationRow())
                && inside(x, y, 112, detailRowY(displayLayout(selected()).changeConfirmationRow()), DISPLAY_CONTROL_WIDTH, 16)) {
            renderScaledTooltip(graphics, Component.translatable(selected().changeConfirmation
                    ? "gui.create_afn.bridge.display.change_confirmation.on"
                    : "gui.create_afn.bridge.display.change_confirmation.off"), mouseX, mouseY);
        } else if (page == Page.DISPLAY && selected() != null && displayLayout(selected()).integerAdjustmentRow() >= 0
                && detailRowVisible(displayLayout(selected()).integerAdjustmentRow())
                && inside(x, y, 112, detailRowY(displayLayout(selected()).integerAdjustmentRow()), DISPLAY_CONTROL_WIDTH, 16)) {
            renderScaledTooltip(graphics, Component.translatable(selected().integerAdjustment
                    ? "gui.create_afn.bridge.display.integer_adjustment.on"
                    : "gui.create_afn.bridge.display.integer_adjustment.off"), mouseX, mouseY);
        } else if (page == Page.DISPLAY && selected() != null && displayLayout(selected()).mapBackgroundRow() >= 0
                && detailRowVisible(displayLayout(selected()).mapBackgroundRow())
                && inside(x, y, 112, detailRowY(displayLayout(selected()).mapBackgroundRow()), DISPLAY_CONTROL_WIDTH, 16)) {
            renderScaledTooltip(graphics, Component.translatable(selected().mapBackgroundHidden
                    ? "gui.create_afn.bridge.display.map_background_hidden.on"
                    : "gui.create_afn.bridge.display.map_background_hidden.off"), mouseX, mouseY);
        } else if (page == Page.DISPLAY && selected() != null && displayLayout(selected()).mapDynamicRotationRow() >= 0
                && detailRowVisible(displayLayout(selected()).mapDynamicRotationRow())
                && inside(x, y, 112, detailRowY(displayLayout(selected()).mapDynamicRotationRow()), DISPLAY_CONTROL_WIDTH, 16)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.display.map_dynamic_rotation.hint"), mouseX, mouseY);
        } else if (page == Page.DISPLAY && selected() != null && mapSourceBitAt(x, y, displayLayout(selected())) != 0) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.display.map_source.hint"), mouseX, mouseY);
        } else if (page == Page.COMPUTER && inside(x, y, 21, 52, 434, 14)) {
            renderScaledTooltip(graphics, computerPermissionTooltip(0), mouseX, mouseY);
        } else if (page == Page.COMPUTER && inside(x, y, 21, 69, 434, 14)) {
            renderScaledTooltip(graphics, computerPermissionTooltip(1), mouseX, mouseY);
        } else if (page == Page.COMPUTER && inside(x, y, 21, 86, 434, 14)) {
            renderScaledTooltip(graphics, computerPermissionTooltip(2), mouseX, mouseY);
        } else if (page == Page.COMPUTER && inside(x, y, 430, 122, 14, 13)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.computer.add"), mouseX, mouseY);
        } else if (page == Page.COMPUTER && renderComputerListTooltip(graphics, mouseX, mouseY, x, y)) {
        } else if (page == Page.CHANNELS && renderChannelTooltip(graphics, mouseX, mouseY, x, y)) {
        } else if (page == Page.SYNAXIS && showsBooleanInputStrength(selected())
                && inside(x, y, 228, 72, 28, 16)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.synaxis.boolean_strength.current",
                    selected().booleanStrength), mouseX, mouseY);
        } else if (page == Page.SYNAXIS && inside(x, y, 259, 74, 9, 9)) {
            renderScaledTooltip(graphics, synaxisPortStateTooltip(selected(), selected() == null ? null : selected().activation,
                    DraggedPort.ACTIVATION), mouseX, mouseY);
        } else if (page == Page.SYNAXIS && inside(x, y, 259, 92, 9, 9)) {
            renderScaledTooltip(graphics, synaxisPortStateTooltip(selected(), selected() == null ? null : selected().receive,
                    DraggedPort.RECEIVE), mouseX, mouseY);
        } else if (page == Page.SYNAXIS && inside(x, y, 259, 110, 9, 9)) {
            renderScaledTooltip(graphics, synaxisPortStateTooltip(selected(), selected() == null ? null : selected().publish,
                    DraggedPort.PUBLISH), mouseX, mouseY);
        }
    }

    /**
     * Handles the favourite record button on the header row and, per saved favourite, the delete
     * and use buttons; returns true only when a tooltip was drawn.
     */
    private boolean renderMapFavoriteTooltip(GuiGraphics graphics, int mouseX, int mouseY, int x, int y) {
        DraftChannel selected = selected();
        if (selected == null || !isMapInteraction(selected.appearance)) {
            return false;
        }
        DisplayLayout layout = displayLayout(selected);
        if (layout.favoriteHeaderRow() >= 0 && detailRowVisible(layout.favoriteHeaderRow())
                && inside(x, y, MAP_FAVORITE_ACTION_X, detailRowY(layout.favoriteHeaderRow()) + 2, 14, 13)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.map.favorite_record"), mouseX, mouseY);
            return true;
        }
        // All action buttons share one 14-pixel column, so pointers outside it end the search
        // early.
        if (layout.firstFavoriteRow() < 0 || x < MAP_FAVORITE_ACTION_X
                || x >= MAP_FAVORITE_ACTION_X + 14) {
            return false;
        }
        for (int index = 0; index < selected.mapFavorites.size(); index++) {
            // Each favourite takes two rows, a name row and a coordinates row; favourite 1 with
            // the first row at 10 uses rows 12 and 13.
            int nameRow = layout.firstFavoriteRow() + index * 2;
            int coordinatesRow = nameRow + 1;
            if (detailRowVisible(nameRow)
                    && inside(x, y, MAP_FAVORITE_ACTION_X, detailRowY(nameRow) + 1, 14, 14)) {
                renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.map.favorite_delete"), mouseX, mouseY);
                return true;
            }
            if (detailRowVisible(coordinatesRow)
                    && inside(x, y, MAP_FAVORITE_ACTION_X, detailRowY(coordinatesRow) + 1, 14, 14)) {
                renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.map.favorite_use"), mouseX, mouseY);
                return true;
            }
        }
        return false;
    }

    /**
     * Same pattern as map favourites for chart components, with a delete button on each
     * component's name row.
     */
    private boolean renderChartComponentTooltip(GuiGraphics graphics, int mouseX, int mouseY, int x, int y) {
        DraftChannel selected = selected();
        if (selected == null || !hasComponentNames(selected.appearance)) {
            return false;
        }
        DisplayLayout layout = displayLayout(selected);
        if (layout.chartHeaderRow() >= 0 && detailRowVisible(layout.chartHeaderRow())
                && inside(x, y, MAP_FAVORITE_ACTION_X, detailRowY(layout.chartHeaderRow()) + 2, 14, 13)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.chart.component_add"), mouseX, mouseY);
            return true;
        }
        if (layout.firstChartRow() < 0 || x < MAP_FAVORITE_ACTION_X
                || x >= MAP_FAVORITE_ACTION_X + 14) {
            return false;
        }
        for (int index = 0; index < selected.chartComponents.size(); index++) {
            // Components have a variable row stride taken from the channel, unlike the fixed two
            // rows per map favourite.
            int nameRow = layout.firstChartRow() + index * componentRowStride(selected);
            if (detailRowVisible(nameRow) && inside(x, y, MAP_FAVORITE_ACTION_X, detailRowY(nameRow) + 1, 14, 14)) {
                renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.chart.component_delete"), mouseX, mouseY);
                return true;
            }
        }
        return false;
    }

    /**
     * Header buttons for the selected channel, all 16x16 at y 35; their x positions come from the
     * helpers so they follow the header layout.
     */
    private boolean renderChannelHeaderTooltip(GuiGraphics graphics, int mouseX, int mouseY, int x, int y) {
        DraftChannel selected = selected();
        if (selected == null) {
            return false;
        }
        if (inside(x, y, receiveModeX(), 35, 16, 16)) {
            renderScaledTooltip(graphics, channelReceiveModeTooltip(selected), mouseX, mouseY);
            return true;
        }
        if (inside(x, y, displayVisibilityX(), 35, 16, 16)) {
            renderScaledTooltip(graphics, displayStateTooltip(selected), mouseX, mouseY);
            return true;
        }
        if (inside(x, y, deleteX(), 35, 16, 16)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.channel.remove"), mouseX, mouseY);
            return true;
        }
        if (inside(x, y, infiniteRangeX(), 35, 16, 16)) {
            // The infinite range tooltip is multi-line, hence wrapped rendering.
            renderWrappedTooltip(graphics, infiniteRangeTooltip(selected), mouseX, mouseY);
            return true;
        }
        return false;
    }

    /**
     * With no channel this falls back to send only.
     */
    private Component channelReceiveModeTooltip(DraftChannel channel) {
        return Component.translatable(channel != null && channel.receiveEnabled
                ? "gui.create_afn.bridge.channel.state.send_receive"
                : "gui.create_afn.bridge.channel.state.send_only");
    }

    private Component displayStateTooltip(DraftChannel channel) {
        return Component.translatable(channel != null && channel.displayed
                ? "gui.create_afn.bridge.display.state.shown"
                : "gui.create_afn.bridge.display.state.hidden");
    }

    private List<Component> infiniteRangeTooltip(DraftChannel channel) {
        // Unlike the other tooltip builders this does not tolerate a null channel; the only caller
        // checks selected() first.
        return LongSignalTooltip.lines(menu, channel.id);
    }

    private Component computerPermissionTooltip(int permission) {
        // Indices 0, 1 and 2 match the three permission rows on the computer page; any other index
        // reads as disabled.
        boolean enabled = switch (permission) {case 0 -> computerRead; case 1 -> computerActivate; case 2 -> computerConfigure; default -> false;};
        // An unknown index reuses the read key name, so it still yields a translatable key rather
        // than a malformed one.
        String name = switch (permission) {case 0 -> "read"; case 1 -> "activate"; case 2 -> "configure"; default -> "read";};
        return Component.translatable("gui.create_afn.bridge.computer.state." + name + (enabled ? ".enabled" : ".disabled"));
    }

    private boolean renderComputerListTooltip(GuiGraphics graphics, int mouseX, int mouseY, int x, int y) {
        int row = computerRowAt(x, y);
        if (row < 0) {
            return false;
        }
        int index = computerListOffset + row;
        // No bounds check here: computerRowAt must only return rows that map to an existing
        // whitelist entry after adding computerListOffset, or get() throws.
        int computerId = computerWhitelist.get(index);
        // Each computer row is 18 pixels tall starting at y 141; the 14x14 remove button sits one
        // pixel below the row top, so row 2 tests y 178 to 191.
        if (inside(x, y, 427, 141 + row * 18 + 1, 14, 14)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.computer.remove", computerId), mouseX, mouseY);
        } else {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.computer.allowed", computerId), mouseX, mouseY);
        }
        return true;
    }

    private Component synaxisPortStateTooltip(DraftChannel channel, DraftPort port, DraggedPort side) {
        // The activation port is reported even for channels without synaxis support; receive and
        // publish fall back to the unsupported text in that case, as do a null channel or port.
        if (channel == null || port == null || side != DraggedPort.ACTIVATION && !channel.supportsSynaxis()) {
            return Component.translatable("gui.create_afn.bridge.synaxis.unsupported");
        }
        String direction = switch (side) {case ACTIVATION -> "activation"; case RECEIVE -> "receive"; case PUBLISH -> "publish"; default -> "receive";};
        return Component.translatable("gui.create_afn.bridge.synaxis.port.state." + direction + (port.enabled ? ".enabled" : ".disabled"));
    }

}
