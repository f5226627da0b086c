/*
 * Drives the cash register container screen: a digits-only amount box, a 1 to 10 second duration
 * slider and the menu's currency name clipped to its field. Both controls send through
 * CashRegisterPackets.configure. Amount edits are debounced by containerTick counting saveDelay
 * down, while the slider sends on release, on arrow keys or on other non-drag value changes. init
 * reads the draft amount and slider position from the old widgets before replacing them, so both
 * survive rebuilds. Closing flushes both before the screen goes.
 */
package com.daltedex.client.screen;

import com.daltedex.DalteDex;
import com.daltedex.trading.cashregister.CashRegisterMenu;
import com.daltedex.trading.cashregister.CashRegisterPackets;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * Cash Register UI rendered entirely from {@code cash_register.png}.
 *
 * <p>The top block holds currency, amount and duration. Amount saves use a short
 * debounce, while duration submits on release or keyboard adjustment. The currency
 * name is clipped to its field.
 */
public final class CashRegisterScreen extends AbstractContainerScreen<CashRegisterMenu> {
    private static final ResourceLocation BACKGROUND =
            DalteDex.id("textures/gui/cash_register.png");
    private static final int INK = 0x404040;
    /**
     * Currency name field relative to the image corner; the name is clipped to 48 pixels and
     * hovering this area can show it in full.
     */
    private static final int CURRENCY_X = 30;
    private static final int CURRENCY_Y = 42;
    private static final int CURRENCY_WIDTH = 48;
    private static final Component INVENTORY = Component.translatable(
            "gui.create_afn.device.player_inventory");

    private SelectableEditBox price;
    private DurationSlider duration;
    /**
     * Amount last sent, or the server's initial one; each save compares against it so an unchanged
     * amount is never resent.
     */
    private String lastPrice;
    /**
     * Ticks left until the debounced amount save; 0 means no save is pending.
     */
    private int saveDelay;

    public CashRegisterScreen(CashRegisterMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 176;
        imageHeight = 168;
        titleLabelX = 8;
        titleLabelY = 6;
        inventoryLabelX = 8;
        inventoryLabelY = 74;
        // The stored server price is the baseline, so it is not resent as a local edit.
        lastPrice = menu.initialPrice();
    }

