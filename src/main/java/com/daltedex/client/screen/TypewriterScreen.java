/*
 * Lets the player bind keys on a held typewriter item, in two views chosen by `key`. While `key`
 * is -1 it shows a keyboard: one button per code in TypewriterKeys.ROWS, plus mode tabs and a Done
 * button. Picking a key, in any mode but BYPASS, tells the menu which key it is and rebuilds the
 * screen as an editor for strength, channel text and the two frequency slots. Confirm and clear
 * send Edit or Clear packets and set `pending`, which blocks input until the static `saved`
 * handler gets the matching ack. An accepted ack reloads `bindings` from the item and returns to
 * the keyboard.
 */
package com.daltedex.client.screen;

import com.daltedex.DalteDex;
import com.daltedex.api.channel.ChannelTextLimits;
import com.daltedex.client.ContainerBoardPointerHost;
import com.daltedex.client.ContainerBoardScreenController;
import com.daltedex.client.gui.GuiSprites;
import com.daltedex.typewriter.TypewriterKeys;
import com.daltedex.typewriter.TypewriterMenu;
import com.daltedex.typewriter.TypewriterPackets;
import com.mojang.blaze3d.platform.InputConstants;
import com.simibubi.create.foundation.gui.AllGuiTextures;
import com.simibubi.create.foundation.gui.AllIcons;
import com.simibubi.create.foundation.gui.widget.IconButton;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.createmod.catnip.gui.element.ScreenElement;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/** Typewriter keyboard: pick a key to bind, then edit its mode, strength, channel text and frequency items. */
public final class TypewriterScreen extends AbstractContainerScreen<TypewriterMenu> implements ContainerBoardPointerHost {
    /**
     * `nativeSheet` records whether this texture exists; each draw path either blits from it or
     * falls back to vanilla sprites and COLORS tints.
     */
    private static final ResourceLocation SHEET = simulated("textures/gui/linked_typewriter/linked_typewriter.png");
    private static final ResourceLocation ICONS = simulated("textures/gui/icons.png");
    private static final ResourceLocation MODE_ICONS = DalteDex.id("textures/gui/typewriter_modes.png");
    private static final ResourceLocation KEY_HINT = simulated("widgets/item_background");
    private static final ResourceLocation PANEL = ResourceLocation.withDefaultNamespace("popup/background");
    private static final ResourceLocation BUTTON = ResourceLocation.withDefaultNamespace("widget/button");
    // Key tint per mode, indexed by mode ordinal
    private static final int[] COLORS = {0xFFFFD779, 0xFFFF786E, 0xFF87D490, 0xFFABABAB};
    /**
     * One binding per key code, filled by refresh. drawKey and keyHint use the result of
     * bindings.get without a null check, so every drawn code must have an entry.
     */
    private final Map<Integer, TypewriterKeys.Binding> bindings = new HashMap<>();
    /**
     * The selected mode applies to the next chosen key and is sent in the Edit packet. It also
     * sets the editor's extra height.
     */
    private TypewriterKeys.Mode mode = TypewriterKeys.Mode.PULSE;
    /**
     * A `key` of -1 means the keyboard view; any other value is the GLFW code being edited.
     * left/top anchor the 246x127 keyboard panel and editX/editY the editor. `extension` is the
     * extra editor height: 42 in CHANNEL mode, which has a text box, otherwise 22.
     */
    private int key = -1, strength, left, top, editX, editY, extension;
    /**
     * The inventory slot under the cursor at a plain left press in the editor; mouseReleased takes
     * it and clears it.
     */
    private Slot dragSource;
    /**
     * Set when a press starts on a child widget, so the drag and release go to the focused widget
     * instead of slot handling.
     */
    private boolean widgetPress;
    private String text = "";
    /**
     * Set from sending Edit or Clear until `saved` handles the ack. While it is set, clicks, mode
     * tabs, back and close are ignored.
     */
    private boolean pending, nativeSheet;
    private Component error;
    /**
     * Reset to -1 in every renderBg and set by drawKey on hover; render then draws the popup over
     * the widgets.
     */
    private int hoveredKey, hintX, hintY;

    /**
     * refresh runs here so `bindings` is filled before the first draw.
     */
    public TypewriterScreen(TypewriterMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        refresh();
    }

    private static ResourceLocation simulated(String path) {
        return ResourceLocation.fromNamespaceAndPath("simulated", path);
    }

