package com.daltedex.client.screen;
import com.daltedex.bridge.BridgeMenu;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.client.ContainerBoardPointerHost;
import com.daltedex.client.gui.GuiControls;
import com.daltedex.client.gui.GuiSprites;
import com.daltedex.client.map.BridgeMapTerrainSource;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.joml.Vector2i;

public final class BridgeScreen extends AbstractSimiContainerScreen<BridgeMenu> implements LongSignalConfirmationOverlay.Host, ContainerBoardPointerHost {
    private static final int DISPLAY_CONTROL_WIDTH = BridgeScreen.DISPLAY_INPUT_WIDTH - 8;
    private final List<BridgeScreenDraft.DraftChannel> channels = new ArrayList<>();
    private final ClientTooltipPositioner tooltipPositioner = this::positionTooltip;
    private BridgeScreenDraft.DraggedPort draggedPort = BridgeScreenDraft.DraggedPort.NONE;
    private String draggedPortChannelId = "";

    private record ChannelLayout(int primaryLabelRow, int primaryControlRow, int valueLabelRow, int valueControlRow,
            int valueEditorRows, int ruleLabelRow, int ruleControlRow, int rulePreviewRow, int secondaryModeRow,
            int secondaryValueRow, int redstoneHeaderRow, int firstBindingRow,
            int timedActivationLabelRow, int timedActivationControlRow, int activateOnScreenEditRow,
            int activationConditionLabelRow, int activationConditionControlRow, int continuousActivationRow,
            int outputSignalStrengthLabelRow, int outputSignalStrengthControlRow, int totalRows) {
        /**
         * Rows for a channel with nothing to expand. Here secondaryValueRow is -1 to mark it
         * absent, and the editor and secondary mode each take one row.
         */
        private static final ChannelLayout EMPTY = new ChannelLayout(0, 1, 2, 3, 1, 4, 5, 6, 1, -1, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17);
    }

    private record ScrollThumb(int y, int height) {}

