// Stand-in for CC: Tweaked: the direct-buffer variant of the fixed-width terminal renderer (draws nothing).
package dan200.computercraft.client.render.text;

import dan200.computercraft.core.terminal.Palette;
import dan200.computercraft.core.terminal.TextBuffer;
import dan200.computercraft.core.util.Colour;

public final class DirectFixedWidthFontRenderer {
    private DirectFixedWidthFontRenderer() {
    }

    public interface QuadEmitter {
    }

    /**
     * Empty in this stub, so nothing is drawn; CC: Tweaked emits the glyph's quad here.
     */
    private static void drawChar(QuadEmitter emitter, float x, float y, int index, int colour) {
    }

    public static void drawString(QuadEmitter emitter, float x, float y, TextBuffer text, TextBuffer textColour,
            Palette palette) {
        for (int i = 0; i < text.length(); i++) {
            int colour = palette.getRenderColours(FixedWidthFontRenderer.getColour(textColour.charAt(i), Colour.BLACK));
            drawChar(emitter, x + i * 6.0F, y, text.charAt(i), colour);
        }
    }
}
