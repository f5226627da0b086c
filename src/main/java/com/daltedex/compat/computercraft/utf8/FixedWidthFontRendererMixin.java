/*
 * Replaces FixedWidthFontRenderer.drawString, the variant that takes a light value, with a loop
 * over code points. Each cell's code point comes from the TextBuffer's CcUtf8TextBufferAccess
 * view. Cells that CcUtf8ClientRender.isUnicode flags are left undrawn here. All other cells
 * become one font glyph with the cell's palette colour and the given light.
 */
package com.daltedex.compat.computercraft.utf8;

import com.daltedex.compat.computercraft.utf8support.CcUtf8ClientRender;
import com.daltedex.compat.computercraft.utf8support.CcUtf8TextBufferAccess;

import dan200.computercraft.client.render.text.FixedWidthFontRenderer;
import dan200.computercraft.core.terminal.Palette;
import dan200.computercraft.core.terminal.TextBuffer;
import dan200.computercraft.core.util.Colour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = FixedWidthFontRenderer.class, remap = false)
public abstract class FixedWidthFontRendererMixin {
    @Overwrite(remap = false)
    public static void drawString(
            FixedWidthFontRenderer.QuadEmitter emitter,
            float x,
            float y,
            TextBuffer text,
            TextBuffer textColour,
            Palette p,
            int light
    ) {
        // This relies on TextBuffer carrying the CcUtf8TextBufferAccess mixin. Otherwise the cast
        // fails at runtime.
        CcUtf8TextBufferAccess data = (CcUtf8TextBufferAccess) text;
        for (int i = 0; i < text.length(); i++) {
            int codePoint = data.dalteDex$getCodePoint(i);
            // The skipped cell's 6-unit slot stays empty, so the following glyphs keep their
            // columns.
            if (CcUtf8ClientRender.isUnicode(codePoint)) continue;

            // The colour is read per index from textColour, falling back to Colour.BLACK.
            int colour = p.getRenderColours(FixedWidthFontRenderer.getColour(textColour.charAt(i), Colour.BLACK));
            int index = codePoint;
            // 63 is '?', used for any code point outside the font's 0 to 255 glyphs. For example,
            // 0x4E2D draws as '?'.
            if (index < 0 || index > 255) index = 63;
            dalteDex$drawChar(emitter, x + i * 6.0F, y, index, colour, light);
        }
    }

    /**
     * The invoker gives access to the target's private drawChar. The AssertionError shows the
     * invoker was not applied.
     */
    @Invoker(value = "drawChar", remap = false)
    private static void dalteDex$drawChar(
            FixedWidthFontRenderer.QuadEmitter emitter,
            float x,
            float y,
            int index,
            int colour,
            int light
    ) {
        throw new AssertionError("Mixin invoker");
    }
}
