/*
 * A dialog for entering a positive decimal amount for a cloth trade, opened from a
 * TableClothPricePackets.Open message. The field accepts only digits with at most one dot. Done
 * and Enter work only while TableClothPrices.positiveAmount accepts the text. submit sends the
 * formatted amount with the message's token in a Save packet and closes the screen. render reuses
 * the layout computed in init and shows a warning line while saving is disabled.
 */
package com.daltedex.client.screen;

import com.daltedex.compat.create.TableClothPricePackets;
import com.daltedex.compat.create.TableClothPrices;
import com.daltedex.ticket.TicketCurrency;

import java.math.BigDecimal;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class TableClothPriceScreen extends Screen {
    private final TableClothPricePackets.Open edit;
    private SelectableEditBox amount;
    private Button save;
    private int left, top, fieldWidth;

    public TableClothPriceScreen(TableClothPricePackets.Open edit) {
        super(Component.translatable("gui.create_afn.cloth_trade.amount"));
        this.edit = edit;
    }

    @Override
    protected void init() {
        // init runs again when the window is resized; reading the existing field first keeps the
        // typed text instead of restoring the packet's amount.
        String value = amount == null ? edit.amount() : amount.getValue();
        // The field is at most 210 pixels wide and keeps a 12-pixel margin on each side in narrow
        // windows. The 84-pixel-tall block is centred vertically.
        fieldWidth = Math.min(210, width - 24);
        left = (width - fieldWidth) / 2;
        top = (height - 84) / 2;

        // The field is 13 pixels narrower than the block to leave room for the "$" that render
        // draws at its right edge.
        amount = addRenderableWidget(new SelectableEditBox(font, left, top + 19, fieldWidth - 13, 20, title));
        amount.setMaxLength(12296);
        // The filter allows an empty string and partial input such as "3." so typing can proceed;
        // positiveAmount decides whether the text is valid.
        amount.setFilter(text -> text.matches("[0-9]*\\.?[0-9]*"));
        amount.setValue(value);

        // The two buttons split the width with a gap of at least 6 pixels: for a width of 210,
        // each is 102 wide and Cancel starts at left + 108.
        int buttonWidth = (fieldWidth - 6) / 2;
        save = addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> submit())
            .bounds(left, top + 57, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
            .bounds(left + fieldWidth - buttonWidth, top + 57, buttonWidth, 20).build());
        // The responder is not yet attached at this point, so the initial value is checked here.
        save.active = TableClothPrices.positiveAmount(value) != null;
        amount.setResponder(text -> save.active = TableClothPrices.positiveAmount(text) != null);
        setInitialFocus(amount);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(font, title, left, top, 0xFFEEE7D7, false);
        graphics.drawString(font, "$", left + fieldWidth - 8, top + 25, 0xFFEEE7D7, false);
        if (!save.active)
            graphics.drawString(font, Component.translatable("gui.create_afn.cloth_trade.invalid_amount"), left,
                top + 43, 0xFFEF9F8D, false);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Either of the two key codes submits only while saving is enabled; otherwise the key
        // falls through to the default handling.
        if ((key == 257 || key == 335) && save.active) {
            submit();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    private void submit() {
        // The text is parsed again here; a null result leaves the screen open.
        BigDecimal value = TableClothPrices.positiveAmount(amount.getValue());
        if (value == null) return;
        PacketDistributor.sendToServer(new TableClothPricePackets.Save(edit.token(), TicketCurrency.format(value)));
        onClose();
    }
}
