/*
 * Base for the trading container screens. It sizes and centers the panel from layout coordinates,
 * draws backgrounds, sprites and stretched frames from one widgets texture, and builds borderless
 * text fields. Key, character, drag and release events go to the focused field first, then to
 * mouse buttons captured by an earlier press, and are swallowed while the subclass reports a
 * modal; otherwise they reach the container screen. A static packet hook sets a deadline on the
 * open screen whose menu id matches, and render overlays a wrapped overflow notice until that
 * deadline passes.
 */
package com.daltedex.trading.ui.client;

import com.daltedex.DalteDex;
import com.daltedex.client.screen.SelectableEditBox;
import com.daltedex.ticket.TicketCurrency;
import com.daltedex.trading.ui.TradeUiLayout;
import com.daltedex.trading.ui.TradeUiPackets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

abstract class TradingScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {
    protected static final int INK = 0xFF353535;
    protected static final int PAPER = 0xFFF6F6F6;
    protected static final int MUTED = 0xFFBFBFBF;
    protected static final int GOLD = 0xFFE9C978;

    /**
     * Every sprite, frame and slot is cut from this one texture, which the blits treat as 256 by
     * 180 pixels.
     */
    private static final ResourceLocation WIDGETS = texture("widgets");
    /**
     * Source rectangles by sprite name, filled lazily by source() and shared by all trading
     * screens.
     */
    private static final Map<String, TradeUiLayout.Box> SPRITES = new HashMap<>();
    private static final TradeUiLayout.Box RED = TradeUiLayout.box("sprites", "redSlot");
    private static final TradeUiLayout.Box BLUE = TradeUiLayout.box("sprites", "blueSlot");
    private static final Component FUNDING_OVERFLOW = Component.translatable("gui.create_afn.storage_folio.currency_overflow");

    /**
     * The one field receiving keys and characters; focus() keeps it unique.
     */
    private SelectableEditBox activeField;
    /**
     * Bit n is set while mouse button n is held after a press this screen consumed, so the
     * matching drag and release never reach the container.
     */
    private int capturedButtons;
    /**
     * Millisecond deadline for the overflow notice; 0 means no notice.
     */
    private long fundingNoticeUntil;

    TradingScreen(M menu, Inventory inventory, Component title, String size) {
        super(menu, inventory, title);
        dimensions(size);
    }

    /**
     * Reads width (index 0) and height (index 1) of the named size entry, then recenters the panel
     * in the current window.
     */
    protected final void dimensions(String size) {
        imageWidth = TradeUiLayout.coord(0, "sizes", size);
        imageHeight = TradeUiLayout.coord(1, "sizes", size);
        // Example: window width 427 and imageWidth 176 give (427 - 176) / 2 = 125 after integer
        // division.
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Once the deadline has passed, the else branch resets it to 0.
        if (fundingNoticeUntil != 0L && Util.getMillis() < fundingNoticeUntil) {
            // Lines wrap to the window width minus a 16 px margin, kept at least 1 so a tiny
            // window still gives a positive width.
            List<FormattedCharSequence> lines = font.split(FUNDING_OVERFLOW, Math.max(1, width - 16));
            // Lines stack upward so the last one ends 10 px above the bottom; two 9 px lines start
            // at height - 28.
            int y = height - 10 - lines.size() * font.lineHeight;
            int center = width / 2;
            graphics.pose().pushPose();
            // Raising z to 300 keeps the notice above items drawn by the container screen.
            graphics.pose().translate(0.0F, 0.0F, 300.0F);
            for (FormattedCharSequence line : lines) {
                // Half the text width, rounded up, plus 4 px padding; a 51 px line gets a backing
                // 60 px wide.
                int halfWidth = (font.width(line) + 1) / 2 + 4;
                graphics.fill(center - halfWidth, y - 1, center + halfWidth, y + font.lineHeight, 0xB0101010);
                graphics.drawCenteredString(font, line, center, y, PAPER);
                y += font.lineHeight;
            }
            graphics.pose().popPose();
        } else {
            fundingNoticeUntil = 0L;
        }
    }

