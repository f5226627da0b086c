/*
 * Replaces the direct renderer's drawString so that it reads each cell's full code point through
 * the CcUtf8TextBufferAccess view of the TextBuffer, instead of its char. Cells that
 * CcUtf8ClientRender.isUnicode flags are not drawn by this method. Every other cell gets one glyph
 * from the 256-entry font, placed at 6-unit steps from x.
 */
package com.daltedex.compat.computercraft.utf8;

import com.daltedex.compat.computercraft.utf8support.CcUtf8ClientRender;
import com.daltedex.compat.computercraft.utf8support.CcUtf8TextBufferAccess;

import dan200.computercraft.client.render.text.DirectFixedWidthFontRenderer;
import dan200.computercraft.client.render.text.FixedWidthFontRenderer;
import dan200.computercraft.core.terminal.Palette;
import dan200.computercraft.core.terminal.TextBuffer;
import dan200.computercraft.core.util.Colour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = DirectFixedWidthFontRenderer.class, remap = false)
public abstract class DirectFixedWidthFontRendererMixin {
    @Overwrite(remap = false)
    public static void drawString(
            DirectFixedWidthFontRenderer.QuadEmitter emitter,
            float x,
            float y,
            TextBuffer text,
            TextBuffer textColour,
            Palette p
    ) {
        // This cast works only because the TextBuffer class carries the CcUtf8TextBufferAccess
        // mixin. Without it, the cast throws ClassCastException.
        CcUtf8TextBufferAccess data = (CcUtf8TextBufferAccess) text;
        for (int i = 0; i < text.length(); i++) {
            int codePoint = data.dalteDex$getCodePoint(i);
            // A skipped cell still takes up its slot, because each glyph's x position comes from i
            // and not from a separate counter.
            if (CcUtf8ClientRender.isUnicode(codePoint)) continue;

            // The colour comes from the same index in textColour, with Colour.BLACK passed to
            // getColour as the fallback.
            int colour = p.getRenderColours(FixedWidthFontRenderer.getColour(textColour.charAt(i), Colour.BLACK));
            int index = codePoint;
            // For example, code point 0x263A draws as '?' here, while 200 draws glyph 200.
            if (index < 0 || index > 255) index = '?'; // Replace characters outside the font with ?
            dalteDex$drawChar(emitter, x + i * 6.0F, y, index, colour);
        }
    }

    /**
     * Mixin generates a body that calls the target's private drawChar. The throw can run only if
     * the invoker was not applied.
     */
    @Invoker(value = "drawChar", remap = false)
    private static void dalteDex$drawChar(
            DirectFixedWidthFontRenderer.QuadEmitter emitter,
            float x,
            float y,
            int index,
            int colour
    ) {
        throw new AssertionError("Mixin invoker");
    }
}
