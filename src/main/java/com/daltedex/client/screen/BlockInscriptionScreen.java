package com.daltedex.client.screen;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringUtil;

/** Tiny text-entry screen for inscribing a block; submits only changed text. */
public class BlockInscriptionScreen extends Screen
{
    private final int limit;
    private final Predicate<String> valid;
    private final Consumer<String> submit;
    private final String original;
    private SelectableEditBox field;

    public BlockInscriptionScreen(
            Component title,
            String original,
            int limit,
            Predicate<String> valid,
            Consumer<String> submit)
    {
        super(title);
        this.original = original;
        this.limit = limit;
        this.valid = valid;
        this.submit = submit;
    }

    @Override
    protected void init()
    {
        /*
         * init() may run again on an open screen. Preserve the player's live
         * draft instead of resetting it to the original value.
         */
        String draft = field == null ? original : field.getValue();
        int w = Math.min(220, width - 16);
        int x = (width - w) / 2;
        int y = height / 2 - 10;
        /*
         * Inserted text is filtered and cut so the value never exceeds the
         * code point limit, counting the replaced selection as freed.
         */
        field = addRenderableWidget(new SelectableEditBox(font, x, y, w, 20, title)
        {
            @Override
            public void insertText(String text)
            {
                String previous = getValue();
                String selected = getHighlighted();
                // Code points already used, not counting the selection the insert will replace.
                int used = previous.codePointCount(0, previous.length())
                        - selected.codePointCount(0, selected.length());
                String allowed = StringUtil.filterText(text);
                // Room left under the limit, in code points; inserted text is cut to it.
                int count = Math.min(
                        BlockInscriptionScreen.this.limit - used,
                        allowed.codePointCount(0, allowed.length()));
                // offsetByCodePoints keeps surrogate pairs whole when cutting.
                super.insertText(allowed.substring(0, allowed.offsetByCodePoints(0, count)));
            }
        });
        // The edit box counts UTF-16 chars; allow room for surrogate pairs,
        // the code point limit is enforced in insertText().
        field.setMaxLength(limit * 2);
        // The filter applies to setValue below as well, so a draft failing it is rejected.
        field.setFilter(valid);
        field.setValue(draft);
        setInitialFocus(field);
        int half = (w - 4) / 2;
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> save())
            .bounds(x, y + 26, half, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
            .bounds(x + half + 4, y + 26, half, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt)
    {
        super.render(g, mouseX, mouseY, pt);
        g.drawCenteredString(font, title, width / 2, height / 2 - 30, 0xFFFFFF);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers)
    {
        // 257 and 335 are GLFW Enter and keypad Enter; both submit.
        if (field.isFocused() && (key == 257 || key == 335)) { save(); return true; }
        return super.keyPressed(key, scan, modifiers);
    }

    private void save()
    {
        // Unchanged text closes without calling submit.
        if (!original.equals(field.getValue())) submit.accept(field.getValue());
        onClose();
    }
}