    /**
     * Reads the typewriter data from the item in the menu's hand and stores a binding for each key
     * code. With no player the map stays empty.
     */
    private void refresh() {
        var player = Minecraft.getInstance().player;
        if (player == null) return;
        CompoundTag data = TypewriterKeys.data(player.getItemInHand(menu.hand));
        for (int[] row : TypewriterKeys.ROWS)
            for (int code : row) bindings.put(code, TypewriterKeys.read(data, code, player.registryAccess()));
    }

    private static Component label(TypewriterKeys.Mode mode) {
        return Component.translatable("gui.create_afn.typewriter." + mode.name().toLowerCase(Locale.ROOT));
    }

    private static Component keyName(int code) {
        return InputConstants.Type.KEYSYM.getOrCreate(code).getDisplayName();
    }

    /**
     * Runs on every rebuildWidgets. The image size must be set before super.init, which centres
     * leftPos/topPos from it. For example, the CHANNEL editor gives imageHeight 180 + 42 = 222.
     * left/top always use 246x127, so the keyboard backdrop stays in place in the editor.
     */
    @Override protected void init() {
        extension = mode == TypewriterKeys.Mode.CHANNEL ? 42 : 22;
        imageWidth = key < 0 ? 246 : 214;
        imageHeight = key < 0 ? 127 : 180 + extension;
        super.init();
        // Moves the player slots below the editor controls, for example an offset of 112 outside
        // CHANNEL mode.
        if (key >= 0) menu.positionInventory(minecraft.player.getInventory(), 90 + extension);
        nativeSheet = minecraft.getResourceManager().getResource(SHEET).isPresent();
        left = (width - 246) / 2;
        top = (height - 127) / 2;
        editX = (width - 214) / 2;
        editY = topPos;
        if (key < 0) keyboard();
        else editor();
    }

