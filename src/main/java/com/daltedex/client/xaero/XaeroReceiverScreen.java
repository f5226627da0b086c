/*
 * Client screen for editing receiver channels: a 112-pixel channel list sits left of the 176-pixel
 * main panel, which holds a name field, three toggle buttons and the player inventory. Each change
 * goes to the server through menu.send with an action code, a channel id and a text argument. The
 * screen rereads menu.settings() on each tick to refresh the name field and buttons. Name edits
 * stay in the field and are sent after 300 ms without typing, on Enter, or before any other
 * action, a selection change or closing, so a rename always targets the channel it was typed for.
 */
package com.daltedex.client.xaero;

import com.daltedex.client.AFNTextInput;
import com.daltedex.client.ContainerBoardPointerHost;
import com.daltedex.client.ContainerBoardScreenController;
import com.daltedex.client.screen.SelectableEditBox;
import com.daltedex.xaero.XaeroReceiverChannels;
import com.daltedex.xaero.XaeroReceiverMenu;
import com.daltedex.xaero.XaeroReceiverPackets;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public final class XaeroReceiverScreen extends AbstractContainerScreen<XaeroReceiverMenu>
    implements ContainerBoardPointerHost {
    private static final ResourceLocation CHEST =
        ResourceLocation.withDefaultNamespace("textures/gui/container/generic_54.png");

    /**
     * Read once at construction; when non-null, closing pops a GUI layer instead of clearing the
     * screen.
     */
    private final Screen parent = XaeroReceiverClient.takeParent();
    private Button worldMap;
    private Button minimap;
    private Button longSignal;
    private Button add;
    private Button remove;
    private SelectableEditBox name;
    /**
     * Id of the channel the name field text belongs to; flushName sends renames to this id rather
     * than the current selection, so a pending edit is never applied to a newly selected channel.
     */
    private UUID draftId;
    /**
     * True while the field holds typed text that has not been sent yet; it stops syncName from
     * overwriting the field.
     */
    private boolean nameDirty;
    /**
     * Set around programmatic setValue calls so the responder does not treat them as typing.
     */
    private boolean syncing;
    /**
     * Time of the last keystroke in milliseconds, used by containerTick for the 300 ms delay.
     */
    private long nameChanged;
    /**
     * Pixel offset of the channel list, kept between 0 and maximumScroll.
     */
    private double scroll;

    public XaeroReceiverScreen(XaeroReceiverMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 176;
        imageHeight = 225;
        inventoryLabelY = 133;
    }

    public Screen parent() {
        return parent;
    }

    @Override
    protected void init() {
        // The name field is replaced below, so an unsent draft and the field's focus are captured
        // first and restored once the widgets are built.
        String draft = name != null && nameDirty ? name.getValue() : null;
        boolean focused = name != null && name.isFocused();
        super.init();
        // Centres the combined 288-pixel width of list and main panel, then shifts leftPos past
        // the list; on a 400-wide screen this gives (400 - 176 - 112) / 2 + 112 = 168, so the list
        // starts at 56.
        leftPos = (width - imageWidth - 112) / 2 + 112;
        addRenderableWidget(Button.builder(Component.literal("×"), button -> onClose())
            .bounds(leftPos + imageWidth - 20, topPos + 4, 14, 14)
            .build());
        name = addRenderableWidget(new SelectableEditBox(font, leftPos + 8, topPos + 5, 142, 14,
            Component.translatable("gui.create_afn.xaero.name")));
        name.setMaxLength(64);
        // Only user typing marks the name dirty and restarts the delay timer.
        name.setResponder(value -> {
            if (!syncing) {
                nameDirty = true;
                nameChanged = Util.getMillis();
            }
        });
        // Action codes sent to the menu: 0 select, 1 add, 2 remove, 3 rename, 4-6 toggles
        worldMap = addRenderableWidget(Button.builder(
            toggle("gui.create_afn.xaero.world_map", menu.worldMap()),
            button -> action(4))
            .bounds(leftPos + 8, topPos + 61, 160, 20).build());
        minimap = addRenderableWidget(Button.builder(
            toggle("gui.create_afn.xaero.minimap", menu.minimap()),
            button -> action(5))
            .bounds(leftPos + 8, topPos + 84, 160, 20).build());
        longSignal = addRenderableWidget(Button.builder(
            toggle("gui.create_afn.xaero.long_signal", menu.longSignal()),
            button -> action(6))
            .bounds(leftPos + 8, topPos + 107, 160, 20).build());

        int listX = leftPos - 112;
        add = addRenderableWidget(Button.builder(
            Component.translatable("gui.create_afn.xaero.add"),
            button -> action(1))
            .bounds(listX + 6, topPos + imageHeight - 24, 48, 18).build());
        remove = addRenderableWidget(Button.builder(
            Component.translatable("gui.create_afn.xaero.remove"),
            button -> action(2))
            .bounds(listX + 58, topPos + imageHeight - 24, 48, 18).build());

        // Restoring the draft under syncing leaves nameDirty true, so the syncName call below sees
        // a dirty field for the same draftId and keeps the text.
        if (draft != null) {
            syncing = true;
            name.setValue(draft);
            syncing = false;
        }
        syncName();
        updateButtons();
        if (focused)
            setFocused(name);
    }

    private static Component toggle(String key, boolean value) {
        return Component.translatable(key).copy()
            .append(": ")
            .append(Component.translatable(value ? "options.on" : "options.off"));
    }

    /**
     * Sends action 3 only if there is unsent text and the field is bound to a channel; nameDirty
     * is cleared first so the same text is not sent twice.
     */
    private void flushName() {
        if (!nameDirty || draftId == null)
            return;
        nameDirty = false;
        menu.send(3, draftId, name.getValue());
    }

    /**
     * Ignored while the menu is busy; otherwise any pending rename is sent first, then the action
     * for the selected channel with an empty text argument.
     */
    private void action(int action) {
        if (menu.busy())
            return;
        flushName();
        menu.send(action, menu.settings().selected(), "");
    }

    /**
     * Rebinds the field when the current channel's id changes. Otherwise it copies a changed
     * server name only when the field is neither focused nor holding unsent text. The hint comes
     * from channelName with the entry's position in the channel list.
     */
    private void syncName() {
        XaeroReceiverChannels.Entry current = menu.settings().current();
        if (!current.id().equals(draftId) || (!name.isFocused() && !nameDirty
            && !current.name().equals(name.getValue()))) {
            syncing = true;
            name.setValue(current.name());
            syncing = false;
            draftId = current.id();
            nameDirty = false;
        }
        int index = menu.settings().channels().indexOf(current);
        name.setHint(XaeroReceiverClient.channelName(current.name(), index));
    }

    /**
     * All actions are disabled while the menu is busy, yet the name field stays editable because
     * its text is only sent by flushName. Add is capped at 16 channels and remove needs more than
     * one.
     */
    private void updateButtons() {
        boolean ready = !menu.busy();
        worldMap.active = ready;
        longSignal.active = ready;
        name.setEditable(true);
        minimap.active = ready;
        add.active = ready && menu.settings().channels().size() < 16;
        remove.active = ready && menu.settings().channels().size() > 1;
        worldMap.setMessage(toggle("gui.create_afn.xaero.world_map", menu.worldMap()));
        minimap.setMessage(toggle("gui.create_afn.xaero.minimap", menu.minimap()));
        longSignal.setMessage(toggle("gui.create_afn.xaero.long_signal", menu.longSignal()));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        syncName();
        updateButtons();
        // Sends the rename once the menu is idle and 300 ms have passed since the last keystroke;
        // text typed at t = 1000 is sent on the first tick at t >= 1300.
        if (nameDirty && !menu.busy() && Util.getMillis() - nameChanged >= 300L)
            flushName();
    }

    /**
     * Bevelled panel: dark outer border, white highlight, then a grey fill inset by 3 pixels.
     */
    private static void panel(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0xFF373737);
        g.fill(x + 1, y + 1, x + w - 2, y + h - 2, 0xFFFFFFFF);
        g.fill(x + 3, y + 3, x + w - 3, y + h - 3, 0xFFC6C6C6);
    }

    /**
     * Rows are 22 pixels apart and the visible list is imageHeight - 54 = 171 pixels tall, so 10
     * channels give 220 - 171 = 49 pixels of scroll and 7 or fewer give 0.
     */
    private double maximumScroll() {
        return Math.max(0, menu.settings().channels().size() * 22 - (imageHeight - 54));
    }

    @Override
    protected void renderBg(GuiGraphics g, float partial, int mouseX, int mouseY) {
        int listX = leftPos - 112;
        panel(g, listX, topPos, 112, imageHeight);
        panel(g, leftPos, topPos, imageWidth, imageHeight);
        g.drawString(font, Component.translatable("gui.create_afn.xaero.channels"),
            listX + 8, topPos + 9, 0x404040, false);
        // Clamped every frame because the channel count can shrink and leave scroll past the new
        // maximum.
        scroll = Math.clamp(scroll, 0.0D, maximumScroll());
        g.enableScissor(listX + 4, topPos + 24, leftPos - 4, topPos + imageHeight - 30);
        List<XaeroReceiverChannels.Entry> entries = menu.settings().channels();
        for (int i = 0; i < entries.size(); i++) {
            int y = topPos + 25 + i * 22 - (int) scroll;
            // Rows entirely outside the scissor area are skipped; the scissor clips rows that are
            // partly visible.
            if (y + 20 < topPos + 24 || y > topPos + imageHeight - 30)
                continue;
            XaeroReceiverChannels.Entry entry = entries.get(i);
            boolean selected = entry.id().equals(menu.settings().selected());
            boolean hover = mouseX >= listX + 4 && mouseX < leftPos - 4
                && mouseY >= y && mouseY < y + 20;
            if (hover)
                g.fill(listX + 4, y, leftPos - 4, y + 20, 0xFFE0E0E0);
            XaeroReceiverPackets.Snapshot state = XaeroReceiverClient.state(entry.id());
            // Green dot when the client's snapshot for the channel is active, grey when it is
            // inactive or missing.
            int dot = state != null && state.active() ? 0xFF47AD57 : 0xFF888888;
            g.fill(listX + 8, y + 8, listX + 12, y + 12, dot);
            String label = font.plainSubstrByWidth(
                XaeroReceiverClient.channelName(entry.name(), i).getString(), 87);
            g.drawString(font, label, listX + 17, y + 6, selected ? 0xFF245FC4 : 0xFF404040, false);
        }
        g.disableScissor();
        // The lower part of the vanilla chest texture supplies the player inventory background.
        g.blit(CHEST, leftPos, topPos + 129, 0, 126, 176, 96);
        // Slot frames are drawn only for menu slots 36 and 37, each placed from that slot's own
        // coordinates.
        for (int i = 36; i < 38; i++) {
            Slot slot = menu.getSlot(i);
            g.blit(CHEST, leftPos + slot.x - 1, topPos + slot.y - 1, 7, 139, 18, 18);
        }
        g.drawString(font, Component.translatable("gui.create_afn.xaero.frequency"),
            leftPos + 8, topPos + 21, 0x404040, false);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0x404040, false);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Draws only the panels, without calling the inherited background method.
        renderBg(g, partial, mouseX, mouseY);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        int listX = leftPos - 112;
        // A click outside both panels closes the screen on a left click with nothing carried, and
        // is consumed either way so it never reaches slots or widgets.
        if (x < listX || x >= leftPos + imageWidth || y < topPos || y >= topPos + imageHeight) {
            if (button == 0 && menu.getCarried().isEmpty())
                onClose();
            return true;
        }
        // While busy, only clicks in the close button's corner pass through and all others are
        // swallowed.
        if (menu.busy()) {
            if (x >= leftPos + imageWidth - 20 && y < topPos + 19)
                return super.mouseClicked(x, y, button);
            return true;
        }
        if (button == 0 && x >= listX + 4 && x < leftPos - 4
            && y >= topPos + 24 && y < topPos + imageHeight - 30) {
            // Rows start 25 pixels below topPos and repeat every 22; with scroll 0, y = topPos +
            // 60 gives 35 / 22 = 1, the second channel. A click in the 2-pixel gap below a row
            // maps to that row.
            int index = (int) ((y - topPos - 25 + scroll) / 22);
            if (index >= 0 && index < menu.settings().channels().size()) {
                UUID id = menu.settings().channels().get(index).id();
                // Clicking the selected channel does nothing; otherwise the pending rename goes to
                // the old channel and the field loses focus before action 0 selects the new one,
                // so the next syncName rebinds the field.
                if (!id.equals(menu.settings().selected())) {
                    flushName();
                    setFocused(null);
                    name.setFocused(false);
                    menu.send(0, id, "");
                }
            }
            return true;
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // One wheel notch moves one 22-pixel row; the scroll is consumed even outside the list.
        if (x >= leftPos - 112 && x < leftPos)
            scroll = Math.clamp(scroll - vertical * 22.0D, 0.0D, maximumScroll());
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Enter sends the rename at once instead of waiting for the delay.
        if (key == InputConstants.KEY_RETURN && name.isFocused()) {
            flushName();
            return true;
        }
        if (AFNTextInput.consumeKeyPressed(this, key, scan, modifiers))
            return true;
        // Space over a slot goes to the board controller only when the menu is not busy; if the
        // request returns false, the key falls through to the default handling.
        if (key == InputConstants.KEY_SPACE && hoveredSlot != null && !menu.busy()
            && ContainerBoardScreenController.request(this, hoveredSlot.index)) {
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    /**
     * Pointer coordinates are returned unchanged.
     */
    @Override
    public double afnBoardPointerX(double scaledX) {
        return scaledX;
    }

    @Override
    public double afnBoardPointerY(double scaledY) {
        return scaledY;
    }

    @Override
    public boolean afnBoardShortcutBlocked() {
        return menu.busy();
    }

    @Override
    public void onClose() {
        // Ignored unless this screen is the one shown, so a call after it has been replaced does
        // nothing.
        if (minecraft == null || minecraft.screen != this)
            return;
        flushName();
        // With a parent, popping the top GUI layer returns to it; otherwise the screen is cleared.
        if (parent != null)
            minecraft.popGuiLayer();
        else
            minecraft.setScreen(null);
    }

    @Override
    public void removed() {
        // Releases this screen from XaeroReceiverClient before the inherited cleanup.
        XaeroReceiverClient.releaseMenu(this);
        super.removed();
    }
}