    private boolean renderChannelTooltip(GuiGraphics graphics, int mouseX, int mouseY, int x, int y) {
        BridgeScreenDraft.DraftChannel selected = selected();
        if (selected == null) {
            return false;
        }
        ChannelLayout layout = channelLayout(selected);
        // The checks run in a fixed order and the first hit wins, so header controls take
        // precedence over the binding rows below them.
        if (structuredRuleHelpHit(x, y)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.rule.help.open"), mouseX,
                    mouseY);
            return true;
        }
        if (detailRowVisible(layout.redstoneHeaderRow())
                && inside(x, y, redstoneAddX(), detailRowY(layout.redstoneHeaderRow()) + 2, 14, 13)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.redstone.add"), mouseX, mouseY);
            return true;
        }
        if (timedActivationCloseHit(x, y, layout)) {
            renderScaledTooltip(graphics, Component.translatable("gui.create_afn.bridge.timed_activation.close"),
                    mouseX, mouseY);
            return true;
        }
        if (detailRowHit(x, y, layout.timedActivationLabelRow())
                || detailRowHit(x, y, layout.timedActivationControlRow())) {
            renderWrappedTooltip(graphics, Component.translatable("gui.create_afn.bridge.timed_activation.tooltip"),
                    mouseX, mouseY);
            return true;
        }
        if (detailRowHit(x, y, layout.activateOnScreenEditRow())) {
            renderWrappedTooltip(graphics,
                    Component.translatable("gui.create_afn.bridge.activate_on_screen_edit.tooltip"), mouseX, mouseY);
            return true;
        }
        if (detailRowHit(x, y, layout.activationConditionLabelRow())) {
            renderWrappedTooltip(graphics,
                    Component.translatable("gui.create_afn.bridge.activation_condition.tooltip"), mouseX, mouseY);
            return true;
        }
        if (detailRowHit(x, y, layout.outputSignalStrengthLabelRow())) {
            renderWrappedTooltip(graphics,
                    Component.translatable("gui.create_afn.bridge.output_signal_strength.tooltip"), mouseX, mouseY);
            return true;
        }
        int bindingIndex = bindingIndexAt(x, y, layout);
        if (bindingIndex < 0) {
            return false;
        }
        // The lookup relies on bindingIndexAt returning only indices inside redstoneBindings
        // whenever the result is not negative.
        BridgeScreenDraft.DraftRedstoneBinding binding = selected.redstoneBindings.get(bindingIndex);
        int bindingY = detailRowY(layout.firstBindingRow() + bindingIndex);
        Component tooltip;
        if (inside(x, y, 108, bindingY, bindingDirectionWidth(), 16)) {
            tooltip = Component.translatable("gui.create_afn.bridge.redstone.direction.current",
                    Component.translatable("gui.create_afn.bridge.redstone.side." + binding.side()));
        } else if (inside(x, y, bindingStrengthX(), bindingY, bindingStrengthWidth(), 16)) {
            // A strength of 0 is shown as "all" instead of a number.
            Component strength = binding.strength() == 0
                    ? Component.translatable("gui.create_afn.bridge.redstone.strength.all")
                    : Component.literal(Integer.toString(binding.strength()));
            tooltip = Component.translatable("gui.create_afn.bridge.redstone.strength.current", strength);
        } else if (inside(x, y, redstoneAddX(), bindingY, 15, 16)) {
            tooltip = Component.translatable("gui.create_afn.bridge.redstone.remove");
        } else {
            return false;
        }
        renderScaledTooltip(graphics, tooltip, mouseX, mouseY);
        return true;
    }

    private void renderScaledTooltip(GuiGraphics graphics, Component tooltip, int mouseX, int mouseY) {
        renderScaledTooltip(graphics, List.of(tooltip.getVisualOrderText()), mouseX, mouseY);
    }

    private void renderScaledTooltip(GuiGraphics graphics, List<FormattedCharSequence> tooltip, int mouseX, int mouseY) {
        graphics.renderTooltip(font, tooltip, tooltipPositioner, mouseX, mouseY);
    }

    /** Keeps tooltips inside the screen edges, measured in the scaled logical coordinates. */
    private Vector2i positionTooltip(int screenWidth, int screenHeight, int mouseX, int mouseY, int tooltipWidth,
            int tooltipHeight) {
        // The 4-pixel screen margins are converted to logical coordinates so that they match the
        // scaled mouse and tooltip values. The inward rounding keeps the margins from shrinking.
        int minimumX = (int) Math.ceil(toLogicalX(4.0));
        int maximumX = (int) Math.floor(toLogicalX(screenWidth - 4));
        int minimumY = (int) Math.ceil(toLogicalY(4.0));
        int maximumY = (int) Math.floor(toLogicalY(screenHeight - 4));
        int x = mouseX + 12;
        if (x + tooltipWidth > maximumX) {
            // Flips the tooltip to the left of the pointer when placing it 12 to the right would
            // cross the right margin.
            x = mouseX - 12 - tooltipWidth;
        }
        // The upper bound is raised to minimumX when the tooltip is wider than the allowed area,
        // so Mth.clamp never gets an inverted range and an oversized tooltip pins to the left
        // edge.
        x = Mth.clamp(x, minimumX, Math.max(minimumX, maximumX - tooltipWidth));
        int y = Mth.clamp(mouseY - 12, minimumY, Math.max(minimumY, maximumY - tooltipHeight));
        return new Vector2i(x, y);
    }

    private void renderWrappedTooltip(GuiGraphics graphics, Component tooltip, int mouseX, int mouseY) {
        // Wraps at 180 font units, so long descriptions become several lines instead of one wide
        // tooltip.
        renderScaledTooltip(graphics, font.split(tooltip, 180), mouseX, mouseY);
    }

    private void renderWrappedTooltip(GuiGraphics graphics, List<Component> tooltip, int mouseX, int mouseY) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (Component component : tooltip) {
            lines.addAll(font.split(component, 180));
        }
        renderScaledTooltip(graphics, lines, mouseX, mouseY);
    }

    private void drawInputBackground(GuiGraphics graphics, int y) {
        drawInputBackground(graphics, y, inputWidth());
    }

    private void drawInputBackground(GuiGraphics graphics, int y, int width) {
        drawInputBackgroundAt(graphics, 108, y, width);
    }

    private void drawInputBackgroundAt(GuiGraphics graphics, int relativeX, int y, int width) {
        drawInputBackgroundAt(graphics, relativeX, y, width, 18);
    }

    private void drawInputBackgroundAt(GuiGraphics graphics, int relativeX, int y, int width, int height) {
        // Nothing is drawn when either side is under 3 pixels, the size below which the bordered
        // input cannot be drawn.
        if (width >= 3 && height >= 3) {
            int x = leftPos + relativeX;
            int top = topPos + y;
            GuiControls.input(graphics, x, top, width, height);
        }
    }

    private void drawToggleRow(GuiGraphics graphics, int y, Component label, boolean active) {
        drawToggleRowAt(graphics, 104, y, detailWidth(), label, active);
    }

    private void drawInlineToggleRow(GuiGraphics graphics, int y, Component label, boolean active) {
        String visible = font.plainSubstrByWidth(label.getString(),
                Math.max(1, Math.round((detailWidth() - 22) / 0.82F)));
        int labelX = leftPos + 104 + 2;
        drawSmallString(graphics, visible, labelX, topPos + y + 3, 15785919);
        int labelWidth = Math.round(font.width(visible) * 0.82F);
        int checkboxX = labelX + labelWidth + 4;
        int maxCheckboxX = leftPos + 104 + detailWidth() - 13;
        // Keeps a long label from pushing the checkbox past the right edge of the detail column.
        // This uses the same 13-pixel inset as drawNativeCheckbox.
        checkboxX = Math.min(checkboxX, maxCheckboxX);
        BridgeGuiSprites.checkbox(graphics, checkboxX, topPos + y + 2, active, false);
    }

    private void drawToggleRowAt(GuiGraphics graphics, int x, int y, int width, Component label, boolean active) {
        drawNativeCheckbox(graphics, x, y, width, active);
        drawSmallString(graphics,
                font.plainSubstrByWidth(label.getString(), Math.max(1, Math.round((width - 12) / 0.82F))),
                leftPos + x + 2, topPos + y + 3, 15785919);
    }

    private boolean paletteRowHit(int x, int y, int row) {
        return row >= 0 && detailRowVisible(row) && inside(x, y, 112, detailRowY(row), DISPLAY_CONTROL_WIDTH, 16);
    }

    private int paletteTargetAt(int x) {
        int segment = Math.max(1, DISPLAY_CONTROL_WIDTH / 3);
        // The control splits into three segments. The +1 on the second boundary gives the middle
        // segment one extra pixel, and any remainder from the integer division goes to the last
        // segment.
        if (x < 112 + segment) {
            return 0;
        }
        if (x < 112 + segment * 2 + 1) {
            return 1;
        }
        return 2;
    }

    private void drawMapSourceRow(GuiGraphics graphics, int row, int sources) {
        if (row >= 0 && detailRowVisible(row)) {
            int selectedBit = normalizedMapSourceBit(sources);
            String key = switch (selectedBit) {
                case 2 -> "gui.create_afn.bridge.display.map_source.afn";
                case 4 -> "gui.create_afn.bridge.display.map_source.xaero";
                case 4194304 -> "gui.create_afn.bridge.display.map_source.ftb";
                case 4194311 -> "gui.create_afn.bridge.display.map_source.auto";
                default -> "gui.create_afn.bridge.display.map_source.grid";
            };
            drawSegmentButton(graphics, 112, detailRowY(row), DISPLAY_CONTROL_WIDTH,
                    Component.translatable("gui.create_afn.bridge.display.map_source.current",
                            Component.translatable(key)), false);
        }
    }

    private int mapSourceBitAt(int x, int y, DisplayLayout layout) {
        return layout.mapGridRow() >= 0 && displayControlRowHit(x, y, layout.mapGridRow())
                ? normalizedMapSourceBit(selected() == null ? 4194311 : selected().mapSourceMask) : 0;
    }

    /** Reduces the source bits (0x400007) of a mask to one choice: a single source or all of them (auto). */
    private static int normalizedMapSourceBit(int mask) {
        int allowed = BridgeChannel.clampMapSourceMask(mask) & 0x400007;
        // A mask that is already one source (1 is grid) or exactly auto passes through unchanged.
        // Any other combination, including none or several but not all source bits, collapses to
        // the single source that BridgeMapTerrainSource.selectedSource picks for it.
        if (allowed != 1 && allowed != 2 && allowed != 4 && allowed != 4194304 && allowed != 4194311) {
            return switch (BridgeMapTerrainSource.selectedSource(allowed)) {
                case XAERO -> 4;
                case FTB -> 4194304;
                case AFN -> 2;
                case GRID -> 1;
            };
        }
        return allowed;
    }

    /** Cycles auto, Xaero, FTB, AFN, grid and back to auto, keeping the overlay flags. */
    private static int nextMapSourceMask(int mask) {
        // Bits outside 0x400007 are overlay flags. They are carried over unchanged, so cycling the
        // source never clears them.
        int overlayFlags = BridgeChannel.clampMapSourceMask(mask) & ~0x400007;
        // Cycle order is auto, Xaero, FTB, AFN, grid and back to auto. Every value that does not
        // match a case, including grid (1), moves on to auto.
        int source = switch (normalizedMapSourceBit(mask)) {
            case 2 -> 1;
            case 4 -> 4194304;
            case 4194304 -> 2;
            case 4194311 -> 4;
            default -> 4194311;
        };
        return source | overlayFlags;
    }

    private void drawNativeCheckbox(GuiGraphics graphics, int x, int y, int width, boolean active) {
        int boxX = leftPos + x + width - 13;
        int boxY = topPos + y + 2;
        BridgeGuiSprites.checkbox(graphics, boxX, boxY, active, false);
    }

    private void drawTextButton(GuiGraphics graphics, int x, int y, int width, Component label, boolean active) {
        drawSmallCentered(graphics, label, leftPos + x + width / 2, topPos + y + 3, width - 4, 15785919);
    }

    private void drawSmallString(GuiGraphics graphics, String text, int x, int y, int color) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(0.82F, 0.82F, 1.0F);
        graphics.drawString(font, text, 0, 0, color, false);
        graphics.pose().popPose();
    }

    private void drawSmallCentered(GuiGraphics graphics, Component text, int centerX, int y, int maximumWidth,
            int color) {
        String visible = font.plainSubstrByWidth(text.getString(), Math.max(1, Math.round(maximumWidth / 0.82F)));
        // Centering uses the scaled width, matching the 0.82 text scale.
        drawSmallString(graphics, visible, centerX - Math.round(font.width(visible) * 0.82F / 2.0F), y, color);
    }

    private void drawSmallRightAligned(GuiGraphics graphics, String text, int rightX, int y, int maximumWidth,
            int color) {
        String visible = ellipsizeSmall(text, maximumWidth);
        drawSmallString(graphics, visible, rightX - Math.round(font.width(visible) * 0.82F), y, color);
    }

    private String ellipsizeSmall(String text, int maximumWidth) {
        String safe = text == null ? "" : text;
        // Text is drawn at 0.82 scale, so the budget is widened to unscaled font units. For
        // example, 41 scaled pixels allow floor(41 / 0.82) = 50 unscaled.
        int unscaledWidth = Math.max(1, (int) Math.floor(maximumWidth / 0.82F));
        if (font.width(safe) <= unscaledWidth) {
            return safe;
        }
        String ellipsis = "\u2026";
        // Clamped to 0 so that a budget narrower than the ellipsis yields the ellipsis alone.
        int contentWidth = Math.max(0, unscaledWidth - font.width(ellipsis));
        return font.plainSubstrByWidth(safe, contentWidth) + ellipsis;
    }

    private String ellipsize(String text, int maximumWidth) {
        String safe = text == null ? "" : text;
        if (font.width(safe) <= maximumWidth) {
            return safe;
        }
        String ellipsis = "\u2026";
        return font.plainSubstrByWidth(safe, Math.max(0, maximumWidth - font.width(ellipsis))) + ellipsis;
    }

    private void renderChannelHeader(GuiGraphics graphics, BridgeScreenDraft.DraftChannel channel) {
        drawSmallString(graphics,
                ellipsizeSmall(Component.translatable("gui.create_afn.bridge.channel.name").getString(),
                        receiveModeX() - 104 - 4), leftPos + 104 + 2, topPos + 35 + 6, 15785919);
        int y = topPos + 35 + 2;
        (channel.receiveEnabled ? editable() ? GuiSprites.TRANSCEIVE : GuiSprites.TRANSCEIVE_PRESSED
                : editable() ? GuiSprites.SEND : GuiSprites.SEND_PRESSED)
                .draw(graphics, leftPos + receiveModeX() + 2, y);
        (channel.displayed ? GuiSprites.VISIBLE : GuiSprites.VISIBLE_PRESSED)
                .draw(graphics, leftPos + displayVisibilityX() + 2, y);
        (editable() ? GuiSprites.DELETE : GuiSprites.DELETE_PRESSED).draw(graphics, leftPos + deleteX() + 2, y);
        // The toggle counts as unavailable only while long signal is off and the credential is not
        // ready. Turning it off stays possible.
        boolean unavailable = !channel.infiniteRange && !credentialReadyForInfiniteRange(channel);
        // Dim the long-signal toggle when it cannot be switched.
        if (!editable() || unavailable) {
            graphics.setColor(0.68F, 0.68F, 0.68F, 0.78F);
        }
        (channel.infiniteRange ? GuiSprites.LONG_SIGNAL : GuiSprites.LONG_SIGNAL_OFF)
                .draw(graphics, leftPos + infiniteRangeX() + 2, y);
        // Resets the tint set above. It must always run, otherwise every later draw would stay
        // dimmed.
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private void renderDetailScrollbar(GuiGraphics graphics) {
        if (maximumDetailOffset() > 0) {
            ScrollThumb thumb = detailScrollThumb();
            drawScrollThumb(graphics, leftPos + detailScrollX(), topPos + thumb.y, thumb.height);
        }
    }

    /** Draws the thumb from a top cap, 16-pixel middle slices and a bottom cap of the scrollbar sprite. */
    private void drawScrollThumb(GuiGraphics graphics, int x, int y, int height) {
        GuiSprites.SCROLLBAR.blit(graphics, x, y, 0.0F, 0.0F, 5, 2);
        // Middle slices are at most 16 high, and the last one is cut to fit above the bottom cap.
        // For example, a height of 40 draws the top cap at 0, slices at 2 (16), 18 (16) and 34
        // (4), and the bottom cap at 38.
        for (int offset = 2; offset < height - 2; offset += 16) {
            int segmentHeight = Math.min(16, height - 2 - offset);
            GuiSprites.SCROLLBAR.blit(graphics, x, y + offset, 0.0F, 2.0F, 5, segmentHeight);
        }
        GuiSprites.SCROLLBAR.blit(graphics, x, y + height - 2, 0.0F, 18.0F, 5, 2);
    }

    private void drawPort(GuiGraphics graphics, BridgeScreenDraft.DraftPort port, int color) {
        BridgeBackplanePreview.Geometry geometry = backplaneGeometry();
        BridgeBackplanePreview.PortProjection projection = BridgeBackplanePreview.projectPort(geometry, port.x, port.y);
        int centerX = leftPos + projection.pixelX();
        int centerY = topPos + projection.pixelY();
        int half = 3;
        graphics.fill(centerX - half - 1, centerY - half - 1, centerX + half + 1, centerY + half + 1, -15065827);
        graphics.fill(centerX - half, centerY - half, centerX + half, centerY + half, color);
    }

    /** Finds the port under the pointer, preferring the selected channel's ports. */
    private PortHit portHitAt(int relativeX, int relativeY) {
        if (!insideBackplaneViewport(relativeX, relativeY)) {
            return null;
        }
        BridgeScreenDraft.DraftChannel selected = selected();
        // Ports of the selected channel are tried first, so when ports overlap, another channel's
        // port never wins over the one being edited.
        if (selected != null) {
            PortHit selectedHit = portHitAt(selected, relativeX, relativeY);
            if (selectedHit != null) {
                return selectedHit;
            }
        }
        for (BridgeScreenDraft.DraftChannel channel : channels) {
            // The selected channel was already tested above.
            if (selected != null && channel.id.equals(selected.id)) {
                continue;
            }
            PortHit hit = portHitAt(channel, relativeX, relativeY);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    private PortHit portHitAt(BridgeScreenDraft.DraftChannel channel, int relativeX, int relativeY) {
        if (channel == null) {
            return null;
        }
        // When ports overlap, the priority is publish, then receive, then activation. Publish and
        // receive ports only count on channels that support Synaxis.
        if (channel.supportsSynaxis() && channel.publish.enabled && nearPort(relativeX, relativeY, channel.publish)) {
            return new PortHit(channel, BridgeScreenDraft.DraggedPort.PUBLISH);
        }
        if (channel.supportsSynaxis() && channel.receive.enabled && nearPort(relativeX, relativeY, channel.receive)) {
            return new PortHit(channel, BridgeScreenDraft.DraggedPort.RECEIVE);
        }
        if (channel.activation.enabled && nearPort(relativeX, relativeY, channel.activation)) {
            return new PortHit(channel, BridgeScreenDraft.DraggedPort.ACTIVATION);
        }
        return null;
    }

    private boolean nearPort(int x, int y, BridgeScreenDraft.DraftPort port) {
        return BridgeBackplanePreview.nearPort(backplaneGeometry(), x, y, port.x, port.y, 5);
    }

    private record PortHit(BridgeScreenDraft.DraftChannel channel, BridgeScreenDraft.DraggedPort side) {}

    /** Moves the dragged port to the pointer, mapped onto the 0..112 backplane grid. */
    private void updateDraggedPort(int relativeX, int relativeY) {
        BridgeScreenDraft.DraftChannel selected = channel(draggedPortChannelId);
        // Drags only apply while the screen is editable and the channel captured at drag start
        // still exists, so a channel removed mid-drag is ignored.
        if (editable() && selected != null && draggedPort != BridgeScreenDraft.DraggedPort.NONE) {
            BridgeScreenDraft.DraftPort port = selected.port(draggedPort);
            BridgeBackplanePreview.Geometry geometry = backplaneGeometry();
            // The pointer is clamped to the backplane area first, then mapped onto the 0..112 grid
            // by its offset from the grid origin. Dividing by renderedWidth - 1 puts the last
            // rendered pixel at exactly 112, and Math.max(1, ...) avoids dividing by zero on a
            // degenerate geometry. For example, with originX 290 and renderedWidth 113, a pointer
            // at 346 gives 56 / 112 * 112 = 56.
            int safeX = Mth.clamp(relativeX, 284, 453);
            int safeY = Mth.clamp(relativeY, 53, 233);
            port.x = Mth.clamp(Math.round((float) (safeX - geometry.originX())
                    / Math.max(1, geometry.renderedWidth() - 1) * 112.0F), 0, 112);
            port.y = Mth.clamp(Math.round((float) (safeY - geometry.originY())
                    / Math.max(1, geometry.renderedHeight() - 1) * 112.0F), 0, 112);
            // Port moves change the draft, so they must be marked dirty to be kept.
            markDirty();
        }
    }
}