    /**
     * Rows are 14px tall, starting 21px below top. x moves on by keyWidth, so keys pack left to
     * right, and renderBg repeats the same layout.
     */
    private void keyboard() {
        int y = top + 21;
        for (int[] row : TypewriterKeys.ROWS) {
            int x = left + 8;
            for (int code : row) {
                int w = keyWidth(code);
                // Hover also counts keyboard focus, so tab navigation shows the key hint too.
                addRenderableWidget(new Button(x, y, w, 14, keyName(code), b -> choose(code), Supplier::get) {
                    @Override protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
                        drawKey(g, code, getX(), getY(), getWidth(), isHovered() || isFocused() && minecraft.getLastInputType().isKeyboard());
                    }
                });
                x += w;
            }
            y += 14;
        }
        // Tabs are spaced 20px by ordinal. A click is ignored while pending or on the current
        // mode; otherwise it rebuilds the widgets so the green highlight moves.
        for (var m : TypewriterKeys.Mode.values()) {
            var symbol = switch (m) {
                case PULSE -> modeIcon(0);
                case TOGGLE -> modeIcon(16);
                case CHANNEL -> modeIcon(32);
                case BYPASS -> AllIcons.I_DISABLE;
            };
            IconButton tab = icon(left + 8 + m.ordinal() * 20, top + 103, symbol, label(m), () -> {
                if (!pending && mode != m) {
                    mode = m;
                    error = null;
                    rebuildWidgets();
                }
            });
            // `green` makes the drawBg override below use the green background.
            tab.green = mode == m;
            tab.setTooltip(Tooltip.create(label(m).copy().append("\n").append(Component.translatable(
                    "gui.create_afn.typewriter." + m.name().toLowerCase(Locale.ROOT) + "_hint"))));
        }
        icon(left + 213, top + 103, AllIcons.I_CONFIRM, Component.translatable("gui.done"), this::onClose);
    }

    /**
     * Width in pixels, default 14; the keyboard buttons and the renderBg backdrop both use it, so
     * they line up.
     */
    private static int keyWidth(int code) {
        return switch (code) {
            case GLFW.GLFW_KEY_SPACE -> 88;
            case GLFW.GLFW_KEY_BACKSLASH, GLFW.GLFW_KEY_TAB -> 20;
            case GLFW.GLFW_KEY_ENTER -> 28;
            case GLFW.GLFW_KEY_BACKSPACE, GLFW.GLFW_KEY_CAPS_LOCK -> 26;
            case GLFW.GLFW_KEY_LEFT_SHIFT -> 32;
            case GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL -> 18;
            case GLFW.GLFW_KEY_RIGHT_SHIFT -> 22;
            default -> 14;
        };
    }

    /**
     * Takes a 16x16 cell at u from a 48x16 texture holding three icons side by side.
     */
    private static ScreenElement modeIcon(int u) {
        return (graphics, x, y) -> graphics.blit(MODE_ICONS, x, y, u, 0, 16, 16, 48, 16);
    }

    /**
     * The tooltip shows only when the button is hovered or keyboard-focused. Returns the widget
     * after adding it.
     */
    private IconButton icon(int x, int y, ScreenElement icon, Component name, Runnable action) {
        var button = new IconButton(x, y, icon) {
            @Override protected void drawBg(GuiGraphics graphics, AllGuiTextures background) {
                super.drawBg(graphics, green ? AllGuiTextures.BUTTON_GREEN : background);
            }
            protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                if (isHovered() || isFocused() && minecraft.getLastInputType().isKeyboard())
                    setTooltipForNextRenderPass(getTooltip().toCharSequence(minecraft));
            }
        };
        button.withCallback(action);
        button.setMessage(name);
        button.setTooltip(Tooltip.create(name));
        return addRenderableWidget(button);
    }

    /**
     * A key counts as bound when it is assigned or its mode is BYPASS. The fallback unpacks the
     * ARGB colour, for example 0xFFFF786E gives r 1, g 120/255 ≈ .47, b 110/255 ≈ .43; the sheet
     * uses its own tints. Hover lowers the cap by 2px.
     */
    private void drawKey(GuiGraphics g, int code, int x, int y, int w, boolean hover) {
        TypewriterKeys.Binding binding = bindings.get(code);
        boolean bound = binding.assigned() || binding.mode() == TypewriterKeys.Mode.BYPASS;
        int capY = y + (hover ? 2 : 0);
        if (bound && !nativeSheet) {
            int c = COLORS[binding.mode().ordinal()];
            g.setColor(((c >> 16) & 255) / 255f, ((c >> 8) & 255) / 255f, (c & 255) / 255f, 1f);
        } else if (bound) switch (binding.mode()) {
            case PULSE -> g.setColor(1f, 1f, 1f, 1f);
            case TOGGLE -> g.setColor(1f, .43f, .53f, 1f);
            case CHANNEL -> g.setColor(.43f, 1f, .70f, 1f);
            case BYPASS -> g.setColor(.44f, .56f, .98f, 1f);
        }
        // Draws a 6px left cap, repeated 2px middle strips and a 6px right cap; u is 60 when
        // bound, 73 when not. Width 28 gives strips at i = 6..20, which is 8 × 2 = 16px, and 6 +
        // 16 + 6 = 28.
        if (nativeSheet) {
            int u = bound ? 60 : 73;
            blit(g, x, capY, u, 127, 6, 14);
            for (int i = 6; i < w - 6; i += 2) blit(g, x + i, capY, u + 6, 127, 2, 14);
            blit(g, x + w - 6, capY, u + 8, 127, 6, 14);
        } else g.blitSprite(BUTTON, x, capY, w, 14);
        // Resets the tint so the later draws are not coloured.
        g.setColor(1f, 1f, 1f, 1f);
        int arrow = switch (code) {
            case GLFW.GLFW_KEY_UP -> 0;
            case GLFW.GLFW_KEY_LEFT -> 1;
            case GLFW.GLFW_KEY_DOWN -> 2;
            case GLFW.GLFW_KEY_RIGHT -> 3;
            default -> -1;
        };
        // Arrow keys get tinted icons from ICONS at v = arrow × 16. The fallback prints only
        // labels one character long.
        if (nativeSheet && arrow >= 0) {
            g.setColor(.36f, .20f, .13f, 1f);
            g.blit(ICONS, x + 3, capY + 4, 0, arrow * 16, 32, 16, 16, 64, 64);
            g.setColor(1f, 1f, 1f, 1f);
        } else if (!nativeSheet && keyName(code).getString().length() == 1)
            g.drawCenteredString(font, keyName(code), x + w / 2, capY + 3, bound ? COLORS[binding.mode().ordinal()] : 0xFFCCCCCC);
        // Saves the hover for keyHint; hintY uses the unlowered y so the popup does not jump.
        if (hover) {
            hoveredKey = code;
            hintX = x + w / 2;
            hintY = y;
        }
    }

    /**
     * BYPASS saves at once with the existing strength and empty text, without the editor.
     * Otherwise the editor starts from the binding's strength and text, the menu is told the key
     * code, and the widgets are rebuilt as the editor.
     */
    private void choose(int code) {
        if (pending) return;
        error = null;
        var b = bindings.get(code);
        if (mode == TypewriterKeys.Mode.BYPASS) {
            submit(code, b.strength(), "");
            return;
        }
        key = code;
        strength = b.strength();
        text = b.text();
        menuAction(code);
        rebuildWidgets();
    }

    /**
     * The slider maps 0..1 to a strength of 0..15 by rounding; for example 0.5 → 7.5 → 8. It
     * starts at strength / 15.
     */
    private void editor() {
        addRenderableWidget(new AbstractSliderButton(editX + 19, editY + 52, 176, 16, Component.empty(), strength / 15d) {
            { updateMessage(); }
            @Override protected void updateMessage() {
                setMessage(Component.translatable("gui.create_afn.typewriter.strength", Math.round(value * 15)));
            }
            @Override protected void applyValue() { strength = (int)Math.round(value * 15); }
        });
        // The text box exists only in CHANNEL mode. Its responder keeps `text` current, and its
        // length is capped by ChannelTextLimits.
        if (mode == TypewriterKeys.Mode.CHANNEL) {
            var content = new EditBox(font, editX + 19, editY + 72, 176, 16, Component.translatable("gui.create_afn.typewriter.content"));
            content.setMaxLength(ChannelTextLimits.maximumUtf16Length());
            content.setValue(text);
            content.setHint(Component.translatable("gui.create_afn.typewriter.content"));
            content.setResponder(v -> text = v);
            addRenderableWidget(content);
        }
        // Only CHANNEL mode sends the text; other modes send an empty string.
        icon(editX + 156, editY + 31, AllIcons.I_CONFIRM, Component.translatable("gui.done"), () -> submit(key, strength, mode == TypewriterKeys.Mode.CHANNEL ? text : ""));
        icon(editX + 135, editY + 31, AllIcons.I_CONFIG_BACK, Component.translatable("gui.cancel"), this::back);
        // Sends a Clear for the current key and waits for the ack the same way as submit.
        icon(editX + 179, editY + 31, AllIcons.I_TRASH, Component.translatable("gui.create_afn.typewriter.clear_pair"), () -> {
            if (pending) return;
            ContainerBoardScreenController.clear();
            pending = true;
            PacketDistributor.sendToServer(new TypewriterPackets.Clear(menu.token, key));
        });
    }

    /**
     * Applies the button id on the client menu and sends it to the server so both menus agree.
     */
    private void menuAction(int action) {
        menu.clickMenuButton(minecraft.player, action);
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, action);
    }

    /**
     * Ignored while pending. Clears the board controller, locks the screen and sends the current
     * mode with the given values.
     */
    private void submit(int code, int power, String value) {
        if (pending) return;
        ContainerBoardScreenController.clear();
        pending = true;
        PacketDistributor.sendToServer(new TypewriterPackets.Edit(menu.token, code, mode, power, value));
    }

    /**
     * Static handler for the server's ack. It does nothing unless the open screen is a
     * TypewriterScreen with the same session token. An accepted ack reloads bindings and returns
     * to the keyboard; a rejected one keeps the editor open and shows an error.
     */
    public static void saved(TypewriterPackets.Saved ack) {
        if (!(Minecraft.getInstance().screen instanceof TypewriterScreen s) || s.menu.token != ack.session()) return;
        s.pending = false;
        if (ack.accepted()) {
            s.refresh();
            s.back();
        } else s.error = Component.translatable("gui.create_afn.typewriter.rejected");
    }

    /**
     * Ignored while pending. From the editor it resets the view to the keyboard and drops the drag
     * and the error.
     */
    private void back() {
        if (pending) return;
        ContainerBoardScreenController.clear();
        // Button id outside the key-code range: leaves the key editor
        if (key >= 0) menuAction(400);
        key = -1;
        dragSource = null;
        error = null;
        rebuildWidgets();
    }

    /**
     * Closing from the editor returns to the keyboard; while pending, close does nothing.
     */
    @Override public void onClose() { if (!pending) { if (key >= 0) back(); else super.onClose(); } }

    /**
     * Clicks are swallowed while pending. A focused widget not under the pointer loses focus. In
     * the editor, a plain left click with an empty cursor (no shift, no touchscreen) records the
     * first of the 36 inventory slots under the pointer that has an item the player can pick up.
     */
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (pending) return true;
        dragSource = null;
        widgetPress = getChildAt(mouseX, mouseY).isPresent();
        if (getFocused() != null && !getFocused().isMouseOver(mouseX, mouseY))
            setFocused(null);
        if (key >= 0 && button == 0 && menu.getCarried().isEmpty() && !hasShiftDown() &&
                !minecraft.options.touchscreen().get())
            for (int i = 0; i < 36; i++) {
                var slot = menu.getSlot(i);
                if (slot.hasItem() && slot.mayPickup(minecraft.player)
                        && isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY)) {
                    dragSource = slot;
                    break;
                }
            }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * A drag that started on a widget, such as the slider, goes only to the focused widget, so the
     * container does not start a slot drag.
     */
    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (widgetPress && getFocused() != null)
            return getFocused().mouseDragged(mouseX, mouseY, button, dragX, dragY);
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * A press that started on a widget, or any release while pending, ends here and is passed to
     * the focused widget.
     */
    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (widgetPress || pending) {
            widgetPress = false;
            setDragging(false);
            if (getFocused() != null)
                getFocused().mouseReleased(mouseX, mouseY, button);
            return true;
        }

        Slot source = dragSource;
        dragSource = null;
        // The check below needs the source slot to be empty and the cursor to hold items after
        // this call, meaning the stack left the source during the press.
        boolean handled = super.mouseReleased(mouseX, mouseY, button);
        // A drag from an inventory slot released over a frequency slot: place the carried item there,
        // then put the carried stack back into its source slot.
        if (button == 0 && key >= 0 && source != null && !menu.getCarried().isEmpty() && !source.hasItem())
            for (int i = 0; i < 2; i++) {
                Slot target = menu.getSlot(36 + i);
                if (isHovering(target.x, target.y, 16, 16, mouseX, mouseY)) {
                    slotClicked(target, target.index, 0, ClickType.PICKUP);
                    slotClicked(source, source.index, 0, ClickType.PICKUP);
                    return true;
                }
            }
        return handled;
    }

    /**
     * Board pointer positions are plain screen coordinates.
     */
    @Override public double afnBoardPointerX(double screenX) { return screenX; }
    @Override public double afnBoardPointerY(double screenY) { return screenY; }
    /**
     * Board shortcuts are off in the keyboard view and while pending.
     */
    @Override public boolean afnBoardShortcutBlocked() { return pending || key < 0; }

    /**
     * While the text box is focused, every key except Escape goes to it; returning canConsumeInput
     * keeps typed keys away from the container's own key handling.
     */
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (getFocused() instanceof EditBox box && box.isFocused() && keyCode != GLFW.GLFW_KEY_ESCAPE)
            return box.keyPressed(keyCode, scanCode, modifiers) || box.canConsumeInput();
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Blits from SHEET, assuming the default 256x256 texture size.
     */
    private void blit(GuiGraphics g, int x, int y, int u, int v, int w, int h) {
        g.blit(SHEET, x, y, u, v, w, h);
    }

    /**
     * Centres the text within w, 4px below y: dark on the sheet, white on the fallback.
     */
    private void title(GuiGraphics g, Component name, int x, int y, int w) {
        g.drawString(font, name, x + (w - font.width(name)) / 2, y + 4, nativeSheet ? 0x592424 : 0xFFFFFF, false);
    }

    /**
     * In the editor it adds slot tooltips and a hint for an empty frequency slot; on the keyboard
     * it adds the key popup. The error draws above whichever panel is shown.
     */
    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        if (key >= 0) {
            renderTooltip(g, mouseX, mouseY);
            if (hoveredSlot != null && hoveredSlot.index >= 36 && !hoveredSlot.hasItem() && menu.getCarried().isEmpty())
                g.renderTooltip(font, Component.translatable("gui.create_afn.typewriter.frequency_select"), mouseX, mouseY);
        } else if (hoveredKey >= 0) keyHint(g);
        if (error != null) g.renderTooltip(font, error, width / 2 - font.width(error) / 2, key < 0 ? top : editY + 19);
    }

    /**
     * Left empty so the container's default labels are not drawn; title() draws the headings
     * instead.
     */
    @Override protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) { }

    /**
     * super.render calls this before the widgets, so resetting hoveredKey here clears an old
     * hover. In the editor the keyboard is redrawn as a still backdrop with no hover, then dimmed
     * by a fill at alpha 0x99 before the editor panel.
     */
    @Override protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        hoveredKey = -1;
        if (nativeSheet) blit(g, left, top, 0, 0, 246, 127);
        else g.blitSprite(PANEL, left, top, 246, 127);
        title(g, title, left, top, 238);
        if (key < 0) {
            if (nativeSheet) blit(g, left + 184, top + 103, 100, 103, 18, 18);
            g.pose().pushPose();
            // Draws the held item at double size; x is clamped to stay 32px inside the right edge.
            g.pose().translate(Math.min(left + 234, width - 32), top + 120, 0);
            g.pose().scale(2, 2, 1);
            g.renderItem(minecraft.player.getItemInHand(menu.hand), 0, 0);
            g.pose().popPose();
        } else {
            int y = top + 21;
            for (int[] row : TypewriterKeys.ROWS) {
                int x = left + 8;
                for (int code : row) {
                    drawKey(g, code, x, y, keyWidth(code), false);
                    x += keyWidth(code);
                }
                y += 14;
            }
            g.fill(0, 0, width, height, 0x99000000);
            drawEditor(g);
        }
    }

    /**
     * The sheet is drawn in three slices: a 50px top, a one-pixel row at v 173 stretched to
     * `extension`, and a 30px bottom, so the height is 80 + extension, the same as the fallback
     * panel. The slot frames sit 1px outside slots 36 and 37.
     */
    private void drawEditor(GuiGraphics g) {
        if (nativeSheet) {
            blit(g, editX, editY, 0, 145, 214, 50);
            g.blit(SHEET, editX, editY + 50, 214, extension, 0, 173, 214, 1, 256, 256);
            blit(g, editX, editY + 50 + extension, 0, 195, 214, 30);
        } else g.blitSprite(PANEL, editX, editY, 214, 80 + extension);
        for (int i = 0; i < 2; i++) {
            var slot = menu.getSlot(36 + i);
            (i == 0 ? GuiSprites.FILTER_SLOT : GuiSprites.FILTER_SLOT_SELECTED)
                    .draw(g, leftPos + slot.x - 1, topPos + slot.y - 1);
        }
        title(g, label(mode), editX, editY, 214);
        // Cuts the key name to 62px.
        g.drawString(font, font.plainSubstrByWidth(keyName(key).getString(), 62), editX + 22, editY + 36, 0xFFFFFF);
        // The inventory panel moves down with `extension`.
        int invY = editY + 72 + extension;
        AllGuiTextures.PLAYER_INVENTORY.render(g, editX + 19, invY);
        g.drawString(font, Component.translatable("container.inventory"), editX + 27, invY + 6, 0x404040, false);
    }

    /**
     * The popup is at least 44px wide or text width + 10, clamped inside the screen and placed
     * 44px above the key with y at least 1. z 350 puts it over items. It shows the binding's two
     * items and the key name, plus the mode when bound.
     */
    private void keyHint(GuiGraphics g) {
        var b = bindings.get(hoveredKey);
        Component name = keyName(hoveredKey);
        if (b.assigned() || b.mode() == TypewriterKeys.Mode.BYPASS)
            name = Component.empty().append(name).append(" · ").append(label(b.mode()));
        int w = Math.max(44, font.width(name) + 10);
        int x = Math.clamp(hintX - w / 2, 0, width - w), y = Math.max(1, hintY - 44);
        g.pose().pushPose();
        g.pose().translate(0, 0, 350);
        g.blitSprite(nativeSheet ? KEY_HINT : PANEL, x, y, w, 36);
        int sx = x + (w - 36) / 2;
        if (nativeSheet) {
            blit(g, sx, y + 3, 0, 127, 36, 18);
            blit(g, hintX - 9, y + 34, 36, 127, 18, 11);
        } else {
            GuiSprites.FILTER_SLOT.draw(g, sx, y + 3);
            GuiSprites.FILTER_SLOT_SELECTED.draw(g, sx + 18, y + 3);
        }
        g.renderItem(b.first(), sx + 1, y + 4);
        g.renderItem(b.second(), sx + 19, y + 4);
        g.drawString(font, name, x + (w - font.width(name)) / 2, y + 23, nativeSheet ? 0x332324 : 0xFFFFFF, false);
        g.pose().popPose();
    }
}
