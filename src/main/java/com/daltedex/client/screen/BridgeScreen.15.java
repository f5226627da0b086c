package com.daltedex.client.screen;

import com.daltedex.bridge.BridgeMenu;
import com.daltedex.bridge.model.BridgeScreenColorSlot;
import com.daltedex.client.ContainerBoardPointerHost;
import com.daltedex.client.gui.GuiSprites;
import com.daltedex.network.bridge.BridgeSnapshotPayload;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class BridgeScreen extends AbstractSimiContainerScreen<BridgeMenu>
        implements LongSignalConfirmationOverlay.Host, ContainerBoardPointerHost {
    private static final int SIDEBAR_WIDTH = 100;
    private static final int TAB_TOP = 28;
    private static final int COLOR_LIST_WIDTH = 150;
    private static final int COLOR_LIST_ROW_HEIGHT = 13;
    private static final int TEXT = 0xf0dfbf;
    private static final int MUTED = 0xbda58d;
    private static final int DISABLED = 0xc8b8a7;
    private static final int ERROR = 0xffb084;
    private static final int PANEL = 0x603c2926;
    private static final int SYNAXIS_ACTIVATION = 0xff8fd292;
    private static final int SYNAXIS_RECEIVE = 0xff78a1b2;
    private static final int SYNAXIS_PUBLISH = 0xffd2a45e;
    private static final int CONNECTION_PENDING = 0xff777777;

    private static final int MAX_WHITELIST_SIZE = 32;

    private static final int BRIDGE_CHECKBOX_BOX = 13;
    private static final int BRIDGE_LIST_ROW = 18;
    private static final int BRIDGE_LIST_ACTION_SIZE = 14;

    private final List<BridgeScreenDraft.DraftChannel> channels = new ArrayList<>();
    private final List<Integer> computerWhitelist = new ArrayList<>();
    private BridgeSnapshotPayload snapshot;
    private BridgeScreenDraft.Page page = BridgeScreenDraft.Page.CHANNELS;
    private int computerListOffset;
    private boolean computerRead;
    private boolean computerActivate;
    private boolean computerConfigure;
    private boolean dirty;
    private Component localStatus = Component.empty();
    private boolean localStatusWarning;
    private int savePressedTicks;

    private ScaledGuiTransform screenTransform = new ScaledGuiTransform(0, 0, 1.0f);
    private UUID selectedScreenLayoutId;

    private boolean colorListOpen;

    private boolean colorListShowAll;
    private int colorListScroll;
    private double inlineMouseX;
    private double inlineMouseY;

    private List<BridgeScreenColorSlot> colorListSlots = List.of();

    private record PortHit(BridgeScreenDraft.DraftChannel channel, BridgeScreenDraft.DraggedPort side) {}

    private record ScrollThumb(int y, int height) {}

    // Colour slot picker: slot rows, then the hovered slot's description, then the scope/reset footer.
    private record ColorListPanel(
            int x, int y, int width, int rows, int rowHeight, int firstRow, int visibleRows) {
        static final int FOOTER_HEIGHT = 17;
        static final int DESC_HEIGHT = 11;

        static final int SCOPE_WIDTH = 58;

        /**
         * Two px of padding above and below the rows, plus the description line and the footer
         * strip.
         */
        int height() {
            return visibleRows * rowHeight + 4 + DESC_HEIGHT + FOOTER_HEIGHT;
        }

        int descriptionY() {
            // Sits just under the last visible row, after the 2 px top pad and a 2 px gap.
            return y + 2 + visibleRows * rowHeight + 2;
        }

        int footerY() {
            // The +2 insets the footer buttons 2 px below the footer strip's top edge.
            return y + height() - FOOTER_HEIGHT + 2;
        }

        boolean scopeHit(double mx, double my) {
            return mx >= x + 3 && mx < x + 3 + SCOPE_WIDTH
                    && my >= footerY() && my < footerY() + COLOR_LIST_ROW_HEIGHT;
        }

        boolean resetHit(double mx, double my) {
            // The reset button starts after the scope button plus a 3 px gap and runs to 3 px
            // short of the panel's right edge, matching the rectangle drawn in
            // renderColorListPanel.
            int resetX = x + 3 + SCOPE_WIDTH + 3;
            return mx >= resetX && mx < x + width - 3
                    && my >= footerY() && my < footerY() + COLOR_LIST_ROW_HEIGHT;
        }

        boolean contains(double mx, double my) {
            return mx >= x && mx < x + width && my >= y && my < y + height();
        }

        /**
         * Returns a row index relative to the first visible row, not a slot index. Callers add
         * firstRow. It returns -1 outside the row area, including the 1 px side borders and the
         * padding.
         */
        int rowAt(double mx, double my) {
            if (mx < x + 1 || mx >= x + width - 1) {
                return -1;
            }
            if (my < y + 2 || my >= y + 2 + visibleRows * rowHeight) {
                return -1;
            }
            // The y test above keeps this in 0..visibleRows-1.
            return (int) ((my - y - 2) / rowHeight);
        }
    }

    private ColorListPanel colorListPanel(BridgeScreenDraft.DraftChannel channel) {

        int panelWidth = COLOR_LIST_WIDTH;
        // Pins the panel's right edge 2 px inside the logical x = 454 boundary shared with the
        // backplane scissor, so a 150-wide panel starts at x = 302.
        int x = 454 - panelWidth - 2;
        int y = TAB_TOP + 27;
        int bottom = 234;
        int rows = colorListSlots.size();

        // Vertical room left for slot rows once padding, description and footer are taken out.
        // With y = 55 and bottom = 234 that is 234 - 55 - 4 - 11 - 17 = 147 px, i.e. 11 rows of
        // 13.
        int contentSpace = bottom - y - 4 - ColorListPanel.DESC_HEIGHT - ColorListPanel.FOOTER_HEIGHT;
        // Shows at least one row even when the list cannot fit. An empty slot list still yields 1
        // here, so the renderer checks for an empty list itself.
        int visible = Math.max(1, Math.min(rows, contentSpace / COLOR_LIST_ROW_HEIGHT));
        return new ColorListPanel(x, y, panelWidth, rows, COLOR_LIST_ROW_HEIGHT,
                Math.max(0, Math.min(colorListScroll, rows - visible)), visible);
    }

    private void renderColorListPanel(GuiGraphics graphics, BridgeScreenDraft.DraftChannel channel) {
        if (!colorListOpen || colorListSlots.isEmpty()) {
            return;
        }
        ColorListPanel panel = colorListPanel(channel);
        Map<BridgeScreenColorSlot, Integer> defaults = colorDefaults(channel);
        graphics.fill(leftPos + panel.x(), topPos + panel.y(), leftPos + panel.x() + panel.width(),
                topPos + panel.y() + panel.height(), 0xc82b2b2b);
        BridgeScreenColorSlot hoveredSlot = null;
        for (int row = 0; row < panel.visibleRows(); row++) {
            int index = panel.firstRow() + row;
            if (index >= colorListSlots.size()) {
                break;
            }
            BridgeScreenColorSlot slot = colorListSlots.get(index);
            int rowY = panel.y() + 2 + row * panel.rowHeight();
            // Hover is tested in logical, screen-relative coordinates. The raw mouse position is
            // mapped through the scaled transform, then the panel origin is subtracted, the same
            // way for every hit test in this panel.
            boolean hovered = inside((int) toLogicalX(inlineMouseX) - leftPos,
                    (int) toLogicalY(inlineMouseY) - topPos, panel.x() + 1, rowY, panel.width() - 2, panel.rowHeight());
            if (hovered) {
                hoveredSlot = slot;
            }
            if (hovered) {
                graphics.fill(leftPos + panel.x() + 1, topPos + rowY, leftPos + panel.x() + panel.width() - 1,
                        topPos + rowY + panel.rowHeight(), 0x1affffff);
            }
            // An explicit per-channel colour wins over the slot default. A slot with neither shows
            // as opaque white, because the alpha is forced on below.
            int configured = channel.screenColors.containsKey(slot)
                    ? channel.screenColors.get(slot)
                    : defaults.getOrDefault(slot, 0x00ffffff);
            graphics.fill(leftPos + panel.x() + 4, topPos + rowY + 1, leftPos + panel.x() + 14, topPos + rowY + 11,
                    0xff000000 | (configured & 0x00ffffff));
            String label = Component.translatable(slot.langKey()).getString();
            // Text is drawn by drawSmallString at what appears to be a 0.82 scale, so the pixel
            // budget is divided by 0.82 to get the width in unscaled font units before truncating.
            // For example, 124 px gives 151.
            drawSmallString(graphics, font.plainSubstrByWidth(label, Math.round((panel.width() - 26) / 0.82f)),
                    leftPos + panel.x() + 18, topPos + rowY + 2, TEXT);
        }

        if (hoveredSlot != null) {
            // The description uses the slot's language key with a ".desc" suffix. It is drawn only
            // while a row is hovered.
            String description = Component.translatable(hoveredSlot.langKey() + ".desc").getString();
            drawSmallString(graphics, font.plainSubstrByWidth(description, Math.round((panel.width() - 10) / 0.82f)),
                    leftPos + panel.x() + 5, topPos + panel.descriptionY(), TEXT);
        }

        int footerY = panel.footerY();
        int scopeX = panel.x() + 3;
        boolean scopeHovered = inside((int) toLogicalX(inlineMouseX) - leftPos,
                (int) toLogicalY(inlineMouseY) - topPos, scopeX, footerY, ColorListPanel.SCOPE_WIDTH,
                COLOR_LIST_ROW_HEIGHT);
        if (scopeHovered) {
            graphics.fill(leftPos + scopeX, topPos + footerY, leftPos + scopeX + ColorListPanel.SCOPE_WIDTH,
                    topPos + footerY + COLOR_LIST_ROW_HEIGHT, 0x1affffff);
        }
        // The label names the state a click switches to, not the current one: while all slots are
        // shown it offers "relevant only".
        drawSmallString(graphics, Component.translatable(colorListShowAll
                        ? "gui.create_afn.bridge.color.relevant_only"
                        : "gui.create_afn.bridge.color.show_all").getString(),
                leftPos + scopeX + 5, topPos + footerY + 3, scopeHovered ? 0xffffd98a : TEXT);
        int resetX = panel.x() + 3 + ColorListPanel.SCOPE_WIDTH + 3;
        int resetWidth = panel.width() - (resetX - panel.x()) - 3;
        boolean resetHovered = inside((int) toLogicalX(inlineMouseX) - leftPos,
                (int) toLogicalY(inlineMouseY) - topPos, resetX, footerY, resetWidth, COLOR_LIST_ROW_HEIGHT);
        if (resetHovered) {
            graphics.fill(leftPos + resetX, topPos + footerY, leftPos + resetX + resetWidth,
                    topPos + footerY + COLOR_LIST_ROW_HEIGHT, 0x1affffff);
        }
        drawSmallString(graphics, Component.translatable("gui.create_afn.bridge.color.reset_all").getString(),
                leftPos + resetX + 5, topPos + footerY + 3, resetHovered ? 0xffffd98a : TEXT);
        if (panel.rows() > panel.visibleRows()) {
            int trackX = panel.x() + panel.width() - 6;
            int trackY = panel.y() + 3;
            int trackHeight = panel.height() - 6;
            // The thumb keeps a 10 px minimum so it stays grabbable on long lists, and it is
            // proportional to the visible share otherwise.
            int thumbHeight = Math.max(10, trackHeight * panel.visibleRows() / panel.rows());
            // Maps firstRow over the free track length. The Math.max guard only matters when rows
            // equals visibleRows, which the enclosing check already excludes.
            int thumbY = trackY + (trackHeight - thumbHeight) * panel.firstRow()
                    / Math.max(1, panel.rows() - panel.visibleRows());
            graphics.fill(leftPos + trackX, topPos + thumbY, leftPos + trackX + 2, topPos + thumbY + thumbHeight, 0x66ffffff);
        }
    }

    private static int paletteColor(int palette) {
        // Only the low two bits select a colour, so any int maps onto four entries and negative
        // values cannot fall outside the switch.
        return switch (palette & 3) {
            case 1 -> 0xfff0c887;
            case 2 -> 0xffa8dcd5;
            case 3 -> 0xffe0beb9;
            default -> 0xffc8d5ba;
        };
    }

    private static int backgroundPaletteColor(int palette) {
        // Uses the same two-bit selection as paletteColor, so each foreground entry pairs with the
        // background at the same index.
        return switch (palette & 3) {
            case 1 -> 0xff4a3320;
            case 2 -> 0xff234a4d;
            case 3 -> 0xff543834;
            default -> 0xff304238;
        };
    }

    private UUID selectedUuid() {
        return selectedScreenLayoutId;
    }

    /**
     * A channel whose id is not a valid UUID string yields null instead of throwing, the same as a
     * null channel.
     */
    private static UUID parseChannelId(BridgeScreenDraft.DraftChannel channel) {
        if (channel == null) {
            return null;
        }
        try {
            return UUID.fromString(channel.id);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private void renderSynaxisPage(GuiGraphics graphics, int mx, int my) {
        drawAddChannelButton(graphics);
        BridgeScreenDraft.DraftChannel channel = selected();
        if (channel == null) {
            drawCentered(graphics, Component.translatable("gui.create_afn.bridge.channels"),
                    leftPos + SIDEBAR_WIDTH + 4 + detailWidth() / 2, topPos + 115, detailWidth() - 8, MUTED);
            return;
        }
        boolean supported = channel.supportsSynaxis();
        boolean formatEditable = editable() && channel.synaxisFormatEditable();
        boolean booleanInputStrength = showsBooleanInputStrength(channel);
        renderChannelHeader(graphics, channel);
        drawInputBackground(graphics, TAB_TOP + 24);
        // Activation always offers both REAL and BOOLEAN and is shown even when the channel does
        // not support synaxis. Receive and publish follow the channel's own allowed kinds and
        // support flag.
        renderSynaxisPortRow(graphics, channel, BridgeScreenDraft.DraggedPort.ACTIVATION, 72, "activation", true,
                channel.activation, List.of(BridgeSnapshotPayload.SignalKind.REAL, BridgeSnapshotPayload.SignalKind.BOOLEAN));
        renderSynaxisPortRow(graphics, channel, BridgeScreenDraft.DraggedPort.RECEIVE, 90, "receive", supported,
                channel.receive, channel.allowedSignalKinds());
        renderSynaxisPortRow(graphics, channel, BridgeScreenDraft.DraggedPort.PUBLISH, 108, "publish", supported,
                channel.publish, channel.allowedSignalKinds());
        if (booleanInputStrength) {
            drawSegmentButton(graphics, 228, 72, 28, Component.literal("\u2212" + channel.booleanStrength + "+"), false, editable() ? TEXT : DISABLED);
        }
        drawSmallString(graphics, Component.translatable("gui.create_afn.bridge.synaxis.backplane").getString(),
                leftPos + 284, topPos + TAB_TOP + 25 - 13, TEXT);
        // Clips the backplane preview and port markers to the logical rectangle 284..454 by
        // TAB_TOP+25..234. Every return path after this point must reach disableScissor.
        screenTransform.enableScissor(graphics, 284, TAB_TOP + 25, 454, 234);
        BridgeBackplanePreview.render(graphics, backplaneGeometry(), leftPos, topPos);
        // Other channels' ports are drawn first in the pending grey, so the selected channel's
        // coloured markers are painted on top of any overlap.
        for (BridgeScreenDraft.DraftChannel peer : channels) {
            if (peer.id.equals(channel.id)) {
                continue;
            }
            drawSharedSynaxisPort(graphics, peer, BridgeScreenDraft.DraggedPort.ACTIVATION, false);
            if (peer.supportsSynaxis()) {
                drawSharedSynaxisPort(graphics, peer, BridgeScreenDraft.DraggedPort.RECEIVE, false);
                drawSharedSynaxisPort(graphics, peer, BridgeScreenDraft.DraggedPort.PUBLISH, false);
            }
        }
        drawSharedSynaxisPort(graphics, channel, BridgeScreenDraft.DraggedPort.ACTIVATION, true);
        if (supported) {
            drawSharedSynaxisPort(graphics, channel, BridgeScreenDraft.DraggedPort.RECEIVE, true);
            drawSharedSynaxisPort(graphics, channel, BridgeScreenDraft.DraggedPort.PUBLISH, true);
        }
        graphics.disableScissor();
    }

    private boolean renderSynaxisPortTooltip(GuiGraphics graphics, int mx, int my) {
        PortHit hit = portHitAt(mx - leftPos, my - topPos);
        if (hit == null) {
            return false;
        }
        BridgeScreenDraft.DraftChannel channel = hit.channel();
        BridgeScreenDraft.DraftPort port = channel.port(hit.side());
        renderWrappedTooltip(graphics, Component.translatable(
                "gui.create_afn.bridge.synaxis.position.current",
                Component.literal(channel.name + " \u00b7 " + Component.translatable(
                        synaxisDirectionKey(hit.side())).getString()), port.x, port.y), mx, my);
        return true;
    }

    private void renderSynaxisPortRow(GuiGraphics graphics, BridgeScreenDraft.DraftChannel channel,
                                      BridgeScreenDraft.DraggedPort side, int y, String suffix,
                                      boolean supported, BridgeScreenDraft.DraftPort port,
                                      List<BridgeSnapshotPayload.SignalKind> allowedKinds) {
        // A kind dropdown is offered only when there is an actual choice, meaning more than one
        // allowed kind.
        boolean selectable = editable() && supported && allowedKinds.size() > 1;
        boolean enabled = supported && port.enabled;
        drawSmallString(graphics, ellipsizeSmall(Component.translatable("gui.create_afn.bridge.synaxis." + suffix
                + ".short").getString(), 34), leftPos + 112, topPos + y + 5, enabled ? TEXT : DISABLED);
        int width = side == BridgeScreenDraft.DraggedPort.ACTIVATION
                ? synaxisActivationTypeWidth(channel)
                : 108;
        drawSegmentButton(graphics, 148, y, width,
                Component.translatable(signalKey(port.signalKind)), selectable && enabled, supported ? TEXT : DISABLED);
        drawNativeCheckbox(graphics, 104, y, 168, enabled);
    }

    private void drawSharedSynaxisPort(GuiGraphics graphics, BridgeScreenDraft.DraftChannel channel,
                                       BridgeScreenDraft.DraggedPort side, boolean selected) {
        BridgeScreenDraft.DraftPort port = channel.port(side);
        if (!port.enabled) {
            return;
        }
        // Colour marks the selected channel only. Every port of a peer channel shares
        // CONNECTION_PENDING.
        int color = selected
                ? switch (side) {
                    case ACTIVATION -> SYNAXIS_ACTIVATION;
                    case RECEIVE -> SYNAXIS_RECEIVE;
                    case PUBLISH -> SYNAXIS_PUBLISH;
                    default -> CONNECTION_PENDING;
                }
                : CONNECTION_PENDING;
        drawPort(graphics, port, color);
    }

    private int computerHelpX() {
        Component help = Component.translatable("gui.create_afn.bridge.computer.help.open_manual");
        // Right-aligns the help link so it ends at logical x = 455.
        return 455 - font.width(help);
    }

    private boolean computerHelpHit(int mouseX, int mouseY) {
        if (page != BridgeScreenDraft.Page.COMPUTER) {
            return false;
        }
        int x = computerHelpX();
        // The hit box pads the link text by 2 px on each side, and it is only active on the
        // computer page.
        return inside(mouseX, mouseY, x - 2, TAB_TOP + 7, 455 - x + 4, font.lineHeight + 4);
    }

    private void renderComputerPage(GuiGraphics graphics) {
        drawSmallString(graphics, Component.translatable("gui.create_afn.bridge.computer").getString(),
                leftPos + 21 + 2, topPos + TAB_TOP + 9, TEXT);
        Component help = Component.translatable("gui.create_afn.bridge.computer.help.open_manual");
        int helpX = leftPos + computerHelpX();
        int helpY = topPos + TAB_TOP + 9;
        graphics.drawString(font, help, helpX, helpY, 0xffffd98a, false);
        graphics.fill(helpX, helpY + font.lineHeight, leftPos + 21 + 434, helpY + font.lineHeight + 1, 0xffffd98a);

        drawToggleRowAt(graphics, 21, TAB_TOP + 24, 434,
                Component.translatable("gui.create_afn.bridge.computer.read"), computerRead);
        drawToggleRowAt(graphics, 21, TAB_TOP + 41, 434,
                Component.translatable("gui.create_afn.bridge.computer.activate"), computerActivate);
        drawToggleRowAt(graphics, 21, TAB_TOP + 58, 434,
                Component.translatable("gui.create_afn.bridge.computer.configure"), computerConfigure);
        // Non-managers see only the permission toggles. The whitelist contents and its controls
        // are not drawn at all.
        if (!snapshot.canManageComputer()) {
            drawCentered(graphics, Component.translatable("gui.create_afn.bridge.computer.owner_only"), leftPos + 238, topPos + TAB_TOP + 98, 426, ERROR);
            drawCentered(graphics, Component.translatable("gui.create_afn.bridge.computer.whitelist_hidden"),
                    leftPos + 238, topPos + TAB_TOP + 117, 426, MUTED);
            return;
        }
        String header = Component.translatable("gui.create_afn.bridge.computer.whitelist", computerWhitelist.size(), MAX_WHITELIST_SIZE).getString();
        drawSmallString(graphics, header, leftPos + 21 + 2, topPos + TAB_TOP + 80, TEXT);
        drawInputBackgroundAt(graphics, 21, TAB_TOP + 93, 402);
        (canManageComputer() ? GuiSprites.ADD : GuiSprites.ADD_PRESSED).blit(
                graphics, leftPos + 430, topPos + TAB_TOP + 93 + 1, 0.0F, 0.0F, BRIDGE_LIST_ACTION_SIZE, BRIDGE_CHECKBOX_BOX);
        // Draws at most five rows starting at the scroll offset. The lower bound of 0 protects
        // against an offset left beyond a list that has since shrunk.
        int visible = Math.min(5, Math.max(0, computerWhitelist.size() - computerListOffset));
        for (int row = 0; row < visible; row++) {
            int index = computerListOffset + row;
            int y = topPos + TAB_TOP + 113 + row * BRIDGE_LIST_ROW;
            graphics.fill(leftPos + 21, y, leftPos + 21 + 423, y + BRIDGE_LIST_ROW - 2, PANEL);
            graphics.fill(leftPos + 21 + 1, y + BRIDGE_LIST_ROW - 3, leftPos + 21 + 423 - 1,
                    y + BRIDGE_LIST_ROW - 2, 0x805d4035);
            drawSmallString(graphics, Component.translatable("gui.create_afn.bridge.computer.id_entry", computerWhitelist.get(index)).getString(),
                    leftPos + 21 + 6, y + 5, TEXT);
            (canManageComputer() ? GuiSprites.DELETE : GuiSprites.DELETE_PRESSED).draw(graphics, leftPos + 427, y + 1);
        }
        if (computerWhitelist.isEmpty()) {
            drawCentered(graphics, Component.translatable("gui.create_afn.bridge.computer.whitelist_empty"),
                    leftPos + 21 + 211, topPos + TAB_TOP + 113 + 35, 411, MUTED);
        }
        if (maximumComputerListOffset() > 0) {
            ScrollThumb thumb = computerScrollThumb();
            drawScrollThumb(graphics, leftPos + 450, topPos + thumb.y, thumb.height);
        }
    }

    private void renderBottom(GuiGraphics graphics) {
        GuiSprites.CANCEL.blit(graphics, leftPos + 422, topPos + 240, 0.0F, 0.0F, 14, 13);
        (savePressedTicks > 0 ? GuiSprites.CONFIRM_PRESSED : GuiSprites.CONFIRM).blit(graphics, leftPos + 440, topPos + 240, 0.0F, 0.0F, 14, 13);
        Component status = localStatus;
        // Status priority runs: local message first, then the server snapshot's status key, then
        // the unsaved marker. The first non-empty one wins.
        if (status.getString().isEmpty() && !snapshot.statusKey().isEmpty()) {
            status = Component.translatable(snapshot.statusKey());
        }
        if (status.getString().isEmpty() && dirty) {
            status = Component.translatable("gui.create_afn.bridge.unsaved");
        }
        if (!status.getString().isEmpty()) {
            String shortened = font.plainSubstrByWidth(status.getString(), 436);
            // Warnings use a reddish colour and normal status a dark grey. Text is clipped to 436
            // px so it stays left of the footer buttons.
            graphics.drawString(font, shortened, leftPos + 6 + 14, topPos + 259, localStatusWarning ? 0x792f28 : 0x403e37, false);
        }
    }

}