    @Override
    protected void init() {
        // Read before super.init clears the widgets; on the first init the menu's initial price
        // and duration are used.
        String draft = price == null ? lastPrice : price.getValue();
        int seconds = duration == null ? menu.initialDuration() : duration.seconds();
        super.init();

        price = addRenderableWidget(new SelectableEditBox(
                font, leftPos + 128, topPos + 18, 40, 16, label("amount")));
        price.setMaxLength(12296);
        // An edit that would leave any character other than 0 to 9 is rejected.
        price.setFilter(text -> text.codePoints().allMatch(
                c -> c >= '0' && c <= '9'));
        price.setValue(draft);
        // Each edit restarts an 8-tick countdown, so the amount is saved 8 container ticks after
        // the last change.
        price.setResponder(text -> saveDelay = 8);

        duration = addRenderableWidget(
                new DurationSlider(leftPos + 82, topPos + 37, seconds));
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.blit(BACKGROUND, leftPos, topPos, 0, 0,
                imageWidth, imageHeight, imageWidth, imageHeight);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Coordinates here are relative to the image corner, unlike in render.
        graphics.drawString(font, title, titleLabelX, titleLabelY, INK, false);
        graphics.drawString(font, INVENTORY, inventoryLabelX, inventoryLabelY, INK, false);
        graphics.drawString(font, label("currency"), 8, 23, INK, false);
        graphics.drawString(font, label("amount"), 82, 22, INK, false);
        // Long currency names are clipped with an ellipsis. FormattedText preserves
        // item-name styling while the visual-order conversion keeps right-to-left
        // names legible after clipping.
        Component name = currencyName();
        FormattedCharSequence text = name.getVisualOrderText();
        // Only names wider than 48 pixels are cut; the cut leaves room for the ellipsis so the
        // result still fits in 48.
        if (font.width(text) > CURRENCY_WIDTH) {
            MutableComponent ellipsis = Component.literal("…");
            FormattedText clipped = font.substrByWidth(
                    name, CURRENCY_WIDTH - font.width(ellipsis));
            text = Language.getInstance().getVisualOrder(
                    FormattedText.composite(clipped, ellipsis));
        }
        graphics.drawString(font, text, CURRENCY_X, CURRENCY_Y, INK, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        // Shows the full name only when it was actually clipped; 9 is the height of the hover box.
        if (isHovering(CURRENCY_X, CURRENCY_Y, CURRENCY_WIDTH, 9, mouseX, mouseY)) {
            Component name = currencyName();
            if (font.width(name) > CURRENCY_WIDTH) {
                graphics.renderTooltip(font, name, mouseX, mouseY);
            }
        }
    }

    private Component currencyName() {
        ItemStack sample = menu.currencySample();
        return sample.isEmpty() ? label("empty_currency") : sample.getHoverName();
    }

    @Override
    protected void containerTick() {
        // Counts down only while a save is pending and saves once on the tick it reaches 0.
        if (saveDelay > 0 && --saveDelay == 0) savePrice();
    }

    /** Send the price once it changed and holds a non-zero digit. */
    private void savePrice() {
        if (price == null) return;
        String value = price.getValue();
        // Empty or all-zero amounts such as 000 are never sent.
        if (value.equals(lastPrice)
                || value.chars().noneMatch(c -> c >= '1' && c <= '9')) return;
        lastPrice = value;
        // Amount saves pass 0 as the duration, while duration saves pass an empty amount.
        CashRegisterPackets.configure(menu, value, 0);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Enter saves at once, skipping the remaining debounce.
        if (price.isFocused() && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)) {
            savePrice();
            return true;
        }
        // Other keys except Escape reach the focused box first so they are not also handled as
        // screen shortcuts; the key counts as used if the box handled it or lost focus.
        if (price.isFocused() && price.canConsumeInput() && key != GLFW.GLFW_KEY_ESCAPE) {
            return price.keyPressed(key, scan, modifiers) || !price.isFocused();
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        // TextInputPointerRouter gets the first chance at drags and releases, before the default
        // container handling.
        return TextInputPointerRouter.drag(this, x, y, button, dx, dy)
                || super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // Finish a slider drag even when the pointer is released outside it.
        if (duration.dragging && button == 0) {
            // Left button only; ends the slider drag and submits, then clears the screen's own
            // drag state.
            duration.onRelease(x, y);
            setDragging(false);
            return true;
        }
        return TextInputPointerRouter.release(this, x, y, button)
                || super.mouseReleased(x, y, button);
    }

    @Override
    public void onClose() {
        // Flushes both settings regardless of the debounce; each call sends only if its value
        // changed.
        savePrice();
        if (duration != null) duration.submit();
        super.onClose();
    }

    private static Component label(String key, Object... arguments) {
        return Component.translatable("gui.create_afn.cash_register." + key, arguments);
    }

    /**
     * Keeps no seconds field: seconds() is always derived from the slider value.
     */
    private final class DurationSlider extends AbstractSliderButton {
        private int sent;
        private boolean dragging;

        DurationSlider(int x, int y, int seconds) {
            super(x, y, 86, 20, Component.empty(), (seconds - 1) / 9.0);
            sent = seconds;
            updateMessage();
        }

        int seconds() {
            // Maps 0 to 1 onto 1 to 10 seconds; 0.5 gives 1 + round(4.5) = 6.
            return 1 + (int) Math.round(value * 9.0);
        }

        @Override
        protected void updateMessage() {
            setMessage(label("duration", seconds()));
        }

        @Override
        protected void applyValue() {
            // Clicks and drags wait for release; other value changes send at once.
            if (!dragging) submit();
        }

        @Override
        public void onClick(double x, double y) {
            // Set before super.onClick so the value applied on press does not send a packet.
            dragging = true;
            super.onClick(x, y);
        }

        @Override
        public void onRelease(double x, double y) {
            super.onRelease(x, y);
            dragging = false;
            submit();
        }

        @Override
        public boolean keyPressed(int key, int scan, int modifiers) {
            if (key != GLFW.GLFW_KEY_LEFT && key != GLFW.GLFW_KEY_RIGHT) {
                return super.keyPressed(key, scan, modifiers);
            }
            // Steps one second from the current whole number, clamped to 1 to 10; at 10 a right
            // arrow leaves the value unchanged and submit sends nothing.
            int next = Math.clamp(seconds() + (key == GLFW.GLFW_KEY_RIGHT ? 1 : -1), 1, 10);
            value = (next - 1) / 9.0;
            updateMessage();
            submit();
            return true;
        }

        private void submit() {
            int next = seconds();
            if (next == sent) return;
            sent = next;
            CashRegisterPackets.configure(menu, "", next);
        }
    }
}