    static MutableComponent tr(String key, Object... args) {
        return Component.translatable("gui.create_afn.trading." + key, args);
    }

    static ResourceLocation texture(String name) {
        return DalteDex.id("textures/gui/trading/" + name + ".png");
    }

    /**
     * Passing the panel size as the texture size maps the whole image exactly onto the panel.
     */
    protected final void background(GuiGraphics graphics, String name) {
        graphics.blit(texture(name), leftPos, topPos, 0.0F, 0.0F, imageWidth, imageHeight, imageWidth, imageHeight);
    }

    static void sprite(GuiGraphics graphics, String name, TradeUiLayout.Box rect) {
        blit(graphics, WIDGETS, rect, source(name), 256, 180);
    }

    private static TradeUiLayout.Box source(String name) {
        return SPRITES.computeIfAbsent(name, key -> TradeUiLayout.box("sprites", key));
    }

    private static void blit(
            GuiGraphics graphics,
            ResourceLocation texture,
            TradeUiLayout.Box rect,
            TradeUiLayout.Box uv,
            int width,
            int height
    ) {
        // Destination and source sizes can differ, so the source region is stretched to fit the
        // target box.
        graphics.blit(texture, rect.x(), rect.y(), rect.width(), rect.height(), uv.x(), uv.y(), uv.width(), uv.height(), width, height);
    }

    /**
     * Nine-slice drawing: the 2 px corners keep their size while the edges and the center stretch
     * to the box.
     */
    static void frame(GuiGraphics graphics, String name, TradeUiLayout.Box box) {
        TradeUiLayout.Box uv = source(name);
        int edge = 2;
        // For a 40 px wide box the cuts are {0, 2, 38, 40}, giving columns 2, 36 and 2 px wide.
        int[] x = {0, edge, box.width() - edge, box.width()};
        int[] y = {0, edge, box.height() - edge, box.height()};
        int[] u = {0, edge, uv.width() - edge, uv.width()};
        int[] v = {0, edge, uv.height() - edge, uv.height()};
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                blit(graphics, WIDGETS, new TradeUiLayout.Box(box.x() + x[col], box.y() + y[row], x[col + 1] - x[col], y[row + 1] - y[row]),
                        new TradeUiLayout.Box(uv.x() + u[col], uv.y() + v[row], u[col + 1] - u[col], v[row + 1] - v[row]), 256, 180);
            }
        }
    }

    static void frequencySlot(GuiGraphics graphics, boolean red, TradeUiLayout.Box box) {
        blit(graphics, WIDGETS, box, red ? RED : BLUE, 256, 180);
    }

    protected final void label(GuiGraphics graphics, Component text, TradeUiLayout.Box box, int color, boolean centered) {
        // Text is cut to the box width, then put into visual order so right-to-left text draws
        // correctly.
        FormattedCharSequence clipped = Language.getInstance().getVisualOrder(font.substrByWidth(text, box.width()));
        int x = centered ? box.x() + (box.width() - font.width(clipped)) / 2 : box.x();
        // Text is vertically centered in the box; horizontal centering applies only when
        // requested.
        graphics.drawString(font, clipped, x, box.y() + (box.height() - font.lineHeight) / 2, color, false);
    }

    static void icon(GuiGraphics graphics, String glyph, TradeUiLayout.Box box, int size) {
        sprite(graphics, glyph, new TradeUiLayout.Box(
                box.x() + (box.width() - size) / 2,
                box.y() + (box.height() - size) / 2,
                size,
                size
        ));
    }

    /**
     * x is the center column; pointing up gives rows 1, 3 and 5 px wide, pointing down gives 5, 3
     * and 1.
     */
    protected static void drawTriangle(GuiGraphics graphics, int x, int y, boolean up, int color) {
        for (int row = 0; row < 3; row++) {
            int halfWidth = up ? row : 2 - row;
            graphics.fill(x - halfWidth, y + row, x + halfWidth + 1, y + row + 1, color);
        }
    }

    protected final void button(GuiGraphics graphics, TradeUiLayout.Box box, String glyph, double x, double y, boolean selected, boolean enabled) {
        // Precedence: disabled, then selected, then hover, then the plain button.
        String art = !enabled ? "disabled" : selected ? "on" : box.contains(x, y) ? "hover" : "button";
        // Exact 18 by 18 boxes use the sprite unchanged; any other size gets a stretched frame.
        if (box.width() == 18 && box.height() == 18) {
            sprite(graphics, art, box);
        } else {
            frame(graphics, art, box);
        }
        // The icon is at most 16 px and 2 px smaller than the shorter side, so a 12 by 30 box gets
        // a 10 px icon.
        icon(graphics, glyph, box, Math.min(16, Math.min(box.width(), box.height()) - 2));
    }

    protected final void itemButton(GuiGraphics graphics, TradeUiLayout.Box box, ItemStack stack, Component empty, double x, double y) {
        frame(graphics, box.contains(x, y) ? "hover" : "button", box);
        if (stack.isEmpty()) {
            label(graphics, empty, new TradeUiLayout.Box(box.x() + 3, box.y(), box.width() - 6, box.height()), PAPER, true);
        } else {
            // Horizontal distance from the item's left edge to the start of its name.
            int gap = 19;
            int width = Math.min(box.width() - gap - 6, font.width(stack.getHoverName()));
            // The item and name are centered as one group; for a 100 px box and a 40 px name,
            // width is 40 and left is x + 20.
            int left = box.x() + (box.width() - gap - width) / 2;
            graphics.renderItem(stack, left, box.y() + (box.height() - 16) / 2);
            label(graphics, stack.getHoverName(), new TradeUiLayout.Box(left + gap, box.y(), width, box.height()), PAPER, false);
        }
    }

    protected final void panelShade(GuiGraphics graphics) {
        // Drawn in panel-local coordinates, covering exactly the panel area.
        graphics.fill(0, 0, imageWidth, imageHeight, 0xA0202027);
    }

    protected final void clip(GuiGraphics graphics, TradeUiLayout.Box box) {
        // Scissor takes screen coordinates, so the panel-local box is shifted by the panel origin.
        graphics.enableScissor(leftPos + box.x(), topPos + box.y(), leftPos + box.right(), topPos + box.bottom());
    }

    /**
     * The field lives in screen coordinates, inset 3 px on each side and one line tall, vertically
     * centered in the box.
     */
    protected final SelectableEditBox field(TradeUiLayout.Box box, Component hint, String value, int maxLength, Predicate<String> valid) {
        SelectableEditBox edit = new SelectableEditBox(
                font,
                leftPos + box.x() + 3,
                topPos + box.y() + (box.height() - font.lineHeight) / 2,
                box.width() - 6,
                font.lineHeight,
                hint
        );
        edit.setBordered(false);
        edit.setTextShadow(false);
        edit.setTextColor(PAPER);
        edit.setMaxLength(maxLength);
        // The length limit and filter are set before the initial value.
        edit.setFilter(valid);
        edit.setValue(value);
        return edit;
    }

    protected final void drawField(GuiGraphics graphics, TradeUiLayout.Box box, SelectableEditBox field, int x, int y, float time) {
        frame(graphics, "field", box);
        graphics.pose().pushPose();
        // The pose is at the panel origin while the field holds screen coordinates, so the offset
        // is undone for its render.
        graphics.pose().translate(-leftPos, -topPos, 0.0F);
        field.render(graphics, x, y, time);
        graphics.pose().popPose();
    }

    /**
     * Unfocuses the previous field; passing null clears keyboard focus entirely.
     */
    protected final void focus(SelectableEditBox field) {
        if (activeField != null && activeField != field) {
            activeField.setFocused(false);
        }
        activeField = field;
        setFocused(field);
        if (field != null) {
            field.setFocused(true);
        }
    }

    protected final boolean editClick(SelectableEditBox field, TradeUiLayout.Box region, double x, double y, int button) {
        // Only the left button counts, and the region is panel-local, so the mouse position is
        // shifted first.
        if (button != 0 || !region.contains(x - leftPos, y - topPos)) {
            return false;
        }
        focus(field);
        // x is clamped inside the field so a click on the frame padding lands on the nearest edge,
        // and y is pinned to the field's row.
        field.mouseClicked(Math.clamp(x, field.getX(), field.getRight() - 1), field.getY(), button);
        // Capturing makes the matching drag and release stay with this screen.
        return capturePress(button);
    }

    protected final boolean capturePress(int button) {
        capturedButtons |= 1 << button;
        return true;
    }

    /**
     * Returns null instead of throwing when the text is not a valid amount.
     */
    static BigDecimal amount(String number) {
        try {
            return TicketCurrency.parseAmount(number);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Negative numbers become 0, and text that is not a number, or overflows an int, also gives 0.
     */
    static int count(String number) {
        try {
            return Math.max(0, Integer.parseInt(number));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Partial input such as "", "12.", ".5" or "." is accepted while the user types.
     */
    static boolean decimal(String input) {
        return input.matches("[0-9]*\\.?[0-9]*");
    }

    /**
     * An empty string counts as digits.
     */
    static boolean digits(String input) {
        return input.chars().allMatch(digit -> digit >= '0' && digit <= '9');
    }

    static boolean printable(String input) {
        return input.codePoints().noneMatch(Character::isISOControl);
    }

    static String dollars(BigDecimal amount) {
        return TicketCurrency.withSymbol(TicketCurrency.format(amount));
    }

    protected abstract boolean modal();

    protected abstract void closeModal();

    /**
     * Stops any slot drag in progress and takes focus away from fields before a modal opens.
     */
    protected final void enterModal() {
        clearDraggingState();
        focus(null);
    }

    /**
     * Left empty so the default title and inventory labels are not drawn.
     */
    protected void renderLabels(GuiGraphics graphics, int x, int y) {
    }

    @Override
    protected boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
        // While a modal is open no slot reports hover, so highlights and tooltips do not show
        // through it.
        return !modal() && super.isHovering(x, y, width, height, mouseX, mouseY);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Escape closes an open modal before it can close the screen.
        if (key == GLFW.GLFW_KEY_ESCAPE && modal()) {
            closeModal();
            return true;
        }
        if (activeField != null && activeField.keyPressed(key, scan, modifiers)) {
            return true;
        }
        // An Escape the field did not use falls through to close the screen.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            return super.keyPressed(key, scan, modifiers);
        }
        // With a field focused or a modal open, all other keys are swallowed, so typing cannot
        // trigger screen shortcuts.
        return activeField != null || modal() || super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        return (activeField != null && activeField.charTyped(character, modifiers))
                || modal()
                || super.charTyped(character, modifiers);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return (activeField != null && activeField.mouseDragged(x, y, button, dx, dy))
                || (capturedButtons & (1 << button)) != 0
                || modal()
                || super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // The bit is cleared before returning, so the next press starts fresh even when the field
        // also handles this release.
        int buttonMask = 1 << button;
        boolean captured = (capturedButtons & buttonMask) != 0;
        capturedButtons &= ~buttonMask;
        return (activeField != null && activeField.mouseReleased(x, y, button))
                || captured
                || modal()
                || super.mouseReleased(x, y, button);
    }

    static {
        // Shows the currency overflow notice for a few seconds on the open trading screen of that menu.
        TradeUiPackets.installFundingOverflowNotice(menuId -> {
            Screen current = Minecraft.getInstance().screen;
            // Ignored unless the current screen is a trading screen for that same menu.
            if (current instanceof TradingScreen<?> screen && screen.menu.containerId == menuId) {
                // Each new notice restarts the three-second window.
                screen.fundingNoticeUntil = Util.getMillis() + 3_000L;
            }
        });
    }
}
